/*
 * Horizontal rule whose outer size is its display size plus borders and margins, with layout
 * registered once, on first need. parseAttributes sets the available width from the width
 * attribute, shading from noshade, and thickness from height or size, defaulting to 2. paint hands
 * drawing to PdfGraphics when given one; otherwise it draws a beveled or solid rectangle with AWT,
 * then the background and border.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.html.util.LayoutContext;

/**
 * HrElement is a line across the width of user space
 * or a part of it
 *
 */
public class HrElement extends ParentElement
{
  /**
   * Set by initLayout, so registerLayout runs at most once, from whichever of getOuterHeight,
   * getOuterWidth or paint comes first.
   */
  private boolean layoutDone = false;
  private boolean shaded = true;

  /**
   * HrElement constructor takes arguments from the parser and
   * use them to initialise the basic settings.
   *  
   * @param doc parent context
   * @param attributes the element's attributes
   * @param document the document
   * @param style the element style
   */
  public HrElement(ElementContext doc, HashMap attributes, Document document, ElementStyle style)
  {
    super(doc, attributes, HtmlTags.SPACER, document, style);
  }

  public String toString()
  {
    return "HrElement(" + getTagType() + ") " + attributes;
  }


  /**
   * The rule's own thickness, the borders and the margins all count toward the outer
   * height.
   */
  public int getOuterHeight()
  {
    if (!layoutDone)
      initLayout();
    return getDisplayHeight() + getBorderTop() + getBorderBottom() + getMarginTop() +
           getMarginBottom();
  }

  public int getOuterWidth()
  {
    if (!layoutDone)
      initLayout();
    return getDisplayWidth() + getBorderLeft() + getBorderRight() +
           getMarginLeft() + getMarginRight();
  }

  private void initLayout()
  {
    registerLayout(this, true);
    layoutDone = true;
  }

  public void paint(int x, int y, Rectangle clip, Graphics g)
  {
    if (isHidden()) {
      return;
    }
    if (!layoutDone)
      initLayout();
    paintBox(y, clip, g, 0);
    // PDF output passes the thickness, width and text-align to drawString2 and skips the AWT
    // drawing below.
    if (g instanceof org.wellarel.pd4ml.pdf.PdfGraphics) {
      ((org.wellarel.pd4ml.pdf.PdfGraphics)g).drawString2(getDisplayHeight(),
              getDisplayWidth(),
              getStyleAttribute("text-align", null, false));
      return;
    }

    x += getWidth();
    y += getHeight();

    Color light = new Color(0xECE9D8);
    Color dark = new Color(0xACA899);

    // A one-pixel shaded rule is a single dark line; thicker rules get dark top and left edges and
    // light bottom and right edges.
    if (shaded) {
      Color back = g.getColor();
      int height = getDisplayHeight();
      if (height == 1) {
        g.setColor(dark);
        g.drawLine(x, y, x + getDisplayWidth(), y);
      }
      else {
        g.setColor(dark);
        g.drawLine(x, y, x + getDisplayWidth() - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(light);
        g.drawLine(x, y + height - 1, x + getDisplayWidth() - 1,
                   y + height - 1);
        g.drawLine(x + getDisplayWidth() - 1, y,
                   x + getDisplayWidth() - 1, y + height - 1);
      }
      g.setColor(back);
    }
    else {
      // With shading off, the rule is a solid dark rectangle of the display size.
      Color back = g.getColor();
      g.setColor(dark);
      g.fillRect(x, y, getDisplayWidth(), getDisplayHeight());
      g.setColor(back);
    }

    paintBackground(x, y, g, getDisplayWidth(), null, true);

    paintBorder(x, y, g, getDisplayWidth());

  }

  public void parseAttributes(LayoutContext parser, int containerWidth)
  {
    setWidth(-1);
    setDisplayWidth(-1);

    int screenWidth = parser.getAvailableWidth();

    // A missing width yields -1, which falls back to the full available width, as does any
    // available width above 31767. Math.max then keeps the result at least 1.
    int newWidth = (int) getSizeAttribute("width", screenWidth, -1.0F);
    if (newWidth < 0 || screenWidth > 31767){
      newWidth = screenWidth;
    }
    parser.setAvailableWidth(Math.max(1, newWidth));
    String ns = getStyleAttribute("noshade", null, false);
    // Any noshade value except "false", compared case-insensitively, turns shading off.
    if (ns != null && !ns.equalsIgnoreCase("false")) {
      shaded = false;
    }
    
    applyFont(parser);
    // Thickness comes from height, else from size, else 2.
    setDisplayHeight(getStyleIntAttribute("height",
    		getStyleIntAttribute("size", 2, false), false));
  }

  public void applyStyles(Map classMap, int level) {
  }

}
