/*
 * Paints a run of dots as an empty block element whose size is worked out lazily. The size comes
 * from the "width" and "height" styles, which measureDots reads with the width of " ." in the
 * element's text metrics and 4 as the defaults. getTotalWidth and getTotalHeight call measureDots
 * while the measured flag is false, then add borders and margins. paint offsets the origin by the
 * stored width and height and hands the containing width to paintDots. Under BODY, the constructor
 * works on a copy of the style map with "background-color" removed.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.font.TextMetrics;

/**
 * Empty element that paints a run of dots across its width.
 */
public class DotsElement extends EmptyBlockElement {
    /**
     * While false, each call to getTotalWidth or getTotalHeight runs measureDots first.
     */
    private boolean measured = false;
    private int dotWidth = 4;

    public DotsElement(ElementContext parent, HashMap styleMap, Document document, ElementStyle pStyle) {
        super(parent, styleMap, HtmlTags.PD4ML_DOTS, document, pStyle);
        if (parent != null && parent.getTagType() == BODY) {
            // Clones before removing, so the map the caller passed in keeps its background colour;
            // only elements whose parent is BODY lose it.
            this.styleMap = (HashMap) styleMap.clone();
            this.styleMap.remove("background-color");
        }
        this.setStyleMap(null);

        // This width is the default in measureDots when no width style resolves.
        this.dotWidth = textMetrics.stringWidth(" .");
    }

    public int getDotWidth() {
        return dotWidth;
    }

    public String toString() {
        return new StringBuffer().append("DotsElement(").append(getTagType()).
                append(") ").append(styleMap).toString();
    }

    public Font getDotFont() {
        return textMetrics.getFont();
    }

    public Color getTextColor() {
        return getStyle("color", Color.black, true);
    }

    public Color getBackgroundColor() {
        return getStyle("background-color", (Color) null, false);
    }

    public TextMetrics getTextMetrics() {
        return textMetrics;
    }

    public int getTotalHeight() {
        if (!this.measured) {
            measureDots();
        }

        return getBaseY() + getBorderTop() + getBorderBottom() + getMarginTop() + getMarginBottom();
    }

    public int getTotalWidth() {
        if (!this.measured) {
            measureDots();
        }

        return getContainingWidth() + getBorderLeft() + getBorderRight() + getMarginLeft() + getMarginRight();
    }

    /**
     * A negative style result leaves the containing width or baseY as it was. For example, a
     * height of 10 sets baseY to 10, and getTotalHeight with top and bottom borders of 2 then
     * returns 14.
     */
    private void measureDots() {
        int ww = getStyle("width", dotWidth);
        if (ww >= 0) {
            setContainingWidth(ww);
        }

        int hh = getStyle("height", 4);
        if (hh >= 0) {
            setBaseY(hh);
        }

        this.propagateMeasured(this, true);
    }

    public void paint(int x, int y, Rectangle view, Graphics g) {
        if (isHidden()) return;

        // fix boundaries
        if (getWidth() <= 0) {
            // An unset width becomes the left border plus left margin, so the dots start inside
            // the box edge.
            setWidth(getBorderLeft() + getMarginLeft());
        }

        if (getHeight() <= 0) {
            setHeight(getBorderTop() + getMarginTop());
        }

        // Here the stored width and height act as offsets from the given origin, not as sizes.
        x += getWidth();
        y += getHeight();
        paintDots(x, y, g, getContainingWidth());
    }

    public int getLineHeight() {
        float fontSize = getFontSize();
        int fontStyle = getFontStyle();

        return org.wellarel.html.doc.HtmlText.computeLineHeight(getTextMetrics(), fontSize, fontStyle);
    }

    public void applyStyles(Map commonStyles, int pos) {
    }
}
