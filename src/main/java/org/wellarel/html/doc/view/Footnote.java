package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.FootnoteCaptionContent;
import org.wellarel.html.doc.FootnoteContent;
import org.wellarel.html.util.PageBox;
import org.wellarel.pd4ml.pdf.PD4Device;

public class Footnote extends BoxNode {
    /**
     * Stays null until attach is called; the getters below then report 0 and paint does nothing.
     */
    public FootnoteContent content = null;
    private boolean placed = false;
    private boolean deferred = false;

    /**
     * Stays -1 until the footnote is painted during PDF generation or setPage is called; 0 marks a
     * footnote that was skipped.
     */
    public int page = -1;

    private int firstPage = -1;

    public boolean isFloatingCaption() {
        return content instanceof FootnoteCaptionContent;
    }

    public Footnote(BoxNode parent) {
        this.parent = parent;
    }

    public String toString() {
        return new StringBuffer().append(isFloatingCaption() ? "FootnoteCaption" : "Footnote").append(" ").append(getNumber()).append(", page: ").append(page).toString();
    }

    public String getNumber() {
        // Floating captions have no number, and a missing "nr" attribute reads as "?".
        return isFloatingCaption() ? "" : content != null ? content.getAttribute("nr", "?", false) : "";
    }

    public String getIndex() {
        return isFloatingCaption() ? "" : content != null ? content.getAttribute("index", "?", false) : "-1";
    }

    /**
     * Clears placement so another pass can place the footnote again; page and firstPage are kept.
     */
    public void reset() {
        placed = false;
        deferred = false;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void attach(FootnoteContent fn, PageBox pb, int screenHeight) {
        content = fn;
        fn.layout(pb, screenHeight);
    }


    public void paint(int xDisplacement, int yDisplacement, Rectangle clip, Graphics g) {
        if (content != null) {
            if (content.getContext().isPdfGeneration()) {
                // Space is reserved only while the main content is laid out, and only once per
                // footnote.
                if (!content.getContext().isFootnoteGeneration() && !placed) {

                    // A deferred footnote is probed at the display offset itself, since its anchor
                    // is on an earlier page.
                    if (((PD4Device) g).probe(yDisplacement + (deferred ? 0 : content.getOffset() - 1), getHeight())) {
                        PD4Device dev = (PD4Device) g;
                        if (!dev.allocateFoonoteSpace(yDisplacement + content.getOffset(), getHeight(), isFloatingCaption(), deferred)) {
                            deferred = true;
                            // When the space is refused the footnote stays deferred and is tried
                            // again on the next page.
                            page = dev.getCurrentPageNumber();
                        } else {
                            // On success the recorded page is one less than the device's current
                            // page number.
                            page = dev.getCurrentPageNumber() - 1;
                            placed = true;
                            deferred = false;
                        }
                    } else
                        page = ((PD4Device) g).getCurrentPageNumber();

                    // give up after the footnote was postponed for more than five pages
                    if (!placed && firstPage >= 0 && page > firstPage + 5) {
                        page = 0;
                        placed = true;
                        deferred = false;

                        if (content != null && content.getContext().isDebugOn())
                            System.out.println(new StringBuffer().append("Insufficient page space for Footnote #").append(getNumber()).append(". Skip.").toString());
                    }


                    // The first page a placement attempt was made is fixed here and is the base of
                    // the five-page limit.
                    if (firstPage < 0)
                        firstPage = page;
                }
            }
            // The footnote content itself is painted only during the footnote generation pass.
            if (content.getContext().isFootnoteGeneration()) {
                content.paint(xDisplacement, yDisplacement, clip, g);
            }
        }
    }

    public int getHeight() {
        if (content != null)
            return content.getHeight();
        return 0;
    }

    public int getSpacing() {
        if (content != null)
            return content.getSpacing();
        return 0;
    }

    public int getBottomAt(int yOffset) {
        if (content != null)
            return yOffset + content.getTop() + content.getHeight();
        return 0;
    }

    public int getTopAt(int yOffset) {
        if (content != null)
            return yOffset + content.getTop();
        return 0;
    }

    /**
     * Always -1.
     */
    public int getStartPage() {
        return -1;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        // Only the first assigned page is kept; later calls are ignored once a page has been set.
        if (this.page < 0)
            this.page = page;
    }
}
