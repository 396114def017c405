/*
 * Draws one chart axis with java.awt Graphics: its line, tick marks and numeric, date or custom
 * labels. It can also draw a zero line and tick lines across the plot, plus extra edges offset by
 * the chart's headSize for a depth effect. paintGrid and paintTicks both delegate to paintAxis,
 * which reads the paired axis a2 to find where its zero lies, then walks scale values from minimum
 * to maximum and turns each into a pixel with scale.valueToPixel. The true pass draws the axis
 * line, tick marks and labels; the false pass draws the depth edges, the zero line and the tickPen
 * lines. All lines go through StrokeStyle pens.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The public fields are set by the caller before painting; paintAxis reads them on every call, and
 * only wrapLabel writes one back (maxLabelWidth).
 */
public class AxisRenderer extends PlotArea
{

    /**
     * When true and headSize is 0, the axis line is drawn a second time on the far side of the
     * plot, a2.length away.
     */
    public boolean overlapping=false;
    /**
     * SimpleDateFormat pattern applied to the running date when startDate is set.
     */
    public String dateFormat="dd-MMM-yyyy";
    /** date units, "d"=days, "m"=months, "w"=weeks, "y"=years, optionally followed by a count, e.g. "w2"=2 weeks */
    public String dateUnit = "d";
    /**
     * When non-null, labels show dates instead of numbers; the date starts here and moves one
     * dateUnit step per tick, independent of the numeric step.
     */
    public Date startDate=null;
    /**
     * orientation 0 draws a horizontal axis and any other value a vertical one; axisPosition is
     * the cross coordinate used for the horizontal line, for an inverted vertical line and for
     * placing labels.
     */
    public int orientation, axisPosition=0;
    /**
     * Pixel length of the axis line; ticks and labels whose position minus offset falls outside
     * x..x+length (or y..y+length) are not drawn.
     */
    public int length=0;
    /**
     * Pixel shift subtracted from tick and label positions and added to the depth-edge corners.
     */
    public int offset;
    /**
     * Labels show the value cast to int, which truncates toward zero, so 2.7 shows as 2 and -2.7
     * as -2.
     */
    public boolean useIntegerLabels=false;
    //Used when automatically picking the tickStep
    public int targetTickCount=0;
    /**
     * Candidate steps for targetTickCount; paintAxis keeps the one whose tick count over the scale
     * range lies closest to the target.
     */
    public double[] tickSizes = new double[]{ 0.1, 0.5, 1, 5, 10, 25, 50, 100, 250,
    500, 1000, 5000, 10000, 50000, 100000, 500000, 1000000 };
    //What format to use for the axis label data
    public String numberFormat = "";
    /**
     * Only has effect when scale is a LogScale; ticks then multiply by its base instead of adding
     * the step.
     */
    public boolean useLogScale=false;
    // The scale used by this axis
    public Axis scale;
    //Only draw tick lines across the plot at labelled ticks
    public boolean omitNearLabels=false;
    //Distance between ticks in scale units, unless targetTickCount picks one
    public double tickStep=1.0;
    //Every labelEvery-th tick gets a label
    public int labelEvery=1;
    //If set, the ticks with these numbers get labels instead
    public int[] labelIndices;
    //The length of minor ticks in pixels 
    public int minorTickLength=4;
    //The length of major ticks in pixels 
    public int majorTickLength=9;
    /**
     * Supplies headSize and the plot bounds that the tick lines across the plot span; paintAxis
     * needs it non-null.
     */
    public Chart plotArea;
    /**
     * 0 draws a zero line through the plot and skips the tickPen line at value 0; 2 moves the axis
     * line itself onto the paired axis's zero pixel when that exists.
     */
    public int tickMode=0;
    //Pen for the line through zero
    public StrokeStyle gridPen=new StrokeStyle(0.2f,Color.darkGray,1);
    //Also draw the tick and label at the scale minimum
    public boolean showFirstLabel = false;
    //If this is true then labels are first drawn with ChartCanvas.drawLabel
    public boolean drawLabels = false;
    //Pen for the axis line and its ticks
    public StrokeStyle axisPen=new StrokeStyle(2f,Color.black,1);
    //Pen for tick lines across the plot, none are drawn when null
    public StrokeStyle tickPen=null;
    /**
     * For a vertical axis, puts the line at axisPosition with ticks and labels to its right; in
     * both orientations it also suppresses the depth edges.
     */
    public boolean inverted=false;
    public Color labelColor=Color.black;
    public Font labelFont=new Font("Arial",Font.PLAIN,10);
    //Labels may be specified for individual x or y axis items, these over-ride automatically generated
    //numeric labels 
    public String[] customLabels=null;
    /**
     * Starts the label counter one short of labelEvery so the first drawn tick is labelled.
     */
    public boolean skipFirst=false;
    /**
     * Characters per label line before wrapLabel cuts it; 0 is replaced by 1000 on first use.
     */
    public int maxLabelWidth=1000;




    /**
     * Orientation 1 sets vertical on the passed Axis object itself, so every other holder of that
     * reference sees the change.
     */
    public AxisRenderer(int orientation,Axis ascale)
    {
        this.orientation = orientation;
        this.scale=ascale;

        if(orientation==1)
            this.scale.vertical=true;

    }


    /**
     * Passes true, which draws the axis line, its tick marks and the labels rather than lines
     * across the plot; a2 is the perpendicular axis.
     */
    public void paintGrid(Graphics g,AxisRenderer a2)
    {

        this.paintAxis(g,a2,true);
    }

    /**
     * Passes false, which draws the depth edges, the zero line and the tickPen lines across the
     * plot, but no labels.
     */
    public void paintTicks(Graphics g,AxisRenderer a2)
    {

        this.paintAxis(g,a2,false);
    }

    // splits a label at literal "\n" markers and at maxLabelWidth characters
    private String[] wrapLabel(String label)
    {
        String[] labels=new String[100];
        int i=0;
        // A width of 0 would cut empty pieces and make no progress, so it is replaced by 1000, and
        // the field keeps that value.
        if(this.maxLabelWidth==0)
            this.maxLabelWidth=1000;
        // Each pass takes one piece off the front: a marker (a backslash then n) that comes before
        // the width limit ends the piece and is dropped with both its characters; otherwise the
        // piece is cut at exactly maxLabelWidth. With width 5, abc, a marker and then defghijk
        // give abc, defgh and ijk.
        while((label.indexOf("\\n")>-1)||(label.length()>this.maxLabelWidth))
        {
            if((label.indexOf("\\n")>-1)&&(label.indexOf("\\n")<this.maxLabelWidth))
            {
                labels[i]=label.substring(0,label.indexOf("\\n"));
                label=label.substring(label.indexOf("\\n")+2,label.length());
            }
            else
            {
                labels[i]=label.substring(0,maxLabelWidth);
                label=label.substring(maxLabelWidth,label.length());
            }
            i++;
            if(i>=labels.length)
                break;
        }
        // What remains becomes the last line, and it is empty when the text ended with a marker;
        // the buffer is then copied to an array of exactly i+1 entries.
        labels[i]=label;
        String[] arr=new String[i+1];
        for(int j=0;j<=i;j++)
        {
            arr[j]=labels[j];
        }
        return arr;
    }


    public void paintAxis(Graphics g,AxisRenderer a2,boolean paintGrid)
    {
        double scaleSize=scale.maximum-scale.minimum;
        int labelCount=0;
        int tickCount=0;

        if((scale.minimum<0)&&(scale.maximum<0))
            scaleSize=(scale.minimum-scale.maximum)*-1;

        int startPos=0;
        int lastMinorTick=0;
        int gridValuePos=0;
        int minorTickCount=1;
        double tickSize=tickStep;

        // headSize is the depth offset of the frame; 0 means flat, and every depth edge below is
        // guarded by it.
        int headSize=((Chart)this.plotArea).headSize;


        // With a target count, tickStep is ignored. Starting from range/target, the loop compares
        // floor(range/step) for each candidate. The first entry giving a non-zero count only seeds
        // the comparison, and later ones replace the choice only on a strictly smaller distance,
        // so ties keep the earlier step. Range 100, target 10: steps 1, 5 and 10 give 100, 20 and
        // 10 ticks, so 10 wins. If the seed is nearest, the raw quotient stays.
        if(targetTickCount>0)
        {
            tickSize=Math.abs(scaleSize/(double)targetTickCount);
            int lastLabelVisible=0;
            int count1;
            double size1=tickSize;

            if(tickSizes!=null&&tickSizes.length>0)
            {
                // try to pick the tickstep closest to the preferred step
                for(int st=0;st<tickSizes.length;st++)
                {
                    if(lastLabelVisible==0)
                        lastLabelVisible=(int)Math.abs(scaleSize/tickSizes[st]);
                    count1=(int)Math.abs(scaleSize/tickSizes[st]);

                    if( Math.abs( count1-targetTickCount )<Math.abs( lastLabelVisible-targetTickCount))
                    {
                        lastLabelVisible=count1;
                        size1=tickSizes[st];
                    }
                }
            }

            tickSize=size1;
        }


        // A zero line exists only when the paired axis strictly spans zero; a pixel of 0 means no
        // zero line, so a zero that lands on pixel 0 is treated the same way.
        if(a2.scale.minimum<0&&a2.scale.maximum>0)
        {
            gridValuePos=a2.scale.valueToPixel(0);
        }

        int valuePos;
        if(orientation==0)
        {
            // In tickMode 2 the horizontal axis line sits on the paired axis's zero; otherwise it
            // sits at axisPosition.
            if(this.tickMode==2&&gridValuePos!=0)
            {
                valuePos=gridValuePos;
            }
            else
            {
                valuePos=axisPosition;
            }
            if(paintGrid)
            {
                axisPen.drawColoredLine(g,this.x,valuePos,this.x+length,valuePos);
                // Second line a2.length above, at the opposite plot edge, drawn only for flat
                // charts.
                if(this.overlapping&&a2!=null&&headSize==0)
                {
                    axisPen.drawColoredLine(g,this.x,valuePos-a2.length,this.x+length,valuePos-a2.length);
                }

            }
            if(!paintGrid)
            {
                int headSizeOffset=headSize;
                int arrowX[]=new int[4];
                int arrowY[]=new int[4];
                int minPos=a2.scale.valueToPixel(a2.scale.minimum);
                int maxPos=a2.scale.valueToPixel(a2.scale.maximum);

                // Corners 0 and 1 are the axis ends shifted right and up by headSize, and corners
                // 2 and 3 are the ends themselves; the edges drawn join them into the depth face,
                // and a last edge is added at the plot top.
                arrowX[0]=this.x+headSizeOffset+this.offset;
                arrowY[0]=valuePos+a2.offset-headSizeOffset;
                arrowX[1]=this.x+length+headSizeOffset+this.offset;
                arrowY[1]=valuePos+a2.offset-headSizeOffset;

                arrowX[2]=this.x+length+this.offset;
                arrowY[2]=valuePos+a2.offset;
                arrowX[3]=this.x+this.offset;
                arrowY[3]=valuePos+a2.offset;


                if(!inverted)
                {
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[0],arrowY[0],arrowX[1],arrowY[1]);
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[2],arrowY[2],arrowX[1],arrowY[1]);
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[3],arrowY[3],arrowX[0],arrowY[0]);
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[0],this.plotArea.y-headSizeOffset+a2.offset,arrowX[1],this.plotArea.y-headSizeOffset+a2.offset);

                }
            }
            if(gridValuePos!=0&&this.tickMode==0&&!paintGrid)
            {

                // The zero line spans the whole area width; the three depth lines copy it onto the
                // back wall and join the two ends.
                gridPen.drawColoredLine(g,this.x,gridValuePos,this.x+this.width,gridValuePos);
                if(!inverted)
                {
                    if(headSize!=0)
                        gridPen.drawColoredLine(g,this.x+headSize,gridValuePos-headSize,this.x+this.width+headSize,gridValuePos-headSize);
                    if(headSize!=0)
                        gridPen.drawColoredLine(g,this.x,gridValuePos,this.x+headSize,gridValuePos-headSize);
                    if(headSize!=0)
                        gridPen.drawColoredLine(g,this.x+this.width,gridValuePos,this.x+this.width+headSize,gridValuePos-headSize);
                }
            }
        }
        else
        {
            //it's the Y Axis!
            if(this.tickMode==2&&gridValuePos!=0)
            {
                valuePos=gridValuePos;
            }
            else if(inverted)
            {
                valuePos=axisPosition;
            }
            else{
                // A non-inverted vertical axis sits on the right edge of this area, x+width, with
                // its ticks pointing left.
                valuePos=this.x+this.width;
            }
            if(paintGrid)
            {
                axisPen.drawColoredLine(g,valuePos,this.y,valuePos,this.y+length);
                // Second line a2.length to the right, at the opposite plot edge.
                if(this.overlapping&&a2!=null&&headSize==0&&!inverted)
                {
                    axisPen.drawColoredLine(g,valuePos+a2.length,this.y,valuePos+a2.length,this.y+length);
                }

            }

            if(!paintGrid)
            {
                int headSizeOffset=headSize;
                int arrowX[]=new int[4];
                int arrowY[]=new int[4];
                int arrowX2[]=new int[4];
                int arrowY2[]=new int[4];
                int minPos=a2.scale.valueToPixel(a2.scale.minimum);
                int maxPos=a2.scale.valueToPixel(a2.scale.maximum);
                // Corners as for the horizontal case but shifted right and up; arrowX2 repeats the
                // top depth edge a2.length further right, on the far side.
                arrowX[0]=valuePos+a2.offset+headSizeOffset;
                arrowY[0]=this.y-headSizeOffset+this.offset;
                arrowX[1]=valuePos+a2.offset+headSizeOffset;
                arrowY[1]=this.y+length-headSizeOffset+this.offset;
                arrowX[2]=valuePos+a2.offset;
                arrowY[2]=this.y+length+this.offset;
                arrowX[3]=valuePos+a2.offset;
                arrowY[3]=this.y+this.offset;

                arrowX2[0]=valuePos+a2.length+headSizeOffset+a2.offset;
                arrowY2[0]=arrowY[0];
                arrowX2[1]=valuePos+a2.length+headSizeOffset+a2.offset;
                arrowY2[1]=arrowY[1];
                arrowX2[2]=arrowX[1];
                arrowY2[2]=arrowY[1];
                arrowX2[3]=arrowX[0];
                arrowY2[3]=arrowY[0];

                if(!inverted)
                {
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[0],arrowY[0],arrowX[1],arrowY[1]);
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[2],arrowY[2],arrowX[1],arrowY[1]);
                    if(headSize!=0)
                        axisPen.drawColoredLine(g,arrowX[3],arrowY[3],arrowX[0],arrowY[0]);

                    if(headSize!=0)
                    axisPen.drawColoredLine(g,arrowX2[0],arrowY2[0],arrowX2[1],arrowY2[1]);
                }

            }
            if(gridValuePos!=0&&this.tickMode==0&&!paintGrid)
            {

                // Vertical zero line from y to y+height, with copies on the back wall and joins at
                // both ends.
                gridPen.drawColoredLine(g,gridValuePos,this.y,gridValuePos,this.y+this.height);
                if(!inverted)
                {
                    if(headSize!=0)
                        gridPen.drawColoredLine(g,gridValuePos+headSize,this.y-headSize,gridValuePos+headSize,this.y+this.height-headSize);
                    if(headSize!=0)
                        gridPen.drawColoredLine(g,gridValuePos,this.y+this.height,gridValuePos+headSize,this.y+this.height-headSize);
                    if(headSize!=0)
                        gridPen.drawColoredLine(g,gridValuePos,this.y,gridValuePos+headSize,this.y-headSize);
                }
            }
        }



        //draw the limits and the ticks:
        double p=scale.minimum;
        // Caps the loop at 1001 passes, so a step that never moves p past the maximum cannot loop
        // forever. One case is a range of 0 under targetTickCount, which gives a step of 0.
        int safety=0;
        // labelEvery 3 with skipFirst starts the counter at 2, so ticks 1, 4 and 7 are labelled
        // instead of 3, 6 and 9.
        if(this.skipFirst)
            startPos=labelEvery-1;
        Date d=null;
        if(this.startDate!=null)
            d=this.startDate;
        while ((p<=scale.maximum)&&(safety<=1000))
        {
            safety++;
            // The first pass, at scale.minimum, draws nothing unless showFirstLabel is set, but p
            // and the date still advance, so by default date labels begin one dateUnit after
            // startDate.
            if ((safety>1)||showFirstLabel)
            {
             tickCount++;
             startPos++;

             int pos=scale.valueToPixel(p);
             boolean showLabel=false;

             // labelIndices holds 1-based tick numbers counted from the first drawn tick; when set
             // it replaces labelEvery, though startPos still resets at each label.
             if((labelIndices==null)&&(startPos==labelEvery))
                     showLabel=true;
             if(labelIndices!=null)
             {
                for(int i=0;i<labelIndices.length;i++)
                {
                    if(tickCount==labelIndices[i])
                        showLabel=true;
                }
             }
             int tickLength;

            if(showLabel)
            {
                // A reset startPos marks this tick as labelled; the omitNearLabels filter and the
                // label step below both test startPos==0.
                startPos=0;
                tickLength=majorTickLength;
            }
            else
            {
                tickLength=minorTickLength;
            }
            boolean drawTickMark=true;
            // tickPen lines are never drawn at the minimum and appear only in the false pass. With
            // omitNearLabels they appear only at labelled ticks, and in tickMode 0 the value 0 is
            // skipped because the zero line is there.
            if (drawTickMark&&p!=scale.minimum&&!paintGrid&&tickPen!=null)
            {
                if ((startPos==0)||(!omitNearLabels))
                {
                if((tickMode!=0)||(p!=0))
                {

                    // A floor diagonal when headSize is non-zero, then a vertical line on the back
                    // wall shifted right and up by headSize.
                    if(orientation==0)
                    {
                    if(headSize!=0)
                        tickPen.drawColoredLine(g,pos,plotArea.y+this.plotArea.height,pos+headSize,this.plotArea.y+this.plotArea.height-headSize);

                        tickPen.drawColoredLine(g,pos+headSize,this.plotArea.y-headSize,pos+headSize,this.plotArea.y+this.plotArea.height-headSize);
                    }
                    else
                    {
                        // A horizontal line across the back wall shifted by headSize, plus a
                        // diagonal to the left plot edge when headSize is non-zero.
                        tickPen.drawColoredLine(g,this.plotArea.x+headSize,pos-headSize,this.plotArea.x+this.plotArea.width+headSize,pos-headSize);
                        if(headSize!=0)
                            tickPen.drawColoredLine(g,this.plotArea.x,pos,this.plotArea.x+headSize,pos-headSize);
                    }

                }
                }
            }

            if (paintGrid)
            {
                if (drawTickMark)
                {
                    if(orientation==0){
                        // Ticks hang down from the horizontal axis line and are clipped to the
                        // axis span after subtracting offset.
                        if((pos-offset>=this.x)&&(pos-offset<=length+this.x))
                        {
                            axisPen.drawColoredLine(g,pos-offset,valuePos,pos-offset,valuePos+tickLength);
                        }
                    }
                    else
                    {
                        // Inverted vertical ticks point right of the line; normal ones point left.
                        if(inverted)
                        {
                            if((pos-offset>=this.y)&&(pos-offset<=length+this.y))
                            {
                                axisPen.drawColoredLine(g,valuePos,pos-offset,valuePos+tickLength,pos-offset);
                            }

                        }
                        else{
                            if((pos-offset>=this.y)&&(pos-offset<=length+this.y))
                            {
                                axisPen.drawColoredLine(g,valuePos-tickLength,pos-offset,valuePos,pos-offset);
                            }

                        }
                    }

                }
                if(startPos==0)
                {
                    // labelCount is 1-based and indexes customLabels.
                    labelCount++;
                    g.setColor(labelColor);
                    g.setFont(this.labelFont);
                    //convert the value to a nice-looking string
                    String unscaledValue=(new Double(p)).toString();
                    if(this.numberFormat.length()>0)
                    {
                        DecimalFormat nf=new DecimalFormat(this.numberFormat);
                        unscaledValue=(nf.format(new Double(p))).toString();
                    }
                    if(this.useIntegerLabels)
                        unscaledValue=(new Integer((int)p)).toString();

                    if(d!=null)
                    {
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(dateFormat);

                            unscaledValue=formatter.format(d);
                    }
                    if(customLabels!=null)
                    {
                        unscaledValue=" ";
                        if((customLabels.length>=labelCount)&&customLabels[labelCount-1]!=null)
                            unscaledValue=customLabels[labelCount-1];

                    }
                    boolean labelShown=false;
                    // ChartCanvas.drawLabel is tried first; the drawString path below runs only
                    // when it reports the label not shown. Horizontal labels use axisPosition even
                    // when tickMode 2 has moved the axis line.
                    if (drawLabels&&orientation==0&&(pos-offset>=this.x)&&(pos-offset<=length+this.x))
                    {


                        labelShown=ChartCanvas.drawLabel(g,labelFont,labelColor,unscaledValue,(pos-offset),axisPosition+tickLength,false);

                    }
                    if (drawLabels&&orientation==1&&(pos-offset>=this.y)&&(pos-offset<=length+this.y))
                    {
                        // The vertical anchor is one font height left of the tick end, or one
                        // pixel past it when inverted, and y is moved back by half the text width.
                        int offsetX=0,offsetY=0;
                        int rotateX=0,rotateY=0;
                        if(inverted)
                            rotateX=axisPosition+tickLength+1;
                        else
                            rotateX=this.x+this.width-tickLength-g.getFontMetrics().getHeight();

                        rotateY=(pos)-g.getFontMetrics().stringWidth(unscaledValue)/2;
                        labelShown=ChartCanvas.drawLabel(g,labelFont,labelColor,unscaledValue,(rotateX),(rotateY-offset),false);
                    }
                    if(!labelShown)
                    if (drawTickMark)
                    {
                        // Fallback path: the label is split by wrapLabel and each line is drawn
                        // with drawString, with visibility tested on the tick's position rather
                        // than each line's.
                        String[] labels=wrapLabel(unscaledValue);
                        int lineHeight=g.getFontMetrics().getHeight();
                        int unscaledWidth=g.getFontMetrics().stringWidth(labels[0]);;
                        int offsetX=0,offsetY=0;
                        int rotateX=0,rotateY=0;
                        // Vertical labels are right-aligned against the tick end, or start one
                        // pixel past it when inverted; the baseline is the tick pixel, and each
                        // further line sits one font height lower.
                        if(orientation==1)
                        {
                            if(inverted)
                                rotateX=axisPosition+tickLength+1;
                            else
                                rotateX=this.x+this.width-tickLength-unscaledWidth;

                            rotateY=(pos);
                            if((rotateY-offset>=this.y)&&(rotateY-offset<=length+this.y))
                                g.drawString(labels[0],rotateX,rotateY-offset);
                            for(int label=1;label<labels.length;label++)
                            {
                                unscaledWidth=g.getFontMetrics().stringWidth(labels[label]);

                                if(inverted)
                                    rotateX=axisPosition+tickLength+1;
                                else
                                    rotateX=this.x+this.width-tickLength-unscaledWidth;
                                 if ((rotateY-offset>=this.y)&&(rotateY-offset<=length+this.y))
                                g.drawString(labels[label],rotateX,rotateY-offset+lineHeight*label);

                            }
                        }
                        else
                        {
                            // Horizontal labels are centered on the tick, with the first baseline
                            // one font height below the tick end.
                            rotateX=pos-unscaledWidth/2;
                            rotateY=axisPosition+tickLength+lineHeight;
                            if ((pos-offset >= this.x) && (pos - offset <= length + this.x))
                            g.drawString(labels[0],rotateX-offset,rotateY);
                            for(int label=1;label<labels.length;label++)
                            {
                                unscaledWidth=g.getFontMetrics().stringWidth(labels[label]);
                                rotateX=pos-unscaledWidth/2;

                                if ((pos-offset >= this.x) && (pos - offset <= length + this.x))
                                g.drawString(labels[label],rotateX-offset,rotateY+lineHeight*label);

                            }
                        }
                    }
                }
            }


            }
            //figure out the next data point for which to place a tick
            if(this.useLogScale&&this.scale instanceof LogScale)
            {
                // Multiplying from 0 would stay at 0, so p jumps to 1 and is then multiplied. With
                // base 10 and minimum 0 the values go 0, 10, 100, and 1 gets no tick. The date
                // does not advance on this branch.
                if(p==0)
                    p=1;
                tickSize=((LogScale)this.scale).base;
                 p=p*tickSize;
            }
            else{
                p+=tickSize;
                // The date moves one calendar step per tick whatever tickSize is. "w2" gives units
                // 2 and letter w, which adds 14 days; "M" also means months because of
                // toLowerCase, and an unknown letter leaves the date unchanged. A count that is
                // not an integer makes the Integer constructor throw NumberFormatException out of
                // paintAxis.
                if(d!=null)
                {
                    int units=1;
                    if(this.dateUnit.length()>1)
                        units=(new Integer(this.dateUnit.substring(1,this.dateUnit.length())));
                    // the unit letter is the first character, any count follows it
                    String unit=this.dateUnit.length()>0?this.dateUnit.substring(0,1).toLowerCase():"";
                    Calendar c=Calendar.getInstance();
                    c.setTime(d);
                    if(unit.compareTo("d")==0)
                    {
                        c.add(Calendar.DATE,units);
                    }
                    if(unit.compareTo("m")==0)
                    {
                        c.add(Calendar.MONTH,units);
                    }
                    if(unit.compareTo("w")==0)
                    {
                        c.add(Calendar.DATE,7*units);
                    }
                    if(unit.compareTo("y")==0)
                    {
                        c.add(Calendar.YEAR,units);
                    }
                    d=c.getTime();
                }
            }
        }
    }
}
