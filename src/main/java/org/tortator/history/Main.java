/*
 * Provides navigation history for document viewers: trackHistory attaches "back" and "forward"
 * callbacks to a viewer that is an XNode, and those callbacks share their own page list, URL list
 * and cursor. The public forward and back methods only look up and invoke those callbacks, so
 * trackHistory must have run on the viewer first. Recording a new page either appends it or
 * overwrites the entry after the cursor and drops every later entry.
 */
package org.tortator.history;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.services.IHistory;

public class Main implements IHistory,ServiceFactory {
	  static Main instance;

	  public String[] getFunctionalities() {
	    return new String[] { "history" };  
	  }
	  
	  public String[] getInterfaces(String functionality) {
	    if("history".equals(functionality))
	      return new String[] { IHistory.INTERFACE };  
	    else
	      return null;
	  }
	  
	  public String[] getFeatures(String functionality) {
	    return null;
	  }

	  public String[] getInformation() {
	      return null;
	  }

	  public Main() {
	  }
	  public void init(Document doc) {
	    
	  }

    
	/**
	 * Mutable int box, so that anonymous callbacks, which may capture only final locals, can share
	 * and move one cursor; each mutator returns the new value.
	 */
	private class IntHolder {
	        int i;
		public int get() {
                    return i;
		}
                public int set(int ii) {
		    i=ii;
		    return i;
		}
	        public int inc() {
		    i++;
		    return i;
                }
                public int dec() {
		    i--;
		    return i;
                }
		public IntHolder(int i) {
		    this.i=i;
		}
	}
	public void trackHistory(final DocumentViewer dv,final boolean propagate) {
		final Vector pageHistory=new Vector();
		final Vector urlHistory=new Vector();
		// -1 marks an empty history; the first recorded page moves the cursor to 0.
		final IntHolder index = new IntHolder(-1);
		if(dv instanceof XNode) {
		  final XNode node=(XNode) dv;
		  node.setCallback("back",new Callback() {
		    public void invoke(Node n,Object data) {
		      // Needs an earlier entry: with index 2, dec gives 1 and entry 1 is shown again with
		      // its URL.
		      if(pageHistory!=null && index.get()>0) {
		        int k=index.dec();
		        dv.setDocument((Document)pageHistory.elementAt(k),(URL)urlHistory.elementAt(k));
		        Logger.log(this,"back doc:"+dv.getDocument()+" index = "+index.get());
		      }
		      else if(propagate) {
		        // When local history is exhausted and propagate is set, the request is handed to
		        // the "back" callback of the holder of this node's owner document.
		        Callback back=((XDocument)node.getOwnerDocument()).getDocumentHolder().getCallback("back");
		        back.invoke(n,data);
		      }
		      else
		        Logger.log(this,"Can't go back. history = "+pageHistory+" index = "+index.get());
			}
		  });
		  node.setCallback("forward",new Callback() {
		    public void invoke(Node n,Object data) {
		      // Null node and data means step through existing history; anything else records a
		      // new page.
		      if(data==null && n==null) { // forward only
			    if(pageHistory!=null && index.get()+1 < pageHistory.size()) {
		          int i=index.inc();
		          dv.setDocument((Document)pageHistory.elementAt(i),(URL)urlHistory.elementAt(i));
                          Logger.log(this,"forward doc:"+dv.getDocument()+" index = "+index.get());
			    } 
		        else {
			      Logger.log(this,"Can't go forward. history = "+pageHistory+" index = "+index.get());
		        }
		      }
		      else {
			    URL u=(URL)data;
			    Document d=(Document)n;
                dv.setDocument(d,u);
			    // Example: size 4, index 1 gives index 2, entry 2 replaced, size trimmed to 3, so
			    // the old forward entries are discarded.
			    if(index.get()+1 < pageHistory.size()) {
		          int i=index.inc();
			      pageHistory.setElementAt(d,i);
			      urlHistory.setElementAt(u,i);
                  pageHistory.setSize(i+1);
			      urlHistory.setSize(i+1);
			      Logger.log(this,"forward (middle) doc:"+data+" index = "+index.get());
		        }
		        else {
		          index.inc();
		          pageHistory.addElement(d);
			      urlHistory.addElement(u);
		          Logger.log(this,"forward (top) doc:"+data+" index = "+index.get());
			    }
			  }
			}
		  });
		}
		else
		  Logger.log(this,"Cannot manage history of a "+dv.getClass().getName()+". It is not a XNode.");
    }

	/**
	 * The document travels as the callback's node argument and the URL as its data, matching the
	 * casts in the forward callback.
	 */
	public void forward(DocumentViewer dv,Document d,URL u) {
	  ((XNode)dv).getCallback("forward").invoke(d,u);
	}
	public void back(DocumentViewer dv) {
	  ((XNode)dv).getCallback("back").invoke(null,null);
	}
	public void forward(DocumentViewer dv) {
	  ((XNode)dv).getCallback("forward").invoke(null,null);
	}

  /**
   * History lives in callbacks set on each viewer, not in this object.
   */
  public IService newInstance() {
    return new Main();
  }



}
