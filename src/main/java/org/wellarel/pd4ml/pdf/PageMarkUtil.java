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
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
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

import org.wellarel.font.StyledFont;
import org.wellarel.html.doc.view.ImageView;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfMerger;

public class PageMarkUtil extends PdfOutput
{
    /**
     * When true, flushPage writes all pending images right after each page stream instead of
     * leaving them all to the catalog step; set from a system property or from the properties
     * passed to the constructor.
     */
    private boolean cacheImagesInTmpDir;
    /**
     * Passed to the image writers as their stream encoding flag.
     */
    private boolean encodeStreams;
    /**
     * Font and size used by drawTextAt for the Tf operator; fontSize is also the line advance for
     * embedded newlines and the height margin in bookmark, outline and annotation fit checks.
     */
    private PdfFont currentFont;
    private int fontSize;
    private boolean watermarkDrawn;
    private boolean reservedFlag;
    /**
     * Page size in points, used for the MediaBox of new pages, for toPageY and for the CTM origin.
     */
    protected int pageHeight;
    protected int pageWidth;
    /**
     * Viewport size in points; setPageSize sets it equal to the page size and recalcScale derives
     * the scale from it.
     */
    protected int viewportHeight;
    protected int viewportWidth;
    /**
     * Used only by canPlace: a stored footnote-area offset that is added to the first footnote
     * reservation and to the fit test while footnoteHeight is zero.
     */
    protected int scrollOffset;
    /**
     * Header and footer heights in layout units; both are subtracted from pageAreaHeight whenever
     * availableHeight is reset.
     */
    protected int headerOffset;
    protected int footerOffset;
    /**
     * Margins drive the scale, the clip rectangle, the CTM origin and annotation positions;
     * pageInsets are only handed to new Page objects and used for the page content height.
     */
    protected Insets margins;
    protected Insets pageInsets;
    /**
     * Layout height still usable on the current page or column, measured from the page top after
     * translateY; drawing at or past it is deferred to a later page.
     */
    private int availableHeight;
    /**
     * Full content height of a page in layout units; the value availableHeight and the break
     * markers are reset to at each new page or column.
     */
    private int pageAreaHeight;
    /**
     * Layout width that maps onto the printable width; scale is printable width divided by this
     * value.
     */
    private int renderWidth;
    /**
     * When false, drawImage and drawRawImage reject an image that crosses the bottom of the page
     * and record its top as a break instead of drawing it clipped.
     */
    private boolean clipEnabled;
    /**
     * Break candidates in page coordinates: getNextBreak returns the smaller of nextBreak and
     * minBreakA, and newPage sets breakLimit to minBreakB minus minBreakA.
     */
    protected int minBreakA;
    protected int minBreakB;
    /**
     * Top of the visible band on the current page: content above it was already shown on the
     * previous page, so the band tests start at this value.
     */
    protected int breakLimit;
    /**
     * Smallest accepted break position from anchors, text and images; compared with minBreakA in
     * getNextBreak.
     */
    private int nextBreak;
    /**
     * Total layout height of the document; scrollNeeded compares scrollY plus the next break
     * against it.
     */
    private int documentHeight;
    /**
     * Layout y shown at the top of the current page; each newPage adds the chosen break to it.
     */
    private int scrollY;
    /**
     * Number of q operators opened in the page streams that still need a matching Q; flushPage and
     * shiftCTM emit that many Q operators and reset it to zero.
     */
    private int gsDepth;
    /**
     * Number of q levels opened by setCTM and concatCTM that setCTM closes before it pushes a new
     * matrix.
     */
    private int ctmDepth;
    /**
     * True between opening a page content object and flushPage writing it; guards against writing
     * a stream twice or without an object.
     */
    private boolean streamOpen;
    /**
     * Drawing operators of the current page or column; flushPage places them after pageContent
     * inside one q/Q pair.
     */
    private StringBuffer contentBuffer;
    private StringBuffer pendingBuffer;
    /**
     * Per-page setup operators (clip, CTM, diagnostics, marks) that flushPage writes before
     * contentBuffer.
     */
    private StringBuffer pageContent;
    /**
     * Vertical shift added by translateY; moveOrigin accumulates into it and setScrollOffset sets
     * it directly.
     */
    private int yOffset;
    /**
     * Current fill and stroke colour and line width, re-emitted after a Q because Q returns the
     * stream state to what it was at the matching q.
     */
    private Color fillColor;
    private float lineWidth;
    /**
     * Object reference of the encryption dictionary once writeEncryption has written it; non-null
     * also means the trailer gets an /Encrypt entry.
     */
    private PdfOutput.ObjectRef encryptionRef;
    /**
     * Text appended to the first page's setup stream by beginPageContent unless the diagnostics
     * system property is "true".
     */
    private StringBuffer diagnostics;
    /**
     * Layout positions of anchors that already forced a break on the current page; addAnchor
     * ignores a new anchor within two units of any of them.
     */
    private ArrayList pageRefs;
    /**
     * Set by an anchor that asks for a real page break, so the next newPage starts a new page even
     * if more columns remain.
     */
    private boolean hasPageBreakFlag;
    /**
     * When true, most drawing and state calls return without emitting anything.
     */
    private boolean suppressDrawing;
    /**
     * Set by enableFixedScale; stops recalcScale from changing the current page and makes
     * applyClip use the full printable width rather than the column width.
     */
    private boolean fixedScale;
    /**
     * Column layout: column count, gap and computed width in points, and the index of the column
     * being filled.
     */
    private int columns;
    private int columnGap;
    private int columnIndex;
    private int columnWidth;
    private boolean useOutlineNames;
    /**
     * Searched by writeCatalog for "printdialog" or "silentprint" to add a print script to the
     * open action.
     */
    private String printMode;
    /**
     * Title and name carried by the most recently accepted anchor; newPage clears both.
     */
    private String bookmarkTitle;
    private String bookmarkName;
    /**
     * Source of merged pages and outlines; its presence makes the name tree include the source's
     * named destinations.
     */
    private PdfMerger parser;
    /**
     * Chooses whether merged pages and outlines go after the generated ones (true) or before them
     * (false).
     */
    private boolean preserveOrder;
    /**
     * Holds the outline dictionaries returned by the parser's getOutlines, not page dictionaries.
     */
    private Vector parsedPages;
    /**
     * ctmApplied makes translateY return its input unchanged; it is set by the first setCTM call
     * after setClipEnabled(true) put ctmPending in place.
     */
    private boolean ctmApplied;
    private boolean ctmPending;
    /**
     * True while writePagesFor runs drawMarks, so ensurePageStarted does not open a new page
     * stream during that pass.
     */
    private boolean writingPages;
    /**
     * Layer nesting state: the values saved on entering the outermost layer are restored when the
     * nesting count returns to zero.
     */
    private boolean inSubLayer;
    private int nestDepth;
    private int savedYOffset;
    private int savedScrollY;
    private int savedMinBreakA;
    private int savedNextBreak;
    private int savedMinBreakB;
    private int savedAvailable;
    /**
     * Bottom of the last clip rectangle set by fillRect; -1000000 means no such limit. Text at or
     * below it is dropped and break candidates are filtered against it.
     */
    private int noBreakPos;
    /**
     * Alpha of the last colour set; lets setColor emit a reset graphics state only when leaving a
     * translucent colour.
     */
    private int currentAlphaValue;
    /**
     * Last number handed out by addPlaceholder; endBuffer finds markers by this number.
     */
    private int placeholderCount;
    /**
     * Outer content buffers saved by beginBuffer and restored by endBuffer.
     */
    private Stack bufferStack;
    private int reserved;
    
    public static final boolean alwaysTrue() {
        int i = 0;
        return true;
    }
    
    /**
     * Writes the file header to the stream before returning, so bytes reach the output during
     * construction. The default geometry is set first, then setPageSize computes the scale from
     * the given dimension, the default margins and renderWidth 595, and only afterwards are the
     * given insets stored. The last flag is stored in pdfaMode.
     */
    public PageMarkUtil(final OutputStream outStream, final boolean suppress, final Dimension dim, final Insets insets, final Properties properties, final int columns, final int columnGap, final boolean antialiasLineArts) {
        super(outStream);
        this.cacheImagesInTmpDir = false;
        this.encodeStreams = false;
        this.fontSize = 12;
        this.watermarkDrawn = false;
        this.reservedFlag = false;
        this.pageHeight = 842;
        this.pageWidth = 595;
        this.viewportHeight = this.pageHeight;
        this.viewportWidth = this.pageWidth;
        this.scrollOffset = 0;
        this.headerOffset = 0;
        this.footerOffset = 0;
        this.margins = new Insets(25, 50, 25, 25);
        this.pageInsets = new Insets(25, 50, 25, 25);
        this.availableHeight = 842;
        this.pageAreaHeight = 842;
        this.renderWidth = 595;
        this.clipEnabled = true;
        this.minBreakA = 842;
        this.minBreakB = 842;
        this.breakLimit = 0;
        this.nextBreak = 842;
        this.documentHeight = 0;
        this.scrollY = 0;
        this.gsDepth = 0;
        this.ctmDepth = 0;
        this.streamOpen = false;
        this.contentBuffer = new StringBuffer();
        this.pendingBuffer = new StringBuffer();
        this.pageContent = new StringBuffer();
        this.yOffset = 0;
        this.fillColor = Color.black;
        this.lineWidth = 1.0f;
        this.encryptionRef = null;
        this.pageRefs = new ArrayList();
        this.hasPageBreakFlag = false;
        this.useOutlineNames = true;
        this.inSubLayer = false;
        this.nestDepth = 0;
        this.savedYOffset = -1;
        this.savedScrollY = -1;
        this.savedMinBreakA = -1;
        this.savedNextBreak = -1;
        this.savedMinBreakB = -1;
        this.savedAvailable = -1;
        this.noBreakPos = -1000000;
        this.currentAlphaValue = 255;
        this.placeholderCount = 0;
        this.bufferStack = new Stack();
        this.reserved = 0;
        // Example with a 595x842 dimension and the default margins (top 25, left 50, bottom 25,
        // right 25): printable width 520, scale 520/595 about 0.874, printable height 792,
        // availableHeight (int)(792/0.874) = 906.
        this.setPageSize(dim);
        this.pageInsets = insets;
        super.properties = properties;
        // Any exception from the Page constructor is ignored, leaving currentPage as it was
        // before.
        try {
            super.currentPage = new PdfOutput.Page(this.pageWidth, this.pageHeight, this.viewportHeight, this.pageInsets, this.renderWidth, super.scale, false);
        }
        catch (Exception ex) {}
        this.writeHeader();
        this.suppressDrawing = suppress;
        this.fixedScale = false;
        this.columns = columns;
        this.columnGap = columnGap;
        super.pdfaMode = antialiasLineArts;
        // Turning compression off also disables encryption, because writeEncryption, the trailer
        // and the parsed-object writers all require compressionLevel above zero before encrypting.
        if (properties != null && "false".equalsIgnoreCase(properties.getProperty("pd4ml.compression"))) {
            super.compressionLevel = 0;
        }
        // System.getProperty can throw a SecurityException, so the lookup is wrapped and any
        // failure leaves caching off unless the properties object enables it.
        try {
            if ("true".equalsIgnoreCase(System.getProperty("pd4ml.cache.images.in.tmp.dir"))) {
                this.cacheImagesInTmpDir = true;
            }
        }
        catch (Throwable t) {}
        if (properties != null && "true".equalsIgnoreCase(properties.getProperty("pd4ml.cache.images.in.tmp.dir"))) {
            this.cacheImagesInTmpDir = true;
        }
    }
    
    /**
     * Writes the version line followed by a fixed byte sequence; ISO-8859-1 support is required of
     * every Java runtime, so the catch block is not expected to run.
     */
    private final void writeHeader() {
        try {
            final byte[] item = "%PDF-1.4\n%".getBytes("ISO8859_1");
            final byte[] array = { -57, -27, -12, -27, -16, 10 };
            this.writeBytes(item, 0, item.length);
            this.writeBytes(array, 0, array.length);
        }
        catch (UnsupportedEncodingException ex) {}
    }
    
    /**
     * Writes every image not yet written, iterating over a copy of the map values. An image with
     * data becomes one object; otherwise the mask object is written first and its PixelGrabber is
     * handed to the image object that follows, so the mask gets the lower object number. Each
     * image is released after writing.
     */
    public void writeImages() {
        for (final PdfOutput.ImageResource image : new ArrayList<PdfOutput.ImageResource>(super.images.values())) {
            if (image.isWritten()) {
                continue;
            }
            if (image.data != null) {
                final PdfOutput.ObjectRef ref = this.newObject();
                image.objectNumber = ref.number;
                this.write(new StringBuffer().append("").append(ref.number).append(" 0 obj\n").toString());
                this.flush();
                if (image.encoded != null) {
                    image.writeEncoded(ref.number);
                }
                else {
                    image.writeData(ref.number, this.encodeStreams);
                }
                this.write("endobj\n");
            }
            else {
                final PdfOutput.ObjectRef maskRef = this.newObject();
                image.maskObjectNumber = maskRef.number;
                this.write(new StringBuffer().append("").append(maskRef.number).append(" 0 obj\n").toString());
                final PixelGrabber pixelGrabber = image.writeMask(maskRef.number);
                this.write("endobj\n");
                final PdfOutput.ObjectRef imageRef = this.newObject();
                image.objectNumber = imageRef.number;
                this.write(new StringBuffer().append("").append(imageRef.number).append(" 0 obj\n").toString());
                image.writeImage(imageRef.number, pixelGrabber, this.encodeStreams);
                this.write("endobj\n");
            }
            image.release();
        }
    }
    
    /**
     * Walks backward from the last page and stops at the first entry that is not a generated Page
     * or that has content; index 0 is never removed. Example: five pages whose last two are blank
     * lose indices 4 and 3, and pageNumber drops by 2.
     */
    protected void removeBlankPages() {
        for (int i = super.pages.size() - 1; i > 0; --i) {
            Object o = super.pages.get(i);
            if (!(o instanceof PdfOutput.Page) || ((PdfOutput.Page)o).hasContent()) {
                break;
            }
            PD4ML.debug(new StringBuffer().append("removing blank page #").append(i + 1).toString());
            super.pages.remove(i);
            --super.pageNumber;
        }
    }
    
    /**
     * Writes the whole document tail, not only encryption: the encryption dictionary when needed,
     * then the catalog and everything it references, the info dictionary, the xref table and the
     * trailer. The dictionary is written once, only when encryption is set and compression is on.
     */
    protected final void writeEncryption() {
        if (super.encryption != null && super.compressionLevel > 0 && this.encryptionRef == null) {
            this.encryptionRef = this.newObject();
            final StringBuffer sb = new StringBuffer();
            sb.append(this.encryptionRef.number).append(" 0 obj\n").append("<<\n/Filter /Standard\n").append("/P ").append(super.encryption.getPermissions()).append("\n");
            // 128-bit keys use revision 3 of the standard security handler with /Length 128;
            // otherwise revision 2 is written.
            if (super.encryption.is128Bit()) {
                sb.append("/R 3\n").append("/V 2\n").append("/Length 128\n");
            }
            else {
                sb.append("/R 2\n").append("/V 1\n");
            }
            // The text is flushed before each key is written as raw bytes through writeLiteral.
            sb.append("/U (");
            this.write(sb.toString());
            this.flush();
            final byte[] userKey = super.encryption.getUserKey();
            this.writeLiteral(userKey, 0, userKey.length);
            this.write(")\n/O (");
            this.flush();
            final byte[] ownerKey = super.encryption.getOwnerKey();
            this.writeLiteral(ownerKey, 0, ownerKey.length);
            this.write(")\n>>\nendobj\n");
            this.flush();
        }
        final int catalog = this.writeCatalog();
        final int info = this.writeInfo();
        // startxref must point at the xref keyword, so the offset is taken before the table is
        // written.
        final int xrefStart = super.byteOffset;
        // The count includes object 0, the head of the free list, written next.
        this.write(new StringBuffer().append("xref\n0 ").append(super.objectCount + 1).append("\n").toString());
        this.write("0000000000 65535 f \n");
        // An entry with offset 0 is written with the first non-zero offset seen so far, or 0 if
        // none has been seen yet.
        int i = 0;
        for (final PdfOutput.ObjectRef entry : (List<PdfOutput.ObjectRef>) super.xrefEntries) {
            if (entry.offset != 0 && i == 0) {
                i = entry.offset;
            }
            String s;
            if (entry.offset == 0) {
                s = Integer.toString(i);
            }
            else {
                s = Integer.toString(entry.offset);
            }
            // Offsets are zero-padded to ten digits: "1234" gets six leading zeros, giving
            // 0000001234.
            if (s.length() < 10) {
                this.write("0000000000".substring(s.length()));
            }
            this.write(new StringBuffer().append(s).append(" 00000 n \n").toString());
        }
        final StringBuffer sb2 = new StringBuffer();
        sb2.append("trailer\n").append("<<\n").append("/Info ").append(info).append(" 0 R\n").append("/Root ").append(catalog).append(" 0 R\n").append("/Size ").append(super.objectCount + 1).append("\n").append("/ID ").append(this.documentId()).append("\n");
        // /Encrypt is added under the same conditions that wrote the dictionary.
        if (super.compressionLevel > 0 && super.encryption != null && this.encryptionRef != null) {
            sb2.append("/Encrypt ").append(this.encryptionRef.number).append(" 0 R\n");
        }
        sb2.append(">>\n").append("startxref\n").append(xrefStart).append("\n").append("%%EOF\n");
        this.write(sb2.toString());
    }
    
    /**
     * flushPage must run before writeEncryption so the last page's stream object exists before the
     * catalog, page tree and xref are written.
     */
    public final void close() {
        this.finish("");
        this.flushPage();
        this.writeEncryption();
        super.close();
    }
    
    public void setPageInsets(final Insets pageInsets) {
        this.pageInsets = pageInsets;
    }
    
    /**
     * Recomputes scale and resets the page capacity. Example with two columns, gap 20 and
     * printable width 520: each column is (520+20)/2-20 = 250 points, so scale is 250/renderWidth.
     * All break markers and availableHeight get the new height, so any progress on the current
     * page is discarded.
     */
    private void recalcScale() {
        int width = Math.max(1, this.viewportWidth - this.margins.left - this.margins.right);
        final int max = Math.max(1, this.viewportHeight - this.margins.top - this.margins.bottom);
        if (this.columns > 1) {
            width = Math.max(1, (width + this.columnGap) / this.columns - this.columnGap);
            this.columnWidth = width;
        }
        super.scale = (float)width / this.renderWidth;
        // Guards the division that follows; every height in layout units is points divided by
        // scale.
        if (super.scale != 0.0f) {
            final int n = this.availableHeight = (int)(max / super.scale) - this.footerOffset - this.headerOffset;
            this.minBreakA = n;
            this.minBreakB = n;
            this.nextBreak = n;
            this.pageAreaHeight = n;
            // The current page's content height uses pageInsets, not margins, and is left alone
            // once enableFixedScale was called.
            if (super.currentPage != null && !this.fixedScale) {
                super.currentPage.contentHeight = (int)(Math.max(1, this.pageHeight - this.pageInsets.top - this.pageInsets.bottom) / super.scale);
                super.currentPage.renderWidth = this.renderWidth;
                super.currentPage.scale = super.scale;
            }
        }
    }
    
    /**
     * The viewport follows the page size, and recalcScale then resets scale, capacity and break
     * markers.
     */
    public final void setPageSize(final Dimension dimension) {
        this.pageWidth = dimension.width;
        this.pageHeight = dimension.height;
        this.viewportWidth = dimension.width;
        this.viewportHeight = dimension.height;
        this.recalcScale();
    }
    
    public final void setMargins(final Insets margins) {
        this.margins = margins;
        this.recalcScale();
    }
    
    /**
     * A zero width is ignored so the scale division cannot fail.
     */
    public final void setScaleWidth(final int renderWidth) {
        if (renderWidth == 0) {
            return;
        }
        this.renderWidth = renderWidth;
        this.recalcScale();
    }
    
    /**
     * Same width ratio recalcScale uses for scale, computed without changing any state.
     */
    public double getWidthRatio() {
        int n = Math.max(1, this.viewportWidth - this.margins.left - this.margins.right);
        if (this.columns > 1) {
            n = Math.max(1, (n + this.columnGap) / this.columns - this.columnGap);
        }
        return (double)n / this.renderWidth;
    }
    
    /**
     * Returns the scale of the first page with index n that has appended contents, otherwise the
     * ratio the current geometry would give.
     */
    public double getPageScale(final int n) {
        double widthRatio = this.getWidthRatio();
        for (Object o : super.pages) {
            if (!(o instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page = (PdfOutput.Page)o;
            if (page.index != n || page.getAppendedContents() == null) {
                continue;
            }
            widthRatio = page.scale;
            break;
        }
        return widthRatio;
    }
    
    /**
     * Returns the footnote height of the first generated page whose index is n, or 0 when there is
     * none.
     */
    public int getPageFloat(final int n) {
        for (Object o : super.pages) {
            if (!(o instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page = (PdfOutput.Page)o;
            if (page.index == n) {
                return page.footnoteHeight;
            }
        }
        return 0;
    }
    
    public final void setEncodeStreams(final boolean encodeStreams) {
        this.encodeStreams = encodeStreams;
    }
    
    /**
     * Parses a "WxH" size such as "600x800"; a malformed or non-positive pair is ignored without
     * error. The viewport is not changed, so scale still comes from the viewport width. Example:
     * viewport 595, margins 50/25, renderWidth 800 gives scale 0.65; with "700x900" the page width
     * allows (700-75)/0.65 = 961, so renderWidth becomes 961 and pageAreaHeight becomes
     * (900-50)/0.65 = 1307.
     */
    public final void setPageSizeFromString(final int renderWidth, final String s) {
        boolean b = false;
        if (s != null) {
            final StringTokenizer stringTokenizer = new StringTokenizer(s, "x");
            if (stringTokenizer.hasMoreTokens()) {
                final String nextToken = stringTokenizer.nextToken();
                if (stringTokenizer.hasMoreTokens()) {
                    final String nextToken2 = stringTokenizer.nextToken();
                    try {
                        final int int1 = Integer.parseInt(nextToken);
                        final int int2 = Integer.parseInt(nextToken2);
                        if (int1 > 0 && int2 > 0) {
                            this.pageWidth = int1;
                            this.pageHeight = int2;
                            b = true;
                        }
                    }
                    catch (Exception ex) {}
                }
            }
        }
        if (renderWidth > 0) {
            this.renderWidth = renderWidth;
            super.scale = (float)Math.max(1, this.viewportWidth - this.margins.left - this.margins.right) / this.renderWidth;
            b = true;
        }
        // When only the string parsed, the existing scale is reused and renderWidth becomes the
        // wider of the viewport-based and page-based widths.
        if (b && super.scale != 0.0f) {
            this.pageAreaHeight = (int)(Math.max(1, this.pageHeight - this.margins.top - this.margins.bottom) / super.scale);
            if (renderWidth < 1) {
                this.renderWidth = Math.max((int)((this.viewportWidth - this.margins.left - this.margins.right) / super.scale), (int)((this.pageWidth - this.margins.left - this.margins.right) / super.scale));
            }
            else {
                this.renderWidth = Math.max(renderWidth, (int)((this.pageWidth - this.margins.left - this.margins.right) / super.scale));
            }
        }
    }
    
    /**
     * Decides whether a block of height n2 at layout y n still fits alongside the footnote area
     * reserved at the bottom of the current page. With b set, only the stored offset changes and
     * the footnote area grows by the difference. Otherwise the page is marked full and false
     * returned when the block would reach into the reserved area; positions outside the visible
     * band pass without reserving anything.
     */
    public boolean canPlace(final int n, final int n2, final boolean b, final boolean b2) {
        if (super.currentPage.full) {
            return false;
        }
        int y = this.shiftY(n);
        if (b) {
            if (super.currentPage.footnoteHeight > 0) {
                final int floatY = n2 - this.scrollOffset;
                super.currentPage.footnoteHeight += floatY;
            }
            this.scrollOffset = n2;
        }
        else {
            // b2 treats the block as if it started at the top of the page.
            if (b2) {
                y = 1;
            }
            if (y >= this.availableHeight - n2 - ((super.currentPage.footnoteHeight == 0) ? this.scrollOffset : 0) && y <= this.pageAreaHeight) {
                super.currentPage.full = true;
                return false;
            }
            if (y <= 0 || y > this.availableHeight || y <= this.breakLimit) {
                return true;
            }
            // Reserves the block in the footnote area and shrinks the page. Example:
            // pageAreaHeight 906, no header, footer or offset, y 300, n2 40: the fit test is 300
            // >= 906-40, false; footnoteHeight becomes 0+40+8 = 48 and availableHeight drops to
            // 858.
            if (super.currentPage.footnoteHeight == 0) {
                super.currentPage.footnoteHeight = this.scrollOffset + n2 + 8;
            }
            else {
                super.currentPage.footnoteHeight += n2;
            }
            final int n4 = this.pageAreaHeight - this.footerOffset - this.headerOffset - super.currentPage.footnoteHeight;
            if (n4 < this.availableHeight) {
                this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = n4)));
            }
            super.currentPage.setDirty(true);
        }
        return true;
    }
    
    /**
     * With b set, capacity drops to zero so nothing more fits on the page. Otherwise capacity is
     * recomputed from pageAreaHeight, replacing earlier reductions made by canPlace or anchors,
     * and the header height is converted to points. Example: width 520, renderWidth 595, header 60
     * gives 52 points, which lowers the clip top and the CTM origin.
     */
    public void setHeaderHeight(final int headerOffset, final boolean b) {
        if (b) {
            this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = 0)));
            return;
        }
        this.headerOffset = headerOffset;
        this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = this.pageAreaHeight - this.footerOffset - this.headerOffset)));
        int n = Math.max(1, super.currentPage.width - this.margins.left - this.margins.right);
        if (this.columns > 1) {
            n = Math.max(1, (n + this.columnGap) / this.columns - this.columnGap);
        }
        super.currentPage.headerHeight = (int)(n / ((super.currentPage.renderWidth > 0) ? ((float)super.currentPage.renderWidth) : 1.0f) * headerOffset);
    }
    
    /**
     * Footer counterpart of setHeaderHeight; footerHeight in points raises the bottom edge of the
     * clip rectangle.
     */
    public void setFooterHeight(final int footerOffset, final boolean b) {
        if (b) {
            this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = 0)));
            return;
        }
        this.footerOffset = footerOffset;
        this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = this.pageAreaHeight - this.footerOffset - this.headerOffset)));
        int n = Math.max(1, super.currentPage.width - this.margins.left - this.margins.right);
        if (this.columns > 1) {
            n = Math.max(1, (n + this.columnGap) / this.columns - this.columnGap);
        }
        super.currentPage.footerHeight = (int)(n / ((super.currentPage.renderWidth > 0) ? ((float)super.currentPage.renderWidth) : 1.0f) * footerOffset);
    }
    
    /**
     * Returns the layout width whose scale maps the printable height onto n layout units, or
     * renderWidth when n is 0. Example: printable 520x792 and n 906 give 792/906 = 0.874 points
     * per unit and 520/0.874 = 594.
     */
    public int getPageHeightRatio(final int n) {
        if (n == 0) {
            return this.renderWidth;
        }
        final int max = Math.max(1, this.viewportWidth - this.margins.left - this.margins.right);
        final int max2 = Math.max(1, this.viewportHeight - this.margins.top - this.margins.bottom);
        int n2 = max;
        if (this.columns > 1) {
            n2 = Math.max(1, (max + this.columnGap) / this.columns - this.columnGap);
        }
        final float n3 = (float)max2 / n;
        if (n3 != 0.0f) {
            return (int)(n2 / n3);
        }
        return this.renderWidth;
    }
    
    public final int getAvailableHeight() {
        return this.availableHeight;
    }
    
    public int getRenderWidth() {
        return this.renderWidth;
    }
    
    public int getPageWidthFor(final int n) {
        int n2 = this.renderWidth;
        for (Object o : super.pages) {
            if (!(o instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page = (PdfOutput.Page)o;
            if (page.index != n || page.getAppendedContents() == null) {
                continue;
            }
            n2 = page.renderWidth;
            break;
        }
        return n2;
    }
    
    public void setScaleFromPage(final int n) {
        for (Object o : super.pages) {
            if (!(o instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page = (PdfOutput.Page)o;
            if (page.index != n || page.getAppendedContents() == null) {
                continue;
            }
            this.renderWidth = (int)((float)Math.max(1, page.width - this.margins.left - this.margins.right) / Math.max(1.0E-4, page.scale));
            break;
        }
    }
    
    /**
     * Lowers minBreakB to a candidate that is inside the page, smaller than the current value and
     * more than 10000 units past noBreakPos. With noBreakPos at 500, a candidate of 700 fails
     * (700-10000 is below 500), so candidates are blocked while a clip bottom is recorded; the
     * sentinel lets any candidate above -990000 through.
     */
    private void updateBreak(final int nextBreak) {
        if (nextBreak < this.availableHeight && this.minBreakB > nextBreak && nextBreak - 10000 > this.noBreakPos) {
            this.minBreakB = nextBreak;
        }
    }
    
    /**
     * Same test as updateBreak, applied to minBreakA.
     */
    private final void updateBreakA(final int minBreakA) {
        if (minBreakA < this.availableHeight && this.minBreakA > minBreakA && minBreakA - 10000 > this.noBreakPos) {
            this.minBreakA = minBreakA;
        }
    }
    
    /**
     * Same test applied to nextBreak, with the extra rule that the candidate must be above zero.
     */
    private final void updateBreakB(final int nextBreak) {
        if (nextBreak > 0 && nextBreak < this.availableHeight && this.nextBreak > nextBreak && nextBreak - 10000 > this.noBreakPos) {
            this.nextBreak = nextBreak;
        }
    }
    
    /**
     * The amount newPage adds to scrollY; minBreakB only affects breakLimit.
     */
    public final int getNextBreak() {
        if (this.nextBreak < this.minBreakA) {
            return this.nextBreak;
        }
        return this.minBreakA;
    }
    
    public final int getScrollY() {
        return this.scrollY;
    }
    
    public final int getPageRefCount() {
        return this.pageRefs.size();
    }
    
    public void clearPageRefs() {
        this.pageRefs.clear();
    }
    
    public String getTitle() {
        return this.bookmarkTitle;
    }
    
    public String getBookmarkName() {
        return this.bookmarkName;
    }
    
    /**
     * Registers a requested break at layout y n. Inside a layer, or within two units of an anchor
     * already taken, the request is ignored except for an attached page size change. An accepted
     * anchor lowers all break markers and availableHeight to its page y, drops recorded anchors
     * below it and keeps its bookmark title and name. Example: scrollY 0, yOffset 0, n 400: every
     * marker becomes 400, so the next newPage advances scrollY by 400.
     */
    public final void addAnchor(final int n, final int newWidth, final String pageSize, final boolean b, final String bookmarkName, final String bookmarkTitle) {
        if (this.inSubLayer) {
            return;
        }
        final int y = this.shiftY(n);
        if (this.pageRefs.contains(new Integer(n)) || this.pageRefs.contains(new Integer(n + 1)) || this.pageRefs.contains(new Integer(n + 2)) || this.pageRefs.contains(new Integer(n - 1)) || this.pageRefs.contains(new Integer(n - 2))) {
            if (newWidth > 0 || pageSize != null) {
                this.setPageSizeFromString(newWidth, pageSize);
            }
            return;
        }
        // Positions at the very top, past the bottom or above breakLimit cannot be break points.
        if (y <= 1 || y <= 0 || y > this.availableHeight || y <= this.breakLimit) {
            return;
        }
        if (b) {
            this.hasPageBreakFlag = true;
        }
        if (y > 0 && y < this.availableHeight && this.nextBreak > y) {
            this.nextBreak = y;
        }
        if (y < this.availableHeight && this.minBreakB > y) {
            this.minBreakB = y;
        }
        if (y < this.availableHeight && this.minBreakA > y) {
            this.minBreakA = y;
        }
        if (newWidth > 0 || pageSize != null) {
            this.setPageSizeFromString(newWidth, pageSize);
        }
        if (this.availableHeight > y) {
            this.availableHeight = y;
        }
        // Anchors further down than this one are forgotten, since the page now ends here.
        final Iterator iterator = this.pageRefs.iterator();
        while (iterator.hasNext()) {
            if (((Integer)iterator.next()).intValue() > n) {
                iterator.remove();
            }
        }
        if (bookmarkTitle != null) {
            this.bookmarkTitle = bookmarkTitle;
        }
        if (bookmarkName != null) {
            this.bookmarkName = bookmarkName;
        }
        this.pageRefs.add(new Integer(n));
    }
    
    /**
     * Moves to the next column or page. A break request or the last column flushes the current
     * page, creates a new Page and opens a new content object; otherwise the column index advances
     * and shiftCTM re-clips the same stream for the next column. Either path advances scrollY by
     * getNextBreak, at least 1 so layout always moves forward, and resets capacity to the full
     * page.
     */
    public final void newPage() throws Exception {
        this.bookmarkTitle = null;
        this.bookmarkName = null;
        this.inSubLayer = false;
        this.noBreakPos = -1000000;
        if (!this.hasPageBreakFlag && this.columns > 1 && this.columnIndex < this.columns - 1) {
            ++this.columnIndex;
            int advance = this.getNextBreak();
            if (advance <= 0) {
                advance = 1;
            }
            this.scrollY += advance;
            this.yOffset = 0;
            this.footerOffset = 0;
            this.headerOffset = 0;
            // Example: minBreakA 850, minBreakB 880 and nextBreak 900 advance scrollY by 850 and
            // give breakLimit 30, so page y above 30 (old y 850 to 880) is kept out of the visible
            // band on the new column or page.
            this.breakLimit = this.minBreakB - this.minBreakA;
            this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = this.pageAreaHeight - this.footerOffset - this.headerOffset)));
            this.shiftCTM();
        }
        else {
            this.flushPage();
            super.currentPage = new PdfOutput.Page(this.pageWidth, this.pageHeight, this.viewportHeight, this.pageInsets, this.renderWidth, super.scale, false);
            int advance = this.getNextBreak();
            this.hasPageBreakFlag = false;
            if (advance <= 0) {
                advance = 1;
            }
            this.scrollY += advance;
            this.yOffset = 0;
            this.footerOffset = 0;
            this.headerOffset = 0;
            this.breakLimit = this.minBreakB - this.minBreakA;
            this.minBreakA = (this.minBreakB = (this.nextBreak = (this.availableHeight = this.pageAreaHeight - this.footerOffset - this.headerOffset)));
            this.pageContent = new StringBuffer();
            this.columnIndex = 0;
            this.beginPageContent();
        }
    }
    
    public void removePage() {
        super.pages.remove(super.currentPage);
    }
    
    /**
     * Starts the page with index n as a new content object: any open stream is flushed, pageNumber
     * becomes n+1 and scrollY restarts at 0. Two q levels are opened in pageContent and counted in
     * gsDepth; the initial line width, colour and cap go into contentBuffer. A page built from a
     * template takes its height, width, scale and capacity from the template.
     */
    public void beginPage(final int n, final boolean b) {
        if (this.streamOpen) {
            this.flushPage();
        }
        super.pageNumber = n + 1;
        this.scrollY = 0;
        this.pageContent = new StringBuffer();
        final PdfOutput.ObjectRef ref = this.newObject();
        this.write(new StringBuffer().append("").append(ref.number).append(" 0 obj\n%he/foo\n").toString());
        this.pageContent = new StringBuffer("q\n");
        this.gsDepth = 1;
        final PdfOutput.Page page = new PdfOutput.Page(n, ref.number, b);
        super.currentPage = page;
        super.currentPage.setContentRef(ref);
        this.setLineWidth(-1.0f);
        this.setColor(this.fillColor, false);
        this.setSquareCap();
        this.streamOpen = true;
        this.pageContent.append("q\n");
        ++this.gsDepth;
        if (page.template != null) {
            this.availableHeight = page.template.contentHeight;
            this.pageAreaHeight = page.template.contentHeight;
            super.scale = page.template.scale;
            this.pageHeight = page.template.height;
            this.pageWidth = page.template.width;
        }
    }
    
    /**
     * Stores the header and footer marks and total page count on the current page for drawMarks in
     * writePagesFor. Once per page a fixed grey text line is added to the setup stream at 5,5 in a
     * Courier New face at size 12; the previous font and size are restored afterwards so later
     * text is unaffected.
     */
    public final void drawPageMarks(final PD4PageMark pd4PageMark, final PD4PageMark pd4PageMark2, final Integer n) {
        final PdfFont currentFont = this.currentFont;
        final int fontSize = this.fontSize;
        super.currentPage.header = pd4PageMark;
        super.currentPage.footer = pd4PageMark2;
        super.currentPage.totalPages = n;
        if (!super.currentPage.marked) {
            final String s = "(pd4ml evaluation copy. visit http://pdf-renderer.example)";
            this.setStyledFont(super.fontResolver.getFontMetrics(new String[] { "Courier New" }, 0, 12, true, null));
            final StringBuffer sb = new StringBuffer();
            sb.append("q\n\t").append("0.7 0.7 0.7 RG\n").append("0.7 0.7 0.7 rg\n").append("1 0 0 1 0 ").append(5).append(" cm\n\t").append("BT\n\t").append(5).append(" ").append("0").append(" Td\n\t").append("/").append(this.currentFont.getResourceName()).append(" ").append(this.fontSize).append(" Tf\n\t").append(s).append("Tj\n\t").append("ET\n").append("Q\n");
            this.pageContent.append(sb.toString());
            super.currentPage.marked = true;
        }
        this.currentFont = currentFont;
        this.fontSize = fontSize;
    }
    
    /**
     * Registers the font on the current page under its key plus style and makes it the font for
     * following text.
     */
    public final void setFont(final Font font) {
        final String name = font.getName();
        PD4ML.debug(new StringBuffer().append("set font: ").append(name).toString());
        final String fontKey = this.getFontKey(font.getName(), font.getStyle());
        final PdfFont font2 = this.findFont(fontKey, font.getStyle());
        super.currentPage.addFont(new StringBuffer().append(fontKey).append(font.getStyle()).toString(), font2);
        this.currentFont = font2;
        this.fontSize = font.getSize();
    }
    
    /**
     * A null font is ignored; the size is truncated to whole points.
     */
    public void setStyledFont(final StyledFont styledFont) {
        if (styledFont != null) {
            PD4ML.debug(new StringBuffer().append("set font: ").append(styledFont.getName()).toString());
            final String fontKey = this.getFontKey(styledFont.getName(), styledFont.getStyle());
            final PdfFont font = this.findFont(fontKey, styledFont.getStyle());
            super.currentPage.addFont(new StringBuffer().append(fontKey).append(font.getStyle()).toString(), font);
            this.currentFont = font;
            this.fontSize = (int)styledFont.getSize();
        }
    }
    
    /**
     * Fonts are cached under "key:style"; a miss creates a new PdfFont bound to this writer.
     */
    private final PdfFont findFont(final String s, final int n) {
        PdfFont font = (PdfFont)super.fonts.get(new StringBuffer().append(s).append(":").append(n).toString());
        if (font == null) {
            font = new PdfFont(s, n, this);
        }
        return font;
    }
    
    public final int getPageNumber() {
        return super.pageNumber;
    }
    
    /**
     * Opens a content object if none is open and, once per stream, appends the clip and CTM to
     * pageContent; flushPage clears clipApplied so each stream gets its own. Does nothing while
     * writePagesFor runs the marks pass.
     */
    private final void ensurePageStarted() {
        if (this.writingPages) {
            return;
        }
        if (!this.streamOpen) {
            this.beginPageContent();
        }
        if (!super.clipApplied) {
            this.applyClip();
            this.applyCTM();
            super.clipApplied = true;
        }
    }
    
    /**
     * Writes the page objects with n as their /Parent. Steps run in this order: pages without a
     * content stream get an empty one, drawMarks runs on every page, all fonts are written, then
     * each page dictionary. Images must already have object numbers, which writeCatalog assigns
     * before calling here.
     */
    private final void writePagesFor(final int n) {
        for (Object o : super.pages) {
            if (!(o instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page = (PdfOutput.Page)o;
            if (page.contentRef != null) {
                continue;
            }
            // writeTempPage replaces currentPage and opens and flushes a stream holding only
            // pageContent and the wrapper operators.
            try {
                page.setContentRef(this.writeTempPage());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        for (Object o2 : super.pages) {
            if (!(o2 instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page2 = (PdfOutput.Page)o2;
            this.writingPages = true;
            page2.drawMarks(page2.width, page2.height, this.margins, super.title);
            this.writingPages = false;
        }
        for (final PdfFont font : (Collection<PdfFont>)super.fonts.values()) {
            font.writeFont(font.collectGlyphs(null));
        }
        for (Object o3 : super.pages) {
            if (!(o3 instanceof PdfOutput.Page)) {
                continue;
            }
            final PdfOutput.Page page3 = (PdfOutput.Page)o3;
            final PdfOutput.ObjectRef ref = this.newObject();
            page3.setObjectNumber(ref.number);
            final StringBuffer sb = new StringBuffer();
            sb.append(this.objectHeader(ref.number).toString());
            sb.append("/Resources <<\n");
            if (super.pdfaMode) {}
            boolean b = false;
            final Iterator fontIterator = page3.fonts.values().iterator();
            if (fontIterator.hasNext()) {
                sb.append("\t/Font <<\n");
                b = true;
            }
            while (fontIterator.hasNext()) {
                final PdfFont font2 = (PdfFont)fontIterator.next();
                sb.append("\t\t/").append(font2.getResourceName()).append(" ").append(font2.getObjectNumber()).append(" 0 R\n");
            }
            if (b) {
                sb.append("\t>>\n");
            }
            boolean b2 = false;
            Iterator<PdfOutput.GraphicsState> stateIterator = null;
            // Graphics states record a 1-based page number and Page.index is 0-based: a state for
            // page 3 goes into the page with index 2.
            if (super.graphicStates != null) {
                stateIterator = super.graphicStates.iterator();
            }
            while (super.graphicStates != null && stateIterator.hasNext()) {
                final PdfOutput.GraphicsState state = stateIterator.next();
                if (state.page - 1 != page3.index) {
                    continue;
                }
                if (!b2) {
                    sb.append("\t/ExtGState <<\n");
                    b2 = true;
                }
                sb.append("\t\t").append(state.getName()).append(" ").append(state.getObjectNumber()).append(" 0 R\n");
            }
            if (b2) {
                sb.append("\t>>\n");
            }
            final Collection pageImages = page3.images;
            Collections.sort(new ArrayList<PdfOutput.ImageResource>(pageImages), new Comparator<PdfOutput.ImageResource>() {
                @Override
                public int compare(final PdfOutput.ImageResource first, final PdfOutput.ImageResource second) {
                    return first.sortKey.compareTo(second.sortKey);
                }
            });
            boolean b3 = false;
            final Iterator imageIterator = pageImages.iterator();
            if (imageIterator.hasNext()) {
                sb.append("\t/XObject <<\n");
                b3 = true;
            }
            while (imageIterator.hasNext()) {
                final PdfOutput.ImageResource image = (PdfOutput.ImageResource)imageIterator.next();
                // Images without an object number are left out; an image whose mask was written
                // also gets a "<name>Mask" entry.
                if (image.objectNumber < 0) {
                    continue;
                }
                sb.append("\t\t").append(image.name).append(" ").append(image.objectNumber).append(" 0 R\n");
                if (image.maskObjectNumber > 0) {
                    sb.append("\t\t").append(new StringBuffer().append(image.name).append("Mask").toString()).append(" ").append(image.maskObjectNumber).append(" 0 R\n");
                }
            }
            if (b3) {
                sb.append("\t>>\n");
            }
            sb.append("\t/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]\n");
            sb.append(">>\n");
            // A transparency group is declared for every page that uses an ExtGState.
            if (b2) {
                sb.append("\t/Group <</Type /Group /S /Transparency /I false /CS /DeviceRGB /K false>>\n");
            }
            sb.append("/Type /Page\n");
            sb.append("/Parent ").append(n).append(" 0 R\n");
            final int markContentRef = page3.getMarkContentRef();
            final List appended = page3.getAppendedContents();
            final List prepended = page3.getPrependedContents();
            // A single stream is referenced directly; otherwise the array order is prepended
            // streams, the main stream, appended streams, then the mark stream.
            if (markContentRef <= 0 && (appended == null || appended.isEmpty()) && prepended == null) {
                sb.append("/Contents ").append(page3.contentRef.number).append(" 0 R\n");
            }
            else {
                sb.append("/Contents [\n");
                if (prepended != null && !prepended.isEmpty()) {
                    for (final String s : (List<String>)prepended) {
                        sb.append(s).append(" 0 R\n");
                    }
                }
                sb.append(page3.contentRef.number).append(" 0 R\n");
                if (appended != null && !appended.isEmpty()) {
                    for (final String s2 : (List<String>)appended) {
                        sb.append(s2).append(" 0 R\n");
                    }
                }
                if (markContentRef > 0) {
                    sb.append(markContentRef).append(" 0 R\n");
                }
                sb.append("\n]\n");
            }
            sb.append("/MediaBox [0 0 ").append(page3.width).append(" ").append(page3.height).append("]\n");
            StringBuffer sb2 = null;
            // Links store a 1-based page number, hence the index+1 match; links, annotations and
            // form fields all go into one /Annots array.
            for (final PdfOutput.Link link : (List<PdfOutput.Link>)super.links) {
                if (link.page == page3.index + 1) {
                    if (sb2 == null) {
                        sb2 = new StringBuffer("/Annots [ ");
                    }
                    sb2.append(link.ref.number).append(" 0 R ");
                }
            }
            if (page3.annotations != null) {
                if (sb2 == null) {
                    sb2 = new StringBuffer("/Annots [ ");
                }
                for (final PdfOutput.Annotation annotation : (HashSet<PdfOutput.Annotation>)page3.annotations) {
                    sb2.append(annotation.ref.number);
                    sb2.append(" 0 R ");
                }
            }
            if (page3.fields != null) {
                if (sb2 == null) {
                    sb2 = new StringBuffer("/Annots [ ");
                }
                for (final PdfOutput.FormField field : (HashSet<PdfOutput.FormField>)page3.fields) {
                    sb2.append(field.ref.number);
                    sb2.append(" 0 R ");
                }
            }
            if (sb2 != null) {
                sb2.append("]\n");
                sb.append(sb2.toString());
            }
            sb.append(this.objectFooter());
            this.write(sb.toString());
        }
    }
    
    public void setPreserveNames(final boolean useOutlineNames) {
        this.useOutlineNames = useOutlineNames;
    }
    
    /**
     * Reserves the tree's number first so every page and merged page dictionary can name it as
     * /Parent. /Count is the size of the pages list, which holds both generated pages and merged
     * page dictionaries. Merged dictionaries and the links are written after the tree object
     * itself.
     */
    private final int writePagesTree() {
        final PdfOutput.ObjectRef ref = this.newObject();
        this.writePagesFor(ref.number);
        ref.markWritten();
        final StringBuffer sb = new StringBuffer();
        sb.append(this.objectHeader(ref.number).toString());
        sb.append("/Type /Pages\n");
        sb.append("/Count ").append(super.pages.size()).append("\n");
        sb.append("/Kids [\n");
        boolean b = false;
        for (Object o : super.pages) {
            if (o instanceof PdfOutput.Page) {
                final PdfOutput.Page page = (PdfOutput.Page)o;
                sb.append(page.objectNumber).append(" 0 R\n");
            }
            else {
                if (!(o instanceof PdfMerger.Dictionary)) {
                    continue;
                }
                final PdfMerger.Dictionary h = (PdfMerger.Dictionary)o;
                sb.append(h.objectNumber).append(" 0 R\n");
                b = true;
            }
        }
        sb.append("]\n");
        sb.append(this.objectFooter());
        this.write(sb.toString());
        if (b) {
            for (Object o2 : super.pages) {
                if (o2 instanceof PdfMerger.Dictionary) {
                    final PdfMerger.Dictionary h2 = (PdfMerger.Dictionary)o2;
                    this.writeParsedDict(h2, true, ref.number);
                }
            }
        }
        for (final PdfOutput.Link link : (List<PdfOutput.Link>)super.links) {
            link.write();
        }
        return ref.number;
    }
    
    /**
     * Returns the object number of a dictionary whose /Dests entry points at a names array, or -1
     * when there are no local destinations; in that case merged names are not written either.
     * preserveOrder puts local destinations before the merged names, otherwise after them.
     */
    private int writeNameTree() {
        if (super.destinations != null) {
            for (Object o : super.destinations.keySet()) {
                ((PdfOutput.Destination)super.destinations.get(o)).allocate();
            }
            final PdfOutput.ObjectRef ref = this.newObject();
            final StringBuffer sb = new StringBuffer();
            sb.append(this.objectHeader(ref.number).toString());
            sb.append("/Names [");
            this.write(sb.toString());
            this.flush();
            if (this.preserveOrder) {
                for (Object o2 : super.destinations.keySet()) {
                    ((PdfOutput.Destination)super.destinations.get(o2)).write(ref.number);
                }
            }
            // Merged names are written as hex strings; registerReference gives each target its new
            // object number before the reference is printed.
            if (this.parser != null) {
                final HashMap names = this.parser.getNames();
                for (final Object o3 : names.keySet()) {
                    if (o3 instanceof PdfMerger.PdfString) {
                        final PdfMerger.PdfString name = (PdfMerger.PdfString)o3;
                        final PdfMerger.Reference e = (PdfMerger.Reference)names.get(o3);
                        this.registerReference(e);
                        this.write("\n\t<");
                        this.write(this.encodeString(name.getValue(), ref.number, true));
                        this.write("> ");
                        this.write(e.toString());
                    }
                }
            }
            if (!this.preserveOrder) {
                for (Object o4 : super.destinations.keySet()) {
                    ((PdfOutput.Destination)super.destinations.get(o4)).write(ref.number);
                }
            }
            this.write("\n]\n");
            this.write(this.objectFooter());
            this.flush();
            final int namesNumber = ref.number;
            final PdfOutput.ObjectRef ref2 = this.newObject();
            new StringBuffer();
            final String string = this.objectHeader(ref2.number).toString();
            final String string2 = new StringBuffer().append(string).append("/Dests ").append(namesNumber).append(" 0 R\n").toString();
            this.write(new StringBuffer().append(string2).append(this.objectFooter()).toString());
            this.flush();
            return ref2.number;
        }
        return -1;
    }
    
    /**
     * Lists every form field reference with an empty resource dictionary; returns -1 when there
     * are no fields.
     */
    private int writeAcroForm() {
        if (super.formFields != null) {
            final PdfOutput.ObjectRef ref = this.newObject();
            final StringBuffer sb = new StringBuffer();
            sb.append(this.objectHeader(ref.number).toString());
            sb.append("/Fields [");
            this.write(sb.toString());
            this.flush();
            for (final PdfOutput.FormField field : (List<PdfOutput.FormField>)super.formFields) {
                this.write(new StringBuffer().append(field.ref.number).append(" 0 R ").toString());
            }
            this.write("]\n/DR <<>>\n");
            this.write(this.objectFooter());
            return ref.number;
        }
        return -1;
    }
    
    /**
     * Builds the outline root. Merged outline dictionaries are wrapped as level-1 items and
     * chained to the local top-level items, before them unless preserveOrder is set. When a single
     * placeholder item (id -1) is the only top-level entry, its children become the root's items
     * and merged items are attached beneath it; otherwise level-1 items are written directly.
     * /Count is local top-level items plus merged items.
     */
    private final int writeOutlines() {
        PdfOutput.Outline first = null;
        PdfOutput.Outline last = null;
        int n = 0;
        // Merged items without /Prev or /Next mark the ends of the merged chain; their /Prev and
        // /Next references are then pointed at the new object numbers of the resolved
        // dictionaries.
        if (this.parsedPages != null) {
            for (final PdfMerger.Dictionary h : (Vector<PdfMerger.Dictionary>)this.parsedPages) {
                final PdfOutput.Outline outline = new PdfOutput.Outline(h);
                outline.level = 1;
                if ((PdfMerger.Reference)h.get("/Prev") == null) {
                    first = outline;
                }
                if ((PdfMerger.Reference)h.get("/Next") == null) {
                    last = outline;
                }
                if (super.outlines == null) {
                    super.outlines = new ArrayList<>();
                }
                super.outlines.add(outline);
                ++n;
            }
            for (final PdfMerger.Dictionary h2 : (Vector<PdfMerger.Dictionary>)this.parsedPages) {
                final PdfMerger.Reference prev = (PdfMerger.Reference)h2.get("/Prev");
                if (prev != null) {
                    prev.target = ((PdfMerger.Dictionary)this.parser.resolve(prev.id)).objectNumber;
                }
                final PdfMerger.Reference next = (PdfMerger.Reference)h2.get("/Next");
                if (next == null) {
                    continue;
                }
                next.target = ((PdfMerger.Dictionary)this.parser.resolve(next.id)).objectNumber;
            }
        }
        if (super.outlines != null) {
            PdfOutput.Outline head = null;
            PdfOutput.Outline tail = null;
            int i = 0;
            // Records which outline levels 1 to 6 are used; index 0 is unused.
            final boolean[] levels = new boolean[7];
            levels[6] = (levels[5] = (levels[4] = (levels[3] = (levels[2] = (levels[1] = false)))));
            PdfOutput.Outline top = null;
            int minLevel = 6;
            // Finds the shallowest level among local items, stopping early at level 1.
            for (Object o : super.outlines) {
                if (!(o instanceof PdfOutput.Outline)) {
                    continue;
                }
                final PdfOutput.Outline outline2 = (PdfOutput.Outline)o;
                if (outline2.skipped || outline2.source != null || outline2.level >= minLevel) {
                    continue;
                }
                minLevel = outline2.level;
                if (minLevel == 1) {
                    break;
                }
            }
            for (Object o2 : super.outlines) {
                if (!(o2 instanceof PdfOutput.Outline)) {
                    continue;
                }
                final PdfOutput.Outline outline3 = (PdfOutput.Outline)o2;
                if (outline3.skipped || outline3.source != null) {
                    continue;
                }
                levels[outline3.level] = true;
                if (outline3.level != minLevel) {
                    continue;
                }
                if (top == null) {
                    top = outline3;
                }
                if (outline3.prev < 0) {
                    head = outline3;
                }
                if (outline3.next < 0) {
                    tail = outline3;
                }
                ++i;
            }
            // Splices the merged chain into the local one. Example without preserveOrder: the
            // local head's /Prev becomes the last merged item, the last merged item's /Next the
            // local head, and the first merged item becomes the root's /First.
            if (first != null && last != null) {
                if (!this.preserveOrder) {
                    if (head != null) {
                        head.prev = last.ref.number;
                        last.next = head.ref.number;
                    }
                    head = first;
                    if (tail == null) {
                        tail = last;
                    }
                }
                else {
                    if (tail != null) {
                        tail.next = first.ref.number;
                        first.prev = tail.ref.number;
                    }
                    tail = last;
                    if (head == null) {
                        head = first;
                    }
                }
            }
            final PdfOutput.ObjectRef ref = this.newObject();
            int count;
            if (i == 1 && top != null && top.id == -1) {
                // descend through single-child placeholder items
                while (top.children.size() == 1 && ((PdfOutput.Outline)top.children.get(0)).id == -1) {
                    top = (PdfOutput.Outline)top.children.get(0);
                }
                // Every merged item becomes a child of the placeholder, and its references get new
                // object numbers.
                for (Object o3 : super.outlines) {
                    if (!(o3 instanceof PdfOutput.Outline)) {
                        continue;
                    }
                    final PdfOutput.Outline merged = (PdfOutput.Outline)o3;
                    if (merged.source == null) {
                        continue;
                    }
                    top.addChild(merged);
                    this.registerReference(merged.source);
                }
                count = i + n;
                head = null;
                final Iterator iterator = top.children.iterator();
                while (iterator.hasNext()) {
                    final PdfOutput.Outline child = (PdfOutput.Outline)iterator.next();
                    // A merged child whose /Parent has no new number yet gets as parent the
                    // wrapped item built from that same dictionary.
                    if (child.source != null) {
                        final PdfMerger.Reference parentRef = (PdfMerger.Reference)child.source.get("/Parent");
                        if (parentRef != null && parentRef.target < 0) {
                            final PdfMerger.PdfObject parentObject = this.parser.resolve(parentRef.id);
                            final Iterator candidates = super.outlines.iterator();
                            while (candidates.hasNext()) {
                                final Object candidateObject = candidates.next();
                                if (!(candidateObject instanceof PdfOutput.Outline)) {
                                    continue;
                                }
                                final PdfOutput.Outline candidate = (PdfOutput.Outline)candidateObject;
                                if (candidate.source != parentObject) {
                                    continue;
                                }
                                child.parent = candidate;
                            }
                        }
                    }
                    child.write(ref.number, levels);
                    if (head == null) {
                        head = child;
                    }
                    tail = child;
                }
            }
            else {
                // Merged items are written recursively with writeOutlineItem, local level-1 items
                // write themselves and their descendants, and the objects referenced by merged
                // items are written last.
                for (final PdfOutput.Outline outline4 : (List<PdfOutput.Outline>)super.outlines) {
                    if (outline4.source != null) {
                        this.writeOutlineItem(outline4, ref.number);
                    }
                    if (outline4.level != 1) {
                        continue;
                    }
                    outline4.write(ref.number, levels);
                }
                for (final PdfOutput.Outline outline5 : (List<PdfOutput.Outline>)super.outlines) {
                    if (outline5.source == null) {
                        continue;
                    }
                    this.writeParsedChildren(outline5.source);
                }
                count = i + n;
            }
            ref.markWritten();
            final StringBuffer sb = new StringBuffer();
            sb.append(this.objectHeader(ref.number).toString());
            sb.append("/Count ").append(count).append("\n");
            sb.append("/Type /Outlines\n");
            // When no head or tail was found the entry reads -1 0 R.
            sb.append("/First ").append((head != null) ? head.ref.number : -1).append(" 0 R\n");
            sb.append("/Last ").append((tail != null) ? tail.ref.number : -1).append(" 0 R\n");
            sb.append(this.objectFooter());
            this.write(sb.toString());
            return ref.number;
        }
        return -1;
    }
    
    /**
     * Writes all remaining document objects and then the catalog. Images, ICC profiles and
     * graphics states go first because writePagesFor skips images without an object number.
     * Annotations get file, file specification, annotation and, with an icon, two appearance
     * objects; radio-type fields (type 3) share one on/off appearance pair among their kids.
     */
    private final int writeCatalog() {
        if (super.iccProfiles != null) {
            for (final PdfOutput.IccProfile profile : (Collection<PdfOutput.IccProfile>)super.iccProfiles.values()) {
                profile.write();
            }
        }
        if (super.graphicStates != null) {
            for (final PdfOutput.GraphicsState state : (List<PdfOutput.GraphicsState>)super.graphicStates) {
                state.write();
            }
        }
        final ArrayList<PdfOutput.ImageResource> list = new ArrayList<PdfOutput.ImageResource>(super.images.values());
        Collections.sort(list, new Comparator<PdfOutput.ImageResource>() {
            @Override
            public int compare(final PdfOutput.ImageResource first, final PdfOutput.ImageResource second) {
                return first.sortKey.compareTo(second.sortKey);
            }
        });
        for (final PdfOutput.ImageResource image : list) {
            if (image.isWritten()) {
                continue;
            }
            if (image.data != null) {
                final PdfOutput.ObjectRef ref = this.newObject();
                image.objectNumber = ref.number;
                this.write(new StringBuffer().append("").append(ref.number).append(" 0 obj\n").toString());
                this.flush();
                if (image.encoded != null) {
                    image.writeEncoded(ref.number);
                }
                else {
                    image.writeData(ref.number, this.encodeStreams);
                }
                this.write("endobj\n");
            }
            else {
                final PdfOutput.ObjectRef maskRef = this.newObject();
                image.maskObjectNumber = maskRef.number;
                this.write(new StringBuffer().append("").append(maskRef.number).append(" 0 obj\n").toString());
                final PixelGrabber grabber = image.writeMask(maskRef.number);
                this.write("endobj\n");
                // In PDF/A mode the mask object is still written, but its number is cleared so the
                // page resources leave out the Mask entry.
                if (super.pdfaMode) {
                    image.maskObjectNumber = -1;
                }
                final PdfOutput.ObjectRef imageRef = this.newObject();
                image.objectNumber = imageRef.number;
                this.write(new StringBuffer().append("").append(imageRef.number).append(" 0 obj\n").toString());
                image.writeImage(imageRef.number, grabber, this.encodeStreams);
                this.write("endobj\n");
            }
        }
        if (super.annotations != null) {
            for (final PdfOutput.Annotation annotation : (List<PdfOutput.Annotation>)super.annotations) {
                // A skipped annotation writes nothing and has its appearances set to -1.
                if (annotation.isSkipped()) {
                    annotation.setAppearances(-1, -1, -1);
                }
                else {
                    final PdfOutput.ObjectRef fileRef = this.newObject();
                    annotation.writeFile(fileRef);
                    final PdfOutput.ObjectRef specRef = this.newObject();
                    annotation.writeFileSpec(specRef, fileRef.number);
                    this.flush();
                    final PdfOutput.ObjectRef annotationRef = this.newObject();
                    annotation.writeAnnotation(annotationRef, specRef.number);
                    if (annotation.icon == null) {
                        continue;
                    }
                    final PdfOutput.ObjectRef normalRef = this.newObject();
                    annotation.writeAppearance(normalRef, annotation.bounds.width, annotation.bounds.height);
                    final PdfOutput.ObjectRef rolloverRef = this.newObject();
                    annotation.writeAppearance(rolloverRef, annotation.bounds.width, annotation.bounds.height);
                    annotation.setAppearances(annotationRef.number, normalRef.number, rolloverRef.number);
                }
            }
        }
        if (super.formFields != null) {
            for (final PdfOutput.FormField field : (List<PdfOutput.FormField>)super.formFields) {
                if (field.type == 3) {
                    final PdfOutput.ObjectRef onAppearance = field.createAppearance(field.size.width, field.size.height, 1);
                    final PdfOutput.ObjectRef offAppearance = field.createAppearance(field.size.width, field.size.height, 2);
                    for (final PdfOutput.FormField kid : (List<PdfOutput.FormField>)field.kids) {
                        kid.write(onAppearance, offAppearance, null);
                    }
                    field.write(null, null, null);
                }
                else {
                    field.write(field.createAppearance(field.size.width, field.size.height, 1), field.createAppearance(field.size.width, field.size.height, 2), field.createAppearance(field.size.width, field.size.height, 3));
                }
            }
        }
        // Each writer returns the object number the catalog points at, or -1 for an optional part
        // that is absent.
        final int writePagesTree = this.writePagesTree();
        final int writeOutlines = this.writeOutlines();
        final int writeNameTree = this.writeNameTree();
        final int writeAcroForm = this.writeAcroForm();
        final int n = -1;
        if (super.pdfaMode) {}
        final PdfOutput.ObjectRef catalogRef = this.newObject();
        final StringBuffer sb = new StringBuffer();
        sb.append(this.objectHeader(catalogRef.number).toString());
        sb.append("/Pages ").append(writePagesTree).append(" 0 R\n");
        sb.append("/Type /Catalog\n");
        if (writeOutlines > 0) {
            sb.append("/Outlines ").append(writeOutlines).append(" 0 R\n");
            sb.append("/PageMode /UseOutlines\n");
        }
        if (n > 0) {
            sb.append("/Metadata ").append(n).append(" 0 R\n");
        }
        if (super.title != null) {
            sb.append("/ViewerPreferences <</DisplayDocTitle true>>\n");
        }
        if (writeNameTree > 0) {
            sb.append("/Names ").append(writeNameTree).append(" 0 R\n");
        }
        if (writeAcroForm > 0) {
            sb.append("/AcroForm ").append(writeAcroForm).append(" 0 R\n");
        }
        String s = "";
        // Scripts for the OpenAction event are joined into one open-action script; other events
        // become entries in /AA.
        if (super.documentActions != null && super.documentActions.size() > 0) {
            sb.append("/AA <<");
            for (final PdfOutput.DocumentAction action : (List<PdfOutput.DocumentAction>)super.documentActions) {
                if ("OpenAction".equalsIgnoreCase(action.getEvent())) {
                    s = new StringBuffer().append(s).append(action.getScript()).toString();
                }
                else {
                    sb.append(action.toEntry(catalogRef.number));
                }
            }
            sb.append(">>\n");
        }
        // The print call is appended after any OpenAction scripts.
        if (this.printMode != null) {
            if (this.printMode.indexOf("printdialog") >= 0) {
                s = new StringBuffer().append(s).append("this.print(true);").toString();
            }
            else if (this.printMode.indexOf("silentprint") >= 0) {
                s = new StringBuffer().append(s).append("this.print({bUI: false, bSilent: true});").toString();
            }
        }
        if (s.length() > 0) {
            sb.append(new StringBuffer().append("/OpenAction <</JS ").append(this.encodeScript(s, catalogRef.number)).append("\n").toString());
            sb.append("/S /JavaScript>>\n");
        }
        // Only the six named layouts are accepted, case-insensitively; anything else, or no
        // properties, gives OneColumn.
        if (super.properties != null) {
            final String property = super.properties.getProperty("pd4ml.document.view.mode");
            String s2 = null;
            if ("SinglePage".equalsIgnoreCase(property)) {
                s2 = "SinglePage";
            }
            else if ("OneColumn".equalsIgnoreCase(property)) {
                s2 = "OneColumn";
            }
            else if ("TwoColumnLeft".equalsIgnoreCase(property)) {
                s2 = "TwoColumnLeft";
            }
            else if ("TwoColumnRight".equalsIgnoreCase(property)) {
                s2 = "TwoColumnRight";
            }
            else if ("TwoPageLeft".equalsIgnoreCase(property)) {
                s2 = "TwoPageLeft";
            }
            else if ("TwoPageRight".equalsIgnoreCase(property)) {
                s2 = "TwoPageRight";
            }
            if (s2 != null) {
                sb.append(new StringBuffer().append("/PageLayout /").append(s2).append("\n").toString());
            }
            else {
                sb.append("/PageLayout /OneColumn\n");
            }
        }
        else {
            sb.append("/PageLayout /OneColumn\n");
        }
        sb.append(this.objectFooter());
        this.write(sb.toString());
        return catalogRef.number;
    }
    
    /**
     * Creator and Producer come from system properties when set and non-empty, otherwise from
     * producerName. When Creator fell back to the producer name, that encoded string is kept for
     * Producer unless the producer property is set. Author, title, keywords and subject are
     * written only when present, and the creation date is encrypted in place when encryption is
     * set.
     */
    private final int writeInfo() {
        final String creationDate = this.creationDate(super.properties, false);
        final PdfOutput.ObjectRef ref = this.newObject();
        final StringBuffer sb = new StringBuffer();
        sb.append(this.objectHeader(ref.number).toString());
        this.write(sb.toString());
        final String producer = this.producerName();
        String s = null;
        boolean b = false;
        try {
            final String property = System.getProperty("pd4ml.creator.application", null);
            if (property != null && property.length() > 0) {
                s = this.encodeString(property, ref.number, false);
            }
        }
        catch (Throwable t) {}
        if (s == null) {
            s = this.encodeString(producer, ref.number, false);
            b = true;
        }
        this.write("/Creator <");
        this.write(s);
        this.write(">\n");
        if (!b) {
            s = null;
        }
        try {
            final String property2 = System.getProperty("pd4ml.producer.application", null);
            if (property2 != null && property2.length() > 0) {
                s = this.encodeString(property2, ref.number, false);
            }
        }
        catch (Throwable t2) {}
        if (s == null) {
            s = this.encodeString(producer, ref.number, false);
        }
        this.write("/Producer <");
        this.write(s);
        this.write(">\n");
        if (super.author != null) {
            this.write("/Author <");
            this.write(this.encodeString(super.author, ref.number, false));
            this.write(">\n");
        }
        if (super.title != null) {
            this.write("/Title <");
            this.write(this.encodeString(super.title, ref.number, false));
            this.write(">\n");
        }
        if (super.keywords != null) {
            this.write("/Keywords <");
            this.write(this.encodeString(super.keywords, ref.number, false));
            this.write(">\n");
        }
        if (super.subject != null) {
            this.write("/Subject <");
            this.write(this.encodeString(super.subject, ref.number, false));
            this.write(">\n");
        }
        this.write("/CreationDate (");
        if (super.encryption != null) {
            this.flush();
            final byte[] bytes = creationDate.getBytes();
            super.encryption.setObjectNumber(ref.number);
            super.encryption.encrypt(bytes, bytes);
            this.writeLiteral(bytes, 0, bytes.length);
        }
        else {
            this.write(creationDate);
        }
        this.write(")\n");
        this.write(this.objectFooter());
        return ref.number;
    }
    
    /**
     * Opens a new content object for the current page, flushing any open stream first. The initial
     * line width and colour go into contentBuffer; on page 1 the diagnostics text goes into
     * pageContent unless the diagnostics system property is "true". No q operator is added here:
     * flushPage supplies the outer pair.
     */
    protected final PdfOutput.ObjectRef beginPageContent() {
        if (this.streamOpen) {
            this.flushPage();
        }
        final PdfOutput.ObjectRef ref = this.newObject();
        this.write(new StringBuffer().append("").append(ref.number).append(" 0 obj\n").toString());
        super.currentPage.setContentRef(ref);
        this.setLineWidth(-1.0f);
        this.setColor(this.fillColor, false);
        if (super.pageNumber == 1) {
            String s = null;
            try {
                s = System.getProperty("pd4ml.disable.diag");
            }
            catch (Throwable t) {}
            if (s == null || !s.equalsIgnoreCase("true")) {
                this.pageContent.append(this.diagnostics.toString());
            }
        }
        this.streamOpen = true;
        return ref;
    }
    
    /**
     * Sets the clip to the printable area without painting ("re W n"). Example: 595x842 page,
     * margins left 50 right 25 top 25 bottom 25, no header or footer: "50 25 520 792 re W n". With
     * columns and no fixed scale the width is the column width.
     */
    protected final void applyClip() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.margins.left).append(" ");
        sb.append(this.margins.bottom + super.currentPage.footerHeight).append(" ");
        if (this.columnWidth > 0 && !this.fixedScale) {
            sb.append(this.columnWidth).append(" ");
        }
        else {
            sb.append(super.currentPage.width - this.margins.left - this.margins.right).append(" ");
        }
        sb.append(super.currentPage.height - this.margins.top - this.margins.bottom - super.currentPage.footerHeight - super.currentPage.headerHeight).append(" re W n\n");
        this.pageContent.append(sb.toString());
    }
    
    /**
     * Scales by scale with y flipped and moves the origin to the top-left of the content area, so
     * layout y grows downward. Example: scale 0.874, page height 842, top margin 25: "0.874 0 0
     * -0.874 50 817 cm" maps layout (0,100) to (50, about 729.6).
     */
    public final void applyCTM() {
        final StringBuffer sb = new StringBuffer();
        sb.append("% modifyCTM\n");
        sb.append(super.scale).append(" 0 0 ").append(-super.scale).append(" ").append(this.margins.left).append(" ").append(this.pageHeight - this.margins.top - super.currentPage.headerHeight).append(" cm\n");
        this.pageContent.append(sb.toString());
    }
    
    /**
     * Starts a new column inside the same stream: gsDepth plus one Q operators close every open
     * level, then a new level sets the column clip and CTM. Example: left margin 50, column width
     * 250, gap 20, column 1: x offset 50+(250+20)*1 = 320.
     */
    private final void shiftCTM() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= this.gsDepth; ++i) {
            sb.append("Q\n");
        }
        this.gsDepth = 0;
        sb.append("q\n% shiftCTM\n");
        sb.append(this.margins.left + (this.columnWidth + this.columnGap) * this.columnIndex).append(" ");
        sb.append(this.margins.bottom + super.currentPage.footerHeight).append(" ");
        sb.append(this.columnWidth).append(" ");
        sb.append(super.currentPage.height - this.margins.top - this.margins.bottom - super.currentPage.footerHeight - super.currentPage.headerHeight).append(" re W n\n");
        sb.append(super.scale).append(" 0 0 ").append(-super.scale).append(" ").append(this.margins.left + (this.columnWidth + this.columnGap) * this.columnIndex).append(" ").append(this.pageHeight - this.margins.top - super.currentPage.headerHeight).append(" cm\n");
        this.contentBuffer.append(sb.toString());
    }
    
    /**
     * A null array closes every level opened by setCTM and concatCTM. The first matrix after
     * setClipEnabled(true) has its y translation passed through translateY, written back into the
     * caller's array, and then turns translateY off for later calls.
     */
    public final void setCTM(final double[] array) {
        final StringBuffer sb = new StringBuffer();
        if (array == null) {
            for (int i = 0; i < this.ctmDepth; ++i) {
                sb.append("Q\n");
            }
            this.ctmDepth = 0;
        }
        else {
            if (!this.ctmApplied && this.ctmPending) {
                array[5] = this.translateY((float)array[5]);
                this.ctmApplied = true;
            }
            for (int j = 0; j < this.ctmDepth; ++j) {
                sb.append("Q\n");
            }
            this.ctmDepth = 1;
            sb.append("q\n% setCTM\n");
            sb.append(this.format(array[0])).append(" ").append(this.format(array[1])).append(" ").append(this.format(array[2])).append(" ").append(this.format(array[3])).append(" ").append(this.format(array[4])).append(" ").append(this.format(array[5])).append(" ").append(" cm\n");
        }
        this.contentBuffer.append(sb.toString());
    }
    
    /**
     * Pushes a matrix on top of the current one, or with null pops one level; each call opens or
     * closes exactly one q level.
     */
    public final void concatCTM(final double[] array) {
        final StringBuffer sb = new StringBuffer();
        if (array == null) {
            --this.ctmDepth;
            sb.append("Q\n");
        }
        else {
            ++this.ctmDepth;
            sb.append("q\n% concatCTM\n");
            sb.append(this.format(array[0])).append(" ").append(this.format(array[1])).append(" ").append(this.format(array[2])).append(" ").append(this.format(array[3])).append(" ").append(this.format(array[4])).append(" ").append(this.format(array[5])).append(" ").append(" cm\n");
        }
        this.contentBuffer.append(sb.toString());
    }
    
    /**
     * Writes pageContent and contentBuffer as the page's stream inside q/Q, followed by gsDepth
     * extra Q operators so every level opened in the stream is closed. contentBuffer and the clip
     * flag are reset for the next stream; pageContent is not.
     */
    private final void flushPage() {
        if (!this.streamOpen) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(this.pageContent.toString()).append("% main stream\n").append(this.contentBuffer.toString()).append("Q\n");
        for (int i = 0; i < this.gsDepth; ++i) {
            sb.append("Q\n");
        }
        this.gsDepth = 0;
        this.writeStream(sb.toString().getBytes(), super.currentPage.contentRef.number);
        this.contentBuffer = new StringBuffer();
        this.streamOpen = false;
        super.clipApplied = false;
        if (this.cacheImagesInTmpDir) {
            this.writeImages();
        }
    }
    
    /**
     * Uses the current geometry for a replacement page and returns the reference of its stream.
     */
    private final PdfOutput.ObjectRef writeTempPage() throws Exception {
        super.currentPage = new PdfOutput.Page(this.pageWidth, this.pageHeight, this.viewportHeight, this.pageInsets, this.renderWidth, super.scale, true);
        final PdfOutput.ObjectRef beginPageContent = this.beginPageContent();
        this.flushPage();
        return beginPageContent;
    }
    
    /**
     * x is emitted as a translation; y is not emitted but added to yOffset so translateY applies
     * it. Example: moveOrigin(10, 20) emits "1 0 0 1 10 0 cm" and raises yOffset by 20.
     */
    public final void moveOrigin(final int n, final int n2) {
        if (n == 0 && n2 == 0) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("1 0 0 1 ").append(n).append(" ").append("0").append(" cm %move origin\n");
        this.contentBuffer.append(sb.toString());
        this.yOffset += n2;
    }
    
    public void resetScroll() {
        this.yOffset = 0;
        this.scrollY = 0;
    }
    
    /**
     * Converts a point distance to layout units. Example: pageAreaHeight 906, n 87.4, scale 0.874
     * and n2 50 give yOffset 906-100-50+1 = 757. It also clears noBreakPos.
     */
    public void setScrollOffset(final double n, final int n2) {
        this.yOffset = this.pageAreaHeight - (int)(n / super.scale) - n2 + 1;
        this.noBreakPos = -1000000;
    }
    
    /**
     * Lowering scrollY moves later content n units further down the page.
     */
    public void scrollBy(final int n) {
        this.scrollY -= n;
    }
    
    /**
     * Entering a layer saves the layout state once for the outermost level and starts at the top
     * of the current page's slice of the document: on page 3 with pageAreaHeight 906, scrollY
     * becomes 1812. Leaving restores the saved state only when the nesting count returns to zero.
     * Anchors are ignored while inside.
     */
    public void setLayerMode(final boolean b) {
        if (b) {
            ++this.nestDepth;
            if (this.inSubLayer) {
                return;
            }
            this.savedYOffset = this.yOffset;
            this.savedScrollY = this.scrollY;
            this.savedMinBreakA = this.minBreakA;
            this.savedNextBreak = this.nextBreak;
            this.savedMinBreakB = this.minBreakB;
            this.savedAvailable = this.availableHeight;
            this.inSubLayer = true;
            this.yOffset = 0;
            this.scrollY = (super.pageNumber - 1) * this.pageAreaHeight;
            this.minBreakA = this.pageAreaHeight;
            this.minBreakB = this.pageAreaHeight;
            this.nextBreak = this.pageAreaHeight;
            this.availableHeight = this.pageAreaHeight;
        }
        else {
            if (--this.nestDepth > 0) {
                return;
            }
            if (!this.inSubLayer) {
                return;
            }
            this.nestDepth = 0;
            this.yOffset = this.savedYOffset;
            this.scrollY = this.savedScrollY;
            this.minBreakA = this.savedMinBreakA;
            this.nextBreak = this.savedNextBreak;
            this.minBreakB = this.savedMinBreakB;
            this.availableHeight = this.savedAvailable;
            this.inSubLayer = false;
        }
    }
    
    /**
     * With every marker at zero, nothing fits until newPage or recalcScale resets them.
     */
    public void resetOffsets() {
        this.minBreakA = 0;
        this.minBreakB = 0;
        this.nextBreak = 0;
        this.availableHeight = 0;
    }
    
    /**
     * With n7 negative, emits a scale-only matrix (b and c forced to 0) at the translated y, and
     * returns false without emitting anything when that y is past the page bottom. Otherwise it
     * emits the full matrix followed by a translation back by (-n5, -y). Example: n2=1, n3=-1,
     * n5=100, y=200, n7=50 gives "0 1 -1 0 150 200 cm"; when n3 is positive, n2 is negated and n7
     * is added to y instead of x. Each call opens one q level.
     */
    public boolean transformCTM(final double n, double n2, final double n3, final double n4, final double n5, final double n6, final double n7) {
        final StringBuffer sb = new StringBuffer();
        if (n7 < 0.0) {
            final int y = this.shiftY((int)n6);
            if (y >= this.availableHeight) {
                return false;
            }
            sb.append("q\n% updateCTM (scale)\n");
            this.addGsDepth(1);
            sb.append(this.format(n)).append(" ").append(0).append(" ").append(0).append(" ").append(this.format(n4)).append(" ").append(this.format(n5)).append(" ").append(this.format((double)y)).append(" cm\n");
            this.contentBuffer.append(sb.toString());
            return true;
        }
        final int y2 = this.shiftY((int)n6);
        sb.append("q\n% updateCTM (as a rule, rotate viewport)\n");
        this.addGsDepth(1);
        double n8 = n7;
        double n9 = 0.0;
        if (n3 > 0.0) {
            n2 = -n2;
            n9 = n7;
            n8 = 0.0;
        }
        sb.append(this.format(n)).append(" ").append(this.format(n2)).append(" ").append(this.format(n3)).append(" ").append(this.format(n4)).append(" ").append(this.format(n5 + n8)).append(" ").append(this.format(y2 + n9)).append(" cm\n");
        sb.append(1).append(" ").append(0).append(" ").append(0).append(" ").append(1).append(" ").append(this.format(-n5)).append(" ").append(-y2).append(" cm\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }
    
    public final void saveGraphicsState() {
        final StringBuffer sb = new StringBuffer("q\n");
        this.addGsDepth(1);
        this.contentBuffer.append(sb.toString());
    }
    
    /**
     * Q returns colour, cap and width to what they were at the matching q, so the current field
     * values are emitted again to keep the stream in step with fillColor and lineWidth.
     */
    public final void restoreGraphicsState() {
        final StringBuffer sb = new StringBuffer("Q\n");
        this.addGsDepth(-1);
        this.contentBuffer.append(sb.toString());
        this.setColor(this.fillColor, false);
        this.setLineCap(2);
        this.setLineWidth(-1.0f);
    }
    
    /**
     * Intersects the clip with the polygon; nothing is painted. Any other shape is clipped to its
     * bounding rectangle through fillRect.
     */
    public final void fillShape(final Shape shape) {
        if (!(shape instanceof Polygon)) {
            this.fillRect(shape.getBounds());
            return;
        }
        final Polygon polygon = (Polygon)shape;
        final StringBuffer sb = new StringBuffer();
        boolean b = false;
        // With an open level and no vertical offset, the previous clip level is closed first so
        // the new clip replaces it instead of being intersected with it; colour, cap and width are
        // then emitted again.
        if (this.getGsDepth() > 0 && this.yOffset == 0) {
            this.addGsDepth(-1);
            sb.append("Q\n");
            b = true;
        }
        sb.append("q\n");
        for (int i = 0; i < polygon.npoints; ++i) {
            final int n = polygon.xpoints[i];
            final int y = this.shiftY(polygon.ypoints[i]);
            sb.append(n).append(" ");
            sb.append(y).append(" ");
            if (i == 0) {
                sb.append(" m\n");
            }
            else {
                sb.append(" l\n");
            }
        }
        // The path is closed back to the first point before the clip operator.
        if (polygon.npoints > 0) {
            sb.append(polygon.xpoints[0]).append(" ");
            sb.append(this.shiftY(polygon.ypoints[0])).append(" ");
            sb.append(" l\n");
        }
        sb.append(" W n\n");
        this.addGsDepth(1);
        this.contentBuffer.append(sb.toString());
        if (b) {
            this.setColor(this.fillColor, false);
            this.setLineCap(2);
            this.setLineWidth(-1.0f);
        }
    }
    
    /**
     * Sets a rectangular clip in translated coordinates and leaves its q level open. It also
     * records the clip bottom in noBreakPos, which blocks break candidates and drops text at or
     * below it; a zero-height rectangle, or one at the origin spanning the document, page or
     * available height, clears that limit instead.
     */
    public final void fillRect(final Rectangle rectangle) {
        final Rectangle rectangle2 = (Rectangle)rectangle.clone();
        rectangle2.y = this.shiftY(rectangle.y);
        final StringBuffer sb = new StringBuffer();
        boolean b = false;
        if (this.getGsDepth() > 0 && this.yOffset == 0) {
            this.addGsDepth(-1);
            sb.append("Q\n");
            b = true;
        }
        if (rectangle.height == 0 || (rectangle.x == 0 && rectangle.y == 0 && (rectangle.height == this.documentHeight || rectangle.height == super.currentPage.height || rectangle.height == this.availableHeight))) {
            this.noBreakPos = -1000000;
        }
        else {
            this.noBreakPos = rectangle2.y + rectangle.height;
        }
        sb.append("q\n");
        sb.append(rectangle2.x).append(" ");
        // A rectangle starting more than a page above the top is written at y 0: y -1000 with
        // availableHeight 906 becomes 0.
        sb.append((rectangle2.y < -this.availableHeight) ? 0 : rectangle2.y).append(" ");
        sb.append(rectangle2.width).append(" ");
        sb.append(rectangle2.height).append(" re W n\n");
        this.addGsDepth(1);
        this.contentBuffer.append(sb.toString());
        if (b) {
            this.setColor(this.fillColor, false);
            this.setLineCap(2);
            this.setLineWidth(-1.0f);
        }
    }
    
    /**
     * A block fits when its bottom stays within availableHeight. A block taller than
     * availableHeight also returns true, so it is placed rather than deferred to a page that could
     * not hold it either.
     */
    public boolean fits(final int n, final int n2) {
        if (this.shiftY(n) + n2 > this.availableHeight) {
            if (n2 > this.availableHeight) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * With b set, the text goes to the page's fixed content at the untranslated y. Otherwise the y
     * is translated, and text above the page, above breakLimit after a shift, or at or below
     * noBreakPos is dropped. Text whose baseline is past the bottom offers its top as a break.
     * Example: availableHeight 906, y 910, fontSize 12: candidate 898, so the line starts the next
     * page.
     */
    public final void drawString(final int n, final int n2, final String s, final boolean b) {
        if (b) {
            this.drawTextAt(n, (float)n2, s, b);
        }
        else {
            final float y = this.shiftY(n2);
            final float top = y - this.fontSize;
            if (y < 0.0f || (top < this.breakLimit && y != n2)) {
                return;
            }
            if (this.noBreakPos > -1000000 && y >= this.noBreakPos) {
                return;
            }
            if (y >= this.availableHeight) {
                this.updateBreakA((int)top);
                this.updateBreak((int)top);
                this.updateBreakB((int)top);
                return;
            }
            this.drawTextAt(n, y, s, b);
        }
    }
    
    /**
     * Writes one text object: "1 0 0 -1 0 y cm" flips the y-flipped CTM back so glyphs are
     * upright, then Td places x and Tf selects the current font. Each character encodes to one
     * byte: bytes above 127 are written as octal escapes, and a newline closes the string and
     * moves down by fontSize. Example: "A\nB" at size 12 gives "(A) Tj 0 -12 TD (B) Tj". Blank
     * text is skipped.
     */
    public final void drawTextAt(final float n, final float n2, final String s, final boolean b) {
        if (s == null || s.trim().length() == 0) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        // A page with no font yet gets the current font registered so its resources list it.
        if (super.currentPage.font == null) {
            super.currentPage.addFont(new StringBuffer().append(this.currentFont.getKey()).append(this.currentFont.getStyle()).toString(), this.currentFont);
        }
        this.ensurePageStarted();
        super.currentPage.setDirty(true);
        try {
            final String text = this.convertText(s, false);
            final StringBuffer sb2 = new StringBuffer();
            final char[] charArray = text.toCharArray();
            for (int i = 0; i < charArray.length; ++i) {
                boolean b2 = false;
                int n3 = 0;
                // map a few non-Latin-1 characters to WinAnsi codes or drop them
                switch (charArray[i]) {
                    case 1026: {
                        n3 = -120;
                        b2 = true;
                        break;
                    }
                    // These cases set code 32 and fall through to the next group, so they are
                    // written as "\40"; the two cases below keep code 0 and are dropped.
                    case 8194:
                    case 8195:
                    case 8201:
                    case 8206:
                    case 8207: {
                        n3 = 32;
                    }
                    case 8204:
                    case 8205: {
                        b2 = true;
                        break;
                    }
                    // -71 masked to 0xFF is 185, written as "\271"; the first case, -120, becomes
                    // 136, written as "\210".
                    case 8470: {
                        n3 = -71;
                        b2 = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (b2 && n3 != 0) {
                    sb2.append(new StringBuffer().append("\\").append(Integer.toOctalString(0xFF & n3)).toString());
                }
                if (!b2) {
                    final byte[] bytes = new String(new StringBuffer().append("").append(charArray[i]).toString()).getBytes("WINDOWS-1252");
                    if (bytes.length > 0 && bytes[0] < 0) {
                        sb2.append(new StringBuffer().append("\\").append(Integer.toOctalString(0xFF & bytes[0])).toString());
                    }
                    else if (bytes[0] == 10) {
                        sb2.append(new StringBuffer().append(") Tj\n\t0 -").append(this.fontSize).toString()).append(" TD\n\t(");
                    }
                    else {
                        sb2.append(charArray[i]);
                    }
                }
            }
            sb.append("q\n\t").append("1 0 0 -1 0 ").append(n2).append(" cm\n\t").append("BT\n\t").append(n).append(" ").append("0").append(" Td\n\t").append("/").append(this.currentFont.getResourceName()).append(" ").append(this.fontSize).append(" Tf\n\t").append("(").append(sb2.toString()).append(") Tj\n\t").append("ET\n").append("Q\n");
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace(System.err);
        }
        if (b) {
            super.currentPage.fixedContent.append(sb.toString());
        }
        else {
            this.contentBuffer.append(sb.toString());
        }
        super.currentPage.setDirty(true);
    }
    
    /**
     * Adds a level-1 bookmark at layout y n, named by s or, when empty, by the given name. A title
     * line that would cross the bottom offers its y as a break and adds nothing. The id is the
     * hash of s, or of the name when s is null, so a second bookmark with the same title is
     * ignored. The new item is chained after the last outline of any level.
     */
    public void addBookmark(final int n, final String s, String bookmarkName) {
        if (bookmarkName == null && s == null) {
            return;
        }
        final int y = this.shiftY(n);
        final int newBreak = y;
        if (y < 0 || newBreak < this.breakLimit) {
            return;
        }
        if (y + this.fontSize >= this.availableHeight) {
            this.updateBreakA(newBreak);
            this.updateBreak(newBreak);
            this.updateBreakB(newBreak);
            return;
        }
        PdfOutput.Outline previous = null;
        if (super.outlines == null) {
            super.outlines = new ArrayList<>();
        }
        else {
            previous = (PdfOutput.Outline)super.outlines.get(super.outlines.size() - 1);
        }
        if (bookmarkName == null || bookmarkName.length() == 0) {
            bookmarkName = s;
        }
        // The target is stored in points from the page bottom via toPageY.
        final int vertOffset = this.toPageY(y);
        final int hashCode = (s != null) ? s.hashCode() : bookmarkName.hashCode();
        for (final PdfOutput.Outline existing : (List<PdfOutput.Outline>)super.outlines) {
            if (existing.id == hashCode) {
                return;
            }
        }
        final PdfOutput.Outline outline = new PdfOutput.Outline(s, bookmarkName, hashCode, super.pageNumber, vertOffset, 1);
        super.outlines.add(outline);
        if (previous != null) {
            previous.next = outline.ref.number;
            outline.prev = previous.ref.number;
        }
    }
    
    /**
     * Adds a named destination at layout y n; positions past the bottom offer a break instead, and
     * the first destination registered under a name is kept.
     */
    public void addDest(final int n, final String s) {
        final int y = this.shiftY(n);
        final int newBreak = y;
        if (y < 0 || newBreak < this.breakLimit) {
            return;
        }
        if (y >= this.availableHeight) {
            this.updateBreakA(newBreak);
            this.updateBreak(newBreak);
            this.updateBreakB(newBreak);
            return;
        }
        if (super.destinations == null) {
            super.destinations = new HashMap<>();
        }
        final int vertOffset = this.toPageY(y);
        if (super.destinations.get(s) != null) {
            return;
        }
        final PdfOutput.Destination destination = new PdfOutput.Destination(s, super.pageNumber, vertOffset);
        super.destinations.put(s, destination);
    }
    
    /**
     * Adds an outline item with the caller's id at the given level, ignoring ids already present.
     * Level-1 items are chained after the last level-1 item; deeper items are attached to the
     * parent found by findParent. A title line crossing the bottom offers a break and adds
     * nothing.
     */
    public void addOutline(final int n, final int level, final String s, final int id) {
        if (s == null && level < 0) {
            return;
        }
        final int y = this.shiftY(n);
        final int newBreak = y;
        if (y < 0 || newBreak < this.breakLimit) {
            return;
        }
        if (y + this.fontSize >= this.availableHeight) {
            this.updateBreakA(newBreak);
            this.updateBreak(newBreak);
            this.updateBreakB(newBreak);
            return;
        }
        PdfOutput.Outline previous = null;
        if (super.outlines == null) {
            super.outlines = new ArrayList<>();
        }
        final int vertOffset = this.toPageY(y);
        for (final PdfOutput.Outline existing : (List<PdfOutput.Outline>)super.outlines) {
            if (existing.id == id) {
                return;
            }
            if (existing.level != 1) {
                continue;
            }
            previous = existing;
        }
        final PdfOutput.Outline outline = new PdfOutput.Outline(null, s, id, super.pageNumber, vertOffset, level);
        if (level == 1) {
            super.outlines.add(outline);
            if (previous != null) {
                previous.next = outline.ref.number;
                outline.prev = previous.ref.number;
            }
        }
        else {
            final PdfOutput.Outline parent = outline.findParent(level);
            super.outlines.add(outline);
            parent.addChild(outline);
        }
    }
    
    /**
     * Converts the rectangle to points and stores the annotation both in the document list,
     * written by writeCatalog, and on the current page, for its /Annots. Example: scale 0.874,
     * page height 842, top margin 25, no header, rectangle (100,200,50,20) at scrollY 0 gives x
     * 50+87 = 137, y 842-25-174 = 643, size 43x17.
     */
    public void addImageAnnotation(final Rectangle rectangle, final byte[] array, final int n, final URL url, final String s, final String s2, final String s3) {
        final int y = this.shiftY((int)rectangle.getY());
        final int newBreak = y;
        if (y < 0 || newBreak < this.breakLimit) {
            return;
        }
        if (y + this.fontSize >= this.availableHeight) {
            this.updateBreakA(newBreak);
            this.updateBreak(newBreak);
            this.updateBreakB(newBreak);
            return;
        }
        final int xFromLeft = this.xFromLeft((int)rectangle.getX());
        final int vertOffset = this.toPageY(y);
        final int n2 = (int)(rectangle.getWidth() * super.scale);
        final int n3 = (int)(rectangle.getHeight() * super.scale);
        final Rectangle bounds = new Rectangle(xFromLeft, vertOffset, n2, n3);
        final PdfOutput.Annotation annotation = new PdfOutput.Annotation("", super.pageNumber, bounds, s, s2, array, n, url, s3);
        if (super.annotations == null) {
            super.annotations = new ArrayList<>();
        }
        super.annotations.add(annotation);
        super.currentPage.addAnnotation(annotation);
    }
    
    /**
     * Events named OpenAction are merged into the catalog's open-action script; other events
     * become /AA entries.
     */
    public void addJavaScript(final String s, final String s2) {
        if (super.documentActions == null) {
            super.documentActions = new ArrayList<>();
        }
        final PdfOutput.DocumentAction action = new PdfOutput.DocumentAction(s, s2);
        super.documentActions.add(action);
    }
    
    /**
     * Creates an annotation without file data, with the string in the same slot addImageAnnotation
     * receives as its sixth argument.
     */
    public void addLink(final Rectangle rectangle, final String s) {
        this.addImageAnnotation(rectangle, null, 0, null, null, s, null);
    }
    
    /**
     * Positions and scales the rectangle like addImageAnnotation and queues a link; writePagesTree
     * writes it and writePagesFor lists it on the page with the matching number.
     */
    public void addLinkAnnotation(final Rectangle rectangle, final String s, final URL url, final String s2) {
        if (s2 == null || s2 == null) {
            return;
        }
        final int y = this.shiftY((int)rectangle.getY());
        final int newBreak = y;
        if (y < 0 || newBreak < this.breakLimit) {
            return;
        }
        if (y + this.fontSize >= this.availableHeight) {
            this.updateBreakA(newBreak);
            this.updateBreak(newBreak);
            this.updateBreakB(newBreak);
            return;
        }
        final int xFromLeft = this.xFromLeft((int)rectangle.getX());
        final int vertOffset = this.toPageY(y);
        final int n = (int)(rectangle.getWidth() * super.scale);
        final int n2 = (int)(rectangle.getHeight() * super.scale);
        final PdfOutput.Link link = new PdfOutput.Link(s2, s, url, super.pageNumber, new Rectangle(xFromLeft, vertOffset, n, n2));
        super.links.add(link);
    }
    
    /**
     * Converts a translated layout y to points from the page bottom. Example: y 100, scale 0.874,
     * page height 842, top margin 25, no header: 842-25-87 = 730.
     */
    private int toPageY(final int n) {
        return this.pageHeight - this.margins.top - super.currentPage.headerHeight - (int)(n * super.scale);
    }
    
    private int xFromLeft(final int n) {
        return this.margins.left + (int)(n * super.scale);
    }
    
    /**
     * Draws an ellipse as four Bezier curves starting at the top centre; b fills and strokes with
     * the even-odd rule ("b*"), otherwise the path is closed and stroked ("s"). An 8x8 box is
     * drawn as 4x4 moved by 2 in each direction, keeping the same centre. Visibility is tested
     * only while no CTM from setCTM is active.
     */
    public void drawEllipse(float n, float n2, float n3, float n4, final boolean b) {
        if (n3 == 8.0f && n4 == 8.0f) {
            n3 = 4.0f;
            n4 = 4.0f;
            n += 2.0f;
            n2 += 2.0f;
        }
        final float y = this.translateY(n2);
        if (!this.ctmApplied) {
            if (y - 1.0f > this.minBreakB) {
                return;
            }
            // The visible band spans breakLimit to availableHeight and is renderWidth times
            // columns+1 wide so every column is covered.
            if (!new Rectangle((int)n, (int)y - 1, (int)n3, (int)n4 + 1).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
                return;
            }
        }
        final float n5 = n3 / 2.0f;
        final float n6 = n4 / 2.0f;
        final float n7 = n + n5;
        final float n8 = y + n6;
        // Bezier approximation of a quarter ellipse
        final float n9 = 0.5522422f * n5;
        final float n10 = 0.5522422f * n6;
        final StringBuffer sb = new StringBuffer();
        sb.append(this.format((double)n7)).append(' ').append(this.format((double)(n8 - n6))).append(" m\n").append(this.format((double)(n7 + n9))).append(' ').append(this.format((double)(n8 - n6))).append(' ').append(this.format((double)(n7 + n5))).append(' ').append(this.format((double)(n8 - n10))).append(' ').append(this.format((double)(n7 + n5))).append(' ').append(this.format((double)n8)).append(" c\n").append(this.format((double)(n7 + n5))).append(' ').append(this.format((double)(n8 + n10))).append(' ').append(this.format((double)(n7 + n9))).append(' ').append(this.format((double)(n8 + n6))).append(' ').append(this.format((double)n7)).append(' ').append(this.format((double)(n8 + n6))).append(" c\n").append(this.format((double)(n7 - n9))).append(' ').append(this.format((double)(n8 + n6))).append(' ').append(this.format((double)(n7 - n5))).append(' ').append(this.format((double)(n8 + n10))).append(' ').append(this.format((double)(n7 - n5))).append(' ').append(this.format((double)n8)).append(" c\n").append(this.format((double)(n7 - n5))).append(' ').append(this.format((double)(n8 - n10))).append(' ').append(this.format((double)(n7 - n9))).append(' ').append(this.format((double)(n8 - n6))).append(' ').append(this.format((double)n7)).append(' ').append(this.format((double)(n8 - n6))).append(" c\n");
        if (b) {
            sb.append("b*\n");
        }
        else {
            sb.append("s\n");
        }
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Strokes the rectangle offset by half the line width; unlike the ellipse, the visibility test
     * runs even when a CTM is active.
     */
    public final void drawRect(final float n, final float n2, final float n3, final float n4) {
        final float y = this.translateY(n2);
        if (y - 1.0f > this.minBreakB) {
            return;
        }
        if (!new Rectangle((int)n, (int)y, (int)n3, (int)n4).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(n + this.lineWidth / 2.0f).append(" ");
        sb.append(y + this.lineWidth / 2.0f).append(" ");
        sb.append(n3).append(" ");
        sb.append(n4).append(" re\nS\n");
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Tests a 10-unit-wide strip of height n2 at layout y n against the visible band.
     */
    public final boolean isVisible(final int n, final int n2) {
        final int y = this.shiftY(n);
        if (!new Rectangle(0, y, 10, n2).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
            return false;
        }
        return true;
    }
    
    /**
     * Draws a rounded rectangle whose corner ellipse has diameters n5 and n6: starting just right
     * of the top-left corner it runs along the top edge, then alternates corner curves and
     * straight edges clockwise. The 8x8 special case and visibility tests match drawEllipse.
     */
    public void drawRoundRect(float n, float n2, float n3, float n4, final float n5, final float n6, final boolean b) {
        if (n3 == 8.0f && n4 == 8.0f) {
            n3 = 4.0f;
            n4 = 4.0f;
            n += 2.0f;
            n2 += 2.0f;
        }
        final float y = this.translateY(n2);
        if (!this.ctmApplied) {
            if (y - 1.0f > this.minBreakB) {
                return;
            }
            if (!new Rectangle((int)n, (int)y - 1, (int)n3, (int)n4 + 1).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
                return;
            }
        }
        final float n7 = n5 / 2.0f;
        final float n8 = n6 / 2.0f;
        final float n9 = n + n7;
        final float n10 = y + n8;
        final float n11 = 0.5522422f * n7;
        final float n12 = 0.5522422f * n8;
        final StringBuffer sb = new StringBuffer();
        sb.append(this.format((double)n9)).append(' ').append(this.format((double)(n10 - n8))).append(" m\n");
        final float n13 = n9 + (n3 - n7 * 2.0f);
        sb.append(this.format((double)n13)).append(' ').append(this.format((double)(n10 - n8))).append(" l\n");
        sb.append(this.format((double)(n13 + n11))).append(' ').append(this.format((double)(n10 - n8))).append(' ').append(this.format((double)(n13 + n7))).append(' ').append(this.format((double)(n10 - n12))).append(' ').append(this.format((double)(n13 + n7))).append(' ').append(this.format((double)n10)).append(" c\n");
        final float n14 = n10 + (n4 - n8 * 2.0f);
        sb.append(this.format((double)(n13 + n7))).append(' ').append(this.format((double)n14)).append(" l\n");
        sb.append(this.format((double)(n13 + n7))).append(' ').append(this.format((double)(n14 + n12))).append(' ').append(this.format((double)(n13 + n11))).append(' ').append(this.format((double)(n14 + n8))).append(' ').append(this.format((double)n13)).append(' ').append(this.format((double)(n14 + n8))).append(" c\n");
        final float n15 = n13 - (n3 - n7 * 2.0f);
        sb.append(this.format((double)n15)).append(' ').append(this.format((double)(n14 + n8))).append(" l\n");
        sb.append(this.format((double)(n15 - n11))).append(' ').append(this.format((double)(n14 + n8))).append(' ').append(this.format((double)(n15 - n7))).append(' ').append(this.format((double)(n14 + n12))).append(' ').append(this.format((double)(n15 - n7))).append(' ').append(this.format((double)n14)).append(" c\n");
        final float n16 = n14 - (n4 - n8 * 2.0f);
        sb.append(this.format((double)(n15 - n7))).append(' ').append(this.format((double)n16)).append(" l\n");
        sb.append(this.format((double)(n15 - n7))).append(' ').append(this.format((double)(n16 - n12))).append(' ').append(this.format((double)(n15 - n11))).append(' ').append(this.format((double)(n16 - n8))).append(' ').append(this.format((double)n15)).append(' ').append(this.format((double)(n16 - n8))).append(" c\n");
        if (b) {
            sb.append("b*\n");
        }
        else {
            sb.append("s\n");
        }
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Uses the first n points, bounded by the y array length; fewer than two points draw nothing.
     * The bevel join ("2 j") applies only to this path, which is closed, filled and stroked, and
     * "0 j" puts the miter join back.
     */
    public void fillPolygon(final int[] array, final int[] array2, final int n) {
        final int[] xPoints = array;
        final int[] yPoints = new int[array2.length];
        int n2;
        for (n2 = 0; n2 < n && n2 < array2.length; ++n2) {
            yPoints[n2] = this.shiftY(array2[n2]);
        }
        if (n2 < 2) {
            return;
        }
        if (!new Polygon(xPoints, yPoints, n2).getBounds().intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
            return;
        }
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer("2 j ");
        sb.append(xPoints[0]).append(" ");
        sb.append(yPoints[0]).append(" m\n");
        for (int i = 1; i < n2; ++i) {
            sb.append(xPoints[i]).append(" ");
            sb.append(yPoints[i]).append(" l\n");
        }
        sb.append(" b 0 j\n");
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Fills the rectangle from 0,0 to the page width and height in the current coordinate space;
     * the q/Q pair keeps the colour from persisting.
     */
    public void fillPageBackground(final Color color) {
        final StringBuffer sb = new StringBuffer("q\n");
        sb.append((color.getRed() & 0xFF) / 255.0f).append(" ");
        sb.append((color.getGreen() & 0xFF) / 255.0f).append(" ");
        sb.append((color.getBlue() & 0xFF) / 255.0f).append(" RG\n");
        sb.append((color.getRed() & 0xFF) / 255.0f).append(" ");
        sb.append((color.getGreen() & 0xFF) / 255.0f).append(" ");
        sb.append((color.getBlue() & 0xFF) / 255.0f).append(" rg\n");
        sb.append(0).append(" ");
        sb.append(0).append(" ");
        sb.append(super.currentPage.width).append(" ");
        sb.append(super.currentPage.height).append(" re\nf\nQ\n");
        this.contentBuffer.append(sb.toString());
    }
    
    /**
     * Fills a rectangle at the translated y; the visibility tests are skipped while a CTM from
     * setCTM is active.
     */
    public final void fillRectF(final float n, final float n2, final float n3, final float n4) {
        final float y = this.translateY(n2);
        if (!this.ctmApplied) {
            if (y - 1.0f > this.minBreakB) {
                return;
            }
            if (!new Rectangle((int)n, (int)y, (int)n3, (int)n4).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
                return;
            }
        }
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(n).append(" ");
        sb.append(y).append(" ");
        sb.append(n3).append(" ");
        sb.append(n4).append(" re\nf\n");
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Converts a Java2D path segment by segment (move, line, quadratic, cubic, close); y values go
     * through translateY and x values stay as given. Filling uses "f*" for a GeneralPath with the
     * even-odd winding rule and "f" otherwise; b false strokes.
     */
    public final void drawShape(final Shape shape, final boolean b) {
        final Rectangle bounds = shape.getBounds();
        final float n = (float)bounds.getY();
        bounds.setFrame(bounds.getX(), n, bounds.getWidth() + 1.0, bounds.getHeight() + 1.0);
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        float n2 = 0.0f;
        float n3 = 0.0f;
        for (PathIterator pathIterator = shape.getPathIterator(null); !pathIterator.isDone(); pathIterator.next()) {
            final double[] array = new double[6];
            switch (pathIterator.currentSegment(array)) {
                case 0: {
                    final float n4 = (float)array[0];
                    final float y = this.translateY((float)array[1]);
                    sb.append(this.format((double)n4)).append(" ").append(this.format((double)y)).append(" m\n");
                    n2 = n4;
                    n3 = y;
                    break;
                }
                case 1: {
                    final float n5 = (float)array[0];
                    final float y2 = this.translateY((float)array[1]);
                    sb.append(this.format((double)n5)).append(" ").append(this.format((double)y2)).append(" l\n");
                    n2 = n5;
                    n3 = y2;
                    break;
                }
                case 2: {
                    // quadratic segment converted to a cubic one
                    final float n6 = (float)array[0];
                    final float y3 = this.translateY((float)array[1]);
                    final float n7 = (float)array[2];
                    final float y4 = this.translateY((float)array[3]);
                    // Example: from current point (0,0) with control (30,60) and end (60,0), the
                    // cubic control points are (20,40) and (40,40).
                    final float n8 = n7 + 0.6666667f * (n6 - n7);
                    final float n9 = n2 + 0.6666667f * (n6 - n2);
                    final float n10 = y4 + 0.6666667f * (y3 - y4);
                    sb.append(this.format((double)n9)).append(" ").append(this.format((double)(n3 + 0.6666667f * (y3 - n3)))).append(" ");
                    sb.append(this.format((double)n8)).append(" ").append(this.format((double)n10)).append(" ");
                    sb.append(this.format((double)n7)).append(" ").append(this.format((double)y4)).append(" ");
                    sb.append("c\n");
                    n2 = n7;
                    n3 = y4;
                    break;
                }
                case 3: {
                    final float n11 = (float)array[0];
                    final float y5 = this.translateY((float)array[1]);
                    final float n12 = (float)array[2];
                    final float y6 = this.translateY((float)array[3]);
                    final float n13 = (float)array[4];
                    final float y7 = this.translateY((float)array[5]);
                    sb.append(this.format((double)n11)).append(" ").append(this.format((double)y5)).append(" ");
                    sb.append(this.format((double)n12)).append(" ").append(this.format((double)y6)).append(" ");
                    sb.append(this.format((double)n13)).append(" ").append(this.format((double)y7)).append(" ");
                    sb.append("c\n");
                    n2 = n13;
                    n3 = y7;
                    break;
                }
                case 4: {
                    sb.append("h\n");
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (b) {
            sb.append("f");
            if (shape instanceof GeneralPath && ((GeneralPath)shape).getWindingRule() == 0) {
                sb.append("*");
            }
            sb.append("\n");
        }
        else {
            sb.append("S\n");
        }
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Culls against the visible band with a box at least two units wide and tall, so horizontal
     * and vertical lines still intersect; b passes exact coordinates and otherwise each end is
     * offset by half the line width.
     */
    public final void drawLine(final float n, final float n2, final float n3, final float n4, final boolean b) {
        final float y = this.translateY(n2);
        final float y2 = this.translateY(n4);
        if (!this.ctmApplied && !new Rectangle((int)n, (int)y, (int)((n3 > n) ? (n3 - n) + 1.0f : (n - n3) + 1.0f) + 1, (int)((y2 > y) ? (y2 - y) + 1.0f : (y - y2) + 1.0f) + 1).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
            return;
        }
        if (this.suppressDrawing) {
            return;
        }
        this.moveTo(n, y, b);
        this.lineTo(n3, y2, b);
    }
    
    /**
     * Without b, the point is offset by half the line width and rounded to four decimals away from
     * zero: width 1 and x 10.12341 give 10.6235.
     */
    protected final void moveTo(final float n, final float n2, final boolean b) {
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        if (b) {
            sb.append(n).append(" ");
            sb.append(n2).append(" m\n");
        }
        else {
            final BigDecimal scale = new BigDecimal(this.lineWidth / 2.0f + n);
            final BigDecimal scale2 = new BigDecimal(this.lineWidth / 2.0f + n2);
            final BigDecimal setScale = scale.setScale(4, 0);
            final BigDecimal setScale2 = scale2.setScale(4, 0);
            sb.append(setScale.toString()).append(" ");
            sb.append(setScale2.toString()).append(" m\n");
        }
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Each segment is stroked immediately, so every line is its own path.
     */
    protected final void lineTo(final float n, final float n2, final boolean b) {
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        if (b) {
            sb.append(n).append(" ");
            sb.append(n2).append(" l\nS\n");
        }
        else {
            final BigDecimal scale = new BigDecimal(this.lineWidth / 2.0f + n);
            final BigDecimal scale2 = new BigDecimal(this.lineWidth / 2.0f + n2);
            final BigDecimal setScale = scale.setScale(4, 0);
            final BigDecimal setScale2 = scale2.setScale(4, 0);
            sb.append(setScale.toString()).append(" ");
            sb.append(setScale2.toString()).append(" l\nS\n");
        }
        this.ensurePageStarted();
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
    }
    
    /**
     * Returns one graphics state per page and alpha value, creating it on first use; full opacity
     * uses a fixed reset name. writePagesFor lists the states of each page in its ExtGState
     * resources.
     */
    private String getGStateName(final int n) {
        if (super.graphicStates == null) {
            super.graphicStates = new ArrayList<>();
        }
        for (final PdfOutput.GraphicsState state : (List<PdfOutput.GraphicsState>)super.graphicStates) {
            if (state.getPage() == super.pageNumber && state.getAlpha() == n) {
                return state.getName();
            }
        }
        PdfOutput.GraphicsState state2;
        if (n == 255) {
            state2 = new PdfOutput.GraphicsState("/GStateReset", super.pageNumber, 255);
        }
        else {
            state2 = new PdfOutput.GraphicsState(null, super.pageNumber, n);
        }
        super.graphicStates.add(state2);
        return state2.getName();
    }
    
    /**
     * Emits a graphics state only when the colour is translucent or when leaving a translucent
     * colour, then sets the same RGB for stroke and fill in the 0 to 1 range: Color(255,128,0)
     * gives "1.0 0.5019608 0.0". With b set the operators go to the page's fixed content and
     * fillColor is left unchanged.
     */
    public final void setColor(final Color fillColor, final boolean b) {
        if (this.suppressDrawing || fillColor == null) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        if (fillColor.getAlpha() < 255) {
            this.currentAlphaValue = fillColor.getAlpha();
            sb.append(this.getGStateName(this.currentAlphaValue)).append(" gs\n");
        }
        else if (this.currentAlphaValue != 255) {
            sb.append(this.getGStateName(this.currentAlphaValue = 255)).append(" gs\n");
        }
        sb.append((fillColor.getRed() & 0xFF) / 255.0f).append(" ");
        sb.append((fillColor.getGreen() & 0xFF) / 255.0f).append(" ");
        sb.append((fillColor.getBlue() & 0xFF) / 255.0f).append(" RG\n");
        sb.append((fillColor.getRed() & 0xFF) / 255.0f).append(" ");
        sb.append((fillColor.getGreen() & 0xFF) / 255.0f).append(" ");
        sb.append((fillColor.getBlue() & 0xFF) / 255.0f).append(" rg\n");
        if (b) {
            super.currentPage.fixedContent.append(sb.toString());
        }
        else {
            this.fillColor = fillColor;
            this.contentBuffer.append(sb.toString());
        }
    }
    
    /**
     * A negative width re-emits the current width without changing it; restoreGraphicsState relies
     * on this.
     */
    public final void setLineWidth(final float n) {
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        if (n >= 0.0f) {
            this.lineWidth = n;
        }
        sb.append(this.lineWidth).append(" w\n");
        this.contentBuffer.append(sb.toString());
    }
    
    public final void setSquareCap() {
        if (this.suppressDrawing) {
            return;
        }
        this.setLineCap(2);
    }
    
    public final void setLineCap(final int n) {
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(n).append(" J\n");
        this.contentBuffer.append(sb.toString());
    }
    
    public final void setLineJoin(final int n) {
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(n).append(" j\n");
        this.contentBuffer.append(sb.toString());
    }
    
    /**
     * Dash lengths and phase are truncated to whole units; a null array gives a solid line "[] 0
     * d".
     */
    public final void setDash(final float[] array, final float n) {
        if (this.suppressDrawing) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                sb.append((int)array[i]);
                if (i < array.length - 1) {
                    sb.append(" ");
                }
            }
        }
        sb.append("] ");
        sb.append((int)n).append(" d\n");
        this.contentBuffer.append(sb.toString());
    }
    
    public void addUrl(final URL url, final String s, final Rectangle rectangle, final int n, final boolean b) {
        if (!this.suppressDrawing) {}
    }
    
    /**
     * Registers the image under its hash and records the hash as the header or footer image or
     * watermark, chosen by the two flags.
     */
    public void drawImageRef(final Image image, final int n, final int n2, final boolean inHeader, final boolean asWatermark, final String s) {
        if (this.suppressDrawing) {
            return;
        }
        this.addImage(image, s, s, null, null, -1);
        if (inHeader) {
            if (asWatermark) {
                super.headerWatermarkImage = s;
            }
            else {
                super.headerImage = s;
            }
        }
        else if (asWatermark) {
            super.footerWatermarkImage = s;
        }
        else {
            super.footerImage = s;
        }
    }
    
    /**
     * Creates an ICC profile entry for the view's profile, if any, and draws the image under the
     * view's hash.
     */
    public final boolean drawIccImage(final ImageView view, final int n, final int n2, final int n3, final int n4) {
        final ICC_Profile profile = view.getIccProfile();
        if (profile != null) {
            new PdfOutput.IccProfile(profile, view.getHash());
        }
        return this.drawImage(view.getImage(), n, n2, n3, n4, (Color)null, (ImageObserver)null, view.getHash());
    }
    
    /**
     * Draws an image scaled to the box with its top-left at the translated y; the matrix "w 0 0 -h
     * x y+h" maps the unit image square upright in the flipped CTM. With clipping off, an image
     * that crosses the bottom but is no taller than the page offers its top as a break and returns
     * false. A missing height follows the natural aspect: 400x300 at width 200 becomes 150 high.
     */
    public final boolean drawImage(final Image image, final int n, final int n1, final int n2, final int height, final Color color, final ImageObserver imageObserver, final String s) {
        final int y = this.shiftY(n1);
        if (!this.clipEnabled && height <= this.availableHeight) {
            if (y < 0) {
                return false;
            }
            if (y + height >= this.availableHeight) {
                this.updateBreakA(y);
                this.updateBreakB(y);
                return false;
            }
        }
        if (this.suppressDrawing) {
            return true;
        }
        this.ensurePageStarted();
        int n3;
        if (height < 0) {
            n3 = image.getHeight(imageObserver);
            if (n2 > 0) {
                final int width = image.getWidth(imageObserver);
                if (width > n2) {
                    n3 = n3 * n2 / width;
                }
            }
        }
        else {
            n3 = height;
        }
        final int n4 = (n2 < 0) ? image.getWidth(imageObserver) : n2;
        if (n4 < 1 || n3 < 1) {
            return false;
        }
        // Here the visible band starts at yOffset rather than breakLimit.
        if (!new Rectangle(n, y, n4, n3).intersects(new Rectangle(0, this.yOffset, this.renderWidth * (this.columns + 1), this.availableHeight))) {
            return false;
        }
        PD4ML.debug(new StringBuffer().append("dims ").append(n4).append(" ").append(n3).toString());
        PD4ML.debug(new StringBuffer().append("hash ").append(s).toString());
        final String name = this.addImage(image, s, s, color, imageObserver, -1);
        final StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(n4).append(" 0 0 ").append(-n3).append(" ").append(n).append(" ").append(y + n3).append(" cm\n").append("\t").append(name).append(" Do\n").append("Q\n");
        this.contentBuffer.append(sb.toString());
        super.currentPage.setDirty(true);
        return true;
    }
    
    /**
     * Places the image with an unflipped matrix at untranslated coordinates, without fit or
     * visibility tests.
     */
    public final boolean drawImageNoClip(final Image image, final int n, final int n2, final int n3, final int n4, final Color color, final ImageObserver imageObserver, final String s) {
        if (n3 < 1 || n4 < 1) {
            return false;
        }
        PD4ML.debug(new StringBuffer().append("dims ").append(n3).append(" ").append(n4).toString());
        PD4ML.debug(new StringBuffer().append("hash ").append(s).toString());
        final String name = this.addImage(image, s, s, color, imageObserver, -1);
        final StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(n3).append(" 0 0 ").append(n4).append(" ").append(n).append(" ").append(n2).append(" cm\n").append("\t").append(name).append(" Do\n").append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }
    
    /**
     * Raw-data counterpart of drawImage: n3 and n4 are the natural size used when width or height
     * is negative, and the visible band starts at 0.
     */
    public final boolean drawRawImage(final byte[] array, final byte[] array2, final int n, final int n1, final int n2, final int height, final int n3, final int n4, final String s, final String s2, final boolean b) {
        final int y = this.shiftY(n1);
        if (!this.clipEnabled && height <= this.availableHeight) {
            if (y < 0) {
                return false;
            }
            if (y + height >= this.availableHeight) {
                this.updateBreakA(y);
                this.updateBreakB(y);
                return false;
            }
        }
        if (this.suppressDrawing) {
            return true;
        }
        this.ensurePageStarted();
        final int n5 = (height < 0) ? n4 : height;
        final int n6 = (n2 < 0) ? n3 : n2;
        if (n6 >= 1 && n5 >= 1) {
            if (!new Rectangle(n, y, n6, n5).intersects(new Rectangle(0, 0, this.renderWidth * (this.columns + 1), this.availableHeight))) {
                return false;
            }
            PD4ML.debug(new StringBuffer().append("dims ").append(n6).append(" ").append(n5).toString());
            PD4ML.debug(new StringBuffer().append("hash ").append(s2).toString());
            final String name = this.addRawImage(array, array2, s2, s, n3, n4, b);
            final StringBuffer sb = new StringBuffer();
            sb.append("q\n").append(n6).append(" 0 0 ").append(-n5).append(" ").append(n).append(" ").append(y + n5).append(" cm\n").append("\t").append(name).append(" Do\n").append("Q\n");
            this.contentBuffer.append(sb.toString());
            super.currentPage.setDirty(true);
            return true;
        }
        return false;
    }
    
    public final boolean drawRawImageNoClip(final byte[] array, final byte[] array2, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final String s, final String s2, final boolean b) {
        if (n3 < 1 || n4 < 1) {
            return false;
        }
        PD4ML.debug(new StringBuffer().append("hash ").append(s2).toString());
        final String name = this.addRawImage(array, array2, s2, s, n5, n6, b);
        final StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(n3).append(" 0 0 ").append(n4).append(" ").append(n).append(" ").append(n2).append(" cm\n").append("\t").append(name).append(" Do\n").append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }
    
    /**
     * Images registered without a hash are keyed by their resource name.
     */
    public final void registerImage(String hash, final PdfOutput.ImageResource image) {
        if (hash == null) {
            hash = image.name;
        }
        super.images.put(hash, image);
    }
    
    /**
     * Reuses a matching resource when findImage returns one, otherwise creates a new "/imgK" name
     * from the counter; either way the page lists the image among its XObjects.
     */
    private final String addImage(final Image image, final String s, final String s2, final Color color, final ImageObserver imageObserver, final int n) {
        PdfOutput.ImageResource resource = this.findImage(s, s2, image);
        if (resource == null) {
            final String name = new StringBuffer().append("/img").append(super.imageCounter++).toString();
            resource = new PdfOutput.ImageResource(name, image, s, s2, color, imageObserver, n);
            this.registerImage(s, resource);
        }
        super.currentPage.addImage(resource);
        return resource.name;
    }
    
    private final String addRawImage(final byte[] array, final byte[] array2, final String s, final String s2, final int n, final int n2, final boolean b) {
        PdfOutput.ImageResource resource = this.findImage(s, s2, (Image)null);
        if (resource == null) {
            final String name = new StringBuffer().append("/img").append(super.imageCounter++).toString();
            resource = new PdfOutput.ImageResource(name, array, array2, s, s2, n, n2, b);
            this.registerImage(s, resource);
        }
        super.currentPage.addImage(resource);
        return resource.name;
    }
    
    private final void addGsDepth(final int n) {
        this.gsDepth += n;
    }
    
    private final int getGsDepth() {
        return this.gsDepth;
    }
    
    /**
     * Enabling returns false, changing nothing, when the strip at layout y n is not visible;
     * otherwise the next setCTM translates its y once and switches translateY off. Disabling
     * restores normal translation.
     */
    public boolean setClipEnabled(final boolean clipEnabled, final int n, final int n2) {
        if (clipEnabled) {
            final float y = this.shiftY(n);
            if (y - 1.0f > this.minBreakB) {
                return false;
            }
            if (!new Rectangle(0, (int)y, 10, n2).intersects(new Rectangle(0, this.breakLimit, this.renderWidth * (this.columns + 1), this.availableHeight - this.breakLimit))) {
                return false;
            }
            this.ctmPending = true;
        }
        else {
            this.ctmPending = false;
            this.ctmApplied = false;
        }
        return true;
    }
    
    public final int shiftY(final int n) {
        return (int)this.translateY((float)n);
    }
    
    /**
     * Example: yOffset 20, scrollY 906, n 1000 gives page y 114.
     */
    public final float translateY(final float n) {
        if (!this.ctmApplied) {
            return n + this.yOffset - this.scrollY;
        }
        return n;
    }
    
    public final void setDocumentHeight(final int documentHeight) {
        this.documentHeight = documentHeight;
    }
    
    public final int getDocumentHeight() {
        return this.documentHeight;
    }
    
    /**
     * Another page is needed while the next break still ends before the document height: scrollY
     * 906 plus break 906 is 1812, below 2000, so true.
     */
    public final boolean scrollNeeded() {
        PD4ML.debug(new StringBuffer().append("# needed scroll: ").append(this.getNextBreak()).toString());
        PD4ML.debug(new StringBuffer().append("# current offset: ").append(this.scrollY).toString());
        if (this.scrollY + this.getNextBreak() >= this.documentHeight) {
            return false;
        }
        return true;
    }
    
    public final void setClipFlag(final boolean clipEnabled) {
        this.clipEnabled = clipEnabled;
    }
    
    public final boolean isClipEnabled() {
        return this.clipEnabled;
    }
    
    public final void setOwner(final String author) {
        super.author = author;
    }
    
    /**
     * Only the first title set is kept.
     */
    public final void setTitle(final String title) {
        if (super.titleSet) {
            return;
        }
        super.title = title;
        super.titleSet = true;
    }
    
    public void setDiagnostics(final StringBuffer diagnostics) {
        this.diagnostics = diagnostics;
    }
    
    public void setSubject(final String subject) {
        super.subject = subject;
    }
    
    public void setKeywords(final String keywords) {
        super.keywords = keywords;
    }
    
    public void enableFixedScale() {
        this.fixedScale = true;
    }
    
    public void setBookmarkAnchor(final String printMode) {
        this.printMode = printMode;
    }
    
    /**
     * Raises capacity without moving the break markers.
     */
    public void incrementBreak(final int n) {
        this.availableHeight += n;
    }
    
    public int getPageWidth() {
        return this.pageWidth;
    }
    
    /**
     * Merges pages from..to (1-based, to -1 for all, clamped to the page count) of a parsed PDF.
     * Each selected page dictionary gets an object number, as do the objects it references, and is
     * inserted into the pages list at its source index, offset by pageNumber when preserveOrder is
     * set. Example: pages 2 and 3 without preserveOrder go to indices 1 and 2. The source outlines
     * are kept for writeOutlines.
     */
    public void drawParsedPages(final PdfMerger parser, final int from, final int to, final boolean preserveOrder) {
        if (parser == null) {
            return;
        }
        this.parser = parser;
        this.preserveOrder = preserveOrder;
        final int pageCount = parser.getPageCount();
        final int max = Math.max(from, 1);
        if (pageCount < max) {
            return;
        }
        int n = to;
        if (n == -1) {
            n = pageCount;
        }
        if (n > pageCount) {
            n = pageCount;
        }
        if (n < max) {
            return;
        }
        int n2 = 0;
        for (final PdfMerger.Dictionary h : (Vector<PdfMerger.Dictionary>)parser.getPages()) {
            if (n2 + 1 >= max && n2 + 1 <= n) {
                this.registerParsedDict(h, true, "page");
                super.pages.add(preserveOrder ? (n2 + super.pageNumber) : n2, h);
            }
            ++n2;
        }
        this.parsedPages = parser.getOutlines();
    }
    
    /**
     * A dictionary that already has a number is skipped; since b assigns the number before the
     * entries are visited, reference cycles end. Inline dictionaries (b false) stay unnumbered,
     * and only their entries are registered.
     */
    public void registerParsedDict(final PdfMerger.Dictionary h, final boolean b, final String s) {
        if (h == null || h.objectNumber > 0) {
            return;
        }
        if (b) {
            h.objectNumber = this.reserveObject("parsed").number;
        }
        for (final Object key : h.entries.keySet()) {
            this.registerReference(h.entries.get(key));
        }
    }
    
    /**
     * Same numbering rule as registerParsedDict, applied to arrays.
     */
    public void registerParsedArray(final PdfMerger.PdfArray c, final boolean b, final String s) {
        if (c.objectNumber > 0) {
            return;
        }
        if (b) {
            c.objectNumber = this.reserveObject("parsed").number;
        }
        for (final Object item : c.items) {
            this.registerReference(item);
        }
    }
    
    public int nextParsedRef() {
        return this.reserveObject("parsed").number;
    }
    
    /**
     * Writes a merged outline item's links to other outline items. Unnumbered /First, /Last, /Prev
     * and /Next targets are wrapped as new items taking the wrapper's number: /First and /Last
     * become children of this item, /Prev and /Next siblings under its parent. Each is written
     * after its own links. /Parent references point at parentNumber, and other references are
     * registered for later writing.
     */
    private void writeOutlineItem(final PdfOutput.Outline outline, final int parentNumber) {
        if (outline.source == null) {
            return;
        }
        if (outline.source.written) {
            return;
        }
        for (final Object next : outline.source.entries.keySet()) {
            final Object o = outline.source.entries.get(next);
            if (o instanceof PdfMerger.Reference && ("/First".equals(next) || "/Last".equals(next) || "/Prev".equals(next) || "/Next".equals(next))) {
                final PdfMerger.Reference e = (PdfMerger.Reference)o;
                final PdfMerger.PdfObject resolved = this.parser.resolve(e.id);
                if (!(resolved instanceof PdfMerger.Dictionary)) {
                    continue;
                }
                final PdfMerger.Dictionary h = (PdfMerger.Dictionary)resolved;
                if (h.objectNumber > 0) {
                    e.target = h.objectNumber;
                }
                else {
                    final PdfOutput.Outline item = new PdfOutput.Outline(h);
                    e.target = item.ref.number;
                    h.objectNumber = e.target;
                    if ("/First".equals(next) || "/Last".equals(next)) {
                        item.parent = outline;
                        if (outline.children == null) {
                            outline.children = new ArrayList<>();
                        }
                        outline.children.add(item);
                    }
                    else {
                        item.parent = outline.parent;
                    }
                    this.writeOutlineItem(item, outline.ref.number);
                    item.write(item.parent.ref.number, null);
                }
            }
            else if (o instanceof PdfMerger.Reference && "/Parent".equals(next)) {
                ((PdfMerger.Reference)o).target = parentNumber;
            }
            else if (o instanceof PdfMerger.Reference) {
                final PdfMerger.Reference e2 = (PdfMerger.Reference)o;
                final PdfMerger.PdfObject resolved2 = this.parser.resolve(e2.id);
                if (resolved2 instanceof PdfMerger.Dictionary) {
                    this.registerParsedDict((PdfMerger.Dictionary)resolved2, true, new StringBuffer().append("dict ").append(e2.id).toString());
                    e2.target = ((PdfMerger.Dictionary)resolved2).objectNumber;
                }
                if (resolved2 instanceof PdfMerger.Stream) {
                    this.registerParsedDict(((PdfMerger.Stream)resolved2).dictionary, true, new StringBuffer().append("stream ").append(e2.id).toString());
                    e2.target = ((PdfMerger.Stream)resolved2).dictionary.objectNumber;
                }
                if (resolved2 instanceof PdfMerger.PlainObject) {
                    e2.target = this.nextParsedRef();
                    ((PdfMerger.PlainObject)resolved2).objectNumber = e2.target;
                }
                if (resolved2 instanceof PdfMerger.PdfArray) {
                    this.registerParsedArray((PdfMerger.PdfArray)resolved2, true, new StringBuffer().append("stream ").append(e2.id).toString());
                    e2.target = ((PdfMerger.PdfArray)resolved2).objectNumber;
                }
            }
            else if (o instanceof PdfMerger.Dictionary) {
                this.registerParsedDict((PdfMerger.Dictionary)o, false, null);
            }
            else {
                if (!(o instanceof PdfMerger.PdfArray)) {
                    continue;
                }
                for (final Object item2 : ((PdfMerger.PdfArray)o).items) {
                    this.registerReference(item2);
                }
            }
        }
    }
    
    /**
     * Gives the object a reference points at its new object number by type. A plain value gets a
     * fresh number on each call, while dictionaries, streams and arrays keep the first number they
     * were given. Inline dictionaries and arrays are searched for nested references.
     */
    private void registerReference(final Object o) {
        if (o == null) {
            return;
        }
        if (o instanceof PdfMerger.Reference) {
            final PdfMerger.Reference e = (PdfMerger.Reference)o;
            final PdfMerger.PdfObject resolved = this.parser.resolve(e.id);
            if (resolved instanceof PdfMerger.Dictionary) {
                this.registerParsedDict((PdfMerger.Dictionary)resolved, true, new StringBuffer().append("dict ").append(e.id).toString());
                e.target = ((PdfMerger.Dictionary)resolved).objectNumber;
            }
            if (resolved instanceof PdfMerger.Stream) {
                this.registerParsedDict(((PdfMerger.Stream)resolved).dictionary, true, new StringBuffer().append("stream ").append(e.id).toString());
                e.target = ((PdfMerger.Stream)resolved).dictionary.objectNumber;
            }
            if (resolved instanceof PdfMerger.PlainObject) {
                e.target = this.nextParsedRef();
                ((PdfMerger.PlainObject)resolved).objectNumber = e.target;
            }
            if (resolved instanceof PdfMerger.PdfArray) {
                this.registerParsedArray((PdfMerger.PdfArray)resolved, true, new StringBuffer().append("stream ").append(e.id).toString());
                e.target = ((PdfMerger.PdfArray)resolved).objectNumber;
            }
        }
        if (o instanceof PdfMerger.Dictionary) {
            this.registerParsedDict((PdfMerger.Dictionary)o, false, null);
        }
        if (o instanceof PdfMerger.PdfArray) {
            for (final Object item : ((PdfMerger.PdfArray)o).items) {
                this.registerReference(item);
            }
        }
    }
    
    /**
     * Writes a merged dictionary once: b marks its xref entry written, encrypts its strings in
     * place when encryption and compression are on, and serializes it with i as its argument. The
     * objects it references are then written through writeParsedChildren.
     */
    private void writeParsedDict(final PdfMerger.Dictionary h, final boolean b, final int i) {
        if (this.parser == null) {
            return;
        }
        if (h.written && h.objectNumber > 0) {
            return;
        }
        if (b) {
            this.findObject(h.objectNumber).markWritten();
            if (super.compressionLevel > 0 && super.encryption != null) {
                for (final Object key : h.entries.keySet()) {
                    this.writeObjectRefs(h.entries.get(key), h.objectNumber);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append(h.objectNumber);
            sb.append(" 0 obj\n");
            sb.append(h.serialize(i));
            sb.append('\n');
            sb.append("endobj\n");
            this.write(sb.toString());
            h.written = true;
        }
        this.writeParsedChildren(h);
    }
    
    private void writeParsedChildren(final PdfMerger.Dictionary h) {
        if (h == null) {
            return;
        }
        for (final Object key : h.entries.keySet()) {
            this.writeParsedObject(h.entries.get(key));
        }
    }
    
    /**
     * Encrypts in place every string reachable through inline dictionaries and arrays, keyed by
     * object number n, and flags it as encrypted; referenced objects are encrypted when they are
     * written under their own numbers.
     */
    private void writeObjectRefs(final Object o, final int n) {
        if (o instanceof PdfMerger.Dictionary) {
            for (final Object key : ((PdfMerger.Dictionary)o).entries.keySet()) {
                this.writeObjectRefs(((PdfMerger.Dictionary)o).entries.get(key), n);
            }
        }
        if (o instanceof PdfMerger.PdfArray) {
            for (final Object item : ((PdfMerger.PdfArray)o).items) {
                this.writeObjectRefs(item, n);
            }
        }
        if (o instanceof PdfMerger.PdfString) {
            ((PdfMerger.PdfString)o).encrypted = true;
            super.encryption.setObjectNumber(n);
            super.encryption.encrypt(((PdfMerger.PdfString)o).bytes, ((PdfMerger.PdfString)o).bytes);
        }
    }
    
    /**
     * Writes a merged stream once; the written flag matters because the data is encrypted in place
     * and a second pass would encrypt it again. Empty data gives just the stream keywords. Objects
     * referenced by the stream dictionary follow.
     */
    private void writeParsedStream(final PdfMerger.Stream p) {
        if (this.parser == null) {
            return;
        }
        if (p.dictionary.written && p.dictionary.objectNumber > 0) {
            return;
        }
        this.findObject(p.dictionary.objectNumber).markWritten();
        final StringBuffer sb = new StringBuffer();
        sb.append(p.dictionary.objectNumber);
        sb.append(" 0 obj\n");
        sb.append(p.dictionary.toString());
        sb.append('\n');
        sb.append("stream\n");
        this.write(sb.toString());
        if (p.data.length > 0) {
            this.flush();
            if (super.compressionLevel > 0 && super.encryption != null) {
                super.encryption.setObjectNumber(p.dictionary.objectNumber);
                super.encryption.encrypt(p.data, p.data);
                this.writeBytes(p.data, 0, p.data.length);
            }
            else {
                this.writeBytes(p.data, 0, p.data.length);
            }
            this.write("\nendstream\nendobj\n");
        }
        else {
            this.write("endstream\nendobj\n");
        }
        p.dictionary.written = true;
        for (final Object key : p.dictionary.entries.keySet()) {
            this.writeParsedObject(p.dictionary.entries.get(key));
        }
    }
    
    private void writeParsedValue(final PdfMerger.PlainObject g) {
        if (this.parser == null) {
            return;
        }
        this.findObject(g.objectNumber).markWritten();
        final StringBuffer sb = new StringBuffer();
        sb.append(g.objectNumber);
        sb.append(" 0 obj\n");
        sb.append(g.content);
        sb.append("\nendobj\n");
        this.write(sb.toString());
        g.written = true;
    }
    
    /**
     * Falls back to a new xref entry when the array's number has none, then writes the array and
     * the objects its items reference.
     */
    private void writeParsedArray(final PdfMerger.PdfArray c) {
        if (this.parser == null) {
            return;
        }
        PdfOutput.ObjectRef object = this.findObject(c.objectNumber);
        if (object == null) {
            object = this.newObject();
        }
        object.markWritten();
        final StringBuffer sb = new StringBuffer();
        sb.append(c.objectNumber);
        sb.append(" 0 obj\n");
        sb.append(c.toString());
        sb.append("\nendobj\n");
        this.write(sb.toString());
        c.written = true;
        for (final Object item : c.items) {
            this.writeParsedObject(item);
        }
    }
    
    /**
     * Dispatches on what a reference resolves to; inline dictionaries are not written as objects
     * themselves, only what they reference.
     */
    private void writeParsedObject(final Object o) {
        if (o instanceof PdfMerger.Reference) {
            final PdfMerger.Reference e = (PdfMerger.Reference)o;
            final PdfMerger.PdfObject resolved = this.parser.resolve(e.id);
            if (resolved instanceof PdfMerger.Dictionary) {
                this.writeParsedDict((PdfMerger.Dictionary)resolved, true, -1);
            }
            if (resolved instanceof PdfMerger.Stream) {
                this.writeParsedStream((PdfMerger.Stream)resolved);
            }
            if (resolved instanceof PdfMerger.PlainObject) {
                this.writeParsedValue((PdfMerger.PlainObject)resolved);
            }
            if (resolved instanceof PdfMerger.PdfArray) {
                this.writeParsedArray((PdfMerger.PdfArray)resolved);
            }
        }
        if (o instanceof PdfMerger.Dictionary) {
            this.writeParsedDict((PdfMerger.Dictionary)o, false, -1);
        }
        if (o instanceof PdfMerger.PdfArray) {
            for (final Object item : ((PdfMerger.PdfArray)o).items) {
                this.writeParsedObject(item);
            }
        }
    }
    
    /**
     * Inserts a numbered marker as a content-stream comment line, which viewers ignore if it is
     * never replaced; endBuffer later swaps it for the buffered content.
     */
    public int addPlaceholder() {
        final String s = new StringBuffer().append("\n%% $[placeholder").append(++this.placeholderCount).append("]\n").toString();
        this.contentBuffer.append(s);
        return this.placeholderCount;
    }
    
    /**
     * Drawing goes into a fresh buffer until endBuffer puts it in place of a placeholder in the
     * outer buffer.
     */
    public void beginBuffer(final int i) {
        this.bufferStack.push(this.contentBuffer);
        this.contentBuffer = new StringBuffer();
    }
    
    /**
     * Restores the outer buffer and replaces marker n in it with the inner buffer's content; if
     * the marker is missing, the inner content is discarded. Example: outer "A" + marker 1 + "B"
     * and inner "X" give "AXB". Older runtimes lack StringBuffer.indexOf, hence the toString()
     * search.
     */
    public void endBuffer(final int n) {
        final String value = new StringBuffer().append("\n%% $[placeholder").append(n).append("]\n").toString();
        final StringBuffer sb = this.contentBuffer;
        if (this.bufferStack.size() > 0) {
            this.contentBuffer = (StringBuffer)this.bufferStack.pop();
        }
        final int n2 = PD4Device.isVersionOlder14() ? this.contentBuffer.toString().indexOf(value) : this.contentBuffer.indexOf(value);
        if (n2 >= 0) {
            if (n2 + value.length() != this.contentBuffer.length()) {
                this.contentBuffer.replace(n2, n2 + value.length(), sb.toString());
            }
            else {
                this.contentBuffer.delete(n2, n2 + value.length());
                if (PD4Device.isVersionOlder14()) {
                    this.contentBuffer.append(sb.toString());
                }
                else {
                    this.contentBuffer.append(sb);
                }
            }
        }
    }
    
    public void setPaint(final Paint paint) {
    }
}
