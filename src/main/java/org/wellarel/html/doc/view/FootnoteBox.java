/*
 * Holds a footnote in the layout and reserves room for it on a PDF page while painting. During the
 * PDF pass, paint asks the PD4Device whether the footnote fits and tries to allocate space,
 * recording the page and whether placement was deferred. The footnote content itself is painted
 * only in the footnote-generation pass. reset clears the allocation state so a new pass can
 * allocate again, and setPage only fills in a page that is still unset.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.Footnote;
import org.wellarel.html.doc.FootnoteCaption;
import org.wellarel.html.util.ParseContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class FootnoteBox extends Box {
    public Footnote footnote = null;

    
    /**
     * True once footnote space has been allocated; it stops paint from allocating again until
     * reset.
     */
    private boolean allocated = false;

    
    /**
     * Set when allocation fails. It is passed back to allocateFoonoteSpace on the next attempt and
     * cleared on success or reset.
     */
    private boolean deferred = false;

    
    /**
     * -1 means no page has been recorded yet; setPage relies on this so that it writes only once.
     */
    public int page = -1;

    public boolean isCaption() {
        return footnote instanceof FootnoteCaption;
    }

    public FootnoteBox(Box sup) {
        parent = sup;
    }

    public String toString() {
        return new StringBuffer().append(isCaption() ? "FootnoteCaption" 
                : "Footnote").append(" ").append(getNumber())
                .append(", page: ").append(page).toString();
    }

    public String getNumber() {
        // Empty for captions or when no footnote is attached; otherwise the nr property, or ? when
        // that property is missing.
        return isCaption() ? "" : footnote != null ? footnote
                .getProperty("nr", "?", false) : "";
    }

    public String getIndex() {
        // Follows getNumber but reads the index property, and gives -1 when no footnote is
        // attached.
        return isCaption() ? "" : footnote != null ? footnote
                .getProperty("index", "?", false) : "-1";
    }

    public void reset() {
        allocated = false;
        deferred = false;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void attach(Footnote footnote, ParseContext param, 
            int position) {
        this.footnote = footnote;
        footnote.initialize(param, position);
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (footnote != null) {
            if (footnote.getRenderContext().isPdfGeneration()
                    && !footnote.getRenderContext().isFootnoteGeneration()) {
                if (!allocated) {
                    // This branch casts g without a check, so the PDF pass must supply a
                    // PD4Device. The probe covers the box height starting at y plus the footnote's
                    // vertical offset.
                    if (((PD4Device) g).probe(y + footnote.getVerticalOffset(), getHeight())) {
                        PD4Device dg = (PD4Device) g;
                        boolean allocate = dg.allocateFoonoteSpace(
                                y + footnote.getVerticalOffset(), getHeight(),
                                isCaption(), deferred);
                        // A failed allocation keeps the current page number and marks deferral, so
                        // the next paint retries. A success stores the previous page number and
                        // stops further attempts.
                        if (!allocate) {
                            deferred = true;
                            page = dg.getCurrentPageNumber();
                        } else {
                            page = dg.getCurrentPageNumber() - 1;
                            allocated = true;
                            deferred = false;
                        }
                    }
                }
            }
            if (footnote.getRenderContext().isFootnoteGeneration()) {
                footnote.paint(x, y, clip, g);
            }
        }
    }

    public void paintBlock(int y, Rectangle clip, Graphics g) {
        // nothing
    }

    public int getWidth() {
        if (footnote != null) {
            return footnote.getWidth();
        }
        return 0;
    }

    public int getHeight() {
        if (footnote != null) {
            return footnote.getHeight();
        }
        return 0;
    }

    public int computeBottomWithMargin(int y) {
        if (footnote != null) {
            return y + footnote.getTopMargin() + footnote.getHeight();
        }
        // With no footnote, both bottom methods return 0 rather than y.
        return 0;
    }

    public int computeBottom(int y) {
        if (footnote != null) {
            return y + footnote.getTopMargin();
        }
        return 0;
    }

    public int getPriority() {
        return -1;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        // paint may overwrite page directly, but this setter only changes it while it is still
        // negative.
        if (this.page < 0) {
            this.page = page;
        }
    }
}
