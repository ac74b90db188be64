package org.tortator.display.dom.xhtml;

import java.awt.Container;

import org.w3c.dom.Node;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/**
 * Lays out the Frame and FrameSet children in a grid sized from the rows and cols attributes.
 */
public class FrameSet extends ViewElement {
    static public class Render extends Container {
	Render() {}
    }

    int[] rows = new int[1];
    int[] cols = new int[1];
    String havestyle;

    LayoutCursor cur = new LayoutCursor();

    /**
     * Skips leading blanks, then reads decimal digits from start up to end and stops at the first
     * non-digit. No digits gives 0.
     */
    private int intVal(char[] buffer, int start, int end) {
	int n = 0;
	for (int i = start; i < end; i++) {
	    if (n == 0 && Character.isWhitespace(buffer[i]))
		continue;
	    if (!Character.isDigit(buffer[i]))
		break;
	    n = (10 * n) + Character.digit(buffer[i], 10);
	}
	return n;
    }

    private int numEntries(char[] buffer) {
	int n = 0;
	for (int i = 0; i < buffer.length; i++) {
	    if (buffer[i] == ',')
		n++;
	}
	return n;
    }

    /**
     * Returns the share of leftover length per star weight. It is 0 when there are no stars or
     * when fixed and percent entries already exceed dim.
     */
    private int getSlackerSize(char[] buffer, int dim) {
	int numstars = 0;
	int fixed = 0;
	int n = 0;
	for (int i = 0; i < buffer.length; i++) {
	    if (buffer[i] == ',') {
		switch (buffer[i - 1]) {
		case '*':
		    numstars += Math.max(intVal(buffer, n, i - 1), 1);
		    break;
		case '%':
		    fixed += dim * intVal(buffer, n, i - 1) / 100;
		    break;
		default:
		    fixed += intVal(buffer, n, i);
		    break;
		}
		n = i + 1;
	    }
	}
	if (numstars == 0 || (dim - fixed) < 0)
	    return 0;
	return (dim - fixed) / numstars;
    }

    /**
     * Fixed sizes are stored positive and percentages negative until the total is known. For
     * "300,50%" with dim 400: [300,-200], sum 500, the percentage shrinks by 100, giving
     * [300,100].
     */
    private int[] calcVals(int[] lastvals, String param, int dim) {
	int[] vals = lastvals;
	if (param != null && param.length() > 0) {
	    char[] buffer = new char[param.length() + 1];
	    param.getChars(0, buffer.length - 1, buffer, 0);
	    // The trailing comma closes the last entry, so every entry is handled at a comma and
	    // numEntries equals the entry count.
	    buffer[buffer.length - 1] = ',';
	    int last_pc = 0;
	    int n = 0;
	    int idx = 0;
	    int sum = 0;
	    int sum_pc = 0;
	    int slackersize = getSlackerSize(buffer, dim);
	    int num = numEntries(buffer);
	    // The previous array is reused only when the entry count is unchanged.
	    if (vals.length != num)
		vals = new int[num];
	    for (int i = 0; i < buffer.length; i++) {
		if (buffer[i] == ',') {
		    switch (buffer[i - 1]) {
		    case '*':
			n = Math.max(intVal(buffer, last_pc, i - 1), 1);
			n = slackersize * n;
			break;
		    case '%':
			n = -dim * intVal(buffer, last_pc, i - 1) / 100;
			sum_pc -= n;
			break;
		    default:
			n = intVal(buffer, last_pc, i);
			break;
		    }
		    last_pc = i + 1;
		    vals[idx++] = n;
		    sum += (n > 0) ? n : -n;
		}
	    }
	    int extra = dim - sum;
	    if (dim > sum) {
		for (int k = 0; k < vals.length; k++) {
		    if (vals[k] < 0)
			vals[k] = -vals[k];
		}
	    } else {
		// Percentage entries give up the overflow in proportion to their size, and whatever they
		// cannot absorb is taken from the last entry.
		extra = sum - dim;
		n = 0;
		for (int k = 0; k < vals.length; k++) {
		    if (vals[k] < 0) {
			int abso = -vals[k];
			int r = abso * extra / sum_pc;
			vals[k] = -vals[k] - r;
			n += r;
		    }
		}
		extra = n - extra;
	    }
	    vals[vals.length - 1] += extra; // last row/col takes the rest
	} else { // no param
	    // Without the attribute, or with an empty one, a single track fills the whole dimension.
	    if (vals.length > 1)
		vals = new int[1];
	    vals[0] = dim;
	}
	return vals;
    }

    /**
     * The first Frame or FrameSet at or after node, or null.
     */
    private static ViewElement frameFrom(Node node) {
	while (node != null && !(node instanceof Frame) && !(node instanceof FrameSet))
	    node = node.getNextSibling();
	return (ViewElement) node;
    }

    public void layout(LayoutCursor cursor) {
	cur.set(cursor, this);
	rows = calcVals(rows, getAttribute("rows"), cur.height);
	cols = calcVals(cols, getAttribute("cols"), cur.width);
	// Cells are filled row by row, starting at the first Frame or FrameSet child and each taking
	// the next one. When children run out, the last one is laid out again; without any, none is.
	ViewElement inner = frameFrom(getFirstChild());
	int yoff = 0;
	int xoff = 0;
	for (int i = 0; inner != null && i < rows.length; i++) {
	    xoff = 0;
	    for (int j = 0; j < cols.length; j++) {
		cur.setArea(cursor.x + xoff, cursor.y + yoff, cols[j], rows[i]);
		inner.layout(cur);
		cur.finish();
		ViewElement next = frameFrom(inner.getNextSibling());
		if (next != null)
		    inner = next;
		xoff += cols[j];
	    }
	    yoff += rows[i];
	}
	// xoff and yoff now hold the full grid width and height.
	if (cur.isPhase3()) {
	    cursor.addVis(this);
	    cursor.setLocation(vis);
	    vis.setSize(xoff, yoff);
	}
	cursor.move(xoff, yoff);
    }

    protected void makeVis() {
	vis = new Render();
    }

    public void setAttributeNS(String uri, String qname, String value) {
	if ("xoe:style".equalsIgnoreCase(qname))
	    havestyle = value;
	super.setAttributeNS(uri, qname, value);
    }

    public Node cloneNode(boolean deep) {
	FrameSet node = (FrameSet) super.cloneNode(deep);
	node.rows = rows.clone();
	node.cols = cols.clone();
	// The clone gets its own size arrays but shares this LayoutCursor.
	node.cur = cur;
	node.havestyle = havestyle;
	return node;
    }
}
