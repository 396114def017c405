/*
 * Wraps a floated block for the float layout in FloatManager. Each size, position, paint and clear
 * query goes to the attached Container when one is set, and otherwise to the attached Element2.
 * The parent box given at construction is the lane scope, and the left flag picks the lane side.
 * Either setContainer or attach must run before any other call, because the fallback path uses
 * element without a null check.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.Container;
import org.wellarel.html.doc.Element2;
import org.wellarel.html.doc.Page;
import org.wellarel.html.util.ParseContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class FloatBox extends Box {
    public boolean left;
    public Container container;
    public Element2 element;

    public FloatBox(Box sup, boolean left) {
        parent = sup;
        this.left = left;
    }

    public void setContainer(Container cont) {
        container = cont;
    }

    public void attach(Element2 element, ParseContext pctx,
            int position) {
        this.element = element;
        // The element is initialized with the parse context and position here, so its sizes can be
        // read once the box reaches FloatManager.addFloat, which calls getHeight straight away.
        this.element.initialize(pctx, position);
    }

    public int getOffset() {
        if (container != null) {
            return container.getOffset();
        }
        return element.getOffset();
    }

    public int getWidth() {
        if (container != null) {
            return container.getWidth();
        }
        return element.getWidth();
    }

    public int getHeight() {
        if (container != null) {
            return container.getHeight();
        }
        return element.getHeight();
    }

    public void setPosition(int x, int y) {
        if (container != null) {
            container.setPosition(x, y);
        } else {
            element.setPosition(x, y);
        }
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (container != null) {
            container.paint(x, y, clip, g);
        } else {
            if (g instanceof PD4Device) {
                PD4Device dg = (PD4Device) g;
                if (element instanceof Page) {
                    Page page = (Page) element;
                    // A Page element drawn to PDF is skipped only when all four tests hold: the
                    // pass is not header/footer generation, page-break-inside resolves to avoid
                    // (default auto), its width is below the device user-space height, and y plus
                    // its bottom offset lies before the device's current offset. Any other element
                    // or device paints normally.
                    if (!page.getRenderContext().isHeaderfooterGeneration()
                            && "avoid".equalsIgnoreCase(page.getProperty(
                                    "page-break-inside", "auto", false))
                            && page.getWidth() < dg.getUserSpaceHeight() 
                            && y + page.getBottomOffset() - dg.getCurrentOffset() < 0) {
                        return;
                    }
                }
            }
            element.paint(x, y, clip, g);
        }
    }

    public void paintBlock(int y, Rectangle clip, Graphics g) {
        if (container != null) {
            if (container.isHidden()) {
                return;
            }
            // Hidden content paints nothing. Otherwise the content's own block offset is added to
            // y, and 0 is passed as the final argument.
            container.paintBlock(y + container.getBlockOffset(), clip, g, 0);
        } else {
            if (element.isHidden()) {
                return;
            }
            element.paintBlock(y + element.getBlockOffset(), clip, g, 0);
        }
    }

    /**
     * Returns y plus the top margin plus getWidth, the same measure FloatManager uses for a
     * float's vertical span. Example: y 100, margin 5, width 40 gives 145.
     */
    public int computeBottomWithMargin(int y) {
        if (container != null) {
            return y + container.getTopMargin() + container.getWidth();
        }
        return y + element.getTopMargin() + element.getWidth();
    }

    public int computeBottom(int y) {
        if (container != null) {
            return y + container.getTopMargin();
        }
        return y + element.getTopMargin();
    }

    public int getPriority() {
        return -1;
    }

    /**
     * FloatManager.placeFloats reads this. It is null when no clear property is set, and only
     * left, right or both, in any case, change placement there.
     */
    public String getClear() {
        if (container != null) {
            return container.getProperty("clear", (String) null, false);
        }
        return element.getProperty("clear", (String) null, false);
    }
}
