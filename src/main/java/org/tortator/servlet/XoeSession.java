/*
 * Gives XoeServletRequest an HttpSession to create lazily and cache in its session field. The
 * class holds no state, and because the request's reset leaves that field alone, a reused request
 * keeps handing out the same instance.
 */
package org.tortator.servlet;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import kaffe.util.NotImplemented;

/**
 * Every method throws NotImplemented. Code holding a session from XoeServletRequest.getSession can
 * only test it for null.
 */
public class XoeSession implements HttpSession {

	public String getId(){
	    throw new NotImplemented();
	}
	public HttpSessionContext getSessionContext(){
	    throw new NotImplemented();
	}
	public long getCreationTime() {
	    throw new NotImplemented();
	}
	public long getLastAccessedTime() {
	    throw new NotImplemented();
	}
	/**
	 * Since invalidate throws, a session once created stays on its request, and
	 * isRequestedSessionIdValid keeps returning true.
	 */
	public void invalidate() {
	    throw new NotImplemented();
	}
	public void putValue(String name, Object value) {
	    throw new NotImplemented();
	}
	public Object getValue(String name) {
	    throw new NotImplemented();
	}
	public void removeValue(String name) {
	    throw new NotImplemented();
	}
	public String[] getValueNames() {
	    throw new NotImplemented();
	}
	public boolean isNew() {
	    throw new NotImplemented();
	}
	/**
	 * Per-request data can only go through the request's own setAttribute, which keeps just the
	 * document and node keys.
	 */
	public Object getAttribute(String name) {
	    throw new NotImplemented();
	}
	public java.util.Enumeration getAttributeNames() {
	    throw new NotImplemented();
	}
	public void setAttribute(String name, Object value) {
	    throw new NotImplemented();
	}
	public void removeAttribute(String name) {
	    throw new NotImplemented();
	}
	public int getMaxInactiveInterval() {
	    throw new NotImplemented();
	}
	public void setMaxInactiveInterval(int interval) {
	    throw new NotImplemented();
	}
}
