package org.tortator.core.dom;

import org.w3c.dom.DocumentFragment;

/**
 * A parentless holder of nodes; inserting it inserts its children.
 */
public class XDocumentFragment extends ParentNode implements DocumentFragment {
	public String getNodeName() {
		return "#document-fragment";
	}

	public short getNodeType() {
		return DOCUMENT_FRAGMENT_NODE;
	}
}
