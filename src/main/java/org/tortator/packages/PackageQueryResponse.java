/*
 * Turns one SOAP search reply into an array of package descriptions plus an expiry time, so the
 * parsed result can be reused until it goes stale. The constructor reads expiresIn, falling back
 * to now plus three minutes when that value is absent or fails to parse. It then copies the first
 * Match element into a fresh document and builds a PackageDescription from each child package
 * element, logging and skipping any that fail. isExpired checks the current time against the
 * stored expiry, and addTo appends the descriptions to a caller's vector.
 */
package org.tortator.packages;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.ExpirationVerifierException;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageDescriptionException;
import org.tortator.core.packages.PackageUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;

class PackageQueryResponse 
{
	private PackageDescription[] m_descs = null;
	private Date m_expiry = null;

	boolean isExpired()
	{
		// Reports expired only once the current time is strictly after the expiry set by the
		// constructor.
		return new Date().after (m_expiry);
	}

	PackageDescription[] getDescriptions ()
	{
		return m_descs;
	}
	

	void addTo (Vector v)
	{
		// The null check means a missing array adds nothing instead of failing.
		for (int i = 0; m_descs != null && i < m_descs.length; i++)
		{
			v.addElement (m_descs[i]);
		}
	}


	public PackageQueryResponse (Node node)
	{
		Vector v = new Vector();
		
		// expiration
		String expStr = XPath.findString (node, 
						  "//ns1:searchResponse/return/packageQueryResponse/expiresIn");

		// defaults.  now+3 minutes.
		int CUT_FIELD = Calendar.MINUTE;
		int CUT_AMOUNT = 3;
		// Default expiry is three minutes from construction: a reply parsed at 10:00:00 expires at
		// 10:03:00.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime (new Date());
		cal.add (CUT_FIELD, CUT_AMOUNT);

		// override if string is present. 
		if (expStr != null)
		{
			try
			{
				cal = PackageUtils.parseExpiration (expStr);
			}
			catch (ExpirationVerifierException eve)
			{
				// A parse failure is only logged, so the three-minute default stays in effect.
				Logger.log (this, eve);
			}
		}

		m_expiry = cal.getTime();

		node = XPath.findFirstNode (node, 
					    "//ns1:searchResponse/return/packageQueryResponse/Match");

		XDocument newd = 
			new XDocument ("SoapPackageQueryHandler.performQuery");
		// Importing deeply copies the Match subtree, making Match the new document's root so that
		// its children can be scanned below.
		newd.appendChild (newd.importNode (node, true));
		
		NodeList nl = newd.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			// Text between the package elements, such as white space, is skipped.
			if (!(nl.item (i) instanceof Element)) continue;
			Element e = (Element) nl.item (i);
			if (e.getTagName().equals ("package"))
			{
				try
				{
					// Each package is copied into a document of its own because PackageDescription
					// is built from a whole document.
					XDocument doc = new XDocument 
						("PackageDescription(Element)");
					doc.appendChild 
						(doc.importNode 
						 (nl.item (i), true));
					PackageDescription pd = 
						new PackageDescription (doc);
					v.addElement (pd);
				}
				catch (PackageDescriptionException pde)
				{
					// A malformed package is dropped while the remaining packages are still
					// parsed.
					Logger.log (this, 
						    "bad package from server");
				}
			}
		}

		// The array holds one entry for each package element that parsed successfully.
		m_descs = 
			(PackageDescription[]) PackageUtils.getValues (v);
	}
}
