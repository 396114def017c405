/*
 * Paints the label text as a vertical column, one character per line, centered in its box. If
 * wrapText is set and ChartCanvas.drawVerticalText returns true, nothing else is drawn.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class VerticalLabel extends Label 
{
   public VerticalLabel(String text, Color color, Font font)
   {
       super(text, color, font);
       
   }
   
   public void paint(Graphics g)
   {
       g.setFont(font);
       g.setColor(color);

       if((wrapText)&&(ChartCanvas.drawVerticalText(g, font, color, text,left+width/2, top+height/2, true)))
       {
        return;
       }
       
       int hc=0;
        
        // The column is centered by the width of "X", whatever each character's own width.
        hc = g.getFontMetrics().stringWidth("X");
               
        if(hc<width)
        {
           hc=(width-hc)/2;
        }
        else
            hc=0;
        
        int fontHeight=g.getFontMetrics().getHeight();
        double letterSpace=.20;
        // Each line step is the font height plus 20%, truncated; a 15-pixel font gives 18, so a
        // 5-character text is 90 pixels tall.
        fontHeight=(int)(fontHeight+fontHeight*letterSpace);
        int totalHeight=(fontHeight*text.length());
        
        int vc = 0;
        
        if(totalHeight<height)
        {
            vc=(height-totalHeight)/2;
        }
        else
            vc=0;

       
        // drawString takes a baseline, so the first character is placed one line step below the
        // centered top.
        vc+=fontHeight;
        for(int i=0;i<text.length();i++)
        {
            
            g.drawString(text.substring(i,i+1), left+hc, top+vc);
            vc+=fontHeight;
        }
   }

   
}
