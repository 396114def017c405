/*
 * Holds the pixel box (left, top, width, height) that subclasses paint within.
 */
package unnamed;

public class PlotArea 
{
    // area location
    public int left;
    public int top;
    public int height;
    public int width;

}
