/*
 * Computes the widths of the tracks (columns) of a cell grid whose cells may span several tracks.
 * The constructor gathers per-track min, max and specified widths through sizeTracks, which
 * spreads multi-span cells with distributeSpans and spreadCellSize. It then stores a total size
 * and a length hint on the TrackGrid. layout() starts every track at its min width and widens
 * groups in a set order (percentage LIMIT, MID, MIDS, then fixed and auto) until the available
 * width is used, sharing any rest with distributeRemainder. Each track keeps ten slots in a
 * CellSizes, slot 9 being the current width that getCellSpan and getCellOffset read.
 */
package org.wellarel.html.doc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.wellarel.html.doc.CellElement;
import org.wellarel.html.doc.css.CssValues;

public class GridLayout {

    /**
     * Result of one spreadCellSize call. nextIndex is the rule actually applied after empty groups
     * were skipped. done is false when that rule's group could not take the whole width, so
     * distributeSpans moves on to the next rule.
     */
    private class StepResult {

        public int nextIndex;
        public boolean done;

        public StepResult(int nextIndex, boolean done) {
            this.nextIndex = nextIndex;
            this.done = done;
        }
    }

    /**
     * Length of a track as read by CellSizes.getLength: type 0 when there is no usable source, 1
     * for a fraction held in floatValue, 2 for a whole number held in intValue.
     */
    public static class Length {

        public int type = 0;
        public float floatValue;
        public int intValue = 0;

        public int getType() {
            return type;
        }

        public int getIntValue() {
            return intValue;
        }

        public float getFloatValue() {
            return floatValue;
        }

        /**
         * Reads the same intValue as getIntValue; sizeTracks uses it for a length of type 3.
         */
        public int getPixels() {
            return intValue;
        }
    }

    /**
     * Per-grid state shared by the layout passes: the rows, the row-by-track cell matrix in which
     * a spanning cell fills every slot it covers, one CellSizes per track, and the content size,
     * total size and length hint worked out by the owning GridLayout.
     */
    public class TrackGrid {

        List lists[];
        CellElement cellGrid[][];
        CellSizes cells[];
        private int spanLimit = 0;
        private boolean overflowing = false;
        private boolean constrained = false;
        private int contentSize = 0;
        /**
         * Set by the GridLayout constructor to the larger of the total size (capped by maxSize in
         * table layout) and the content size.
         */
        private int lengthHint = 0;
        private int totalSize = 0;

        /**
         * Builds one CellSizes per track from lengths. Tracks past the end of lengths, or all
         * tracks when lengths is null, get a null source, so their Length is type 0. Reads the
         * outer trackCount, so that field must be set before this runs, as the GridLayout
         * constructor does.
         */
        public TrackGrid(List list[], CellElement gridLocz[][], Object lengths[]) {
            lists = list;
            cellGrid = gridLocz;
            cells = new CellSizes[trackCount];
            for (int i = 0; i < trackCount; i++) {
                cells[i] = new CellSizes(lengths != null && lengths.length > i ? lengths[i] : null);
            }
        }

        public void setOverflowing(boolean flag) {
            overflowing = flag;
        }

        public boolean isOverflowing() {
            return overflowing;
        }

        /**
         * With fixed sizing specifiedSize is zero (see the constructor), so the result is maxSize.
         * Otherwise it is specifiedSize plus border, unless specifiedSize is 0x40000000, which
         * passes through unchanged. Negative results clamp to 0; e.g. not fixed, specifiedSize 300
         * and border 4 give 304.
         */
        public int getAvailableSize() {
            int avail = specifiedSize;
            if (fixedSize) {
                if (0 == avail) {
                    avail = maxSize;
                }
                if (0x40000000 != maxSize) {
                    avail = maxSize;
                }
            } else if (avail != 0x40000000) {
                avail += border;
            }
            return Math.max(avail, 0);
        }

        /**
         * contentSize adds each track's min width. totalSize adds its mid width or, when that is
         * not positive, its max width. Both add one spacing per track that has a top-left cell.
         * Example with spacing 2 and two occupied tracks of min 20 and 30, mid -1 and 50, max 80
         * and 60: contentSize 54, totalSize 80+2+50+2 = 134.
         */
        public void computeSizes() {
            contentSize = 0;
            totalSize = 0;
            int cellCount = getTrackCount();
            for (int i = 0; i < cellCount; i++) {
                CellSizes cs = getCell(i);
                if (cs != null) {
                    contentSize += cs.getMinSize();
                    int max = cs.getMidSize();
                    if (max <= 0) {
                        max = cs.getMaxSize();
                    }
                    totalSize += max;
                    if (countCells(i) > 0) {
                        contentSize += spacing;
                        totalSize += spacing;
                    }
                }
            }

            // totalSize never ends below contentSize.
            totalSize = Math.max(contentSize, totalSize);

            boolean wrapCells = false;

            // Fixed sizing keeps the sums, except that a grid with no tracks reports zero for
            // both.
            if (fixedSize) {
                if (0 == cellCount) {
                    totalSize = 0;
                    contentSize = 0;
                }
            } else {
                int size = specifiedSize;

                // When not fixed, a specified size with the border added acts as a floor on both
                // sizes; a size of zero or 0x40000000 leaves the sums alone.
                if (0x40000000 != size && 0 != size && wrapCells == false) {
                    size += border;

                    contentSize = Math.max(contentSize, size);
                    totalSize = Math.max(contentSize, size);
                }
            }

        }

        public void setLengthHint(int hint) {
            lengthHint = hint;
        }

        public void setTotalSize(int size) {
            totalSize = size;
        }

        /**
         * Returns null for an index outside the track range, so loops over tracks check for null.
         */
        public CellSizes getCell(int index) {
            if (index >= cells.length || index < 0) {
                return null;
            }
            return cells[index];
        }

        public int getContentSize() {
            return contentSize;
        }

        public int getSlotCount() {
            return trackCount;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public int getTrackCount() {
            return trackCount;
        }

        public int getRowCount() {
            return lists.length;
        }

        /**
         * Slot 9 of CellSizes holds the current width of the track. The setter ignores an index
         * with no CellSizes, and the getter returns 0 for one.
         */
        public void setTrackSize(int cell, int pixels) {
            CellSizes cs = getCell(cell);
            if (cs != null) {
                cs.setValue(9, pixels);
            }
        }

        public int getTrackSize(int cell) {
            CellSizes cs = getCell(cell);
            if (cs != null) {
                return cs.getValue(9);
            }
            return 0;
        }

        /**
         * Counts rows whose slot at this track is the top-left slot of its cell, so a cell
         * spanning several rows or tracks counts once, at its first track only; null slots add
         * nothing.
         */
        public int countCells(int col) {
            int rows = lists.length;
            int colCount = 0;
            for (int i = 0; i < rows; i++) {
                if (getSpanningCell(i, col) != null) {
                    colCount++;
                }
            }
            return colCount;
        }

        // returns the cell only at its top left grid position
        public CellElement getSpanningCell(int row, int col) {
            // Rows past the list of rows are empty.
            if (row >= lists.length) {
                return null;
            }
            CellElement cell = cellGrid[row][col];
            // A cell equal to the one above or to the left continues a span and is not reported at
            // this slot.
            if (row > 0 && cellGrid[row - 1][col] == cell) {
                return null;
            }
            if (col > 0 && cellGrid[row][col - 1] == cell) {
                return null;
            }
            return cell;
        }

        public void setConstrained(boolean flag) {
            constrained = flag;
        }

        /**
         * Adds the widths of the contiguous run of tracks the cell occupies in this row, with one
         * spacing between neighbours, and stops at the first slot after the run. Example: tracks
         * of 40 and 60 with spacing 4 give 40+4+60+4-4 = 104; a cell not in the row gives 0.
         */
        public int getCellSize(CellElement cell, int row) {
            int size = 0;
            int tracks = cellGrid[row].length;
            for (int i = 0; i < tracks; i++) {
                if (cellGrid[row][i] == cell) {
                    size += getCell(i).getValue(9) + spacing;
                } else if (size > 0) {
                    break;
                }
            }
            if (size > 0) {
                size -= spacing;
            }
            return size;
        }

        /**
         * Sums the widths of the tracks left of the cell's first slot, each followed by one
         * spacing. A cell absent from the row yields the width of every track, each with a
         * trailing spacing.
         */
        public int getOffsetBefore(CellElement cell, int row) {
            int offset = 0;
            int tracks = cellGrid[row].length;
            for (int i = 0; i < tracks; i++) {
                if (cellGrid[row][i] == cell) {
                    break;
                }
                offset += getCell(i).getValue(9) + spacing;
            }
            return offset;
        }

        /**
         * Width of all tracks with one spacing between neighbours and none after the last; zero
         * tracks give 0.
         */
        public int getTotalTrackSize() {
            int pixels = 0;
            for (int i = 0; i < getTrackCount(); i++) {
                pixels += getCell(i).getValue(9) + spacing;
            }
            if (pixels > 0) {
                pixels -= spacing;
            }
            return pixels;
        }
    }

    /**
     * Ten size slots per track, all starting at -1 for unset. Slots 0, 1 and 2 hold the min, max
     * and specified widths of single-span cells, and 3, 4 and 5 the same widths spread from
     * multi-span cells. Slots 6 and 7 hold widths from single-span and multi-span percentages, 8 a
     * fixed value and 9 the current track width.
     */
    public static class CellSizes {

        int values[] = new int[10];
        int kindFlags = 0;
        Object source;

        public CellSizes(Object source) {
            resetValues();
            this.source = source;
        }

        /**
         * A Measure that is not absolute, or a Double, becomes type 1 with the number as a float;
         * an Integer becomes type 2. Any other source, null included, gives type 0.
         */
        public Length getLength() {
            Length result = new Length();
            if (source == null) {
                return result;
            }

            if (source instanceof CssValues.Measure && ((CssValues.Measure) source).isAbsolute() == false) {
                result.floatValue = (float) ((CssValues.Measure) source).getValue();
                result.type = 1;
            } else if (source instanceof Double) {
                result.floatValue = ((Double) source).floatValue();
                result.type = 1;
            } else if (source instanceof Integer) {
                result.intValue = (Integer) source;
                result.type = 2;
            }
            return result;
        }

        public void setValue(int index, int value) {
            values[index] = value;
        }

        public int getValue(int index) {
            return values[index];
        }

        /**
         * Each accessor merges a single-span slot with its counterpart by taking the larger, so an
         * unset (-1) slot never wins over a set one; getLimitSize merges slots 6 and 7.
         */
        public int getMaxSize() {
            return Math.max(values[1], values[4]);
        }

        public int getMidSize() {
            return Math.max(values[2], values[5]);
        }

        public int getMinSize() {
            return Math.max(values[0], values[3]);
        }

        public int getLimitSize() {
            return Math.max(values[6], values[7]);
        }

        /**
         * Sets every slot to -1; kindFlags is left as it is.
         */
        public void resetValues() {
            for (int i = 0; i < 10; i++) {
                values[i] = -1;
            }
        }

        // the kind is kept in bits 24 to 26 of the flags
        public int getKind() {
            return (kindFlags & 0x7000000) >> 24;
        }

        /**
         * ORs the kind into bits 24 to 26 without clearing them first, so a second call combines
         * with the earlier kind instead of replacing it.
         */
        public void setKind(int kind) {
            kindFlags |= (kind - 0) << 24;
        }
    }

    /**
     * One track taking part in distributeGrowth. minSize is its width before the pass, currentSize
     * the width being adjusted and maxSize the target width. ratio is the sort key, with larger
     * values served first.
     */
    public static class TrackEntry {

        public CellSizes sizes;
        public int index;
        public int minSize;
        public int currentSize;
        public int maxSize;
        public float ratio;

        public TrackEntry(CellSizes sizes, int index, int minSize, int currentSize, int maxSize) {
            this.sizes = sizes;
            this.index = index;
            this.minSize = minSize;
            this.currentSize = currentSize;
            this.maxSize = maxSize;
            ratio = 0.0F;
        }
    }

    /**
     * Stores the geometry, with posX as the spacing between tracks, baseWidth as padding and
     * barWidth as border, then sizes the tracks at once. A table layout ignores contentSize and is
     * sized as fixed to maxSize.
     */
    public GridLayout(List lists[], CellElement cellGrid[][], Object lengths[], int tracks,
            int contentSize, int size, int baseWidth, int barWidth, int posX, boolean useTableLayout,
            int colSpan) {

        maxSize = size;
        specifiedSize = useTableLayout ? 0 : contentSize;
        fixedSize = useTableLayout;
        extra = colSpan;
        spacing = posX;
        padding = baseWidth;
        border = barWidth;
        trackCount = tracks;
        // The TrackGrid reads trackCount, so it is built only after the fields above are set.
        grid = new TrackGrid(lists, cellGrid, lengths);
        int size2 = grid.getAvailableSize();
        // sizeTracks reports whether any cell or track length uses a percentage width. That flag
        // becomes the overflowing state that later makes layout() run resolveTracks.
        boolean wrap = sizeTracks(size2);
        grid.setOverflowing(wrap);
        grid.computeSizes();
        int size3 = grid.getContentSize();
        int size4 = grid.getTotalSize();

        // Only a fixed grid with percentage widths replaces the total with the width
        // computeFlexSize finds those percentages need.
        if (wrap && fixedSize) {
            size4 = computeFlexSize(size2);
        }

        // Example: table layout, total 900, maxSize 600 and content 650 give size5 600 and a hint
        // of 650, while the stored total stays 900.
        int size5 = useTableLayout ? Math.min(size4, maxSize) : size4;
        // the hint is the total size (capped by the max size for table
        // layout) or the content size if that is greater.
        int hint = Math.max(size5, size3);

        grid.setLengthHint(hint);
        grid.setTotalSize(size4);
    }

    public String toString() {
        return "";
    }

    /**
     * Returns the sum of the current track widths and the spacing between them, not the total size
     * stored by the constructor.
     */
    public int getTotalSize() {
        return grid.getTotalTrackSize();
    }

    /**
     * index is a track's entry in layout's state array: -1 while untouched, otherwise the group
     * that last sized it. The LIMIT, MID and max passes take only untouched tracks. The MIDS pass
     * also takes tracks sized by the MID pass, so they can grow further. Any other value matches
     * nothing, and sizes is not read.
     */
    boolean isTrackMatch(int value, int index, CellSizes sizes) {
        boolean result = false;

        switch (value) {
            case 1: // MAX
            case 2: // MID
            case 6: // LIMIT
                result = -1 == index;
                break;

            case 5: // MIDS
                result = -1 == index || 2 == index;
                break;
        }
        return result;
    }

    boolean hasFlex(CellElement cell) {
        return cell.getPercentWidth() > 0.0F;
    }

    /**
     * Clears both LIMIT slots so resolveTracks computes them afresh on each layout.
     */
    void resetTrackLimits(TrackGrid grid, int trackC) {
        for (int i = 0; i < trackC; i++) {
            CellSizes cells = grid.getCell(i);
            if (cells != null) {
                cells.setValue(6, -1);
                cells.setValue(7, -1);
            }
        }
    }

    /**
     * Sets every track width for the available width. Returns false only when that width stays
     * 0x40000000 even after capping by maxSize. Every other path returns true, including the early
     * ones that leave the tracks at their min widths.
     */
    public boolean layout() {
        // Only the border is taken off the available width before sharing; padding enters only
        // through resolveTracks.
        int padPlusBorders = border;
        int availWidth = grid.getAvailableSize();
        if (0x40000000 == availWidth) {
            availWidth = Math.min(availWidth, maxSize);
            if (0x40000000 == availWidth) {
                return false;
            }
        }

        resetTrackLimits(grid, trackCount);
        // if the grid is overflowing (contents that won't wrap) use the
        // resolved size instead of the available width.
        int flexWidth = 0;
        if (grid.isOverflowing()) {
            // resolveTracks fills the LIMIT slots from percentages and returns the width the
            // tracks would take with padding, gaps and border. flexWidth is that width, capped by
            // the available width, less the border.
            int size = resolveTracks(availWidth, fixedSize);
            if (size > 0) {
                grid.setTotalSize(size);
            }
            flexWidth = Math.max(Math.min(size, availWidth) - padPlusBorders,
                    0);
        }

        int availWidthMinusPadding = Math.max(0, availWidth - padPlusBorders);
        int usedWidth = 0;
        // gapTotal is rebuilt here: one spacing per track that has a top-left cell, plus one more
        // once any exists, e.g. three occupied tracks with spacing 2 give 8.
        gapTotal = 0;
        int minSizeSum = 0;
        int allSize = spacing;
        int trackGroups = 0;
        for (int i = 0; i < trackCount; i++) {
            CellSizes cellSizes = grid.getCell(i);
            if (cellSizes != null) {
                int minSize = cellSizes.getMinSize();
                // Every layout starts the tracks from their min widths.
                grid.setTrackSize(i, minSize);
                minSizeSum += minSize;
                // trackGroups counts tracks with any positive size slot; the skip rules for
                // distributeRemainder compare group counts against it.
                if (cellSizes.getMinSize() > 0 || cellSizes.getMaxSize() > 0
                        || cellSizes.getMidSize() > 0 || cellSizes.getLimitSize() > 0
                        || cellSizes.getValue(8) > 0) {
                    trackGroups++;
                }
                int cellCount = grid.countCells(i);
                if (cellCount > 0) {
                    gapTotal += allSize;
                }
            }
        }

        if (gapTotal > 0) {
            gapTotal += allSize;
        }

        // total width needed for all cells, plus the total gap width
        usedWidth = minSizeSum + gapTotal;

        // if the free space is not enough to layout all the cells
        // the tracks keep their min sizes.
        if (false == fixedSize && availWidthMinusPadding < usedWidth) {
            return true;
        }

        // A fixed grid goes past a min-width overflow only when resolveTracks produced a flex
        // width.
        if (fixedSize && availWidthMinusPadding < usedWidth && 0 == flexWidth) {
            return true;
        }

        // size sums, cell counts and min size sums of the track groups
        int sizes[] = new int[10];
        int counts[] = new int[10];
        int minSizes[] = new int[10];
        // autoTrackGroups is the number of kind-4 tracks, as returned by collectTrackStats.
        int autoTrackGroups = collectTrackStats(counts, sizes, minSizes);

        // with fixed layout and a computed flex width the target width
        // is the flex width.
        if (fixedSize && flexWidth > 0) {
            availWidthMinusPadding = flexWidth;
        }
        // usedWidth restarts from the summed min widths (sizes[0]) plus gaps.
        usedWidth = sizes[0] + gapTotal;

        // the current modified size state for each track
        int curTrackSize[] = new int[trackCount];
        // -1 marks a track that no pass has sized yet. distributeSpace and distributeGrowth write
        // the group index, or 8 for a fixed value, so later passes and distributeRemainder know
        // how each track was sized.
        for (int i = 0; i < trackCount; i++) {
            curTrackSize[i] = -1;
        }

        // LIMIT tracks
        if (counts[6] > 0) {
            // Each group pass follows one rule. If raising all its tracks from min to target would
            // overflow, distributeGrowth shares only what is left and layout stops; otherwise
            // distributeSpace gives every track its full target and the next group runs. Example:
            // used 200, available 300, LIMIT widths 180 with mins 60: 200+120 > 300, so only 100
            // is shared.
            if ((usedWidth + sizes[6] - minSizes[6]) > availWidthMinusPadding) {
                // LIMIT is the one pass that does not grow from the current widths: its tracks
                // start at their targets and are shrunk to fit.
                distributeGrowth(availWidthMinusPadding - usedWidth, 6, false, curTrackSize);
                return true;
            }
            usedWidth = distributeSpace(usedWidth, curTrackSize, 6);
        }

        // MID tracks
        if (usedWidth < availWidthMinusPadding) {
            if (counts[2] > 0) {
                if ((usedWidth + sizes[2] - minSizes[2]) > availWidthMinusPadding) {
                    distributeGrowth(availWidthMinusPadding - usedWidth, 2, true,
                            curTrackSize);
                    return true;
                }
                usedWidth = distributeSpace(usedWidth, curTrackSize, 2);
            }
        }

        // MIDS tracks
        if (usedWidth < availWidthMinusPadding) {
            if (counts[5] > 0) {
                if ((usedWidth + sizes[5] - minSizes[5]) > availWidthMinusPadding) {
                    distributeGrowth(availWidthMinusPadding - usedWidth,
                            5, true, curTrackSize);
                    return true;
                }
                usedWidth = distributeSpace(usedWidth, curTrackSize, 5);
            }
        }

        // fixed and auto tracks
        if (usedWidth < availWidthMinusPadding) {
            // Fixed tracks are sized in this pass through slot 8, which distributeSpace and
            // distributeGrowth use instead of the max width when it is set.
            if (counts[8] + counts[1] > 0) {
                if ((usedWidth + sizes[8] - minSizes[8] + sizes[1] - minSizes[1])
                        > availWidthMinusPadding) {
                    distributeGrowth(availWidthMinusPadding - usedWidth, 1, true, curTrackSize);
                    return true;
                }
                usedWidth = distributeSpace(usedWidth, curTrackSize, 1);
            }
        }

        if (availWidthMinusPadding == 0x40000000 && !fixedSize) {
            return true;
        }

        // share the remaining width
        if ((fixedSize && flexWidth - usedWidth > 0)
                || (false == fixedSize && usedWidth < availWidthMinusPadding)) {
            // A group shares the remainder only if no track lies outside it. LIMIT tracks share
            // only when every non-empty track is a LIMIT track, and MID and MIDS tracks only when
            // the LIMIT, MID and MIDS counts together reach trackGroups. Fixed tracks share only
            // when there are no auto tracks, and kind-4 tracks only when every fixed track is kind
            // 4.
            boolean skipLimit = counts[6] != trackGroups;
            boolean skipMid = (counts[6] + counts[2] + counts[5]) < trackGroups;
            boolean skipFixed = counts[1] > 0;
            boolean skipZeroFixed = counts[8] != autoTrackGroups;
            // A fixed grid shares the gap up to the flex width, any other grid the gap up to the
            // available width.
            if (fixedSize) {
                distributeRemainder(flexWidth - usedWidth,
                        curTrackSize, skipLimit, skipMid, skipFixed, skipZeroFixed);
            } else {
                distributeRemainder(
                        availWidthMinusPadding - usedWidth, curTrackSize, skipLimit, skipMid, skipFixed,
                        skipZeroFixed);
            }

        }
        return true;
    }

    /**
     * Target width of a track for a group. It is the merged max width for 1, the raw slot for MID
     * (2) and MIDS (5), and the merged LIMIT for 6. Any other group gives -1, which callers read
     * as no target.
     */
    int getSizeByType(CellSizes sizes, int index) {
        int size = -1;
        switch (index) {
            case 1:
                size = sizes.getMaxSize();
                break;

            case 2:
            case 5:
                size = sizes.getValue(index);
                break;

            case 6:
                size = sizes.getLimitSize();
                break;
        }
        return size;
    }

    /**
     * Raises each track matching group availSpace to its target and returns windowWidth plus the
     * width added; a track already wider keeps its width. Its state entry becomes the group, or 8
     * when slot 8 supplied the target in the max pass. The entry stays unchanged for a track
     * without a target.
     */
    int distributeSpace(int windowWidth, int limitWidth[], int availSpace) {
        int ts = grid.getTrackCount();
        for (int i = 0; i < ts; i++) {
            CellSizes sizes = grid.getCell(i);
            if (sizes != null
                    && isTrackMatch(availSpace, limitWidth[i], sizes)) {
                int trackSize = grid.getTrackSize(i);
                int s = getSizeByType(sizes, availSpace);
                boolean alter = false;
                if (1 == availSpace) {
                    int f = sizes.getValue(8);
                    if (f >= 0) {
                        s = f;
                        alter = true;
                    }
                }
                if (-1 != s) {
                    if (s > trackSize) {
                        grid.setTrackSize(i, s);
                        windowWidth += s - trackSize;
                    }
                    limitWidth[i] = alter ? 8 : availSpace;
                }
            }
        }

        return windowWidth;
    }

    void distributeRemainder(int remainder, int trackStates[], boolean skipLimit, boolean skipMid,
            boolean skipFixed, boolean skipZeroFixed) {
        int ts = grid.getTrackCount();

        // mark the tracks (99) that take no share of the remainder
        for (int tr = 0; tr < ts; tr++) {
            if (skipLimit && 6 == trackStates[tr]) {
                trackStates[tr] = 99;
            } else if (skipMid && (2 == trackStates[tr] || 5 == trackStates[tr])) {
                trackStates[tr] = 99;
            } else if (8 == trackStates[tr]) {
                if (skipFixed) {
                    trackStates[tr] = 99;
                } else if (skipZeroFixed) {
                    CellSizes sizes = grid.getCell(tr);
                    if (sizes != null) {
                        if (sizes.getKind() == 4) {
                            trackStates[tr] = 99;
                        }
                    }
                }
            }
        }

        // totalWidth sums the current widths of the sharing tracks and marginExcluded counts them.
        // If none share, the count falls back to all tracks, so the equal share below never
        // divides by zero.
        int totalWidth = 0;
        int marginExcluded = 0;
        int widthSoFar = 0;
        for (int i = 0; i < ts; i++) {
            CellSizes sizes = grid.getCell(i);
            if (sizes != null) {
                // With skipZeroFixed, kind-4 tracks stay out of the totals even when not marked
                // 99.
                boolean internal = skipZeroFixed && 4 == sizes.getKind();
                if (99 != trackStates[i] && !internal) {
                    totalWidth += grid.getTrackSize(i);
                    marginExcluded++;
                }
            }
        }

        if (marginExcluded == 0) {
            marginExcluded = ts;
        }

        for (int ix = 0; ix < ts; ix++) {
            if (99 != trackStates[ix]) {
                if (skipZeroFixed) {
                    CellSizes sizes = grid.getCell(ix);
                    if (sizes == null || 4 == sizes.getKind()) {
                        continue;
                    }
                }
                int oldSize = grid.getTrackSize(ix);
                float f3;
                // With no width to weigh by, each track gets an equal share; otherwise its share
                // follows its current width.
                if (totalWidth == 0) {
                    f3 = 1.0F / marginExcluded;
                } else {
                    f3 = (float) oldSize / totalWidth;
                }
                // Shares are rounded to the nearest unit. Example: a remainder of 100 over tracks
                // of 30 and 70 adds 30 and 70.
                int newSize = (int) (remainder * f3 + 0.5F);

                // A share larger than what is left is cut to the rest, and that ends the pass, so
                // rounding up never hands out more than the remainder.
                if (newSize > remainder - widthSoFar) {
                    grid.setTrackSize(ix, oldSize + (remainder - widthSoFar));
                    return;
                } else {
                    grid.setTrackSize(ix, oldSize + newSize);
                    widthSoFar += newSize;
                }
            }
        }

        return;

    }

    /**
     * Spreads one multi-span cell's width over the count tracks from start and writes the results
     * into span slot sizeIndex + 3. sizeIndex 0 spreads the min width, 1 the max width and 2 the
     * specified width. rule picks the tracks that absorb it: 0 LIMIT, 1 MID, 2 tracks with neither
     * (flex), 3 weighed by whole widths. distributeSpans calls it with rising rules until one
     * reports done.
     */
    StepResult spreadCellSize(int sizeIndex, CellElement cell, int maxSize, int start, int count,
            int rule) {
        boolean result = true;
        int totalAutoGapSize = 0;
        int minSize = 0;
        int flexMinSum = 0;
        int midMinSum = 0;
        int limitMinSum = 0;
        int limitSizeSum = 0;
        int midSizeSum = 0;
        int flexSizeSum = 0;
        int limitGrowth = 0;
        int midGrowth = 0;
        int flexGrowth = 0;
        int flexTrackCount = 0;
        int autoTracksCount = 0;
        int sepSize = spacing;

        // The first pass sums, per group, the tracks' widths and min widths, and counts auto
        // tracks with neither a LIMIT nor a MID width. A track counts as flex when slots 6 and 2
        // add up to zero or less, e.g. both unset (-1).
        for (int i = 0; i < count; i++) {
            CellSizes cellSizes = grid.getCell(start + i);
            if (cellSizes != null) {
                int rTrackMin = Math.max(cellSizes.getMinSize(), 0);
                int rTrackLimit = Math.max(cellSizes.getLimitSize(), 0);
                int rTrackMid = Math.max(cellSizes.getMidSize(), 0);
                int constrainedTrackFlexSize = Math.max(cellSizes.getMaxSize(),
                        rTrackMin);
                if (rTrackLimit == 0 && rTrackMid == 0) {
                    autoTracksCount++;
                }

                minSize += rTrackMin;
                if (rTrackLimit > 0) {
                    limitSizeSum += rTrackLimit;
                    limitMinSum += rTrackMin;
                } else if (rTrackMid > 0) {
                    midSizeSum += rTrackMid;
                    midMinSum += rTrackMin;
                }
                if ((cellSizes.getValue(6) + cellSizes.getValue(2)) <= 0) {
                    // track without LIMIT and MID values
                    flexSizeSum += constrainedTrackFlexSize;
                    flexMinSum += rTrackMin;
                    flexTrackCount++;
                }

                // Gaps between occupied spanned tracks belong to the cell's width, so they are
                // taken off before spreading; the first track adds no gap.
                if (i > 0 && grid.countCells(start + i) > 0) {
                    totalAutoGapSize += sepSize;
                }
            }
        }
        maxSize -= totalAutoGapSize;

        // For min widths only the part above the tracks' summed mins is spread, and each group can
        // take at most the difference between its widths and its mins, capped by that part. For
        // max and specified widths, the LIMIT and MID widths already cover their share and are
        // subtracted first.
        if (0 == sizeIndex) {
            maxSize -= minSize;
            limitGrowth = limitSizeSum - limitMinSum < maxSize ? limitSizeSum - limitMinSum : maxSize;
            midGrowth = midSizeSum - midMinSum < maxSize ? midSizeSum - midMinSum : maxSize;
            flexGrowth = flexSizeSum - flexMinSum < maxSize ? flexSizeSum - flexMinSum : maxSize;
        } else if (2 == sizeIndex) {
            if (flexSizeSum > 0) {
                maxSize -= limitSizeSum + midSizeSum;
            } else if (midSizeSum > 0) {
                maxSize -= limitSizeSum;
            }
        } else if (1 == sizeIndex) {
            maxSize -= limitSizeSum + midSizeSum;
        }

        // skip the rules whose track groups are empty
        if (0 == rule && 0 == limitSizeSum) {
            rule = 1;
        }

        if (1 == rule && 0 == midSizeSum) {
            rule = 2;
        }

        if (2 == rule && 0 == flexSizeSum) {
            rule = 3;
        }

        // A rule whose group cannot absorb everything spreads only its growth and returns done
        // false. The next call then sees the raised mins and handles the rest. Rule 3 spreads all
        // of it.
        switch (rule) {
            case 0:
                if (limitGrowth < maxSize) {
                    maxSize = limitGrowth;
                    result = false;
                }
                break;

            case 1:
                if (midGrowth < maxSize) {
                    maxSize = midGrowth;
                    result = false;
                }
                break;

            case 2:
                if (flexGrowth < maxSize) {
                    maxSize = flexGrowth;
                    result = false;
                }
                break;

            default:
                break;

        }
        // When a MID group exists but nothing is left to spread, maxSize becomes the count of auto
        // tracks, so one unit per auto track is spread.
        if (0 != autoTracksCount && 0 == maxSize && 0 != midSizeSum) {
            maxSize = autoTracksCount;
        }

        // The second pass hands out maxSize in proportion to each track's weight over the group
        // sum, or evenly when that sum is not positive, and stops early once all of it is used.
        if (maxSize > 0) {
            int sizeUsed = 0;
            for (int i = 0; i < count && sizeUsed < maxSize; i++) {
                CellSizes cellSizes = grid.getCell(start + i);
                if (cellSizes != null) {
                    int minSize1 = cellSizes.getMinSize();

                    int rTrackLimit = Math.max(cellSizes.getLimitSize(), 0);
                    int rTrackMid = Math.max(cellSizes.getMidSize(), 0);
                    int constrainedTrackFlexSize = Math.max(cellSizes.getMaxSize(),
                            minSize1);
                    // size is the track's current width of this kind: the larger of the
                    // single-span and span slots, and never below the min width.
                    int size = Math.max(Math.max(cellSizes.getValue(sizeIndex),
                            cellSizes.getValue(sizeIndex + 3)), minSize1);

                    int limitShare = 0;
                    int midShare = 0;
                    int flexShare = 0;
                    if (rTrackLimit > 0) {
                        limitShare = rTrackLimit;
                    } else if (rTrackMid > 0) {
                        midShare = rTrackMid;
                    }

                    if ((cellSizes.getValue(6) + cellSizes.getValue(2)) <= 0) {
                        flexShare = constrainedTrackFlexSize;
                    }

                    int sumUsed = 0;
                    int weight = 0;
                    if (0 == rule) {
                        if (limitGrowth > 0) {
                            sumUsed = limitSizeSum - limitMinSum;
                            weight = Math.max(limitShare - minSize1, 0);
                        }
                    } else if (1 == rule) {
                        if (midGrowth > 0) {
                            sumUsed = midSizeSum - midMinSum;
                            weight = Math.max(midShare - minSize1, 0);
                        }
                    } else if (2 == rule) {
                        if (flexGrowth > 0) {
                            if (flexSizeSum > 0) {
                                sumUsed = flexSizeSum - flexMinSum;
                                weight = Math.max(flexShare - minSize1, 0);
                            } else if (midSizeSum > 0) {
                                sumUsed = midSizeSum - midMinSum;
                                weight = Math.max(midShare - minSize1, 0);
                            } else {
                                if (limitSizeSum <= 0) {
                                    continue;
                                }
                                sumUsed = limitSizeSum - limitMinSum;
                                weight = Math.max(limitShare - minSize1, 0);
                            }
                        }
                    } else if (3 == rule) {
                        if (0 == sizeIndex && 0 == minSize) {
                            sumUsed = count;
                            weight = 1;
                        } else if (flexSizeSum > 0) {
                            sumUsed = flexSizeSum;
                            weight = flexShare;
                        } else if (midSizeSum > 0) {
                            sumUsed = midSizeSum;
                            weight = midShare;
                        } else {
                            if (limitSizeSum <= 0) {
                                continue;
                            }
                            sumUsed = limitSizeSum;
                            weight = limitShare;
                        }
                    }

                    // Example, rule 3 with max widths: a 300 cell over two flex tracks of 100 and
                    // 50 with spacing 4 spreads 296. The first track gets (100/150)*296 = 197 and
                    // the last takes the rest, 99. Both go to slot 4, since they exceed the
                    // tracks' 100 and 50.
                    int constrainedTrackMidIncSize = Math.min(0 >= sumUsed ? (int) ((float) maxSize / count)
                            : (int) ((float) weight / sumUsed * maxSize), maxSize - sizeUsed);

                    // the last track takes the rest
                    if (i == count - 1) {
                        constrainedTrackMidIncSize = maxSize - sizeUsed;
                    }

                    sizeUsed += constrainedTrackMidIncSize;

                    // A min-width share is growth above the current width, so it is added to that
                    // width before comparing.
                    if (0 == sizeIndex) {
                        constrainedTrackMidIncSize += size;
                    }

                    // Only a larger width is written, and a specified width is lifted to the
                    // track's max width when that is larger.
                    if (constrainedTrackMidIncSize > size) {
                        if (2 == sizeIndex) {
                            int limit = cellSizes.getValue(1);
                            if (limit > constrainedTrackMidIncSize) {
                                constrainedTrackMidIncSize = limit;
                            }
                        }
                        cellSizes.setValue(sizeIndex + 3, constrainedTrackMidIncSize);
                    } else if (constrainedTrackMidIncSize > 0 && 2 == sizeIndex) {
                        if (cellSizes.getValue(2) < 0) {
                            int limit = cellSizes.getValue(1);
                            if (limit > constrainedTrackMidIncSize) {
                                constrainedTrackMidIncSize = limit;
                            }
                        }
                        if (cellSizes.getValue(5) < constrainedTrackMidIncSize) {
                            cellSizes.setValue(5, Math.max(size, constrainedTrackMidIncSize));
                        }
                    }
                }
            }
        }

        return new StepResult(rule, result);
    }

    /**
     * Fills slots 0, 1, 2 and 8 of every track from its single-span cells and lengths, spreads
     * multi-span cells and scales fixed values. It then sets every track to its min width and
     * returns whether any cell or track length uses a percentage.
     */
    boolean sizeTracks(int minTableWidth) {
        int rows = grid.getRowCount();
        gapTotal = 0;
        boolean needsTableLayout = false;
        int fixedTotal = -1;
        int length = 0;

        for (int i = 0; i < trackCount; i++) {
            int adjProp = 0;
            int autoSizeSum = 0;
            int minsSize = -1;
            CellSizes sizes = grid.getCell(i);

            if (sizes != null) {
                sizes.resetValues();
                int track_e = grid.countCells(i);
                // gapTotal is recomputed with the same rule as in layout().
                if (track_e > 0) {
                    gapTotal += spacing;
                }
                // cell with the specified width
                CellElement cell1 = null;
                // cell with the largest max width
                CellElement cell2 = null;

                for (int j = 0; j < rows; j++) {
                    CellElement cell = grid.getSpanningCell(j, i);
                    if (cell == null) {
                        continue;
                    }
                    if (cell.getColSpan() != 1) {
                        // multiple span cells are done by distributeSpans()
                        continue;
                    }
                    // Across single-span cells the track keeps the largest min width and the
                    // largest max width (cell2 holds that cell). It also keeps the largest
                    // specified width (cell1), and a tie on that goes to the cell that also has
                    // the largest max width.
                    adjProp = Math.max(adjProp, (int) cell.getMinWidth());
                    int track_st = (int) cell.getMaxWidth();
                    if (track_st > autoSizeSum) {
                        autoSizeSum = track_st;
                        cell2 = cell;
                    }
                    int cellWidth = cell.getSpecifiedWidth();
                    if (cellWidth > 0
                            && (cellWidth > minsSize || (cellWidth == minsSize && cell2 == cell))) {
                        minsSize = cellWidth;
                        cell1 = cell;
                    }

                    if (needsTableLayout == false) {
                        needsTableLayout = hasFlex(cell);
                    }
                }

                // Example: a specified width of 100 in one cell and a max width of 150 in a
                // different cell leave slot 2 unset.
                if (minsSize > 0 && autoLayout && autoSizeSum > minsSize && cell2 != cell1) {
                    minsSize = -1;
                    cell1 = null;
                }

                // The max width is never below the min width.
                int maxLen = Math.max(autoSizeSum, adjProp);
                sizes.setValue(0, adjProp);
                sizes.setValue(1, maxLen);

                if (minsSize > 0) {
                    sizes.setValue(2, minsSize);
                }

                Length width = sizes.getLength();

                // A track without a specified width may get a fixed value in slot 8; a type-3
                // length gives its pixels. The value adds to fixedTotal, and the kind is 4 for a
                // zero value and 3 for a positive one.
                if (minsSize <= 0) {
                    int value = -1;

                    if (3 == width.getType()) {
                        value = width.getPixels();
                    } else if (i < length) {
                        value = 1;
                        if (1 == width.getType()) {
                            if (width.getFloatValue() > 0.0F) {
                                value = -1;
                            }
                        }
                    }
                    if (value >= 0) {
                        int fixedBase = Math.max(fixedTotal, 0);
                        sizes.setValue(8, value);
                        int type = 0 == value ? 4 : 3;
                        fixedTotal = fixedBase + value;
                        sizes.setKind(type);
                    }
                }
                // A positive fractional track length also asks for percentage handling.
                if (needsTableLayout == false && 1 == width.getType()) {
                    if (width.getFloatValue() > 0.0F) {
                        needsTableLayout = true;
                    }
                }
            }
        }

        if (gapTotal > 0) {
            gapTotal += spacing;
        }

        // A track still without a specified width takes a positive whole-number length as one,
        // e.g. an Integer 120 sets slot 2 to 120.
        for (int i = 0; i < trackCount; i++) {
            CellSizes sizes = grid.getCell(i);

            if (sizes != null && sizes.getValue(2) <= 0) {
                Length width = sizes.getLength();
                if (2 == width.getType()) {
                    int value = width.getIntValue();
                    if (value > 0) {
                        sizes.setValue(2, value);
                    }
                }
            }
        }

        // Spans are spread only after every single-span slot is filled, since spreadCellSize reads
        // those slots.
        needsTableLayout = distributeSpans(false, needsTableLayout);
        int total_sints = grid.getSlotCount();
        // scale the fixed track values relative to their max sizes
        if (fixedTotal > 0) {
            // q is the largest maxSize * fixedTotal / value over fixed tracks: the total at which
            // each fixed track reaches its max width at its share. Example: values 1 and 3 (total
            // 4) with max widths 50 and 90 give 200 and 120, so q is 200 and the values become 50
            // and 150.
            int q = 0;
            for (int i = 0; i < total_sints; i++) {
                CellSizes cellSizes = grid.getCell(i);
                int star_s = cellSizes.getValue(8);
                if (star_s > 0) {
                    int s = (int) ((float) cellSizes.getMaxSize() * fixedTotal / star_s);
                    q = Math.max(q, s);
                }
            }

            for (int i = 0; i < total_sints; i++) {
                CellSizes cellSizes = grid.getCell(i);
                if (cellSizes != null) {
                    int flexIndex = cellSizes.getValue(8);
                    // A zero value becomes the track's min width, and scaled values never drop
                    // below it.
                    if (0 == flexIndex) {
                        cellSizes.setValue(8, cellSizes.getMinSize());
                    } else if (flexIndex > 0 && fixedTotal > 0) {
                        cellSizes.setValue(8, Math.max((int) ((float) q * flexIndex / fixedTotal),
                                cellSizes.getMinSize()));
                    }
                }
            }
        }
        // initialize the track sizes to their min size
        for (int i = 0; i < trackCount; i++) {
            CellSizes sizes = grid.getCell(i);
            if (sizes != null) {
                int minSize = sizes.getMinSize();
                grid.setTrackSize(i, minSize);
            }
        }
        return (needsTableLayout);
    }

    /**
     * Takes the given amount off the LIMIT values, starting with the last track.
     */
    void trimLimits(int amount) {
        // Each track gives up to its slot 6 value, or its slot 7 value when slot 6 is not
        // positive. A fully taken value becomes the min width, or -1 when that is unset, and the
        // whole value still counts against amount. Example: amount 50, last limit 30, min 10: the
        // limit becomes 10, and 20 is taken from the track before.
        int index = grid.getTrackCount() - 1;
        // right to left
        while (index >= 0 && amount > 0) {
            CellSizes sz = grid.getCell(index);
            if (sz != null) {
                int howMuch = 0;
                int lastMid = sz.getValue(6);
                if (lastMid > 0) {
                    howMuch = amount > lastMid ? lastMid : amount;
                    lastMid = Math.max(howMuch == lastMid ? -1 : (lastMid - howMuch),
                            sz.getMinSize());
                    sz.setValue(6, lastMid);
                } else {
                    lastMid = sz.getValue(7);
                    if (lastMid > 0) {
                        howMuch = amount > lastMid ? lastMid : amount;
                        lastMid = Math.max(howMuch == lastMid ? -1 : (lastMid - howMuch),
                                sz.getMinSize());
                        sz.setValue(7, lastMid);
                    }
                }
                amount -= howMuch;
            }
            index--;
        }
    }

    int resolveLimit(TrackGrid grid, int size) {

        return size;
    }

    /**
     * Finds the width a grid with percentage widths needs for each percentage track to get its
     * share, capped by windowWidth less border and gaps and then restored. Percentages are
     * fractions, 1.0 being the whole. Without percentage tracks it returns requiredWidth alone.
     * Reads gapTotal as left by the last sizeTracks or layout run.
     */
    int computeFlexSize(int windowWidth) {
        int rows = grid.getRowCount();
        int cols = grid.getTrackCount();
        int requiredWidth = 0;

        // percent value of each track
        float trackPercents[] = new float[cols];
        for (int x = 0; x < cols; x++) {
            trackPercents[x] = 0.0F;
        }

        int innerWidth = windowWidth;
        if (0x40000000 != innerWidth) {
            innerWidth -= border + gapTotal;
        }

        // the width each percentage track needs to reach its percentage
        for (int i = 0; i < cols; i++) {
            CellSizes sizes = grid.getCell(i);
            if (sizes == null) {
                continue;
            }
            int trackRequired = -1;
            for (int j = 0; j < rows; j++) {
                CellElement cell = grid.getSpanningCell(j, i);
                if (cell == null) {
                    continue;
                }
                int span = cell.getColSpan();
                float perc = cell.getPercentWidth();
                if (perc > 0.0F) {
                    int spanMax = 0;
                    // A span's percentage is split evenly over its tracks, each track keeping the
                    // largest split it gets. The width needed is the span's summed max widths (or
                    // the cell's own, if larger) divided by the percentage, e.g. 60 at 0.25 needs
                    // 240.
                    float trackPerc = perc / span;
                    for (int x = 0; x < span; x++) {
                        CellSizes nextSizes = grid.getCell(i + x);
                        if (nextSizes != null) {
                            spanMax += nextSizes.getValue(1);
                            trackPercents[i + x] = Math.max(trackPercents[i + x], trackPerc);
                        }
                    }
                    trackRequired = Math.max(trackRequired,
                            (int) (Math.max(spanMax, (int) cell.getMaxWidth()) / perc));
                }
            }

            // Without a percentage cell, the track's own fractional length is used in the same
            // way.
            if (-1 == trackRequired) {
                Length len = sizes.getLength();
                if (1 == len.getType()) {
                    float perc = len.getFloatValue();
                    trackRequired = 0;
                    if (perc > 0.0F) {
                        trackPercents[i] = Math.max(trackPercents[i], perc);
                        trackRequired = (int) (sizes.getValue(1) / perc);
                    }
                }
            }
            requiredWidth = Math.max(requiredWidth, trackRequired);
        }

        float totalPercent = 0.0F;
        int percentTracks = 0;
        int totalSize = 0;
        int autoSize = 0;
        for (int i = 0; i < cols; i++) {
            CellSizes sizes = grid.getCell(i);
            if (sizes == null) {
                continue;
            }
            // totalSize sums each track's mid width or, when that is not positive, its max width;
            // autoSize does the same for tracks without a percentage.
            int midSize = sizes.getMidSize();
            int trackSize = midSize > 0 ? midSize : sizes.getMaxSize();
            totalSize += trackSize;
            // the percentages may not exceed 100% in total
            if (trackPercents[i] + totalPercent > 1.0F) {
                trackPercents[i] = Math.max(1.0F - totalPercent, 0.0F);
            }
            if (trackPercents[i] > 0.0F) {
                percentTracks++;
                totalPercent += trackPercents[i];
            } else {
                autoSize += trackSize;
            }
        }

        if (0 != percentTracks && 0.0F != totalPercent) {
            // A single percentage column needs only its required width plus border and gaps, with
            // no cap.
            if (1 == cols && cols == percentTracks) {
                return requiredWidth + border + gapTotal;
            }
            // Tracks without a percentage must fit in what the percentages leave: autoSize 150
            // with 0.4 in percentages needs 150 / 0.6 = 250. When the percentages reach 1.0, those
            // tracks take the whole inner width.
            if (totalPercent > 0.0F && totalPercent < 1.0F) {
                requiredWidth = Math.max(requiredWidth, (int) (autoSize / (1.0F - totalPercent)));
            } else if (autoSize > 0 && 0x40000000 != innerWidth) {
                requiredWidth = innerWidth;
            }
            // The result is at least the tracks' summed widths and at most the inner width.
            int result = Math.min(Math.max(requiredWidth, totalSize), innerWidth);
            if (0x40000000 != innerWidth) {
                result += border + gapTotal;
            }
            return result;
        }
        return requiredWidth;
    }

    /**
     * Turns percentage widths into LIMIT slots for layout(): slot 6 from single-span cells and
     * track lengths, slot 7 from multi-span cells, trimming when the percentages exceed 100
     * points. mapGridCol is the width left for tracks after padding, gaps and border, taken from
     * computeFlexSize for a fixed layout. Returns that width with padding, gaps and border added
     * back.
     */
    int resolveTracks(int minTableWidth, boolean fixedLayout) {
        grid.setConstrained(false);
        int rows = grid.getRowCount();
        int maxSints = grid.getTrackCount();
        int total_sints = grid.getSlotCount();
        int sepSize = spacing;
        int mapGridCol = (fixedLayout ? computeFlexSize(minTableWidth) : minTableWidth)
                - (padding + gapTotal + border);
        int current_slot_size = 0;
        SpanNode lastNode = null;
        SpanNode firstNode = null;

        // single span percentage cells set the LIMIT value of their track,
        // multiple span cells are chained for the passes below
        for (int i = maxSints - 1; i >= 0; i--) {
            CellSizes cs2 = grid.getCell(i);
            if (cs2 == null) {
                continue;
            }
            int total_min_size = -1;
            float percent = 0.0F;
            for (int gridLocY = 0; gridLocY < rows; gridLocY++) {
                CellElement cell = grid.getSpanningCell(gridLocY, i);
                if (cell == null) {
                    continue;
                }
                int span = cell.getColSpan();
                if (span > 1) {
                    SpanNode node = new SpanNode();
                    if (node != null) {
                        node.startTrack = i;
                        node.spanCount = span;
                        node.cell = cell;
                        node.prev = lastNode;
                        node.next = null;
                        if (lastNode != null) {
                            lastNode.next = node;
                        } else {
                            firstNode = node;
                        }
                        lastNode = node;
                    }
                } else {
                    float cellPercent = cell.getPercentWidth();
                    if (cellPercent > percent) {
                        percent = cellPercent;
                        // The largest single-span percentage wins, e.g. 0.3 of 500 gives 150;
                        // border and padding are added outside auto layout.
                        total_min_size = (int) (mapGridCol * percent + 0.5F);
                        if (!autoLayout) {
                            total_min_size += cell.getBorderPaddingWidth();
                        }
                    }
                }
            }
            if (-1 == total_min_size) {
                Length len = cs2.getLength();
                if (1 == len.getType()) {
                    percent = len.getFloatValue();
                    total_min_size = (int) (mapGridCol * percent);
                }
            }

            if (total_min_size > 0) {
                // A LIMIT never goes below the track's min width, and current_slot_size adds whole
                // percentage points.
                cs2.setValue(6, Math.max(total_min_size, cs2.getValue(0)));
                current_slot_size += (int) (100.0F * percent);
            }
        }

        // Points above 100 are taken back from LIMIT values, right to left: 60 plus 70 points over
        // a width of 500 trim 0.30 * 500 = 150.
        if (current_slot_size > 100) {
            trimLimits((int) ((current_slot_size - 100) * 0.01F * mapGridCol));
            current_slot_size = 100;
        }

        // a multiple span cell over a LIMIT track redoes the spans with constraints
        boolean sizeCons = false;
        // Walks from the leftmost span. The first span touching a LIMIT track reruns
        // distributeSpans once with the LIMIT rule and marks the grid constrained.
        for (SpanNode pstCon = lastNode; !sizeCons && pstCon != null; pstCon = pstCon.prev) {
            int start2 = pstCon.startTrack;
            int mapGridWidth = pstCon.spanCount;
            for (int gridLocY = 0; gridLocY < mapGridWidth; gridLocY++) {
                CellSizes cs = grid.getCell(start2 + gridLocY);
                if (cs != null && cs.getValue(6) > 0) {
                    grid.setConstrained(true);
                    distributeSpans(true, false);
                    sizeCons = true;
                    break;
                }
            }
        }

        // One SpanCell per row suffices, since a track has at most one top-left cell per row and a
        // group from one start track never exceeds the row count.
        SpanCell cellsAtGridLoc[] = new SpanCell[rows];
        if (firstNode != null) {
            for (int rPst = 0; rPst < rows; rPst++) {
                cellsAtGridLoc[rPst] = new SpanCell();
            }
        }

        SpanNode rCell = firstNode;
        while (rCell != null && cellsAtGridLoc != null) {
            int cellWithGridLoc = 0;
            int start2 = rCell.startTrack;
            // collect the span cells starting at the same track
            do {
                cellsAtGridLoc[cellWithGridLoc].cell = rCell.cell;
                cellsAtGridLoc[cellWithGridLoc].span = rCell.spanCount;
                cellWithGridLoc++;
            } while ((rCell = rCell.next) != null && rCell.startTrack == start2);

            // Within a start track, narrower spans are handled first.
            if (cellWithGridLoc > 1) {
                sortSpanCells(cellsAtGridLoc, cellWithGridLoc);
            }

            for (int k = 0; k < cellWithGridLoc; k++) {
                SpanCell pst = cellsAtGridLoc[k];
                CellElement singleCell = pst.cell;
                // The span is cut at the last track, and a span over every track takes the whole
                // width as its percentage.
                int mapGridWidth = Math.min(pst.span, total_sints - start2);
                int target = -1;
                float percent = singleCell.getPercentWidth();
                if (percent > 0.0F) {
                    if (mapGridWidth == total_sints) {
                        percent = 1.0F;
                    }
                    target = (int) (mapGridCol * percent);
                    if (!autoLayout) {
                        target += singleCell.getBorderPaddingWidth();
                    }
                }
                if (target > 0) {
                    int gaps = 0;
                    int sizeSum = 0;
                    int openSizeSum = 0;
                    int limitSum = 0;
                    int allLimitSum = 0;
                    boolean hasOpenTracks = false;
                    // Sums over the spanned tracks: LIMIT widths and all limits, slot 7 included.
                    // For tracks without slot 6 it also sums their largest widths, those of open
                    // tracks (no slot 7), and the gaps between occupied ones.
                    for (int j = 0; j < mapGridWidth; j++) {
                        CellSizes cs = grid.getCell(start2 + j);
                        if (cs != null) {
                            int limit = cs.getValue(6);
                            if (limit > 0) {
                                limitSum += limit;
                                allLimitSum += Math.max(cs.getValue(7), limit);
                            } else {
                                allLimitSum += Math.max(cs.getValue(7), 0);
                                int size = Math.max(Math.max(cs.getMinSize(), cs.getMidSize()), cs.getMaxSize());
                                sizeSum += size;
                                if (cs.getValue(7) <= 0) {
                                    hasOpenTracks = true;
                                    openSizeSum += size;
                                }
                                if (j > 0 && grid.countCells(start2 + j) > 0) {
                                    gaps += sepSize;
                                }
                            }
                        }
                    }
                    int required = target + gaps;
                    if (required > 0) {
                        int baseSize = hasOpenTracks ? openSizeSum : sizeSum;
                        int limited = hasOpenTracks ? allLimitSum : limitSum;
                        // Only a cell whose percentage width exceeds the limits already set, plus
                        // gaps, adds slot 7 limits.
                        if (Math.max(limited, allLimitSum) + gaps < required) {
                            int remaining = mapGridWidth;
                            // spread the missing width over the unconstrained tracks
                            for (int j = mapGridWidth - 1; j >= 0; j--) {
                                CellSizes cs = grid.getCell(start2 + j);
                                if (cs != null) {
                                    // Tracks without a LIMIT take the excess right to left, in
                                    // proportion to their width over baseSize, or equally when
                                    // baseSize is 0. Example: excess 200, mapGridCol 500 and a
                                    // width of 60 out of 120 give ratio 0.2 and a limit of 100.
                                    if (cs.getValue(6) <= 0 && (!hasOpenTracks || cs.getValue(7) <= 0)) {
                                        if (remaining == 0) {
                                            remaining = 1;
                                        }
                                        int minSize = cs.getMinSize();
                                        int size = Math.max(Math.max(minSize, cs.getMidSize()), cs.getMaxSize());
                                        float excess = Math.max(required - limited, 0);
                                        float ratio = 0 == baseSize ? excess / remaining / mapGridCol
                                                : excess / mapGridCol * ((float) size / baseSize);
                                        if (ratio > 0.0F) {
                                            int oldLimit = cs.getValue(7);
                                            int newLimit = (int) (ratio * mapGridCol);
                                            // A limit is only ever raised, and kept only when
                                            // above slot 6. A track whose limit is already large
                                            // enough counts as limited and leaves its share to the
                                            // others.
                                            if (newLimit > oldLimit) {
                                                int limitSize = Math.max(newLimit, minSize);
                                                if (limitSize > cs.getValue(6)) {
                                                    cs.setValue(7, limitSize);
                                                    if (0 != mapGridCol) {
                                                        // The added limit also counts towards the percentage
                                                        // points.
                                                        current_slot_size += (int) (100.0F * (limitSize - oldLimit)
                                                                / mapGridCol);
                                                    }
                                                }
                                            } else {
                                                remaining--;
                                                limited += oldLimit;
                                            }
                                        }
                                    } else {
                                        remaining--;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A second trim keeps the span limits within 100 points too.
        if (current_slot_size > 100) {
            trimLimits((int) ((current_slot_size - 100) * 0.01F * mapGridCol));
        }

        return resolveLimit(grid, mapGridCol + (padding + gapTotal + border));
    }

    /**
     * Sorts the first length entries by ascending span; Collections.sort is stable, so equal spans
     * keep their row order.
     */
    private void sortSpanCells(SpanCell list[], int length) {

        if (length == 1) {
            return;

        }
        List spans = new ArrayList();
        for (int i = 0; i < length; i++) {
            spans.add(list[i]);
        }

        // smallest span first
        Collections.sort(spans, new Comparator() {

            public int compare(Object obj, Object obp2) {
                SpanCell sp1 = (SpanCell) obj;
                SpanCell sp2 = (SpanCell) obp2;
                return sp1.span - sp2.span;
            }
        });

        for (int i = 0; i < length; i++) {
            list[i] = (SpanCell) spans.get(i);
        }
    }

    /**
     * Clears and fills per-group counts, widths (never below min) and min widths, indexed 0 for
     * all tracks, 6 LIMIT, 2 MID, 5 MIDS, 8 fixed and 1 auto. A track falls in the first group
     * that applies in that order, except that MID and MIDS can both count it. Returns the number
     * of kind-4 tracks.
     */
    private int collectTrackStats(int counts[], int size[], int minSize[]) {
        int i, k, gridLocX, currentSize, flatMin;
        for (i = 0; i < 10; i++) {
            counts[i] = 0;
            size[i] = 0;
            minSize[i] = 0;
        }
        i = 0;
        k = -1;
        gridLocX = grid.getSlotCount();
        CellSizes sizes;
        for (currentSize = 0; currentSize < gridLocX; currentSize++) {

            sizes = grid.getCell(currentSize);
            if (sizes == null) {
                continue;
            }
            flatMin = sizes.getMinSize();
            counts[0]++;
            size[0] += flatMin;
            if (4 == sizes.getKind()) {
                i++;
            }
            k = sizes.getLimitSize();
            int size_2 = sizes.getValue(2);
            int value5 = sizes.getValue(5);
            if (k > 0) {
                // LIMIT track
                counts[6]++;
                size[6] += Math.max(k, flatMin);
                minSize[6] += flatMin;
            } else if (size_2 > 0 || value5 > 0) {
                // MID and MIDS tracks
                {
                    if (size_2 > 0) {
                        counts[2]++;
                        size[2] += Math.max(size_2, flatMin);
                        minSize[2] += flatMin;
                    }

                    // MIDS counts only when its width beats the MID width. Its min is the MID
                    // width when there is one, since the MID pass runs first and leaves the track
                    // at that width.
                    if (value5 > 0 && value5 > size_2) {
                        counts[5]++;
                        size[5] += Math.max(value5, flatMin);
                        if (size_2 > 0) {
                            minSize[5] += size_2;
                        } else {
                            minSize[5] += flatMin;
                        }
                    }
                }
            } // fixed size track
            else if (3 == sizes.getKind() || (4 == sizes.getKind())) {
                counts[8]++;
                size[8] += Math.max(sizes.getValue(8), flatMin);
                minSize[8] += flatMin;
            } // auto tracks
            else {
                counts[1]++;
                size[1] += Math.max(sizes.getMaxSize(), flatMin);
                minSize[1] += flatMin;
            }
        }
        return i;
    }

    /**
     * Writes each entry's currentSize back to its track unless clear is set; null entries are
     * skipped.
     */
    void applyTrackSizes(TrackGrid grid, int total_length, TrackEntry trackList[], boolean clear) {
        if (trackList != null) {
            for (int x = 0; x < total_length; x++) {
                if (trackList[x] != null) {
                    if (!clear) {
                        grid.setTrackSize(trackList[x].index, trackList[x].currentSize);
                    }
                }
            }
        }
    }

    /**
     * Gives each entry, in list order, a share of available_delta in proportion to its room
     * (maxSize minus minSize) over the room left. The last entry takes whatever remains, and each
     * is capped at maxSize. Returns what could not be placed. Example: rooms 30 and 10 with delta
     * 20 give 15, then 5.
     */
    int growTracks(int total_length, TrackEntry trackList[], int initial_grid_size, int available_delta) {
        int x;
        for (x = 0; x < total_length && available_delta > 0 && initial_grid_size > 0; x++) {
            float ratio = ((float) trackList[x].maxSize - trackList[x].minSize) / initial_grid_size;
            initial_grid_size = initial_grid_size - (trackList[x].maxSize - trackList[x].minSize);
            int constrainted_delta = (int) (available_delta * ratio);
            if (x == total_length - 1 && constrainted_delta < available_delta) {
                constrainted_delta = available_delta;
            }
            constrainted_delta = Math.min(constrainted_delta, available_delta);
            constrainted_delta = Math.min(constrainted_delta, trackList[x].maxSize - trackList[x].currentSize);
            trackList[x].currentSize += constrainted_delta;
            available_delta -= constrainted_delta;
        }

        return available_delta;
    }

    /**
     * Counterpart of growTracks: takes excess_space off entries in proportion to maxSize over the
     * max total left, never below minSize, and returns what could not be removed.
     */
    int shrinkTracks(int total_length, TrackEntry trackList[], int max_grid_size, int excess_space) {
        int x;
        for (x = 0; x < total_length && excess_space > 0 && max_grid_size > 0; x++) {
            float ratio = (float) trackList[x].maxSize / max_grid_size;
            max_grid_size -= trackList[x].maxSize;
            int constrainted_delta = (int) (excess_space * ratio);
            if (x == total_length - 1 && constrainted_delta < excess_space) {
                constrainted_delta = excess_space;
            }
            constrainted_delta = Math.min(constrainted_delta, excess_space);
            constrainted_delta = Math.min(constrainted_delta, trackList[x].currentSize - trackList[x].minSize);
            trackList[x].currentSize -= constrainted_delta;
            excess_space -= constrainted_delta;
        }

        return excess_space;
    }

    // bubble sort by descending ratio
    void sortEntries(TrackEntry trackList[], int total) {
        int x, y;
        TrackEntry tmp;
        for (x = total - 1; x > 0; x--) {
            for (y = 0; y < x; y++) {
                if (trackList[y].ratio < trackList[y + 1].ratio) {
                    tmp = trackList[y];
                    trackList[y] = trackList[y + 1];
                    trackList[y + 1] = tmp;
                }
            }
        }
    }

    /**
     * Fits one group into availWidth when raising all its tracks to their targets would overflow.
     * Matching tracks with a positive target become entries, with their state set as in
     * distributeSpace. Growing groups start from their current widths and share availWidth; the
     * LIMIT group starts at its targets and is shrunk by the overflow. Returns at once for zero
     * width or a group index outside 0 to 9.
     */
    void distributeGrowth(int availWidth, int index, boolean limitTracks, int remCells[]) {
        if (0 == availWidth) {
            return;
        }

        if (index < 0 || index >= 10) {
            return;
        }

        int ts = grid.getTrackCount();
        CellSizes cellSizes;
        int trackCount = 0;
        for (int i = 0; i < ts; i++) {
            cellSizes = grid.getCell(i);
            if (cellSizes != null && isTrackMatch(index, remCells[i], cellSizes)) {
                trackCount++;
            }
        }

        int start = 0, amount = 0;
        int required = 0;

        int templength = 0;
        TrackEntry trackList[] = new TrackEntry[trackCount];

        for (int i = 0; i < ts; i++) {
            cellSizes = grid.getCell(i);
            if (cellSizes != null && isTrackMatch(index, remCells[i], cellSizes)) {
                int trackSize = grid.getTrackSize(i);
                int valueAlt = -1;
                int treat = 0;
                int newSize = getSizeByType(cellSizes, index);
                // In the max pass the target is at least span slot 3, and slot 8 replaces it when
                // set.
                if (1 == index) {
                    newSize = Math.max(newSize, cellSizes.getValue(3));
                    valueAlt = cellSizes.getValue(8);
                    if (valueAlt >= 0) {
                        treat = 1;
                        newSize = valueAlt;
                    }
                }

                if (newSize > 0) {
                    // sum the size of all affected tracks
                    required += newSize;
                    // sum the current size of all affected tracks
                    amount += trackSize;
                    int adjusted = Math.max(newSize, trackSize);
                    // templength sums how much the tracks would grow to reach their targets.
                    templength += adjusted - trackSize;
                    int forcedSize = limitTracks ? trackSize : adjusted;
                    trackList[start] = new TrackEntry(cellSizes, i, trackSize, forcedSize, adjusted);
                    remCells[i] = treat != 0 ? 8 : index;
                    start++;
                }
            }
        }

        // Entries exist only for tracks with a positive target, so the count drops to those.
        if (start < trackCount) {
            trackCount = start;
        }

        if (limitTracks) {
            // set the ratios here - tracks that cannot grow get a large ratio
            for (int i = 0; i < trackCount; i++) {
                // The ratio is target over room. Full tracks sort first with 1000000 and get
                // nothing, followed by tracks whose room is small against their target.
                int ratchetWidth = trackList[i].maxSize - trackList[i].currentSize;
                trackList[i].ratio = (ratchetWidth > 0) ? trackList[i].maxSize / (float) ratchetWidth
                        : 1000000.0F;
            }

            int constrainted_min_grid_size = availWidth;
            int extra_width = templength;

            sortEntries(trackList, trackCount);

            // The summed room is the size growTracks divides by, and availWidth is the width to
            // place.
            growTracks(trackCount, trackList, extra_width, constrainted_min_grid_size);
        } else {
            // shrink the tracks
            int adjust = templength - availWidth;
            if (adjust < 0) {
                // can't shrink
                applyTrackSizes(grid, trackCount, trackList, false);
                return;
            }

            // set the ratios here - tracks that cannot shrink get a large ratio
            for (int i = 0; i < trackCount; i++) {
                int ratchetWidth = trackList[i].currentSize - trackList[i].minSize;
                trackList[i].ratio = (ratchetWidth > 0) ? (float) trackList[i].currentSize / (float) ratchetWidth
                        : 1000000.0F;
            }

            sortEntries(trackList, trackCount);

            // shrinkTracks weighs each entry's target against required, the sum of all targets.
            shrinkTracks(trackCount, trackList, required, adjust);
        }

        applyTrackSizes(grid, trackCount, trackList, false);
    }

    /**
     * Width of the cell in row index, spacing between its tracks included, from the current track
     * widths.
     */
    public int getCellSpan(CellElement cell, int index) {
        return grid.getCellSize(cell, index);
    }

    /**
     * Distance from the start of the first track to the cell's first track in row index, spacings
     * included.
     */
    public int getCellOffset(CellElement cell, int index) {
        return grid.getOffsetBefore(cell, index);
    }

    /**
     * Clears span slots 3, 4 and 5, then goes track by track from right to left, spreading every
     * multi-span cell that starts there, narrowest first, over the tracks it covers. Returns
     * needsTableLayout, which is also set when any span cell has a percentage width.
     */
    boolean distributeSpans(boolean constraintsOnly, boolean needsTableLayout) {
        int current_slot_size = 0;
        int total_len = grid.getTrackCount();
        int maxSints = grid.getSlotCount();
        CellSizes cellSizes;

        for (int i = total_len - 1; i >= 0; i--) {
            cellSizes = grid.getCell(i);
            if (cellSizes != null) {
                cellSizes.setValue(3, -1);
                cellSizes.setValue(5, -1);
                cellSizes.setValue(4, -1);
            }
        }

        SpanCell cellsAtGridLoc[];
        CellElement cell;
        int rowCount = 0;
        rowCount = grid.getRowCount();
        cellsAtGridLoc = new SpanCell[rowCount];
        if (cellsAtGridLoc == null) {
            return needsTableLayout;
        }
        for (int i = maxSints - 1; i >= 0; i--) {
            int total_length = 0;
            total_length = collectSpanCells(grid, i, rowCount, cellsAtGridLoc);

            for (int j = 0; j < total_length; j++) {
                SpanCell pst = cellsAtGridLoc[j];
                cell = pst.cell;
                // A span running past the last track is cut to the tracks that exist.
                int length = Math.min(pst.span, maxSints - i);

                // spread the min, max and specified widths of the cell
                for (int sizeIndex = 0; sizeIndex < 3; sizeIndex++) {
                    current_slot_size = 0;
                    if (0 == sizeIndex) {
                        current_slot_size = (int) cell.getMinWidth();
                    } else if (1 == sizeIndex) {
                        current_slot_size = (int) cell.getMaxWidth();
                    } else {
                        // A specified width is spread only when positive, and never below the
                        // cell's min width.
                        int minLen = cell.getSpecifiedWidth();
                        if (minLen > 0) {
                            current_slot_size = Math.max(minLen, (int) cell.getMinWidth());
                        }
                    }
                    if (0 < current_slot_size) {
                        // Min widths start at the LIMIT rule only in the constrained rerun,
                        // otherwise at MID, while max and specified widths go straight to rule 3.
                        // Each call returns the rule it used, and the loop's increment moves on to
                        // the one after.
                        int index = constraintsOnly ? 0 : 1;
                        if (0 != sizeIndex) {
                            index = 3;
                        }
                        for (; index <= 3; index++) {
                            StepResult pstResult = spreadCellSize(sizeIndex, cell, current_slot_size, i, length, index);
                            index = pstResult.nextIndex;
                            if (pstResult.done) {
                                break;
                            }
                        }
                    }
                }

                if (false == needsTableLayout) {
                    needsTableLayout |= hasFlex(cell);
                }

            }
        }
        return (needsTableLayout);

    }

    /**
     * Puts every multi-span cell whose top-left slot is in this track into pstCells, sorted
     * narrowest first, and returns how many it found; pstCells needs one slot per row.
     */
    int collectSpanCells(TrackGrid grid, int slot, int count, SpanCell pstCells[]) {

        int cellSpan = 0;
        int ruleNumber = 0;
        for (int j = 0; j < count; j++) {

            CellElement cell = grid.getSpanningCell(j, slot);
            if (cell != null) {
                cellSpan = cell.getColSpan();
                if (cellSpan > 1) {
                    SpanCell spCell = new SpanCell();
                    spCell.cell = cell;
                    spCell.span = cellSpan;
                    pstCells[ruleNumber] = spCell;
                    ruleNumber++;
                }
            }
        }

        if (ruleNumber > 1) {
            sortSpanCells(pstCells, ruleNumber);
        }

        return (ruleNumber);

    }

    /**
     * A multi-span cell and its span, as sorted by sortSpanCells.
     */
    public class SpanCell {

        int span;
        CellElement cell;
    }

    /**
     * Node of the doubly linked chain of multi-span cells built by resolveTracks, with the track
     * each cell starts at.
     */
    public class SpanNode {

        SpanNode prev;
        SpanNode next;
        int startTrack;
        int spanCount;
        CellElement cell;
    }

    private GridLayout.TrackGrid grid;
    /**
     * Upper bound on the grid width; fixed layouts size to it.
     */
    protected int maxSize;
    private int trackCount;
    /**
     * Specified width of the grid, 0 in table layout.
     */
    protected int specifiedSize = 0;
    /**
     * Gap between neighbouring tracks.
     */
    private int spacing;
    private int padding;
    /**
     * Added to specified and computed widths, and taken off before width is shared out.
     */
    private int border;
    /**
     * True for table layout.
     */
    private boolean fixedSize;
    private int extra;

    private boolean compact = false;
    private boolean collapsed = false;
    /**
     * Sum of spacings set by sizeTracks and layout and read by computeFlexSize and resolveTracks,
     * which use the value from whichever ran last.
     */
    private int gapTotal = 0;
    /**
     * When set, sizeTracks may drop a specified width, and resolveTracks adds no border or padding
     * to percentage widths.
     */
    private boolean autoLayout = true;

}
