/*
 * Turns the layout engine's text and drawing calls into an RTF document instead of pixels, so most
 * of the Graphics2D shape, transform and paint methods do nothing, while the text, block, list,
 * table and image methods write RTF markup. Work happens in two passes chosen by startDocument's
 * mode. In mode 1, list numbers, fonts and colors are collected while writes are dropped. In mode
 * 2, the preamble with the collected font, color and list tables is printed and content is
 * written. Content builds up in a StringBuffer that flush prints, except while a table is open,
 * when it goes into the innermost RtfTable. The writers share flags (needsSpace, atLineStart,
 * afterBlock) that decide where delimiting spaces, leading-space trimming and paragraph separators
 * go.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.ImageEncoder;

/**
 * startDocument resets only mode and currentFont, so the font, color and list tables and the
 * margin extras built in the first pass are still present when the second pass prints the
 * preamble.
 */
public class RtfGraphics extends Graphics2D
        implements RtfOutputSink, PageOutputDevice {
    /**
     * Layout width in pixels that the content width between the margins stands for; copied into
     * instances made by create.
     */
    private int pixelWidth;
    private Dimension pageSize;
    /**
     * Page margins in the same point unit as pageSize; top and bottom also give the header and
     * footer distances in the preamble.
     */
    private Insets margins;
    /**
     * Twips between the left and right margins: a 595-point page with 36-point margins gives (595
     * - 36 - 36) * 20 = 10460.
     */
    private int contentWidth;
    /**
     * Twips per layout pixel, used for every size this class writes; 10460 twips over 800 pixels
     * gives 13.075, so a 10-pixel gap becomes (int)(130.75 + 0.5) = 131 twips.
     */
    private double twipsPerPixel;
    private int lastTableIndex = -1;
    private int textCounter = 0;
    /**
     * Output waiting for flush; text written while a table is open goes into that table's content
     * instead and only lands here when the outermost table ends.
     */
    private StringBuffer buffer = new StringBuffer();
    private Color foreground = null;
    private Color background = null;
    private Font currentFont = null;
    /**
     * Font controls of the latest font change (index, bold and italic switches, size); list
     * definitions and items write it after \plain so list text keeps the current font. Starts as
     * \f1, the font the preamble selects.
     */
    private String fontCode = "\\f1";
    /**
     * Foreground color control last set by setColor, repeated in list items after \plain resets
     * character formatting.
     */
    private String colorCode = "";
    /**
     * Kept only for getClip and getClipBounds; no RTF is written for clipping.
     */
    private Rectangle clip;
    private String title;
    private String author;
    /**
     * Color table body, printed by startDocument after an empty first entry so the entry at
     * position n has index n; colorIndex maps Color.toString to that index, and that string holds
     * red, green and blue but not alpha.
     */
    private String colorTable = "";
    private HashMap colorIndex = new HashMap();
    /**
     * Font table body and the map from font name to its \f number; numbering starts at 1, so the
     * first font added becomes \f1.
     */
    private String fontTable = "";
    private HashMap fontIndex = new HashMap();
    /**
     * List definitions and their override entries; both are printed only in the preamble, so they
     * must be filled before startDocument(2).
     */
    private String listTable = "";
    private String listOverrideTable = "";
    /**
     * Left indents in twips for list levels 0 to 8, 360 apart; with the -360 first-line indent the
     * marker hangs one step to the left, e.g. level 2 has \li1440 and its marker starts at 1080.
     */
    private static final int[] indentSteps = {720, 1080, 1440, 1800,
            2160, 2520, 2880, 3240, 3600};
    /**
     * Maps the caller's list id, as a string, to the RTF list number; created on first use in mode
     * 1.
     */
    private HashMap listIds;
    /**
     * Last RTF list number handed out; incremented only in mode 1.
     */
    private int listCount = 0;
    /**
     * Innermost open table, or null outside tables; enclosing tables wait on tableStack until the
     * inner one ends.
     */
    private RtfTable currentTable;
    private Stack tableStack = new Stack();
    private boolean enabled = true;
    /**
     * Set after every raw or control write; writeText then prefixes a space so RTF reads it as the
     * delimiter ending the preceding control word, e.g. \b followed by the text hi becomes \b hi
     * rather than \bhi.
     */
    private boolean needsSpace = true;
    /**
     * True at the start of a block or cell; while it or afterBlock is set, leading spaces are
     * trimmed and whitespace-only text is dropped.
     */
    private boolean atLineStart = true;
    /**
     * True just after a block or table closes; beginBlock then writes no {\par} separator, since a
     * paragraph mark was already written.
     */
    private boolean afterBlock = false;
    /**
     * Set by setPendingBreak and cleared by beginBlock; while set, leading spaces of text are kept
     * even at a line start.
     */
    private boolean pendingBreak = false;
    /**
     * Adds \titlepg to the preamble so the first-page header and footer groups written by
     * beginHeader(true) and beginFooter(true) apply.
     */
    private boolean titlePage;
    /**
     * Makes setMargins honor only its first call.
     */
    private boolean sectionSet = false;
    /**
     * Extra margins in pixels from setMargins, added to the page margins in startDocument.
     */
    private int leftExtra = 0;
    private int topExtra = 0;
    private int rightExtra = 0;
    private int bottomExtra = 0;
    /**
     * Public because RtfTable reads it to add right-to-left row and paragraph controls.
     */
    public boolean rightToLeft;
    private PrintStream out;
    private boolean justified;
    /**
     * Pass selector set by startDocument: text, raw and control writes, images and the preamble
     * happen only in mode 2, while list numbering and registerColor act only in mode 1. At its
     * initial 0 all of those are dropped.
     */
    private int mode;

    /**
     * Page size and margins are in points and pixelWidth is the layout width mapped onto them; the
     * stream is wrapped in a PrintStream that flush writes through.
     */
    public RtfGraphics(OutputStream out, int pixelWidth, Dimension pageSize,
                       Insets margins, boolean titlePage, boolean rightToLeft) {
        this.pixelWidth = pixelWidth;
        this.pageSize = pageSize;
        this.margins = margins;
        this.titlePage = titlePage;
        this.rightToLeft = rightToLeft;
        contentWidth = ((pageSize.width - margins.left - margins.right) * 20);
        // Math.max keeps a zero pixelWidth from dividing by zero; the scale is then the whole
        // content width per pixel.
        twipsPerPixel = (double) contentWidth / Math.max(1, pixelWidth);
        this.out = new PrintStream(out);
    }

    /**
     * Called once per pass; mode 2 prints the preamble at once, so fonts, colors, lists, title,
     * author and setMargins values must be in place before it.
     */
    public void startDocument(int mode) {
        this.mode = mode;
        // Forgetting the font makes the first setFont or applyFont of the pass write its controls
        // even if the font equals the last one of the previous pass.
        currentFont = null;
        if (mode == 2) {
            String preamble = "{\\rtf1\n";
            // Title and author were already escaped by their setters.
            preamble += "{\\info";
            if (title != null) {
                preamble += "\n{\\title " + title + "}";
            }
            if (author != null) {
                preamble += "\n{\\author " + author + "}";
            }
            preamble += "\n}\n";
            // Page sizes are points times 20. Each margin adds its setMargins extra in pixels
            // converted with twipsPerPixel and rounded, e.g. left 36 points plus 10 pixels at
            // 13.075 gives (int)(720 + 130.75 + 0.5) = 851. The same values go to the document and
            // the section margins.
            preamble += (titlePage ? "\\titlepg\\sbkpage" : "") +
                    "\\pgwsxn" + (int) (pageSize.getWidth() * 20) +
                    "\\pghsxn" + (int) (pageSize.getHeight() * 20) +
                    "\\paperw" + (int) (pageSize.getWidth() * 20) +
                    "\\paperh" + (int) (pageSize.getHeight() * 20) +
                    "\\headery" + (margins.top * 20) +
                    "\\footery" + (margins.bottom * 20) +
                    // document margins
                    "\\margl" + (int) ((margins.left * 20) +
                    (leftExtra * twipsPerPixel) + 0.5) +
                    "\\margr" + (int) ((margins.right * 20) +
                    (rightExtra * twipsPerPixel) + 0.5) +
                    "\\margt" + (int) ((margins.top * 20) +
                    (topExtra * twipsPerPixel) + 0.5) +
                    "\\margb" + (int) ((margins.bottom * 20) +
                    (bottomExtra * twipsPerPixel) + 0.5) +
                    // section margins
                    "\\marglsxn" + (int) ((margins.left * 20) +
                    (leftExtra * twipsPerPixel) + 0.5) +
                    "\\margrsxn" + (int) ((margins.right * 20) +
                    (rightExtra * twipsPerPixel) + 0.5) +
                    "\\margtsxn" + (int) ((margins.top * 20) +
                    (topExtra * twipsPerPixel) + 0.5) +
                    "\\margbsxn" + (int) ((margins.bottom * 20) +
                    (bottomExtra * twipsPerPixel) + 0.5) +
                    "\\widowctrl" +
                    "\\f1\\i0\\b0\\fs16";
            // The {\rtf1 group opened above is left open here; content written after this goes
            // inside it.
            out.print(preamble);
            if (!"".equals(fontTable)) {
                out.print("{\\fonttbl" + fontTable + "\n}\n");
            }
            if (!"".equals(colorTable)) {
                // The semicolon right after \colortbl is the empty first entry, which is why
                // indexOfColor numbers colors from 1.
                out.print("{\\colortbl;" + colorTable + "\n}\n");
            }
            out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
            if (!"".equals(listTable)) {
                out.print("{\\*\\listtable" + listTable + "}\n");
                out.print("{\\listoverridetable" + listOverrideTable + "}\n");
            }
            // Also prints any content buffered before this call.
            flush();
        }
    }

    /**
     * Values are pixels; only the first call sticks, and it must come before startDocument(2) to
     * reach the preamble margins.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        if (!sectionSet) {
            leftExtra = left;
            topExtra = top;
            rightExtra = right;
            bottomExtra = bottom;
            sectionSet = true;
        }
    }

    /**
     * Opens a header group, the first-page variant when first is true; the header content goes
     * between this and endHeader, which closes the group.
     */
    public void beginHeader(boolean first) {
        if (first) {
            writeRaw("\n{\\headerf\\pard");
        } else {
            writeRaw("\n{\\header\\pard");
        }
    }

    public void endHeader() {
        writeRaw("}");
    }

    /**
     * Same pairing as beginHeader, for footers.
     */
    public void beginFooter(boolean first) {
        if (first) {
            writeRaw("\n{\\footerf\\pard");
        } else {
            writeRaw("\n{\\footer\\pard");
        }
    }

    public void endFooter() {
        writeRaw("}");
    }

    /**
     * Prints and empties the buffer; markup inside open tables is not printed, since it lives in
     * RtfTable.content until the outermost table ends.
     */
    public void flush() {
        out.print(buffer.toString());
        out.flush();
        buffer = new StringBuffer();
    }

    /**
     * Escapes and appends text, only in mode 2. At a block or cell start, leading spaces are
     * dropped unless a break is pending, and whitespace-only text is dropped; after a control word
     * a space is prefixed. So writeText("  hi") right after beginBlock adds " hi", where the
     * single space ends the preceding control word.
     */
    public void writeText(String value) {
        if (!(mode == 2 && enabled)) {
            return;
        }
        if (value == null || value.equals("")) {
            return;
        }
        String text = escapeRtf(value);
        boolean blank = text.trim().equals("");
        // Only plain spaces are trimmed; the loop always finds a non-space because the text is not
        // blank.
        if (!blank && !pendingBreak && (atLineStart || afterBlock) &&
                text.startsWith(" ")) {
            // trim spaces at block start
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != ' ') {
                    text = text.substring(i);
                    break;
                }
            }
        }
        if (needsSpace) {
            // ensure whitespace between commands and text
            text = " " + text;
        }
        // Checked after the prefix is built, so a blank string at a block start writes nothing and
        // leaves every flag as it was.
        if ((atLineStart || afterBlock) && blank) {
            return;
        }
        // Inside a table the text goes through appendText, which marks the current cell as having
        // content.
        if (currentTable != null) {
            currentTable.appendText(text);
        } else {
            buffer.append(text);
        }
        // Clearing the flags stops later spaces in the same block from being trimmed.
        atLineStart = false;
        afterBlock = false;
        needsSpace = false;
    }

    private String escapeRtf(String value) {
        if (value == null || value.length() == 0) {
            // Null and empty input both give an empty string.
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '{' || ch == '}' || ch == '\\') {
                result.append('\\').append(ch);
            } else if (ch > (char) 31 && ch < (char) 128 || ch == '\n') {
                result.append(ch);
            } else {
                result.append("\\u").append((short) ch).append("?");
            }
        }
        // restore reserved placeholder sequences as raw RTF characters
        if (value.indexOf("$[/]") >= 0) {
            String s = result.toString();
            s = StringUtil.replace(s, "$[/]", "\\");
            s = StringUtil.replace(s, "$[<]", "{");
            s = StringUtil.replace(s, "$[>]", "}");
            return s;
        }
        return result.toString();
    }

    /**
     * Appends markup unchanged, only in mode 2; inside a table it counts as cell content.
     * needsSpace is always set, since the markup may end in a control word.
     */
    public void writeRaw(String value) {
        if (!(mode == 2 && enabled)) {
            return;
        }
        if (currentTable != null) {
            currentTable.appendText(value);
        } else {
            buffer.append(value);
        }
        needsSpace = true;
    }

    /**
     * Like writeRaw, but inside a table the value goes through appendTrackedText, which does not
     * count as cell content and remembers the value so it is repeated ahead of content added after
     * a nested table begins.
     */
    public void writeControl(String value) {
        if (!(mode == 2 && enabled)) {
            return;
        }
        if (currentTable != null) {
            currentTable.appendTrackedText(value);
        } else {
            buffer.append(value);
        }
        needsSpace = true;
    }

    /**
     * Same as atLineStart; beginBlock uses it to skip its separator at a block start.
     */
    private boolean isAtParagraphStart() {
        return atLineStart;
    }

    /**
     * True only inside a table whose current cell has had no appendText since writeCell(false);
     * controls from writeControl do not count, and outside tables the answer is false.
     */
    public boolean isCellEmpty() {
        if (currentTable == null) return false;
        return !currentTable.hasContent();
    }

    /**
     * Removes the last occurrence of value and everything after it, but only when what follows is
     * whitespace: content ending in \par} plus a newline, with value \par}, is cut to just before
     * \par and true is returned, while \par}x returns false unchanged. Works on the open table's
     * content or on the buffer, so text already flushed cannot be removed.
     */
    public boolean removeTrailingText(String value) {
        if (value == null || value.equals("")) return false;
        StringBuffer target;
        if (currentTable != null) {
            target = currentTable.content;
        } else {
            target = buffer;
        }
        if (target.length() == 0) {
            return false;
        }
        int lastIndexOf = target.lastIndexOf(value);
        if (lastIndexOf < 0) {
            return false;
        }
        // Any non-whitespace after the match means value is not the tail.
        for (int i = lastIndexOf + value.length(); i < target.length(); i++) {
            if (!Character.isWhitespace(target.charAt(i))) {
                return false;
            }
        }
        if (currentTable != null) {
            currentTable.content.setLength(lastIndexOf);
        } else {
            buffer.setLength(lastIndexOf);
        }
        return true;
    }

    /**
     * Writes a fixed small embedded picture scaled to the given pixel size, as a \shppict picture
     * with a \nonshppict fallback, inside its own group after a \line and ending in a paragraph
     * mark. Paragraph properties are then reset with \pard, keeping the next paragraph in the
     * table when one is open.
     */
    public void writePlaceholderPicture(int width, int height, String align) {
        // Pixels converted to twips and rounded, e.g. 40 pixels at 13.075 gives 523.
        int widthTwips = (int) ((double) width * twipsPerPixel + 0.5);
        int heightTwips = (int) ((double) height * twipsPerPixel + 0.5);
        String alignCode = "";
        if ("left".equals(align)) {
            alignCode = "\\ql";
        } else if ("right".equals(align)) {
            alignCode = "\\qr";
        } else if ("center".equals(align)) {
            alignCode = "\\qc";
        }
        String tableProps = "";
        if (currentTable != null) {
            // \intbl with \itap and the table depth keep the following paragraph inside the open
            // table at its nesting level.
            tableProps = "\\intbl\\itap" + currentTable.getDepth();
        }
        String picture =
                "{{\\line" + alignCode + "{\\*\\shppict{" +
                        "\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" +
                        heightTwips + "\\pichgoal" + widthTwips + "\\jpegblip\n" +
                        "ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n" +
                        "01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n" +
                        "01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n" +
                        "11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n" +
                        "00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n" +
                        "{\\pict\\picw26\\pich26\\picwgoal" +
                        heightTwips + "\\pichgoal" + widthTwips +
                        "\\wmetafile8\\blipupi-96\n" +
                        "0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n" +
                        "00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n" +
                        "00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n" +
                        "0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n" +
                        "01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n" +
                        "0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n" +
                        "c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n" +
                        "03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n" +
                        "0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n" +
                        "000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n" +
                        "010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n" +
                        "803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n" +
                        "00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n" +
                        "0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n" +
                        "ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n" +
                        "0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n" +
                        "0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n" +
                        "0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n" +
                        "010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n" +
                        "00002701ffff030000000000}}\\par\\pard}}\\pard" + tableProps;
        // Alignment goes out through writeControl ahead of the picture; values other than left,
        // right, center and justify add nothing there or inside the picture group.
        setParagraphAlignment(align);
        writeRaw(picture);
    }

    /**
     * Stored escaped; must be set before startDocument(2) to appear in the info group, and
     * setAuthor follows the same rule.
     */
    public void setTitle(String value) {
        title = escapeRtf(value);
    }

    public void setAuthor(String value) {
        author = escapeRtf(value);
    }

    /**
     * Start and end are separate groups, so endBookmark must be called with the same name to close
     * the range; the name is escaped like text.
     */
    public void beginBookmark(String name) {
        writeRaw("{\\*\\bkmkstart " + escapeRtf(name) + "}");
    }

    public void endBookmark(String name) {
        writeRaw("{\\*\\bkmkend " + escapeRtf(name) + "}");
    }

    /**
     * Opens one group per set bit: 1 for underline, 2 for strike-through, 4 for a plain group, so
     * flags 3 opens two groups. clearStyleFlags writes a single closing brace for any positive
     * value.
     */
    public void applyStyleFlags(int flags) {
        if ((flags & 1) > 0) {
            writeRaw("{\\ul1");
        }
        if ((flags & 2) > 0) {
            writeRaw("{\\strike");
        }
        if ((flags & 4) > 0) {
            writeRaw("{");
        }
    }

    /**
     * Resets character formatting and underline before the closing brace.
     */
    public void clearStyleFlags(int flags) {
        if (flags > 0) {
            writeRaw("\\plain\\ulnone}");
        }
    }

    /**
     * Opens a HYPERLINK field whose result group receives the link text written next; three groups
     * stay open, and endHyperlink closes all three.
     */
    public void startHyperlink(String href, boolean underline) {
        if (underline) {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(href) +
                    "\"}}{\\fldrslt{\\ul\n");
        } else {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(href) +
                    "\"}}{\\fldrslt{\n");
        }
    }

    /**
     * Closing the field groups restores the formatting from before the link, so the font is
     * forgotten and the next setFont writes its controls again.
     */
    public void endHyperlink(boolean underline) {
        if (underline) {
            writeRaw("\\ul0}}} ");
        } else {
            writeRaw("}}} ");
        }
        currentFont = null;
    }

    /**
     * Appends a nine-level list definition and its override entry to the list tables, copying the
     * current fontCode into every level. In mode 1 each call takes the next list number and maps
     * the caller's id to it, so lists must be defined in that pass for the tables printed by
     * startDocument(2) to hold them.
     */
    public void defineList(boolean ordered, int listType, int id) {
        if (!enabled) {
            return;
        }
        String nfc = "\\levelnfc";
        String levelType = null;
        // listType 0 to 6 picks a fixed numbering-format code used by ordered lists; any other
        // value leaves it null.
        switch (listType) {
            case 0:
                levelType = nfc + "255";
                break;
            case 1:
                levelType = nfc + "4";
                break;
            case 2:
                levelType = nfc + "3";
                break;
            case 3:
                levelType = nfc + "2";
                break;
            case 4:
                levelType = nfc + "1";
                break;
            case 5:
                levelType = nfc + "23";
                break;
            case 6:
                levelType = nfc + "18";
                break;
            default:
                break;
        }
        int listId = 0;
        // Outside mode 1 the list number stays 0.
        if (mode == 1) {
            listCount++;
            listId = listCount;
            if (listIds == null) {
                listIds = new HashMap();
            }
            listIds.put("" + id, new Integer(listId));
        }

        String bmuString = null;
        // Bullet levels cycle through three characters and take their indents from indentSteps,
        // each with a 360-twip hanging indent for the bullet.
        if (!ordered) {
            // unordered list (bullets)
            bmuString = "\\levelnfc23";
            listTable +=
                    "{\\list\\listtemplateid" + listId +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[0] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[1] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[2] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[3] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[4] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[5] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[6] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[7] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode +
                            "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch" +
                            "\\fi-360\\li" + indentSteps[8] + "}" +
                            "\\listid" + listId + "}\n";
            listOverrideTable +=
                    "{\\listoverride\\listid" + listId + "\\listoverridecount0\\ls" + listId + "}\n";
        }
        if (ordered) {
            // ordered list
            bmuString = levelType;
            if (bmuString == null) {
                // default to decimal
                bmuString = "\\levelnfc0";
            }
            // Each level's text is two characters long, that level's number followed by a period,
            // and \levelnumbers gives the position of the number.
            listTable +=
                    "{\\list\\listtemplateid" + listId +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontCode + "" +
                            "\\fi-360\\li" + indentSteps[0] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[1] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[2] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[3] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[4] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[5] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[6] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[7] + "}\n" +
                            "{\\listlevel" + bmuString + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode + "" +
                            "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360" +
                            "\\li" + indentSteps[8] + "}" +
                            "\\listid" + listId + "}\n";
            listOverrideTable +=
                    "{\\listoverride\\listid" + listId + "\\listoverridecount0\\ls" + listId + "}\n";
        }
    }

    /**
     * Starts a list paragraph at levelIndex in the list mapped from listId and leaves two groups
     * open for the item text, which endParagraph closes. The \listtext group shows the escaped
     * text as the label for ordered items and a bullet for unordered ones.
     */
    public void writeListItem(int levelIndex, boolean ordered, String text,
                              int listId) {
        if (!enabled) {
            return;
        }
        // Clamped to 0..8 to stay inside indentSteps, e.g. -1 becomes 0 and 12 becomes 8.
        if (levelIndex < 0) {
            levelIndex = 0;
        }
        if (levelIndex > 8) {
            levelIndex = 8;
        }
        // Falls back to list 1 when the id was never mapped in mode 1.
        int rtfListId = 1;
        if (listIds != null) {
            Integer theId = (Integer) listIds.get("" + listId);
            if (theId != null) {
                rtfListId = theId.intValue();
            }
        }
        String tableProps = "";
        if (currentTable != null) {
            tableProps = "\\intbl\\itap" + currentTable.getDepth();
        }
        if (ordered) {
            writeRaw("{\\pard\n" +
                    tableProps +
                    "\\plain " + fontCode + "" +
                    "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" +
                    colorCode + "\\kerning1\\hich" +
                    "\\dbch\\loch{\\listtext\\pard" + tableProps +
                    fontCode + "\\plain  " + escapeRtf(text) + "  }" +
                    "\\ilvl" + levelIndex + "\\ls" + rtfListId +
                    " \\li" + indentSteps[levelIndex] +
                    "\\ri0\\lin" + indentSteps[levelIndex] + "\\rin0\\fi-360" +
                    "{\\rtlch \\ltrch\\loch" + fontCode + " ");
        } else {
            writeRaw("{\\pard\n" +
                    tableProps +
                    "\\plain " + fontCode + "" +
                    "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" +
                    colorCode + "\\kerning1\\hich" +
                    "\\dbch" + fontCode + "\\loch{\\listtext\\pard" + tableProps + fontCode + "\\plain \\hich\\dbch" +
                    "\\loch {\\u8226  } }" +
                    "\\ilvl" + levelIndex + "\\ls" + rtfListId +
                    " \\li" + indentSteps[levelIndex] +
                    "\\ri0\\lin" + indentSteps[levelIndex] + "\\rin0\\fi-360" +
                    "{\\rtlch \\ltrch\\loch" + fontCode + " ");
        }
    }

    /**
     * Closes the text group, puts the alignment on the paragraph, then closes the outer group with
     * a \par, or without one when handleTable is true; pairs with the two groups writeListItem
     * leaves open.
     */
    public void endParagraph(String align, boolean handleTable) {
        if (!enabled) {
            return;
        }
        // end block
        writeRaw("}");
        if ("left".equals(align)) {
            writeRaw("\\ql");
        } else if ("right".equals(align)) {
            writeRaw("\\qr");
        } else if ("center".equals(align)) {
            writeRaw("\\qc");
        } else if ("justify".equals(align)) {
            writeRaw("\\qj");
        }
        if (handleTable) {
            writeRaw("}");
        } else {
            writeRaw("\\par}");
        }
    }

    /**
     * Each call starts a table: outside tables a top-level RtfTable, inside one a nested table in
     * the current cell, with the current table pushed so endTable can return to it. Pixel sizes
     * become rounded twips, e.g. an indent of 20 pixels at 13.075 gives 262.
     */
    public void beginTableCell(Color bg, boolean bef, int indent, int width,
                               int outerHpix, int innerHpix) {
        if (!enabled) {
            return;
        }
        if (currentTable == null) {
            currentTable = new RtfTable(null, this,
                    (int) ((double) indent * twipsPerPixel + 0.5),
                    (int) ((double) width * twipsPerPixel + 0.5),
                    (int) ((double) outerHpix * twipsPerPixel + 0.5),
                    (int) ((double) innerHpix * twipsPerPixel + 0.5));
        } else {
            tableStack.push(currentTable);
            currentTable = currentTable.beginNestedTable(bef,
                    (int) ((double) indent * twipsPerPixel + 0.5),
                    (int) ((double) width * twipsPerPixel + 0.5),
                    (int) ((double) outerHpix * twipsPerPixel + 0.5),
                    (int) ((double) innerHpix * twipsPerPixel + 0.5));
        }
        // Called once per table, so the groups it opens are the ones endTable closes.
        currentTable.beginRow(bg, bef);
        needsSpace = true;
    }

    /**
     * Converts each cell's width, height, padding and borders from pixels to rounded twips in
     * place, then lets the table write the row definition. The caller's objects are changed, so
     * passing the same cells twice scales them twice; e.g. a 100-pixel width becomes 1308 twips at
     * 13.075.
     */
    public void writeTableRow(TableCell2[] cells, Color tableBg,
                              boolean sepbef, boolean keep) {
        if (!enabled) {
            return;
        }
        // Outside a table the call does nothing.
        if (currentTable != null) {
            needsSpace = true;
            for (int i = 0; i < cells.length; i++) {
                cells[i].width = (int) ((double) cells[i].width *
                        twipsPerPixel + 0.5);
                cells[i].height = (int) ((double) cells[i].height *
                        twipsPerPixel + 0.5);
                cells[i].padding.left = (int) ((double) cells[i].padding.left *
                        twipsPerPixel + 0.5);
                cells[i].padding.right = (int) ((double) cells[i].padding.right *
                        twipsPerPixel + 0.5);
                cells[i].padding.top = (int) ((double) cells[i].padding.top *
                        twipsPerPixel + 0.5);
                cells[i].padding.bottom = (int) ((double) cells[i].padding.bottom *
                        twipsPerPixel + 0.5);
                cells[i].border.left = (int) ((double) cells[i].border.left *
                        twipsPerPixel + 0.5);
                cells[i].border.right = (int) ((double) cells[i].border.right *
                        twipsPerPixel + 0.5);
                cells[i].border.top = (int) ((double) cells[i].border.top *
                        twipsPerPixel + 0.5);
                cells[i].border.bottom = (int) ((double) cells[i].border.bottom *
                        twipsPerPixel + 0.5);
            }
            currentTable.writeRows(cells, tableBg, sepbef, keep);
        }
    }

    /**
     * Hands the flag to RtfTable.writeCell, where true closes a cell and false starts one;
     * afterward the next text counts as being at a line start and loses its leading spaces.
     */
    public void writeCell(boolean empty) {
        if (!enabled) {
            return;
        }
        if (currentTable != null) {
            currentTable.writeCell(empty);
            atLineStart = true;
        }
    }

    public void writeParagraph() {
        writeRaw("\\par");
    }

    /**
     * The flag stays set until the next beginBlock.
     */
    public void setPendingBreak() {
        pendingBreak = true;
    }

    // opens a paragraph group with the given spacing (negative values are skipped)
    public void beginBlock(boolean noBreak, int left, int top, int right,
                           int bottom, Color bg) {
        if (!enabled) {
            return;
        }
        // Cleared first so leading-space trimming resumes for this block's text.
        pendingBreak = false;
        boolean cellEmpty = isCellEmpty();
        // A {\par} separator is written only when breaking is allowed, the position is outside
        // tables or in a cell with content, and text came after the last block or line start; text
        // followed by a block gets it, a block right after endBlock does not. Both branches then
        // write the same spacing.
        if (!noBreak && !cellEmpty && !isAtParagraphStart()) {
            if (!atLineStart && !afterBlock) {
                writeRaw("{\\par}");
            }
            // Spacing is pixels converted to rounded twips, e.g. 8 pixels at 13.075 gives \sa105;
            // negative values write nothing.
            if (bottom >= 0) {
                writeRaw("\\sa" + (int) (bottom * twipsPerPixel + 0.5));
            }
            if (top >= 0) {
                writeRaw("\\sb" + (int) (top * twipsPerPixel + 0.5));
            }
            if (left >= 0) {
                writeRaw("\\li" + (int) (left * twipsPerPixel + 0.5));
            }
            if (right >= 0) {
                writeRaw("\\ri" + (int) (right * twipsPerPixel + 0.5));
            }
            // This group stays open until endBlock writes its closing \par}.
            writeRaw("{");
        } else {
            if (bottom >= 0) {
                writeRaw("\\sa" + (int) (bottom * twipsPerPixel + 0.5));
            }
            if (top >= 0) {
                writeRaw("\\sb" + (int) (top * twipsPerPixel + 0.5));
            }
            if (left >= 0) {
                writeRaw("\\li" + (int) (left * twipsPerPixel + 0.5));
            }
            if (right >= 0) {
                writeRaw("\\ri" + (int) (right * twipsPerPixel + 0.5));
            }
            writeRaw("{");
        }
        // Paragraph shading uses writeControl so inside a table it is tracked like other controls;
        // indexOfColor adds the color to the table if it is new.
        if (bg != null) {
            int index = indexOfColor(bg);
            writeControl("\\cbpat" + index);
            needsSpace = true;
        }
        writeRaw("\\widctlpar\\dbch");
        // Keeps the paragraph inside the open table at its nesting depth.
        if (currentTable != null) {
            writeRaw("\\intbl\\itap" + currentTable.getDepth());
        }
        if (rightToLeft) {
            writeRaw("\\rtlpar\\rtlch");
        }
        // Text of the new block starts at a line start, so its leading spaces are trimmed.
        atLineStart = true;
        afterBlock = false;
    }

    /**
     * Returns the color's index, appending an entry when its string form is new: on an empty table
     * red gets 1 and \red255\green0\blue0; is added, and a second call returns 1. Entries added
     * after startDocument(2) printed the table do not reach the output, so colors used in mode 2
     * must already be known from mode 1.
     */
    private int indexOfColor(Color color) {
        int result = 0;
        Integer rtfIndex = (Integer) colorIndex.get(color.toString());
        if (rtfIndex == null) {
            // add swatch to the color table
            result = colorIndex.size() + 1;
            colorIndex.put(color.toString(), new Integer(result));
            colorTable += "\\red" + color.getRed() + "\\green" +
                    color.getGreen() + "\\blue" + color.getBlue() + ";";
        } else {
            result = rtfIndex.intValue();
        }
        return result;
    }

    /**
     * Closes the group from beginBlock with a paragraph mark. If the content already ends in the
     * \par} of an inner block, that one is replaced by a plain closing brace, so nested blocks end
     * with one paragraph mark instead of two.
     */
    public void endBlock() {
        if (!enabled) {
            return;
        }
        justified = false;
        if (removeTrailingText("\n\\par}")) {
            writeRaw("\n}");
        }
        writeRaw("\n\\par}");
        // afterBlock makes the next beginBlock skip its separator and the next text drop leading
        // spaces; the font is forgotten because closing the group reverts it.
        needsSpace = true;
        atLineStart = false;
        afterBlock = true;
        currentFont = null;
    }

    /**
     * Writes one closing brace and forgets the font, since the font set inside the group ends with
     * it.
     */
    public void endGroup() {
        if (!enabled) {
            return;
        }
        writeRaw("}");
        needsSpace = true;
        currentFont = null;
    }

    /**
     * With table true this is a bare \par; otherwise an empty paragraph group, marked as in-table
     * at the current depth when a table is open.
     */
    public void writeParagraphBreak(boolean table) {
        if (!enabled) {
            return;
        }
        if (table) {
            writeRaw("\\par");
        } else {
            writeRaw(
                    "\n{\\pard" +
                            (currentTable != null ?
                                    "\\intbl\\itap" + currentTable.getDepth() : "") +
                            "\\par}\n");
        }
        needsSpace = true;
        currentFont = null;
    }

    /**
     * Does nothing when asm is true. Otherwise it tidies the cell's tail: whitespace after a final
     * \par} is cut, and a trailing \line\line before a closing brace loses both line breaks,
     * before the table closes the cell.
     */
    public void closeTableCell(boolean asm) {
        if (!enabled) {
            return;
        }
        if (!asm) {
            if (removeTrailingText("\\par}")) {
                writeRaw("\\par}");
            }
            if (removeTrailingText("\\line\\line\n}")) {
                writeRaw("}");
            }
            if (currentTable != null) {
                currentTable.finishCell();
            }
            needsSpace = true;
            currentFont = null;
        }
    }

    /**
     * Ends the current row of the innermost table; outside tables only needsSpace changes.
     */
    public void endRow() {
        if (!enabled) {
            return;
        }
        needsSpace = true;
        if (currentTable != null) {
            currentTable.endRow();
        }
    }

    /**
     * Finishes the innermost table. A nested one has already appended its markup to its parent, so
     * the parent just becomes current again; the outermost one is copied into the buffer with a
     * closing brace in mode 2 and discarded in mode 1.
     */
    public void endTable() {
        if (!enabled) {
            return;
        }
        needsSpace = true;
        if (currentTable != null) {
            currentTable.endTable();
            if (tableStack.size() > 0) {
                // get back to outer table
                currentTable = (RtfTable) tableStack.pop();
            } else {
                // outermost table complete
                if (mode == 2) {
                    buffer.append(currentTable.toString()).append("}\n");
                }
                currentTable = null;
            }
        }
        // A finished table counts like a finished block for separators and leading-space trimming.
        atLineStart = false;
        afterBlock = true;
        currentFont = null;
    }

    /**
     * Goes through writeControl so alignment is tracked inside a cell; null and unknown values
     * write nothing.
     */
    public void setParagraphAlignment(String align) {
        if (!enabled) {
            return;
        }
        if (align != null) {
            if (align.equals("left")) {
                writeControl("\\ql");
            } else if (align.equals("right")) {
                writeControl("\\qr");
            } else if (align.equals("center")) {
                writeControl("\\qc");
            } else if (align.equals("justify")) {
                writeControl("\\qj");
                justified = true;
            }
        }
    }

    /**
     * center and middle give the same control; other values are ignored.
     */
    public void setVerticalAlignment(String align) {
        if (!enabled) {
            return;
        }
        if (align != null) {
            if (align.equals("center") || align.equals("middle")) {
                writeControl("\\tsvertalc");
            } else if (align.equals("top")) {
                writeControl("\\tsvertalt");
            } else if (align.equals("bottom")) {
                writeControl("\\tsvertalb");
            }
        }
    }

    /**
     * Ends the current section with \sect.
     */
    public void pageBreak(int index) {
        if (!enabled) {
            return;
        }
        needsSpace = false;
        writeRaw("\\sect\n");
    }

    /**
     * Empty, so the messages passed in by the methods below are discarded.
     */
    protected static void debugLog(String value) {
    }

    /**
     * The copy gets its own PrintStream over this one's and starts with an empty buffer, empty
     * tables and mode 0, so its text and markup writes are dropped until startDocument is called
     * on it.
     */
    public Graphics create() {
        debugLog("create graphics clone");
        RtfGraphics clone = new RtfGraphics(out, pixelWidth,
                pageSize, margins, titlePage, rightToLeft);
        return clone;
    }

    /**
     * translate does nothing in this class, so only the clip rectangle is set.
     */
    public Graphics create(int x, int y, int width, int height) {
        debugLog("create graphics clone (clipped) " + x + " " + y);
        Graphics result = create();
        result.clipRect(x, y, width, height);
        result.translate(x, y);
        return result;
    }

    public Color getColor() {
        return foreground;
    }

    /**
     * Writes \cb with the color's table index; unlike setColor it does not check alpha.
     */
    public void setHighlightColor(Color color) {
        if (!enabled || color == null) {
            return;
        }
        int rtfIndex = indexOfColor(color);
        writeControl("\\cb" + rtfIndex);
        needsSpace = true;
    }

    /**
     * Only fully opaque colors change anything; a translucent one is ignored and the previous
     * foreground stays. colorCode keeps the control for list items.
     */
    public void setColor(Color color) {
        if (!enabled || color == null) {
            return;
        }
        if (color.getAlpha() == 255) {
            int index = indexOfColor(color);
            writeControl("\\cf" + index);
            colorCode = "\\cf" + index;
            needsSpace = true;
            foreground = color;
        }
    }

    /**
     * Writes character shading with \chcbpat. null after a background was set writes white and
     * clears the stored background; null with none set does nothing; a translucent color writes
     * nothing but is stored as white.
     */
    public void setBackground(Color color) {
        if (!enabled) {
            return;
        }
        boolean unregister = false;
        if (color == null && background != null) {
            // a cleared background is written as white
            color = Color.white;
            unregister = true;
        }
        if (color == null) {
            return;
        }
        if (color.getAlpha() == 255) {
            int index = indexOfColor(color);
            writeControl("\\chcbpat" + index);
            needsSpace = true;
        } else {
            color = Color.white;
        }
        if (unregister) {
            background = null;
        } else {
            background = color;
        }
    }

    /**
     * Adds an opaque color to the color table with the same numbering as indexOfColor but writes
     * no markup; acts only in mode 1 so the table is complete when startDocument(2) prints it.
     * null and translucent colors are skipped.
     */
    public void registerColor(Color color) {
        // do nothing if the call is not during the registering stage
        if (mode != 1) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (color == null) {
            return;
        }
        if (color.getAlpha() == 255) {
            int result = 0;
            Integer rtfIndex = (Integer) colorIndex.get(color.toString());
            if (rtfIndex == null) {
                // add swatch to the color table
                result = colorIndex.size() + 1;
                colorIndex.put(color.toString(), new Integer(result));
                colorTable += "\\red" + color.getRed() + "\\green" +
                        color.getGreen() + "\\blue" + color.getBlue() + ";";
            }
        }
    }

    public void setPaintMode() {
        debugLog("NOT IMPLEMENTED: set default paint mode");
    }

    public void setXORMode(Color color) {
        debugLog("NOT IMPLEMENTED: attempt to set XOR mode");
    }

    /**
     * Null after anything that forgets the font, such as startDocument, endBlock or endGroup.
     */
    public Font getFont() {
        debugLog("font request");
        return currentFont;
    }

    /**
     * Finds or adds a font-table entry for the face's family name, with serif and sanserif mapped
     * to Times New Roman and Arial, and writes index, bold and italic switches and size when the
     * font changed. Size is in half-points: 16 pixels at 13.075 gives 16 * 13.075 / 20 = 10.46
     * points, truncated to 10 and written as \fs20, so sizes are always even.
     */
    public void applyFont(FontFace ff) {
        if (!enabled) {
            return;
        }
        String font = ff.getFont().getFamily(Locale.ENGLISH);
        if (font.equalsIgnoreCase("serif")) {
            font = "Times New Roman";
        } else if (font.equalsIgnoreCase("sanserif")) {
            font = "Arial";
        }
        if (ff.getFont() != null) {
            int fontIndexValue = 0;
            Integer rtfIndex = (Integer) fontIndex.get(font);
            if (rtfIndex == null) {
                // add entry to the font table
                fontIndexValue = fontIndex.size() + 1;
                fontIndex.put(font, new Integer(fontIndexValue));
                fontTable += "{\\f" + fontIndexValue + " " + font + ";}";
            } else {
                fontIndexValue = rtfIndex.intValue();
            }
            // Skipped when the font equals the current one, so repeated calls with an equal font
            // write nothing, though the table lookup still runs.
            if (currentFont == null || !currentFont.equals(ff.getFont())) {
                writeControl("\\f" + fontIndexValue);
                fontCode = "\\f" + fontIndexValue;
                switch (ff.getStyle()) {
                    case Font.PLAIN:
                        writeControl("\\i0\\b0");
                        fontCode += "\\i0\\b0";
                        break;
                    case Font.BOLD:
                        writeControl("\\b\\i0");
                        fontCode += "\\i0\\b";
                        break;
                    case Font.ITALIC:
                        writeControl("\\i\\b0");
                        fontCode += "\\i\\b0";
                        break;
                    case Font.BOLD | Font.ITALIC:
                        writeControl("\\b\\i");
                        fontCode += "\\i\\b";
                        break;
                }
                // even font size
                writeControl("\\fs" + 2 *
                        ((int) (ff.getSize() * twipsPerPixel / 20)));
                fontCode += "\\fs" + 2 *
                        ((int) (ff.getSize() * twipsPerPixel / 20));
            }
            currentFont = ff.getFont();
            needsSpace = true;
        }
    }

    /**
     * Same steps as applyFont, but keyed by the font's face name rather than its family, so
     * different faces of one family can get separate table entries.
     */
    public void setFont(Font f) {
        if (!enabled || f == null) {
            return;
        }
        String font = f.getFontName(Locale.ENGLISH);
        if (font.equalsIgnoreCase("serif")) {
            font = "Times New Roman";
        } else if (font.equalsIgnoreCase("sanserif")) {
            font = "Arial";
        }
        if (f != null) {
            int fontIndexValue = 0;
            Integer rtfIndex = (Integer) fontIndex.get(font);
            if (rtfIndex == null) {
                // add entry to the font table
                fontIndexValue = fontIndex.size() + 1;
                fontIndex.put(font, new Integer(fontIndexValue));
                fontTable += "{\\f" + fontIndexValue + " " + font + ";}";
            } else {
                fontIndexValue = rtfIndex.intValue();
            }
            if (currentFont == null || !currentFont.equals(f)) {
                writeControl("\\f" + fontIndexValue);
                fontCode = "\\f" + fontIndexValue;
                switch (f.getStyle()) {
                    case Font.PLAIN:
                        writeControl("\\i0\\b0");
                        fontCode += "\\i0\\b0";
                        break;
                    case Font.BOLD:
                        writeControl("\\b\\i0");
                        fontCode += "\\b\\i0";
                        break;
                    case Font.ITALIC:
                        writeControl("\\i\\b0");
                        fontCode += "\\i\\b0";
                        break;
                    case Font.BOLD | Font.ITALIC:
                        writeControl("\\b\\i");
                        fontCode += "\\b\\i";
                        break;
                }
                // even font size
                writeControl("\\fs" + 2 *
                        ((int) (f.getSize() * twipsPerPixel / 20)));
                fontCode += "\\fs" + 2 *
                        ((int) (f.getSize() * twipsPerPixel / 20));
            }
            currentFont = f;
            needsSpace = true;
        }
    }

    /**
     * Metrics come from the default AWT toolkit, not from anything in the RTF output.
     */
    public FontMetrics getFontMetrics(Font font) {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    public Rectangle getClipBounds() {
        debugLog("clip bounds request 2");
        if (clip == null) {
            debugLog("clip rectangle is null");
        } else {
            debugLog("return " + clip.toString());
        }
        return clip;
    }

    /**
     * Replaces the stored clip; nothing is written.
     */
    public void setClip(int left, int top, int width, int height) {
        if (!enabled) {
            return;
        }
        debugLog("set clip " + left + " " + top + " " + width + " " + height);
        clip = new Rectangle(left, top, width, height);
    }

    public void setClip(Shape shape) {
        if (!enabled) {
            return;
        }
        if (shape == null) {
            clip = null;
        } else {
            clip = shape.getBounds();
        }
    }

    public Shape getClip() {
        debugLog("get clip shape");
        return clip;
    }

    /**
     * Replaces the stored clip rather than intersecting it with the old one.
     */
    public void clipRect(int x, int y, int width, int height) {
        if (!enabled) {
            return;
        }
        clip = new Rectangle(x, y, width, height);
    }

    public void drawPolyline(int[] x, int[] y, int count) {
        debugLog("NOT IMPLEMENTED: draw polyline");
    }

    // read pre-encoded (JPG, PNG) image
    public boolean writeEmbeddedImage(byte[] data, byte[] mask, String href,
                                      int x, int y, int width, int height,
                                      int imageWidth, int imageHeight,
                                      int imageTypeIdx) {
        debugLog("embed PNG/JPG image " + width + " " + height);
        // Returns false and writes nothing outside mode 2.
        if (!(mode == 2 && enabled)) {
            return false;
        }
        // imageTypeIdx 1, 3 and 4 give png, 2 gives jpeg and any other value gif; the name is
        // written with blip appended as the picture-type control.
        String format = "gif";
        switch (imageTypeIdx) {
            case 1:
                format = "png";
                break;
            case 2:
                format = "jpeg";
                break;
            case 3:
            case 4:
                format = "png";
                break;
        }
        StringBuffer result = new StringBuffer();
        // Each byte becomes two hex digits: toHexString of a negative byte is sign-extended, so
        // -128 gives ffffff80 and only 80 is kept, while 5 gives 5 and is padded to 05. A newline
        // follows every 64 bytes.
        for (int i = 0; i < data.length; i++) {
            String c = Integer.toHexString((int) data[i]);
            if (c.length() == 1) {
                c = "0" + c;
            }
            if (c.length() > 2) {
                c = c.substring(c.length() - 2);
            }
            result.append(c);
            if (i % 64 == 63) {
                result.append('\n');
            }
        }
        // \picw and \pich take the given pixel size; the goal sizes are its twip conversion.
        writeRaw("\n{\\*\\shppict{\\pict" +
                "\\" + format + "blip" +
                "\\picw" + width +
                "\\picwgoal" + ((int) ((double) width * twipsPerPixel + 0.5)) +
                "\\pich" + height +
                "\\pichgoal" + ((int) ((double) height * twipsPerPixel + 0.5)) +
                "\n");
        writeRaw(result.toString());
        writeRaw("}}\n");
        // Inside a table the picture went into the table content, so flush then prints only what
        // was already buffered.
        flush();
        // The picture group ends with a brace, so following text needs no delimiting space.
        needsSpace = false;
        return true;
    }

    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        return true;
    }

    /**
     * Encodes the image with ImageEncoder and writes it as a \wmetafile8 picture, only in mode 2.
     * \picw and \pich use the image's own size, the goals the requested size: a 50 by 40 image
     * drawn at 100 by 80 pixels gets goals of 1308 by 1046 twips at 13.075.
     */
    public boolean drawImage(Image image, int x, int y, int width, int height,
                             ImageObserver observer) {
        debugLog("draw image #2 " + width + " " + height);
        if (!(mode == 2 && enabled)) {
            return false;
        }
        // use WMF for everything
        int w = (int) image.getWidth(observer);
        int h = (int) image.getHeight(observer);
        ImageEncoder ie = new ImageEncoder();
        ie.encode(image, w, h);
        byte[] data = ie.getBytes();
        StringBuffer result = new StringBuffer();
        // Same two-digit hex conversion as writeEmbeddedImage.
        for (int i = 0; i < data.length; i++) {
            String c = Integer.toHexString((int) data[i]);
            if (c.length() == 1) {
                c = "0" + c;
            }
            if (c.length() > 2) {
                c = c.substring(c.length() - 2);
            }
            result.append(c);
            if (i % 64 == 63) {
                result.append('\n');
            }
        }
        writeRaw("\n{{\\pict\\wmetafile8" +
                "\\picw" + w +
                "\\picwgoal" + ((int) ((double) width * twipsPerPixel + 0.5)) +
                "\\pich" + h +
                "\\pichgoal" + ((int) ((double) height * twipsPerPixel + 0.5)) +
                "\n");
        writeRaw(result.toString());
        writeRaw("}}\n");
        flush();
        needsSpace = false;
        return true;
    }

    public boolean drawImage(Image image, int x, int y, Color backgroundColor,
                             ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        debugLog("draw image #3");
        return true;
    }

    public boolean drawImage(Image image, int x, int y, int width, int height,
                             Color backgroundColor, ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        debugLog("draw image #4");
        return true;
    }

    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,
                             ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        debugLog("draw image");
        return true;
    }

    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,
                             Color backgroundColor, ImageObserver observer) {
        if (!enabled) {
            return false;
        }
        debugLog("draw image with bgcolor");
        return true;
    }

    public void translate(int x, int y) {
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        debugLog("NOT IMPLEMENTED: copy area");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        debugLog("NOT IMPLEMENTED: draw line " + x1 + " " + y1 +
                " " + x2 + " " + y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        debugLog("NOT IMPLEMENTED: fill rect at " + x + " " + y);
    }

    public void drawRect(int x, int y, int width, int height) {
        debugLog("NOT IMPLEMENTED: draw rect at " + x + " " + y);
    }

    public void clearRect(int x, int y, int width, int height) {
        debugLog("NOT IMPLEMENTED: clear rect");
    }

    public void drawRoundRect(int x, int y, int width, int height,
                              int cornerWidth, int cornerHeight) {
        debugLog("NOT IMPLEMENTED: draw round rect at " + x + " " + y);
    }

    public void fillRoundRect(int x, int y, int width, int height,
                              int cornerWidth, int cornerHeight) {
        debugLog("NOT IMPLEMENTED: fill round rect at " + x + " " + y);
    }

    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        debugLog("NOT IMPLEMENTED: draw 3D rect");
    }

    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        debugLog("NOT IMPLEMENTED: fill 3D rect");
    }

    public void drawOval(int x, int y, int width, int height) {
        debugLog("NOT IMPLEMENTED: draw oval");
    }

    public void fillOval(int x, int y, int width, int height) {
        debugLog("NOT IMPLEMENTED: fill oval");
    }

    public void drawArc(int x, int y, int width, int height,
                        int startAngle, int endAngle) {
        debugLog("NOT IMPLEMENTED: draw arc");
    }

    public void fillArc(int x, int y, int width, int height,
                        int startAngle, int endAngle) {
        debugLog("NOT IMPLEMENTED: fill arc");
    }

    public void drawPolygon(int[] xpoints, int[] ypoints, int points) {
        debugLog("NOT IMPLEMENTED: draw poly");
    }

    public void drawPolygon(Polygon polygon) {
        debugLog("NOT IMPLEMENTED: draw poly");
    }

    public void fillPolygon(int[] xpoints, int[] ypoints, int points) {
        debugLog("NOT IMPLEMENTED: fill poly []");
    }

    public void fillPolygon(Polygon polygon) {
        debugLog("NOT IMPLEMENTED: fill poly");
    }

    /**
     * Writes the text through writeText, ignoring position; a trailing newline is kept in the
     * text, where RTF treats it as markup whitespace, and an explicit \line follows it.
     */
    public void drawString(String text, int x, int y) {
        if (!enabled || text == null || "".equals(text)) {
            return;
        }
        debugLog("draw string [" + text + "] " + y);
        writeText(text);
        if (text.charAt(text.length() - 1) == '\n') {
            writeRaw("\\line");
        }
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        debugLog("NOT IMPLEMENTED: draw string");
    }

    /**
     * j is the character count, as in new String(char[], offset, count); position is ignored.
     */
    public void drawChars(char[] chars, int i, int j, int x, int y) {
        if (!enabled) return;
        writeText(new String(chars, i, j));
    }

    public void drawBytes(byte[] bytes, int i, int j, int x, int y) {
        debugLog("NOT IMPLEMENTED: draw bytes");
    }

    public void finalize() {
    }

    public void rotate(double theta) {
        debugLog("NOT IMPLEMENTED: rotate");
    }

    public void scale(double sx, double sy) {
        debugLog("NOT IMPLEMENTED: scale");
    }

    public void shear(double shx, double shy) {
        debugLog("NOT IMPLEMENTED: shear");
    }

    public void rotate(double theta, double x, double y) {
        debugLog("NOT IMPLEMENTED: rotate");
    }

    public Color getBackground() {
        return background;
    }

    public Composite getComposite() {
        debugLog("NOT IMPLEMENTED: getComposite");
        return null;
    }

    public void setComposite(Composite comp) {
        debugLog("NOT IMPLEMENTED: setComposite");
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        debugLog("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    public Paint getPaint() {
        debugLog("NOT IMPLEMENTED: getPaint");
        return null;
    }

    public void setPaint(Paint paint) {
        debugLog("NOT IMPLEMENTED: setPaint");
    }

    public RenderingHints getRenderingHints() {
        debugLog("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    public void clip(Shape shape) {
        debugLog("NOT IMPLEMENTED: clip");
    }

    public void draw(Shape shape) {
        debugLog("NOT IMPLEMENTED: draw");
    }

    public void fill(Shape shape) {
        debugLog("NOT IMPLEMENTED: fill");
    }

    public Stroke getStroke() {
        debugLog("NOT IMPLEMENTED: getStroke");
        return null;
    }

    public void setStroke(Stroke stroke) {
        debugLog("NOT IMPLEMENTED: setStroke");
    }

    /**
     * A context with the identity transform and without antialiasing or fractional metrics.
     */
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, false, false);
    }

    public AffineTransform getTransform() {
        debugLog("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    public void setTransform(AffineTransform transform) {
        debugLog("NOT IMPLEMENTED: setTransform");
    }

    public void transform(AffineTransform transform) {
        debugLog("NOT IMPLEMENTED: transform");
    }

    public void drawString(String text, float x, float y) {
        debugLog("NOT IMPLEMENTED: drawString");
    }

    public void drawString(AttributedCharacterIterator cit, float x, float y) {
        debugLog("NOT IMPLEMENTED: drawString");
    }

    public void addRenderingHints(Map map) {
        debugLog("NOT IMPLEMENTED: addRenderingHints");
    }

    public void setRenderingHints(Map map) {
        debugLog("NOT IMPLEMENTED: setRenderingHints");
    }

    public boolean hit(Rectangle rect, Shape sh, boolean onStroke) {
        debugLog("NOT IMPLEMENTED: hit");
        return false;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        debugLog("NOT IMPLEMENTED: drawRenderedImage");
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        debugLog("NOT IMPLEMENTED: drawRenderableImage");
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        debugLog("NOT IMPLEMENTED: drawImage");
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        debugLog("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object vals) {
        debugLog("NOT IMPLEMENTED: setRenderingHint");
    }

    public boolean drawImage(Image img, AffineTransform xform,
                             ImageObserver obs) {
        debugLog("NOT IMPLEMENTED: drawImage");
        return false;
    }

    public void translate(double x, double y) {
        debugLog("translate double params to origin " + x + " " + y);
    }

    public void drawGlyphVector(GlyphVector glyphVector, float x, float y) {
        debugLog("draw glyph vector");
    }

    public boolean fitsTheCurrentPage(int i, int j) {
        // NOT IMPLEMENTED
        return true;
    }

    public int getUserSpaceHeight() {
        // NOT IMPLEMENTED
        return 0;
    }

    public void shiftOrigin(int i) {
        // NOT IMPLEMENTED
    }

    /**
     * Collects one table's RTF in content. A nested table knows its parent and depth and, in
     * endTable, appends its markup to the parent's current cell; RtfGraphics routes writes to the
     * innermost open table.
     */
    public static class RtfTable {
        private StringBuffer content = new StringBuffer();
        private RtfTable parent;
        private int depth = 0;
        private RtfGraphics owner;
        /**
         * Definition of the current row. A top-level table writes it to content as soon as
         * writeRows builds it; a nested table keeps it until endRow places it in \nesttableprops,
         * and a child table appends it after its own markup through getRowSpec.
         */
        private String rowSpec = "";
        /**
         * Set by beginNestedTable and cleared by the next appendText, which first repeats
         * pendingText; finishCell also handles a cell still marked.
         */
        private boolean cellPending = false;
        /**
         * Whether the current cell received appendText since writeCell(false); read through
         * hasContent.
         */
        private boolean contentWritten = false;
        /**
         * Controls from appendTrackedText since the last finishCell, kept so they can be repeated
         * after a nested table begins.
         */
        private String pendingText;
        private Color rowColor;
        /**
         * Copied from writeRows' tableSep; adds \keepn to cells started by writeCell(false).
         */
        private boolean verticalMergeStart;
        private boolean keepTogether;
        private int indent = 0;
        private int width = 0;
        /**
         * innerHpix in twips; a positive value adds \line after the table's closing markup.
         */
        private int rowHeight = 0;

        public String getRowSpec() {
            return rowSpec;
        }

        public boolean hasContent() {
            return contentWritten;
        }

        /**
         * RTF nesting level for \itap: 1 for a top-level table, 2 for a table inside it, and so
         * on.
         */
        public int getDepth() {
            return (depth + 1);
        }

        public RtfTable(RtfTable parent, RtfGraphics owner,
                        int indent, int width, int outerHpix, int innerHpix) {
            this.parent = parent;
            this.indent = indent;
            this.width = width;
            this.rowHeight = innerHpix;
            this.owner = owner;
            // depth counts ancestors, so a table in a table in a table gets depth 2 and getDepth
            // 3.
            if (parent != null) {
                depth++;
                while ((parent = parent.getParent()) != null) {
                    depth++;
                }
            }
        }

        /**
         * Opens the table's groups and records tableBg as the last fallback for cell shading;
         * registerColor adds it to the color table only in mode 1. A top-level table opens two
         * groups and starts with a \par, preceded by \line when width is positive, unless sepbef
         * is true and width is not positive; a nested table opens one group the same way.
         */
        public void beginRow(Color tableBg, boolean sepbef) {
            rowColor = tableBg;
            owner.registerColor(tableBg);
            if (depth == 0) {
                // top-level table
                if (sepbef && width <= 0) {
                    content.append("{{\n");
                } else {
                    if (width > 0) {
                        content.append("\\line");
                    }
                    content.append("{{\n\\par\n");
                }
            } else {
                // nested table
                if (sepbef && width <= 0) {
                    content.append("{\n");
                } else {
                    content.append("{\n\\par\n");
                }
            }
        }

        /**
         * Closes what beginRow opened: at the top level one brace here and one from
         * RtfGraphics.endTable; for a nested table one brace, after which its content and the
         * parent's current row definition are appended to the parent. At the top level the \line
         * lands after the closing markup and is still copied into the owner's buffer.
         */
        public void endTable() {
            if (depth == 0) {
                // top level table
                content.append("\\pard}\n");
            } else {
                // nested table
                content.append("}").append(parent.getRowSpec());
                parent.appendText(toString());
            }
            if (rowHeight > 0) {
                content.append("\\line");
            }
        }

        /**
         * Builds the row definition: row alignment from the first cell, height as the smallest
         * cell height, optional indent, then one definition per visible cell with vertical
         * alignment, vertical merge, borders, padding, shading and right edge. Values are already
         * twips from RtfGraphics.writeTableRow; a null or empty array changes nothing.
         */
        public void writeRows(TableCell2[] src, Color rowColor,
                              boolean tableSep, boolean keepYogether) {
            if (src == null || src.length == 0) {
                return;
            }
            verticalMergeStart = tableSep;
            keepTogether = keepYogether;
            // E.g. cell heights 300, 250 and 400 give \trrh250.
            int rowHeight = src[0].height;
            for (int i = 1; i < src.length; i++) {
                rowHeight = Math.min(rowHeight, src[i].height);
            }
            owner.registerColor(rowColor);
            rowSpec = ""; // reset table-row spec for each row
            String alignment = "";
            if ("left".equals(src[0].alignment)) {
                alignment = "\\trql";
            } else if ("right".equals(src[0].alignment)) {
                alignment = "\\trqr";
            } else if ("center".equals(src[0].alignment)) {
                alignment = "\\trqc";
            }
            if (depth == 0) {
                // top-level table
                rowSpec += "\\trowd" + alignment;
                if (owner.rightToLeft) {
                    rowSpec += "\\rtlrow";
                }
                // table row height
                if (rowHeight < (int) (Short.MAX_VALUE * owner.twipsPerPixel)) {
                    rowSpec += "\\trrh" + rowHeight;
                }
                if (indent > 0) {
                    rowSpec += "\\tblindtype3\\tblind" + indent;
                }
                rowSpec += "\n";
                for (int i = 0; i < src.length; i++) {
                    // Hidden cells get no definition and so no column in the row.
                    if (!src[i].hidden) {
                        // cell vertical alignment
                        String textAlign = "\\clvertalc";
                        if (null != src[i].verticalAlign) {
                            if (src[i].verticalAlign.equals("top")) {
                                textAlign = "\\clvertalt";
                            } else if (src[i].verticalAlign.equals("bottom")) {
                                textAlign = "\\clvertalb";
                            }
                        }
                        String merge = "";
                        if (src[i].verticalMergeStart) {
                            merge = "\\clvmgf";
                        } else if (src[i].verticalMergeContinue) {
                            merge = "\\clvmrg";
                        }
                        // Shading falls back from the cell's color to the row color passed in,
                        // then to the one from beginRow; only opaque colors count here. The lookup
                        // adds no entries, so a color never put in the color table gives
                        // \clshdrawnil.
                        int bgColorIndex = -1;
                        if (src[i].backgroundColor != null &&
                                src[i].backgroundColor.getAlpha() == 255) {
                            Integer theIndex = (Integer) owner.colorIndex.
                                    get("" + src[i].backgroundColor.toString());
                            if (theIndex != null) {
                                bgColorIndex = theIndex.intValue();
                            }
                        } else if (rowColor != null &&
                                rowColor.getAlpha() == 255) {
                            Integer theIndex = (Integer) owner.colorIndex.
                                    get("" + rowColor.toString());
                            if (theIndex != null) {
                                bgColorIndex = theIndex.intValue();
                            }
                        } else if (this.rowColor != null &&
                                this.rowColor.getAlpha() == 255) {
                            Integer theIndex = (Integer) owner.colorIndex.
                                    get("" + this.rowColor.toString());
                            if (theIndex != null) {
                                bgColorIndex = theIndex.intValue();
                            }
                        }
                        // Border width 0 gives \brdrnil, otherwise a single border of that width
                        // in twips, with a color control only when borderColors has one; border
                        // colors are added to the color table through indexOfColor. The \cellx
                        // right edge is capped at 31500.
                        rowSpec += textAlign +
                                merge +
                                "\\clbrdrt" + (src[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.top) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.top != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.top) : "") +
                                "\\clbrdrb" + (src[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.bottom) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.bottom != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.bottom) : "") +
                                "\\clbrdrl" + (src[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.left) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.left != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.left) : "") +
                                "\\clbrdrr" + (src[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.right) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.right != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.right) : "") +
                                "\\clpadl" + src[i].padding.left +
                                "\\clpadr" + src[i].padding.right +
                                "\\clpadt" + src[i].padding.top +
                                "\\clpadb" + src[i].padding.bottom +
                                "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +
                                // cell properties
                                (bgColorIndex < 0 ? "\\clshdrawnil" :
                                        "\\clcbpat" + bgColorIndex + "\\clcbpatraw" + bgColorIndex) +
                                "\\cellx" + (Math.min(src[i].width, 31500)) + "\n";
                    }
                }
                // A top-level row definition goes straight into content and is cleared.
                content.append(rowSpec);
                rowSpec = "";
            } else {
                // nested table
                content.append("\\pard\\itap").
                        append((depth + 1) + alignment);
                // table row height
                if (rowHeight < (int) (Short.MAX_VALUE * owner.twipsPerPixel)) {
                    // The nested definition has no \trowd prefix here; endRow adds it inside
                    // \nesttableprops, and \itap with depth + 1 was written above.
                    rowSpec += "\\trrh" + rowHeight;
                }
                if (indent > 0) {
                    rowSpec += "\\tblindtype3\\tblind" + indent;
                }
                rowSpec += "\n";
                for (int i = 0; i < src.length; i++) {
                    if (!src[i].hidden) {
                        // cell vertical alignment
                        String textAlign = "\\clvertalc";
                        if (null != src[i].verticalAlign) {
                            if (src[i].verticalAlign.equals("top")) {
                                textAlign = "\\clvertalt";
                            } else if (src[i].verticalAlign.equals("bottom")) {
                                textAlign = "\\clvertalb";
                            }
                        }
                        int bgColorIndex = -1;
                        // Nested cells take any non-null color here regardless of alpha, still
                        // only if it is already in the color table.
                        if (src[i].backgroundColor != null) {
                            Integer theIndex = (Integer) owner.colorIndex.
                                    get("" + src[i].backgroundColor.toString());
                            if (theIndex != null) {
                                bgColorIndex = theIndex.intValue();
                            }
                        } else if (rowColor != null) {
                            Integer theIndex = (Integer) owner.colorIndex.
                                    get("" + rowColor.toString());
                            if (theIndex != null) {
                                bgColorIndex = theIndex.intValue();
                            }
                        } else if (this.rowColor != null) {
                            Integer theIndex = (Integer) owner.colorIndex.
                                    get("" + this.rowColor.toString());
                            if (theIndex != null) {
                                bgColorIndex = theIndex.intValue();
                            }
                        }
                        String merge = "";
                        if (src[i].verticalMergeStart) {
                            merge = "\\clvmgf";
                        } else if (src[i].verticalMergeContinue) {
                            merge = "\\clvmrg";
                        }
                        rowSpec += textAlign + merge +
                                "\\clbrdrt" + (src[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.top) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.top != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.top) : "") +
                                "\\clbrdrb" + (src[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.bottom) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.bottom != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.bottom) : "") +
                                "\\clbrdrl" + (src[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.left) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.left != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.left) : "") +
                                "\\clbrdrr" + (src[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + src[i].border.right) +
                                (src[i].borderColors != null &&
                                        src[i].borderColors.right != null ?
                                        "\\brdrcf" + owner.indexOfColor(src[i].borderColors.right) : "") +
                                "\\clpadl" + src[i].padding.left +
                                "\\clpadr" + src[i].padding.right +
                                "\\clpadt" + src[i].padding.top +
                                "\\clpadb" + src[i].padding.bottom +
                                "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +
                                // cell properties
                                (bgColorIndex < 0 ? "\\clshdrawnil" :
                                        "\\clcbpat" + bgColorIndex + "\\clcbpatraw" + bgColorIndex) +
                                "\\cellx" + (Math.min(src[i].width, 31500)) + "\n";
                    }
                }
            }
        }

        /**
         * A top-level row ends with \row. A nested row writes \trowd, the direction control and
         * the kept definition inside \nesttableprops, ends with \nestrow, adds a \nonesttables
         * paragraph for readers without nested tables, and clears rowSpec.
         */
        public void endRow() {
            if (depth == 0) {
                // top-level table
                content.append("\\pard\\intbl\\row\n");
            } else {
                // nested table
                content.append("{{\\*\\nesttableprops\\trowd ");
                if (owner.rightToLeft) {
                    content.append("\\rtlrow");
                } else {
                    content.append("\\ltrrow");
                }
                content.append(rowSpec).append("\\nestrow}" +
                        "{\\nonesttables\\par}");
                if (owner.rightToLeft) {
                    content.append("\\rtlrow}\n");
                } else {
                    content.append("\\ltrrow}\n");
                }
                rowSpec = "";
            }
        }

        /**
         * With last true a cell is closed: \cell at the top level, \nestcell plus a \nonesttables
         * paragraph when nested. With last false a cell paragraph starts, hasContent resets, and
         * \keepn, \keep and right-to-left controls are added from the row flags.
         */
        public void writeCell(boolean last) {
            if (last) {
                if (depth == 0) {
                    content.append("\\pard\\intbl\\cell\n");
                } else {
                    // nested table
                    content.append("{}");
                    content.append("\\nestcell{\\nonesttables\\par}\n");
                }
            } else {
                contentWritten = false;
                if (depth == 0) {
                    content.append("\\pard\\intbl" +
                            (verticalMergeStart ? "\\keepn" : "") +
                            (keepTogether ? "\\keep" : ""));
                } else {
                    // nested table
                    content.append((verticalMergeStart ? "\\keepn" : "") +
                            (keepTogether ? "\\keep" : ""));
                }
                if (owner.rightToLeft) {
                    content.append("\\rtlpar\\rtlch");
                }
            }
        }

        /**
         * Closes the cell for RtfGraphics.closeTableCell. At the top level a cell still marked
         * pending gets its own \pard\intbl{\cell} and the mark is cleared, otherwise \plain resets
         * formatting before \cell. pendingText is dropped so this cell's controls are not repeated
         * in the next.
         */
        public void finishCell() {
            if (depth == 0) {
                if (cellPending) {
                    content.append("\\pard\\intbl{\\cell}");
                    cellPending = false;
                } else {
                    content.append("\\plain\\cell");
                }
            } else {
                // we are an inner table
                content.append("\\nestcell{\\nonesttables\\par}");
            }
            content.append("\n");
            pendingText = null;
        }

        /**
         * Marks the cell as having content; when a nested table was begun since, the tracked
         * controls are appended again first and the pending mark is cleared, so they come right
         * before the value.
         */
        public void appendText(String value) {
            contentWritten = true;
            if (cellPending) {
                if (pendingText != null) {
                    content.append(pendingText);
                }
                cellPending = false;
            }
            content.append(value);
        }

        /**
         * Appends a control and adds it to pendingText without marking the cell as having content.
         */
        public void appendTrackedText(String value) {
            if (pendingText == null) {
                pendingText = value;
            } else {
                pendingText = pendingText + value;
            }
            content.append(value);
        }

        /**
         * Marks this table's current cell as pending and returns a child table one level deeper,
         * with this table as its parent.
         */
        public RtfTable beginNestedTable(boolean tableSep, int indent,
                                         int width, int outerHpix, int innerHpix) {
            cellPending = true;
            return new RtfTable(this, owner, indent, width,
                    outerHpix, innerHpix);
        }

        /**
         * The markup collected so far; endTable and RtfGraphics.endTable use it to move the
         * content outward.
         */
        public String toString() {
            return content.toString();
        }

        public RtfTable getParent() {
            return parent;
        }
    }
}
