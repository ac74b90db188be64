package org.tortator.core.dom;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plain list of nodes; adding a node does not move it in its document.
 */
public class SimpleNodeList extends Vector implements NodeList {
	public Node item(int index) {
		return index >= 0 && index < size() ? (Node) elementAt(index) : null;
	}

	public int getLength() {
		return size();
	}

	public Node appendChild(Node node) {
		addElement(node);
		return node;
	}
}
