package org.tortator.display.dom.plugin;

import java.io.IOException;

import org.w3c.dom.Document;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.ViewElement;
import org.tortator.display.dom.xhtml.Embed;

public abstract class NPServiceBase
    implements INPService, IViewableDocumentBuilder {


    //this should be the id of the plugin element in the play.xhtml file
    public static final String PLAYER = "PLAYER";


   /**
    *
    * @param ce ContentElement
    * @throws IOException
    * @return XDocument
    */
   public XDocument getViewableDocument(ContentElement ce) throws IOException {
     // play() changes the fetched page in place, so the document returned already has its player
     // element set to the clip's URL and started.
     XDocument doc = DocumentCache.fetchDocument(
	            Stash.getWorkingDirectory(this).toString() + "play.xhtml");

    play(ce, doc);
    return doc ;
  }


    public static Class getDefaultPluginClass() {
        return PPlayer.class;
	    }
    /**
     * subclasses should override this for the class of the plugin they're using.
     */
    public Class getPluginClass() {
        return PPlayer.class;
    }

	public void init(Document doc) {
        //xxx is the plugin ready then?
	}

	public String[] getInterfaces(String abi) {
	    // The abi argument is ignored. The same two interface names are always returned.
	    return new String[] { INPService.INTERFACE, IViewableDocumentBuilder.INTERFACE };
	}
	
	public String[] getFunctionalities() {
      return new String[] { "NP_service", "contenthandler" };
    }

   /**
    *
    * @param functionality String
    * @return String[]
    */
   public abstract String[] getFeatures(String functionality) ;




  /**
   *
   * @return String[]
   */
  public String[] getInformation() {
    return new String[0];
  }


  public abstract String getLibrary();


  private void play(ContentElement ce, Document doc) {
  	//play the clip
		String url = ce.getURL().toString();
		// play.xhtml must hold an element with id PLAYER that is an Embed, or this cast fails.
		// Setting src before start() lets the player open the plugin for the clip first.
		ViewElement p = ((Embed)doc.getElementById(PLAYER)).getPlugin();
		p.setAttributeNS(null, "src", url);
		p.start();
	}
}
