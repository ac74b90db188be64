/*
 * Finds which area of a named image map in the same document contains a click point and returns
 * its href. getAnchor selects the map's area elements by XPath, splits each coords attribute, and
 * tests the point against a circle, a polygon through isInsidePoly, or a rectangle, taking the
 * first hit.
 */
package org.tortator.display.dom.xhtml;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;

class ImageMap {
    /**
     * Even-odd crossing test on flat x,y pairs: counts edges crossing the horizontal line through
     * y at or right of x, and an odd count means inside. Fewer than three points never match, and
     * an odd trailing value is ignored.
     */
    private static boolean isInsidePoly(int[] pts, int x, int y) {
        if (pts.length < 6)
            return false;
        int parity = 0;
        int npts = (pts.length / 2) * 2;
        int lastx = pts[npts - 2];
        int lasty = pts[npts - 1];

        // closing edge from the last point back to the first one
        if ((lasty >= y) != (pts[1] >= y)) {
            if ((lastx >= x) == (pts[0] >= x)) {
                if (lastx >= x)
                    parity++;
            } else if (lastx - (lasty - y) * (pts[0] - lastx)
                       / (pts[1] - lasty) >= x)
                parity++;
        }

        // walk the y coordinates, counting edges that cross the scan line
        int i = 1;
        // Runs of points on the same side of the line are skipped; only the edge where the side
        // changes is tested, and the next run starts from its end point. For the square
        // (0,0),(10,0),(10,10),(0,10) and point (5,5), the closing edge lies left and the edge
        // (10,0)-(10,10) counts once, so parity 1 means inside.
        while (i < npts) {
            boolean above = pts[i] >= y;
            i += 2;
            while (i < npts && (pts[i] >= y) == above)
                i += 2;
            if (i >= npts)
                break;
            int x0 = pts[i - 3];
            int y0 = pts[i - 2];
            int x1 = pts[i - 1];
            int y1 = pts[i];
            // The division below can't be by zero, as the endpoints lie on opposite sides of y.
            if ((x0 >= x) == (x1 >= x)) {
                if (x0 >= x)
                    parity++;
            } else if (x0 - (y0 - y) * (x1 - x0) / (y1 - y0) >= x)
                parity++;
        }
        if ((parity & 1) != 0)
            return true;
        else
            return false;
    }

    static String getAnchor(Document doc, String key, int x, int y) {
        // Only maps within this document, named "#name", are looked up.
        if (key.charAt(0) != '#') {
            Logger.log(ImageMap.class,
                         "image maps to other documents not yet supported");
            return null;
        }
        String mapName = key.substring(1);
        // the name is placed inside a quoted XPath literal
        if (mapName.indexOf('\'') >= 0)
            return null;
        NodeList areas = XPath.findNodes(doc, "//xhtml:map[@name='"
                                               + mapName + "']"
                                               + "/xhtml:area");
        // Areas are tried in document order, so the first matching area wins.
        for (int i = 0; i < areas.getLength(); i++) {
            Element area = (Element) areas.item(i);
            String shape = area.getAttribute("shape");
            String coordsString = area.getAttribute("coords");
            if (coordsString == null)
                continue;
            // Coordinates split on commas and spaces, so "10, 20,30" gives three tokens; a number
            // that fails to parse skips the area.
            StringTokenizer st = new StringTokenizer(coordsString, ", ");
            if (shape != null
                && (shape.equalsIgnoreCase("circle")
                    || shape.equalsIgnoreCase("circ"))) {
                if (st.countTokens() == 3) {
                    try {
                        int centerx = Integer.parseInt(st.nextToken());
                        int centery = Integer.parseInt(st.nextToken());
                        int radius = Integer.parseInt(st.nextToken());
                        // The radius is inclusive: with centre (50,50) and radius 10, a click at
                        // (56,58) is exactly 10 away and hits.
                        if (Math.sqrt((x - centerx) * (x - centerx)
                                      + (y - centery) * (y - centery))
                              <= radius)
                            return area.getAttribute("href");
                    } catch (NumberFormatException e) { /* EMPTY */ }
                }
            } else if (shape != null
                       && (shape.equalsIgnoreCase("polygon")
                           || shape.equalsIgnoreCase("poly"))) {
                int nTokens = st.countTokens();
                if (nTokens % 2 == 0) {
                    int[] pts = new int[nTokens];
                    try {
                        for (int j = 0; j < nTokens; j++)
                            pts[j] = Integer.parseInt(st.nextToken());
                        if (isInsidePoly(pts, x, y))
                            return area.getAttribute("href");
                    } catch (NumberFormatException e) { /* EMPTY */ }
                }
            } else {
                // assume "rectangle"
                if (st.countTokens() == 4) {
                    try {
                        int x0 = Integer.parseInt(st.nextToken());
                        int y0 = Integer.parseInt(st.nextToken());
                        int x1 = Integer.parseInt(st.nextToken());
                        int y1 = Integer.parseInt(st.nextToken());
                        // Bounds are inclusive and match only when x0 <= x1 and y0 <= y1.
                        if ((x >= x0) && (x <= x1) && (y >= y0)
                            && (y <= y1))
                            return area.getAttribute("href");
                    } catch (NumberFormatException e) { /* EMPTY */ }
                }
            }
        }
        // No matching area, or no such map, gives null.
        return null;
    }

}
