/*
 * Runs a package search from request parameters, or takes ready search results, and shows the
 * installable ones in a copy of a cached page template along with summary counts. Install options
 * are deduplicated by their primary package URI, and each option's value in the list is its index
 * in m_uniqueNewPkgs. Changing the selection calls displayOpt, which rebuilds the details pane and
 * records the index in m_selected. The "install" link commits the option at that index and passes
 * the result to the optional "success" or "failure" callbacks on the document.
 */
package org.tortator.packagemanager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.InstallOption;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageException;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.PackageQuery;
import org.tortator.core.packages.SearchResults;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.ViewElement;
import org.tortator.display.dom.xhtml.Select;
import org.tortator.servlet.XoeServlet;

public class QueryResultsPage {
	private XDocument              m_doc    = null;
	private DocumentViewer       m_viewer = null;
	/**
	 * Templates are resolved against the working directory of InstalledPackageDetail, not of this
	 * class.
	 */
	private URL                  m_wd     = Stash.getWorkingDirectory( 
      InstalledPackageDetail.class);
	/**
	 * Holds the first install option seen for each primary package URI, in search order.
	 */
	private Vector				 m_uniqueNewPkgs = new Vector();
	 private SearchResults      m_results = null;
	 /**
	  * Index of the option whose details were last shown; the install handler commits the option
	  * at this index.
	  */
	 private int 			m_selected = 0;
	 /**
	  * A flag is true only when its parameter is exactly "true", so an absent flag counts as
	  * false; keywords and name are passed on even when null.
	  */
	 private static SearchResults doSearch(HttpServletRequest r)
	{
	  String keywords=r.getParameter("keywords");
	  String name = r.getParameter("name");
	  String task = r.getParameter("task");
	  String kwCaseSensitive = r.getParameter("kwCaseSensitive");
	  String kwEverywhere = r.getParameter("kwEverywhere");
	  
	  PackageQuery query=new PackageQuery();
	  query.addKeywords(keywords);
	  query.setName(name);
	  query.setTaskMode("true".equals(task));
	  query.setKeywordsSearchEverywhere("true".equals(kwEverywhere));
	  query.setKeywordsCaseSensitive("true".equals(kwCaseSensitive));
	  return PackageManager.search(query);
	}
	 /**
	  * sel must be a valid index into m_uniqueNewPkgs. The markup is built as a string, parsed,
	  * and then moved into OPTS_DETAILS.
	  */
	 private void displayOpt(int sel)
	 {
		 m_selected = sel;
		 InstallOption op = (InstallOption)m_uniqueNewPkgs.elementAt(sel);
		 Node details = m_doc.getElementById("OPTS_DETAILS");
		 // The XHTML-namespaced wrapper places the parsed children in that namespace; only its
		 // children are kept.
		 StringBuffer buff = new StringBuffer(
				 "<text xmlns='http://www.w3.org/1999/xhtml'>");
	  	 buff.append("<b>Description:</b><br />");
	  	 Node descript = op.getPrimary().getXHTMLDescription();
		if (descript != null) {
			NodeList l = descript.getChildNodes();
			for (int i = 0; i < l.getLength(); i++) {
				// Only element and text children of the description are copied; other node kinds
				// are dropped.
				switch (l.item(i).getNodeType()) {
					case Node.ELEMENT_NODE:
						buff.append(XMLWriter.getXML(l.item(i)));
						break;
					case Node.TEXT_NODE:
						// Escaped, as the buffer is parsed as XML.
						buff.append(XMLWriter.getXML(l.item(i)));
						break;
				}
			}
			buff.append("<br /><br />");
		}
	   	// The heading comes before the first item and the closing tag after the last, so an empty
	   	// array adds nothing; installs a 1.0 and b 2.0 give "New packages: a 1.0, b 2.0".
	   	for (int i = 0; i < op.getNewInstalls().length; i++)
	   	{
	   		if (i == 0) 
	   			buff.append("<b>New packages:</b> <i>");
	   		else
	   			buff.append(", ");
	   		buff.append(op.getNewInstalls()[i].getName() + " " +
	   				op.getNewInstalls()[i].getVersion());
	   		if (i == op.getNewInstalls().length-1)
	   			buff.append("</i><br />");
	   	}
	   	
		 for (int i = 0; i < op.getReplacements().length; i++)
	   	{
	   		if (i == 0) 
	   			buff.append("<b>Required upgrades</b>: <i>");
	   		else
	   			buff.append(", ");
	   		// Each replacement is a pair: [0] supplies the name and current version, [1] the new
	   		// version. The arrow is escaped because the buffer is parsed as XML.
	   		buff.append(op.getReplacements()[i][0].getName() + " " +
	   				op.getReplacements()[i][0].getVersion()+"-&gt;"+
	   				op.getReplacements()[i][1].getVersion());
	   		if (i == op.getReplacements().length-1)
	   			buff.append("</i><br />");
	   	}
		
		 for (int i = 0; i < op.getUninstalls().length; i++)
	   	{
	   		if (i == 0) 
	   			buff.append("<b>The following packages must be uninstalled</b>: <i>");
	   		else
	   			buff.append(", ");
	   		buff.append(op.getUninstalls()[i].getName() + " " +
	   				op.getUninstalls()[i].getVersion());
	   		if (i == op.getUninstalls().length-1)
	   			buff.append("</i><br />");
	   	}
		 
		// Both links go through the document's href callback; "install" is handled below, and
		// "xoe.Back" falls through to the holder's href callback.
		buff.append("<table width='100%'><tr><td align='center' width='50%'>"+
				"<a href='install'>Install</a></td><td align='center' width='50%'>"+
				"<a href='xoe.Back'>Back</a></td></tr></table>");
	   	buff.append("</text>");
	   	Document newDoc = DOMlet.create(buff.toString().toCharArray(),"AddRemoveSoftware.doCommand");
	   	// importNode makes copies, so newDoc's child list does not change during the loop and this
	   	// count stays valid.
	   	int length = newDoc.getDocumentElement().getChildNodes().getLength();
	   	DOMUtils.removeChildNodes(details);
	   	for (int i=0; i<length; i++)
	   	{
	   		details.appendChild(details.getOwnerDocument().
	   				importNode(newDoc.getDocumentElement().getChildNodes().item(i), true));
	   	}
	   	((ViewElement)details).redraw(true);
	 }

	 public XDocument getDocument() {
	    return m_doc;
	  }
    public QueryResultsPage(DocumentViewer targ, HttpServletRequest r)
	{
    	this(targ,doSearch(r));
	}
	public QueryResultsPage(DocumentViewer targ, SearchResults r) {
		m_results = r;
       m_viewer = targ;
    try {
      // The cached template is deep-cloned so that each page edits its own copy.
      m_doc = (XDocument) DocumentCache.fetchDocument(new URL(m_wd, "queryResults.xhtml")).cloneNode(true);
    }
    catch (MalformedURLException x) {
      Logger.log(this, x);
    }

    InstallOption[] pkgs=r.getInstallablePackages();
    // For options with URIs A, B, A, the first A and B are kept, so the summary reports 2.
    for (int i = 0; i < pkgs.length; i++) {
      boolean exists = false;
      for (int j = 0; j < m_uniqueNewPkgs.size(); j++) {
        if ( ( (InstallOption)m_uniqueNewPkgs.elementAt(j)).getPrimary()
            .getPackageURI()
            .equals(pkgs[i].getPrimary().
                    getPackageURI())
            ) {
          exists = true;
          break;
        }
      }

      if (!exists) {
        m_uniqueNewPkgs.addElement(pkgs[i]);
      }
    }

    Hashtable ht = new Hashtable();
    if (m_uniqueNewPkgs.size() > 1) {
      ht.put("summary", m_uniqueNewPkgs.size() + " available packages found");
    }
    else if (m_uniqueNewPkgs.size() == 1) {
      ht.put("summary", "1 available package found");
    }
    else {
      ht.put("summary", "No available packages found");
    }
    ht.put("numInstalled", "" + r.getInstalledPackages().length);
    ht.put("numUninstallable", "" + r.getUninstallablePackages().length);
    org.tortator.servlet.XoeServlet.populateFields(m_doc, ht);

    // :: fill in info in the list
    // ----------------------
    Node n = m_doc.createElementNS(null, "");

    // one option per unique package, labelled with its primary's name and version
    for (int i = 0; i < m_uniqueNewPkgs.size(); i++) {
      PackageDescription d = ((InstallOption) m_uniqueNewPkgs.elementAt(i)).getPrimary();
      Element opt = m_doc.createElementNS(
          "http://www.w3.org/1999/xhtml", "option");
      // The index is what the onchange handler parses back to pick the option.
      opt.setAttribute("value", i + "");
      opt.appendChild(m_doc.createTextNode(d.getName()+" "+
    		  	d.getVersion()));
      n.appendChild(opt);
    }
    ((Select)m_doc.getElementById("installedList")).watch(n.getChildNodes());

    // displayOpt needs a valid index, so the first option is shown only when at least one was
    // found.
    if(m_uniqueNewPkgs.size() > 0) displayOpt(0);
    m_doc.setCallback("href", new Callback() {
      public void invoke(Node n, Object o) {
        // Hrefs are matched by prefix in this order; anything unmatched goes to the href callback
        // of the document's holder.
        if ( ( (String) o).startsWith("showInstalled")) {
          // a document to open up
          m_viewer.setDocument(new InstalledPackages(m_viewer,
              m_results.getInstalledPackages()).getDocument());
        }
        else if ( ( (String) o).startsWith("showUninstallable")) {
          // a document to open up
          m_viewer.setDocument(new UnavailablePackages(m_viewer,
              m_results.getUninstallablePackages()).getDocument());
        }
        else if ( ( (String) o).startsWith("install")) {
	        // Commits whatever option displayOpt last showed.
	        InstallOption pkg = (InstallOption) m_uniqueNewPkgs.elementAt(m_selected);
	        try
	        {
	        	PackageManager.commit(pkg);
	        	Logger.log(this,"Success");
	        	// Both outcome callbacks are optional and receive the primary package description.
	        	// A PackageException from commit routes to the failure callback instead.
	        	Callback success =  m_doc.getCallback("success");
	        	if (success != null)
	        		success.invoke(m_doc,pkg.getPrimary());
	        }
	        catch (PackageException pe)
	        {
	        	Logger.log(this,"Failure:");
	        	Logger.log(this,pe);
	        	Callback failure =  m_doc.getCallback("failure");
	        	if (failure != null)
	        		failure.invoke(m_doc,pkg.getPrimary());
	        }
        } else {
        	((XDocument)n.getOwnerDocument()).getDocumentHolder().getCallback("href").invoke(n,o);
        }
      }}
    );
    
    // On a "newPackageSelected?" event, the value parameter is the option index set above; for
    // example, value 2 shows the third unique package. A non-numeric value makes parseInt throw.
    m_doc.setCallback("onchange",new Callback(){

        public void invoke(Node n, Object o)
        {
        System.err.println(o);
        if(((String)o).startsWith("newPackageSelected?"))
        {
        	String value = XoeServlet.getURLParameter( (String) o,
            "value");
        int sel = Integer.parseInt(value);
        displayOpt(sel);
        }
        }});

    
  }

}
