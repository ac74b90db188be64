/*
 * Holds one attribute's namespace, qualified name, value and owning element. While the attribute
 * is owned, a value change is sent to the owner's setAttributeNS so the element's hooks and change
 * notice run; a detached attribute just stores the value.
 */
package org.tortator.core.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an XElement. Changing its value goes through the element's setAttributeNS.
 */
public class XAttr extends XNode implements Attr {
	final String namespaceURI;
	String qname;
	String value;
	XElement owner;

	XAttr(XDocument doc, String namespaceURI, String qname, String value) {
		this.ownerDocument = doc;
		this.namespaceURI = namespaceURI;
		this.qname = qname;
		this.value = value;
	}

	public String getName() {
		return qname;
	}

	public String getNodeName() {
		return qname;
	}

	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return getLocalName(qname);
	}

	public String getPrefix() {
		return getPrefix(qname);
	}

	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		return value;
	}

	public String getNodeValue() {
		return value;
	}

	public void setValue(String value) {
		// The owner finds this attribute by namespace and local name, keeps its qualified name and
		// stores the new value.
		if (owner != null)
			owner.setAttributeNS(namespaceURI, qname, value);
		else
			this.value = value;
	}

	public void setNodeValue(String value) {
		setValue(value);
	}

	public Node getParentNode() {
		return null;
	}

	public Element getOwnerElement() {
		return owner;
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	/**
	 * Only the exact unprefixed name "id" counts, which is the name getElementById reads.
	 */
	public boolean isId() {
		return "id".equals(qname);
	}

	public Node cloneNode(boolean deep) {
		XAttr copy = (XAttr) super.cloneNode(deep);
		// The copy starts detached; XElement.cloneNode attaches it to the new element.
		copy.owner = null;
		return copy;
	}
}
