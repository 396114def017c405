/*
 * Lays out and paints an HTML table whose rows arrive through addChild and whose cells are placed
 * in a grid by normalizeGrid. In the grid a spanning cell fills every slot it covers.
 * normalizeGrid must run before layoutTable, which reads the grid and columnCount. layoutTable
 * passes widths to ColumnWidths and heights to RowHeights, then positions rows and cells; relayout
 * repeats it with the box and mode saved by the last call. paint draws rows, then cells, then
 * overlays, keeping only those inside the clip band and honouring startRow and pageBreakRow; RTF
 * sinks go to paintBackground instead.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.wellarel.html.doc.util.ColumnWidths;
import org.wellarel.html.doc.util.RowHeights;
import org.wellarel.html.doc.view.View;
import org.wellarel.html.util.PageBox;
import org.wellarel.html.util.ShortRect;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PageAware;
import org.wellarel.pd4ml.pdf.RtfSink;

/**
 * Represents html table component and provides the layout support for its
 * children.
 */
public class Table extends ParentElement {

	/**
	 * Negative until known; getColumnCount reads it lazily from the first row, normalizeGrid
	 * lowers it per dropped column, and layoutTable gives the table zero height while it is still
	 * negative.
	 */
	private int columnCount = -1;

	/**
	 * grid[row][col] is the cell covering that slot; the same instance repeats across every slot
	 * of a span, so spans are detected by reference equality throughout this class.
	 */
	private TableCell[][] grid = null;

	/**
	 * Negative until the first layoutTable resolves it; collapsed borders force it to zero on
	 * every layout.
	 */
	private int cellSpacing = -1;

	/**
	 * Copy of the box given to the last layoutTable, kept because the caller's box is modified
	 * there; relayout needs it.
	 */
	private PageBox availableBox;

	/**
	 * Mode passed to the last layoutTable, replayed by relayout before any reduction to 0 or 1.
	 */
	private int widthMode = 0;

	/**
	 * Negative means no limit; when positive, the cell pass in paint stops after this many rows.
	 */
	private int pageBreakRow = -1;

	/**
	 * Rows with a lower index are skipped by the paint passes; layoutTable and paint reset it to
	 * -1.
	 */
	private int startRow = -1;

	/**
	 * View returned by the last render call, handed back on the next paint.
	 */
	private View view;

	/**
	 * Set once a render call returned no view, and passed to later render calls.
	 */
	private boolean viewUnavailable = false;

	/**
	 * Tri-state cache for showEmptyCells: -1 not yet computed, 0 hide, 1 show.
	 */
	private int showEmptyCellsFlag = -1;

	private boolean collapseBorders = false;

	/**
	 * Set by a THEAD child and cleared by the next TR, so only the row directly after it is
	 * affected.
	 */
	private boolean nextRowHeader = false;

	// buffers column defining tags seen before the first row
	private ArrayList pendingColumns;

	// stores column widths given by the buffered column tags
	private Object[] columnWidths;

	public int currentY;

	public int pageOffset;

	public Table(Style parent, HashMap properties, TagType tagType,
			Document styleTree, StyleContext context) {
		super(parent, properties, tagType, styleTree, context);
		// Collapse mode is fixed at construction; the match is case-insensitive.
		collapseBorders = "collapse".equalsIgnoreCase(getStringProperty(
				"border-collapse", (String) null, false));
	}

	public String toString() {
		return new StringBuffer().append("TableElement(").append(getTagType())
				.append(") ").toString();
	}

	/**
	 * Defines the mapping from grid cell coordinates to the underlying
	 * elements and drops rows and columns that are fully merged with their
	 * neighbours.
	 */
	public void normalizeGrid() {
		// One array shared by all rows' layoutColumns calls, so each row sees what earlier rows
		// left in it; the widest row sets the column count.
		int[] rspans = new int[childCount()];
		Arrays.fill(rspans, 0);
		int curWidth;
		int width = 0;
		for (int i = 0; i < childCount(); i++) {
			curWidth = getRow(i).layoutColumns(rspans);
			width = Math.max(curWidth, width);
		}

		// bring every row to the widest column count
		for (int i = 0; i < childCount(); i++) {
			getRow(i).setColumnCount(width);
		}

		for (int i = 0; i < childCount(); i++) {
			getRow(i).normalizeCells();
		}

		// establish if current row differs from the previous one
		TableCell[] prevRow = new TableCell[getColumnCount()];
		boolean dif = false;
		boolean dum = false;
		for (Iterator iter = childIterator(); iter.hasNext();) {
			TableCell[] children = ((TableRowElement) iter.next()).getCells();

			dif = false;
			dum = true;
			for (int k = 0; k < children.length; k++) {
				if (!(children[k] instanceof DummyCellElement)) {
					dum = false;
					if (prevRow[k] != children[k]) {
						dif = true;
						break;
					}
				}
			}

			// A row goes when every non-dummy cell is the same instance as in the row above, i.e.
			// fully covered by row spans, or when it holds only dummies. A one-column table with a
			// cell spanning three rows keeps only the first. prevRow still advances to a removed
			// row.
			if (!dif || dum) {
				// remove current empty row
				iter.remove();
			}
			prevRow = children;

		}

		// create grid array and fill it with cell elements
		grid = new TableCell[childCount()][];
		int i = 0;
		for (Iterator iter = childIterator(); iter.hasNext();) {
			TableRowElement tr = (TableRowElement) iter.next();
			grid[i++] = tr.getCells();
		}

		// When column k+1 holds the same instance as column k in every row, one copy is dropped;
		// dum picks the right copy rather than the left. k is stepped back so the new neighbour at
		// the same index is compared again.
		for (int k = 0; k < getColumnCount() - 1; k++) {
			dif = false;
			dum = true;

			for (i = 0; i < childCount(); i++) {
				if (!(grid[i][k + 1] instanceof DummyCellElement)) {
					dum = false;
				}

				if (grid[i][k] != grid[i][k + 1]) {
					dif = true;
					dum = false;
					break;
				}
			}

			if (!dif || dum) {
				// drop the merged column from every row
				if (dum)
					k++;
				columnCount--;
				for (i = 0; i < childCount(); i++) {
					TableRowElement tr = getRow(i);
					TableCell[] children = new TableCell[columnCount];
					// Copies slots before k, then the slots after k shifted left by one, so slot k
					// disappears; rows and grid share the new array.
					System.arraycopy(grid[i], 0, children, 0, k);
					if (k + 1 < grid[i].length) {
						System.arraycopy(grid[i], k + 1, children, k,
								children.length - k);
					}

					grid[i] = children;
					tr.setCells(children);
				}

				if (dum)
					k--;
				k--;
			}
		}
	}

	/**
	 * Matches by identity; -1 when the row is not a child.
	 */
	public int indexOfRow(TableRowElement row) {
		for (int i = 0; i < childCount(); i++) {
			if (row == getRow(i)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Null for an index past the end or for a child that is not a row.
	 */
	public TableRowElement getRow(int index) {
		if (index >= childCount()) {
			return null;
		}

		ParentElement result = (ParentElement) getChild(index);
		if (result instanceof TableRowElement) {
			return (TableRowElement) result;
		}

		return null;
	}

	public int getColumnCount() {
		if (columnCount < 0) {
			if (childCount() <= 0) {
				return 0;
			}

			// Assumes the first child is a row.
			columnCount = ((TableRowElement) getChild(0)).getColumnCount();
		}

		return columnCount;
	}

	public void addChild(Style child) {
		if (child.getTagType() == TR) {
			// The row right after a THEAD cannot have a page break before it.
			if (nextRowHeader) {
				((TableRowElement) child).setBreakBeforeDisabled(true);
			}

			super.addChild(child);
			nextRowHeader = false;
			// Runs once, on the first row: each buffered column's raw width property fills one
			// slot. A column with colspan other than 1 drops all collected widths, leaving null.
			if (columnWidths == null && pendingColumns != null) {
				int index = 0;
				columnWidths = new Object[pendingColumns.size()];
				for (Iterator iterator = pendingColumns.iterator(); iterator
						.hasNext();) {
					Style column = (Style) iterator.next();
					if (column.getIntProperty("colspan", 1) != 1) {
						columnWidths = null;
						break;
					}
					Object width = column.getProperties().get("width");
					columnWidths[index++] = width;
				}

				pendingColumns.clear();
				pendingColumns = null;
			}
		}

		// Column tags are buffered only while no row exists, and they are never added as children.
		if (child.getTagType() == COL && childCount() < 1) {
			if (pendingColumns == null) {
				pendingColumns = new ArrayList<Style>();
			}

			pendingColumns.add(child);
		}

		if (child.getTagType() == THEAD) {
			nextRowHeader = true;
		}
	}

	public void relayout() {
		// Must follow an earlier layout, since it clones the box saved there.
		layout(this.availableBox, this.widthMode);
	}

	public void layout(PageBox avail, int mode) {
		layoutTable(avail, mode);
	}

	public void layoutTable(PageBox avail, int mode) {
		// Clears paging state from any earlier paint.
		startRow = -1;
		pageBreakRow = -1;
		// Saved before avail.setX1 below changes the caller's box.
		this.availableBox = (PageBox) avail.clone();
		this.widthMode = mode;

		// Resolved once: cellspacing (default 2, clamped at 0), overridden by a non-negative
		// border-spacing.
		if (cellSpacing < 0) {
			cellSpacing = getIntProperty("cellspacing", 2, false);
			cellSpacing = Math.max(0, cellSpacing);
			int bs = getIntProperty("border-spacing", -1);
			if (bs >= 0) {
				cellSpacing = bs;
			}
		}

		boolean collapseRequested = false;
		if (collapseBorders) {
			cellSpacing = 0;
			collapseRequested = true;
		}
		// Non-absolute tables use the spacing as their border on all four sides.
		if ( !isAbsolute() ) {
			setBorders(cellSpacing, cellSpacing, cellSpacing, cellSpacing);
			applyCollapse(this, collapseRequested);
		}

		// Sum of left and right padding, subtracted from or added to the width below.
		int borders = getPaddingRight() + getPaddingLeft();

		// set available box to table padding edge for calculating its size
		// both for fixed and fluid layout modes
		int avW = avail.getX1();
		int tw = 0;
		boolean auto = false;

		// With a width property in mode 1, or when width resolves negative, the table fills the
		// available width less padding. Otherwise a width property is used as is, and any other
		// resolved value gets the padding added.
		if (getProperty("width") != null && mode == 1) {
			auto = true;
			tw = avW - borders;
		} else {
			int specified_tw = getIntProperty("width", avW, -1);
			if (specified_tw < 0) {
				// auto: get available space in the parent
				auto = true;
				tw = avW - borders;
			} else {
				if (getProperty("width") != null) {
					tw = specified_tw;
				} else {
					tw = specified_tw + borders;
				}
			}
		}

		//restrict page width in mobil optimize mode
		if (getContext().isMobileOptimize()
				&& getContext().getMobileWidthRestriction() > 0
				&& tw > getContext().getMobileWidthRestriction()) {
			auto = false;
			tw = avW - borders;
		}
		avail.setX1(tw);

		setLeft(-1);
		setY(-1);
		applyFont(avail);

		// No rows were normalized, so the grid may not exist; the table gets zero height.
		if (this.columnCount < 0) {
			this.setHeight(0);
			return;
		}

		// Mode 2 is kept; otherwise 1 when there is no positive width attribute and either the
		// mode was 1 or width resolves to zero or less, else 0.
		if (mode != 2) {
			int fixedWidth = getIntProperty("width", -1, false);
			if (fixedWidth <= 0 && (mode == 1 || getIntProperty("width", avW, -1) <= 0)) {
				mode = 1;
			} else {
				mode = 0;
			}
		}

		// -1 when absent; in collapse mode a non-negative value is applied to each cell's four
		// borders.
		int mpadding = getIntProperty("cellpadding", -1, false);

		// 1) calculate the minimum/preferred cell widths
		List[] cells = new ArrayList[grid.length];
		for (int i = 0; i < grid.length; i++) {
			cells[i] = new ArrayList<TableCell>();
			for (int k = 0; k < grid[i].length; k++) {
				TableCell e = grid[i][k];
				if (collapseBorders) {
					// In collapse mode a cell continued from the row above is skipped entirely.
					if (i > 0 && e == grid[i - 1][k]) {
						//row border
						continue;
					}
					if ( !getContext().isRtfGeneration()) {
						//column border
						adjustCellBox(e, grid, i, k, mpadding);
					}
				}

				// off is the rightmost slot of row i holding e, so k jumps past the column span: e
				// in columns 2 to 4 gives off 4 and the next k is 5.
				int off = k;
				for (int r = grid[i].length - 1; r >= k; r--) {
					if (grid[i][r] == e) {
						off = r;
						break;
					}
				}
				if (i > 0) {
					if (cells[i - 1].contains(e)) {
						k = off;
						continue;
					}
				}
				e.resetLayout();
				e.setLayoutMode(mode);
				cells[i].add(e);
				setSpans(e, i, k);
				k = off;
			}
		}

		//account for table margins
		int tableMargins = getMarginLeft() + getMarginRight();
		// Width passed in is the table width plus spacing on both sides.
		ColumnWidths cw = new ColumnWidths(cells, grid, this.columnWidths,
				columnCount, getWidth() + this.cellSpacing * 2,
				availableBox.getX1(), borders, tableMargins, cellSpacing, auto,
				mode);

		// 2) now find out proportional factors for each column and each cell
		//   in this table following widths calculation
		cw.compute();
		int mwidth = cw.getTotalWidth();

		// 3) calculate each cell's position and width using ColumnWidths object
		RowHeights rh = new RowHeights(childCount(), cellSpacing, getIntProperty("height", 0, false));
		// Right-to-left tables mirror x as mwidth - xx - ww, except with legacy RTL or RTF output;
		// mwidth 600, xx 100, ww 200 gives 300.
		boolean adjustRtfX = this.rtl && !getContext().isLegacyRtl();

		if (getContext().isRtfGeneration()) {
			adjustRtfX = false;
		}

		for (int i = 0; i < childCount(); i++) {
			for (Iterator iter = ((TableRowElement) getChild(i)).childIterator(); iter.hasNext();) {
				TableCell e = (TableCell) iter.next();
				int ww = cw.getCellWidth(e, i);
				int xx = cw.getCellX(e, i);
				// Height falls back from the cell's height to the table's, then to getBottom().
				int hh = e.getIntProperty("height", -1, false);
				if (hh < 0) {
					hh = getIntProperty("height", -1, false);
				}
				if (hh < 0) {
					hh = getBottom();
				}
				// Y stays 0 until the alignment pass; layout mode 1 maps to setBounds flag 2,
				// others to 0.
				e.setBounds(new PageBox(adjustRtfX ? mwidth - xx - ww : xx, 0, // positions will be set on 3rd pass
						ww, hh), mode == 1 ? 2 : 0);
				// The recorded minimum is replaced by the assigned width when that is smaller, or
				// when the cell is 1 wide and got more than 1.
				if (ww < e.getMinimumWidth() || ww > 1 && e.getWidth() == 1) {
					e.setMinimumWidth(ww);
				}

				// cell height can be set now and updated later
				int r = rh.rowSpan(grid, i, e);
				// Only positive spans feed RowHeights, over rows i to i + r.
				if (r > 0) {
					rh.addMinimum(i, i + r, e.getHeight());
					int th = e.getMinHeight();
					if (th > 0) {
						rh.addMaximum(i, i + r, th);
					}
				}
			}
		}

		// 5) recalculate rows heights by aligning cells that
		//   do not have rowspan attribute
		rh.solve();

		// 6) align and set the cells vertically 
		int moveAllUp = 0;
		for (int i = 0; i < childCount(); i++) {
			int rowHeight = 0;
			TableRowElement tr = (TableRowElement) getChild(i);

			int row_top = 0;
			// A row can collapse only when all its grid slots are among its cached cells; any cell
			// with content, a minimum height, or shown empty cells clears the flag.
			boolean removed = allCellsIn(tr.getCachedCells(), i);
			int baseline = -1;

			// first pass up to set the row height to the highest of
			//  its cells excluding multirow ones 
			// 3rd pass
			for (Iterator iter = tr.childIterator(); iter.hasNext();) {
				TableCell e = (TableCell) iter.next();
				int r = rh.rowSpan(grid, i, e);
				if (r > 0) {
					int eh = rh.extraHeight(grid, i, r, e);
					int rt = rh.rowTop(grid, i, r, e);
					int ch = e.getContentHeight();
					// Empty cells add no height unless empty cells are shown.
					if (ch <= 0 && e.getMinHeight() <= 0 && !this.showEmptyCells()) {
						eh = 0;
					} else {
						removed = false;
					}
					row_top = Math.max(row_top, rt);
					rowHeight = Math.max(rowHeight, eh);
					if (e.isAlignable()
							&& !"left".equalsIgnoreCase(e.getStringProperty(
									"text-align", "left"))) {
						int oldW = e.getWidth();
						e.setBounds(new PageBox(e.getX(), 0, e.getWidth(),
								eh + 1), mode == 1 ? 2 : 0);
						e.setY(oldW);
					}
					e.setContentHeight(eh);
					e.shiftVertical(rt - moveAllUp);
					tr.shiftVertical(rt - moveAllUp);
					// Default is center; baseline cells only gather the largest baseline minus 2
					// here and are aligned in the second pass.
					String vert = e.getStringProperty("vertical-align", "center", true);

					if ("middle".equalsIgnoreCase(vert) || "center".equalsIgnoreCase(vert)) {
						e.setVerticalAlign(1, ch);
					} else if ("bottom".equalsIgnoreCase(vert)) {
						e.setVerticalAlign(2, ch);
					} else if ("baseline".equalsIgnoreCase(vert)) {
						baseline = Math.max(baseline, e.getBaseline() - 2);
					}
				}
			}

			// second pass down to align within the row by height
			if (baseline > 0) {
				for (Iterator iter = tr.childIterator(); iter.hasNext();) {
					TableCell e = (TableCell) iter.next();
					int r = rh.rowSpan(grid, i, e);
					if (r > 0) {
						String vert = e.getStringProperty("vertical-align", "center", true);
						if ("baseline".equalsIgnoreCase(vert)) {
							e.setVerticalAlign(3, baseline);
						}
					}
				}
			}

			tr.setLeft(0);
			tr.setTop(row_top - moveAllUp);
			tr.setY(mwidth);
			tr.setHeight(rowHeight);

			// Collapsed rows keep their bounds but shift following rows up by their height plus
			// one spacing.
			if (removed) {
				moveAllUp += rowHeight + cellSpacing;
				tr.setCollapsed(true);
			}
		}

		// Total from RowHeights less the trailing spacing and the height of collapsed rows.
		setHeight(rh.getTotalHeight() - cellSpacing - moveAllUp);
		setY(mwidth);
	}

	private boolean allCellsIn(Vector cached, int i) {
		// True when every slot of grid row i, span repeats included, is in the cached vector.
		for (int k = 0; k < grid[i].length; k++) {
			if ( !cached.contains(grid[i][k])) {
				return false;
			}
		}
		return true;
	}

	private void adjustCellBox(TableCell e, TableCell[][] grid, int row,
			int col, int mpadding) {
		// Cells without bounds first get cellpadding on their borders and are initialized.
		if (e.isBoundsSet() == false) {

			if (mpadding >= 0) {
				e.setBorderLeft(mpadding);
				e.setBorderRight(mpadding);
				e.setBorderTop(mpadding);
				e.setBorderBottom(mpadding);
			}
			e.initialize(e, false);
		}

		// missing border emulation
		ShortRect adjust = new ShortRect(0, e.getMarginRight(), e
				.getMarginBottom(), 0);
		// First-row top: the cell's own value when the table's top is 0, else only its excess. In
		// lower rows only the excess over the bottom of a different cell above counts, so a shared
		// edge is not doubled: above 1, this 3 gives 2.
		if (row == 0) {
			if (getMarginTop() == 0) {
				adjust.setX0(e.getMarginTop());
			} else if (e.getMarginTop() > getMarginTop()) {
				adjust.setX0(e.getMarginTop() - getMarginTop());
			}
		} else if (grid[row - 1][col] != e
				&& grid[row - 1][col].getMarginBottom() < e.getMarginTop()) {
			adjust
					.setX0(e.getMarginTop()
							- grid[row - 1][col].getMarginBottom());
		}
		// Cells reaching the last row lose as much bottom as the table's bottom margin, never
		// below zero.
		if (row == grid.length - 1 || grid[row][col].getRowSpan() + row == grid.length) {
			if (getMarginBottom() >= adjust.getX1()) {
				adjust.setX1(0);
			} else {
				adjust.setX1(adjust.getX1() - getMarginBottom());
			}
		}

		// Left edge follows the same rule as the top edge, against the cell to the left.
		if (col == 0) {
			if (getMarginLeft() == 0) {
				adjust.setY1(e.getMarginLeft());
			} else if (e.getMarginLeft() > getMarginLeft()) {
				adjust.setY1(e.getMarginLeft() - getMarginLeft());
			}
		} else if (grid[row][col - 1] != e
				&& grid[row][col - 1].getMarginRight() < e.getMarginLeft()) {
			adjust.setY1(e.getMarginLeft() - grid[row][col - 1].getMarginRight());
		}
		// Cells reaching the last column lose as much right as the table's right margin, never
		// below zero.
		if (col == grid[0].length - 1 || grid[row][col].getColumnSpan() + col == grid[0].length) {
			if (getMarginRight() >= adjust.getY0()) {
				adjust.setY0(0);
			} else {
				adjust.setY0(adjust.getY0() - getMarginRight());
			}
		}

		e.setMargins(adjust.getX0(), adjust.getY0(), adjust.getX1(), adjust.getY1());
	}

	private void setSpans(TableCell e, int i, int k) {
		int rs = 1;
		int cs = 1;

		// determine row span
		int r = i + 1;
		// Counts equal slots down from (i, k) and then right along row i: a cell at rows 2–3 and
		// columns 1–3 gives rowspan 2 and colspan 3.
		while (r < grid.length && grid[r][k] == e) {
			rs++;
			r++;
		}

		int c = k + 1;
		while (c < grid[i].length && grid[i][c] == e) {
			cs++;
			c++;
		}

		e.setRowSpan(rs);
		e.setColumnSpan(cs);
	}

	private int computeRowOffset(TableRowElement rowTag) {
		// Only split rows with at least one cell whose top margin is below 1 get an offset.
		if ( !rowTag.getRowSplit()) {
			return 0;
		}

		boolean drawTop = false;
		for (int k = 0; k < rowTag.childCount(); k++) {
			TableCell c = (TableCell) rowTag.getChild(k);
			if (c.getMarginTop() < 1) {
				drawTop = true;
			}
		}

		if ( !drawTop) {
			return 0;
		}

		// Smallest positive bottom margin in the previous row, plus the spacing; bottoms 0, 2, 3
		// with spacing 2 give 4, and no positive bottom gives 0.
		int offset = -1;
		int rowIndex = rowTag.getRowIndex() - 1;
		if (rowIndex >= 0) {
			TableRowElement prevRow = getRow(rowIndex);
			if (prevRow != null) {
				for (int k = 0; k < prevRow.childCount(); k++) {
					TableCell cell = (TableCell) prevRow.getChild(k);
					int cellMarginBottom = cell.getMarginBottom();
					if (cellMarginBottom > 0) {
						if (offset < 0)
							offset = cellMarginBottom;
						else
							offset = Math.min(offset, cellMarginBottom);
					}
				}
			}
		}

		if (offset < 0) {
			offset = 0;
		}

		if (offset > 0) {
			offset += cellSpacing;
		}

		return offset;
	}

	// ------------------------- painting table structure -------------------------
	public void paint(int x, int y, Rectangle r, Graphics g) {
		if (isDisplayNone()) {
			return;
		}
		// Each paint starts from the first row; the table of contents table is laid out again
		// first.
		startRow = -1;
		if (getContext().isTocDefined() && this == getContext().getTocTable()) {
			relayout();
		}

		measureRows(y, r, g, 0);
		// RTF sinks receive the structured table from paintBackground instead of drawn rows.
		if ( !(g instanceof RtfSink)) {

			// get margin box x corner
			int x0 = x + getLeft();
			int y0 = y + getTop();

			// get padding perimeter
			x0 = x0 + getOffsetX();
			y0 = y0 + getOffsetY();

			currentY = y0;
			pageOffset = getBottom();
			// absolutely positioned
			if (getPosition() == 1) {
				x0 = resolveHorizontalOffset(x0);
				y0 = resolveVerticalOffset(y0);
			}

			//repaint at the beginning of the next page to avoid
			// it to be accidentally cut by a paging operation
			if (g instanceof PageAware
					&& !getContext().isHeaderfooterGeneration()) {
				// With page-break-inside avoid, a table not fitting the current page causes a page
				// break and returns, unless it or an ancestor is absolute (then only with legacy
				// absolute addressing).
				if (getBottom() > 0
						&& "avoid".equalsIgnoreCase(getStringProperty(
								"page-break-inside", "auto", false))) {
					if ( !((PageAware) g)
							.fitsTheCurrentPage(
									y0 - getPaddingBottom() - getMarginTop(),
									getHeight())) {
						//we should not break page for elements having
						// position:absolute
						boolean isAbsolutePositioned = getPosition() == 1;
						ParentElement parentElement = (DocumentContext) getParent();
						if ( !isAbsolutePositioned && parentElement != null) {
							do {
								if (parentElement.getPosition() == 1) {
									isAbsolutePositioned = true;
								}
								if (isAbsolutePositioned) {
									break;
								}
								if ( (parentElement = (ParentElement) parentElement
										.getParent()) == null) {
									break;
								}
							} while (true);
						}

						if ( !isAbsolutePositioned
								|| getContext().isLegacyAbsoluteAddressSpace()) {
							((PageAware) g).pageBreak(y0 - getPaddingBottom()
									- getMarginTop());
							return;
						}
					}

					// When the first row is keep-together, the first two rows must fit together,
					// or the page breaks before the table.
					TableRowElement tr0 = getRow(0);
					if (tr0 != null && tr0.getKeepTogether()) {
						int py1 = tr0.getHeight() + getCellSpacing();
						TableRowElement tr1 = getRow(1);
						if (tr1 != null) {
							py1 += (tr1.getHeight() + getCellSpacing());
							if ( !((PageAware) g).fitsTheCurrentPage(y0, py1)) {
								((PageAware) g).pageBreak(y0);
								return;
							}
						}
					}
				}
			}

			boolean clipped = false;
			Shape oldClip = g.getClip();
			String clip = getStringProperty("clip", (String) null, false);
			// Clip is honoured only for absolutely positioned tables.
			if (clip != null && getPosition() == 1) {
				Rectangle clipRect = parseClip(x0 - getMarginLeft()
						- getBorderLeft() - getPaddingRight(), y0
						- getMarginTop() - getBorderTop() - getPaddingBottom(),
						clip);
				if (clipRect != null) {
					g.setClip(clipRect);
					clipped = true;
				}
			}

			int placeholderId = 0;
			// In PDF a placeholder is reserved now and filled after the rows, so the view uses
			// currentY and pageOffset as the rows leave them.
			if (getContext().isPdfGeneration()) {
				placeholderId = ((PD4Device) g).addPlaceholder();
			} else {
				view = renderView(x0, y0, g, this.getWidth(), view,
						viewUnavailable);
				if (view == null) {
					viewUnavailable = true;
				}
			}

			// Visible band relative to the table top, widened by 2 on each side.
			double paintY0 = r.getY() - 2 - y0;
			double paintY1 = r.getY() + r.getHeight() - y0 + 2;

			TableRowElement lastRowPainted = null;
			currentY = y0;
			pageOffset = 0;
			for (Iterator iter = childIterator(); iter.hasNext(); ) {
				TableRowElement row = (TableRowElement) iter.next();
				// Rows wholly above the band are skipped; the first row below it ends the pass.
				if (row.getY() + row.getHeight() < paintY0) {
					continue;
				}
				if (row.getY() > paintY1) {
					break;
				}
				//paint row offset
				int offset =  computeRowOffset(row);
				if (offset > 0) {
					boolean shift = true;
					if (getContext().isEnableTableBreaks()) {
						TableRowElement tr0 = getRow(0);
						if (tr0 != null && tr0.getKeepTogether()) {
							shift = false;
						}
					}
					if (shift) {
						((PD4Device) g).shiftOrigin(offset);
					}
				}
				row.paint(x0, y0, r, g);
			}

			if (placeholderId > 0) {
				((PD4Device) g).startPlaceholderWrite(placeholderId);
				view = renderViewAt(x0, y0, g, this.getWidth(), currentY
						+ pageOffset - y0, view, viewUnavailable);
				if (view == null) {
					viewUnavailable = true;
				}
				((PD4Device) g).endPlaceholderWrite(placeholderId);
			}

			//overlays
			boolean pullUp = false;
			int i = 0;
			for (Iterator iter = childIterator(); iter.hasNext(); ) {
				TableRowElement row = (TableRowElement) iter.next();
				if (pullUp) {
					row.setRowSplit(false);
				}
				// i counts rows from 1 after the increment, so the pageBreakRow test stops after
				// that many rows.
				if (i++ < getStartRow()) {
					continue;
				}
				if (getPageBreakRow() > 0 && i > getPageBreakRow()) {
					break;
				}
				int pgBreaks = 0;
				if (g != null && getContext().isPdfGeneration()) {
					pgBreaks = ((PD4Device) g).getPageBreaksNr();
				}
				// Header rows are skipped in PDF output.
				if (getContext().isPdfGeneration() && row.getHeader()) {
					continue;
				}
				boolean stop = false;
				for (Iterator it = row.childIterator(); it.hasNext(); ) {
					TableCell e = (TableCell) it.next();
					if (g == null) {
						System.out.println(e.toString());
						continue;
					}
					if (e.getY() + e.getHeight() < paintY0) {
						continue;
					}
					if (e.getY() > paintY1) {
						stop = true;
						break;
					}
					e.paint(x0, y0, r, g);
					lastRowPainted = row;
				}

				// An avoid row passing the device probe while the device is not idle becomes a
				// header row.
				if (g != null && getContext().pageBreaks
						&& getContext().isPdfGeneration()
						&& !getContext().isHeaderfooterGeneration()
						&& "avoid".equals(row.getStringProperty(
								"page-break-inside", "auto", false))) {
					if (((PD4Device) g).probe(y0 + row.getTop(), row
							.getMinRowHeight())) {
						if ( !((PD4Device) g).isIdle()) {
							row.setHeader(true);
						}
					}
				}

				if (g != null && getContext().isPdfGeneration()) {
					// A page break while painting this row clears the break-row limit and starts
					// pullUp.
					if (pgBreaks != ((PD4Device) g).getPageBreaksNr()) {
						setPageBreakRow(-1);
						pullUp = true;
					}
				}

				// A cell below the band ends the page and the pass.
				if (stop) {
					endPage();
					break;
				}
			}

			// Overlays use the same band and start row, and stop after the last row whose cells
			// were painted.
			int rhx = 0;
			for (Iterator iter = childIterator(); iter.hasNext(); ) {
				TableRowElement row = (TableRowElement) iter.next();
				if (rhx++ < getStartRow()) {
					continue;
				}

				boolean stop = false;
				for (Iterator it = row.childIterator(); it.hasNext(); ) {
					TableCell e = (TableCell) it.next();
					if (g == null) {
						continue;
					}
					if (e.getY() + e.getHeight() < paintY0) {
						continue;
					}
					if (e.getY() >= paintY1 - 2) {
						stop = true;
						break;
					}
					e.paintOverlay(x0, y0, r, g);
				}

				if (stop || row == lastRowPainted) {
					break;
				}
			}
			finishRender(x0, y0, g, this.getWidth());

			if (g != null && clipped) {
				g.setClip(oldClip);
			}
		} else {
			paintBackground(x, y, r, g);
		}
	}

	public void paintBackground(int x, int y, Rectangle r, Graphics g) {
		org.wellarel.pd4ml.pdf.TableCell[] curRow = null;
		RtfSink sink = (RtfSink) g;

		// With avoid on the table, every row except the last is written to keep with the next.
		boolean avgs = "avoid".equalsIgnoreCase(getStringProperty(
				"page-break-inside", "auto", false));

		String cellAlign = getStringProperty("align", (String) null, true);
		if (cellAlign == null) {
			cellAlign = getStringProperty("text-align", (String) null, true);
		}
		DocumentContext dc;

		// Stays true when the table is its parent's first child or is preceded only by whitespace
		// text.
		boolean firstInPage = true;
		if ((dc = (DocumentContext) getParent()) != null) {
			int i = 0;
			// find self index
			for (i = 0; i < dc.childCount(); i++) {
				if (this == dc.getChild(i)) {
					break;
				}
			}

			// check whether only blank text precedes the table
			i--;
			for (; i >= 0; i--) {
				Style child = dc.getChild(i);
				if ( !(child instanceof TextElement)) {
					firstInPage = false;
					break;
				}
				if ( !"".equals(((TextElement) child).getText().trim())) {
					firstInPage = false;
					break;
				}
			}
		}

		int mtop = getIntProperty("margin-top", -1, false);
		int mbtm = getIntProperty("margin-bottom", -1, false);

		// Absent margins are passed as -1.
		sink.setTableBox(getColorProperty("background-color", (Color) null,
				true), firstInPage, getIntProperty("margin-left", -1, false),
				mtop, getIntProperty("margin-right", -1, false), mbtm);

		// check for forced height (see also cell height attribute)
		boolean forceHeight = getIntProperty("height", -1, false) > 0;

		Color gclr = getColorProperty("bordercolor", new Color(0xECE9D8), false);
		for (int i = 0; i < grid.length; i++) {
			curRow = new org.wellarel.pd4ml.pdf.TableCell[grid[i].length];

			TableRowElement row = getRow(i);

			boolean avgrs = "avoid".equalsIgnoreCase(row.getStringProperty(
					"page-break-inside", "auto", false));

			for (int k = 0; k < grid[i].length; k++) {
				TableCell cell = grid[i][k];
				// create new cell
				int cellWidth = cell.getMinimumWidth() + cell.getExtraWidth();

				curRow[k] = new org.wellarel.pd4ml.pdf.TableCell();
				curRow[k].align = cellAlign;
				curRow[k].width = cellWidth;

				// Fixed height only when the table or cell sets one; otherwise a constant large
				// value.
				if (forceHeight
						|| cell.getIntProperty("height", -1, false) > 0) {
					curRow[k].height = cell.getHeight();
				} else {
					curRow[k].height = 0x7fff;
				}

				// cell borders
				curRow[k].margin.left = cell.getBorderLeft();
				curRow[k].margin.right = cell.getBorderRight();
				curRow[k].margin.top = cell.getBorderTop();
				curRow[k].margin.bottom = cell.getBorderBottom();

				// cell paddings
				curRow[k].padding.left = cell.getMarginLeft();
				curRow[k].padding.right = cell.getMarginRight();
				curRow[k].padding.top = cell.getMarginTop();
				curRow[k].padding.bottom = cell.getMarginBottom();

				// cell border colours
				curRow[k].borders = new org.wellarel.pd4ml.pdf.TableCell.Borders();

				Color r0 = cell.getColorProperty("border-top-color", gclr,
						false);
				if (r0 != null) {
					curRow[k].borders.topColor = r0;
				}

				r0 = cell.getColorProperty("border-left-color", gclr, false);
				if (r0 != null) {
					curRow[k].borders.leftColor = r0;
				}

				r0 = cell.getColorProperty("border-bottom-color", gclr, false);
				if (r0 != null) {
					curRow[k].borders.bottomColor = r0;
				}

				r0 = cell.getColorProperty("border-right-color", gclr, false);
				if (r0 != null) {
					curRow[k].borders.rightColor = r0;
				}

				curRow[k].textAlign = cell.getStringProperty("text-align", row
						.getStringProperty("text-align", (String) null, false),
						false);

				curRow[k].verticalAlign = cell.getStringProperty("vertical-align",
						row.getStringProperty("vertical-align", (String) null,
								false), false);

				curRow[k].background = cell.getColorProperty(
						"background-color", (Color) null, false);

				// Slots repeating the left neighbour continue a column span; one repeating the
				// slot above continues a row span, otherwise one equal to the slot below starts
				// one.
				if (k > 0 && grid[i][k] == grid[i][k - 1]) {
					curRow[k].colSpanContinued = true;
				}

				if (i > 0 && grid[i][k] == grid[i - 1][k]) {
					curRow[k].rowSpanAbove = true;
				} else if (i < grid.length - 1 && grid[i][k] == grid[i + 1][k]) {
					curRow[k].rowSpanBelow = true;
				}

				sink.setCellBackground(curRow[k].background);
			}

			Color background = row.getColorProperty("background-color", (Color) null, false);

			sink.writeRow(curRow, background, avgs && i < grid.length - 1, avgrs);

			// Contents are painted once, at a cell's top-left slot; slots continued only from
			// above mark the sink as spanned and row-continued.
			for (int k = 0; k < grid[i].length; k++) {
				if (i > 0 && grid[i][k] == grid[i-1][k]) {
					if (curRow[k].colSpanContinued) {
						continue;
					}
					sink.setSpanned(true);
					sink.setRowContinued(true);
					continue;
				}
				if ( !curRow[k].colSpanContinued) {
					grid[i][k].paint(x, y, r, g);
				}
			}

			sink.endRow();
		}

		sink.endTable();
	}

	public int paintRows(int x, int y, Rectangle r, Graphics g, int tableStartRow) {
		//keep together
		//detect the entire height to be occupied on a page
		int offset = 0;
		// Only for a continuation start that differs from startRow: the leading keep-together rows
		// are repainted. Their heights are summed, each row taking the smaller of its minimum
		// height and the height plus spacing of cells with positive bottom. Any row or cell
		// outside the band returns 0.
		if (tableStartRow != 0 && getStartRow() != tableStartRow) {
			//paint keep together
			for (Iterator it = childIterator(); it.hasNext(); ) {
				TableRowElement tr = (TableRowElement) it.next();
				if ( !tr.getKeepTogether()) {
					break;
				}
				if (y + tr.getY() + tr.getHeight() + 2 < r.getY()) {
					return 0;
				}
				if (y + tr.getY() - 2 > r.getY() + r.getHeight()) {
					return 0;
				}
				tr.paint(x, y, r, g);
			}
			int sums = 0;
			for (Iterator it = childIterator(); it.hasNext(); ) {
				TableRowElement tr = (TableRowElement) it.next();
				if ( !tr.getKeepTogether()) {
					break;
				}
				int tm = tr.getMinRowHeight();
				for (Iterator iter = tr.childIterator(); iter.hasNext(); ) {
					TableCell e = (TableCell) iter.next();
					if (g == null) {
						System.out.println(e.toString());
						continue;
					}
					if (y + e.getY() + e.getHeight() + 2 < r.getY()) {
						return 0;
					}
					if (y + e.getY() - 2 > r.getY() + r.getHeight()) {
						return 0;
					}
					e.paint(x, y, r, g);
					e.paintOverlay(x, y, r, g);
					if (e.getBottom() > 0) {
						int minHeight = e.getHeight() + getCellSpacing();
						tm = Math.min(tm, minHeight);
					}
				}
				sums += tm;
			}
			return sums;
		}

		return offset;
	}

	boolean isFirstColumnCell(TableCell cell) {
		// Identity checks against grid edges; the row and column tests read grid[0] and so need at
		// least one row.
		for (int i = 0; i < grid.length; i++) {
			if (grid[i][0] == cell) {
				return true;
			}
		}

		return false;
	}

	boolean isLastColumnCell(TableCell cell) {
		for (int i = 0; i < grid.length; i++) {
			if (grid[i][grid[i].length - 1] == cell) {
				return true;
			}
		}

		return false;
	}

	boolean isLastRowCell(TableCell cell) {
		for (int i = 0; i < grid[grid.length - 1].length; i++) {
			if (grid[grid.length - 1][i] == cell) {
				return true;
			}
		}
		return false;
	}

	boolean isFirstRowCell(TableCell cell) {
		for (int i = 0; i < grid[0].length; i++) {
			if (grid[0][i] == cell) {
				return true;
			}
		}
		return false;
	}

	public int getPageBreakRow() {
		return pageBreakRow;
	}

	public void setPageBreakRow(int pageBreakRow) {
		this.pageBreakRow = pageBreakRow;
	}

	public int getCellSpacing() {
		return cellSpacing;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public boolean showEmptyCells() {
		// Computed once: shown for empty-cells show or collapsed borders.
		if (showEmptyCellsFlag < 0) {
			if ("show".equalsIgnoreCase(getStringProperty("empty-cells",
					"inherit", false))) {
				showEmptyCellsFlag = 1;
			} else if (collapseBorders) {
				showEmptyCellsFlag = 1;
			} else {
				showEmptyCellsFlag = 0;
			}
		}

		return showEmptyCellsFlag > 0;
	}

	public boolean isCollapseBorders() {
		return collapseBorders;
	}
}
