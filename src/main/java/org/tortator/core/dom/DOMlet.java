/*
 * Parses XML text by recursive descent over a char array. The create methods either decode bytes
 * first or take chars, and parse stores them in s with the cursor p, which every helper reads and
 * moves. parseDocument skips the prolog, parseDoctype stores the internal entity values in
 * entities, and parseElement builds elements with a namespace scope map, gathering text that flush
 * turns into nodes. Syntax errors are SYNTAX_ERR DOMExceptions carrying the line number.
 */
package org.tortator.core.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A document parsed from XML text. The parser needs no DTD: entities the document declares in
 * its internal subset and the HTML entities resolve without one. Elements are made by the
 * document's element table and get their attributes through setAttributeNS; text goes in
 * through appendData.
 */
public class DOMlet extends XDocument {
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/**
	 * s is the text being parsed and p the index of the next unread char; s is dropped once
	 * parsing ends.
	 */
	private char[] s;
	private int p;

	private DOMlet(String system) {
		super(system);
	}

	public static DOMlet create(String url) {
		try {
			URL u = new URL(url);
			InputStream in = u.openStream();
			try {
				return create(in, u);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A malformed URL is an IOException too, so it also ends up as NOT_FOUND_ERR.
			throw new DOMException(DOMException.NOT_FOUND_ERR, url + ": " + e);
		}
	}

	public static DOMlet create(InputStream in, String name) {
		return parse(decode(in), name, null);
	}

	public static DOMlet create(InputStream in, URL url) {
		return parse(decode(in), null, url);
	}

	public static DOMlet create(char[] chars, String name) {
		return parse(chars, name, null);
	}

	public static DOMlet create(char[] chars, URL url) {
		return parse(chars, null, url);
	}

	private static DOMlet parse(char[] chars, String name, URL url) {
		DOMlet doc = new DOMlet(name);
		if (url != null)
			doc.setURL(url);
		doc.s = chars;
		doc.p = 0;
		try {
			doc.parseDocument();
		} finally {
			doc.s = null;
		}
		return doc;
	}

	/**
	 * The characters of an XML byte stream, in the encoding its declaration names (UTF-8 when
	 * it names none).
	 */
	private static char[] decode(InputStream in) {
		try {
			byte[] bytes = in.readAllBytes();
			// Decoding the first 200 bytes as ISO-8859-1 maps each byte to one char, so the UTF-16
			// byte-order marks FE FF and FF FE can be compared as chars.
			String head = new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1");
			String enc = "UTF-8";
			if (head.startsWith("\u00fe\u00ff") || head.startsWith("\u00ff\u00fe"))
				enc = "UTF-16";
			else if (head.startsWith("<?xml")) {
				int e = head.indexOf("encoding=");
				int end = head.indexOf("?>");
				// The encoding counts only inside the declaration: for encoding='ISO-8859-1' the
				// quote is ', and the name runs up to the next one.
				if (e > 0 && (end < 0 || e < end)) {
					char q = head.charAt(e + 9);
					int close = head.indexOf(q, e + 10);
					if (close > 0)
						enc = head.substring(e + 10, close);
				}
			}
			return new String(bytes, enc).toCharArray();
		} catch (UnsupportedEncodingException e) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, e.getMessage());
		} catch (IOException e) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, e.toString());
		}
	}

	private DOMException error(String what) {
		int line = 1;
		for (int i = 0; i < p && i < s.length; i++)
			if (s[i] == '\n')
				line++;
		// The line is one plus the number of newlines before p.
		return new DOMException(DOMException.SYNTAX_ERR, what + " at line " + line
			+ (getURL() != null ? " of " + getURL() : ""));
	}

	private boolean at(String t) {
		if (p + t.length() > s.length)
			return false;
		for (int i = 0; i < t.length(); i++)
			if (s[p + i] != t.charAt(i))
				return false;
		return true;
	}

	/**
	 * Leaves p just past t, or throws when t never appears.
	 */
	private void skipPast(String t) {
		while (p < s.length && !at(t))
			p++;
		if (p >= s.length)
			throw error("missing " + t);
		p += t.length();
	}

	private boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private void skipSpace() {
		while (p < s.length && isSpace(s[p]))
			p++;
	}

	private String name() {
		int start = p;
		// The name stops at whitespace or any delimiter, so "a:b" keeps its colon.
		while (p < s.length && !isSpace(s[p]) && "<>/=\"'[]!?;&".indexOf(s[p]) < 0)
			p++;
		if (p == start)
			throw error("name expected");
		return new String(s, start, p - start);
	}

	private String quoted() {
		if (p >= s.length || (s[p] != '"' && s[p] != '\''))
			throw error("quoted value expected");
		char q = s[p++];
		int start = p;
		while (p < s.length && s[p] != q)
			p++;
		if (p >= s.length)
			throw error("unclosed value");
		// Leaves p past the closing quote; entities are not expanded here.
		return new String(s, start, p++ - start);
	}

	private void parseDocument() {
		if (s.length > 0 && s[0] == '\ufeff')
			p++;
		boolean root = false;
		// Any number of prolog items before or after the root are allowed, but only one root
		// element; a second element or stray text is an error.
		while (true) {
			skipSpace();
			if (p >= s.length)
				break;
			if (at("<?"))
				skipPast("?>");
			else if (at("<!--"))
				skipPast("-->");
			else if (at("<!DOCTYPE"))
				parseDoctype();
			else if (at("<") && !root) {
				parseElement(this, new HashMap());
				root = true;
			} else
				throw error("unexpected text outside the root element");
		}
		if (!root)
			throw error("no root element");
	}

	private void parseDoctype() {
		// Skips "<!DOCTYPE"; the doctype name is read and dropped.
		p += 9;
		skipSpace();
		name();
		skipSpace();
		String system = null;
		if (at("PUBLIC")) {
			p += 6;
			skipSpace();
			quoted();
			skipSpace();
			if (p < s.length && (s[p] == '"' || s[p] == '\''))
				system = quoted();
		} else if (at("SYSTEM")) {
			p += 6;
			skipSpace();
			system = quoted();
		}
		skipSpace();
		if (p < s.length && s[p] == '[') {
			p++;
			while (true) {
				skipSpace();
				if (p >= s.length)
					throw error("unclosed internal subset");
				if (s[p] == ']') {
					p++;
					break;
				}
				if (at("<!--"))
					skipPast("-->");
				else if (at("<!ENTITY")) {
					p += 8;
					skipSpace();
					// Parameter entities are parsed but not stored, and only quoted values are
					// kept; external ones are passed over by skipMarkup. The first declaration of
					// a name wins, and its value is expanded right away, so it can use entities
					// declared earlier.
					boolean parameter = s[p] == '%';
					if (parameter) {
						p++;
						skipSpace();
					}
					String name = name();
					skipSpace();
					if (s[p] == '"' || s[p] == '\'') {
						String value = expand(quoted());
						if (!parameter && !entities.containsKey(name))
							entities.put(name, value);
					}
					skipMarkup();
				} else
					skipMarkup();
			}
			skipSpace();
		}
		if (p >= s.length || s[p] != '>')
			throw error("unclosed DOCTYPE");
		p++;
		// The system identifier becomes the key when none is set yet; since the DOCTYPE comes
		// before the root, it takes precedence over the root namespace that parseElement would
		// set.
		if (system != null && getKey() == null)
			setKey(system);
	}

	private void skipMarkup() {
		// Quoted strings are skipped whole, so a '>' inside quotes does not end the declaration.
		while (p < s.length && s[p] != '>') {
			if (s[p] == '"' || s[p] == '\'')
				quoted();
			else
				p++;
		}
		p++;
	}

	/**
	 * The text of an entity reference; p stands on the '&' and moves past the ';'. An unknown
	 * entity stays as written.
	 */
	private String entity() {
		int semi = p + 1;
		// The ';' is looked for within 40 chars and before any '<' or '&'; without one, or when
		// the name is unknown, only the '&' is consumed and the rest is read as plain text.
		while (semi < s.length && semi - p < 40 && s[semi] != ';' && s[semi] != '<' && s[semi] != '&')
			semi++;
		if (semi >= s.length || s[semi] != ';') {
			p++;
			return "&";
		}
		String name = new String(s, p + 1, semi - p - 1);
		String value = null;
		if (name.startsWith("#")) {
			try {
				// "&#65;" and "&#x41;" both give "A"; a bad number or a code out of range throws
				// IllegalArgumentException, which becomes a syntax error.
				int code = name.startsWith("#x") || name.startsWith("#X")
					? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				value = new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				throw error("bad character reference &" + name + ";");
			}
		} else
			value = getValue(name);
		if (value == null) {
			p++;
			return "&";
		}
		p = semi + 1;
		return value;
	}

	private String expand(String value) {
		if (value.indexOf('&') < 0)
			return value;
		// entity() works on s and p, so the value is swapped in and the document's text and
		// position are restored afterwards.
		char[] saved = s;
		int savedP = p;
		s = value.toCharArray();
		p = 0;
		StringBuffer sb = new StringBuffer();
		while (p < s.length) {
			if (s[p] == '&')
				sb.append(entity());
			else
				sb.append(s[p++]);
		}
		s = saved;
		p = savedP;
		return sb.toString();
	}

	private static String resolve(Map scope, String prefix) {
		// The xml prefix is fixed; no prefix looks up the default entry "", and an undeclared
		// prefix gives null.
		if ("xml".equals(prefix))
			return XML_NS;
		return (String) scope.get(prefix == null ? "" : prefix);
	}

	private void parseElement(ParentNode parent, Map scope) {
		p++;
		String qname = name();
		// Attributes are gathered first, because a namespace declaration may follow the attributes
		// that use it.
		java.util.ArrayList attrs = new java.util.ArrayList();
		boolean ownScope = false;
		while (true) {
			skipSpace();
			if (p >= s.length)
				throw error("unclosed tag <" + qname);
			if (s[p] == '>' || at("/>"))
				break;
			String an = name();
			skipSpace();
			if (p >= s.length || s[p] != '=')
				throw error("= expected after " + an);
			p++;
			skipSpace();
			// Tabs and line breaks become spaces before expansion, so a character reference such
			// as &#10; still yields a newline.
			String av = expand(quoted().replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
			if (an.equals("xmlns") || an.startsWith("xmlns:")) {
				// The parent's scope map is copied before the first declaration here, so
				// declarations stay out of siblings.
				if (!ownScope)
					scope = new HashMap(scope);
				ownScope = true;
				// xmlns="" maps the prefix to null, which undeclares it.
				scope.put(an.length() == 5 ? "" : an.substring(6), av.length() == 0 ? null : av);
			}
			attrs.add(an);
			attrs.add(av);
		}
		String ns = resolve(scope, getPrefix(qname));
		if (getKey() == null && parent == this)
			setKey(ns);
		XElement el = (XElement) createElementNS(ns, qname);
		parent.appendChild(el);
		for (int i = 0; i < attrs.size(); i += 2) {
			String an = (String) attrs.get(i);
			String prefix = getPrefix(an);
			// Declarations go in XMLNS_NS, unprefixed attributes in no namespace, and prefixed
			// ones in the namespace their prefix resolves to.
			String ans = an.equals("xmlns") || "xmlns".equals(prefix) ? XElement.XMLNS_NS
				: prefix == null ? null : resolve(scope, prefix);
			el.setAttributeNS(ans, an, (String) attrs.get(i + 1));
		}
		if (at("/>")) {
			p += 2;
			return;
		}
		p++;
		StringBuffer text = new StringBuffer();
		while (true) {
			if (p >= s.length)
				throw error("unclosed element <" + qname + ">");
			char c = s[p];
			if (c == '<') {
				if (at("<![CDATA[")) {
					int start = p + 9;
					skipPast("]]>");
					// p - 3 is where "]]>" began; CDATA goes into the same buffer, so it merges
					// with the text next to it.
					text.append(s, start, p - 3 - start);
					continue;
				}
				if (at("<!--")) {
					skipPast("-->");
					continue;
				}
				if (at("<?")) {
					skipPast("?>");
					continue;
				}
				// Pending text becomes a node before a child or end tag, which keeps text and
				// elements in document order.
				flush(el, text);
				if (at("</")) {
					p += 2;
					String end = name();
					skipSpace();
					if (!end.equals(qname))
						throw error("</" + end + "> closes <" + qname + ">");
					if (p >= s.length || s[p] != '>')
						throw error("> expected");
					p++;
					return;
				}
				parseElement(el, scope);
			} else if (c == '&') {
				text.append(entity());
			} else if (c == '\r') {
				text.append('\n');
				p++;
				if (p < s.length && s[p] == '\n')
					p++;
			} else {
				text.append(c);
				p++;
			}
		}
	}

	private void flush(XElement parent, StringBuffer text) {
		if (text.length() == 0)
			return;
		// Text takes its parent's namespace; the buffer is emptied for reuse.
		XText t = createText(parent.getNamespaceURI());
		t.appendData(text.toString());
		parent.appendChild(t);
		text.setLength(0);
	}
}
