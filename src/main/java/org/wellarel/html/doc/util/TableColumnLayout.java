/*
 * Computes table column widths from the min, preferred, set and percentage widths of the cells and
 * from per-column width specs. The constructor builds a Grid with one ColumnInfo per column, fills
 * each one's size slots through computeColumnMetrics (single-span cells first, then resolveSpans
 * for cells spanning several columns) and records the table's min and max totals. fitColumns needs
 * that state: it starts every column at its min size and grows them in stages (percentage, set
 * width, spanning maximum, preferred), writing each final width into slot 9. getSpanWidth,
 * getCellOffset and getRequiredWidth read those widths back.
 */
package org.wellarel.html.doc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.wellarel.html.doc.TableCell;

/**
 * Computes the widths of the columns of a table.
 */
public class TableColumnLayout {

    /**
     * Caps the table width in collapsing mode: getAvailableWidth returns it there, and the
     * constructor limits the max total to it.
     */
    protected int maxWidth;
    /**
     * Holds tableWidth only when borders are not collapsing; otherwise 0, which makes
     * getAvailableWidth fall back to maxWidth.
     */
    protected int fixedWidth = 0;
    /**
     * cellSpacing is counted once per column holding a cell plus once more at the end. leftInset
     * only shrinks the width that percentages apply to. extraWidth is added to a set table width
     * and taken off again before the columns are fitted.
     */
    private int cellSpacing, leftInset, extraWidth;
    private boolean collapsing, pendingFlag = false, collapsedFlag = false;
    private int cellPadding;
    private Grid grid;
    /**
     * Set by computeColumnMetrics and again by fitColumns. computeTableWidth and
     * distributePercentWidths subtract it from the width before applying percentages, so they see
     * whichever of those ran last.
     */
    private int totalSpacing = 0;
    /**
     * When false, a cell's horizontal insets are added on top of the width its percentage gives,
     * and a set width is kept even when another cell's content is wider.
     */
    private boolean contentBoxSizing = true;
    private int columnCount;

    /**
     * Runs the whole measuring phase at once: the column sizes, the dirty flag that tells
     * fitColumns to distribute percentages, and the min and max table totals are all set before it
     * returns. Only the length of zoList is read, as the row count. caws is indexed by row, then
     * column, and holds the same cell object in every slot a spanning cell covers.
     */
    public TableColumnLayout(List[] zoList, TableCell[][] caws,
                             Object[] columnSpecs, int columnCount, int tableWidth,
                             int maxWidth, int leftInset, int extraWidth,
                             int cellSpacing, boolean isCollapsingBorders,
                             int cellPadding) {

        this.maxWidth = maxWidth;
        this.fixedWidth = !isCollapsingBorders ? tableWidth
                : 0;
        this.collapsing = isCollapsingBorders;
        this.cellPadding = cellPadding;
        this.cellSpacing = cellSpacing;
        this.leftInset = leftInset;
        this.extraWidth = extraWidth;
        // Grid sizes its column array from this field, so it must be assigned before the Grid is
        // created below.
        this.columnCount = columnCount;

        //This Grid implements all utility methods for keeping track
        //of the Columns and their sizes
        this.grid = new Grid(zoList, caws, columnSpecs);

        //Gets the available width, taking in account, border-collapse: collapse;
        int tableWidth1 = this.grid.getAvailableWidth();

        boolean returnReductionNeeded;
        // Compute raw col widths.
        returnReductionNeeded = computeColumnMetrics(tableWidth1);

        this.grid.setDirty(returnReductionNeeded);

        // Fills totalSize (sum of min sizes plus spacing) and maxSize (sum of maximum-or-preferred
        // sizes plus spacing), which the next two lines read.
        this.grid.computeSizes();
        int w = this.grid.getTotalSize();
        int superW = this.grid.getMaxSize();
        // With collapsing borders and percentages, the max size is estimated again from the
        // percentages: a column with 100 pixels of content that asks for 0.25 needs a table of
        // about 400.
        if (returnReductionNeeded && isCollapsingBorders) {
            superW = computeTableWidth(tableWidth1);
        }

        // The larger of the min total and the max size, the latter capped at maxWidth only when
        // collapsing: min total 300, max size 900 and maxWidth 600 give 600 when collapsing, 900
        // otherwise.
        int total = Math.max(isCollapsingBorders ? Math.min(superW, this.maxWidth) : superW, w);

        this.grid.setMaxTotal(total);
        this.grid.setMaxSize(superW);
    }

    public String toString() {
        return "";
    }

    /**
     * Sums the current column widths with one cellSpacing between neighbours. Before fitColumns
     * runs, those widths are the min sizes set by computeColumnMetrics.
     */
    public int getRequiredWidth() {
        return this.grid.getTotalSpacing();
    }

    /**
     * Tells whether a column with the given flags takes part in the given
     * distribution mode.
     */
    boolean isEligible(int distMode, int columnFlags, ColumnInfo col) {
        // A flag of -1 means no earlier stage has claimed the column. Stage 5 also accepts columns
        // claimed by the set-width stage (flag 2), so a spanning cell's larger maximum can still
        // widen a column that has a set width. Any other mode gives false, and the column argument
        // is not consulted.
        boolean returnReductionNeeded = false;
        switch (distMode) {
            case 1: // preferred sizes
            case 2: // set widths
            case 6: // percentage widths
            {
                if (-1 == columnFlags) {
                    returnReductionNeeded = true;
                }
                break;
            }
            case 5: // maximum sizes from spanning cells
            {
                if ((-1 == columnFlags) ||
                    (2 == columnFlags)) {
                    returnReductionNeeded = true;
                }
                break;
            }

            default:
                break;
        }
        return returnReductionNeeded;
    }

    /**
     * True when the cell asks for a percentage width; the callers use it to decide whether
     * percentage distribution is needed.
     */
    boolean hasPositiveWidth(TableCell cell) {
        if (cell.getPercentWidth() > 0.0f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the percentage slots 6 (single cells) and 7 (spanning cells) to -1, so each fitColumns
     * call rebuilds them instead of building on the previous run.
     */
    void resetPreferredSizes(Grid grid, int columnCount) {
        for (int i = 0; i < columnCount; i++) {
            ColumnInfo columnInfo = grid.getColumn(i);
            if (null != columnInfo) {
                columnInfo.setSize(6, -1);
                columnInfo.setSize(7, -1);
            }
        }
    }

    /**
     * Assigns each column's width in slot 9. Returns false only when no usable width exists;
     * otherwise it returns true, even when it stops early and leaves columns at their min sizes or
     * only partly grown. The first stage that cannot be met in full shares the remaining space
     * among its columns and ends the method.
     */
    public boolean fitColumns() {
        int extra = this.extraWidth;
        int tableWidth = grid.getAvailableWidth();
        // A width of 1073741824 is replaced by maxWidth when that is smaller; if both are
        // 1073741824, no widths are assigned.
        if (1073741824 == tableWidth) {
            tableWidth = Math.min(tableWidth, this.maxWidth);
            if (1073741824 == tableWidth) {
                return false;
            }
        }

        // Clear extra percent borders from last time...
        resetPreferredSizes(this.grid, this.columnCount);

        int percentTableWidth = 0;
        // distributePercentWidths runs before totalSpacing is reset below, so it works with the
        // spacing from the previous pass. Its table width, less extraWidth, becomes
        // percentTableWidth: a result of 800 with tableWidth 600 and extra 20 gives 580.
        if (this.grid.isDirty()) {
            int superW = distributePercentWidths(tableWidth,
                                                 this.collapsing);
            if (superW > 0) {
                this.grid.setMaxSize(superW);
            }
            percentTableWidth = Math.max(Math.min(superW, tableWidth) - extra, 0);
        }
        // The budget for the columns leaves out extraWidth and is never negative.
        int availWidth = Math.max(0, tableWidth - extra);
        this.totalSpacing = 0;

        int spacing = this.cellSpacing, minSize = 0, columnsUsed = 0;
        // Puts every column back at its min size. A column counts as used when any of its min,
        // preferred, maximum, percentage or frame sizes is positive, and spacing is added for each
        // column that holds a cell.
        for (int i = 0; i < this.columnCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (columnInfo != null) {
                int sizeMin = columnInfo.getMinSize();
                this.grid.setColumnWidth(i, sizeMin);
                minSize += sizeMin;
                if ((columnInfo.getMinSize() > 0) ||
                    (columnInfo.getPreferredSize() > 0) ||
                    (columnInfo.getMaximumSize() > 0) ||
                    (columnInfo.getStretchSize() > 0) ||
                    (columnInfo.getSize(8) > 0)) {
                    columnsUsed += 1;
                }

                if (this.grid.countCellsInColumn(i) > 0) {
                    this.totalSpacing += spacing;
                }
            }
        }
        if (this.totalSpacing > 0) {
            // One more spacing closes the row: three columns with cells and spacing 2 give 8.
            this.totalSpacing += spacing;
        }

        int totalSize = minSize + this.totalSpacing;
        // Not even the min sizes fit, so the columns keep their min widths. When collapsing, this
        // early exit is skipped if percentages produced a width.
        if (!this.collapsing && (availWidth < totalSize)) {
            return true;
        }
        if (this.collapsing && availWidth < totalSize && (0 == percentTableWidth)) {
            return true;
        }

        // These arrays are indexed by the mode numbers used below; countColumnTypes fills them
        // with counts, target totals and min totals per group.
        int[] colCount = new int[10];
        int[] totalWidth = new int[10];
        int[] minWidth = new int[10];
        int sizeFour = countColumnTypes(colCount,
                                        totalWidth, minWidth);

        if (this.collapsing) {
            if (percentTableWidth > 0) {
                availWidth = percentTableWidth;
            }
        }
        // Every column already sits at its min size, so each stage adds only its growth beyond the
        // min to usedWidth.
        int usedWidth = totalWidth[0] + this.totalSpacing;

        // -1 marks a column no stage has claimed yet. Stages write their mode (or 8 for a frame
        // size), and distributeRemainder later writes 99 to leave a column out.
        int[] columnFlags = new int[this.columnCount];
        for (int i = 0; i < this.columnCount; i++) {
            columnFlags[i] = -1;
        }

        // Percentage columns.
        if (colCount[6] > 0) {
            int percentSize = usedWidth +
                              totalWidth[6] - minWidth[6];
            if (percentSize > availWidth) {
                distributeSpace(availWidth - usedWidth, 6, false,
                                columnFlags);
                return true;
            } else {
                usedWidth = growColumns(usedWidth, columnFlags, 6);
            }
        }
        // Later stages run only while space is left, and use the grow form of distributeSpace
        // (PreferredMatters true), which hands out just the remaining amount.
        if (usedWidth < availWidth) {
            if (colCount[2] > 0) {
                int percenSize = usedWidth +
                                 totalWidth[2] - minWidth[2];
                if (percenSize > availWidth) {
                    distributeSpace(availWidth - usedWidth, 2, true,
                                    columnFlags);

                    return true;
                } else {
                    usedWidth = growColumns(usedWidth, columnFlags, 2);
                }
            }
        }

        if (usedWidth < availWidth) {
            if (colCount[5] > 0) {
                // Group 5 counts from the set width where one exists, because stage 2 will already
                // have grown those columns to it.
                int pendingSize = usedWidth +
                                  totalWidth[5] - minWidth[5];
                if (pendingSize > availWidth) {
                    distributeSpace(availWidth - usedWidth, 5, true,
                                    columnFlags);
                    return true;
                } else {
                    usedWidth = growColumns(usedWidth, columnFlags, 5);
                }
            }
        }
        if (usedWidth < availWidth) {
            // Preferred-only columns and frame columns share this stage. In mode 1, growColumns
            // and distributeSpace use a column's frame size (slot 8), when it is set, in place of
            // its preferred size.
            if (colCount[8] + colCount[1] > 0) {
                int minMaxWidth = usedWidth +
                                  totalWidth[8] - minWidth[8] +
                                  totalWidth[1] - minWidth[1];
                if (minMaxWidth > availWidth) {
                    distributeSpace(availWidth - usedWidth, 1, true,
                                    columnFlags);
                    return true;
                } else {
                    usedWidth = growColumns(usedWidth, columnFlags, 1);
                }
            }
        }

        // Outside collapsing mode, a budget of 1073741824 is not handed out as a remainder.
        if ((availWidth == 1073741824) && !this.collapsing) {
            return true;
        }
        // When collapsing, the leftover is measured against percentTableWidth, so nothing is
        // distributed when no percentages applied and it stayed 0.
        if ((this.collapsing &&
             (percentTableWidth - usedWidth > 0)) ||
            (!this.collapsing && (usedWidth < availWidth))) {
            // Hand out the space that is left over to the columns that
            // are still free to grow.
            boolean allow_pending = (colCount[6] != columnsUsed);
            // Percentage columns are closed to the remainder only when some used column is not a
            // percentage column. Set-width and spanning-maximum columns are closed only when their
            // count, added to the percentage count, is below the used-column count. Frame-grown
            // columns are closed whenever a preferred-only column exists.
            boolean allow_max_min = ((colCount[6] + colCount[2] + colCount[5]) < columnsUsed);
            boolean allow_preferred = ((colCount[1] > 0));
            boolean allow_no_pref_frame = ((colCount[8] != sizeFour));
            if (this.collapsing) {
                distributeRemainder(percentTableWidth - usedWidth,
                                    columnFlags, allow_pending, allow_max_min,
                                    allow_preferred, allow_no_pref_frame);
            } else {
                distributeRemainder(availWidth - usedWidth,
                                    columnFlags, allow_pending, allow_max_min,
                                    allow_preferred, allow_no_pref_frame);
            }
        }

        return true;
    }

    /**
     * Returns the size of the column that the given mode works with, or -1.
     */
    int getColumnSize(ColumnInfo columnInfo, int mode) {
        // Mode 6 reads the larger of slots 6 and 7, mode 1 the larger of slots 1 and 4, and modes
        // 2 and 5 their own slot. A -1 left by resetSizes passes through and means no size for
        // that mode.
        int retVal = -1;
        switch (mode) {
            case 6: // percentage
                retVal = columnInfo.getStretchSize();
                break;
            case 5: // maximum from spanning cells
            case 2: // set width
            {
                retVal = columnInfo.getSize(mode);
                break;
            }
            case 1: // preferred
                retVal = columnInfo.getPreferredSize();
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * Grows the eligible columns to their size for the given mode.
     *
     * @return the used width after growing
     */
    int growColumns(int usedWidth, int[] flags, int mode) {
        // Each eligible column with a size for the mode is raised to that size but never lowered,
        // and usedWidth gains the difference: width 40 and target 70 give 70, and usedWidth grows
        // by 30. The column is claimed even when it was already wide enough, so later stages skip
        // it. In mode 1, a frame size of 0 or more replaces the preferred size and the column is
        // flagged 8.
        int colCount = this.grid.getColumnCount();

        for (int i = 0; i < colCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null != columnInfo) {
                if (isEligible(mode, flags[i], columnInfo)) {
                    int colWidth = this.grid.getColumnWidth(i);
                    int growSize = getColumnSize(columnInfo, mode);
                    boolean adjustSet = false;

                    if (1 == mode) {
                        int frameSize = columnInfo.getSize(8);
                        if (frameSize >= 0) {
                            growSize = frameSize;
                            adjustSet = true;
                        }
                    }
                    if (-1 != growSize) {
                        if (growSize > colWidth) {
                            this.grid.setColumnWidth(i, growSize);
                            //record delta grown
                            usedWidth += growSize - colWidth;
                        }
                        flags[i] = (adjustSet) ? 8 : mode;
                    }
                }
            }
        }

        return usedWidth;
    }

    /**
     * Spreads the remaining width over the columns that may still grow.
     */
    void distributeRemainder(int availWidth, int flags[],
                             boolean allowPending, boolean allowMaxMin,
                             boolean respectPreferredSizes, boolean allowNoPrefFrame) {

        int colCount = this.grid.getColumnCount();

        // Prune columns.
        for (int i = 0; i < colCount; i++) {
            // Pruned columns are marked 99 in flags. A column flagged 8 is pruned when preferred
            // sizes are respected, or else when frames without a preference are allowed and the
            // column's own flags are 4.
            if (allowPending && (6 == flags[i])) {
                flags[i] = 99;
            } else if (allowMaxMin && (2 == flags[i] ||
                                       5 == flags[i])) {
                flags[i] = 99;
            } else if (8 == flags[i]) {
                if (respectPreferredSizes) {
                    flags[i] = 99;
                } else if (allowNoPrefFrame) {
                    ColumnInfo columnInfo = this.grid.getColumn(i);
                    if ((null != columnInfo) &&
                        (4 == columnInfo.getFlags())) {
                        flags[i] = 99;
                    }
                }
            }
        }

        // Distribute the remaining space.
        int colWidths = 0;
        int colUsed = 0;
        int usedWidth = 0;
        // Only columns that are neither pruned nor flag-4 frames weigh in, with their current
        // widths.
        for (int i = 0; i < colCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);

            if (null == columnInfo) {
                continue;
            }

            boolean noPrefFrame = (allowNoPrefFrame &&
                                   (4 == columnInfo.getFlags()));
            if ((99 != flags[i]) && !noPrefFrame) {
                colWidths += this.grid.getColumnWidth(i);
                ++colUsed;
            }
        }
        if (0 == colUsed) {
            // This can happen if all of the columns have been pruned.
            colUsed = colCount;

        }
        for (int i = 0; i < colCount; i++) {
            if (99 == flags[i]) {
                continue;
            }
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (allowNoPrefFrame &&
                ((null == columnInfo) || (4 == columnInfo.getFlags()))) {
                continue;
            }

            // Each share is the remainder in proportion to the column's current width, rounded:
            // with 50 left and widths 30 and 70, the shares are 15 and 35. With colWidths at 0,
            // every column gets an equal share, and rounding can leave space unassigned: three
            // columns sharing 10 get 3 each.
            int width = this.grid.getColumnWidth(i);
            float factor;
            factor = (0 == colWidths)
                     ? 1.0f / colUsed
                     : (float) width / (float) colWidths;

            int delta = (int) ((float) availWidth * factor + 0.5f);
            // A share that would overshoot what is still left gets exactly the rest instead, and
            // no later column receives anything.
            if (delta > availWidth - usedWidth) {
                // We have allocated all of the remainder to
                // this column.
                this.grid.setColumnWidth(i, width + availWidth - usedWidth);
                return;
            } else {
                this.grid.setColumnWidth(i, width + delta);
                usedWidth += delta;
            }
        }
    }

    /**
     * Collects the cells of a column that span more than one column,
     * sorted by span.
     *
     * @return the number of cells collected
     */
    int collectSpanningCells(Grid grid, int colIndex, int rowCount, CellSpan[] cells) {
        // getCell reports a spanning cell only at its first row and column, so each cell is
        // collected once, at the column where it starts. That gives at most one entry per row, so
        // cells needs rowCount slots. Sorting puts narrower spans first.
        int offset = 0;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            TableCell cell = grid.getCell(rowIndex, colIndex);
            if (null != cell) {
                int cellSpan = cell.getColSpan();
                if (cellSpan > 1) {
                    cells[offset] = new CellSpan();
                    cells[offset].cell = cell;
                    cells[offset].span = cellSpan;
                    ++offset;
                }
            }
        }
        if (offset > 1) {
            sortBySpan(cells, offset);
        }
        return offset;
    }

    /**
     * Spreads the sizes of the spanning cells over the columns they span.
     *
     * @return whether any cell has a percentage width
     */
    boolean resolveSpans(boolean resolveStretches, boolean resolveFrames) {
        // Starts from the caller's flag, so a true passed in is returned as true; any spanning
        // cell with a percentage also sets it.
        boolean returnReducationNeeded = resolveFrames;

        // Initialize the max/min and pref columns from the spanning cells.
        int colCount = this.grid.getColumnCount();
        int slotCount = this.grid.getSlotCount();

        // Clears the spanning min, preferred and set-width slots (3, 4 and 5) so the spans are
        // folded in afresh. The spanning percentage slot 7 is left as it is.
        for (int i = colCount - 1; i >= 0; --i) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null != columnInfo) {
                columnInfo.setSize(3, -1);
                columnInfo.setSize(5, -1);
                columnInfo.setSize(4, -1);
            }
        }

        // Now add in the maxMin and preferred sizes from the spanning cells.
        int rowCount = this.grid.getRowCount();

        CellSpan[] cells = new CellSpan[rowCount];
        if (null == cells) {
            return returnReducationNeeded;
        }
        // Columns are visited right to left, and within each start column the narrower spans come
        // first.
        for (int colIndex = slotCount - 1; colIndex >= 0; --colIndex) {
            int offset = collectSpanningCells(this.grid,
                                              colIndex,
                                              rowCount,
                                              cells);
            for (int i = 0; i < offset; i++) {
                CellSpan cellSpan = cells[i];
                TableCell cell = cellSpan.cell;
                // Make sure the span is truncated to the array
                int realSpan =
                        Math.min(cellSpan.span, slotCount - colIndex);
                // Size types 0, 1 and 2 are the cell's min, preferred and set widths; a set width
                // is never taken below the cell's min width.
                for (int sizeType = 0; sizeType < 3; sizeType++) {
                    int size = 0;
                    if (0 == sizeType) {
                        size = (int) cell.getMinWidth();
                    } else if (1 == sizeType) {
                        size = (int) cell.getPreferredWidth();
                    } else {
                        int hr = cell.getFixedWidth();
                        if (hr > 0) {
                            size = Math.max(hr,
                                            (int) cell.getMinWidth());
                        }
                    }
                    if (0 < size) {
                        // Only the min width tries the earlier modes: 0 (percentage room) when
                        // resolveStretches is set, else 1 (maximum room). Preferred and set widths
                        // go straight to mode 3. distributeSpan skips modes with nothing to fill
                        // and returns the mode it used. If that mode could not absorb the whole
                        // size, the loop moves on to the next mode; each retry sees the mins
                        // already raised, so only the rest is spread. Mode 3 always reports done,
                        // so the loop ends there at the latest.
                        int startMode = (resolveStretches)
                                        ? 0
                                        : 1;
                        if (0 != sizeType) {
                            startMode = 3;
                        }
                        for (int mode = startMode; mode <= 3; mode++) {
                            SpanResult spanresult;
                            spanresult = distributeSpan(sizeType,
                                                        cell, size,
                                                        colIndex,
                                                        realSpan, mode);
                            mode = spanresult.mode;
                            if (spanresult.done) {
                                break;
                            }
                        }
                    }
                }
                // Remember whether we saw any cell widths.
                if (!returnReducationNeeded) {
                    returnReducationNeeded |= hasPositiveWidth(cell);
                }
            }
        }
        return returnReducationNeeded;
    }

    /**
     * Spreads one size of a spanning cell over the columns it spans.
     *
     * @return the mode used and whether the size was spread completely
     */
    SpanResult distributeSpan(int sizeIndex, TableCell cell,
                              int cellSize, int colIndex, int cellSpan,
                              int distMode) {

        boolean done = true;

        int totalSpacing = 0;
        int spannedTotal = 0;
        int prefMinTotal = 0;
        int maxMinTotal = 0;
        int pendingMinTotal = 0;
        int allPendingTotal = 0;
        int pendingTotal = 0;
        int maxTotal = 0;
        int pendingCells = 0;
        int stretchRoom = 0;
        int spannedSize = 0;
        int maxRoom = 0;
        int prefRoom = 0;
        int spacing = this.cellSpacing;
        // Totals over the spanned columns: all min sizes; percentage sizes with their mins; the
        // maximum sizes and mins of columns without a percentage; the preferred sizes and mins of
        // columns whose slots 6 and 2 sum to 0 or less (both unset gives -2); the spacing before
        // each spanned column after the first that holds a cell; and the count of columns with
        // neither a percentage nor a maximum.
        for (int i = 0; i < cellSpan; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(colIndex + i);
            if (null == columnInfo) {
                continue;
            }
            int minSize = Math.max(columnInfo.getMinSize(), 0);
            int pendingSize = Math.max(columnInfo.getStretchSize(), 0);
            int maxSize = Math.max(columnInfo.getMaximumSize(), 0);
            int prefSize = Math.max(columnInfo.getPreferredSize(), minSize);
            if (pendingSize == 0 && maxSize == 0) {
                pendingCells++;
            }
            prefMinTotal += minSize;
            if (pendingSize > 0) {
                allPendingTotal += pendingSize;
                pendingMinTotal += minSize;
            } else if (maxSize > 0) {
                pendingTotal += maxSize;
                maxMinTotal += minSize;
            }

            if (columnInfo.getSize(6) +
                columnInfo.getSize(2) <= 0) {
                maxTotal += prefSize;
                spannedTotal += minSize;
                spannedSize++;
            }

            if (i > 0 && this.grid.countCellsInColumn(colIndex + i) > 0) {
                totalSpacing += spacing;
            }
        }

        // For the min width, only the part above the current mins is spread, and each room is that
        // excess capped by its group's headroom. A cell min of 200 over columns with mins 50 and
        // 30 leaves 120; if the first column has a percentage size of 120, its stretch room is 70.
        int size = cellSize - totalSpacing;
        if (0 == sizeIndex) {
            size = size - prefMinTotal;
            stretchRoom = ((allPendingTotal - pendingMinTotal < size))
                          ? allPendingTotal - pendingMinTotal
                          : size;
            maxRoom = ((pendingTotal - maxMinTotal < size))
                      ? pendingTotal - maxMinTotal
                      : size;
            prefRoom = ((maxTotal - spannedTotal < size))
                       ? maxTotal - spannedTotal
                       : size;
        } else if (2 == sizeIndex) {
            if (maxTotal > 0) {
                size -= allPendingTotal + pendingTotal;
            } else if (pendingTotal > 0) {
                size -= allPendingTotal;
            }
        } else if (1 == sizeIndex) {
            size -= allPendingTotal + pendingTotal;
        }
        // A mode with nothing to fill falls through to the next: mode 0 needs percentage sizes,
        // mode 1 maximum sizes, and mode 2 preferred sizes from unset columns. Mode 3 is the last,
        // proportional mode.
        if ((0 == distMode) && (0 == allPendingTotal)) {
            distMode = 1;
        }
        if ((1 == distMode) && (0 == pendingTotal)) {
            distMode = 2;
        }
        if ((2 == distMode) && (0 == maxTotal)) {
            distMode = 3;
        }
        // Modes 0 to 2 cap the size at their room and report not done, so resolveSpans retries
        // with the next mode. In the example above, mode 0 caps 120 to 70.
        switch (distMode) {
            case 0: {
                if (stretchRoom < size) {
                    done = false;
                    size = stretchRoom;
                }
                break;
            }
            case 1: {
                if (maxRoom < size) {
                    done = false;
                    size = maxRoom;
                }
                break;
            }
            case 2: {
                if (prefRoom < size) {
                    done = false;
                    size = prefRoom;
                }
                break;
            }

            default:
                break;
        }
        // If the capped size is 0 while maximum-sized columns exist, the size becomes the number
        // of columns that have neither a percentage nor a maximum.
        if (pendingCells > 0) {
            if ((0 == size) && (pendingTotal > 0)) {
                size = pendingCells;

            }
        }

        if (size > 0) {
            int totalReplaced = 0;
            // Shares stop once the size is used up, and the last spanned column takes whatever is
            // left, so the shares always add up to the size.
            for (int i = 0; (i < cellSpan) && (totalReplaced < size); i++) {
                ColumnInfo columnInfo = this.grid.getColumn(colIndex + i);
                if (null == columnInfo) {
                    continue;
                }
                int minSize = columnInfo.getMinSize();
                int pendingSize = Math.max(columnInfo.getStretchSize(), 0);
                int maxSize = Math.max(columnInfo.getMaximumSize(), 0);
                int prefSize = Math.max(columnInfo.getPreferredSize(), minSize);
                // The current value for this size type: the larger of the single-cell slot and its
                // spanning slot, and never below the min.
                int replaceSize = Math.max(
                        Math.max(columnInfo.getSize(sizeIndex),
                                 columnInfo.getSize(sizeIndex + 3)),
                        minSize);
                int pendingShare = 0;
                int frameShare = 0;
                int prefShare = 0;
                if (pendingSize > 0) {
                    pendingShare = pendingSize;
                } else if (maxSize > 0) {
                    frameShare = maxSize;
                }

                if (columnInfo.getSize(6) + columnInfo.getSize(
                        2) <= 0) {
                    prefShare = prefSize;
                }

                // augend is the group's total and share this column's part of it, so the column
                // takes share/augend of the size. In the example above, the first column's share
                // of 120-50=70 over an augend of 70 takes all 70, and its spanning min becomes
                // 50+70=120.
                int augend = 0;
                int share = 0;

                if (0 == distMode) {
                    if (stretchRoom > 0) {
                        augend = allPendingTotal - pendingMinTotal;
                        share = Math.max(pendingShare - minSize, 0);
                    }
                } else if (1 == distMode) {
                    if (maxRoom > 0) {
                        augend = pendingTotal - maxMinTotal;
                        share = Math.max(frameShare - minSize, 0);
                    }
                } else if (2 == distMode) {
                    if (prefRoom > 0) {
                        if (maxTotal > 0) {
                            augend = maxTotal - spannedTotal;
                            share = Math.max(prefShare - minSize, 0);
                        } else if (pendingTotal > 0) {
                            augend = pendingTotal - maxMinTotal;
                            share = Math.max(frameShare - minSize, 0);
                        } else {
                            if (allPendingTotal <= 0) {
                                continue;
                            }
                            augend = allPendingTotal - pendingMinTotal;
                            share = Math.max(pendingShare - minSize, 0);
                        }
                    }
                } else if (3 == distMode) {
                    // Mode 3 splits a span with no mins evenly (a share of 1 per spanned column).
                    // Otherwise it weighs columns by preferred, maximum or percentage size, using
                    // the first of these groups that exists.
                    if ((0 == sizeIndex) && (0 == prefMinTotal)) {
                        augend = cellSpan;
                        share = 1;
                    } else if (maxTotal > 0) {
                        augend = maxTotal;
                        share = prefShare;
                    } else if (pendingTotal > 0) {
                        augend = pendingTotal;
                        share = frameShare;
                    } else {
                        if (allPendingTotal <= 0) {
                            continue;
                        }
                        augend = allPendingTotal;
                        share = pendingShare;
                    }
                }
                // Make sure things add up properly for the stretch
                // columns and that we don't exceed our budget.
                int newSize = Math.min((0 >= augend)
                                       ? (int) ((float) size / cellSpan)
                                       : (int) ((float) share / augend * size),
                                       size - totalReplaced);
                if (i == (cellSpan - 1)) {
                    newSize = size - totalReplaced;
                }
                totalReplaced += newSize;
                // For the min width, shares are increments over the current min, so they are added
                // to it before the comparison.
                if (0 == sizeIndex) {
                    // We need to keep track of the max/min
                    // from spanning cells.
                    newSize += replaceSize;
                }
                // Only a larger result is stored, in the spanning slot (size type + 3), so a span
                // never lowers a column. A set width below the column's single-cell preferred size
                // is raised to that size.
                if (newSize > replaceSize) {
                    if (2 == sizeIndex) {
                        // Punt if the set width was too
                        // small.
                        int pref = columnInfo.getSize(1);
                        if (pref > newSize) {
                            newSize = pref;
                        }
                    }
                    columnInfo.setSize(sizeIndex + 3, newSize);
                } else if ((newSize > 0) && (2 == sizeIndex)) {
                    // Don't go below the preferred size when the column
                    // has no set width of its own.
                    if (columnInfo.getSize(2) < 0) {
                        int pending = columnInfo.getSize(1);
                        if (pending > newSize) {
                            newSize = pending;
                        }
                    }
                    // When the share is not larger, slot 5 is still raised to it if lower, and
                    // never below the current value.
                    if (columnInfo.getSize(5) < newSize) {
                        columnInfo.setSize(5, Math.max(replaceSize, newSize));
                    }
                }
            }
        }
        // Returns the mode actually used after any skipping, so that the caller's loop continues
        // from it.
        return new SpanResult(distMode, done);
    }

    /**
     * Collects the min, preferred, set and default frame sizes of each column.
     *
     * @return whether any cell or column has a percentage width
     */
    boolean computeColumnMetrics(int availWidth) {
        boolean returnReductionNeeded = false;
        int rowCount = this.grid.getRowCount();
        this.totalSpacing = 0;
        int miniBudget = -1;
        int count = 0;
        // simple single cell column algorithm
        for (int col = 0; col < this.columnCount; col++) {
            int minSize = 0;
            int prefSize = 0;
            int realSize;
            ColumnInfo columnInfo = this.grid.getColumn(col);
            if (null == columnInfo) {
                continue;
            }
            // Sets all ten slots to -1 before measuring, including the current width.
            columnInfo.resetSizes();
            realSize = -1;

            if (this.grid.countCellsInColumn(col) > 0) {
                this.totalSpacing += this.cellSpacing;
            }

            TableCell widest = null;

            TableCell widest_nonspanning;
            // Collect cell widths and keep track of the widest cell too.
            widest_nonspanning = null;
            for (int i = 0; i < rowCount; i++) {
                TableCell cell;
                int cellWidth;

                cell = this.grid.getCell(i, col);
                if (null == cell) {
                    continue;
                }

                // Handle normal cells here. Spanning cells get handled later.
                if (cell.getColSpan() == 1) {
                    int typeWidth;

                    typeWidth = (int) cell.getMinWidth();
                    minSize = Math.max(minSize, typeWidth);

                    cellWidth = (int) cell.getPreferredWidth();
                    if (cellWidth > prefSize) {
                        widest_nonspanning = cell;
                        prefSize = cellWidth;
                    }

                    // Remember the cell with the largest set width.
                    cellWidth = cell.getFixedWidth();
                    // Keeps the largest set width. On a tie, the cell that also has the widest
                    // preferred width wins, which matters for the check below.
                    if ((cellWidth > 0) && (
                            (cellWidth > realSize) ||
                            ((cellWidth == realSize) &&
                             (widest_nonspanning == cell)))) {
                        realSize = cellWidth;
                        widest = cell;
                    }

                    if (!returnReductionNeeded) {
                        returnReductionNeeded = hasPositiveWidth(cell);
                    }
                }
            }

            // Drop the set width if another cell's content is wider.
            if (realSize > 0) {
                // Cell A set to 100 and cell B preferred at 150 lose A's set width, because B is
                // the widest. Had A itself been the widest, its set width would stay.
                if ((this.contentBoxSizing) && (prefSize > realSize)) {
                    if (widest != widest_nonspanning) {
                        realSize = -1;
                        widest = null;
                    }
                }
            }

            // The preferred size is never below the min, even when no cell gave a preferred width.
            prefSize = Math.max(prefSize, minSize);

            columnInfo.setSize(0, minSize);
            columnInfo.setSize(1, prefSize);

            if (realSize > 0) {
                columnInfo.setSize(2, realSize);
            }

            // Handle default width frames.
            CellSpec frameSpec = columnInfo.getSpec();
            if (realSize <= 0) {
                int slotCount = -1;

                if (3 == frameSpec.getType()) {
                    slotCount = frameSpec.getIntegerValue();
                } else {
                    if (col < count) {
                        slotCount = 1;
                        if ((1 == frameSpec.getType()) &&
                            (frameSpec.getFloatValue() > 0.0f)) {
                            slotCount = -1;
                        }
                    }
                }
                if (slotCount >= 0) {
                    int total = Math.max(miniBudget, 0);
                    columnInfo.setSize(8, slotCount);
                    int flag = (0 == slotCount) ? 4 : 3;
                    miniBudget = total + slotCount;
                    columnInfo.setFlags(flag);
                }

            }

            // A percentage in the column's spec also marks the table as needing percentage
            // distribution.
            if (!returnReductionNeeded) {
                if ((1 == frameSpec.getType()) &&
                    (frameSpec.getFloatValue() > 0.0f)) {
                    returnReductionNeeded = true;
                }
            }
        }
        if (this.totalSpacing > 0) {
            // One more spacing after the last column, as in fitColumns.
            this.totalSpacing += this.cellSpacing;
        }

        // Handle fixed column widths.
        for (int col = 0; col < this.columnCount; col++) {
            ColumnInfo columninfo = this.grid.getColumn(col);
            if (null != columninfo && columninfo.getSize(2) <= 0) { // Only if real size not set
                CellSpec frameSpec = columninfo.getSpec();
                // An Integer spec (type 2) becomes the set width when no cell gave one; a value of
                // 0 or less is ignored.
                if ((2 == frameSpec.getType())) {
                    int typeWidth = frameSpec.getIntValue();
                    if (typeWidth > 0) {
                        columninfo.setSize(2, typeWidth);
                    }
                }
            }
        }

        // Spanning cells come after single cells and specs so they can see and raise those sizes.
        // Percentage room is not tried here (resolveStretches false).
        returnReductionNeeded = resolveSpans(false, returnReductionNeeded);

        // Distribute the default width reservations through the columns.
        int columns = this.grid.getSlotCount();
        if (miniBudget > 0) {
            int miniFrameSize = 0;
            for (int i = 0; i < columns; i++) {
                ColumnInfo columnInfo = this.grid.getColumn(i);
                int realSize = columnInfo.getSize(8);
                if (realSize > 0) {
                    int frameSize = (int) ((float) columnInfo.getPreferredSize() *
                                           miniBudget / realSize);
                    miniFrameSize = Math.max(miniFrameSize,
                                             frameSize);
                }
            }
            for (int i = 0; i < columns; i++) {
                ColumnInfo columnInfo = this.grid.getColumn(i);
                if (null == columnInfo) {
                    continue;
                }
                int realSize = columnInfo.getSize(8);
                if (0 == realSize) {
                    columnInfo.setSize(8, columnInfo.getMinSize());
                } else if (realSize > 0) {
                    int overlySubscribedSize = 0;
                    if (miniBudget > 0) {
                        overlySubscribedSize =
                                (int) ((float) miniFrameSize * realSize /
                                       miniBudget);
                    }
                    columnInfo.setSize(8,
                                       Math.max(overlySubscribedSize,
                                                columnInfo.getMinSize()));
                }
            }
        }

        // Reset the column width to the min sizes for this column. These
        // get adjusted later when we know the actual size and rebalance.
        for (int col = 0; col < this.columnCount; col++) {
            ColumnInfo columnInfo = this.grid.getColumn(col);
            if (null == columnInfo) {
                continue;
            }
            int minSize = columnInfo.getMinSize();
            this.grid.setColumnWidth(col, minSize);
        }
        return returnReductionNeeded;
    }

    /**
     * Takes the given amount back from the percentage sizes, last column first.
     */
    void reduceSizes(int excess) {
        // From the last column back, each column gives up its single-cell percentage size (slot 6)
        // or, lacking one, its spanning one (slot 7). A drained slot is left at the column's min
        // size (or -1 if there is none), and so is a remainder that falls below it, yet excess
        // still drops by the full amount taken. An excess of 30 over a last column at 20 and one
        // before it at 50 takes 20, then 10, leaving 40.
        for (int i = this.grid.getColumnCount() - 1; i >= 0 && excess > 0; i--) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null != columnInfo) {
                int percentSize = columnInfo.getSize(6);
                int taken = 0;
                if (percentSize > 0) {
                    taken = excess > percentSize ? percentSize : excess;
                    columnInfo.setSize(6, Math.max(taken == percentSize ? -1 : percentSize - taken,
                                                   columnInfo.getMinSize()));
                } else {
                    int spanSize = columnInfo.getSize(7);
                    if (spanSize > 0) {
                        taken = excess > spanSize ? spanSize : excess;
                        columnInfo.setSize(7, Math.max(taken == spanSize ? -1 : spanSize - taken,
                                                       columnInfo.getMinSize()));
                    }
                }
                excess -= taken;
            }
        }
    }

    /**
     * Returns the width it is given unchanged; distributePercentWidths passes its result through
     * here.
     */
    int adjustTotalWidth(Grid grid, int totalWidth) {
        int newTableWidth = totalWidth;
        return newTableWidth;
    }

    /**
     * Determines width of a given table within a document.
     *
     * @param availWidth - maximum available width that the table can take up.
     * @return table width.
     */
    int computeTableWidth(int availWidth) {
        int rowCount = this.grid.getRowCount();
        int colCount = this.grid.getColumnCount();

        int superMax = 0;
        int maxCellWidth = 0;

        // preferred widths of the columns without a percentage
        int preferredTotal = 0;
        // preferred widths of all columns
        int assignWidth = 0;

        // Collect percentages for columns so we can get our best estimate
        // to allow the widest cell to be the desired percent.
        float[] colPercents = new float[colCount];
        for (int i = 0; i < colCount; i++) {
            colPercents[i] = 0.0f;
        }
        // Subtract out spacing and borders if we have a set width.
        if (1073741824 != availWidth) {
            availWidth -= this.extraWidth + this.totalSpacing;
        }

        // Determine column percentages, taking spanning cells into account.
        for (int i = 0; i < colCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null == columnInfo) {
                continue;
            }
            int cellWidth = -1;
            for (int j = 0; j < rowCount; j++) {
                TableCell cell = this.grid.getCell(j, i);
                if (null == cell) {
                    continue;
                }
                int colSpan = cell.getColSpan();
                float percent = cell.getPercentWidth();
                if (percent > 0.0f) {
                    int spannedSize = 0;
                    float colPercent = percent / colSpan;
                    for (int j2 = 0; j2 < colSpan; j2++) {
                        ColumnInfo spanInfo = this.grid.getColumn(i + j2);
                        if (null == spanInfo) {
                            continue;
                        }
                        spannedSize += spanInfo.getSize(1);
                        // Each column keeps the largest percentage any cell gives it.
                        colPercents[i + j2] =
                                Math.max(colPercents[i + j2], colPercent);
                    }
                    cellWidth = Math.max(cellWidth, (int) (Math.max(
                            spannedSize,
                            (int) cell.getPreferredWidth()) / percent));
                }
            }
            // Handle simple case.
            if (-1 == cellWidth) {
                CellSpec spec = columnInfo.getSpec();
                if (1 == spec.getType()) {
                    float percent = spec.getFloatValue();
                    cellWidth = 0;
                    if (percent > 0.0f) {
                        colPercents[i] = Math.max(colPercents[i], percent);

                        cellWidth = (int) (columnInfo.getSize(1) /
                                           percent);
                    }
                }
            }

            maxCellWidth = Math.max(maxCellWidth, cellWidth);
        }

        float totalPercent = 0.0f;
        int percentCount = 0;

        for (int i = 0; i < colCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null == columnInfo) {
                continue;
            }
            // Accumulate non-percentage columns.
            int maxSize = columnInfo.getMaximumSize();
            // assignWidth sums every column's maximum (or preferred, where there is no maximum),
            // while preferredTotal covers only the columns without a percentage.
            int prefSize = (maxSize > 0) ? maxSize : columnInfo.getPreferredSize();

            assignWidth += prefSize;

            // Percentages are capped so their running sum stays at or below 1.0: 0.6 followed by
            // 0.6 leaves the second at 0.4.
            if (colPercents[i] + totalPercent > 1.0f) {
                colPercents[i] = Math.max(1.0f - totalPercent, 0.0f);
            }
            if (colPercents[i] > 0.0f) {
                ++percentCount;
                totalPercent += colPercents[i];
            } else {
                preferredTotal += prefSize;
            }
        }

        // Handle case of no percentage columns.
        if ((0 == percentCount) || (0.0f == totalPercent)) {
            return maxCellWidth;
        }

        // Handle single column percentage.
        if (1 == colCount && colCount == percentCount) {
            return maxCellWidth + this.extraWidth + this.totalSpacing;
        }

        // Now compute table width from pecentages.
        if ((totalPercent > 0.0f) && (totalPercent < 1.0f)) {
            maxCellWidth = Math.max(maxCellWidth,
                                    (int) ((float) preferredTotal /
                                           (1.0f - totalPercent)));
        } else if ((preferredTotal > 0) && (1073741824 != availWidth)) {
            maxCellWidth = availWidth;
        }
        // Never wider than the available width; for a width of 1073741824, the spacing and
        // extraWidth are not added back.
        superMax = Math.min(Math.max(maxCellWidth, assignWidth), availWidth);
        if (1073741824 != availWidth) {
            superMax += this.extraWidth + this.totalSpacing;
        }
        return superMax;
    }

    /**
     * Sets the column sizes that come from percentage widths.
     *
     * @param availWidth
     * @return the table width
     */
    int distributePercentWidths(int availWidth, boolean fixedWidth) {
        // Clears the frozen flag; it is set again below only when resolveSpans has to rerun.
        this.grid.setFrozen(false);

        int rowCount = this.grid.getRowCount();
        int colCount = this.grid.getColumnCount();
        int slotCount = this.grid.getSlotCount();
        int spacing = this.cellSpacing;

        // The flag chooses whether the width is first estimated again from the percentages by
        // computeTableWidth; fitColumns passes the collapsing mode here.
        if (fixedWidth) {
            availWidth = computeTableWidth(availWidth);
        }
        // Percentages apply to the width inside leftInset, spacing and extraWidth; all three are
        // added back before returning.
        availWidth -= (this.leftInset + this.totalSpacing + this.extraWidth);

        int totalPercent = 0;

        // Create the list of spanning cells in a fast useful form.
        SpanNode spanHead = null, spanTail = null;

        // Scans the columns right to left. Spanning cells go onto a linked list in scan order, so
        // the head holds the rightmost start column and all spans starting in one column sit next
        // to each other. Single-span cells set the column's percentage size from their largest
        // percentage, rounded: 0.3 of 500 gives 150.
        for (int col = colCount - 1; col >= 0; col--) {
            ColumnInfo columnInfo = this.grid.getColumn(col);
            if (null == columnInfo) {
                continue;
            }
            TableCell cell;
            int size = -1;
            float percent = 0.0f;
            cell = null;

            for (int row = 0; row < rowCount; row++) {
                cell = this.grid.getCell(row, col);
                if (null == cell) {
                    continue;
                }
                int span = cell.getColSpan();
                if (span > 1) {
                    SpanNode newSpan;
                    newSpan = new SpanNode();
                    if (null != newSpan) {
                        newSpan.startIndex = col;
                        newSpan.spanCount = span;
                        newSpan.cell = cell;
                        newSpan.previous = spanTail;
                        newSpan.next = null;
                        if (null != spanTail) {
                            spanTail.next = newSpan;
                        } else {
                            spanHead = newSpan;
                        }
                        spanTail = newSpan;
                    }
                } else {
                    float cellPercent = cell.getPercentWidth();
                    if (cellPercent > percent) {
                        percent = cellPercent;
                        size = (int) (availWidth * percent + 0.5f);
                        if (!this.contentBoxSizing) {
                            size += cell.getHorizontalInsets();
                        }
                    }
                }
            }

            // Handle case of simple percentage.
            if (-1 == size) {
                CellSpec spec = columnInfo.getSpec();
                // The spec fallback truncates instead of rounding.
                if (1 == spec.getType()) {
                    percent = spec.getFloatValue();
                    size = (int) (availWidth * percent);
                }
            }
            // Slot 6 is never below the single-cell min; totalPercent counts whole percentage
            // points.
            if (size > 0) {
                int tmpSize = Math.max(size, columnInfo.getSize(0));
                columnInfo.setSize(6, tmpSize);
                totalPercent += (int) (percent * 100.0f);
            }
        }
        // Handle case of over-subscribed sum of percentages.
        if (totalPercent > 100) {
            float percentWidth = (float) (totalPercent - 100) * 0.01f *
                                 availWidth;
            reduceSizes((int) percentWidth);
            totalPercent = 100;
        }

        // See if any of the colspans cover a column with a percentage width.
        boolean spanSpecified = false;
        // Walks the list from its tail. The first span found covering a percentage column freezes
        // the grid and reruns resolveSpans with percentage room allowed; spanSpecified then ends
        // the outer loop, so this happens once at most.
        for (SpanNode check = spanTail; !spanSpecified && (null != check);
             check = check.previous) {
            int col = check.startIndex;
            int count = check.spanCount;
            for (int i = 0; i < count; i++) {
                ColumnInfo columnInfo = this.grid.getColumn(col + i);
                if (null == columnInfo) {
                    continue;
                }
                if (columnInfo.getSize(6) > 0) {
                    spanSpecified = true;
                    this.grid.setFrozen(true);
                    resolveSpans(true, false);
                    break;
                }
            }
        }

        CellSpan[] cells;
        // One slot per row is enough, since each start column holds at most one spanning cell per
        // row.
        cells = new CellSpan[rowCount];
        if (null != spanHead) {
            for (int i = 0; i < rowCount; i++) {
                cells[i] = new CellSpan();
            }
        }

        // Each pass takes the run of list entries that share one start column, sorts it by span
        // and handles it as a group.
        for (SpanNode spanCheck = spanHead; (null != spanCheck) &&
                                            (null != cells); ) {
            int offset = 0;
            int colIndex = spanCheck.startIndex;
            // collect the spans that start at this column
            do {
                cells[offset].cell = spanCheck.cell;
                cells[offset].span = spanCheck.spanCount;
                ++offset;
            } while ((spanCheck = spanCheck.next) != null &&
                     (spanCheck.startIndex == colIndex));

            // Sort the cells by span.
            if (offset > 1) {
                sortBySpan(cells, offset);
            }

            for (int i = 0; i < offset; i++) {
                CellSpan cellSpan = cells[i];
                TableCell cell = cellSpan.cell;
                int colSpan =
                        Math.min(cellSpan.span, slotCount - colIndex);

                int size = -1;
                float cellPercent = cell.getPercentWidth();
                // A span over every column gets the whole width, whatever percentage it asks for.
                if (cellPercent > 0.0f) {
                    if (colSpan == slotCount) {
                        // A span over the whole table takes all of it.
                        cellPercent = 1.0f;
                    }
                    size = (int) (availWidth * cellPercent);
                    // Factor in the borders after doing percent
                    // distribution for content sizing.
                    if (!this.contentBoxSizing) {
                        size += cell.getHorizontalInsets();
                    }
                }
                if (size > 0) {
                    int spacingTotal = 0;
                    boolean hasStretchSize = false;
                    int minTotal;
                    minTotal = 0;
                    int maxTotal = 0;
                    int stretchTotal = 0;
                    int maxStretch = 0;
                    int minStretch = 0;

                    // Percentage columns add their slot 6 size to maxTotal. The other columns add
                    // the largest of their min, maximum and preferred sizes to minTotal, and also
                    // to minStretch when they have no spanning percentage size yet. maxStretch
                    // adds each column's spanning percentage size, or its own percentage size when
                    // larger. Spacing counts only non-percentage columns after the first that hold
                    // cells.
                    for (int i2 = 0; i2 < colSpan; i2++) {
                        ColumnInfo columnInfo = this.grid.getColumn(
                                colIndex + i2);
                        if (null == columnInfo) {
                            continue;
                        }
                        int pending = columnInfo.getSize(6);
                        if (pending > 0) {
                            maxTotal += pending;
                            maxStretch += Math.max(columnInfo.getSize(7),
                                                   pending);
                        } else {
                            maxStretch += Math.max(columnInfo.getSize(7), 0);
                            int tmp = Math.max(columnInfo.getMinSize(), columnInfo.getMaximumSize());
                            tmp = Math.max(tmp,  columnInfo.getPreferredSize());
                            minTotal += tmp;
                            if (columnInfo.getSize(7) <= 0) {
                                hasStretchSize = true;
                                minStretch += tmp;
                            }
                            if (i2 > 0 && this.grid.countCellsInColumn(colIndex + i2) > 0) {
                                spacingTotal += spacing;
                            }
                        }
                    }
                    int newWidth = size + spacingTotal;
                    if (newWidth > 0) {
                        // When some spanned columns still lack a spanning percentage size, only
                        // those are weighed (minStretch and maxStretch); otherwise all
                        // non-percentage columns are.
                        int newMin = (hasStretchSize)
                                     ? minStretch
                                     : minTotal;
                        int newMax = (hasStretchSize)
                                     ? maxStretch
                                     : maxTotal;

                        // Grows only when the span's percentage asks for more than its columns
                        // already get. The extra goes out right to left, to each column in
                        // proportion to its content size over newMin, or evenly when newMin is 0.
                        // Adding 300 over fresh columns with content 60 and 40 gives 120 to the
                        // right one and 180 to the left.
                        if (Math.max(newMax, maxStretch) + spacingTotal <
                            newWidth) {
                            for (int i2 = colSpan - 1; i2 >= 0; i2--) {
                                ColumnInfo columnInfo = this.grid.getColumn(
                                        colIndex + i2);
                                if (null == columnInfo) {
                                    continue;
                                }
                                if ((columnInfo.getSize(6) > 0) ||
                                    (hasStretchSize &&
                                     (columnInfo.getSize(7) > 0))) {
                                    // Percentage columns, and columns that already have a spanning
                                    // size when hasStretchSize is set, are skipped; each skip
                                    // lowers colSpan, the divisor of the even split.
                                    colSpan--;
                                    continue;
                                }
                                // Keeps the even split from dividing by zero.
                                if (0 == colSpan) {
                                    colSpan = 1;
                                }
                                int min = columnInfo.getMinSize();
                                int max = Math.max(min, columnInfo.getMaximumSize());
                                max = Math.max(max, columnInfo.getPreferredSize());

                                float delta =
                                        Math.max(newWidth - newMax, 0);
                                float percentDivided;
                                if (0 == newMin) {
                                    percentDivided = (delta / colSpan) /
                                                       availWidth;
                                } else {

                                    percentDivided = (delta / availWidth) *
                                                       ((float) max /
                                                        (float) newMin);
                                }
                                if (percentDivided > 0.0f) {
                                    int oldSize = columnInfo.getSize(7);
                                    int tmpSize = (int) (percentDivided *
                                                         availWidth);
                                    int newWidthInt;

                                    if (tmpSize > oldSize) {
                                        newWidthInt = Math.max(tmpSize,
                                                               min);

                                        // Stored only when above the column's own percentage size,
                                        // and totalPercent grows by the change in whole percentage
                                        // points.
                                        if (newWidthInt > columnInfo.getSize(6)) {
                                            columnInfo.setSize(7,
                                                               newWidthInt);
                                            if (0 != availWidth) {
                                                totalPercent +=
                                                        (int) (100.0f *
                                                               (newWidthInt - oldSize) /
                                                               availWidth);
                                            }

                                        }
                                    } else {
                                        // A column whose spanning size is already at least its
                                        // share drops out of the count, and its size joins newMax,
                                        // so columns further left share a smaller delta.
                                        colSpan--;
                                        newMax += oldSize;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Handle case of over-subscribed sum of percentages.
        if (totalPercent > 100) {
            float percent = (float) (totalPercent - 100) * 0.01f *
                             availWidth;
            reduceSizes((int) percent);
        }
        availWidth += (this.leftInset + this.totalSpacing + this.extraWidth);
        return adjustTotalWidth(this.grid, availWidth);
    }

    /**
     * This utility sort the SpanCell array cells passed in.
     *
     * @param cells array of cellspan objects
     * @param count No. of elements in the cells array.
     */
    private void sortBySpan(CellSpan[] cells, int count) {
        // Sorts ascending by span; Collections.sort is stable, so equal spans keep their row
        // order.
        if (count == 1) {
            return;
        }
        List sortArray = new ArrayList();
        for (int i = 0; i < count; i++) {
            sortArray.add(cells[i]);
        }
        Collections.sort(sortArray, new Comparator() {
            public int compare(Object obj1,
                               Object obj2) {
                int span1 = ((CellSpan) obj1).span;
                int span2 = ((CellSpan) obj2).span;
                return span1 - span2;
            }
        });
        for (int i = 0; i < count; i++) {
            cells[i] = (CellSpan) sortArray.get(i);
        }
    }

    /**
     * Counts the columns by the kind of size that constrains them. Index 0
     * holds all columns, 1 columns with only a preferred size, 2 columns with
     * a set width, 5 columns with a larger maximum from spanning cells, 6
     * percentage columns and 8 columns with a default frame size.
     *
     * @param colTypes  number of columns by kind
     * @param totalSize total width of the columns by kind
     * @param minSize   min size of the columns by kind
     * @return number of columns flagged 4.
     */
    private int countColumnTypes(int[] colTypes, int[] totalSize,
                                 int[] minSize) {
        // All ten slots of each array are cleared first, so the caller's arrays may hold anything.
        for (int i = 0; i < 10; i++) {
            colTypes[i] = 0;
            totalSize[i] = 0;
            minSize[i] = 0;
        }

        int sizeFour = 0;
        int slotCount = this.grid.getSlotCount();

        for (int i = 0; i < slotCount; i++) {
            int size = 0;
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null == columnInfo) {
                continue;
            }

            size = columnInfo.getMinSize();
            colTypes[0]++;
            totalSize[0] += size;
            if (4 == columnInfo.getFlags()) {
                sizeFour++;
            }
            int pendingSize = columnInfo.getStretchSize();
            int maxSize = columnInfo.getSize(2);
            int prefSize = columnInfo.getSize(5);

            // Each column joins the first group that matches: percentage, then set width and/or
            // spanning maximum, then frame (flags 3 or 4), else preferred-only. totalSize gets its
            // target, never below the min, and minSize the width it already has when its stage
            // starts.
            if (pendingSize > 0) {
                colTypes[6]++;
                totalSize[6] += Math.max(pendingSize, size);

                minSize[6] += size;
            } else if ((maxSize > 0) || (prefSize > 0)) {
                // A column counts in both groups 2 and 5 when its spanning maximum exceeds its set
                // width, and group 5 then starts from the set width: a min of 20, a set width of
                // 50 and a spanning maximum of 80 add 50 over 20 to group 2 and 80 over 50 to
                // group 5.
                if (maxSize > 0) {
                    colTypes[2]++;
                    totalSize[2] +=
                            Math.max(maxSize, size);
                    minSize[2] += size;
                }
                if (prefSize > 0) {

                    if (prefSize > maxSize) {
                        colTypes[5]++;

                        totalSize[5] +=
                                Math.max(prefSize, size);

                        if (maxSize > 0) {
                            minSize[5] += maxSize;
                        } else {
                            minSize[5] += size;
                        }
                    }
                }
            } else if ((3 == columnInfo.getFlags()) || (4 == columnInfo.getFlags())) {
                int prefFrameSize = 0;
                prefFrameSize = columnInfo.getSize(8);
                colTypes[8]++;
                totalSize[8] += Math.max(prefFrameSize, size);
                minSize[8] += size;
            } else {
                colTypes[1]++;
                int prefSize1 = columnInfo.getPreferredSize();
                totalSize[1] += Math.max(prefSize1, size);
                minSize[1] += size;
            }
        }
        return sizeFour;
    }

    /**
     * Writes the distributed widths back to the columns of the grid.
     *
     * @param grid
     * @param auVector number of entries to apply
     * @param distributionArray
     * @param PreferredMatters
     */
    void applyDistribution(Grid grid, int auVector,
                           Distribution[] distributionArray,
                           boolean PreferredMatters) {
        // Writes each entry's current value as its column's width. With PreferredMatters true
        // nothing is written; distributeSpace passes false in both of its calls.
        if (null == distributionArray) {
            return;
        }
        for (int i = 0; i < auVector; i++) {
            if (null == distributionArray[i]) {
                continue;
            }
            if (PreferredMatters) {
                continue;
            }
            grid.setColumnWidth(distributionArray[i].index,
                                distributionArray[i].current);
        }
    }

    /**
     * Grows the entries by their share of the headroom.
     *
     * @return the amount that could not be given away
     */
    int distributeGrow(int auVector, Distribution[] distributionArray,
                       int deltaRemaining, int totalGive) {
        // Walks the entries in sorted order, giving each a share of totalGive in proportion to its
        // headroom (limit minus base) over the headroom not yet visited. The last entry is offered
        // all that remains, and no entry passes its limit. Giving 40 over headrooms of 20 and 60
        // (80 in all) gives 10 to the first entry, then 30 to the second. Returns what was left
        // undistributed.
        for (int i = 0; (i < auVector) && (totalGive > 0) &&
                        (deltaRemaining > 0); i++) {
            // Headroom.
            float factor = ((float) distributionArray[i].limit -
                            distributionArray[i].base) /
                           deltaRemaining;

            deltaRemaining -= distributionArray[i].limit -
                              distributionArray[i].base;
            int newTotalGive = (int) (totalGive * factor);
            if ((i == (auVector - 1)) && (newTotalGive < totalGive)) {
                // Last column gets all the left over.
                newTotalGive = totalGive;
            }
            newTotalGive = Math.min(Math.min(newTotalGive, totalGive),
                                    distributionArray[i].limit -
                                    distributionArray[i].current);
            distributionArray[i].current += newTotalGive;
            totalGive -= newTotalGive;
        }
        return totalGive;
    }

    /**
     * Shrinks the entries by their share of the size.
     *
     * @return the amount that could not be taken away
     */
    int distributeShrink(int auVector, Distribution[] distributionArray,
                         int deltaRemaining, int totalGive) {
        // Takes totalGive back from the entries, each in proportion to its limit over the limits
        // not yet visited, never below its base; the last entry is asked for all that remains.
        // Taking 20 from two entries with limits of 100 takes 10 from each.
        for (int i = 0; (i < auVector) && (totalGive > 0) &&
                        (deltaRemaining > 0); i++) {
            float factor = (float) distributionArray[i].limit /
                           deltaRemaining;
            deltaRemaining -= distributionArray[i].limit;
            int newTotalGive = (int) (totalGive * factor);
            if ((i == (auVector - 1)) && (newTotalGive < totalGive)) {
                // Last column gets all the left over.
                newTotalGive = totalGive;
            }
            newTotalGive =
                    Math.min(Math.min(newTotalGive, totalGive),
                             distributionArray[i].current - distributionArray[i].base);

            distributionArray[i].current -= newTotalGive;
            totalGive -= newTotalGive;
        }
        return totalGive;
    }

    void sortDistributions(Distribution[] stList,
                           int auCount) {
        // This is a minimal bubble sort in descending order.
        for (int i = auCount - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                // Only a strictly smaller ratio is swapped, so entries with equal ratios keep
                // their order.
                if (stList[j].ratio < stList[j + 1].ratio) {
                    Distribution swap;
                    swap = stList[j];
                    stList[j] = stList[j + 1];
                    stList[j + 1] = swap;
                }

            }
        }
    }

    /**
     * Calculates and sets the width of the eligible columns in the grid.
     *
     * @param distAmount   distribution amount
     * @param distMode
     * @param PreferredMatters
     * @param distFlags
     */
    void distributeSpace(int distAmount, int distMode,
                         boolean PreferredMatters, int distFlags[]) {
        // A zero amount, or a mode outside 0 to 9, changes nothing.
        if (0 == distAmount) {
            return;
        }
        if (distMode < 0 || distMode >= 10) {
            return;
        }
        int auColCount = this.grid.getColumnCount();
        int auVector = 0;
        int totalDifference = 0;
        int sizeTotal = 0;
        int growRoom = 0;

        // The first pass counts eligible columns to size the array. The second pass, using the
        // same test, fills it but skips columns whose target is 0 or less, which is why the count
        // is trimmed afterwards.
        for (int i = 0; i < auColCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);
            if (null == columnInfo) {
                continue;
            }
            if (!isEligible(distMode, distFlags[i], columnInfo)) {
                continue;
            }
            auVector++;
        }

        Distribution[] distributionArray = new Distribution[auVector];
        int j = 0;
        for (int i = 0; i < auColCount; i++) {
            ColumnInfo columnInfo = this.grid.getColumn(i);

            if (null == columnInfo) {
                continue;
            }

            if (!isEligible(distMode, distFlags[i], columnInfo)) {
                continue;
            }

            boolean usedFrame = false;
            int curSize = this.grid.getColumnWidth(i);
            int size = getColumnSize(columnInfo, distMode);

            // Mode 1 targets the larger of the preferred size and the spanning min (slot 3),
            // unless a frame size (slot 8) is set; the frame size then wins and the column is
            // flagged 8.
            if (1 == distMode) {
                int frameSize = Math.max(size, columnInfo.getSize(3));
                // Did we set a fixed size with a frame?
                int realSize = columnInfo.getSize(8);
                if (realSize >= 0) {
                    usedFrame = true;
                    frameSize = realSize;
                }
                size = frameSize;
            }

            // sizeTotal sums the targets, totalDifference the current widths, and growRoom the
            // growth needed to reach every target. Each entry has the current width as its base
            // and the target, never below that width, as its limit. In the grow form an entry
            // starts at its base; in the shrink form it starts at its limit.
            if (size > 0) {
                sizeTotal += size;
                totalDifference += curSize;
                growRoom += Math.max(size, curSize) - curSize;

                int allocTo = (PreferredMatters)
                              ? curSize
                              : Math.max(size, curSize);

                distributionArray[j++] = new Distribution(columnInfo, i,
                        curSize, allocTo,
                        Math.max(size, curSize));

                distFlags[i] = (usedFrame)
                               ? 8
                               : distMode;
            }
        }

        if (j < auVector) {
            auVector = j;
        }

        if (PreferredMatters) {
            // The ratio is limit over headroom, so columns already at their target (ratio 1000000)
            // come first, then those close to it. The column with the most relative headroom comes
            // last and is offered what remains. The whole distAmount is given out over a headroom
            // of sizeTotal minus totalDifference.
            int remainingDelta = distAmount;
            for (int i = 0; i < auVector; i++) {

                int difference = distributionArray[i].limit -
                                 distributionArray[i].current;
                if (difference <= 0) {
                    distributionArray[i].ratio = 1000000.0f;
                } else {
                    distributionArray[i].ratio = (float) distributionArray[i].limit /
                                                 (float) difference;
                }
            }
            sortDistributions(distributionArray,
                                             auVector);

            // Apply grow.
            distributeGrow(auVector,
                                   distributionArray,
                                   sizeTotal - totalDifference,
                                   remainingDelta);
        }
        // Shrink.
        else {
            // Everything starts at its target, and the overshoot is taken back: targets needing
            // 100 more with only 60 available give back 40. When the targets need no more than
            // distAmount, they are applied as they are.
            int remainingDelta = growRoom - distAmount;
            if (remainingDelta < 0) {
                applyDistribution(this.grid, auVector,
                                                  distributionArray, false);
                return;
            }
            for (int i = 0; i < auVector; i++) {
                // The ratio is current over growth, so columns that grew little relative to their
                // size come first and give back first.
                int difference = distributionArray[i].current -
                                 distributionArray[i].base;
                if (difference <= 0) {
                    distributionArray[i].ratio = 1000000.0f;
                } else {
                    distributionArray[i].ratio = (float) distributionArray[i].current /
                                                 (float) difference;
                }

            }
            sortDistributions(distributionArray,
                                             auVector);
            // Compress each column to the next tier if possible.
            distributeShrink(auVector,
                                     distributionArray,
                                     sizeTotal,
                                     remainingDelta);
        }

        // Issue commands to the columns.

        applyDistribution(this.grid, auVector,
                                          distributionArray, false);
        return;
    }

    public int getSpanWidth(TableCell cell, int row) {
        // Width of the run of columns the cell occupies in the given row, with spacing between
        // them.
        return this.grid.measureCellSpan(cell, row);
    }

    public int getCellOffset(TableCell cell, int row) {
        // Widths and spacing of every column before the cell's first slot in the given row.
        return this.grid.measureOffsetBefore(cell, row);
    }

    /**
     * @brief a minimal structure to hold cells and their spans
     */
    public class CellSpan {
        /**
         * span is the cell's own column span; callers clip it to the columns that are left.
         */
        TableCell cell;
        int span;
    }

    /**
     * @brief A structure used to hold spanning cell info
     */
    public class SpanNode {
        /**
         * Linked both ways so distributePercentWidths can walk the list from either end.
         */
        SpanNode previous;
        SpanNode next;
        int startIndex;
        int spanCount;
        TableCell cell;
    }

    private class SpanResult {
        /**
         * mode is the mode distributeSpan actually used after skipping empty ones; done is false
         * when that mode's room capped the size.
         */
        public int mode;
        public boolean done;

        public SpanResult(int mode, boolean done) {
            this.mode = mode;
            this.done = done;
        }

    }

    public static class Distribution {
        public ColumnInfo column;
        public int base;
        public int current;
        public int limit;
        public float ratio;
        public int index;

        /**
         * The arguments in order are the column, its index, the base (current width), the starting
         * value and the limit; ratio is filled in later for sorting.
         */
        public Distribution(ColumnInfo j, int i, int k, int m, int limit) {

            this.column = j;
            this.index = i;
            this.base = k;
            this.current = m;
            this.limit = limit;
            ratio = 0.0f;
        }
    }

    /**
     * @brief The sizes of a column in their various forms. Index 9 holds
     * the current width.
     */
    public static class ColumnInfo {
        /**
         * Slot meanings as the layout uses them: 0 min, 1 preferred and 2 set width from single
         * cells; 3, 4 and 5 the same from spanning cells; 6 percentage size from single cells or
         * the spec, 7 from spanning cells; 8 frame size. -1 means unset.
         */
        int sizes[] = new int[10];
        /**
         * A three-bit value kept at bit 24; setFlags ORs into it, and resetSizes does not clear
         * it.
         */
        int flags = 0;
        // the width specification of the column
        Object source;

        public ColumnInfo(Object source) {
            resetSizes();
            this.source = source;
        }

        public CellSpec getSpec() {
            // Builds a new spec on every call: a relative Length or a Double becomes a percentage
            // (type 1) and an Integer a pixel width (type 2). Any other source, or none, gives
            // type 0.
            CellSpec spec = new CellSpec();
            if (null == this.source) {
                return spec;
            }
            if ((this.source instanceof org.wellarel.html.doc.css.StyleValues.Length) &&
                (!((org.wellarel.html.doc.css.StyleValues.Length)
                   this.source).isAbsolute())) {
                spec.floatValue = (float) ((org.wellarel.html.doc.css.StyleValues.Length)
                                          this.source).getValue();
                spec.type = 1;
            } else if (this.source instanceof Double) {
                spec.floatValue = ((Double)this.source).floatValue();
                spec.type = 1;
            } else if (this.source instanceof Integer) {
            	spec.intValue = ((Integer)this.source).intValue();
                spec.type = 2;
            }
            return spec;
        }

        public void setSize(int index, int value) {
            this.sizes[index] = value;
        }

        public int getSize(int index) {
            return this.sizes[index];
        }

        public int getPreferredSize() {
            // Each size getter returns the larger of the single-cell slot and its spanning
            // counterpart, so it is -1 only when both are unset.
            return Math.max(this.sizes[1],
                            this.sizes[4]);
        }

        public int getMaximumSize() {
            return Math.max(this.sizes[2],
                            this.sizes[5]);
        }

        public int getMinSize() {
            return Math.max(this.sizes[0],
                            this.sizes[3]);
        }

        public int getStretchSize() {
            return Math.max(this.sizes[6],
                            this.sizes[7]);
        }

        /**
         * Sets all columns widths to -1
         */
        public void resetSizes() {
            for (int i = 0; i < 10; i++) {
                this.sizes[i] = -1;
            }
        }

        /**
         * Returns the flags set in this object
         * @return the defined flags
         */
        public int getFlags() {
            // Reads bits 24 to 26. After setFlags(4) alone this returns 4, but setFlags(3)
            // followed by setFlags(4) returns 7, because the bits are ORed.
            return ((this.flags & 0x7000000) >> 24);
        }

        /**
         * Sets the flags for this object
         * @param flags the flags to be used
         */
        public void setFlags(int flags) {

            this.flags |= ((int) flags - 0) << 24;
        }
    }

    /**
     * @brief holds the width specification of a column.
     * type is 1 for a percentage held as a float and 2 for pixels
     * held as an integer.
     */
    public static class CellSpec {
        public int type = 0; // 0 when no width is specified
        public int intValue = 0;
        public float floatValue;

        public int getType() {
            return type;
        }

        public int getIntValue() {
            return this.intValue;
        }

        public float getFloatValue() {
            return this.floatValue;
        }

        public int getIntegerValue() {
            // Returns the same field as getIntValue.
            return this.intValue;
        }


    }

    /**
     * A table as a grid of Cells and columnInfos.
     */
    public class Grid {
        private int pendingCount = 0;
        private boolean dirty = false, frozen = false;
        private int totalSize = 0, maxTotal = 0, maxSize = 0;
        /**
         * Only the length of lists is read, as the row count, so cells must have at least that
         * many rows.
         */
        List[] lists;

        ColumnInfo[] columns;
        TableCell[][] cells;

        /**
         * Creates one ColumnInfo per column using the outer columnCount; a column past the end of
         * columnSpecs, or every column when it is null, gets no spec.
         */
        public Grid(List[] lists, TableCell[][] cawLists, Object[] columnSpecs) {
            super();
            this.lists = lists;
            this.cells = cawLists;
            this.columns = new ColumnInfo[columnCount];
            for (int i = 0; i < columnCount; i++) {
                this.columns[i] = new ColumnInfo((null != columnSpecs &&
                                                  columnSpecs.length > i)
                                                 ? columnSpecs[i]
                                                 : null);
            }
        }

        public void setDirty(boolean state) {
            this.dirty = state;
        }

        public boolean isDirty() {
            return this.dirty;
        }

        /**
         * Without collapsing, this is fixedWidth plus extraWidth, except that 1073741824 is
         * returned as it is. With collapsing it comes out as maxWidth, since the constructor
         * leaves fixedWidth at 0 there. A negative result becomes 0.
         */
        public int getAvailableWidth() {
            int availWidth = fixedWidth;
            if (collapsing) {
                if (0 == availWidth) {
                    availWidth = maxWidth;
                }
                if (1073741824 != maxWidth) {
                    availWidth = maxWidth;
                }
            } else if (availWidth != 1073741824) {
                availWidth += extraWidth;
            }

            return Math.max(availWidth, 0);
        }

        /**
         * totalSize sums the min sizes and maxSize the maximum sizes (preferred where there is no
         * maximum), each plus cellSpacing for every column holding a cell, and maxSize is raised
         * to at least totalSize.
         */
        public void computeSizes() {
            int colCount = getColumnCount();
            totalSize = 0;
            maxSize = 0;
            for (int i = 0; i < colCount; i++) {
                ColumnInfo columnInfo = getColumn(i);
                if (null == columnInfo) {
                    continue;
                }
                totalSize += columnInfo.getMinSize();

                int columnSize = columnInfo.getMaximumSize();
                if (columnSize <= 0) {
                    columnSize = columnInfo.getPreferredSize();
                }
                maxSize += columnSize;

                if (countCellsInColumn(i) > 0) {
                    totalSize += cellSpacing;
                    maxSize += cellSpacing;
                }
            }
            maxSize = Math.max(totalSize, maxSize);
            boolean freezeNeeded = false;
            if (collapsing) {
                if (0 == colCount) {
                    maxSize = 0;
                    totalSize = 0;
                }
            } else {
                // Without collapsing, and with fixedWidth neither 0 nor 1073741824, both totals
                // become the larger of totalSize and fixedWidth plus extraWidth, even when maxSize
                // was larger: a min of 300, a max of 900, fixedWidth 500 and extra 10 give 510 for
                // both.
                int availWidth = fixedWidth;
                if (1073741824 != availWidth) {
                    if ((0 != availWidth) && (!freezeNeeded)) {
                        int width = availWidth + extraWidth;
                        totalSize = Math.max(totalSize, width);
                        maxSize = Math.max(totalSize, width);
                    }
                }
            }
        }

        public void setMaxTotal(int maxTotal) {
            this.maxTotal = maxTotal;
        }

        public void setMaxSize(int size) {
            this.maxSize = size;
        }

        public ColumnInfo getColumn(int index) {
            if (index < this.columns.length && index >= 0) {
                return this.columns[index];
            }
            return null;
        }

        public int getTotalSize() {
            return this.totalSize;
        }

        public int getMaxSize() {
            return this.maxSize;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getSlotCount() {
            return columnCount;
        }

        /**
         * The width lives in slot 9; an index out of range is ignored here and reads back as 0 in
         * getColumnWidth.
         */
        public void setColumnWidth(int col, int width) {
            ColumnInfo columnInfo = getColumn(col);
            if (null != columnInfo) {
                columnInfo.setSize(9, width);
            }
        }

        public int getColumnWidth(int col) {
            ColumnInfo columnInfo = getColumn(col);
            if (null != columnInfo) {
                return columnInfo.getSize(9);
            }
            return 0;
        }

        public int getRowCount() {
            return this.lists.length;
        }

        /**
         * Counts only the cells getCell reports, so a column covered only by a span from the left
         * counts as empty.
         */
        public int countCellsInColumn(int col) {
            int rowCount = this.lists.length;
            int count = 0;
            for (int i = 0; i < rowCount; i++) {
                TableCell cell = getCell(i, col);
                if (null != cell) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Reports a cell only at the top-left slot it occupies. A slot holding the same object as
         * the slot above or to its left gives null, and so does a row past the length of lists.
         */
        public TableCell getCell(int row, int col) {
            if (row >= this.lists.length) {
                return null;
            }
            TableCell cell = this.cells[row][col];
            if (row > 0 &&
                this.cells[row - 1][col] == cell) {
                // filter cells that should be ignored because they were seen earlier as spanned cells
                return null;
            }
            if (col > 0 &&
                this.cells[row][col - 1] == cell) {
                // filter cells that should be ignored because they were seen earlier as spanned cells
                return null;
            }
            return cell;
        }

        public void setFrozen(boolean isFrozen) {
            this.frozen = isFrozen;

        }

        /**
         * Only the first run of slots holding the cell counts, and the trailing spacing is taken
         * off: widths 50 and 70 with spacing 4 give 124.
         */
        public int measureCellSpan(TableCell cell, int row) {
            int spanWidth = 0;
            for (int i = 0; i < this.cells[row].length; i++) {
                if (this.cells[row][i] == cell) {
                    ColumnInfo info = getColumn(i);
                    spanWidth += info.getSize(9) + cellSpacing;
                } else if (spanWidth > 0) {
                    break;
                }
            }
            if (spanWidth > 0)  {
                spanWidth -= cellSpacing;
            }
            return spanWidth;
        }

        /**
         * If the cell is not found in the row, the whole row is summed.
         */
        public int measureOffsetBefore(TableCell cell, int row) {
            int offset = 0;
            for (int i = 0; i < this.cells[row].length; i++) {
                if (this.cells[row][i] == cell) {
                    break;
                }
                ColumnInfo info = getColumn(i);
                offset += info.getSize(9) + cellSpacing;
            }
            return offset;
        }

        /**
         * Columns of 40, 50 and 60 with spacing 2 give 154.
         */
        public int getTotalSpacing() {
            int total = 0;
            for (int i = 0; i < getColumnCount(); i++) {
                ColumnInfo col = getColumn(i);
                total += col.getSize(9) + cellSpacing;
            }
            if (total > 0) {
                total -= cellSpacing;
            }
            return total;
        }

    }
}
