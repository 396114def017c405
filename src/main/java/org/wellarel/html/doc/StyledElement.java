/*
 * Builds the base of every box-model element: the static factory picks a concrete element class
 * from a tag type, and the constructor attaches the new element to its parent and reads its
 * display, visibility, writing mode, direction and position. Style values come from a per-element
 * map and, for keys that isStyleInherited allows, from ancestors up the parent chain. applyStyles
 * turns margin, border and padding styles into box metrics, including the HTML table border, frame
 * and rules attributes, and the outer-size accessors run it first whenever isStyleApplied reports
 * false. Painting recurses into children and provides helpers for solid, dotted, dashed, double
 * and inset or outset borders, tiled or scaled background images, and page breaks for PDF, paged
 * and preview output. In this class every box-model getter returns zero and every setter does
 * nothing, so geometry is kept only where a subclass overrides them.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.wellarel.font.StyledFont;
import org.wellarel.html.doc.css.Css;
import org.wellarel.html.doc.view.ImageData;
import org.wellarel.html.util.PageBox;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PageAware;
import org.wellarel.pd4ml.pdf.RtfSink;

/**
 * superclass for HTML and CSS elements used in the Box Model
 */
public abstract class StyledElement extends DisplayType implements Style {
  /**
   * Owning element; style inheritance, page-break checks and position lookups walk upward through
   * this link, and null ends the walk.
   */
  private Style parent;
  /**
   * Map from style name to value. The getters accept Integer, Double, Color, String, String[] and
   * Css.SizeConverter values, and a value of any other type yields the caller's default.
   */
  protected HashMap styles;
  public TagType tagType;
  private Document document;
  /**
   * Font size memo. Any value of zero or below means it has not been computed yet; getFontSize
   * fills it on the first call and returns it from then on.
   */
  protected short cachedFontSize = -1;
  protected StyledFont font = null;

  /**
   * Bit flags: bit 1 is the hidden state and bit 2 the vertical writing mode, read and written
   * through isHidden/setHidden and isVertical/setVertical.
   */
  private short flags = 0;
  protected short position = 0; //0-normal, 1-absolute, 2-relative
  /**
   * Supplies the extra left and top offsets that getLeftOffset and getTopOffset add to any
   * relative shift; it may be null.
   */
  protected StyleContext styleContext;

  /**
   * Set once in the constructor; it is true when either the document or this element's direction
   * style asks for right-to-left.
   */
  protected boolean rtl;

  /**
   * Runs in a fixed order: it first stores the references the style getters need, then presets the
   * geometry, then reads the styles. The lookups below depend on styles, parent and document being
   * assigned first.
   */
  public StyledElement(Style parentElement, HashMap styleMap, TagType elementtype,
                       Document doc, StyleContext styleContext) {

    this.parent = parentElement;
    this.tagType = elementtype;
    this.styles = styleMap;
    this.document = doc;
    this.styleContext = styleContext;

    // Root elements skip the geometry presets. Bounds start at -1, and paintBorderBox later relies
    // on a negative box X to detect an element that has not been placed yet.
    if (!(this instanceof RootElement)) {
      setBounds(-1, -1, -1, -1);
      setInsets(0, 0, 0, 0);
      setOrigin(0, 0, 0, 0);
      // Tables are left out of the extent reset, so any extent a Table sets for itself is not
      // overwritten here.
      if (!(this instanceof Table)) {
        setExtent(0, 0, 0, 0);
      }

      // Only positive height or width values preset the content size. A missing value, a zero, or
      // a value that getIntStyle cannot turn into an integer keeps the default.
      if (styleMap != null) {
        int value = getIntStyle("height", 0);
        if (value > 0) {
          setContentHeight(value);
        }

        value = getIntStyle("width", 0);
        if (value > 0) {
          setContentWidth(value);
        }
      }
    }

    // An element whose display is none is still built but never added to its parent, so traversals
    // that go through the parent's children do not reach it.
    String display = getStyle("display", "undefined");
    if (parentElement != null && !display.equalsIgnoreCase("none"))
      parentElement.addChild(this);

    String visibility = getStyle("visibility", "undefined");
    if (visibility.equalsIgnoreCase("hidden"))
      setHidden(true);

    // Only the value tb-rl, in any letter case, turns on vertical mode; every other writing mode
    // leaves the flag clear.
    if ("tb-rl".equalsIgnoreCase(getStyle("writing-mode", null)))
      setVertical(true);

    if (getDocument().isRtl() || "rtl".equalsIgnoreCase(getStyle("direction", null)))
      rtl = true;

    // Position is read without inheritance, so an element is absolute (1) or relative (2) only
    // when its own map says so. Every other value keeps 0.
    String positionIndex = getStyle("position", null, false);
    if (positionIndex != null) {
      if ("absolute".equalsIgnoreCase(positionIndex))
        position = 1;
      if ("relative".equalsIgnoreCase(positionIndex))
        position = 2;
    }
  }

  /**
   * Maps a tag type to the element class that handles it, testing the types in order, and returns
   * null when nothing matches. The INPUT of type image test must stay ahead of the general INPUT
   * test, and styleMap must not be null when the tag is INPUT. OPTION gets its own class only when
   * a font list is supplied; otherwise it falls through to the later tests.
   */
  public static StyledElement createElement(Style parentElement, HashMap styleMap,
                                            TagType elementName, Document doc, StyleContext styleContext, String fontname, Vector fonts) {

    if (elementName == TABLE)
      return new Table(parentElement, styleMap, elementName, doc, styleContext);

    if (elementName == TR)
      return new TableRowElement(parentElement, styleMap, false, doc, styleContext);

    if (elementName == TD || elementName == TH)
      return new TableCell(parentElement, styleMap, elementName, doc, styleContext);

    if (elementName == IMG)
      return new ImageElement(parentElement, styleMap, doc, styleContext);

    if (elementName == TBODY)
      return new TableSectionElement(parentElement, styleMap, doc, styleContext);

    if (elementName == DOTS)
      return new DotsElement(parentElement, styleMap, doc, styleContext);

    if (elementName == INPUT && "image".equalsIgnoreCase((String) styleMap.get("type")))
      return new ImageElement(parentElement, styleMap, doc, styleContext);

    if (elementName == TEXTAREA || elementName == SELECT)
      return new InputElement(parentElement, styleMap, elementName, doc, styleContext);

    if (elementName == LIST)
      return new ListElement(parentElement, styleMap, elementName, doc, styleContext);

    if (elementName == LIST_ITEM)
      return new ListItemElement(parentElement, styleMap, elementName, doc, styleContext);

    // A line break placed directly inside a TABLE or TR element produces no element, so the caller
    // receives null for it.
    if (elementName == BR)
      if (parentElement.getElementType() == TABLE || parentElement.getElementType() == TR)
        return null;
      else
        return new LineBreakElement(parentElement, styleMap, doc);

    if ((fonts != null) && (elementName == OPTION))
      return new OptionElement(parentElement, styleMap, doc, styleContext, fontname, fonts);

    if (elementName == INPUT)
      return new ContainerElement(parentElement, styleMap, elementName, doc, styleContext);

    if (elementName == EMBED)
      return new EmbedElement(parentElement, styleMap, doc, styleContext);

    if (elementName == HR || elementName == BLOCK_SEP || elementName == BUTTON || elementName == OBJECT)
      return new ContainerElement(parentElement, styleMap, elementName, doc, styleContext);

    if (elementName == TEXT)
      return new TextElement(parentElement, styleMap, doc);

    if (elementName == HEADER || elementName == FOOTER)
      return new HeaderFooterBox(parentElement, styleMap, elementName, doc);

    if (elementName == FOOTNOTE_REF)
      return new FootnoteReference(parentElement, styleMap, doc, styleContext);

    if (elementName == FOOTNOTE_CONTENT)
      return new FootnoteContent(parentElement, styleMap, doc, styleContext);

    if (elementName == FOOTNOTE_CAPTION)
      return new FootnoteCaptionContent(parentElement, styleMap, doc, styleContext);

    if (elementName == FRAME) {
      return new FrameElement(parentElement, styleMap, doc, styleContext);
    }

    // Any remaining container tag gets a generic DocumentContext; a non-container tag that matched
    // none of the tests yields null.
    if (elementName.isContainer())
      return new DocumentContext(parentElement, styleMap, elementName, doc, styleContext);

    return null;
  }

  /**
   * Clears the layout, reapplies styles with usesMaxWidth set (so padding is not read), then
   * places the content origin inside margin, border and padding. For example, availableWidth 10,
   * margin 5, border 1 and padding 2 give box X 18. A negative width counts as 0, but a negative
   * height is used unchanged.
   */
  public void layout(int availableWidth, int availableHeight) {
    prepareLayout();
    resetLayout();
    applyStyles(this, true);
    setBoxX(Math.max(0, availableWidth) + getMarginLeft()
        + getBorderLeftWidth() + getPaddingLeft());
    setBoxY(availableHeight + getMarginTop()
        + getBorderTopWidth() + getPaddingTop());
  }

  public Document getDocument() {
    return document;
  }

  public Style getParent() {
    return parent;
  }

  //############ style ################

  public HashMap getStyles() {
    return styles;
  }

  /**
   * Replaces the map with a shallow copy before writing, so other holders of the old map do not
   * see the new entry. styles must not be null.
   */
  public void setStyle(String key, Object value) {
    styles = (HashMap) styles.clone();
    styles.put(key, value);
  }

  /**
   * Resolution order: the element's own value as a string; otherwise, if inheritance is requested
   * and allowed for this key and tag pair, the parent's resolved value; otherwise the default. A
   * null map always gives the default, and the parent == this test stops an element from recursing
   * into itself.
   */
  public String getStyle(String key, String defaultStyle, boolean inherit) {
    if (styles == null)
      return defaultStyle;
    Object value = styles.get(key);
    if (value == null)
      if (inherit && parent != null && isStyleInherited(key, parent.getElementType(), getElementType()))
        return (parent == this) ? defaultStyle : ((StyledElement) parent).getStyle(key, defaultStyle, true);
      else
        return defaultStyle;
    else {
      String s = value.toString();
      return s;
    }
  }

  public String getStyle(String key, String defaultStyle) {
    return getStyle(key, defaultStyle, true);
  }

  /**
   * Unlike the other getters, this one inherits color keys from the parent without asking
   * isStyleInherited. transparent maps to a fully transparent black, inherit gives null, and a
   * stored value that is not a Color gives the fallback. Callers treat alpha 0 as meaning the
   * border is absent.
   */
  public Color getColorStyle(String styleName, Color fallback, boolean inherit) {
    if (styles == null)
      return fallback;
    Object value = styles.get(styleName);
    if (value == null) {
      if (inherit && parent != null)
        return parent.getColorStyle(styleName, fallback, true);
      else {
        return fallback;
      }
    } else {
      if ("transparent".equalsIgnoreCase(value.toString()))
        return new Color(0, 0, 0, 0);
      if ("inherit".equalsIgnoreCase(value.toString()))
        return null;
      if (value instanceof Color)
        return (Color) value;
      else {
        return fallback;
      }
    }
  }

  /**
   * An array whose first entry is the empty string counts as missing, so with inherit set the
   * parent's array is used instead. A single String comes back wrapped in a one-element array. The
   * stored array itself is returned, not a copy.
   */
  public String[] getStyleArray(String key, boolean inherit) {
    if (styles == null)
      return null;
    Object value = styles.get(key);
    if ((value == null || (value instanceof String[]) && "".equalsIgnoreCase(((String[]) value)[0])) && inherit) {
      if (parent != null && isStyleInherited(key, parent.getElementType(), getElementType()))
        return parent.getStyleArray(key, true);
      else
        return null;
    } else {
      if (value == null)
        return null;
      if (value instanceof String)
        return new String[]{(String) value};
      else if (value instanceof String[])
        return ((String[]) value);
      else {
        return null;
      }
    }
  }

  /**
   * Converts the stored value to an int: an Integer is used as is, a Double is truncated, and a
   * font-relative size converter is resolved against this element's font size. The font-size key
   * is left out of that last step so getFontSize does not call itself. Any other value, including
   * a converter that is not font-relative, gives the default.
   */
  public int getIntStyle(String key, int defaultValue, boolean inherit) {

    if (styles == null)
      return defaultValue;
    Object value = styles.get(key);
    if (value == null)
      if (inherit && parent != null && isStyleInherited(key, parent.getElementType(), getElementType())) {
        int parentStyle = parent.getIntStyle(key, defaultValue);
        // A border width taken from a TABLE by a TR, or from a TR by a TD or TH, is capped at 1.
        // For example, a table border-width of 3 makes its rows report 1, while an inherited width
        // of 0 or 1 passes through unchanged.
        if (parentStyle > 1 && key.endsWith("width") &&
            (parent.getElementType() == TR && (this.getElementType() == TD || this.getElementType() == TH) ||
                parent.getElementType() == TABLE && this.getElementType() == TR)) {
          return 1;
        }
        return parentStyle;
      } else
        return defaultValue;
    else if (value instanceof Integer)
      return ((Integer) value).intValue();
    else if (value instanceof Double)
      return (int) ((Double) value).doubleValue();
    else if (value instanceof Css.SizeConverter && ((Css.SizeConverter) value).isFontRelative()
        && !"font-size".equals(key)) {
      return ((Css.SizeConverter) value).convert(getFontSize());
    } else {
      return defaultValue;
    }
  }

  public int getIntStyle(String key, int defaultValue) {
    return getIntStyle(key, defaultValue, true);
  }

  /**
   * Has no inheritance. value is the reference passed to size converters that are not
   * font-relative, and also to the font-size converter. A missing key or an unknown value type
   * gives defaultValue. applyStyles passes the font size as the reference and 0 as the default, so
   * an absent margin becomes 0.
   */
  public int getIntStyleFallback(String key, int value, int defaultValue) {
    if (styles == null)
      return defaultValue;
    Object styleValue = styles.get(key);
    if (styleValue == null)
      return defaultValue;
    if (styleValue instanceof Integer) {
      return ((Integer) styleValue).intValue();
    } else if (styleValue instanceof Double) {
      return (int) ((Double) styleValue).doubleValue();
    } else if (styleValue instanceof Css.SizeConverter)
      if (((Css.SizeConverter) styleValue).isFontRelative()) {
        if ("font-size".equals(key))
          return ((Css.SizeConverter) styleValue).convert(value);
        else
          return ((Css.SizeConverter) styleValue).convert(getFontSize());
      } else
        return ((Css.SizeConverter) styleValue).convert(value);
    else
      return defaultValue;
  }

  /**
   * A line-height size converter is resolved against the font size. Failing that, an own positive
   * integer line-height is used; otherwise the line height equals the font size.
   */
  public int getLineHeight() {
    int fontSize = getFontSize();
    Css.SizeConverter style = getSizeStyle("line-height");
    int height = fontSize;
    if (style != null) {
      height = style.convert(fontSize);
    } else {
      int k = getIntStyle("line-height", -1, false);
      if (k > 0)
        height = k;
    }
    return height;
  }

  //############# Styles ###########

  public int getFontSize() {
    if (cachedFontSize > 0)
      return cachedFontSize;
    int fontSize = getIntStyle("font-size", -1, false);

    if (fontSize < 0 && parent != null) {
      fontSize = parent.getFontSize();
      int size = getIntStyleFallback("font-size", fontSize, -1);
      if (size > 0)
        fontSize = size;
    }
    if (fontSize == -1)
      fontSize = getDocument().getBaseFontSize();
    cachedFontSize = (short) fontSize;
    return fontSize;
  }

  /**
   * A Double value is swapped for a shared converter from the document cache and written back into
   * the current map without copying it, so every holder of this map sees the converter from then
   * on.
   */
  public Css.SizeConverter getSizeStyle(String styleName) {
    if (styles == null)
      return null;
    Object value = styles.get(styleName);
    if (value instanceof Css.SizeConverter) {
      return (Css.SizeConverter) value;
    } else if (value instanceof Double) {
      Css.SizeConverter sizeConverter = getDocument().getDataCache().getSizeConverter((Double) value);
      styles.put(styleName, sizeConverter);
      return sizeConverter;
    } else
      return null;
  }

  /**
   * Lists the keys that never inherit: height, width, margins, paddings, display, background-color
   * and the offset keys. text-align and vertical-align are also not inherited from a TABLE. Border
   * keys inherit only when they end in width and pass from TR to TD or TH, or from TABLE to TR.
   * Every other key inherits.
   */
  private static boolean isStyleInherited(String key, TagType parent, TagType child) {
    if (key.equals("height"))
      return false;
    if (key.equals("width"))
      return false;
    if (key.equals("text-align") && parent == TABLE)
      return false;
    if (key.equals("vertical-align") && parent == TABLE)
      return false;
    if (key.startsWith("border")) {
      if (key.endsWith("width") && (parent == TR && (child == TD || child == TH) || parent == TABLE && child == TR))
        return true;
      else
        return false;
    }
    if (key.startsWith("margin"))
      return false;
    if (key.startsWith("padding"))
      return false;
    if (key.equals("display"))
      return false;
    if (key.equals("background-color"))
      return false;
    if (key.equals("left") || key.equals("right") || key.equals("top") || key.equals("bottom"))
      return false;

    return true;
  }

  public TagType getElementType() {
    return tagType;
  }

  public abstract Style getChild(int nr);

  public abstract int getChildCount();

  public abstract boolean isInlineLevel();

  public abstract void layoutContent(PageBox pageBox, int padding);

  /**
   * A hidden element stops the walk, so none of its children are painted either. The base version
   * draws nothing itself and gives each child the same x, y, clip and Graphics.
   */
  public void paint(int x, int y, Rectangle clipBounds, Graphics g) {
    if (isHidden())
      return;
    for (int i = 0; i < getChildCount(); i++) {
      StyledElement se = (StyledElement) getChild(i);
      se.paint(x, y, clipBounds, g);
    }
  }

  public String getContent() {
    return null;
  }

  ;

  public String getTitle() {
    return null;
  }

  ;

  public void setContent(String s) {
  }

  ;

  public void setTitle(String s) {
  }

  ;

  /**
   * Turns a border style into a code: 1 for dotted, 2 for dashed, -1 for double and 0 for
   * everything else, including solid, inset, outset and a missing style. The painters treat values
   * above 0 as patterns, 0 as a filled band and -1 as two separate lines.
   */
  protected int getBorderStyle(String styleName) {
    String style = getStyle(styleName, null);
    if (style != null) {
      if ("dotted".equalsIgnoreCase(style))
        return 1;
      if ("dashed".equalsIgnoreCase(style))
        return 2;
      if ("double".equalsIgnoreCase(style))
        return -1;
    }
    return 0;
  }

  /**
   * Returns the start offsets for dots of length size spread along a line of lineSize + 1 pixels.
   * For dotted lines the spacing is size times (3 - offset); for dashed lines it is 1.5 times
   * size. When only one dot would fit, it places two at the ends; if even that is too tight, it
   * returns an empty array and nothing is drawn. Spare pixels are shared out by shifting the later
   * dots. For example, type 1, size 2, lineSize 20 and offset 1 give [0, 4, 9, 14, 19].
   */
  public static int[] computeDashOffsets(int type, int size, int lineSize, int offset) {
    lineSize++;
    // When offset is 0 and size is above 7, the offset becomes 1. For dotted lines this changes
    // the spacing from 3 sizes to 2 sizes.
    if (offset == 0 && size > 7) offset = 1;
    int step = (type == 1) ? size * (3 - offset) : (int) (size * 1.5);
    int nr = (lineSize + step - size) / step;

    if (nr == 1) {
      if (size + step > lineSize) {
        step = lineSize - size;
        nr = 2;
      }
      if (2 * size + size / 2 + 1 > lineSize)
        return new int[0];
    }
    // delta ends up as the gap left after the last dot. In the example above that is 21 - 16 - 2 =
    // 3.
    int[] ret = new int[nr];
    int delta = 0;
    for (int i = 0; i < ret.length; i++) {
      ret[i] = i * step;
      if (i == ret.length - 1 || ret[i] + size < lineSize)
        delta = lineSize - ret[i] - size;
    }
    // Each pass adds one pixel to every offset from index i to the end, moving i leftward. When i
    // reaches 1 and pixels remain, i is reset so the sweep starts again at the last index. The
    // first offset always stays at 0.
    if (delta > 0) {
      for (int i = ret.length - 1; i > 0; i--) {
        incrementFrom(ret, i);
        delta--;
        if (delta == 0) {
          return ret;
        }
        if (i == 1 && delta > 0)
          i = ret.length;
      }
    }
    return ret;
  }

  private static void incrementFrom(int[] array, int index) {
    for (int i = index; i < array.length; i++)
      array[i]++;
  }

  /**
   * Paints the element's borders with no gap cut out of them.
   */
  protected void paintBorders(int x, int y, Graphics g, int style) {
    paintBorderArea(x, y, g, style, 0, 0);
  }

  /**
   * Paints all four borders and then restores the clip and color it changed. With areaWidth above
   * 0, the clip is a polygon that leaves out a notch of areaWidth, starting areaHeight plus the
   * left margin and left border from the outer left edge, and running down from the outer top to
   * the content top. RTF sinks return at once and receive no borders.
   */
  protected void paintBorderArea(int x, int y, Graphics g, int style, int areaWidth, int areaHeight) {
    if (g instanceof RtfSink)
      return;
    // Fixed default and dark shades that pickBorderColor chooses from for inset and outset
    // borders; image elements use black as their plain color.
    Color defaultColor = new Color(15526360);
    Color darkColor = new Color(11315353);
    Color lightColor = defaultColor;
    if (this instanceof ImageElement)
      lightColor = Color.black;
    Color leftColor = lightColor;
    Color topColor = lightColor;
    Color rightColor = lightColor;
    Color bottomColor = lightColor;

    Shape sh = null;
    boolean doClip = false;

    if (areaWidth > 0) {
      int x0 = x - getPaddingLeft() - getBorderLeftWidth() - getMarginLeft();
      int y0 = y - getPaddingTop() - getBorderTopWidth() - getMarginTop();

      int x1 = x0 + getOuterWidth();
      int y1 = y0 + getOuterHeight();

      int y2 = y0 + getMarginTop() + getBorderTopWidth() + getPaddingTop();

      int dx = areaHeight + getMarginLeft() + getBorderLeftWidth();
      int[] xx = {x0, x0 + dx, x0 + dx, x0 + dx + areaWidth, x0 + dx + areaWidth, x1, x1, x0};
      int[] yy = {y0, y0, y2, y2, y0, y0, y1, y1};
      Polygon areaPolygon = new Polygon(xx, yy, xx.length);

      sh = g.getClip();
      doClip = true;
      g.setClip(areaPolygon);
    }
    // styleAdjust is 1 for screen Graphics and 0 for the PDF device. The side painters take it in
    // their parameter named style (styleAdjust in paintBottomBorder); it lengthens single-pixel
    // dots and picks square or round two-pixel dots.
    int styleAdjust = 1;

    if (g instanceof PD4Device) {
      styleAdjust = 0;
      // On the PDF device a Table draws its borders at its own currentY rather than at the y it
      // was given.
      if (this.getElementType() == TABLE)
        y = ((Table) this).currentY;
    }

    boolean tg = false;

    if (this instanceof TableCell) tg = true;

    Color color = g.getColor();

    int borderLeftStyle = getBorderStyle("border-left-style");
    int borderTopStyle = getBorderStyle("border-top-style");
    int borderRightStyle = getBorderStyle("border-right-style");
    int borderBottomStyle = getBorderStyle("border-bottom-style");


    // paint solid lines first
    if (borderLeftStyle <= 0)
      paintLeftBorder(x, y, g, defaultColor, darkColor, leftColor, styleAdjust, tg);
    if (borderTopStyle <= 0)
      paintTopBorder(x, y, g, defaultColor, darkColor, topColor, styleAdjust, tg);
    if (borderRightStyle <= 0)
      paintRightBorder(x, y, g, defaultColor, darkColor, rightColor, styleAdjust, tg);
    if (borderBottomStyle <= 0)
      paintBottomBorder(x, y, g, defaultColor, darkColor, bottomColor, styleAdjust, tg);

    // now dotted borders
    if (borderLeftStyle > 0)
      paintLeftBorder(x, y, g, defaultColor, darkColor, leftColor, styleAdjust, tg);
    if (borderRightStyle > 0)
      paintRightBorder(x, y, g, defaultColor, darkColor, rightColor, styleAdjust, tg);
    if (borderTopStyle > 0)
      paintTopBorder(x, y, g, defaultColor, darkColor, topColor, styleAdjust, tg);
    if (borderBottomStyle > 0)
      paintBottomBorder(x, y, g, defaultColor, darkColor, bottomColor, styleAdjust, tg);

    if (doClip)
      g.setClip(sh);

    g.setColor(color);
  }

  /**
   * The color comes from border-bottom-color, then from bordercolor on the grandparent for a
   * TableCell or on the table itself for a Table, then from the inset or outset shade. A one-pixel
   * border gets a single line or four-pixel-period dots; wider borders get computeDashOffsets dots
   * or a trapezoid whose ends match the side borders.
   */
  private void paintBottomBorder(int x0, int y0, Graphics g,
                                 Color defaultColor, Color darkColor, Color lightColor,
                                 int styleAdjust, boolean tableGen) {
    if (getBorderBottomWidth() > 0) {
      int x = x0;
      int y = y0;

      Color bottomColor = pickBorderColor(darkColor, defaultColor, lightColor, "border-bottom-style");
      Color theColor = getColorStyle("border-bottom-color", null, false);
      if (theColor == null)
        if (this instanceof TableCell)
          theColor = getParent().getParent().getColorStyle("bordercolor", bottomColor, false);
        else if (this instanceof Table)
          theColor = getColorStyle("bordercolor", bottomColor, false);
        else
          theColor = bottomColor;
      int hPadding = getContentHeight();

      // On the PDF device a Table measures by its device height and widens the printable area
      // while painting. The same amount is taken back at the end of this method, so the two calls
      // must stay paired.
      if (g instanceof PD4Device && this instanceof Table) {
        hPadding = ((Table) this).deviceHeight;
        ((PD4Device) g).modifyPrintableArea(((Table) this).getDeviceOffset() + getBorderBottomWidth());
      }

      int style = getBorderStyle("border-bottom-style");
      if (theColor != null) {
        g.setColor(theColor);
        if (getBorderBottomWidth() == 1) {
          int x1 = x - getPaddingLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
          if (style > 0) {
            int y1 = y + hPadding + getPaddingBottom();
            int dash = 4;
            // The extra pixels left over from the four-pixel period are spread out by taking one
            // extra pixel on each of the first mod steps from the right. For example, x1 0, x2 19
            // and styleAdjust 1 give mod 2 and dots at 18, 13, 8, 4 and 0.
            int mod = (x2 - x1 + 1 + dash - getBorderBottomWidth() - styleAdjust) % dash;
            for (int xx = x2 - styleAdjust; xx >= x1; xx -= (dash + (mod-- < 1 ? 0 : 1))) {
              if (style == 2)
                g.fillRect(xx, y1, getBorderBottomWidth() + styleAdjust, getBorderBottomWidth());
              else
                g.fillOval(xx, y1, getBorderBottomWidth() + styleAdjust, getBorderBottomWidth());
            }
          } else {
            int y1 = y + hPadding + getPaddingBottom();
            g.drawLine(x1, y1, x2, y1);
          }
        } else if (style > 0) {//dotted | dashed
          int x1 = x - getPaddingLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
          int y1 = y + hPadding + getPaddingBottom();
          int sz = getBorderBottomWidth();
          // Dashes are twice the border width long, and dots are as long as the border width. The
          // PDF device (styleAdjust 0) lets computeDashOffsets choose its own offset.
          int[] ofs = computeDashOffsets(style, (style == 1) ? sz : 2 * sz, x2 - x1, styleAdjust);
          for (int i = 0; i < ofs.length; i++)
            if (style == 1) {
              // On screen a two-pixel dotted border is drawn as squares instead of ovals.
              if (styleAdjust == 1 && sz == 2)
                g.fillRect(ofs[i] + x1, y1, sz, sz);
              else
                g.fillOval(ofs[i] + x1, y1, sz, sz);
            } else
              g.fillRect(ofs[i] + x1, y1, 2 * sz, sz);

        } else {// trapeze
          // The outer edge spans the full border box, and the inner edge is shortened by the left
          // and right border widths, which gives mitered corners. A double style (-1) draws only
          // those two edges as lines instead of filling the shape.
          int[] xx = new int[4];
          int[] yy = new int[4];
          xx[0] = x - getPaddingLeft() - getBorderLeftWidth();
          xx[1] = x + getContentWidth() + getPaddingRight() + getBorderRightWidth();
          xx[2] = xx[1] - getBorderRightWidth();
          xx[3] = xx[0] + getBorderLeftWidth();
          yy[0] = yy[1] = y + hPadding + getPaddingBottom() + getBorderBottomWidth();
          yy[2] = yy[3] = yy[0] - getBorderBottomWidth();
          if (style == 0) {
            g.fillPolygon(xx, yy, 4);
          } else {
            g.drawLine(xx[0], yy[0], xx[1], yy[1]);
            g.drawLine(xx[2], yy[2], xx[3], yy[3]);
          }
        }
      }
      if (this instanceof Table && g instanceof PD4Device) {
        hPadding = ((Table) this).deviceHeight;
        ((PD4Device) g).modifyPrintableArea(-getBorderBottomWidth() - ((Table) this).getDeviceOffset());
      }
    }
  }

  /**
   * Builds the right side with the same color order and dot spacing as the bottom border. The
   * width-1 line and the dots sit at the inner edge of the right border and span from the top of
   * the top border to the bottom of the bottom border. Here the parameter style is the screen or
   * PDF adjustment, and style0 is the border style code.
   */
  private void paintRightBorder(int x0, int y0, Graphics g,
                                Color defaultColor, Color darkColor, Color lightColor,
                                int style, boolean tableGen) {
    if (getBorderRightWidth() > 0) {
      Color rightColor;

      rightColor = pickBorderColor(darkColor, defaultColor, lightColor, "border-right-style");
      Color theColor = getColorStyle("border-right-color", null, false);
      int hPadding = getContentHeight();
      if (g instanceof PD4Device && this instanceof Table) {
        hPadding = ((Table) this).deviceHeight;
      }
      if (theColor == null)
        if (this instanceof TableCell)
          theColor = getParent().getParent().getColorStyle("bordercolor", rightColor, false);
        else if (this instanceof Table)
          theColor = getColorStyle("bordercolor", rightColor, false);
        else
          theColor = rightColor;

      int style0 = getBorderStyle("border-right-style");
      if (theColor != null) {
        g.setColor(theColor);
        if (getBorderRightWidth() == 1) {
          int x1 = x0 + getContentWidth() + getPaddingRight();
          int y1 = y0 - getPaddingTop() - getBorderTopWidth();
          int y2 = y0 + hPadding + getPaddingBottom() + getBorderBottomWidth() - 1;
          if (style0 > 0) {
            int dash = 4;
            int mod = (y2 - y1 + 1 + dash - getBorderRightWidth() - style) % dash;
            for (int yy = y2 - style; yy >= y1; yy -= (dash + (mod-- < 1 ? 0 : 1))) {
              if (style0 == 2)
                g.fillRect(x1, yy, getBorderRightWidth(), getBorderRightWidth() + style);
              else
                g.fillOval(x1, yy, getBorderRightWidth(), getBorderRightWidth() + style);
            }
          } else {
            g.drawLine(x1, y1, x1, y2);
          }
        } else if (style0 > 0) {//dotted
          int x1 = x0 + getContentWidth() + getPaddingRight();
          int y1 = y0 - getPaddingTop() - getBorderTopWidth();
          int y2 = y0 + hPadding + getPaddingBottom() + getBorderBottomWidth() - 1;
          int sz = getBorderRightWidth();
          int[] ofs = computeDashOffsets(style0, (style0 == 1) ? sz : 2 * sz, y2 - y1, style);
          for (int i = 0; i < ofs.length; i++)
            if (style0 == 1) {
              if (style == 1 && sz == 2)
                g.fillRect(x1, y1 + ofs[i], sz, sz);
              else
                g.fillOval(x1, y1 + ofs[i], sz, sz);
            } else
              g.fillRect(x1, y1 + ofs[i], sz, 2 * sz);

        } else {//trapeze
          int[] xx = new int[4];
          int[] yy = new int[4];
          // The outer edge is the full border-box height, and the inner edge is shortened by the
          // top and bottom border widths.
          xx[0] = x0 + getContentWidth() + getPaddingRight() + getBorderRightWidth();
          xx[1] = xx[0];
          xx[2] = xx[1] - getBorderRightWidth();
          xx[3] = xx[2];
          yy[0] = y0 - getPaddingTop() - getBorderTopWidth();
          yy[1] = y0 + hPadding + getPaddingBottom() + getBorderBottomWidth();
          yy[2] = yy[1] - getBorderBottomWidth();
          yy[3] = yy[0] + getBorderTopWidth();
          if (style0 == 0)
            g.fillPolygon(xx, yy, 4);
          else {
            g.drawLine(xx[0], yy[0], xx[1], yy[1]);
            g.drawLine(xx[2], yy[2], xx[3], yy[3]);
          }
        }
      }
    }
  }

  /**
   * Builds the top side like the bottom border, except that the default and dark shades are passed
   * in swapped order. As a result inset gives a dark top with a default-shade bottom, and outset
   * gives the opposite.
   */
  private void paintTopBorder(int x0, int y0, Graphics g,
                              Color defaultColor, Color darkColor, Color lightColor,
                              int style, boolean tableGen) {
    if (getBorderTopWidth() > 0) {
      int x = x0;
      int y = y0;
      Color topColor = pickBorderColor(defaultColor, darkColor, lightColor, "border-top-style");
      Color theColor = getColorStyle("border-top-color", null, false);
      if (theColor == null)
        if (this instanceof TableCell)
          theColor = getParent().getParent().getColorStyle("bordercolor", topColor, false);
        else if (this instanceof Table)
          theColor = getColorStyle("bordercolor", topColor, false);
        else
          theColor = topColor;

      int style0 = getBorderStyle("border-top-style");
      if (theColor != null) {
        g.setColor(theColor);
        if (getBorderTopWidth() == 1) {
          int x1 = x - getPaddingLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;

          int y1 = y - getPaddingTop() - getBorderTopWidth();
          if (style0 > 0) {
            int dash = 4;
            // This is the same period spreading as on the bottom side. With styleAdjust 0 the last
            // dot starts exactly at x2, not one pixel before it.
            int mod = (x2 - x1 + 1 + dash - getBorderTopWidth() - style) % dash;
            for (int xx = x2 - style; xx >= x1; xx -= (dash + (mod-- < 1 ? 0 : 1))) {
              if (style0 == 2)
                g.fillRect(xx, y1, getBorderTopWidth() + style, getBorderTopWidth());
              else
                g.fillOval(xx, y1, getBorderTopWidth() + style, getBorderTopWidth());
            }
          } else
            g.drawLine(x1, y1, x2, y1);

        } else if (style0 > 0) {//dotted
          int x1 = x - getPaddingLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
          int y1 = y - getPaddingTop() - getBorderTopWidth();
          int sz = getBorderTopWidth();
          int[] ofs = computeDashOffsets(style0, (style0 == 1) ? sz : 2 * sz, x2 - x1, style);
          for (int i = 0; i < ofs.length; i++)
            if (style0 == 1) {
              if (style == 1 && sz == 2)
                g.fillRect(ofs[i] + x1, y1, sz, sz);
              else
                g.fillOval(ofs[i] + x1, y1, sz, sz);
            } else
              g.fillRect(ofs[i] + x1, y1, 2 * sz, sz);

        } else {// trapeze
          int[] xx = new int[4];
          int[] yy = new int[4];
          xx[0] = x - getPaddingLeft() - getBorderLeftWidth();
          xx[1] = x + getContentWidth() + getPaddingRight() + getBorderRightWidth();
          xx[2] = xx[1] - getBorderRightWidth();
          xx[3] = xx[0] + getBorderLeftWidth();
          // The outer top edge is the top of the top border, and the inner edge lies one border
          // width lower and is shortened by the side border widths.
          yy[0] = yy[1] = y - getPaddingTop() - getBorderTopWidth();
          yy[2] = yy[3] = yy[0] + getBorderTopWidth();
          if (style0 == 0)
            g.fillPolygon(xx, yy, 4);
          else {
            g.drawLine(xx[0], yy[0], xx[1], yy[1]);
            g.drawLine(xx[2], yy[2], xx[3], yy[3]);
          }
        }
      }
    }
  }

  /**
   * Builds the left side with the same shade order as the top side. A solid one-pixel line stops
   * above the bottom border, while dotted and dashed versions are extended through the bottom
   * border width.
   */
  private void paintLeftBorder(int x0, int y0, Graphics g,
                               Color defaultColor, Color darkColor, Color lightColor,
                               int style, boolean tableGen) {
    if (getBorderLeftWidth() > 0) {
      int x = x0;
      int y = y0;

      Color leftColor = pickBorderColor(defaultColor, darkColor, lightColor, "border-left-style");
      Color theColor = getColorStyle("border-left-color", null, false);

      int hPadding = getContentHeight();

      if (g instanceof PD4Device && this instanceof Table) {
        hPadding = ((Table) this).deviceHeight;
      }
      if (theColor == null)
        if (this instanceof TableCell)
          theColor = getParent().getParent().getColorStyle("bordercolor", leftColor, false);
        else if (this instanceof Table)
          theColor = getColorStyle("bordercolor", leftColor, false);
        else
          theColor = leftColor;

      int style0 = getBorderStyle("border-left-style");
      if (theColor != null) {
        g.setColor(theColor);
        if (getBorderLeftWidth() == 1) {
          int x1 = x - getPaddingLeft() - getBorderLeftWidth();

          int y1 = y - getPaddingTop() - getBorderTopWidth();
          int y2 = y + hPadding + getPaddingBottom() - 1;
          if (style0 > 0) {
            y2 = y2 + getBorderBottomWidth();
            int dash = 4;
            int mod = (y2 - y1 + 1 + dash - getBorderLeftWidth() - style) % dash;
            for (int yy = y2 - style; yy >= y1; yy -= (dash + (mod-- < 1 ? 0 : 1))) {
              if (style0 == 2)
                g.fillRect(x1, yy, getBorderLeftWidth(), getBorderLeftWidth() + style);
              else
                g.fillOval(x1, yy, getBorderLeftWidth(), getBorderLeftWidth() + style);
            }
          } else {
            g.drawLine(x1, y1, x1, y2);
          }
        } else if (style0 > 0) {//dotted
          int x1 = x - getPaddingLeft() - getBorderLeftWidth();
          int y1 = y - getPaddingTop() - getBorderTopWidth();
          int y2 = y + hPadding + getPaddingBottom() - 1;
          y2 = y2 + getBorderBottomWidth();
          int sz = getBorderLeftWidth();
          int[] ofs = computeDashOffsets(style0, (style0 == 1) ? sz : 2 * sz, y2 - y1, style);
          for (int i = 0; i < ofs.length; i++)
            if (style0 == 1) {
              if (style == 1 && sz == 2)
                g.fillRect(x1, y1 + ofs[i], sz, sz);
              else
                g.fillOval(x1, y1 + ofs[i], sz, sz);
            } else
              g.fillRect(x1, y1 + ofs[i], sz, 2 * sz);

        } else {// trapeze
          int[] xx = new int[4];
          int[] yy = new int[4];
          // The inner edge at x minus the left padding is shortened by the top and bottom border
          // widths; the outer edge spans the whole border box.
          xx[0] = x - getPaddingLeft() - getBorderLeftWidth();
          xx[1] = xx[0];
          xx[2] = x - getPaddingLeft();
          xx[3] = xx[2];
          yy[0] = y - getPaddingTop() - getBorderTopWidth();
          yy[1] = yy[0] + getPaddingTop() + getBorderTopWidth() + hPadding + getPaddingBottom() + getBorderBottomWidth();
          yy[2] = yy[1] - getBorderBottomWidth();
          yy[3] = yy[2] - hPadding - getPaddingTop() - getPaddingBottom();
          if (style0 == 0)
            g.fillPolygon(xx, yy, 4);
          else {
            g.drawLine(xx[0], yy[0], xx[1], yy[1]);
            g.drawLine(xx[2], yy[2], xx[3], yy[3]);
          }
        }
      }
    }
  }

  /**
   * a is returned for outset and b for inset. A missing style counts as inset for table cells and
   * outset for tables; for any other element, or for any other style value, c is returned
   * unchanged.
   */
  private Color pickBorderColor(Color a, Color b, Color c, String borderType) {
    String s = getStyle(borderType, null);
    if (s == null)
      if (this instanceof TableCell)
        s = "inset";
      else if (this instanceof Table)
        s = "outset";
      else
        return c;

    if (s.equalsIgnoreCase("inset"))
      c = b;
    else if (s.equalsIgnoreCase("outset"))
      c = a;
    return c;
  }

  /**
   * Position tests for table cells that applyStyles turns into bits; here they always return
   * false.
   */
  boolean isFirstRow() {
    return false;
  }

  boolean isFirstColumn() {
    return false;
  }

  boolean isLastColumn() {
    return false;
  }

  boolean isLastRow() {
    return false;
  }

  /**
   * Copies margin, border and padding styles into the box setters, with separate border rules for
   * table cells, tables and all other elements. Margins are left alone for cells and rows. The
   * font size is the reference for relative margins, and a missing margin becomes 0.
   */
  protected void applyStyles(StyledElement parentElement, boolean usesMaxWidth) {
    int pfontSize = getFontSize();
    int parentWidth = 0;
    {
      if (!(this instanceof TableCell) && !(this instanceof TableRowElement)) {

        int marginLeft = getIntStyleFallback("margin-left", pfontSize, parentWidth);
        setMarginLeft(marginLeft);

        int marginTop = getIntStyleFallback("margin-top", pfontSize, parentWidth);
        setMarginTop(marginTop);

        int marginRight = getIntStyleFallback("margin-right", pfontSize, parentWidth);
        setMarginRight(marginRight);

        int marginBottom = getIntStyleFallback("margin-bottom", pfontSize, parentWidth);
        setMarginBottom(marginBottom);

        // List and indent tags (UL, OL, DIR, DD, BLOCKQUOTE) with no margin on their start side
        // get 40: on the right in right-to-left mode, otherwise on the left.
        if (tagType == UL || tagType == OL || tagType == DIR || tagType == DD || tagType == BLOCKQUOTE) {
          if (isRtl()) {
            if (getMarginRight() == 0)
              setMarginRight(40);
          } else {// ltr mode
            if (getMarginLeft() == 0)
              setMarginLeft(40);
          }
        }

      }

      // A cell reads the table-border, rules and frame attributes from its grandparent. -1 means
      // no border attribute was given, and 0 turns the HTML rule logic off. A positive border with
      // no rules or frame means rules all and frame box.
      if (this instanceof TableCell) {
        int borderWidth = getParent().getParent().getIntStyle("table-border", -1, false);
        if (borderWidth != 0) {
          String rules = getParent().getParent().getStyle("rules", null, false);
          String frame = getParent().getParent().getStyle("frame", null, false);
          if (rules == null)
            if (borderWidth > 0)
              rules = "all";
          if (frame == null)
            if (borderWidth > 0)
              frame = "box";
          // loc adds 8 for the first row, 4 for the last row, 2 for the first column and 1 for the
          // last column. floc holds the frame sides in applyTableRules bits: 1 bottom, 2 right, 4
          // top, 8 left.
          int loc = 0;
          if (isFirstRow()) loc += 8;
          if (isLastRow()) loc += 4;
          if (isFirstColumn()) loc += 2;
          if (isLastColumn()) loc += 1;
          int floc = 0;
          if (frame != null) {
            if ("above".equalsIgnoreCase(frame)) {
              floc = 4;
            } else if ("below".equalsIgnoreCase(frame)) {
              floc = 1;
            } else if ("hsides".equalsIgnoreCase(frame)) {
              floc = 5;
            } else if ("vsides".equalsIgnoreCase(frame)) {
              floc = 10;
            } else if ("lhs".equalsIgnoreCase(frame)) {
              floc = 8;
            } else if ("rhs".equalsIgnoreCase(frame)) {
              floc = 2;
            } else if ("void".equalsIgnoreCase(frame)) {
              floc = 0;
            } else if ("box".equalsIgnoreCase(frame) || "border".equalsIgnoreCase(frame)) {
              floc = 15;
              if (rules == null) rules = "all";
            }
            // If a frame is given but there is no border attribute, a frame that shows any side
            // sets the border width to 1.
            if (borderWidth < 0)
              if (floc > 0)
                borderWidth = 1;
          }
          if (borderWidth < 0)
            if (rules != null)
              if ("all".equalsIgnoreCase(rules))
                borderWidth = 1;
          if (rules != null)
            if ("none".equalsIgnoreCase(rules)) {
              applyTableRules(floc & loc);
            } else if ("rows".equalsIgnoreCase(rules)) {
              // Example with frame box (floc 15) and a middle cell (loc 0): rows gives (0 & 5) ^ 5
              // = 5, which keeps top and bottom; cols gives 10, which keeps left and right; all
              // gives 15, which keeps every side.
              applyTableRules(((floc & loc) | ((loc & 5) ^ 5)));
            } else if ("cols".equalsIgnoreCase(rules)) {
              applyTableRules(((floc & loc) | ((loc & 10) ^ 10)));
            } else if ("all".equalsIgnoreCase(rules)) {
              // Under rules all, a frame that shows no side counts as box unless it was explicitly
              // void.
              if (floc == 0 && !("void".equalsIgnoreCase(frame)))
                floc = 15;
              applyTableRules(((floc & loc) | (loc ^ 15)));
            } else if ("groups".equalsIgnoreCase(rules)) {
            } else {
            }
          else if (floc > 0) {
            applyTableRules(((floc & loc)));
          }
        }
        // A fully transparent border color makes that side count as style none.
        Color color = getColorStyle("border-left-color", null, false);
        String leftStyle = getStyle("border-left-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            leftStyle = "none";
        }
        // A table border attribute or a visible style keeps the side. Its width comes from the own
        // style, or else from the width applyTableRules just set. If both are zero and no width
        // key exists, it gets 4.
        if (borderWidth > 0 || !(("none".equals(leftStyle) || "hidden".equals(leftStyle)))) {
          int borderLeftWidth = this.getIntStyle("border-left-width", getBorderLeftWidth(), false);
          if (borderLeftWidth == 0 && getStyles().get("border-left-width") == null)
            borderLeftWidth = 4;
          setBorderLeftWidth(borderLeftWidth);
        } else {
          setBorderLeftWidth(0);
        }

        color = getColorStyle("border-top-color", null, false);
        String topStyle = getStyle("border-top-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            topStyle = "none";
        }
        if (borderWidth > 0 || !(("none".equals(topStyle) || "hidden".equals(topStyle)))) {
          int borderTopWidth = getIntStyle("border-top-width", getBorderTopWidth(), false);
          if (borderTopWidth == 0 && getStyles().get("border-top-width") == null)
            borderTopWidth = 4;
          setBorderTopWidth(borderTopWidth);
        } else {
          setBorderTopWidth(0);
        }

        color = getColorStyle("border-right-color", null, false);
        String rightStyle = getStyle("border-right-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            rightStyle = "none";
        }
        if (borderWidth > 0 || !(("none".equals(rightStyle) || "hidden".equals(rightStyle)))) {
          int borderRightWidth = getIntStyle("border-right-width", getBorderRightWidth(), false);
          if (borderRightWidth == 0 && getStyles().get("border-right-width") == null)
            borderRightWidth = 4;

          setBorderRightWidth(borderRightWidth);
        } else {
          setBorderRightWidth(0);
        }

        color = getColorStyle("border-bottom-color", null, false);
        String bottomStyle = getStyle("border-bottom-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            bottomStyle = "none";
        }
        if (borderWidth > 0 || !(("none".equals(bottomStyle) || "hidden".equals(bottomStyle)))) {
          int borderBottomWidth = getIntStyle("border-bottom-width", getBorderBottomWidth(), false);
          if (borderBottomWidth == 0 && getStyles().get("border-bottom-width") == null)
            borderBottomWidth = 4;
          setBorderBottomWidth(borderBottomWidth);
        } else {
          setBorderBottomWidth(0);
        }

      } else if (this instanceof Table) {
        // tableBorder is -1 when the attribute is missing, and tBorder0 is 0 in that case. When no
        // frame is given, a positive border or rules all makes it box.
        int tableBorder = getIntStyle("table-border", -1, false);
        int tBorder0 = getIntStyle("table-border", 0, false);
        String frame = getStyle("frame", null, false);
        String rules = getStyle("rules", null, false);
        if (frame == null)
          if (tableBorder > 0 || "all".equalsIgnoreCase(rules))
            frame = "box";


        Color color = getColorStyle("border-left-color", null, false);
        String leftStyle = getStyle("border-left-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            leftStyle = "none";
        }
        // A positive table border gives each visible side that border width unless the side has
        // its own width style.
        if (tBorder0 > 0 || !("none".equals(leftStyle) || "hidden".equals(leftStyle)))
          setBorderLeftWidth(getIntStyle("border-left-width", (tBorder0 > 0) ? tBorder0 : getBorderLeftWidth(), false));
        else
          setBorderLeftWidth(0);

        color = getColorStyle("border-top-color", null, false);
        String topStyle = getStyle("border-top-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            topStyle = "none";
        }
        if (tBorder0 > 0 || !("none".equals(topStyle) || "hidden".equals(topStyle)))
          setBorderTopWidth(getIntStyle("border-top-width", (tBorder0 > 0) ? tBorder0 : getBorderTopWidth(), false));
        else
          setBorderTopWidth(0);

        color = getColorStyle("border-right-color", null, false);
        String rightStyle = getStyle("border-right-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            rightStyle = "none";
        }
        if (tBorder0 > 0 || !("none".equals(rightStyle) || "hidden".equals(rightStyle)))
          setBorderRightWidth(getIntStyle("border-right-width", (tBorder0 > 0) ? tBorder0 : getBorderRightWidth(), false));
        else
          setBorderRightWidth(0);

        color = getColorStyle("border-bottom-color", null, false);
        String bottomStyle = getStyle("border-bottom-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            bottomStyle = "none";
        }
        if (tBorder0 > 0 || !("none".equals(bottomStyle) || "hidden".equals(bottomStyle)))
          setBorderBottomWidth(getIntStyle("border-bottom-width", (tBorder0 > 0) ? tBorder0 : getBorderBottomWidth(), false));
        else
          setBorderBottomWidth(0);


        {
          // Only with a frame present, and unless the border attribute is exactly 0, does the
          // frame mask the sides. The widths are then read again with the masked values as
          // defaults. A box frame with no border attribute counts as a one-pixel border.
          if (tableBorder != 0)
            if (frame != null) {
              if ("void".equalsIgnoreCase(frame)) {
                applyTableRules(0);
              } else if ("above".equalsIgnoreCase(frame)) {
                applyTableRules(4);
              } else if ("below".equalsIgnoreCase(frame)) {
                applyTableRules(1);
              } else if ("hsides".equalsIgnoreCase(frame)) {
                applyTableRules(5);
              } else if ("vsides".equalsIgnoreCase(frame)) {
                applyTableRules(10);
              } else if ("lhs".equalsIgnoreCase(frame)) {
                applyTableRules(8);
              } else if ("rhs".equalsIgnoreCase(frame)) {
                applyTableRules(2);
              } else if ("box".equalsIgnoreCase(frame) || "border".equalsIgnoreCase(frame)) {
                applyTableRules(15);
                if (tableBorder < 0)
                  tableBorder = 1;
              }

              color = getColorStyle("border-left-color", null, false);
              leftStyle = getStyle("border-left-style", "none", false);
              if (color != null) {
                if (color.getAlpha() == 0)
                  leftStyle = "none";
              }
              if (tableBorder > 0 || !(("none".equals(leftStyle) || "hidden".equals(leftStyle))))
                setBorderLeftWidth(getIntStyle("border-left-width", getBorderLeftWidth(), false));
              else
                setBorderLeftWidth(0);

              color = getColorStyle("border-top-color", null, false);
              topStyle = getStyle("border-top-style", "none", false);
              if (color != null) {
                if (color.getAlpha() == 0)
                  topStyle = "none";
              }
              if (tableBorder > 0 || !(("none".equals(topStyle) || "hidden".equals(topStyle))))
                setBorderTopWidth(getIntStyle("border-top-width", getBorderTopWidth(), false));
              else
                setBorderTopWidth(0);

              color = getColorStyle("border-right-color", null, false);
              rightStyle = getStyle("border-right-style", "none", false);
              if (color != null) {
                if (color.getAlpha() == 0)
                  rightStyle = "none";
              }
              if (tableBorder > 0 || !(("none".equals(rightStyle) || "hidden".equals(rightStyle))))
                setBorderRightWidth(getIntStyle("border-right-width", getBorderRightWidth(), false));
              else
                setBorderRightWidth(0);

              color = getColorStyle("border-bottom-color", null, false);
              bottomStyle = getStyle("border-bottom-style", "none", false);
              if (color != null) {
                if (color.getAlpha() == 0)
                  bottomStyle = "none";
              }
              if (tableBorder > 0 || !(("none".equals(bottomStyle) || "hidden".equals(bottomStyle))))
                setBorderBottomWidth(getIntStyle("border-bottom-width", getBorderBottomWidth(), false));
              else
                setBorderBottomWidth(0);
            }
        }

      } else {
        // On ordinary elements the style defaults to none, so a border width with no border style
        // gives width 0.
        Color color = getColorStyle("border-left-color", null, false);
        String leftStyle = getStyle("border-left-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            leftStyle = "none";
        }
        if ("none".equals(leftStyle) || "hidden".equals(leftStyle))
          setBorderLeftWidth(0);
        else
          setBorderLeftWidth(getIntStyle("border-left-width", 0, false));

        color = getColorStyle("border-top-color", null, false);
        String topStyle = getStyle("border-top-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            topStyle = "none";
        }
        if ("none".equals(topStyle) || "hidden".equals(topStyle))
          setBorderTopWidth(0);
        else
          setBorderTopWidth(getIntStyle("border-top-width", 0, false));

        color = getColorStyle("border-right-color", null, false);
        String rightStyle = getStyle("border-right-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            rightStyle = "none";
        }
        if ("none".equals(rightStyle) || "hidden".equals(rightStyle))
          setBorderRightWidth(0);
        else
          setBorderRightWidth(getIntStyle("border-right-width", 0, false));

        color = getColorStyle("border-bottom-color", null, false);
        String bottomStyle = getStyle("border-bottom-style", "none", false);
        if (color != null) {
          if (color.getAlpha() == 0)
            bottomStyle = "none";
        }
        if ("none".equals(bottomStyle) || "hidden".equals(bottomStyle))
          setBorderBottomWidth(0);
        else
          setBorderBottomWidth(getIntStyle("border-bottom-width", 0, false));
      }

      // Padding is read only when usesMaxWidth is false. Padding keys never inherit, so only the
      // element's own value or the current padding is used.
      if (!usesMaxWidth) {
        setPaddingLeft(getIntStyle("padding-left", getPaddingLeft()));
        setPaddingTop(getIntStyle("padding-top", getPaddingTop()));
        setPaddingRight(getIntStyle("padding-right", getPaddingRight()));
        setPaddingBottom(getIntStyle("padding-bottom", getPaddingBottom()));
      }
      setStyleApplied(true);
    }
  }

  /**
   * Each set bit (1 bottom, 2 right, 4 top, 8 left) raises that side to at least one pixel, and
   * each clear bit sets that side to 0.
   */
  private void applyTableRules(int rules) {
    if ((rules & 1) > 0) {
      if (getBorderBottomWidth() < 1)
        setBorderBottomWidth(1);
    } else if ((rules & 1) == 0)
      setBorderBottomWidth(0);
    if ((rules & 2) > 0) {
      if (getBorderRightWidth() < 1)
        setBorderRightWidth(1);
    } else if ((rules & 2) == 0)
      setBorderRightWidth(0);
    if ((rules & 4) > 0) {
      if (getBorderTopWidth() < 1)
        setBorderTopWidth(1);
    } else if ((rules & 4) == 0)
      setBorderTopWidth(0);
    if ((rules & 8) > 0) {
      if (getBorderLeftWidth() < 1)
        setBorderLeftWidth(1);
    } else if ((rules & 8) == 0)
      setBorderLeftWidth(0);
  }

  //########### images layout #############
  public ImageData paintBackground(int x, int y, Graphics g, int width, ImageData drawnImage, boolean bufferedOnly) {
    // Uses the content height as the height to fill.
    return paintBackground(x, y, g, width, getContentHeight(), drawnImage, bufferedOnly);
  }

  /**
   * Fills the padding box with the background color and then draws the background image. The image
   * is loaded only when drawnImage is null and bufferedOnly is false. The image is returned so
   * callers can pass it back in, and null comes back when it is missing or has no size.
   */
  public ImageData paintBackground(int x1, int y, Graphics g, int width, int height, ImageData drawnImage, boolean bufferedOnly) {
    int fillWidth = Math.max(getContentWidth() + getPaddingLeft() + getPaddingRight(), width);
    int fillHeight = height + getPaddingTop() + getPaddingBottom();
    // A cell with zero height and no row span fills its row's outer height minus its own top and
    // bottom borders.
    if (height == 0 && this instanceof TableCell && ((TableCell) this).getSpanHeight() == 0)
      fillHeight = ((TableCell) this).getParent().getOuterHeight() - getBorderTopWidth() - getBorderBottomWidth();

    // Cells whose row has no height and that have no span get no color fill; the later image check
    // returns early for them.
    if (!(this instanceof TableCell) || (((TableCell) this).getParent().getOuterHeight() > 0 || ((TableCell) this).getSpanHeight() > 0)) {
      Color color = g.getColor();
      Color bgColor = getColorStyle("background-color", null, false);
      if (bgColor != null && bgColor.getAlpha() > 0) {
        g.setColor(bgColor);
        boolean body = (this.getElementType() == TAG_BODY);
        // The body fills from x 0 across its outer width. For PDF the height is rounded up to
        // whole pages plus the page-break count; for example, 2500 with page height 1000 and one
        // break gives 4000. Other output adds a fixed 8000.
        if (body) {
          int h = getOuterHeight();
          if (getDocument().isPdfGeneration()) {
            PD4Device dev = (PD4Device) g;
            int pageHeight = dev.getUserSpaceHeight();
            if (pageHeight > 0)
              h = (h / pageHeight + 1 + dev.getPageBreaksNr()) * pageHeight;
          } else
            h += 8000;
          g.fillRect(0, y - getPaddingTop(), getOuterWidth(), h);
        } else
          g.fillRect(x1 - getPaddingLeft(), y - getPaddingTop(),
              fillWidth, fillHeight);
        g.setColor(color);
      }
    }
    String imageURL = getStyle("background-image", null, false);
    if (imageURL == null || imageURL.equalsIgnoreCase("none"))
      return drawnImage;

    if (this instanceof TableCell && ((TableCell) this).getParent().getOuterHeight() <= 0 && ((TableCell) this).getSpanHeight() <= 0)
      return drawnImage;
    ImageData im = drawnImage;

    if (im == null && !bufferedOnly)
      im = loadImage(imageURL);
    if (im == null || im.height <= 0 || im.width <= 0)
      return null;

    // Besides the CSS values, this accepts scale-x, scale-y and scale-xy, which stretch the image
    // instead of tiling it. Any unknown value draws a single tile.
    String repeat = getStyle("background-repeat", "repeat", false);

    boolean hRepeat = false, vRepeat = false;
    boolean hScale = false, vScale = false;
    if (repeat.equalsIgnoreCase("repeat")) {
      hRepeat = true;
      vRepeat = true;
    } else if (repeat.equalsIgnoreCase("repeat-x")) {
      hRepeat = true;
    } else if (repeat.equalsIgnoreCase("repeat-y")) {
      vRepeat = true;
    } else if (repeat.equalsIgnoreCase("scale-x")) {
      hScale = true;
    } else if (repeat.equalsIgnoreCase("scale-y")) {
      vScale = true;
    } else if (repeat.equalsIgnoreCase("scale-xy")) {
      hScale = true;
      vScale = true;
    }

    // -10000 marks a position that getIntStyle could not turn into an integer. Such a position is
    // looked up again as a ratio converter.
    int xofs = getIntStyle("background-position-x", -10000);
    int yofs = getIntStyle("background-position-y", -10000);
    Css.SizeConverter sizeConverterX = null, sizeConverterY = null;

    if (xofs == -10000) {
      Object o = styles.get("background-position-x");
      if (o != null && o instanceof Css.SizeConverter) {
        sizeConverterX = ((Css.SizeConverter) o);
      }
    }
    if (yofs == -10000) {
      Object o = styles.get("background-position-y");
      if (o != null && o instanceof Css.SizeConverter) {
        sizeConverterY = ((Css.SizeConverter) o);
      }
    }

    // If only one axis has a position, the other axis is centered at ratio 0.5.
    if (xofs == -10000 && sizeConverterX == null && (yofs != -10000 || sizeConverterY != null))
      sizeConverterX = new Css.SizeConverter(0.5, false);
    if (yofs == -10000 && sizeConverterY == null && (xofs != -10000 || sizeConverterX != null))
      sizeConverterY = new Css.SizeConverter(0.5, false);

    // The ratio is applied to the free width. For example, content 200 and image 50 at ratio 0.5
    // give 75. With horizontal repeat the offset is then moved back by whole tiles, 75 to 25 to
    // -25, so the tiles start left of the box.
    if (xofs == -10000 && sizeConverterX != null) {
      xofs = (int) ((getContentWidth() - im.width) * sizeConverterX.getRatio());
      if (hRepeat)
        while (xofs > 0)
          xofs -= im.width;
    }

    if (yofs == -10000 && sizeConverterY != null) {
      yofs = (int) ((height - im.height) * sizeConverterY.getRatio());
      if (vRepeat)
        while (yofs > 0) {
          yofs -= im.height;
        }
    }

    if (xofs == -10000) xofs = 0;
    if (yofs == -10000) yofs = 0;

    if (im != null && im.height > 0 && im.width > 0) {
      // Keyword positions are applied only when the computed offset is 0. For example, center with
      // fill width 200 and image width 50 gives 75.
      if (xofs == 0) {
        String hPos = getStyle("background-position-x", null, false);
        if (hPos != null) {
          if ("left".equalsIgnoreCase(hPos)) xofs = 0;
          if ("center".equalsIgnoreCase(hPos)) xofs = fillWidth / 2 - im.width / 2;
          if ("right".equalsIgnoreCase(hPos)) xofs = fillWidth - im.width;
        }
      }
      if (yofs == 0) {
        String vPos = getStyle("background-position-y", null, false);
        if (vPos != null) {
          if ("top".equalsIgnoreCase(vPos)) yofs = 0;
          if ("center".equalsIgnoreCase(vPos) || "middle".equalsIgnoreCase(vPos)) yofs = fillHeight / 2 - im.height / 2;
          if ("bottom".equalsIgnoreCase(vPos)) yofs = fillHeight - im.height;
        }
      }
      // Image splitting is turned on for the PDF device while drawing, and the previous setting is
      // put back afterwards.
      boolean oldState = true;
      if (getDocument().isPdfGeneration()) {
        PD4Device dev = (PD4Device) g;
        oldState = dev.isImgSplitEnabled();
        dev.enableImgSplit(true);
      }
      try {
        if (!hScale && !vScale) {
          Shape clip = g.getClip();
          g.setClip(x1 - getPaddingLeft(), y - getPaddingTop(), fillWidth, fillHeight);

          // Standard background tiles drawing
          int horTiles = hRepeat ? (fillWidth / im.width + 2) : 1;
          int verTiles = vRepeat ? (fillHeight / im.height + 2) : 1;
          boolean emptySpace = false;

          // If the tile count exceeds 10000, the columns are set to 0 so no tile is drawn, but the
          // clip is still restored.
          if (horTiles * verTiles > 10000) {
            logDebug("Background rendering requires too many image tiles (>10000). Skip.");
            horTiles = 0;
          }

          for (int i = 0; i < horTiles; i++) {
            if (i > 0)
              emptySpace = true;
            for (int j = 0; j < verTiles; j++) {
              if (j > 0)
                emptySpace = true;
              if (getDocument().isPdfGeneration()) {
                PD4Device dev = (PD4Device) g;
                if (im.isEmbeddable())
                  dev.embedImage(im.getEmbedData(), im.getEmbedFormat(), im.getEmbedKey(),
                      x1 - getPaddingLeft() + im.width * i + xofs,
                      y - getPaddingTop() + im.height * j + yofs,
                      im.width, im.height, im.width, im.height,
                      im.getEmbedKey(), im.getEmbedMask());
                else if (im.getImage() != null)
                  dev.drawImage(im, x1 - getPaddingLeft() + im.width * i + xofs,
                      y - getPaddingTop() + im.height * j + yofs,
                      im.width, im.height);
              } else
                if (im.getImage() != null)
                  g.drawImage(im.getImage(),
                      x1 - getPaddingLeft() + im.width * i + xofs,
                      y - getPaddingTop() + im.height * j + yofs,
                      im.width, im.height, null);
            }
          }
          // When more than one tile was drawn, a spacer image is then stretched over the whole
          // fill area. The cached spacer is used when the resource cannot be loaded.
          if (emptySpace) {
            ImageData spacer = this.getDocument().getDataCache().getImage("java:/resources/icons/spacer.gif", getDocument().useNativeImageObjects());
            if (spacer == null || spacer.getImage() == null)
              g.drawImage(getDocument().getDataCache().getSpacerImage(),
                  x1 - getPaddingLeft(), y - getPaddingTop(),
                  fillWidth, fillHeight, null);
            else
              g.drawImage(spacer.getImage(), x1 - getPaddingLeft(), y - getPaddingTop(), fillWidth, fillHeight, null);
          }
          g.setClip(clip);
        } else { // Scaling the image
          // scale-x fills the width and takes its height from the aspect ratio; scale-y does the
          // reverse. For example, a 100x50 image in a width of 300 becomes 300x150. Only the PDF
          // embed path uses these sizes; the other paths stretch the image to the whole fill area.
          double imRatio = (double) im.width / (double) im.height;
          // Setting tile sizes
          int horTiles = fillWidth, verTiles = fillHeight;
          if (hScale && vScale) {
            horTiles = fillWidth;
            verTiles = fillHeight;
          } else if (hScale) {
            horTiles = fillWidth;
            verTiles = (int) (fillWidth / imRatio);
          } else if (vScale) {
            verTiles = fillHeight;
            horTiles = (int) (fillHeight * imRatio);
          }
          // Backgrounds drawing
          Shape clip = g.getClip();
          g.setClip(x1 - getPaddingLeft(), y - getPaddingTop(),
              fillWidth + 1, fillHeight + 1);
          if (getDocument().isPdfGeneration()) {
            PD4Device dev = (PD4Device) g;
            if (im.isEmbeddable())
              dev.embedImage(im.getEmbedData(), im.getEmbedFormat(), im.getEmbedKey(),
                  x1 - getPaddingLeft() + xofs, y - getPaddingTop() + yofs,
                  horTiles, verTiles,
                  im.width, im.height,
                  im.getEmbedKey(), im.getEmbedMask());
            else if (im.getImage() != null)
              dev.drawImage(im, x1 - getPaddingLeft() + xofs, y - getPaddingTop() + yofs, fillWidth, fillHeight);
          } else
            if (im.getImage() != null)
              g.drawImage(im.getImage(), x1 - getPaddingLeft() + xofs, y - getPaddingTop() + yofs, fillWidth, fillHeight, null);
          g.setClip(clip);
        }
      } catch (IllegalArgumentException iea) {
      }
      if (getDocument().isPdfGeneration()) {
        PD4Device dev = (PD4Device) g;
        dev.enableImgSplit(oldState);
      }

    }
    return im;
  }

  /**
   * Applies styles if needed and, when the box has no position yet, places it inside the given page box.
   */
  protected void paintBorderBox(PageBox pageBox) {
    // A Table applies its styles with usesMaxWidth set, so its padding is not read here.
    if (!isStyleApplied())
      applyStyles(this, this instanceof Table);
    if (getContentWidth() > 0)
      pageBox.setX1(getContentWidth());
    // A negative box X marks an element that has not been placed yet. It is put inside the page
    // box, and its content size is whatever is left after margins, borders and padding, never
    // below 0.
    if (getBoxX() < 0) {
      setBoxX(pageBox.getX0() + getMarginLeft() + getBorderLeftWidth() + getPaddingLeft());
      setBoxY(pageBox.getY0() + getMarginTop() + getBorderTopWidth() + getPaddingTop());

      setContentWidth(Math.max(0, pageBox.getX1() - getMarginRight()
          - getBorderRightWidth() - getPaddingRight()
          - getMarginLeft()
          - getBorderLeftWidth() - getPaddingLeft()));

      setContentHeight(Math.max(0, pageBox.getY1() - getMarginTop()
          - getBorderTopWidth()
          - getPaddingTop() - getMarginBottom()
          - getBorderBottomWidth()
          - getPaddingBottom()));
    }
  }

  /**
   * Emits or marks forced page breaks. page-break-before wins over page-break-after. Nothing is
   * done while header or footer content is generated.
   */
  protected void paintPageBreaks(int y, Rectangle clip, Graphics g, int padding) {
    if (getDocument().isHeaderfooterGeneration())
      return;

    if (getDocument().isPdfGeneration()) {
      // PDF generator
      if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
        // Walks up the ancestors, whose casts require them to be BlockElements. An absolute
        // ancestor suppresses the break unless the document uses legacy absolute addressing. The
        // nearest TR or TABLE decides the row case: a TR with page-break-inside avoid blocks the
        // break, while reaching a TABLE first stops that search.
        boolean absolutePageBreak = (getPosition() == 1);
        BlockElement parent = (BlockElement) this.getParent();
        int inTr = -1;
        if (!absolutePageBreak && parent != null) {
          do {
            if (parent.getPosition() == 1) {
              absolutePageBreak = true;
            }
            if (inTr < 0)
              if (parent.getElementType() == TR)
                if ("avoid".equalsIgnoreCase(parent.getStyle("page-break-inside", "auto", true)))
                  inTr = 1;
            if (inTr < 0)
              if (parent.getElementType() == TABLE)
                inTr = 0;
          } while (!absolutePageBreak && (parent = (BlockElement) parent.getParent()) != null);
        }
        // A break before is placed at the top edge of the top border.
        if ((!absolutePageBreak || getDocument().isLegacyAbsoluteAddressSpace()) && inTr != 1)
          ((PageAware) g).pageBreak(y + getBoxY() - getBorderTopWidth());
      } else if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
        boolean absolutePageBreak = (getPosition() == 1);
        BlockElement parent = (BlockElement) this.getParent();
        int inTr = -1;
        if (!absolutePageBreak && parent != null) {
          do {
            if (parent.getPosition() == 1) {
              absolutePageBreak = true;
            }
            if (inTr < 0)
              if (parent.getElementType() == TR)
                if ("avoid".equalsIgnoreCase(parent.getStyle("page-break-inside", "auto", true)))
                  inTr = 1;
            if (inTr < 0)
              if (parent.getElementType() == TABLE)
                inTr = 0;
          } while (!absolutePageBreak && (parent = (BlockElement) parent.getParent()) != null);
        }
        // A break after is placed one unit below the bottom border.
        if ((!absolutePageBreak || getDocument().isLegacyAbsoluteAddressSpace()) && inTr != 1)
          ((PageAware) g).pageBreak(y + getBoxY() + getContentHeight() + getBorderBottomWidth() + 1);
      }
    } else {
      // AWT output
      if (g instanceof PageAware) {
        // Paged Graphics that are not the PDF generator receive the breaks without any ancestor
        // checks.
        if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
          ((PageAware) g).pageBreak(y + getBoxY() - getBorderTopWidth());
        } else if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
          ((PageAware) g).pageBreak(y + getBoxY() + getContentHeight() + getBorderBottomWidth() + 1);
        }
      } else {
        // AWT preview
        if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
          // In preview, a tinted line across the clip width marks where the break would fall.
          g.setColor(new Color(252, 219, 214));
          g.drawLine(0, y + getBoxY() - getBorderTopWidth(), (int) clip.getWidth(), y + getBoxY() - getBorderTopWidth());
        } else if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
          g.setColor(new Color(252, 219, 214));
          g.drawLine(0, y + getBoxY() + getContentHeight() + getBorderBottomWidth() + 1, (int) clip.getWidth(), y + getBoxY() + getContentHeight() + getBorderBottomWidth() + 1);
        }
      }
    }
  }

  //--------------- attributes -------------
  public int getOuterX() {
    // Undoes the offsets that layout and paintBorderBox add to reach the content origin, which
    // gives the left edge of the margin.
    return getBoxX() - getMarginLeft() - getBorderLeftWidth() - getPaddingLeft();
  }

  public int getHorizontalExtras() {
    // Styles are applied on demand, so the sum is never taken from metrics that were never filled
    // in.
    if (!isStyleApplied())
      applyStyles(this, false);
    return getMarginLeft() + getMarginRight() + getBorderLeftWidth() + getBorderRightWidth() + getPaddingLeft() + getPaddingRight();
  }

  public int getVerticalExtras() {
    if (!isStyleApplied())
      applyStyles(this, false);
    return getMarginTop() + getMarginBottom() + getBorderTopWidth() + getBorderBottomWidth() + getPaddingTop() + getPaddingBottom();
  }

  /**
   * A height style is a border-box size: the vertical extras are subtracted and the result is
   * never below the laid-out height. For example, height 100, extras 20 and layout 50 give 80.
   * With no height style the layout height is kept.
   */
  protected void applyHeight(int layoutHeight) {
    int height = getIntStyle("height", layoutHeight) - getVerticalExtras();
    height = Math.max(layoutHeight, height);
    setContentHeight(height);
  }

  public int getOuterHeight() {
    if (!isStyleApplied())
      applyStyles(this, false);
    return getContentHeight() + getMarginTop() + getMarginBottom()
        + getBorderTopWidth() + getBorderBottomWidth() + getPaddingTop() + getPaddingBottom();
  }

  /**
   * Styles are applied first through getHorizontalExtras.
   */
  public int getOuterWidth() {
    return getContentWidth() + getHorizontalExtras();
  }

  public void setOuterWidth(int outerWidth) {
    if (!isStyleApplied()) {
      applyStyles(this, false);
    }
    // For example, outer width 100 with extras 30 gives content width 70, and any outer width
    // below 30 gives 0.
    setContentWidth(Math.max(0, outerWidth - getHorizontalExtras()));
  }

  public void setOuterHeight(int outerHeight) {

    if (!isStyleApplied()) {
      applyStyles(this, false);
    }

    setContentHeight(Math.max(0, outerHeight - getMarginTop() - getMarginBottom()
        - getBorderTopWidth() - getBorderBottomWidth() - getPaddingTop() - getPaddingBottom()));
  }

  public void setTopEdge(int y) {
    if (!isStyleApplied()) {
      applyStyles(this, false);
    }
    // The top margin is not added here, and the resulting box Y is never negative.
    setBoxY(Math.max(0, y + getBorderTopWidth() + getPaddingTop()));
  }

  public int getOuterY() {
    return getBoxY() - getBorderTopWidth() - getMarginTop() - getPaddingTop();
  }

  public int getLayoutHeight() {
    return getContentHeight();
  }

  public int getLayoutWidth() {
    return getContentWidth();
  }

  /**
   * data:image and java: references go straight to the document cache. Other references are
   * resolved against the document base URL. A malformed URL, or an IllegalArgumentException from
   * the cache, ends in null, with debug output.
   */
  private final ImageData loadImage(String imageURL) {
    if ("none".equalsIgnoreCase(imageURL) || "inherit".equalsIgnoreCase(imageURL))
      return null;

    URL base = getDocument().getBase();

    ImageData drawnImage = null;
    if (imageURL.toLowerCase().startsWith("data:image") || imageURL.startsWith("java:")) {
      drawnImage = getDocument().getDataCache().getImage(imageURL, getDocument().useNativeImageObjects());
    } else {
      URL url = null;
      try {
        url = new URL(base, imageURL);
      } catch (MalformedURLException e1) {
        if (getDocument().isDebugOn())
          System.out.println("invalid image URL: " + imageURL);
        return null;
      }

      try {
        drawnImage = getDocument().getDataCache().getImage(url.toString(), imageURL, getDocument().useNativeImageObjects(), 0, 0);
      } catch (IllegalArgumentException iea) {
      }
    }
    if (drawnImage == null) {
      logDebug("can not load image: " + imageURL);
      return null;
    }
    return drawnImage;
  }

  protected StyledFont loadFont(String desiredFont) {
    int fontSize = getFontSize();

    // Check if there is a bold/italic attribute
    int style = 0;
    String s = getStyle("font-weight", "normal");
    // Only the exact lowercase values bold or bolder set bit 1, and italic sets bit 2.
    if (s.equals("bold") || s.equals("bolder"))
      style |= 1;
    s = getStyle("font-style", "normal");
    if (s.equals("italic"))
      style |= 2;

    // The lookup inherits up the tree, and Arial is used when no family is found.
    String family[] = getStyleArray("font-family", true);
    if (family == null)
      family = new String[]{"Arial"};
    else
      for (int i = 0; i < family.length; i++) {
        // Fall back to Arial for family names that are not representable in WINDOWS-1252
        try {
          // Characters that WINDOWS-1252 cannot encode become '?', so any '?' in the encoded name
          // replaces that entry with Arial. The replacement is written into the array
          // getStyleArray returned, which may be the array stored in the style map.
          byte[] ch = family[i].getBytes("WINDOWS-1252");
          for (int fi = 0; fi < ch.length; fi++) {
            if (ch[fi] == '?') {
              family[i] = "Arial";
              break;
            }
          }
        } catch (UnsupportedEncodingException ex) {
        }
      }
    return getDocument().getDataCache().getFontMetrics(family, style, fontSize, getDocument().isPdfGeneration(), desiredFont);
  }

  protected void setFont(String desiredFont) {

    // Reloads the font when none is loaded yet or when a non-empty font name is requested;
    // otherwise the loaded font is kept.
    if (font == null || desiredFont != null && desiredFont.length() > 0)
      this.font = loadFont(desiredFont);
  }

  public int getLeftOffset() {
    // Only relatively positioned elements add their own left value, and the style context offset
    // is added in every case. For example, left 10 plus a context offset of 5 gives 15.
    int relativeLeft = position == 2 ? this.getIntStyle("left", 0, false) : 0;
    return relativeLeft + (styleContext == null ? 0 : styleContext.getLeftOffset());
  }

  public int getTopOffset() {
    int relativeTop = position == 2 ? this.getIntStyle("top", 0, false) : 0;
    return relativeTop + (styleContext == null ? 0 : styleContext.getTopOffset());
  }

  public String getAnchorTitle() {
    // These anchor and destination properties are inherited, so descendants report the values of
    // an enclosing link or target.
    return getStyle("pd4ml-anchor-title", null, true);
  }

  public String getAnchorHref() {
    return getStyle("pd4ml-anchor-href", null, true);
  }

  public String getAnchorName() {
    return getStyle("pd4ml-anchor-name", null, true);
  }

  public String getDestinationName() {
    return getStyle("pd4ml-destination-name", null, true);
  }

  protected void logDebug(String s) {
    // Output goes to standard out only while the document's debug mode is on.
    if (getDocument().isDebugOn())
      System.out.println(s);
  }

  // flags
  public boolean isHidden() {
    // Bit 1 of flags; setHidden clears it by masking with 254.
    return (flags & 1) > 0;
  }

  public void setHidden(boolean notVisible) {
    if (notVisible)
      flags |= 1;
    else
      flags &= 254;
  }

  public boolean isVertical() {
    // Bit 2 of flags; setVertical clears it by masking with 253.
    return (flags & 2) > 0;
  }

  public void setVertical(boolean b) {
    if (b)
      flags |= 2;
    else
      flags &= 253;
  }

  public String getWhiteSpace() {
    return getStyle("white-space", null, false);
  }

  public void applyStyleMap(Map area, int pageNr) {
    // The base version only passes the map and page number on to every child.
    for (int i = 0; i < getChildCount(); i++)
      ((StyledElement) getChild(i)).applyStyleMap(area, pageNr);
  }

//******** Box Model *****************

  public void setBounds(int x, int y, int width, int height) {
  }

  /**
   * From here on the box-model accessors are defaults: setters ignore their values and getters
   * return 0. Until a subclass overrides them, the layout, painting and size arithmetic above all
   * work with zero margins, borders, paddings and sizes.
   */
  public void setOrigin(int x, int y, int width, int height) {
  }

  public void setExtent(int x, int y, int width, int height) {
  }

  public void setInsets(int x, int y, int width, int height) {
  }

  public int getBorderBottomWidth() {
    return 0;
  }

  public void setBorderBottomWidth(int term) {
  }

  public int getBorderLeftWidth() {
    return 0;
  }

  public void setBorderLeftWidth(int term) {

  }

  public int getBorderRightWidth() {
    return 0;
  }

  public void setBorderRightWidth(int term) {
  }

  public int getBorderTopWidth() {
    return 0;
  }

  public void setBorderTopWidth(int term) {
  }

  public void resetLayout() {
  }

  public int getMarginBottom() {
    return 0;
  }

  public void setMarginBottom(int term) {
  }

  public int getMarginLeft() {
    return 0;
  }

  public void setMarginLeft(int term) {
  }

  public int getMarginRight() {
    return 0;
  }

  public void setMarginRight(int term) {
  }

  public int getMarginTop() {
    return 0;
  }

  public void setMarginTop(int term) {
  }

  public void prepareLayout() {
  }

  public int getPaddingBottom() {
    return 0;
  }

  public void setPaddingBottom(int term) {
  }

  public int getPaddingLeft() {
    return 0;
  }

  public void setPaddingLeft(int term) {
  }

  public int getPaddingRight() {
    return 0;
  }

  public void setPaddingRight(int term) {
  }

  public int getPaddingTop() {
    return 0;
  }

  public void setPaddingTop(int term) {
  }

  public int getContentHeight() {
    return 0;
  }

  public void setContentHeight(int height) {
  }

  public int getContentWidth() {
    return 0;
  }

  public void setContentWidth(int width) {
  }

  public int getBoxX() {
    return 0;
  }

  public void setBoxX(int x) {
  }

  public int getBoxY() {
    return 0;
  }

  public void setBoxY(int y) {
  }

  /**
   * Always true here, so the lazy applyStyles calls guarded by this test never run at this level.
   */
  public boolean isStyleApplied() {
    return true;
  }

  public void setStyleApplied(boolean b) {
  }

  public short getPosition() {
    return position;
  }

  /**
   * The element's own absolute or relative position wins; otherwise the nearest positioned
   * ancestor decides, and 0 means none.
   */
  protected int getPositionMode() {
    if (getPosition() != 1 && getPosition() != 2)
      return getAncestorPosition();
    return getPosition();
  }

  protected int getAncestorPosition() {
    StyledElement element = this;
    // Every ancestor is cast to StyledElement. The loop returns the first absolute (1) or relative
    // (2) position it finds and ends at a null parent.
    while ((element = (StyledElement) element.getParent()) != null) {
      if (element.getPosition() == 1 || element.getPosition() == 2)
        return element.getPosition();
    }
    return 0;
  }

  public void incrementDebugCounter() {
    getDocument().incrementDebugCounter();
  }

  /**
   * Only replaces the link. The element is not added to the new parent's children, because that
   * happens only in the constructor.
   */
  public void setParent(Style parentElement) {
    this.parent = parentElement;
  }

  public boolean isRtl() {
    return rtl;
  }
}
