/*
 * Rectangle kept as four short fields; the constructor and setters narrow each int by cast and the
 * getters widen it back. toString prints [x0,y0,x1,y1].
 */
package org.wellarel.html.util;

/**
 * Rectangle stored as four short coordinates.
 */
public final class ShortRect
{
  private short y1;
  private short y0;
  private short x0;
  private short x1;

  public ShortRect(int x0, int y0, int x1, int y1)
  {
    this.x0 = 0;
    this.y0 = 0;
    this.x1 = 0;
    this.y1 = 0;
    // Casting keeps the low 16 bits, so values outside -32768..32767 wrap: 40000 is stored and
    // returned as -25536.
    this.x0 = (short)x0;
    this.y0 = (short)y0;
    this.x1 = (short)x1;
    this.y1 = (short)y1;
  }

  public String toString()
  {
    return new StringBuffer().append("[").append(this.x0).append(",").append(this.y0).append(",").append(this.x1).append(",").append(this.y1).append("]").toString();
  }

  public int getX1()
  {
    return this.x1;
  }

  public void setX1(int x1) {
    this.x1 = (short)x1;
  }

  public int getY1() {
    return this.y1;
  }

  public void setY1(int y1) {
    this.y1 = (short)y1;
  }

  public int getY0() {
    return this.y0;
  }

  public void setY0(int y0) {
    this.y0 = (short)y0;
  }

  public int getX0() {
    return this.x0;
  }

  public void setX0(int x0) {
    this.x0 = (short)x0;
  }
}
