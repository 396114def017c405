/*
 * Renders an SVG document into Java2D as a SAX handler, drawing each shape as soon as its start
 * tag arrives. Each start tag feeds the CSS engine's StyleContext to get a cascaded style, then
 * pushes translation, transform and graphics state that the matching end tag unwinds. The root svg
 * either makes a white BufferedImage sized from width, height and viewBox, or draws into a
 * supplied Graphics2D with an offset and viewBox scale. Markup inside defs and symbol, and
 * elements with an id, are serialized into symbolMap so a use element can replay them through this
 * same handler with a nested parser. In measure-only mode nothing is painted; shape extents,
 * shifted by the running integer translation, are collected into totalBounds, and a rect inside a
 * group with id "bounds" sets rectBounds.
 */
package org.wellarel.svg.parser;

import style.css.engine.dom.attr.EmptyAttributes;
import style.css.engine.dom.attr.SaxAttributes;
import style.css.engine.dom.attr.ElementAttributes;
import style.css.engine.cascade.StyleDeclaration;
import style.css.engine.cascade.StyleSheet;
import style.css.engine.cascade.CssParser;
import style.css.engine.cascade.StyleContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SvgRenderHandler extends DefaultHandler {
  /**
   * Offset applied as a translation before the viewBox scale, only when drawing into rootGraphics.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Fallback output size: used when the root svg has no width in the own-image case, and as the
   * fixed drawing size when rootGraphics is given.
   */
  private int defaultWidth;
  private int defaultHeight;
  /**
   * When null, the root svg creates its own image and graphics; otherwise drawing goes into this
   * caller-owned object, which is never disposed here.
   */
  private Graphics2D rootGraphics;
  /**
   * Extra factor applied to the viewBox scale and output size only when the root svg gives both
   * width and height; the constructor sets it to 1.
   */
  private float scale;

  /**
   * Created at the root svg only when rootGraphics is null and drawing is enabled.
   */
  BufferedImage image;
  /**
   * Active graphics, either the image's own graphics or rootGraphics; stays null in measure-only
   * mode, which is why drawing branches return before touching it.
   */
  Graphics2D g2;
  /**
   * Untransformed extents of the most recent shape, overwritten for each shape.
   */
  Bounds shapeBounds = new Bounds();
  /**
   * Box of a rect found inside a group whose id is "bounds", compared without regard to case.
   */
  Bounds rectBounds = null;
  boolean measureOnly = false;
  /**
   * While a display:none group is open, canDraw is false; hiddenDepth counts only nested g
   * elements so hiding ends at the hidden group's own end tag.
   */
  private boolean inGroupHidden = false;
  private int hiddenDepth = 0;
  /**
   * True while inside the "bounds" group; only rect elements are examined then.
   */
  private boolean inBounds;

  private boolean inPattern;
  private boolean inTitle;
  private boolean inDefs;
  /**
   * Graphics transforms saved by applyTransform before it concatenates an element transform,
   * restored by popTransform.
   */
  private Stack transformStack = new Stack();
  /**
   * One GraphicsState per g and per replayed use, giving children inherited stroke, fill, font and
   * dash settings.
   */
  private Stack stateStack = new Stack();
  /**
   * One Boolean per element that called applyTransform, telling the matching pop whether a
   * transform was actually pushed onto transformStack.
   */
  private Stack hasTransformStack = new Stack();
  /**
   * Saved translateX/translateY pairs: one pushed on every start tag and popped on every end tag,
   * so a translation lasts only for its element's subtree.
   */
  private Stack translateStack = new Stack();
  private boolean inStyle = false;
  /**
   * Character data collected across callbacks while inside a style element, parsed as a stylesheet
   * when the element ends.
   */
  private String styleText = "";
  /**
   * Text element being built from character data and tspan spans; its chunks are drawn when the
   * text element ends.
   */
  private TextElement currentText;
  /**
   * Both maps receive the same id-to-gradient entries; gradientMap is consulted for fill url
   * references, gradientsById for href inheritance between gradients.
   */
  HashMap gradientMap = new HashMap();
  HashMap gradientsById = new HashMap();
  /**
   * Gradient whose stop elements are being collected; null in measure-only mode.
   */
  Gradient currentGradient = null;
  private Vector styleSheets = new Vector();
  /**
   * Tracks the element tree so inline styles and stylesheets cascade into each element's computed
   * style.
   */
  private StyleContext svgContext = new StyleContext();
  private CssParser cssParser = new CssParser();
  /**
   * Output size in pixels computed at the root svg, at least 1 in each direction.
   */
  public float svgWidth;
  public float svgHeight;
  /**
   * Width and height from the viewBox, or -1 when absent or too short; they also serve as default
   * rect width and height.
   */
  private float viewBoxWidth;
  private float viewBoxHeight;
  TextRenderer textRenderer;
  private boolean flipTransform;
  /**
   * Integer sum of the translation parts of enclosing element transforms, used only to shift
   * measured bounds; scale and rotation are ignored.
   */
  private int translateX = 0;
  private int translateY = 0;
  /**
   * Starts inverted, minimum at positive infinity and maximum at negative infinity, so the first
   * recorded point sets all four edges.
   */
  Bounds totalBounds =
      new Bounds(
          Float.POSITIVE_INFINITY,
          Float.POSITIVE_INFINITY,
          Float.NEGATIVE_INFINITY,
          Float.NEGATIVE_INFINITY);

  /**
   * Maps an id to serialized markup for later replay by use.
   */
  HashMap symbolMap = new HashMap();
  /**
   * Buffer receiving serialized tags and text while inside defs; swapped for a new buffer when a g
   * inside defs or a symbol with an id starts.
   */
  StringBuffer symbolBuffer = new StringBuffer();
  /**
   * Nesting depth of svg elements; only the outermost one sets up the canvas and only its end
   * disposes owned graphics.
   */
  int svgDepth = 0;
  /**
   * True while a use element's stored markup is being replayed, which stops re-recording symbols
   * and blocks nested use.
   */
  boolean inUse;

  public SvgRenderHandler(
      int offsetX,
      int offsetY,
      int defaultWidth,
      int defaultHeight,
      Graphics2D rootGraphics,
      TextRenderer textRenderer) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.defaultWidth = defaultWidth;
    this.defaultHeight = defaultHeight;
    this.rootGraphics = rootGraphics;
    this.scale = 1.0F;
    this.textRenderer = textRenderer;
  }

  /**
   * Must be set before parsing, since the root svg decides then whether to create an image and
   * graphics at all.
   */
  public void setMeasureOnly(boolean measureOnly) {
    this.measureOnly = measureOnly;
  }

  @Override
  public void startDocument() throws SAXException {}

  @Override
  public void endDocument() throws SAXException {}

  /**
   * Prepares g2 for filling and returns whether the caller should fill. display:none returns
   * false; measure mode returns true without touching g2. A url(#id) fill drops the five-character
   * prefix and the closing parenthesis, so "url(#g1)" looks up "g1"; an unknown id returns false.
   * A resolved color with alpha 0 returns false. With no color, an explicit fill or stroke
   * property returns false, and neither property means black. The x, y, w, h box is passed to the
   * gradient painter only.
   */
  private boolean applyFill(
      ElementStyle style, GraphicsState parent, HashMap gradients, float x, float y, float w, float h) {
    String s;
    if ("none".equals(style.getProperty("display"))) {
      return false;
    }
    if (measureOnly) {
      return true;
    }
    s = style.getProperty("fill");
    if (s != null && s.startsWith("url(#")) {
      Gradient g =
          (Gradient) gradients.get(s.substring("url(#".length(), s.length() - 1));
      if (g != null) {
        // Errors while painting a gradient are printed and the method still returns true, so the
        // fill uses whatever paint g2 already has.
        try {
          if (!org.wellarel.svg.parser.paintutil.PaintSupport.isDisabled()) {
            org.wellarel.svg.parser.paintutil.GradientPainter.applyPaint(g, x, y, w, h, g2);
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      } else {
        return false;
      }

    } else {
      g2.setPaint(null);
      Color fill = style.getColor("fill", currentState());
      if (fill != null) {
        if (fill.getAlpha() == 0) {
          return false;
        } else {
          g2.setColor(fill);
        }
      } else {
        if (style.getProperty("fill") != null || style.getProperty("stroke") != null) {
          return false;

        } else {
          g2.setColor(Color.BLACK);
        }
      }
    }
    return true;
  }

  /**
   * Builds the inherited drawing state pushed for a g or use. Stroke color, stroke width, cap,
   * join, font settings and dash list fall back to the parent's values when the element sets none.
   * A width above zero without a color gets black, and a color without a width gets width 2. Fill,
   * by contrast, is never inherited here: it is either a gradient looked up by id or a color
   * resolved against currentState(), which in both callers is still the parent because the new
   * state is pushed afterwards.
   */
  private GraphicsState buildGraphicsState(
      ElementStyle style, GraphicsState parent, HashMap gradients) {
    GraphicsState ret;
    Float lineWidth;
    Color stroke;
    String s;
    float fontHeight = 0;
    int strokeLineCap = 0;
    int strokeLineJoin = 0;

    ret = null;
    stroke = style.getColor("stroke", parent);
    if (stroke == null && parent != null) {
      stroke = parent.strokeColor;
    }
    lineWidth = style.getFloatProperty("stroke-width");
    if (lineWidth == null && parent != null) {
      lineWidth = parent.strokeWidth;
    }
    if (stroke == null && lineWidth != null && lineWidth > 0) {
      stroke = Color.BLACK;
    }
    if (lineWidth != null) {
      fontHeight = lineWidth;
    } else if (stroke != null) {
      fontHeight = 2;
    }

    // An unset cap copies the parent's; an unrecognized value, or no parent, leaves 0, which
    // equals BasicStroke.CAP_BUTT. The join below works the same way, where 0 equals JOIN_MITER.
    s = style.getProperty("stroke-linecap");
    if (s == null && parent != null) {
      strokeLineCap = parent.lineCap;
    } else if ("round".equals(s)) {
      strokeLineCap = BasicStroke.CAP_ROUND;
    } else if ("square".equals(s)) {
      strokeLineCap = BasicStroke.CAP_SQUARE;
    } else if ("butt".equals(s)) {
      strokeLineCap = BasicStroke.CAP_BUTT;
    }
    s = style.getProperty("stroke-linejoin");
    if (s == null && parent != null) {
      strokeLineJoin = parent.lineJoin;
    } else if ("miter".equals(s)) {
      strokeLineJoin = BasicStroke.JOIN_MITER;
    } else if ("round".equals(s)) {
      strokeLineJoin = BasicStroke.JOIN_ROUND;
    } else if ("bevel".equals(s)) {
      strokeLineJoin = BasicStroke.JOIN_BEVEL;
    }
    ret = new GraphicsState();
    ret.fontFamily = style.getProperty("font-family");
    if (ret.fontFamily == null && parent != null) {
      ret.fontFamily = parent.fontFamily;
    }
    ret.fontSize = style.getLengthProperty("font-size", null);
     if (ret.fontSize == null && parent != null) {
      ret.fontSize = parent.fontSize;
    }
     ret.fontWeight = style.getProperty("font-weight");
     if (ret.fontWeight == null && parent != null) {
       ret.fontWeight = parent.fontWeight;
     }
     ret.fontStyle = style.getProperty("font-style");
     if (ret.fontStyle == null && parent != null) {
       ret.fontStyle = parent.fontStyle;
     }
     ret.textAnchor = style.getProperty("text-anchor");
     if (ret.textAnchor == null && parent != null) {
       ret.textAnchor = parent.textAnchor;
     }

    // The width stays null only when the element, its parent and the stroke color all give
    // nothing, so children can tell an unset width apart.
    if (lineWidth != null || fontHeight > 0) {
      ret.strokeWidth = new Float(fontHeight);
    }

    ret.lineCap = strokeLineCap;
    ret.lineJoin = strokeLineJoin;
    ret.strokeColor = stroke;

    s = style.getProperty("fill");
    if (s != null && s.startsWith("url(#")) {
      ret.fillGradient =
          (Gradient) gradients.get(s.substring("url(#".length(), s.length() - 1));
    } else {
      ret.fillColor = style.getColor("fill", currentState());
    }
    // Each opacity resolves in order: the element's own fill- or stroke-opacity, then the
    // parent's, then the element's own opacity property.
    Float style_opacity = style.getFloatProperty("opacity");
    
    ret.fillOpacity = style.getFloatProperty("fill-opacity");
    if (ret.fillOpacity == null && parent != null) {
      ret.fillOpacity = parent.fillOpacity;
    }
    if (ret.fillOpacity == null) {
      ret.fillOpacity = style_opacity;
    }

    ret.strokeOpacity = style.getFloatProperty("stroke-opacity");
    if (ret.strokeOpacity == null && parent != null) {
      ret.strokeOpacity = parent.strokeOpacity;
    }
    if (ret.strokeOpacity == null) {
      ret.strokeOpacity = style_opacity;
    }

    // An empty or missing dash list inherits the parent's list.
    NumberList dashArray = style.getNumberList("stroke-dasharray");
    if (dashArray != null && dashArray.values.size() > 0) {
      ret.dashArray = dashArray;
    } else if (parent != null) {
      ret.dashArray = parent.dashArray;
    }

    return ret;
  }

  /**
   * Returns half the stroke width, used to inset a rect's fill. It gives 0 in measure mode, for
   * display:none, when no stroke opacity is found (own, then parent's, then own opacity), or when
   * neither the element nor its parent sets a width. Example: stroke-width 4 gives 2.
   */
  private float strokeHalfWidth(ElementStyle style, GraphicsState parent) {
    if (measureOnly) {
      return 0;
    }
    if ("none".equals(style.getProperty("display"))) {
      return 0;
    }
    
    Float strokeOpacity = style.getFloatProperty("stroke-opacity");
    if(strokeOpacity == null) {
      if(parent != null && parent.strokeOpacity != null) {
        strokeOpacity = parent.strokeOpacity;
      } else {
        strokeOpacity = style.getFloatProperty("opacity");
      }
    }    
    if(strokeOpacity == null) return 0;
    
    Color stroke = style.getColor("stroke", currentState());
    if(stroke == null && parent != null) {
      stroke = parent.strokeColor;
    }
    
    Float lineWidth = style.getFloatProperty("stroke-width");
    if (lineWidth == null && parent != null) {
      lineWidth = parent.strokeWidth;
    }
  
    if(lineWidth == null) return 0;
    else return lineWidth/2f;
  }
  
  /**
   * Sets g2's color and stroke from the element's style with parent fallbacks and returns the
   * stroke, or null when nothing should be stroked. Because setColor changes the paint, callers
   * save g2's paint before calling and restore it after drawing.
   */
  private BasicStroke applyStroke(
      ElementStyle style, GraphicsState parent) {

    if (measureOnly) {
      return null;
    }

    if ("none".equals(style.getProperty("display"))) {
      return null;
    }

    Color stroke = style.getColor("stroke", currentState());
    if (stroke == null && parent != null) {
      stroke = parent.strokeColor;
    }
    Float lineWidth = style.getFloatProperty("stroke-width");
    if (lineWidth == null && parent != null) {
      lineWidth = parent.strokeWidth;
    }
    float fontHeight = 0;
    int strokeLineCap = 0;
    int strokeLineJoin = 0;

    // A width above zero with no color strokes in black; a color with no width strokes at 2. Both
    // unset, or a width of 0 or less with no color, returns null.
    if (stroke == null && lineWidth != null && lineWidth > 0) {
      stroke = Color.BLACK;
    }
    if (lineWidth != null) {
      fontHeight = lineWidth;
    } else if (stroke != null) {
      fontHeight = 2;
    }
    if (stroke == null && !(fontHeight > 0)) {
      return null;
    } else if (stroke == null) {
      stroke = Color.BLACK;
    }
    String s = style.getProperty("stroke-linecap");
    if (s == null && parent != null) {
      strokeLineCap = parent.lineCap;
    } else if ("round".equals(s)) {
      strokeLineCap = BasicStroke.CAP_ROUND;
    } else if ("square".equals(s)) {
      strokeLineCap = BasicStroke.CAP_SQUARE;
    } else if ("butt".equals(s)) {
      strokeLineCap = BasicStroke.CAP_BUTT;
    }
    s = style.getProperty("stroke-linejoin");
    if (s == null && parent != null) {
      strokeLineJoin = parent.lineJoin;
    } else if ("miter".equals(s)) {
      strokeLineJoin = BasicStroke.JOIN_MITER;
    } else if ("round".equals(s)) {
      strokeLineJoin = BasicStroke.JOIN_ROUND;
    } else if ("bevel".equals(s)) {
      strokeLineJoin = BasicStroke.JOIN_BEVEL;
    }
    // An own dash list wins; otherwise the parent's list is inherited unless the element's
    // property is "none" (any case), which cancels inherited dashes.
    NumberList dashArray = style.getNumberList("stroke-dasharray");
    if (dashArray == null || dashArray.values.size() == 0) {
      if (parent != null
          && !"none".equalsIgnoreCase(style.getProperty("stroke-dasharray"))) {
        dashArray = parent.dashArray;
      }
    }
    BasicStroke bs = null;
    if (dashArray == null || dashArray.values.size() == 0) {
      bs = new BasicStroke(fontHeight, strokeLineCap, strokeLineJoin);
    } else {
      // Dashes use miter limit 1 and phase 0; for example "5 3" gives on 5, off 3, repeating.
      int max = dashArray.values.size();
      float[] dashes = new float[max];
      for (int i = 0; i < max; i++) {
        dashes[i] = dashArray.floatAt(i);
      }
      bs =
          new BasicStroke(
              fontHeight,
              strokeLineCap,
              strokeLineJoin,
              1.0F,
              dashes,
              0.0F);
    }
    if (stroke != null) {
      g2.setColor(stroke);
    }
    g2.setStroke(bs);
    return bs;
  }

  /**
   * Creates a gradient from a linearGradient or radialGradient start tag; returns null in measure
   * mode, which is why the end-tag handlers return early then. Coordinates default to 0 and the
   * radial focus to 0.5. Each percent flag checks whether the raw attribute text ends with "%":
   * appending a missing attribute to a StringBuffer yields "null", so an absent attribute counts
   * as not a percentage, while absent fx and fy count as percentages through their "50%" default.
   */
  private Gradient buildGradient(
      boolean linear, ElementStyle style) {
    if (measureOnly) {
      return null;
    }
    Gradient ret = new Gradient();
    ret.id = style.getAttribute("id");
    ret.linear = linear;
    if (linear) {
      ret.x1 = style.getFloatOrDefault("x1", new Float(0));
      ret.x2 = style.getFloatOrDefault("x2", new Float(0));
      ret.y1 = style.getFloatOrDefault("y1", new Float(0));
      ret.y2 = style.getFloatOrDefault("y2", new Float(0));

      ret.x1Percent =
          new StringBuffer()
              .append(style.getAttribute("x1"))
              .toString()
              .endsWith("%");
      ret.x2Percent =
          new StringBuffer()
              .append(style.getAttribute("x2"))
              .toString()
              .endsWith("%");

      ret.y1Percent =
          new StringBuffer()
              .append(style.getAttribute("y1"))
              .toString()
              .endsWith("%");
      ret.y2Percent =
          new StringBuffer()
              .append(style.getAttribute("y2"))
              .toString()
              .endsWith("%");
    } else {
      ret.cx = style.getFloatOrDefault("cx", new Float(0));
      ret.cy = style.getFloatOrDefault("cy", new Float(0));
      ret.fx =
          style.getFloatOrDefault("fx", new Float(0.5F));
      ret.fy =
          style.getFloatOrDefault("fy", new Float(0.5F));
      ret.r = style.getFloatOrDefault("r", new Float(0));

      ret.cxPercent =
          new StringBuffer()
              .append(style.getAttribute("cx"))
              .toString()
              .endsWith("%");
      ret.cyPercent =
          new StringBuffer()
              .append(style.getAttribute("cy"))
              .toString()
              .endsWith("%");
      ret.fxPercent =
          new StringBuffer()
              .append(style.getAttributeOrDefault("fx", "50%"))
              .toString()
              .endsWith("%");
      ret.fyPercent =
          new StringBuffer()
              .append(style.getAttributeOrDefault("fy", "50%"))
              .toString()
              .endsWith("%");
      ret.rPercent =
          new StringBuffer()
              .append(style.getAttribute("r"))
              .toString()
              .endsWith("%");
    }
    String transform = style.getAttribute("gradientTransform");
    if (transform != null) {
      ret.transform =
          TransformParser.parse(transform);
    }
    // A leading "#" is stripped so href matches the id keys of gradientsById.
    String href = style.getAttribute("href");
    if (href != null) {
      if (href.startsWith("#")) {
        href = href.substring(1);
      }
      ret.href = href;
    }
    return ret;
  }

  /**
   * Widens totalBounds to include the point after adding the running integer translation.
   */
  private void expandTotalBounds(float x, float y) {
    if (x + translateX < totalBounds.minX) {
      totalBounds.minX = x + translateX;
    }
    if (x + translateX > totalBounds.maxX) {
      totalBounds.maxX = x + translateX;
    }
    if (y + translateY < totalBounds.minY) {
      totalBounds.minY = y + translateY;
    }
    if (y + translateY > totalBounds.maxY) {
      totalBounds.maxY = y + translateY;
    }
  }

  /**
   * Replaces shapeBounds with the given box and feeds its two corners to totalBounds. Example: box
   * (10, 20, 30, 40) with translation (5, 0) adds points (15, 20) and (45, 60).
   */
  private void updateShapeBounds(Rectangle2D bounds) {
    this.shapeBounds.minX = (float) bounds.getX();
    this.shapeBounds.maxX = (float) (bounds.getX() + bounds.getWidth());
    this.shapeBounds.minY = (float) bounds.getY();
    this.shapeBounds.maxY = (float) (bounds.getY() + bounds.getHeight());
    expandTotalBounds(this.shapeBounds.minX, this.shapeBounds.minY);
    expandTotalBounds(this.shapeBounds.maxX, this.shapeBounds.maxY);
  }

  /**
   * Parses the element's transform attribute and adds its translation components, truncated to
   * int, to translateX/translateY even in measure mode; translate(10.7, -3.2) adds 10 and -3. Only
   * when drawing does it save g2's transform and concatenate the parsed one, returning TRUE;
   * callers push the result onto hasTransformStack so the matching pop restores only what was
   * pushed.
   */
  private Boolean applyTransform(ElementStyle style) {
    String s;
    s = style.getAttribute("transform");
    if (s == null) {
      return Boolean.FALSE;
    }
    final AffineTransform xform =
        TransformParser.parse(s);

    if (xform.getTranslateX() != 0) {
      this.translateX += (int) xform.getTranslateX();
    }
    if (xform.getTranslateY() != 0) {
      this.translateY += (int) xform.getTranslateY();
    }
    
    if(measureOnly) return Boolean.FALSE;
    
    transformStack.push(g2.getTransform());
    g2.transform(xform);
    return Boolean.TRUE;
  }

  /**
   * Restores the graphics transform saved by applyTransform; measure mode never saved one, so it
   * returns at once.
   */
  private void popTransform() {
    if (measureOnly) {
      return;
    }
    final AffineTransform xform = (AffineTransform) transformStack.pop();
    if (flipTransform) {
      g2.transform(null);
    } else {
      g2.setTransform(xform);
    }
  }

  @Override
  public void startElement(
      String namespaceURI,
      String localName,
      String qName,
      Attributes attrs)
      throws SAXException {
    // A parser that is not namespace-aware reports an empty local name, so the qualified name is
    // used instead.
    if (localName == null || localName.length() == 0) {
      localName = qName;
    }
    // Pushed before any early return so the unconditional pop in endElement always has a match.
    translateStack.push(new int[] {translateX, translateY});

    ElementAttributes a = null;
    if (attrs == null) {
      a = new EmptyAttributes();
    } else {
      a = new SaxAttributes(attrs);
    }

    // The element must be registered with the style context before inline styles are added and
    // before its computed style is read.
    svgContext.startElement(svgNamespace(), localName, a);

    String classes = attrs.getValue("style");
    if (classes != null) {
      StyleDeclaration decl = this.cssParser.parseStyleDeclaration(classes);
      svgContext.addInlineStyle(decl);
    }

    // The cascaded result becomes the declaration that ElementStyle consults for properties.
    StyleDeclaration state =
    	      this.svgContext.getCurrentElement().getComputedStyle().toDeclaration();  

    // Drawing is off inside hidden groups, patterns, title/desc/metadata and defs or symbols; the
    // flags are read as they stand before this element changes them.
    boolean canDraw = !(inGroupHidden | inPattern | inTitle | inDefs);

    // Ids are recorded only outside use replay. A g with an id inside defs, and any symbol with an
    // id, gets a fresh buffer that collects its subtree; a symbol's buffer opens with a g tag. Any
    // other element with an id stores only its own open and close tags with its attributes,
    // without its children.
    String id = attrs.getValue("id");
    if (id != null) {
      if (!inUse) {
        if (localName.equals("g")) {
          if (inDefs) {
            symbolBuffer = new StringBuffer();
            symbolMap.put(id, symbolBuffer);
          }
        } else if (localName.equals("symbol")) {
          symbolBuffer = new StringBuffer();
          symbolMap.put(id, symbolBuffer);
          symbolBuffer.append("<g>\n"); // a symbol is replayed as a group
        } else {
          StringBuffer sb = new StringBuffer();
          appendTag(sb, true, localName, attrs);
          appendTag(sb, false, localName, null);
          symbolMap.put(id, sb);
        }
      }
    }
    // Inside defs each start tag is also serialized into the current buffer, after any new buffer
    // above, so a group's own tag lands in its buffer.
    if (!inUse) {
      if (inDefs) {
        appendTag(symbolBuffer, true, localName, attrs);
      }
    }
    ElementStyle style =
        new ElementStyle(attrs, state);

    // Within the bounds group only rect is handled, and every other element skips all branches
    // below. Missing x and y are 0, width and height default to 0; x 5, y 10, width 100, height 50
    // give bounds (5, 10, 105, 60).
    if (inBounds) {
      if (localName.equals("rect")) {
        Float x = style.getFloat("x");
        if (x == null) {
          x = new Float(0);
        }
        Float y = style.getFloat("y");
        if (y == null) {
          y = new Float(0);
        }

        Float width = style.getFloatOrDefault("width", new Float(0));
        Float height = style.getFloatOrDefault("height", new Float(0));

        rectBounds =
            new Bounds(
                x.floatValue(),
                y.floatValue(),
                x.floatValue() + width.floatValue(),
                y.floatValue() + height.floatValue());
      }
    } else if (localName.equals("svg")) {
      svgDepth++;
      // Nested svg elements leave the canvas as the outer svg set it.
      if (svgDepth > 1) {
        return;
      }
      // inside root svg
      if (rootGraphics == null) {
        boolean widthHeight = true;
        String widthStr = style.getAttribute("width");
        String heightStr = style.getAttribute("height");

        viewBoxWidth = -1;
        viewBoxHeight = -1;
        float aspectRatio = 0;
        NumberList viewBox = style.getNumberList("viewBox");
        // The third and fourth viewBox numbers are its width and height; a list that is too short
        // throws and both fall back to -1.
        if (viewBox != null) {
          try {
            viewBoxWidth = viewBox.numbers[2];
            viewBoxHeight = viewBox.numbers[3];
            if (viewBoxHeight > 0) {
              aspectRatio = viewBoxWidth / viewBoxHeight;
            }

          } catch (Exception e) {
            viewBoxWidth = -1;
            viewBoxHeight = -1;
          }
        }

        svgWidth = 0;
        svgHeight = 0;
        // widthHeight ends false when either width or height is absent, which disables the extra
        // scale factor below.
        if (widthStr != null) {
          svgWidth = style.getLength("width", new Float(defaultWidth));
        } else {
          svgWidth = defaultWidth;
          widthHeight = false;
        }
        // An explicit zero height is re-read with a default from defaultWidth over the aspect
        // ratio, or copies the width when there is no ratio; a missing height is width over ratio.
        // Example: width 200 with viewBox 0 0 100 50 gives ratio 2 and height 100.
        if (heightStr != null) {
          Float svgHeightF = style.getLength("height", new Float(0));
          if (svgHeightF.floatValue() == 0) {
            if (aspectRatio > 0) {
              svgHeight =
                  style.getLength(
                      "height",
                      new Float(defaultWidth / aspectRatio));
            } else {
              svgHeight = svgWidth;
            }
          } else {
            svgHeight = svgHeightF;
          }
        } else {
          if (aspectRatio > 0) {
            svgHeight = svgWidth / aspectRatio;
          } else {
            svgHeight = svgWidth;
          }
          widthHeight = false;
        }

        AffineTransform xForm = null;
        // The uniform scale comes from width alone: 200 pixels over a viewBox width of 100 gives 2
        // for both axes.
        if (svgWidth > 0 && viewBoxWidth > 0) {
          float scale = svgWidth / viewBoxWidth;
          if (widthHeight) {
            scale = scale * this.scale;
          }

          xForm = new AffineTransform();
          xForm.setToScale(scale, scale);
        }
        if (widthHeight && this.scale != 1.0) {

          svgHeight = svgHeight * this.scale;
          svgWidth = svgWidth * this.scale;
        }
        // BufferedImage rejects zero dimensions, so each is raised to at least 1.
        if (svgWidth == 0) {
          svgWidth = 1;
        }
        if (svgHeight == 0) {
          svgHeight = 1;
        }
        // The owned image starts white with a default 16-point font, antialiasing and the viewBox
        // scale.
        if(!measureOnly) {
          image = new BufferedImage((int) svgWidth, (int) svgHeight, BufferedImage.TYPE_INT_RGB);
          g2 = image.createGraphics();
          g2.setColor(Color.WHITE);
          g2.fillRect(0, 0, (int) svgWidth, (int) svgHeight);
          g2.setFont(new Font("Times New Roman", Font.PLAIN, 16));
          g2.setRenderingHint(
             RenderingHints.KEY_ANTIALIASING,
             RenderingHints.VALUE_ANTIALIAS_ON);
          if (xForm != null) {
             g2.setTransform(xForm);
          }
        }

      } else {
        // inherit root graphics
        viewBoxWidth = -1;
        viewBoxHeight = -1;
        float aspectRatio = 0;
        NumberList viewBox = style.getNumberList("viewBox");
        if (viewBox != null) {
          try {
            viewBoxWidth = viewBox.numbers[2];
            viewBoxHeight = viewBox.numbers[3];
            if (viewBoxHeight > 0) {
              aspectRatio =
                  viewBoxWidth / viewBoxHeight;
            }

          } catch (Exception e) {
            viewBoxWidth = -1;
            viewBoxHeight = -1;
          }
        }

        svgWidth = 0;
        svgHeight = 0;
        svgWidth = defaultWidth;
        svgHeight = defaultHeight;

        AffineTransform xForm = null;
        if (offsetX != 0 || offsetY != 0) {
          xForm = new AffineTransform();
          xForm.setToTranslation(offsetX, offsetY);
        }

        if (svgWidth > 0 && viewBoxWidth > 0) {
          AffineTransform xwform = new AffineTransform();
          float scale = svgWidth / viewBoxWidth;
          xwform.setToScale(scale, scale);
          if (xForm != null) {
            xForm.concatenate(xwform);
          } else {
            xForm = xwform;
          }
        }

        if (svgWidth == 0) {
          svgWidth = 1;
        }
        if (svgHeight == 0) {
          svgHeight = 1;
        }
        if(!measureOnly) {
          g2 = rootGraphics;
          textRenderer.applyFont(g2, "Times New Roman", Float.valueOf("16"), null, null, "", measureOnly);
          g2.setRenderingHint(
              RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);
          // setTransform replaces whatever transform the caller's graphics had, with identity when
          // there is neither offset nor viewBox scale.
          if (xForm != null) {
            g2.setTransform(xForm);
          } else {
            g2.setTransform(new AffineTransform());
          }
        }
      }

    } else if (canDraw && localName.equals("tspan")) {
      // A tspan opens a span with its own style inside the current text element.
      if (currentText != null) {
        currentText.startSpan(new TextStyle(style, currentState()));
      }

    } else if (canDraw && localName.equals("text")) {

      // The transform pushed here is popped when the text element ends and its chunks are drawn.
      hasTransformStack.push(applyTransform(style));

      currentText = new TextElement(new TextStyle(style, currentState()));

    } else if (localName.equals("use")) {
      // The reference comes from xlink:href, else href; only in-document fragment references are
      // replayed, and use inside defs or during another replay is ignored.
      String xlinkId = attrs.getValue("xlink:href");
      if (xlinkId == null) {
        xlinkId = attrs.getValue("href");
      }
      xlinkId = xlinkId.trim();
      if (!xlinkId.startsWith("#")) {
        // cannot deal with links outside the document
        return;
      }
      if (inUse || inDefs) {
        // can't use use in a def
        return;
      }
      // Replay pushes the use element's transform and state, translates by its integer x and y,
      // then parses the stored markup with this handler as the content handler, so replayed
      // elements run through the same start and end methods while inUse blocks re-recording and
      // nested use. Parse errors are printed and skipped, and the translation, state and transform
      // are undone afterwards.
      if (!measureOnly) {
        inUse = true;
        String symbolId = xlinkId.substring(1);
        StringBuffer sb = (StringBuffer) symbolMap.get(symbolId);
        if (sb != null) {

          hasTransformStack.push(applyTransform(style));
          GraphicsState parent = currentState();
          GraphicsState gs = buildGraphicsState(style, parent, gradientMap);
          stateStack.push(gs);
          
          Float x = style.getFloat("x");
          if (x == null) {
            x = new Float(0);
          }
          Float y = style.getFloat("y");
          if (y == null) {
            y = new Float(0);
          }
          g2.translate(x.intValue(), y.intValue());
          
          try {
            StringReader sr = new StringReader(sb.toString());
            // Validation and external DTD loading are switched off for the nested parse; if the
            // parser rejects either feature, the exception is caught below and the replay is
            // skipped.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature(
                "http://xml.org/sax/features/validation",
                false);
            spf.setFeature(
                "http://apache.org/xml/features/"
                    + "nonvalidating/load-external-dtd",
                false);
            // disable DTD loading

            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(this);
            xmlReader.parse(new InputSource(sr));
          } catch (Exception e) {
            e.printStackTrace();
          }
          g2.translate(-x.intValue(), -y.intValue());
          stateStack.pop();
          if ((Boolean) hasTransformStack.pop()) {
        	popTransform();
          }
        }
      }
      inUse = false;

    } else if (localName.equals("symbol")) {
      // The symbol's contents are recorded like defs and not drawn in place.
      inDefs = true;
    } else if (localName.equals("defs")) {
      inDefs = true;

    } else if (localName.equals("linearGradient")) {
      currentGradient = buildGradient(true, style);

    } else if (localName.equals("radialGradient")) {
      currentGradient = buildGradient(false, style);

    } else if (localName.equals("stop")) {
      // Each stop adds its color, black when unresolved, and adds its offset only when one is
      // given.
      if (currentGradient != null && style != null) {
        Float offset = style.getFloatProperty("offset");
        Color stopColor = style.getColor("stop-color", currentState());
        if (stopColor == null) {
          stopColor = Color.BLACK;
        }
        if (offset != null) {
          currentGradient.offsets.add(offset);
        }
        currentGradient.colors.add(stopColor);
      }
    } else if (localName.equals("g")) {
      // The "bounds" id matches in any case. Inside a hidden group each nested g adds one level; a
      // display:none group starts hiding at depth 1. Example: hidden g containing one g goes 1, 2,
      // 1, then 0 at the hidden group's end.
      if ("bounds".equalsIgnoreCase(id)) {
        inBounds = true;
      }
      if (inGroupHidden) {
        hiddenDepth++;
      }
      if ("none".equals(style.getProperty("display")) && !inGroupHidden) {
        inGroupHidden = true;
        hiddenDepth = 1;
      }

      // The group's transform and state are popped in the g branch of endElement.
      hasTransformStack.push(applyTransform(style));

      GraphicsState parent = currentState();
      GraphicsState gs = buildGraphicsState(style, parent, gradientMap);
      stateStack.push(gs);

    } else if (canDraw && localName.equals("rect")) {
      // Missing x and y are 0; missing width and height fall back to the viewBox size, -1 without
      // a viewBox.
      Float x = style.getFloat("x");
      if (x == null) {
        x = new Float(0);
      }
      Float y = style.getFloat("y");
      if (y == null) {
        y = new Float(0);
      }
      Float width = style.getLength("width", new Float(viewBoxWidth));
      Float height = style.getLength("height", new Float(viewBoxHeight));
      Float rx = style.getFloat("rx");
      Float ry = style.getFloat("ry");

      hasTransformStack.push(applyTransform(style));

      // The fill shape is moved in by half the stroke width and shrunk by 1.8 times it, keeping
      // fill inside the stroke. Example: x 0, width 100, stroke 4: half is 2, fill x 2, width
      // 96.4. Corner radii are doubled because RoundRectangle2D takes arc diameters: rx 5 gives
      // 10.
      float strokeHalfWidth = strokeHalfWidth(style, currentState());
      
      RectangularShape rect;
      if (rx != null && ry != null) {
        rect =
            new RoundRectangle2D.Float(
                x.floatValue() + strokeHalfWidth,
                y.floatValue() + strokeHalfWidth,
                width.floatValue() - 1.8f * strokeHalfWidth,
                height.floatValue() - 1.8f * strokeHalfWidth,
                rx.floatValue() * 2 - 1.8f * strokeHalfWidth,
                ry.floatValue() * 2 - 1.8f * strokeHalfWidth);
      } else {
        rect =
            new Rectangle2D.Float(
                x.floatValue() + strokeHalfWidth,
                y.floatValue() + strokeHalfWidth,
                width.floatValue() - 1.8f * strokeHalfWidth,
                height.floatValue() - 1.8f * strokeHalfWidth); 
      }
      // Bounds come from the inset fill shape, before the element transform, while the gradient
      // box passed below is the full rect.
      updateShapeBounds(rect.getBounds2D());
      if (x != null
          && y != null
          && width != null
          && height != null) {
        if (applyFill(
            style,
            currentState(),
            gradientMap,
            x.floatValue(),
            y.floatValue(),
            width.floatValue(),
            height.floatValue())) {
          if (!measureOnly) g2.fill(rect);
        }
      }

      if (measureOnly) return;
      // The stroke uses the full-size rect, so the stroke centers on the declared outline.
      if (rx != null && ry != null) {
        rect =
            new RoundRectangle2D.Float(
                x.floatValue(),
                y.floatValue(),
                width.floatValue(),
                height.floatValue(),
                rx.floatValue() * 2,
                ry.floatValue() * 2);
      } else {
        rect =
            new Rectangle2D.Float(
                x.floatValue(),
                y.floatValue(),
                width.floatValue(),
                height.floatValue());
      }
      Paint oldPaint = g2.getPaint();
      BasicStroke bs = applyStroke(style, currentState());
      if (bs != null) {
        g2.draw(rect);
      }
      g2.setPaint(oldPaint);

      if ((Boolean) hasTransformStack.pop()) {
        popTransform();
      }
    } else if (canDraw && localName.equals("line")) {
      // A line needs all four coordinates, has no fill, and gets its transform only around the
      // draw, after its bounds were recorded.
      Float x1 = style.getFloat("x1");
      Float x2 = style.getFloat("x2");
      Float y1 = style.getFloat("y1");
      Float y2 = style.getFloat("y2");
      Line2D line;
      Paint oldPaint = g2 == null ? null : g2.getPaint();

      if (x1 != null && x2 != null && y1 != null && y2 != null) {
        line =
            new Line2D.Float(
                x1.floatValue(),
                y1.floatValue(),
                x2.floatValue(),
                y2.floatValue());
        updateShapeBounds(line.getBounds2D());
        if (measureOnly) {
          return;
        }

        BasicStroke bs = applyStroke(style, currentState());
        if (bs != null) {
          hasTransformStack.push(applyTransform(style));
          g2.draw(line);
          if ((Boolean) hasTransformStack.pop()) {
            popTransform();
          }
        }
      }
      if (measureOnly) {
        return;
      }
      g2.setPaint(oldPaint);
      
    } else if (canDraw && localName.equals("circle")) {
      // The circle's box is (cx - r, cy - r, 2r, 2r); cx 50, cy 50, r 10 gives (40, 40, 20, 20),
      // also used as the gradient box.
      Float cx = style.getFloat("cx");
      Float cy = style.getFloat("cy");
      Float r = style.getFloat("r");

      if (cx != null && cy != null && r != null) {

        hasTransformStack.push(applyTransform(style));

        Ellipse2D.Float circle =
            new Ellipse2D.Float(
                cx.floatValue() - r.floatValue(),
                cy.floatValue() - r.floatValue(),
                r.floatValue() * 2,
                r.floatValue() * 2);
        updateShapeBounds(circle.getBounds2D());

        if (applyFill(
            style,
            currentState(),
            gradientMap,
            cx.floatValue() - r.floatValue(),
            cy.floatValue() - r.floatValue(),
            r.floatValue() * 2,
            r.floatValue() * 2)) {
          if (measureOnly) {
            return;
          }

          g2.fill(circle);
        }

        if (measureOnly) {
          return;
        }

        Paint oldPaint = g2.getPaint();
        BasicStroke bs = applyStroke(style, currentState());
        if (bs != null) {
          g2.draw(circle);
        }
        g2.setPaint(oldPaint);

        if ((Boolean) hasTransformStack.pop()) {
          popTransform();
        }
      }

    } else if (canDraw && localName.equals("ellipse")) {
      Float cx = style.getFloat("cx");
      Float cy = style.getFloat("cy");
      Float rx = style.getFloat("rx");
      Float ry = style.getFloat("ry");

      if (cx != null && cy != null && rx != null && ry != null) {

        hasTransformStack.push(applyTransform(style));

        // shapeBounds is set from the radii first and the ellipse is built from it, then
        // updateShapeBounds records the same box into totalBounds.
        shapeBounds.set(
                cx.floatValue() - rx.floatValue(),
                cy.floatValue() - ry.floatValue(),
                cx.floatValue() + rx.floatValue(),
                cy.floatValue() + ry.floatValue());

        Ellipse2D.Float ellipse =
            new Ellipse2D.Float(
                this.shapeBounds.minX,
                this.shapeBounds.minY,
                this.shapeBounds.maxX
                    - this.shapeBounds.minX,
                this.shapeBounds.maxY
                    - this.shapeBounds.minY);
        updateShapeBounds(ellipse.getBounds2D());

        if (applyFill(
            style,
            currentState(),
            gradientMap,
            cx.floatValue() - rx.floatValue(),
            cy.floatValue() - ry.floatValue(),
            rx.floatValue() * 2,
            ry.floatValue() * 2)) {
          if (measureOnly) {
            return;
          }

          g2.fill(ellipse);
        }

        if (measureOnly) {
          return;
        }

        Paint oldPaint = g2.getPaint();
        BasicStroke bs = applyStroke(style, currentState());
        if (bs != null) {
          g2.draw(ellipse);
        }
        g2.setPaint(oldPaint);

        if ((Boolean) hasTransformStack.pop()) {
          popTransform();
        }
      }

    } else if (canDraw
        && (localName.equals("polygon")
            || localName.equals("polyline"))) {
      // points is a flat list of x, y pairs; fewer than two numbers draws nothing.
      NumberList vertices = style.getNumberList("points");
      if (vertices == null) {
        return; // invalid
      }
      float[] vert = vertices.numbers;
      if (vert.length > 1) {
        int windingRule = GeneralPath.WIND_NON_ZERO;
        // evenodd, in any case, selects the even-odd rule; otherwise non-zero.
        if ("evenodd".equalsIgnoreCase(style.getProperty("fill-rule"))) {
          windingRule = GeneralPath.WIND_EVEN_ODD;
        }
        GeneralPath polygon = new GeneralPath(windingRule);
        hasTransformStack.push(applyTransform(style));
        polygon.moveTo(vert[0], vert[1]);
        for (int pix = 2; pix < vert.length; pix += 2) {
          polygon.lineTo(vert[pix], vert[pix + 1]);
        }
        // Only polygon closes the outline back to its first point; polyline stays open.
        if (localName.equals("polygon")) {
          polygon.closePath();
        }

        updateShapeBounds(polygon.getBounds2D());

        // The gradient box uses the integer bounds of the outline.
        if (applyFill(
            style,
            currentState(),
            gradientMap,
            polygon.getBounds().x,
            polygon.getBounds().y,
            polygon.getBounds().width,
            polygon.getBounds().height)) {
          if (measureOnly) {
            return;
          }

          g2.fill(polygon);
        }

        if (measureOnly) {
          return;
        }

        Paint oldPaint = g2.getPaint();
        BasicStroke bs = applyStroke(style, currentState());
        if (bs != null) {
          g2.draw(polygon);
        }
        g2.setPaint(oldPaint);

        if ((Boolean) hasTransformStack.pop()) {
          popTransform();
        }
      }
    } else if (canDraw && localName.equals("path")) {
      GeneralPath path =
          PathParser.parse(style.getAttribute("d"));

      // Bounds are taken from the path before the element transform is applied.
      updateShapeBounds(path.getBounds2D());

      hasTransformStack.push(applyTransform(style));

      if (applyFill(
          style,
          currentState(),
          gradientMap,
          path.getBounds().x,
          path.getBounds().y,
          path.getBounds().width,
          path.getBounds().height)) {
        if (measureOnly) {
          return;
        }

        g2.fill(path);
      }

      if (measureOnly) {
        return;
      }

      Paint oldPaint = g2.getPaint();
      BasicStroke bs = applyStroke(style, currentState());
      if (bs != null) {
        g2.draw(path);
      }
      g2.setPaint(oldPaint);

      if ((Boolean) hasTransformStack.pop()) {
        popTransform();
      }

    } else if (localName.equals("title")
        || localName.equals("desc")
        || localName.equals("metadata")) {
      inTitle = true;

    } else if (localName.equals("style")) {
      inStyle = true;
    } else if (canDraw && localName.equals("pattern")) {
      // pattern contents are suppressed until the pattern ends.
      inPattern = true;
    } else if (canDraw && localName != null && localName.length() > 0) {
    }
  }

  /**
   * Returns null when no g or use state is open, for instance for shapes directly under svg.
   */
  private GraphicsState currentState() {
    return stateStack.size() > 0
        ? (GraphicsState) stateStack.peek() : null;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // In measure mode character data is dropped entirely.
    if(measureOnly) return;
    final String chars = new String(ch, start, length);
    // Inside defs, character data goes into the symbol buffer as is, so replayed text keeps its
    // content.
    if (inDefs && !inUse) {
      symbolBuffer.append(chars);
    }

    if (currentText != null) {
      currentText.appendText(chars);
    }
    if (inStyle) {
      styleText += chars;
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    if (localName == null || localName.length() == 0) {
      localName = qName;
    }
    // Restored at the end of this method, returning translation to what it was before this
    // element.
    int[] translate = (int[]) translateStack.pop();

    // Keeps the style context's element stack in step with the parser's.
    svgContext.endElement();

    // Read before the flags are cleared below, so a closing defs, title or pattern tag still sees
    // drawing as off.
    boolean canDraw = !(inGroupHidden | inPattern | inTitle | inDefs);
    // Outside replay, a symbol's end writes the closing g that matches its opener, while inside
    // defs every other end tag except defs itself is serialized.
    if (!inUse) {
      if (localName.equals("symbol")) {
        symbolBuffer.append("</g>");
      } else if (inDefs) {
        if (!localName.equals("defs")) {
          appendTag(symbolBuffer, false, localName, null);
        }
      }
    }
    if (localName.equals("svg")) {
      svgDepth--;
      if (measureOnly) {
        return;
      }
      // Only graphics created here are disposed; rootGraphics belongs to the caller.
      if(svgDepth == 0) {
        if(rootGraphics == null) {
          g2.dispose();
        }
      }
    } else if (localName.equals("defs") || localName.equals("symbol")) {

      // A fresh buffer keeps later content from being appended to the last recorded symbol.
      if (!inUse) {
        inDefs = false;
        symbolBuffer = new StringBuffer();
      }
    } else if (canDraw && localName.equals("tspan")) {

      if (currentText != null) {
        currentText.endSpan();
      }

    } else if (canDraw && localName.equals("text")) {

      if (currentText != null) {

        // Chunks fall back to the enclosing group's state, or to an empty state outside any group.
        GraphicsState gs =
            stateStack.size() > 0
                ? (GraphicsState) stateStack.peek()
                : new GraphicsState();

        float currentX = 0;
        float currentY = 0;
        Iterator i = currentText.chunks.iterator();
        while (i.hasNext()) {
          TextChunk textChunk = (TextChunk) i.next();
          if (!measureOnly) {
            if (textChunk.style.color != null) {
              g2.setColor(textChunk.style.color);
            } else {
              g2.setColor(Color.BLACK);
            }
          }
          // An explicit x or y on a chunk resets the pen position; otherwise it continues from the
          // previous chunk.
          if (textChunk.style.x != null) {
            currentX = textChunk.style.x;
          }
          if (textChunk.style.y != null) {
            currentY = textChunk.style.y;
          }
          String anchor = textChunk.style.textAnchor == null
              ? gs.textAnchor
              : textChunk.style.textAnchor;
          String fontStyle =
              textChunk.style.fontStyle == null
                  ? gs.fontStyle
                  : textChunk.style.fontStyle;

          String fontWeight =
              textChunk.style.fontWeight == null
                  ? gs.fontWeight
                  : textChunk.style.fontWeight;

          String fontFamily =
              textChunk.style.fontFamily == null
                  ? gs.fontFamily
                  : textChunk.style.fontFamily;

          Float fontSize =
              textChunk.style.fontSize == null
                  ? gs.fontSize
                  : textChunk.style.fontSize;
          
          // Measuring estimates 10 units per character, with the box above the baseline as tall as
          // the font size. Example: "Hello" at size 12 at (0, 20) records (0, 8, 50, 12) and
          // advances x by 50.
          if(measureOnly) {
            int nameWidth = (textChunk.text == null) ? 0 : textChunk.text.length();
            float textHeight = fontSize == null ? 0 : fontSize.floatValue();
            updateShapeBounds(
                      new Rectangle2D.Float(currentX, currentY - textHeight, nameWidth * 10, textHeight));
            currentX = currentX + nameWidth * 10;
            continue;
          }
          FontMetrics fontMetrics =
              this.textRenderer.applyFont(
                  g2,
                  fontFamily,
                  fontSize,
                  fontStyle,
                  fontWeight,
                  textChunk.text,
                  measureOnly);

          if (textChunk.text != null) {

            int drawnTextWidth = fontMetrics.stringWidth(textChunk.text);
            float gapWidth =
                textChunk.style.dx == null
                    ? 0
                    : textChunk.style.dx.floatValue();
            // Middle anchoring shifts left by half the measured width and halves dx; end shifts by
            // the full width and drops dx. Example: width 40 at x 100, middle, dx 6: 100 + 3 - 20
            // = 83.
            int dx = 0;
            if ("middle".equalsIgnoreCase(anchor)) {
            	dx = drawnTextWidth/2;
            	gapWidth = gapWidth/2f;
            } else if ("end".equalsIgnoreCase(anchor)) {
            	dx = drawnTextWidth;
            	gapWidth = 0;
            }
            float drawX = currentX + gapWidth - dx;
            
            byte rise =
                textChunk.style.rise == null
                    ? (byte) 0
                    : textChunk.style.rise.byteValue();
            // Baseline rise is added to y after narrowing to a byte.
            g2.drawString(textChunk.text, drawX, currentY + rise);

            // The pen advances by the drawn width only, without dx.
            currentX = currentX + drawnTextWidth;
          }
        }

        if ((Boolean) hasTransformStack.pop()) {
          popTransform();
        }
      }

    } else if (localName.equals("linearGradient")) {
      if(measureOnly) return;
      // Gradients without an id are not registered. With an href to an earlier gradient, the
      // result of the earlier gradient's mergeInto replaces the current one; a reference to a
      // later gradient is not found and is left unmerged.
      if (this.currentGradient.id != null) {
        if (this.currentGradient.href != null) {
          Gradient old =
              (Gradient) gradientsById.get(
                  currentGradient.href);
          if (old != null) {
            this.currentGradient = old.mergeInto(currentGradient);
          }
        }
        this.gradientMap.put(
            this.currentGradient.id,
            this.currentGradient);
        gradientsById.put(
            this.currentGradient.id,
            this.currentGradient);
      }
    } else if (localName.equals("radialGradient")) {
      if(measureOnly) return;
      if (this.currentGradient.id != null) {
        if (this.currentGradient.href != null) {
          Gradient old =
              (Gradient) gradientsById.get(
                  currentGradient.href);
          if (old != null) {
            this.currentGradient = old.mergeInto(currentGradient);
          }
        }
        this.gradientMap.put(
            this.currentGradient.id,
            this.currentGradient);
        gradientsById.put(
            this.currentGradient.id,
            this.currentGradient);
      }
    } else if (localName.equals("title")
        || localName.equals("desc")
        || localName.equals("metadata")) {
      inTitle = false;
    } else if (localName.equals("style")) {
      inStyle = false;
      // The collected text is parsed and added to the style context; parse errors are printed and
      // ignored.
      try {
        StyleSheet styleSheet =
            this.cssParser.parseStyleSheet(new StringReader(this.styleText));
        if (styleSheet != null) {
          this.styleSheets.add(styleSheet);
        }
        this.svgContext.addStyleSheet(styleSheet, null);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else if (localName.equals("pattern")) {
      inPattern = false;
    } else if (localName.equals("g")) {
      // Closing any group ends bounds capture.
      if (this.inBounds) {
        this.inBounds = false;
      }
      if (inGroupHidden) {
        hiddenDepth--;
        if (hiddenDepth == 0) {
          inGroupHidden = false;
        }
      }
      // Pops the state and transform pushed when this group started.
      stateStack.pop();

      if ((Boolean) hasTransformStack.pop()) {
        popTransform();
      }
    }
    // back to the translation in force before this element; the returns above are only for the
    // svg and gradient ends, which add none
    translateX = translate[0];
    translateY = translate[1];
  }

  /**
   * Writes an open or close tag, with one attribute per local name and value written as they
   * stand, and ends it with a newline.
   */
  private void appendTag(
      StringBuffer sb,
      boolean open,
      String qName,
      Attributes attrs) {
    sb.append("<");
    sb.append(open ? "" : "/").append(qName);
    if (attrs != null) {
      for (int i = 0; i < attrs.getLength(); i++) {
        sb.append(" ").append(attrs.getLocalName(i)).append("=\"");
        sb.append(attrs.getValue(i)).append("\"");
      }
    }
    sb.append(">\n");
  }

  /**
   * Every element is registered with the style context under this namespace, whatever namespace
   * the parser reports.
   */
  private static String svgNamespace() {
    return "http://www.w3.org/2000/svg";
  }

  /**
   * Selects which branch popTransform takes when restoring a saved transform.
   */
  public void setFlipTransform(boolean flipTransform) {
    this.flipTransform = flipTransform;
  }

}
