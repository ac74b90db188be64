/*
 * Caches query responses under the query's XPath string, holding each through a SoftReference so
 * the garbage collector may reclaim it. put replaces any earlier entry for the same key.
 */
package org.tortator.packages;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

import org.tortator.core.packages.IPackageQuery;

class PackageQueryResponseCache
{
	private Hashtable m_hash = new Hashtable();

	public PackageQueryResponse get (IPackageQuery query)
	{
		PackageQueryResponse pr = null;

		SoftReference sr = 
			(SoftReference) m_hash.get (query.toXPath());

		if (sr != null)
		{
			pr = (PackageQueryResponse) sr.get();
			// A reclaimed or expired entry is removed and reported as a miss, so the caller
			// fetches afresh.
			if (pr == null || pr.isExpired())
			{
				m_hash.remove (query.toXPath());
				return null;
			}
		}

		return pr;
	}

	public void put (IPackageQuery query, 
					PackageQueryResponse response)
	{
		SoftReference sr = new SoftReference (response);
		m_hash.put (query.toXPath(), sr);
	}
}
