/*
 * Wraps one node as a NodeList; a null node gives an empty list, and only index 0 returns
 * anything.
 */
package org.tortator.core.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list holding one node.
 */
public class SingleNodeList implements NodeList {
	private final Node node;

	public SingleNodeList(Node node) {
		this.node = node;
	}

	public Node item(int index) {
		return index == 0 ? node : null;
	}

	public int getLength() {
		return node == null ? 0 : 1;
	}
}
