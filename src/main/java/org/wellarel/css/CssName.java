/*
 * Represents a CSS name or keyword as trimmed, case-sensitive text, and keeps one shared instance
 * for each distinct text. Class initialization runs in three steps: it creates internTable, then
 * builds the named constants, and then the static block registers those constants under their
 * toString() text. After that, intern() returns the predefined constant for known text such as
 * "bold", and creates and caches a new instance for any other text. Names obtained through
 * intern() are therefore unique per text and can be compared by reference, while equals, hashCode
 * and compareTo work on the text itself. print writes the bare text with no quoting.
 */
package org.wellarel.css;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Implements CSS property name. All names are case sensitive.
 * 
 */
public class CssName extends CssTerm implements Comparable {
    /**
     * The trimmed, case-sensitive text of the name, so "Bold" and "bold" stay different names. It
     * is null only when the package-private constructor is called directly with null, because
     * intern() replaces null with the empty string first. hashCode, equals and compareTo all read
     * it without a null check.
     */
    private String value;

    /**
     * Shared lookup from trimmed name text to its single CssName instance; intern() reads and
     * fills it. It must be declared before the constants and the static block below, because Java
     * runs static initializers in textual order. A capacity of 200 gives HashMap 256 buckets with
     * a resize threshold of 192 (256 × 0.75), so the 185 registrations made in the static block
     * fit without rehashing. This class never removes entries, so every distinct string passed to
     * intern() stays here for the life of the class.
     */
    public static HashMap internTable = new HashMap(200);

    /**
     * The constants are created once during class initialization, after internTable exists and
     * before the static block runs. The constructor does not touch internTable, so a constant can
     * only be found by intern() through its own put in the static block. A constant added here
     * without a matching put makes intern() build a second instance with the same text. That
     * instance is equal by equals() but is not the same reference as the constant.
     */
    public static final CssName FONT_FAMILY = new CssName("font-family");

    public static final CssName FONT_STYLE = new CssName("font-style");

    public static final CssName FONT_VARIANT = new CssName("font-variant");

    public static final CssName FONT_WEIGHT = new CssName("font-weight");

    public static final CssName FONT_SIZE = new CssName("font-size");

    public static final CssName FONT = new CssName("font");

    public static final CssName RULES = new CssName("rules");

    public static final CssName FRAME = new CssName("frame");

    public static final CssName COLOR = new CssName("color");

    public static final CssName TEXT = new CssName("text");

    public static final CssName CELL_PADDING = new CssName("cellpadding");

    public static final CssName CELL_SPACING = new CssName("cellspacing");

    public static final CssName MARGIN_WIDTH = new CssName("marginwidth");

    public static final CssName MARGIN_HEIGHT = new CssName("marginheight");

    public static final CssName BACKGROUND_COLOR = new CssName(
            "background-color");

    public static final CssName BACKGROUND_IMAGE = new CssName(
            "background-image");

    public static final CssName BACKGROUND_REPEAT = new CssName(
            "background-repeat");

    public static final CssName BACKGROUND_ATTACHMENT = new CssName(
            "background-attachment");

    public static final CssName BACKGROUND_POSITION = new CssName(
            "background-position");
    
    public static final CssName BACKGROUND = new CssName(
            "background");
    
    public static final CssName BACKGROUND_POSITION_X = new CssName(
            "background-position-x");
    
    public static final CssName BACKGROUND_POSITION_Y = new CssName(
            "background-position-y");

    public static final CssName WORD_SPACING = new CssName("word-spacing");

    public static final CssName LETTER_SPACING = new CssName("letter-spacing");

    public static final CssName TEXT_DECORATION = new CssName("text-decoration");

    /**
     * TEXT_DECORATION_U, _S and _O have their own texts and are registered separately from
     * TEXT_DECORATION. intern("text-decoration") returns TEXT_DECORATION, and only the exact texts
     * ending in "-u", "-s" or "-o" resolve to these three.
     */
    public static final CssName TEXT_DECORATION_U = new CssName(
            "text-decoration-u");

    public static final CssName TEXT_DECORATION_S = new CssName(
            "text-decoration-s");

    public static final CssName TEXT_DECORATION_O = new CssName(
    "text-decoration-o");

    public static final CssName VERTICAL_ALIGN = new CssName("vertical-align");

    public static final CssName TEXT_TRANSFORM = new CssName("text-transform");

    public static final CssName DATE_FORMAT = new CssName("date-format");

    public static final CssName TEXT_ALIGN = new CssName("text-align");

    public static final CssName TEXT_INDENT = new CssName("text-indent");

    public static final CssName LINE_HEIGHT = new CssName("line-height");

    public static final CssName MARGIN_TOP = new CssName("margin-top");

    public static final CssName MARGIN_RIGHT = new CssName("margin-right");
    
    public static final CssName MARGIN_BOTTOM = new CssName("margin-bottom");

    public static final CssName MARGIN_LEFT = new CssName("margin-left");

    public static final CssName MARGIN = new CssName("margin");

    public static final CssName PADDING_TOP = new CssName("padding-top");

    public static final CssName PADDING_RIGHT = new CssName("padding-right");

    public static final CssName PADDING_BOTTOM = new CssName("padding-bottom");

    public static final CssName PADDING_LEFT = new CssName("padding-left");

    public static final CssName PADDING = new CssName("padding");

    public static final CssName BORDER_TOP_WIDTH = new CssName(
            "border-top-width");

    public static final CssName BORDER_RIGHT_WIDTH = new CssName(
            "border-right-width");

    public static final CssName BORDER_BOTTOM_WIDTH = new CssName(
            "border-bottom-width");

    public static final CssName BORDER_LEFT_WIDTH = new CssName(
            "border-left-width");

    public static final CssName BORDER_WIDTH = new CssName("border-width");

    public static final CssName BORDER_COLOR = new CssName("border-color");

    public static final CssName BORDER_SPACING = new CssName("border-spacing");

    public static final CssName BORDER_STYLE = new CssName("border-style");

    public static final CssName BORDER_TOP = new CssName("border-top");

    public static final CssName BORDER_RIGHT = new CssName("border-right");

    public static final CssName BORDER_BOTTOM = new CssName("border-bottom");

    public static final CssName BORDER_LEFT = new CssName("border-left");

    public static final CssName BORDER_COLLAPSE = new CssName("border-collapse");

    public static final CssName BORDER = new CssName("border");

    public static final CssName WIDTH = new CssName("width");

    public static final CssName HEIGHT = new CssName("height");

    public static final CssName MAX_WIDTH = new CssName("max-width");

    public static final CssName MAX_HEIGHT = new CssName("max-height");

    public static final CssName FLOAT = new CssName("float");

    public static final CssName CLEAR = new CssName("clear");

    public static final CssName DISPLAY = new CssName("display");

    public static final CssName VISIBILITY = new CssName("visibility");

    public static final CssName WHITE_SPACE = new CssName("white-space");

    public static final CssName WORD_WRAP = new CssName("word-wrap");

    public static final CssName LIST_STYLE_TYPE = new CssName("list-style-type");

    public static final CssName LIST_STYLE_IMAGE = new CssName(
            "list-style-image");

    public static final CssName LIST_STYLE_POSITION = new CssName(
            "list-style-position");

    public static final CssName LIST_STYLE = new CssName("list-style");

    public static final CssName EMPTY_CELLS = new CssName("empty-cells");

    public static final CssName POSITION = new CssName("position");

    public static final CssName WRITING_MODE = new CssName("writing-mode");

    public static final CssName RELATIVE_OFFSET_Y = new CssName(
            "relative-offset-y");

    public static final CssName RELATIVE_OFFSET_X = new CssName(
            "relative-offset-x");

    public static final CssName ID = new CssName("id");

    public static final CssName CLASS = new CssName("class");

    public static final CssName STYLE = new CssName("style");

    public static final CssName SELF_H_ALIGN = new CssName("self-h-align");

    public static final CssName BORDER_TOP_COLOR = new CssName(
            "border-top-color");

    public static final CssName BORDER_RIGHT_COLOR = new CssName(
            "border-right-color");

    public static final CssName BORDER_BOTTOM_COLOR = new CssName(
            "border-bottom-color");

    public static final CssName BORDER_LEFT_COLOR = new CssName(
            "border-left-color");

    public static final CssName BORDER_TOP_STYLE = new CssName(
            "border-top-style");

    public static final CssName BORDER_RIGHT_STYLE = new CssName(
            "border-right-style");

    public static final CssName BORDER_BOTTOM_STYLE = new CssName(
            "border-bottom-style");

    public static final CssName BORDER_LEFT_STYLE = new CssName(
            "border-left-style");

    /**
     * These names are registered with lower-case text. Because lookups are case sensitive, an
     * upper-case spelling of any of them misses the table. intern() then caches a separate
     * instance for it, and that instance is not equal to the constant.
     */
    public static final CssName PD4ML_PAGE_BREAK_BORDER_TOP = new CssName(
    "pd4ml-page-break-border-top");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_BOTTOM = new CssName(
    "pd4ml-page-break-border-bottom");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_TOP_COLOR = new CssName(
    "pd4ml-page-break-border-top-color");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR = new CssName(
    "pd4ml-page-break-border-bottom-color");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_TOP_STYLE = new CssName(
    "pd4ml-page-break-border-top-style");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE = new CssName(
    "pd4ml-page-break-border-bottom-style");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH = new CssName(
    "pd4ml-page-break-border-top-width");

    public static final CssName PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH = new CssName(
    "pd4ml-page-break-border-bottom-width");

    public static final CssName TABLE_BORDER = new CssName(
    "table-border");

    public static final CssName PD4ML_ANCHOR_HREF = new CssName(
            "pd4ml-anchor-href");

    public static final CssName PD4ML_ANCHOR_NAME = new CssName(
            "pd4ml-anchor-name");

    public static final CssName PD4ML_DESTINATION_NAME = new CssName(
    "pd4ml-destination-name");

    public static final CssName PD4ML_ANCHOR_TITLE = new CssName(
    "pd4ml-anchor-title");

    public static final CssName PD4ML_VISIBILITY = new CssName(
            "pd4ml-visibility");

    public static final CssName PD4ML_DISPLAY = new CssName(
    "pd4ml-display");
    
    public static final CssName PD4ML_BOOKMARK_VISIBILITY = new CssName(
    "pd4ml-bookmark-visibility");

    public static final CssName PD4ML_TOC_VISIBILITY = new CssName(
    "pd4ml-toc-visibility");
    
    public static final CssName PAGE_BREAK_INSIDE = new CssName(
    "page-break-inside");

    public static final CssName PAGE_BREAK_BEFORE = new CssName(
    "page-break-before");

    public static final CssName PAGE_BREAK_AFTER = new CssName(
    "page-break-after");

    public static final CssName OVERFLOW = new CssName(
            "overflow");

    /**
     * From here to RUN_IN the constants hold keyword texts rather than property texts. intern()
     * treats both kinds the same way: intern("auto") returns AUTO exactly as intern("color")
     * returns COLOR.
     */
    public static final CssName AUTO = new CssName("auto");

    public static final CssName INHERIT = new CssName("inherit");

    public static final CssName HIDDEN = new CssName("hidden");

    public static final CssName NONE = new CssName("none");

    public static final CssName AVOID = new CssName("avoid");

    public static final CssName STATIC = new CssName("static");

    public static final CssName BOTH = new CssName("both");

    public static final CssName MIDDLE = new CssName("middle");

    public static final CssName LEFT = new CssName("left");
    
    public static final CssName RIGHT = new CssName("right");

    public static final CssName BOTTOM = new CssName("bottom");
    
    public static final CssName TOP = new CssName("top");

    public static final CssName CENTER = new CssName("center");

    public static final CssName NORMAL = new CssName("normal");

    public static final CssName PLAINTEXT = new CssName("plaintext");

    public static final CssName ITALIC = new CssName("italic");

    public static final CssName THIN = new CssName("thin");

    public static final CssName BOLD = new CssName("bold");

    public static final CssName BOLDER = new CssName("bolder");

    public static final CssName MEDIUM = new CssName("medium");

    public static final CssName LARGER = new CssName("larger");

    public static final CssName SMALLER = new CssName("smaller");

    public static final CssName PRE = new CssName("pre");

    public static final CssName NOWRAP = new CssName("nowrap");

    public static final CssName SUB = new CssName("sub");

    public static final CssName SUPER = new CssName("super");

    public static final CssName LINE_THROUGH = new CssName("line-through");

    public static final CssName UNDERLINE = new CssName("underline");

    public static final CssName SOLID = new CssName("solid");

    public static final CssName OUTSET = new CssName("outset");

    public static final CssName INSET = new CssName("inset");

    public static final CssName BLINK = new CssName("blink");

    public static final CssName DOTTED = new CssName("dotted");

    public static final CssName IMAGE = new CssName("image");

    public static final CssName CHECKBOX = new CssName("checkbox");

    public static final CssName RADIO = new CssName("radio");

    public static final CssName EMBED = new CssName("embed");

    public static final CssName RTL = new CssName("rtl");
    
    public static final CssName LTR = new CssName("ltr");
    
    public static final CssName ISOLATE = new CssName("isolate");

    public static final CssName BIDI_OVERRIDE = new CssName("bidi-override");

    public static final CssName CITE = new CssName("cite");

    public static final CssName SEPARATE = new CssName("separate");

    public static final CssName START = new CssName("start");

    public static final CssName COLLAPSE = new CssName("collapse");

    public static final CssName BORDER_BOX = new CssName("border-box");

    public static final CssName OPEN_QUOTE = new CssName("open-quote");

    public static final CssName CLOSE_QUOTE = new CssName("close-quote");

    public static final CssName DISC = new CssName("disc");

    public static final CssName CIRCLE = new CssName("circle");

    public static final CssName SQUARE = new CssName("square");

    public static final CssName DECIMAL = new CssName("decimal");

    public static final CssName DECIMAL_LEADING_ZERO = new CssName(
            "decimal-leading-zero");

    public static final CssName LOWER_ROMAN = new CssName("lower-roman");
    
    public static final CssName UPPER_ROMAN = new CssName("upper-roman");
    
    public static final CssName LOWER_GREEK = new CssName("lower-greek");
    
    public static final CssName LOWER_LATIN = new CssName("lower-latin");
    
    public static final CssName UPPER_LATIN = new CssName("upper-latin");
    
    public static final CssName LOWER_ALPHA = new CssName("lower-alpha");
    
    public static final CssName UPPER_ALPHA = new CssName("upper-alpha");

    public static final CssName INLINE = new CssName("inline");

    public static final CssName BLOCK = new CssName("block");

    public static final CssName TABLE = new CssName("table");

    public static final CssName TABLE_ROW = new CssName("table-row");

    public static final CssName TABLE_CAPTION = new CssName("table-caption");

    public static final CssName TABLE_COLUMN = new CssName("table-column");

    public static final CssName TABLE_COLUMN_GROUP = new CssName(
            "table-column-group");

    public static final CssName TABLE_ROW_GROUP = new CssName("table-row-group");

    public static final CssName TABLE_HEADER_GROUP = new CssName(
            "table-header-group");

    public static final CssName TABLE_FOOTER_GROUP = new CssName(
            "table-footer-group");

    public static final CssName TABLE_CELL = new CssName("table-cell");

    public static final CssName LIST_ITEM = new CssName("list-item");

    public static final CssName INLINE_BLOCK = new CssName("inline-block");

    public static final CssName INLINE_TABLE = new CssName("inline-table");

    /**
     * This is the last constant, and the static block must stay below it. The block calls
     * toString() on every constant it registers. Any constant declared after the block would still
     * be null when the block runs, and class initialization would fail with a
     * NullPointerException.
     */
    public static final CssName RUN_IN = new CssName("run-in");

    static {
        // Keys come from toString(), which is the text already trimmed by the constructor, so they
        // match the trimmed text that intern() looks up. HashMap lookups do not depend on
        // insertion order, so the order of these puts does not matter. If two constants ever
        // shared the same text, the later put would replace the earlier one, and intern() would
        // return the later constant.
        internTable.put(NORMAL.toString(), NORMAL);
        internTable.put(PRE.toString(), PRE);
        internTable.put(SUB.toString(), SUB);
        internTable.put(SUPER.toString(), SUPER);
        internTable.put(LINE_THROUGH.toString(), LINE_THROUGH);
        internTable.put(DECIMAL.toString(), DECIMAL);
        internTable.put(DECIMAL_LEADING_ZERO.toString(), DECIMAL_LEADING_ZERO);
        internTable.put(LOWER_ROMAN.toString(), LOWER_ROMAN);
        internTable.put(UPPER_ROMAN.toString(), UPPER_ROMAN);
        internTable.put(LOWER_GREEK.toString(), LOWER_GREEK);
        internTable.put(LOWER_LATIN.toString(), LOWER_LATIN);
        internTable.put(UPPER_LATIN.toString(), UPPER_LATIN);
        internTable.put(LOWER_ALPHA.toString(), LOWER_ALPHA);
        internTable.put(UPPER_ALPHA.toString(), UPPER_ALPHA);
        internTable.put(UNDERLINE.toString(), UNDERLINE);
        internTable.put(CENTER.toString(), CENTER);
        internTable.put(NONE.toString(), NONE);
        internTable.put(SOLID.toString(), SOLID);
        internTable.put(AVOID.toString(), AVOID);
        internTable.put(IMAGE.toString(), IMAGE);
        internTable.put(CHECKBOX.toString(), CHECKBOX);
        internTable.put(RADIO.toString(), RADIO);
        internTable.put(OUTSET.toString(), OUTSET);
        internTable.put(HIDDEN.toString(), HIDDEN);
        internTable.put(RTL.toString(), RTL);
        internTable.put(EMBED.toString(), EMBED);
        internTable.put(LTR.toString(), LTR);
        internTable.put(ISOLATE.toString(), ISOLATE);
        internTable.put(BIDI_OVERRIDE.toString(), BIDI_OVERRIDE);
        internTable.put(PLAINTEXT.toString(), PLAINTEXT);
        internTable.put(BLOCK.toString(), BLOCK);
        internTable.put(ITALIC.toString(), ITALIC);
        internTable.put(CITE.toString(), CITE);
        internTable.put(THIN.toString(), THIN);
        internTable.put(BOLD.toString(), BOLD);
        internTable.put(MEDIUM.toString(), MEDIUM);
        internTable.put(SEPARATE.toString(), SEPARATE);
        internTable.put(LEFT.toString(), LEFT);
        internTable.put(RIGHT.toString(), RIGHT);
        internTable.put(START.toString(), START);
        internTable.put(INSET.toString(), INSET);
        internTable.put(COLLAPSE.toString(), COLLAPSE);
        internTable.put(TABLE_CAPTION.toString(), TABLE_CAPTION);
        internTable.put(BORDER_BOX.toString(), BORDER_BOX);
        internTable.put(AUTO.toString(), AUTO);
        internTable.put(INLINE.toString(), INLINE);
        internTable.put(INLINE_TABLE.toString(), INLINE_TABLE);
        internTable.put(INLINE_BLOCK.toString(), INLINE_BLOCK);
        internTable.put(RUN_IN.toString(), RUN_IN);
        internTable.put(TABLE.toString(), TABLE);
        internTable.put(TABLE_ROW.toString(), TABLE_ROW);
        internTable.put(INHERIT.toString(), INHERIT);
        internTable.put(TABLE_COLUMN.toString(), TABLE_COLUMN);
        internTable.put(TABLE_COLUMN_GROUP.toString(), TABLE_COLUMN_GROUP);
        internTable.put(TABLE_ROW_GROUP.toString(), TABLE_ROW_GROUP);
        internTable.put(MIDDLE.toString(), MIDDLE);
        internTable.put(TABLE_HEADER_GROUP.toString(), TABLE_HEADER_GROUP);
        internTable.put(TABLE_FOOTER_GROUP.toString(), TABLE_FOOTER_GROUP);
        internTable.put(TABLE_CELL.toString(), TABLE_CELL);
        internTable.put(OPEN_QUOTE.toString(), OPEN_QUOTE);
        internTable.put(CLOSE_QUOTE.toString(), CLOSE_QUOTE);
        internTable.put(BOLDER.toString(), BOLDER);
        internTable.put(BLINK.toString(), BLINK);
        internTable.put(LARGER.toString(), LARGER);
        internTable.put(SMALLER.toString(), SMALLER);
        internTable.put(NOWRAP.toString(), NOWRAP);
        internTable.put(DOTTED.toString(), DOTTED);
        internTable.put(DISC.toString(), DISC);
        internTable.put(LIST_ITEM.toString(), LIST_ITEM);
        internTable.put(CIRCLE.toString(), CIRCLE);
        internTable.put(SQUARE.toString(), SQUARE);
        internTable.put(STATIC.toString(), STATIC);
        internTable.put(BOTTOM.toString(), BOTTOM);
        internTable.put(TOP.toString(), TOP);
        internTable.put(BOTH.toString(), BOTH);
        // From here on, property-name constants are registered. They share the same table as the
        // keyword constants above, so a property and a keyword can never have the same text
        // without one mapping replacing the other.
        internTable.put(FONT_FAMILY.toString(), FONT_FAMILY);
        internTable.put(FONT_STYLE.toString(), FONT_STYLE);
        internTable.put(FONT_VARIANT.toString(), FONT_VARIANT);
        internTable.put(FONT_WEIGHT.toString(), FONT_WEIGHT);
        internTable.put(FONT_SIZE.toString(), FONT_SIZE);
        internTable.put(FONT.toString(), FONT);
        internTable.put(RULES.toString(), RULES);
        internTable.put(FRAME.toString(), FRAME);
        internTable.put(COLOR.toString(), COLOR);
        internTable.put(TEXT.toString(), TEXT);
        internTable.put(CELL_PADDING.toString(), CELL_PADDING);
        internTable.put(CELL_SPACING.toString(), CELL_SPACING);
        internTable.put(MARGIN_WIDTH.toString(), MARGIN_WIDTH);
        internTable.put(MARGIN_HEIGHT.toString(), MARGIN_HEIGHT);
        internTable.put(BACKGROUND_COLOR.toString(), BACKGROUND_COLOR);
        internTable.put(BACKGROUND_IMAGE.toString(), BACKGROUND_IMAGE);
        internTable.put(BACKGROUND_REPEAT.toString(), BACKGROUND_REPEAT);
        internTable.put(BACKGROUND_ATTACHMENT.toString(), BACKGROUND_ATTACHMENT);
        internTable.put(BACKGROUND_POSITION.toString(), BACKGROUND_POSITION);
        internTable.put(BACKGROUND.toString(), BACKGROUND);
        internTable.put(BACKGROUND_POSITION_X.toString(), BACKGROUND_POSITION_X);
        internTable.put(BACKGROUND_POSITION_Y.toString(), BACKGROUND_POSITION_Y);
        internTable.put(WORD_SPACING.toString(), WORD_SPACING);
        internTable.put(LETTER_SPACING.toString(), LETTER_SPACING);
        internTable.put(TEXT_DECORATION.toString(), TEXT_DECORATION);
        internTable.put(TEXT_DECORATION_U.toString(), TEXT_DECORATION_U);
        internTable.put(TEXT_DECORATION_S.toString(), TEXT_DECORATION_S);
        internTable.put(TEXT_DECORATION_O.toString(), TEXT_DECORATION_O);
        internTable.put(VERTICAL_ALIGN.toString(), VERTICAL_ALIGN);
        internTable.put(TEXT_TRANSFORM.toString(), TEXT_TRANSFORM);
        internTable.put(DATE_FORMAT.toString(), DATE_FORMAT);
        internTable.put(TEXT_ALIGN.toString(), TEXT_ALIGN);
        internTable.put(TEXT_INDENT.toString(), TEXT_INDENT);
        internTable.put(LINE_HEIGHT.toString(), LINE_HEIGHT);
        internTable.put(MARGIN_TOP.toString(), MARGIN_TOP);
        internTable.put(MARGIN_RIGHT.toString(), MARGIN_RIGHT);
        internTable.put(MARGIN_BOTTOM.toString(), MARGIN_BOTTOM);
        internTable.put(MARGIN_LEFT.toString(), MARGIN_LEFT);
        internTable.put(MARGIN.toString(), MARGIN);
        internTable.put(PADDING_TOP.toString(), PADDING_TOP);
        internTable.put(PADDING_RIGHT.toString(), PADDING_RIGHT);
        internTable.put(PADDING_BOTTOM.toString(), PADDING_BOTTOM);
        internTable.put(PADDING_LEFT.toString(), PADDING_LEFT);
        internTable.put(PADDING.toString(), PADDING);
        internTable.put(BORDER_TOP_WIDTH.toString(), BORDER_TOP_WIDTH);
        internTable.put(BORDER_RIGHT_WIDTH.toString(), BORDER_RIGHT_WIDTH);
        internTable.put(BORDER_BOTTOM_WIDTH.toString(), BORDER_BOTTOM_WIDTH);
        internTable.put(BORDER_LEFT_WIDTH.toString(), BORDER_LEFT_WIDTH);
        internTable.put(BORDER_WIDTH.toString(), BORDER_WIDTH);
        internTable.put(BORDER_COLOR.toString(), BORDER_COLOR);
        internTable.put(BORDER_SPACING.toString(), BORDER_SPACING);
        internTable.put(BORDER_STYLE.toString(), BORDER_STYLE);
        internTable.put(BORDER_TOP.toString(), BORDER_TOP);
        internTable.put(BORDER_RIGHT.toString(), BORDER_RIGHT);
        internTable.put(BORDER_BOTTOM.toString(), BORDER_BOTTOM);
        internTable.put(BORDER_LEFT.toString(), BORDER_LEFT);
        internTable.put(BORDER_COLLAPSE.toString(), BORDER_COLLAPSE);
        internTable.put(BORDER.toString(), BORDER);
        internTable.put(WIDTH.toString(), WIDTH);
        internTable.put(HEIGHT.toString(), HEIGHT);
        internTable.put(MAX_WIDTH.toString(), MAX_WIDTH);
        internTable.put(MAX_HEIGHT.toString(), MAX_HEIGHT);
        internTable.put(FLOAT.toString(), FLOAT);
        internTable.put(CLEAR.toString(), CLEAR);
        internTable.put(DISPLAY.toString(), DISPLAY);
        internTable.put(VISIBILITY.toString(), VISIBILITY);
        internTable.put(WHITE_SPACE.toString(), WHITE_SPACE);
        internTable.put(WORD_WRAP.toString(), WORD_WRAP);
        internTable.put(LIST_STYLE_TYPE.toString(), LIST_STYLE_TYPE);
        internTable.put(LIST_STYLE_IMAGE.toString(), LIST_STYLE_IMAGE);
        internTable.put(LIST_STYLE_POSITION.toString(), LIST_STYLE_POSITION);
        internTable.put(LIST_STYLE.toString(), LIST_STYLE);
        internTable.put(EMPTY_CELLS.toString(), EMPTY_CELLS);
        internTable.put(POSITION.toString(), POSITION);
        internTable.put(WRITING_MODE.toString(), WRITING_MODE);
        internTable.put(RELATIVE_OFFSET_Y.toString(), RELATIVE_OFFSET_Y);
        internTable.put(RELATIVE_OFFSET_X.toString(), RELATIVE_OFFSET_X);
        internTable.put(ID.toString(), ID);
        internTable.put(CLASS.toString(), CLASS);
        internTable.put(STYLE.toString(), STYLE);
        internTable.put(SELF_H_ALIGN.toString(), SELF_H_ALIGN);
        internTable.put(BORDER_TOP_COLOR.toString(), BORDER_TOP_COLOR);
        internTable.put(BORDER_RIGHT_COLOR.toString(), BORDER_RIGHT_COLOR);
        internTable.put(BORDER_BOTTOM_COLOR.toString(), BORDER_BOTTOM_COLOR);
        internTable.put(BORDER_LEFT_COLOR.toString(), BORDER_LEFT_COLOR);
        internTable.put(BORDER_TOP_STYLE.toString(), BORDER_TOP_STYLE);
        internTable.put(BORDER_RIGHT_STYLE.toString(), BORDER_RIGHT_STYLE);
        internTable.put(BORDER_BOTTOM_STYLE.toString(), BORDER_BOTTOM_STYLE);
        internTable.put(BORDER_LEFT_STYLE.toString(), BORDER_LEFT_STYLE);
        // Longer multi-part texts are registered the same way as short ones. The key is the whole
        // hyphenated string, so a partial text such as only its first segment never matches these
        // entries.
        internTable.put(PD4ML_PAGE_BREAK_BORDER_TOP.toString(), PD4ML_PAGE_BREAK_BORDER_TOP);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_BOTTOM.toString(), PD4ML_PAGE_BREAK_BORDER_BOTTOM);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_TOP_COLOR.toString(), PD4ML_PAGE_BREAK_BORDER_TOP_COLOR);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR.toString(), PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_TOP_STYLE.toString(), PD4ML_PAGE_BREAK_BORDER_TOP_STYLE);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE.toString(), PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH.toString(), PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH);
        internTable.put(PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH.toString(), PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH);
        internTable.put(TABLE_BORDER.toString(), TABLE_BORDER);
        internTable.put(PD4ML_ANCHOR_HREF.toString(), PD4ML_ANCHOR_HREF);
        internTable.put(PD4ML_ANCHOR_NAME.toString(), PD4ML_ANCHOR_NAME);
        internTable.put(PD4ML_DESTINATION_NAME.toString(), PD4ML_DESTINATION_NAME);
        internTable.put(PD4ML_ANCHOR_TITLE.toString(), PD4ML_ANCHOR_TITLE);
        internTable.put(PD4ML_VISIBILITY.toString(), PD4ML_VISIBILITY);
        internTable.put(PD4ML_DISPLAY.toString(), PD4ML_DISPLAY);
        internTable.put(PD4ML_BOOKMARK_VISIBILITY.toString(), PD4ML_BOOKMARK_VISIBILITY);
        internTable.put(PD4ML_TOC_VISIBILITY.toString(), PD4ML_TOC_VISIBILITY);
        internTable.put(PAGE_BREAK_INSIDE.toString(), PAGE_BREAK_INSIDE);
        internTable.put(PAGE_BREAK_BEFORE.toString(), PAGE_BREAK_BEFORE);
        internTable.put(PAGE_BREAK_AFTER.toString(), PAGE_BREAK_AFTER);
        // This is the last registration. Every constant that should resolve through intern() needs
        // its own put in this block, and each new key adds to the table sized by the capacity
        // given to internTable.
        internTable.put(OVERFLOW.toString(), OVERFLOW);
    }

    /**
     * Package-private, so code outside org.wellarel.css obtains names through intern(). Surrounding
     * whitespace is trimmed, so " color " stores "color". A null argument is kept as null rather
     * than turned into "".
     */
    CssName(String val) {
        // Trimming here uses the same rule as intern(), which keeps the keys built from toString()
        // in the same form intern() searches for. For example, a constant declared with " top "
        // would still be found by intern("top").
        value = (val != null) ? val.trim() : null;
    }

    public void print(PrintWriter os) {
        // Writes only the stored text, with no quotes or escaping, so FONT_SIZE prints as
        // font-size. PrintWriter.print(String) writes the word null when the value is null.
        os.print(value);
    }

    /**
     * Delegates to the text, so two instances with the same text hash alike, which keeps hashCode
     * consistent with equals. It requires a non-null value, which intern() always provides.
     */
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Returns the stored trimmed text unchanged. The static block uses this as the lookup key, and
     * compareTo uses it to order names against objects that are not CssName.
     */
    public String toString() {
        return value;
    }

    public boolean equals(Object o) {
        // Matches only when both objects have exactly the same runtime class, so an instance of a
        // subclass never equals a CssName even with identical text. The argument must be non-null,
        // because its getClass() is called first. Text comparison uses String.equals and is case
        // sensitive, so intern("color").equals(COLOR) is true and intern("Color").equals(COLOR) is
        // false.
        if (o.getClass() == this.getClass()) {
            CssName n = (CssName) o;
            return n.value.equals(this.value);
        } else
            return false;
    }

    /**
     * Returns the shared instance for the given text, creating and caching it on first use. The
     * cache means repeated calls with the same text always give the same reference. For example,
     * intern("  bold\t") trims to "bold", finds the constant registered in the static block and
     * returns BOLD itself. A first call with "foo" misses the table, builds a new CssName, stores
     * it under "foo" and returns it, and a second call with " foo " then returns that same stored
     * instance. Entries are added even for text that is not a known name.
     */
    public static CssName intern(String val) {
        // Null becomes the empty string, so intern(null) yields a cached name whose text is "",
        // never one with a null value. This keeps hashCode, equals and compareTo usable on every
        // interned result.
        if (val == null)
            val = "";
        else
            val = val.trim();
        // The lookup uses the trimmed text, so inputs that differ only in surrounding whitespace
        // share one entry. Inputs that differ in case get separate entries.
        CssName n = (CssName) internTable.get(val);
        // A miss creates the instance and stores it under the same trimmed key before returning
        // it. Later calls therefore find it instead of building another. The check and the insert
        // happen as two separate steps on a plain HashMap.
        if (n == null) {
            n = new CssName(val);
            internTable.put(val, n);
        }
        return n;
    }

    /**
     * Orders names by their text using String.compareTo, which compares character by character.
     * For example, COLOR.compareTo(BORDER) compares 'c' (99) with 'b' (98) and returns 1, so
     * "color" sorts after "border". Likewise, "Color" against "color" gives 67 minus 99, which is
     * -32, so upper-case text sorts first.
     */
    public int compareTo(Object o) {
        // A name compared with itself returns 0 immediately without reading the text.
        if (o == this) {
            return 0;
        } else if (o instanceof CssName) {
            CssName t = (CssName) o;
            return this.value.compareTo(t.value);
        } else {
            // For any other object, the object's toString() text is compared. This lets a CssName
            // be ordered against plain strings: COLOR.compareTo("color") returns 0. By contrast,
            // equals only matches another CssName, and the argument must be non-null because its
            // toString() is called.
            return this.value.compareTo(o.toString());
        }
    }

}
