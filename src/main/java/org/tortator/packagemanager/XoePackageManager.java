/*
 * Routes requests by path info. An empty path maps to index.xhtml, "show.xhtml" builds the
 * installed-packages page, and "query" builds a search results page. For a query, success and
 * failure callbacks are added that show a message box whose OK action returns to index.xhtml. Any
 * other path is served from a relative document if one exists and otherwise left to the
 * superclass.
 */
package org.tortator.packagemanager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XNode;
import org.tortator.core.util.Logger;
import org.tortator.servlet.XoeServlet;

/**
   This page provides a list of all packages currently installed
   and a search across the packages by name or keyword.  A package
   selected from the search results can then be installed.
   */
public class XoePackageManager extends XoeServlet
{
	private final String DETAILS = "DETAILS";
	private final String INSTALLED_LIST = "INSTALLED_LIST";
	/**
	 * Shared by both message boxes; pressing OK shows the index page again.
	 */
	private Callback cb = new Callback()
	{
		public void invoke(Node n, Object o)
		{
		setDisplayedDocument(getRelativeDocument("index.xhtml"));
		}};
	public void init( ServletConfig config ) throws ServletException
	{
	   // Enables history tracking, which the "xoe.Back" link on the results page relies on.
	   trackHistory();
	}

	public void doGet( HttpServletRequest req, HttpServletResponse res ) 
	  throws ServletException, IOException
	{
	  String path=req.getPathInfo();
	  Logger.log( this, "path = "+path );
	  if(path.equals(""))
	  {
	     path="index.xhtml";
	  }
	  // Looked up for every path, then replaced for "show.xhtml" and "query".
	  XNode d=getRelativeDocument(path);
	  if(path.equals("show.xhtml"))
	  {
      // :: show all packages
    d=new InstalledPackages(getDocumentViewer()).getDocument();
	  }
	  else if(path.equals("query"))
	  {
	      d=new QueryResultsPage(getDocumentViewer(),req).getDocument();
	    // The callback argument is the installed primary package description, shown in the message
	    // through string concatenation.
	    d.setCallback("success",new Callback(){
		  
          public void invoke(Node n, Object o)
          {
          
          getDocumentViewer().setDocument(new MessageBox(getDocumentViewer(),"Success","Successfully installed "+o,new String[]{"OK"},cb).getDocument());
          }});
      d.setCallback("failure",new Callback(){
            
            public void invoke(Node n, Object o)
            {
             
            getDocumentViewer().setDocument(new MessageBox(getDocumentViewer(),"Failure","Failed to install "+o,new String[]{"OK"},cb).getDocument());
            }});
	}
	  else
	  {                                   
	    // The superclass handles the request only when no relative document matched.
	    if(d==null) super.doGet(req,res);                                      
      }
      // Writes the document's string form as the response body.
      if(d!=null) res.getWriter().print(d);
      }

	  public XoePackageManager() throws ServletException
	  {
	    super(null);
	  }
	}
