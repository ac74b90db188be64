/*
 * Feeds Set-Cookie fields for a URL into Cookie's shared jar and reads the Cookie field it would
 * send to another URL. Each test uses hosts of its own, so that the cookies of one test don't show
 * up in another.
 */
package org.tortator.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.Test;

/**
 * What the default jar keeps of the Set-Cookie fields that sites send, and what it sends back.
 */
public class CookieTest {
	static void set(String url, String field) throws Exception {
		Cookie.processCookies(new URL(url), field);
	}

	static String sent(String url) throws Exception {
		return Cookie.getCookieField(new URL(url));
	}

	@Test
	public void aDomainCookieGoesToTheHostsOfItsDomainAlone() throws Exception {
		set("http://www.a.example/", "d=1; domain=.a.example");
		assertEquals("d=1", sent("http://shop.a.example/"));
		assertNull(sent("http://www.b.example/"));
		// These are refused: a domain without its leading dot, another site's domain, and a bare
		// top level.
		for (String domain : new String[] { "a.example", ".b.example", ".example" })
			try {
				set("http://www.a.example/", "e=1; domain=" + domain);
				fail(domain);
			} catch (BadCookieException expected) {
			}
		// The refused fields leave d=1 as it was.
		assertEquals("d=1", sent("http://www.a.example/"));
	}

	@Test
	public void aCookieGoesBelowItsPathAlone() throws Exception {
		set("http://p.example/dir/page.html?a=b/c", "p=1");
		// The path defaults to the page's directory /dir/; the slash in the query does not count.
		assertEquals("p=1", sent("http://p.example/dir/other.html"));
		assertNull(sent("http://p.example/other.html"));
		set("http://q.example/index.html", "q=1");
		// A page at the root gives path /.
		assertEquals("q=1", sent("http://q.example/other/page.html"));
		try {
			set("http://q.example/dir/x", "r=1; path=/other");
			fail();
		} catch (BadCookieException expected) {
		}
	}

	@Test
	public void theJarKeepsOneCookieOfANamePerSite() throws Exception {
		set("http://one.example/", "k=1");
		set("http://two.example/", "k=2");
		assertEquals("k=1", sent("http://one.example/"));
		set("http://one.example/", "k=3");
		// The same name on the same site replaces the old value.
		assertEquals("k=3", sent("http://one.example/"));
		assertEquals("k=2", sent("http://two.example/"));
	}
}
