/*
 * Abstract base for painted boxes chained through next. Subclasses report ascent, descent, widths
 * and layer; flags default to -1 and z-index to 0.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

public abstract class BoxNode {
  public BoxNode next = null;

  public abstract void paint(int x, int y, Rectangle clip, Graphics g);

  public abstract int getAscent();

  public abstract int getDescent();

  public abstract int getWidthWithin(int width);

  public abstract int getOffsetBefore(int offset);

  public abstract int getLayer();

  public short getFlags() {
    return -1;
  }

  public short getZIndex() {
    return 0;
  }

}
