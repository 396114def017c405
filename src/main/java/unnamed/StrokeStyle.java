/*
 * Draws lines with a color, width and dash style using plain java.awt Graphics, which has no
 * stroke setting of its own. drawColoredLine sets the color and passes the line to drawDashedLine,
 * which cuts it into segments for the style. Each segment then goes to drawStyledLine, which
 * thickens it by repeating it at one-pixel offsets. The polygon, polyline and rectangle helpers
 * all go through drawColoredLine, while drawArcStyled only sets the color and draws a plain arc.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;

public class StrokeStyle
{
public int style;
public float width;
public Color color;

  /**
   * Create a pen object
   * @param width Specifies the pen's width
   * @param color Specifies the pen's color
   * @param style Specifies the pen's style: 1 solid, 3 dotted, anything else dashed
   */
  public StrokeStyle(float width, Color color,int style)
  {
    this.style=style;
    this.width=width;
    this.color=color;

  }

  public int getStyle()
  {
    return style;
  }
  public float getWidth()
  {
    return width;
  }

    public void drawArcStyled(Graphics g,int x,int y,int width, int height,int startAngle, int arcAngle)
    {

        g.setColor(this.color);
        g.drawArc(x,y,width,height,startAngle,arcAngle);

    }

    /**
     * Joins consecutive points and then the last point back to the first; len must be at least 1
     * and no larger than either array.
     */
    public  void drawPolygon(Graphics g,int[] x,int[] y,int len )
    {
        for(int lineCount=1;lineCount<len;lineCount++)
        {
            drawColoredLine(g,x[lineCount-1],y[lineCount-1],x[lineCount],y[lineCount]);
        }
        drawColoredLine(g,x[0],y[0],x[len-1],y[len-1]);
    }


    /**
     * A len below 2 draws nothing, and no closing edge is added.
     */
    public  void drawPolyline(Graphics g,int[] x,int[] y,int len )
    {
        for(int lineCount=1;lineCount<len;lineCount++)
        {
            drawColoredLine(g,x[lineCount-1],y[lineCount-1],x[lineCount],y[lineCount]);
        }

    }


    public void drawStyledLine(Graphics g,int x1,int y1,int x2,int y2)
    {
        String s=null;
        if(s==null)
            s="";
        // s is always empty here, so size is the width truncated to an int, with a minimum of 1.
        int size=1;
        if(s.toLowerCase().compareTo("true")==0)
            size=(int)(this.width*((java.awt.Toolkit.getDefaultToolkit().getScreenResolution())/72));
        else
            size=(int)(this.width*((1)));

        if(size<1)
            size=1;
        g.drawLine(x1,y1,x2,y2);
        if(size==1)
            return;
        else if(size>1)
        {
            // angle is the cosine of the line's slope. Above 0.5, meaning within 60 degrees of
            // horizontal, the copies shift vertically, otherwise horizontally. A zero-length line
            // gives NaN, which fails both tests, so its copies shift horizontally.
            int offsetX=0,offsetY=0;
        int lineY=Math.abs(y2-y1);
        int lineX=Math.abs(x2-x1);
        double vectorLength=Math.sqrt(lineY*lineY+lineX*lineX);
        double angle=lineX/vectorLength;
        offsetX=1;
        offsetY=0;

        // thicken mostly horizontal lines vertically (roughly 60 and 30 degrees)
        if(angle>Math.cos(1.0471666666666668))
        {
            offsetX=0;
            offsetY=1;
        }
        if(angle>Math.cos(0.5235833333333334))
        {
            offsetX=0;
            offsetY=1;
        }
        // Copies alternate sides and move one pixel further out every other step: size 4 draws
        // offsets 0, +1, -1 and +2.
        int j=1;
        for(int i=0,count=2;count<=size;count++)
        {
            if(j==1)
                i++;
            int plus=j*offsetX*i;
            int plusY=j*offsetY*i;
            g.drawLine(x1+plus,y1+plusY,x2+plus,y2+plusY);
            j=j*-1;
        }

        return;
        }
    }

    public void drawDashedLine(Graphics g,int x1,int y1,int x2,int y2)
    {
        if(style==1)
        {
            drawStyledLine(g,x1,y1,x2,y2);
            return;
        }
        // Style 3 gives dots of 1 pixel on and 5 off; any style other than 1 and 3 gives 10 on and
        // 10 off.
        int segmentLength=10;
        int spaceLength=10;
        if(style==3)
        {
            segmentLength=1;
            spaceLength=5;
        }

        int lineY=Math.abs(y2-y1);
        int lineX=Math.abs(x2-x1);
        double vectorLength=Math.sqrt(lineY*lineY+lineX*lineX);
        // a zero-length line has no direction to step along
        if(vectorLength==0)
        {
            drawStyledLine(g,x1,y1,x2,y2);
            return;
        }

        double xInt=lineX/vectorLength;
        double yInt=lineY/vectorLength;
        int directionX=1;
        int directionY=1;
        if(x2<x1)
            directionX=-1;
        if(y2<y1)
            directionY=-1;
        // position is the distance along the line, and each end is its projection on each axis,
        // truncated and signed by direction. A horizontal line from 0 to 25 in the default style
        // draws 0-10 and 20-25, then stops when the next start, 40, passes the end.
        int position=0;

        while(true)
        {
           int addY=(int)(yInt*(position+segmentLength))*directionY;
           int addX=(int)(xInt*(position+segmentLength))*directionX;

           int subY=(int)(yInt*position)*directionY;
           int subX=(int)(xInt*position)*directionX;

           if((lineX<Math.abs(subX))||(lineY<Math.abs(subY)))
               return;

           //Clip the last segment to the end point
           if(lineX<Math.abs(addX))
              addX=lineX*directionX;
           if(lineY<Math.abs(addY))
              addY=lineY*directionY;

           drawStyledLine(g,x1+subX,y1+subY,x1+addX,y1+addY);
           position=position+segmentLength+spaceLength;
        }
    }

    /**
     * Takes two opposite corners, not a width and height.
     */
    public void drawRect(Graphics g,int x1,int y1,int x2,int y2)
    {

        drawColoredLine(g,x1,y1,x1,y2);
        drawColoredLine(g,x1,y1,x2,y1);
        drawColoredLine(g,x1,y2,x2,y2);
        drawColoredLine(g,x2,y1,x2,y2);

    }

    public  void drawColoredLine(Graphics g,int x1,int y1,int x2,int y2)
    {
        g.setColor(this.color);
        this.drawDashedLine(g,x1,y1,x2,y2);
        return;
    }
}
