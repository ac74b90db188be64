package org.tortator.core.dom;

import org.w3c.dom.Text;

/**
 * A text node. Its data is kept here; every change goes through setData or appendData, which
 * subclasses hook. The char array is the subclasses' own working copy.
 */
public class XText extends XNode implements Text {
	private StringBuffer data = new StringBuffer();

	protected char[] text;

	public String getData() {
		return data.toString();
	}

	public void setData(String s) throws DOMException {
		data.setLength(0);
		if (s != null)
			data.append(s);
		changed();
	}

	public void appendData(String s) throws DOMException {
		data.append(s);
		changed();
	}

	public void appendData(char[] chars, int offset, int length) throws DOMException {
		data.append(chars, offset, length);
		changed();
	}

	public void insertData(int offset, String s) throws DOMException {
		check(offset);
		data.insert(offset, s);
		changed();
	}

	public void deleteData(int offset, int count) throws DOMException {
		check(offset);
		data.delete(offset, Math.min(data.length(), offset + count));
		changed();
	}

	public void replaceData(int offset, int count, String s) throws DOMException {
		check(offset);
		data.replace(offset, Math.min(data.length(), offset + count), s);
		changed();
	}

	public String substringData(int offset, int count) throws DOMException {
		check(offset);
		return data.substring(offset, Math.min(data.length(), offset + count));
	}

	private void check(int offset) {
		if (offset < 0 || offset > data.length())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "offset " + offset);
	}

	public int getLength() {
		return data.length();
	}

	public String getNodeValue() {
		return getData();
	}

	public void setNodeValue(String value) {
		setData(value);
	}

	public String getNodeName() {
		return "#text";
	}

	public short getNodeType() {
		return TEXT_NODE;
	}

	public Text splitText(int offset) throws DOMException {
		check(offset);
		XText rest = (XText) cloneNode(false);
		rest.setData(data.substring(offset));
		deleteData(offset, data.length() - offset);
		if (parent != null)
			parent.insertBefore(rest, getNextSibling());
		return rest;
	}

	public boolean isElementContentWhitespace() {
		return false;
	}

	public String getWholeText() {
		return getData();
	}

	public Text replaceWholeText(String content) throws DOMException {
		setData(content);
		return this;
	}

	public org.w3c.dom.Node cloneNode(boolean deep) {
		XText copy = (XText) super.cloneNode(deep);
		copy.data = new StringBuffer(data.toString());
		return copy;
	}

	public String toString() {
		return getData();
	}
}
