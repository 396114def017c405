/*
 * Lays out and paints one block-level element of an HTML document. layout walks the children in
 * order, keeping a current LineBox and a running top. It turns each child into line content, a
 * FloatBox held by a FloatManager, a BlockBox, a PositionedBox or a FootnoteBox, asking both its
 * own floats and the parent's for the free width at each height, and then sets width and height
 * from the boxes. paint relies on the boxes, floats and contentWidth left by the last layout and
 * draws borders, backgrounds, the boxes, list markers, a fieldset legend and positioned boxes,
 * while a StructuredDevice instead gets open and close calls from paintContents. List items take a
 * zero-based index at construction, and two nested classes turn such numbers into letter and Roman
 * labels.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.font.FontDescriptor;
import org.wellarel.html.doc.css.CssValue;
import org.wellarel.html.doc.view.BlockBox;
import org.wellarel.html.doc.view.Box;
import org.wellarel.html.doc.view.FloatBox;
import org.wellarel.html.doc.view.FloatManager;
import org.wellarel.html.doc.view.FootnoteBox;
import org.wellarel.html.doc.view.LineBox;
import org.wellarel.html.doc.view.PositionedBox;
import org.wellarel.html.doc.view.RenderState;
import org.wellarel.html.util.Bounds;
import org.wellarel.pd4ml.pdf.CellSpec;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PagedGraphics;
import org.wellarel.pd4ml.pdf.StructuredDevice;

/**
 * Extends ContainerNode with block formatting: layout fills boxes and floats and sets width and
 * height, and the paint methods read them back. The boxes are rebuilt only when the block has
 * children; a childless block keeps whatever list it had.
 */
public class BlockElement extends ContainerNode {
    /**
     * Flow results of the last layout in paint order: LineBox, BlockBox, FootnoteBox and
     * PositionedBox entries, with some entries inserted by their position rather than appended.
     * Stays null until a block with children is laid out.
     */
    protected List boxes;
    /**
     * Widest flow box found by the last layout, or the fixed width from the width style; paint
     * passes it to both background renderers, and fitBoxesToWidth stretches every LineBox to it.
     */
    protected int contentWidth = 0;
    /**
     * Vertical shift added to the painting origin of the boxes and to the overflow clip; the
     * second background call subtracts it again, so backgrounds are drawn at the unshifted origin.
     */
    protected int scrollOffset = 0;
    /**
     * Height of the content area recorded by layout; for rotated content it holds the height
     * measured before width and height are swapped.
     */
    private int contentHeight;
    /**
     * Zero-based position of this item in its list, so the first item has index 0 and is labelled
     * 1; only LI elements set it, other tags keep 0.
     */
    private short listIndex;
    /**
     * Floats of this block, created fresh for each layout with children and set back to null at
     * the end of layout when it holds nothing, so later null checks mean no floats.
     */
    protected FloatManager floats;
    /**
     * Progress of the background rendering, returned by renderBackground and handed back into its
     * next call.
     */
    protected RenderState renderState;
    /**
     * Set once renderBackground returns no state; nothing in this class clears it, and it is
     * passed to every later renderBackground call.
     */
    protected boolean renderIncomplete = false;

    /**
     * For list items the index is taken from the "value" attribute, the
     * parent's "start" attribute or the preceding item.
     */
    public BlockElement(Node parent, 
                        HashMap props, TagType tagtype, 
                        Document document, NodeBuilder initiator) {
        // The index is fixed here, from the LI siblings the parent holds at construction time;
        // nothing in this class recomputes it later.
        super(parent, props, tagtype, document, initiator);
        if (tagtype == LI) {
            int value = getIntStyle("value", -1, false);
            if (value <= 0) {
                // Scan the parent's children up to this element: first ends as the first LI child,
                // last as the nearest LI before this one. first is taken before the break, so it
                // can be this element itself, while last is only set for items strictly before it.
                int cc = parent.getChildCount();
                BlockElement first = null,
                             last = null;
                for (int i = 0; i < cc; i++) {
                    if ((first == null) &&
                        (parent.getChild(i).getTagType() == LI)) {
                        first = (BlockElement)parent.getChild(i);
                    }
                    if (parent.getChild(i) == this) {
                        break;
                    }
                    if (parent.getChild(i).getTagType() == LI) {
                        last = (BlockElement)parent.getChild(i);
                    }
                }
                // Only the first item reads the parent's start attribute: with start="5" the index
                // becomes 4 and the marker reads 5. A start of zero or less falls through to the
                // sibling rule below.
                if (first == this) {
                    short start = (short)parent.getIntStyle("start", -1, false);
                    if (start > 0) {
                        listIndex = (short)(start - 1);
                        return;
                    }
                }
                // No earlier LI gives index 0. Otherwise numbering continues one past the previous
                // item, so after an item with value="7" (index 6) the next item gets index 7 and
                // is labelled 8.
                if (last == null) {
                    listIndex = 0;
                } else {
                    listIndex = (short)(last.getListIndex() + 1);
                }
            } else {
                // With value="1" the index becomes 0; value="0" is treated as absent, because the
                // test above sends a value of 0 or less to the sibling scan.
                listIndex = (short)(value - 1);
            }
        }
    }

    /**
     * Read by the following LI siblings in the constructor to continue the numbering.
     */
    protected short getListIndex() {
        return listIndex;
    }

    /**
     * Paints the block onto a structured output device.
     */
    protected void paintContents(int ax, int ay,
                                 Rectangle clip, Graphics g) {
        // Instead of drawing, the block emits nested open and close calls, and what is opened
        // before the children is closed after them. A blank block emits nothing at all, not even
        // for its children.
        if (isBlank()) {
            return;
        }
        StructuredDevice pg = (StructuredDevice)g;
        // BODY passes its four margins to the device as page margins; -1 is the default when a
        // margin style is absent.
        if (getTagType() == BODY) {
            pg.setPageMargins(
                getIntStyle("margin-left", -1, false),
                getIntStyle("margin-top", -1, false),
                getIntStyle("margin-right", -1, false),
                getIntStyle("margin-bottom", -1, false)
            );
        }
        
        // The font is loaded lazily so that setFont below and the children have one.
        if (font == null) {
            loadFont((String) null);
        }

        // List containers and list items leave the device font unchanged.
        if (getTagType() != LI && getTagType() != DD &&
            getTagType() != DT && getTagType() != OL &&
            getTagType() != UL && getTagType() != DIR &&
            getTagType() != MENU) {
            pg.setFont(font);
        }

        boolean blockOpened = false;
        boolean listItemOpened = false;
        boolean cell = false;
        boolean tableCell = false;
        // HTML and BODY open no paragraph, block or cell of their own; only the alignment and list
        // calls below reach them.
        if ((getTagType() != HTML) &&
            (getTagType() != BODY)) {
            // A table cell begins one paragraph and sets cell, which makes the closing code call
            // closeCells after the children.
            if ( this instanceof TableCell ) {
                pg.beginParagraph( false, getLineHeight() );
                cell = true;
            } else {
                boolean nested = false;
                if ((getTagType() != OL) &&
                    (getTagType() != UL) &&
                    (getTagType() != DIR) &&
                    (getTagType() != MENU)) {
                    // Plain blocks only: list items, DD, DT, direct children of OL or UL, and
                    // blocks owned by an enclosing TableCell open nothing here.
                    if ((getTagType() != LI) &&
                        (getTagType() != DD) &&
                        (getTagType() != DT) &&
                        (getParent().getTagType() != OL) &&
                        (getParent().getTagType() != UL) &&
                        (!(getParent() instanceof TableCell) ||
                         !((ContainerNode)getParent()).ownsChild(this))) {
                        String blockAlign = null;
                        // Any positive border width or padding on any side sends the block down
                        // the framed path below; -1 is the default for an absent style, so a block
                        // without these styles opens a plain block with its margins, line height
                        // and background.
                        if ((getIntStyle("border-left-width", -1, false) <= 0) &&
                            (getIntStyle("border-top-width", -1, false) <= 0) &&
                            (getIntStyle("border-right-width", -1, false) <= 0) &&
                            (getIntStyle("border-bottom-width", -1, false) <= 0) &&
                            (getIntStyle("padding-left", -1, false) <= 0) &&
                            (getIntStyle("padding-top", -1, false) <= 0) &&
                            (getIntStyle("padding-right", -1, false) <= 0) &&
                            (getIntStyle("padding-bottom", -1, false) <= 0)) {
                            // no borders and no paddings: a plain block
                            pg.setAlignment(blockAlign);
                            pg.openBlock(nested,
                                getIntStyle("margin-left", -1, false),
                                getIntStyle("margin-top", -1, false),
                                getIntStyle("margin-right", -1, false),
                                getIntStyle("margin-bottom", -1, false),
                                getLineHeight(),
                                getColorStyle("background-color", (Color) null, false));
                            blockOpened = true;
                        } else {
                            // A framed block whose parent is an LI is indented by the padding-left
                            // and margin-left of the parent and every ContainerNode above it.
                            // Example: an LI with padding 20 inside a UL with margin 40 inside a
                            // BODY with margin 8 gives 68.
                            int indent = 0;
                            if (getParent().getTagType() == HtmlTags.LI) {
                                for (Node par = getParent(); par instanceof ContainerNode; par = par.getParent()) {
                                    indent += par.getIntStyle("padding-left", 0, false) +
                                              par.getIntStyle("margin-left", 0, false);
                                }
                            }
                            int marginTop = getIntStyle("margin-top", -1, false);
                            int marginBottom = getIntStyle("margin-bottom", -1, false);
                            pg.openBackground(
                                getColorStyle("background-color", (Color) null, true),
                                true,
                                getBoxWidth(),
                                getIntStyle("margin-left", -1, false) + indent,
                                marginTop,
                                getIntStyle("margin-right", -1, false),
                                marginBottom);

                            // The framed block is emitted as a one-cell table: a background
                            // region, a single CellSpec carrying width, height, borders, padding,
                            // colors and alignment, and a paragraph begun inside that cell.
                            boolean fixedHeight = getIntStyle("height", -1, false) > 0;
                            Color line = getColorStyle("bordercolor", new Color(0xece9d8), false);
                            CellSpec[] specs = new CellSpec[1];

                            // page-break-inside: avoid is passed to openCells in both the fourth
                            // and fifth arguments.
                            boolean avoidBreak =
                                "avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false));

                            // Cell width drops both margins from the box width and adds the right
                            // border back: a 300 wide box with margins of 10 and a right border of
                            // 2 gives 300 - 10 - 10 + 2 = 282.
                            int width = getBoxWidth() - getMarginRight() - getMarginLeft() + getBorderRight();

                            specs[0] = new CellSpec();
                            specs[0].kind = blockAlign;
                            specs[0].width = width;
                            // Without a positive height style the cell height is Short.MAX_VALUE;
                            // with one, the block's box height is used.
                            if (!fixedHeight && getIntStyle("height", -1, false) <= 0) {
                                specs[0].height = Short.MAX_VALUE;
                            } else {
                                specs[0].height = getBoxHeight();
                            }
                            specs[0].borders.left = getBorderLeft();
                            specs[0].borders.right = getBorderRight();
                            specs[0].borders.top = getBorderTop();
                            specs[0].borders.bottom = getBorderBottom();
                            specs[0].padding.left = getPaddingLeft();
                            specs[0].padding.right = getPaddingRight();
                            specs[0].padding.top = getPaddingTop();
                            specs[0].padding.bottom = getPaddingBottom();
                            specs[0].borderColors = new CellSpec.BorderColors();
                            // Each side color falls back to the bordercolor style, which itself
                            // has a fixed default color; a null result leaves that side of the new
                            // BorderColors unset.
                            Color lineTop = getColorStyle("border-top-color", line, false);
                            if (lineTop != null) {
                                specs[0].borderColors.top = lineTop;
                            }
                            Color lineLeft = getColorStyle("border-left-color", line, false);
                            if (lineLeft != null) {
                                specs[0].borderColors.left = lineLeft;
                            }
                            Color lineBottom = getColorStyle("border-bottom-color", line, false);
                            if (lineBottom != null) {
                                specs[0].borderColors.bottom = lineBottom;
                            }
                            Color lineRight = getColorStyle("border-right-color", line, false);
                            if (lineRight != null) {
                                specs[0].borderColors.right = lineRight;
                            }

                            specs[0].textAlign = getStyle("text-align", (String) null, false);
                            specs[0].verticalAlign = getStyle("vertical-align", (String) null, false);
                            specs[0].background = getColorStyle("background-color", (Color) null, false);
                            // The device background is set before the cells are opened.
                            pg.setBackground(specs[0].background);
                            pg.openCells(specs, getColorStyle("background-color", (Color) null, false),
                                    avoidBreak, avoidBreak, false);
                            pg.beginParagraph( false, getLineHeight() );
                            tableCell = true;
                        }
                    }
                } else {
                    // a nested list directly following another list gets no new paragraph
                    boolean hasPrecedingList = false;
                    // Only inside LI, DD or DT: look back past Break siblings; the list counts as
                    // preceded when the nearest non-Break sibling is itself OL, UL, DIR or MENU.
                    if ((getParent().getTagType() == LI) ||
                        (getParent().getTagType() == DD) ||
                        (getParent().getTagType() == DT)) {
                        int gpos = getParent().indexOf(this) - 1;
                        while (gpos >= 0) {
                            Node gchild = getParent().getChild(gpos);
                            if (gchild instanceof Break) {
                                gpos--;
                                continue;
                            }
                            if ( (gchild.getTagType() != OL) &&
                                 (gchild.getTagType() != UL) &&
                                 (gchild.getTagType() != DIR) &&
                                 (gchild.getTagType() != MENU) ) {
                                break;
                            }
                            hasPrecedingList = true;
                            break;
                        }
                    }
                    // A list directly inside OL or UL opens no paragraph either; otherwise
                    // newParagraph is told whether the parent is an LI, DIR or MENU.
                    if (!hasPrecedingList &&
                        (getParent().getTagType() != OL) &&
                        (getParent().getTagType() != UL)) {
                        boolean nestedInList = false;
                        if ((getParent().getTagType() == LI) ||
                            (getParent().getTagType() == OL) ||
                            (getParent().getTagType() == UL) ||
                            (getParent().getTagType() == DIR) ||
                            (getParent().getTagType() == MENU)) {
                            nestedInList = true;
                        }
                        if (!hasPrecedingList) {
                            pg.newParagraph(nestedInList);
                        }
                    }
                }
            }
        }

        // Alignment defaults by direction, left or right for right-to-left text; it is set for
        // every block, HTML and BODY included, and reused when list items are ended.
        String align = getStyle("text-align", isRtl() ? "right" : "left", true);
        pg.setAlignment(align);
        pg.setVerticalAlignment(getStyle("vertical-align", (String) null, true));
        if (getTagType() == OL) {
            String style_type = getStyle("list-style-type", (String) null, false);
            if (style_type == null) {
                style_type = "default";
            }
            int list_style = -1;
            if (style_type.equals("a") || style_type.equals("lower-alpha")) {
                list_style = 1;
            } else if (style_type.equals("A") || style_type.equals("upper-alpha")) {
                list_style = 2;
            } else if (style_type.equals("i") || style_type.equals("lower-roman")) {
                list_style = 3;
            } else if (style_type.equals("I") || style_type.equals("upper-roman")) {
                list_style = 4;
            } else if (style_type.equalsIgnoreCase("none")) {
                list_style = 0;
            }

            pg.startList(true, list_style, hashCode());
            
        } else if (getTagType() == UL) {
            // Unordered lists use codes 5 to 8 for disc, circle, square and dash, 0 for none and
            // -1 otherwise; these names match without regard to case.
            String style_type = getStyle("list-style-type", (String) null, false);

            if (style_type == null && getParent() != null) {
                style_type = "default";
            }
            int list_style = -1;
            if (style_type != null) {
                if (style_type.equalsIgnoreCase("disc")) {
                    list_style = 5;
                } else if (style_type.equalsIgnoreCase("circle")) {
                    list_style = 6;
                } else if (style_type.equalsIgnoreCase("square")) {
                    list_style = 7;
                } else if (style_type.equalsIgnoreCase("dash")) {
                    list_style = 8;
                } else if (style_type.equalsIgnoreCase("none")) {
                    list_style = 0;
                }
            }

            pg.startList(false, list_style, hashCode());
        }

        // idx starts at 0, so the idx++ == 0 tests below pass; an LI under an OL gets an ordered
        // item, while LI, DD and DT whose parent is not an OL get an unordered one.
        int idx = 0;
        if (getParent() != null && getParent().getTagType() == OL) {
            if (getTagType() == LI && idx++ == 0) {
                // level counts the OL and UL ancestors above this item, starting at -1: OL > LI
                // gives 0, OL > LI > OL > LI gives 1. The walk stops at the first ancestor that is
                // not LI, OL or UL.
                int level = -1;
                // The item's own list-style-type wins; otherwise the parent's, and 1 when neither
                // is set, which matches no branch below and keeps the decimal marker.
                String style_type = getStyle("list-style-type", (String) null, false);
                if (style_type == null) {
                    style_type = getParent().getStyle("list-style-type", "1", false);
                }
                for (Node par = getParent(); par != null; par = par.getParent()) {
                    TagType t = par.getTagType();
                    if (t != LI && t != OL && t != UL) {
                        break;
                    }
                    if (t == UL || t == OL) {
                        level++;
                    }
                }
                // Decimal markers use listIndex + 1, so index 2 gives 3. The alpha forms use
                // character 97 + listIndex, so index 2 gives c., the Roman forms go through
                // RomanNumeral with listIndex + 1, so index 3 gives iv. or IV., and none gives an
                // empty marker.
                String symbol = "" + (listIndex + 1) + ".";

                if (style_type.equals("a") ||
                    style_type.equals("lower-alpha")) {
                    symbol = "" + (char) (97 + listIndex) + ".";
                } else if (style_type.equals("A") ||
                           style_type.equals("upper-alpha")) {
                    symbol = "" + (char) (65 + listIndex) + ".";
                } else if (style_type.equals("i") ||
                           style_type.equals("lower-roman")) {
                    RomanNumeral r =
                        new RomanNumeral(listIndex + 1);
                    symbol = r.toString().toLowerCase() + ".";
                } else if (style_type.equals("I") ||
                           style_type.equals("upper-roman")) {
                    RomanNumeral r =
                        new RomanNumeral(listIndex + 1);
                    symbol = r.toString() + ".";
                } else if (style_type.equalsIgnoreCase("none")) {
                    symbol = "";
                }
                pg.startListItem(level, true, symbol, getParent().hashCode());
                listItemOpened = true;
            }
        } else if ((getTagType() == LI ||
                    getTagType() == DD ||
                    getTagType() == DT) && idx++ == 0) {
            // Unordered items count OL, UL, DIR and MENU ancestors while walking through list
            // tags; a DD or DT inside a DL stops at its parent and keeps level -1.
            int level = -1;
            for (Node par = getParent(); par != null; par = par.getParent()) {
                TagType t = par.getTagType();
                if (t != LI && t != OL && t != UL && t != DIR && t != MENU) {
                    break;
                }
                if (t == UL || t == OL || t == DIR || t == MENU || t == DT) {
                    level++;
                }
            }
            pg.startListItem(level, false, null, getParent().hashCode());
            listItemOpened = true;
        }

        // a list item containing a table or a framed block is closed before its children
        if (getTagType() == HtmlTags.LI || getTagType() == HtmlTags.DD || getTagType() == HtmlTags.DT) {
            // Each child that is a Table, or a BlockElement with any positive border or padding,
            // ends the list item before the children are painted; listItemOpened turns false so
            // the item is not ended again after them.
            for (int l = 0; l < getChildCount(); l++) {
                Node child = getChild(l);
                if (child instanceof Table ||
                    child instanceof BlockElement &&
                    (child.getIntStyle("border-left-width", -1, false) > 0 ||
                     child.getIntStyle("border-top-width", -1, false) > 0 ||
                     child.getIntStyle("border-right-width", -1, false) > 0 ||
                     child.getIntStyle("border-bottom-width", -1, false) > 0 ||
                     child.getIntStyle("padding-left", -1, false) > 0 ||
                     child.getIntStyle("padding-top", -1, false) > 0 ||
                     child.getIntStyle("padding-right", -1, false) > 0 ||
                     child.getIntStyle("padding-bottom", -1, false) > 0)) {
                    pg.endListItem(align, false);
                    listItemOpened = false;
                }
            }
        }

        // Children paint themselves in order; only Break children get special handling here.
        for (int l = 0; l < getChildCount(); l++) {
            Node child = getChild(l);
            if (child instanceof Break) {
                // A BR whose next non-blank sibling is a ContainerNode is dropped; any other BR
                // becomes a device lineBreak. Either way the BR itself is not painted.
                if ( child.getTagType() == BR ) {
                    Node next_child = nextNonBlankSibling(l);
                    if (next_child != null && 
                        (next_child instanceof ContainerNode)) {
                        continue;
                    }
                    pg.lineBreak();
                    continue;
                }
                // Other Break children are skipped when they are also whitespace-only text inside
                // an OL or UL, or a single space as the last child; the rest are painted.
                if (( getTagType() == OL ||
                      getTagType() == UL ) &&
                    child instanceof TextNode &&
                    "".equals(((TextNode)child).getContent().trim()) ||
                    ( l == getChildCount() - 1 &&
                      child instanceof TextNode &&
                      " ".equals(((TextNode)child).getContent()))) {
                    continue;
                }
            }
            child.paint(ax, ay, clip, g);
        }

        // Closing is skipped again for HTML and BODY; it runs list item, then the one-cell frame,
        // then the plain block, then the table cell.
        if ((getTagType() != HTML) &&
            (getTagType() != BODY)) {
            if (listItemOpened) {
                // endsWithList tells the device whether the last non-Break child is OL, UL, DIR or
                // MENU; an item whose children are all Breaks, or that has none, reports false.
                boolean endsWithList = false;
                int k = getChildCount() - 1;
                while (k >= 0) {
                    Node child = getChild(k);
                    if (child instanceof Break) {
                        k--;
                        continue;
                    }
                    if (child.getTagType() == OL || child.getTagType() == UL ||
                        child.getTagType() == DIR || child.getTagType() == MENU) {
                        endsWithList = true;
                    }
                    break;
                }
                pg.endListItem(align, endsWithList);
            }
            // The frame closes its cells, then its background, then the paragraph begun inside the
            // cell.
            if (tableCell) {
                pg.closeCells(false);
                pg.closeBackground();
                pg.endParagraph();
            }
            // A plain block closes with closeCellBlock only when it is the last child of a
            // TableCell parent and cell is set; otherwise closeBlock is used.
            if (blockOpened) {
                if (getParent() instanceof TableCell &&
                    ((ContainerNode)getParent()).isLastChild(this) && cell) {
                    pg.closeCellBlock();
                } else {
                    pg.closeBlock();
                }
            }
            if (cell) {
                pg.closeCells(false);
            }
        }
    } 

    /**
     * Returns the first child after index l that is not whitespace-only text, or null when only
     * blank text follows; non-text children, another BR included, count as non-blank.
     */
    private Node nextNonBlankSibling(int l) {
        for (int i = l + 1; i < getChildCount(); i++) {
            Node next_child = getChild(i);
            if (!(next_child instanceof TextNode) ||
                !"".equals(((TextNode) next_child).getContent().trim())) {
                return next_child;
            }
        }
        return null;
    }

    public int getFirstLineTop() {
        // Returns the baseline of the first box; LI elements and blocks without boxes report 0.
        if (boxes != null && !boxes.isEmpty() &&
            getTagType() != LI) {
            Box firstBox = (Box) boxes.get(0);
            return firstBox.getBaseline();
        }
        return 0;
    }

    public int getLastLineBottom() {
        if (boxes != null && !boxes.isEmpty() &&
            getTagType() != LI) {
            Box lastBox = (Box) boxes.get(boxes.size() - 1);
            return getHeight() - (lastBox.getHeight() - lastBox.getBaseline());
        }
        return 0;
    }

    /**
     * Paints the block, its line boxes, list markers and positioned boxes.
     *
     * @param ax   absolute x position for the parent
     * @param ay   absolute y position for the parent
     * @param clip clip rectangle
     * @param g    Graphics
     */
    public void paint(int ax, int ay, Rectangle clip, Graphics g) {
        // Painting runs in a fixed order: borders, first background, flow boxes with list markers,
        // the fieldset legend, the second background pass and positioned boxes. A hidden element
        // paints nothing, not even its children.
        if (isHidden()) {
            return;
        }

        // x and y add the relative offsets; px and py add the offsets to the content origin on top
        // of that. Borders are painted for every device before the structured path returns.
        int x = ax + getRelativeLeft();
        int y = ay + getRelativeTop();
        paintBorders(y, clip, g, 0);
        int px = x + getOffsetLeft();
        int py = y + getOffsetTop();
        // Structured devices take the paintContents route and skip everything below, including
        // backgrounds, markers and positioned boxes.
        if (g instanceof StructuredDevice) {
            paintContents(px, py, clip, g);
            return;
        }
        Shape paintClip = g.getClip();
        boolean hadClip = false;
        // When getFloat() returns 1 the origin is converted to page coordinates, and a clip style
        // is applied to a rectangle anchored at the outer margin edge, found by subtracting
        // padding, border and margin from the content origin.
        if (getFloat() == 1) {
            px = toPageX(px);
            py = toPageY(py);
            String clip_desc = getStyle("clip", (String) null, false);
            if (clip_desc != null) {
                Rectangle clipRect =
                    getClipRect(
                        px -
                        getPaddingLeft() -
                        getBorderLeft() -
                        getMarginLeft(),
                        py -
                        getPaddingTop() -
                        getBorderTop() -
                        getMarginTop(), clip_desc);
                if (clipRect != null) {
                    g.setClip( clipRect );
                    hadClip = true;
                }
            }
        }

        // a block that must not be split is moved to the next page if it does not fit
        if (g instanceof PagedGraphics 
                && !getDocument().isHeaderfooterGeneration()
                && getTagType() != TD
                && getTagType() != TH
                && getHeight() > 0
                && "avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false))
                && !((PagedGraphics)g).fitsTheCurrentPage(py - getMarginTop() - getPaddingTop(), getBoxHeight())) {
            // The page-break check skips header and footer generation, table cells and zero-height
            // blocks, and tests the page at py less margin-top and padding-top. The break is given
            // up when this block or any ancestor has getFloat() == 1, unless the legacy absolute
            // address space is used; otherwise pageBreak is called at that top and this block
            // paints nothing in this pass.
            boolean doAvoid = getFloat() == 1;
            ContainerNode p = (BlockElement)getParent();
            if (!doAvoid && p != null) {
                do {
                    if (p.getFloat() == 1) {
                        doAvoid = true;
                    }
                } while (!doAvoid && (p = (ContainerNode)p.getParent()) != null);
            }
            if (!doAvoid || getDocument().isLegacyAbsoluteAddressSpace()) {
                ((PagedGraphics)g).pageBreak(py - getMarginTop() - getPaddingTop());
                return;
            }
        }

        // Headings H1 to H6 become levels 1 to 6 when PDF output asks for bookmarks from headings
        // or has a table of contents.
        if (getDocument().isPdfGeneration() 
                && (getDocument().isGenerateBookmarksFromHeadings() ||
                    getDocument().getTocTable() != null)) {
            int headingLevel = -1;
            if (getTagType() == H1) headingLevel = 1; else 
                if (getTagType() == H2) headingLevel = 2; else 
                    if (getTagType() == H3) headingLevel = 3; else 
                        if (getTagType() == H4) headingLevel = 4; else 
                            if (getTagType() == BlockElement.H5) headingLevel = 5; else 
                                if (getTagType() == H6) headingLevel = 6;
            if (headingLevel > 0) {
                // A bookmark uses the trimmed collected text of the heading, unless
                // pd4ml-bookmark-visibility is hidden.
                if (getDocument().isGenerateBookmarksFromHeadings() && 
                        !"hidden".equalsIgnoreCase(getStyle("pd4ml-bookmark-visibility", "show", false))) {
                    String text = getText();
                    ((PD4Device)g).addBookmark( py, headingLevel, text.trim(), hashCode());
                }
                String destName = getDestinationName();
                if (null != getDocument().getTocTable() && destName != null) {
                    ((PD4Device)g).addDestination(py, destName);
                }
                // A TOC entry is only updated when the heading fits the current page at py; it
                // reads the current page number plus the document's correction, so page 3 with a
                // correction of -1 writes 2.
                if (getDocument().isTocDefined() && destName != null && 
                        ((PD4Device)g).fitsTheCurrentPage(py, getHeight())) {
                    TextNode tocEntry = getDocument().getTocPageEntry(destName);
                    if (tocEntry != null) {
                        int currentPageNumber = ((PD4Device)g).getCurrentPageNumber();
                        tocEntry.setText("" + (currentPageNumber + getDocument().getTocPageNumberCorrection()));
                    }
                }
            }
        }
        if (getTagType() == PD4ML_BOOKMARK && getDocument().isPdfGeneration()) {
            // Explicit bookmark elements nest by counting PD4ML_BOOKMARK ancestors: a top-level
            // one gets level 1, one inside another gets 2. A leading # is stripped from href, so
            // #intro becomes intro.
            int level = 1;
            Node n = this;
            while ((n = n.getParent()) != null) {
                if (n.getTagType() == PD4ML_BOOKMARK) {
                    level++;
                }
            }
            String title = getStyle("name", "", false);
            String destNameBm = getStyle("href", "", false).trim();
            if (destNameBm.startsWith("#")) destNameBm = destNameBm.substring(1);
            ((PD4Device)g).addBookmark( destNameBm, level, title.trim());
        }
        // With ids used as destinations and hyperlinks enabled, a block with an id registers a
        // destination at its content top.
        if (getDocument().isPdfGeneration() && getDocument().useIdsAsDestinations() && !getDocument().isDisableHyperlinks()) {
            String id = getId();
            if (id != null) {
                ((PD4Device)g).addDestination(py, id);
            }
        }

        // renderBackground runs before the content with the unshifted origin; a null result marks
        // rendering as incomplete.
        renderState = renderBackground(px, py, g, contentWidth, renderState, renderIncomplete);
        if (renderState == null) {
            renderIncomplete = true;
        }
        
        boolean hadShapeClip = false;

        // overflow: hidden clips to the padding box for ordinary blocks, shifted by scrollOffset;
        // in PDF output that clip is only set when fitsTheCurrentPage2 accepts it. A clip set here
        // makes hadShapeClip true, which moves the second background pass after the positioned
        // boxes.
        if ("hidden".equalsIgnoreCase(getStyle("overflow", "visible", false))) {
            // Replaced elements clip from the border edge to the box size without margins.
            if (this instanceof ReplacedElement) {
                g.setClip(px - getPaddingLeft() - getBorderLeft(),
                        py - getPaddingTop() - getBorderTop() + scrollOffset,
                        getBoxWidth() - getMarginLeft() - getMarginRight(),
                        getBoxHeight() - getMarginTop() - getMarginBottom());
                hadShapeClip = true;
            } else if (!getDocument().isPdfGeneration()
                    || ((PD4Device)g).fitsTheCurrentPage2(py - getPaddingTop() + scrollOffset, getBoxHeight())) {
                g.setClip(px - getPaddingLeft(),
                        py - getPaddingTop() + scrollOffset,
                        getBoxWidth(),
                        getBoxHeight());
                hadShapeClip = true;
            }
        }
        AffineTransform at = null;

        // rotated content, unless the parent is already rotated
        if (hasTransform() && !((Floatable)getParent()).hasTransform()) {
            // Transform values 0.5 and -0.5 rotate by -PI/2 with the content origin mapped to (px,
            // py + height); any other value rotates by PI/2 with the origin mapped to (px + width,
            // py). The old Java2D transform is kept in at for restoring after the boxes, and PDF
            // output changes the device matrix instead.
            double tr = getDoubleStyle("transform", 0.0);
            if (!getDocument().isPdfGeneration()) {
                if (!PD4Device.isVersionOlder14()) {
                    Graphics2D g2 = (Graphics2D)g;
                    at = g2.getTransform();
                    AffineTransform ca = new AffineTransform();
                    if (tr != 0.5 && tr != -0.5) {
                        ca.setToTranslation(px + getWidth(), py);
                        ca.rotate( Math.PI / 2 );
                        ca.translate(-px, -py);    
                    } else {
                        ca.setToTranslation(px, py + getHeight());
                        ca.rotate( -Math.PI / 2 );
                        ca.translate(-px, -py);    
                    }
                    g2.setTransform(ca);
                }
            } else {
                ((PD4Device)g).updateCTM(
                    0.0, 1.0, -1.0, 0.0,
                    px, py,
                    getWidth()
                        );
            }
        }

        // From here py includes scrollOffset, so boxes, markers, the legend and positioned boxes
        // move with it; the second background pass subtracts it again.
        py += scrollOffset;

        // Direct children of OL or UL reload their font and set it on the device, so the markers
        // drawn below use it; outside PDF the AWT font is derived with matching bold and italic
        // bits.
        if ( getParent() != null &&
            ((getParent().getTagType() == OL) ||
             (getParent().getTagType() == UL))) {
            loadFont((String) null);
            
            if (getDocument().isPdfGeneration()) {
                ((PD4Device)g).setFont(this.font);
            } else {
                Font awtFont = this.font.getFont();
                int stl = 0;
                if (this.font.isBold()) {
                    stl |= Font.BOLD;
                }
                if (this.font.isItalic()) {
                    stl |= Font.ITALIC;
                }
                g.setFont( awtFont.deriveFont( stl ) );
            }
        }
        
        if (boxes != null) {
            // box types 1 and 2 are positioned boxes, they are painted after the flow
            if (floats != null) {
                // When floats exist, flow boxes first go through the two-argument paint and then
                // the floats are painted, before the main pass below calls the three-argument
                // paint on the same boxes.
                for (Iterator i = boxes.iterator(); i.hasNext(); ) {
                    Box box = (Box) i.next();
                    if ( box.getType() == 1 ) continue;
                    if ( box.getType() == 2 ) continue;
                    // Clip culling, except for boxes of type 3: a box whose top lies more than 2
                    // above the clip is skipped, and the first box whose bottom lies more than 2
                    // below it ends the loop, so later boxes are not painted in this pass.
                    if (box.getType() != 3) {
                        if (box.getTop(py) + 2 < clip.getY()) {
                            continue;
                        }
                        if (box.getBottom(py) - 2 >
                            clip.getY() + clip.getHeight()) {
                            break;
                        }
                    }
                    // With no Graphics the box is printed to standard output instead of painted.
                    if (g == null) {
                        System.out.println(box.toString());
                        continue;
                    }
                    box.paint(py, clip, g);
                }
                floats.paint(px, py, clip, g);
            }
            
            int o = 0;
            for (Iterator i = boxes.iterator(); i.hasNext(); ) {
                Box box = (Box) i.next();
                if ( box.getType() == 1 ) continue;
                if ( box.getType() == 2 ) continue;
                // In PDF output, outside footnote generation, each FootnoteBox reached here is
                // registered with the document under the current page number minus one; this
                // happens before clip culling, so a culled footnote is still registered.
                if (box instanceof FootnoteBox && getDocument().isPdfGeneration()
                        && !getDocument().isFootnoteGeneration()) {
                    ((FootnoteBox)box).setPageNumber(((PD4Device)g).getCurrentPageNumber() - 1);
                    getDocument().addFootnote((FootnoteBox)box);
                }

                if (box.getType() != 3) {
                    if (box.getTop(py) + 2 < clip.getY()) {
                        continue;
                    }
                    if (box.getBottom(py) - 2 >
                        clip.getY() + clip.getHeight()) {
                        break;
                    }
                }
                if (g == null) {
                    System.out.println(box.toString());
                    continue;
                }
                box.paint(px, py, clip, g);
           
                // Markers are drawn once per element: o counts the boxes that pass culling, and
                // only the first one gets a marker. A block with display: list-item gets a bullet
                // even when it is not an LI.
                boolean li = "list-item".equals(getStyle("display", (String) null, false));
                // Right-to-left markers sit at the right edge: the marker ends 10 before px +
                // width + the parent's margin-right.
                if (isRtl()) {
                    // list markers on the right side
                    if ( getParent() != null && getParent().getTagType() == OL) {
                        if ((getTagType() == LI) && o++ == 0) {
                            g.setColor(getColorStyle("color", Color.black, true));
                            // A negative box baseline falls back to the one computed from font,
                            // size and line height; one is added in every case before drawing.
                            int baseline = box.getBaseline();
                            if (baseline < 0) {
                                float fontSize = getFontSize();
                                int lineHeight = getLineHeight();
                                baseline = TextNode.computeBaseline(this.font, fontSize,
                                    lineHeight);
                            }
                            baseline += 1;

                            String style_type = getStyle("list-style-type", (String) null, false);
                            if (style_type == null) {
                                style_type = getParent().getStyle("list-style-type", "1", false);
                            }
                            // The right-to-left marker puts the dot first: index 2 gives .3; alpha
                            // forms use AlphaNumeral on the zero-based index, so index 2 gives .c,
                            // and Roman forms use listIndex + 1. none suppresses the marker, and
                            // the continue skips the bullet code either way.
                            String symbol = "." + (listIndex + 1);

                            boolean prevent_paint = false;
                            if (style_type.equals("a") ||
                                style_type.equals("lower-alpha")) {
                                AlphaNumeral an = new AlphaNumeral(listIndex, true);
                                symbol = "." + an.toString();
                            } else if (style_type.equals("A") ||
                                       style_type.equals("upper-alpha")) {
                                AlphaNumeral an = new AlphaNumeral(listIndex, false);
                                symbol = "." + an.toString();
                            } else if (style_type.equals("i") ||
                                       style_type.equals("lower-roman")) {
                                RomanNumeral r =
                                    new RomanNumeral(listIndex + 1);
                                symbol = "." + r.toString().toLowerCase();
                            } else if (style_type.equals("I") ||
                                       style_type.equals("upper-roman")) {
                                RomanNumeral r =
                                    new RomanNumeral(listIndex + 1);
                                symbol = "." + r.toString();
                            } else if (style_type.equalsIgnoreCase("none")) {
                                prevent_paint = true;
                            }
                            if (!prevent_paint) {
                                int stringWidth = this.font.stringWidth(symbol);
                                g.drawString(symbol,
                                        px + getWidth() + ((BlockElement)getParent()).getMarginRight()
                                        - stringWidth - 10,
                                        py + baseline);
                            }
                        }
                        continue;
                    }
                    // Elements that are neither LI nor list-item, and every box after the first,
                    // get no bullet.
                    if (getTagType() != LI && !li || o++ != 0) {
                        continue;
                    }
                    g.setColor(getColorStyle("color", Color.black, true));
                    int baseline = box.getBaseline();
                    if (baseline < 0) {
                        float fontSize = getFontSize();
                        int lineHeight = getLineHeight();
                        baseline = TextNode.computeBaseline(this.font, fontSize,
                            lineHeight);
                    }
                    baseline += 1;

                    // With no style on the item or its parent, v counts the UL and OL ancestors
                    // from -1: a top-level list gives 0 (filled oval), a nested one 1 (outlined
                    // oval), deeper ones a square. A display: list-item block without a style
                    // defaults to disc.
                    int v = -1;
                    String style_type = getStyle("list-style-type", (String) null, false);
                    if (style_type == null && getParent() != null) {
                        style_type = getParent().getStyle("list-style-type", (String) null, false);
                    }
                    if ( li && style_type == null ) style_type = "disc";

                    boolean noBullet = false;
                    if (style_type == null) {
                        for (Node par = getParent(); par != null; par = par.getParent()) {
                            TagType ttt = par.getTagType();
                            if (ttt != LI && ttt != OL && ttt != UL) {
                                break;
                            }
                            if (ttt == UL || ttt == OL) {
                                v++;
                            }
                        }
                    } else if (style_type.equalsIgnoreCase("disc")) {
                        v = 0;
                    } else if (style_type.equalsIgnoreCase("circle")) {
                        v = 1;
                    } else if (style_type.equalsIgnoreCase("square")) {
                        v = 2;
                    } else if (style_type.equalsIgnoreCase("dash")) {
                        v = 50;
                    } else if (style_type.equalsIgnoreCase("none")) {
                        noBullet = true;
                    }
                    // Right-to-left bullets are 4 by 4, end 10 before the right marker edge and
                    // span from 7 to 3 above the baseline; here every v above 1, dash included,
                    // draws the filled square.
                    if (!noBullet) {
                        if (v == 0) {
                            g.fillOval(px + getWidth() + ((BlockElement)getParent()).getMarginRight() - 10 - 4,
                                    py + baseline - 3 - 4,
                                    4, 4);
                            continue;
                        }
                        if (v == 1) {
                            g.drawOval(px + getWidth() + ((BlockElement)getParent()).getMarginRight() - 10 - 4,
                                    py + baseline - 3 - 4,
                                    4, 4);
                            continue;
                        }
                        if (v > 1) {
                            g.fillRect(px + getWidth() + ((BlockElement)getParent()).getMarginRight() - 10 - 4,
                                    py + baseline - 3 - 4,
                                    4, 4);
                        }
                    }
                    continue;
                }
                // Left-to-right ordered markers end 10 before the content origin, shifted by
                // text-indent: with px 100, a marker 12 wide and no indent, drawing starts at 100
                // - 10 - 12 = 78.
                if ( getParent() != null &&
                     getParent().getTagType() == OL ) {
                    if ((getTagType() == LI) && o++ == 0) {
                        g.setColor(getColorStyle("color", Color.black, true));
                        int baseline = box.getBaseline();
                        if (baseline < 0) {
                            float fontSize = getFontSize();
                            int lineHeight = getLineHeight();
                            baseline = TextNode.computeBaseline(this.font, fontSize,
                                lineHeight);
                        }
                        baseline += 1;

                        String style_type = getStyle("list-style-type", (String) null, false);
                        if (style_type == null) {
                            style_type = getParent().getStyle("list-style-type", "1", false);
                        }
                        // Marker text is listIndex + 1 and a dot; alpha forms use AlphaNumeral on
                        // the zero-based index, so index 27 gives ab., and Roman forms use
                        // listIndex + 1.
                        String symbol = "" + (listIndex + 1) + ".";

                        boolean prevent_paint = false;
                        if (style_type.equals("a") ||
                            style_type.equals("lower-alpha")) {
                            AlphaNumeral an = new AlphaNumeral(listIndex, true);
                            symbol = an.toString() + ".";
                        } else if (style_type.equals("A") ||
                                   style_type.equals("upper-alpha")) {
                            AlphaNumeral an = new AlphaNumeral(listIndex, false);
                            symbol = an.toString() + ".";
                        } else if (style_type.equals("i") ||
                                   style_type.equals("lower-roman")) {
                            RomanNumeral r =
                                new RomanNumeral(listIndex + 1);
                            symbol = r.toString().toLowerCase() + ".";
                        } else if (style_type.equals("I") ||
                                   style_type.equals("upper-roman")) {
                            RomanNumeral r =
                                new RomanNumeral(listIndex + 1);
                            symbol = r.toString() + ".";
                        } else if (style_type.equalsIgnoreCase("none")) {
                            prevent_paint = true;
                        }
                        if (!prevent_paint) {
                            g.drawString(symbol,
                                    px - 10 - this.font.stringWidth(symbol)
                                    + getIntStyle("text-indent", 0, false),
                                    py + baseline);
                        }
                    }
                    continue;
                }
                // Elements that are neither LI nor list-item, and every box after the first, get
                // no bullet.
                if (getTagType() != LI && !li || o++ != 0) {
                    continue;
                }
                g.setColor(getColorStyle("color", Color.black, true));
                int baseline = box.getBaseline();
                if (baseline < 0) {
                    float fontSize = getFontSize();
                    int lineHeight = getLineHeight();
                    baseline = TextNode.computeBaseline(this.font, fontSize,
                        lineHeight);
                }
                baseline += 1;

                // The style lookup is the same as on the right-to-left path; the bullet is placed
                // relative to px and shifted by text-indent.
                int v = -1;
                String style_type = getStyle("list-style-type", (String) null, false);
                if (style_type == null && getParent() != null) {
                    style_type = getParent().getStyle("list-style-type", (String) null, false);
                }
                if ( li && style_type == null ) style_type = "disc";

                boolean noBullet = false;
                if (style_type == null) {
                    for (Node par = getParent(); par != null; par = par.getParent()) {
                        TagType ttt = par.getTagType();
                        if (ttt != LI && ttt != OL && ttt != UL) {
                            break;
                        }
                        if (ttt == UL || ttt == OL) {
                            v++;
                        }
                    }
                } else if (style_type.equalsIgnoreCase("disc")) {
                    v = 0;
                } else if (style_type.equalsIgnoreCase("circle")) {
                    v = 1;
                } else if (style_type.equalsIgnoreCase("square")) {
                    v = 2;
                } else if (style_type.equalsIgnoreCase("dash")) {
                    v = 50;
                } else if (style_type.equalsIgnoreCase("none")) {
                    noBullet = true;
                }
                // Left-to-right bullets: disc fills and circle outlines a 4 by 4 oval starting at
                // px - 14 + indent, dash (v 50 and above) is a 7 by 2 bar starting one further
                // left, and v from 2 to 49 is a 4 by 4 square.
                if (!noBullet) {
                    int indent = getIntStyle("text-indent", 0, false);
                    if (v == 0) {
                        g.fillOval(px - 10 - 4 + indent, py + baseline - 3 - 4, 4, 4);
                        continue;
                    }
                    if (v == 1) {
                        g.drawOval(px - 10 - 4 + indent, py + baseline - 3 - 4, 4, 4);
                        continue;
                    }
                    if (v >= 50) {
                        g.fillRect(px - 10 - 5 + indent, py + baseline - 3 - 4, 7, 2);
                        continue;
                    }
                    if (v > 1) {
                        g.fillRect(px - 10 - 4 + indent, py + baseline - 3 - 4, 4, 4);
                    }
                }
            }
        }

        // The rotation applied before the boxes is undone here under the same condition, before
        // the legend, the second background pass and the positioned boxes.
        if (hasTransform() && !((Floatable)getParent()).hasTransform()) {
            if (!getDocument().isPdfGeneration()) {
                if (!PD4Device.isVersionOlder14()) {
                    ((Graphics2D)g).setTransform( (AffineTransform)at);
                }
            } else {
                ((PD4Device)g).restoreContext();
            }
        }

        int labelWidth = 0;
        String label = null;
        BlockElement labelNode = null;
        Color labelColor = null;
        // Half the font size is the gap before the legend text; it is passed with the legend width
        // to renderBackground2, and labelWidth stays 0 outside a FIELDSET.
        float labelMarginWidth = getFontSize() / 2.0F;

        // the fieldset border leaves a gap for the legend text
        if (getTagType() == FIELDSET) {
            // Only the first LEGEND child is used; its color has a fixed default.
            for (int k = 0; k < getChildCount(); k++) {
                Node child = getChild(k);
                if (child.getTagType() == LEGEND) {
                    label = ((BlockElement)child).getText();
                    labelNode = (BlockElement)child;
                    labelColor = child.getColorStyle("color", new Color(0, 70, 213), false);
                    break;
                }
            }
            if (label != null && labelNode != null) {
                if (labelNode.font == null) {
                    labelNode.loadFont((String) null);
                }
                if (getDocument().isPdfGeneration()) {
                    // In PDF output, text that FontDescriptor reports as complex is prepared by
                    // the legend's font before measuring, and the prepared text is also what gets
                    // drawn; the width adds 7 to the measured text.
                    if (FontDescriptor.isComplex(label)) {
                        label = labelNode.font.prepareText(label);
                    }
                }
                labelWidth = (int)labelNode.font.getTextWidth(label) + 7;
            }
        }

        // Table cells never get this second background pass; without a shape clip it runs before
        // the positioned boxes, with one it runs after them.
        if (getTagType() != TD && 
                getTagType() != TH && 
                !hadShapeClip) {
            renderBackground2(px, py - scrollOffset, g, contentWidth, labelWidth, (int)labelMarginWidth);
        }
        if (label != null && labelNode != null) {
            g.setColor( labelColor );
            if (getDocument().isPdfGeneration()) {
                ((PD4Device)g).setFont( labelNode.font );
            } else {
                g.setFont( labelNode.font.getFont() );
            }
            // With font size 12, border 2 and top padding 10 the legend text is drawn at y = py -
            // 2 - 5 + 4, and x starts at px + 6 - the left border + 4.
            g.drawString(label, 
                px + (int)labelMarginWidth - getBorderLeft() + 4,
                py - getBorderTop() - getPaddingTop() / 2
                + (int)(getFontSize() * 0.67 / 2.0));
        }
        
        if (boxes != null) {
            // The boxes skipped by both flow passes are painted last. The caller's clip Rectangle
            // is widened to y 0 and Integer.MAX_VALUE height so none of them is culled, and its
            // fields are put back afterwards because the same object belongs to the caller.
            Iterator i = boxes.iterator();
            int cy = clip.y;
            int ch = clip.height;
            clip.y = 0;
            clip.height = Integer.MAX_VALUE;
            while (i.hasNext()) {
                Box fb = (Box) i.next();
                if ( fb.getType() != 1 && 
                     fb.getType() != 2 ) {
                    continue;
                }
                if (g == null) {
                    System.out.println(fb.toString());
                    continue;
                }
                // Type 1 boxes in PDF output, outside header and footer generation and the legacy
                // mode, are painted with the device switched to absolute addressing, and it is
                // switched back right after.
                if ( fb.getType() == 1 
                        && getDocument().isPdfGeneration() 
                        && !getDocument().isHeaderfooterGeneration()
                        && !getDocument().isLegacyAbsoluteAddressSpace()) {
                    ((PD4Device)g).absoluteAddressSpace(true);
                }
                fb.paint(px, py, clip, g);
                if ( fb.getType() == 1 
                        && getDocument().isPdfGeneration() 
                        && !getDocument().isHeaderfooterGeneration()
                        && !getDocument().isLegacyAbsoluteAddressSpace()) {
                    ((PD4Device)g).absoluteAddressSpace(false);
                }
            }
            clip.y = cy;
            clip.height = ch;
        }

        if (getTagType() != TD && 
            getTagType() != TH && 
            hadShapeClip) {
            renderBackground2(px, py - scrollOffset, g, contentWidth, labelWidth, (int)labelMarginWidth);
        }

        // Only a clip set in this method is reset, to the clip the Graphics had on entry.
        if ( hadShapeClip || hadClip ) g.setClip( paintClip );
    }

    /**
     * Collects the text of child text nodes and nested blocks.
     * @return the collected text
     */
    public String getText() {
        // Text children are trimmed and joined with single spaces, nested blocks add their own
        // getText, and the result is trimmed: "  Hello " followed by a block holding "World" gives
        // "Hello World". Children that are neither text nor BlockElement add nothing.
        String ret = "";
        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChild(i);
            if (child instanceof TextNode)
                    ret += ((TextNode)child).getContent().trim() + " ";
            if (child instanceof BlockElement) {
                    ret += ((BlockElement)child).getText() + " ";
            }
        }
        return ret.trim();
    }

    /**
     * Tells whether a direct text child has content.
     */
    public boolean hasText() {
        // Whitespace counts as content: only a missing or empty string leaves a text child out.
        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChild(i);
            if (child instanceof TextNode) {
                String content = ((TextNode)child).getContent();
                if (content != null && content.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any non-empty text, even whitespace, or a table, image, clear, replaced, positioned or
     * embedded child, or a nested non-blank block makes the block non-blank. Table cells are never
     * blank, and a block without children is.
     */
    public boolean isBlank() {
        if ( this instanceof TableCell ) return false;

        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChild(i);
            if (child instanceof TextNode) {
                String content = ((TextNode)child).getContent();
                if (content != null && content.length() > 0) {
                    return false;
                }
            }
            if (child instanceof Table)
                return false;
            if (child instanceof Image)
                return false;
            if (child instanceof Clear)
                return false;
            if (child instanceof ReplacedElement)
                return false;
            if (child instanceof Positioned)
                return false;
            if (child instanceof Embedded)
                return false;
            if (child instanceof BlockElement && !((BlockElement) child).isBlank()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flows the children into boxes in one pass, keeping top as the y of the current line and line
     * as the open LineBox. Each child joins the line, becomes a float, a positioned box, a
     * footnote or a BlockBox, or forces a break, and the width and height are derived afterwards
     * from the boxes and floats. Any Throwable is caught and printed with the text in ss, and
     * layout then returns normally after the floats check.
     */
    public void layout(Bounds bounds, int count) {

        // Debug text: the toString of each text child is appended while ss is under 256
        // characters, and printed only when layout throws.
        String ss = "";

        if (hasTransform()) {
            int w = bounds.getWidth();
            bounds.setLimit(bounds.getLimit());
            bounds.setWidth(w);
        }

        try {

        // Boxes are rebuilt only for blocks with children; a childless block keeps its old list.
        if (getChildCount() > 0) {
            if (boxes == null) {
                boxes = new ArrayList<>();
            } else {
                boxes.clear();
            }
        }
        // resetLayout is skipped for TD and TH elements that are inside a row.
        if (!(((getTagType() == TD) || (getTagType() == TH))
              && ((TableCell)this).isInRow())) {
            resetLayout(false);
        }

        contentWidth = 0;
        setListMarkerOffset( -1 );
        // The leading height is the space above the content, margin-top + padding-top +
        // border-top. Width starts at -1 until the rules below set it.
        setLeadingHeight(getMarginTop() + getPaddingTop() + getBorderTop());
        setWidth(-1);

        String white_space = privateWhiteSpace();
        // nowrap and pre keep text on one line unless word-wrap: break-word is set, which wins.
        boolean noWrap = "nowrap".equalsIgnoreCase(white_space) || "pre".equalsIgnoreCase(white_space);
        if ("break-word".equalsIgnoreCase(getStyle("word-wrap", (String) null, true))) {
            noWrap = false;
        }

        widthFixed = false;
        // Space taken by the parent's floats on each side, read once before the width rules.
        int leftSpace = getLeftFloatWidth(bounds.getLeft());
        int rightSpace = getRightFloatWidth(bounds.getLeft());
        int limit = bounds.getLimit();
        // max-width is resolved against the limit and caps both width paths.
        float maxWidth = getFloatStyle("max-width", limit, -1.0F);
        if (!(this instanceof TableCell)) {
            // Without a width style a replaced element starts from its intrinsic width plus its
            // margins, while anything below 1 takes the full limit. Example: limit 600, no width
            // and no max-width give 600.
            float wid = getFloatStyle("width", limit, -1.0F);
            if (wid < 0.0F) {
                if (this instanceof ReplacedElement) {
                    wid = ((ReplacedElement)this).intrinsicWidth;
                }
                if (wid < 1.0F) {
                    wid = limit;
                } else {
                    wid += (float) getMarginLeftSum();
                }
                if (maxWidth > 0.0F && wid > maxWidth) {
                    wid = maxWidth;
                }
            } else {
                // A floated block with a length width loses one unit, so width: 200px floated left
                // gives 199.
                String floatProp = getStyle("float", (String) null, false);
                if (styles.get("width") instanceof CssValue.LengthValue &&
                    ("right".equalsIgnoreCase(floatProp) || "left".equalsIgnoreCase(floatProp))) {
                    wid -= 1.0F;
                }
                if (maxWidth > 0.0F && wid > maxWidth) {
                    wid = maxWidth;
                }
                widthFixed = true;
                // With height rule 0 or 2 the margin sum is subtracted from the content width;
                // other rules keep the full width. bounds.left moves to the parent's left float
                // space plus a gap of 3 when there is any.
                if (getHeightRule() != 0 && getHeightRule() != 2) {
                    contentWidth = (int)wid;
                } else {
                    contentWidth = (int)wid - getMarginLeftSum();
                }
                bounds.setLeft(leftSpace + (leftSpace == 0 ? 0 : 3));
            }
            // bounds take the chosen width; TableCell bounds are left as they came.
            bounds.setWidth( (int)wid );
        }

        String floatValue = getStyle("float", (String) null, false);
        if (floatValue != null &&
            ("left".equalsIgnoreCase(floatValue) ||
             "right".equalsIgnoreCase(floatValue))) {
            // Left and right floats keep a fixed width, so the line offsets below and getLeftSpace
            // do not consult the parent's floats.
            widthFixed = true;
        }

        adjustChildrenBounds(bounds);

        // a fieldset is at least as wide as its legend
        if (getTagType() == FIELDSET) {
            // A legend 80 wide with font size 12 gives a minimum width of 80 + 7 + 12 = 99.
            String label = null;
            for (int k = 0; k < getChildCount(); k++) {
                Node kid = getChild(k);
                if (kid.getTagType() == LEGEND) {
                    label = ((BlockElement)kid).getText();
                    break;
                }
            }
            if (label != null) {
                if (font == null) loadFont((String) null);
                int lw = (int)(font.getTextWidth(label) + 7.0 + getFontSize());
                if (getWidth() < lw)
                    setWidth(lw);
            }
        }

        Bounds cbounds = new Bounds(0, 0, 0, 0);

        int innerHeight = 0;

        if (getChildCount() > 0) {
            int top = 0;

            // Only blocks without a fixed width step aside for the parent's floats; a gap of 3 is
            // added on each side that has any, so 100 taken on the left starts the first line at
            // 103. pla is set when either gap exceeds 3.
            int left = widthFixed ? 0 : leftSpace;
            int right = widthFixed ? 0 : rightSpace;

            // A new FloatManager is created for each layout of a block with children, sized to the
            // current width.
            floats = new FloatManager(this, getWidth());

            int leftGap = left + (left > 0 ? 3 : 0);
            int rightGap = right + (right > 0 ? 3 : 0);

            boolean pla = (leftGap > 3 || rightGap > 3);
            LineBox line = new LineBox(this, null, leftGap, top,
                                       Math.max(0, getWidth() - rightGap - leftGap), pla);
            line.setAtStart(true);

            for (int childIdx = 0; childIdx < getChildCount(); childIdx++) {
                Node child = getChild(childIdx);
                // A floated child ignores its display style, so it never takes the inline-block
                // branch.
                String childDisplay = child.getStyle("display", (String) null, false);
                String floating = child.getStyle("float", (String) null, false);
                if (floating != null) {
                    childDisplay = null;
                }

                if (child instanceof TextNode) {
                    int start = 0;

                    // Each text child reports progress to the document's progress meter when one
                    // is set.
                    if ( getDocument().getProgressMeter() != null )
                        getDocument().getProgressMeter().update( 40, null );

                    // For wrapping text, margin sums the margin adjusts of the following text
                    // siblings: a negative adjust adds its magnitude and the scan goes on, the
                    // first non-negative one is added and ends it, and a non-text sibling ends it.
                    // Adjusts -2, -3 and 4 give 2 + 3 + 4 = 9.
                    int margin = 0;
                    if ( !((TextNode)child).isNoWrap() &&
                         !((TextNode)child).isPreformatted() ) {
                        for ( int k = childIdx + 1; k < getChildCount(); k++ ) {
                            Node kid = getChild( k );
                            if ( !(kid instanceof TextNode) ) {
                                break;
                            }
                            int mAdjust = ((TextNode)kid).getMarginAdjust();
                            if (mAdjust >= 0) {
                                margin += mAdjust;
                                break;
                            }
                            margin -= mAdjust;
                        }
                    }
                    ((TextNode)child).setSpaceAdjust(margin);
                    if (ss.length() < 256) ss +=
                        ((TextNode)child).toString() + "\n";
                    // When the line reports content yet isEmpty and floats reach into it, it is
                    // finished and new lines are opened one line height apart (at least 1) until a
                    // line has spacing or the block has no width.
                    if (line.hasContent() &&
                        floats != null && floats.hasFloatsFor(line) &&
                        line.isEmpty()) {
                        int next = finishLine(top, line);
                        while (true) {
                            line = newLine(next, line);
                            top = next;
                            int lh = getLineHeight();
                            if (lh == 0) lh = 1;
                            next = floats.placeFloat(next, next + lh);
                            if (getWidth() <= 0 || line.getSpacing() != 0) {
                                line.setAtStart(true);
                                break;
                            }
                        }
                    }
                    // addText returns the offset where the text continues when the line is full,
                    // and a negative value once the whole text is placed; each full line is
                    // finished and a new one starts below it.
                    while ((start =
                            line.addText(start, (TextNode)child, noWrap, white_space))
                           >= 0) {
                        top = finishLine(top, line);
                        line = newLine(top, line);
                    }
                } else if (child instanceof Image) {
                    // An image aligned or floated left or right becomes a FloatBox, and the block
                    // widens when the floats reach past its width.
                    String align = child.getStyle("align", "bottom", false);
                    if ("left".equalsIgnoreCase(align) || "left".equalsIgnoreCase(floating)) {
                        FloatBox box = new FloatBox(line, true);
                        box.setImage((Image) child);
                        floats.addFloat(box);
                        if (floats.extent > getWidth()) {
                            setWidth(floats.extent);
                        }
                    } else if ("right".equalsIgnoreCase(align) || "right".equalsIgnoreCase(floating)) {
                        FloatBox box = new FloatBox(line, false);
                        box.setImage((Image) child);
                        floats.addFloat(box);
                        if (floats.extent > getWidth()) {
                            setWidth(floats.extent);
                        }
                    } else {
                        // An empty line with floats in its way is moved down by placeFloat to
                        // where the image fits, and keeps its start flag if it had content.
                        if (floats.hasFloatsFor(line) && line.isEmpty()) {
                            boolean hasLineContent = line.hasContent();
                            floats.addFloatLine(line);
                            top = Math.max(top,
                                           floats.placeFloat(
                                    top, top + child.getLineHeight(), child.getBoxWidth()));
                            line = newLine(top, line);
                            if ( hasLineContent ) line.setAtStart(true);
                        }
                        // getFloat() 1 lays the image out in a PositionedBox with 8000 by 8000
                        // bounds and leaves the line untouched.
                        if (((Floatable)child).getFloat() == 1) {
                            Bounds cb = new Bounds(0, 0, 8000, 8000);
                            PositionedBox pb = new PositionedBox(this, line);
                            pb.layoutImage((Image)child, cb, count);

                            // positioned boxes are kept ordered by position
                            boolean ins = false;
                            int idx = -1;
                            // The new box goes before the first box with a greater position, so
                            // equal positions keep their arrival order: positions 1, 3, 5 plus a
                            // new 3 give 1, 3, 3, 5.
                            for (Iterator bi = boxes.iterator(); bi.hasNext();) {
                                Box b = (Box)bi.next();
                                idx++;
                                if (pb.getPosition() < b.getPosition()) {
                                    boxes.add(idx, pb);
                                    ins = true;
                                    break;
                                }
                            }
                            if (!ins) {
                                boxes.add(pb);
                            }
                            continue;
                        }
                        // The image may use the width between the floats at the current top.
                        int leftWidth = getLeftFloatWidth(top);
                        int rightWidth = getRightFloatWidth(top);
                        ((Sizable)child).setAvailableWidth(getWidth() - leftWidth - rightWidth);

                        // When the image does not fit, clearance is the line height, or the
                        // image's line height for a line of height 0; a non-empty line pushes top
                        // down by that amount, placeFloat may move it further, and the image is
                        // added to a fresh line without checking the result.
                        if (!line.addImage((Image) child, noWrap, 0)) {
                            floats.addFloatLine(line);
                            int clearance = line.getHeight();
                            if (clearance == 0) {
                                clearance = child.getLineHeight();
                            }
                            if (!line.isEmpty()) {
                                top += clearance;
                            }
                            top = Math.max(top, floats.placeFloat(top - clearance, top,
                                                                  child.getBoxWidth()));
                            line = newLine(top, line);
                            line.addImage((Image) child, noWrap, 0);
                        }
                    }
                } else if (child instanceof InlineBox) {

                    // Inline boxes follow the image rules, but are laid out first in the width
                    // left between the floats at top, down to the block's current height.
                    if (floats.hasFloatsFor(line) && line.isEmpty()) {
                        boolean hasLineContent = line.hasContent();
                        floats.addFloatLine(line);
                        top = Math.max(top,
                                       floats.placeFloat(
                                top, top + child.getLineHeight(), child.getBoxWidth()));
                        line = newLine(top, line);
                        if ( hasLineContent ) line.setAtStart(true);
                    }

                    int leftWidth = getLeftFloatWidth(top);
                    int rightWidth = getRightFloatWidth(top);
                    cbounds.setBounds(leftWidth, top, getWidth() - leftWidth - rightWidth,
                                    getHeight() - top);
                    child.layout(cbounds, count);

                    if (!line.addInline(
                            (InlineBox) child, noWrap, 0)) {
                        floats.addFloatLine(line);
                        int clearance = line.getHeight();
                        if (clearance == 0) {
                            clearance = child.getLineHeight();
                        }
                        if (!line.isEmpty()) {
                            top += clearance;
                        }
                        top = Math.max(top, floats.placeFloat(top - clearance, top,
                                                              child.getBoxWidth()));
                        line = newLine(top, line);
                        line.addInline((InlineBox) child, noWrap, 0);
                    }
                } else if ("inline-block".equals(childDisplay) && child instanceof BlockElement) {
                    // An inline-block is laid out, shrunk with fitBoxesToWidth and added to the
                    // line as one unit, with the same retry on a fresh line.
                    if (floats.hasFloatsFor(line) && line.isEmpty()) {
                        boolean hasLineContent = line.hasContent();
                        floats.addFloatLine(line);
                        top = Math.max(top,
                                       floats.placeFloat(
                                top, top + child.getLineHeight(), child.getBoxWidth()));
                        line = newLine(top, line);
                        if ( hasLineContent ) line.setAtStart(true);
                    }

                    int leftWidth = getLeftFloatWidth(top);
                    int rightWidth = getRightFloatWidth(top);
                    cbounds.setBounds(leftWidth, top, getWidth() - leftWidth - rightWidth,
                                    getHeight() - top);
                    child.layout(cbounds, count);
                    ((BlockElement)child).fitBoxesToWidth();
                    if (!line.addBlock((BlockElement)child, noWrap, 0)) {
                        floats.addFloatLine(line);
                        int clearance = line.getHeight();
                        if (clearance == 0) {
                            clearance = child.getLineHeight();
                        }
                        if (!line.isEmpty()) {
                            top += clearance;
                        }
                        top = Math.max(top, floats.placeFloat(top - clearance, top,
                                                              child.getBoxWidth()));
                        line = newLine(top, line);
                        line.addBlock((BlockElement) child, noWrap, 0);
                    }
                } else if (child instanceof Separator) {
                    // Separators join the current line directly.
                    line.addSeparator((Separator) child, noWrap);
                } else if (!(child instanceof Positioned) &&
                           !(child instanceof Embedded) &&
                           !(child instanceof Marker)) {
                    // Page breaks without always before or after are soft: they end a non-empty
                    // line, or else fill the empty line or move it below the floats.
                    // PageBreakMarker children and forced breaks go to the else branch below.
                    if (!(child instanceof PageBreakMarker) &&
                        (!(child instanceof PageBreak) ||
                         !"always".equalsIgnoreCase(child.getStyle("page-break-before", "inherit", false)) &&
                         !"always".equalsIgnoreCase(child.getStyle("page-break-after", "inherit", false)))) {
                        if ( child instanceof PageBreak ) {
                            if ( !line.isEmpty() ) {
                                int next = finishLine(top, line);
                                line.setClosed( true );
                                top = adjustForClear(next, child);
                                line = newLine(top, line);
                                line.setForced( true );
                            } else {
                                // When no text child follows the break, the empty line receives a
                                // text node with one no-break space, built from this block's
                                // styles.
                                boolean noOrphans = true;
                                for ( int k = childIdx + 1; k < getChildCount(); k++ ) {
                                    Node following = getChild( k );
                                    if ( following != null && following instanceof TextNode ) {
                                        noOrphans = false;
                                    }
                                }
                                if ( noOrphans ) {
                                    line.addText(0,
                                        new TextNode(null, styles, PD4ML_CONTENT, "\u00a0", getDocument(), null),
                                        false, null
                                    );
                                } else {
                                    // With text still to come, a line that had content or has
                                    // pending items is moved below the floats within a child line
                                    // height plus 3, then past any clear on the break.
                                    boolean hadLineContent = line.hasContent();
                                    if (hadLineContent || line.hasPending()) {
                                        floats.addFloatLine(line);
                                        top = adjustForClear(
                                            floats.placeFloat(
                                                top, top + child.getLineHeight() + 3),
                                            child
                                        );
                                        line = newLine(top, line);
                                        line.setForced(true);
                                        if ( hadLineContent ) line.setAtStart(true);
                                    }
                                }
                            }
                        } else if (child instanceof Clear) {
                            // A Clear child ends the line, starts below the lowest float side, and
                            // is laid out as a BlockBox; if wider than the space beside the floats
                            // it moves to the next clear edge and is laid out again at full width.
                            int next = finishLine(top, line);
                            floats.addFloatLine(line);
                            int clearTop = Math.max(
                                floats.getLeftClear(next), 
                                floats.getRightClear(next)
                                );

                            if (!line.isEmpty()) {
                                boxes.add(line);
                            }

                            int blockTop = adjustForClear(clearTop, child);
                            int leftWidth = getLeftSpace(blockTop);
                            int rightWidth = getRightSpace(blockTop);
                            BlockBox bb = new BlockBox(this, line);
                            cbounds.setBounds(leftWidth, blockTop, getWidth() - leftWidth - rightWidth,
                                            getHeight() - blockTop);
                            child.layout(cbounds, count);

                            if (child.getBoxWidth() > getWidth() - leftWidth - rightWidth) {
                                blockTop = floats.nextClearEdge(blockTop);
                                leftWidth = getLeftSpace(blockTop);
                                rightWidth = getRightSpace(blockTop);
                                cbounds.setBounds(0, blockTop, getWidth(), getHeight() - blockTop);
                                bb.layoutBlock( (ContainerNode)child, cbounds, count);
                            } else {
                                bb.addChild( (ContainerNode)child);
                            }

                            boxes.add(bb);
                            // Leftover width shifts the box by alignment with center as default:
                            // 500 available and a 300 wide box give adjust 200, a shift of 200 for
                            // right and 100 for center.
                            int clearWidth = getWidth() - leftWidth - rightWidth;
                            if (clearWidth > bb.getWidth()) {
                                int adjust = clearWidth - bb.getWidth();
                                String defaultAlign = "center";

                                if ("right".equalsIgnoreCase(
                                        child.getStyle("text-align", defaultAlign))) {
                                    bb.shift(adjust);
                                }
                                if (isCentered() || "center".equalsIgnoreCase(
                                        child.getStyle("text-align", defaultAlign))) {
                                    bb.shift(adjust / 2);
                                }
                            }
                            top = blockTop + bb.getHeight();
                            int nextLeft = getLeftSpace(top);
                            int nextRight = getRightSpace(top);
                            boolean nextPartial = nextLeft > 3 || nextRight > 3;
                            line = new LineBox(this, bb, nextLeft, top,
                                               Math.max(0, getWidth() - nextRight - nextLeft), nextPartial);
                            line.setAtStart(true);
                        } else if (child instanceof FootnoteNode) {
                            // A footnote is laid out as a FootnoteBox across the initial
                            // user-space width less the body margins, 8000 high, and does not
                            // advance top.
                            Bounds fBounds = new Bounds(0, top + line.getLeftOffset(),
                                    getDocument().getInitialUserSpaceWidth() - getDocument().getHorizontalBodyMargins(),
                                    8000);
                            FootnoteBox fbox = new FootnoteBox(line);
                            fbox.layoutFootnote((FootnoteNode) child, fBounds, count);
                            boxes.add(fbox);
                        } else if (child instanceof ContainerNode && child.getTagType() != LEGEND) {
                            // clear on a floated child only moves top past floats on its own side:
                            // a left float honours clear left or both, a right float clear right
                            // or both.
                            if (floating != null) {
                                String clearValue = child.getStyle("clear", (String) null, false);
                                if ("left".equalsIgnoreCase(floating)) {
                                    boolean applyLeft = "left".equalsIgnoreCase(clearValue);
                                    if (!applyLeft && "both".equalsIgnoreCase(clearValue)) {
                                        applyLeft = true;
                                    }
                                    if (applyLeft) {
                                        int next = finishLine(top, line);
                                        top = floats.getLeftClearEdge(next);
                                    }
                                } else if ("right".equalsIgnoreCase(floating)) {
                                    boolean applyRight = "right".equalsIgnoreCase(clearValue);
                                    if (!applyRight && "both".equalsIgnoreCase(clearValue)) {
                                        applyRight = true;
                                    }
                                    if (applyRight) {
                                        int next = finishLine(top, line);
                                        top = floats.getRightClearEdge(next);
                                    }
                                }
                                int leftWidth = getLeftFloatWidth(top);
                                int rightWidth = getRightFloatWidth(top);
                                cbounds.setBounds(leftWidth, top, getWidth() - leftWidth - rightWidth,
                                                getHeight() - top);
                                // Left and right floats become FloatBoxes laid out between the
                                // existing floats and shrunk to their content, and the block
                                // widens to floats.extent when needed. Any other float value falls
                                // through and is laid out in the flow.
                                if ("left".equalsIgnoreCase(floating)) {
                                    FloatBox box = new FloatBox(line, true);
                                    box.layoutBlock( (ContainerNode)child, cbounds, count);

                                    if (child instanceof BlockElement) {
                                        ((BlockElement)child).fitBoxesToWidth();
                                    }

                                    floats.addFloat(box);
                                    if (floats.extent > getWidth()) {
                                        setWidth(floats.extent);
                                    }
                                    continue;
                                }
                                if ("right".equalsIgnoreCase(floating)) {
                                    FloatBox box = new FloatBox(line, false);
                                    box.layoutBlock( (ContainerNode)child, cbounds, count);

                                    if (child instanceof BlockElement) {
                                        ((BlockElement)child).fitBoxesToWidth();
                                    }

                                    floats.addFloat(box);
                                    if (floats.extent > getWidth()) {
                                        setWidth(floats.extent);
                                    }
                                    continue;
                                }
                            }

                            // an empty line is reused, except for nested lists inside a list item
                            if (line.isEmpty() && 
                                (getTagType() != LI ||
                                 child.getTagType() != UL &&
                                 child.getTagType() != OL &&
                                 child.getTagType() != DL &&
                                 child.getTagType() != DIR &&
                                 child.getTagType() != MENU)) {
                                // The empty line stays out of boxes; it is only registered with
                                // floats before top moves past any clear on the child.
                                if ( floats != null ) {
                                    floats.addFloatLine(line);
                                    top = adjustForClear(top, child);
                                }
                            } else {
                                // Otherwise the line is finished and kept; a table always drops
                                // below all floats, other blocks only past their clear setting.
                                int next = finishLine(top, line);
                                if (child instanceof Table) {
                                    top = floats.nextClearEdge(next);
                                } else {
                                    top = adjustForClear(next, child);
                                }
                                boxes.add(line);
                            }

                            int leftWidth = getLeftSpace(top);
                            int rightWidth = getRightSpace(top);
                            // narrowed means floats intrude by more than the 3 gap at this top.
                            boolean narrowed = leftWidth > 3 || rightWidth > 3;
                            if (child instanceof WidthAdjustable) {
                                ((WidthAdjustable)child).setMaxWidth(getWidth() - leftWidth - rightWidth);
                            }
                            BlockBox bb = new BlockBox(this, line);
                            // Tables get the width beside the floats less their own margins and
                            // paddings: 600 wide, margins 10 and 10 and left space 103 give 477.
                            // Other blocks get the full width from x 0.
                            if (child.getTagType() == TABLE) {
                                cbounds.setBounds(leftWidth, top,
                                        getWidth() - (((Table)child).getMarginLeft() + ((Table)child).getMarginRight()
                                        + ((Table)child).getPaddingLeft() + ((Table)child).getPaddingRight())
                                        - leftWidth - rightWidth,
                                        getHeight() - top);
                            } else {
                                cbounds.setBounds(0, top, getWidth(), getHeight() - top);
                            }

                            // getFloat() 1 blocks become PositionedBoxes sized from their width
                            // and height styles, are inserted by position and taken out of the
                            // flow.
                            if (((Floatable)child).getFloat() == 1) {
                                float floatWidth = child.getFloatStyle("width", getWidth(), bounds.getLimit());
                                float floatHeight = child.getFloatStyle("height", getHeight(), bounds.getLimit());
                                Bounds cb = new Bounds(0, 0, (int)floatWidth, (int)floatHeight);
                                PositionedBox pb = new PositionedBox(this, line);
                                pb.layoutBlock((ContainerNode)child, cb, count);

                                boolean ins = false;
                                int idx = -1;
                                for (Iterator bi = boxes.iterator(); bi.hasNext();) {
                                    Box b = (Box)bi.next();
                                    idx++;
                                    if (pb.getPosition() < b.getPosition()) {
                                        boxes.add(idx, pb);
                                        ins = true;
                                        break;
                                    }
                                }
                                if (!ins) {
                                    boxes.add(pb);
                                }
                                ((ContainerNode)child).detachFromFlow();
                                continue;
                            }

                            // Blocks beside floats that need a width check are laid out once to
                            // measure them; if the float edges, each with its gap, plus the block
                            // width exceed the width, the block moves below the floats and is laid
                            // out again at full width, otherwise it is added as laid out.
                            if (child.getTagType() != TABLE && !((ContainerNode)child).needsWidthCheck() || !narrowed) {
                                bb.layoutBlock((ContainerNode)child, cbounds, count);
                            } else {
                                child.layout(cbounds, count);
                                int leftEdge = floats.getLeftFloatEdge(top);
                                int rightEdge = floats.getRightFloatEdge(top);
                                if (leftEdge + (leftEdge > 0 ? 3 : 0) + (rightEdge + (rightEdge > 0 ? 3 : 0))
                                        + child.getBoxWidth() > getWidth()) {
                                    // does not fit beside the floats: move below them
                                    int next = finishLine(top, line);
                                    top = floats.nextClearEdge(next);
                                    leftWidth = getLeftSpace(top);
                                    rightWidth = getRightSpace(top);
                                    cbounds.setBounds(0, top, getWidth(), getHeight() - top);
                                    bb.layoutBlock((ContainerNode)child, cbounds, count);
                                } else {
                                    bb.addChild((ContainerNode)child);
                                }
                            }

                            boolean inserted = false;
                            // getFloat() 2 inserts the BlockBox by position, shrinks the child to
                            // its content and detaches it from the flow; it still advances top
                            // below like any block.
                            if (((Floatable)child).getFloat() == 2) {
                                int idx = -1;
                                short position = bb.getPosition();
                                for (Iterator bi = boxes.iterator(); bi.hasNext();) {
                                    Box b = (Box)bi.next();
                                    idx++;
                                    if (position < b.getPosition()) {
                                        boxes.add(idx, bb);
                                        inserted = true;
                                        break;
                                    }
                                }
                                if (child instanceof BlockElement) {
                                    ((BlockElement)child).fitBoxesToWidth();
                                }
                                ((ContainerNode)child).detachFromFlow();
                            }
                            if (!inserted) {
                                boxes.add(bb);
                            }

                            // Alignment uses the width left of the right float space, and tables
                            // also drop the left space. A table with align center shifts by half
                            // the spare width; other blocks follow this block's text-align (right
                            // shifts fully, center or a centered child by half), defaulting to
                            // left, or right for right-to-left text.
                            int availWidth = getWidth() - rightWidth - (child.getTagType() == TABLE ? leftWidth : 0);
                            if (availWidth > bb.getWidth()) {
                                int adjust = availWidth - bb.getWidth();
                                String defaultAlign = "left";
                                if (isRtl()) {
                                    defaultAlign = "right";
                                }
                                if (child.getTagType() == TABLE &&
                                    "center".equalsIgnoreCase(child.getStyle("align", defaultAlign, false))) {
                                    bb.shift(adjust / 2);
                                } else {
                                    if ("right".equalsIgnoreCase(getStyle("text-align", defaultAlign))) {
                                        bb.shift(adjust);
                                    }
                                    if (((ContainerNode)child).isCentered() ||
                                        "center".equalsIgnoreCase(getStyle("text-align", defaultAlign))) {
                                        bb.shift(adjust / 2);
                                    }
                                }
                            }
                            // top moves below the block and the next line starts with the float
                            // spaces at that height and the start flag set.
                            top += bb.getHeight();
                            int nextLeft = getLeftSpace(top);
                            int nextRight = getRightSpace(top);
                            boolean nextPartial = nextLeft > 3 || nextRight > 3;
                            line = new LineBox(this, bb, nextLeft, top,
                                               Math.max(0, getWidth() - nextRight - nextLeft), nextPartial);
                            line.setAtStart(true);
                        }
                    } else {
                        // forced page break: it gets a line of its own
                        if (child instanceof PageBreak) {
                            // A PageBreak is replaced by a PageBreakMarker whose source is its
                            // parent block.
                            BlockElement bs = (BlockElement)child.getParent();
                            child = new PageBreakMarker(
                                    null,
                                    child.getName(),
                                    getDocument()
                                );
                            ((PageBreakMarker)child).setSource(bs);
                        }

                        floats.addFloatLine(line);

                        // The break line starts below all floats, and below the current line when
                        // that has content.
                        int breakTop =
                            Math.max(floats.nextClearEdge(top),
                                     top + (line.isEmpty() ? 0 : line.getHeight()));
                        LineBox breakLine = newLine(breakTop, line);
                        breakLine.addNode(child, noWrap);
                        if (getDocument().isPdfGeneration()) {
                            // In PDF output the break's document y is recorded: breakTop plus this
                            // block's top insets, plus the offset and insets of every ancestor,
                            // plus one.
                            int offset = getMarginTop() + getPaddingTop() + getBorderTop();
                            ContainerNode p = this;
                            while ((p = (ContainerNode)p.getParent()) != null) {
                                offset += p.getOffsetTop() +
                                    p.getMarginTop() + p.getPaddingTop() +
                                    p.getBorderTop();
                            }
                            getDocument().pageBreaks.add(new Integer(breakTop + offset + 1));
                        }
                        top = finishLine(breakTop, breakLine);
                        line = newLine(top, breakLine);
                        line.setAtStart(true);
                    }
                } else {
                    // Positioned, embedded and marker children step past floats like images, then
                    // either become a PositionedBox or join the line with the same full-line
                    // retry.
                    if (floats.hasFloatsFor(line) && line.isEmpty()) {
                        boolean hasLineContent = line.hasContent();
                        floats.addFloatLine(line);
                        top = Math.max(top,
                                       floats.placeFloat(
                                top, top + child.getLineHeight(), child.getBoxWidth()));
                        line = newLine(top, line);
                        if ( hasLineContent ) line.setAtStart(true);
                    }

                    if (((Floatable)child).getFloat() == 1) {
                        Bounds cb = new Bounds(0, 0, 8000, 8000);
                        PositionedBox pb = new PositionedBox(this, line);
                        if ( child instanceof Positioned ) {
                            pb.layoutSizable((Sizable) child, cb, count);
                        } else {
                            pb.layoutBlock( (ContainerNode)child, cb, count);
                        }

                        boolean ins = false;
                        int idx = -1;
                        for (Iterator bi = boxes.iterator(); bi.hasNext(); ) {
                            Box b = (Box) bi.next();
                            idx++;
                            if (pb.getPosition() < b.getPosition()) {
                                boxes.add(idx, pb);
                                ins = true;
                                break;
                            }
                        }
                        if (!ins) {
                            boxes.add(pb);
                        }
                        continue;
                    }

                    int leftWidth = getLeftSpace(top);
                    int rightWidth = getRightSpace(top);
                    cbounds.setBounds(leftWidth, top, getWidth() - leftWidth - rightWidth,
                                    getHeight() - top);
                    child.layout(cbounds, count);

                    if (!line.addNode(child, noWrap)) {
                        floats.addFloatLine(line);
                        int clearance = line.getHeight();
                        if (clearance == 0) {
                            clearance = child.getLineHeight();
                        }
                        if (!line.isEmpty()) {
                            top += clearance;
                        }
                        top = Math.max(top, floats.placeFloat(top - clearance,
                                top, child.getBoxWidth()));
                        line = newLine(top, line);
                        line.addNode(child, noWrap);
                    }
                }
            }

            // After the last child an empty final line is kept only for an LI; otherwise the final
            // line is added and finished.
            if ( line.isEmpty() &&
                 (getTagType() != LI) ) {
                if ( floats != null ) floats.addFloatLine( line );
            } else {
                boxes.add(line);
                finishLine(top, line);
            }
            
            // Scanning back over the trailing LineBoxes, the last non-empty one has its trailing
            // content trimmed; the scan stops at the first box that is not a line.
            Object[] child_boxes = boxes.toArray();
            for (int k = child_boxes.length - 1; k >= 0 && child_boxes[k] instanceof LineBox; k--) {
                LineBox last = (LineBox)child_boxes[k];
                if ( !last.isEmpty() ) {
                    last.trimTrailing();
                    break;
                }
            }

            LineBox lastLine = null;

            // A block holding positioned boxes and no resolvable width style is widened to the
            // parent's inner width; a width of 0 does the same.
            if ( !( this instanceof TableCell ) && hasPositionedBox() && getParent() != null) {
                int parentWidth = getParent().getInnerWidth();
                float pw = getFloatStyle("width", parentWidth, -1.0F);
                if ( pw < 0.0F ) {
                    float add;
                    if ( pw < 1.0F ) {
                        add = parentWidth;
                    } else {
                        add = pw + getMarginLeftSum();
                    }
                    contentWidth = (int)Math.max(contentWidth, add);
                } else if ( pw == 0.0F ) {
                    contentWidth = Math.max(contentWidth, parentWidth);
                }
            }

            // contentWidth is the widest flow box, clamped to 31767, and innerHeight the largest
            // getBottom(0) plus height; positioned and footnote boxes do not count. A LineBox
            // followed by a non-line box, and the final LineBox, are marked closed.
            for (Iterator i = boxes.iterator(); i.hasNext(); ) {
                Box box = (Box) i.next();
                if (!(box instanceof PositionedBox) && !(box instanceof FootnoteBox)) {
                    int bw = box.getWidth();
                    if ( bw > 31767 ) bw = 31767;

                    contentWidth = Math.max(contentWidth, Math.abs( bw ));
                    innerHeight = Math.max(innerHeight, box.getBottom(0) + box.getHeight());
                    if (box instanceof LineBox) {
                        lastLine = (LineBox)box;
                        continue;
                    }
                    if (lastLine != null) {
                        lastLine.setClosed( true );
                        lastLine = null;
                    }
                }
            }
            if (lastLine != null) {
                lastLine.setClosed( true );
            }
            // innerHeight grows to clear all floats, and contentWidth also takes
            // floats.getMaxBottom into account.
            innerHeight = floats.nextClearEdge(innerHeight);
            contentWidth = Math.max(contentWidth, floats.getMaxBottom());
            // Auto-width blocks that are not cells, and widths past 31767, take the content width;
            // children of BODY take it exactly too; others only grow to it. A block with no
            // content width but some layout gets width 1.
            if (contentWidth > 0) {
                if (!widthFixed && isAutoWidth() && !(this instanceof TableCell) ||
                    getWidth() > 31767) {
                    setWidth(contentWidth);
                } else if (getParent() != null && getParent().getTagType() == BODY) {
                    setWidth(contentWidth);
                } else {
                    setWidth(Math.max(getWidth(), contentWidth));
                }
            } else if (!isLayoutEmpty()) {
                setWidth( 1 );
            }

        } else if ( getTagType() == TR || contentWidth > 0 && getWidth() < contentWidth ) {
            // Without children, a TR or a block narrower than its content width takes the content
            // width.
            setWidth(contentWidth);
        }

        if (isAutoWidth() && !(this instanceof TableCell)) {
            fitBoxesToWidth();
        }

        // rotated content swaps width and height
        if ( hasTransform() ) {
            // Example: content 400 wide and 100 high in bounds 500 wide with margins 20 gives
            // width max(100, 480) = 480 and height 400.
            setContentHeight(innerHeight);
            int w = innerHeight;
            int sw = bounds.getWidth() - getMarginLeftSum();
            if (sw < 31767) w = Math.max( w, sw );
            innerHeight = contentWidth;
            contentWidth = w;
            setWidth( w );
        }

        // Text with a background image but no height gets one line height.
        if (innerHeight <= 0 && hasText() &&
            getStyle("background-image", (String) null, false) != null) {
            innerHeight = getLineHeight();
        }

        // Non-empty layouts are at least 1 high; min-height applies only to DIV.
        if (innerHeight < 1 && !isLayoutEmpty()) {
            innerHeight = 1;
        }
        int minHeight = getIntStyle("min-height", -1, false);
        if (minHeight > 0 && getTagType() == DIV && innerHeight < minHeight) {
            innerHeight = minHeight;
        }
        
        // overflow: hidden caps the height to the specified height less the top insets, except for
        // BODY: height 100, insets 10 and content 150 give 90. A width style then sets the width
        // directly.
        if ("hidden".equalsIgnoreCase(getStyle("overflow", "visible", false))) {
            if ( getTagType() != BODY ) {
                int height = getSpecifiedHeight();
                if ((height >= 0) &&
                    ((height - getTopInsets()) < innerHeight)) {
                    innerHeight = height - getTopInsets();
                }
            }

            int width = getIntStyle("width", -1, false);
            if (width >= 0)
                setWidth(width);
        }
        
        if (!hasTransform()) setContentHeight(innerHeight);

        // Table cells record the larger of content height and height style less top insets as
        // their height rule instead of setting the height.
        if (this instanceof TableCell) {
            setHeightRule(Math.max(innerHeight, getIntStyle("height", innerHeight) - getTopInsets()));
        } else {
            setHeight( innerHeight );
        }

        if (getDocument().isPdfGeneration()) {
            // In PDF output page-break-before records the top of the margin and page-break-after
            // the bottom of the content, with after winning when both are set; the y is made
            // absolute by adding each ancestor's offset top, plus one.
            int bottom = -1;
            if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
                bottom = getOffsetTop() + getMarginTop();
            }
            if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
                bottom = getOffsetTop() + innerHeight;
            }
            if (bottom >= 0) {
                ContainerNode node = (ContainerNode)getParent();
                do {
                    bottom += node.getOffsetTop();
                } while ((node = (ContainerNode)node.getParent()) != null);
                getDocument().pageBreaks.add(new Integer(bottom + 1));
            }
        }

        } catch (Throwable e ) {
            System.err.println("" + toString() + "\n" + ss);
            e.printStackTrace(System.err);
        }

        // An empty FloatManager is dropped so that paint and isLayoutEmpty see no floats.
        if (floats != null && floats.isEmpty()) {
            floats = null;            
        }
        
    }

    /**
     * True when the list built so far holds a PositionedBox.
     */
    private boolean hasPositionedBox() {
        if (boxes == null || boxes.isEmpty()) return false;
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            if (it.next() instanceof PositionedBox) return true;
        }
        return false;
    }

    protected int getSpecifiedHeight() {
        // An integer height style wins; otherwise a raw Double is truncated, and a length value is
        // resolved by getFloatStyle against the parent's specified height, recursing up the
        // BlockElement parents. -1 means no usable height.
        int height = getIntStyle("height", -1, false);
        if (height >= 0) {
            return height;
        }
        Object h = styles.get("height");
        if (h == null) {
            return -1;
        }
        if (h instanceof Double) {
            return (int) ((Double) h).doubleValue();
        } else if (h instanceof CssValue.LengthValue && getParent() instanceof BlockElement) {
            height = (int) getFloatStyle("height", ((BlockElement) getParent())
                                         .getSpecifiedHeight(), -1.0F);
            if (height >= 0) {
                return height;
            }
        }
        return -1;
    }

    protected int adjustForClear(int top, Node child) {
        // clear left or right moves top to that side's clear edge, both or all below every float;
        // other values or no clear leave top unchanged. floats must exist whenever clear is set.
        String clear = child.getStyle("clear", (String) null, false);
        if (clear != null) {
            if ("left".equalsIgnoreCase(clear)) {
                top = floats.getLeftClearEdge(top);
            } else if ("right".equalsIgnoreCase(clear)) {
                top = floats.getRightClearEdge(top);
            } else if ("both".equalsIgnoreCase(clear) || "all".equalsIgnoreCase(clear)) {
                top = floats.nextClearEdge(top);
            }
        }
        return top;
    }

    protected LineBox newLine(int top, LineBox oldLine) {
        // Each call adds the old line to boxes; the new line spans the width between the float
        // spaces, gaps included, at top, and is partial when either side exceeds 3.
        boxes.add(oldLine);
        int left = getLeftSpace(top);
        int right = getRightSpace(top);
        return new LineBox(this, oldLine, left, top,
                           Math.max(0, getWidth() - right - left), (left > 3 || right > 3));
    }

    protected int finishLine(int top, LineBox line) {
        // Flushes the line and registers it with floats; a non-empty line returns top plus its
        // height, while an empty one lets placeFloat choose the next top, which needs floats.
        line.flush();
        if (floats != null) {
            floats.addFloatLine(line);
        }
        int newTop = top + line.getHeight();
        if (line.isEmpty()) {
            return floats.placeFloat(top, newTop);
        }
        return newTop;
    }

    protected void fitBoxesToWidth() {
        // The block takes its content width only when the width style does not resolve (negative
        // against a 1000 base); every LineBox is set to contentWidth in either case.
        if ((int)getFloatStyle("width", 1000.0F, -1.0F) < 0) {
            setWidth(contentWidth);
        }

        if (boxes != null) {
            for (Iterator i = boxes.iterator(); i.hasNext(); ) {
                Box box = (Box) i.next();
                if (box instanceof LineBox) {
                    ( (LineBox) box).setWidth(contentWidth);
                }
            }
        }
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public boolean isLayoutEmpty() {
        // A block never laid out with children has no boxes and counts as empty; otherwise it is
        // empty when no boxes and no floats remain.
        if (boxes == null) {
            return true;
        }
        return boxes.isEmpty() && (floats == null || floats.isEmpty());
    }

    /**
     * Retrieves the total width of this box
     * @return  The total width of this box
     */
    public int getTotalWidth() {
        // Content width plus the margin sum.
        return contentWidth + getMarginLeftSum();
    }

    public int getLeftFloatWidth(int top) {
        int leftWidth = 0;

        if (this instanceof Table_NOT_USED) {
            return leftWidth;
        }

        // Intrusion of the parent's floats at this block's offset top plus top, in the parent's
        // coordinates and without the 3 gap; 0 when the parent is not a BlockElement or is an
        // AnonymousBox.
        Node parent = getParent();
        if (parent instanceof BlockElement && !(parent instanceof AnonymousBox)) {
            leftWidth =
                ( (BlockElement) parent).getLeftSpaceWithGap(getOffsetTop() +
                top, false);
        }

        return leftWidth;
    }

    public int getRightFloatWidth(int top) {
        int rightWidth = 0;

        if (this instanceof Table_NOT_USED) {
            return rightWidth;
        }

        // Mirror of the left side, asking the parent for its right space.
        Node parent = getParent();
        if (parent instanceof BlockElement && !(parent instanceof AnonymousBox)) {
            rightWidth =
                ( (BlockElement) parent).getRightSpaceWithGap(getOffsetTop() +
                top, false);
        }
        return rightWidth;
    }

    public int getLeftFloatEdge(int top) {
        // Own float edge, plus the parent's intrusion unless the width is fixed; when own floats
        // are present the parent is asked at the bottom of those floats instead of at top.
        int edge = floats == null ? 0 : floats.getLeftFloatEdge(top);

        if (!widthFixed) {
            edge += getLeftFloatWidth(edge > 0 ? floats.getLeftFloatBottom(top) : top);
        }
        return edge;
    }

    public int getRightFloatEdge(int top) {
        // Mirror of the left edge for right floats.
        int edge = floats == null ? 0 : floats.getRightFloatEdge(top);

        if (!widthFixed) {
            edge += getRightFloatWidth(edge > 0 ? floats.getRightFloatBottom(top) : top);
        }

        return edge;
    }

    public int getLeftSpace(int top) {
        return getLeftSpaceWithGap(top, true);
    }

    public int getLeftSpaceWithGap(int top, boolean addGap) {
        // Own floats decide; only with none at this top, and no fixed width, do the parent's
        // floats count. A gap of 3 is added to any positive space when asked: an own float edge of
        // 120 gives 123.
        int space = floats == null ? 0 : floats.getLeftFloatEdge(top);
        if (space == 0 && !widthFixed) {
            space = getLeftFloatWidth(top);
        }

        if (addGap && space > 0) {
            space += 3;
        }

        return space;
    }

    public int getRightSpace(int top) {
        return getRightSpaceWithGap(top, true);
    }

    public int getRightSpaceWithGap(int top, boolean addGap) {
        // Mirror of the left space for right floats.
        int space = floats == null ? 0 : floats.getRightFloatEdge(top);
        if (space == 0 && !widthFixed) {
            space = getRightFloatWidth(top);
        }

        if (addGap && space > 0) {
            space += 3;
        }

        return space;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public boolean appendText(String text) {
        // Text is merged into the last child when it is a TextNode; false means nothing was
        // appended.
        if (getChildCount() > 0) {
            Node child = getChild(getChildCount() - 1);
            if (child != null && (child instanceof TextNode)) {
                ((TextNode)child).appendContent(text);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the baseline of the first line or block box, or the font
     * baseline if there are none.
     */
    public int getPreferredWidth() {
        // Returns a baseline rather than a width: the first LineBox or BlockBox baseline in boxes,
        // skipping other box kinds, or the font baseline when there is none. An LI never laid out
        // returns 0.
        loadFont((String) null);
        if (boxes == null && getTagType() == LI) {
            return 0;
        }
        float fontSize = getFontSize();
        int lineHeight = getLineHeight();
        int baseline = TextNode.computeBaseline(font, fontSize, lineHeight);
        if (boxes != null && !boxes.isEmpty()) {
            for (Iterator i = boxes.iterator(); i.hasNext(); ) {
                Box box = (Box) i.next();
                if (box instanceof LineBox) {
                    return ((LineBox)box).getBaseline();
                }
                if (box instanceof BlockBox) {
                    return ((BlockBox)box).getBaseline();
                }
            }
            return baseline;
        }
        return baseline;
    }

    public int getBottomExtent(int top) {
        // Lowest painted y of this block and its BlockElement descendants, measured from top;
        // hidden blocks report 0, getFloat() 1 converts to page y, and overflow: hidden stops the
        // descent at the block's own padding bottom.
        if (isHidden()) {
            return 0;
        }
        int y = top + getOffsetTop() + getRelativeTop();
        if (getFloat() == 1) {
            y = toPageY(y);
        }
        int iY = y + getHeight() + getBorderBottom() + getPaddingBottom();
        if ("hidden".equalsIgnoreCase(getStyle("overflow", "visible", false))) {
            return iY;
        }

        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChild(i);
            if (child instanceof BlockElement) {
                iY = Math.max(iY, ((BlockElement)child).getBottomExtent(y));
            }
        }
        return iY;
    }

    public String toString() {
        // Printed with the debug text when layout throws.
        return "BlockElement(" + getTagType() + ") " +
                (id == null ? "" : " #" + id + ", ") + styles;
    }
    
    /**
     * Letter labels for a zero-based index in bijective base 26: 0 is a, 25 is z, 26 is aa, 701 is
     * zz and 702 is aaa.
     */
    public static class AlphaNumeral
    {
        private final int value;
        private final boolean lowerCase;
        
        public AlphaNumeral(int value, boolean lowerCase) {
            // Accepts 0 to 17576; anything outside throws NumberFormatException.
            if (value < 0) {
                throw new NumberFormatException("Value of AlphaNumeral must be positive.");
            }
            else if (value > 17576) {
                throw new NumberFormatException("Maximum number of list items 17576 is exceeded.");
            }
            
            this.value = value;
            this.lowerCase = lowerCase;
        }
        
        public String toString() {
            String s = "";
            char c;
            
            if (value < 26) {
                c = (char)(97 + value);
                s = s + c;
            }
            else if (value < 702) {  // 702 = (26 + 1) * 26   
                // Two letters: 701 gives the last letter 701 % 26 = 25 and the first 701 / 26 - 1
                // = 25, so zz.
                int offset = value % 26;
                int a = value / 26 - 1;
                c = (char)(97 + a);
                s = s + c;
                c = (char)(97 + offset);
                s = s + c;
            } 
            else {
                // Three letters: 702 gives last 0, middle (27 - 1) % 26 = 0 and first (702 - 26) /
                // 676 - 1 = 0, so aaa.
                int offset = value % 26;
                int b = ((value / 26) - 1) % 26; 
                int a = ((value - 26) / 676) - 1;
                c = (char)(97 + a);
                s = s + c;
                c = (char)(97 + b);
                s = s + c;
                c = (char)(97 + offset);
                s = s + c;
            }
            
            // Upper case is made from the lower-case string.
            if (!lowerCase) {
                s = s.toUpperCase();
            }
         
            return s;    
        }    
    }

    /**
     * Roman numerals for 1 to 3999, built greedily from a value table that includes the
     * subtractive pairs.
     */
    public static class RomanNumeral
    {
        private final int value;
        /**
         * The two tables run in parallel, largest value first.
         */
        private static int[] ROMAN_VALUES = new int[] {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        private static String[] ROMAN_SYMBOLS = new String[] {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
                
        public RomanNumeral(int value) {
            if (value < 1) {
                throw new NumberFormatException("Value of RomanNumeral must be positive.");
            }
            else if (value > 3999) {
                throw new NumberFormatException("Maximum number of list items 3999 is exceeded.");
            }
            
            this.value = value;
        }
        
        public String toString() {
            String s = "";
            int past = value;
            
            // Each value is taken as often as it fits: 1994 gives M, then CM, XC and IV, so
            // MCMXCIV.
            for (int i = 0; i < ROMAN_VALUES.length; i++) {
                while (past >= ROMAN_VALUES[i]) {
                    s = s + ROMAN_SYMBOLS[i];
                    past -= ROMAN_VALUES[i];
                }
            }
            
            return s;
        }
    }
}
