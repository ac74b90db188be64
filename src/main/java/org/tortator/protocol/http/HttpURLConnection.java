/*
 * Keeps cookies for HTTP: each Set-Cookie response header goes to Cookie for storage against the
 * URL, and each request sends the stored cookie field for its URL.
 */
package org.tortator.protocol.http;

import java.net.URL;

import org.tortator.core.util.Logger;

/**
 * URLConnection for http URLs that handles cookies.
 */
public class HttpURLConnection extends kaffe.net.www.protocol.http.HttpURLConnection
{
  protected void setHeaderField(String key, String header)
  {
    super.setHeaderField(key, header);
    
    if (key.equalsIgnoreCase("set-cookie")) 
    {
      try {
        Cookie.processCookies(getURL(), header);
      }
      catch (CookieException c) {
        Logger.log(this, c);
      }
    }
  }
  
  protected void setRequestProperties()
  {
    super.setRequestProperties();
    
    String field = Cookie.getCookieField(getURL());
    if (field != null) {
      setRequestProperty("Cookie", field);
    }
    else {
      // Drops any Cookie property already set, so only stored cookies for this URL go out.
      deleteRequestProperty("Cookie");
    }
  }
  
  /** Contructs a URL connection to the specified URL. */
  public HttpURLConnection(URL url) 
  {
    super(url);
  }
}
