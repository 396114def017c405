/*
 * Lets a ParentElement sit in a BoxNode chain. Painting, ascent, descent, flags and shifting go
 * straight to the element, and the width methods add the element's base offset to the given value.
 * attach() or setElement() must supply an element before any other call.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.ParentElement;
import org.wellarel.html.util.PageBox;

public class ViewAdapter extends BoxNode {

  public ParentElement element = null;

  public ViewAdapter(org.wellarel.html.doc.DocumentContext context, BoxNode next) {
    this.next = next;
  }

  public void attach(org.wellarel.html.doc.ParentElement element, PageBox pageBox, int baseTop) {
    this.element = element;
    element.attach(pageBox, baseTop);
  }

  public void setElement(ParentElement element) {
    this.element = element;
  }

  public void paint(int translateX, int translateY, Rectangle clipBounds, Graphics g) {
    element.paint(translateX, translateY, clipBounds, g);
  }

  public int getAscent() {
    return element.getAscent();
  }

  public int getDescent() {
    return element.getDescent();
  }

  public void shiftLeft(int extraGap) {
    element.shiftLeft(extraGap);
  }

  public int getWidthWithin(int max) {
    // Example: max 100, base offset 5 and ascent 12 give 117.
    return max + element.getBaseOffset() + element.getAscent();
  }

  public int getOffsetBefore(int max) {
    return max + element.getBaseOffset();
  }

  public int getLayer() {
    // Only DocumentContext elements have a layer; other elements report -1.
    if (element instanceof DocumentContext) return ((DocumentContext) element).getLayer();
    return -1;
  }
  
  public short getFlags() {
    return element.getFlags();
  }

  public short getZIndex() {
    // The z-index style is read as an int with default 0, then narrowed to short.
    return (short) element.getIntStyle("z-index", 0, false);
  }

}
