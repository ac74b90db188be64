/*
 * Embeds a plugin view element, chosen by MIME type, as a child of this element. Setting the type
 * attribute looks up a content handler service for that type and builds a child element of the
 * service's plugin class, or of a default class. The child gets this element's attributes. Later
 * attribute writes are mirrored onto it, and observed start or stop notices are passed to it.
 */
package org.tortator.display.dom.xhtml;

import java.util.Observable;
import java.util.Observer;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.display.dom.ViewElement;
import org.tortator.display.dom.plugin.INPService;
import org.tortator.display.dom.plugin.NPServiceBase;

public class Embed extends ViewElement implements Observer 
{
	private ViewElement plugin;

	public Node cloneNode(boolean deep) {
		// The clone keeps no reference to this element's plugin; its field stays null until a type
		// attribute is set on the clone.
		Embed clone = (Embed)super.cloneNode(deep);
		clone.plugin = null;
		return clone;
	}

	void createPlugin(String mimeType) 
	{
		Class pluginClass = null;
		
		SimpleServiceQuery query = new SimpleServiceQuery("contenthandler");
		query.addFeature("mimetype",mimeType);
		INPService service = (INPService)ServiceLocator.findService(query);
		
		if (service!=null) 
			pluginClass = service.getPluginClass();  
		
		// Used both when no service matches the type and when the matching service offers no
		// class.
		if(pluginClass==null)
			pluginClass = NPServiceBase.getDefaultPluginClass();
		
		// A plugin made before, for an earlier type, gives way to this one.
		if (plugin!=null)
			removeChild(plugin);
		plugin = (ViewElement)((XDocument)getOwnerDocument()).createElementNS(null,mimeType, pluginClass);
		
		// copy this element's attributes onto the plugin element
		NamedNodeMap attributes = getAttributes();
		for (int i=0;i<attributes.getLength();i++) {
			Attr attr = (Attr)attributes.item(i);

			plugin.setAttributeNS(null,
									 		   attr.getName(),attr.getValue());
		}
		
		appendChild(plugin);
	}

	public void setAttributeNS(String namespaceURI, String name, String value) {
		if ("type".equalsIgnoreCase(name)) {
			// Runs before this element stores the value, so the copied attributes lack the new
			// type; the forward below supplies it to the plugin.
			createPlugin(value);
		}

		if (plugin!=null) {
			plugin.setAttributeNS(namespaceURI,name,value);
		}

		super.setAttributeNS(namespaceURI,name,value);
	}

	public void setPlugin(ViewElement plugin) {
		this.plugin = plugin;
	}

	public ViewElement getPlugin() {
		return this.plugin;
	}

	public void update(Observable observable, Object arg) {
		if (plugin!=null) {
			// Any other argument, or having no plugin yet, is ignored.
			if ("start".equals(arg)) {
				plugin.start();
			} else if ("stop".equals(arg)) {
				plugin.stop();
			}
		}
	}
}
