/*
 * Keeps an ordered child list for nodes that can have children and implements the DOM child
 * operations over it. Every insertion goes through insertBefore, which unwraps fragments, refuses
 * cycles, detaches the node from its old parent, adopts it into the owning document and then calls
 * changed(). Removal also calls changed(), which in XDocument re-checks the bound elements.
 */
package org.tortator.core.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node with children: elements, documents and stash folders.
 */
public abstract class ParentNode extends XNode {
	private ArrayList children = new ArrayList();

	/**
	 * A live view that reads the list on each call, so it sees later inserts and removals.
	 */
	private class ChildList implements NodeList {
		public Node item(int index) {
			return childAt(index);
		}

		public int getLength() {
			return children.size();
		}
	}

	Node childAt(int index) {
		return index >= 0 && index < children.size() ? (Node) children.get(index) : null;
	}

	/**
	 * Compares by identity rather than equals, scanning from the end of the list.
	 */
	int indexOf(Node child) {
		for (int i = children.size() - 1; i >= 0; i--)
			if (children.get(i) == child)
				return i;
		return -1;
	}

	public NodeList getChildNodes() {
		return new ChildList();
	}

	public Node getFirstChild() {
		return childAt(0);
	}

	public Node getLastChild() {
		return childAt(children.size() - 1);
	}

	public boolean hasChildNodes() {
		return !children.isEmpty();
	}

	public Node appendChild(Node newChild) {
		return insertBefore(newChild, null);
	}

	public Node insertBefore(Node newChild, Node refChild) {
		if (newChild instanceof XDocumentFragment) {
			XDocumentFragment fragment = (XDocumentFragment) newChild;
			// Each insert moves the fragment's first child out of the fragment, so the loop ends
			// once the fragment is empty.
			while (fragment.hasChildNodes())
				insertBefore(fragment.getFirstChild(), refChild);
			return newChild;
		}
		if (!(newChild instanceof XNode))
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not a node of this DOM");
		XNode child = (XNode) newChild;
		// Walking up from this node catches an insert of a node into itself or into one of its own
		// descendants.
		for (XNode n = this; n != null; n = n.parent)
			if (n == child)
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "a node cannot hold itself");
		if (child.parent != null)
			child.parent.removeChild(child);
		// The index is taken after the old parent has let go of the child, so moving a node within
		// this same list still lands before refChild.
		int at = refChild == null ? children.size() : indexOf(refChild);
		if (at < 0)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "reference node is not a child");
		// A document owns its own children; any other parent passes on its owner document.
		XDocument doc = this instanceof XDocument ? (XDocument) this : ownerDocument;
		if (child.ownerDocument != doc)
			child.adopt(doc);
		children.add(at, child);
		child.parent = this;
		changed();
		return child;
	}

	/**
	 * Removes a child; a node that is not a child is left as it is.
	 */
	public Node removeChild(Node oldChild) {
		int at = indexOf(oldChild);
		if (at >= 0) {
			children.remove(at);
			((XNode) oldChild).parent = null;
			changed();
		}
		return oldChild;
	}

	public Node replaceChild(Node newChild, Node oldChild) {
		if (newChild != oldChild) {
			insertBefore(newChild, oldChild);
			removeChild(oldChild);
		}
		return oldChild;
	}

	public Node cloneNode(boolean deep) {
		ParentNode copy = (ParentNode) super.cloneNode(deep);
		// The copy gets its own new list before any child is appended, so deep copies land only in
		// the copy.
		copy.children = new ArrayList();
		if (deep)
			for (int i = 0; i < children.size(); i++)
				copy.appendChild(((Node) children.get(i)).cloneNode(true));
		return copy;
	}

	public String getTextContent() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			String s = ((Node) children.get(i)).getTextContent();
			if (s != null)
				sb.append(s);
		}
		return sb.toString();
	}

	void adopt(XDocument doc) {
		super.adopt(doc);
		for (int i = 0; i < children.size(); i++)
			((XNode) children.get(i)).adopt(doc);
	}
}
