/*
 * Converts HTML read from readers or URLs into PDF, RTF or raster image output. Configuration
 * methods store page geometry, header/footer marks, styles, fonts, permissions and dynamic
 * parameters in fields, and most of them also log a line into callParameters. A render overload
 * checks its arguments, records the inputs and calls renderDocument, which hands off to renderRtf
 * or renderImages by outputFormat and otherwise runs the PDF pipeline. That pipeline lays out each
 * input, paints it page by page onto a PD4Device with header/footer bands and footnotes, then
 * revisits the pages for backgrounds, marks and watermarks, and may merge the result with another
 * PDF. resetRenderState then clears per-call inputs, while page settings and styles carry over to
 * the next call.
 */
package org.wellarel.pd4ml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellarel.cache.CookieManager;
import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontCache;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.HeaderFooterBand;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.html.doc.css.CssStyleCache;
import org.wellarel.html.doc.view.FootnoteBox;
import org.wellarel.html.doc.view.ImageView;
import org.wellarel.html.util.ParseContext;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.pd4ml.npdf.PdfBytes;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.stream.ReaderAsStream;
import org.wellarel.pd4ml.pdf.DocumentWriter;
import org.wellarel.pd4ml.pdf.ImageRenderer;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.RtfGraphics;
import org.wellarel.pd4ml.pdf.TiffRenderer;

/**
 * This is the main class in PD4ML. It is used to generate a PDF from HTML input.
 */
public class PD4ML extends PD4Constants  {

    /**
     * Encoding name used as the fallback whenever the file.encoding system property cannot be
     * read, and as the RTF parser encoding when none was set.
     */
    public static final String ISO8859_1 = "ISO8859_1";
        public static final String FILE_ENCODING = "file.encoding";
    /**
     * Base of the string built by getVersion; the suffixes are appended to it there.
     */
    private static String versionNumber = "399";
    /**
     * Per-call inputs. A render overload sets exactly one of inputReader, inputReaders or
     * inputUrls. The parser setup code checks them in that order (reader, then reader array, then
     * URLs), and resetRenderState nulls all of them after every render.
     */
    private Reader inputReader;
    private Reader[] inputReaders;
    private OutputStream outputStream;
    private URL baseUrl;
    private URL[] inputUrls;
    /**
     * Static, so all instances share one handler. It is created at most once, by the first
     * constructor that finds the pd4ml.config.file property; every later instance reuses it.
     */
    private static PD4ConfigHandler configHandler;


    // default page properties
    private Dimension pageSize = PD4ML.A4;
    /**
     * The java.awt.Insets constructor order is top, left, bottom, right, so the defaults are 25
     * top, 50 left, 25 bottom and 25 right, in the same points as pageSize.
     */
    private Insets pageInsets = new Insets(25, 50, 25, 25);

    // default user-space width
    private int htmlWidth = 640;
    /**
     * Public flags that renderDocument reads directly, so callers may also set them without going
     * through the logging setters.
     */
    public boolean adjustHtmlWidthFlag = false;
    public boolean fitPageVertically = false;
    public boolean fitPageVerticallyAndCenter = false;
    private boolean protectPhysicalUnits = false;
    private boolean interpolateFlag = false;
    private boolean imageSplitFlag = true;
    private String authorName;
    private String documentTitle;
    private String resolvedTitle;
    private String resolvedAuthor;
    private PD4PageMark headerMark = null;
    private PD4PageMark footerMark = null;
    /**
     * Set together by setPermissions. permissionsEnabled holds the keyLength128 argument and is
     * passed as the third argument of PD4Device.setPassword.
     */
    private String permissionPassword = null;
    private boolean permissionsEnabled = true;
    private int permissionFlags = 0;
    private boolean tableBreaks = false;
    private Map dynamicParams = null;
    private Map documentActions = null;
    private String ttfPath;
    private boolean embedTtfFlag;
    private String defaultTtfNormal;
    private String defaultTtfBold;
    private String defaultTtfItalic;
    private boolean generateFormsFlag = false;
    private String formFont;
    /**
     * Running log of configuration calls, one line per call, each prefixed with "%". It is handed
     * to every PD4Device through setCallParameters. It is never cleared; resetRenderState only
     * appends a "% ." separator line.
     */
    private StringBuffer callParameters = new StringBuffer();
    public boolean debug = false;
    private boolean profileFlag = false;
    private String documentEncoding;
    private boolean bookmarksFromHeadings = false;
    private boolean bookmarksFromAnchors = false;
    public boolean disableHyperlinksFlag = false;
    private boolean ignoreCharsetFlag = false;
    /**
     * Fixed table of 40 extra style sheets. addStyle fills the first free slot, so the used slots
     * always form a contiguous prefix, which is what resetAddedStyles relies on when it stops at
     * the first null.
     */
    PD4MLHtmlParser.AdditionalStyle[] additionalStyles = new PD4MLHtmlParser.AdditionalStyle[40];

    private String sessionId;
    private CookieManager cookieManager;
    private ServletContext servletContext;
    private boolean taglibMode = false;
    private int multicolumnCount = 1;
    private int multicolumnGap = 0;
    private boolean legacyRtl;
    private Properties rendererProperties;
    private String pageRange;
    /**
     * Statistics of the most recent render, reset at the start of renderDocument and read back
     * through getLastRenderInfo.
     */
    private int totalPages;
    private int documentHeightPx;
    private int rightEdgePx;
    private boolean showPrintDialog;
    /**
     * Created fresh at the start of every renderDocument call, before the RTF and image branches.
     * It stays null until the first render.
     */
    private Vector statusMessages;
    private boolean pdfaMode = false;

            /**
             * Static flag read by getVersion for the version suffix and by the PDF/A warnings.
             */
            private static boolean dmsLicensed = false;

            /**
             * Compared case-insensitively in renderDocument. rtf and rtfwmf go to renderRtf; png8,
             * png24, tiff and tiffcomp go to renderImages; any other value produces PDF.
             */
            private String outputFormat = "pdf";
    private HashMap userMetaData;
    private ResourceCache resourceCache = null;
    /**
     * Maps a page index to the page number printed on it. It is filled only after a page-number
     * override appears, and is read by measureBandHeight, drawBandOnPage, drawMarkHtmlBands and
     * printHeaderAndFooter.
     */
    private HashMap pageNumbers;
    private boolean permissionsSet;
    private boolean absoluteAddressSpace = false;
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;
    /**
     * Number printed on the first page. When greater than 1 it is pushed into both marks and into
     * each header/footer band. It is set through setDynamicParams with the
     * pd4ml.initial.page.number key.
     */
    private int initialPageNumber = 1;
    /**
     * A value of -1 means the size is not set yet. prepareDocument then fills the width from
     * htmlWidth and the height from predictPageHeight; outputFormat with a size sets both to at
     * least 32.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Merge request recorded by merge(). mergeReader is converted into mergeStream at render time,
     * and mergeStream is cleared by resetRenderState.
     */
    private InputStream mergeStream;
    private Reader mergeReader;
    private int mergeFirstPage;
    private int mergeLastPage;
    private boolean mergeFlag;
    private PD4ProgressListener progressListener;
    private ProgressMeter progressMeter;
    /**
     * When true, maxBarHeight uses the full user-space height instead of one third of it. It is
     * set by the pd4ml.header.height.limit=false dynamic parameter.
     */
    private boolean ignoreHeaderLimit = false;


    public static final boolean isDemoMode() {
        return DocumentWriter.isDemo();
    }

    public static final boolean isPro() {
        return true;
    }

    /**
     * Appends suffixes to versionNumber. isPro returns true, so the result is at least "399 Pro";
     * " DMS" is added when dmsLicensed is set, and " (eval)" in demo mode.
     */
    public static String getVersion() {
        return versionNumber + (isPro() ? " Pro" : "") + (dmsLicensed ? " DMS" : "")
                + (isDemoMode() ? " (eval)" : "");
    }

    /**
     * This constructor creates a default (A4) page-size PD4ML object
     */
    public PD4ML() {
        // Optional external configuration. A handler is created only when the pd4ml.config.file
        // system property is set and no shared handler exists yet. The first instance to reach
        // this point initialises it with a reference to itself. Any failure, including an unknown
        // handler class, is swallowed, so construction always continues.
        try {   // OK even if the property is not defined
            String configFile = System.getProperty("pd4ml.config.file");
            if (configFile != null && configHandler == null) {
                // A custom handler class is tried with Class.forName, then the thread context
                // class loader, then the class loader of ResourceCache. Only a failure of the
                // third lookup reaches the outer catch. Without the class property, a plain
                // PD4ConfigHandler is used.
                String handlerClassName = System.getProperty("pd4ml.config.handler.class");
                if (handlerClassName != null) {
                    Object h = null;
                    Class handlerClass;
                    try {
                        handlerClass = Class.forName(handlerClassName);
                    } catch (ClassNotFoundException e) {
                        try {
                            handlerClass = Thread.currentThread().getContextClassLoader().loadClass(handlerClassName);
                        } catch (ClassNotFoundException e2) {
                            handlerClass = ResourceCache.class.getClassLoader().loadClass(handlerClassName);
                        }
                    }
                    if (handlerClass != null)   
                        configHandler = (PD4ConfigHandler) handlerClass.newInstance();
                } else {
                    configHandler = new PD4ConfigHandler();
                }
                if (configHandler != null)
                    configHandler.init(this, configFile);
            }
            // With applyLater unset, the handler's settings are applied now, bracketed by marker
            // lines in callParameters. Otherwise renderDocument applies them at the start of each
            // render, which lets them take precedence over setters called before rendering.
            if (configHandler != null && !configHandler.applyLater) {
                callParameters.append("% extra config begin\n");
                configHandler.apply(this);
                callParameters.append("% extra config end\n");
            }
        } catch (Throwable t) {
        }

        // Starting without a cache makes the first parser create one. The cache that parser
        // returns is stored back at the end of a render and reused by the next.
        resourceCache = null;
        String docId = null;
        try {
            docId = System.getProperty("pd4ml.document.id");
        } catch (Throwable t) {   // ignore
        }
        
        // The environment lines (version, JDK, OS) are logged only when the pd4ml.document.id
        // property is absent. The file encoding line below is logged in both cases.
        if (docId == null) {
            callParameters.append("% PD4ML version: " + getVersion() + "\n");
            callParameters.append("% JDK version: " + System.getProperty("java.version") + "\n");
            callParameters.append("% OS version: " + System.getProperty("os.name") + " ");
            callParameters.append(System.getProperty("os.version") + "\n");
        }

        try {
            callParameters.append("% File encoding: " + System.getProperty(FILE_ENCODING) + "\n");
        } catch (Throwable t) {   // ignore
        }
        try {
            // Only the value "document", in any case, turns absolute address space on. Nothing in
            // this class turns it off again; setDynamicParams can also turn it on.
            if ("document".equalsIgnoreCase(System.getProperty("pd4ml.absolute.address.space")))
                absoluteAddressSpace = true;
        } catch (Throwable t) {   // ignore
        }
        try {
            if ("true".equalsIgnoreCase(System.getProperty("pd4ml.legacy.rtl.mode")))
                legacyRtl = true;
        } catch (Throwable t) {   // ignore
        }
        cookieManager = new CookieManager();

        try {
            // The legacy body margin rule goes through addStyle, so it occupies one of the 40
            // style slots and is removed by resetAddedStyles like any other added style.
            if ("true".equalsIgnoreCase(System.getProperty("pd4ml.legacy.body.margin", "false"))) {
                addStyle("BODY { margin: 0; padding: 8 }", false); // legacy body margin
            }
        } catch (Throwable t) {   // ignore
        }

    }   

    /**
     * Only records the PDF to merge with and the page window to keep. The actual work happens at
     * the end of renderDocument. firstPage and lastPage select the kept pages of the merged PDF,
     * where a lastPage of 0 or less keeps pages up to the end, and firstTime is passed through to
     * PdfDocument.writeTo. mergeStream is cleared after every render, so merge must be called
     * again before each render that needs it.
     */
    public void merge(InputStream is, int firstPage, int lastPage, boolean firstTime) {
        if (debug) if (!isPro()) {
            System.err.println("WARNING: merge() takes no effect in non-Pro PD4ML versions");
        }
        mergeStream = is;
        mergeFirstPage = firstPage;
        mergeLastPage = lastPage;
        mergeFlag = firstTime;
    }

    /**
     * Same as the stream variant, except that the reader is wrapped in a ReaderAsStream at render
     * time and then handled exactly like a stream.
     */
    public void merge(Reader r, int firstPage, int lastPage, boolean firstTime) {
        if (debug) if (!isPro()) {
            System.err.println("WARNING: merge() takes no effect in non-Pro PD4ML versions");
        }
        mergeReader = r;
        mergeFirstPage = firstPage;
        mergeLastPage = lastPage;
        mergeFlag = firstTime;
    }

    /**
     * This method does the actual conversion.
     *
     * @param inputReader  a stream reader linked to the source of HTML
     * @param outputStream a stream that conversion results will be written to
     * @throws InvalidParameterException if the reader or the output stream is null
     * @throws IOException              if any fairly IO-problem appears
     */
    public void render(InputStreamReader inputReader,
                       OutputStream outputStream)
            throws InvalidParameterException, IOException {

        // Both arguments are checked before any field is assigned, so a rejected call leaves the
        // previous inputs untouched.
        if (inputReader == null) {
            throw new InvalidParameterException("input stream reader is null");
        }

        if (outputStream == null) {
            throw new InvalidParameterException("output stream is null");
        }

        this.inputReader = inputReader;
        this.outputStream = outputStream;
        // The reader's own encoding replaces any value set earlier by overrideDocumentEncoding,
        // while ignoreCharsetFlag keeps whatever value it already had.
        documentEncoding = inputReader.getEncoding();
        renderDocument();
    }

    /**
     * Unlike the InputStreamReader form, documentEncoding is left as it is. When it is still null,
     * renderDocument later fills it from file.encoding, falling back to ISO8859_1.
     */
    public void render(StringReader inputReader,
                       OutputStream outputStream)
            throws InvalidParameterException, IOException {

        if (inputReader == null) {
            throw new InvalidParameterException("input stream reader is null");
        }

        if (outputStream == null) {
            throw new InvalidParameterException("output stream is null");
        }

        this.inputReader = inputReader;
        this.outputStream = outputStream;
        renderDocument();
    }

    /**
     * This method does the actual conversion.
     *
     * @param inputReader  a stream reader linked to the source of HTML
     * @param outputStream a stream that conversion results will be written to
     * @param documentBase base for all relative URLs inside this document
     * @throws InvalidParameterException if the document base, the reader or the output stream is null
     * @throws IOException              if any fairly IO-problem appears
     */
    public void render(InputStreamReader inputReader,
                       OutputStream outputStream,
                       URL documentBase)
            throws InvalidParameterException, IOException {

        // The base URL is stored first because the two-argument overload it delegates to never
        // touches baseUrl. A null base is rejected here, while the two-argument form accepts a
        // render without a base.
        if (documentBase == null) {
            throw new InvalidParameterException("document base is null. use another render() method");
        }

        baseUrl = documentBase;
        documentEncoding = inputReader.getEncoding();
        render(inputReader, outputStream);
    }

    public void render(StringReader inputReader,
                       OutputStream outputStream,
                       URL documentBase,
                       String encoding)
            throws InvalidParameterException, IOException {

        // The value "default", in any case, selects the platform file.encoding with ISO8859_1 as
        // fallback, and leaves the document's charset handling as it was. Any other value forces
        // that encoding and sets ignoreCharsetFlag, the same as overrideDocumentEncoding.
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                documentEncoding = System.getProperty(FILE_ENCODING, ISO8859_1);
            } catch (Throwable t) {
                documentEncoding = ISO8859_1;
            }
        } else {
            documentEncoding = encoding;
            ignoreCharsetFlag = true;
        }
        render(inputReader, outputStream, documentBase);
    }

    public void render(StringReader inputReader,
                       OutputStream outputStream,
                       URL documentBase)
            throws InvalidParameterException, IOException {

        // Same rule as the InputStreamReader overload with a base: the base must be non-null and
        // is stored before delegating.
        if (documentBase == null) {
            throw new InvalidParameterException("document base is null. use another render() method");
        }

        baseUrl = documentBase;
        render(inputReader, outputStream);
    }

    /**
     * Each string becomes its own document in one PDF, and every document after the first starts
     * on a new page. documentBase may be null here. With more than one reader, adjustHtmlWidth is
     * not applied and any table of contents is turned off; the RTF and image paths read only the
     * first reader.
     */
    public void render(StringReader[] inputReaders,
                       OutputStream outputStream,
                       URL documentBase)
            throws InvalidParameterException, IOException {
        if (inputReaders == null) {
            throw new InvalidParameterException("input stream reader array is null");
        }
        if (inputReaders.length < 1) {
            throw new InvalidParameterException("input stream reader array is empty");
        }

        if (outputStream == null) {
            throw new InvalidParameterException("output stream is null");
        }

        baseUrl = documentBase;
        this.inputReaders = inputReaders;
        this.outputStream = outputStream;

        renderDocument();
    }

    /**
     * This method does the actual conversion.
     *
     * @param input        HTML page source URL
     * @param outputStream a stream that conversion results will be written to
     * @throws InvalidParameterException if the output stream is null
     * @throws IOException              if any fairly IO-problem appears
     */
    public void render(String input, OutputStream outputStream)
            throws MalformedURLException, InvalidParameterException, IOException {
        // Constructing the URL throws MalformedURLException for a malformed string before any
        // field changes.
        render(new URL(input), outputStream);
    }

    /**
     * This method does the actual conversion.
     *
     * @param url          HTML page source URL
     * @param outputStream a stream that conversion results will be written to
     * @throws InvalidParameterException if the URL or the output stream is null
     * @throws IOException              if any fairly IO-problem appears
     */
    public void render(URL url, OutputStream outputStream)
            throws InvalidParameterException, IOException {

        if (url == null) {
            throw new InvalidParameterException("URL is null");
        }

        if (outputStream == null) {
            throw new InvalidParameterException("output stream is null");
        }
        // The URL also becomes baseUrl, so relative references inside the page resolve against the
        // page's own address.
        callParameters.append("% call with URL\n");

        inputUrls = new URL[1];
        inputUrls[0] = url;
        baseUrl = url;

        this.outputStream = outputStream;
        renderDocument();
    }

    /**
     * This method does the actual conversion.
     *
     * @param url          HTML page source URLs
     * @param outputStream a stream that conversion results will be written to
     * @throws InvalidParameterException if the URL array is null, empty or contains null, or the output stream is null
     * @throws IOException              if any fairly IO-problem appears
     */
    public void render(URL[] url, OutputStream outputStream)
            throws InvalidParameterException, IOException {

        // Every element is checked before anything is logged or stored, so a rejected array leaves
        // the instance unchanged. baseUrl is not set here; each URL is given to its own parser
        // instead.
        if (url == null || url.length == 0) {
            throw new InvalidParameterException("array of URLs is null or empty");
        }

        if (outputStream == null) {
            throw new InvalidParameterException("output stream is null");
        }

        for (int i = 0; i < url.length; i++) {
            if (url[i] == null) {
                throw new InvalidParameterException("array of URLs contains a null value (index=" + i + ")");
            }
        }
        callParameters.append("% call with URL[]\n");

        inputUrls = url;

        this.outputStream = outputStream;
        renderDocument();
    }

    /**
     * This method puts some additional information to command output.
     */
    public void enableDebugInfo() {
        debug = true;
    }

    // TTF
    public void useTTF(String base, boolean embedFonts) throws FileNotFoundException {
        // The path is passed to every parser and to PD4Device.embedFontsFrom. A non-null path also
        // makes each document run splitContentElementsByScriptGroups before layout.
        if (debug) if (!isPro()) {
            System.err.println("WARNING: useTTF() takes no effect in non-Pro PD4ML versions");
        }
        callParameters.append("% ttf: " + base + "\n");
        ttfPath = base;
        embedTtfFlag = embedFonts;
    }

    // PDF forms
    public void generatePdfForms(boolean forms, String fontName) {
        // The forms flag reaches each document through setGenerateForms, except in PDF/A mode,
        // where renderDocument skips that call. fontName is passed to setFormFont in every mode.
        callParameters.append("% pdfforms: " + forms + ", " + fontName + "\n");

        if (debug) if (!isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro PD4ML versions");
        }
        generateFormsFlag = forms;
        formFont = fontName;
    }

    // Multicolumn
    public void generateMulticolumn(int columnCount, int columnGap, boolean gapInMm) {
        // The column count is clamped to at least 1. When gapInMm is true the gap is converted to
        // points with translate; for example, 5 mm gives 5 × 2.835 = 14.175, plus 0.5 is 14.675,
        // truncated to 14. Both values are reset to 1 and 0 after each render.
        callParameters.append("% multicolumn: " + columnCount + ", " + columnGap + (gapInMm ? "mm" : "pt") + "\n");

        if (debug) if (!isPro()) {
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro PD4ML versions");
        }
        multicolumnCount = Math.max(1, columnCount);
        multicolumnGap = gapInMm ? translate(columnGap) : columnGap;
    }

    // web extension
    public void useServletContext(ServletContext servletContext) {
        // The context is passed to every parser built afterwards, including the header and footer
        // template parsers.
        callParameters.append("% useServletContext\n");
        this.servletContext = servletContext;
    }

    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
        // The request and response are attached to the resource cache of each parser through
        // setHttpRequest, and both are cleared by resetRenderState after the render.
        this.httpRequest = request;
        this.httpResponse = response;

    }

    public void setDefaultTTFs(String normal, String bold, String italic) {
        if (debug) if (!isPro()) {
            System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro PD4ML versions");
        }
        callParameters.append("% defTTF: " + normal + "/" + bold + "/" + italic + "\n");
        // The three file names go to every parser as the fallback normal, bold and italic fonts.
        defaultTtfItalic = italic;
        defaultTtfBold = bold;
        defaultTtfNormal = normal;
    }

    public void enableRenderingPatch(boolean apply) {
        // Only appends the choice to callParameters; no other state changes.
        callParameters.append("% patch: " + apply + "\n");
    }

    public void useAdobeFontMetrics(boolean apply) {
        callParameters.append("% metrics: " + apply + "\n");
    }

    public void generateOutlines(boolean fromHeadings) {
        // True enables bookmarks from headings and false enables bookmarks from anchors. Neither
        // flag is ever cleared by this method, so calling it twice with different values enables
        // both.
        callParameters.append("% outlines: " + fromHeadings + "\n");
        if (fromHeadings) {
            bookmarksFromHeadings = true;
        } else {
            bookmarksFromAnchors = true;
        }
    }

    public void setSessionID(String sessionId) {
        // Passed to every parser. It is not cleared after a render, so it applies to later renders
        // as well.
        callParameters.append("% sessionID: " + sessionId + "\n");
        this.sessionId = sessionId;
    }
    
    public void overrideDocumentEncoding(String encoding) {
        // Also sets ignoreCharsetFlag, which is passed to each parser through setIgnoreCharset.
        // The encoding itself is cleared after the render, but the flag is not.
        callParameters.append("% override encoding: " + encoding + "\n");
        documentEncoding = encoding;
        ignoreCharsetFlag = true;
    }

    public void disableHyperlinks() {
        callParameters.append("% disable hyperlinks\n");
        disableHyperlinksFlag = true;
    }

    public void enableImgSplit(boolean enable) {
        // Passed to the main and table-of-contents devices through enableImgSplit. After content
        // generation the main device is switched back to splitting for the background pass
        // regardless of this setting.
        callParameters.append("% image split: " + enable + "\n");
        imageSplitFlag = enable;
    }
    
    public void enableTableBreaks(boolean enable) {
        // Besides setting the flag passed to each document, enabling adds the no-break rule
        // through addStyle. That takes a style slot and throws when all 40 are in use. Disabling
        // does not remove a rule that was already added.
        callParameters.append("% table breaks: " + enable + "\n");
        tableBreaks = enable;
        if (enable) {
            addStyle("tr, table { page-break-inside: avoid }", false);
        }
    }

    /**
     * Same rule as enableTableBreaks, but it is written into the table directly. It takes the
     * first free slot, or overwrites slot 39 when the table is full, so this method never throws.
     */
    public void enableSmartTableBreaks(boolean enable) {
        callParameters.append("% sm table breaks: " + enable + "\n");
        tableBreaks = enable;
        if (enable) {
            PD4MLHtmlParser.AdditionalStyle smartBreaksStyle = new PD4MLHtmlParser.AdditionalStyle("tr, table { page-break-inside: avoid }", false);
            for (int i = 0; i < 40; i++) {
                if (additionalStyles[i] == null || i == 39) {
                    additionalStyles[i] = smartBreaksStyle;
                    return;
                }
            }
        }
    }

    public void setPageHeader(PD4PageMark pageHeader) throws InvalidParameterException {
        // The new header is checked together with the current size, insets and footer by
        // checkMarginsFit. If the check fails, the previous header is restored before the
        // exception propagates.
        if (pageHeader == null) {
            throw new InvalidParameterException("invalid header config (null)");
        }
        callParameters.append("% header: " + pageHeader.toString() + "\n");
        PD4PageMark oldPageHeader = headerMark;
        headerMark = pageHeader;
        try {
            checkMarginsFit();
        } catch (InvalidParameterException e) {
            headerMark = oldPageHeader;
            throw e;
        }
    }

    public void setPageFooter(PD4PageMark pageFooter) throws InvalidParameterException {
        // The same validate-and-restore sequence as setPageHeader, applied to the footer.
        if (pageFooter == null) {
            throw new InvalidParameterException("invalid footer config (null)");
        }
        callParameters.append("% footer: " + pageFooter.toString() + "\n");
        PD4PageMark oldPageFooter = footerMark;
        footerMark = pageFooter;
        try {
            checkMarginsFit();
        } catch (InvalidParameterException e) {
            footerMark = oldPageFooter;
            throw e;
        }
    }

    public void setPageSizeMM(Dimension d) throws InvalidParameterException {

        // Only the predefined page-size constants skip conversion, and the == test means it must
        // be the constant object itself. A Dimension built with the same numbers is treated as
        // millimetres and converted with translate; for example, 210 gives 595.
        if (d == null) {
            throw new InvalidParameterException("invalid page size (null)");
        }

        if (d == A10 || d == A9 || d == A8 || d == A7 || d == A6 ||
                d == A5 || d == A4 || d == A3 || d == A2 || d == A1 || d == A0 ||
                d == ISOB5 || d == ISOB4 || d == ISOB3 || d == ISOB2 ||
                d == ISOB1 || d == ISOB0 || d == HALFLETTER || d == LETTER ||
                d == TABLOID || d == LEDGER || d == NOTE || d == LEGAL) {

            setPageSize(d);
        } else {

            setPageSize(new Dimension(
                    translate(d.width),
                    translate(d.height)));
        }
    }

    public void setPermissions(String pwd, int permissions, boolean keyLength128) {
        // A blank or whitespace-only password is stored as null. At merge time the literal "empty"
        // is also mapped to null. In PDF/A mode the password is not applied and a status message
        // is recorded instead.
        if (pwd != null && pwd.trim().length() == 0) {
            pwd = null;
        }
        permissionPassword = pwd;
        callParameters.append("% setPermissions: " + permissions + "\n");
        permissionsSet = true;
        permissionFlags = permissions;
        permissionsEnabled = keyLength128;
    }

    public void setCookie(String k, String v) {
        // Only the cookie name is logged. The value goes straight into the CookieManager shared
        // with every parser.
        callParameters.append("% setCookie: " + k + "\n");
        cookieManager.addCookie(k, v);
    }

    public void addDocumentActionHandler(String action, String jsStatement) {
        callParameters.append("% setActionHandler: " + action + "\n");
        // Only these six keys are accepted; any other action is logged and silently dropped.
        // Repeating a key replaces its script, and the map is cleared after each render.
        if (action.equals("OpenAction") || action.equals("DC") || action.equals("WS") ||
                action.equals("DS") || action.equals("WP") || action.equals("DP")) {
            if (documentActions == null) {
                documentActions = new HashMap();
            }
            documentActions.put(action, jsStatement);
        }
    }

   /**
     * The method used to set page-size. It must be compatible
     * with the current insets, header and footer.
     *
     * @param pageSize size of pages to be generated
     * @throws IllegalArgumentException if size is null, negative or too small
     */
    public void setPageSize(Dimension pageSize) throws InvalidParameterException {

        // The new size must leave room for the current insets, for example 595 − 50 − 25 = 520 >
        // 0. checkMarginsFit then also accounts for the header and footer, and the old size is
        // restored if that check fails.
        if (pageSize == null) {
            throw new InvalidParameterException("invalid page size (null)");
        }

        if (pageSize.width <= 0) {
            throw new InvalidParameterException("invalid page width");
        }

        if (pageSize.height <= 0) {
            throw new InvalidParameterException("invalid page height");
        }
        if (pageSize.width - pageInsets.left - pageInsets.right <= 0) {
            throw new InvalidParameterException(
                    "specified page width is smaller that current horizontal insets." +
            "(left: " + pageInsets.left + "points right: " +
                    pageInsets.right + "points)");
        }
        if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0) {
            throw new InvalidParameterException(
                    "specified page height is smaller that current vertical insets." +
            "(top: " + pageInsets.top + "points bottom: " +
                    pageInsets.bottom + "points)");
        }
        callParameters.append("% size: " + pageSize.toString() + "\n");
        Dimension oldPageSize = this.pageSize;
        this.pageSize = pageSize;
        try {
            checkMarginsFit();
        } catch (InvalidParameterException e) {
            this.pageSize = oldPageSize;
            throw e;
        }
    }

    // additional check 
    private void checkMarginsFit() throws InvalidParameterException {
        // A mark counts toward the height only when it has a title or page-number template for
        // page 1, so a mark with only an HTML template adds nothing here. For example, height 842
        // − header 30 − footer 20 − 25 − 25 = 742 > 0 passes.
        int headerHeight = 0;
        if (headerMark != null) {
            if (headerMark.getTitleTemplate(1) != null ||
                    headerMark.getPageNumberTemplate(1) != null) {
                headerHeight = headerMark.getAreaHeight();
            }
        }
        int footerHeight = 0;
        if (footerMark != null) {
            if (footerMark.getTitleTemplate(1) != null ||
                    footerMark.getPageNumberTemplate(1) != null) {
                footerHeight = footerMark.getAreaHeight();
            }
        }
        if (pageSize.height - headerHeight - footerHeight - pageInsets.top - pageInsets.bottom <= 0) {
            throw new InvalidParameterException(
                    "specified current vertical insets, header and/or footer heights are " +
                            "greater than page height.");
        }
    }

    /**
     * The method to set up page insets (all four) in millimetres. If inset bounds
     * are not compatible with size, the call will fail.
     * Note insets passed should be from physical corner of the page.
     * Margins area is common for html document layout (portrait or landscape)
     *
     * @param insets insets size to be applied to each page
     * @throws IllegalArgumentException if any inset is negative, or sum of insets is too big
     */
    public void setPageInsetsMM(Insets insets) throws InvalidParameterException {
        // Each side is converted separately with translate, keeping the Insets order of top, left,
        // bottom, right. For example, 10 mm becomes 28, from 28.35 + 0.5 truncated.
        if (insets == null) {
            throw new InvalidParameterException("invalid insets (null)");
        }

        setPageInsets(new Insets(translate(insets.top),
                translate(insets.left),
                translate(insets.bottom),
                translate(insets.right)));
    }

    /**
     * The method to set up page insets (all four). If inset bounds
     * are not compatible with size, the call will fail.
     * Note insets passed should be from physical corner of the page.
     * Margins area is common for html document layout (portrait or landscape)
     *
     * @param insets insets size to be applied to each page
     * @throws IllegalArgumentException if any inset is negative, or sum of insets is too big
     */
    public void setPageInsets(Insets insets) throws InvalidParameterException {
        if (insets == null) {
            throw new InvalidParameterException("invalid insets (null)");
        }
        // Negative insets are rejected first, then the fit against the current page size. The
        // header and footer are checked last by checkMarginsFit, with rollback to the old insets
        // on failure.
        if (insets.top < 0 || insets.bottom < 0 ||
                insets.right < 0 || insets.left < 0) {
            throw new InvalidParameterException("invalid insets (some are less than 0)");
        }
        if (pageSize.width - insets.left - insets.right <= 0) {
            throw new InvalidParameterException(
                    "current page width is smaller that specified horizontal insets." +
                    "(width: " + pageSize.width + "points)");
        }
        if (pageSize.height - insets.top - insets.bottom <= 0) {
            throw new InvalidParameterException(
                    "current page height is smaller that specified vertical insets." +
                    "(height: " + pageSize.height + "points)");
        }
        callParameters.append("% insets: " + insets.toString() + "\n");
        Insets oldPageInsets = this.pageInsets;
        this.pageInsets = insets;
        try {
            checkMarginsFit();
        } catch (InvalidParameterException e) {
            this.pageInsets = oldPageInsets;
            throw e;
        }

    }

    /**
     * The method to set up this document native space width. Default is 640.
     *
     * @param htmlWidth user space width
     * @throws IllegalArgumentException if user space is less or equal 0
     */
    public void setHtmlWidth(int htmlWidth) throws InvalidParameterException {
        if (htmlWidth <= 0) {
            throw new InvalidParameterException("invalid width (less or equal 0)");
        }
        callParameters.append("% userspace: " + htmlWidth + "\n");
        // The stored width can still change during a render through adjustHtmlWidth or
        // fitPageVertically, and the changed value persists afterwards.
        this.htmlWidth = htmlWidth;
    }

    /**
     * This method will adjust the native width of this document
     * automatically.
     */
    public void adjustHtmlWidth() {
        callParameters.append("% adjustHtmlWidth\n");
        // The adjustment is applied in renderDocument only when there is a single input document;
        // in renderRtf and prepareDocument it is applied to the first document.
        adjustHtmlWidthFlag = true;
    }

  /**
     * This method will manipulate PDF user-space width to make the document fit
     * one page by vertical
     */
    public void fitPageVertically() {
        callParameters.append("% fitPageVertically\n");
        // The actual width is computed in renderDocument, and only when the laid-out document is
        // taller than one page's user space.
        fitPageVertically = true;
    }

    /**
     * This method will manipulate PDF user-space width to make the document fit
     * one page by vertical
     */
    public void fitPageVertically(boolean centerScaledDocument) {
        callParameters.append("% fitPageVertically(" + centerScaledDocument + ")\n");
        // With centerScaledDocument set, the content is shifted right by half the width gained, so
        // it is centred in the widened user space.
        fitPageVertically = true;
        fitPageVerticallyAndCenter = centerScaledDocument;
    }

        public final void generatePdfa(boolean generatePdfa) {
                if (debug) if (! dmsLicensed) {
                        System.err.println("WARNING: generatePdfa() takes effect only in " +
                                        " PD4ML versions, licensed as DMS or Source Code");
                }
        }

    /**
     * This method tells PD4ML generator to never change physical dimensions like millimeters
     */
    public void protectPhysicalUnitDimensions() {
        callParameters.append("% protectPhysicalUnitDimensions\n");
        // This makes renderDocument pass the device scale factor as docScale to the content
        // parsers, instead of -1.0. The header and footer template parsers are not affected.
        protectPhysicalUnits = true;
    }

        public final void interpolateImages(boolean flag) {
            // Passed to PD4Device.interpolateImages for the main device only.
            callParameters.append("% interpolate: " + flag + "\n");
            interpolateFlag = flag;
        }

/**
 * Sets document's author name. If this method is called, the one found
 * in HTML source is ignored.
 * @param authorName the name of author
 */
public final void setAuthorName(String authorName) {
    // Only the length of the name is logged. A null value drops the override, and the HTML author
    // meta tag is used again. Unlike documentTitle, this field is not cleared after a render.
    if (authorName != null) {
        callParameters.append("% author: " + authorName.length() + "\n");
    }
    this.authorName = authorName;
}

/**
 * Sets document's title. If this method is called, the title in HTML source
 * is ignored.
 * @param title document's title
 */
public final void setDocumentTitle(String title) {
    // Only the length is logged. resetRenderState nulls this field, so the title override applies
    // to a single render only.
    if (title != null) {
        callParameters.append("% title: " + title.length() + "\n");
    }
    documentTitle = title;
}

/**
 * Style sheet loaded from a URL. It fills the first free of the 40 slots and throws once all are
 * used.
 */
public final void addStyle(URL url, boolean important) throws InvalidParameterException {
        if (debug) if (!isPro()) {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro PD4ML versions");
        }
        PD4MLHtmlParser.AdditionalStyle additionalStyle = new PD4MLHtmlParser.AdditionalStyle(url, important);
        for (int i = 0; i < 40; i++) {
            if (additionalStyles[i] == null) {
                additionalStyles[i] = additionalStyle;
                return;
            }
        }
        throw new InvalidParameterException("Too many additional styles. Max=40");
    }

    public final void addStyle(String style, boolean important) throws InvalidParameterException {
        // This marker string is not a style. It only switches on taglibMode, which is passed to
        // every parser and reset after each render, and it consumes no slot.
        if ("CALLEDFROMTAGLIB{}".equals(style)) {
            taglibMode = true;
            return;     // WARNING return here!
        }
        if (debug) if (!isPro()) {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro PD4ML versions");
        }
        PD4MLHtmlParser.AdditionalStyle additionalStyle = new PD4MLHtmlParser.AdditionalStyle(style, important);
        for (int i = 0; i < 40; i++) {
            if (additionalStyles[i] == null) {
                additionalStyles[i] = additionalStyle;
                return;
            }
        }
        throw new InvalidParameterException("Too many additional styles. Max=40");
    }

    /**
     * Clears slots from the start until the first empty one. This works because addStyle always
     * fills slots contiguously from index 0.
     */
    public final void resetAddedStyles() {
        for (int i = 0; i < 40; i++) {
            if (additionalStyles[i] == null) {
                break;
            }
            additionalStyles[i] = null;
        }
    }

    // -----------------------------------------------------------------------------------------------------

    private void renderDocument() throws IOException {
        // A handler flagged applyLater is applied here, at every render, instead of in the
        // constructor.
        if (configHandler != null && configHandler.applyLater) {
            callParameters.append("% extra config begin\n");
            configHandler.apply(this);
            callParameters.append("% extra config end\n");
        }

        // These statistics start from their defaults so getLastRenderInfo never reports values
        // left over from an earlier call.
        totalPages = 1;
        documentHeightPx = 0;
        rightEdgePx = 0;

        statusMessages = new Vector();
        if (progressListener != null) {
            // One progress stage per input document. For example, three URLs give three stages and
            // an initial label of "3 docs"; with one document there is no label, and without
            // inputs no meter is created.
            int stageCount = inputReader == null ? 0 : 1;
            if (inputUrls != null && inputUrls.length > 0) stageCount = inputUrls.length;
            if (inputReaders != null && inputReaders.length > 0) stageCount = inputReaders.length;
            if (stageCount > 0) {
                progressMeter = new ProgressMeter(progressListener, stageCount);
                progressMeter.update(0, progressMeter.getCount() > 1 ? progressMeter.getCount() + " docs" : null);
            }
        }

        // RTF generation
        if ("rtf".equalsIgnoreCase(outputFormat) || "rtfwmf".equalsIgnoreCase(outputFormat)) {
            // RTF is produced from the first input only and bypasses all the PDF setup below. The
            // early return skips the rest of the method.
            renderRtf();
            return;      // WARNING return here

        }

        // images generation
        if ("png8".equalsIgnoreCase(outputFormat) || "png24".equalsIgnoreCase(outputFormat) || "tiff".equalsIgnoreCase(outputFormat) || "tiffcomp".equalsIgnoreCase(outputFormat)) {
            // Image formats are likewise produced from the first input only and return early.
            // Older runtimes are refused with an IOException.
            if (PD4Device.isVersionOlder14()) {
                throw new IOException("PD4ML image output works only with JRE 1.4 or newer");
            }
            renderImages();
            return;      // WARNING return here
        }

        int segmentCount = 0;
        int blockTotal = 0;
        long renderStartTime = System.currentTimeMillis();
        // Created fresh for each PDF render, so page-number overrides from a previous call do not
        // leak into this one.
        pageNumbers = new HashMap();

        callParameters.append("% pro version\n");
        if (debug) {
            String version = getVersion();
            System.out.println("version: PD4ML " + version);
        }
        // With no encoding from the reader or an override, the platform default is used, with
        // ISO8859_1 when the property cannot be read.
        if (documentEncoding == null) {
            try {
                documentEncoding = System.getProperty(FILE_ENCODING, ISO8859_1);
            } catch (Throwable t) {
                documentEncoding = ISO8859_1;
            }
        }

        // initialize the parser and parse the input
        // layout parsed page on portrait user-space width

            ResourceCache _resourceCache = resourceCache;
            // These record that the header or footer height was measured from an HTML template
            // during this render, so adjustHtmlWidth can rescale those heights later.
            boolean firstPassDone = false;
            boolean thirdPassDone = false;
            // The content area insets start as a copy of the page insets and grow by the header
            // and footer heights. pageInsets itself stays unchanged for the later passes that
            // paint into the margins.
            Insets innerPageInsets = (Insets) pageInsets.clone();
            if (headerMark != null) {
                if (headerMark.getTitleTemplate(1) != null ||
                        headerMark.getHtmlTemplate(1) != null ||
                        headerMark.getPageNumberTemplate(1) != null) {
                    // process html header
                    // calculate header height
                    if (headerMark.getAreaHeight() < 0) {
                        // A negative area height means the height is still unknown. With an HTML
                        // template, the template is laid out at htmlWidth and its height is scaled
                        // to points; for example, 60 × 0.8125 = 48.75, plus 0.5 is 49.25,
                        // truncated to 49. Without a template the height becomes 0, meaning no
                        // bar.
                        if (headerMark.getHtmlTemplate(1) != null) {
                            String htmlSource = DocumentWriter.replacePlaceholder(headerMark.getHtmlTemplate(1), "${title}", documentTitle);
                            PD4MLHtmlParser parser = new PD4MLHtmlParser(htmlSource,
                                    baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);

                            parser.setMoreStyles(additionalStyles);
                            _resourceCache = parser.getCache();
                            _resourceCache.setHttpRequest(httpRequest, httpResponse);
                            parser.setEncoding(documentEncoding);
                            // The parser is created with the cache from the previous step, and its
                            // cache is carried forward. The header and the body documents
                            // therefore share loaded resources.
                            Document document = parser.buildDocument(null);
                            document.layout(htmlWidth);

                            float scale = predictScale(pageInsets, pageSize, htmlWidth);
                            int realInnerHeight = document.getHeight();

                            headerMark.setAreaHeight((int) (scale * realInnerHeight + 0.5));
                            firstPassDone = true;
                        } else {
                            headerMark.setAreaHeight(0);    // indeterminate (no bar)
                        }
                    }
                    innerPageInsets.top += headerMark.getAreaHeight();
                }
            }
            if (footerMark != null) {
                if (footerMark.getTitleTemplate(1) != null ||
                        footerMark.getHtmlTemplate(1) != null ||
                        footerMark.getPageNumberTemplate(1) != null) {
                    // The same measurement as for the header, applied to the footer, growing the
                    // bottom inset instead of the top.
                    if (footerMark.getAreaHeight() < 0) {
                        if (footerMark.getHtmlTemplate(1) != null) {
                            String htmlSource = DocumentWriter.replacePlaceholder(footerMark.getHtmlTemplate(1), "${title}", documentTitle);
                            PD4MLHtmlParser parser = new PD4MLHtmlParser(htmlSource,
                                    baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                                    true, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
                            parser.setMoreStyles(additionalStyles);
                            _resourceCache = parser.getCache();
                            _resourceCache.setHttpRequest(httpRequest, httpResponse);
                            parser.setEncoding(documentEncoding);
                            Document document = parser.buildDocument(null);
                            document.layout(htmlWidth);

                            float scale = predictScale(pageInsets, pageSize, htmlWidth);
                            int realInnerHeight = document.getHeight();

                            footerMark.setAreaHeight((int) (scale * realInnerHeight + 0.5));
                            thirdPassDone = true;
                        } else {
                            footerMark.setAreaHeight(0);    // indeterminate (no bar)
                        }
                    }
                    innerPageInsets.bottom += footerMark.getAreaHeight();
                }
            }

            // A merge reader is turned into a stream here so the merge code at the end only has to
            // deal with mergeStream.
            if (mergeReader != null) {
                mergeStream = new ReaderAsStream(mergeReader);
                mergeReader = null;
            }
            OutputStream realOutputStream = null;
            // When merging, the new PDF is written into a memory buffer instead of the caller's
            // stream. realOutputStream keeps the caller's stream for the final combined output.
            if (mergeStream != null) {
                realOutputStream = outputStream;
                outputStream = new ByteArrayOutputStream();
            }

        PD4Device device = new PD4Device(outputStream, pageSize, innerPageInsets, pageInsets, htmlWidth,
                multicolumnCount, rendererProperties, multicolumnGap, false, pdfaMode);
            device.setCallParameters(callParameters);
            device.setUserMetaData(userMetaData);
            // In PDF/A mode, encryption is not applied, and status message 0 is recorded when
            // permissions were set. When merging, the password is applied later through writeTo
            // instead of on this device.
            if (pdfaMode) {
                if (permissionsSet)
                    statusMessages.add(StatusMessage.getMessage(0, ""));
            } else {
                if (mergeStream == null)
                    device.setPassword(permissionPassword, permissionFlags, permissionsEnabled);
            }

            device.enableImgSplit(imageSplitFlag);
            device.interpolateImages(interpolateFlag);

            // load truetype font
            device.embedFontsFrom(ttfPath);
            // The print-dialog open action is set only when setDynamicParams saw the
            // pd4ml.print.dialog.popup key. Document actions are copied in the iteration order of
            // the map.
            if (showPrintDialog) device.setOpenAction("printdialog");
            if (authorName != null) {
                device.setAuthorName(authorName);
            }
            if (documentActions != null) {
                for (Iterator it = documentActions.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    device.addJavaScriptAction(key, (String) documentActions.get(key));
                }
            }

            int offset = 0;
            int pn = 0;
            int heightOffset = 0;
            PD4MLHtmlParser parser = null;
            String encoding = null;
            URL base = null;
            String description = null;
            String subject = null;
            String keywords = null;
            Map headerBarCache = new HashMap();
            Map footerBarCache = new HashMap();
            Map titles = new HashMap();
            // A value of -1.0 tells the content parsers not to use a fixed scale. With
            // protectPhysicalUnits, the device's scale factor is passed instead.
            double docScale = -1.0;
            if (protectPhysicalUnits) {
                docScale = device.getScaleFactor();
            }

            // Inline header and footer bands are truncated to this height. By default it is one
            // third of the page's user-space height, for example 974 / 3 = 324, and the full
            // height when the header limit is disabled.
            int maxBarHeight = device.getUserSpaceHeight() / (ignoreHeaderLimit ? 1 : 3);

            // Every parsed document is kept so that the final page pass can look up footnotes in
            // any of them.
            Vector documents = new Vector();

            boolean pageIsNew = false;
            // Runs once per input document. With a single inputReader the condition stays true and
            // the break after painting ends the loop; otherwise documentCount walks inputUrls or
            // inputReaders.
            for (int documentCount = 0; inputReader != null || (inputUrls != null && documentCount < inputUrls.length) ||
                    (inputReaders != null && documentCount < inputReaders.length);
                    documentCount++) {
                // for multiple documents from input stream reader
                if (documentCount > 0) {

                    // From the second document on, each document starts on a fresh page. offset
                    // and heightOffset move to the device's current offset so painting continues
                    // after earlier documents, and pageIsNew stops the paint loop from opening yet
                    // another page. A failure here is printed, and rendering continues.
                    if (debug) System.out.println("document " + documentCount + " done.");
                    pageIsNew = true;
                    try {
                        device.startNewPage();
                    } catch (Exception ex) {
                        if (inputUrls != null && inputUrls.length > documentCount) {
                            System.out.println("URL: " + inputUrls[documentCount]);
                        }
                        if (debug && inputReaders != null && inputReaders.length > documentCount) {
                            System.out.println("Problem document:" + "\n" + inputReaders[documentCount].toString());
                        }
                        ex.printStackTrace();
                    }
                    offset = device.getCurrentOffset();
                    heightOffset = offset;

                    System.gc();
                    if (progressMeter != null) {
                        progressMeter.update(90, "" + (documentCount+1));
                    }
                }
                device.processNewDocument();

                if (inputReader != null) {
                    // Reader inputs use baseUrl for relative references, while a URL input
                    // resolves against its own address.
                    parser = new PD4MLHtmlParser(inputReader,
                            baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                            true, sessionId, cookieManager, debug, _resourceCache, servletContext, docScale, taglibMode, rendererProperties, pdfaMode);
                } else if (inputReaders != null) {
                    parser = new PD4MLHtmlParser(inputReaders[documentCount],
                            baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                            true, sessionId, cookieManager, debug, _resourceCache, servletContext, docScale, taglibMode, rendererProperties, pdfaMode);
                } else {
                    parser = new PD4MLHtmlParser(inputUrls[documentCount],
                            ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                            true, sessionId, cookieManager, debug, _resourceCache, servletContext, docScale, taglibMode, rendererProperties, pdfaMode);
                }

                // restore reference to cache
                _resourceCache = parser.getCache();
                // The cache returned by each parser is passed to the next parser and, through
                // resourceCache, to later renders. Loaded resources are therefore shared across
                // all documents.
                _resourceCache.setHttpRequest(httpRequest, httpResponse);
                parser.setMoreStyles(additionalStyles);
                parser.setProgressMeter(progressMeter);
                // A start number above 1 is pushed into both marks, and later into each band
                // through setStartPage, so the printed numbers start from it.
                if (initialPageNumber > 1) {
                    if (headerMark != null) headerMark.setInitialPageNumber(initialPageNumber);
                    if (footerMark != null) footerMark.setInitialPageNumber(initialPageNumber);
                }

                // set document encoding
                parser.setEncoding(documentEncoding);
                parser.setProfile(profileFlag);
                parser.setIgnoreCharset(ignoreCharsetFlag);
                // The built document receives every render option before processing. PDF forms are
                // skipped in PDF/A mode, and Arabic conversion stays enabled for PDF, whereas the
                // RTF and image paths disable it.
                Document pageDocument = parser.buildDocument(dynamicParams);
                pageDocument.setDisableHyperlinks(disableHyperlinksFlag);
                pageDocument.setGenerateBookmarksFromAnchors(bookmarksFromAnchors);
                pageDocument.setGenerateBookmarksFromHeadings(bookmarksFromHeadings);
                pageDocument.setInitialUserSpaceWidth(htmlWidth);
                pageDocument.setInitialPageSize(pageSize.width, pageSize.height);
                pageDocument.setEnableTableBreaks(tableBreaks);
                if (!pdfaMode) pageDocument.setGenerateForms(generateFormsFlag);
                pageDocument.setFormFont(formFont);
                pageDocument.setLegacyAbsoluteAddressSpace(absoluteAddressSpace);
                pageDocument.setLegacyRtl(legacyRtl);
                pageDocument.setDisableArabicConversion(false);
                documents.add(pageDocument);

                // Placeholders are substituted and, when TTF fonts are configured, content is
                // split by script group before postParse and layout run, so layout sees the final
                // text. segmentCount is also advanced for every band measured later.
                if (dynamicParams != null) {
                    pageDocument.substitutePlaceholders(dynamicParams, segmentCount);
                }
                    if (ttfPath != null) {
                        pageDocument.splitContentElementsByScriptGroups();
                    }
                pageDocument.postParse(segmentCount);      
                if (progressMeter != null) {
                    int blockCount = pageDocument.countBlocks();
                    progressMeter.update(blockCount);
                }
                pageDocument.layout(htmlWidth);
                if (progressMeter != null) {
                    progressMeter.update(50, null);
                }

                // override author name if set
                resolvedAuthor = null;
                // An explicit author wins. Otherwise the HTML author meta tag, when present, goes
                // to the device, and resolvedAuthor keeps the result for getLastRenderInfo and the
                // merge step.
                if (authorName == null) {
                    resolvedAuthor = pageDocument.getMeta("author");
                    if (resolvedAuthor != null) {
                        device.setAuthorName(resolvedAuthor);
                    }
                } else {
                    resolvedAuthor = authorName;
                }

                // Description, subject and keywords come from the HTML meta tags of each document.
                // They are also kept in locals for the Info entries written at merge time.
                description = pageDocument.getMeta("description");
                if (description != null) {
                    device.setDescription(description);
                }

                subject = pageDocument.getMeta("subject");
                if (subject != null) {
                    device.setDescription(subject);
                }

                keywords = pageDocument.getMeta("keywords");
                if (keywords != null) {
                    device.setKeywords(keywords);
                }

                // With several input documents the table of contents is turned off, so the
                // pre-pass below runs only for a single document.
                if ((inputUrls != null && inputUrls.length > 1) || (inputReaders != null && inputReaders.length > 1)) {
                    pageDocument.setTocDefined(false);
                    pageDocument.setTocTable(null);
                }

                parser.profile("end page load");
                device.setDataCache(pageDocument.getDataCache());
                // An explicit title wins over the HTML title. resolvedTitle also fills the title
                // placeholder of every header and footer band.
                if (documentTitle != null) {
                    device.setDocumentTitle(documentTitle);
                    resolvedTitle = documentTitle;
                } else {
                    resolvedTitle = pageDocument.getTitle();
                    device.setDocumentTitle(resolvedTitle);
                }
                device.setRtl(pageDocument.isRtl());

                // The height is measured from the start of the whole output, because heightOffset
                // is where this document begins on the device.
                int pageHeight = heightOffset + pageDocument.getHeight();

                debug("document height: " + pageHeight);
                debug("user space: width " + htmlWidth + " height " + device.getUserSpaceHeight());
                debug("actual document height: " + pageHeight);
                // The right edge of the laid-out content is the width the document actually needs.
                // It is reported later as pd4ml.right.edge.px.
                int guessedHtmlWidth = pageDocument.getRoot().getRightEdge(0);

                // Applies only to a single input document. The width is never reduced below
                // min(htmlWidth, printable width). For example, with htmlWidth 640, printable
                // width 520 and a right edge of 800, the limit is 520, the width becomes 800, and
                // zoom is 640 / 800 = 0.8.
                if (adjustHtmlWidthFlag&& (inputReader != null || (inputUrls != null && inputUrls.length == 1) ||
                                (inputReaders != null && inputReaders.length == 1))) {
                    int limit = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
                    if (guessedHtmlWidth < limit) {
                        guessedHtmlWidth = limit;
                    }
                    if (guessedHtmlWidth != 0) {
                        double zoom = (double) htmlWidth / guessedHtmlWidth;
                        // Measured header and footer heights are rescaled by the zoom, and the
                        // content insets shift by the difference. For example, a 49 header with a
                        // 25 top inset gives (int)(74 − 49 + 39.2) = 64 for the inner top and 39
                        // for the mark.
                        if (firstPassDone) {
                            int pageHeaderHeight = innerPageInsets.top - pageInsets.top;
                            if (pageHeaderHeight > 0) {
                                innerPageInsets.top = (int) (innerPageInsets.top - pageHeaderHeight + pageHeaderHeight * zoom);
                                headerMark.setAreaHeight((int) (pageHeaderHeight * zoom));
                            }
                        }
                        if (thirdPassDone) {
                            int pageFooterHeight = innerPageInsets.bottom - pageInsets.bottom;
                            if (pageFooterHeight > 0) {
                                innerPageInsets.bottom = (int) (innerPageInsets.bottom - pageFooterHeight + pageFooterHeight * zoom);
                                footerMark.setAreaHeight((int) (pageFooterHeight * zoom));
                            }
                        }

                    }
                    device.setUserSpaceWidth(guessedHtmlWidth);
                    htmlWidth = guessedHtmlWidth;
                }

                rightEdgePx = guessedHtmlWidth;
                // Stays 0 unless fitPageVertically with centring widens the user space. It is
                // passed to paint as the horizontal origin of the content.
                int leftEdgeShift = 0;
                // calculate fit-by-vertical user-space width
                if (fitPageVertically && pageHeight > device.getUserSpaceHeight()) {
                        // Only when the content is taller than one page. The header and footer
                        // bands at the current offset are measured, with their height limited to
                        // one third of the document height. The device then computes the
                        // user-space width at which the document, both bands and 10 extra units
                        // fit. For example, widening from 640 to 900 with centring shifts content
                        // by (900 − 640) / 2 = 130.
                        int headerHeight = 0;
                        int footerHeight = 0;
                        HeaderFooterBand band;
                        band = pageDocument.getHeader(offset, 8, 1);
                        if (band != null) {
                            headerHeight = measureBandHeight(band, resolvedTitle, pn, dynamicParams, pageHeight / 3, htmlWidth, ++segmentCount);
                        }
                        band = pageDocument.getFooter(offset, 8, 1);
                        if (band != null) {
                            footerHeight = measureBandHeight(band, resolvedTitle, pn, dynamicParams, pageHeight / 3, htmlWidth, ++segmentCount);
                        }

                        int initialHtmlWidth = htmlWidth;
                        htmlWidth = device.computeWidthByHeight(pageHeight + headerHeight + footerHeight + 10);
                        device.setUserSpaceWidth(htmlWidth);
                        if (fitPageVerticallyAndCenter  && initialHtmlWidth < htmlWidth) {
                            leftEdgeShift = (htmlWidth - initialHtmlWidth) / 2;
                        }
                        debug("user space after fitSpaceWidth(): width " + htmlWidth + " height " + device.getUserSpaceHeight());
                }

                if (tableBreaks) {
                }

                // The device is told the document's total height and whether fonts from the TTF
                // path should be embedded, before any page is painted.
                device.setActualDocumentHeight(pageHeight);
                device.setEmbedTTFs(embedTtfFlag);

                // Starts as the full user-space height and is refreshed before each paint, after
                // the header and footer space for that page has been allocated.
                int segmentHeight = device.getUserSpaceHeight();
                documentHeightPx = pageHeight;

                // TOC
                parser.profile("start PDF generation");
                // Table-of-contents pre-pass. The document is painted onto a throwaway device,
                // marked by the final constructor argument true, whose bytes go to an in-memory
                // buffer that is discarded. This only serves to learn which page each entry lands
                // on. Afterwards the page numbers are resolved and the footnote allocation is
                // reset, so the real pass starts clean.
                if (pageDocument.isTocDefined()) {
                    if (debug) if (!isPro()) {
                        System.err.println("WARNING: <pd4ml:toc> tag takes no effect in non-Pro PD4ML versions");
                    }
                    ByteArrayOutputStream bStr = new ByteArrayOutputStream();

                            PD4Device cDevice = new PD4Device(bStr, pageSize, innerPageInsets, pageInsets, htmlWidth, multicolumnCount, rendererProperties, multicolumnGap, true, pdfaMode);
                    cDevice.setCallParameters(callParameters);
                    cDevice.enableImgSplit(imageSplitFlag);
                    cDevice.embedFontsFrom(ttfPath);
                    cDevice.setDataCache(pageDocument.getDataCache());
                    cDevice.setRtl(pageDocument.isRtl());
                    // The pre-pass repeats the width adjustment on its own device so that page
                    // breaks match the real pass; here the adjustment is made without the
                    // single-document test.
                    if (adjustHtmlWidthFlag) {
                        int guessedHtmlWidthForToc = pageDocument.getRoot().getRightEdge(0);
                        int limit = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
                        if (guessedHtmlWidthForToc < limit) {
                            guessedHtmlWidthForToc = limit;
                        }
                        cDevice.setUserSpaceWidth(guessedHtmlWidthForToc);
                    }
                    cDevice.setActualDocumentHeight(pageHeight);

                    int tocPage = 0;
                    int tocOffset = 0;
                    // Mirrors the main page loop: odd/even page skipping, header and footer
                    // allocation, footnotes, then the content paint. It continues while the device
                    // needs another page or footnotes remain for the current page.
                    do {
                        boolean skipPageFlag = false;
                        if (tocPage > 0) {
                            String omitConditionToc = cDevice.getPageBreakRepeatCondition();
                            if (omitConditionToc != null && ((tocPage % 2 == 0 && omitConditionToc.equals("even")) ||
                                    (tocPage % 2 == 1 && omitConditionToc.equals("odd")))) {
                                skipPageFlag = true;
                            }
                            try {
                                cDevice.startNewPage();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            tocOffset = cDevice.getCurrentOffset();
                        }
                        int width = cDevice.getUserSpaceWidth();

                        HeaderFooterBand band;
                        band = pageDocument.getHeader(tocOffset, tocOffset + 10, tocPage + 1);
                        if (band != null) {
                            cDevice.allocateHeaderSpace(measureBandHeight(band, resolvedTitle, tocPage, dynamicParams,
                                    maxBarHeight, width, ++segmentCount), skipPageFlag);
                        }
                        band = pageDocument.getFooter(tocOffset, tocOffset + 10, tocPage + 1);
                        if (band != null) {
                            cDevice.allocateFooterSpace(measureBandHeight(band, resolvedTitle, tocPage, dynamicParams, maxBarHeight, width, ++segmentCount), skipPageFlag);
                        }

                        Vector footnoteVector = pageDocument.getFootnotes(tocPage);
                        if (footnoteVector != null) {
                            for (Iterator fni = footnoteVector.iterator(); fni.hasNext();) {
                                FootnoteBox footnoteBox = (FootnoteBox) fni.next();
                                footnoteBox.paint(0, heightOffset + tocOffset, new Rectangle(0, tocOffset, htmlWidth, segmentHeight), cDevice);
                            }
                        }
                        if (!skipPageFlag) {
                            pageDocument.paint(0, heightOffset, new Rectangle(0, tocOffset, htmlWidth, segmentHeight), cDevice);
                        } else {
                            cDevice.disablePageOutput();
                        }
                        tocPage = cDevice.getCurrentPageNumber();
                    } while (cDevice.isNewPageNeeded() || pageDocument.getFootnotes(tocPage) != null);

                    // create toc for this document
                    bStr.close();           
                    // Called after the throwaway pass, so the page numbers are known when the
                    // table is painted for real.
                    pageDocument.getTocTable().resolvePageNumbers();
                    pageDocument.resetFootnoteAllocationFlags();
                    parser.profile("the analyze for TOC page numbers is done");

                }

                // The table-of-contents flag is turned off and the footnotes are cleared, so the
                // main pass does not repeat the pre-pass and recomputes footnote placement from
                // scratch.
                pageDocument.setTocDefined(false);
                pageDocument.clearFootnotes();
            // final rendering

            int skipped = 0;
            // Once a page-number override is seen, every following page is recorded in pageNumbers
            // with the same shift added to its number.
            boolean hasRemap = false;

            do {
                boolean skipPageFlag = false;
                if (pn > 0) {
                    // A page whose number parity matches the break condition ("even" or "odd") is
                    // laid out but not output. For example, with pn 2 and "even", output for that
                    // page is disabled.
                    String omitCondition = device.getPageBreakRepeatCondition();
                    if (omitCondition != null &&
                            ((pn % 2 == 0 && omitCondition.equals("even")) ||
                            (pn % 2 == 1 && omitCondition.equals("odd")))) {
                        skipPageFlag = true;
                    }
                    // An override fixes the shift between printed and physical numbers. For
                    // example, "10" at pn 3 gives skipped = 7, so each later pn is stored as pn +
                    // 7. A value that is not a number is ignored.
                    String remap = device.getOverridenPageNumber();
                    if (remap != null) {
                        try {
                            skipped = Integer.parseInt(remap) - pn;
                            hasRemap = true;
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Skipped when the document loop has just opened a page for a new document.
                    // Unlike that path, a failure here resets the per-call state and ends the
                    // render with an IOException.
                    if (!pageIsNew) {
                        try {
                            device.startNewPage();
                        } catch (Exception ex) {
                            if (inputUrls != null && inputUrls.length > documentCount) {
                                System.out.println("URL: " + inputUrls[documentCount]);
                            }
                            if (debug && inputReaders != null && inputReaders.length > documentCount) {
                                System.out.println("Problem document:" + "\n" + inputReaders[documentCount].toString());
                            }
                            ex.printStackTrace();
                            resetRenderState();
                            throw new IOException("Starting a new page failed: " + ex.getMessage());
                        }
                        offset = device.getCurrentOffset();
                    }
                }
                pageIsNew = false;

                if (hasRemap) {
                    pageNumbers.put(new Integer(pn), new Integer(pn + skipped));
                }
                int width = device.getUserSpaceWidth();
                int height = device.getUserSpaceHeight();
                int h = 0;
                HeaderFooterBand band = null;

                // In multi-column mode the band recorded for this page number is reused, so every
                // column on a page shares the same header; otherwise the band at the current
                // offset is looked up.
                if (multicolumnCount > 1) {
                    band = (HeaderFooterBand) headerBarCache.get("" + (device.getCurrentPageNumber() - 1));
                }
                if (band == null) {
                    band = pageDocument.getHeader(offset, offset + 15, device.getCurrentPageNumber());
                    if (band != null && initialPageNumber > 1) band.setStartPage(initialPageNumber);
                }
                if (band != null) {
                    h = measureBandHeight(band, resolvedTitle, device.getCurrentPageNumber() - 1, dynamicParams,
                            maxBarHeight, width, ++segmentCount);
                }

                int h2 = 0;
                HeaderFooterBand band2 = null;

                // The footer is looked up the same way as the header, using its own cache.
                if (multicolumnCount > 1) {
                    band2 = (HeaderFooterBand) footerBarCache.get("" + (device.getCurrentPageNumber() - 1));
                }
                if (band2 == null) {
                    band2 = pageDocument.getFooter(offset, offset + 15, device.getCurrentPageNumber());
                    if (band2 != null && initialPageNumber > 1) band2.setStartPage(initialPageNumber);
                }
                if (band2 != null) {
                    h2 = measureBandHeight(band2, resolvedTitle, device.getCurrentPageNumber() - 1, dynamicParams, maxBarHeight, width, ++segmentCount);
                }

                // On a skipped page, height is set to the bar heights themselves. The
                // remaining-space test below then reads pageHeight − offset ≤ 0, so the page
                // counts as the last one only when the content has already ended.
                if (skipPageFlag) {
                    device.disablePageOutput();
                    // make it look like there is no empty bars available
                    height = h2 + h;
                }
                // The page counts as the last one when the remaining content fits in the space
                // left after both bars and no forced break lies below. For example, 2000 − 1500 =
                // 500 ≤ 974 − 30 − 40 = 904. On that page, bands whose scope contains "skiplast"
                // get no space.
                boolean skipBarsOnTheLastPage = pageHeight - offset <= height - h2 - h &&
                        !pageDocument.arePageBreaksBelow(offset + 1);

                if (!skipBarsOnTheLastPage) {
                    if (band != null) {
                        device.allocateHeaderSpace(h, skipPageFlag);
                        headerBarCache.put("" + (device.getCurrentPageNumber() - 1), band);
                    }
                    if (band2 != null) {
                        device.allocateFooterSpace(h2, skipPageFlag);
                        footerBarCache.put("" + (device.getCurrentPageNumber() - 1), band2);
                    }
                } else {
                    if (band != null && band.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
                        device.allocateHeaderSpace(h, skipPageFlag);
                        headerBarCache.put("" + (device.getCurrentPageNumber() - 1), band);
                    }
                    if (band2 != null && band2.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
                        device.allocateFooterSpace(h2, skipPageFlag);
                        footerBarCache.put("" + (device.getCurrentPageNumber() - 1), band2);
                    }
                }
                // Titles are stored per page index because the later passes draw bands page by
                // page, after resolvedTitle may have changed for other documents.
                titles.put("" + pn, resolvedTitle);
                device.printHeaderAndFooter(headerMark, footerMark, (Integer) pageNumbers.get(new Integer(pn)));

                // Footnotes are painted in list order. Once a deferred footnote has been painted,
                // the footnotes after it are moved to the next page by incrementing their page,
                // and the do-while condition then keeps the loop going.
                Vector footnoteVector = pageDocument.getFootnotes(pn);

                    if (footnoteVector != null) {
                        boolean moveDeferredFootnotes = false;
                        for (Iterator fni = footnoteVector.iterator(); fni.hasNext();) {
                            FootnoteBox footnoteBox = (FootnoteBox) fni.next();
                            if (moveDeferredFootnotes) {
                                footnoteBox.page++;
                            } else {
                                footnoteBox.paint(0, heightOffset + offset, new Rectangle(0, offset, htmlWidth, segmentHeight), device);
                                if (footnoteBox.isDeferred()) moveDeferredFootnotes = true;
                            }
                        }
                    }

                        // Page content is painted only when the page is not skipped, shifted right
                        // by leftEdgeShift when centring applies.
                        if (!skipPageFlag) {
                            segmentHeight = device.getUserSpaceHeight();
                            pageDocument.paint(leftEdgeShift, heightOffset, new Rectangle(0, offset, htmlWidth, segmentHeight), device);
                        }
                        // pn is 0-based here while the range syntax is 1-based, hence pn + 1. A
                        // page outside the range is dropped after painting but still counts toward
                        // pn.
                        if (!isPageInRange(pn + 1)) device.dropLastPage();
                        pn = device.getCurrentPageNumber();
                        totalPages = pn;
                        if (progressMeter != null) progressMeter.update(80, "" + pn);
                        parser.profile("page " + pn + " is done");
                    } while (device.isNewPageNeeded() || pageDocument.getFootnotes(pn) != null);
                    // Blank pages at the end are removed. The document's encoding, title and base
                    // are kept for the passes over all pages that follow.
                    device.suppressBlankTrailingPages();
                    encoding = pageDocument.getEncoding();
                    resolvedTitle = pageDocument.getTitle();
                    base = pageDocument.getBase();
                    // A single reader has no natural end in the loop condition, so this break is
                    // what ends the loop.
                    if (inputReader != null) {
                        break;
                    }
                    if (debug && pageDocument.totalBlocks > 0) blockTotal += pageDocument.totalBlocks;
                }

        device.contentGenerationDone();
        // The passes below work page by page over the finished output, each opening an extra
        // content object on an existing page through startExtraPageObject.
        int pageCount = device.getCurrentPageNumber();
        // switch allocation mode for backgrounds
        device.enableImgSplit(true);
        // Zero header and footer allocation lets the background pass draw over the whole page
        // area.
        device.allocateHeaderSpace(0, false);
        device.allocateFooterSpace(0, false);

        if (debug) if (!isPro()) {
            for (int i = 0; i < pageCount; i++) {
                if ((headerMark != null && headerMark.getHtmlTemplate(i + headerMark.getInitialPageNumber()) != null) ||
                        (footerMark != null && footerMark.getHtmlTemplate(i + footerMark.getInitialPageNumber()) != null)) {
                    System.err.println("WARNING: PD4PageMark.setHtmlTemplate() takes no effect in non-Pro PD4ML versions");
                    break;
                }
            }
        }

        // Page backgrounds are drawn only when a mark defines a background colour or image for the
        // number of the last page. When one does, every page in range is painted, using the full
        // page insets so backgrounds reach the margins, after which the content insets are
        // restored.
        if ((headerMark != null && (headerMark.getPageBackgroundColor(pageCount + headerMark.getInitialPageNumber() - 1) != null ||
                headerMark.getPageBackgroundImageUrl(pageCount + headerMark.getInitialPageNumber() - 1) != null)) ||
                (footerMark != null && (footerMark.getPageBackgroundColor(pageCount + footerMark.getInitialPageNumber() - 1) != null ||
                footerMark.getPageBackgroundImageUrl(pageCount + footerMark.getInitialPageNumber() - 1) != null))) {
            device.updateInsets(pageInsets);
            for (int i = 0; i < pageCount; i++) {
                if (isPageInRange(i + 1)) {
                    drawPageBackgrounds(device, headerMark, footerMark, base, i, _resourceCache);
                    if (parser != null) parser.profile("page " + (i + 1) + " background is done");
                }
            }
            device.updateInsets(innerPageInsets);
        }

        // HTML mark templates are rendered in a separate pass because ${total} is known only now.
        // The pass is entered when a mark has a template for page number pageCount plus its
        // initial page number.
        if ((headerMark != null && headerMark.getHtmlTemplate(pageCount + headerMark.getInitialPageNumber()) != null) ||
                (footerMark != null && footerMark.getHtmlTemplate(pageCount + footerMark.getInitialPageNumber()) != null)) {
            device.updateInsets(pageInsets);
            for (int i = 0; i < pageCount; i++) {
                if (isPageInRange(i + 1)) {
                    // The title recorded for this page during the main loop is used, so each page
                    // shows the title of the document it came from.
                    resolvedTitle = (String) titles.get("" + i);
                    drawMarkHtmlBands(device, headerMark, footerMark, 
                            resolvedTitle, base, device.getUserSpaceWidth(i),
                            pageCount, i, encoding, _resourceCache, device.getScaleFactor(i));
                    if (parser != null)
                        parser.profile("page " + (i + 1) + " HTML headers/footers are done");
                }
            }
            device.updateInsets(innerPageInsets);
        }

        // Inline header and footer bands are drawn last, each page with its own cached band and
        // the title recorded for it. Bands marked "skiplast" are left off the final page. A footer
        // is also drawn, with no band, when the page has footnotes.
        device.updateInsets(pageInsets);
        for (int i = 0; i < pageCount; i++) {
            HeaderFooterBand header = (HeaderFooterBand) headerBarCache.get("" + i);
            if (isPageInRange(i + 1)) {
                device.selectPage(i);
                // One unit wider than the page's user space, used as the region width for the
                // inline bands.
                int width = device.getUserSpaceWidth() + 1;
                resolvedTitle = (String) titles.get("" + i);
                if (header != null) {
                    if (i < pageCount - 1 || header.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
                            drawBandOnPage(device, false, header, resolvedTitle, pageCount, i, dynamicParams, maxBarHeight, width, ++segmentCount, null);
                    }
                }
                // Footnotes are looked up across all documents, because the page may belong to any
                // of them. The search stops at the first document that has footnotes for this page
                // index.
                int h = device.getFootnoteHeight(i);
                Vector footerFootnotes = null;
                if (h > 0) {
                    Iterator dit = documents.iterator();
                    while (dit.hasNext()) {
                        Document document = (Document) dit.next();
                        document.setFootnoteGeneration(true);
                        footerFootnotes = document.getFootnotes(i);
                        if (footerFootnotes != null) break;
                    }
                }
                HeaderFooterBand band = (HeaderFooterBand) footerBarCache.get("" + i);
                if ((band != null && (i < pageCount - 1 || band.getAttribute("scope", "", false).indexOf("skiplast") < 0)) || footerFootnotes != null) {
                            drawBandOnPage(device, true, band, resolvedTitle, pageCount, i, dynamicParams, maxBarHeight, width, ++segmentCount, footerFootnotes);
                }
                if (parser != null) parser.profile("page " + (i + 1) + " HTML inline headers/footers are done");
            }
        }
        device.updateInsets(innerPageInsets);

        // Watermarks are printed on every page in range, in a separate content object, relative to
        // the first document's base.
        if ((headerMark != null && headerMark.getWatermarkUrl() != null) ||
                (footerMark != null && footerMark.getWatermarkUrl() != null)) {
            for (int i = 0; i < pageCount; i++) {
                if (isPageInRange(i + 1)) {
                    device.startExtraPageObject(i, false);
                    device.resetOrigin();
                    device.printWatermarks(headerMark, footerMark,
                            parser == null ? null : parser.getDocumentBase(), debug);
                }
            }
        }
        device.dispose();
            // Merge step. The finished PDF is read back from the memory buffer and the merge
            // source is read fully. Both are parsed, and the new document is marked as the source
            // of the ordered one. The combined result is written to the caller's original stream.
            if (mergeStream != null && realOutputStream != null) {
                try {
                    outputStream.close();
                    byte[] newPdfBuffer = ((ByteArrayOutputStream) outputStream).toByteArray();
                    byte[] orderedPdfBuffer = PdfBytes.readAll(mergeStream);
                    byte[] newPdfBuffer2 = PdfBytes.readAll(new ByteArrayInputStream(newPdfBuffer));
                    byte[] orderedPdfBuffer2 = PdfBytes.readAll(new ByteArrayInputStream(orderedPdfBuffer));
                    PdfDocument newPdfDocument = new PdfDocument(newPdfBuffer2, null, getVersion());
                    newPdfDocument.setCompression(false);
                    PdfDocument orderedPdf = new PdfDocument(orderedPdfBuffer2, null, getVersion());
                    orderedPdf.setSource(newPdfDocument.getSourceData(), false);
                            // Pages are trimmed from the end first, then from the front. For
                            // example, with 10 source pages, first 3 and last 7: pages 10, 9 and 8
                            // are removed, then page 1 is removed twice, leaving the original
                            // pages 3 to 7.
                            if (mergeFirstPage != 1 || mergeLastPage > 0) {
                                for (int i = orderedPdf.getPageCount(); mergeLastPage > 0 && i > mergeLastPage; i--) {
                                    orderedPdf.removePage(i);
                                }
                                for (int i = 1; i < mergeFirstPage; i++) {
                                    orderedPdf.removePage(1);
                                }
                            }
                    // The Info entries are set on the new document using the same precedence as
                    // the device: an explicit author first, otherwise the meta author.
                    if (authorName == null) {
                        if (resolvedAuthor != null) {
                            newPdfDocument.setInfo("Author", resolvedAuthor);
                        }
                    } else {
                        newPdfDocument.setInfo("Author", authorName);
                    }
                    if (resolvedTitle != null) {
                        newPdfDocument.setInfo("Title", resolvedTitle);
                    }
                    if (description != null) {
                        newPdfDocument.setInfo("Subject", description);
                    }
                    if (subject != null) {
                        newPdfDocument.setInfo("Subject", subject);
                    }
                    if (keywords != null) {
                        newPdfDocument.setInfo("Keywords", keywords);
                    }


                    // Permissions are applied only here in the merge path, since the device was
                    // not given a password. Without setPermissions, null and -1 are passed.
                    if(permissionsSet) {
                        newPdfDocument.writeTo(realOutputStream, orderedPdf, mergeFlag, "empty".equals(permissionPassword)? null :permissionPassword, permissionFlags);
                    } else {
                        newPdfDocument.writeTo(realOutputStream, orderedPdf, mergeFlag, null, -1);
                    }
                    realOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new IOException("PDF Merge: Parsing of PDF failed: " + ex.getMessage());
                }

            }

        if (debug) {
            long time = System.currentTimeMillis() - renderStartTime;
            System.out.println("done in " + time + "ms.");
        }
        if (parser != null) parser.profile("end PDF generation");
        if (progressMeter != null) progressMeter.update(100, null);
        // The cache used in this render is kept for the next call before the per-call state is
        // cleared.
        resourceCache = _resourceCache;
        resetRenderState();
    }

    /**
     * RTF output from the first input only. The document is laid out once and painted twice onto
     * an RtfGraphics: pass 1 draws the bands and body, and pass 2 draws them again with the header
     * and footer bands enclosed in begin/end header and footer calls. Headers and footers come
     * both from the PD4PageMark objects and from bands declared inside the HTML.
     */
    private void renderRtf() throws IOException {

        ResourceCache _resourceCache = resourceCache;

        PD4MLHtmlParser parser;
        if (inputReader != null) {
            parser = new PD4MLHtmlParser(inputReader,
                    baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
        } else if (inputReaders != null) {
            parser = new PD4MLHtmlParser(inputReaders[0],
                    baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
        } else {
            parser = new PD4MLHtmlParser(inputUrls[0],
                    ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
        }
        parser.setProgressMeter(progressMeter);
        _resourceCache = parser.getCache();
        _resourceCache.setHttpRequest(httpRequest, httpResponse);
        parser.setMoreStyles(additionalStyles);
        // Falls back to ISO8859_1 directly when no encoding was set, without consulting
        // file.encoding as the PDF path does.
        parser.setEncoding(documentEncoding == null ? ISO8859_1 : documentEncoding);
        parser.setProfile(profileFlag);
        parser.setIgnoreCharset(ignoreCharsetFlag);
        parser.setStructuredDocumentGeneration(true);
        Document document = parser.buildDocument(dynamicParams);
        parser.profile("start layout build");
        document.setDisableArabicConversion(true);
        document.setDisableHyperlinks(disableHyperlinksFlag);

        document.setGenerateBookmarksFromAnchors(bookmarksFromAnchors);
        document.setGenerateBookmarksFromHeadings(bookmarksFromHeadings);
        document.setInitialUserSpaceWidth(htmlWidth);
        document.setInitialPageSize(pageSize.width, pageSize.height);
        document.setEnableTableBreaks(tableBreaks);
        document.setGenerateForms(generateFormsFlag);
        document.setFormFont(formFont);
        document.setLegacyAbsoluteAddressSpace(absoluteAddressSpace);
        // rtfwmf differs from rtf only in telling the document to use native image objects.
        if ("rtfwmf".equalsIgnoreCase(outputFormat))
            document.setUseNativeImageObjects(true);

        if (progressMeter != null) {
            int blockCount = document.countBlocks();
            progressMeter.update(blockCount);
        }

        document.setRtfGeneration(true);        
        if (dynamicParams != null) {
            document.substitutePlaceholders(dynamicParams, 0);
        }
        document.postParse(0);
        document.layout(htmlWidth);
        if (progressMeter != null) {
            progressMeter.update(50, null);
        }
        if (progressMeter != null) progressMeter.update(3);
        parser.profile("start RTF output");
        if (progressMeter != null)progressMeter.update(80, null);
        int documentHeightPt = document.getHeight();
        int rightEdge = document.getRoot().getRightEdge(0);

        // Same width adjustment as the PDF path, without the single-document test. The width is
        // never reduced below min(htmlWidth, printable width).
        if (adjustHtmlWidthFlag) {
            int limit = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
            if (rightEdge < limit) {
                rightEdge = limit;
            }
            htmlWidth = rightEdge;
        }
        rightEdgePx = rightEdge;
        documentHeightPx = documentHeightPt;


        // True when either mark has a separate first-page setup. RtfGraphics is told this, and
        // each mark is then drawn once for the first page and once for all pages.
        boolean firstPageDiffers = (headerMark != null && headerMark.firstPageDiffers()) ||
                (footerMark != null && footerMark.firstPageDiffers());
        RtfGraphics graphics = new RtfGraphics(outputStream, htmlWidth, pageSize, pageInsets, firstPageDiffers, document.isRtl());

        if (authorName != null) {
            resolvedAuthor = authorName;
        } else {
            resolvedAuthor = document.getMeta("author");
        }
        graphics.setAuthor(resolvedAuthor);
        // A null author or title is first passed to RtfGraphics, then replaced with an empty
        // string so getLastRenderInfo and the band placeholders never see null.
        if (resolvedAuthor == null) { // don't keep a null author
            resolvedAuthor = "";
        }
        if (documentTitle != null) {
            resolvedTitle = documentTitle;
        } else {
            resolvedTitle = document.getTitle();
        }
        graphics.setTitle(resolvedTitle);
        if (resolvedTitle == null) {
            resolvedTitle = "";
        }

        double scaleF;
        HeaderFooterBand firstHeaderBand = document.getFirstHeader();
        HeaderFooterBand firstFooterBand = document.getFirstFooter();
        // With no explicit start number, a start number above 1 from either mark is adopted, with
        // the footer's taking precedence when both set one.
        if (initialPageNumber == 1) {
            if (headerMark != null && headerMark.getInitialPageNumber() > 1) initialPageNumber = headerMark.getInitialPageNumber();
            if (footerMark != null && footerMark.getInitialPageNumber() > 1) initialPageNumber = footerMark.getInitialPageNumber();
        }
        // Ratio of printable width to layout width, with the width kept at 1 or more. For example,
        // 520 / 640 = 0.8125. It becomes the fixed scale of the mark template parsers.
        scaleF = (double) Math.max(1, pageSize.width - pageInsets.left - pageInsets.right) / htmlWidth;
        graphics.setPass(1);
        if (firstHeaderBand != null) { // first explicit page overridden
            drawHeaderFooterBand(graphics, firstHeaderBand, resolvedTitle, dynamicParams,  htmlWidth, 0);
        }
        if (firstFooterBand != null) {
            drawHeaderFooterBand(graphics, firstFooterBand, resolvedTitle, dynamicParams,  htmlWidth, 1);
        }
        if (headerMark != null) {
            if (firstPageDiffers) { // overrides the default one
                drawMarkBand(graphics, headerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, true);
            }
            drawMarkBand(graphics, headerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, false);
        }
        if (footerMark != null) {
            if (firstPageDiffers) { // overrides the default one
                drawMarkBand(graphics, footerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, true);
            }
            drawMarkBand(graphics, footerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, false);
        }
        document.paint(0, 0, new Rectangle(0, 0, htmlWidth, documentHeightPt), graphics);
        parser.profile("pass 1 completed");
        if (progressMeter != null) progressMeter.update(80, null);

        // Pass 2 draws the same bands a second time between begin and end calls, with the
        // first-page variants in their own group when firstPageDiffers.
        graphics.setPass(2);
        if (firstHeaderBand != null || headerMark != null) {
            if (firstPageDiffers) {
                graphics.beginHeader(true);
                drawMarkBand(graphics, headerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, true);
                drawHeaderFooterBand(graphics, firstHeaderBand,  resolvedTitle, dynamicParams,  htmlWidth, 0);
                graphics.endHeader();
            }
            graphics.beginHeader(false);
            drawMarkBand(graphics, headerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, false);
            drawHeaderFooterBand(graphics, firstHeaderBand, resolvedTitle, dynamicParams,  htmlWidth, 0);
            graphics.endHeader();
        }

        if (firstFooterBand != null || footerMark != null) {
            if (firstPageDiffers) {
                graphics.beginFooter(true);
                drawHeaderFooterBand(graphics, firstFooterBand, resolvedTitle, dynamicParams,  htmlWidth, 1);
                drawMarkBand(graphics, footerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, true);
                graphics.endFooter();
            }
            graphics.beginFooter(false);
            drawHeaderFooterBand(graphics, firstFooterBand, resolvedTitle, dynamicParams,  htmlWidth, 1);
            drawMarkBand(graphics, footerMark , resolvedTitle, baseUrl, htmlWidth, documentEncoding, _resourceCache, scaleF, false);
            graphics.endFooter();
        }

        document.paint(0, 0, new Rectangle(0, 0, htmlWidth, documentHeightPt), graphics);
        parser.profile("pass 2 completed");
        if (progressMeter != null) progressMeter.update(80, null);
        graphics.dispose();
        resourceCache = _resourceCache;
        if (progressMeter != null) progressMeter.update(100, null);
        resetRenderState();
    }

    /**
     * Renders an HTML band into RTF. Page and total placeholders are filled with RTF field markup
     * in the "$[...]" escape form instead of numbers, so the final numbers are not computed here.
     * The keys are written into the passed map, so a non-null caller map keeps these entries
     * afterwards. segmentCount is 0 for headers and 1 for footers.
     */
    protected void drawHeaderFooterBand(RtfGraphics graphics, HeaderFooterBand band, String title, Map dynamicParams,
            int userSpaceWidth, int segmentCount) {
        if (band != null) {
            Document headerFooterDocument = band.getDocument();
            headerFooterDocument.setHeaderFooterGeneration(true);
            band.setActive(true);

            if (dynamicParams == null) dynamicParams = new HashMap();
            String pgnStartMark = "PAGE";
            if (initialPageNumber >= 0) pgnStartMark = "$[<]$[/]pgnstart" + initialPageNumber + " PAGE$[>]";

            dynamicParams.put("title", title);
            dynamicParams.put("page", "$[<]$[/]field $[<]$[/]*$[/]fldinst " + pgnStartMark + " $[/]$[/]*MERGEFORMAT$[>]$[>]");
            dynamicParams.put("total", "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
            ParseContext pc = new ParseContext(0, 0, userSpaceWidth, 100000);

            band.fillTemplate(dynamicParams, segmentCount);
            band.layout(pc, 0);
            band.paint(0, 0, new Rectangle(0, 0, userSpaceWidth, 400), graphics);
            band.setActive(false);
            headerFooterDocument.setHeaderFooterGeneration(false);
        }
    }


        /**
         * Builds the HTML for a mark and paints it. When the mark has no HTML template, a
         * three-cell table is assembled from its title and page-number templates. An area height
         * of 0 means no bar, and nothing is drawn.
         */
        protected void drawMarkBand(RtfGraphics graphics, PD4PageMark mark, String title, URL documentBase,
                         int userSpaceWidth, String encoding, ResourceCache cache, double ratio, boolean forFirstPage) {

            if (mark == null || mark.getAreaHeight() == 0) return;
            String htmlTemplate = forFirstPage ? mark.getHtmlTemplate(1) : mark.getHtmlTemplate();
            if (htmlTemplate == null) {
                String titleTemplate = forFirstPage ? mark.getTitleTemplate(1) : mark.getTitleTemplate();
                String pageNumberTemplate = forFirstPage ? mark.getPageNumberTemplate(1) : mark.getPageNumberTemplate();

                    int areaAlignment = mark.getTitleAlignment();
                    int pageAlignment = mark.getPageNumberAlignment();
                    Color areaColor = mark.getColor();
                    Font areaFont = forFirstPage ? mark.getFont(1) : mark.getFont();
                    int areaSize = mark.getFontSize();


                    if (titleTemplate == null) titleTemplate = "";
                    if (pageNumberTemplate == null) pageNumberTemplate = "";

                    String leftCell = "";
                    String middleCell = "";
                    String rightCell = "";
                    // Alignment 0 means left, 1 centre and 2 right. The page number is appended
                    // with a leading space. For example, title alignment 1 and page alignment 2
                    // give a middle cell with the title and a right cell of " " plus the page
                    // template.
                    switch (areaAlignment) {
                        case 0:
                            leftCell += titleTemplate;
                            break;
                        case 1:
                            middleCell += titleTemplate;
                            break;
                        case 2:
                            rightCell += titleTemplate;
                            break;
                    }
                    switch (pageAlignment) {
                        case 0:
                            leftCell += " " + pageNumberTemplate;
                            break;
                        case 1:
                            middleCell += " " + pageNumberTemplate;
                            break;
                        case 2:
                            rightCell += " " + pageNumberTemplate;
                            break;
                    }
                    String attr = "";
                    if (areaFont != null) attr += "font-family: " + areaFont.getFamily() + "; ";
                    if (areaColor != null) {
                        // Setting bit 24 forces seven hex digits, and dropping the first keeps
                        // exactly six, zero-padded. For example, pure blue 0x0000FF becomes
                        // "10000ff", which is written as "0000ff".
                        String color = Integer.toHexString((areaColor.getRGB() & 0x00FFFFFF) | 0x01000000);
                        attr += "color: #" + color.substring(1) + "; ";
                    }
                    attr += "font-size: " + areaSize + "pt; ";

                    htmlTemplate = "<table width=100% border=0 style=\"" + attr + "\">" +
                            "<tr>" +
                            "<td width=33%>" + leftCell + "</td>" +
                            "<td align=center width=33%>" + middleCell + "</td>" +
                            "<td width=34% align=right>" + rightCell + "</td>" +
                            "</tr></table>";
            }

            // Includes are expanded only when "pd4ml:include" occurs past index 0 and "dynvalue"
            // also appears.
            if (htmlTemplate.indexOf("pd4ml:include") > 0 && htmlTemplate.indexOf("dynvalue") > 0) {
                htmlTemplate = DocumentWriter.expandIncludes(htmlTemplate);
            }

            String pgnStartMark = "PAGE";
            if (initialPageNumber >= 0) pgnStartMark = "$[<]$[/]pgnstart" + initialPageNumber + " PAGE$[>]";

            // Placeholders in the "$[...]" form become RTF field markup for the total and current
            // page, and the title is substituted as plain text.
            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[total]",
                    "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[page]",
                    "$[<]$[/]field $[<]$[/]*$[/]fldinst " + pgnStartMark + " $[/]$[/]*MERGEFORMAT$[>]$[>]");
            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[title]", title);

            PD4MLHtmlParser parser = new PD4MLHtmlParser(htmlTemplate,
                    documentBase, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    true, sessionId, cookieManager, debug, cache, servletContext, ratio, taglibMode, rendererProperties, pdfaMode);

            parser.setMoreStyles(additionalStyles);
            parser.setEncoding(encoding);

            Document document = parser.buildDocument(null);
            document.setHeaderFooterGeneration(true);
            if (ttfPath != null) {
                document.splitContentElementsByScriptGroups();
            }
            document.postParse(0);
            document.layout(userSpaceWidth);
            // Painted into a 4000-unit-tall region at the layout width, without clipping to the
            // mark's area height.
            document.paint(0, 0, new Rectangle(0, 0, userSpaceWidth, 4000), graphics);
        }


        /**
         * This method paints page header and footers bands to the device.
         * @param device painting device
         */
        protected void drawBandOnPage(PD4Device device, boolean footerFlag, // should the header or footer be printed
                                      HeaderFooterBand band,    // band to print
                                      String title,             // document title
                                      int pn,                   // total page number
                                      int i,                    // current page number
                                      Map dynamicParams,            // dynamic parameters Map
                                      int maxHeigth,            // header height max limit
                                      int userSpaceWidth,       // region width
                                      int segmentCount,         // blocks count
                                      Vector footnotes) {

            // The band's own document is flagged for header/footer generation while the band is
            // drawn, and the flag is cleared at the end. Footnotes without a band leave no
            // document to flag.
            Document bodyDocument = null;
            if (band != null) {
                bodyDocument = band.getDocument();
            } else if (footnotes != null) {
                FootnoteBox fb = (FootnoteBox) footnotes.get(0);
                if (fb != null) {
                }
            }

            if (bodyDocument != null) {
                bodyDocument.setHeaderFooterGeneration(true);
            }
            // Each band is drawn into a new content object on page i, with the origin reset.
            device.startExtraPageObject(i, false);
            device.resetOrigin();
            Integer alternativePageNumber = (Integer) pageNumbers.get(new Integer(i));
            // The page number comes from pageNumbers when the page was renumbered, and is
            // otherwise i plus the band's pageOffset. The total is pn plus pageOffset minus 1. For
            // example, with pageOffset 1, page index 0 of 5 shows "1" of "5". An over-tall band is
            // cut down to maxHeigth.
            if (band != null) {
                band.setActive(true);
                if (dynamicParams == null) dynamicParams = new HashMap();
                dynamicParams.put("title", title);
                if (alternativePageNumber != null)
                    dynamicParams.put("page", alternativePageNumber.toString()); else
                    dynamicParams.put("page", "" + (i + band.pageOffset));
                dynamicParams.put("total", "" + (pn + band.pageOffset - 1));
                ParseContext pc = new ParseContext(0, 0, userSpaceWidth, 100000);
                band.fillTemplate(dynamicParams, segmentCount);
                band.layout(pc, 0);
                if (band.getHeight() > maxHeigth) {
                    band.truncate(maxHeigth);
                }
            }
            // Footer case. The band sits above the footer mark's area: its height counts only when
            // the mark has some template for page i, and negative values are clamped to 0. When
            // footnotes exist, the origin moves up further by their height, and each footnote is
            // stacked below the previous one.
            if (footerFlag) {
                int areaHeight = 0;
                if (footerMark != null) {
                    areaHeight = footerMark.getHtmlTemplate(i) != null ||
                            footerMark.getTitleTemplate(i) != null ||
                            footerMark.getPageNumberTemplate(i) != null ?
                                    footerMark.getAreaHeight() : 0; 
                    areaHeight = Math.max(0, areaHeight);   // indeterminate (no bar)
                }
                int h = 0;
                if (band != null) {
                    h = band.getHeight();
                    device.shiftOriginToBottom(areaHeight, h - 2);
                    band.paint(0, 0, new Rectangle(0, 0, userSpaceWidth, h), device);
                }
                // FOOTNOTES
                int fh = device.getFootnoteHeight(i);
                if (fh > 0) {
                    // correct offset
                    device.shiftOriginToBottom(areaHeight, fh + h);
                    if (footnotes != null) {
                        int footnoteOffset = 0;
                        for (Iterator foi = footnotes.iterator(); foi.hasNext();) {
                            FootnoteBox footnoteBox = (FootnoteBox) foi.next();
                            footnoteBox.paint(0, footnoteOffset, new Rectangle(0, 0, userSpaceWidth, fh), device);
                            // Successive footnotes are offset by each box's getHeight() value.
                            footnoteOffset += footnoteBox.getHeight();
                        }
                    }
                }
            } else {
                // Header case. The mark's area height is divided by the page's scale factor to get
                // user-space units. For example, 49 / 0.8125 = 60.3, plus 0.5 truncated to 60. The
                // band is painted one unit below that area.
                int areaHeight = 0;
                if (headerMark != null) {
                    areaHeight = headerMark.getHtmlTemplate(i) != null ||
                            headerMark.getTitleTemplate(i) != null ||
                            headerMark.getPageNumberTemplate(i) != null ?
                                    (int) (headerMark.getAreaHeight() / device.getScaleFactor(i) + 0.5) : 0;
                    areaHeight = Math.max(0, areaHeight);   // indeterminate (no bar)
                }
                if (band != null) {
                    band.paint(0, areaHeight + 1, new Rectangle(0, 0, userSpaceWidth, band.getHeight() + areaHeight), device);
                }
            }

            if (bodyDocument != null) {
                bodyDocument.setHeaderFooterGeneration(false);
            }
        }


        /**
         * This method calculates the height (in points) needed to layout this band
         * @param band the header or footer band
         * @param title document title
         * @param userSpaceWidth region width
         * @param segmentCount blocks count
         * @return the band height
         */
        protected int measureBandHeight(HeaderFooterBand band,
                                         String title,
                                         int i,                   // current page number
                                         Map dynamicParams,            // dynamic parameters Map
                                         int maxHeigth,            // header height max limit
                                         int userSpaceWidth,       // region width
                                         int segmentCount         // blocks count
                                         ) {
            if (dynamicParams == null) dynamicParams = new HashMap();
            Integer alternativePageNumber = (Integer) pageNumbers.get(new Integer(i));
            dynamicParams.put("title", title);
            if (alternativePageNumber != null)
                dynamicParams.put("page", alternativePageNumber.toString()); else
                dynamicParams.put("page", "" + (i + band.pageOffset));
            dynamicParams.put("total", "XXX");
            ParseContext pc = new ParseContext(0, 0, userSpaceWidth, 100000);
            band.fillTemplate(dynamicParams, segmentCount);
            band.layout(pc, 3);
            if (band.getHeight() > maxHeigth) {
                band.truncate(maxHeigth);
            }
            return band.getHeight();
        }


        // page background ------------------------------------------

        /**
         * This method paints page background colors and images to the device.
         *
         * @param device painting device
         */
        protected void drawPageBackgrounds(
                PD4Device device,
                PD4PageMark headerMark,
                PD4PageMark footerMark,
                URL documentBase,
                int pn,
                ResourceCache cache) {

            // Opens an extra content object flagged true for page pn. The header mark's background
            // is painted first, then the footer mark's, so the footer's wins where both paint.
            // Page numbers are offset by each mark's initial page number.
            device.startExtraPageObject(pn, true);
            if (headerMark !=  null)
                drawBackgroundImage(device, documentBase, cache,
                        headerMark.getPageBackgroundImageUrl(pn+headerMark.getInitialPageNumber()),
                        headerMark.getPageBackgroundColor(pn+headerMark.getInitialPageNumber()));
            if (footerMark !=  null)
                drawBackgroundImage(device, documentBase, cache,
                        footerMark.getPageBackgroundImageUrl(pn+footerMark.getInitialPageNumber()),
                        footerMark.getPageBackgroundColor(pn+footerMark.getInitialPageNumber()));
            device.resetOrigin();
        }

        // mark ------------------------------------------

        /**
         * This method paints HTML page header and footer templates to the device.
         *
         * @param device painting device
         */
        protected void drawMarkHtmlBands(
                PD4Device device,
                PD4PageMark headerMark,
                PD4PageMark footerMark,
                String title,
                URL documentBase,
                int areaWidth,
                int pagesTotal,
                int pn,
                String encoding,
                ResourceCache cache,
                double ratio) {

            // Both placeholder styles are replaced: ${total} and $[total] become pagesTotal plus
            // the initial number minus 1, and the page becomes the remapped number or pn plus the
            // initial number. For example, 5 pages starting at 3 give total 7 and page 3 on index
            // 0.
            device.startExtraPageObject(pn, false);
            device.resetOrigin();
            Integer alternativePageNumber = (Integer) pageNumbers.get(new Integer(pn));

            String htmlTemplate;
            if (headerMark !=  null) {
                htmlTemplate = headerMark.getHtmlTemplate(pn+headerMark.getInitialPageNumber());
                if (htmlTemplate != null) {
                    // Pages with an index below getPagesToSkip get no HTML header.
                    if (headerMark.getPagesToSkip() <= pn) {
                        if (htmlTemplate.indexOf("pd4ml:include") > 0 && htmlTemplate.indexOf("dynvalue") > 0) {
                            htmlTemplate = DocumentWriter.expandIncludes(htmlTemplate);
                        }

                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                "${total}", "" + (pagesTotal + headerMark.getInitialPageNumber() - 1));
                        if (alternativePageNumber != null)
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "${page}", "" + alternativePageNumber.toString()); else
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "${page}", "" + (pn+headerMark.getInitialPageNumber()));
                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "${title}", title);

                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[total]", "" + (pagesTotal + headerMark.getInitialPageNumber() - 1));

                        if (alternativePageNumber != null)
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "$[page]", "" + alternativePageNumber.toString()); else
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "$[page]", "" + (pn+headerMark.getInitialPageNumber()));
                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[title]", title);


                        PD4MLHtmlParser parser = new PD4MLHtmlParser(htmlTemplate,
                                documentBase, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                                true, sessionId, cookieManager, debug, cache, servletContext, ratio, taglibMode, rendererProperties, pdfaMode);

                        parser.setMoreStyles(additionalStyles);
                        parser.setEncoding(encoding);
                        Document d = parser.buildDocument(null);
                        d.setHeaderFooterGeneration(true);
                            if (ttfPath != null) {
                                d.splitContentElementsByScriptGroups();
                            }
                        if (dynamicParams != null) {
                            d.substitutePlaceholders(dynamicParams, 0);
                        }
                        d.postParse(0);
                        // The template is laid out at the printable width divided by the ratio and
                        // clipped to the header's area height, with the graphics context saved and
                        // restored around the clip.
                        int width = (int) ((pageSize.width - pageInsets.left - pageInsets.right) / ratio);
                        d.layout(width);
                        device.saveContext();
                        device.setClip(0, 0, width, (int) (headerMark.getAreaHeight() / ratio + 0.5));
                        d.paint(0, 0, new Rectangle(0, 0, width, (int) (headerMark.getAreaHeight() / ratio + 1.5)), device);
                        device.restoreContext();
                    }
                }
            }
            if (footerMark !=  null) {
                htmlTemplate = footerMark.getHtmlTemplate(pn+footerMark.getInitialPageNumber());
                if (htmlTemplate != null) {
                    // Pages with an index below the footer mark's skip count get no HTML footer.
                    if (footerMark.getPagesToSkip() <= pn) {
                        if (htmlTemplate.indexOf("pd4ml:include") > 0 && htmlTemplate.indexOf("dynvalue") > 0) {
                            htmlTemplate = DocumentWriter.expandIncludes(htmlTemplate);
                        }

                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                "${total}", "" + (pagesTotal + footerMark.getInitialPageNumber() - 1));
                        if (alternativePageNumber != null)
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "${page}", "" + alternativePageNumber.toString()); else
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "${page}", "" + (pn+footerMark.getInitialPageNumber()));
                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "${title}", title);

                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[total]", "" + (pagesTotal + footerMark.getInitialPageNumber() - 1));
                        if (alternativePageNumber != null)
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "$[page]", "" + alternativePageNumber.toString()); else
                            htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate,
                                    "$[page]", "" + (pn+footerMark.getInitialPageNumber()));
                        htmlTemplate = DocumentWriter.replacePlaceholder(htmlTemplate, "$[title]", title);

                        PD4MLHtmlParser parser = new PD4MLHtmlParser(htmlTemplate,
                                documentBase, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                                true, sessionId, cookieManager, debug, cache, servletContext, ratio, taglibMode, rendererProperties, pdfaMode);
                        parser.setMoreStyles(additionalStyles);
                        parser.setEncoding(encoding);
                        Document d = parser.buildDocument(null);
                            d.setHeaderFooterGeneration(true);
                            if (ttfPath != null) {
                                d.splitContentElementsByScriptGroups();
                            }
                        if (dynamicParams != null) {
                            d.substitutePlaceholders(dynamicParams, 0);
                        }
                        d.postParse(0);
                        // The footer uses the page's own scale factor and moves the origin to the
                        // bottom by the footer's area height. Unlike the header, no clip is set
                        // around it.
                        int width = (int) ((pageSize.width - pageInsets.left - pageInsets.right) / device.getScaleFactor(pn));
                        d.layout(width);
                        device.shiftOriginToBottom(footerMark.getAreaHeight(), 0);
                        d.paint(0, 0, new Rectangle(0, 0, width, (int) (footerMark.getAreaHeight() / device.getScaleFactor(pn))), device);
                    }
                }
            }
        }

        /**
         * The colour is painted first, then the image, stretched over the whole page from 0,0.
         * Data URIs (checked case-insensitively) and "java:" references go to the cache as they
         * are, and other URLs are resolved against the document base. A malformed URL means only
         * the colour is painted.
         */
        private void drawBackgroundImage(PD4Device device,
                                         URL documentBase,
                                         ResourceCache cache,
                                         String backgroundUrl,
                                         Color backgroundColor) {

                if (backgroundColor != null) {
                    device.paintBackground(backgroundColor);
                }
                if (backgroundUrl != null) {
                    ImageView   _image = null;
                    if (backgroundUrl.regionMatches(true, 0, "data:image", 0, 10) ||
                            backgroundUrl.startsWith("java:")) {
                        _image = cache.getImage(backgroundUrl, backgroundUrl, false, 0, 0);
                    } else {
                        try {
                            URL imgUrl = new URL(documentBase, backgroundUrl);
                        _image = cache.getImage(imgUrl.toString(), backgroundUrl, false, 0, 0);
                        } catch (MalformedURLException e) {
                            debug("invalid image URL: " + backgroundUrl);
                        }
                    }

                    if (_image != null) {
                        // Embeddable images are written from their raw bytes. Others are drawn
                        // from the decoded BufferedImage, and skipped when none is available.
                        if (_image.isEmbeddable()) {
                            device.embedPageBackgroundImage(_image.getBytes(), _image.getFormat(), _image.getDepth(),
                                    0, 0, pageSize.width, pageSize.height,
                                    _image.widthPx, _image.heightPx, _image.getDepth(), _image.getMask());
                        } else {
                            if (_image.getBufferedImage() != null) {
                                device.drawPageBackgroundImage(
                                        _image.getBufferedImage(), 0, 0,
                                        pageSize.width, pageSize.height,
                                        backgroundUrl, null
                                );
                            }
                        }
                    }
                }
            }
        // end of custom page background ------------

    // parses and lays out the first input document for image output
    private Document prepareDocument() throws IOException {

        // Parses and lays out the first input for image output. Width adjustment follows the RTF
        // path. Image width and height that are still -1 default to htmlWidth and one page's
        // height in user-space units.
        ResourceCache _resourceCache = resourceCache;

        PD4MLHtmlParser parser;
        if (inputReader != null) {
            parser = new PD4MLHtmlParser(inputReader,
                    baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
        } else if (inputReaders != null) {
            parser = new PD4MLHtmlParser(inputReaders[0],
                    baseUrl, ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
        } else {
            parser = new PD4MLHtmlParser(inputUrls[0],
                    ttfPath, defaultTtfNormal, defaultTtfBold, defaultTtfItalic,
                    false, sessionId, cookieManager, debug, _resourceCache, servletContext, -1.0, taglibMode, rendererProperties, pdfaMode);
        }
        parser.setProgressMeter(progressMeter);
        ResourceCache cache = parser.getCache();
        cache.setHttpRequest(httpRequest, httpResponse);
        parser.setMoreStyles(additionalStyles);
        parser.setEncoding(documentEncoding);
        parser.setProfile(profileFlag);
        parser.setIgnoreCharset(ignoreCharsetFlag);
        Document document = parser.buildDocument(dynamicParams);
        document.setInitialUserSpaceWidth(htmlWidth);
        document.setInitialPageSize(pageSize.width, pageSize.height);
        document.setEnableTableBreaks(tableBreaks);
        document.setFormFont(formFont);
        document.setLegacyAbsoluteAddressSpace(absoluteAddressSpace);
        if (progressMeter != null) {
            int blockCount = document.countBlocks();
            progressMeter.update(blockCount);
        }
        if (ttfPath != null) {
            document.splitContentElementsByScriptGroups();
        }
        if (dynamicParams != null) {
            document.substitutePlaceholders(dynamicParams, 0);
        }
        document.postParse(0);
        document.layout(htmlWidth);
        int rightEdge = document.getRoot().getRightEdge(0);
        if (adjustHtmlWidthFlag) {
            int limit = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
            if (rightEdge < limit) {
                rightEdge = limit;
            }
            htmlWidth = rightEdge;
        }
        rightEdgePx = rightEdge;
        documentHeightPx = document.getHeight();
        // Defaults apply only while the fields are still -1, so sizes from outputFormat or an
        // earlier render stay in effect.
        if (imageWidth < 0) {
            imageWidth = htmlWidth;
        }
        if (imageHeight < 0) {
            imageHeight = predictPageHeight(pageInsets, pageSize, htmlWidth);
        }
        if (progressMeter != null) {
            progressMeter.update(50, null);
        }
        // The parser's cache is stored right away, so the cache survives even though renderImages
        // and renderAsImages never run the end-of-render code of the PDF path.
        resourceCache = cache;
        return document;
    }

    private void renderImages() throws IOException {
        Document document = prepareDocument();
        document.setDisableArabicConversion(true);
        if (progressMeter != null) progressMeter.update(80, null);
        // png8 and png24 share ImageRenderer. tiff and tiffcomp differ only in the final writeTiff
        // argument.
        if ("png8".equalsIgnoreCase(outputFormat) || "png24".equalsIgnoreCase(outputFormat)) {
            new ImageRenderer().writeImages(document, outputFormat, imageWidth, imageHeight, outputStream);
        }
        if ("tiff".equalsIgnoreCase(outputFormat)) {
            new TiffRenderer().writeTiff(document, imageWidth, imageHeight, true, outputStream, false);
        }
        if ("tiffcomp".equalsIgnoreCase(outputFormat)) {
            new TiffRenderer().writeTiff(document, imageWidth, imageHeight, true, outputStream, true);
        }
        if (progressMeter != null) progressMeter.update(100, null);
        resetRenderState();
    }

    /**
     * Returns the rendered pages instead of writing to a stream. The URL also becomes the base. A
     * null or empty result becomes an empty array, never null.
     */
    public BufferedImage[] renderAsImages(URL url, int width, int height) throws IOException {
        if (url == null) {
            throw new InvalidParameterException("URL is null");
        }
        inputUrls = new URL[1];
        inputUrls[0] = url;
        baseUrl = url;
        Document document = prepareDocument();
        Vector images = new ImageRenderer().renderImages(document, width, height, debug);
        resetRenderState();
        if (images != null && images.size() > 0) {
            BufferedImage[] result = new BufferedImage[images.size()];
            for (int i = 0; i < images.size(); i++) {
                result[i] = (BufferedImage) images.elementAt(i);
            }
            return result;
        }
        return new BufferedImage[0];
    }

    public BufferedImage[] renderAsImages(StringReader inputReader, URL documentBase, int width, int height) throws IOException {
        if (inputReader == null) {
            throw new InvalidParameterException("input stream reader is null");
        }
        // Same as the URL form, with a reader and an optional base. The state is reset before the
        // images are returned.
        this.inputReader = inputReader;
        baseUrl = documentBase;
        Document document = prepareDocument();
        Vector images = new ImageRenderer().renderImages(document, width, height, debug);
        resetRenderState();
        if (images != null && images.size() > 0) {
            BufferedImage[] result = new BufferedImage[images.size()];
            for (int i = 0; i < images.size(); i++) {
                result[i] = (BufferedImage) images.elementAt(i);
            }
            return result;
        }
        return new BufferedImage[0];
    }

    // clears per-call state after a render
    private void resetRenderState() {
        // Only per-call inputs and one-shot options are cleared. Page size, insets, htmlWidth,
        // marks, styles, fonts, permissions, cookies, the author name and the resource cache
        // persist across renders. A progress listener or merge must be set again for each render.
        inputReader = null;
        inputReaders = null;
        outputStream = null;
        baseUrl = null;
        inputUrls = null;
        documentTitle = null;
        dynamicParams = null;
        documentActions = null;
        callParameters.append("% .\n");
        documentEncoding = null;
        taglibMode = false;
        multicolumnCount = 1;
        multicolumnGap = 0;
        rendererProperties = null;
        pageRange = null;
        showPrintDialog = false;
        httpRequest = null;
        httpResponse = null;
        progressMeter = null;
        progressListener = null;
        mergeStream = null;
        if (resourceCache != null) {
            resourceCache.cleanInlineResources();
        }
    }

    public static void debug(String msg) {
    }

    /**
     * This method converts measures from mms to internal points.
     *
     * @param mm size in millimetres
     * @return integer measure in points
     */
    public static final int translate(int mm) {
        // Rounds millimetres to points at 2.835 per millimetre. For example, 210 gives 595.35 +
        // 0.5 = 595.85, truncated to 595.
        return (int) (mm * 2.835 + 0.5);
    }

    /**
     * This method swaps width and height of the given page size.
     * @param pageSize input page size
     * @return page size with width and height swapped
     */
    public Dimension changePageOrientation(Dimension pageSize) {
        return new Dimension(pageSize.height, pageSize.width);
    }

    /**
     * Points per layout pixel. The printable width is kept at 1 or more. For example, 595 − 50 −
     * 25 = 520, and 520 / 640 = 0.8125.
     */
    public static final float predictScale(Insets pageInsets, Dimension pageSize, int userSpaceWidth) {
        int realWidth = pageSize.width - pageInsets.left - pageInsets.right;
        if (realWidth < 1) realWidth = 1;
        return (float) realWidth / userSpaceWidth;
    }
    /**
     * One page's printable height in layout pixels. For example, (842 − 25 − 25) / 0.8125 = 974.8,
     * truncated to 974.
     */
    public static final int predictPageHeight(Insets pageInsets, Dimension pageSize, int userSpaceWidth) {
        int realHeight = pageSize.height - pageInsets.top - pageInsets.bottom;
        if (realHeight < 1) realHeight = 1;
        float scale = predictScale(pageInsets, pageSize, userSpaceWidth);
        if (scale != 0) {
            return (int) (realHeight / scale);
        } else {
            return 0;
        }
    }

    public void setDynamicParams(Map props) {
        // The first call adopts the caller's map object itself, and later calls copy their entries
        // into it. The map is cleared after each render.
        if (dynamicParams == null) dynamicParams = props; else dynamicParams.putAll(props);

        // Recognised keys are copied as strings into a Properties object that is merged into
        // rendererProperties and passed to every parser and device. Some keys set fields directly
        // instead: the print dialog (any value turns it on), legacy RTL ("true"), the initial page
        // number (an unparsable value is ignored), absolute address space ("document") and the
        // header height limit ("false").
        if (props != null) {
            Properties pr = null;
            Iterator it = props.keySet().iterator();
            pr = new Properties();
            while (it.hasNext()) {
                Object o = it.next();
                if ("pd4ml.sessionid.append".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.cache.enable".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.document.date".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.document.view.mode".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.extra.resource.loaders".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.mobile.device.optimize".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.mobile.device.width".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.ids.as.destinations".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.http.proxy".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.print.dialog.popup".equals(o)) {
                    showPrintDialog = true;
                } else if ("pd4ml.basic.authentication".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.disable.external.attachments".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.allowed.resource.location".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.compression".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.legacy.rtl.mode".equals(o)) {
                    if ("true".equals(props.get(o))) legacyRtl = true;
                } else if ("pd4ml.generate.tooltips".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.initial.page.number".equals(o)) {
                    try {
                        initialPageNumber = Integer.parseInt(props.get(o).toString());
                    } catch (Exception ex) {
                    }
                } else if ("pd4ml.http.request.dispatcher".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.image.repository".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.cache.images.in.tmp.dir".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.media.type.print".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.fix.20130116".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.css.import.directive".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.force.rtl".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.background.as.patterns".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.stylesheets.to.omit".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.enable.http.errors".equals(o)) {
                    pr.put(o, "" + props.get(o));
                } else if ("pd4ml.absolute.address.space".equals(o)) {
                    if ("document".equalsIgnoreCase((String) props.get(o))) {
                        absoluteAddressSpace = true;
                    }
                } else if ("pd4ml.header.height.limit".equals(o)) {
                    if ("false".equalsIgnoreCase((String) props.get(o))) {
                        ignoreHeaderLimit = true;
                    }
                }
            }
            if (pr.size() > 0) {
                if (rendererProperties == null) rendererProperties = pr; else rendererProperties.putAll(pr);
            }
        }
    }

    /**
     * Returns a value from the most recent render. Numbers are boxed as Long. The PDF/A key
     * returns a copy of the status messages as an array, and an unknown key returns null.
     */
    public Object getLastRenderInfo(String key) {
        if ("pd4ml.info.author".equals(key)) {
            return resolvedAuthor;
        } else if ("pd4ml.info.title".equals(key)) {
            return resolvedTitle;
        } else if ("pd4ml.total.pages".equals(key)) {
            return new Long(totalPages);
        } else if ("pd4ml.right.edge.px".equals(key)) {
            return new Long(rightEdgePx);
        } else if ("pd4ml.document.height.px".equals(key)) {
            return new Long(documentHeightPx);
        } else if ("pd4ml.pdfa.status".equals(key)) {
            StatusMessage[] ret = new StatusMessage[statusMessages.size()];
            for (int i = 0; i < statusMessages.size(); i++) {
                ret[i] = (StatusMessage) statusMessages.get(i);
            }
            return ret;
        }
        return null;
    }

    public void outputRange(String range) {
        // Stored as given and interpreted page by page by isPageInRange. Cleared after each
        // render.
        pageRange = range;
    }

    public void outputFormat(String formatName) {
        // "pdfa" leaves the current format unchanged; in debug mode it only prints a notice when
        // dmsLicensed is not set. Any other name replaces the format.
        if (!"pdfa".equalsIgnoreCase(formatName)) {
            if (debug) if (!isPro()) {
                System.err.println("WARNING: outputFormat() takes no effect in non-Pro PD4ML versions");
            }
            outputFormat = formatName;
        }

                if ("pdfa".equalsIgnoreCase(formatName)) {
                        if (debug) if (! dmsLicensed) {
                                System.err.println("WARNING: outputFormat(PDFA) takes effect only in " +
                                                " PD4ML versions, licensed as DMS or Source Code");
                        }
                }
    }

    public void outputFormat(String formatName, int imageWidthPx, int imageHeightPx) {

        // Both sizes are raised to at least 32; for example, 10 becomes 32. They are set before
        // the format, and they persist across renders.
        imageWidth = Math.max(32, imageWidthPx);    // minimum image size
        imageHeight = Math.max(32, imageHeightPx);

        outputFormat(formatName);
    }

    public void addMetadata(String namespacePrefix, String elementName, boolean attribute) {
    }

    public void clearCache() {
        // Clears the shared static caches, which affects every instance, not only this one, as
        // well as this instance's cache.
        ResourceCache.clearCache();
        CssStyleCache.clear();
        FontCache.clear();
        resourceCache = null;
    }

    public PD4Cache getCache() {
        // Wraps the current cache so it can be handed to another instance through setCache.
        PD4Cache cache = new PD4Cache();
        cache.setResourceCache(resourceCache);
        return cache;
    }

    public void setCache(PD4Cache cache) {
        // A null argument is ignored and keeps the current cache.
        if (cache == null) {
            return;
        }
        resourceCache = cache.getResourceCache();
    }

    public void monitorProgress(PD4ProgressListener listener) {
        // Cleared by resetRenderState, so the listener applies only to the next render.
        progressListener = listener;
    }

    /**
     * Takes a 1-based page number. Tokens are comma-separated: an odd/even token returns false
     * immediately on a parity mismatch, "a-b" is an inclusive range, "n+" is open-ended, and a
     * plain number matches exactly. For example, with "1,3-5", page 4 passes through the range
     * token. A null or blank range means all pages.
     */
    private boolean isPageInRange(int pn) {
        if (pageRange == null || "".equals(pageRange.trim())) {
            return true;
        } else {
            boolean ret = false;
            StringTokenizer tokenizer = new StringTokenizer(pageRange, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (token != null && !"".equals(token)) {
                    if (token.indexOf("odd") >= 0 && pn % 2 != 1) {
                        return false;
                    }
                    if (token.indexOf("even") >= 0 && pn % 2 == 1) {
                        return false;
                    }
                    int i = -1;
                    if ((i = token.indexOf('-')) > 0) {
                        int f = 0;
                        int t = 0;
                        try {
                            String n = token.substring(0, i).trim();
                            String m = token.substring(i + 1).trim();
                            f = Integer.parseInt(n);
                            t = Integer.parseInt(m);
                            if (f <= pn && t >= pn) { ret = true; }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (token.endsWith("+")) {
                        try {
                            int t = Integer.parseInt(token.substring(0, token.length() - 1));
                            if (t <= pn) ret = true;
                        } catch (Exception ex) {
                        }
                    } else {
                        try {
                            int t = Integer.parseInt(token);
                            if (t == pn) return true;
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Status entry reported through the pd4ml.pdfa.status key. Severity 1 is a warning and 2 an
     * error.
     */
    public static class StatusMessage {

        /**
         * Indexed by code, so each entry's position must equal its code for getMessage to return
         * the right template.
         */
        public static StatusMessage[] messages = {
                new StatusMessage(1, 0, "setPermissions() call ignored. PDF/A does not allow document encryption"),
                new StatusMessage(1, 1, "Soft mask (alpha channel) of a translucent image is ignored"),
                new StatusMessage(2, 2, "Some document fonts are not embedded")
        };

        /**
         * Returns a copy of the template carrying the given details, or null for a code past the
         * table. The shared templates themselves are never modified.
         */
        public static StatusMessage getMessage(int code, String details) {
            if(code>= messages.length)return null;
            StatusMessage ret = (StatusMessage) messages[code].clone();
            ret.setDetails(details);
            return ret;
        }

        private int severity;
        private int code;
        private String message;
        private String details;


        public StatusMessage(int severity, int code, String message) {
            this.severity = severity;
            this.code = code;
            this.message = message;
        }

        /**
         * Copies severity, code and message but not details, so each copy starts without details.
         */
        public Object clone() {
            return new StatusMessage(this.severity, this.code, this.message);
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public boolean isError() {
            return severity == 2;
        }

        public boolean isWarning() {
            return severity == 1;
        }

        public String getMessage() {
            return message;
        }
    }
}
