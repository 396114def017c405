/*
 * Places the boundaries between table rows. Cells add minimum or maximum height constraints that
 * run from a first boundary to a last one. solve() turns these constraints into an offset for each
 * boundary, and the grid query methods read those offsets back for a cell. Each boundary sits at
 * least one unit below the one above it, and at least as far below its first boundary as its
 * constraints ask. When the rows fall short of the height given to the constructor, solve()
 * spreads the gap over the rows, skipping rows with a maximum until nothing else can grow. The
 * queries need solve() to have run first.
 */
package org.wellarel.html.doc.util;

import java.util.HashMap;
import java.util.Iterator;

import org.wellarel.html.doc.TableCell;

public class RowHeights {
  private Row[] rows;
  private int offset;
  private int limit;
  private long totalHeight = 0;

  public RowHeights(int nRows, int offset, int height) {
    // There is one boundary per row plus the top one, so row r spans boundaries r to r+1. Boundary
    // 0 has no constraints and so resolves to 0.
    rows = new Row[nRows + 1];
    rows[0] = new Row(0);
    this.offset = offset;
    // solve() grows the rows until offset plus the last boundary reaches limit.
    limit = offset + height;
  }

  public void addMinimum(int firstRow, int lastRow, long height) {
    if (rows[lastRow] == null) {
      rows[lastRow] = new Row(lastRow);
    }
    // Kind 0 marks a minimum. The constraint is stored on the lower boundary and points back to
    // firstRow, so lastRow must lie within 0..nRows.
    rows[lastRow].addConstraint(0, firstRow, height);
  }

  public void addMaximum(int firstRow, int lastRow, long height) {
    if (rows[lastRow] == null) {
      rows[lastRow] = new Row(lastRow);
    }
    // Kind 1 marks a maximum. It is measured like a minimum, but it also stops its row from
    // growing in solve() until growth is forced.
    rows[lastRow].addConstraint(1, firstRow, height);
  }
  
  
  public void solve() {
    //make sure all rows exist
    for (int i=0; i<rows.length; i++) {
      // Rows are created and placed in index order. Each updatePosition therefore finds the row
      // above already placed, and a constraint pointing to an earlier row finds that row already
      // created.
      if (rows[i]==null) rows[i] = new Row(i);
      rows[i].updatePosition();
    }
    totalHeight = offset + rows[rows.length-1].getOffset();
    
    if (limit > totalHeight) {
      // Example: offset 10, height 100 and three rows with no constraints give boundaries 0,1,2,3,
      // totalHeight 13 and increment (110-13)/3 = 32. One pass moves them to 0,33,66,99 (total
      // 109). Increment then becomes max(1, 1/3) = 1, and row 1 grows once more, ending at
      // 0,34,67,100 with totalHeight 110.
      long increment = (rows.length==1 ? 1 : Math.max(1, (limit-totalHeight)/(rows.length-1)));
      // Stays false while any row without a maximum can still grow. It is set after a pass in
      // which nothing grew, so constrained rows grow too, and a second empty pass ends the loop.
      boolean force = false;
      while (true) {
        if (limit==totalHeight) break;
        boolean didSomething = false;
        // first row can not have any height of course
        for (int i=1; i<rows.length; i++) {
          long growth = rows[i].grow(increment, force);
          if (growth>0) {
            didSomething = true;
            // move all the following rows down
            for (int j=i+1; j<rows.length; j++) {
              rows[j].shift(growth);
            }
            totalHeight = offset + rows[rows.length - 1].getOffset();
            // Increment never exceeds the remaining gap divided by the number of rows, and when
            // the gap is smaller it is 1 and checked after each growth, so totalHeight stops
            // exactly at the limit.
            if (totalHeight==limit) break;
          }
        }
        if (!didSomething && force) break;
        if (!didSomething) force = true;
        increment = (rows.length==1 ? 1 : Math.max(1, (limit-totalHeight)/(rows.length-1)));
      }
    }
    totalHeight = offset + rows[rows.length-1].getOffset();
  }

  /**
   * Finds the cell's first column in this row. Returns -1 when the cell also occupies an earlier
   * row of that column, so only the cell's top row reports a span. Otherwise returns the count of
   * rows from here down to its last occurrence in that column, or 1 when the cell is not in this
   * row.
   */
  public int rowSpan(TableCell [][] grid, int row, TableCell cell) {
    int span=1;
    for (int i=0; i<grid[row].length; i++) {
      if (grid[row][i] == cell) {
        int first = 0;
        for (int j=0; j<=row; j++) if (grid[j][i] == cell) { first=j; break; }
        if (first!=row) return -1;
        for (int j=grid.length-1; j>=row; j--) if (grid[j][i] == cell) return j-first+1;
      }
    }
    return span;
  }


  public int extraHeight(TableCell [][] grid, int row, int span, TableCell cell) {
    long height = 0;
    for (int i = 0; i < grid[row].length; i++) {
      if (grid[row][i] == cell) {
        // Constraint values carry offset once, so a span whose only constraint is addMinimum with
        // height h returns h. With offset 10 and h 20 the boundaries are 0 and 30, giving 30-0-10
        // = 20. A cell absent from the row yields -offset.
        height = rows[row + span].getOffset() - rows[row].getOffset();
      }
    }
    return (int) (height-offset);
  }

  /**
   * Returns the boundary above the row, or 0 when the cell is not in this row.
   */
  public int rowTop(TableCell [][] grid, int row, int span, TableCell cell) {
    long top = 0;
    for (int i = 0; i < grid[row].length; i++) {
      if (grid[row][i] == cell) {
        top = rows[row].getOffset();
      }
    }
    return (int) top;
  }

  
  public String toString() {
    StringBuffer rv = new StringBuffer("heights: ");
    for (int i = 0; i < rows.length; i++) {
      if (rows[i]==null) rv.append(" null |");
      else rv.append(rows[i].toString());
    }
    rv.append("\n");
    return rv.toString();
  }

  public int getTotalHeight() {
    // Removes the offset that solve() added into totalHeight.
    return (int) (totalHeight-offset);
  }

  public class Constraint {
    private long value;
    private int row;
    private int kind;

    public Constraint(int kind, int row, long value) {
      // Stores height plus the enclosing offset, the same sum that addConstraint compares against.
      this.value = value + offset;
      this.row = row;
      this.kind = kind;
    }

    public int getKind() {
      return kind;
    }

    public String toString() {
      return new StringBuffer().append("max: ").append(value).toString();
    }
  }

  public class Row {
    /**
     * Keyed by kind and first row, so each pair keeps a single constraint: the largest value added
     * for it.
     */
    private HashMap constraints = new HashMap();
    int index;
    /**
     * -1 means not yet computed; computeHeight caches its result here.
     */
    long height = -1;
    private long offset = -1;

    public Row(int index) {
      this.index = index;
    }

    public long computeHeight() {
      if (height<0) {
        for (Iterator i = constraints.keySet().iterator(); i.hasNext(); ) {
          String key = (String) i.next();
          Constraint constraint = (Constraint) constraints.get(key);
          long value = constraint.value;
          // Recursive and memoised: the result is the largest of each first boundary plus that
          // constraint's stored value. Both kinds count the same here, and a row without
          // constraints yields 0.
          height = Math.max(rows[constraint.row].computeHeight() + value, height);
        }
        height = Math.max(0, height);
      }
      return height;
    }

    public void shift(long amount) {
      offset+=amount;
    }
    
    public long grow(long amount, boolean force) {
      boolean hasMax = false;
      for (Iterator i = constraints.keySet().iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        Constraint constraint = (Constraint) constraints.get(key);
        if (constraint.getKind()==1) hasMax=true;
      }
      // Only this boundary moves; solve() shifts the boundaries below by the returned amount.
      if (force || !hasMax) {
        offset+=amount;
        return amount;
      }
      return 0;
    }
    
    public void addConstraint(int kind, int row, long value) {
      String key = new StringBuffer().append(kind).append("!").append(row).toString();
      Constraint constraint = (Constraint) constraints.get(key);
      if ((null == constraint) || (constraint.value < value + RowHeights.this.offset)) {
        constraint = new Constraint(kind, row, value);
        constraints.put(key, constraint);
      }
    }

    public void updatePosition() {
      long minimum = 0;
      if (index>0) {
        // Keeps each boundary at least one unit below the previous one, so every row has a height
        // of at least 1 before growth.
        minimum = rows[index-1].getOffset()+1;
      }
      offset = Math.max(minimum, computeHeight());
    }

    public long getOffset() {
      return offset;
    }
    
    public String toString() {
      long o = getOffset();
      return new StringBuffer().append(" ").append(o).append(" |").toString();
    }
    
  }
}
