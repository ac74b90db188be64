/*
 * Collects a servlet response in memory instead of sending it. getOutputStream lazily creates a
 * single byte buffer, and getWriter wraps that same buffer in an XoePrintWriter using the current
 * character encoding. Only the content-type header is tracked, split into a type and a charset.
 * getOutputData then hands back either the writer's doc or the raw bytes, and reset prepares the
 * object for reuse.
 */
package org.tortator.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import kaffe.util.NotImplemented;

public class XoeServletResponse implements HttpServletResponse {
    private static final String CONTENT_TYPE="content-type";
    private static final String CHARSET_PARAM="charset=";
    private static final String DEFAULT_CONTENT_TYPE="text/html";
    private static final String DEFAULT_CONTENT_ENCODING="UTF8";

    private XoeServletOutputStream output;
    private XoePrintWriter writer;
    /**
     * Both values change only through the content-type header and return to their defaults in
     * reset.
     */
    private String contentType=DEFAULT_CONTENT_TYPE;
    private String contentEncoding=DEFAULT_CONTENT_ENCODING;
    private int status;
    /**
     * Package-visible, set by sendRedirect and cleared by reset.
     */
    String redirect;

    public void setContentType(String contentType) {
        setHeader(CONTENT_TYPE,contentType);
    }
    /**
     * The length is ignored because the buffer grows as needed.
     */
    public void setContentLength(int i) {
    }
    public ServletOutputStream getOutputStream() throws IOException {
    	synchronized (this) {
    		if (output==null) output=new XoeServletOutputStream();
    	}
        return output;
    }

    public PrintWriter getWriter() throws IOException {
    	synchronized (this) {
    		// Every call builds a new writer over the same byte buffer and replaces the field, so
    		// only the latest writer's doc reaches getOutputData. The encoding is read now, so
    		// setContentType must come before getWriter.
    		writer=new XoePrintWriter(new OutputStreamWriter(getOutputStream(),getCharacterEncoding()),true);
    	}
        return writer;
    }
    public String getCharacterEncoding() {
        return contentEncoding;
    }
    public void addCookie(Cookie cookie) {
        throw new NotImplemented();
    }
    public boolean containsHeader(String header) {
        // Reports only content-type, and only in this exact lowercase spelling.
        if (CONTENT_TYPE.equals(header)) return true;
        return false;
    }
    public void setStatus(int status,String what) {
        setStatus(status);
    }
    public void setStatus(int status) {
        this.status=status;
    }

    /**
     * The comparison is case-sensitive, and every other header is ignored. Examples: "text/xml;
     * charset=ISO-8859-1" gives type "text/xml" and encoding "ISO-8859-1"; "text/plain" alone or
     * "text/html; level=1" gives encoding UTF8.
     */
    public void setHeader(String name,String value) {
        if (CONTENT_TYPE.equals(name)) {
            int i=value.indexOf(';');
            if (i==-1) {
                contentType=value;
                contentEncoding=DEFAULT_CONTENT_ENCODING;
            } else {
                contentType=value.substring(0,i).trim();
                value=value.substring(i+1).trim();
                if (value.startsWith(CHARSET_PARAM)) contentEncoding=value.substring(CHARSET_PARAM.length()).trim();
                else contentEncoding=DEFAULT_CONTENT_ENCODING;
            }
        }
    }

    public void setIntHeader(String name,int value) {
        setHeader(name,Integer.toString(value));
    }

    public void setDateHeader(String name,long value) {
        setHeader(name,new Date(value).toString());
    }
    public void sendError(int status,String text) throws IOException {
        this.status=status;
        // Discards the bytes written so far. With null text only the status is set and the buffer
        // cleared. Otherwise the text goes through a new writer whose type depends on the "<html>"
        // prefix.
        if (output!=null) output.reset();
        if (text!=null) {
            if (text.startsWith("<html>")) setContentType("text/html");
            else setContentType("text/plain");
            getWriter().print(text);
        }
    }
    public void sendError(int status) throws IOException {
        sendError(status,null);
    }
    public void sendRedirect(String url) throws IOException {
        redirect=encodeRedirectUrl(url);
    }
    public String encodeUrl(String url) {
        return url;
    }
    public String encodeRedirectUrl(String url) {
        return url;
    }

    Object getOutputData() {
        // A document set on the writer wins over the bytes, and an empty buffer gives null.
        if (writer!=null && writer.doc!=null) return writer.doc;
        if (output!=null && output.size()!=0) return output.getBuffer();
        return null;
    }

    /**
     * Keeps the output and writer objects, clearing only their contents.
     */
    public void reset() {
        if (output!=null) output.reset();
        if (writer!=null) writer.doc=null;
        contentType=DEFAULT_CONTENT_TYPE;
        contentEncoding=DEFAULT_CONTENT_ENCODING;
        status=0;
        redirect=null;
    }
	
	public void addDateHeader(String name,long date) {
	    throw new NotImplemented();
	}
	public void addHeader(String name,String value) {
	    throw new NotImplemented();
	}
	public void addIntHeader(String name,int value) {
	    throw new NotImplemented();
	}
	public String encodeRedirectURL(String value) {
	    throw new NotImplemented();
	}
	public String encodeURL(String value) {
	    throw new NotImplemented();
	}
	public void flushBuffer() {
	    throw new NotImplemented();
	}
	public int getBufferSize() {
	    throw new NotImplemented();
	}
	public Locale getLocale() {
	    throw new NotImplemented();
	}
	public void setLocale(Locale locale) {
	    throw new NotImplemented();
	}
	public boolean isCommitted() {
	    throw new NotImplemented();
	}
	public void setBufferSize(int value) {
	    throw new NotImplemented();
	}
}
