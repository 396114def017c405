/*
 * A leaf element with no children: the child methods report an empty list and drop additions, and
 * attribute parsing does nothing. It keeps its own box metrics (content and display size, margins,
 * padding and borders) in fields that setters write and getters read back, most narrowed to short
 * on the way in. computeLeft and computeTop turn the CSS left/right and top/bottom offsets into a
 * coordinate. When the float type is nonzero they measure against ancestor boxes, otherwise
 * against the document's user space.
 */
package org.wellarel.html.doc;

import java.util.HashMap;

import org.wellarel.html.util.LayoutContext;

/**
 * EmptyBlockElement is an HTML element that is empty, i.e. has no content.
 * It is inherited from the BaseElement and implements all child methods
 * to be empty.
 */
public class EmptyBlockElement extends BaseElement
{
  /**
   * Flag with only a getter and setter here; nothing else in this class reads it.
   */
  private boolean pending = false;
  /**
   * Width and display width are shorts, so their setters narrow ints: setWidth(40000) stores
   * -25536. The two heights stay ints.
   */
  private short width = (short)0;
  private int height = 0;
  private short displayWidth = 0;
  private int displayHeight = 0;
  /**
   * Per-side margin, padding and border sizes; each setter narrows to short and each getter widens
   * back to int.
   */
  private short marginLeft = (short)0;
  private short marginRight = (short)0;
  private short marginTop = (short)0;
  private short marginBottom = (short)0;
  private short paddingLeft = (short)0;
  private short paddingRight = (short)0;
  private short paddingTop = (short)0;
  private short paddingBottom = (short)0;
  private short borderLeft = (short)0;
  private short borderRight = (short)0;
  private short borderTop = (short)0;
  private short borderBottom = (short)0;
  /**
   * Protected, and written only by setBaseline within this class.
   */
  protected int baseline;

  /**
   * EmptyBlockElement constructor takes arguments from the parser and
   * use them to initialise the context.
   *  
   * @param parent parent context
   * @param attributes the element's attributes
   * @param tag the element tag
   * @param document the document
   * @param doc the element style
   */
  public EmptyBlockElement(ElementContext parent, HashMap attributes, TagType tag,
                           Document document, ElementStyle doc)
  {
    super(parent, attributes, tag, document, doc);
  }

  public String toString()
  {
    return "EmptyBlockElement(" + getTagType() + ") " + attributes;
  }


  /**
   * The child is ignored, so getChildCount stays 0, getChild returns null for any index and
   * indexOfChild returns -1.
   */
  public void addChild(ElementContext child) {
  }

  public ElementContext getChild(int number) {
    return null;
  }

  public int getChildCount() {
    return 0;
  }

  public int indexOfChild(ElementContext ec) {
    return -1;
  }

  public boolean isEmpty()
  {
    return true;
  }

  /**
   * Does not parse anything.
   */
  public void parseAttributes(LayoutContext parser, int containerWidth)
  {
  }

  /**
   * Returns x shifted by the CSS left or right offset, with left checked first when both are
   * present. With neither set, x comes back unchanged.
   */
  protected int computeLeft(int x) {
      int floatType = getFloatType();
      ParentElement node = (ParentElement)getParent();
      if (getStyleAttribute("left", null, false) != null) {
          int left = getStyleIntAttribute("left", 0, false);
          // With a nonzero float type, x loses the parent's left padding and gains left+1. It then
          // loses the width and right extent of each ancestor, stopping at the first ParentElement
          // with position type 1 or 2 (which is not subtracted) or at the root.
          if (floatType != 0) {
              x -= node.getPaddingLeft();
              x += left + 1;
              node = (ParentElement)getParent();
              while (!(node instanceof ParentElement)
                      || ((node.getPositionType() != 1)
                          && (node.getPositionType() != 2))) {
                  x -= node.getWidth();
                  x -= node.getRightExtent();
                  if ((node = (ParentElement) node.getParent()) == null) {
                      break;
                  }
              }
          } else {
              // Here the incoming x is discarded: left 10, margin 2, padding 3 and border 1 give
              // 16.
              x = left + getMarginLeft() + getPaddingLeft() + getBorderLeft();
          }
      } else if (getStyleAttribute("right", null, false) != null) {
          int right = getStyleIntAttribute("right", 0, false);
          if (floatType != 0) {
              // nearest positioned ancestor, the parent if there is none
              BaseElement ancestor = this;
              while ((ancestor = (BaseElement)ancestor.getParent()) != null) {
                  if ((ancestor.getPositionType() == 1)
                      || (ancestor.getPositionType() == 2)) {
                      node = (ParentElement)ancestor;
                      break;
                  }
              }
              // x gains the content width, right padding and 1 of the nearest positioned ancestor,
              // or of the parent when there is none.
              x += node.getContentWidth();
              x += node.getPaddingRight();
              x += 1;
          } else {
              // With a zero float type, measure from the document's initial user-space width.
              x = getDocument().getInitialUserSpaceWidth();
          }
          // Both branches subtract the offset and the outer width: a user-space width of 600,
          // right 20 and outer width 100 give 480.
          x -= right + getOuterWidth();
      }
      return x;
  }

  /**
   * Vertical counterpart of computeLeft using top and bottom, with top checked first. The ancestor
   * walk stops only at a BlockElement with position type 1 or 2. In the bottom case the extra 1 is
   * subtracted in both branches.
   */
  protected int computeTop(int y) {
      int floatType = getFloatType();
      ParentElement node = (ParentElement)getParent();
      if (getStyleAttribute("top", null, false) != null) {
          int top = getStyleIntAttribute("top", 0, false);
          if (floatType != 0) {
              y -= node.getPaddingTop();
              y += top + 1;
              node = (ParentElement) getParent();
              while (!(node instanceof BlockElement)
                      || ((node.getPositionType() != 1)
                          && (node.getPositionType() != 2))) {
                  y -= node.getHeight();
                  y -= node.getBottomExtent();
                  if ((node = (ParentElement) node.getParent()) == null) {
                      break;
                  }
              }
          } else {
              // Example: top 5, margin 4, padding 2 and border 1 give 12, whatever y was.
              y = top + getMarginTop() + getPaddingTop() + getBorderTop();
          }
      } else if (getStyleAttribute("bottom", null, false) != null) {
          int bottom = getStyleIntAttribute("bottom", 0, false);
          if (floatType != 0) {
              // nearest positioned ancestor, the parent if there is none
              BaseElement ancestor = this;
              while ((ancestor = (BaseElement)ancestor.getParent()) != null) {
                  if ((ancestor.getPositionType() == 1)
                      || (ancestor.getPositionType() == 2)) {
                      node = (ParentElement)ancestor;
                      break;
                  }
              }
              y += node.getContentHeight();
              y += node.getPaddingBottom();
          } else {
              y = getDocument().getUserSpaceHeight();
          }
          // Example: user-space height 800, bottom 10 and outer height 50 give 739.
          y -= bottom + getOuterHeight() + 1;
      }
      return y;
  }


  /**
   * Stores width, height, display width (wg) and display height (hg); the widths are narrowed to
   * short and the heights kept as int.
   */
  public void setDimensions(int width, int height, int wg, int hg) {
    this.width = (short)width;
    this.height = height;
    this.displayWidth = (short)wg;
    this.displayHeight = hg;
  }

  /**
   * Sets the margins around the element.
   */
  public void setMargins(int top, int right, int bottom, int left) {
    // Arguments follow the CSS order top, right, bottom, left, and values outside the short range
    // wrap around.
    marginTop = (short)top;
    marginLeft = (short)left;
    marginRight = (short)right;
    marginBottom = (short)bottom;
  }

  /**
   * Sets the paddings around the element.
   */
  public void setPadding(int top, int right, int bottom, int left) {
    // Same top, right, bottom, left order and short narrowing as setMargins.
    paddingTop = (short)top;
    paddingLeft = (short)left;
    paddingRight = (short)right;
    paddingBottom = (short)bottom;
  }

  /**
   * Sets the borders around the element.
   */
  public void setBorders(int top, int right, int bottom, int left) {
    // Same top, right, bottom, left order and short narrowing as setMargins.
    borderTop = (short)top;
    borderLeft = (short)left;
    borderRight = (short)right;
    borderBottom = (short)bottom;
  }
  public int getMarginRight() {
    return marginRight;
  }
  public void setMarginRight(int marginRight) {
    this.marginRight = (short)marginRight;
  }
  
  public int getMarginBottom() {
    return marginBottom;
  }
  public void setMarginBottom(int marginBottom) {
    this.marginBottom = (short)marginBottom;
  }
  
  public int getMarginLeft() {
    return marginLeft;
  }
  public void setMarginLeft(int marginLeft) {
    this.marginLeft = (short)marginLeft;
  }
  
  public int getMarginTop() {
    return marginTop;
  }
  public void setMarginTop(int marginTop) {
    this.marginTop = (short)marginTop;
  }
  
  /**
   * Zeroes all four margins; resetBorders and resetPadding do the same for their own sides.
   */
  public void resetMargins() {
    marginTop = 0;
    marginLeft = 0;
    marginRight = 0;
    marginBottom = 0;
  }
  
  public int getPaddingBottom() {
    return paddingBottom;
  }
  
  
  public void setBorderRight(int borderRight) {
    this.borderRight = (short)borderRight;
  }
  
  public int getBorderRight() {
    return borderRight;
  }
  
  public void setPaddingBottom(int paddingBottom) {
    this.paddingBottom = (short)paddingBottom;
  }
  
  public int getPaddingRight() {
    return paddingRight;
  }
  
  
  public void setBorderBottom(int borderBottom) {
    this.borderBottom = (short)borderBottom;
  }
  
  public int getBorderBottom() {
    return borderBottom;
  }
  
  public void setBorderLeft(int borderLeft) {
    this.borderLeft = (short)borderLeft;
  }
  
  public int getBorderLeft() {
    return borderLeft;
  }
  
  public void setBorderTop(int borderTop) {
    this.borderTop = (short)borderTop;
  }
  
  public int getBorderTop() {
    return borderTop;
  }
  
  public void resetBorders() {
    borderTop = 0;
    borderLeft = 0;
    borderRight = 0;
    borderBottom = 0;
  }
  
  
  public void setPaddingRight(int paddingRight) {
    this.paddingRight = (short)paddingRight;
  }
  
  public int getPaddingLeft() {
    return paddingLeft;
  }
  
  public void setPaddingLeft(int paddingLeft) {
    this.paddingLeft = (short)paddingLeft;
  }
  
  public int getPaddingTop() {
    return paddingTop;
  }
  
  
  public void setPaddingTop(int paddingTop) {
    this.paddingTop = (short)paddingTop;
  }
  
  public void resetPadding() {
    paddingTop = 0;
    paddingLeft = 0;
    paddingRight = 0;
    paddingBottom = 0;
  }
  
  public int getDisplayHeight() {
    return displayHeight;
  }
  
  public void setDisplayHeight(int displayHeight) {
    this.displayHeight = displayHeight;
  }
  
  public int getDisplayWidth() {
    return displayWidth;
  }
  
  public void setDisplayWidth(int displayWidth) {
    this.displayWidth = (short)displayWidth;
  }
  
  
  public int getWidth() {
    return width;
  }
  
  public void setWidth(int width) {
    this.width = (short)width;
  }
  
  public int getHeight() {
    return height;
  }
  
  /**
   * Height is an int field, so unlike setWidth no narrowing happens.
   */
  public void setHeight(int newHeight) {
      height = newHeight;
  }
  
  public boolean isPending() {
    return pending;
  }
  
  public void setPending(boolean pending) {
    this.pending=pending;
  }

  public void setBaseline(int baseline) {
    this.baseline = baseline;
  }
}
