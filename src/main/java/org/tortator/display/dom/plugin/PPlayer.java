/*
 * Wraps a PluginPlayer as the visual of a DOM view element: a "src" attribute change is passed to
 * the player's setSource before the attribute is stored, and start and stop delegate to the
 * player.
 */
package org.tortator.display.dom.plugin;

import org.tortator.display.dom.ViewElement;

class PPlayer
    extends ViewElement {

    int rot ;


    //--------ViewElement ----------------------
	protected void makeVis() {
		vis = new PluginPlayer() ;
		}



    //--------- Element ----------------

    /**
     * Called when something changes.
     * We handle change to "src" attributes.
     */
    public void setAttributeNS(String uri, String qName, String val) {
	    if ("src".equalsIgnoreCase(getLocalName(qName))) {
            ((PluginPlayer)getVis()).setSource(val);
        }
	    super.setAttributeNS(uri, qName, val);
	    }



    public void start() {((PluginPlayer)getVis()).start();}
    public void stop() {((PluginPlayer)getVis()).stop();}
	}
