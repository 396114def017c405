/*
 * Mutable box of four int coordinates; nothing checks that x0 is at most x1 or y0 at most y1.
 * clone builds a new PageBox from the four values, so changing the copy leaves the original
 * untouched, and toString prints [x0,y0,x1,y1].
 */
package org.wellarel.html.util;

/**
 * Mutable box given by four int coordinates.
 */
public final class PageBox
{
  private int x0 = 0;
  private int y0 = 0;
  private int x1 = 0;
  private int y1 = 0;

  public PageBox(int x0, int y0, int x1, int y1)
  {
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
  }

  public void set(int x0, int y0, int x1, int y1) {
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
  }

  /**
   * Returns Object, so callers cast the result to PageBox.
   */
  public Object clone() {
    return new PageBox(this.x0, this.y0, this.x1, this.y1);
  }

  public String toString() {
    return new StringBuffer().append("[").append(this.x0).append(",").append(this.y0).append(",").append(this.x1).append(",").append(this.y1).append("]").toString();
  }

  public int getY1()
  {
    return this.y1;
  }

  public void setY1(int y1) {
    this.y1 = y1;
  }

  public int getX1() {
    return this.x1;
  }

  public void setX1(int x1) {
    this.x1 = x1;
  }

  public int getX0() {
    return this.x0;
  }

  public void setX0(int x0) {
    this.x0 = x0;
  }

  public int getY0() {
    return this.y0;
  }

  public void setY0(int y0) {
    this.y0 = y0;
  }
}
