package org.tortator.display.dom.xhtml;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/**
 * A table: its rows (tr, also inside thead, tbody and tfoot) one under the other, their cells
 * (td, th) side by side. A column is as wide as the width its cells ask for, in pixels or a
 * percentage of the table; the columns that ask for none share what is left. A table without a
 * width is as wide as the room there is; a row of height "*" fills the rest of a table's height.
 */
public class Table extends ViewElement {
	private final LayoutCursor cur = new LayoutCursor();

	private static boolean is(Node n, String name) {
		return n instanceof Element && name.equalsIgnoreCase(n.getLocalName());
	}

	private Vector rows() {
		Vector rows = new Vector();
		for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (is(n, "tr"))
				rows.addElement(n);
			else if (is(n, "thead") || is(n, "tbody") || is(n, "tfoot"))
				for (Node r = n.getFirstChild(); r != null; r = r.getNextSibling())
					if (is(r, "tr"))
						rows.addElement(r);
		}
		return rows;
	}

	private static Vector cells(Node row) {
		Vector cells = new Vector();
		for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling())
			if ((is(n, "td") || is(n, "th")) && n instanceof ViewElement)
				cells.addElement(n);
		return cells;
	}

	private static int span(Element cell) {
		try {
			return Math.max(1, Integer.parseInt(cell.getAttribute("colspan")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private int number(String name, int dflt) {
		try {
			return Integer.parseInt(getAttribute(name));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public void layout(LayoutCursor cursor) {
		Vector rows = rows();
		Vector[] rowCells = new Vector[rows.size()];
		int ncols = 0;
		for (int i = 0; i < rows.size(); i++) {
			Vector cells = rowCells[i] = cells((Node) rows.elementAt(i));
			int n = 0;
			for (int j = 0; j < cells.size(); j++)
				n += span((Element) cells.elementAt(j));
			ncols = Math.max(ncols, n);
		}
		cursor.newline();
		if (ncols == 0)
			return;
		int spacing = number("cellspacing", 2);
		int padding = number("cellpadding", 1);
		int room = cursor.width - cursor.leftindent;
		int tw = getPreferredWidth(room);
		if (tw < 0)
			tw = room;
		int inner = tw - spacing * (ncols + 1);

		// the widths the cells of single columns ask for; the rest share what is left
		int[] colw = new int[ncols];
		for (int i = 0; i < rows.size(); i++) {
			Vector cells = rowCells[i];
			for (int j = 0, col = 0; j < cells.size(); j++) {
				ViewElement cell = (ViewElement) cells.elementAt(j);
				int w = cell.getPreferredWidth(inner), span = span(cell);
				if (span == 1 && w >= 0 && colw[col] == 0)
					colw[col] = Math.max(w, 1);
				col += span;
			}
		}
		int fixed = 0, open = 0;
		for (int j = 0; j < ncols; j++) {
			fixed += colw[j];
			if (colw[j] == 0)
				open++;
		}
		for (int j = 0; j < ncols; j++)
			if (colw[j] == 0)
				colw[j] = Math.max(0, inner - fixed) / open;

		// a table with a height gives its rows of height "*" the rest of it
		int th = getPreferredHeight(cursor.height > 0 ? cursor.height - cursor.y : 0);
		cur.set(cursor, this);
		int rowy = cursor.y + spacing;
		for (int i = 0; i < rows.size(); i++) {
			Node row = (Node) rows.elementAt(i);
			int rowAlign = row instanceof TableRow ? ((TableRow) row).align : 0;
			Vector cells = rowCells[i];
			int rest = th > 0 && "*".equals(((Element) row).getAttribute("height")) ? cursor.y + th - rowy - spacing : 0;
			int x = cursor.leftindent + spacing, rowh = Math.max(rest, 0);
			for (int j = 0, col = 0; j < cells.size() && col < ncols; j++) {
				ViewElement cell = (ViewElement) cells.elementAt(j);
				int w = 0, span = span(cell);
				for (int k = col; k < col + span && k < ncols; k++)
					w += colw[k] + (k > col ? spacing : 0);
				cur.setArea(x + padding, rowy + padding, w - 2 * padding, Math.max(rest - 2 * padding, 0));
				String align = cell.getAttribute("align");
				cur.halign = Emphasis.getAlign(align != null ? align : cell.getAttribute("halign"),
					rowAlign != 0 ? rowAlign : 1);
				cell.layout(cur);
				rowh = Math.max(rowh, cur.finish() + 2 * padding);
				x += w + spacing;
				col += span;
			}
			rowy += rowh + spacing;
		}
		cursor.move(tw, rowy - cursor.y);
		cursor.newline();
	}
}
