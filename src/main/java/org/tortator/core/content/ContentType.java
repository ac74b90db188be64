package org.tortator.core.content;

import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;

/**
 * The kind of a piece of content: its MIME type, its file suffix and, for XML, the namespace and
 * name of its root element ("namespace^name"). The services that handle it are those whose
 * features, under the functionality that offers the interface asked for, name its doctypeNameNS,
 * else its mimetype, else its extension; XML content with none of its own is handled as text/xml.
 */
public class ContentType {
	public static final String XML_MIMETYPE = "text/xml";

	private final String mimetype;
	private final String suffix;
	private final String doctypeNameNS;

	public ContentType(String mimetype) {
		this(mimetype, null, null);
	}

	public ContentType(String mimetype, String suffix, String doctypeNameNS) {
		this.mimetype = mimetype;
		this.suffix = suffix;
		this.doctypeNameNS = doctypeNameNS;
	}

	public String getMimetype() {
		return mimetype;
	}

	/**
	 * The file suffix without its dot, or null.
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * "namespace^name" of the root element of XML content, or null.
	 */
	public String getXMLDoctypeNameNS() {
		return doctypeNameNS;
	}

	/**
	 * The content handler that offers the interface for this type, or null.
	 */
	public Object getService(String interfaceName) {
		Object s = find(interfaceName, "doctypeNameNS", doctypeNameNS);
		if (s == null)
			s = find(interfaceName, "mimetype", mimetype);
		if (s == null)
			s = find(interfaceName, "extension", suffix);
		if (s == null && doctypeNameNS != null)
			s = find(interfaceName, "mimetype", XML_MIMETYPE);
		return s;
	}

	private static Object find(String interfaceName, String feature, String value) {
		if (value == null)
			return null;
		SimpleServiceQuery query = new SimpleServiceQuery(null, interfaceName);
		query.addFeature(feature, value);
		return ServiceLocator.findService(query);
	}

	public String toString() {
		return mimetype + (suffix != null ? " ." + suffix : "") + (doctypeNameNS != null ? " " + doctypeNameNS : "");
	}
}
