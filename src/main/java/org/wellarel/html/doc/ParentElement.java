/*
 * Base container element that keeps child elements in a Vector, created lazily, and stores the box
 * metrics that layout code sets through setters. Child queries treat a null vector as empty.
 * Traversals such as findElementById, flattenTextRuns and applyFont recurse through nested
 * ParentElements. Several helpers look at child order but skip whitespace-only text. computeLeft
 * and computeTop turn the left, right, top and bottom styles into coordinates, climbing ancestors
 * to the nearest block with display type 1 or 2. Width, margins, paddings and borders are held as
 * shorts, so their setters truncate by cast.
 */
package org.wellarel.html.doc;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.wellarel.font.TextMetrics;

/**
 * Base class for elements that hold child elements together with their
 * box metrics (dimensions, margins, paddings and borders).
 */
public abstract class ParentElement extends BaseElement {
    public boolean hidden = false;
    protected String elementId;
    private String className;

    private boolean skipped = false;
    /**
     * setWidth and setDimensions cast to short, so values outside -32768..32767 wrap; for example,
     * 40000 reads back as -25536.
     */
    private short width = 0;
    private int height = 0;
    private int containingWidth = 0;
    private int baseY = 0;

    private short marginLeft = 0;
    private short marginRight = 0;
    private short marginTop = 0;
    private short marginBottom = 0;

    private short paddingLeft = 0;
    private short paddingRight = 0;
    private short paddingTop = 0;
    private short paddingBottom = 0;

    private short borderLeft = 0;
    private short borderRight = 0;
    private short borderTop = 0;
    private short borderBottom = 0;

    /**
     * Stays null until the first addChild or childIterator call.
     */
    protected Vector children;

    public ParentElement(ElementContext parent, HashMap styleMap,
                         TagType tagType, Document document, ElementStyle pStyle) {
        super(parent, styleMap, tagType, document, pStyle);
    }

    public String toString() {
        // Throws InternalError, so any subclass that gets printed must override this.
        throw new InternalError("Badly shrinked");
    }

    public ElementContext getChild(int position) {
        if (children == null) return null;
        // Positions at or past the size return null. Negative positions reach elementAt and throw
        // ArrayIndexOutOfBoundsException.
        if (position < children.size()) return (ElementContext) children.elementAt(position);
        else return null;
    }

    public int getChildCount() {
        if (children == null) return 0;
        else return children.size();
    }

    public Iterator childIterator() {
        // Creates the vector first, so the iterator is never over null. The iterator runs over the
        // live vector, so removing through it changes the children.
        if (children == null) children = new Vector();
        return children.iterator();
    }

    /**
     * Returns null if no child was ever added.
     */
    public Vector getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return false;
    }

    public void addChild(ElementContext child) {
        if (children == null) children = new Vector();
        children.addElement(child);
    }

    /**
     * Tells whether the given element is the first child that is not
     * whitespace-only text.
     */
    public boolean containsChild(ElementContext el) {
        // Stops at the first child that is not blank text and answers whether it is el, so an el
        // that comes later gives false. Example: with children [blank text, A, B], A gives true
        // and B gives false.
        for (int i = 0; i < getChildCount(); i++) {
            ElementContext child = getChild(i);
            if (child instanceof HtmlText) {
                if (((HtmlText) child).getText().trim().length() == 0) continue;
            }

            if (el == child) return true;
            else return false;
        }

        return false;
    }

    /**
     * Tells whether the given element is the last child that is not
     * whitespace-only text.
     */
    public boolean containsChildBackward(ElementContext el) {
        // Example: with children [A, B, blank text], B gives true and A gives false.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            ElementContext child = getChild(i);
            if (child instanceof HtmlText) {
                if (((HtmlText) child).getText().trim().length() == 0) continue;
            }

            if (el == child) return true;
            else return false;
        }

        return false;
    }

    /**
     * Text children count one each; nested containers add their own count, multiplied by 2.5 for
     * cells; other leaves add nothing. The compound assignment truncates the running total, so one
     * text followed by a cell holding 3 texts gives 1 + 7.5 = 8.
     */
    public int countItems() {
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ElementContext child = getChild(i);
            if (child instanceof ParentElement) {
                double nn;
                nn = ((ParentElement) child).countItems();
                if (child instanceof CellElement) {
                    nn *= 2.5;
                }
                n += nn;

            } else if (child instanceof HtmlText) {
                n++;
            }
        }
        return n;
    }

    public int computeLayoutWidth(int minWidth) {
        int cellsWidth = 0;
        // Elements other than HTML and BODY return without visiting their children. Directly under
        // BODY the result is minWidth plus the total width. Deeper down, the width minus the left
        // border, margin and padding is added as well.
        if (getTagType() != HTML && getTagType() != BODY) {
            if (getParent() != null && getParent().getTagType() == BODY) {
                return minWidth + getTotalWidth();
            } else {
                return minWidth + getWidth() - getBorderLeft() - getMarginLeft() -
                        getPaddingLeft() + getTotalWidth();
            }
        } else if (getTagType() == BODY) {
            // BODY measures its children against the viewport width instead of the minWidth passed
            // in.
            minWidth = getViewportWidth();
        }

        // HTML or BODY without children reports only its own total width.
        if (children == null) return getTotalWidth();

        // The result is the widest child. If there are children but none is a container or SVG,
        // the result is 0.
        for (ElementContext child : (Vector<ElementContext>)children) {
            if (child instanceof ParentElement) {
                if (child instanceof FrameElement) continue;
                int w2 = ((ParentElement) child).computeLayoutWidth(minWidth);
                cellsWidth = Math.max(cellsWidth, w2);
            } else if (child.getTagType() == SVG) {
                int w2 = minWidth + ((InlineElement) child).getWidth() -
                        ((InlineElement) child).getBorderLeft() - ((InlineElement) child).getMarginLeft() -
                        ((InlineElement) child).getPaddingLeft() +
                        ((InlineElement) child).getTotalWidth();
                cellsWidth = Math.max(cellsWidth, w2);
            }
        }

        return cellsWidth;
    }

    public ElementContext findElementById(String id) {
        // Tests itself first, then walks the children depth-first in order, and the first match
        // wins. Every child must be a BaseElement, and each non-leaf child must be a
        // ParentElement.
        if (getElementId() != null && getElementId().equals(id)) return this;
        if (children != null) {
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                BaseElement child = (BaseElement) it.next();
                if (child.isLeaf() && child.getElementId() != null &&
                        child.getElementId().equals(id)) {
                    return child;
                } else if (!child.isLeaf()) {
                    ElementContext ret = ((ParentElement) child).findElementById(id);
                    if (ret != null) return ret;
                }
            }
        }

        return null;
    }

    public boolean hasTrailingBreak() {
        // Trailing text counts as a break, and checking it collapses that text child's spaces as a
        // side effect.
        if (children == null || children.isEmpty()) return false;
        ElementContext el = (ElementContext) children.lastElement();
        if (el != null && el instanceof HtmlText) {
            ((HtmlText) el).collapseSpaces();
            return true;
        } else if (el != null && el instanceof LineBreakElement) return true;
        else return false;
    }

    // replaces each text child by its text runs, recursing into nested containers
    public void flattenTextRuns() {
        for (int i = 0; i < getChildCount(); i++) {
            ElementContext child = getChild(i);
            if (child instanceof HtmlText) {
                ArrayList textRuns = ((HtmlText) child).getTextRuns();
                if (textRuns != null) {
                    children.remove(i);
                    children.addAll(i, textRuns);
                    // Skips past the inserted runs so they are not visited again. With an empty
                    // run list, i drops by one, so the element that moved into position i is
                    // examined next.
                    i += textRuns.size() - 1;
                }
            } else if (child instanceof ParentElement)
                ((ParentElement) child).flattenTextRuns();
        }
    }

    /**
     * Every text descendant gets the same metrics; other leaves are left alone.
     */
    public void applyFont(TextMetrics textMetrics) {
        for (int i = 0; i < getChildCount(); i++) {
            ElementContext child = getChild(i);
            if (child instanceof HtmlText)
                ((HtmlText) child).applyFont(textMetrics);
            else if (child instanceof ParentElement)
                ((ParentElement) child).applyFont(textMetrics);
        }
    }

    public boolean endsWithBlock() {
        if (children == null || children.isEmpty()) return false;
        ElementContext el = (ElementContext) children.lastElement();
        // Any nested container or line break at the end counts as ending with a block.
        if (el != null && el instanceof ParentElement) return true;
        else if (el != null && el instanceof LineBreakElement) return true;
        else return false;
    }

    public boolean endsWithLineBreak() {
        if (children == null || children.isEmpty()) return false;
        ElementContext el = (ElementContext) children.lastElement();
        if (el != null && el instanceof LineBreakElement) return true;
        else return false;
    }

    // parses a rect(top, right, bottom, left) value into a rectangle offset by x, y
    protected static final Rectangle parseClipRect(int x, int y, String rect) {
        int p = rect.indexOf('(');
        int p2 = rect.lastIndexOf(')');
        // Missing parentheses, or a ')' before the '(', give null.
        if (p < 0 || p2 < 0 || p >= p2)
            return null;

        rect = rect.substring(p + 1, p2);
        int[] nums = new int[4];
        int num = 0;
        // Values are read as top, right, bottom, left; a value that is not given stays 0.
        for (StringTokenizer st = new StringTokenizer(rect, ","); st.hasMoreTokens(); num++) {
            String snum = st.nextToken().trim();
            if (snum == null) return null;

            try {
                double quot = 1.0;
                p = 0;
                boolean hasDot = false;
                // The number is the leading run of digits and dots; the trimmed rest is the unit.
                // A token starting with anything else, such as a sign or "auto", leaves
                // an empty number, and the parse exception makes the whole result null.
                for (; p < snum.length(); p++) {
                    if (!Character.isDigit(snum.charAt(p)) &&
                            snum.charAt(p) != '.')
                        break;
                    if (snum.charAt(p) == '.')
                        hasDot = true;
                }
                String units = snum.substring(p).trim();
                // A bare number or an unknown unit keeps the factor 1. For example, "5pt" gives
                // (int)(5 * 1.35 + 0.5) = 7.
                if ("pt".equalsIgnoreCase(units))
                    quot = 1.35;
                else if ("in".equalsIgnoreCase(units))
                    quot = 97.2;
                else if ("mm".equalsIgnoreCase(units))
                    quot = 3.8272500000000003;
                else if ("cm".equalsIgnoreCase(units))
                    quot = 38.27250000000001;
                else if ("pc".equalsIgnoreCase(units))
                    quot = 16.200000000000003;
                if (hasDot) {
                    float val = Float.parseFloat(snum.substring(0, p));
                    nums[num] = (int) (val * quot + 0.5);
                    // A nonzero value that rounds to 0 becomes 1, so "0.2" keeps a size of 1
                    // rather than vanishing.
                    if (val != 0 && nums[num] == 0)
                        nums[num] = 1;
                } else {
                    int val = Integer.parseInt(snum.substring(0, p));
                    nums[num] = (int) (val * quot + 0.5);
                    if (val != 0 && nums[num] == 0)
                        nums[num] = 1;
                }
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        // Example: rect(10, 50, 30, 20) with x=5 and y=5 gives x 25, y 15, width 30 and height 20.
        Rectangle bbox = new Rectangle(nums[3] + x, nums[0] + y,
                (nums[1] - nums[3]),
                (nums[2] - nums[0]));
        return bbox;

    }

    /**
     * Walks up to the root, setting layoutState to 3 on each ancestor still at 0 and leaving the
     * others unchanged. Every ancestor must be a ParentElement.
     */
    protected void markAncestorsLayout() {
        ElementContext el = this;
        while ((el = (ParentElement) el.getParent()) != null) {
            if (((ParentElement) el).layoutState == 0)
                ((ParentElement) el).layoutState = 3;
        }
    }

    /**
     * Walks backward from the given position and returns the first child that is not text. It
     * passes over non-breaking text, but returns null on reaching breaking text, the start, or a
     * position past the end.
     */
    public ElementContext previousNonBlankChild(int from) {
        for (int i = from; i >= 0; i--) {
            ElementContext child = getChild(i);

            if (child == null) return null;

            if (!(child instanceof HtmlText)) return child;

            if (((HtmlText) child).isBreaking()) return null;
        }
        return null;
    }

    public int getBoxHeight() {
        // computeTop reads this as the height of the positioned block; here it is just the stored
        // height.
        return getHeight();
    }

    /**
     * The sum goes through setWidth, so it is truncated to a short as well.
     */
    public void extendWidth(int ww) {
        setWidth(ww + getWidth());
    }

    public boolean hasWidth() {
        return getStyle("width", 100.0f, -1f) > 0;
    }

    public String getElementId() {
        return elementId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    /**
     * If neither a left nor a right style is set, the incoming left is returned unchanged; left
     * wins when both are set. isPositioned decides between the positioned branch and the static
     * branch.
     */
    protected int computeLeft(int left) {
        int pos = isPositioned();
        // looking for next positioned block
        ParentElement nextPosBlock = (ParentElement) getParent();
        int containWidth = nextPosBlock.getContainingWidth();

        if (getStyle("left", (String) null, false) != null) {
            // -32768 acts as a marker: when the plain lookup yields it, the value is read again
            // using the parent's containing width.
            float fleft = getStyle("left", -32768, false);
            if (fleft < -32767) {
                fleft = getStyle("left", containWidth, fleft);
            }
            if (pos != 0) {
                // For a positioned element the offset is taken from the parent's padding edge.
                // Each ancestor then subtracts its width and horizontal extras, up to the first
                // BlockElement with display type 1 or 2, which is not subtracted.
                left = (int) (left - nextPosBlock.getPaddingLeft() + fleft);
                ParentElement container = (ParentElement) getParent();
                do {
                    if (container instanceof BlockElement &&
                            (container.getDisplayType() == 1 ||
                                    container.getDisplayType() == 2))
                        break;

                    left -= container.getWidth();
                    left -= container.getHorizontalExtras();
                } while ((container = (ParentElement) container.getParent()) != null);
            } else
                left = (int) (fleft + getMarginLeft() + getPaddingLeft() + getBorderLeft());
        } else if (getStyle("right", (String) null, false) != null) {
            float fright = getStyle("right", -32768, false);
            if (fright < -32767) {
                fright = getStyle("right", containWidth, fright);
            }
            int ww = 0;
            if (pos != 0) {
                BaseElement container = this;
                // Climbs to the nearest ancestor with display type 1 or 2. If there is none, the
                // direct parent is used.
                while ((container = (BaseElement) container.getParent()) != null) {
                    if (container.getDisplayType() == 1 ||
                            container.getDisplayType() == 2) {
                        nextPosBlock = (ParentElement) container;
                        break;
                    }
                }
                ww = nextPosBlock.getBoxWidth() + nextPosBlock.getPaddingRight();
                ww += left;
            } else {
                ww = getDocument().getInitialUserSpaceWidth();
            }
            // Example: a static element with right 10 and total width 100, on a user space 600
            // wide, gets left 490.
            left = (int) (ww - (fright + getTotalWidth()));
        }

        return left;
    }

    protected int computeTop(int top) {
        int pos = isPositioned();
        ParentElement nextPosBlock = (ParentElement) getParent();
        // Reference height for offsets given with the marker, taken from the parent's outer
        // height.
        int containHeight = nextPosBlock.getOuterHeight();

        if ((getStyle("top", (String) null, false)) != null) {
            float ftop = getStyle("top", -32768, false);
            if (ftop < -32767) {
                ftop = getStyle("top", containHeight, ftop);
            }
            if (pos != 0) {
                // The same upward subtraction as computeLeft, using heights and vertical extras.
                top = (int) (top - nextPosBlock.getPaddingTop() + ftop);
                ParentElement container = (ParentElement) getParent();
                do {
                    if (container instanceof BlockElement &&
                            (container.getDisplayType() == 1 ||
                                    container.getDisplayType() == 2))
                        break;

                    top -= container.getHeight();
                    top -= container.getVerticalExtras();
                } while ((container = (ParentElement) container.getParent()) != null);
            } else if (top > 0) {
                top = (int) (ftop + getMarginTop() + getPaddingTop() + getBorderTop());
            } else
                top = (int) (top + ftop);
        } else if (getStyle("bottom", (String) null, false) != null) {
            float f = getStyle("bottom", -32768, false);
            if (f < -32767) {
                f = getStyle("bottom", containHeight, f);
            }
            int hh;
            if (pos != 0) {
                BaseElement container;
                container = this;

                while ((container = (BaseElement) container.getParent()) != null) {
                    if (container.getDisplayType() == 1 ||
                            container.getDisplayType() == 2) {
                        nextPosBlock = (ParentElement) container;
                        break;
                    }
                }
                hh = nextPosBlock.getBoxHeight() + nextPosBlock.getPaddingBottom();
                hh += top;
            } else {
                // A static element measures bottom from the document's user space height, minus
                // the offset and its total height.
                hh = getDocument().getUserSpaceHeight();
            }
            top = (int) (hh - (f + getTotalHeight()));
        }

        return top;
    }

    public void setDimensions(int width, int height, int containingWidth, int baseY) {
        // Only width is narrowed to short; height, containing width and baseY keep their full int
        // range.
        this.width = (short) width;
        this.height = height;
        this.containingWidth = containingWidth;
        this.baseY = baseY;
    }

    public void setMargins(int top, int right, int bottom, int left) {
        this.marginTop = (short) top;
        this.marginRight = (short) right;
        this.marginBottom = (short) bottom;
        this.marginLeft = (short) left;
    }

    public void setPaddings(int top, int right, int bottom, int left) {
        this.paddingTop = (short) top;
        this.paddingRight = (short) right;
        this.paddingBottom = (short) bottom;
        this.paddingLeft = (short) left;
    }

    public void setBorders(int top, int right, int bottom, int left) {
        this.borderTop = (short) top;
        this.borderRight = (short) right;
        this.borderBottom = (short) bottom;
        this.borderLeft = (short) left;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = (short) marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = (short) marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = (short) marginRight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = (short) marginTop;
    }

    public void resetMargins() {
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
        this.marginLeft = 0;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = (short) paddingBottom;
    }

    public void setBorderBottom(int borderBottom) {
        this.borderBottom = (short) borderBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = (short) paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = (short) paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = (short) paddingTop;
    }

    public void resetPaddings() {
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.paddingLeft = 0;
    }

    public int getBaseY() {
        return baseY;
    }

    public void setBaseY(int baseY) {
        this.baseY = baseY;
    }

    public int getContainingWidth() {
        return containingWidth;
    }

    public void setContainingWidth(int containingWidth) {
        this.containingWidth = containingWidth;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = (short) width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public int getBorderLeft() {
        return borderLeft;
    }

    public void setBorderLeft(int borderLeft) {
        this.borderLeft = (short) borderLeft;
    }

    public int getBorderRight() {
        return borderRight;
    }

    public void setBorderRight(int borderRight) {
        this.borderRight = (short) borderRight;
    }

    public int getBorderTop() {
        return borderTop;
    }

    public void setBorderTop(int borderTop) {
        this.borderTop = (short) borderTop;
    }

    public void resetBorders() {
        this.borderTop = 0;
        this.borderRight = 0;
        this.borderBottom = 0;
        this.borderLeft = 0;
    }

    public int getBorderBottom() {
        return borderBottom;
    }

    /**
     * Compares by identity. The first child and an empty list give null, and a child that is not
     * in the list gives the last child.
     */
    public ElementContext getPreviousChild(ElementContext child) {
        if (children == null) return null;
        ElementContext prev = null;
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            ElementContext el = (ElementContext) it.next();
            if (el == child) return prev;
            prev = el;
        }
        return prev;
    }

}
