package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ICC_Profile;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.wellarel.font.FontRegistry;
import org.wellarel.font.TextMetrics;
import org.wellarel.font.TrueType;
import org.wellarel.html.doc.view.DynamicImage;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfObjectParser;

/**
 * Two coordinate systems meet here. Layout works in pixels with y growing downward from the top of
 * the current page's content area, while the output uses points. scale is points per pixel, and
 * the matrix from writeCTMMatrix maps one system onto the other. Most public drawing methods take
 * document-wide y values and rely on yCursor and scrollOffset for the page-relative shift.
 */
public class PdfWriter extends PdfDocumentWriter {
    /**
     * When enabled, flushMainStream calls writeImages after each page stream, so registered images
     * are written and disposed page by page instead of all at once in writeCatalog. Either the
     * system property or the configuration property read in the constructor can turn it on;
     * neither can turn it off again.
     */
    private boolean cacheImagesInTmpDir = false;
    /**
     * Passed to the image writers (writeJpeg, writeRawImage) as their compression flag; it is set
     * only through setCompress and is separate from the inherited compressionLevel.
     */
    private boolean compress = false;
    /**
     * Font used by drawStringAt; its resource name goes into the Tf operator. When it is a
     * PdfTrueTypeFont, text is hex-encoded through its TrueType and the characters used are
     * recorded for subsetting.
     */
    private PdfFont currentFont;
    /**
     * Point size given to Tf. It is also the line advance for multi-line strings (the TD operand)
     * and the text height that showText and the outline and annotation methods use in their
     * bottom-of-page checks.
     */
    private double fontSize = 12.0;
    /**
     * Metrics last passed to setFont(TextMetrics); drawStringAt takes kerning adjustments from it
     * for fonts that are not TrueType.
     */
    private TextMetrics fontSpec;
    /**
     * Set only by the TrueType path of setFont(TextMetrics) and cleared by the TrueType path of
     * setFont(Font); drawStringAt then adds a sheared text matrix for italic and a fill-and-stroke
     * rendering mode for bold.
     */
    private boolean italic = false;
    private boolean bold = false;

    // Full page height in points
    protected int pageHeight = 842;

    // Full page width in points
    protected int pageWidth = 595;

    /**
     * Page size as last given to setPageSize. applyPageSize changes pageWidth and pageHeight but
     * not these defaults, so recalculateLayout and the pixel-width helpers always start from this
     * size.
     */
    protected int pageHeightDefault = pageHeight;

    /**
     * Width counterpart of pageHeightDefault; content width and scale are derived from it minus
     * the left and right margins.
     */
    protected int pageWidthDefault = pageWidth;

    /**
     * Height recorded by reserveArea when called with updateBase. The first reservation on a page
     * adds it plus 8 pixels, and later base updates shift an existing reservation by the
     * difference.
     */
    protected int lastBreakY = 0;

    /**
     * Header height in layout pixels, subtracted from maxContentHeight whenever contentHeight is
     * recomputed; startBlock resets it to zero for each new page or column.
     */
    protected int topOffset = 0;

    /**
     * Footer height in layout pixels, kept and reset the same way as topOffset.
     */
    protected int bottomOffset = 0;

    // Margins in points
    protected Insets margins = new Insets(25, 50, 25, 25);

    // PageInsets in points
    protected Insets pageInsets = new Insets(25, 50, 25, 25);

    /**
     * Bottom limit, in page-relative layout pixels, of what may be drawn on the current page or
     * column; positions at or past it count as overflow. placeBlock, reserveArea, the header and
     * footer setters and clearLayout lower it, and startBlock resets it from maxContentHeight.
     */
    private int contentHeight = 842;

    /**
     * Full content height of a page in layout pixels before header, footer and reservations are
     * taken off; e.g. 792 points between margins at a scale of about 0.874 gives 906.
     */
    private int maxContentHeight = 842;

    /**
     * Number of layout pixels spanning the content width. scale is that width in points divided by
     * this value, and visibility rectangles use this value times (columnCount + 1) as their width.
     */
    private int pixelWidth = 595;

    /**
     * When false, drawImage and drawRawImage refuse an image that would cross the bottom limit,
     * provided it is not taller than contentHeight, and record its top as a break point instead.
     */
    private boolean overflowAllowed = true;

    /**
     * A non-blank value turns on TrueType handling through isTrueTypeEnabled.
     */
    public String fontPath = null;

    /**
     * Lowest candidate break recorded for the current page by updateMaxYPrivate and placeBlock.
     * getMinY returns the smaller of this and minY, and startBlock derives the next topLimit as
     * maxY minus this value.
     */
    protected int privateMaxY = 842;

    /**
     * Topmost y at which content was cut off on the current page; the oval, rectangle and
     * rounded-rectangle methods skip shapes whose top lies more than one pixel below it.
     */
    protected int maxY = 842;

    /**
     * Band at the top of a new page or column, in pixels, inside which visibility checks reject
     * text, outline entries, annotations and shapes; startBlock sets it to maxY - privateMaxY,
     * e.g. 520 - 500 gives 20.
     */
    protected int topLimit = 0;

    /**
     * Smallest positive break position recorded by updateMinY and placeBlock; see getMinY.
     */
    private int minY = 842;

    /**
     * Height that isScrollNeeded compares with scrollOffset + getMinY; setRectClip also treats a
     * clip at the origin with exactly this height as covering everything.
     */
    private int viewportHeight = 0;

    /**
     * Document y at which the current page or column starts; toPageFloatY subtracts it, and
     * startBlock adds getMinY to it for each new page or column.
     */
    private int scrollOffset = 0;

    /**
     * Number of q operators opened by the preamble or the content buffer and not yet closed;
     * flushMainStream appends one Q for each, and writeShiftCTM closes them before starting a
     * column.
     */
    private int graphicsDepth = 0;

    /**
     * Save levels opened by setCTM and concatCTM; setCTM closes all of them before opening its
     * single level.
     */
    private int ctmDepth = 0;

    /**
     * True from beginPageObject or beginPage until flushMainStream writes the stream, so a second
     * begin first closes the open stream.
     */
    private boolean streamOpen = false;

    /**
     * Operators for the current page's main content stream, wrapped by flushMainStream in the
     * preamble and save/restore operators; pushContentBuffer and popContentBuffer swap it
     * temporarily.
     */
    private StringBuffer contentBuffer = new StringBuffer();

    /**
     * Operators written after all of the main stream's Q operators, so they run in the page's
     * default coordinate system outside the margin clip; drawWatermark places its images here.
     */
    private StringBuffer trailingContent = new StringBuffer();

    /**
     * Operators placed before the main content: the clip rectangle and coordinate matrix queued by
     * flushPendingState, the save operators of beginPage and the diagnostics text on the first
     * page.
     */
    private StringBuffer preambleBuffer = new StringBuffer();

    /**
     * Extra document-space shift added in toPageFloatY; moveOrigin and setYCursor change it, and
     * startBlock and resetCursor set it back to zero.
     */
    private int yCursor = 0;

    /**
     * Last color set through setFillColor outside page mode. It is re-emitted after each restore
     * and at the start of each page stream, because Q reverts the PDF color while this field keeps
     * the latest one.
     */
    private Color fillColor = Color.black;

    /**
     * Current stroke width. setLineWidth with a negative argument re-emits it unchanged, and
     * moveTo, lineTo and drawRect shift coordinates by half of it.
     */
    private float lineWidth = 1.0F;

    /**
     * Encryption dictionary object, created at most once by writeTrailer and referenced from the
     * trailer.
     */
    private ObjectRef encryptRef = null;

    /**
     * Text appended to the first page's preamble by beginPageObject unless the disable property is
     * true; setDiagnostics must supply it before that first page object is begun.
     */
    private StringBuffer diagnosticsBuffer;

    /**
     * Integer y values already accepted by placeBlock; a later call within two units of one of
     * them only applies its page-size change.
     */
    private ArrayList placedRects = new ArrayList();

    /**
     * Set by placeBlock when asked to limit maxY; while set, startBlock opens a new page instead
     * of moving to the next column, and then clears it.
     */
    private boolean columnBreakRequired = false;

    /**
     * When true, many drawing and state methods return before appending operators; drawImage and
     * drawRawImage still report success.
     */
    private boolean suppressDrawing;

    /**
     * Once set by setPrivateObject, recalculateLayout stops updating the current page's metrics
     * and writeClipRectangle uses the full content width instead of the column width.
     */
    private boolean privateMode;

    /**
     * Number of columns per page. Above 1, widths are split as (w + columnGap) / columnCount -
     * columnGap, e.g. (520 + 20) / 2 - 20 = 250.
     */
    private int columnCount;

    private int columnGap;

    /**
     * Zero-based column in use. startBlock advances it while columns remain and resets it on a new
     * page, and writeShiftCTM multiplies it by columnWidth + columnGap to shift the column.
     */
    private int columnIndex;

    /**
     * Width of one column in points, set by recalculateLayout only when there is more than one
     * column; when positive, writeClipRectangle clips to it.
     */
    private int columnWidth;

    /**
     * Passed to TrueType fonts and their descriptors; when false, writeFontsAndPages writes no
     * font program stream.
     */
    private boolean embedFonts = true;

    /**
     * Checked in writeCatalog for the substrings printdialog and silentprint, which add print
     * calls to the open action script.
     */
    private String openActionScript;

    /**
     * Like fontNameOverride, recorded by placeBlock when non-null, cleared by startBlock and only
     * read back here through its getter.
     */
    private String fontClass;

    private String fontNameOverride;

    /**
     * Parser of an imported PDF. Its objects are looked up by id with getObject while names,
     * outlines and pages are copied, and the parsed-object writers do nothing while it is null.
     */
    private PdfObjectParser parsedDocument;

    /**
     * The asIs flag from setParsedDocument. Imported pages go after the pages already counted,
     * imported top-level outlines follow the writer's own, and the writer's destinations are
     * listed before imported names.
     */
    private boolean parsedOrdered;

    /**
     * Outline items of the imported document, wrapped as OutlineItem objects at the start of
     * writeOutlines.
     */
    private Vector parsedOutlines;

    /**
     * Set by setCTM the first time it runs while a scroll viewport is active. While set,
     * toPageFloatY returns coordinates unchanged and most shape methods skip their visibility
     * checks; checkViewport(false) clears it.
     */
    private boolean ctmAdjusted;

    /**
     * Set by checkViewport for a visible viewport; setCTM adjusts the matrix translation only
     * while this is set and ctmAdjusted is not.
     */
    private boolean scrollActive;

    /**
     * True while page marks are written in writeFontsAndPages, making flushPendingState do nothing
     * so no page stream is opened then.
     */
    private boolean writingPatterns;

    /**
     * Defaults to true; either the system property or the configuration property set to false
     * keeps the empty pages that startBlock would otherwise drop.
     */
    private boolean suppressBlankPages;

    /**
     * True between the outermost saveOrRestoreLayout(true) and its matching restore; placeBlock
     * ignores calls while it is set.
     */
    private boolean layoutSaved = false;

    /**
     * Nesting depth of saveOrRestoreLayout calls; only the outermost save stores, and the matching
     * outermost restore reloads, the saved fields below.
     */
    private int layoutDepth = 0;

    private int savedYCursor = -1;

    private int savedScrollOffset = -1;

    private int savedPrivateMaxY = -1;

    private int savedMinY = -1;

    private int savedMaxY = -1;

    private int savedContentHeight = -1;

    /**
     * Bottom limit of the current rectangular clip in page-relative pixels, set by setRectClip.
     * showText drops text at or below it, -1000000 means no limit, and the update helpers for maxY
     * and minY also consult it.
     */
    private int lastTextY = -1000000;

    /**
     * Alpha of the last graphics state selected by setFillColor, 255 meaning opaque.
     */
    private int currentAlpha = 255;

    /**
     * Set once any translucent color is used; from then on each opaque color selects the reset
     * graphics state explicitly.
     */
    private boolean alphaUsed;

    /**
     * Last id handed out by nextPlaceholder; ids start at 1 and only increase.
     */
    private int placeholderCount = 0;

    /**
     * Outer content buffers saved by pushContentBuffer, for popContentBuffer to restore.
     */
    private Stack contentStack = new Stack();

    private int pendingCount = 0;

    public static final boolean isInternalMode() {
        return false;
    }

    /**
     * Page size is applied before the first PdfPage is built so that the page receives the
     * computed scale, and the file header is written before anything else reaches the stream.
     * Configuration values come from system properties first and then from the config object;
     * because each check only moves a flag one way, either source can enable image caching or
     * disable blank-page suppression.
     */
    public PdfWriter(OutputStream out, boolean suppressDrawing,
        Dimension pageSize, Insets margins, Insets pageInsets,
        Properties config, int numColumns, int columnGap, boolean printMode)
        throws IOException {
        super(out);
        setPageSize(pageSize);
        this.pageInsets = pageInsets;
        properties = config;
        // Any exception while building the first page object is ignored.
        try {
            currentPage = new PdfPage(pageWidth, pageHeight, pageHeightDefault,
                pageInsets, margins, pixelWidth, scale, false);
        } catch (Exception e3) {
            // Ignored
        }
        // The header has to be the first bytes of the output, so it is written before any other
        // object.
        writeHeader();
        this.suppressDrawing = suppressDrawing;
        privateMode = false;
        columnCount = numColumns;
        this.columnGap = columnGap;
        this.printMode = printMode;

        // Compression is switched off only by the value false, in any letter case; a missing or
        // other value leaves compressionLevel as the base class set it.
        if (properties != null
            && "false".equalsIgnoreCase(properties
            .getProperty("pd4ml.compression"))) {
            compressionLevel = 0;
        }

        // System properties are read inside a catch of Throwable because a security manager may
        // refuse access; the default then stands.
        try {
            if ("true".equalsIgnoreCase(System
                .getProperty("pd4ml.cache.images.in.tmp.dir"))) {
                cacheImagesInTmpDir = true;
            }
        } catch (Throwable t) {
            // ignore
        }

        // The configuration object is consulted after the system property and can only switch
        // caching on.
        if (properties != null
            && "true".equalsIgnoreCase(properties
            .getProperty("pd4ml.cache.images.in.tmp.dir"))) {
            cacheImagesInTmpDir = true;
        }

        suppressBlankPages = true;

        try {
            if ("false".equalsIgnoreCase(System
                .getProperty("pd4ml.suppress.blank.pages"))) {
                suppressBlankPages = false;
            }
        } catch (Throwable t) {
            // ignore
        }

        if (properties != null
            && "false".equalsIgnoreCase(properties
            .getProperty("pd4ml.suppress.blank.pages"))) {
            suppressBlankPages = false;
        }

    }

    /**
     * Writes the PDF signature.
     */
    private final void writeHeader() throws IOException {

        // The version line is followed by a second comment line of raw bytes; an encoding failure
        // is ignored and leaves the whole header out.
        try {
            byte[] signature = "%PDF-1.4\n%".getBytes("ISO8859_1");
            byte[] binaryMarker = new byte[]{(byte) 0xc7,
                (byte) 0xe5, (byte) 0xf4, (byte) 0xe5, (byte) 0xf0, 0x0a};
            writeBytes(signature, 0, signature.length);
            writeBytes(binaryMarker, 0, binaryMarker.length);
        } catch (UnsupportedEncodingException e) {
            // ignored
        }
    }

    /**
     * Writes each registered image that is not yet disposed as PDF objects and disposes it,
     * storing the new object numbers in the image so page resource dictionaries can refer to them.
     * It iterates over a copy of the image collection. Images with raw data become one object;
     * others become a mask object followed by an image object, with the PixelGrabber returned
     * while writing the mask reused for the pixel data.
     */
    public void writeImages() throws IOException {
        Collection svgImages = images.values();
        Iterator it = new ArrayList(svgImages).iterator();
        while (it.hasNext()) {
            PdfImage image = (PdfImage) it.next();
            if (image.isDisposed()) {
                continue;
            }
            // Raw data is written through writeStream when the image carries header bytes and
            // otherwise as JPEG data.
            if (image.rawData != null) {
                ObjectRef dataRef = newObjectRef();
                image.imageObjectNumber = dataRef.objectNumber;

                write(new StringBuffer().append("").append(
                    dataRef.objectNumber).append(" 0 obj\n").toString());

                // Buffered text is flushed before the image's own writer is called.
                flush();

                if (image.headerBytes != null) {
                    image.writeStream(dataRef.objectNumber);
                } else {
                    image.writeJpeg(dataRef.objectNumber, compress);
                }
                write("endobj\n");
            } else {
                ObjectRef maskRef = newObjectRef();
                image.maskObjectNumber = maskRef.objectNumber;
                write(new StringBuffer().append("").append(
                    maskRef.objectNumber).append(" 0 obj\n").toString());

                PixelGrabber pg = image.writeImage(maskRef.objectNumber);
                write("endobj\n");

                // image data dict
                ObjectRef imageRef = newObjectRef();
                image.imageObjectNumber = imageRef.objectNumber;
                write(new StringBuffer().append("").append(
                    imageRef.objectNumber).append(" 0 obj\n").toString());

                image.writeRawImage(imageRef.objectNumber, pg, compress);
                write("endobj\n");
            }
            // Disposing marks the image done, so writeCatalog's pass skips it through isDisposed.
            image.dispose();
        }
    }

    /**
     * Drops trailing pages without content, walking back from the last page and stopping at the
     * first page that has content or is not a PdfPage; the first page is always kept. For pages [A
     * with content, B empty, C empty] it removes C, then B, and pageCount drops by two.
     */
    protected void removeBlankPages() {
        for (int i = pages.size() - 1; i > 0; i--) {
            Object o = pages.get(i);
            if (o instanceof PdfPage && !((PdfPage) o).hasContent()) {
                PD4ML.debug(new StringBuffer().append(
                    "removing blank page #").append(i + 1).toString());
                pages.remove(i);
                pageCount--;
            } else {
                break;
            }
        }
    }

    /**
     * Builds the end of the file. The encryption dictionary is written only when an encryptor is
     * present, compression is on and it was not written before. The catalog call then writes every
     * remaining object and the info dictionary follows, so the cross-reference table below starts
     * at the byte count taken afterwards.
     */
    protected final void writeTrailer() throws IOException {
        if (encryptor != null && compressionLevel > 0 && encryptRef == null) {
            encryptRef = newObjectRef();
            StringBuffer d = new StringBuffer();
            d.append(encryptRef.objectNumber).append(" 0 obj\n").append(
                "<<\n/Filter /Standard\n").append("/P ").append(
                encryptor.getPermissions()).append("\n");
            // 128-bit keys use revision 3 and version 2 with an explicit key length; otherwise
            // revision 2 and version 1 are declared.
            if (encryptor.is128Bit()) {
                d.append("/R 3\n").append("/V 2\n").append("/Length 128\n");
            } else {
                d.append("/R 2\n").append("/V 1\n");
            }
            // With custom properties present, metadata is flagged as not encrypted.
            if (customProperties != null)
                d.append("/EncryptMetadata false\n");
            d.append("/U (");
            write(d.toString());
            flush();
            // /U and /O hold raw binary values, so they are written through writeEscapedString
            // after flushing the text written so far.
            byte[] uservalue = encryptor.getUserValue();

            writeEscapedString(uservalue, 0, uservalue.length);

            write(")\n/O (");
            flush();
            byte[] ownervalue = encryptor.getOwnerValue();
            writeEscapedString(ownervalue, 0, ownervalue.length);
            write(")\n>>\nendobj\n");
            flush();

        }
        int rootNumber = writeCatalog();

        int infoNumber = writeInfoDictionary();
        // startxref must point at the xref keyword, so the byte count is taken just before it is
        // written.
        int xrefOffset = bytesWritten;
        write(new StringBuffer().append("xref\n0 ").append(objectCount + 1)
            .append("\n").toString());

        // Object 0 heads the free list with generation 65535, which is why the table holds
        // objectCount + 1 entries.
        write("0000000000 65535 f \n");
        int lastPos = 0;
        for (Iterator it = objectRefs.iterator(); it.hasNext(); ) {
            ObjectRef ref = (ObjectRef) it.next();
            // An object whose offset was never recorded is given the first recorded offset found
            // so far, so every entry still holds a ten-digit number.
            if (ref.offset != 0 && lastPos == 0) {
                lastPos = ref.offset;
            }
            String offset = ref.offset == 0 ? Integer.toString(lastPos)
                : Integer.toString(ref.offset);
            // Offsets are left-padded to ten digits: "12345" gets "00000" in front.
            if (offset.length() < 10) {
                write("0000000000".substring(offset.length()));
            }
            write(new StringBuffer().append(offset).append(" 00000 n \n")
                .toString());
        }

        StringBuffer trailer = new StringBuffer();
        trailer.append("trailer\n").append("<<\n").append("/Info ").append(
            infoNumber).append(" 0 R\n").append("/Root ").append(rootNumber)
            .append(" 0 R\n").append("/Size ").append(objectCount + 1).append(
            "\n").append("/ID ").append(fileIdentifier()).append("\n");
        // /Encrypt is added under the same conditions that produced the dictionary.
        if (compressionLevel > 0 && encryptor != null && encryptRef != null) {
            trailer.append("/Encrypt ").append(encryptRef.objectNumber)
                .append(" 0 R\n");
        }
        trailer.append(">>\n").append("startxref\n").append(
            xrefOffset).append("\n").append("%%EOF\n");
        write(trailer.toString());
    }

    /**
     * Unlike finishDocument, I/O errors while writing the last stream and the trailer are
     * swallowed; an empty comment is written first and the stream is closed in any case.
     */
    public final void close() {
        writeComment("");
        try {
            flushMainStream();
            writeTrailer();
        } catch (IOException e) {
            // ignore
        }
        super.close();
    }

    /**
     * Flushes the last page stream, writes the trailer and closes the stream, passing on any I/O
     * error.
     */
    public final void finishDocument() throws IOException {
        writeComment("");
        flushMainStream();
        writeTrailer();
        super.close();
    }

    public void setPageInsets(Insets pageInsets) {
        this.pageInsets = pageInsets;
    }

    /**
     * Recomputes scale and the vertical limits from the default page size, margins and pixelWidth.
     * For a 595 by 842 page with margins top 25, left 50, bottom 25, right 25 and pixelWidth 595:
     * w = 520, h = 792, scale = 520 / 595 ≈ 0.874 and contentHeight = 792 / 0.874 ≈ 906 minus
     * header and footer heights. Every limit is reset to contentHeight, so earlier break points
     * are lost.
     */
    private void recalculateLayout() {
        int w = Math.max(1, pageWidthDefault - margins.left - margins.right);
        int h = Math.max(1, pageHeightDefault - margins.top - margins.bottom);
        // With columns, the width and hence the scale refer to one column, e.g. three columns with
        // a 10-point gap give (520 + 10) / 3 - 10 = 166.
        if (columnCount > 1) {
            w = Math.max(1, (w + columnGap) / columnCount - columnGap);
            columnWidth = w;
        }
        scale = (float) w / pixelWidth;
        // A zero scale is replaced by 1 so the later divisions stay finite.
        if (scale == 0.0F) {
            scale = 1.0F;
        }
        contentHeight = (int) (h / scale) - bottomOffset - topOffset;
        privateMaxY = contentHeight;
        maxY = contentHeight;
        minY = contentHeight;
        maxContentHeight = contentHeight;
        // The page takes its content height from its own page height and insets; in private mode
        // the page keeps its metrics.
        if (currentPage != null && !privateMode) {
            int ph = Math.max(1, pageHeight - pageInsets.top - pageInsets.bottom);
            currentPage.contentHeight = (int) (ph / scale);
            currentPage.pixelWidth = pixelWidth;
            currentPage.scale = scale;
        }
    }

    /**
     * Sets both the current and the default size and recomputes layout, so a size set earlier by
     * applyPageSize is overwritten.
     */
    public final void setPageSize(Dimension d) {
        pageWidth = d.width;
        pageHeight = d.height;
        pageWidthDefault = d.width;
        pageHeightDefault = d.height;
        recalculateLayout();
    }

    public final void setMargins(Insets margins) {
        this.margins = margins;
        recalculateLayout();
    }

    /**
     * Zero is ignored because scale divides by this value.
     */
    public final void setPixelWidth(int pixelWidth) {
        if (pixelWidth == 0) {
            return;
        }
        this.pixelWidth = pixelWidth;
        recalculateLayout();
    }

    /**
     * Despite its name, returns points per layout pixel: the content or column width in points
     * divided by pixelWidth, the same ratio recalculateLayout stores as scale, e.g. 520 / 595 ≈
     * 0.874.
     */
    public double getContentWidthInPixels() {
        int w = pageWidthDefault - margins.left - margins.right;
        w = Math.max(1, w);

        if (columnCount > 1) {
            w = Math.max(1, (w + columnGap) / columnCount - columnGap);
        }
        return (double) w / pixelWidth;
    }

    /**
     * Returns that points-per-pixel ratio, or the stored scale of page p when that page has a
     * non-null list of extra content ids; the first matching page wins.
     */
    public double getPixelWidthOfPage(int p) {
        double width = getContentWidthInPixels();
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof PdfPage) {
                PdfPage op = (PdfPage) o;
                if (op.pageIndex == p && op.getExtraContentIds() != null) {
                    width = op.scale;
                    break;
                }
            }
        }
        return width;
    }

    /**
     * Returns the reserved height of the first page whose index is p, or 0 when none matches.
     */
    public int getPageHeightOfPage(int p) {
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof PdfPage) {
                PdfPage op = (PdfPage) o;
                if (op.pageIndex == p)
                    return op.reservedHeight;
            }
        }
        return 0;
    }

    public final void setCompress(boolean flag) {
        compress = flag;
    }

    /**
     * Changes page size and pixel width mid-document from textual specs. pageSizeSpec is
     * "WIDTHxHEIGHT" in points and only a positive pair is taken; insetsSpec is
     * "top,left,bottom,right" followed by a unit token. The parsed insets are used only in the
     * calculations here and are not stored.
     */
    public final void applyPageSize(int newPixelWidth, String pageSizeSpec,
        String insetsSpec) {
        boolean changed = false;
        if (pageSizeSpec != null) {
            StringTokenizer st = new StringTokenizer(pageSizeSpec, "x");
            if (st.hasMoreTokens()) {
                String w = st.nextToken();
                if (st.hasMoreTokens()) {
                    String h = st.nextToken();
                    try {
                        int width = Integer.parseInt(w);
                        int height = Integer.parseInt(h);
                        if (width > 0 && height > 0) {
                            pageWidth = width;
                            pageHeight = height;
                            changed = true;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        // Starts from the current page margins so that a missing insets spec leaves them in
        // effect.
        int top = currentPage.margins.top;
        int left = currentPage.margins.left;
        int bottom = currentPage.margins.bottom;
        int right = currentPage.margins.right;
        if (insetsSpec != null) {
            StringTokenizer st = new StringTokenizer(insetsSpec, ",");
            try {
                top = Integer.parseInt(st.nextToken());
                left = Integer.parseInt(st.nextToken());
                bottom = Integer.parseInt(st.nextToken());
                right = Integer.parseInt(st.nextToken());
                // The unit token mm converts each value, e.g. 10 mm gives (int)(28.35 + 0.5) = 28
                // points.
                if ("mm".equalsIgnoreCase(st.nextToken())) {
                    // millimetres to points
                    top = (int) (top * 2.835 + 0.5);
                    left = (int) (left * 2.835 + 0.5);
                    bottom = (int) (bottom * 2.835 + 0.5);
                    right = (int) (right * 2.835 + 0.5);
                }
            } catch (Exception e) {
                // Any failure while parsing, including a missing token, restores all four values
                // from the current page margins.
                top = currentPage.margins.top;
                left = currentPage.margins.left;
                bottom = currentPage.margins.bottom;
                right = currentPage.margins.right;
            }
        }
        // A new pixel width recomputes scale from the default width minus the new side margins,
        // e.g. (595 - 50 - 25) / 800 = 0.65.
        if (newPixelWidth > 0) {
            pixelWidth = newPixelWidth;
            scale = (float) Math.max(1, pageWidthDefault - left - right) / pixelWidth;
            if (scale == 0.0F) {
                scale = 1.0F;
            }
            changed = true;
        }
        // After any change the full content height is rederived from the new page height, and
        // pixelWidth is widened so the wider of the default and new content areas fits at the
        // current scale; e.g. a new width of 842 with sides 50 and 25 at scale 0.874 gives 767 /
        // 0.874 ≈ 877 pixels.
        if (changed) {
            maxContentHeight = (int) (Math.max(1, pageHeight - top - bottom) / scale);
            if (newPixelWidth < 1) {
                int defaultWidth = pageWidthDefault - left - right;
                int newWidth = pageWidth - left - right;
                pixelWidth = Math.max((int) (defaultWidth / scale), (int) (newWidth / scale));
            } else {
                pixelWidth = Math.max(newPixelWidth, (int) ((pageWidth - left - right) / scale));
            }
        }
    }

    /**
     * Reserves space at the bottom of the current page and shrinks contentHeight to match,
     * returning false when the page is already full or the area no longer fits. With updateBase
     * the call only records height as the base of the next first reservation and moves an existing
     * reservation by the change. With lastBreakY 20, maxContentHeight 906, no header or footer and
     * a first reservation of 50 at realY 300, reservedHeight becomes 20 + 50 + 8 = 78 and
     * contentHeight falls to 828.
     */
    public boolean reserveArea(int y, int height, boolean updateBase, boolean force) {
        if (currentPage.reservedFull) {
            return false;
        }
        int realY = toPixelY(y);
        if (updateBase) {
            if (currentPage.reservedHeight > 0) {
                int delta = height - lastBreakY;
                currentPage.reservedHeight += delta;
            }
            lastBreakY = height;
        } else {
            // force treats the area as starting at the top of the page.
            if (force) {
                realY = 1;
            }
            // The page is marked full when the position already lies inside the zone the area
            // would need; once marked, later calls return false at once.
            if (realY >= contentHeight - height
                - (currentPage.reservedHeight == 0 ? lastBreakY + 8 : 0)
                && realY <= maxContentHeight) {
                currentPage.reservedFull = true;
                return false;
            }
            // Positions off the page or inside the topLimit band are accepted without reserving
            // anything.
            if (realY <= 0 || realY > contentHeight || realY <= topLimit) {
                return true;
            }
            if (currentPage.reservedHeight == 0) {
                currentPage.reservedHeight = lastBreakY + height + 8;
            } else {
                currentPage.reservedHeight += height;
            }
            int limit = maxContentHeight - bottomOffset - topOffset - currentPage.reservedHeight;
            if (limit < contentHeight) {
                contentHeight = limit;
                privateMaxY = contentHeight;
                maxY = contentHeight;
                minY = contentHeight;
            }
            currentPage.setHasContent(true);
        }
        return true;
    }

    /**
     * With clear, every limit drops to zero so anything placed afterwards counts as overflowing.
     * Otherwise the header height in pixels is stored, the limits are recomputed from
     * maxContentHeight, and the page's header height in points is derived with the page's
     * width-to-pixel ratio, e.g. 40 pixels at 520 / 595 gives 34 points.
     */
    public void setHeaderHeight(int topOffset, boolean clear) {
        if (clear) {
            contentHeight = 0;
            privateMaxY = contentHeight;
            maxY = contentHeight;
            minY = contentHeight;
            return;
        }
        this.topOffset = topOffset;
        contentHeight = maxContentHeight - bottomOffset - this.topOffset;
        privateMaxY = contentHeight;
        maxY = contentHeight;
        minY = contentHeight;
        int w = Math.max(1, currentPage.pageWidth - currentPage.margins.left - currentPage.margins.right);
        if (columnCount > 1) {
            w = Math.max(1, (w + columnGap) / columnCount - columnGap);
        }
        // A non-positive page pixel width is replaced by 1 to avoid dividing by zero.
        int pw = currentPage.pixelWidth <= 0 ? 1 : currentPage.pixelWidth;
        currentPage.headerHeight = (int) ((float) w / pw * topOffset);
    }

    /**
     * Footer counterpart of setHeaderHeight with the same clearing rule and recomputation; the
     * page's footerHeight comes from bottomOffset, e.g. 30 pixels at 520 / 595 gives 26 points.
     */
    public void setFooterHeight(int bottomOffset, boolean clear) {
        if (clear) {
            contentHeight = 0;
            privateMaxY = contentHeight;
            maxY = contentHeight;
            minY = contentHeight;
            return;
        }
        this.bottomOffset = bottomOffset;
        contentHeight = maxContentHeight - this.bottomOffset - topOffset;
        privateMaxY = contentHeight;
        maxY = contentHeight;
        minY = contentHeight;
        int w = Math.max(1, currentPage.pageWidth - currentPage.margins.left - currentPage.margins.right);
        if (columnCount > 1) {
            w = Math.max(1, (w + columnGap) / columnCount - columnGap);
        }
        int pw = currentPage.pixelWidth <= 0 ? 1 : currentPage.pixelWidth;
        currentPage.footerHeight = (int) ((float) w / pw * bottomOffset);
    }

    /**
     * Returns the pixel width that keeps the content box's aspect ratio for the given pixel
     * height: w divided by h / pixelHeight. With w 520, h 792 and pixelHeight 1000 the ratio is
     * 0.792 and the result 656; a height of 0 returns pixelWidth.
     */
    public int getPixelWidthForHeight(int pixelHeight) {
        if (pixelHeight == 0) {
            return pixelWidth;
        }
        int w = Math.max(1, pageWidthDefault - margins.left - margins.right);
        int h = Math.max(1, pageHeightDefault - margins.top - margins.bottom);
        if (columnCount > 1) {
            w = Math.max(1, (w + columnGap) / columnCount - columnGap);
        }
        float ratio = (float) h / pixelHeight;
        if (ratio != 0.0F) {
            return (int) (w / ratio);
        }
        return pixelWidth;
    }

    public final int getContentHeight() {
        return contentHeight;
    }

    /**
     * Height between the current page's top and bottom margins, converted to pixels with the
     * page's own scale.
     */
    public final int getPageContentHeight() {
        int top = currentPage.margins.top;
        int bottom = currentPage.margins.bottom;
        return (int) (Math.max(1, currentPage.pageHeight - top - bottom) / currentPage.scale);
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    /**
     * Returns pixelWidth, or the stored pixel width of the first page p that has extra content
     * ids.
     */
    public int getPagePixelWidth(int p) {
        int width = pixelWidth;
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof PdfPage) {
                PdfPage op = (PdfPage) o;
                if (op.pageIndex == p && op.getExtraContentIds() != null) {
                    width = op.pixelWidth;
                    break;
                }
            }
        }
        return width;
    }

    /**
     * Restores pixelWidth from page p's width between margins divided by its scale; the scale is
     * floored at 0.0001 so a zero scale cannot divide by zero, and nothing changes when no page
     * matches.
     */
    public void setPixelWidthOfPage(int p) {
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof PdfPage) {
                PdfPage op = (PdfPage) o;
                if (op.pageIndex == p && op.getExtraContentIds() != null) {
                    pixelWidth = (int) ((float) Math.max(1, op.pageWidth
                        - op.margins.left - op.margins.right) / Math.max(
                        0.0001D, op.scale));
                    break;
                }
            }
        }
    }

    /**
     * Lowers maxY to y when y lies above both maxY and contentHeight. The lastTextY test passes
     * when lastTextY is at least 294903 or when y exceeds lastTextY by more than 10000, which the
     * no-limit value -1000000 allows for ordinary y.
     */
    private void updateMaxY(int y) {
        if (y < contentHeight && this.maxY > y
            && (lastTextY >= 294903 || y - 10000 > lastTextY)) {
            this.maxY = y;
        }
    }

    /**
     * Same rule as updateMaxY, applied to privateMaxY.
     */
    private final void updateMaxYPrivate(int y) {
        if (y < contentHeight && this.privateMaxY > y
            && (lastTextY >= 294903 || y - 10000 > lastTextY)) {
            this.privateMaxY = y;
        }
    }

    /**
     * Same rule as updateMaxY, applied to minY, which additionally ignores non-positive y.
     */
    private final void updateMinY(int y) {
        if (y > 0 && y < contentHeight && minY > y
            && (lastTextY >= 294903 || y - 10000 > lastTextY)) {
            minY = y;
        }
    }

    /**
     * The earliest break recorded, which startBlock adds to scrollOffset; e.g. minY 906 and
     * privateMaxY 500 give 500.
     */
    public final int getMinY() {
        return minY < privateMaxY ? minY : privateMaxY;
    }

    public final int getCurrentOffset() {
        return scrollOffset;
    }

    public final int getPlacedRectCount() {
        return placedRects.size();
    }

    public void clearPlacedRects() {
        placedRects.clear();
    }

    public String getFontClass() {
        return fontClass;
    }

    public String getFontNameOverride() {
        return fontNameOverride;
    }

    /**
     * Records a forced break at document y: the limits and contentHeight drop to the page-relative
     * position so later content overflows to the next page, and the optional page-size, font class
     * and font name settings are applied. For y 500 with no cursor or scroll shift and
     * contentHeight 906, every limit becomes 500 and the next startBlock advances scrollOffset by
     * 500.
     */
    public final void placeBlock(int y, int newPixelWidth, String pageSizeSpec,
        String insetsSpec, boolean limitMaxY, String fontNameOverride,
        String fontClass) {
        // While a layout snapshot is active the page-relative values are temporary, so breaks are
        // not recorded.
        if (layoutSaved) {
            return;
        }
        int realY = toPixelY(y);

        // A break within two units of one already recorded counts as a repeat; only its page-size
        // change is applied.
        if (placedRects.contains(new Integer(y))
            || placedRects.contains(new Integer(y + 1))
            || placedRects.contains(new Integer(y + 2))
            || placedRects.contains(new Integer(y - 1))
            || placedRects.contains(new Integer(y - 2))) {
            if (newPixelWidth > 0 || pageSizeSpec != null || insetsSpec != null) {
                applyPageSize(newPixelWidth, pageSizeSpec, insetsSpec);
            }
            return;
        }

        // Breaks at pixel 1 or above the page are dropped, as are those past contentHeight or
        // inside the topLimit band.
        if (realY <= 1) {
            return;
        }

        if (realY <= 0 || realY > contentHeight || realY <= topLimit) {
            return;
        }

        // limitMaxY makes the next startBlock begin a new page even when columns remain.
        if (limitMaxY) {
            columnBreakRequired = true;
        }

        if (realY > 0 && realY < contentHeight && minY > realY) {
            minY = realY;
        }

        if (realY < contentHeight && maxY > realY) {
            maxY = realY;
        }

        if (realY < contentHeight && privateMaxY > realY) {
            privateMaxY = realY;
        }

        if (newPixelWidth > 0 || pageSizeSpec != null || insetsSpec != null) {
            applyPageSize(newPixelWidth, pageSizeSpec, insetsSpec);
        }

        if (contentHeight > realY) {
            contentHeight = realY;
        }
        // Breaks recorded below this one are discarded because contentHeight now ends here.
        for (Iterator it = placedRects.iterator(); it.hasNext(); ) {
            Integer i = (Integer) it.next();
            if (i.intValue() > y) {
                it.remove();
            }
        }

        if (fontClass != null) {
            this.fontClass = fontClass;
        }

        if (fontNameOverride != null) {
            this.fontNameOverride = fontNameOverride;
        }

        placedRects.add(new Integer(y));

    }

    /**
     * Moves output to the next column when more columns remain and no page break was forced;
     * otherwise it finishes the current page stream and starts a new page. In both cases
     * scrollOffset advances by getMinY, at least 1, so the next part starts where the previous one
     * was cut, and all limits are reset to the full height. After a break at 500, for example,
     * document y 500 appears at page pixel 0.
     */
    public final void startBlock() throws Exception {
        fontClass = null;
        fontNameOverride = null;
        layoutSaved = false;
        lastTextY = -1000000;
        // Column path: no stream is flushed; writeShiftCTM re-clips and re-translates the content
        // to the new column on the same page.
        if (!columnBreakRequired && columnCount > 1
            && columnIndex < columnCount - 1) {
            columnIndex++;
            int yOffset = getMinY();
            if (yOffset <= 0) {
                yOffset = 1;
            }
            scrollOffset += yOffset;
            yCursor = 0;
            bottomOffset = 0;
            topOffset = 0;
            // topLimit is computed before the limits are reset, from the gap between the cut-off
            // position and the break.
            topLimit = maxY - privateMaxY;
            contentHeight = maxContentHeight - bottomOffset - topOffset;
            privateMaxY = contentHeight;
            maxY = contentHeight;
            minY = contentHeight;
            writeShiftCTM();
        } else {
            // Page path: the finished page's stream is written first.
            flushMainStream();
            // With suppression on, the last entry in pages is removed when the page being left
            // received no content.
            if (suppressBlankPages) {
                if (!currentPage.hasContent() && pages.size() > 0) {
                    pages.remove(pages.size() - 1);
                    pageCount--;
                }
            }
            currentPage = new PdfPage(pageWidth, pageHeight, pageHeightDefault,
                pageInsets, margins, pixelWidth, scale, false);
            int yOffset = getMinY();
            columnBreakRequired = false;
            if (yOffset <= 0) {
                yOffset = 1;
            }
            scrollOffset += yOffset;
            yCursor = 0;
            bottomOffset = 0;
            topOffset = 0;
            topLimit = maxY - privateMaxY;
            contentHeight = maxContentHeight - bottomOffset - topOffset;
            privateMaxY = contentHeight;
            maxY = contentHeight;
            minY = contentHeight;
            // The new page gets a fresh preamble, and its content stream object is begun
            // immediately.
            preambleBuffer = new StringBuffer();
            columnIndex = 0;
            beginPageObject();
        }
    }

    public void removeCurrentPage() {
        pages.remove(currentPage);
    }

    /**
     * Starts page pageIndex with a new page object and content stream, in place of startBlock's
     * page path. pageCount becomes pageIndex + 1 and scrolling restarts at zero. The preamble
     * opens two save levels, counted in graphicsDepth, which flushMainStream closes. Size, scale
     * and content height are copied from the previous page when there is one.
     */
    public void beginPage(int pageIndex, boolean withUrls)
        throws IOException {
        if (streamOpen) {
            flushMainStream();
        }
        pageCount = pageIndex + 1;
        scrollOffset = 0;
        preambleBuffer = new StringBuffer();

        ObjectRef newPageRef = newObjectRef();
        // The object header is followed by a comment line.
        write(new StringBuffer().append("").append(newPageRef.objectNumber)
            .append(" 0 obj\n").append("%he/foo\n").toString());

        preambleBuffer = new StringBuffer("q\n");
        graphicsDepth = 1;
        PdfPage page = new PdfPage(pageIndex, newPageRef.objectNumber, withUrls);
        currentPage = page;
        currentPage.setPageRef(newPageRef);
        // Initial stroke width, color and cap go into the content buffer, which follows the
        // preamble in the stream.
        setLineWidth(-1.0F);
        setFillColor(fillColor, false);
        setDefaultCap();
        streamOpen = true;
        preambleBuffer.append("q\n");
        graphicsDepth++;

        if (page.previousPage != null) {
            contentHeight = page.previousPage.contentHeight;
            maxContentHeight = page.previousPage.contentHeight;
            scale = page.previousPage.scale;
            pageHeight = page.previousPage.pageHeight;
            pageWidth = page.previousPage.pageWidth;

            // A zero scale inherited from the previous page is replaced by 1.
            if (scale == 0.0F) {
                scale = 1.0F;
            }
        }

    }

    /**
     * Stores header and footer marks and the page-number override on the current page; the font
     * and size are saved and put back around the assignments.
     */
    public final void setPageMarks(PD4PageMark h, PD4PageMark f, Integer loffset) {
        PdfFont oldFont = currentFont;
        double oldSize = fontSize;

        currentPage.headerMark = h;
        currentPage.footerMark = f;
        currentPage.pageNumberOverride = loffset;
        currentFont = oldFont;
        fontSize = oldSize;
    }

    /**
     * Selects an AWT font. When TrueType is enabled and a TrueType is cached under the lower-cased
     * name, a TrueType PDF font is used and italic and bold emulation are turned off; otherwise
     * name and style are mapped to a standard font. Either way the font is registered on the
     * current page under its name plus style, and the size is taken from the font.
     */
    public final void setFont(Font font) {
        font.getName();
        String fontName = font.getName();

        if (isTrueTypeEnabled()) {
            fontName = new StringBuffer().append("TT").append(
                font.getName().toLowerCase()).toString();
            TrueType trueType = FontRegistry.getCachedTrueType(font
                .getName().toLowerCase());

            if (trueType != null) {
                PdfFont pdfFont = getOrCreateTrueTypeFont(font, trueType);
                currentPage.addPageFont(new StringBuffer().append(fontName)
                    .append(font.getStyle()).toString(), pdfFont);
                currentFont = pdfFont;
                fontSize = font.getSize2D();
                italic = false;
                bold = false;
                return;
            }
        }

        PD4ML.debug(new StringBuffer().append("set font: ")
            .append(fontName).toString());
        fontName = getStandardFontName(font.getName(), font.getStyle());

        PdfFont pdfFont = getOrCreateFont(fontName, font.getStyle());
        currentPage.addPageFont(new StringBuffer().append(fontName).append(
            font.getStyle()).toString(), pdfFont);
        currentFont = pdfFont;
        fontSize = font.getSize2D();
    }

    /**
     * Selects a font from text metrics and keeps the metrics for kerning. On the TrueType path
     * italic and bold come from the metrics; on the standard path they keep their previous values
     * and the page key uses the font number instead of the style. A null argument only clears
     * fontSpec.
     */
    public void setFont(TextMetrics spec) {
        fontSpec = spec;
        if (spec != null) {
            if (isTrueTypeEnabled() && spec.getTrueType() != null) {
                PdfFont pdfFont = getOrCreateTrueTypeFontByName(spec
                    .getName(), spec.getStyle(), spec
                    .getTrueType());
                currentPage.addPageFont(new StringBuffer().append(
                    spec.getName()).append(spec.getStyle())
                    .toString(), pdfFont);
                currentFont = pdfFont;
                fontSize = spec.getSize();
                italic = spec.isItalic();
                bold = spec.isBold();
                return;
            }

            PD4ML.debug(new StringBuffer().append("set font: ").append(
                spec.getName()).toString());
            String standardName = getStandardFontName(spec
                .getName(), spec.getStyle());
            PdfFont pdfFont = getOrCreateFont(standardName, spec
                .getStyle());
            currentPage.addPageFont(new StringBuffer().append(standardName)
                .append(pdfFont.getFontNumber()).toString(), pdfFont);

            currentFont = pdfFont;
            fontSize = spec.getSize();
        }
    }

    /**
     * Looks up the shared fonts map under "name:style" and constructs a new font with this writer
     * when the key is absent.
     */
    private final PdfFont getOrCreateFont(String fontName, int fontStyle) {
        PdfFont font = (PdfFont) fonts.get(new StringBuffer().append(
            fontName).append(":").append(fontStyle).toString());
        if (font == null) {
            font = new PdfFont(fontName, fontStyle, this);
        }
        return font;
    }

    /**
     * TrueType counterpart of getOrCreateFont, keyed "TT" + name + ":" + style and created with
     * the current embedding flag.
     */
    private final PdfFont getOrCreateTrueTypeFont(Font font, TrueType trueType) {
        PdfFont pdfFont = (PdfFont) fonts.get(new StringBuffer().append(
            "TT").append(font.getName()).append(":").append(
            font.getStyle()).toString());
        if (pdfFont == null) {
            pdfFont = new PdfTrueTypeFont(font.getName(),
                font.getStyle(), trueType, this, embedFonts);
        }
        return pdfFont;
    }

    private final PdfFont getOrCreateTrueTypeFontByName(String fontName,
        int fontStyle, TrueType trueType) {
        PdfFont font = (PdfFont) fonts.get(new StringBuffer().append("TT")
            .append(fontName).append(":").append(fontStyle).toString());
        if (font == null) {
            font = new PdfTrueTypeFont(fontName, fontStyle, trueType, this,
                embedFonts);
        }
        return font;
    }

    public final int getPageNumber() {
        return pageCount;
    }

    /**
     * Called by most drawing methods before they append operators: it opens a page stream if none
     * is open and, once per stream, queues the margin clip and coordinate matrix in the preamble.
     * flushMainStream clears flushedBlock, so each new stream gets them again. It does nothing
     * while page marks are being written.
     */
    private final void flushPendingState() {
        if (writingPatterns) {
            return;
        }

        if (!streamOpen) {
            try {
                beginPageObject();
            } catch (IOException ex) {
                // ignore
            }
        }

        if (!flushedBlock) {
            writeClipRectangle();
            writeCTMMatrix();
            flushedBlock = true;
        }
    }

    /**
     * Writes every font object and every page dictionary, then the widgets of form fields. Page
     * marks and font objects are written before the page dictionaries so their object numbers can
     * be referenced; pagesRef is the parent number each page names.
     */
    private final void writeFontsAndPages(int pagesRef) throws IOException {
        // Pages that never got a content stream receive an empty one so /Contents has a target;
        // this replaces currentPage with a temporary page.
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Object oo = it.next();
            if (oo instanceof PdfPage) {
                PdfPage op = (PdfPage) oo;
                if (op.pageRef == null) {
                    try {
                        op.setPageRef(beginTemporaryStream());
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }
            }
        }

        it = pages.iterator();
        while (it.hasNext()) {
            Object oo = it.next();
            if (oo instanceof PdfPage) {
                PdfPage op = (PdfPage) oo;

                // writingPatterns keeps page-mark drawing from opening a page stream through
                // flushPendingState.
                writingPatterns = true;
                op.writePageMarks(op.pageWidth, op.pageHeight, op.margins, title);
                writingPatterns = false;
            }
        }

        for (Iterator it2 = fonts.values().iterator(); it2.hasNext(); ) {
            PdfFont font = (PdfFont) it2.next();
            // TrueType fonts are subset to the characters recorded by drawStringAt; in print mode
            // an unused font still gets a period so the subset is not empty.
            if (isTrueTypeEnabled() && font instanceof PdfTrueTypeFont) {
                String usedCharacters = ((PdfTrueTypeFont) font)
                    .getUsedText();
                TrueType trueType = ((PdfTrueTypeFont) font).getTrueType();
                if (printMode && (usedCharacters == null || "".equals(usedCharacters))) {
                    usedCharacters = ".";
                }
                HashMap usedChars = trueType.setUsedChars(usedCharacters,
                    ((PdfTrueTypeFont) font).getEncodedChars());

                // If no characters map to glyphs, the font is written as Helvetica instead.
                if (usedChars.size() == 0) {
                    font.setObjectId(font.writeFont("Helvetica"));
                } else {
                    // The objects form a chain: the font program and, in print mode, a CIDSet
                    // stream, then the descriptor pointing at them, the CID font pointing at the
                    // descriptor, the ToUnicode stream, and finally the base font dictionary whose
                    // number becomes the font's object id.
                    try {
                        // Font Descriptor
                        int fontStreamObjectNum = -1;
                        if (embedFonts) {
                            fontStreamObjectNum = writeStream(trueType
                                .getOptimizedFontBytes(usedChars), -1);
                        }

                        int cidSet = -1;
                        if (printMode) {
                            cidSet = writeStream(trueType
                                .getCIDSet(usedChars), -1);
                        }

                        int fontDescriptorNum = newObjectRef().objectNumber;

                        StringBuffer contentBuffer = beginObject(fontDescriptorNum);
                        contentBuffer.append(trueType.getFontDescriptor(
                            fontStreamObjectNum, cidSet, embedFonts));
                        contentBuffer.append(endObject());

                        write(contentBuffer.toString());

                        int cidFontDictionaryNum = newObjectRef().objectNumber;

                        StringBuffer contentBuffer2 = beginObject(cidFontDictionaryNum);

                        String encoding = "Identity";
                        String registry = "Adobe";
                        // With encryption, the encoding and registry strings are encrypted with
                        // the CID font dictionary's object number and written as hex strings;
                        // otherwise they are literal strings.
                        if (compressionLevel > 0 && encryptor != null) {
                            byte[] b = encoding.getBytes();
                            encryptor.setObjectNumber(cidFontDictionaryNum);
                            encryptor.encrypt(b, b);
                            String f = toHex(b);
                            encoding = new StringBuffer().append("<").append(
                                f).append(">").toString();
                            b = registry.getBytes();
                            encryptor.setObjectNumber(cidFontDictionaryNum);
                            encryptor.encrypt(b, b);
                            String r = toHex(b);
                            registry = new StringBuffer()
                                .append("<").append(r).append(">")
                                .toString();
                        } else {
                            encoding = "(Identity)";
                            registry = "(Adobe)";
                        }
                        contentBuffer2.append(trueType.getCIDFontType2(
                            fontDescriptorNum, usedChars, encoding,
                            registry, embedFonts));

                        contentBuffer2.append(endObject());

                        write(contentBuffer2.toString());

                        // The ToUnicode map text is stored as ISO-8859-1 bytes in its own stream.
                        int toUnicodeNum = writeStream(trueType
                            .getToUnicode(usedChars).getBytes(
                            "8859_1"), -1);

                        // Font Dictionary
                        int baseFontDictionaryNum = newObjectRef().objectNumber;

                        StringBuffer contentBuffer3 = beginObject(baseFontDictionaryNum);
                        contentBuffer3.append(trueType.getFontBaseType(
                            cidFontDictionaryNum, toUnicodeNum,
                            embedFonts));

                        contentBuffer3.append(endObject());
                        write(contentBuffer3.toString());

                        font.setObjectId(baseFontDictionaryNum);

                    } catch (IOException ioe) {
                        // An I/O failure is printed and leaves the font without this object id.
                        ioe.printStackTrace(System.err);
                    }
                }
            } else {
                // Other fonts write their own objects; null is passed where the TrueType fallback
                // passes a font name.
                font.setObjectId(font.writeFont(null));
            }
        }

        // Last pass over pages: tiling patterns, then the page dictionary with resources,
        // contents, media box and annotations.
        it = pages.iterator();
        while (it.hasNext()) {
            Object oo = it.next();
            if (oo instanceof PdfPage) {
                PdfPage op = (PdfPage) oo;

                Iterator pi = op.patterns.iterator();
                while (op.patterns != null && pi.hasNext()) {
                    TilingPattern pattern = (TilingPattern) pi.next();
                    int ref = -1;
                    int mref = -1;
                    // A pattern finds its image by resource name; ref and mref stay -1 when none
                    // matches, and the last match wins.
                    Iterator ki = images.keySet().iterator();
                    while (ki.hasNext()) {
                        PdfImage image = (PdfImage) images.get(ki.next());
                        if (image.resourceName != null
                            && image.resourceName
                            .equals(pattern.resourceId)) {
                            ref = image.imageObjectNumber;
                            mref = image.maskObjectNumber;
                        }
                    }

                    pattern
                        .writePattern(ref, mref, op.margins.left,
                            pageHeight - op.margins.top
                                - op.headerHeight, op.scale);
                }

                // The page object number is stored on the page so form-field widgets written below
                // can name their page.
                ObjectRef o = newObjectRef();
                op.setPageObjectNumber(o.objectNumber);

                StringBuffer contentBuffer = new StringBuffer();
                contentBuffer.append(beginObject(o.objectNumber).toString());
                contentBuffer.append("/Resources <<\n");

                // Patterns are painted through the PCSp color space that drawPatternImage selects,
                // so it is declared for pages with patterns.
                if (op.patterns != null && op.patterns.size() > 0) {
                    contentBuffer
                        .append("\t/ColorSpace <</PCSp [/Pattern /DeviceRGB]>>\n");
                }

                Iterator fi = op.pageFonts.values().iterator();
                boolean hasFonts = false;
                if (fi.hasNext()) {
                    contentBuffer.append("\t/Font <<\n");
                    hasFonts = true;
                }
                while (fi.hasNext()) {
                    PdfFont font = (PdfFont) fi.next();
                    contentBuffer.append("\t\t/").append(
                        font.getResourceName()).append(" ").append(
                        font.getObjectNumber()).append(" 0 R\n");
                }
                if (hasFonts) {
                    contentBuffer.append("\t>>\n");
                }

                boolean hasStates = false;
                Iterator si = null;
                if (graphicsStates != null) {
                    si = graphicsStates.iterator();
                }
                while (graphicsStates != null && si.hasNext()) {
                    GraphicsState state = (GraphicsState) si.next();
                    // Graphics states carry 1-based page numbers while pageIndex is 0-based, hence
                    // the -1.
                    if (state.pageNumber - 1 != op.pageIndex) {
                        continue;
                    }
                    if (!hasStates) {
                        contentBuffer.append("\t/ExtGState <<\n");
                        hasStates = true;
                    }
                    contentBuffer.append(
                        "\t\t").append(state.getName()).append(
                        " ").append(state.getObjectNumber())
                        .append(" 0 R\n");
                }
                if (hasStates) {
                    contentBuffer.append("\t>>\n");
                }

                boolean hasPatterns = false;
                if (op.patterns != null) {
                    si = op.patterns.iterator();
                }
                while (op.patterns != null && si.hasNext()) {
                    TilingPattern pattern = (TilingPattern) si.next();
                    if (!hasPatterns) {
                        contentBuffer.append("\t/Pattern <<\n");
                        hasPatterns = true;
                    }
                    contentBuffer.append(
                        "\t\t").append(pattern.patternName).append(
                        " ").append(pattern.patternObject.objectNumber)
                        .append(" 0 R\n");
                }
                if (hasPatterns) {
                    contentBuffer.append("\t>>\n");
                }

                // Images are sorted by resource name for stable output. An image whose object has
                // not been written is left out, and a mask is listed under the resource name plus
                // Mask.
                HashSet uniqueImages = op.images;
                List list = new ArrayList(uniqueImages);
                Collections.sort(list, new Comparator() {
                    public int compare(Object a, Object b) {
                        return ((PdfImage) a).resourceName
                            .compareTo(((PdfImage) b).resourceName);
                    }
                });
                Iterator ui = list.iterator();
                boolean hasImages = false;
                if (ui.hasNext()) {
                    contentBuffer.append("\t/XObject <<\n");
                    hasImages = true;
                }
                while (ui.hasNext()) {
                    PdfImage image = (PdfImage) ui.next();
                    if (image.imageObjectNumber < 0)
                        continue;
                    contentBuffer.append("\t\t").append(
                        image.resourceName).append(" ").append(
                        image.imageObjectNumber).append(" 0 R\n");
                    if (image.maskObjectNumber > 0) {
                        contentBuffer.append("\t\t").append(
                            new StringBuffer().append(
                                image.resourceName).append("Mask")
                                .toString()).append(" ").append(
                            image.maskObjectNumber).append(" 0 R\n");
                    }
                }
                if (hasImages) {
                    contentBuffer.append("\t>>\n");
                }
                contentBuffer
                    .append("\t/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]\n");
                contentBuffer.append(">>\n");

                // A transparency group is added except in print mode without graphics states.
                if (!printMode || hasStates) {
                    contentBuffer
                        .append("\t/Group <</Type /Group /S /Transparency /I false /CS /DeviceRGB /K false>>\n");
                }

                contentBuffer.append("/Type /Page\n");
                contentBuffer.append("/Parent ").append(pagesRef).append(
                    " 0 R\n");
                int extraObject = op.getContentsObjectNumber();
                List extraStreamIds = op.getExtraContentIds();
                List prefixStreamIds = op.getPrefixContentIds();

                // A single reference is written when the page has only its main stream; otherwise
                // an array holds prefix streams, the main stream, extra streams and the extra
                // contents object in that order.
                if (extraObject <= 0
                    && extraStreamIds.isEmpty()
                    && prefixStreamIds == null) {
                    contentBuffer.append("/Contents ").append(
                        op.pageRef.objectNumber).append(" 0 R\n");
                } else {
                    contentBuffer.append("/Contents [\n");

                    if (prefixStreamIds != null && !prefixStreamIds.isEmpty()) {
                        for (Iterator si2 = prefixStreamIds.iterator(); si2
                            .hasNext(); ) {
                            String ref = (String) si2.next();
                            contentBuffer.append(ref).append(" 0 R\n");
                        }
                    }

                    contentBuffer.append(op.pageRef.objectNumber).append(
                        " 0 R\n");

                    if (!extraStreamIds.isEmpty()) {
                        for (Iterator si2 = extraStreamIds.iterator(); si2
                            .hasNext(); ) {
                            String ref = (String) si2.next();
                            contentBuffer.append(ref).append(" 0 R\n");
                        }
                    }

                    if (extraObject > 0) {
                        contentBuffer.append(extraObject).append(" 0 R\n");
                    }
                    contentBuffer.append("\n]\n");
                }

                contentBuffer.append("/MediaBox [0 0 ")
                    .append(op.pageWidth).append(" ").append(op.pageHeight)
                    .append("]\n");

                StringBuffer annotsList = null;
                Iterator ki = annotations.iterator();
                while (ki.hasNext()) {
                    LinkAnnotation annot = (LinkAnnotation) ki.next();
                    // Link annotations carry 1-based page numbers.
                    if (annot.pageIndex != op.pageIndex + 1)
                        continue;

                    if (annotsList == null) {
                        annotsList = new StringBuffer("/Annots [ ");
                    }
                    annotsList.append(annot.objectRef.objectNumber).append(
                        " 0 R ");

                }

                // Attachments and form fields stored on the page join the same /Annots array.
                if (op.attachments != null) {
                    if (annotsList == null) {
                        annotsList = new StringBuffer("/Annots [ ");
                    }
                    Iterator ai = op.attachments.iterator();
                    while (ai.hasNext()) {
                        FileAttachment f = (FileAttachment) ai.next();
                        annotsList.append(f.objectRef.objectNumber);
                        annotsList.append(" 0 R ");
                    }
                }

                if (op.formFields != null) {
                    if (annotsList == null) {
                        annotsList = new StringBuffer("/Annots [ ");
                    }
                    Iterator ai = op.formFields.iterator();
                    while (ai.hasNext()) {
                        FormField f = (FormField) ai.next();
                        annotsList.append(f.objectRef.objectNumber);
                        annotsList.append(" 0 R ");
                    }
                }

                if (annotsList != null) {
                    annotsList.append("]\n");
                    contentBuffer.append(annotsList.toString());
                }

                contentBuffer.append(endObject());
                write(contentBuffer.toString());
            }
        }

        // Widgets are written after all page objects so each can refer to its page's object
        // number; fields are matched to pages by their 1-based page number.
        if (formFields != null) {
            Iterator ki = pages.iterator();
            while (ki.hasNext()) {
                Object oo = ki.next();
                if (oo instanceof PdfPage) {
                    PdfPage op = (PdfPage) oo;
                    Iterator ai = formFields.iterator();
                    while (ai.hasNext()) {
                        FormField f = (FormField) ai.next();
                        if (f.pageNumber != op.pageIndex + 1)
                            continue;
                        // A radio group (kind 3) writes two appearance objects shared by all its
                        // kids and then its own widget without appearances; other kinds write
                        // normal, down and rollover appearances, numbered 1 to 3.
                        if (f.fieldKind == 3) {
                            // radiogroup
                            ObjectRef downYes = f.writeFormXObject(
                                f.bounds.width, f.bounds.height, 1);
                            ObjectRef downNo = f.writeFormXObject(
                                f.bounds.width, f.bounds.height, 2);
                            Iterator fk = f.kids.iterator();
                            while (fk.hasNext()) {
                                FormField field = (FormField) fk.next();
                                field.writeWidget(downYes, downNo, null,
                                    op.pageObjectNumber);
                            }
                            f.writeWidget(null, null, null, op.pageObjectNumber);
                        } else {
                            ObjectRef normal = f
                                .writeFormXObject(f.bounds.width,
                                    f.bounds.height, 1);
                            ObjectRef down = f.writeFormXObject(f.bounds.width,
                                f.bounds.height, 2);
                            ObjectRef roll = f.writeFormXObject(f.bounds.width,
                                f.bounds.height, 3);
                            f.writeWidget(normal, down, roll,
                                op.pageObjectNumber);
                        }
                    }
                }
            }
        }

    }

    public void setFontEnabled(boolean flag) {
        embedFonts = flag;
    }

    /**
     * Allocates the Pages object number first so page dictionaries can name it as parent, writes
     * fonts and pages, then writes the Pages object itself, marking its offset just before. /Count
     * includes imported pages, which are written afterwards with this object as parent, followed
     * by all link annotations.
     */
    private final int writePagesTree() throws IOException {
        ObjectRef pagesRef = newObjectRef();

        writeFontsAndPages(pagesRef.objectNumber);
        pagesRef.markOffset();

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(beginObject(pagesRef.objectNumber).toString());
        contentBuffer.append("/Type /Pages\n");
        contentBuffer.append("/Count ").append(pages.size()).append("\n");
        contentBuffer.append("/Kids [\n");

        boolean composite = false;

        for (Iterator it = pages.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof PdfPage) {
                PdfPage p = (PdfPage) o;
                contentBuffer.append(p.pageObjectNumber).append(" 0 R\n");
            } else if (o instanceof PdfObjectParser.ParsedObject) {
                PdfObjectParser.ParsedObject root = (PdfObjectParser.ParsedObject) o;
                contentBuffer.append(root.objectNumber).append(" 0 R\n");
                composite = true;
            }
        }
        contentBuffer.append("]\n");

        contentBuffer.append(endObject());
        write(contentBuffer.toString());

        // Imported page roots are written only after the Pages object, with its number passed as
        // their parent.
        if (composite) {
            for (Iterator it = pages.iterator(); it.hasNext(); ) {
                Object o = it.next();
                if (o instanceof PdfObjectParser.ParsedObject) {
                    PdfObjectParser.ParsedObject root = (PdfObjectParser.ParsedObject) o;
                    writeParsedObject(root, true, pagesRef.objectNumber);
                }
            }
        }

        for (Iterator it = annotations.iterator(); it.hasNext(); ) {
            LinkAnnotation annot = (LinkAnnotation) it.next();
            annot.writeLinkAnnotation();
        }

        return pagesRef.objectNumber;
    }

    /**
     * Writes named destinations and returns the object for the catalog's /Names entry, or -1 when
     * none were added. Each destination object is written first; then one object holds the /Names
     * array of name and reference pairs, and a second object points to it through /Dests. With
     * parsedOrdered the writer's own destinations come before the imported names, otherwise after
     * them.
     */
    private int writeNamesTree() {
        if (destinations != null) {
            Iterator di = destinations.keySet().iterator();
            while (di.hasNext()) {
                Destination d = (Destination) destinations.get(di.next());
                d.writeDestination();
            }
            ObjectRef namesRef = newObjectRef();
            StringBuffer contentBuffer = new StringBuffer();
            contentBuffer.append(beginObject(namesRef.objectNumber).toString());
            contentBuffer.append("/Names [");
            write(contentBuffer.toString());
            flush();
            if (parsedOrdered) {
                Iterator it = destinations.keySet().iterator();
                while (it.hasNext()) {
                    Destination d = (Destination) destinations.get(it.next());
                    d.writeOutlineRef(namesRef.objectNumber);
                }
            }
            if (parsedDocument != null) {
                HashMap names = parsedDocument.getNames();
                for (Iterator it = names.keySet().iterator(); it.hasNext(); ) {
                    Object o = it.next();
                    if (o instanceof PdfObjectParser.ParsedReference) {
                        PdfObjectParser.ParsedReference key = (PdfObjectParser.ParsedReference) o;
                        PdfObjectParser.PdfParsedName value = (PdfObjectParser.PdfParsedName) names
                            .get(o);
                        // Imported names point at parsed objects, which need output object numbers
                        // before the value is printed.
                        resolveParsedObject(value);
                        write("\n\t");
                        write(encodeString(key.getText(), namesRef.objectNumber, true));
                        write(" ");
                        write(value.toString());
                    }
                }
            }
            if (!parsedOrdered) {
                Iterator it = destinations.keySet().iterator();
                while (it.hasNext()) {
                    Destination d = (Destination) destinations.get(it.next());
                    d.writeOutlineRef(namesRef.objectNumber);
                }
            }
            write("\n]\n");
            write(endObject());
            flush();

            // The array object's number is kept for the /Dests entry of the wrapping object.
            int dest = namesRef.objectNumber;

            namesRef = newObjectRef();
            contentBuffer = new StringBuffer();
            contentBuffer.append(beginObject(namesRef.objectNumber).toString());
            contentBuffer
                .append("/Dests ").append(dest).append(" 0 R\n");
            contentBuffer.append(endObject());
            write(contentBuffer.toString());
            flush();
            return namesRef.objectNumber;
        } else {
            return -1;
        }
    }

    /**
     * Writes the character encoding used by the form fields' default font and returns its object
     * number, or -1 without form fields.
     */
    private int writeEncodingDictionary() {
        if (formFields != null) {
            ObjectRef dRef = newObjectRef();
            StringBuffer contentBuffer = new StringBuffer();
            contentBuffer.append(beginObject(dRef.objectNumber).toString());
            contentBuffer.append(
                "/Type /Encoding /Differences [24 /breve /caron /circumflex /dotaccent /hungarumlaut "
                    + "/ogonek /ring /tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl "
                    + "/ellipsis /emdash /endash /florin /fraction /guilsinglleft /guilsinglright /minus "
                    + "/perthousand /quotedblbase /quotedblleft /quotedblright /quoteleft /quoteright "
                    + "/quotesinglbase /trademark /fi /fl /Lslash /OE /Scaron /Ydieresis /Zcaron "
                    + "/dotlessi /lslash /oe /scaron /zcaron 160 /Euro 164 /currency 166 /brokenbar 168 "
                    + "/dieresis /copyright /ordfeminine 172 /logicalnot /.notdef /registered /macron "
                    + "/degree /plusminus /twosuperior /threesuperior /acute /mu 183 /periodcentered "
                    + "/cedilla /onesuperior /ordmasculine 188 /onequarter /onehalf /threequarters 192 "
                    + "/Agrave /Aacute /Acircumflex /Atilde /Adieresis /Aring /AE /Ccedilla /Egrave "
                    + "/Eacute /Ecircumflex /Edieresis /Igrave /Iacute /Icircumflex /Idieresis /Eth "
                    + "/Ntilde /Ograve /Oacute /Ocircumflex /Otilde /Odieresis /multiply /Oslash "
                    + "/Ugrave /Uacute /Ucircumflex /Udieresis /Yacute /Thorn /germandbls /agrave "
                    + "/aacute /acircumflex /atilde /adieresis /aring /ae /ccedilla /egrave /eacute "
                    + "/ecircumflex /edieresis /igrave /iacute /icircumflex /idieresis /eth /ntilde "
                    + "/ograve /oacute /ocircumflex /otilde /odieresis /divide /oslash /ugrave /uacute "
                    + "/ucircumflex /udieresis /yacute /thorn /ydieresis ]");
            write(contentBuffer.toString());
            flush();
            write(endObject());

            return dRef.objectNumber;
        } else {
            return -1;
        }
    }

    /**
     * Writes the Helvetica Type1 font for form fields, referencing the encoding object given, or
     * returns -1 without form fields.
     */
    private int writeFormFontResource(int fontEncoding) {
        if (formFields != null) {
            ObjectRef dRef = newObjectRef();
            StringBuffer contentBuffer = new StringBuffer();
            contentBuffer.append(beginObject(dRef.objectNumber).toString());
            contentBuffer
                .append("/Name /FormHelv /Subtype /Type1 /Encoding ");
            contentBuffer.append(fontEncoding);
            contentBuffer.append(" 0 R /Type /Font /BaseFont /Helvetica");
            write(contentBuffer.toString());
            flush();
            write(endObject());

            return dRef.objectNumber;
        } else {
            return -1;
        }
    }

    /**
     * Writes the AcroForm dictionary: one reference per top-level field, radio kids being reached
     * through their group, and default resources holding the encoding and form font. The default
     * appearance uses font size 0, which PDF treats as automatic sizing.
     */
    private int writeAcroFormFields(int formFont, int fontEncoding) {
        if (formFields != null) {
            ObjectRef namesRef = newObjectRef();
            StringBuffer contentBuffer = new StringBuffer();
            contentBuffer.append(beginObject(namesRef.objectNumber).toString());
            contentBuffer.append("/Fields [");
            write(contentBuffer.toString());
            flush();
            Iterator it = formFields.iterator();
            while (it.hasNext()) {
                FormField first = (FormField) it.next();
                write(new StringBuffer().append(first.objectRef.objectNumber)
                    .append(" 0 R ").toString());
            }
            write(new StringBuffer().append(
                "]\n/DR <</Encoding <</PDFDocEncoding ").append(fontEncoding)
                .append(" 0 R >>/Font <</FormHelv ").append(formFont).append(
                " 0 R >>/DA (/FormHelv 0 Tf 0 g ) >>\n").toString());
            write(endObject());

            return namesRef.objectNumber;
        } else {
            return -1;
        }
    }

    /**
     * Writes the outline tree and returns the root's object number, or -1 when there are no items.
     * Imported top-level outlines are wrapped as level-1 items and chained before or after the
     * writer's own according to parsedOrdered. The root object is written last, after every item,
     * with its count and first and last references.
     */
    private final int writeOutlines() throws IOException {

        OutlineItem lastTopImport = null;
        OutlineItem firstTopImport = null;
        int outlineCount = 0;
        if (parsedOutlines != null) {
            Iterator it = parsedOutlines.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                PdfObjectParser.ParsedObject root = (PdfObjectParser.ParsedObject) o;
                OutlineItem item = new OutlineItem(root);
                item.level = 1;
                // Imported items without /Prev or /Next mark the ends of the imported top-level
                // chain.
                if ((PdfObjectParser.PdfParsedName) root.get("/Prev") == null) {
                    firstTopImport = item;
                }
                if ((PdfObjectParser.PdfParsedName) root.get("/Next") == null) {
                    lastTopImport = item;
                }
                if (outlineItems == null) {
                    outlineItems = new ArrayList();
                }
                outlineItems.add(item);
                outlineCount++;
            }
            // Prev and Next references are given the object numbers of the parsed objects they
            // name.
            it = parsedOutlines.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                PdfObjectParser.ParsedObject root = (PdfObjectParser.ParsedObject) o;
                PdfObjectParser.PdfParsedName name = (PdfObjectParser.PdfParsedName) root
                    .get("/Prev");
                if (name != null) {
                    name.objectNumber = ((PdfObjectParser.ParsedObject) parsedDocument
                        .getObject(name.id))
                        .objectNumber;
                }
                name = (PdfObjectParser.PdfParsedName) root
                    .get("/Next");
                if (name != null) {
                    name.objectNumber = ((PdfObjectParser.ParsedObject) parsedDocument
                        .getObject(name.id))
                        .objectNumber;
                }
            }
        }

        if (outlineItems != null) {
            OutlineItem firstOutline = null;
            OutlineItem lastOutline = null;

            int count = 0;
            // levels records which of levels 1 to 6 occur and is passed to each item as it is
            // written.
            boolean[] levels = new boolean[7];
            levels[6] = false;
            levels[5] = false;
            levels[4] = false;
            levels[3] = false;
            levels[2] = false;
            levels[1] = false;

            OutlineItem parent = null;

            // The shallowest level among the writer's own items, ignoring generated and imported
            // ones, becomes the top level; the search stops early at 1.
            int root = 6;
            Iterator ai = outlineItems.iterator();
            while (ai.hasNext()) {
                Object o = ai.next();
                if (o instanceof OutlineItem) {
                    OutlineItem o1 = (OutlineItem) o;
                    if (o1.generated || o1.imported != null) {
                        continue;
                    }
                    if (o1.level < root) {
                        root = o1.level;
                        if (root == 1) {
                            break;
                        }
                    }
                }
            }

            // Counts top-level items and picks the first, with no previous item, and the last,
            // with no next item.
            ai = outlineItems.iterator();
            while (ai.hasNext()) {
                Object o = ai.next();
                if (o instanceof OutlineItem) {
                    OutlineItem o1 = (OutlineItem) o;

                    levels[o1.level] = true;
                    if (o1.level == root) {
                        if (parent == null) {
                            parent = o1;
                        }
                        if (o1.prevRef < 0) {
                            firstOutline = o1;
                        }

                        if (o1.nextRef < 0) {
                            lastOutline = o1;
                        }
                        count++;
                    }
                }
            }

            // setup top-level firstItem and lastItem
            if (firstTopImport != null && lastTopImport != null) {
                // Not ordered: imported items go in front, so the writer's first item is linked
                // after the last imported one.
                if (!parsedOrdered) {
                    if (firstOutline != null) {
                        firstOutline.prevRef = lastTopImport.objectRef.objectNumber;
                        lastTopImport.nextRef = firstOutline.objectRef.objectNumber;
                    }
                    firstOutline = firstTopImport;
                    if (lastOutline == null) {
                        lastOutline = lastTopImport;
                    }

                } else {
                    // Ordered: imported items follow the writer's last item.
                    if (lastOutline != null) {
                        lastOutline.nextRef = firstTopImport.objectRef.objectNumber;
                        firstTopImport.prevRef = lastOutline.objectRef.objectNumber;
                    }
                    lastOutline = lastTopImport;
                    if (firstOutline == null) {
                        firstOutline = firstTopImport;
                    }
                }
            }

            ObjectRef rootRef = newObjectRef();

            int outlineTotal;
            // When the only top-level item has id -1, its children become the top level instead:
            // the code descends through single children with id -1, attaches imported items there,
            // points their parent at the wrapper item of the referenced parsed object and writes
            // the children directly under the root.
            if (count == 1 && parent != null && parent.id == -1) {
                // only single top-level root
                while (parent.children.size() == 1
                    && ((OutlineItem) parent.children.get(0)).id == -1) {
                    parent = (OutlineItem) parent.children.get(0);
                }
                ai = outlineItems.iterator();
                while (ai.hasNext()) {
                    Object o = ai.next();
                    if (o instanceof OutlineItem) {
                        OutlineItem o1 = (OutlineItem) o;
                        if (o1.imported != null) {
                            parent.addChild(o1);
                            resolveParsedObject(o1.imported);
                        }
                    }
                }

                outlineTotal = count + outlineCount;
                firstOutline = null;
                Iterator oi = parent.children.iterator();
                while (oi.hasNext()) {
                    OutlineItem o = (OutlineItem) oi.next();
                    if (o.imported != null) {
                        PdfObjectParser.PdfParsedName pn = (PdfObjectParser.PdfParsedName) o.imported
                            .get("/Parent");
                        if (pn != null && pn.objectNumber < 0) {
                            PdfObjectParser.PdfPArsedObjectAlias pp = parsedDocument
                                .getObject(pn.id);
                            Iterator ki = outlineItems.iterator();
                            while (ki.hasNext()) {
                                Object k = ki.next();
                                if (k instanceof OutlineItem) {
                                    OutlineItem j = (OutlineItem) k;
                                    if (j.imported == pp) {
                                        o.parent = j;
                                    }
                                }
                            }
                        }
                    }
                    o.writeOutline(rootRef.objectNumber, levels);
                    if (firstOutline == null) {
                        firstOutline = o;
                    }
                    lastOutline = o;
                }
            } else {
                // Otherwise imported items are resolved recursively, level-1 items are written
                // under the root, and imported children are written afterwards.
                ai = outlineItems.iterator();
                while (ai.hasNext()) {
                    OutlineItem item = (OutlineItem) ai.next();
                    if (item.imported != null) {
                        resolveOutlineEntry(item, rootRef.objectNumber);
                    }
                    if (item.level == 1) {
                        item.writeOutline(rootRef.objectNumber, levels);
                    }
                }

                ai = outlineItems.iterator();
                while (ai.hasNext()) {
                    OutlineItem item = (OutlineItem) ai.next();
                    if (item.imported != null) {
                        writeParsedChildren(item.imported);
                    }
                }

                outlineTotal = count + outlineCount;

            }

            // The root's offset is marked now because its object is written only after all items.
            rootRef.markOffset();

            StringBuffer contentBuffer = new StringBuffer();
            contentBuffer.append(beginObject(rootRef.objectNumber).toString());
            contentBuffer.append("/Count ").append(outlineTotal).append(
                "\n");
            contentBuffer.append("/Type /Outlines\n");
            contentBuffer.append("/First ").append(
                firstOutline != null ? firstOutline.objectRef.objectNumber
                    : -1).append(" 0 R\n");

            contentBuffer.append("/Last ").append(
                lastOutline != null ? lastOutline.objectRef.objectNumber : -1)
                .append(" 0 R\n");

            contentBuffer.append(endObject());
            write(contentBuffer.toString());
            return rootRef.objectNumber;

        } else {
            return -1;
        }
    }

    /**
     * Writes color profiles, graphics states, images, attachments, the page tree with fonts,
     * outlines, named destinations and form objects, then the catalog that refers to them,
     * returning the catalog's object number. Images are written before pages so page resources can
     * name their object numbers.
     */
    private final int writeCatalog() throws IOException {
        if (colorProfiles != null) {
            Iterator ki = colorProfiles.values().iterator();
            while (ki.hasNext()) {
                IccColorSpace p = (IccColorSpace) ki.next();
                p.writeProfile();
            }
        }

        if (graphicsStates != null) {
            Iterator gsi = graphicsStates.iterator();
            while (gsi.hasNext()) {
                GraphicsState state = (GraphicsState) gsi.next();
                state.writeGState();
            }
        }

        // Images are processed in order of their color space key; images disposed by writeImages
        // were already written and are skipped.
        Collection svgImages = images.values();
        List list = new ArrayList(svgImages);
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return ((PdfImage) a).colorSpaceKey
                    .compareTo(((PdfImage) b).colorSpaceKey);

            }
        });
        Iterator ui = list.iterator();
        while (ui.hasNext()) {
            PdfImage image = (PdfImage) ui.next();
            if (image.isDisposed()) {
                continue;
            }
            if (image.rawData != null) {
                ObjectRef dataRef = newObjectRef();
                image.imageObjectNumber = dataRef.objectNumber;

                write(new StringBuffer().append("").append(
                    dataRef.objectNumber).append(" 0 obj\n").toString());

                flush();

                if (image.headerBytes != null) {
                    image.writeStream(dataRef.objectNumber);
                } else {
                    image.writeJpeg(dataRef.objectNumber, compress);
                }

                write("endobj\n");
            } else {
                ObjectRef maskRef = newObjectRef();
                image.maskObjectNumber = maskRef.objectNumber;
                write(new StringBuffer().append("").append(
                    maskRef.objectNumber).append(" 0 obj\n").toString());
                PixelGrabber pg = image.writeImage(maskRef.objectNumber);
                write("endobj\n");

                if (printMode) {
                    // mask is written but not referenced
                    image.maskObjectNumber = -1;
                }

                // image data dict
                ObjectRef imageRef = newObjectRef();
                image.imageObjectNumber = imageRef.objectNumber;
                write(new StringBuffer().append("").append(
                    imageRef.objectNumber).append(" 0 obj\n").toString());
                image.writeRawImage(imageRef.objectNumber, pg, compress);
                write("endobj\n");
            }
        }

        if (fileAttachments != null) {
            Iterator ki = fileAttachments.iterator();
            while (ki.hasNext()) {
                FileAttachment attach = (FileAttachment) ki.next();

                // An empty attachment gets an annotation with no file. Otherwise the parameters,
                // embedded file and file specification are written in that order, each naming the
                // previous one, and an annotation with two appearance objects is written only when
                // the attachment has a title.
                if (attach.isEmpty()) {
                    attach.writeAnnotation(-1, -1, -1);
                } else {
                    ObjectRef embeddedFileParamsRef = newObjectRef();
                    attach.writeEmbeddedFileParams(embeddedFileParamsRef);

                    ObjectRef embeddedFileRef = newObjectRef();
                    attach.writeEmbeddedFile(embeddedFileRef,
                        embeddedFileParamsRef.objectNumber);

                    flush();

                    ObjectRef embeddedFileSpecificationRef = newObjectRef();
                    attach.writeFileSpec(embeddedFileSpecificationRef,
                        embeddedFileRef.objectNumber);

                    if (attach.title != null) {
                        ObjectRef normalRef = newObjectRef();
                        attach.writeFormXObject(normalRef,
                            attach.bounds.width, attach.bounds.height);

                        ObjectRef rolloverRef = newObjectRef();
                        attach.writeFormXObject(rolloverRef,
                            attach.bounds.width, attach.bounds.height);

                        attach.writeAnnotation(
                            embeddedFileSpecificationRef.objectNumber,
                            normalRef.objectNumber, rolloverRef.objectNumber);
                    }
                }
            }
        }

        int pagesNumber = writePagesTree();

        int outlines = writeOutlines();

        int dests = writeNamesTree();

        int acroFormRoot = -1;
        if (formFields != null) {
            int encodingDic = writeEncodingDictionary();
            acroFormRoot = writeAcroFormFields(writeFormFontResource(encodingDic), encodingDic);
        }

        int metadataRef = -1;
        if (!printMode && customProperties != null) {
            // no metadata stream is written
        }

        ObjectRef catalogRef = newObjectRef();
        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(beginObject(catalogRef.objectNumber).toString());
        contentBuffer.append("/Pages ").append(pagesNumber).append(" 0 R\n");
        contentBuffer.append("/Type /Catalog\n");
        // With outlines present, the document opens with the outline panel shown.
        if (outlines > 0) {
            contentBuffer.append("/Outlines ").append(outlines).append(
                " 0 R\n");

            contentBuffer.append("/PageMode /UseOutlines\n");
        }
        if (metadataRef > 0) {
            contentBuffer.append("/Metadata ").append(metadataRef).append(
                " 0 R\n");
        }
        if (title != null) {
            contentBuffer.append("/ViewerPreferences <</DisplayDocTitle true>>\n");
        }
        if (dests > 0) {
            contentBuffer.append("/Names ").append(dests).append(" 0 R\n");
        }
        if (acroFormRoot > 0) {
            contentBuffer.append("/AcroForm ").append(acroFormRoot).append(
                " 0 R\n");

        }

        // Document actions named OpenAction are concatenated into one open script; the rest become
        // entries of the /AA dictionary.
        String actionJS = "";
        if (documentActions != null && documentActions.size() > 0) {
            contentBuffer.append("/AA <<");
            Iterator ki = documentActions.iterator();
            while (ki.hasNext()) {
                JavaScriptAction a = (JavaScriptAction) ki.next();
                if ("OpenAction".equalsIgnoreCase(a.getName())) {
                    actionJS = new StringBuffer().append(actionJS)
                        .append(a.getScript()).toString();
                } else {
                    contentBuffer.append(a.toPdfEntry(catalogRef.objectNumber));
                }
            }
            contentBuffer.append(">>\n");
        }

        // The open-action setting appends a print call, with a dialog for printdialog or silent
        // for silentprint; printdialog wins when both substrings occur.
        if (openActionScript != null) {
            if (openActionScript.indexOf("printdialog") >= 0) {
                actionJS = new StringBuffer()
                    .append(actionJS).append("this.print(true);")
                    .toString();
            } else if (openActionScript.indexOf("silentprint") >= 0) {
                actionJS = new StringBuffer()
                    .append(actionJS)
                    .append("this.print({bUI: false, bSilent: true});")
                    .toString();
            }
        }

        // The combined script is encoded with the catalog's object number, which encryption needs.
        if (actionJS.length() > 0) {
            contentBuffer.append(new StringBuffer().append(
                "/OpenAction <</JS ").append(
                encodeText(actionJS, catalogRef.objectNumber))
                .append("\n").toString());
            contentBuffer.append("/S /JavaScript>>\n");
        }

        // The view-mode property is matched case-insensitively to one of six page layouts;
        // anything else, or no configuration, gives OneColumn.
        if (properties != null) {
            String viewMode = properties
                .getProperty("pd4ml.document.view.mode");
            String viewModeValue = null;
            if ("SinglePage".equalsIgnoreCase(viewMode)) {
                viewModeValue = "SinglePage";
            } else if ("OneColumn".equalsIgnoreCase(viewMode)) {
                viewModeValue = "OneColumn";
            } else if ("TwoColumnLeft".equalsIgnoreCase(viewMode)) {
                viewModeValue = "TwoColumnLeft";
            } else if ("TwoColumnRight".equalsIgnoreCase(viewMode)) {
                viewModeValue = "TwoColumnRight";
            } else if ("TwoPageLeft".equalsIgnoreCase(viewMode)) {
                viewModeValue = "TwoPageLeft";
            } else if ("TwoPageRight".equalsIgnoreCase(viewMode)) {
                viewModeValue = "TwoPageRight";
            }
            if (viewModeValue != null) {
                contentBuffer.append(new StringBuffer().append(
                    "/PageLayout /").append(viewModeValue).append(
                    "\n").toString());
            } else {
                contentBuffer.append("/PageLayout /OneColumn\n");
            }
        } else {
            contentBuffer.append("/PageLayout /OneColumn\n");
        }

        contentBuffer.append(endObject());
        write(contentBuffer.toString());
        return catalogRef.objectNumber;
    }

    /**
     * Writes the document information dictionary and returns its object number; every string is
     * encoded with this object's number so encryption can use it. Creator comes from its system
     * property or else the producer name, and Producer from its own system property or else the
     * producer name.
     */
    private final int writeInfoDictionary() throws IOException {
        String date = formatDate(properties, false);

        ObjectRef infoRef = newObjectRef();
        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(beginObject(infoRef.objectNumber).toString());

        write(contentBuffer.toString());

        String producer = getProducerName();

        String creator = null;
        boolean mapped = false;
        try {
            String creatorApp = System.getProperty(
                "pd4ml.creator.application", null);
            if (creatorApp != null && creatorApp.length() > 0) {
                creator = encodeString(creatorApp, infoRef.objectNumber,
                    false);
            }
        } catch (Throwable t) {
            // ignore
        }
        // When Creator fell back to the producer name, that encoded string is kept and reused for
        // Producer if no producer property is set; a property-supplied Creator is cleared first so
        // it never becomes the Producer.
        if (creator == null) {
            creator = encodeString(producer, infoRef.objectNumber, false);
            mapped = true;
        }

        write("/Creator ");
        write(creator);
        write("\n");
        if (!mapped) {
            creator = null;
        }

        try {
            String producerApp = System.getProperty("pd4ml.producer.application",
                null);
            if (producerApp != null && producerApp.length() > 0) {
                creator = encodeString(producerApp, infoRef.objectNumber,
                    false);
            }
        } catch (Throwable t) {
            // ignore
        }
        if (creator == null) {
            creator = encodeString(producer, infoRef.objectNumber, false);
        }

        write("/Producer ");
        write(creator);
        write("\n");

        if (author != null) {
            write("/Author ");
            write(encodeString(author, infoRef.objectNumber, false));
            write("\n");
        }

        if (title != null) {
            write("/Title ");
            write(encodeString(title, infoRef.objectNumber, false));
            write("\n");
        }

        if (keywords != null) {
            write("/Keywords ");
            write(encodeString(keywords, infoRef.objectNumber, false));
            write("\n");
        }

        if (subject != null) {
            write("/Subject ");
            write(encodeString(subject, infoRef.objectNumber, false));
            write("\n");
        }

        write("/CreationDate (");
        // With an encryptor, the date bytes are encrypted with this object's number and written as
        // an escaped binary string.
        if (encryptor != null) {
            flush();

            byte[] b = date.getBytes();
            encryptor.setObjectNumber(infoRef.objectNumber);
            encryptor.encrypt(b, b);
            writeEscapedString(b, 0, b.length);
        } else {
            write(date);
        }
        write(")\n");

        if (customProperties != null) {
            Iterator si = customProperties.keySet().iterator();
            while (si.hasNext()) {
                String key = (String) si.next();
                String value = (String) customProperties.get(key);
                // Keys starting with %%% are skipped; the others are escaped as PDF names.
                if (key.startsWith("%%%"))
                    continue;
                String name = escapeName(key);
                write(new StringBuffer().append("/").append(name).append(" ")
                    .toString());
                flush();
                write(encodeString(value, infoRef.objectNumber, false));
                write("\n");
            }
        }

        write(endObject());

        return infoRef.objectNumber;
    }

    /**
     * Starts a new content stream object for the current page: an open stream is flushed first,
     * the object header is written, and stroke width, fill color and line cap are re-emitted for
     * the fresh stream. Returns the new object reference.
     */
    protected final ObjectRef beginPageObject() throws IOException {

        if (streamOpen) {
            flushMainStream();
        }

        ObjectRef newPageRef = newObjectRef();
        write(new StringBuffer().append("").append(newPageRef.objectNumber)
            .append(" 0 obj\n").toString());

        currentPage.setPageRef(newPageRef);

        setLineWidth(-1.0F);
        setFillColor(fillColor, false);
        setDefaultCap();

        // On page 1 the diagnostics text goes into the preamble unless the disable property is
        // true.
        if (pageCount == 1) {
            String diag = null;
            try {
                diag = System.getProperty("pd4ml.disable.diag");
            } catch (Throwable t) {
                // ignore
            }
            if (diag == null || !diag.equalsIgnoreCase("true")) {
                preambleBuffer.append(diagnosticsBuffer.toString());
            }
        }

        streamOpen = true;
        return newPageRef;
    }

    /**
     * Queues a clip to the content area in points: x at the left margin, y at the bottom margin
     * plus footer, the column or content width, and the height between margins minus header and
     * footer. For a 595 by 842 page with margins top 25, left 50, bottom 25, right 25 and no
     * header or footer this gives "50 25 520 792 re W n".
     */
    protected final void writeClipRectangle() {
        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(currentPage.margins.left).append(" ");
        contentBuffer.append(
            currentPage.margins.bottom + currentPage.footerHeight).append(" ");
        if (columnWidth > 0 && !privateMode) {
            contentBuffer.append(columnWidth).append(" ");
        } else {
            contentBuffer.append(
                (currentPage.pageWidth - currentPage.margins.left - currentPage.margins.right))
                .append(" ");
        }
        contentBuffer.append(
            (currentPage.pageHeight - currentPage.margins.top
                - currentPage.margins.bottom - currentPage.footerHeight - currentPage.headerHeight))
            .append(" re").append(" W n\n");

        preambleBuffer.append(contentBuffer.toString());
    }

    /**
     * Queues the matrix mapping layout pixels to page points: scale on both axes with y negated,
     * origin at the left margin and the top of the content area below the header. With scale 0.874
     * and the margins above, pixel (0, 0) lands at (50, 817) and pixel y 100 at 817 - 87.4.
     */
    public final void writeCTMMatrix() {
        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("% modifyCTM\n");
        contentBuffer.append(formatNumber(scale)).append(" 0 0 ").append(
            formatNumber(-scale)).append(" ").append(
            currentPage.margins.left).append(" ").append(
            pageHeight - currentPage.margins.top
                - currentPage.headerHeight).append(" cm\n");
        preambleBuffer.append(contentBuffer.toString());
    }

    /**
     * Switches drawing to column columnIndex on the same page: every open save level plus one more
     * is closed, then a new level clips to the column and applies the pixel-to-point matrix
     * shifted right by (columnWidth + columnGap) * columnIndex, e.g. 50 + (250 + 20) * 1 = 320 for
     * the second column. The operators go into the content buffer after what the previous column
     * drew.
     */
    private final void writeShiftCTM() {
        StringBuffer contentBuffer = new StringBuffer();
        for (int i = 0; i <= graphicsDepth; i++) {
            contentBuffer.append("Q\n");
        }
        graphicsDepth = 0;
        contentBuffer.append("q\n% shiftCTM\n");
        contentBuffer.append(
            (currentPage.margins.left + (columnWidth + columnGap)
                * columnIndex)).append(" ");
        contentBuffer.append(
            currentPage.margins.bottom + currentPage.footerHeight).append(" ");
        contentBuffer.append(columnWidth).append(" ");
        contentBuffer.append(
            (currentPage.pageHeight - currentPage.margins.top
                - currentPage.margins.bottom - currentPage.footerHeight - currentPage.headerHeight))
            .append(" re").append(" W n\n");
        contentBuffer
            .append(scale)
            .append(" 0 0 ")
            .append(-scale)
            .append(" ")
            .append(
                currentPage.margins.left + (columnWidth + columnGap)
                    * columnIndex)
            .append(" ")
            .append(
                pageHeight - currentPage.margins.top
                    - currentPage.headerHeight).append(" cm\n");
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Replaces the current transform: null closes every level opened here; otherwise the previous
     * levels are closed and one new level applies the matrix. Under an active scroll viewport the
     * first call converts the y translation m[5] to a page position in the caller's array and sets
     * ctmAdjusted, after which coordinates pass through unconverted.
     */
    public final void setCTM(double[] m) {
        StringBuffer contentBuffer = new StringBuffer();
        if (m == null) {
            for (int i = 0; i < ctmDepth; i++) {
                contentBuffer.append("Q\n");
            }
            ctmDepth = 0;
        } else {
            if (!ctmAdjusted && scrollActive) {
                m[5] = toPageFloatY((float) m[5]);
                ctmAdjusted = true;
            }
            for (int i = 0; i < ctmDepth; i++) {
                contentBuffer.append("Q\n");
            }
            ctmDepth = 1;
            contentBuffer.append("q\n% setCTM\n");
            contentBuffer.append(formatNumber(m[0])).append(" ").append(
                formatNumber(m[1])).append(" ").append(formatNumber(m[2]))
                .append(" ").append(formatNumber(m[3])).append(" ").append(
                formatNumber(m[4])).append(" ").append(
                formatNumber(m[5])).append(" ").append(" cm\n");
        }
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Nests a matrix on the current one in a new save level; null closes the most recent level.
     */
    public final void concatCTM(double[] m) {
        StringBuffer contentBuffer = new StringBuffer();
        if (m == null) {
            ctmDepth--;
            contentBuffer.append("Q\n%conct\n");
        } else {
            ctmDepth++;
            contentBuffer.append("q\n% concatCTM\n");
            contentBuffer.append(formatNumber(m[0])).append(" ").append(
                formatNumber(m[1])).append(" ").append(formatNumber(m[2]))
                .append(" ").append(formatNumber(m[3])).append(" ").append(
                formatNumber(m[4])).append(" ").append(
                formatNumber(m[5])).append(" ").append(" cm\n");
        }
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Writes the current page's content stream: q, preamble, main content, Q, one Q per open
     * level, then trailing content outside all of them. The object number was allocated when the
     * stream was begun. Afterwards the buffers are reset, a new stream must be begun before
     * drawing, and the clip and matrix are queued again by the next flushPendingState.
     */
    private final void flushMainStream() throws IOException {
        if (!streamOpen) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n").append(preambleBuffer.toString()).append(
            "% main stream\n").append(this.contentBuffer.toString()).append(
            "Q\n");

        for (int i = 0; i < graphicsDepth; i++) {
            contentBuffer.append("Q\n");
        }

        contentBuffer.append(trailingContent.toString());
        trailingContent = new StringBuffer();

        graphicsDepth = 0;
        writeStream(contentBuffer.toString().getBytes(),
            currentPage.pageRef.objectNumber);
        this.contentBuffer = new StringBuffer();
        streamOpen = false;
        flushedBlock = false;
        // With image caching on, images are written as soon as each page is done.
        if (cacheImagesInTmpDir) {
            writeImages();
        }
    }

    /**
     * Creates an empty content stream by building a temporary page, beginning its stream and
     * flushing it straight away; currentPage is left pointing at the temporary page.
     */
    private final ObjectRef beginTemporaryStream() throws Exception {
        currentPage = new PdfPage(pageWidth, pageHeight, pageHeightDefault,
            pageInsets, margins, pixelWidth, scale, true);
        ObjectRef streamRef = beginPageObject();
        flushMainStream();
        return streamRef;
    }

    /**
     * Only the x shift goes through the matrix; the y shift is added to yCursor, which
     * toPageFloatY applies. For example, (10, 20) emits "1 0 0 1 10 0 cm" and moves later y values
     * 20 pixels down.
     */
    public final void moveOrigin(int dx, int dy) {
        if (dx == 0 && dy == 0)
            return;

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("1 0 0 1 ").append(dx).append(" ").append(
            "0").append(" cm %move origin\n");
        this.contentBuffer.append(contentBuffer.toString());
        yCursor += dy;
    }

    public void resetCursor() {
        yCursor = 0;
        scrollOffset = 0;
    }

    /**
     * Sets yCursor to maxContentHeight - y / scale - maxOffset + 1; with maxContentHeight 906, y
     * 87.4, scale 0.874 and maxOffset 50 this gives 906 - 100 - 50 + 1 = 757. The text clip limit
     * is cleared.
     */
    public void setYCursor(double y, int maxOffset) {
        yCursor = maxContentHeight - (int) (y / scale) - maxOffset + 1;
        lastTextY = -1000000;
    }

    public void decreaseScrollOffset(int amount) {
        scrollOffset -= amount;
    }

    /**
     * Temporarily switches to full-page layout and back. The outermost save stores cursor, scroll
     * offset and limits, then sets yCursor 0, scrollOffset (pageCount - 1) * maxContentHeight and
     * all limits to maxContentHeight, e.g. 2 * 906 = 1812 on page 3; nested saves only count
     * depth. The restore that brings the depth back to zero reloads the stored values, and a
     * restore without a save does nothing.
     */
    public void saveOrRestoreLayout(boolean saveFlag) {
        if (saveFlag) {
            layoutDepth++;
            if (layoutSaved) {
                return;
            }
            savedYCursor = yCursor;
            savedScrollOffset = scrollOffset;
            savedPrivateMaxY = privateMaxY;
            savedMinY = minY;
            savedMaxY = maxY;
            savedContentHeight = contentHeight;
            layoutSaved = true;
            yCursor = 0;
            scrollOffset = (pageCount - 1) * maxContentHeight;
            privateMaxY = maxContentHeight;
            maxY = maxContentHeight;
            minY = maxContentHeight;
            contentHeight = maxContentHeight;
        } else {
            if (--layoutDepth > 0 || !layoutSaved) {
                return;
            }
            layoutDepth = 0;
            yCursor = savedYCursor;
            scrollOffset = savedScrollOffset;
            privateMaxY = savedPrivateMaxY;
            minY = savedMinY;
            maxY = savedMaxY;
            contentHeight = savedContentHeight;
            layoutSaved = false;
        }
    }

    /**
     * Drops every limit to zero and marks the page as having content, so anything placed
     * afterwards overflows and the page is kept.
     */
    public void clearLayout() {
        privateMaxY = 0;
        maxY = 0;
        minY = 0;
        contentHeight = 0;
        currentPage.setHasContent(true);
    }

    /**
     * Opens a save level with a transform placed at the page-relative y derived from aF. With a
     * negative htmlHeight only the scale terms are applied, and nothing is emitted when the
     * position is at or past contentHeight, returning false. Otherwise the full matrix is applied
     * with an extra translation, followed by a translation back by (-aE, -by).
     */
    public boolean updateCTM(double aA, double aB, double aC, double aD,
        double aE, double aF, double htmlHeight) {
        StringBuffer contentBuffer = new StringBuffer();
        if (htmlHeight < 0) {
            int by = toPixelY((int) aF);
            if (by >= contentHeight) {
                return false;
            }
            contentBuffer.append("q\n% updateCTM (scale)\n");
            graphicsDepthChange(1);
            contentBuffer.append(formatNumber(aA)).append(" ").append(0).append(
                " ").append(0).append(" ").append(formatNumber(aD)).append(
                " ").append(formatNumber(aE)).append(" ").append(
                formatNumber(by)).append(" cm\n");
            this.contentBuffer.append(contentBuffer.toString());
            return true;
        }
        int by = toPixelY((int) aF);
        contentBuffer
            .append("q\n% updateCTM (as a rule, rotate viewport)\n");
        graphicsDepthChange(1);
        double px = htmlHeight;
        double py = 0;
        // The extra translation is htmlHeight along x, or along y with aB negated when aC is
        // positive.
        if (aC > 0) {
            aB = -aB;
            py = htmlHeight;
            px = 0;
        }
        contentBuffer.append(formatNumber(aA)).append(" ").append(
            formatNumber(aB)).append(" ").append(formatNumber(aC)).append(" ")
            .append(formatNumber(aD)).append(" ").append(
            formatNumber(aE + px)).append(" ").append(
            formatNumber(by + py)).append(" cm\n");
        contentBuffer.append(1).append(" ").append(0).append(" ").append(0)
            .append(" ").append(1).append(" ").append(formatNumber(-aE))
            .append(" ").append(-by).append(" cm\n");
        this.contentBuffer.append(contentBuffer.toString());
        return true;
    }

    /**
     * The level is counted in graphicsDepth, so flushMainStream closes it if no restore follows.
     */
    public final void saveGraphicsState() {
        StringBuffer contentBuffer = new StringBuffer("q\n");
        graphicsDepthChange(1);
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Q reverts the PDF color, width and cap to their saved values, so the writer's current ones
     * are emitted again to keep output and fields in step.
     */
    public final void restoreGraphicsState() {
        StringBuffer contentBuffer = new StringBuffer("Q\n%restco\n");
        graphicsDepthChange(-1);
        this.contentBuffer.append(contentBuffer.toString());
        setFillColor(fillColor, false);
        setLineCap(2);
        setLineWidth(-1.0F);
    }

    /**
     * Opens a clip level for the shape, or closes the last one for null. Float rectangles are used
     * as given, general paths go through appendPath with their y converted, polygons are converted
     * point by point, and other shapes are clipped to their bounds through setRectClip.
     */
    public final void setClip(Shape shape) {
        if (shape == null) {
            contentBuffer.append("Q\n%setcli\n");
            graphicsDepthChange(-1);
            lastTextY = -1000000;
            return;

        } else if (shape instanceof Rectangle2D.Float) {
            StringBuffer contentBuffer = new StringBuffer();
            Rectangle r = ((RectangularShape) shape).getBounds();

            contentBuffer.append("q\n");
            contentBuffer.append(r.x).append(" ");
            contentBuffer.append(r.y).append(" ");
            contentBuffer.append(r.width).append(" ");
            contentBuffer.append(r.height).append(" re").append(" W n\n");

            graphicsDepthChange(1);
            this.contentBuffer.append(contentBuffer.toString());
            return;
        } else if (shape instanceof GeneralPath) {
            contentBuffer.append("q\n");
            graphicsDepthChange(1);
            appendPath(shape, false, true);
            return;
        } else if (!(shape instanceof Polygon)) {
            setRectClip(shape.getBounds());
            return;
        }
        Polygon p = (Polygon) shape;
        StringBuffer contentBuffer = new StringBuffer();

        boolean restoreFlag = false;
        // When a level is open and yCursor is 0, that level is closed first so the new clip
        // replaces the previous one instead of intersecting it, and the graphics state is
        // re-emitted afterwards.
        if (getGraphicsDepth() > 0 && yCursor == 0) {
            graphicsDepthChange(-1);
            contentBuffer.append("Q\n");
            restoreFlag = true;
        }
        contentBuffer.append("q\n");
        graphicsDepthChange(1);

        for (int i = 0; i < p.npoints; i++) {
            int px = p.xpoints[i];
            int py = toPixelY(p.ypoints[i]);
            contentBuffer.append(px).append(" ");
            contentBuffer.append(py).append(" ");
            if (i == 0) {
                contentBuffer.append(" m\n");
            } else {
                contentBuffer.append(" l\n");
            }
        }
        // The path is closed by a line back to the first point.
        if (p.npoints > 0) {
            contentBuffer.append(p.xpoints[0]).append(" ");
            contentBuffer.append(toPixelY(p.ypoints[0])).append(" ");
            contentBuffer.append(" l\n");
        }
        contentBuffer.append(" W n\n");

        this.contentBuffer.append(contentBuffer.toString());
        if (restoreFlag) {
            setFillColor(fillColor, false);
            setLineCap(2);
            setLineWidth(-1.0F);
        }
    }

    /**
     * Clips to a rectangle whose y is converted to page pixels and sets the text limit used by
     * showText. The same close-first rule as for polygons applies.
     */
    public final void setRectClip(Rectangle clip) {
        Rectangle r = (Rectangle) clip.clone();
        r.y = toPixelY(clip.y);
        StringBuffer contentBuffer = new StringBuffer();

        boolean restoreFlag = false;
        if (getGraphicsDepth() > 0 && yCursor == 0) {
            graphicsDepthChange(-1);
            contentBuffer.append("Q\n");
            restoreFlag = true;
        }

        // A clip away from the origin, or at the origin with a height other than the viewport,
        // page and content heights, sets lastTextY to its bottom plus 1, e.g. y 100 and height 50
        // give 151; a zero-height or full-area clip clears the limit.
        if (clip.height != 0
            && (clip.x != 0
            || clip.y != 0
            || (clip.height != viewportHeight
            && clip.height != currentPage.pageHeight
            && clip.height != contentHeight))) {
            lastTextY = r.y + clip.height + 1;
        } else {
            lastTextY = -1000000;
        }
        contentBuffer.append("q\n");
        contentBuffer.append(r.x).append(" ");
        // A y more than contentHeight above the page is clamped to 0.
        contentBuffer.append(r.y < -contentHeight ? 0 : r.y).append(" ");
        contentBuffer.append(r.width).append(" ");
        contentBuffer.append(r.height).append(" re").append(" W n\n");

        graphicsDepthChange(1);

        this.contentBuffer.append(contentBuffer.toString());
        if (restoreFlag) {
            setFillColor(fillColor, false);
            setLineCap(2);
            setLineWidth(-1.0F);
        }
    }

    /**
     * Draws a glyph vector by selecting matching font metrics and showing its glyph codes as text.
     * Text is emitted only when TrueType is enabled and the page's last font is TrueType;
     * otherwise the font is selected and registered but nothing is drawn.
     */
    public void drawGlyphVector(GlyphVector glyphVector, int x, int y) {
        Font f = glyphVector.getFont();
        setFont(resourceCache.getFontMetrics(new String[]{f.getName()}, f.getStyle(),
            f.getSize(), true, null));
        String fontName = currentFont.getFontName();
        if (currentFont instanceof PdfTrueTypeFont) {
            fontName = new StringBuffer().append("TT").append(fontName)
                .toString();
        }

        currentPage.addPageFont(fontName, currentFont);

        int[] codes = glyphVector.getGlyphCodes(0, glyphVector.getNumGlyphs(),
            null);

        if (isTrueTypeEnabled() && currentPage.lastFont instanceof PdfTrueTypeFont) {
            String codedString = ((PdfTrueTypeFont) currentPage.lastFont)
                .getTrueType().convertToString(codes, true);
            showText(x, y, codedString, false);
            return;
        }
    }

    /**
     * Returns whether a block of the given height may start at y: it fits above contentHeight, or
     * it is taller than contentHeight and could never fit. With contentHeight 900 and realY 800,
     * height 200 gives false and height 950 gives true.
     */
    public boolean canPlaceBlock(int y, int height) {
        if (toPixelY(y) + height > contentHeight) {
            if (height > contentHeight) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict form of canPlaceBlock: false whenever the block would pass contentHeight.
     */
    public boolean fitsBlock(int y, int height) {
        if (toPixelY(y) + height > contentHeight) {
            return false;
        }
        return true;
    }

    /**
     * Draws text at document position (x, y). Virtual text uses y as given and goes to the page's
     * own buffer. Other text is dropped when above the page, inside the topLimit band or at or
     * below the clip limit; text at or past contentHeight is not drawn but its top is recorded as
     * a break, e.g. contentHeight 900, realY 910 and fontSize 12 lower the limits to 898.
     */
    public final void showText(int x, int y, String text, boolean virtual) {
        float realY;

        if (virtual) {
            realY = y;
        } else {

            realY = toPixelY(y);

            double textHeight = realY - fontSize;

            // The topLimit test applies only when the conversion moved y.
            if (realY < 0 || (textHeight < topLimit - 1 && realY != y)) {
                return;
            }
            if (lastTextY > -1000000 && realY >= lastTextY) {
                return;
            }
            if (realY >= contentHeight) {
                updateMaxYPrivate((int) textHeight);
                updateMaxY((int) textHeight);
                updateMinY((int) textHeight);
                return;
            }
        }

        try {
            drawStringAt(x, realY, text, virtual);

        } catch (IOException ex) {
            // ignore
        }

    }

    /**
     * Emits one text block at (realX, realY) in the current font inside its own save level; blank
     * or null text is ignored, and each line after a newline moves down by fontSize with TD.
     * TrueType text is hex-encoded and other fonts use single-byte codes. The block goes to the
     * page buffer for virtual text and to the main content buffer otherwise.
     */
    public final void drawStringAt(float realX, float realY, String text,
        boolean virtual) throws IOException {
        if (text == null || text.trim().length() == 0) {
            return;
        }

        StringBuilder contentBuffer = new StringBuilder();

        // A page that has not registered a font yet registers the current one so it appears in the
        // page's resources.
        if (currentPage.lastFont == null) {
            currentPage.addPageFont(new StringBuffer().append(
                currentFont.getFontName()).append((currentFont
                .getFontNumber())).toString(),
                currentFont);
        }

        flushPendingState();
        currentPage.setHasContent(true);

        if (isTrueTypeEnabled() && currentFont instanceof PdfTrueTypeFont) {
            PdfTrueTypeFont trueTypeFont = (PdfTrueTypeFont) currentFont;

            // Characters are recorded for the font subset before the text is transformed.
            trueTypeFont.addUsedChars(text);

            if (trueTypeFont != null
                && trueTypeFont.getTrueType().hasUTF32Map()) {
                text = trueTypeFont.getTrueType().decodeUTF32(text);
            }

            StringBuilder sb = new StringBuilder();
            int[] adjArray = trueTypeFont.getTrueType() != null
                ? trueTypeFont.getTrueType().getKerning(text) : null;

            // With kerning, each line becomes a TJ array of hex runs split wherever an adjustment
            // is non-zero, the adjustment written negated between them. For "AV" with adjustments
            // {80, 0} the parts are "<", hex of A, ">-80<", hex of V and ">". The part array has
            // room for four entries per character.
            if (adjArray != null && text.length() > 0) {
                sb.append("[");
                StringTokenizer st = new StringTokenizer(text, "\n");
                boolean first = true;
                while (st.hasMoreTokens()) {
                    if (!first) {
                        sb.append(
                            new StringBuffer()
                                .append("] TJ\n\t0 -")
                                .append(formatNumber(fontSize))
                                .toString()).append(" TD\n\t[");
                    }
                    String line = st.nextToken();
                    if (line.length() < 1) {
                        continue;
                    }

                    char[] arr = line.toCharArray();
                    String[] codedArr = new String[arr.length * 4];

                    int index = 0;

                    codedArr[index] = "<";
                    index++;

                    for (int i = 0; i < arr.length; i++) {

                        if (codedArr[index] == null) {
                            codedArr[index] = new StringBuffer().append(
                                "").append(arr[i]).toString();
                        } else {
                            codedArr[index] = new StringBuffer().append(
                                codedArr[index]).append(arr[i])
                                .toString();
                        }
                        if (adjArray[i] != 0) {
                            codedArr[index] = trueTypeFont.getTrueType()
                                .convertToHex(codedArr[index]);
                            index++;

                            codedArr[index] = new StringBuffer().append(
                                ">").append(-adjArray[i])
                                .append("<").toString();

                            index++;
                        }

                    }
                    codedArr[index] = trueTypeFont.getTrueType()
                        .convertToHex(codedArr[index]);
                    index++;
                    codedArr[index] = ">";
                    for (int i = 0; i <= index; i++) {
                        sb.append(codedArr[i]);
                    }
                    first = false;
                }
                sb.append("]");

            } else {
                // Without kerning, each line is one hex string shown with Tj, lines separated by
                // TD.
                sb.append("<");
                StringTokenizer st = new StringTokenizer(text, "\n");
                boolean first = true;
                while (st.hasMoreTokens()) {
                    if (!first) {
                        sb.append(
                            new StringBuffer()
                                .append("> Tj\n\t0 -")
                                .append(formatNumber(fontSize))
                                .toString()).append(" TD\n\t<");
                    }
                    String line = st.nextToken();
                    if (line.length() < 1) {
                        continue;
                    }
                    sb.append(trueTypeFont.getTrueType()
                        .convertToHex(line));
                    first = false;
                }

                sb.append(">");
            }

            // The matrix "1 0 0 -1 0 realY cm" flips y back so glyphs stand upright under the
            // page's y-down matrix; Td then moves to realX.
            contentBuffer.append("q\n\t").append("1 0 0 -1 0 ").append(
                realY).append(" cm\n\t").append("BT\n\t").append(
                realX).append(" ").append("0").append(" Td\n\t")
                .append("/").append(currentFont.getResourceName())
                .append(" ").append(formatNumber(fontSize)).append(
                " Tf\n\t");

            // Italic is emulated with a text matrix that shears glyphs horizontally by 0.21256;
            // the matrix is reset after the text.
            if (italic) {
                contentBuffer
                    .append(
                        new StringBuffer()
                            .append(
                                "1 0 0.21256 1 ")
                            .append(realX)
                            .append(" ")
                            .append(
                                0)
                            .append(
                                " Tm\n\t")
                            .toString());
            }

            // Bold is emulated with rendering mode 2, fill and stroke, and a stroke width of
            // fontSize / 40, e.g. 0.3 for 12 points; mode 0 and width 1 follow the text.
            if (bold) {
                double boldThreshold = fontSize / 40.0;
                contentBuffer.append("2 Tr\n\t");
                contentBuffer.append(formatNumber(boldThreshold));
                contentBuffer.append(" w\n\t");
            }

            contentBuffer.append(sb.toString());
            if (adjArray != null) {
                contentBuffer.append(" TJ\n\t");
            } else {
                contentBuffer.append(" Tj\n\t");
            }
            // The text itself follows as a PDF comment line, with line breaks turned into spaces.
            contentBuffer.append(
                new StringBuffer().append("% ").append(
                    text.replace('\n', ' ').replace('\r', ' ')).append(
                    "\n\t").toString());

            if (bold) {
                contentBuffer.append("0 Tr\n\t1 w\n\t");
            }

            if (italic) {
                contentBuffer.append("1 0 0 1 0 0 Tm\n\t");
            }

            contentBuffer.append("ET\n").append("Q\n");
        } else {
            try {
                char[] arr = text.toCharArray();
                StringBuilder sb = new StringBuilder();

                // Kerning comes from the text metrics set last, so fontSpec must be set before
                // text is drawn on this path.
                int[] adjArray = fontSpec.getKerning(text);

                if (adjArray != null && text.length() > 0) {
                    boolean mod = false;
                    for (int i = 0; i < arr.length; i++) {
                        // A few characters are replaced by fixed single-byte codes or by a space,
                        // and any character that Cp1252 encodes as a byte of 128 or more is
                        // replaced by that byte value, so the font's hex encoding sees single-byte
                        // codes.
                        switch (arr[i]) {
                            case '\u0402':
                                arr[i] = '\u0088';
                                mod = true;
                                break;
                            case '\u2002':
                            case '\u2003':
                            case '\u2009':
                            case '\u200e':
                            case '\u200f':
                                arr[i] = ' ';
                                mod = true;
                                break;
                            case '\u2116':
                                arr[i] = '\u00b9';
                                mod = true;
                                break;
                            default:
                                break;
                        }

                        byte[] jj = new String(
                            new StringBuffer().append("")
                                .append(arr[i]).toString())
                            .getBytes("Cp1252");
                        if (jj.length > 0 && jj[0] < 0) {
                            arr[i] = (char) (0xff & jj[0]);
                            mod = true;
                        }
                    }
                    if (mod) {
                        text = new String(arr);
                    }

                    sb.append("[");
                    StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens()) {
                        if (!first) {
                            sb
                                .append(
                                    new StringBuffer()
                                        .append(
                                            "] TJ\n\t0 -")
                                        .append(
                                            formatNumber(fontSize))
                                        .toString())
                                .append(
                                    " TD\n\t[");
                        }
                        String line = st.nextToken();
                        if (line.length() < 1)
                            continue;

                        char[] armn = line.toCharArray();
                        String[] codedArr = new String[armn.length * 4];
                        int index = 0;

                        codedArr[index] = "<";
                        index++;

                        for (int i = 0; i < armn.length; i++) {

                            if (codedArr[index] == null) {
                                codedArr[index] = new StringBuffer()
                                    .append("").append(
                                    armn[i]).toString();
                            } else {
                                codedArr[index] = new StringBuffer()
                                    .append(
                                        codedArr[index]).append(
                                        armn[i]).toString();
                            }
                            if (adjArray[i] != 0) {
                                codedArr[index] = currentFont
                                    .encodeHex(codedArr[index]);
                                index++;

                                codedArr[index] = new StringBuffer()
                                    .append(">").append(
                                        -adjArray[i]).append(
                                        "<")
                                    .toString();

                                index++;
                            }

                        }
                        codedArr[index] = currentFont
                            .encodeHex(codedArr[index]);
                        index++;
                        codedArr[index] = ">";
                        for (int i = 0; i <= index; i++) {
                            sb.append(codedArr[i]);
                        }
                        first = false;
                    }
                    sb.append("]");
                } else {

                    // Without kerning the escaped text is written as a literal string: the fixed
                    // replacements become octal escapes, U+200C and U+200D produce nothing, Cp1252
                    // bytes of 128 or more become octal escapes, a newline ends the string and
                    // starts the next line with TD, and other characters pass through.
                    arr = escapeText(text).toCharArray();

                    for (int i = 0; i < arr.length; i++) {
                        boolean mod = false;
                        int code = 0;
                        switch (arr[i]) {
                            case '\u0402':
                                code = -120;
                                mod = true;
                                break;
                            case '\u2002':
                            case '\u2003':
                            case '\u2009':
                            case '\u200e':
                            case '\u200f':
                                code = 32;
                                // falls through
                            case '\u200c':
                            case '\u200d':
                                mod = true;
                                break;
                            case '\u2116':
                                code = -71;
                                mod = true;
                                break;
                            default:
                                break;
                        }

                        if (mod) {
                            if (code != 0) {
                                sb.append(new StringBuffer().append("\\").append(
                                    Integer.toOctalString(0xff & code)).toString());
                            }
                        } else {
                            byte[] jj = new String(new StringBuffer()
                                .append("").append(arr[i])
                                .toString()).getBytes("Cp1252");
                            // The byte is signed, so values of 128 and above show as negative and
                            // are masked back to 0 to 255 before the octal escape, e.g. -23
                            // becomes 233, written as \351.
                            if (jj.length > 0 && jj[0] < 0) {

                                sb.append(new StringBuffer().append("\\").append(
                                    Integer.toOctalString(0xff & jj[0])).toString());
                            } else if (jj[0] == 10) {
                                sb.append(new StringBuffer().append(") Tj\n\t0 -")
                                    .append(formatNumber(fontSize)).toString())
                                    .append(" TD\n\t(");
                            } else {
                                sb.append((char) jj[0]);
                            }
                        }
                    }

                }

                contentBuffer.append("q\n\t").append("1 0 0 -1 0 ")
                    .append(realY).append(" cm\n\t").append("BT\n\t")
                    .append(realX).append(" ").append("0")
                    .append(" Td\n\t").append("/").append(
                    currentFont.getResourceName()).append(" ").append(
                    formatNumber(fontSize)).append(" Tf\n\t");

                if (adjArray != null && text.length() > 0) {
                    contentBuffer.append(sb.toString()).append(" TJ\n\t");
                } else {
                    contentBuffer.append("(")
                        .append(sb.toString())
                        .append(") Tj\n\t");
                }

                contentBuffer.append("ET\n").append("Q\n");

            } catch (UnsupportedEncodingException ex) {
                // The exception is raised before any operator is appended, so nothing is added for
                // this text.
                ex.printStackTrace(System.err);
            }
        }

        // Virtual text goes to the page's own buffer instead of the main stream.
        if (virtual) {
            currentPage.contentBuffer.append(contentBuffer.toString());
        } else {
            this.contentBuffer.append(contentBuffer.toString());
        }
        currentPage.setHasContent(true);
    }

    /**
     * Adds a level-1 outline entry for a heading at document y, with header falling back to title
     * for its label. Positions above the page or inside the topLimit band are ignored, and a
     * heading near the bottom (realY + fontSize at or past contentHeight) is recorded as a break
     * instead. Items are identified by the title's hash code, so a second heading with the same
     * title, or a second null title, adds nothing.
     */
    public void addHeaderEntry(final int yLevel, String title, String header) {
        if (header == null && title == null)
            return;

        int realY = toPixelY(yLevel);

        final int tempPY = realY;

        if (realY < 0 || tempPY < topLimit)
            return;

        if (realY + fontSize >= contentHeight) {
            updateMaxYPrivate(tempPY);
            updateMaxY(tempPY);
            updateMinY(tempPY);
            return;
        }

        OutlineItem popularItem = null;
        if (outlineItems == null) {
            outlineItems = new ArrayList();
        } else {
            popularItem = (OutlineItem) outlineItems
                .get(outlineItems.size() - 1);
        }
        if (header == null || header.length() == 0) {
            header = title;
        }
        // The position is converted to page points for the outline's target.
        realY = toPageY(realY);
        int hash = title == null ? 0 : title.hashCode();

        Iterator ai = outlineItems.iterator();
        while (ai.hasNext()) {
            OutlineItem item = (OutlineItem) ai.next();
            if (item.id == hash) {
                return;
            }
        }

        OutlineItem item = new OutlineItem(title, header, hash,
            pageCount, realY, 1);

        outlineItems.add(item);

        // The new item is chained after the last item in the list, whatever its level.
        if (popularItem != null) {
            popularItem.nextRef = item.objectRef.objectNumber;
            item.prevRef = popularItem.objectRef.objectNumber;
        }
    }

    /**
     * Adds an outline entry without a position on the current page. Level-1 items are chained
     * after the last level-1 item, and deeper ones are attached under the parent returned by
     * getOrCreateLevel; no duplicate check is made here.
     */
    public void addOutlineEntry(String title, int level, String header) {
        if (header == null && title == null)
            return;

        OutlineItem popularItem = null;
        if (outlineItems == null) {
            outlineItems = new ArrayList();
        }
        final int hash = title == null ? 0 : title.hashCode();
        Iterator ai = outlineItems.iterator();
        while (ai.hasNext()) {
            OutlineItem item = (OutlineItem) ai.next();
            if (item.level == 1) {
                popularItem = item;
            }
        }

        final OutlineItem item = new OutlineItem(title, header, hash, pageCount,
            0, level);

        if (level == 1) {
            outlineItems.add(item);

            if (popularItem != null) {
                popularItem.nextRef = item.objectRef.objectNumber;
                item.prevRef = popularItem.objectRef.objectNumber;
            }
        } else {
            OutlineItem obu = item.getOrCreateLevel(level);
            outlineItems.add(item);

            obu.addChild(item);
        }
    }

    /**
     * Adds an outline entry at document y under the given id, with the same placement and overflow
     * rules as addHeaderEntry. An id already present stops the call; level-1 items are chained
     * after the last level-1 item and deeper ones attached through getOrCreateLevel.
     */
    public void addOutlineItem(final int yLevel, int level, String title,
        int id) {
        if (title == null && level < 0)
            return;

        int realY = toPixelY(yLevel);

        final int tempPY = realY;
        if (realY < 0 || tempPY < topLimit)
            return;

        if (realY + fontSize >= contentHeight) {
            updateMaxYPrivate(tempPY);
            updateMaxY(tempPY);
            updateMinY(tempPY);
            return;
        }

        OutlineItem popularItem = null;
        if (outlineItems == null) {
            outlineItems = new ArrayList();
        }
        realY = toPageY(realY);
        Iterator ai = outlineItems.iterator();
        while (ai.hasNext()) {
            OutlineItem item = (OutlineItem) ai.next();
            if (item.id == id) {
                return;
            }
            if (item.level == 1) {
                popularItem = item;
            }

        }

        final OutlineItem item = new OutlineItem(null, title, id, pageCount,
            realY, level);

        if (level == 1) {
            outlineItems.add(item);
            if (popularItem != null) {
                popularItem.nextRef = item.objectRef.objectNumber;
                item.prevRef = popularItem.objectRef.objectNumber;
            }
        } else {
            OutlineItem obu = item.getOrCreateLevel(level);
            outlineItems.add(item);
            obu.addChild(item);
        }
    }

    /**
     * Records a named destination at document y on the current page, in page points; the first
     * destination for a name wins. The overflow test here uses the position alone, without the
     * font size.
     */
    public void addDestination(int yLevel, String name) {
        int realY = toPixelY(yLevel);
        final int tempPY = realY;
        if (realY < 0 || tempPY < topLimit)
            return;
        if (realY >= contentHeight) {
            updateMaxYPrivate(tempPY);
            updateMaxY(tempPY);
            updateMinY(tempPY);
            return;
        }

        if (destinations == null) {
            destinations = new HashMap();
        }
        final int py = toPageY(realY);

        if (destinations.get(name) != null) {
            return;
        }
        Destination dest = new Destination(name, pageCount, py);
        destinations.put(name, dest);
    }

    /**
     * Adds a file attachment annotation covering the rectangle in page points, with the same
     * visibility and overflow rules as the outline entries. With scale 0.874, an 842-point page,
     * top margin 25, left margin 50, no header and a rectangle (100, 200, 50, 20) at realY 200,
     * the result is x 137, y 643, width 43, height 17. The attachment is kept in the document list
     * and on the current page.
     */
    public void addAnnotation(Rectangle rectangle, byte[] iccData,
        int type, URL url, String wrapper, String path, String embeddingPath) {
        int realY = toPixelY((int) rectangle.getY());
        final int tempPY = realY;
        if (realY < 0 || tempPY < topLimit)
            return;
        if (realY + fontSize >= contentHeight) {
            updateMaxYPrivate(tempPY);
            updateMaxY(tempPY);
            updateMinY(tempPY);
            return;
        }

        int px = toPageX((int) rectangle.getX());
        int py = toPageY(realY);
        int pw = (int) (rectangle.getWidth() * scale);
        int ph = (int) (rectangle.getHeight() * scale);
        Rectangle r = new Rectangle(px, py, pw, ph);

        FileAttachment a = new FileAttachment("", pageCount, r, wrapper, path,
            iccData, type, url, embeddingPath);
        if (fileAttachments == null) {
            fileAttachments = new ArrayList();
        }
        fileAttachments.add(a);
        currentPage.addAttachment(a);
    }

    /**
     * The first argument becomes the action's name, compared with OpenAction in writeCatalog; the
     * second is its script.
     */
    public void addAction(String colorSpaceType, String value) {
        if (documentActions == null) {
            documentActions = new ArrayList();
        }
        JavaScriptAction a = new JavaScriptAction(colorSpaceType, value);
        documentActions.add(a);
    }

    /**
     * Adds a form field covering the rectangle in page points, with the same rules as
     * addAnnotation. Radio buttons (type 3) sharing a name are grouped: the first creates a group
     * field in the document list and each call adds a kid placed on the current page, while a null
     * name always creates a new group. Other types are stored as standalone fields.
     */
    public void addFormField(int type, Rectangle rectangle,
        String fieldValue, String fieldName, boolean noExportRequired,
        List optionsList, boolean multipleRequired, boolean editableRequired,
        int scrollTimeRequired) {
        int realY = toPixelY((int) rectangle.getY());
        final int tempPY = realY;
        if (realY < 0 || tempPY < topLimit)
            return;
        if (realY + fontSize >= contentHeight) {
            updateMaxYPrivate(tempPY);
            updateMaxY(tempPY);
            updateMinY(tempPY);
            return;
        }
        int px = toPageX((int) rectangle.getX());
        int py = toPageY(realY);
        int pw = (int) (rectangle.getWidth() * scale);
        int ph = (int) (rectangle.getHeight() * scale);
        Rectangle r = new Rectangle(px, py, pw, ph);
        if (type == 3) {
            // radio button: kids are grouped under one field per name
            if (formFields == null) {
                formFields = new ArrayList();
            }
            FormField group = null;
            Iterator ai = formFields.iterator();
            while (ai.hasNext()) {
                FormField g = (FormField) ai.next();
                if (fieldName != null && fieldName.equals(g.fieldName)) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = new FormField(fieldName, pageCount, type,
                    fieldValue, r, noExportRequired, optionsList,
                    multipleRequired, editableRequired, scrollTimeRequired);
                formFields.add(group);
            }
            FormField field = group.addKid(fieldName, fieldValue, r,
                noExportRequired);
            currentPage.addFormField(field);
        } else {
            FormField field = new FormField(fieldName, pageCount, type,
                fieldValue, r, noExportRequired, optionsList,
                multipleRequired, editableRequired, scrollTimeRequired);

            if (formFields == null) {
                formFields = new ArrayList();
            }

            formFields.add(field);
            currentPage.addFormField(field);
        }
    }

    /**
     * A named annotation is an attachment of type 0 with the name as its path.
     */
    public void addNamedAnnotation(Rectangle rectangle, String name) {
        addAnnotation(rectangle, null, 0, null, null, name, null);
    }

    /**
     * Adds a link annotation for href over the bounds in page points, with the same visibility and
     * overflow rules; links are kept in one document list and matched to pages by their page
     * number when page dictionaries are written.
     */
    public void addLink(Rectangle drawingBounds, String s, URL base,
        String href) {
        if (href == null || href == null)
            return;
        int realY = toPixelY((int) drawingBounds.getY());
        final int tempPY = realY;
        if (realY < 0 || tempPY < topLimit)
            return;
        if (realY + fontSize >= contentHeight) {
            updateMaxYPrivate(tempPY);
            updateMaxY(tempPY);
            updateMinY(tempPY);
            return;
        }
        int px = toPageX((int) drawingBounds.getX());
        int py = toPageY(realY);
        int pw = (int) (drawingBounds.getWidth() * scale);
        int ph = (int) (drawingBounds.getHeight() * scale);
        Rectangle r = new Rectangle(px, py, pw, ph);
        LinkAnnotation annotation = new LinkAnnotation(href, s, base, pageCount, r);
        annotations.add(annotation);
    }

    /**
     * Converts a page-relative pixel y to points from the page bottom: pageHeight - top margin -
     * header - pixelY * scale, e.g. 842 - 25 - 0 - (int)(200 * 0.874) = 643.
     */
    private int toPageY(int pixelY) {
        return pageHeight - currentPage.margins.top
            - currentPage.headerHeight - (int) (pixelY * scale);
    }

    /**
     * Converts a pixel x to points: left margin + pixelX * scale, e.g. 50 + (int)(100 * 0.874) =
     * 137.
     */
    private int toPageX(int pixelX) {
        return currentPage.margins.left + (int) (pixelX * scale);
    }

    /**
     * Draws an ellipse in the bounding box as four cubic arcs, filled and stroked with b* or
     * closed and stroked with s. An 8 by 8 box is shrunk to 4 by 4 around the same centre. Unless
     * the matrix was adjusted for a viewport, ovals below maxY or outside the visible band are
     * skipped.
     */
    public void drawOval(float x, float _y, float w, float h, boolean fill) {
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            _y += 2;
        }
        float y = toPageFloatY(_y);

        if (!ctmAdjusted) {
            if (y - 1 > maxY)
                return;

            Rectangle rect = new Rectangle((int) x, (int) y - 1, (int) w,
                (int) h + 1);
            // The visible band runs from topLimit to contentHeight and is as wide as all columns
            // plus one more.
            Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
                * (columnCount + 1), contentHeight - topLimit);
            if (!rect.intersects(virtual)) {
                return;
            }
        }

        float rx = w / 2;
        float ry = h / 2;
        float cx = x + rx;
        float cy = y + ry;

        // Bezier control point distance for a quarter ellipse
        float tx = 0.5522422F * rx;
        float ty = 0.5522422F * ry;

        StringBuffer buf = new StringBuffer();
        buf.append(formatNumber(cx)).append(' ').append(
            formatNumber(cy - ry)).append(" m\n").append(
            formatNumber(cx + tx)).append(' ').append(
            formatNumber(cy - ry)).append(' ').append(
            formatNumber(cx + rx)).append(' ').append(
            formatNumber(cy - ty)).append(' ').append(
            formatNumber(cx + rx)).append(' ').append(
            formatNumber(cy)).append(" c\n").append(
            formatNumber(cx + rx)).append(' ').append(
            formatNumber(cy + ty)).append(' ').append(
            formatNumber(cx + tx)).append(' ').append(
            formatNumber(cy + ry)).append(' ').append(
            formatNumber(cx)).append(' ').append(
            formatNumber(cy + ry)).append(" c\n").append(
            formatNumber(cx - tx)).append(' ').append(
            formatNumber(cy + ry)).append(' ').append(
            formatNumber(cx - rx)).append(' ').append(
            formatNumber(cy + ty)).append(' ').append(
            formatNumber(cx - rx)).append(' ').append(
            formatNumber(cy)).append(" c\n").append(
            formatNumber(cx - rx)).append(' ').append(
            formatNumber(cy - ty)).append(' ').append(
            formatNumber(cx - tx)).append(' ').append(
            formatNumber(cy - ry)).append(' ').append(
            formatNumber(cx)).append(' ').append(
            formatNumber(cy - ry)).append(" c\n");
        if (fill) {
            buf.append("b*\n");
        } else {
            buf.append("s\n");
        }

        flushPendingState();
        contentBuffer.append(buf.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Strokes a rectangle offset by half the line width on both axes, e.g. width 2 moves (10, 20)
     * to (11.0, 21.0). Visibility is checked even under an adjusted matrix.
     */
    public final void drawRect(float x, float _y, float w, float h) {
        float y = toPageFloatY(_y);

        if (y - 1 > maxY)
            return;

        Rectangle rect = new Rectangle((int) x, (int) y, (int) w, (int) h);
        Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
            * (columnCount + 1), contentHeight - topLimit);
        if (!rect.intersects(virtual))
            return;

        StringBuffer contentBuffer = new StringBuffer();

        contentBuffer.append(x + lineWidth / 2).append(" ");
        contentBuffer.append((y + lineWidth / 2)).append(" ");
        contentBuffer.append(w).append(" ");
        contentBuffer.append(h).append(" ");
        contentBuffer.append("re\n").append("S\n");

        flushPendingState();
        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Returns whether a row starting at document y with the given height overlaps the visible
     * band.
     */
    public final boolean isRowVisible(int y, int height) {
        int realY = toPixelY(y);
        Rectangle rect = new Rectangle(0, realY, 10, height);
        Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
            * (columnCount + 1), contentHeight - topLimit);
        if (!rect.intersects(virtual))
            return false;

        return true;
    }

    /**
     * Draws a rounded rectangle as one path: it starts on the top edge after the top-left arc and
     * runs clockwise in layout space through four straight edges and four quarter-ellipse arcs
     * with radii arcWidth / 2 and arcHeight / 2. For x 0, w 100 and arcWidth 20 the top edge runs
     * from 10 to 90 and the right edge sits at 100. Size 8 boxes shrink and visibility is checked
     * as in drawOval.
     */
    public void drawRoundRect(float x, float _y, float w, float h,
        float arcWidth, float arcHeight, boolean fill) {
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            _y += 2;
        }
        float y = toPageFloatY(_y);

        if (!ctmAdjusted) {
            if (y - 1 > maxY) {
                return;
            }

            Rectangle rect = new Rectangle((int) x, (int) y - 1, (int) w,
                (int) h + 1);
            Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
                * (columnCount + 1), contentHeight - topLimit);
            if (!rect.intersects(virtual)) {
                return;
            }
        }

        float hrx = arcWidth / 2;
        float hry = arcHeight / 2;
        float cx = x + hrx;
        float cy = y + hry;
        float tx = 0.5522422F * hrx;
        float ty = 0.5522422F * hry;

        StringBuffer buf = new StringBuffer();

        buf.append(formatNumber(cx)).append(' ').append(
            formatNumber(cy - hry)).append(" m\n");
        float right = cx + (w - hrx * 2);
        buf.append(formatNumber(right)).append(' ').append(
            formatNumber(cy - hry)).append(" l\n");
        buf.append(formatNumber(right + tx)).append(' ').append(
            formatNumber(cy - hry)).append(' ').append(
            formatNumber(right + hrx)).append(' ').append(
            formatNumber(cy - ty)).append(' ').append(
            formatNumber(right + hrx)).append(' ').append(
            formatNumber(cy)).append(" c\n");
        float bottom = cy + (h - hry * 2);
        buf.append(formatNumber(right + hrx)).append(' ').append(
            formatNumber(bottom)).append(" l\n");
        buf.append(formatNumber(right + hrx)).append(' ').append(
            formatNumber(bottom + ty)).append(' ').append(
            formatNumber(right + tx)).append(' ').append(
            formatNumber(bottom + hry)).append(' ').append(
            formatNumber(right)).append(' ').append(
            formatNumber(bottom + hry)).append(" c\n");
        float left = right - (w - hrx * 2);
        buf.append(formatNumber(left)).append(' ').append(
            formatNumber(bottom + hry)).append(" l\n");
        buf.append(formatNumber(left - tx)).append(' ').append(
            formatNumber(bottom + hry)).append(' ').append(
            formatNumber(left - hrx)).append(' ').append(
            formatNumber(bottom + ty)).append(' ').append(
            formatNumber(left - hrx)).append(' ').append(
            formatNumber(bottom)).append(" c\n");
        float top = bottom - (h - hry * 2);
        buf.append(formatNumber(left - hrx)).append(' ').append(
            formatNumber(top)).append(" l\n");
        buf.append(formatNumber(left - hrx)).append(' ').append(
            formatNumber(top - ty)).append(' ').append(
            formatNumber(left - tx)).append(' ').append(
            formatNumber(top - hry)).append(' ').append(
            formatNumber(left)).append(' ').append(
            formatNumber(top - hry)).append(" c\n");
        if (fill) {
            buf.append("b*\n");
        } else {
            buf.append("s\n");
        }

        flushPendingState();
        contentBuffer.append(buf.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Fills and strokes a closed polygon whose y values are converted to page pixels; x values are
     * used as given. Fewer than two usable points, an invisible polygon or suppressed drawing emit
     * nothing. Round joins are set for this path and miter joins restored after it.
     */
    public void drawPolygon(int[] xpoints, int[] ypoints, int npoints) {
        int[] localx = xpoints;
        int[] localy = new int[ypoints.length];

        int n = 0;
        for (; n < npoints && n < ypoints.length; n++) {
            localy[n] = toPixelY(ypoints[n]);
        }
        if (n < 2) {
            return;
        }

        Polygon p = new Polygon(localx, localy, n);
        Rectangle r = p.getBounds();

        Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
            * (columnCount + 1), contentHeight - topLimit);
        if (!r.intersects(virtual)) {
            return;
        }

        if (suppressDrawing) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer("2 j ");
        contentBuffer.append(localx[0]).append(" ");
        contentBuffer.append(localy[0]).append(" ");
        contentBuffer.append("m\n");

        for (int i = 1; i < n; i++) {
            contentBuffer.append(localx[i]).append(" ");
            contentBuffer.append(localy[i]).append(" ");
            contentBuffer.append("l\n");
        }
        contentBuffer.append(" b 0 j\n");

        flushPendingState();
        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Paints the whole page rectangle in one color inside its own save level, setting both stroke
     * and fill color; the page is not marked as having content.
     */
    public void fillPage(Color c) {
        StringBuffer contentBuffer = new StringBuffer("q\n");
        contentBuffer.append((c.getRed() & 0xff) / 255.0f).append(" ");
        contentBuffer.append((c.getGreen() & 0xff) / 255.0f).append(" ");
        contentBuffer.append((c.getBlue() & 0xff) / 255.0f).append(" RG\n");
        contentBuffer.append((c.getRed() & 0xff) / 255.0f).append(" ");
        contentBuffer.append((c.getGreen() & 0xff) / 255.0f).append(" ");
        contentBuffer.append((c.getBlue() & 0xff) / 255.0f).append(" rg\n");
        contentBuffer.append(0).append(" ");
        contentBuffer.append(0).append(" ");
        contentBuffer.append(
            (currentPage.pageWidth)).append(" ");
        contentBuffer.append(
            (currentPage.pageHeight)).append(" ").append(
            "re\n").append("f\n").append("Q\n");
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Fills a rectangle at document y; visibility is checked unless the matrix was adjusted for a
     * viewport.
     */
    public final void fillRect(float x, float _y, float w, float h) {
        float y = toPageFloatY(_y);

        if (!ctmAdjusted) {
            if (y - 1 > maxY)
                return;

            Rectangle rect = new Rectangle((int) x, (int) y, (int) w, (int) h);
            Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
                * (columnCount + 1), contentHeight - topLimit);
            if (!rect.intersects(virtual))
                return;
        }

        if (suppressDrawing) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(x).append(" ");
        contentBuffer.append(y).append(" ");
        contentBuffer.append(w).append(" ");
        contentBuffer.append(h).append(" ").append("re\n").append("f\n");

        flushPendingState();
        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Appends a shape's outline with y converted to page pixels, then ends it as a clip, a fill or
     * a stroke; the even-odd variants are used for general paths with that winding rule. Quadratic
     * segments are raised to cubics: with start (0, 0), control (30, 60) and end (90, 0), the
     * control points become (20, 40) and (50, 40).
     */
    public final void appendPath(Shape shape, boolean drawShape, boolean clip) {
        Rectangle bounds = shape.getBounds();
        float y = (float) bounds.getY();
        bounds.setFrame(bounds.getX(), y, bounds.getWidth() + 1,
            bounds.getHeight() + 1);

        if (suppressDrawing) {
            return;
        }

        StringBuffer pathSeg = new StringBuffer();
        float fx = 0;
        float fy = 0;
        PathIterator pi = shape.getPathIterator(null);
        while (!pi.isDone()) {
            // fx and fy track the current point, which raising a quadratic segment needs.
            double[] coords = new double[6];

            switch (pi.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO: {
                    float tx = (float) coords[0];
                    float ty = toPageFloatY((float) coords[1]);
                    pathSeg.append(formatNumber(tx)).append(" ").append(
                        formatNumber(ty)).append(" m\n");
                    fx = tx;
                    fy = ty;
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    float tx = (float) coords[0];
                    float ty = toPageFloatY((float) coords[1]);
                    pathSeg.append(formatNumber(tx)).append(" ").append(
                        formatNumber(ty)).append(" l\n");
                    fx = tx;
                    fy = ty;
                    break;
                }
                case PathIterator.SEG_QUADTO: {
                    // quadratic segment converted to a cubic one
                    float tx = (float) coords[0];
                    float ty = toPageFloatY((float) coords[1]);
                    float cx = (float) coords[2];
                    float cy = toPageFloatY((float) coords[3]);
                    float tx1 = cx + 0.6666667F * (tx - cx);
                    float ty1 = fx + 0.6666667F * (tx - fx);
                    float tx2 = cy + 0.6666667F * (ty - cy);
                    pathSeg.append(formatNumber(ty1)).append(" ").append(
                        formatNumber(fy + 0.6666667F * (ty - fy))).append(" ");
                    pathSeg.append(formatNumber(tx1)).append(" ").append(
                        formatNumber(tx2)).append(" ");
                    pathSeg.append(formatNumber(cx)).append(" ").append(
                        formatNumber(cy)).append(" ");
                    pathSeg.append("c\n");
                    fx = cx;
                    fy = cy;
                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    float tx = (float) coords[0];
                    float ty = toPageFloatY((float) coords[1]);
                    float cx = (float) coords[2];
                    float cy = toPageFloatY((float) coords[3]);
                    float tx2 = (float) coords[4];
                    float ty2 = toPageFloatY((float) coords[5]);
                    pathSeg.append(formatNumber(tx)).append(" ").append(
                        formatNumber(ty)).append(" ");
                    pathSeg.append(formatNumber(cx)).append(" ").append(
                        formatNumber(cy)).append(" ");
                    pathSeg.append(formatNumber(tx2)).append(" ").append(
                        formatNumber(ty2)).append(" ");
                    pathSeg.append("c\n");
                    fx = tx2;
                    fy = ty2;
                    break;
                }
                case PathIterator.SEG_CLOSE: {
                    pathSeg.append("h\n");
                    break;
                }
                default:
                    break;
            }

            pi.next();
        }
        // A clip ends the path without painting it.
        if (clip) {
            pathSeg.append("W");
            if (shape instanceof GeneralPath
                && ((GeneralPath) shape).getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                pathSeg.append("*");
            }
            pathSeg.append(" n\n");
        } else if (drawShape) {
            pathSeg.append("f");
            if (shape instanceof GeneralPath
                && ((GeneralPath) shape).getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                pathSeg.append("*");
            }
            pathSeg.append("\n");
        } else {
            pathSeg.append("S\n");
        }

        flushPendingState();
        contentBuffer.append(pathSeg.toString());
        currentPage.setHasContent(true);

    }

    /**
     * Draws a line between two document points, skipped when its box misses the visible band
     * unless the matrix was adjusted. With lineEnd false both ends are shifted by half the line
     * width.
     */
    public final void drawLine(float x1, float y1, float x2, float y2,
        boolean lineEnd) {
        final float realY1 = toPageFloatY(y1);
        final float realY2 = toPageFloatY(y2);

        if (!ctmAdjusted) {
            int w = (int) (x2 > x1 ? x2 - x1 + 1 : x1 - x2 + 1);
            int h = (int) (realY2 > realY1 ? realY2 - realY1 + 1
                : realY1 - realY2 + 1);
            Rectangle rect = new Rectangle((int) x1, (int) realY1, w + 1,
                h + 1);
            Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
                * (columnCount + 1), contentHeight - topLimit);
            if (!rect.intersects(virtual)) {
                return;
            }
        }

        if (suppressDrawing) {
            return;
        }

        moveTo(x1, realY1, lineEnd);
        lineTo(x2, realY2, lineEnd);
    }

    /**
     * With lineEnd false the point is shifted by half the line width and rounded away from zero to
     * four decimals; e.g. width 0.3 turns x 10 into 10.1500, since the float sum lies slightly
     * below 10.15.
     */
    protected final void moveTo(float x, float y, boolean lineEnd) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer contentBuffer = new StringBuffer();
        if (lineEnd) {
            contentBuffer.append(x).append(" ");
            contentBuffer.append(y).append(" m\n");
        } else {
            BigDecimal r = new BigDecimal(lineWidth / 2 + x);
            BigDecimal t = new BigDecimal(lineWidth / 2 + y);
            BigDecimal realX = r.setScale(4, BigDecimal.ROUND_UP);
            BigDecimal realY = t.setScale(4, BigDecimal.ROUND_UP);

            contentBuffer.append(realX.toString()).append(" ");
            contentBuffer.append(realY.toString()).append(" m\n");
        }

        flushPendingState();
        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Counterpart of moveTo that also strokes the path ending at the point.
     */
    protected final void lineTo(float x, float y, boolean lineEnd) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer contentBuffer = new StringBuffer();
        if (lineEnd) {
            contentBuffer.append(x).append(" ");
            contentBuffer.append(y).append(" l\nS\n");
        } else {
            BigDecimal r = new BigDecimal(lineWidth / 2 + x);
            BigDecimal t = new BigDecimal(lineWidth / 2 + y);
            BigDecimal realX = r.setScale(4, BigDecimal.ROUND_UP);
            BigDecimal realY = t.setScale(4, BigDecimal.ROUND_UP);

            contentBuffer.append(realX.toString()).append(" ");
            contentBuffer.append(realY.toString()).append(" l\nS\n");
        }

        flushPendingState();
        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
    }

    /**
     * Returns the name of the graphics state for this alpha on the current page, creating it on
     * first use; 255 gets the fixed reset name, and one state exists per page and alpha.
     */
    private String getGraphicsStateName(int alpha) {
        if (graphicsStates == null) {
            graphicsStates = new ArrayList();
        }
        Iterator ai = graphicsStates.iterator();
        while (ai.hasNext()) {
            GraphicsState g = (GraphicsState) ai.next();
            if (g.getPageNumber() == pageCount && g.getAlphaValue() == alpha) {
                return g.getName();
            }
        }
        GraphicsState state;
        if (alpha == 255) {
            state = new GraphicsState("/GStateReset", pageCount, 255);
        } else {
            state = new GraphicsState(null, pageCount, alpha);
        }
        graphicsStates.add(state);
        return state.getName();
    }

    /**
     * Sets stroke and fill color together, each channel divided by 255, e.g. 128 gives 0.5019608.
     * Translucent colors select a graphics state with their alpha, and an opaque color selects the
     * reset state once any alpha was used. With inPage the operators go to the page's own buffer
     * and fillColor is not changed.
     */
    public final void setFillColor(Color aColor, boolean inPage) {

        if (suppressDrawing) {
            return;
        }

        if (aColor == null) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();

        if (aColor.getAlpha() < 255) {
            alphaUsed = true;
            currentAlpha = aColor.getAlpha();
            contentBuffer.append(getGraphicsStateName(currentAlpha)).append(
                " gs\n");
        } else if (alphaUsed || currentAlpha != 255) {
            currentAlpha = 255;
            contentBuffer.append(getGraphicsStateName(currentAlpha)).append(
                " gs\n");
        }

        contentBuffer.append((aColor.getRed() & 0xff) / 255.0f).append(" ");
        contentBuffer.append((aColor.getGreen() & 0xff) / 255.0f)
            .append(" ");
        contentBuffer.append((aColor.getBlue() & 0xff) / 255.0f)
            .append(" ")
            .append("RG\n");

        contentBuffer.append((aColor.getRed() & 0xff) / 255.0f).append(" ");
        contentBuffer.append((aColor.getGreen() & 0xff) / 255.0f)
            .append(" ");
        contentBuffer.append((aColor.getBlue() & 0xff) / 255.0f)
            .append(" ")
            .append("rg\n");

        if (inPage) {
            currentPage.contentBuffer.append(contentBuffer.toString());
        } else {
            fillColor = aColor;
            this.contentBuffer.append(contentBuffer.toString());
        }
    }

    /**
     * Negative widths re-emit the current width; the width is stored only for non-negative values.
     */
    public final void setLineWidth(float wdth) {

        if (suppressDrawing) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();

        if (wdth >= 0.0F) {
            this.lineWidth = wdth;
        }

        contentBuffer.append(formatNumber(this.lineWidth)).append(" ");
        contentBuffer.append("w\n");

        this.contentBuffer.append(contentBuffer.toString());
    }

    public final void setDefaultCap() {

        if (suppressDrawing) {
            return;
        }

        // Cap style 2 is the projecting square cap.
        setLineCap(2);
    }

    public final void setLineCap(int aValue) {

        if (suppressDrawing) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(aValue).append(" J\n");
        this.contentBuffer.append(contentBuffer.toString());
    }

    public final void setLineJoin(int aValue) {
        if (suppressDrawing) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append(aValue).append(" j\n");
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Dash lengths and phase are truncated to integers, e.g. {3.7, 2} with phase 1.5 gives "[3 2]
     * 1 d"; a null pattern gives a solid line.
     */
    public final void setDashPattern(float[] pattern, float phase) {
        if (suppressDrawing) {
            return;
        }

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("[");
        if (pattern != null) {
            for (int i = 0; i < pattern.length; i++) {
                contentBuffer.append((int) pattern[i]);
                if (i < pattern.length - 1) {
                    contentBuffer.append(" ");
                }
            }
        }
        contentBuffer.append("] ");
        contentBuffer.append((int) phase).append(" d\n");
        this.contentBuffer.append(contentBuffer.toString());
    }

    /**
     * Places an image over bounds given in page points measured from the top, in the trailing
     * content, so it is painted after the page's main content and outside its clip. An unknown
     * image is loaded with the resource cache switched off for the call; a load failure is
     * reported on standard error and nothing is drawn. A 595 by 842 box at (0, 0) gives "595 0 0
     * 842 0 0 cm".
     */
    public void drawWatermark(URL page, String url, Rectangle bounds, int index,
        boolean tile) {
        if (suppressDrawing)
            return;

        Rectangle pb = new Rectangle(0, 0, currentPage.pageWidth,
            currentPage.pageHeight);
        if (!bounds.intersects(pb)) {
            return;
        }

        Image image = null;
        if (findImage(url, url, null) == null) {
            DynamicImage dynamicImage;
            // Strings of ten or more characters starting with the data-image prefix are loaded
            // directly; others are resolved against page, falling back to the raw string when the
            // URL is malformed.
            if (url.length() > 9
                && url.substring(0, 10).equalsIgnoreCase("data:image")) {
                boolean cacheEnabled = resourceCache.cacheEnabled;
                resourceCache.cacheEnabled = false;
                dynamicImage = resourceCache.getImage(url, url,
                    false, 0, 0);
                resourceCache.cacheEnabled = cacheEnabled;
            } else {
                try {
                    URL fileName = new URL(page, url);
                    boolean cacheEnabled = resourceCache.cacheEnabled;
                    resourceCache.cacheEnabled = false;
                    dynamicImage = resourceCache.getImage(fileName
                            .toString(), url, false,
                        0, 0);
                    resourceCache.cacheEnabled = cacheEnabled;
                } catch (MalformedURLException me) {
                    dynamicImage = resourceCache.getImage(url, url, false,
                        0, 0);
                }
            }
            if (dynamicImage == null) {
                System.err.println(new StringBuffer().append(
                    "can not read watermark image: ").append(url).toString());
                return;
            }
            image = dynamicImage.getImage();
        }

        String grafname = addImageResource(image, url, url, null, null, index);

        StringBuffer buf = new StringBuffer()
            .append("q\n").append(bounds.width).append(" 0 0 ")
            .append(bounds.height).append(
            " ").append(bounds.x).append(" ").append(
            pageHeight - bounds.y - bounds.height).append(" cm\n")
            .append("\t").append(grafname).append(" Do\n").append("Q\n");
        trailingContent.append(buf.toString());
    }

    /**
     * Registers the image as a resource and records its url in one of four background name fields:
     * evenLevel selects the pair, flag the first or second of it.
     */
    public void setBackgroundImage(Image image, int pageWidth,
        int pageHeight, boolean evenLevel, boolean flag, String url) {
        if (suppressDrawing) {
            return;
        }

        addImageResource(image, url, url, null, null, -1);

        if (evenLevel) {
            if (flag) {
                backgroundName = url;
            } else {
                backgroundNameSecond = url;
            }
        } else if (flag) {
            pageBackgroundName = url;
        } else {
            pageBackgroundNameSecond = url;
        }
    }

    /**
     * An ICC profile on the image creates an IccColorSpace keyed by the image hash before the
     * image is drawn.
     */
    public final boolean drawImageBox(DynamicImage dImage, int ph,
        int y, int reqWidth, int height) {
        ICC_Profile iccProfile = dImage.getIccProfile();
        if (iccProfile != null) {
            new IccColorSpace(iccProfile, dImage.getHash());
        }
        return drawImage(dImage.getImage(), ph, y, reqWidth, height, null, null,
            dImage.getHash());
    }

    /**
     * Draws an image at page-relative position (ph, y) and returns whether it was placed. Without
     * overflow, an image that fits on a page but crosses the bottom is refused and its top
     * recorded as a break. The matrix flips the unit image upright under the y-down page matrix:
     * ph 10, realY 100 and a 200 by 150 image give "200 0 0 -150 10 250 cm".
     */
    public final boolean drawImage(Image image, int ph, int y, int reqWidth,
        int height, Color bgcolor, ImageObserver observer, String md5) {

        int realY = toPixelY(y);

        if (!overflowAllowed && height <= contentHeight) {
            if (realY < 0) {
                return false;
            }
            if (realY + height >= contentHeight) {
                updateMaxYPrivate(realY);
                updateMinY(realY);
                return false;
            }
        }

        if (suppressDrawing) {
            return true;
        }

        flushPendingState();
        // A negative height takes the natural height, scaled down when the image is wider than
        // reqWidth, e.g. 400 by 300 at width 200 gives 150.
        if (height < 0) {
            height = image.getHeight(observer);
            if (reqWidth > 0) {
                int w = image.getWidth(observer);
                if (w > reqWidth) {
                    height = height * reqWidth / w;
                }
            }
        }

        if (reqWidth < 0) {
            reqWidth = image.getWidth(observer);
        }

        if (reqWidth < 1 || height < 1) {
            return false;
        }
        Rectangle imageBounds = new Rectangle(ph, realY, reqWidth, height);
        // Visibility is tested against a band starting at yCursor and contentHeight tall.
        Rectangle virtual = new Rectangle(0, yCursor, pixelWidth
            * (columnCount + 1), contentHeight);

        if (!imageBounds.intersects(virtual))
            return false;

        PD4ML.debug(new StringBuffer().append("dims ").append(reqWidth)
            .append(" ").append(height).toString());
        PD4ML.debug(new StringBuffer().append("hash ").append(md5).toString());
        String imageKey = addImageResource(image, md5, md5, bgcolor,
            observer, -1);

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n");
        contentBuffer.append(reqWidth).append(" 0 0 ");
        contentBuffer.append(-height).append(" ");
        contentBuffer.append(ph).append(" ");
        contentBuffer.append(realY + height).append(" cm\n");
        contentBuffer.append("\t").append(imageKey).append(" Do\n");
        contentBuffer.append("Q\n");

        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
        return true;
    }

    /**
     * Draws an image with the matrix coordinates as given, without conversion, visibility checks
     * or marking the page, using a positive height.
     */
    public final boolean drawImageNoClip(Image image, int ph, int y,
        int reqWidth, int height, Color bgcolor, ImageObserver observer,
        String md5) {

        if (reqWidth < 1 || height < 1) {
            return false;
        }
        PD4ML.debug(new StringBuffer().append("dims ").append(reqWidth)
            .append(" ").append(height).toString());
        PD4ML.debug(new StringBuffer().append("hash ").append(md5).toString());
        String imageKey = addImageResource(image, md5, md5, bgcolor,
            observer, -1);

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n");
        contentBuffer.append(reqWidth).append(" 0 0 ");
        contentBuffer.append(height).append(" ");
        contentBuffer.append(ph).append(" ");
        contentBuffer.append(y).append(" cm\n");
        contentBuffer.append("\t").append(imageKey).append(" Do\n");
        contentBuffer.append("Q\n");

        this.contentBuffer.append(contentBuffer.toString());
        return true;
    }

    /**
     * Raw-data counterpart of drawImage: natural size comes from imageWidth and imageHeight, the
     * visible band starts at 0, and the resource is looked up by hash and color space name.
     */
    public final boolean drawRawImage(byte[] data, byte[] alphaData, int ph,
        int y, int reqWidth, int height, int imageWidth, int imageHeight,
        String colorSpaceName, String md5, boolean indexedAlpha) {
        int realY = toPixelY(y);

        if (!overflowAllowed && height <= contentHeight) {
            if (realY < 0) {
                return false;
            }
            if (realY + height >= contentHeight) {
                updateMaxYPrivate(realY);
                updateMinY(realY);
                return false;
            }
        }

        if (suppressDrawing) {
            return true;
        }

        flushPendingState();
        if (height < 0) {
            height = imageHeight;
        }

        if (reqWidth < 0) {
            reqWidth = imageWidth;
        }

        if (reqWidth < 1 || height < 1) {
            return false;
        }
        Rectangle imageBounds = new Rectangle(ph, realY, reqWidth, height);
        Rectangle virtual = new Rectangle(0, 0,
            pixelWidth * (columnCount + 1), contentHeight);

        if (!imageBounds.intersects(virtual)) {
            return false;
        }

        PD4ML.debug(new StringBuffer().append("dims ").append(reqWidth)
            .append(" ").append(height).toString());
        PD4ML.debug(new StringBuffer().append("hash ").append(md5).toString());

        String imageKey = addRawImageResource(data, alphaData, md5,
            colorSpaceName, imageWidth, imageHeight, indexedAlpha);

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n");
        contentBuffer.append(reqWidth).append(" 0 0 ");
        contentBuffer.append(-height).append(" ");
        contentBuffer.append(ph).append(" ");
        contentBuffer.append(realY + height).append(" cm\n");
        contentBuffer.append("\t").append(imageKey).append(" Do\n");
        contentBuffer.append("Q\n");

        this.contentBuffer.append(contentBuffer.toString());
        currentPage.setHasContent(true);
        return true;
    }

    /**
     * Raw-data counterpart of drawImageNoClip.
     */
    public final boolean drawRawImageNoClip(byte[] data, byte[] alphaData,
        int ph, int y, int reqWidth, int height, int imageWidth, int imageHeight,
        String colorSpaceName, String md5, boolean indexedAlpha) {
        if (reqWidth < 1 || height < 1) {
            return false;
        }
        PD4ML.debug(new StringBuffer().append("hash ").append(md5).toString());

        String imageKey = addRawImageResource(data, alphaData, md5,
            colorSpaceName, imageWidth, imageHeight, indexedAlpha);

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n");
        contentBuffer.append(reqWidth).append(" 0 0 ");
        contentBuffer.append(height).append(" ");
        contentBuffer.append(ph).append(" ");
        contentBuffer.append(y).append(" cm\n");
        contentBuffer.append("\t").append(imageKey).append(" Do\n");
        contentBuffer.append("Q\n");

        this.contentBuffer.append(contentBuffer.toString());
        return true;
    }

    /**
     * Fills a ww by wh area at the page-relative position with a tiling pattern of the image, the
     * tile placed at the position plus the offsets and sized width by height. The PCSp pattern
     * color space is declared in the page resources by writeFontsAndPages.
     */
    public final boolean drawPatternImage(Image image, int ph, int y,
        int offsetX, int offsetY, int ww, int wh, int width, int height,
        String md5) {
        if (width < 1 || height < 1) {
            return false;
        }

        int realY = toPixelY(y);
        String imageKey = addImageResource(image, md5, md5, null, null, -1);

        String patternResourceName = addPatternResource(imageKey, ph
            + offsetX, realY + offsetY, width, height, md5);

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n");
        contentBuffer.append("/PCSp cs ").append(patternResourceName).append(
            " scn\n");
        contentBuffer.append("q\n");
        contentBuffer.append("\n");
        contentBuffer.append(ph).append(" ").
            append(realY).append(" ").append(ww).append(" ").append(
            wh);
        contentBuffer.append(" re f\n");
        contentBuffer.append("Q\n");
        contentBuffer.append("Q\n");

        this.contentBuffer.append(contentBuffer.toString());
        return true;
    }

    /**
     * Raw-data counterpart of drawPatternImage; the tile takes the image's own size, and the color
     * space name goes where drawPatternImage passes the hash.
     */
    public final boolean drawRawPatternImage(byte[] data, byte[] alphaData,
        int ph, int y, int offsetX, int offsetY, int ww, int wh, int imageW,
        int imageH, String colorSpaceName, String md5, boolean indexedAlpha) {

        if (ww < 1 || wh < 1) {
            return false;
        }

        int realY = toPixelY(y);

        String imageKey = addRawImageResource(data, alphaData, md5,
            colorSpaceName, imageW, imageH, indexedAlpha);

        String patternResourceName = addPatternResource(imageKey, ph
            + offsetX, realY + offsetY, imageW, imageH, colorSpaceName);

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append("q\n");
        contentBuffer.append("/PCSp cs ").append(patternResourceName).append(
            " scn\n");
        contentBuffer.append("q\n");
        contentBuffer.append("\n");
        contentBuffer.append(ph).append(" ").
            append(realY).append(" ").append(ww).append(" ").append(
            wh);
        contentBuffer.append(" re f\n");
        contentBuffer.append("Q\n");
        contentBuffer.append("Q\n");

        this.contentBuffer.append(contentBuffer.toString());
        return true;
    }

    public final void registerImage(String key, PdfImage image) {
        if (key == null) {
            key = image.resourceName;
        }
        images.put(key, image);
    }

    /**
     * Reuses an image already known by key and hash, or creates one named /img plus the next
     * resource counter value; either way the image is added to the current page so its resources
     * list it.
     */
    private final String addImageResource(Image image, String key,
        String hash, Color bgcolor, ImageObserver observer, int index) {
        PdfImage img = findImage(key, hash, image);
        if (img == null) {
            String resName = new StringBuffer().append("/img").append(
                resourceCounter++).toString();
            img = new PdfImage(resName, image, key, hash, bgcolor,
                observer, index);
            registerImage(key, img);
        }
        currentPage.addImage(img);
        return img.resourceName;
    }

    /**
     * Each call creates a new pattern named /pat plus the next counter value; patterns are not
     * shared.
     */
    private String addPatternResource(String imageResourceName, int rx, int ry,
        int pw, int ph, String baza) {
        String resName = new StringBuffer().append("/pat").append(
            resourceCounter++).toString();
        TilingPattern p = new TilingPattern(resName, imageResourceName, rx, ry,
            pw, ph, baza);
        currentPage.addPattern(p);
        return p.patternName;
    }

    /**
     * Raw images are looked up by hash and color space name and registered under the hash.
     */
    private final String addRawImageResource(byte[] data, byte[] alphaData,
        String hash, String colorSpaceName, int iw, int ih, boolean indexed) {
        PdfImage img = findImage(hash, colorSpaceName, null);
        if (img == null) {
            String resName = new StringBuffer().append("/img").append(
                resourceCounter++).toString();
            img = new PdfImage(resName, data, alphaData, hash, colorSpaceName,
                iw, ih, indexed);
            registerImage(hash, img);
        }
        currentPage.addImage(img);
        return img.resourceName;
    }

    private final void graphicsDepthChange(int change) {
        graphicsDepth += change;
    }

    private final int getGraphicsDepth() {
        return graphicsDepth;
    }

    /**
     * Called on entering (true) and leaving a scroll viewport. On entry the viewport must lie no
     * more than one pixel below maxY and inside the visible band, else false; then scrollActive
     * lets setCTM adjust its next matrix. Leaving clears both flags so coordinates are converted
     * again.
     */
    public boolean checkViewport(boolean viewport, int ph, int ph1) {
        if (viewport) {
            float realX0 = toPixelY(ph);
            if (realX0 - 1 > maxY) {
                return false;
            }
            Rectangle rect = new Rectangle(0, (int) realX0, 10, ph1);
            Rectangle virtual = new Rectangle(0, topLimit, pixelWidth
                * (columnCount + 1), contentHeight - topLimit);
            if (!rect.intersects(virtual)) {
                return false;
            }
            scrollActive = true;
        } else {
            scrollActive = false;
            ctmAdjusted = false;
        }
        return true;
    }

    /**
     * Converts a document y to page-relative pixels by truncating toPageFloatY.
     */
    public final int toPixelY(final int ph) {
        return (int) toPageFloatY(ph);
    }

    /**
     * Computes y + yCursor - scrollOffset, e.g. 1000 on a page starting at 906 gives 94; after
     * setCTM has adjusted the matrix, values pass through unchanged.
     */
    public final float toPageFloatY(final float pv) {
        if (!ctmAdjusted) {
            return pv + yCursor - scrollOffset;
        } else {
            return pv;
        }
    }

    public final void setViewportHeight(int viewportHeight) {
        this.viewportHeight = viewportHeight;
    }

    public final int getViewportHeight() {
        return viewportHeight;
    }

    /**
     * True while content remains past the current page, i.e. scrollOffset + getMinY is below
     * viewportHeight, e.g. 906 + 900 = 1806 < 2000.
     */
    public final boolean isScrollNeeded() {
        PD4ML.debug(new StringBuffer().append("# needed scroll: ").append(
            getMinY()).toString());
        PD4ML.debug(new StringBuffer().append("# current offset: ").append(
            scrollOffset).toString());
        if (scrollOffset + getMinY() >= viewportHeight) {
            return false;
        }
        return true;
    }

    public final void setOverflowAllowed(boolean flag) {
        this.overflowAllowed = flag;
    }

    public final boolean isOverflowAllowed() {
        return overflowAllowed;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Only the first call sets the title.
     */
    public final void setTitle(String title) {
        if (titleSet)
            return;
        this.title = title;
        titleSet = true;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * TrueType handling is on in print mode or with a non-blank font path.
     */
    public boolean isTrueTypeEnabled() {
        return printMode || fontPath != null && fontPath.trim().length() > 0;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setDiagnostics(StringBuffer diagnostics) {
        diagnosticsBuffer = diagnostics;
    }

    public void setCustomProperties(HashMap customProperties) {
        this.customProperties = customProperties;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setKeywords(String string) {
        keywords = string;
    }

    public void setPrivateObject() {
        privateMode = true;
    }

    public void setOpenActionScript(String openActionScript) {
        this.openActionScript = openActionScript;
    }

    /**
     * Grows contentHeight by h pixels without touching the other limits.
     */
    public void increaseOffset(int h) {
        contentHeight += h;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Imports pages startPage to stopPage (1-based, inclusive, -1 meaning the last page) from a
     * parsed PDF. Each page object gets an output number, along with everything it references, and
     * is inserted at its parsed index, shifted by pageCount when asIs is set and capped at the
     * list size. With asIs, pageCount 3 and three pages present, parsed index 1 goes to min(4, 3)
     * = 3, after them.
     */
    public void setParsedDocument(PdfObjectParser documentParser,
        int startPage, int stopPage, boolean asIs) {
        if (documentParser == null) {
            return;
        }
        parsedDocument = documentParser;
        parsedOrdered = asIs;
        int max = documentParser.getPageCount();
        startPage = Math.max(startPage, 1);
        if (max < startPage) {
            return;
        }
        if (stopPage == -1) {
            stopPage = max;
        }
        if (stopPage > max) {
            stopPage = max;
        }
        if (stopPage < startPage) {
            return;
        }

        int i = 0;
        Iterator it = documentParser.getPages().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            PdfObjectParser.ParsedObject root = (PdfObjectParser.ParsedObject) o;
            if (i + 1 >= startPage && i + 1 <= stopPage) {
                copyParsedPage(root, true, "page");
                // The zero-based index i decides where the page lands among the writer's own
                // pages.
                pages.add(Math.min(asIs ? i + pageCount : i, pages.size()), root);
            }
            i++;
        }

        // Outlines are kept for writeOutlines, which wraps them as items.
        parsedOutlines = documentParser.getOutlines();
    }

    /**
     * Gives a parsed dictionary an output object number when fresh and resolves everything it
     * references. A dictionary that already has a number is left alone, which ends recursion
     * through shared objects; non-fresh dictionaries are inline and only have their entries
     * resolved.
     */
    public void copyParsedPage(PdfObjectParser.ParsedObject root, boolean fresh,
        String debugComment) {
        if (root == null) {
            return;
        }
        if (root.objectNumber > 0) {
            return;
        }
        if (fresh) {
            root.objectNumber = newNamedObjectRef("parsed").objectNumber;
        }
        Iterator i = root.entries.keySet().iterator();
        while (i.hasNext()) {
            Object child = root.entries.get(i.next());

            resolveParsedObject(child);
        }
    }

    /**
     * Array counterpart of copyParsedPage; root must not be null.
     */
    public void copyParsedArray(PdfObjectParser.PdfParsedArray root, boolean fresh,
        String debugComment) {
        if (root.objectNumber > 0) {
            return;
        }
        if (fresh) {
            root.objectNumber = newNamedObjectRef("parsed").objectNumber;
        }
        Iterator i = root.items.iterator();
        while (i.hasNext()) {
            Object elem = i.next();

            resolveParsedObject(elem);
        }
    }

    public int getParsedObjectRef() {
        return newNamedObjectRef("parsed").objectNumber;
    }

    /**
     * Walks an imported outline item. /First, /Last, /Prev and /Next targets without a number
     * become new OutlineItem objects, children for First and Last and siblings sharing the parent
     * for Prev and Next, and are resolved recursively and written at once. Targets already
     * numbered only pass their number on, which stops the walk going back and forth along a chain.
     * /Parent is set to the given number, other references are resolved like resolveParsedObject,
     * and written items are skipped.
     */
    private void resolveOutlineEntry(OutlineItem item, int parent) {
        if (item.imported == null) {
            return;
        }
        if (item.imported.written) {
            return;
        }
        Iterator mi = item.imported.entries.keySet().iterator();
        while (mi.hasNext()) {
            Object key = mi.next();
            Object child = item.imported.entries.get(key);
            if (child instanceof PdfObjectParser.PdfParsedName
                && ("/First".equals(key) || "/Last".equals(key)
                || "/Prev".equals(key) || "/Next".equals(key))) {

                PdfObjectParser.PdfParsedName pn = (PdfObjectParser.PdfParsedName) child;
                PdfObjectParser.PdfPArsedObjectAlias reference = parsedDocument.getObject(pn.id);
                if (reference instanceof PdfObjectParser.ParsedObject) {
                    PdfObjectParser.ParsedObject p = (PdfObjectParser.ParsedObject) reference;
                    if (p.objectNumber > 0) {
                        pn.objectNumber = p.objectNumber;
                        continue;
                    }

                    OutlineItem item2 = new OutlineItem(p);
                    pn.objectNumber = item2.objectRef.objectNumber;
                    p.objectNumber = pn.objectNumber;

                    if ("/First".equals(key) || "/Last".equals(key)) {
                        item2.parent = item;
                        if (item.children == null) {
                            item.children = new ArrayList();
                        }
                        item.children.add(item2);
                    } else {
                        item2.parent = item.parent;
                    }
                    resolveOutlineEntry(item2, item.objectRef.objectNumber);

                    item2.writeOutline(item2.parent.objectRef.objectNumber, null);

                }
            } else if (child instanceof PdfObjectParser.PdfParsedName
                && "/Parent".equals(key)) {
                PdfObjectParser.PdfParsedName pn = (PdfObjectParser.PdfParsedName) child;
                pn.objectNumber = parent;
            } else if (child instanceof PdfObjectParser.PdfParsedName) {

                PdfObjectParser.PdfParsedName pn = (PdfObjectParser.PdfParsedName) child;
                PdfObjectParser.PdfPArsedObjectAlias reference = parsedDocument.getObject(pn.id);
                if (reference instanceof PdfObjectParser.ParsedObject) {
                    copyParsedPage((PdfObjectParser.ParsedObject) reference, true, new StringBuffer()
                        .append("dict ").append(pn.id).toString());
                    pn.objectNumber = ((PdfObjectParser.ParsedObject) reference).objectNumber;
                }
                if (reference instanceof PdfObjectParser.PdfParsedStream) {
                    copyParsedPage(((PdfObjectParser.PdfParsedStream) reference).dictionary, true, new StringBuffer()
                        .append("stream ").append(pn.id).toString());
                    pn.objectNumber = ((PdfObjectParser.PdfParsedStream) reference).dictionary.objectNumber;
                }
                if (reference instanceof PdfObjectParser.PdfParsedNumber) {
                    pn.objectNumber = getParsedObjectRef();
                    ((PdfObjectParser.PdfParsedNumber) reference).objectNumber = pn.objectNumber;
                }
                if (reference instanceof PdfObjectParser.PdfParsedArray) {
                    copyParsedArray((PdfObjectParser.PdfParsedArray) reference, true, new StringBuffer()
                        .append("stream ").append(pn.id).toString());
                    pn.objectNumber = ((PdfObjectParser.PdfParsedArray) reference).objectNumber;
                }
            } else if (child instanceof PdfObjectParser.ParsedObject) {
                copyParsedPage((PdfObjectParser.ParsedObject) child, false, null);
            } else if (child instanceof PdfObjectParser.PdfParsedArray) {
                Iterator i = ((PdfObjectParser.PdfParsedArray) child).items.iterator();
                while (i.hasNext()) {
                    Object elem = i.next();
                    resolveParsedObject(elem);
                }
            }
        }
    }

    /**
     * Gives every indirect object reachable from a parsed value an output number: a reference
     * takes its target's number after the target is copied, a referenced number gets its own
     * object, and inline dictionaries and arrays are walked.
     */
    private void resolveParsedObject(Object child) {
        if (child == null) {
            return;
        }
        if (child instanceof PdfObjectParser.PdfParsedName) {

            PdfObjectParser.PdfParsedName pn = (PdfObjectParser.PdfParsedName) child;
            PdfObjectParser.PdfPArsedObjectAlias reference = parsedDocument.getObject(pn.id);
            if (reference instanceof PdfObjectParser.ParsedObject) {
                copyParsedPage((PdfObjectParser.ParsedObject) reference, true, new StringBuffer().append(
                    "dict ").append(pn.id).toString());
                pn.objectNumber = ((PdfObjectParser.ParsedObject) reference).objectNumber;
            }
            if (reference instanceof PdfObjectParser.PdfParsedStream) {
                copyParsedPage(((PdfObjectParser.PdfParsedStream) reference).dictionary, true, new StringBuffer()
                    .append("stream ").append(pn.id).toString());
                pn.objectNumber = ((PdfObjectParser.PdfParsedStream) reference).dictionary.objectNumber;
            }
            if (reference instanceof PdfObjectParser.PdfParsedNumber) {
                pn.objectNumber = getParsedObjectRef();
                ((PdfObjectParser.PdfParsedNumber) reference).objectNumber = pn.objectNumber;
            }
            if (reference instanceof PdfObjectParser.PdfParsedArray) {
                copyParsedArray((PdfObjectParser.PdfParsedArray) reference, true, new StringBuffer()
                    .append("stream ").append(pn.id).toString());
                pn.objectNumber = ((PdfObjectParser.PdfParsedArray) reference).objectNumber;
            }
        }
        if (child instanceof PdfObjectParser.ParsedObject) {
            copyParsedPage((PdfObjectParser.ParsedObject) child, false, null);
        }
        if (child instanceof PdfObjectParser.PdfParsedArray) {
            Iterator i = ((PdfObjectParser.PdfParsedArray) child).items.iterator();
            while (i.hasNext()) {
                Object elem = i.next();

                resolveParsedObject(elem);
            }
        }
    }

    /**
     * Writes a parsed dictionary as an indirect object when forced, then its referenced children;
     * inline dictionaries (forced false) only have their children written. An object already
     * written and numbered is skipped.
     */
    private void writeParsedObject(PdfObjectParser.ParsedObject root, boolean forced,
        int parent) throws IOException {
        if (parsedDocument == null) {
            return;
        }
        if (root.written && root.objectNumber > 0) {
            return;
        }
        // With encryption, the object's strings are encrypted with its own number before it is
        // printed.
        if (forced) {
            findObjectRef(root.objectNumber).markOffset();
            if (compressionLevel > 0 && encryptor != null) {
                Iterator mi = root.entries.keySet().iterator();
                while (mi.hasNext()) {
                    Object child = root.entries.get(mi.next());
                    collectParsedRefs(child, root.objectNumber);
                }
            }
            StringBuffer buff = new StringBuffer();
            buff.append(root.objectNumber);
            buff.append(" 0 obj\n");
            buff.append(root.toPdfString(parent));
            buff.append('\n');
            buff.append("endobj\n");
            write(buff.toString());
            root.written = true;
        }
        writeParsedChildren(root);
    }

    private void writeParsedChildren(PdfObjectParser.ParsedObject root) throws IOException {
        if (root == null) {
            return;
        }
        Iterator mi = root.entries.keySet().iterator();
        while (mi.hasNext()) {
            Object child = root.entries.get(mi.next());
            writeParsedObjectRef(child);
        }
    }

    /**
     * Encrypts in place every string reached through inline dictionaries and arrays, using the
     * containing object's number, and flags each as encrypted.
     */
    private void collectParsedRefs(Object child, int parent) {
        if (child instanceof PdfObjectParser.ParsedObject) {
            PdfObjectParser.ParsedObject root = (PdfObjectParser.ParsedObject) child;
            Iterator mi = root.entries.keySet().iterator();
            while (mi.hasNext()) {
                Object key = mi.next();
                Object child2 = root.entries.get(key);
                collectParsedRefs(child2, parent);
            }
        }
        if (child instanceof PdfObjectParser.PdfParsedArray) {
            PdfObjectParser.PdfParsedArray ra = (PdfObjectParser.PdfParsedArray) child;
            Iterator i = ra.items.iterator();
            while (i.hasNext()) {
                Object elem = i.next();

                collectParsedRefs(elem, parent);
            }
        }
        if (child instanceof PdfObjectParser.ParsedReference) {
            PdfObjectParser.ParsedReference r = (PdfObjectParser.ParsedReference) child;
            r.encrypted = true;
            encryptor.setObjectNumber(parent);
            encryptor.encrypt(r.bytes, r.bytes);
        }

    }

    /**
     * Writes a parsed stream with its dictionary and raw data, encrypting the data in place with
     * the stream's number when encryption is on, then writes the objects its dictionary
     * references. An empty stream gets no line break before endstream.
     */
    private void writeParsedStream(PdfObjectParser.PdfParsedStream children)
        throws IOException {
        if (parsedDocument == null) {
            return;
        }
        if (children.dictionary.written && children.dictionary.objectNumber > 0) {
            return;
        }
        findObjectRef(children.dictionary.objectNumber).markOffset();
        StringBuffer buff = new StringBuffer();
        buff.append(children.dictionary.objectNumber);
        buff.append(" 0 obj\n");
        buff.append(children.dictionary.toString());
        buff.append('\n');
        buff.append("stream\n");

        write(buff.toString());
        if (children.data.length > 0) {
            flush();

            if (compressionLevel > 0 && encryptor != null) {
                encryptor.setObjectNumber(children.dictionary.objectNumber);

                encryptor.encrypt(children.data,
                    children.data);

                writeBytes(children.data, 0,
                    children.data.length);
            } else {
                writeBytes(children.data, 0,
                    children.data.length);
            }

            write("\nendstream\nendobj\n");
        } else {
            write("endstream\nendobj\n");
        }
        children.dictionary.written = true;
        Iterator mi = children.dictionary.entries.keySet().iterator();
        while (mi.hasNext()) {
            Object child = children.dictionary.entries.get(mi.next());
            writeParsedObjectRef(child);
        }
    }

    /**
     * Writes a referenced number as its own indirect object.
     */
    private void writeParsedNumber(PdfObjectParser.PdfParsedNumber n) throws IOException {
        if (parsedDocument == null) {
            return;
        }
        findObjectRef(n.objectNumber).markOffset();
        StringBuffer buff = new StringBuffer();
        buff.append(n.objectNumber);
        buff.append(" 0 obj\n");
        buff.append(n.value);

        buff.append("\nendobj\n");
        write(buff.toString());
        n.written = true;
    }

    /**
     * Writes a parsed array as an indirect object, allocating a cross-reference entry when none
     * exists for its number, then the objects its items reference.
     */
    private void writeParsedArray(PdfObjectParser.PdfParsedArray ra) throws IOException {
        if (parsedDocument == null) {
            return;
        }
        ObjectRef arrayRef = findObjectRef(ra.objectNumber);
        if (arrayRef == null) {
            arrayRef = newObjectRef();
        }
        arrayRef.markOffset();
        StringBuffer buff = new StringBuffer();
        buff.append(ra.objectNumber);
        buff.append(" 0 obj\n");
        buff.append(ra.toString());
        buff.append("\nendobj\n");
        write(buff.toString());
        ra.written = true;
        Iterator i = ra.items.iterator();
        while (i.hasNext()) {
            Object elem = i.next();
            writeParsedObjectRef(elem);
        }
    }

    /**
     * Dispatches on the value type: references write their target unless it is an excluded
     * dictionary, inline dictionaries write their children, and arrays recurse through their
     * items.
     */
    private void writeParsedObjectRef(Object child) throws IOException {
        if (child instanceof PdfObjectParser.PdfParsedName) {
            PdfObjectParser.PdfParsedName pn = (PdfObjectParser.PdfParsedName) child;
            PdfObjectParser.PdfPArsedObjectAlias reference = parsedDocument.getObject(pn.id);
            if (reference instanceof PdfObjectParser.ParsedObject
                && !((PdfObjectParser.ParsedObject) reference).excluded) {
                writeParsedObject((PdfObjectParser.ParsedObject) reference, true, -1);
            }
            if (reference instanceof PdfObjectParser.PdfParsedStream) {
                writeParsedStream((PdfObjectParser.PdfParsedStream) reference);
            }
            if (reference instanceof PdfObjectParser.PdfParsedNumber) {
                writeParsedNumber((PdfObjectParser.PdfParsedNumber) reference);
            }
            if (reference instanceof PdfObjectParser.PdfParsedArray) {
                writeParsedArray((PdfObjectParser.PdfParsedArray) reference);
            }
        }
        if (child instanceof PdfObjectParser.ParsedObject) {
            writeParsedObject((PdfObjectParser.ParsedObject) child, false, -1);
        }
        if (child instanceof PdfObjectParser.PdfParsedArray) {
            Iterator i = ((PdfObjectParser.PdfParsedArray) child).items.iterator();
            while (i.hasNext()) {
                Object elem = i.next();
                writeParsedObjectRef(elem);
            }
        }
    }

    /**
     * Marks a spot in the content buffer with a comment line carrying a new id; popContentBuffer
     * later replaces that line with content drawn meanwhile. Typical order: id =
     * nextPlaceholder(), pushContentBuffer(id), drawing, popContentBuffer(id).
     */
    public int nextPlaceholder() {
        placeholderCount++;
        String marker = new StringBuffer().append("\n%% $[placeholder").append(
            placeholderCount).append("]\n").toString();
        contentBuffer.append(marker);
        return placeholderCount;
    }

    /**
     * Saves the current buffer on the stack and starts an empty one.
     */
    public void pushContentBuffer(int placeHolder) {
        contentStack.push(contentBuffer);
        contentBuffer = new StringBuffer();
    }

    /**
     * Restores the outer buffer and puts the inner content where the placeholder line for the id
     * sits; a marker at the very end is removed and the content appended. When the marker is not
     * found the inner content is discarded, and with an empty stack the inner buffer stays current
     * and is searched itself.
     */
    public void popContentBuffer(int placeHolder) {
        String marker = new StringBuffer().append("\n%% $[placeholder").append(
            placeHolder).append("]\n").toString();
        StringBuffer buf = contentBuffer;
        if (contentStack.size() > 0) {
            contentBuffer = (StringBuffer) contentStack.pop();
        }
        int pos;
        // With PD4Device.isVersionOlder14() true, search and append go through String copies
        // instead of the StringBuffer overloads.
        if (PD4Device.isVersionOlder14()) {
            pos = contentBuffer.toString().indexOf(marker);
        } else {
            pos = contentBuffer.indexOf(marker);
        }
        if (pos >= 0) {
            if (pos + marker.length() == contentBuffer.length()) {
                contentBuffer.delete(pos, pos + marker.length());
                if (PD4Device.isVersionOlder14()) {
                    contentBuffer.append(buf.toString());
                } else {
                    contentBuffer.append(buf);
                }
            } else {
                contentBuffer.replace(pos, pos + marker.length(), buf.toString());
            }
        }
    }

    public void setPaint(Paint p) {
    }
}
