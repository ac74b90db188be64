package org.tortator.core.packages;

import java.util.StringTokenizer;
import java.util.Vector;

import org.tortator.core.xpath.XPath;

/**
 * A search by name, version and keywords. Every keyword must occur: in the package's name or
 * friendly name, in its description in task mode, or anywhere in its description document when
 * searching everywhere. The upgrade query names a package and the version it must exceed.
 */
public class PackageQuery implements IPackageQuery {
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final Vector keywords = new Vector();
	private String name;
	private String version;
	private String minVersion;
	private boolean taskMode;
	private boolean everywhere;
	private boolean caseSensitive;

	/**
	 * Adds the words of the text (none for null).
	 */
	public void addKeywords(String text) {
		for (StringTokenizer st = new StringTokenizer(text == null ? "" : text); st.hasMoreTokens();)
			keywords.addElement(st.nextToken());
	}

	public PackageQuery setName(String name) {
		this.name = name;
		return this;
	}

	public PackageQuery setVersion(String version) {
		this.version = version;
		return this;
	}

	/**
	 * Only versions above this one match.
	 */
	public PackageQuery setMinVersion(String version) {
		this.minVersion = version;
		return this;
	}

	public void setTaskMode(boolean taskMode) {
		this.taskMode = taskMode;
	}

	public void setKeywordsSearchEverywhere(boolean everywhere) {
		this.everywhere = everywhere;
	}

	public void setKeywordsCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public Vector getKeywords() {
		return keywords;
	}

	public String getPkgName() {
		return name;
	}

	public String getVer() {
		return version;
	}

	public String getMinVer() {
		return minVersion;
	}

	/** No search names features, an interface, a functionality or a highest version. */
	public Vector getFeatures() {
		return null;
	}

	public String getInterface() {
		return null;
	}

	public String getFunctionality() {
		return null;
	}

	public String getMaxVer() {
		return null;
	}

	/**
	 * The package descriptions that match, e.g. /package[@name='calculator' and @version='1.0'].
	 * The lowest version is left to the searcher, as versions do not compare as strings.
	 */
	public String toXPath() {
		StringBuffer p = new StringBuffer();
		if (name != null && name.length() > 0)
			and(p, "@name=" + XPath.literal(name));
		if (version != null)
			and(p, "@version=" + XPath.literal(version));
		String text = everywhere ? "concat(@name,' ',.)" : taskMode ? "description" : "concat(@name,' ',friendly-name)";
		if (!caseSensitive)
			text = "translate(" + text + ",'" + UPPER + "','" + UPPER.toLowerCase() + "')";
		for (int i = 0; i < keywords.size(); i++) {
			String k = (String) keywords.elementAt(i);
			and(p, "contains(" + text + "," + XPath.literal(caseSensitive ? k : k.toLowerCase()) + ")");
		}
		return p.length() == 0 ? "/package" : "/package[" + p + "]";
	}

	private static void and(StringBuffer p, String condition) {
		p.append(p.length() == 0 ? "" : " and ").append(condition);
	}
}
