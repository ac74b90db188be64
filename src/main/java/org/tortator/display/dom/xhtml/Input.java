/*
 * Models a form input element in the display DOM. `makeVis` builds its AWT widget on first need,
 * picking the kind from the type attribute. `setAttributeNS` parses attributes into fields, pushes
 * changes into a widget that already exists, and records the defaults that `resetValue` restores.
 * Clicks on submit, image and reset inputs, and Enter in text inputs, call into the enclosing Form
 * found by `getForm`. The Form reads submitted values through `getFormValue`, which also answers
 * the "value" attribute. The nested renderers keep a back reference to the Input and read its
 * image, alt text and value when sizing and painting.
 */
package org.tortator.display.dom.xhtml;

import com.fenbetro.awt.theme.StyleComponentDeco;
import com.fenbetro.awt.theme.Theme;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;

import kaffe.awt.AWT;
import kaffe.awt.widgets.ImageButton;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.ImageFactory;
import org.tortator.display.dom.ImageHolder;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class Input
    extends ViewElement
    implements FormElement, ActionListener, KeyListener {

  /** One of:
   * <pre>
   * text (default) -- TextField
   * password -- TextField (* echo)
   * checkbox -- Checkbox
   * radio    -- Checkbox
   * submit   -- Button
   * reset    -- Button
   * hidden  -- nothing shown
   * image -- ImageRender
   * button  -- ButtonRender (kaffe.awt.widgets.ImageButton)
   * scrollbar -- Scrollbar
   * </pre>
   */
  String type = "field";
  /**
   * Becomes the text of a text field and the label of a button; submit and hidden inputs, and
   * checked radio and checkbox inputs, submit it.
   */
  String value = "";
  /** Used for radio buttons to group them. */
  String name = "";
  /**
   * Resolved through `getURLString` only when `makeVis` builds an image input, so a later change
   * does not reload an existing widget.
   */
  String src;
  /**
   * Shared by `ImageRender` and `ButtonRender`; while it is null they size from the alt text or
   * the value label instead.
   */
  java.awt.Image img;
  /** For checkboxes and radio buttons */
  boolean checked = false;
  /**
   * Applied to the text field only when `makeVis` builds it.
   */
  boolean editable = true;

  /**
   * When false, `getFormValue` returns null for every type except hidden.
   */
  boolean enabled = true;

  /**
   * Column count handed to text fields.
   */
  int size = 20;

  int maxlength = 0;

  /** Zero gives a plain text field */
  int border = 1;

  // for scrollbars

  int min = 0;

  int max = 100;

  /**
   * Can lag behind the live scrollbar until `getValue` copies the widget's value back into it.
   */
  int pos = 0;

  /**
   * Passed as the Scrollbar's visible amount, so it sets the thumb size.
   */
  int inc = 30;

  /** Vertical */
  int ori = Scrollbar.VERTICAL;

  /**
   * Click position relative to the widget, recorded for submit and image inputs and returned by
   * `getX`.
   */
  int clickX;

  int clickY;
  String alt;
  /**
   * Field initializers run in order, so each default starts as the value above it; the value, pos,
   * checked and disabled attributes update them.
   */
  String defaultValue = value;
  boolean defaultChecked = checked;
  boolean defaultEnabled = enabled;
  int defaultPos = pos;

  /**
   * Widget for image inputs; `ImageFactory` delivers the loaded picture through the `ImageHolder`
   * callback.
   */
  static class ImageRender
      extends Component
      implements ImageHolder {

    /**
     * Set only inside paint, so alt text can be measured only after a first paint; until then
     * `preferredSize` returns just the insets.
     */
    public FontMetrics fm;
    private final Input input;

    public void paint(Graphics g) {
      if (input.img != null) {
        g.drawImage(input.img, 0, 0, this);
      } else if (input.alt != null) {
        fm = g.getFontMetrics();
        // Baseline is height minus descent, so the text's top touches y=0; with height 15 and
        // descent 3 the string is drawn at y=12.
        g.drawString(input.alt, 0, fm.getHeight() - fm.getDescent());
      }
    }

    /**
     * Stores the image on the Input and redraws so layout picks up the new size; `loadId` is
     * ignored.
     */
    public void imageDeliver(String loadId, java.awt.Image image) {
      input.img = image;
      input.redraw(true);
    }

    public Dimension preferredSize() {
      Insets insets = AWT.extension.getInsets(this);
      int w = insets.left + insets.right;
      int h = insets.top + insets.bottom;
      if (input.img != null) {
        w += input.img.getWidth(this);
        h += input.img.getHeight(this);
      } else if (fm != null && input.alt != null) {
        w += fm.stringWidth(input.alt);
        h += fm.getHeight();
      }
      return new Dimension(w, h);
    }

    ImageRender(Input input) {
      this.input = input;
    }
  };


  /**
   * Button widget built around the current image; `imageUpdate` redraws once a full frame or the
   * whole image arrives, so late or animated images are laid out again.
   */
  static class ButtonRender
      extends ImageButton {

    private final Input input;

    public boolean imageUpdate(java.awt.Image img, int infoflags, int x, int y, int width, int height) {
      if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
        input.redraw(true);
      }
      return super.imageUpdate(img, infoflags, x, y, width, height);
    }

    /**
     * Without an image the width is measured from `value`, which `makeVis` also used as the label.
     */
    public Dimension preferredSize() {
      Insets insets = AWT.extension.getInsets(this);
      int w = insets.left + insets.right;
      int h = insets.top + insets.bottom;
      if (input.img == null) {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        w += fm.stringWidth(input.value);
        h += fm.getHeight();
      } else {
        w += input.img.getWidth(this);
        h += input.img.getHeight(this);
      }
      return new Dimension(w, h);
    }

    ButtonRender(Input input) {
      super(input.img);
      this.input = input;
    }
  };

  /**
   * Radio inputs get the group that their form keeps for their name, which makes same-named radios
   * mutually exclusive; outside a Form they stay ungrouped.
   */
  static class CheckboxRender
      extends Checkbox {

    private final Input input;

    CheckboxRender(Input input, String groupName) {
      this.input = input;
      if (groupName != null) {
        Form form = input.getForm();
        if (form != null) {
          setCheckboxGroup(form.getCheckboxGroup(groupName));
        }
      }
      setState(input.checked);
    }
  };

  /**
   * Used when border is nonzero; `makeVis` picks a plain TextField for border 0.
   */
  public static class BorderTextField
      extends TextField {

    private final Input input;

    public BorderTextField(Input input) {
      this.input = input;
    }
  }


  /**
   * Copies the attribute-derived fields onto the superclass's clone; the image reference is
   * shared, not duplicated.
   */
  public Node cloneNode(boolean deep) {
    Input ret = (Input) super.cloneNode(deep);
    ret.type = type;
    ret.value = value;
    ret.name = name;
    ret.src = src;
    ret.img = img;
    ret.size = size;
    ret.maxlength = maxlength;
    ret.border = border;
    ret.min = min;
    ret.max = max;
    ret.pos = pos;
    ret.inc = inc;
    ret.ori = ori;
    return ret;
  }

  /**
   * Returns null unless the widget exists and is a Button.
   */
  public String getButtonName() {
    if (vis instanceof Button) {
      return name;
    }
    return null;
  }

  /**
   * Reads the live field text, or "" when there is no text-field widget.
   */
  public String getText() {
    if (vis instanceof TextField) {
      return ((TextField) vis).getText();
    }
    return "";
  }

  /**
   * Type is matched case-insensitively. Any unrecognized type, including the initial "field",
   * becomes a text field. Hidden inputs leave vis null, so the enable step at the end is skipped.
   */
  protected void makeVis() {

    if (type.equalsIgnoreCase("button")) {
      Button b = new ButtonRender(this);
      // A button with no value takes its name as both label and value.
      if (value.length() == 0) {
        value = name;
      }
      b.setLabel(value);
      vis = b;
      flags |= 0x10;
    } else if (type.equalsIgnoreCase("submit")
        || type.equalsIgnoreCase("reset")) {
      Button b = new ButtonRender(this);
      b.setLabel(value);
      vis = b;
      flags |= 0x10;
    } else if (type.equalsIgnoreCase("hidden")) {
      // Not visible.
    } else if (type.equalsIgnoreCase("image")) {
      ImageRender rend = new ImageRender(this);
      rend.setCursor(Anchor.anchorCursor);
      vis = rend;
      // A null URL skips loading, leaving the alt text to be painted.
      String url = getURLString(src);
      if (url != null) {
        ImageFactory.getImage(url, rend);
      }
      flags = flags | 0x10;
    } else if (type.equalsIgnoreCase("scrollbar")) {
        // With the defaults (pos 0, inc 30, min 0, max 100) the thumb covers 30 units, and the
        // highest value AWT allows is 100-30=70.
        vis = new Scrollbar(ori, pos, inc, min, max);
    } else if (type.equalsIgnoreCase("radio")) {
      vis = new CheckboxRender(this, name);
    } else if (type.equalsIgnoreCase("checkbox")) {
      vis = new CheckboxRender(this, null);
    } else {
      TextField tf = (border == 0) ? new TextField() : new BorderTextField(this);
      tf.setText(value);
      tf.setColumns(size);
      vis = tf;
      if (type.equalsIgnoreCase("password")) {
        tf.setEchoChar('*');
      }
      // The action listener lets Enter submit through `actionPerformed`; the key listener serves
      // onkeypress.
      tf.addActionListener(this);
      tf.addKeyListener(this);
      tf.setEditable(editable);
    }
    if (vis != null) {
      vis.setEnabled(enabled);
    }
  }

  /**
   * Submit and image inputs record the click point before submitting, so the Form can read it
   * through `getX` and `getY`. Reset inputs reset the form. Other types, or inputs outside a form,
   * fall back to the superclass.
   */
  public void mouseClicked(MouseEvent event) {
    if (type.equalsIgnoreCase("submit")
        || type.equalsIgnoreCase("image")) {
      clickX = event.getX();
      clickY = event.getY();
      Form form = getForm();
      if (form != null) {
        form.dispatchForm(this);
      } else {
        super.mouseClicked(event);
      }
    } else if (type.equalsIgnoreCase("reset")) {
      Form form = getForm();
      if (form != null) {
        form.resetForm();
      } else {
        super.mouseClicked(event);
      }
    } else {
      super.mouseClicked(event);
    }
  }

  /**
   * Returns the last recorded click X, not the element's position.
   */
  public int getX() {
    return clickX;
  }

  public int getY() {
    return clickY;
  }

  public void keyReleased(KeyEvent event) {
  }

  public void keyTyped(KeyEvent event) {
  }

  /**
   * Sends the handler the input's name and form value as a URL-encoded query, with "value" as the
   * key when the name attribute is missing. Example: handler "check", name "q", text "a b" gives
   * "check?q=a+b".
   */
  public void keyPressed(KeyEvent event) {
    if (hasAttribute("onkeypress")) {
      String name = getAttribute("name");
      if (name == null) {
        name = "value";
      }
      invoke("onkeypress", getAttribute("onkeypress") + "?"
          + URLEncoder.encode(name) + "=" + URLEncoder.encode(getFormValue()));
    }
  }

  /**
   * Only the type "text" submits on Enter. An input with no type attribute keeps "field" and does
   * not submit.
   */
  public void actionPerformed(ActionEvent event) {
    Form form = getForm();
    if (type.equalsIgnoreCase("text") && form != null) {
      form.dispatchForm(this);
    }
  }

  /**
   * Starts at this element itself and walks up the parents; returns null when no ancestor is a
   * Form.
   */
  public Form getForm() {
    for (Node par = this; par != null; par = par.getParentNode()) {
      if (par instanceof Form) {
        return (Form) par;
      }
    }
    return null;
  }

  /** To set various stuff on the vis */
  public void setAttributeNS(String ns, String name, String value) {
    // Attribute names match case-insensitively. Every attribute, recognized or not, is finally
    // passed to the superclass under its local name.
    name = getLocalName(name);

    if (name.equalsIgnoreCase("type")) {
      if (!type.equals(value)) {
        type = value;
        // Dropping the widget makes the next `makeVis` build the new kind; setting the same type
        // keeps the existing widget.
        vis = null;
      }
    } else if (name.equalsIgnoreCase("value")) {
      this.value = value;
      // The value attribute also becomes the value that reset restores.
      defaultValue = value;
      if (vis instanceof TextField) {
        ((TextField) vis).setText(value);
      } else if (vis instanceof Button) {
        ((Button) vis).setLabel(value);
      }
    } else if (name.equalsIgnoreCase("size")) {
      // A bad number is logged and the previous size is kept; the columns are still reapplied.
      try {
        size = Integer.parseInt(value);
      } catch (NumberFormatException ex) {
        Logger.log(this, ex);
      }
      if (vis instanceof TextField) {
        ((TextField) vis).setColumns(size);
      }
    } else if (name.equalsIgnoreCase("maxlength")) {
      try {
        maxlength = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        Logger.log(this, e);
      }
    } else if (name.equalsIgnoreCase("name")) {
      // Relabels an existing button with the name, replacing a value label.
      this.name = value;
      if (vis instanceof Button) {
        ((Button) vis).setLabel(this.name);
      }
    } else if (name.equalsIgnoreCase("src")) {
      this.src = value;
    } else if (name.equalsIgnoreCase("img")) {
      img = lookupIcon(value);
      if (vis instanceof ImageRender) {
        // Only an image widget is repainted; a button keeps the image it was built with.
        vis.repaint();
      }
    } else if (name.equalsIgnoreCase("border")) {
      try {
        border = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        Logger.log(this, e);
      }
    } else if (name.equalsIgnoreCase("orientation")) {
      // Only the exact, case-sensitive "horizontal" gives a horizontal bar; any other value means
      // vertical.
      if (value.equals("horizontal")) {
        ori = Scrollbar.HORIZONTAL;
        setPreferredWidth(-100);
      } else {
        ori = Scrollbar.VERTICAL;
        setPreferredHeight(-100);
      }
    } else if (name.equalsIgnoreCase("min")) {
      try {
        // Bad numbers for min, max and inc are dropped without logging, and these attributes do
        // not update an existing scrollbar.
        min = Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }
    } else if (name.equalsIgnoreCase("max")) {
      try {
        max = Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }
    } else if (name.equalsIgnoreCase("pos")) {
      /** Indicates current position */
      try {
        pos = Integer.parseInt(value);
        // The pos attribute also becomes the position that reset restores.
        defaultPos = pos;
      } catch (NumberFormatException e) {
      }
    } else if (name.equalsIgnoreCase("inc")) {
      try {
        inc = Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }
    } else if (name.equalsIgnoreCase("checked")) {
      // "on" or "checked" sets the box and null clears it. Any other value leaves it unchanged.
      if ("on".equalsIgnoreCase(value)
          || "checked".equalsIgnoreCase(value)) {
        checked = true;
        defaultChecked = checked;
      } else if (value == null) {
        checked = false;
        defaultChecked = checked;
      }
      if (vis instanceof CheckboxRender) {
        ((CheckboxRender) vis).setState(checked);
      }
    } else if (name.equalsIgnoreCase("readonly")) {
      // Only the case-sensitive "readonly" or "true" make the input read-only; a widget that
      // already exists is not updated.
      if ("readonly".equals(value) || "true".equals(value)) {
        editable = false;
      } else if (value == null) {
        editable = true;
      }
    } else if (name.equalsIgnoreCase("disabled")) {
      // A null value re-enables the input without changing `defaultEnabled`.
      if ("disabled".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
        enabled = false;
        defaultEnabled = enabled;
      } else if (value == null) {
        enabled = true;
      }
      if (vis != null) {
        vis.setEnabled(enabled);
      }
    } else if (name.equalsIgnoreCase("alt")) {
      alt = value;
    }

    super.setAttributeNS(ns, name, value);
  }

  /**
   * Does nothing unless the widget is a Button.
   */
  public void setButtonName(String s) {
    if (vis instanceof Button) {
      name = s;
      ((Button) vis).setLabel(name);
      redraw(true);
    }
  }

  public void setText(String s) {
    // Stored even with no widget, so a text field built later starts with it.
    value = s;
    if (vis instanceof TextField) {
      ((TextField) vis).setText(s);
    }
  }

  /**
   * Copies the live scrollbar value into pos, so form values and reset see the user's position.
   */
  public int getValue() {
    if (vis instanceof Scrollbar) {
      pos = ((Scrollbar) vis).getValue();
    }
    return pos;
  }

  public void setValue(int v) {
    pos = v;
    if (vis instanceof Scrollbar) {
      ((Scrollbar) vis).setValue(pos);
    }
  }

  protected StyleComponentDeco getDeco() {
    if (vis instanceof Scrollbar) {
      Theme theme = (Theme) AWT.getTheme();
      // Scrollbars take a theme decoration keyed by "vert" or "horz", following their orientation.
      return theme.getDecoWithStyle(vis, style, (ori == Scrollbar.VERTICAL) ? "vert" : "horz");
    }
    return super.getDeco();
  }

  /**
   * Puts the text of the first watched node into the field. A null list is ignored; an empty list
   * or a null text is only logged.
   */
  public void watch(NodeList arg) {
    super.watch(arg);
    if (arg != null) {
      if (arg.getLength() > 0) {
        String value = DOMUtils.getTextContent(arg.item(0));

        if (value != null) {
          setText(value);
        } else {
          Logger.log(this, "watch: null text for arg.item (0)  = "
              + XMLWriter.getXML(arg.item(0)));
        }
      } else {
        Logger.log(this, "Nothing to watch for: "
            + getAttribute("name"));
      }
    }
  }

  /** Return the value to be used in forms.
   * Same as <code>getAttribute("value")</code>.
   * Returns null if disabled, unless hidden.
   */
  public String getFormValue() {
    // The disabled check comes first, so a disabled input submits nothing unless it is hidden; a
    // disabled hidden input still submits its value.
    if (!enabled && !"hidden".equalsIgnoreCase(type)) {
      return null;
    } else if ("button".equalsIgnoreCase(type)) {
      return null;
    } else if ("submit".equalsIgnoreCase(type)) {
      return value;
    } else if ("hidden".equalsIgnoreCase(type)) {
      return value;
    } else if ("image".equalsIgnoreCase(type)) {
      return null;
    } else if ("scrollbar".equalsIgnoreCase(type)) {
      return ""+getValue();
    } else if ("radio".equalsIgnoreCase(type)
        || "checkbox".equalsIgnoreCase(type)) {
      // A radio or checkbox whose widget is not built yet counts as unchecked.
      if (vis == null || !((CheckboxRender) vis).getState()) {
        return null;
      } else {
        return value;
      }
    } 
    // Text, password and unknown types submit the live field text, or "" before the widget exists.
    return getText();
  }

  /**
   * Restores the defaults into the fields and into text-field, checkbox or scrollbar widgets;
   * button labels are left as they are.
   */
  public void resetValue() {
    value = defaultValue;
    enabled = defaultEnabled;
    checked = defaultChecked;
    pos = defaultPos;
    if (vis instanceof TextField) {
      TextField b = (TextField) vis;
      b.setText(defaultValue);
      b.setEnabled(defaultEnabled);
    } else if (vis instanceof CheckboxRender) {
      CheckboxRender b = (CheckboxRender) vis;
      b.setState(defaultChecked);
      b.setEnabled(defaultEnabled);
    } else if (vis instanceof Scrollbar) {
      ((Scrollbar)vis).setValue(pos);
    }
  }

  /** Asks the AWT component for the value attribute, so that when it changes,
   * the DOM can reflect it.
   */
  public String getAttributeNS(String namespaceURI, String attrname) {
    // Only a null namespace with "value" goes to the live form value, which can be null, for
    // example for an unchecked checkbox.
    if (namespaceURI == null && "value".equals(attrname)) {
      return getFormValue();
    } else {
      return super.getAttributeNS(namespaceURI, attrname);
    }
  }

  public void layout(LayoutCursor cursor) {
    // A text field takes the layout background colour before the superclass lays it out.
    if(vis instanceof TextField && cursor.bgclr!=null) {
      vis.setBackground(cursor.bgclr);
    }
    super.layout(cursor);
  }

}
