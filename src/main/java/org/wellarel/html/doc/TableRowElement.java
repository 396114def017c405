/*
 * Represents one table row for layout, page-break handling and painting. layoutColumns works out
 * the row's column count from its own cell colspans plus a shared per-row counter array.
 * Rowspanning cells in earlier rows add to that counter. layoutCells then fills a column grid: it
 * pushes rowspanning cells into the rows below through placeCell and fills gaps with dummy cells.
 * The grid is sized from columnCount, so layoutColumns, setColumnCount or setCells must run first.
 * paint applies page-break-before/after and page-break-inside: avoid, moves rows that do not fit
 * to a new page, paints the row fragment and updates the table's currentY and pendingBottom.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import org.wellarel.html.doc.view.Fragment;
import org.wellarel.html.util.PageBox;
import org.wellarel.pd4ml.pdf.PdfGraphics;

public class TableRowElement extends ParentElement {
    /**
     * Stays -1 until layoutColumns, setColumnCount, setCells or the lazy sum in getColumnCount
     * sets it.
     */
    private int columnCount = -1;
    /**
     * Column grid of this row. A cell spanning several columns occupies each of its slots, and a
     * cell from a row above may already hold a slot.
     */
    private TableCell[] cells = null;
    /**
     * Cached table index of this row, -1 until getRowIndex first asks the table.
     */
    private int rowIndex = -1;
    /**
     * Fragment returned by the last paintFragment call, passed back in on the next paint so
     * painting continues from it.
     */
    private Fragment pendingFragment;
    private boolean overflowed = false;
    /**
     * Set when this row was pushed to a new page; the next paint shifts the origin and may draw a
     * top page-break border.
     */
    private boolean rowSplit = false;
    private boolean breakBeforeDisabled = false;
    /**
     * Counted by paint when summing the leading rows of the table; layoutCells recomputes it.
     */
    private boolean keepTogether = false;
    
    public TableRowElement(Style css, HashMap attributes, boolean anonymous, Document document, StyleContext sc) {
        super(css, attributes, DisplayType.TABLE_ROW, document, sc);
        setKeepTogether(anonymous);
    }    
    
    public String toString() {
        return new StringBuffer("TableRowElement(").append(getDisplayType()).append(") ").toString();
    }
    
    public Table getTable() {
        return (Table)getParent();
    }
    
    /**
     * Must be called row by row in table order, because spans carries, per row index, the columns
     * already taken by rowspanning cells above. For example, a cell with colspan 2 and rowspan 3
     * in row 1 adds 2 to spans[2] and spans[3]; row 2 then reports its own colspans plus 2.
     */
    public int layoutColumns(int[] spans) {
        int count = 0;
        int rowIndex = ((Table)getTable()).getRowIndexOf(this);
        for(int i = 0; i < childCount(); i++) {
            if(getChild(i) instanceof TableCell) {
                TableCell cell = (TableCell)getChild(i);
                count += cell.getColSpan();
                if(cell.getRowSpan() > 1) {
                    for(int j = 1; j < cell.getRowSpan(); j++) {
                        // Rows past the end of spans are ignored, so a rowspan reaching beyond the
                        // table is cut off.
                        if(rowIndex + j < spans.length)
                            spans[rowIndex + j] += cell.getColSpan();
                        else
                            break;
                    }
                }
            }
        }
        // take in account possible additional columns from
        // last spanned rows
        columnCount = (count + spans[rowIndex]);
        return columnCount;
    }
    
    /**
     * Without a prior layoutColumns call, the count is only the sum of every child's colspan, with
     * no columns spanned from rows above.
     */
    public int getColumnCount() {
        if(columnCount < 0) {
            int colCount = 0;
            for(int i = 0; i < childCount(); i++)
                colCount += ((TableCell)getChild(i)).getColSpan();
            columnCount = colCount;
            return columnCount;
        }
        else
            return columnCount;
    }
    
    protected int getRowIndex() {
        if(rowIndex == -1)
            rowIndex = getTable().getRowIndexOf(this);
        return rowIndex;
    }
    
    private TableRowElement getRowAt(int idx) {
        return ((Table)getTable()).getRowAt(idx);
    }
    
    /**
     * The first cell placed in a slot wins; a later cell, or a column index at or beyond
     * columnCount, is silently dropped.
     */
    public void placeCell(TableCell cell, int idx) {
        if(cells == null)
            cells = new TableCell[columnCount];
        
        // column already taken by a cell spanned from above,
        // so we must skip this
        if(idx >= columnCount || cells[idx] != null)
            return;
        else {
            cells[idx] = cell;
        }
    }
    
    /**
     *  Places the cells of this row, and of the rows they span
     *  vertically, into the column grid.
     */
    public void layoutCells() {
        
        // The grid may already exist because rows above placed their rowspanning cells here
        // through placeCell.
        if(cells == null)
            cells = new TableCell[columnCount];
        
        // Assumed true until a cell with another display type is found or the row is fully covered
        // from above.
        setKeepTogether(true);
        
        // Cursor over grid slots; it only moves forward, so cells keep document order left to
        // right.
        int column = 0;
        
        for(int i = 0; i < childCount(); i++) {
            // row already filled
            if(column == columnCount)
                break;

            // search first empty column
            while(column < columnCount && cells[column] != null)
                column++;
            
            // all columns filled by top spanned cells
            if(column == columnCount) {
                // Every slot is held by cells spanning down from above, so this row's own children
                // get no place.
                setKeepTogether(false);
                break;
            }
            
            // skip children that are no cells
            if(!(getChild(i) instanceof TableCell))
                continue;
            
            TableCell cell = (TableCell)getChild(i);
            
            if(cell.getDisplayType() != DisplayType.TABLE_CELL)
                setKeepTogether(false);
            
            // Records whether any cell of this row spans more than one row.
            hasRowSpan |= cell.getRowSpan() > 1;
            // place cell in all spanned columns
            for(int j = 0; j < cell.getColSpan() && column < columnCount; j++, column++) {
                placeCell(cell, column);
                // and all spanned rows
                for(int k = 1; k < cell.getRowSpan(); k++) {
                    // getRowAt yields null past the last row, which ends the downward placement
                    // early.
                    TableRowElement row = (TableRowElement)getRowAt(getRowIndex() + k);
                    // interrupt on last table row
                    if(row == null)
                        break;

                    else
                        row.placeCell(cell, column);
                }
            }
        }
        
        // fill empty columns with dummy TableCells
        for(int i = 0; i < columnCount; i++) {
            // Each run of consecutive empty slots becomes one dummy cell whose colspan is the run
            // length. Example: with 5 columns and slots 2 and 3 empty, begin is 2 and i stops at
            // 4, so a dummy with colspan 2 fills slots 2 to 3.
            if(cells[i] != null)
                continue;
            int begin = i;
            i++;
            while(i < columnCount && cells[i] == null)
                i++;
            // creates dummy cell with only valuable colspan
            cells[begin] = new DummyCellElement(this, null, i - begin, 1, getDocument());
            // copy created dummy to all other columns of same size
            Arrays.fill(cells, begin , i, cells[begin]);
        }
    }
    
    private TableCell getCellAt(int idx) {
        return cells[idx];
    }
    
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
    
    public void applyBorder(PageBox container, int width) {
    }
    
    public TableCell[] getCells() {
        return cells;
    }
    
    /**
     * The row's column count follows the length of the given grid.
     */
    public void setCells(TableCell[] cells) {
        this.columnCount = cells.length;
        this.cells = cells;
    }
    
    public void paint(int x, int y, Rectangle clip, Graphics g) {
        
        if(isHidden())
            return;
        
        if(getParent().getDisplayType() != DisplayType.TABLE)
            return;

        // Vertical offset from the row top for the page-break-after position: bottom plus 1 for a
        // floating table, bottom plus bottom margin otherwise, or above the top margin for a
        // collapsed row.
        int fix = 0;
        if(!getCollapsed())
            fix = getTable().isFloating() ? getBottom() + 1
                        : getBottom() + getMarginBottom();
        else
            fix = -getMarginTop() + 1;
        // PDF output issues real page breaks, except while generating headers and footers; any
        // other Graphics only draws a marker line at the same place.
        if(g instanceof PdfGraphics && !getDocument().isHeaderfooterGeneration()) {
            // Unless break-before is disabled or page-break-before is always, only
            // page-break-after: always breaks, below the row; otherwise the break goes above the
            // row, offset by the bottom margin for floating tables or by the top margin and cell
            // spacing.
            if(!getBreakBeforeDisabled() &&
            !"always".equalsIgnoreCase(getStringStyle("page-break-before", "inherit", false))) {
                if("always".equalsIgnoreCase(getStringStyle("page-break-after", "inherit", false)))
                    ((PdfGraphics)g).pageBreak(y + getTop() + fix);
            }
            else if(getTable().isFloating())
                ((PdfGraphics)g).pageBreak(y + getTop() - getMarginBottom());
            else
                ((PdfGraphics)g).pageBreak(y + getTop() - getMarginTop() - getTable().getCellSpacing());
        }
        else {
            // Marker lines span the full clip width in a fixed color, placed after the row or just
            // below its top margin.
            if(!getBreakBeforeDisabled() &&
                    !"always".equalsIgnoreCase(getStringStyle("page-break-before", "inherit", false))) {
                if("always".equalsIgnoreCase(getStringStyle("page-break-after", "inherit", false))) {
                    g.setColor(new Color(0xfc, 0xdb, 0xd6));
                    g.drawLine(0, y + getTop() + fix, (int) clip.getWidth(), y + getTop() + fix);
                }
            }
            else {
                g.setColor(new Color(0xfc, 0xdb, 0xd6));
                g.drawLine(0, y + getTop() - getMarginTop() + 1,
                        (int) clip.getWidth(), y + getTop() - getMarginTop() + 1);
            }
        }
        
        // Collapsed rows only get break handling and are not painted.
        if(getCollapsed())
            return;
        
        Table table = getTable();
        boolean breaked;

        int jumpOnBreak = 0;
        int fixBreaked = 0;
        boolean afterBreak = false;

        breaked = false;
        // Split handling only applies to PDF output outside header/footer and RTF generation, for
        // rows with a positive bottom and page-break-inside: avoid.
        if(g instanceof PdfGraphics && !getDocument().isHeaderfooterGeneration() && !getDocument().isRtfGeneration() && getBottom() > 0 && "avoid".equalsIgnoreCase(getStringStyle("page-break-inside", "auto", false))) {
            
            // sum the minimum heights of the leading keep-together rows
            int ar, sum;
            TableRowElement r = null;
            ar = sum = 0;
            // Counts consecutive keep-together rows from table row 0 up to a fixed limit and sums
            // their minimum heights plus cell spacing. r ends as the row that stopped the scan, or
            // null when the table ran out of rows.
            for(int i = 0; i < 82; i++) {
                r = (TableRowElement)getRowAt(i);
                if((r == null) || (!r.getKeepTogether()))
                    break;
                ar++;
                sum += r.getMinHeight() + table.getCellSpacing();
            }
            
            // breaked takes the split flag set when this row was moved to a new page on an earlier
            // paint.
            if(breaked = getRowSplit()) {
                int topMargin = table.getMarginTop();

                // floated
                if(table.isFloating() && (r == null || !getDocument().isEnableTableBreaks() ||
                ar <= 0 || !(sum > 0)))
                {
                    TableCell cell = (TableCell)getCellAt(0);
                    int floatedBottomMargin = cell.getMarginBottom();
                    if(cell != null) {
                        if(topMargin > floatedBottomMargin)
                            ((PdfGraphics)g).shiftOrigin(topMargin - floatedBottomMargin);
                        else
                            fixBreaked = floatedBottomMargin - topMargin;
                    }
                }
                else
                //not floated
                {
                    ((PdfGraphics)g).shiftOrigin(topMargin);
                }
                // Clearing both the row flag and the table's break row lets a later row register
                // the next split.
                setRowSplit(false);
                //cleanup pagebreak row mark
                table.setPageBreakRow(-1);

                //table breakable
                int subRows = 0;
                // If the leading keep-together rows and this row fit on one page, paintRows paints
                // rows here. A positive returned height becomes an origin shift, and the table
                // restarts at this row.
                if(r != null && getDocument().isEnableTableBreaks() &&
                        ar > 0 && sum > 0 &&
                        sum + getHeight() < ((PdfGraphics)g).getUserSpaceHeight())
                {
                    int height = 0;
                    if((height = table.paintRows(x, y + getTop(), clip, g, getRowIndex())) > 0) {
                            fixBreaked = height;
                            ((PdfGraphics)g).shiftOrigin(fixBreaked);
                            //set new start row
                            table.setStartRow(getRowIndex());
                    }
                    // no top page-break border for this row
                    breaked = false;
                }

                // Tells the painting step below to realign table.currentY with the new page.
                afterBreak = true;
            }

            //page break
            if(!((PdfGraphics)g).fitsTheCurrentPage(y + getTop(), getHeight() + table.getMarginBottom() + table.getCellSpacing())) {
                int pageBreakBorderWidth = getIntStyle("pd4ml-page-break-border-bottom-width", 0, false);
                int pageBreakBorderStyle = getBorderStyle("pd4ml-page-break-border-bottom-style");
                Color pageBreakBorderColor = getColorStyle("pd4ml-page-break-border-bottom-color", Color.lightGray, false);
                int rowIndex = this.getRowIndex();
                if (rowIndex > 0){
                    TableRowElement prevRow = (TableRowElement) table.getRowAt(rowIndex - 1);
                    if (prevRow != null)
                        prevRow.breaksAfter = true;
                }

                //draw piece of bottom pagebreak border
                paintBorderSegment(x, y, g, -1, pageBreakBorderWidth, pageBreakBorderStyle, pageBreakBorderColor);
                
                ((PdfGraphics)g).pageBreak(y + getTop() - table.getCellSpacing());
                
                // Only the first row that fails to fit records itself, and only that row is
                // flagged for shifting on its next paint.
                if(table.getPageBreakRow() < 0) {
                    setRowSplit(true);
                    table.setPageBreakRow(getRowIndex());
                }
                return;
            }
        }

        if(getBottom() > 0 && getWidth() > 0) {
            if(afterBreak)
                table.currentY = y + getTop() - fixBreaked;
            // A null fragment marks the row as overflowed; that flag is passed to every later
            // paintFragment call.
            this.pendingFragment = paintFragment(x + getLeft(), y + getTop(), g, getWidth(), pendingFragment, getOverflowed());
            if(this.pendingFragment == null)
                setOverflowed(true);
            int pendingHeight = getTop() + getBottom();

            // For floating tables the height comes from the first grid cell, including its bottom
            // border, plus the part of its bottom margin that exceeds the table's.
            if(table.isFloating()){
                TableCell floatedCell = (TableCell)getCellAt(0);
                if(floatedCell != null) {
                    pendingHeight = floatedCell.getTop() + floatedCell.getBottom() + floatedCell.getBorderBottom();
                    // cell bottom margin that exceeds the table's one
                    if(floatedCell.getMarginBottom() > table.getMarginBottom()) {
                        pendingHeight += floatedCell.getMarginBottom() - table.getMarginBottom();
                        if(table.getMarginBottom() == 1)
                            pendingHeight += 1;
                    }

                }
            }

            // Distance from the table's currentY to this row's painted bottom.
            table.pendingBottom = y + pendingHeight - table.currentY;
        }

        // Still true only when the row was split and the leading rows were not repainted; the top
        // border sits its own width above the row.
        if(breaked) {
            int pageBreakBorderWidth = getIntStyle("pd4ml-page-break-border-top-width", 0, false);
            int pageBreakBorderStyle = getBorderStyle("pd4ml-page-break-border-top-style");
            Color pageBreakBorderColor = getColorStyle("pd4ml-page-break-border-top-color", Color.lightGray, false);
            //draw piece of top pagebreak border
            paintBorderSegment(x, y, g, -pageBreakBorderWidth, pageBreakBorderWidth, pageBreakBorderStyle, pageBreakBorderColor);
        }
    }
    
    //draw a horizontal piece of pagebreak border
    private void paintBorderSegment(int x, int y, Graphics g, int margin, int width, int style, Color color) {
        
        // A width below 1, including the default 0 when the style is unset, draws nothing. Style 0
        // is solid, positive styles are dashed or dotted, and the remaining values take the
        // line-only branch.
        if(width < 1)
            return;
        g.setColor(color); 
        
        if (width == 1)
        {
            // The segment covers the side borders too; right is inclusive.
            int left =  x - getBorderLeft();
            int right = x + getWidth() + getBorderRight() - 1;
            int top = y + margin + getTop()  ;
            
            if(style > 0) // dashed or dotted
            {
                // Dots go right to left on a 4-unit pitch, with one extra unit on the first
                // startpoint steps to absorb the remainder. Example: a 10-unit span gives
                // startpoint 13 % 4 = 1, steps 5 then 4, dots at right, right-5 and right-9, which
                // is left.
                int padding = (4 - width);
                int startpoint = (right - left + 1 + padding) % 4;
                for (int i = right; i >= left;) {
                    if(style == 2)
                        g.fillRect(
                            i, top, width, width);
                    else
                        g.fillOval(
                            i, top, width, width);
                    
                    i -= (width + padding + ((startpoint--) < 1 ? 0 : 1));
                }
            }
            else // solid
                g.drawLine(left, top, right, top);

        }
        else
        {
            if(style > 0) { // dashed or dotted
                int left =  x - getBorderLeft();
                int right = x + getWidth() + getBorderRight() - 1;
                int top = y + margin + getTop();
                int length = width;
                
                // Styles other than 1 use dashes twice the border width long.
                if (style != 1)
                    length *= 2;
                
                // Offsets are relative to left and cover the span right - left.
                int[] points = computeDashes(style, length, right - left, 0);
                
                for(int i = 0; i < points.length; i++) {
                    
                    if(style == 1) {
                        if(width == 2)
                            g.fillRect(left + points[i], top, width, width);
                        else
                            g.fillOval(left + points[i], top, width, width);
                    }
                    else
                        g.fillRect(left + points[i], top, 2*width, width);
                        
                }
            }
            else { // solid or ridged

                //Prepare 4 corners points
                int[] xPoints = new int[4];
                int[] yPoints = new int[4];
                
                // Four corners of a rectangle as wide as the row plus side borders and width units
                // tall, starting margin units from the row top.
                xPoints[0] = x - getBorderLeft();
                xPoints[1] = x + getWidth() + getBorderRight();
                xPoints[2] = xPoints[1];
                xPoints[3] = xPoints[0];
                
                yPoints[0] = y + margin + getTop();
                yPoints[1] = yPoints[0];
                yPoints[2] = yPoints[0] + width;
                yPoints[3] = yPoints[2];
                
                // draw solid border
                if(style == 0)
                    g.fillPolygon(xPoints, yPoints, 4);
                else // draw ridged border
                {
                    // Non-solid styles here draw only the top and bottom edges of that rectangle.
                    g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                    g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
                }
            }
        }
        
    }
    /*
     * Lowest child height plus paddings, margins and borders of the row.
     */    
    public int getMinHeight() {
        // Lays the row out first so child heights are valid. With no children the minimum starts
        // from -1, so only the box extras, less one, remain.
        if(!isLayouted())
            ensureLayout(this, false);

        int height = -1;
        for(int i = childCount() - 1; i >= 0; i--)
            if(height < 0)
                height = getChild(i).getHeight();
            else
                height = Math.min(height, getChild(i).getHeight());

        return height + getPaddingBottom() + getPaddingTop() +
        getMarginTop() + getMarginBottom() +
        getBorderTop() + getBorderBottom();
    }
    
    /**
     * Set in layoutCells when any of this row's cells spans more than one row.
     */
    private boolean hasRowSpan;
    // uses in pageBreaks block
    public boolean breaksAfter;
    private boolean header;
    public void setHeader(boolean header) {
        this.header = header;
    }
    public boolean getHeader() {
        return header;
    }
    public boolean getRowSplit() {
        return rowSplit;
    }
    public void setRowSplit(boolean rowSplit) {
        this.rowSplit = rowSplit;
    }
    private boolean collapsed;
    public boolean getCollapsed() {
        return collapsed;
    }
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
    public boolean getOverflowed() {
        return overflowed;
    }
    public void setOverflowed(boolean overflowed) {
        this.overflowed = overflowed;
    }
    public boolean getBreakBeforeDisabled() {
        return breakBeforeDisabled;
    }
    public void setBreakBeforeDisabled(boolean breakBeforeDisabled) {
        this.breakBeforeDisabled = breakBeforeDisabled;
    }
    public boolean getKeepTogether() {
        return keepTogether;
    }
    public void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }
    /**
     * The new top is the offset plus top margin and top border, clamped at 0. Example: offset -5,
     * margin 2, border 1 gives -2, stored as 0.
     */
    public void shiftVertical(int offsetY) {
        if(!isLayouted())
            ensureLayout(this, true);
        int top = offsetY + getMarginTop() + getBorderTop();
        setTop(java.lang.Math.max(0, top));
    }
}
