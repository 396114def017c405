/*
 * Writes the objects of a PDF document to an output stream: numbered object references, AWT and
 * raw images with their transparency masks, ICC color spaces, tiling patterns, graphics states,
 * destinations, outlines, form fields, file attachments, link annotations and pages with header
 * and footer text. Each object class takes an ObjectRef when constructed, which draws the next
 * number from the shared objectCount, and calls markOffset just before its text reaches the stream
 * so the recorded offset points at the object. The writer's shared maps and lists (images,
 * destinations, outlines, iccColorSpaces, pages) are read by the inner classes. Lookups such as
 * findDestination and pageObjectNumber therefore see only what was registered before the write.
 * Strings and stream data go through the encryptor, keyed by the owning object number, when one is
 * set; many paths also require compression to be on. Concrete subclasses supply font selection,
 * fill color and text output, which buildHeaderFooter calls.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.TextMetrics;
import org.wellarel.html.doc.FormOptions;
import org.wellarel.html.doc.HtmlText;
import org.wellarel.html.doc.bidi.BidiText;
import org.wellarel.html.doc.view.JpegInfo;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfParser;

/**
 * Subclasses must implement setFont, setFillColor and showText; buildHeaderFooter calls all three
 * while rendering page marks, and the subclass output is expected to land in the current page's
 * content.
 */
public abstract class PdfDocumentWriter extends PdfWriter2 {

    /**
     * Registry of every ObjectRef made through newObjectRef or newNamedObjectRef, in creation
     * order; findObjectRef searches it linearly, so numbers are unique only because each ObjectRef
     * pre-increments objectCount.
     */
    protected List objectRefs = new ArrayList();
    /**
     * Non-duplicate PdfPage instances append themselves here on construction; every lookup over
     * this list skips entries that are not PdfPage, so the loops tolerate other objects in it.
     */
    protected List pages = new ArrayList();
    /**
     * Fonts registered by addFont, keyed by the caller's name; a second addFont with the same name
     * replaces the earlier entry.
     */
    protected HashMap fonts = new HashMap();
    /**
     * PdfImage objects keyed by image key; findImage looks here first by key and then by each
     * image's colorSpaceKey.
     */
    protected HashMap images = new HashMap();
    /**
     * Graphics states for transparency, keyed by the caller.
     */
    protected HashMap gStates = new HashMap();
    /**
     * The following collections start as null and must be created before use; findDestination
     * treats a null destinations map as "no destination" and returns -1.
     */
    protected List outlines = null;
    protected List annotations = new ArrayList();
    protected HashMap destinations = null;
    protected List formFields = null;
    protected List fileAttachments = null;
    protected List linkAnnotations = null;
    protected List patternList = null;
    protected HashMap patterns = null;
    /**
     * Created on demand by the first IccColorSpace constructor call and keyed by the image key
     * that PdfImage later looks up through its colorSpaceKey.
     */
    protected HashMap iccColorSpaces = null;
    protected HashMap shadings = null;

    /**
     * Highest object number issued so far; the first ObjectRef gets 1, because the constructors
     * pre-increment it.
     */
    protected int objectCount = 0;
    /**
     * Counts pages created without the duplicate flag; header and footer totals use it, so
     * ${total} reflects the pages that exist when the mark is built.
     */
    protected int pageCount = 0;
    protected int groupCount = 0;
    protected float scale = (float) 1.0;
    protected PdfPage currentPage;
    /**
     * True only while buildHeaderFooter is emitting header or footer text; subclasses can read it
     * to tell page-mark output from body output.
     */
    protected boolean inHeaderFooter = false;
    protected ResourceCache resourceCache;
    /**
     * In print mode, link annotations get the print flag (/F 4) and no border color, and
     * writeImage skips the alpha-only soft-mask dictionary branch.
     */
    protected boolean printMode = false;
    protected String author = null;
    protected String subject2 = null;
    protected String keywords2 = null;
    protected String creator2 = null;
    protected boolean outlinesEnabled = false;

    /**
     * Created on the first formatDate call and then reused, so every date produced by this writer
     * reads the same instant.
     */
    private GregorianCalendar calendar = null;

    /**
     * Static, so the counter is shared by every writer in the JVM; generated names keep growing
     * across documents instead of restarting.
     */
    protected static int gStateCounter = 0;

    public PdfDocumentWriter(OutputStream os) {
        super(os);
        calendar = null;
    }

    public abstract void setFont(TextMetrics metrics);

    public abstract void setFillColor(Color aColor, boolean onlyColorSpace);

    public abstract void showText(int x, int y, String text,
            boolean onlyColorSpace);

    /**
     * Exact lookup by imageKey comes first. Otherwise a linear scan returns the first image whose
     * colorSpaceKey equals altImageKey, in the HashMap's iteration order, so which match wins
     * among several is not defined. Returns null when both keys are null or nothing matches;
     * createAppearance relies on this fallback to find the radio and checkbox images by alternate
     * key.
     */
    public final PdfImage findImage(String imageKey, String altImageKey,
            Image img) {
        PdfImage image;
        if (imageKey != null) {
            image = (PdfImage) images.get(imageKey);
            if (image != null) {
                return image;
            }
        }
        if (altImageKey != null) {
            Iterator it = images.keySet().iterator();

            while (it.hasNext()) {
                image = (PdfImage) images.get(it.next());
                if (image.colorSpaceKey != null
                        && image.colorSpaceKey.equals(altImageKey)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * The new reference records the current bytesWritten as its offset and takes the next object
     * number; callers still call markOffset when they actually emit the object.
     */
    public final ObjectRef newObjectRef() {
        ObjectRef ref = new ObjectRef();
        objectRefs.add(ref);
        return ref;
    }

    /**
     * Unlike newObjectRef, the offset starts at 0 and stays there until markOffset is called;
     * outline items use this form.
     */
    public final ObjectRef newNamedObjectRef(String name) {
        ObjectRef ref = new ObjectRef(name);
        objectRefs.add(ref);
        return ref;
    }

    /**
     * Linear search over every registered reference; returns null when no reference has that
     * number.
     */
    public final ObjectRef findObjectRef(int objectNumber) {
        Iterator it = objectRefs.iterator();
        while (it.hasNext()) {
            ObjectRef ref = (ObjectRef) it.next();
            if (ref.objectNumber == objectNumber) {
                return ref;
            }
        }
        return null;
    }

    public void addFont(String name, PdfFont pdfFont) {
        fonts.put(name, pdfFont);
    }

    /**
     * pageIndex is compared one lower than given, so the argument is 1-based: pageObjectNumber(1)
     * returns the object number of the page whose pageIndex is 0. Returns -1 when no registered
     * page matches, and that -1 then appears in the written reference.
     */
    private int pageObjectNumber(int pageIndex) {
        Iterator it = pages.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof PdfPage)) {
                continue;
            }
            PdfPage page = (PdfPage) obj;
            if (page.pageIndex == pageIndex - 1) {
                return page.pageObjectNumber;
            }
        }
        return -1;
    }

    /**
     * Tries four keys in order and stops at the first hit: the name as given, with "#" prefixed,
     * lower-cased, and lower-cased with "#". For example, "Intro" tries "Intro", "#Intro",
     * "intro", "#intro". Returns the destination's object number, or -1 when the map is null, the
     * name is null or no key matches.
     */
    protected int findDestination(String name) {
        if (destinations == null || name == null) {
            return -1;
        }
        Destination dest = (Destination) destinations.get(name);
        if (dest != null) {
            return dest.objectRef.objectNumber;
        }
        dest = (Destination) destinations.get("#" + name);
        if (dest != null) {
            return dest.objectRef.objectNumber;
        }
        String lowerCaseName = name.toLowerCase();
        dest = (Destination) destinations.get(lowerCaseName);
        if (dest != null) {
            return dest.objectRef.objectNumber;
        }
        dest = (Destination) destinations.get("#" + lowerCaseName);
        if (dest != null) {
            return dest.objectRef.objectNumber;
        }
        return -1;
    }

    /**
     * Used for form field names, values and options. Characters outside Latin-1 become '?' through
     * getBytes. Bytes are encrypted in place with this object's number only when compression is on
     * and an encryptor is set, then hex-encoded inside angle brackets. A null string or a missing
     * charset yields the empty literal "()".
     */
    private String hexString(String s, int objectNumber) {
        if (s == null) {
            return "()";
        }
        try {
            byte[] bytes = s.getBytes("ISO8859_1");
            if (compressionLevel > 0 && encryptor != null) {
                encryptor.setObjectNumber(objectNumber);
                encryptor.encrypt(bytes, bytes);
            }
            String hex = toHex(bytes);
            return "<" + hex + ">";
        } catch (UnsupportedEncodingException e) {
            return "()";
        }
    }

    /**
     * The encrypted branch takes the platform default charset, not ISO8859_1 as hexString does.
     * The plain branch puts a backslash before parentheses and backslashes, e.g. a(b) becomes (a\(b\)).
     */
    protected String encodeText(String text, int objectNumber) {
        String result;
        // Encryption needs both a positive compression level and an encryptor, the same condition
        // hexString uses; with either missing, the literal form is written even for encrypted
        // documents.
        if (compressionLevel > 0 && encryptor != null) {
            byte[] bytes = text.getBytes();
            encryptor.setObjectNumber(objectNumber);
            encryptor.encrypt(bytes, bytes);
            String hex = toHex(bytes);
            result = "<" + hex + ">";
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append('(');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '(' || c == ')' || c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            sb.append(')');
            result = sb.toString();
        }
        return result;
    }

    /**
     * Each byte of documentId becomes two lowercase hex digits, zero-padded, and the same string
     * is used for both array entries; for example bytes 0x0A and 0xFF give [<0aff><0aff>].
     */
    protected String fileIdentifier() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < documentId.length; ++i) {
            String s = Integer.toHexString(0xff & documentId[i]);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return "[<" + sb.toString() + "><" + sb.toString() + ">]";
    }

    /**
     * Width and height of -1 grab the whole image, and forceRGB true makes every pixel a
     * default-model ARGB int, which the converters below rely on when they shift out alpha, red,
     * green and blue. grabPixels blocks until done; a false result or an interrupt becomes an
     * IOException.
     */
    public static final java.awt.image.PixelGrabber grabPixels(java.awt.Image im)
            throws IOException {
        java.awt.image.PixelGrabber pixelGrabber = new java.awt.image.PixelGrabber(
                im, 0, 0, -1, -1, true);
        try {
            if (!pixelGrabber.grabPixels()) {
                throw new IOException("can not extract pixels!");
            }
        } catch (InterruptedException ex) {
            throw new IOException("can not extract pixels!");
        }
        return pixelGrabber;
    }

    /**
     * Alpha is dropped; each pixel contributes its red, green and blue bytes through toHexPair. A
     * newline follows every 17th pixel to keep lines short. The trailing ">" is the ASCIIHexDecode
     * end-of-data marker, so the result is ready to be a stream body.
     */
    public static final StringBuffer toAsciiHex(java.awt.image.PixelGrabber pixelGrabber)
            throws IOException {

        StringBuffer sb = new StringBuffer();
        int w = pixelGrabber.getHeight() * pixelGrabber.getWidth();
        int[] pix = (int[]) pixelGrabber.getPixels();
        byte rr, gr, br;

        for (int i = 0; i < w; i++) {
            rr = (byte) ((pix[i] >> 16) & 0xff);
            gr = (byte) ((pix[i] >> 8) & 0xff);
            br = (byte) ((pix[i]) & 0xff);

            sb.append(toHexPair(rr));
            sb.append(toHexPair(gr));
            sb.append(toHexPair(br));
            if (i % 17 == 16) {
                sb.append("\n");
            }

        }
        sb.append(">");
        return sb;
    }

    /**
     * Packs pixels as 3 bytes each in grab order with alpha dropped; for example the pixel
     * 0x80FF8040 becomes FF 80 40. A w by h image yields exactly 3*w*h bytes.
     */
    public static final byte[] toRgbBytes(java.awt.image.PixelGrabber pixelGrabber)
            throws IOException {

        int w = pixelGrabber.getHeight() * pixelGrabber.getWidth();
        byte[] bytes = new byte[3 * w];
        int[] pix = (int[]) pixelGrabber.getPixels();

        for (int i = 0; i < w; i++) {

            bytes[i * 3] = (byte) ((pix[i] >> 16) & 0xff);
            bytes[i * 3 + 1] = (byte) ((pix[i] >> 8) & 0xff);
            bytes[i * 3 + 2] = (byte) ((pix[i]) & 0xff);
        }
        return bytes;
    }

    // returns null if no pixel is fully transparent
    public static final StringBuffer toImageMaskHex(java.awt.image.PixelGrabber pixelGrabber)
            throws IOException {

        // One bit per pixel, most significant bit first: 0 for a fully transparent pixel (alpha
        // byte 0), 1 for any other pixel, translucent ones included. bitCounter resets at each row
        // start, so each row begins a new byte and is padded to a byte boundary, as a 1-bit image
        // row must be.
        StringBuffer sb = new StringBuffer();
        int w = pixelGrabber.getHeight() * pixelGrabber.getWidth();
        int[] pix = (int[]) pixelGrabber.getPixels();
        byte rr = 0;
        byte in;
        int counter, shift;
        boolean allOpaque = true;
        int bitCounter = 0;
        int iw = pixelGrabber.getWidth();

        for (int i = 0; i < w; i++) {

            if ((i % iw) == 0) {
                bitCounter = 0;
            }

            // An arithmetic shift right by 24 is 0 only when the alpha byte is 0; alphas of 128
            // and up give negative values, which still count as not transparent.
            counter = (pix[i] >> 24) == 0 ? 1 : 0;

            if (counter != 0) {
                allOpaque = false;
                counter = 0;
            } else {
                counter = 1;
            }

            // Worked example, row of width 3 with pixels opaque, transparent, opaque: the shifts
            // are 7, 6, 5, so the bits are 1, 0, 1 and the byte is 0xA0, flushed at the last
            // column because bitCounter % iw equals iw - 1.
            shift = 7 - (bitCounter % 8);
            in = (byte) ((counter << shift) & 0xff);
            rr |= in;

            if ((shift == 0) || ((bitCounter % iw) == (iw - 1))) {
                sb.append(toHexPair(rr));
                rr = 0;
            }

            // Line breaks go after every 256 pixels counted over the whole image, not per row;
            // ASCIIHexDecode ignores whitespace, so placement does not affect the data.
            if (i % 256 == 255) {
                sb.append("\n");
            }
            bitCounter++;

        }
        if (allOpaque) {
            return null;
        }
        sb.append(">");
        return sb;
    }

    public static final StringBuffer toSoftMaskHex(
            java.awt.image.PixelGrabber pixelGrabber, int transparencyType,
            int alpha) throws IOException {

        // Type 1 (opaque) never needs a mask, even with an alpha factor; writeImage then falls
        // back to a 1x1 mask holding the alpha.
        if (transparencyType == 1) {
            return null;
        }

        // Without an alpha factor, a type 2 image (only fully transparent pixels) gets a 1-bit
        // stencil from toImageMaskHex instead of 8-bit samples.
        if (alpha < 0 && transparencyType != 3) {
            return toImageMaskHex(pixelGrabber);
        }

        StringBuffer sb = new StringBuffer();


        int w = pixelGrabber.getHeight() * pixelGrabber.getWidth();
        int[] pix = (int[]) pixelGrabber.getPixels();
        int iw = pixelGrabber.getWidth();

        // Translucent images keep each pixel's own alpha, scaled by the alpha percentage when one
        // is given; the other path, type 2 with an alpha factor, always scales. For example, pixel
        // alpha 255 with alpha 40 gives 255*40/100 = 102 = 0x66. Each row ends with a newline.
        if (transparencyType == 3) {
            for (int i = 0; i < w; i++) {
                byte b = (byte) ((pix[i] >> 24) & 0xff);
                if (alpha >= 0) {
                    b = (byte) ((0xff & b) * alpha / 100 & 0xff);
                }
                sb.append(toHexPair(b));
                if (i % iw == iw - 1) {
                    sb.append("\n");
                }
            }
        } else {
            for (int i = 0; i < w; i++) {
                byte b = (byte) ((pix[i] >> 24) & 0xff);
                b = (byte) ((0xff & b) * alpha / 100 & 0xff);
                sb.append(toHexPair(b));
                if (i % iw == iw - 1) {
                    sb.append("\n");
                }
            }
        }

        sb.append(">");
        return sb;
    }

    public void setResourceCache(ResourceCache cache) {
        this.resourceCache = cache;
    }

    // 1: opaque, 2: only fully transparent pixels, 3: translucent pixels
    public static final int classifyTransparency(
            java.awt.image.PixelGrabber pixelGrabber) {

        // Counts fully transparent pixels (alpha 0) and translucent ones (alpha 1 to 254). For
        // example, pixels with alpha 0 and 255 give one transparent and no translucent pixel, so
        // the result is 2; any alpha between 1 and 254 makes it 3 regardless of the others.
        int w = pixelGrabber.getHeight() * pixelGrabber.getWidth();
        int[] pix = (int[]) pixelGrabber.getPixels();
        int translucents = 0;
        int clarus = 0;
        short tra;
        for (int i = 0; i < w; i++) {
            tra = (short) (0xff & (pix[i] >> 24));
            if (tra == 0) {
                clarus++;
            } else {
                if (tra != 255) {
                    translucents++;
                }
            }

        }

        if (clarus + translucents == 0) {
            return 1;
        }
        if (translucents == 0) {
            return 2;
        }
        return 3;

    }

    /**
     * Fixed producer text returned verbatim; subclasses can override this method.
     */
    protected String getProducerName() {
        return "PD4ML. HTML to PDF Converter for Java (3114fx7)";
    }

    /**
     * An explicit date string wins: a system property first (errors such as a SecurityException
     * are swallowed), then the given properties. XMP and PDF-style dates read separate keys.
     * Otherwise the shared calendar is formatted, XMP as YYYY-MM-DDTHH:MM:SS and PDF as
     * D:YYYYMMDDHHMMSS, with every field zero-padded to two digits.
     */
    protected String formatDate(Properties props, boolean forXmp) {
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        GregorianCalendar cal = calendar;

        String s;
        int offset;
        if (forXmp) {
            try {
                s = System.getProperty("pd4ml.document.xmp.date");
                if (s != null) {
                    return s;
                }
            } catch (Throwable th) {
            }
            if (props != null) {
                s = props.getProperty("pd4ml.document.xmp.date");
                if (s != null) {
                    return s;
                }
            }
        } else {
            try {
                s = System.getProperty("pd4ml.document.date");
                if (s != null) {
                    return s;
                }
            } catch (Throwable th) {
            }
            if (props != null) {
                s = props.getProperty("pd4ml.document.date");
                if (s != null) {
                    return s;
                }
            }
        }
        // Only ZONE_OFFSET is read and DST_OFFSET is not added, so the suffix shows the zone's
        // standard offset.
        offset = cal.get(Calendar.ZONE_OFFSET);

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        String zoneStr;
        if (forXmp) {
            s = cal.get(Calendar.YEAR) + "-"
                    + ((month < 10) ? "0" + month : "" + month) + "-"
                    + ((day < 10) ? "0" + day : "" + day)
                    + "T"
                    + ((hour < 10) ? "0" + hour : "" + hour) + ":"
                    + ((minute < 10) ? "0" + minute : "" + minute)
                    + ":"
                    + ((second < 10) ? "0" + second : "" + second);

            // Example: an offset of 19800000 ms gives hOffset 5 and mOffset 30, so the suffix is
            // +05:30 here and +05'30' in the PDF form. An offset of -12600000 gives 3 and |-210 %
            // 60| = 30, so -03:30. An offset of 0 gives just Z.
            int hOffset = Math.abs(offset / ((60 * 60) * 1000));
            int mOffset = Math.abs((offset / (60 * 1000)) % 60);

            zoneStr = ((offset < 0) ? "-" : ((offset > 0) ? "+" : "Z"))
                    + ((offset == 0) ? ""
                    : ((hOffset < 10) ? "0" + hOffset : "" + hOffset)
                    + ":" + ((mOffset < 10) ? "0" + mOffset
                    : "" + mOffset));
        } else {
            s = "D:" + cal.get(Calendar.YEAR)
                    + ((month < 10) ? "0" + month : "" + month)
                    + ((day < 10) ? "0" + day : "" + day)
                    + ((hour < 10) ? "0" + hour : "" + hour)
                    + ((minute < 10) ? "0" + minute : "" + minute)
                    + ((second < 10) ? "0" + second : "" + second);

            int hOffset = Math.abs(offset / ((60 * 60) * 1000));
            int mOffset = Math.abs((offset / (60 * 1000)) % 60);

            zoneStr = ((offset < 0) ? "-" : (offset > 0) ? "+" : "Z")
                    + ((offset == 0) ? ""
                    : ((hOffset < 10) ? "0" + hOffset : "" + hOffset)
                    + "'"
                    + ((mOffset < 10) ? "0" + mOffset
                    : "" + mOffset)
                    + "'");
        }

        return s + zoneStr;
    }

    /**
     * Up to five fraction digits, trailing zeros dropped and no grouping; for example 1.234567
     * becomes 1.23457 and 2.0 becomes 2. The replacements undo locales whose default symbols use a
     * comma as decimal separator or U+2212 as minus sign, so the output always uses '.' and '-'.
     */
    protected String formatNumber(double d) {
        return new DecimalFormat("###.#####").format(d).replace(',', '.')
                .replace('\u2212', '-');
    }

    /**
     * Pairs an object number with the byte offset where that object begins in the output; the
     * offset is what markOffset records.
     */
    public class ObjectRef {

        protected int offset = 0;
        public int objectNumber = 0;

        public ObjectRef() {
            // The offset is a provisional position; writers call markOffset again after building
            // their object text but before writing it, while bytesWritten still equals the
            // position the text will start at.
            offset = bytesWritten;
            objectNumber = ++objectCount;
        }

        /**
         * The name argument is not stored; this form differs only in leaving the offset at 0 until
         * markOffset runs.
         */
        public ObjectRef(String name) {
            offset = 0;
            objectNumber = ++objectCount;
        }

        public final void markOffset() {
            offset = bytesWritten;
        }
    } // inner class ObjectRef

    /**
     * One PDF ICCBased color space object per distinct profile. Several image keys can map to the
     * same instance, so a shared profile is written once.
     */
    protected class IccColorSpace {

        public ICC_Profile profile;
        protected ObjectRef objectRef = null;

        /**
         * When an equal profile is already registered, the key is mapped to that existing instance
         * and this new object stays without profile or objectRef, so callers must fetch the
         * instance through the map rather than use the one they constructed. Otherwise this
         * instance takes a new object number and registers itself.
         */
        public IccColorSpace(ICC_Profile icc_Profile, String key) {
            if (iccColorSpaces != null) {
                Iterator it = iccColorSpaces.values().iterator();
                boolean define = true;
                while (it.hasNext()) {
                    IccColorSpace acs = (IccColorSpace) it.next();
                    if (acs.profile.equals(icc_Profile)) {
                        iccColorSpaces.put(key, acs);
                        define = false;
                        break;
                    }
                }
                if (define) { // not found
                    objectRef = newObjectRef();
                    profile = icc_Profile;
                    iccColorSpaces.put(key, this);
                }
            } else {
                iccColorSpaces = new HashMap();
                objectRef = newObjectRef();
                profile = icc_Profile;
                iccColorSpaces.put(key, this);
            }
        }

        /**
         * The /Alternate entry follows the profile's component count: 3 gives RGB, 4 CMYK and 1
         * gray; any other count gets only /N. The dictionary header is flushed before raw bytes go
         * out, and encryption, if any, applies to the compressed bytes with this object's number.
         */
        public void writeProfile() throws IOException {
            StringBuffer sb = new StringBuffer();
            sb.append(beginObject(objectRef.objectNumber));
            objectRef.markOffset();
            int n = profile.getNumComponents();
            switch (n) {
                case 3:
                    sb.append("/Alternate /DeviceRGB\n");
                    break;
                case 4:
                    sb.append("/Alternate /DeviceCMYK\n");
                    break;
                case 1:
                    sb.append("/Alternate /DeviceGray\n");
                    break;
            }
            sb.append("/N " + n + "\n");
            byte[] data = profile.getData();
            if (compressionLevel > 0) {
                // The deflate buffer is the same size as the uncompressed profile, and /Length is
                // the number of bytes deflate produced.
                Deflater compressor = new Deflater(compressionLevel);
                byte[] buffer = new byte[data.length];
                compressor.setInput(data);
                compressor.finish();
                int length = compressor.deflate(buffer);
                compressor.end();

                sb.append("/Filter /FlateDecode\n");
                sb.append("/Length ").append(length).append(
                        "\n>>\n");
                sb.append("stream\n");
                write(sb.toString());
                flush();

                if (encryptor != null) {
                    encryptor.setObjectNumber(objectRef.objectNumber);
                    encryptor.encrypt(buffer, buffer);
                }
                writeBytes(buffer, 0, length);
                write("\nendstream\nendobj\n");
            } else { // no flater
                write(sb.toString());
                write("/Length " + data.length
                        + "\n>>\nstream\n");
                flush();
                writeBytes(data, 0, data.length);
                write("\nendstream\nendobj\n");
            }
        }
    } // inner class IccColorSpace

    /**
     * Holds a named script that is emitted as a JavaScript action dictionary.
     */
    public class JavaScriptAction {

        private String name, script;

        public JavaScriptAction(String name, String script) {
            this.name = name;
            this.script = script;
        }

        public String getName() {
            // Names are upper-cased on output, so "open" and "Open" produce the same key, /OPEN.
            return name.toUpperCase();
        }

        public String getScript() {
            return script;
        }

        /**
         * The script is passed through encodeText with the given object number, so its encryption
         * key must be the number of the object the entry ends up in.
         */
        public String toObjectString(int objectNumber) {
            StringBuffer sb = new StringBuffer();
            sb.append("<</JS").append(encodeText(script, objectNumber)).append(
                    "\n/S/JavaScript>>");
            return sb.toString();
        }

        /**
         * Example: name "open" gives "/OPEN <</JS(...)\n/S/JavaScript>>" followed by a newline,
         * ready to be placed inside an enclosing dictionary.
         */
        public String toPdfEntry(int objectNumber) {
            StringBuffer sb = new StringBuffer();
            sb.append("/").append(getName()).append(" ").append(
                    toObjectString(objectNumber)).append("\n");
            return sb.toString();
        }
    } // inner class JavaScriptAction

    /**
     * A tiling pattern that repeats one image XObject, optionally with its mask; the object number
     * is reserved at construction so pages can reference the pattern before it is written.
     */
    protected class TilingPattern {

        protected String patternName;
        protected String resourceId;
        public int xOffset;
        public int yOffset;
        public int width;
        public int height;
        protected String maskName;
        protected ObjectRef objectRef = null;

        public TilingPattern(String patternName, String resourceId,
                int xOffset, int yOffset, int width, int height,
                String maskName) {
            this.patternName = patternName;
            this.resourceId = resourceId;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.width = width;
            this.height = height;
            this.maskName = maskName;
            objectRef = newObjectRef();
        }

        /**
         * The content stream draws the image resource scaled to width*itemScale by
         * height*itemScale. The pattern matrix places the tile at xOffset*itemScale + shX and
         * -(yOffset + height)*itemScale + shY; for example xOffset 10, yOffset 20, height 30,
         * itemScale 0.5, shX 0 and shY 100 give a translation of 5 and 75. XStep and YStep equal
         * the scaled tile size, so tiles abut.
         */
        public final void writePattern(int imageObjectNumber,
                int maskObjectNumber, int shX, int shY, double itemScale)
                throws IOException {

            StringBuffer sb = new StringBuffer();

            sb.append("q\n");
            sb.append(formatNumber(width * itemScale)).append(" 0 0 ");
            sb.append(formatNumber(height * itemScale)).append(" ").append(0).append(
                    " ").append(0).append(" cm\n");
            sb.append(resourceId).append(" Do\nQ\n");

            StringBuffer dictSb = new StringBuffer();
            dictSb.append(beginObject(objectRef.objectNumber));
            objectRef.markOffset();

            dictSb.append("/PatternType 1 /TilingType 1 /PaintType 1");
            dictSb.append(" /Matrix [1 0 0 1 ").append(
                    formatNumber(xOffset * itemScale + shX)).append(" ");
            dictSb.append(formatNumber(-(yOffset + height) * itemScale + shY)).append(
                    "] /Resources << /XObject <<");
            dictSb.append(resourceId).append(" ").append(imageObjectNumber).append(
                    " 0 R ");
            // When the image has a mask, it is listed as a second XObject named after resourceId
            // with "Mask" appended, so the drawing stream can refer to it.
            if (maskObjectNumber > 0) {
                dictSb.append(resourceId).append("Mask ").append(
                        maskObjectNumber).append(" 0 R ");
            }
            dictSb.append(">>>> ");
            dictSb.append("/BBox [0 0 ").append(width).append(
                    " ").append(height).append("] ");
            dictSb.append("/XStep ").append(
                    formatNumber(width * itemScale)).append(" ");

            dictSb.append("/YStep ").append(
                    formatNumber(height * itemScale)).append(" ");
            // /Length is the character count of the unencrypted content text.
            dictSb.append("/Length ").append(sb.length()).append(
                    "\n>>\nstream\n");
            // With encryption, the dictionary must be written and flushed before the encrypted
            // bytes, so the buffer is cleared and only the trailer is appended afterwards; without
            // it, the plain content joins the same buffer.
            if (encryptor != null) {
                write(dictSb.toString());
                flush();
                dictSb.setLength(0);
                byte[] bytes = sb.toString().getBytes();
                encryptor.setObjectNumber(objectRef.objectNumber);
                encryptor.encrypt(bytes, bytes);
                writeBytes(bytes, 0, sb.length());
            } else {
                dictSb.append(sb.toString());
            }

            dictSb.append("\nendstream\nendobj\n");
            String s = dictSb.toString();
            write(s);
        }

    } // inner class TilingPattern

    /**
     * Two ways in: an AWT Image converted through a PixelGrabber (writeImage, then writeRawImage)
     * or ready-made bytes (writeJpeg, writeStream). imageObjectNumber and maskObjectNumber stay -1
     * until assigned by the caller, and a mask number of -1 or less means no mask reference is
     * written.
     */
    protected class PdfImage {

        /**
         * Deflate level used for this image's streams, independent of the writer's
         * compressionLevel, though encrypted JPEG and raw streams also check that it is positive.
         */
        private int compression = 8;
        protected String resourceName;
        public Image image;
        public String colorSpaceKey;
        public boolean isMask = false;
        private ImageObserver imageObserver;
        protected int imageObjectNumber = -1;
        protected int maskObjectNumber = -1;
        public int width;
        public int height;
        public byte[] rawData = null;
        public byte[] headerBytes = null;
        /**
         * Alpha as a percentage from 0 to 100, judging by the divisions by 100 in the mask code;
         * -1 means no extra transparency factor.
         */
        private int alpha = -1;
        private boolean disposed = false;

        public PdfImage(String resourceName, Image image,
                String skipColorSpaceEntry, String colorSpaceKey,
                Color handMake, ImageObserver imageObserver, int alpha) {
            this.colorSpaceKey = colorSpaceKey;
            this.resourceName = resourceName;
            this.image = image;
            this.imageObserver = imageObserver;
            this.alpha = alpha;
        }

        public PdfImage(String resourceName, byte[] rawData, byte[] headerBytes,
                String skipColorSpaceEntry, String colorSpaceKey,
                int width, int height, boolean isMask) {
            this.resourceName = resourceName;
            this.width = width;
            this.height = height;
            this.rawData = rawData;
            this.headerBytes = headerBytes;
            this.colorSpaceKey = colorSpaceKey;
            this.isMask = isMask;
        }

        public boolean isDisposed() {
            return disposed;
        }

        /**
         * Releases the pixel and byte data for garbage collection; after this, none of the write
         * methods can run, since they read those fields.
         */
        public void dispose() {
            this.disposed = true;
            this.image = null;
            this.rawData = null;
            this.headerBytes = null;
        }

        /**
         * Polls every 10 ms until the image reports a height or its loading fails; as in
         * writeImage, an image whose loading failed is replaced by a 1x1 image.
         */
        public final void writeRawImage(int objectNumber,
                PixelGrabber pixelGrabber, boolean interpolate) {
            int h = image.getHeight(imageObserver);
            int w = image.getWidth(imageObserver);
            while (h < 0) {
                if ((java.awt.Toolkit.getDefaultToolkit().checkImage(image, -1, -1, imageObserver)
                        & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
                    h = 1;
                    w = 1;
                    image = new BufferedImage(1, 1,
                            BufferedImage.TYPE_INT_ARGB);
                    break;
                }
                h = image.getHeight(imageObserver);
                w = image.getWidth(imageObserver);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("<<\n");
            sb.append("/Width ").append(w).append("\n");
            sb.append("/Height ").append(h).append("\n");
            IccColorSpace iccColorSpace;
            // The mask entry must match the mask object writeImage produced: soft mask (/SMask)
            // when an alpha factor is set or pixels are translucent, stencil (/Mask) otherwise.
            if (pixelGrabber != null && maskObjectNumber > 0) {
                if (alpha >= 0 || classifyTransparency(pixelGrabber) == 3) {
                    sb.append("/SMask ").append(maskObjectNumber).append(
                        " 0 R\n");
                } else {
                    sb.append("/Mask ").append(maskObjectNumber).append(
                        " 0 R\n");
                }
            }
            // An ICC color space registered under this image's colorSpaceKey takes precedence;
            // otherwise the samples are declared DeviceRGB, matching the 3-byte pixels from
            // toRgbBytes.
            if (iccColorSpaces != null
                && ((iccColorSpace = (IccColorSpace) iccColorSpaces.get(this.colorSpaceKey)) != null)) {
                sb.append("/ColorSpace [/ICCBased ").append(
                    iccColorSpace.objectRef.objectNumber).append(
                    " 0 R]\n");
            } else {
                sb.append("/ColorSpace /DeviceRGB\n");
            }
            sb.append("/BitsPerComponent 8\n");
            sb.append("/Subtype /Image\n");
            sb.append("/Type /XObject\n");
            if (interpolate) {
                sb.append("/Interpolate true\n");
            }

            try {
                byte[] bytes = null;

                // Without a supplied grabber, pixels are grabbed here and the mask entry is added
                // at this point instead. If grabbing fails, the whole dictionary is replaced by a
                // 5x5 RGB image whose bytes are all 0xF9, with no mask or ICC entry.
                if (pixelGrabber == null) {
                    try {
                        pixelGrabber = grabPixels(image);
                        if (maskObjectNumber > 0) {
                            if (alpha >= 0 || classifyTransparency(pixelGrabber) == 3) {
                                sb.append("/SMask ").append(
                                        maskObjectNumber).append(
                                        " 0 R\n");
                            } else {
                                sb.append("/Mask ").append(
                                        maskObjectNumber).append(
                                        " 0 R\n");
                            }
                        }
                        bytes = toRgbBytes(pixelGrabber);

                    } catch (IOException ioe) {
                        sb = new StringBuffer();
                        sb.append("<<\n").append("/Width 5\n").append(
                                "/Height 5\n");
                        sb.append("/ColorSpace /DeviceRGB\n");
                        sb.append("/BitsPerComponent 8\n");
                        sb.append("/Subtype /Image\n");
                        sb.append("/Type /XObject\n");
                        bytes = new byte[5 * 5 * 3];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = (byte) 0xF9;
                        }
                    }
                } else {
                    bytes = toRgbBytes(pixelGrabber);
                }
                // The object header and endobj are not written here, so the caller must supply
                // both around this output.
                write(sb.toString());
                flush();

                sb = new StringBuffer();
                // Deflate needs compression above 0 and more than 20 bytes of samples; the buffer
                // gets 40 spare bytes beyond the raw size. The 75-byte 5x5 filler always takes
                // this path when compression is on, which matters because pixelGrabber is null in
                // that case.
                if (compression > 0 && bytes.length > 20) {
                    Deflater compressor = new Deflater(compression);
                    byte[] buffer = new byte[bytes.length + 40];
                    compressor.setInput(bytes);
                    compressor.finish();
                    int compressedDataLength = compressor.deflate(buffer);
                    compressor.end();

                    sb.append("/Filter /FlateDecode\n");
                    sb.append("/Length ").append(compressedDataLength).append(
                            "\n>>\n");
                    sb.append("stream\n");
                    write(sb.toString());
                    flush();
                    if (encryptor != null) {
                        encryptor.setObjectNumber(objectNumber);
                        encryptor.encrypt(buffer, buffer);
                    }
                    writeBytes(buffer, 0, compressedDataLength);
                    write("\nendstream\n");
                } else { // no flater
                    // Uncompressed images go out as ASCII hex text; the text is padded with a
                    // newline and spaces to at least 17 characters. For example, a 7-character
                    // text gains 10 padding characters.
                    StringBuffer xsb = toAsciiHex(pixelGrabber);
                    if (xsb.length() < 17) {
                        xsb.append(
                                "\n                ".substring(0, 17
                                - xsb.length()));
                    }
                    sb.append("/Filter /ASCIIHexDecode\n");
                    sb.append("/Length ").append(xsb.length()).append(
                            "\n>>\n");
                    sb.append("stream\n");
                    write(sb.toString());
                    flush();
                    StringBuffer hexBuffer = xsb;
                    bytes = hexBuffer.toString().getBytes();
                    if (encryptor != null) {
                        encryptor.setObjectNumber(objectNumber);
                        encryptor.encrypt(bytes, bytes);
                    }
                    writeBytes(bytes, 0, bytes.length);
                    write("\nendstream\n");
                }
            } catch (IOException ioe) {
                write(sb.toString());
                flush();
                sb = new StringBuffer();
                ioe.printStackTrace(System.err);
            }
        }

        /**
         * Writes this image's mask object body, the dictionary and stream only, and returns the
         * grabber so writeRawImage can reuse the pixels instead of grabbing them again. On a
         * failed grab it writes a placeholder literal, sets maskObjectNumber to -1 so later image
         * dictionaries omit the mask reference, and returns null.
         */
        public final PixelGrabber writeImage(int objectNumber) {
            int h = image.getHeight(imageObserver);
            int w = image.getWidth(imageObserver);
            while (h < 0) {
                h = image.getHeight(imageObserver);
                w = image.getWidth(imageObserver);

                // Images whose key starts with "data:" (any case) do not wait for loading, nor do
                // images whose loading failed: if the size is still unknown, a 1x1 fully
                // transparent image is substituted. The length check keeps substring(0, 5) in range.
                if (this.colorSpaceKey != null
                        && colorSpaceKey.length() > 4
                        && colorSpaceKey.substring(0, 5).toLowerCase().equals(
                        "data:")
                        || (java.awt.Toolkit.getDefaultToolkit().checkImage(image, -1, -1, imageObserver)
                        & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
                    h = 1;
                    w = 1;
                    image = new BufferedImage(1, 1,
                            BufferedImage.TYPE_INT_ARGB);
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }

                }
            }

            PixelGrabber pixelGrabber;

            try {
                pixelGrabber = grabPixels(image);
            } catch (IOException ioe) {
                write("(image reading aborted or errored)\n");
                flush();
                this.maskObjectNumber = -1;
                ioe.printStackTrace(System.err);
                return null;
            }
            // The classification decides which of three mask dictionaries is built below and is
            // passed on to toSoftMaskHex so the sample data matches it.
            int transparencyType = classifyTransparency(pixelGrabber);
            StringBuffer dictionary = new StringBuffer();
            // This dictionary must agree with the /SMask or /Mask entry that writeRawImage picks.
            // An 8-bit gray soft mask is written when an alpha factor is set, or when pixels are
            // translucent; otherwise a 1-bit stencil.
            if (printMode == false && alpha >= 0) {
                // Outside print mode, an alpha factor always yields an 8-bit gray soft mask with
                // an explicit [0 1] decode, whatever the pixels hold.
                dictionary.append("<<\n");
                dictionary.append("/BitsPerComponent 8\n");
                dictionary.append("/ImageMask false\n");
                dictionary.append("/ColorSpace /DeviceGray").append("\n");
                dictionary.append("/Decode [0 1]\n");
                dictionary.append("/Subtype /Image\n");
                dictionary.append("/Type /XObject\n");

            } else {
                if (transparencyType == 3 || alpha >= 0) {
                    dictionary.append("<<\n");
                    dictionary.append("/BitsPerComponent 8\n");
                    dictionary.append("/ColorSpace /DeviceGray").append("\n");
                    dictionary.append("/Subtype /Image\n");
                    dictionary.append("/Type /XObject\n");
                } else {
                    // The 1-bit stencil case: /ImageMask true with a reversed decode array, fed by
                    // the bits from toImageMaskHex.
                    dictionary.append("<<\n");
                    dictionary.append("/BitsPerComponent 1\n");
                    dictionary.append("/ImageMask true\n");
                    dictionary.append("/Decode [1 0]\n");
                    dictionary.append("/Subtype /Image\n");
                    dictionary.append("/Type /XObject\n");
                }
            }
            boolean compressMask = true;
            byte[] maskBuffer;

            try {
                StringBuffer hexBuffer;

                hexBuffer = toSoftMaskHex(pixelGrabber, transparencyType, alpha);

                // No mask data means no pixel is transparent. Without an alpha factor, no mask
                // object is produced. With one, a 1x1 sample holding alpha as a share of 255 is
                // used, e.g. alpha 50 gives the sample 0x7f.
                if (hexBuffer == null) {

                    if (alpha < 0) {
                        write("(opaque)\n");
                        flush();
                        this.maskObjectNumber = -1;
                        return pixelGrabber;
                    }
                    hexBuffer = new StringBuffer(toHexPair((byte) (alpha * 255 / 100)));
                    dictionary.append("/Width 1\n");
                    dictionary.append("/Height 1\n");

                } else {
                    // The mask has the same size as the image, which the soft-mask and stencil
                    // entries written by writeRawImage expect.
                    dictionary.append("/Width ").append(w).append(
                            "\n");
                    dictionary.append("/Height ").append(h).append(
                            "\n");
                }
                // Short mask text is padded to 17 characters, the same rule writeRawImage uses for
                // hex image data.
                if (hexBuffer.length() < 17) {
                    hexBuffer.append(
                            "\n                ".substring(0, 17
                            - hexBuffer.length()));
                }
                // Only hex text longer than 56 characters is deflated; the deflated data is the
                // hex text itself, hence the two-stage filter array, applied Flate first and then
                // ASCIIHex. The padded 17-character text of a 1x1 alpha mask stays below that
                // limit and is written as plain hex.
                if (hexBuffer.length() > 56 && compression > 0
                        && compressMask) {
                    dictionary.append("/Filter [ /FlateDecode /ASCIIHexDecode ]\n");
                    maskBuffer = hexBuffer.toString().getBytes();
                    Deflater compressor = new Deflater(compression);
                    byte[] buffer = new byte[maskBuffer.length];
                    compressor.setInput(maskBuffer);
                    compressor.finish();
                    int compressedLength = compressor.deflate(buffer);
                    compressor.end();
                    dictionary.append("/Length ").append(compressedLength).append(
                            "\n");
                    dictionary.append(">>\n");
                    dictionary.append("stream\n");
                    write(dictionary.toString());
                    flush();
                    if (encryptor != null) {
                        encryptor.setObjectNumber(objectNumber);
                        encryptor.encrypt(buffer, buffer);
                    }
                    writeBytes(buffer, 0, compressedLength);
                    write("\nendstream\n");

                } else { // no flate
                    dictionary.append("/Filter /ASCIIHexDecode\n");
                    dictionary.append("/Length ").append(hexBuffer.length()).append(
                            "\n");
                    dictionary.append(">>\n");
                    dictionary.append("stream\n");
                    write(dictionary.toString());
                    flush();
                    maskBuffer = hexBuffer.toString().getBytes();
                    if (encryptor != null) {
                        encryptor.setObjectNumber(objectNumber);
                        encryptor.encrypt(maskBuffer, maskBuffer);
                    }
                    writeBytes(maskBuffer, 0, maskBuffer.length);
                    write("\nendstream\n");
                }
            } catch (IOException ioe) {
                write("(image reading aborted or errored)\n");
                flush();
                this.maskObjectNumber = -1;
                ioe.printStackTrace(System.err);
            }

            return pixelGrabber;
        }

        /**
         * JPEG data is copied into the stream unchanged under DCTDecode; width and height come
         * from this object's fields, not from the JPEG header.
         */
        public final void writeJpeg(int objectNumber, boolean fromResource) throws IOException {
            JpegInfo jpeg = new JpegInfo(rawData);

            // Four components select CMYK and one selects gray; every other count is declared RGB.
            boolean cmyk = jpeg.componentCount == 4;
            boolean gray = jpeg.componentCount == 1;

            StringBuffer sb = new StringBuffer();
            sb.append("<<\n").append("/Width ").append(width).append("\n");
            sb.append("/Height ").append(height).append("\n");
            sb.append("/BitsPerComponent 8\n");
            sb.append("/Subtype /Image\n");
            sb.append("/Filter /DCTDecode\n");
            sb.append("/Type /XObject\n");
            if (cmyk) {
                sb.append("/ColorSpace /DeviceCMYK\n");
                // For CMYK JPEGs that JpegInfo marks as inverted, a decode array of [1 0] per
                // channel flips all four channels back.
                if (jpeg.inverted) {
                    sb.append("/Decode [1.0 0.0 1.0 0.0 1.0 0.0 1.0 0.0]\n");
                }
            } else if (gray) {
                sb.append("/ColorSpace /DeviceGray\n");
            } else {
                sb.append("/ColorSpace /DeviceRGB\n");
            }
            if (fromResource) {
                sb.append("/Interpolate true\n");
            }
            sb.append("/Length ").append(rawData.length).append("\n");
            sb.append(">>\n");
            sb.append("stream\n");
            write(sb.toString());
            flush();
            // With encryption and a positive compression level, the output goes into a fresh
            // buffer, and that buffer is what gets written.
            if(encryptor != null && compression > 0) {
              final byte[] jpuffer=new byte[rawData.length];
              encryptor.setObjectNumber(objectNumber);
              encryptor.encrypt(rawData,jpuffer);
              writeBytes(jpuffer,0,rawData.length);
            } else {
              writeBytes(rawData, 0, rawData.length);
            }
            write("\nendstream\n");
        }

        /**
         * Writes a stream whose dictionary body comes verbatim from headerBytes. When encryption
         * applies to a non-mask image, the hex string after /ColorSpace is encrypted in place
         * inside headerBytes, so calling this twice on the same object would encrypt that string
         * twice.
         */
        public final void writeStream(int objectNumber) throws IOException {
            write("<<\n");
            flush();

            if(encryptor != null && compression > 0 && !isMask) {
                String hs = new String(headerBytes);

                // encrypt the hex string that follows the color space entry
                int p1 = hs.indexOf("/ColorSpace ");
                if(p1 >= 0) {

                    // p2 is the first character after the first '<' following /ColorSpace and p1
                    // the next '>'; if no '<' exists, indexOf gives -1, p2 becomes 0 and the guard
                    // skips the rewrite. Example: "<ff0000>" gives l = 6 and three bytes to
                    // encrypt.
                    int p2 = hs.indexOf("<", p1) + 1;
                    p1 = hs.indexOf(">", p2);

                    if(p2 > 0 && p1 > 0) {
                        int l = p1 - p2;
                        byte[] buffer = new byte[l];
                        System.arraycopy(headerBytes, p2, buffer, 0, l);
                        byte[] buffer2 = new byte[l];

                        // Hex digits are decoded in pairs, so an odd final digit is ignored and
                        // keeps its original value after re-encoding.
                        for(int i = 0; i < l/2; i++) {
                          byte[] b = new byte[2];
                          b[0] = buffer[i*2];
                          b[1] = buffer[i*2+1];
                          String hv = new String(b);
                          buffer2[i] = (byte)Integer.parseInt(hv, 16);
                        }

                        encryptor.setObjectNumber(objectNumber);
                        encryptor.encrypt(buffer2, buffer2);

                        // The encrypted bytes are written back as lowercase hex of the same
                        // length, zero-padded per byte, so every offset inside headerBytes stays
                        // valid.
                        for(int i = 0; i < l/2; i++) {
                          String hv = Integer.toHexString(buffer2[i] & 0xff);
                          if(hv.length() == 1) {
                            headerBytes[p2 + i*2] = '0';
                            headerBytes[p2 + i*2 + 1] = (byte)hv.charAt(0);
                          } else {
                            headerBytes[p2 + i*2] = (byte)hv.charAt(0);
                            headerBytes[p2 + i*2 + 1] = (byte)hv.charAt(1);
                          }
                        }
                    }
                }
            }

            writeBytes(headerBytes, 0, headerBytes.length);

            write(">>\nstream\n");
            flush();

            // The image data itself is encrypted whenever encryption and compression are on,
            // including for masks, unlike the header rewrite above.
            if(encryptor != null && compression > 0) {
              final byte[] jpuffer=new byte[rawData.length];
              encryptor.setObjectNumber(objectNumber);
              encryptor.encrypt(rawData,jpuffer);
              writeBytes(jpuffer,0,rawData.length);
            } else {
              writeBytes(rawData, 0, rawData.length);
            }
            write("\nendstream\n");
        }

    } // inner class PdfImage

    /**
     * An ExtGState object that sets stroke and fill opacity to the same value.
     */
    protected class GraphicsState {

        protected String name = null;
        protected int alphaIndex = -1;
        protected int alphaValue = -1;
        protected ObjectRef objectRef = null;

        public GraphicsState(String name, int alphaIndex, int alphaValue) {
            objectRef = newObjectRef();
            if (name == null) {
                // Generated names come from the static counter, for example /GState0 then
                // /GState1, and stay unique across every writer in the process.
                this.name = "/GState" + gStateCounter++;
            } else {
                this.name = name;
            }
            this.alphaIndex = alphaIndex;
            this.alphaValue = alphaValue;
        }

        public String getName() {
            return name;
        }

        public int getObjectNumber() {
            return objectRef.objectNumber;
        }

        public int getAlphaValue() {
            return alphaValue;
        }

        public int getAlphaIndex() {
            return alphaIndex;
        }

        /**
         * Writes its own object header instead of using beginObject; markOffset runs before
         * anything is written so the offset points at that header. alphaValue is on a 0 to 255
         * scale: for example 128 gives 128/255, about 0.50196, for both /CA and /ca.
         */
        public void writeGState() {
            objectRef.markOffset();

            write(objectRef.objectNumber + " 0 obj\n");
            StringBuffer sb = new StringBuffer();
            sb.append("<< /CA ").append(formatNumber(((float) alphaValue) / 255)).append(
                    "/ca ").append(formatNumber(((float) alphaValue) / 255)).append(
                    ">>");

            sb.append("\nendobj\n");
            write(sb.toString());
        }
    } // inner class GraphicsState

    /**
     * A named explicit destination object; its number is reserved at construction so links and
     * outlines can reference it through findDestination before it is written.
     */
    protected class Destination {

        protected String destName = null;
        protected int pageNum = -1;
        protected int top = -1;
        protected ObjectRef objectRef = null;
        protected boolean fitXyz = true;

        public Destination(String destName, int pageNum, int top) {
            objectRef = newObjectRef();
            this.destName = destName;
            this.pageNum = pageNum;
            this.top = top;
        }

        /**
         * pageNum passes through pageObjectNumber, so it must be 1-based. The default /XYZ form
         * keeps left at 0, sets top, and uses zoom 0; the /FitH form fits the page width at the
         * given top.
         */
        public void writeDestination() {
            objectRef.markOffset();
            write("" + objectRef.objectNumber + " 0 obj\n");
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(pageObjectNumber(pageNum)).append(" 0 R");
            if (fitXyz) {
                sb.append("/XYZ 0 ").append(top).append(" 0");
            } else {
                sb.append("/FitH ").append(top);
            }

            sb.append("]");
            sb.append("\nendobj\n");
            write(sb.toString());
        }

        /**
         * Writes one name and reference pair for a name array; po1 is the object number used to
         * encode the name, so it must be that of the object containing the array.
         */
        public void writeOutlineRef(int po1) {
            write("\n\t");
            write(encodeString(destName, po1, true));
            write(" ");
            write("" + objectRef.objectNumber);
            write(" 0 R ");
        }
    } // inner class destination

    /**
     * A node of the outline tree, in one of three forms: a regular entry with title and
     * destination, a generated placeholder that fills a missing level, or an entry imported from a
     * parsed PDF whose dictionary is copied on output.
     */
    protected class OutlineItem {

        protected String title = null;
        protected String destName = null;
        protected int childCount = -1;
        protected int pageIndex = -1;
        protected int destTop = -1;
        protected ObjectRef objectRef = null;
        protected boolean generated = false;
        protected int prevRef = -1;
        protected int nextRef = -1;
        protected int level = -1;
        protected OutlineItem parent = null;
        protected List children = null;
        protected PdfParser.ParsedObject parsed;
        protected boolean xyzMode = true;

        public OutlineItem(String destName, String title, int childCount,
                int pageIndex, int top, int level) {
            objectRef = newObjectRef();
            this.title = title;
            this.childCount = childCount;
            this.pageIndex = pageIndex;
            this.destTop = top;
            this.level = level;
            this.destName = destName;
        }

        /**
         * Placeholders have an empty title and point at the same page and top as the item that
         * caused their creation.
         */
        public OutlineItem(int pageIndex, int top, int level) {
            objectRef = newNamedObjectRef("");
            this.pageIndex = pageIndex;
            this.destTop = top;
            this.level = level;
            this.title = "";
            generated = true;
        }

        /**
         * The parsed object's number is replaced with the newly reserved one, so references
         * written from it point into this document.
         */
        public OutlineItem(PdfParser.ParsedObject parsed) {
            objectRef = newNamedObjectRef("");
            this.parsed = parsed;
            parsed.objectNumber = objectRef.objectNumber;
        }

        public String toString() {
            String dump = "outline [" + (title != null ? title : "") + "] level: " + level
                    + ((parsed == null) ? " (generated)" : " (imported)") +
                    " [#" + objectRef.objectNumber;
            if (nextRef > 0) {
                dump += "; next: " + nextRef;
            }
            if (prevRef > 0) {
                dump += "; prev: " + prevRef;
            }
            return dump + "]";
        }

        /**
         * Returns the item that should parent an entry at requiredLevel, walking levels 1 to
         * requiredLevel - 1 and picking the last item at each level, first among the top-level
         * list, then among the current node's children. A missing level gets a placeholder, which
         * adopts parentless items one level deeper. Example: with no outlines and requiredLevel 3,
         * placeholders for levels 1 and 2 are created and the level-2 one is returned. Returns
         * null for requiredLevel 1 or less.
         */
        public OutlineItem getOrCreateLevel(int requiredLevel) {
            OutlineItem ref = null;
            for (int i = 1; i < requiredLevel; i++) {
                OutlineItem lastRef = null;
                Iterator it = null;
                if (ref == null) {
                    it = outlines.iterator();
                } else if (ref.children != null) {
                    it = ref.children.iterator();
                }
                while (it != null && it.hasNext()) {
                    OutlineItem or = (OutlineItem) it.next();
                    if (or.level == i) {
                        lastRef = or;
                    }
                }
                if (lastRef == null) {
                    lastRef = new OutlineItem(pageIndex, destTop, i);

                    // Every placeholder is appended to the top-level outlines list, including
                    // nested ones; the orphan scan below also runs over that whole list.
                    outlines.add(lastRef);
                    Iterator it2 = outlines.iterator(); // search for orphan children
                    while (it2.hasNext()) {
                        OutlineItem oi = (OutlineItem) it2.next();
                        if (oi.level == i + 1 && oi.parent == null) {
                            lastRef.addChild(oi);
                        }
                    }
                    if (ref != null) {
                        ref.addChild(lastRef);
                    }
                }
                ref = lastRef;
            }
            return ref;
        }

        /**
         * Appending links the new child to the previous last child through nextRef and prevRef, by
         * object number, so siblings must be added in display order.
         */
        public void addChild(OutlineItem outline) {
            if (children == null) {
                children = new ArrayList();
            } else {
                OutlineItem o1 = (OutlineItem) children.get(children.size() - 1);
                o1.nextRef = outline.objectRef.objectNumber;
                outline.prevRef = o1.objectRef.objectNumber;
            }
            outline.parent = this;
            children.add(outline);
        }

        /**
         * Imported items are written once, guarded by parsed.written. Their dictionaries are
         * copied with /Parent pointing at this document's parent and /Prev and /Next replaced by
         * the links addChild set; when no new link exists, the parsed entry is kept. Generated and
         * regular items write their children first, recursively, then their own object.
         */
        public void writeOutline(int parentObject, boolean[] levelsUsed) {
            StringBuffer sb = new StringBuffer();
            if (parsed != null) {
                if (parsed.written) {
                    return;
                }
                parsed.objectNumber = objectRef.objectNumber;

                sb.append(objectRef.objectNumber + " 0 obj\n");
                objectRef.markOffset();
                String dictSrc = "<<\n";
                Iterator keys = parsed.dictionary.keySet().iterator();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    if ("/Parent".equals(key)) {
                        if (parent != null) {
                            dictSrc += key.toString() + " " + parent.objectRef.objectNumber + " 0 R\n";
                        } else {
                            dictSrc += key.toString() + " " + parentObject + " 0 R\n";
                        }
                    } else if ("/Prev".equals(key) && prevRef > 0) {
                        // written below
                    } else if ("/Next".equals(key) && nextRef > 0) {
                        // written below
                    } else {
                        Object ooo = parsed.dictionary.get(key);
                        // References copied from the parsed dictionary are re-encoded as strings
                        // with this object's number, so encryption uses the new number rather than
                        // the source file's.
                        if (ooo instanceof PdfParser.ParsedReference) {
                            dictSrc += key.toString() + " " +
                                    encodeString(((PdfParser.ParsedReference) ooo).getValue(),
                                    objectRef.objectNumber, true) + "\n";
                        } else {
                            dictSrc += key.toString() + " " + ooo.toString() + "\n";
                        }
                    }
                }
                if (prevRef > 0) {
                    dictSrc += "/Prev " + prevRef + " 0 R\n";
                }
                if (nextRef > 0) {
                    dictSrc += "/Next " + nextRef + " 0 R\n";
                }
                dictSrc += ">>";
                sb.append(dictSrc);
                sb.append("\nendobj\n");
                write(sb.toString());
                parsed.written = true;
                return;
            }

            sb.append(beginObject(objectRef.objectNumber));

            // skip unused levels down to the first child that is in use
            OutlineItem firstChild = this;
            // levelsUsed is indexed up to 5, so collapsing stops below level 6. When the next
            // levels are unused, the first child's children are taken over as this node's own and
            // reparented, removing empty intermediate levels.
            int ll = level + 1;
            while (ll < 6 && levelsUsed[ll] == false && firstChild.children != null) {
                firstChild = (OutlineItem) firstChild.children.get(0);
                ll++;
            }
            if (firstChild != this) {
                children = firstChild.children;
                if (children != null) {
                    Iterator lll = children.iterator();
                    while (lll.hasNext()) {
                        ((OutlineItem) lll.next()).parent = this;
                    }
                }
            }
            if (children != null) {
                Iterator it = children.iterator();
                int firstRef = -1;
                int lastRef = -1;
                while (it.hasNext()) {
                    OutlineItem item = (OutlineItem) it.next();
                    item.writeOutline(objectRef.objectNumber, levelsUsed);
                    if (firstRef < 0) {
                        firstRef = item.objectRef.objectNumber;
                    }
                    lastRef = item.objectRef.objectNumber;
                }
                // A negative /Count, which PDF readers take as a collapsed entry, with a magnitude
                // equal to the number of direct children.
                sb.append("/Count ").append(-children.size()).append("\n");
                sb.append("/First ").append(firstRef).append(" 0 R\n");
                sb.append("/Last ").append(lastRef).append(" 0 R\n");
            }
            // Children were already written by the recursion above, so the offset is marked only
            // now, right before this object's own text.
            objectRef.markOffset();

            if (prevRef > 0) {
                sb.append("/Prev ").append(prevRef).append(" 0 R\n");
            }
            // A named destination is used when destName is set; if the name cannot be resolved, no
            // /Dest entry is written at all. Otherwise an explicit array to the 1-based pageIndex
            // is written.
            if (destName != null) {
                int objRef = findDestination(destName);
                if (objRef > 0) {
                    sb.append("/Dest ").append(objRef + "").append(" 0 R\n");
                }
            } else {
                sb.append("/Dest [").append(pageObjectNumber(pageIndex)).append(
                        " 0 R");
                if (xyzMode) {
                    sb.append("/XYZ 0 ").append(destTop).append(" 0");
                } else {
                    sb.append("/FitH ").append(destTop);
                }
                sb.append("]\n");
            }
            sb.append("/Parent ").append(parentObject).append(" 0 R\n");
            sb.append("/Title ");
            write(sb.toString());
            write(encodeString(title, objectRef.objectNumber, true));
            write("\n");
            sb = new StringBuffer();
            if (nextRef > 0) {
                sb.append("/Next ").append(nextRef).append(" 0 R\n");
            }
            sb.append(endObject());
            write(sb.toString());
        }
    } // inner class outlineItem

    /**
     * One form field or widget. fieldKind selects what writeWidget emits: 3 is a parent /Btn with
     * /Kids, 10 its kid widgets, 4 an on/off /Btn, 1 and 12 push buttons with submit and reset
     * actions, 0, 7 and 5 text fields, 8 and 9 choice fields, 14 a signature field.
     */
    protected class FormField {

        protected String fieldName;
        protected int pageNumber = -1;
        protected int fieldKind = 0;
        protected Rectangle bounds;
        protected String value;
        protected ObjectRef objectRef = null;
        protected List options;
        protected boolean comboBox;
        protected int tabIndex;
        protected boolean checked;
        protected boolean readOnly;
        protected List kids;
        protected FormField parent;

        public FormField(String fieldName, int pageNumber,
                int fieldKind, String value, Rectangle bounds, boolean checked,
                List options, boolean comboBox, boolean readOnly,
                int tabIndex) {

            objectRef = newObjectRef();
            this.fieldName = fieldName;
            this.pageNumber = pageNumber;
            this.bounds = bounds;
            this.fieldKind = fieldKind;
            this.options = options;
            this.comboBox = comboBox;
            this.tabIndex = tabIndex;
            this.checked = checked;
            this.readOnly = readOnly;
            // Kind 3 keeps no value of its own; addKid sets it from the first checked kid that has
            // a value.
            if (fieldKind != 3) {
                this.value = value;
            }
            // A null name is replaced by the identity hash code as text, so the field still gets a
            // /T entry.
            if (this.fieldName == null) {
                this.fieldName = hashCode() + "";
            }
        }

        /**
         * Kid values become PDF name tokens (/value), so spaces and slashes are replaced: "yes
         * please" becomes "yes_please". The kid shares this field's page, options and flags, has
         * kind 10 and gets its own object number.
         */
        public FormField addKid(String fieldName, String value,
                Rectangle bounds, boolean checked) {
            if (kids == null) {
                kids = new ArrayList();
            }
            value = value == null ? null : value.replace(' ', '_').replace('/', '_');
            if (checked && this.value == null && value != null) {
                this.value = value;
            }
            FormField kid = new FormField(fieldName, pageNumber,
                    10, value, bounds, checked, options,
                    comboBox, readOnly,
                    tabIndex);

            kids.add(kid);
            kid.parent = this;
            return kid;
        }

        public void writeWidget(ObjectRef widgetA, ObjectRef widgetB,
                ObjectRef widgetC, int pageObjectNumber) {
            // Starts at 1 for read-only fields; the kind-specific branches add more bits, and some
            // branches write a fixed value instead of flags.
            int flags = 0;
            if (readOnly) {
                flags += 1;
            }
            String name = hexString(fieldName, objectRef.objectNumber);
            if (fieldKind == 3) {
                // Kind 3 adds 49152 (48*1024) and writes a bare field with /Kids and no widget;
                // every kid must already have its object number, which construction guarantees.
                flags += 48 * 1024;
                String res = "";
                res += beginObject(objectRef.objectNumber);
                objectRef.markOffset();
                res += "/FT /Btn\n";
                res += "/F 4\n";
                res += "/P " + pageObjectNumber + " 0 R\n";
                res += "/Ff " + flags + "\n";
                res += "/T " + name + "\n";
                if (value != null) {
                    res += "/V /" + value + "\n";
                    res += "/DV /" + value + "\n";
                }
                res += "/Kids [";
                Iterator it = kids.iterator();
                while (it.hasNext()) {
                    FormField ff = (FormField) it.next();
                    res += ff.objectRef.objectNumber + " 0 R ";
                }
                res += "]\n";
                res += endObject();
                write(res);
            } else {
                String res = "";
                res += beginObject(objectRef.objectNumber);
                objectRef.markOffset();
                res += "/Type /Annot\n";
                res += "/Subtype /Widget\n";
                res += "/P " + pageObjectNumber + " 0 R\n";
                res += "/F 4\n";
                // The rectangle is written as right, y, left, y minus height; bounds.getY() is
                // treated as the top edge.
                res += "/Rect [" + (int)(bounds.getX() + bounds.getWidth()) + " " + (int)bounds.getY() + " " + (int)bounds.getX() + " "
                        + (int)(bounds.getY() - bounds.getHeight()) + "]\n";

                // A kid uses the parent's name through /Parent and has two appearance states, /Off
                // and its own value; /AS selects the state from checked.
                if (fieldKind == 10) {
                    res += "/Parent " + parent.objectRef.objectNumber + " 0 R\n";
                    res += "/AP<</N<</Off " + widgetA.objectNumber + " 0 R /" + value + " "
                            + widgetB.objectNumber + " 0 R>>>>\n";

                    if (checked) {
                        res += "/AS /" + value + "\n";
                    } else {
                        res += "/AS /Off\n";
                    }
                } else {
                    res += "/T " + name + "\n";
                    // Text and other non-checkbox kinds get /D, /R and /N appearances only for the
                    // refs passed in non-null.
                    if (fieldKind != 4) {
                        res += "/AP <<" + (widgetA != null ? "/D " + widgetA.objectNumber + " 0 R " : "")
                                + (widgetB != null ? "/R " + widgetB.objectNumber + " 0 R " : "")
                                + (widgetC != null ? "/N " + widgetC.objectNumber + " 0 R " : "")
                                + ">>\n";
                    }
                }

                // The on state name comes from the value with spaces and slashes replaced, or "On"
                // when there is none; /AS, /V and /DV all show that state or /Off.
                if (fieldKind == 4) {
                    flags += 0;
                    String on;
                    if (value != null) {
                        on = value.replace(' ', '_').replace('/', '_');
                    } else {
                        on = "On";
                    }
                    res += "/DR <<>>\n";
                    res += "/FT /Btn\n";
                    res += "/AP <</N <<"
                            + (widgetA != null ? "/" + on + " " + widgetA.objectNumber + " 0 R " : "")
                            + (widgetB != null ? "/Off " + widgetB.objectNumber + " 0 R " : "")
                            + ">> >>\n";
                    if (checked) {
                        res += "/AS /" + on + "\n";
                        res += "/V /" + on + "\n";
                        res += "/DV /" + on + "\n";
                    } else {
                        res += "/AS /Off\n";
                        res += "/V /Off\n";
                        res += "/DV /Off\n";
                    }
                    res += "/F 4\n";
                    res += "/Ff " + flags + "\n";
                } else if (fieldKind == 1) {

                    // Submit target and method come from options entries 0 and 1; with no options,
                    // a fixed default URL and "post" are used. Method codes: get 12, post 4, fdf
                    // 0, xfdf 32; an unrecognised method also yields 0, and a null URL becomes an
                    // empty string.
                    flags += 64 * 1024;
                    String url = "http://submit.example/fdf.htm";
                    String submitMode = "post";
                    if(options != null && !options.isEmpty()) {
                        url = (String)options.get(0);
                        if(url == null) url = "";
                        submitMode = (String)options.get(1);
                    }

                    int submitModeCode = 0;
                    if("get".equalsIgnoreCase(submitMode)) {
                        submitModeCode = 12;
                    } else if("post".equalsIgnoreCase(submitMode)) {
                        submitModeCode = 4;
                    } else if("fdf".equalsIgnoreCase(submitMode)) {
                        submitModeCode = 0;
                    } else if("xfdf".equalsIgnoreCase(submitMode)) {
                        submitModeCode = 32;
                    }

                    String xmlEscapedUrl = hexString(url, objectRef.objectNumber);

                    res += "/H /P\n";
                    res += "/DR <<>>\n";
                    res += "/FT /Btn\n";
                    // /Ff is written as the literal 65536 here, so readOnly does not reach the
                    // written flags of push buttons.
                    res += "/Ff 65536" +
                            "/A << /Type /Action\n";
                    res += "/S /SubmitForm\n";
                    res += "/F << /FS /URL /F " + xmlEscapedUrl + ">>\n";
                    res += "/Flags " + submitModeCode + "\n";
                    res += ">>\n";
                } else if (fieldKind == 12) {
                    flags += 64 * 1024;
                    res += "/H /P\n";
                    res += "/DR <<>>\n";
                    res += "/FT /Btn\n";
                    res += "/Ff 65536" +
                            "/A << /Type /Action\n" +
                            "/S /ResetForm\n" +
                            ">>\n";

                } else if (fieldKind == 0 || fieldKind == 7 ||
                        fieldKind == 5) {
                    // Text kinds differ only in flags: kind 0 adds nothing, 7 adds 4096, 5 adds
                    // 8192.
                    if (fieldKind == 0) {
                        flags += 0;
                    } else if (fieldKind == 7) {
                        flags += 4 * 1024;
                    } else {
                        flags += 8 * 1024;
                    }
                    res += "/FT /Tx\n";
                    res += "/Ff " + flags + "\n";
                    res += "/F 4\n";
                    res += "/MK <<\n/BG [1 1 1]\n>>\n";
                    res += "/Subtype /Widget\n";
                    res += "/DR <<>>\n";
                    if (value != null) {
                        String val = hexString(value, objectRef.objectNumber);
                        res += "/V " + val + "\n";
                        res += "/DV " + val + "\n";
                    }
                } else if (fieldKind == 8) {
                    // Options become [export display] pairs, both hex-encoded; an option without a
                    // value exports its display text. The first selected option supplies /V and
                    // its index. With options A, B and C where B and C are selected, /V is B's
                    // value, the local index is 1 and lastValue is " 1 2".
                    String opt = "";
                    String lastValue = "";
                    String val = null;
                    // This local tabIndex shadows the field of the same name; the comparison below
                    // reads the field through this.tabIndex.
                    int tabIndex = 0;
                    int ii = 0;
                    Iterator it = options.iterator();
                    while (it.hasNext()) {
                        FormOptions.FormOption fo = (FormOptions.FormOption) it.next();

                        String text = HtmlText.toPlainText(fo.getText(),
                                            false, false, false);

                        String textEnc = hexString(text, objectRef.objectNumber);
                        String value = fo.getValue();
                        if (value == null) {
                            value = textEnc;
                        } else {
                            value = hexString(value, objectRef.objectNumber);
                        }
                        opt += "[" + value + " " + textEnc + "]";
                        if (fo.isSelected()) {
                            if (val == null) {
                                val = fo.getValue();
                                tabIndex = ii;
                            }
                            lastValue += " " + ii;
                        }
                        ii++;
                    }
                    // Combo boxes add 2097152 (32*64*1024); they also get an /I array listing
                    // every selected index.
                    flags += comboBox ? 32 * 64 * 1024 : 0;
                    // With no selected option, val is null and hexString turns it into the empty
                    // literal "()".
                    val = hexString(val, objectRef.objectNumber);
                    res += "/MK <<\n/BG [1 1 1]\n>>\n";
                    res += "/FT /Ch\n";
                    res += "/Ff " + flags + "\n";
                    // /TI is written only when the first selected index is positive and at least
                    // the field's tabIndex.
                    if (tabIndex > 0 && tabIndex >= this.tabIndex) {
                        res += "/TI " + tabIndex + "\n";
                    }
                    res += "/Opt [" + opt + "]\n";
                    res += "/V " + val + "\n";
                    res += "/DV " + val + "\n";
                    if (comboBox) {
                        res += "/I [" + lastValue + "]\n";
                    }
                } else if (fieldKind == 9) {
                    String opt = "";
                    String val = null;
                    Iterator it = options.iterator();
                    while (it.hasNext()) {
                        FormOptions.FormOption fo = (FormOptions.FormOption) it.next();

                        String text = HtmlText.toPlainText(fo.getText(),
                                false, false, false);

                        String textEnc = hexString(text, objectRef.objectNumber);
                        String value = fo.getValue();
                        if (value == null) {
                            value = textEnc;
                        } else {
                            value = hexString(value, objectRef.objectNumber);
                        }
                        opt += "[" + value + " " + textEnc + "]";
                        if (fo.isSelected() && val == null) {
                            val = fo.getValue();
                        }
                    }
                    // Kind 9 always adds 131072 (2*64*1024) and takes /V from the first selected
                    // option, with no /I or /TI entries.
                    flags += 2 * 64 * 1024;
                    val = hexString(val, objectRef.objectNumber);
                    res += "/MK <<\n/BG [1 1 1]\n/BC [0.496 0.613 0.723]\n>>\n";
                    res += "/FT /Ch\n";
                    res += "/Ff " + flags + "\n";
                    res += "/Opt [" + opt + "]\n";
                    res += "/V " + val + "\n";
                    res += "/DV " + val + "\n";
                } else if (fieldKind == 14) {
                  res += "/FT /Sig\n";
                  res += "/MK <<\n/BG [1 1 1]\n>>\n";
                  res += "/Subtype /Widget\n";
                  res += "/DR <<>>\n";
                }
                res += endObject();
                write(res);
            }
        }

        // widget appearances
        public ObjectRef createAppearance(int w, int h, int type)
            throws IOException {

            // Builds one appearance form XObject and returns its reference, or null when the kind
            // and type have none. Radio groups (3) and checkboxes (4) draw the on image for type 1
            // and the off image for the other types except 3; push buttons (1 and 12) draw a
            // filled rectangle for type 1 only.
            StringBuffer matrixRef = new StringBuffer(
                "/Matrix [1 0 0 1 0 0]\n");

            ObjectRef appearance;
            StringBuffer sb;
            String value;
            PdfImage pi;
            if (fieldKind == 3 || fieldKind == 4) {
                if (type == 3) {
                    return null;
                }
                appearance = newObjectRef();
                if (fieldKind == 3) {
                    if (type == 1) {
                        // The images are found through findImage by alternate key, so they must be
                        // registered before this call; the image's resource name is what the
                        // stream draws.
                        pi = findImage(null, radioOnImageKey, null);
                        value = pi.resourceName;
                    } else {
                        pi = findImage(null, radioOffImageKey, null);
                        value = pi.resourceName;
                    }
                } else {
                    if (type == 1) {
                        pi = findImage(null, checkboxOnImageKey, null);
                        value = pi.resourceName;
                    } else {
                        pi = findImage(null, checkboxOffImageKey, null);
                        value = pi.resourceName;
                    }
                }


                // Example: w 12 and h 12 give the matrix [12 0 0 12 10 10], and the stream scales
                // the image by the same 12 by 12 before drawing it.
                matrixRef = new StringBuffer("/Matrix [" + w + " 0 0 " + h +
                        " 10 10]\n");
                sb = new StringBuffer("");
                sb.append("q\n").append(w).append(" 0 0 ").append(h).append(
                        " 0 0 cm\n");
                sb.append(value).append(" Do\nQ\n");
                String maskObject = "";

                // A registered mask is listed as a second XObject so the image drawing can refer
                // to it.
                if (pi.maskObjectNumber > 0) {
                    maskObject = pi.resourceName + "Mask "
                            + pi.maskObjectNumber + " 0 R ";
                }

                String res = beginObject(appearance.objectNumber).toString();
                appearance.markOffset();

                res += matrixRef +
                        "/Subtype /Form\n" +
                        "/FormType 1\n" +
                        "/BBox [0 0 " + w + " " + h + "]\n" +
                        "/Type /XObject\n" +
                        "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] " +
                        "/XObject << " +
                        pi.resourceName + " " + pi.imageObjectNumber + " 0 R " +
                        maskObject +
                        ">>>>\n" +
                        "/Length " + sb.length() + "\n" +
                        ">>\n" +
                        "stream\n";

                write(res);
                flush();

                // Encryption here checks the writer's compressionLevel, whereas image streams
                // check their own compression field.
                if(encryptor != null && compressionLevel > 0) {
                  final byte[] jpuffer = sb.toString().getBytes();
                  encryptor.setObjectNumber(appearance.objectNumber);
                  encryptor.encrypt(jpuffer, jpuffer);
                  writeBytes(jpuffer, 0, jpuffer.length);
                } else {
                  writeBytes(sb.toString().getBytes(), 0, sb.length());
                }

                write("endstream\n");
                write("endobj\n");
                return appearance;
            } else if (fieldKind == 12 || fieldKind == 1) {
                if (type == 1) {
                    appearance = newObjectRef();
                    sb = new StringBuffer("");
                    sb.append(
                            "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 ")
                            .append(w).append(" ").append(h).append(" re\nf\n");

                    String res = beginObject(appearance.objectNumber).toString();
                    appearance.markOffset();

                    res += matrixRef +
                            "/Subtype /Form\n" +
                            "/FormType 1\n" +
                            "/BBox [0 0 " + w + " " + h + "]\n" +
                            "/Type /XObject\n" +
                            "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] >>\n" +
                            "/Length " + sb.length() + "\n" +
                            ">>\n" +
                            "stream\n";

                    write(res);
                    flush();

                    if(encryptor != null && compressionLevel > 0) {
                      final byte[] jpuffer = sb.toString().getBytes();
                      encryptor.setObjectNumber(appearance.objectNumber);
                      encryptor.encrypt(jpuffer, jpuffer);
                      writeBytes(jpuffer, 0, jpuffer.length);
                    } else {
                      writeBytes(sb.toString().getBytes(), 0, sb.length());
                    }

                    write("endstream\n");
                    write("endobj\n");

                    return appearance;
                }
            }
            return null;
        } // end of createAppearance

    } // inner class FormField

    /**
     * An attachment shown as an annotation; the file bytes come from a byte array or are loaded
     * later from a URL through the resource cache.
     */
    protected class FileAttachment {

        protected String title;
        protected int index = -1;
        protected Rectangle bounds;
        protected String fileName;
        protected String description;
        protected byte[] data;
        protected URL sourceUrl;
        protected ObjectRef objectRef = null;
        protected int embedMode;

        private boolean empty = false;
        public boolean isEmpty() { return empty; }

        protected String fileUrlText;
        public FileAttachment(String title, int pageIndex, Rectangle bounds,
                String fileName, String description, byte[] binarySource,
                int embedMode, URL urlSource,
                String fileUrlText) {
            objectRef = newObjectRef();
            this.title = title;
            this.index = pageIndex;
            this.bounds = bounds;
            this.fileName = fileName;
            this.data = binarySource;
            this.fileUrlText = fileUrlText;
            this.sourceUrl = urlSource;
            this.embedMode = embedMode;

            // An attachment with neither bytes nor URL is flagged empty so callers can check
            // isEmpty before writing.
            if(binarySource == null && urlSource == null) {
              empty = true;
            }

            // Only the first line of the description is kept: "Report\nmore" becomes "Report", and
            // a description starting with a newline becomes empty.
            if (description != null && description.length() != 0) {
                int n = 0;
                while (n < description.length()
                        && description.charAt(n) != '\n') {
                    n++;
                }
                this.description = description.substring(0, n);
            }
        }

        /**
         * Without data, a /Square annotation with flags 288 is written and the rectangle is
         * ordered left, bottom, right, top. With data, a /FileAttachment annotation refers to the
         * file spec and appearances passed in, and its rectangle starts at the right edge instead.
         * For a URL-only attachment, data stays null until writeEmbeddedFileParams loads it, so
         * the call order decides which kind is written.
         */
        public void writeAnnotation(int fsref, int ff6a, int ff60) {
            String res = "";
            try {
                res += beginObject(objectRef.objectNumber);
                objectRef.markOffset();

                if (data == null || (data != null && data.length <= 0)) {
                    if (description != null && description.length() != 0) {
                        // The "UNICODE" charset produces UTF-16 with a byte-order mark; the bytes
                        // are hex-encoded, encrypted first when encryption and compression are
                        // both on.
                        byte[] bytes = description.getBytes("UNICODE");
                        if(encryptor != null && compressionLevel > 0) {
                          encryptor.setObjectNumber(objectRef.objectNumber);
                          encryptor.encrypt(bytes, bytes);
                          String descrEnc = toHex(bytes);
                          res += "/Contents <" + descrEnc + ">\n";
                        } else {
                          String descrEnc = toHex(bytes);
                          res += "/Contents <" + descrEnc + ">\n";
                        }
                    }

                    res += "/Subtype /Square /F 288\n";

                    res += "/Rect[" + (int) bounds.getX() + " "
                            + (int) (bounds.getY()
                            - bounds.getHeight()) + " " + (int) (bounds.getX()
                            + bounds.getWidth()) + " " + (int) (bounds.getY())
                            + " ]\n";

                } else {

                    if (description != null && description.length() != 0) {
                        byte[] bytes = description.getBytes("UNICODE");

                        if(encryptor != null && compressionLevel > 0) {
                          encryptor.setObjectNumber(objectRef.objectNumber);
                          encryptor.encrypt(bytes, bytes);
                          String descrEnc = toHex(bytes);
                          res += "/Contents <" + descrEnc + ">\n";
                        } else {
                          String descrEnc = toHex(bytes);
                          res += "/Contents <" + descrEnc + ">\n";
                        }

                        // The /T entry is written only when a description exists; its fixed label
                        // is encrypted the same way when encryption applies.
                        if(encryptor != null && compressionLevel > 0) {
                          byte[] bytes2 = "Attachment".getBytes();
                          encryptor.setObjectNumber(objectRef.objectNumber);
                          encryptor.encrypt(bytes2, bytes2);
                          String descrEnc = toHex(bytes2);
                          res += "/T <" + descrEnc + ">\n";
                        } else {
                          res += "/T (Attachment)\n";
                        }

                    }
                    res += "/FS " + fsref + " 0 R\n";
                    res += "/Subtype /FileAttachment\n";

                    res += "/Rect[" + (int) (bounds.getX()
                            + bounds.getWidth()) + " "
                            + (int) (bounds.getY()
                            - bounds.getHeight()) + " "
                            + (int) (bounds.getX()) + " "
                            + (int) (bounds.getY()) + "]\n";
                    res += "/AP <</D " + ff6a + " 0 R /N " + ff60
                            + " 0 R>>\n";
                }

                res += endObject();
                write(res);
            } catch (UnsupportedEncodingException nse) {
            }
            // clean data bytes, should be loaded again, if needed:
             data = null;
        }

        /**
         * /F is always written through encodeString. A /UF entry in UTF-16BE is added only when
         * the ASCII round trip contains '?', which covers characters that cannot map to ASCII but
         * also any '?' already in the name. With encryption the FE FF byte-order mark is encrypted
         * along with the text; without it, the mark is written as literal hex before the encoded
         * name.
         */
        public void writeFileSpec(ObjectRef objectRef, int efref) {
            String res = "";
            res += beginObject(objectRef.objectNumber);
            objectRef.markOffset();
            res += "/Type /Filespec\n";
            res += "/F ";
            write(res);
            write(encodeString(fileName, objectRef.objectNumber, false));
            try {
                String utf16Test = new String(fileName.getBytes("ASCII"));
                if (utf16Test.indexOf('?') >= 0) {
                    res = "\n/UF ";
                    write(res);
                    byte[] bytes = fileName.getBytes("UTF-16BE");
                    if (compressionLevel > 0 && encryptor != null) {
                        byte[] bytes2 = new byte[bytes.length + 2];
                        System.arraycopy(bytes, 0, bytes2, 2, bytes.length);
                        bytes2[0] = (byte) 0xFE;
                        bytes2[1] = (byte) 0xFF;
                        bytes = bytes2;
                        encryptor.setObjectNumber(objectRef.objectNumber);
                        encryptor.encrypt(bytes, bytes);
                        String hex = toHex(bytes);
                        res = "<" + hex + ">";
                        write(res);
                    } else {
                        String hex = toHex(bytes);
                        res = "<FEFF" + hex + ">";
                        write(res);
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }

            res = "\n/EF <</F " + efref + " 0 R>>\n";
            res += endObject();
            write(res);
        }

        /**
         * Writes the file bytes unfiltered with /Length equal to their count, so data must be
         * loaded before this call, by the constructor or by writeEmbeddedFileParams.
         */
        public void writeEmbeddedFile(ObjectRef objectRef, int porefa2)
                throws IOException {
            String res = "";
            res += beginObject(objectRef.objectNumber);
            objectRef.markOffset();
            res += "\t/Type /EmbeddedFile\n";
            res += "/Length " + data.length + "\n";

            res += "/Params " + porefa2 + " 0 R\n";
            res += ">>\n";
            res += "stream\n";
            write(res);
            flush();

            if(encryptor != null && compressionLevel > 0) {
              final byte[] jpuffer = new byte[data.length];
              encryptor.setObjectNumber(objectRef.objectNumber);
              encryptor.encrypt(data, jpuffer);
              writeBytes(jpuffer, 0, data.length);
            } else {
              writeBytes(data, 0, data.length);
            }

            write("endstream\n");
            write("endobj\n");
        }

        /**
         * Writes an empty form XObject, /Length 0, used as an appearance stream; an empty stream
         * body still goes through the encryptor when one applies.
         */
        public void writeFormXObject(ObjectRef objectRef, int po3a,
                int po4) throws IOException {
            StringBuffer sb;
            String res = "";
            sb = new StringBuffer("");
            res = beginObject(objectRef.objectNumber).toString();
            objectRef.markOffset();
            res += "\n/Subtype /Form\n";
            res += "/FormType 1\n";
            res += "/Type /XObject\n";
            res += "/Resources <</ProcSet [/PDF] >>\n";
            res += "/Length " + sb.length() + "\n";
            res += ">>\n";
            res += "stream\n";
            write(res);
            flush();

            if(encryptor != null && compressionLevel > 0) {
              final byte[] jpuffer = sb.toString().getBytes();
              encryptor.setObjectNumber(objectRef.objectNumber);
              encryptor.encrypt(jpuffer, jpuffer);
              writeBytes(jpuffer, 0, jpuffer.length);
            } else {
              writeBytes(sb.toString().getBytes(), 0, sb.length());
            }

            write("endstream\n");
            write("endobj\n");
        }

        /**
         * When no bytes were given but a URL was, the bytes are fetched from the resource cache by
         * the URL's text; in embedMode 1 they pass through decompressAttachment with the
         * description and cache settings first. /Size records the final byte count, so this must
         * run before writeEmbeddedFile, which reuses data.
         */
        public void writeEmbeddedFileParams(ObjectRef objectRef) {

            if (data == null && sourceUrl != null) {
                data = resourceCache.getObject(sourceUrl.toString());

                if(embedMode == 1) {
                  data = decompressAttachment(
                      sourceUrl.toString(), description, data, resourceCache.settings);
                }
            }

            String res = "";
            res += beginObject(objectRef.objectNumber);
            objectRef.markOffset();
            res += "/Size " + data.length + "\n";
            res += endObject();
            write(res);
        }
    } // inner class FileAttachment

    /**
     * A link annotation to a named destination in this document or to a URI.
     */
    protected class LinkAnnotation {

        protected String title = null;
        protected String uri = null;
        protected URL baseUrl = null;
        protected int pageNumber = -1;
        protected Rectangle bounds = null;
        protected ObjectRef objectRef = null;

        public LinkAnnotation(String title, String uri, URL baseUrl, int pageIndex, Rectangle bounds) {
            objectRef = newObjectRef();
            this.title = title;
            this.pageNumber = pageIndex;
            this.bounds = bounds;
            this.uri = uri;
            this.baseUrl = baseUrl;
        }

        /**
         * In print mode, the print flag (/F 4) is set; otherwise a blue /C color is written. The
         * border width is 0 in both cases.
         */
        public void writeLinkAnnotation() {
            StringBuffer sb = new StringBuffer();
            sb.append(beginObject(objectRef.objectNumber));
            objectRef.markOffset();
            sb.append("/Border [0 0 0]\n");
            sb.append("/Subtype /Link\n");
            if(printMode) {
              sb.append("/F 4\n");
            }
            if (!printMode) {
                sb.append("/C [0 0 1]\n");
            }

            // internal link to a named destination
            boolean encodeLink = true;

            // A "#name" link becomes a GoTo action only when the destination resolves; a lone "#"
            // or an unresolved name falls through to a URI action with the raw text.
            if (uri.startsWith("#") && uri.length() > 1 && destinations != null) {
                String link = uri.substring(1);
                int refObject = findDestination(link);
                if (refObject > 0) {
                    sb.append("/A <<\n");
                    sb.append("\t/D ");
                    sb.append(refObject + "");
                    sb.append(" 0 R\n");
                    sb.append("\t/S /GoTo\n>>\n");
                    encodeLink = false;
                }
            }

            if (encodeLink) {
                byte[] urlBuff = null;
                String uri = this.uri;
                // Relative links are resolved against the base only when the base is http or
                // https; a malformed result keeps the original text.
                if (baseUrl != null) {
                    String burl = baseUrl.toString().toLowerCase();
                    if (burl.startsWith("http:") || burl.startsWith("https:")) {
                        try {
                            uri = new URL(baseUrl, this.uri).toString();
                        } catch (MalformedURLException me) {
                            uri = this.uri;
                        }
                    }
                }

                // Detects characters that do not survive a round trip through the platform default
                // bytes read back as ISO-8859-1; such URIs, and every URI in an encrypted
                // document, are written as hex strings.
                boolean nonAscii = false;
                try {
                    if (uri != null) {
                        String check = new String(uri.getBytes(), "ISO8859_1");
                        if (!check.equals(uri)) {
                            nonAscii = true;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                }

                if (encryptor != null) {
                    byte[] bytes = uri.getBytes();
                    encryptor.setObjectNumber(objectRef.objectNumber);
                    encryptor.encrypt(bytes, bytes);
                    urlBuff = bytes;
                } else {
                    if (nonAscii) {
                        urlBuff = uri.getBytes();
                    }
                }
                sb.append("/A <<\n");
                sb.append("\t/S /URI\n");
                if (urlBuff != null) {
                    sb.append("\t/URI <");
                    String hex = toHex(urlBuff);
                    sb.append(hex).append(">\n");
                } else {
                    // Plain URIs are written as a literal string through escapeString. The buffer
                    // is flushed first, and the closing parenthesis starts a new buffer.
                    sb.append("\t/URI (");
                    write(sb.toString());
                    flush();
                    write(escapeString(uri));
                    sb = new StringBuffer();
                    sb.append(")\n");
                }
                sb.append(">>\n");
            }
            // Bounds are written as doubles in the order x, y, x plus width, y minus height.
            sb.append("/Rect [ ").append(bounds.getX()).append(" ").append(
                    bounds.getY()).append(" ").append(
                    bounds.getX() + bounds.getWidth()).append(" ").append(
                    bounds.getY() - bounds.getHeight()).append(" ]\n");
            sb.append(endObject());
            String s = sb.toString();
            write(s);
        }

    } // inner class LinkAnnotation

    /**
     * One output page: its geometry, the resources it uses (fonts, images, patterns, attachments,
     * form fields) and the object ids of its content. A duplicate or shared page reuses another
     * page's resource maps through previousPage.
     */
    protected class PdfPage {

        protected int pageIndex = 0;
        protected int pageObjectNumber = -1;
        protected ObjectRef pageRef;
        protected int contentsObjectNumber = -1;
        protected List objectIds;
        protected List streamObjectIds;
        protected HashMap pageFonts = new HashMap();
        protected PdfFont currentFont;
        protected int padding = 0;
        protected int annotationCount = 0;
        protected int imageCount = 0;
        protected boolean autoFit = false;
        protected int pageWidth;
        protected int pageHeight;
        protected Insets margins;
        protected Insets padding2;
        protected int contentHeight;
        protected int pageFormat;
        protected float scale;
        protected PD4PageMark headerMark;
        protected PD4PageMark footerMark;
        protected PdfPage previousPage;
        protected StringBuffer contentBuffer = new StringBuffer();

        protected HashSet images = new HashSet();
        protected HashSet patterns = new HashSet();
        protected HashSet attachments = new HashSet();
        protected HashSet formFields;
        protected Integer pageNumberOverride;
        private boolean hasContent;

        /**
         * contentHeight is the usable height, at least 1, divided by scale and truncated: height
         * 842, insets 36 and 36 and scale 0.75 give 770 / 0.75, so 1026. A non-duplicate page gets
         * the next pageIndex, an objectIds list and a place in pages; a duplicate gets none of
         * these and keeps objectIds null.
         */
        public PdfPage(int width, int height, int prevPageIndex,
                Insets insets, Insets margins, int pageFormat, float scale,
                boolean duplicate) throws Exception {
            this.pageWidth = width;
            this.pageHeight = height;
            this.pageFormat = pageFormat;
            this.scale = scale;
            this.margins = margins;
            this.padding2 = insets;
            this.contentHeight =
                    (int)((Math.max(1, pageHeight - insets.top - insets.bottom)) / scale);

            if (!duplicate) {
              this.objectIds = new ArrayList();
              pageIndex = pageCount++;
              pages.add(this);
              // More than 500000 registered pages raises an exception instead of letting a runaway
              // layout keep adding pages.
              if (pages.size() > 500000) {
                throw new Exception("Too many pages. Infinite loop?");
              }
            }
        }

        /**
         * Attaches an object id to the registered page whose pageIndex equals the first argument
         * and shares that page's fonts, images and size; this page is not added to pages itself.
         * If no matching page with an id list exists, the new page keeps its empty defaults.
         */
        public PdfPage(int objectNumber, int objectIndex, boolean str) {
            // share fonts, images and geometry of the page with the given index
            Iterator pit = pages.iterator();
            while (pit.hasNext()) {
                Object o = pit.next();
                if (!(o instanceof PdfPage)) {
                    continue;
                }

                PdfPage p = (PdfPage) o;
                if (p.pageIndex == objectNumber) {
                    if (p.getObjectIds() != null) {
                        p.addObjectId(objectIndex, str);
                        this.pageFonts = p.pageFonts;
                        this.images = p.images;
                        this.pageWidth = p.pageWidth;
                        this.pageHeight = p.pageHeight;
                        // margins is taken from the other page's padding2, its insets, not from
                        // that page's margins.
                        this.margins = p.padding2;
                        this.contentHeight = p.contentHeight;
                        this.previousPage = p;
                        break;
                    }
                }
            }
        }

        /**
         * Ids are kept as decimal strings; stream ids go to a separate list created on first use,
         * and the plain list exists only on non-duplicate pages.
         */
        private void addObjectId(int objectIndex, boolean str) {
            if (str) {
                if (streamObjectIds == null) {
                    streamObjectIds = new ArrayList();
                }
                streamObjectIds.add(objectIndex + "");
            } else {
                objectIds.add(objectIndex + "");
            }
        }

        public int getContentsObjectNumber() {
            return this.contentsObjectNumber;
        }

        public List getObjectIds() {
            return objectIds;
        }

        public List getStreamObjectIds() {
            return streamObjectIds;
        }

        /**
         * Nothing is written when no header or footer applies; otherwise the built text goes
         * through the writer's writeStream and its result is kept as the contents object number.
         */
        public void writeHeaderFooter(int pageWidth, int pageHeight, Insets margins, String title) throws IOException {
            StringBuffer sb = buildHeaderFooter(headerMark, footerMark, pageWidth,
                    pageHeight, margins, title);
            if (sb.length() == 0) {
              return;
            }
            byte[] l1 = sb.toString().getBytes();
            this.contentsObjectNumber = writeStream(l1, -1);
        }

        public final StringBuffer buildHeaderFooter(
                PD4PageMark headerMark, PD4PageMark footerMark,
                int pageWidth, int pageHeight, Insets margins, String title) {
            // Text emitted by showText during this call goes through the subclasses; the method
            // returns contentBuffer, which starts empty on each call and is returned empty when no
            // mark applies.
            contentBuffer = new StringBuffer();
            StringBuffer sb;
            // init header and footer
            if ((headerMark != null
                    && headerMark.getHtmlTemplate(pageIndex) == null
                    && headerMark.getPagesToSkip() <= pageIndex)
                    || (footerMark != null
                    && footerMark.getHtmlTemplate(pageIndex) == null
                    && footerMark.getPagesToSkip() <= pageIndex)) {

                // currentPage is pointed at the registered page with this index, so subclass text
                // output during header rendering targets that page.
                Iterator it = pages.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (!(o instanceof PdfPage)) {
                        continue;
                    }

                    PdfPage p = (PdfPage) o;
                    if (p.pageIndex == this.pageIndex) {
                        currentPage = p;
                        break;
                    }
                }

                // hah and hah2 reserve the header and footer heights only when that mark has a
                // title or page number template for this page (1-based).
                int hah = 0;
                if (headerMark != null
                        && (headerMark.getTitleTemplate(pageIndex + 1) != null
                        || headerMark.getPageNumberTemplate(pageIndex + 1) != null)) {
                    hah = headerMark.getAreaHeight();
                }

                int hah2 = 0;
                if (footerMark != null
                        && (footerMark.getTitleTemplate(pageIndex + 1) != null
                        || footerMark.getPageNumberTemplate(pageIndex + 1) != null)) {
                    hah2 = footerMark.getAreaHeight();
                }
                int pageHeight2 = pageHeight - margins.top - margins.bottom;

                sb = new StringBuffer();
                // Clip rectangle spanning both mark areas. Example: page 595 by 842, margins 36 on
                // every side, hah and hah2 20: x 36, y 16, width 523, height 770 + 40 = 810.
                sb.append("q\n").append(margins.left).append(" ").append(
                        margins.bottom - hah2).append(" ").append(
                        pageWidth - margins.left - margins.right).append(" ").append(
                        pageHeight2 + hah + hah2).append(" re W n\n");

                sb.append("% modifyCTM for Header/Footer\n");
                // Flips the y axis and moves the origin to the top of the header area; with the
                // example above that is 842 - 36 + 20 = 826, so header text at y = font size - 2
                // sits just below that line.
                sb.append(1).append(" 0 0 ").append(-1).append(" ").append(
                        margins.left).append(" ").append(pageHeight - margins.top + hah).append(" cm\n");
                contentBuffer.append(sb.toString());

                inHeaderFooter = true;
                int w = pageWidth - margins.right - margins.left;

                if (headerMark != null
                        && headerMark.getPagesToSkip() <= pageIndex) {
                    Font f = headerMark.getFont(pageIndex + 1);
                    StringBuffer pat = new StringBuffer().append(
                            headerMark.getPageNumberTemplate(pageIndex + 1)).append(
                            headerMark.getTitleTemplate(pageIndex + 1)).append(
                            title);
                    TextMetrics metrics = resourceCache.getFontMetrics(
                            new String[]{f.getName()}, f.getStyle(), f.getSize(),
                            true, pat.toString());
                    setFont(metrics);
                    setFillColor(headerMark.getColor(), true);
                    int y = f.getSize() - 2;
                    int textWidth = 0;

                    String res = headerMark.getPageNumberTemplate(pageIndex + 1);
                    if (res != null) {
                        int x = 1;
                        int i = 0;
                        // Placeholders: total is pageCount + initial - 1 and page is pageIndex +
                        // initial unless pageNumberOverride is set. Example: pageIndex 2, initial
                        // page number 1 and 10 pages give page 3 and total 10. The "$[...]" forms
                        // are replaced with the same values.
                        res = replaceAll(res, "${total}", (pageCount + headerMark.getInitialPageNumber() - 1) + "");
                        if (pageNumberOverride == null) {
                            res = replaceAll(res, "${page}", (pageIndex + headerMark.getInitialPageNumber()) + "");
                        } else {
                            res = replaceAll(res, "${page}", pageNumberOverride.toString());
                        }

                        res = replaceAll(res, "$[total]", (pageCount + headerMark.getInitialPageNumber() - 1) + "");
                        if (pageNumberOverride == null) {
                            res = replaceAll(res, "$[page]", (pageIndex + headerMark.getInitialPageNumber()) + "");
                        } else {
                            res = replaceAll(res, "$[page]", pageNumberOverride.toString());
                        }
                        // The width of the longest line by character count decides alignment. With
                        // w 523 and width 40, centered gives x = 261 - 20 = 241 and right-aligned
                        // gives 523 - 40 - 2 = 481.
                        i = metrics.stringWidth(longestLine(res));
                        textWidth = i;

                        switch (headerMark.getPageNumberAlignment()) {
                            case 0: {
                                x = 1;
                                break;
                            }
                            case 1: {
                                x = w / 2 - i / 2;
                                break;
                            }
                            case 2: {
                                x = w - i - 2;
                                break;
                            }
                        }

                        if (res != null && res.length() > 0) {
                            // Right-to-left text is reordered into visual order before showText
                            // draws it.
                            res = new BidiText(res, isVerbose()).getVisualText();
                        }

                        showText(x, y, res, true);
                    }

                    res = headerMark.getTitleTemplate(pageIndex + 1);
                    if (res != null) {
                        int x = 1;
                        setFillColor(headerMark.getColor(), true);
                        String tmp = replaceAll(res, "${total}", (pageCount + headerMark.getInitialPageNumber() - 1) + "");
                        tmp = replaceAll(tmp, "${title}", title);
                        if (pageNumberOverride == null) {
                            tmp = replaceAll(tmp, "${page}", (pageIndex + headerMark.getInitialPageNumber()) + "");
                        } else {
                            tmp = replaceAll(tmp, "${page}", pageNumberOverride.toString());
                        }
                        tmp = replaceAll(tmp, "$[total]", (pageCount + headerMark.getInitialPageNumber() - 1) + "");
                        tmp = replaceAll(tmp, "$[title]", title);
                        if (pageNumberOverride == null) {
                            tmp = replaceAll(tmp, "$[page]", (pageIndex + headerMark.getInitialPageNumber()) + "");
                        } else {
                            tmp = replaceAll(tmp, "$[page]", pageNumberOverride.toString());
                        }

                        int textLength = metrics.stringWidth(tmp);

                        // shorten a single-line title that does not fit
                        if (tmp.indexOf("\n") < 0) {
                            // A single-line title is cut while it is wider than the space left
                            // beside the page number on both sides: each step drops four
                            // characters and adds "...", a net loss of one, so "Annual" becomes
                            // "An...". Titles shorter than 4 characters are never cut.
                            while (textLength > (w - textWidth * 2) && tmp.length() >= 4) {
                                tmp = tmp.substring(0, tmp.length() - 4) + "...";
                                textLength = metrics.stringWidth(tmp);
                            }
                        }

                        switch (headerMark.getTitleAlignment()) {
                            case 0: {
                                x = 1;
                                break;
                            }
                            case 1: {
                                x = w / 2 - textLength / 2;
                                break;
                            }
                            case 2: {
                                x = w - textLength - 2;
                                break;
                            }
                        }

                        if (tmp != null && tmp.length() > 0) {
                            tmp = new BidiText(tmp, isVerbose()).getVisualText();
                        }

                        showText(x, y, tmp, true);
                    }
                }

                // footer
                if (footerMark != null
                        && footerMark.getPagesToSkip() <= pageIndex) {
                    Font f = footerMark.getFont(pageIndex + 1);
                    StringBuffer pat = new StringBuffer().append(
                            footerMark.getPageNumberTemplate(pageIndex + 1)).append(
                            footerMark.getTitleTemplate(pageIndex + 1)).append(
                            title);
                    TextMetrics metrics = resourceCache.getFontMetrics(
                            new String[]{f.getName()}, f.getStyle(), f.getSize(),
                            true, pat.toString());

                    setFont(metrics);
                    setFillColor(footerMark.getColor(), true);
                    // The footer baseline sits below the body: body height plus header area height
                    // plus font size, in the flipped coordinates set above.
                    int y = pageHeight - margins.top - margins.bottom
                            + hah + f.getSize();
                    int textWidth = 0;
                    String res = footerMark.getPageNumberTemplate(pageIndex + 1);
                    if (res != null) {
                        int x = 1;
                        int i = 0;
                        res = replaceAll(res, "${total}", (pageCount + footerMark.getInitialPageNumber() - 1) + "");
                        if (pageNumberOverride == null) {
                            res = replaceAll(res, "${page}", (pageIndex + footerMark.getInitialPageNumber()) + "");
                        } else {
                            res = replaceAll(res, "${page}", pageNumberOverride.toString());
                        }
                        res = replaceAll(res, "$[total]", (pageCount + footerMark.getInitialPageNumber() - 1) + "");
                        if (pageNumberOverride == null) {
                            res = replaceAll(res, "$[page]", (pageIndex + footerMark.getInitialPageNumber()) + "");
                        } else {
                            res = replaceAll(res, "$[page]", pageNumberOverride.toString());
                        }
                        i = metrics.stringWidth(longestLine(res));
                        textWidth = i;

                        switch (footerMark.getPageNumberAlignment()) {
                            case 0: {
                                x = 1;
                                break;
                            }
                            case 1: {
                                x = w / 2 - i / 2;
                                break;
                            }
                            case 2: {
                                x = w - i - 2;
                                break;
                            }
                        }

                        if (res != null && res.length() > 0) {
                            res = new BidiText(res, isVerbose()).getVisualText();
                        }

                        showText(x, y, res, true);
                    }

                    res = footerMark.getTitleTemplate(pageIndex + 1);
                    if (res != null) {
                        int x = 1;
                        setFillColor(footerMark.getColor(), true);
                        String tmp = replaceAll(res, "${total}", (pageCount + footerMark.getInitialPageNumber() - 1) + "");
                        tmp = replaceAll(tmp, "${title}", title);
                        if (pageNumberOverride == null) {
                            tmp = replaceAll(tmp, "${page}", (pageIndex + footerMark.getInitialPageNumber()) + "");
                        } else {
                            tmp = replaceAll(tmp, "${page}", pageNumberOverride.toString());
                        }

                        tmp = replaceAll(tmp, "$[total]", (pageCount + footerMark.getInitialPageNumber() - 1) + "");
                        tmp = replaceAll(tmp, "$[title]", title);
                        if (pageNumberOverride == null) {
                            tmp = replaceAll(tmp, "$[page]", (pageIndex + footerMark.getInitialPageNumber()) + "");
                        } else {
                            tmp = replaceAll(tmp, "$[page]", pageNumberOverride.toString());
                        }

                        // Unlike the header, the footer measures the longest line of the title for
                        // the first width check.
                        int textLength = metrics.stringWidth(longestLine(tmp));

                        // shorten a single-line title that does not fit
                        if (tmp.indexOf("\n") < 0) {
                            while (textLength > (w - textWidth * 2) && tmp.length() >= 4) {
                                tmp = tmp.substring(0, tmp.length() - 4) + "...";
                                textLength = metrics.stringWidth(tmp);
                            }
                        }

                        switch (footerMark.getTitleAlignment()) {
                            case 0: {
                                x = 1;
                                break;
                            }
                            case 1: {
                                x = w / 2 - textLength / 2;
                                break;
                            }
                            case 2: {
                                x = w - textLength - 2;
                                break;
                            }
                        }

                        if (tmp != null && tmp.length() > 0) {
                            tmp = new BidiText(tmp, isVerbose()).getVisualText();
                        }
                        showText(x, y, tmp, true);
                    }
                }
                // Restores the graphics state saved at the start, dropping the clip and the
                // flipped matrix before body content follows.
                contentBuffer.append("Q\n");
                inHeaderFooter = false;
            }

            return contentBuffer;
        }

        /**
         * Longest by character count, not by rendered width; returns an empty string when s has no
         * non-empty lines.
         */
        private String longestLine(String s) {
            String longest = new String();
            StringTokenizer st = new StringTokenizer(s, "\n");
            while (st.hasMoreTokens()) {
                String test = st.nextToken();
                if (test.length() > longest.length()) {
                    longest = test;
                }
            }
            return longest;
        }

        /**
         * Despite its name, this stores the page object number, which pageObjectNumber lookups
         * return.
         */
        public final void setContentsObjectNumber(int objectNumber) {
            this.pageObjectNumber = objectNumber;
        }

        public final void setPageRef(ObjectRef or) {
            this.pageRef = or;
        }

        /**
         * The font registered last becomes currentFont.
         */
        protected final void addPageFont(String resourceId, PdfFont pdfFont) {
            pageFonts.put(resourceId, pdfFont);
            this.currentFont = pdfFont;
        }

        public final void addImage(PdfImage pdfImage) {
            images.add(pdfImage);
            setHasContent(true);
        }

        /**
         * The pattern is also pushed to the page whose resources this one shares, so that page's
         * resource dictionary lists it too.
         */
        public final void addPattern(TilingPattern pattern) {

            if (previousPage != null) {
                previousPage.addPattern(pattern);
            }
            patterns.add(pattern);
            setHasContent(true);
        }

        public final void addFormField(FormField frm) {
            if (formFields == null) {
                formFields = new HashSet();
            }
            formFields.add(frm);
            setHasContent(true);
        }

        public final void addAttachment(FileAttachment fla) {
            attachments.add(fla);
            setHasContent(true);
        }

        /**
         * Set to true by every add method; nothing here resets it, so callers decide when a page
         * counts as empty.
         */
        public void setHasContent(boolean content) {
            hasContent = content;
        }

        public boolean hasContent() {
            return hasContent;
        }

    } // inner class PdfPage
} // class PdfDocumentWriter
