/*
 * Shows a configurable on-screen keyboard and turns taps or pen strokes on it into key events for
 * the text component the user last clicked. init reads the configuration, builds one VirtualKeymap
 * per map element, adds a shared holder to the screen's South area and installs this object as the
 * mouse hook. intercept gets every mouse event. A single click on a text component opens the
 * keyboard on keymap 0 and records that component as the focus. While the keyboard is open, events
 * on the keyboard itself go through dispatchEvent to pen or key handling. Mapped characters reach
 * the focus through emitKey, and command codes switch keymaps, set shift or close the keyboard.
 */
package org.tortator.input.virtual;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextComponent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import kaffe.awt.AWT;
import kaffe.awt.HookInstaller;
import kaffe.awt.MouseHook;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.tortator.core.device.IScreen;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.services.IVirtualInput;

/** <p>Virtual input shows an on screen keyboard which provides
 *  the user with a virtual means of input similar to that of a
 *  PC keyboard (or PDA pen interface).</p>
 *  
 */

public class VirtualKeyboard extends Component
	implements 	IService,
				IVirtualInput,
				MouseHook
{
	// Ensure keyboard is installed only once.
	protected static VirtualHolder holder;
	/**
	 * The instance that most recently attached itself. init attaches only while this is null, and
	 * detach clears it only when it refers to the detaching instance.
	 */
	protected static VirtualKeyboard hooked;
	
	// Characteristics of the current
	// virtual keyboard
	private String language;
	private String locale;

	/**
	 * One keymap per map element, in document order, so GOTO codes and shift indexes from
	 * VirtualKeymap index straight into this array.
	 */
	private VirtualKeymap[] keymap;
	private MouseHook mouseHook;
	private boolean attached;
	private boolean active;
	private Container screen;
	/**
	 * Index of the keymap being shown; activation resets it to 0.
	 */
	private int current;
	private Component focus;
	/**
	 * Graphics taken in validate and used by processPen to draw strokes directly; it stays null
	 * until validate has run.
	 */
	private Graphics gpen;
	
	// Tagged handwriting recognition for PEN
	protected Tag tpen;
	/**
	 * Keymap index to return to once a one-shot shift has been used.
	 */
	protected int last;
	protected boolean nextShift;
	protected boolean upperCase;

	/**
	 * Low 16 bits of the key code under the pen at press time; the release compares against it to
	 * tell a tap from a stroke.
	 */
	private int oldCode;
	/**
	 * Where paint centred the image; processKeyboard subtracts it to turn click positions into
	 * image coordinates.
	 */
	private Dimension offset = new Dimension(0,0); 
	private VirtualFilter filter;

	public void init(Document config) throws Exception {
		// Look for root
		NodeList rootNodes = XPath.findNodes(config, "/virtualkeyboard[1]");
			
		// Get language, locale
		language = ((Element)rootNodes.item(0)).getAttribute("language").toUpperCase();
		locale = ((Element)rootNodes.item(0)).getAttribute("locale").toUpperCase();

		Logger.log(this, "Installing virtual keyboard ("+language+","+locale+")");

		// Process configuration file
		NodeList mapNodes = XPath.findNodes(config, "/virtualkeyboard/map");

		// Create new keymap for each map defined in configuration file
		keymap = new VirtualKeymap[mapNodes.getLength()];
		// Every keymap gets the same tracker id, so waitForImages blocks until all their images
		// are loaded.
		int id = VirtualKeymap.getNewId();
		for(int i=0; i<mapNodes.getLength(); i++)
			keymap[i] = new VirtualKeymap((Element)mapNodes.item(i), id);

		VirtualKeymap.waitForImages(id);

		// Start intercepting events
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

		// Locate screen object for putting out virtual keyboard
		IScreen s = (IScreen)ServiceLocator.findImplementor(IScreen.INTERFACE);
		if (s != null) screen = s.getScreen();
	
		// holder is static, so only the first instance that finds a screen adds it.
		if (holder == null && screen != null) {
			holder = new VirtualHolder();
			screen.add(holder, "South");
		}

		// Setup pen recognition
		tpen = new Tag(60) {
			// Picks the pattern set from the stroke's horizontal extent: leftx below 70 gives
			// symbols, above 168 gives numbers, a stroke crossing x=168 or lying within 164..172
			// gives uppercase. For example, leftx 100 and rightx 150 gives lowercase.
			protected int selectArea() {
				if (leftx < 70) return TagPatterns.SYMBOLS;
				if (leftx > 168) return TagPatterns.NUMBERS;
				if (leftx < 168 && rightx > 168) return TagPatterns.UPPERCASE;
				if (leftx > 164 && rightx < 172) return TagPatterns.UPPERCASE;
				return TagPatterns.LOWERCASE;
			}
		};

		if (hooked == null) {
			attach(this);
			hooked = this;
		}
	}

	public String[] getFunctionalities() {
		return new String[] { "VirtualInputDevice" };
	}

	public String[] getInterfaces(String functionality) {
		if (functionality.equals("VirtualInputDevice")) {
			return new String[] { IVirtualInput.INTERFACE };
		}
		return null;
	}
	
	public String[] getFeatures(String functionality) {
		if (functionality.equals("VirtualInputDevice")) {
			return new String[] {
				"Language", getInputLanguage(),
				"Locale"  , getInputLocale()
			};
		}
		return null;
	}

	public String[] getInformation() {
		return null;
	}
	
	// *****************************************************************************
	// Input device properties
	// *****************************************************************************
	
	public String getInputLanguage() {
		return language;
	}

	public String getInputLocale() {
		return locale;
	}
		
	// *****************************************************************************
	// Input device attaching
	// *****************************************************************************

	public boolean attach() {
		return attach(this);
	}

	/**
	 * Replaces the holder's content with the component and makes this the mouse hook. With no
	 * screen or holder it does nothing and returns the attached flag unchanged.
	 */
	public boolean attach(Component component) {
		if (screen != null && holder != null) {
			holder.removeAll();
			holder.add(component);
			HookInstaller.installMouseHook(this);
			attached = true;
			hooked = this;
		}
		return attached;
	}
	
	public void detach() {
		detach(this);
	}
	
	/**
	 * Acts only while attached; installing a null hook removes mouse interception completely.
	 */
	public void detach(Component component) {
		if (attached) {
			holder.remove(component);
			HookInstaller.installMouseHook(null);
			attached = false;
			if (hooked == this) hooked = null;
		}
	}
	
	public boolean isAttached() {
		return attached;
	}

	public TextComponent getFocus() {
		if (focus instanceof TextComponent) return (TextComponent)focus;
		return null;
	}

	// *****************************************************************************
	// Graphics
	// *****************************************************************************

	public Dimension preferredSize() {
		// Zero size when inactive, so a closed keyboard takes no layout space.
		if (active) {
			Image i = keymap[current].getImage();
			return new Dimension(i.getWidth(null),i.getHeight(null));
		} else  return new Dimension(0,0);
	}

	public void paint(Graphics g) {
		if (active) {
			int wx = AWT.extension.getWidth(this);
			int wy = AWT.extension.getHeight(this);
	
			Image image = keymap[current].getImage();
			// Centres the image in the component; for example, a width of 320 with a 240-wide
			// image gives an offset of 40.
			offset.width =(wx - image.getWidth(null))/2;
			offset.height = (wy - image.getHeight(null))/2;

			g.setColor(Color.black);
			g.fillRect(0,0,wx,wy);
			g.drawImage(image,offset.width,offset.height,null);
		}
	}
	
	public void redraw() {
		if (screen != null) {
			Logger.log(this, "Redrawing");

			invalidate();
			screen.validate();
			screen.repaint();
		}
	}
	
	// *****************************************************
	// Event interception
	// *****************************************************
	
	// Processes mouse interception
	public boolean intercept(MouseEvent event) {
		// When closed, only a triggering click matters: it opens keymap 0, redraws and moves focus
		// to the clicked text component.
		if (!active) {
			if (willTrigger(event)) {
				current = 0;
				active = true;
				redraw();
				focus = event.getComponent();
				focus.requestFocus();
			}
		} else {
			// Events on the keyboard are consumed by its own handling. Clicks on another text
			// component only move the target focus and keep the keyboard open.
			if (event.getComponent() == this) return dispatchEvent(event);
			if (willTrigger(event)) {
				focus = event.getComponent();
				focus.requestFocus();
			}
		}
		// Every other event is left for normal delivery.
		return false;
	}

	// Will event trigger input of virtual keyboard?
	public boolean willTrigger(MouseEvent event) {
		if (event.getClickCount() == 1 && event.getComponent() instanceof TextComponent) return true;
		return false;
	}

	// Default mouse event handler
	public boolean dispatchEvent(MouseEvent event) {
		// Pen keymaps receive every mouse event. Other keymaps act only on a release over this
		// component.
		if (keymap[current].type == VirtualKeymap.PEN) return processPen(event);

		int eid = event.getID();

		if (event.getComponent() == this && eid == MouseEvent.MOUSE_RELEASED) {
			return processKeyboard(event);
		}

		
		return false;
	}


	protected boolean processPen(MouseEvent event) {
		int eid = event.getID();

		int x = event.getX();
		int y = event.getY();
		
		switch(eid) {
			case MouseEvent.MOUSE_PRESSED:
				oldCode = keymap[current].mapKey(x,y);
				oldCode &= 0x0000FFFF;
				gpen.drawOval(x,y,1,1);
				tpen.start(x,y);
				break;
			case MouseEvent.MOUSE_DRAGGED:
				gpen.drawOval(x,y,1,1);
				tpen.move(x,y);
				break;
			case MouseEvent.MOUSE_RELEASED:
				char ch;
				int key = keymap[current].mapKey(x,y);
				key &= 0x0000FFFF;
				// A release on no key, or on a different key than the press, counts as a
				// handwriting stroke for tpen. A release on the same key counts as a tap on that
				// key.
				if (key == 0 || key != oldCode) {
					ch = tpen.end(x,y);
					if (ch != 0) emitKey(ch);
				} else {
					// GOTO codes are KEYMAP_OFFSET minus the target index, so 0xF8FE switches to
					// keymap 1.
					if (key > VirtualKeymap.COMMAND_OFFSET && key <= VirtualKeymap.KEYMAP_OFFSET) {
						switchKeymap(VirtualKeymap.KEYMAP_OFFSET-key);
					} else {
						if (key == VirtualKeymap.COMMAND_OFFSET+VirtualKeymap.SHIFT) {
							if (!nextShift) nextShift = true;
							else nextShift = false;
						}
						if (key == VirtualKeymap.COMMAND_OFFSET-VirtualKeymap.CLOSE) {
							close();
						}
					}
				}
				// Repaints the keymap image over the drawn pen trail.
				gpen.drawImage(keymap[current].getImage(),
					offset.width,offset.height,null);
				break;
		}
		return true;
	}

	/** Figures out which virtual key was pressed and processes
	 *  that key
	 */
	protected boolean processKeyboard(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		
		x = x - offset.width;
		y = y - offset.height;
		
		char ch = keymap[current].mapKey(x,y);
		
		// Saved before the reset below, so a second shift press can cancel the first.
		boolean wasShift = nextShift;

		// One-shot shift: after a shift, the next key returns to the keymap saved in last. The
		// character was already looked up in the shifted map.
		if (nextShift) {
			switchKeymap(last);
		}
		
		nextShift = false;
		
		// Character was mapped
		if (ch != 0) {
			// Process 16 bit character 
			if (ch < VirtualKeymap.CHARACTER_OFFSET) {
				if (filter != null) {
					filter.setKeyboard(this);
					// A filter that returns true has consumed the character, and nothing is
					// emitted.
					if (filter.processChar(keymap[current].mode, ch)) {
						return true;
					}
				}
				if (upperCase) {
					emitKey(Character.toUpperCase(ch));
					upperCase = false;
				} else {
					emitKey(ch);				
				}
			// Process command
			} else {
				upperCase = false;
				if (ch > VirtualKeymap.COMMAND_OFFSET && ch <= VirtualKeymap.KEYMAP_OFFSET) {
					switchKeymap(VirtualKeymap.KEYMAP_OFFSET-ch);
				} else {
					// The first shift saves the current index and switches to this keymap's shift
					// map. If there is none, it uppercases the next character instead. A shift
					// right after a shift goes back.
					if (ch == VirtualKeymap.COMMAND_OFFSET+VirtualKeymap.SHIFT) {
						if (!wasShift) {
							nextShift = true;
							last = current;
							int sh = keymap[current].getShift();
							if (sh != -1) switchKeymap(sh);
							else upperCase = true;
						} else  {
							nextShift = false;
							switchKeymap(last);
						}
					}
					if (ch == VirtualKeymap.COMMAND_OFFSET-VirtualKeymap.CLOSE) {
						close();
					}
				}
			}
		}

		return true;
	}

	protected void emitKey(int c) {
		if (focus == null) return;
		int special = 0;
		// Negative values are virtual key codes sent with no character, for example -VK_LEFT.
		if (c < 0) {
			special = -c;
			c = 0;
		} else {
			switch (c) {
				case 0x0A:
					special = KeyEvent.VK_ENTER;
					break;
				case 0x1B:
					special = KeyEvent.VK_ESCAPE;
					break;
				case 0x08:
					special = KeyEvent.VK_BACK_SPACE;
					break;
				case 0x09:
					special = KeyEvent.VK_TAB;
					break;
				case 0x7F:
					special = KeyEvent.VK_DELETE;
					break;
			}
		}

		int mod = 0;

		// Uppercase characters carry SHIFT_MASK, matching what a physical keyboard reports.
		if (java.lang.Character.isUpperCase((char)c)) {
			mod |= KeyEvent.SHIFT_MASK;
		}
		
		long when = System.currentTimeMillis();

		// Plain characters get only KEY_TYPED. Control characters get a full pressed, typed,
		// released sequence so components reacting to key codes see them.
		if (special == 0) {
			focus.dispatchEvent(new KeyEvent(focus, KeyEvent.KEY_TYPED, when, mod, special, (char)c));
		} else {
			focus.dispatchEvent(new KeyEvent(focus, KeyEvent.KEY_PRESSED, when, mod, special, (char)c));
			focus.dispatchEvent(new KeyEvent(focus, KeyEvent.KEY_TYPED, when, mod, KeyEvent.VK_UNDEFINED, (char)c));
			focus.dispatchEvent(new KeyEvent(focus, KeyEvent.KEY_RELEASED, when, mod, special, (char)c));
		}

	}

	protected void switchKeymap(int index) {
		current = index;
		redraw();
	}

	public void validate() {
		super.validate();

		// A fresh graphics context is taken on each validate and the previous one is disposed.
		if (gpen != null) gpen.dispose();
		gpen = getGraphics();
	}

	/**
	 * Clearing active makes preferredSize zero and paint draw nothing, so the redraw hides the
	 * keyboard.
	 */
	public void close() {
		active=false;
		redraw();
	}

	// **********************************************************
	// Virtual keyboard filter
	// *********************************************************

	/** Sets a virtual filter. A virtual filter will check each incoming
	 *  character and can for example convert it to another writing system.
	 *  @param filter the filter to be set of type <code>VirtualFilter</code>
	 */
	public void setFilter(VirtualFilter filter) {
		this.filter = filter;
	}
	
	/** Removes the virtual filter
	 */
	public void removeFilter() {
		this.filter = null;
	}

	VirtualKeyboard() {}
}
