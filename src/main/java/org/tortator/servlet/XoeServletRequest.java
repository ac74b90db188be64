/*
 * Models an HTTP request held in memory, built from a method and a path that may carry a query
 * string. reset splits the path at '?' and parses the query's name=value pairs into one parameter
 * table, turning a repeated name into a Vector of its values. getParameter and getParameterValues
 * read that table and accept a String, a Vector or a String[] as the stored value. Attributes live
 * in two fixed slots, document and node, while the PARAMS key hands out the raw table. The session
 * is created lazily, and server, host, protocol and locale give fixed answers.
 */
package org.tortator.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kaffe.util.NotImplemented;

import org.tortator.core.util.Logger;

public class XoeServletRequest implements HttpServletRequest {
    /**
     * Only DOCUMENT and NODE can be stored as attributes; PARAMS is only read through
     * getAttribute.
     */
    public static final String DOCUMENT="org.w3c.dom.Document";
    public static final String NODE="org.w3c.dom.Node";
    public static final String PARAMS="org.tortator.servlet.XoeServletRequest.Params";

    private XoeSession session;
    private String method;
    private String path;
    private String query;
    /**
     * Stays null when there is no query or the query has no '='. A name seen once maps to a String
     * and a repeated name maps to a Vector in the order the values appeared.
     */
    private Hashtable params;
    private Object document;
    private Object node;
    /**
     * Clears params and query first, so a reused request keeps nothing from its previous path.
     * Example: "/a?x=1&x=2&y=" gives path "/a", query "x=1&x=2&y=", x mapped to Vector ["1","2"]
     * and y mapped to "".
     */
    void reset(String method,String path) {
        params=null;
        query=null;
        this.method=method;
        int i=path.indexOf('?');
        if (i==-1) {
            this.path=path;
            return;
        }
        this.path=path.substring(0,i);
        this.query=path.substring(i+1);
        // A query without any '=', such as "abc", leaves params null, so every getParameter
        // returns null. By contrast, "a=1&abc" maps abc to "".
        if (query.indexOf('=')==-1) return;

        params=new Hashtable();
        StringTokenizer st=new StringTokenizer(query,"&");
        while (st.hasMoreTokens()) {
            try {
                String	pair=st.nextToken();
                i=pair.indexOf('=');
                String	name;
                String	value;
                if (i==-1) {
                    name=pair;
                    value="";
                } else {
                    name=pair.substring(0,i);
                    value=pair.substring(i+1);
                }
                // The one-argument decode turns %xx escapes into characters and '+' into a space.
                // If a malformed escape throws here, the catch below logs it, skips only that pair
                // and keeps parsing the rest.
                name=URLDecoder.decode(name);
                value=URLDecoder.decode(value);
                
                Object existingValue=params.get(name);
                if (existingValue==null) {
                    params.put(name,value);
                } else if (existingValue instanceof String) {
                    // we just had one value in the form x=y and already put this value in the Hashtable with the key x. Now we see the key x again, a value z. Place both x=y and x=z in a Vector with key x and place the Vector in the Hashtable
                    Vector v=new Vector();
                    v.addElement(existingValue);
                    v.addElement(value);
                    params.put(name,v);
                } else if (existingValue instanceof Vector) {
                    // we are going to put more values for the same key so cast it to a Vector and add this value.
                    Vector v=(Vector)existingValue;
                    v.addElement(value);
                }
            }	catch (Exception e) {
                Logger.log(this,e);
            }
        }
    }
    public int getContentLength() {
        throw new NotImplemented();
    }
    public String getContentType() {
        throw new NotImplemented();
    }
    public String getProtocol() {
        return "http/1.1";
    }
    public String getScheme() {
        return "http";
    }
    public String getServerName() {
        return "localhost";
    }
    public int getServerPort() {
        return -1;
    }
    public String getRemoteAddr() {
        return "127.0.0.1";
    }
    public String getRemoteHost() {
        return "localhost";
    }
    public String getRealPath(String path) {
        throw new NotImplemented();
    }
    public ServletInputStream getInputStream() {
        throw new NotImplemented();
    }
    /**
     * For a repeated name, returns the first value in query order.
     */
    public String getParameter(String key) {
        if (params!=null) {
            Object value=params.get(key);
            if (value instanceof String) return (String)value;
            if (value instanceof Vector) return (String)((Vector)value).firstElement();
            if (value instanceof String[]) return ((String[])value)[0];
        }
        return null;
    }
    /**
     * A Vector is copied into a new array, but a stored String[] is returned as is.
     */
    public String[] getParameterValues(String key) {
        if (params!=null) {
            Object value=params.get(key);
            if (value instanceof String) return new String[] { (String)value };
            if (value instanceof Vector) {
                Vector v=(Vector)value;
                String[] s=new String[v.size()];
                v.copyInto(s);
                return s;
            }
            if (value instanceof String[]) return (String[])value;
        }
        return null;
    }
    /**
     * Creates an empty table so the enumeration is never null. After that call, getParameter still
     * returns null for every key.
     */
    public Enumeration getParameterNames(){
        if (params==null) params=new Hashtable();
        return params.keys();
    }

    /**
     * Any other key is dropped without error, and removeAttribute clears a slot by storing null
     * here.
     */
    public void setAttribute(String key,Object o) {
        if (DOCUMENT.equals(key)) {
            document=o;
        } else if (NODE.equals(key)) {
            node=o;
        }
    }
    public Object getAttribute(String key) {
        if (DOCUMENT.equals(key)) {
            return document;
        } else if (NODE.equals(key)) {
            return node;
        } else if (PARAMS.equals(key)) {
            // Each PARAMS lookup logs a stack trace plus a warning, then returns the live table,
            // which may be null.
            Logger.log(this,new Throwable());
            Logger.log(this,"The structure of this hashtable has changed to accomodate multiple values for fields. So casting a result of get() to java.lang.String might not always work. Look at "+this.getClass().getName()+" for details.");
            return params;
        }
        return null;
    }
    public BufferedReader getReader() throws IOException {
        throw new NotImplemented();
    }
    public String getCharacterEncoding() {
        return "UTF8";
    }
    public Cookie[] getCookies() {
        return null;
    }
    public String getMethod() {
        return method;
    }
    public String getRequestURI() {
        throw new NotImplemented();
    }
    public String getServletPath() {
        throw new NotImplemented();
    }
    public String getPathInfo() {
        return path;
    }
    public String getPathTranslated() {
        throw new NotImplemented();
    }
    public String getQueryString() {
        return query;
    }

    public String getRemoteUser() {
        return null;
    }
    public String getAuthType() {
        return null;
    }
    public String getHeader(String name) {
        return null;
    }
    public int getIntHeader(String name) {
        return -1;
    }
    public long getDateHeader(String name) {
        return -1;
    }
    public Enumeration getHeaderNames() {
        return new Enumeration() {
        	public boolean hasMoreElements() {
                return false;
            }
            public Object nextElement() {
                throw new NoSuchElementException();
            }
        };
    }
    public HttpSession getSession(boolean create) {
    	// The lock keeps two threads from each creating a session, although session is read after
    	// the lock is released.
    	synchronized (this) {
    		if (session==null && create) session=new XoeSession();
    	}
        return session;
    }
    /**
     * Creates a session as a side effect when none exists yet.
     */
    public String getRequestedSessionId() {
        return getSession(true).getId();
    }
    /**
     * Becomes true as soon as any getSession call has created a session.
     */
    public boolean isRequestedSessionIdValid() {
        return session!=null;
    }
    public boolean isRequestedSessionIdFromCookie() {
        throw new NotImplemented();
    }
    public boolean isRequestedSessionIdFromUrl() {
        throw new NotImplemented();
    }
    /**
     * Lists only the slots that currently hold a non-null value.
     */
    public Enumeration getAttributeNames() {
        Vector names=new Vector();
        if (document!=null) names.addElement(DOCUMENT);
        if (node!=null) names.addElement(NODE);
        return names.elements();
    }
    public void removeAttribute(String key) {
        setAttribute(key,null);
    }
    public java.util.Locale getLocale() {
        return java.util.Locale.getDefault();
    }
    public Enumeration getLocales() {
        Vector locales=new Vector();
        locales.addElement(getLocale());
        return locales.elements();
    }
    public boolean isSecure() {
        return false;
    }
    public javax.servlet.RequestDispatcher getRequestDispatcher(String path) {
        throw new NotImplemented();
    }
    public String getContextPath() {
        return "";
    }
    public Enumeration getHeaders(String name) {
        return new Vector().elements();
    }
    public boolean isUserInRole(String role) {
        return false;
    }
    public java.security.Principal getUserPrincipal() {
        return null;
    }
    public HttpSession getSession() {
        return getSession(true);
    }
    public boolean isRequestedSessionIdFromURL() {
        return isRequestedSessionIdFromUrl();
    }
    /**
     * Leaves method, path and params null until reset is called.
     */
    XoeServletRequest() {
	}
    XoeServletRequest(String method,String path) {
        reset(method,path);
	}
}
