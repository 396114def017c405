/*
 * Placeholder table cell built on CellElement with no parent style. It reports one row and one
 * column of span, and its empty applyStyles takes nothing from shared style rules.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DummyCellElement extends CellElement {
    private int colSpan = 1;
    private int rowSpan = 1;
    private long uniqueId = System.currentTimeMillis() + hashCode();
    private Vector placeholders = new Vector();

    public DummyCellElement(ElementContext parent, HashMap styleMap,
                            int row, int col, Document document) {
        super(parent, styleMap, row, col, document, null);
    }

    public String toString() {
        return new StringBuffer().append("DummyCellElement(").append(getTagType()).
                append(") ").toString();
    }

    /**
     * Nothing in this class changes colSpan or rowSpan, so both stay 1.
     */
    public int getColSpan() {
        return colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void applyStyles(Map commonStyles, int fontFamily) {
    }
}
