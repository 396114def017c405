/*
 * Line break leaf that draws nothing by itself. When painting to PdfGraphics, it finds its place
 * among the parent's children and decides whether it is disabled. A disabled break resets the PDF
 * text decoration and ends any underline. Painting to any other Graphics does nothing.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.pd4ml.pdf.PdfGraphics;

public class LineBreakElement extends LeafElement {

    public LineBreakElement(ElementContext parent, HashMap styleMap, Document document) {
        super(parent, styleMap, BR, document, null);
    }

    public String toString() {
        return new StringBuffer().append("LineBreakElement(").append(getTagType()).
                append(") ").toString();
    }

    public void paint(int x, int y, Rectangle view, Graphics g) {
        if (g instanceof PdfGraphics) {
            boolean disabled = false;
            boolean prevIsText = false;
            boolean nextIsText = false;

            // The parent must be a BlockElement, or this cast throws ClassCastException; a null
            // parent skips the scan.
            BlockElement parent = (BlockElement) getParent();
            if (parent != null) {
                // The match is by identity, so only this exact instance is found.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (this == parent.getChild(i)) {
                        // A break that is the parent's first child is disabled without further
                        // scanning.
                        if (i == 0) {
                            disabled = true;
                            break;
                        }
                        // scan forward over blank text; a space element disables the break
                        for (int j = i + 1; j < parent.getChildCount(); j++) {
                            ElementContext next = parent.getChild(j);
                            if (next instanceof HtmlText) {
                                if (!"".equals(((HtmlText) next).getText().trim())) {
                                    nextIsText = true;
                                    break;
                                }
                            } else if (next instanceof SpaceElement) {
                                // This does not stop the scan. Later blank text or space elements
                                // are still passed over, and non-blank text after the space still
                                // sets nextIsText.
                                disabled = true;
                            } else {
                                // Any other element type ends the forward scan.
                                break;
                            }
                        }
                        if (!disabled) {
                            // scan backward over blank text
                            int j;
                            for (j = i - 1; j >= 0; j--) {
                                ElementContext prev = parent.getChild(j);
                                if (prev instanceof HtmlText) {
                                    if (!"".equals(((HtmlText) prev).getText().trim())) {
                                        prevIsText = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // If only blank text lies between the parent's start and this break,
                            // and real text follows, there counts as text before as well.
                            if (j < 0 && nextIsText) {
                                prevIsText = true;
                            }
                        }
                        break;
                    }
                }
            }


            // Only a disabled break touches the graphics state; otherwise this paint leaves it as
            // it was.
            if (disabled) {
                ((PdfGraphics) g).setDecoration(true, 0, 0, 0, 0, 0, null);
                ((PdfGraphics) g).endUnderline();
            }

        }
    }

    public void applyStyles(Map commonStyles, int pos) {
    }
}
