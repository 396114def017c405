/*
 * Declares a block element that only passes its style, attributes, document and context on with
 * the TABLE_SECTION display type.
 */
package org.wellarel.html.doc;

import java.util.HashMap;

/**
 * Table section element.
 */
public class TableSectionElement extends BlockElement {
    public TableSectionElement(Style css,
            HashMap attributes,
            Document document,
            StyleContext sc) {
        super(css, attributes, DisplayType.TABLE_SECTION, document, sc);
    }
}
