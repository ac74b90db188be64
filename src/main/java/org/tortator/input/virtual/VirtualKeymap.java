/*
 * Builds, from one map element, a width-by-height grid where each pixel holds the code of the key
 * whose rectangle covers it. A code is either a character from the char attribute or a command
 * code from the action attribute. The image is loaded through the Toolkit relative to the document
 * URL and registered in a shared MediaTracker under the caller's id, so waitForImages can wait for
 * a whole set. Shift and GOTO targets resolve to the index of the named map element in document
 * order.
 */
package org.tortator.input.virtual;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;

public class VirtualKeymap {

	public static final int DEFAULT = 0;
	public static final int PEN     = 1;
	public static final int MAP     = 2;
	public static final int HIRAGANA = 3;
	public static final int KATAKANA = 4;
	public static final int KANJI    = 5;

	/**
	 * Characters lie below CHARACTER_OFFSET. Shift is COMMAND_OFFSET+SHIFT, close is
	 * COMMAND_OFFSET-CLOSE (0xF7FF), and a GOTO to map i is KEYMAP_OFFSET-i.
	 */
	public static final int KEYMAP_OFFSET   = 0xF8FF;
	public static final int COMMAND_OFFSET  = 0xF800;
	public static final int COMMAND_SIZE    = 2;
	public static final int CHARACTER_OFFSET = 0xE000;

	public static final int SHIFT           = 0;
	public static final int CLOSE           = 1;

	private static MediaTracker mediatracker = new MediaTracker(new java.awt.Canvas());
	private static int nextID = 0;

	public int type;
	public int mode;

	private Image image;
	private char[][] keymap;
	private String name;
	private String imageName;
	public String className;
	private int shiftKeyboard = -1;
	private String dir;
	private int width, height;
	private Toolkit toolkit;
	private URL docUrl;
	private int currentId;

	public String getClassName() {
		return className;
	}

	/**
	 * Returns 0 outside the grid and for pixels no key covers.
	 */
	public char mapKey(int x, int y) {
		if (x<0 || x>=width) return 0;
		if (y<0 || y>=height) return 0;
		System.err.println(""+(int)keymap[x][y]);
		return keymap[x][y];
	}
	
	public Image getImage() {
		// Reloads on demand when the constructor's URL failed.
		if (image == null) {
			try {
				image = toolkit.getImage(new URL(docUrl,"images/"+imageName));
			} catch( MalformedURLException e) {
				Logger.log(this, e);
			}
		}
		return image;
	}

	public int getShift() { return shiftKeyboard; }

	/**
	 * Synchronized so concurrent callers get distinct ids.
	 */
	public static synchronized int getNewId() {
		return nextID++;
	}

	public static void waitForImages(int id) {
		try {
			// An interrupt is swallowed, so this can return before the images have loaded.
			mediatracker.waitForID(id);
		} catch( java.lang.InterruptedException e) {
		}
	}
	
	public int getID() { return currentId; }
	
	public VirtualKeymap(Element n, int id) {
		Document doc = n.getOwnerDocument();
		URL docUrl = ((XDocument)doc).getURL();

		toolkit = Toolkit.getDefaultToolkit();
		
		currentId = id;
	
		// Loop through all keymaps and find nameset
		NodeList mapNodes = XPath.findNodes(doc, "/virtualkeyboard/map");
		String[] names = new String[mapNodes.getLength()];
		for(int i=0; i<mapNodes.getLength(); i++)
			names[i] = ((Element)mapNodes.item(i)).getAttribute("name");

		// Width of keyboard image
		String w = n.getAttribute("width");
		if (w != null) width = Integer.parseInt(w);
		else width = 240;

		// Height of keyboard image
		w = n.getAttribute("height");
		if (w != null) height = Integer.parseInt(w);
		else height = 95;

		// Type of keyboard image
		w = n.getAttribute("type");
		type = MAP;
		if (w != null) {
			w = w.toUpperCase();
			if (w.equals("PEN")) type = PEN;
		}

		// Mode: HIRAGANA, KATAKANA, KANJI
		w = n.getAttribute("mode");
		mode = DEFAULT;
		if (w != null) {
			w = w.toUpperCase();
			if (w.equals("HIRAGANA")) mode = HIRAGANA;
			if (w.equals("KATAKANA")) mode = KATAKANA;
			if (w.equals("KANJI"))    mode = KANJI;
		}

		className = n.getAttribute("class");
		name = n.getAttribute("name");
		imageName = n.getAttribute("image");
		
		// Retrieve image, install in MediaTracker object
		try {
			image = toolkit.getImage(new URL(docUrl,"images/"+imageName));
		} catch( MalformedURLException e) {
			Logger.log(this, e);
		}

		mediatracker.addImage(image,currentId);
		
		// Set shift map
		w = n.getAttribute("shift");
		// Resolves to the first map element with that name; stays -1 when no name matches.
		if (w != null) {
			for(int i=0; i<names.length; i++)
				if (names[i].equals(w)) {
					shiftKeyboard = i;
					break;
				}
		}

		// Create keymap and fill with character values
		keymap = new char[width][height];
		Node node = n.getFirstChild();
		while(node != null) {
			// Text between the keys, such as indentation, is passed over
			if (!(node instanceof Element)) { node = node.getNextSibling(); continue; }
			Element key = (Element)node;
			char ch = '\0';

			// Answer to this key is a text action instead of a character
			String action = key.getAttribute("action");
			if (action != null) {
				w = action.toUpperCase();
				if (w.equals("SHIFT")) ch = COMMAND_OFFSET+SHIFT;
				else if (w.equals("CLOSE")) ch = COMMAND_OFFSET-CLOSE;
				// GOTO:name becomes KEYMAP_OFFSET minus the map's index; for example, the third
				// map (i=2) gives 0xF8FD.
				if (w.substring(0,5).equals("GOTO:")) {
					// Keymap names are matched case-sensitively
					w=action.substring(5);
					for(int i=0; i<names.length; i++)
						if (names[i].equals(w)) {
							ch = (char)(KEYMAP_OFFSET-i);
							break;
						}
				}
			// Answer to this key is a unicode character
			} else {
				w = key.getAttribute("char");
				if (w != null) ch = w.charAt(0);
			}

			// Calculate rectangle
			int rx0 = Integer.parseInt(key.getAttribute("x0"));
			int ry0 = Integer.parseInt(key.getAttribute("y0"));
			int rx1 = Integer.parseInt(key.getAttribute("x1"));
			int ry1 = Integer.parseInt(key.getAttribute("y1"));

			// Install in map
			int x, y;
			// Bounds are inclusive, so x0=0 and x1=9 fill 10 columns. A later key overwrites
			// earlier ones where rectangles overlap.
			for(y=ry0; y<=ry1; y++) {
				for(x=rx0; x<=rx1; x++) {
					keymap[x][y] = ch;
				}
			}
			node = key.getNextSibling();
		}

	}
}
