/*
 * Builds a document out of numbered PDF objects and writes them out. A registry of numbered
 * objects sits alongside inner classes for images and masks, tiling patterns, links, form fields,
 * file attachments, outlines, destinations, ICC profiles and transparency states. Each inner
 * object reserves its number through newObject when it is constructed, and calls recordOffset when
 * its text is emitted. Text goes out through the inherited write and flush, and raw stream bytes
 * go out through writeBytes. Strings and streams pass through the inherited encryptor, keyed by
 * the owning object's number, whenever one is set. Pages register in pages and draw headers and
 * footers through the abstract writeFontMetrics, setColor and writeText.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.FormElement;
import org.wellarel.html.doc.TextEscaper;
import org.wellarel.html.doc.bidi.BidiText;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfPageSource.ParsedObject;
import org.wellarel.pd4ml.pdf.parser.PdfPageSource.ParsedRef;

/**
 * The state here is shared by every inner class through the enclosing instance: objectCount and
 * objects grow together through newObject, and pageCount grows as registered pages are created.
 */
public abstract class PdfDocument extends PdfWriter {
 
   /**
    * Holds every ObjectRef made through either newObject method, in creation order. An ObjectRef
    * built directly with its constructor takes a number but is not added here.
    */
   protected List objects = new ArrayList();

   /**
    * Collection of all pages
    */
   protected List pages = new ArrayList();
   /**
    * Fonts keyed by name; addFont replaces an earlier font under the same key.
    */
   protected HashMap fonts = new HashMap();
   /**
    * PdfImage entries by key; findImage also scans the values by their source string.
    */
   protected HashMap images = new HashMap();
   protected HashMap xObjects = new HashMap();
   /**
    * Stays null until outline support sets a list; getOutlineAt appends generated placeholder
    * outlines of every level to it, not only top-level ones.
    */
   protected List outlines = null;
   protected List annotations = new ArrayList();
   /**
    * Destinations by name. Entries may be stored with or without a leading '#', and
    * getDestinationObject tries both forms.
    */
   protected HashMap destinations = null;
   protected List formFields = null;
   protected List links = null;
   protected List patterns = null;
   protected List embeddedFiles = null;
   protected HashMap attachmentMap = null;
   /**
    * Maps an image source or id to an IccColorSpace. Several ids can point at one shared instance
    * when their profiles are equal; the first IccColorSpace creates the map.
    */
   protected HashMap colorSpaces = null;
   protected HashMap graphicsStateMap = null;
   /**
    * Last object number handed out. The first ObjectRef gets 1, because each constructor
    * increments this before reading it.
    */
   protected int objectCount = 0;
   /**
    * Number of registered pages. A new PdfPage takes it as its zero-based pageIndex, and header
    * and footer text uses it to fill the total-pages tokens.
    */
   protected int pageCount = 0;
   protected int idCounter = 0;
   protected float scale = 1f;
   /**
    * Set by buildHeaderFooter to the registered page whose index matches the page being decorated.
    */
   protected PdfPage currentPage;
   /**
    * True only while buildHeaderFooter emits header and footer text, and reset to false before it
    * returns.
    */
   protected boolean inHeaderFooter = false;
   /**
    * Needed by header and footer font metrics and by FileAttachment.writeParams when loading from
    * a URL, so setResourceCache must run before either.
    */
   protected ResourceCache resourceCache;
   
   /**
    * When true, link annotations get the /F 4 flag instead of a blue /C border color, and
    * writeMaskImage ignores maskColor when it picks the mask type.
    */
   protected boolean printing;
   
   protected String creator = null;
   protected String title = null;
   protected String keywords = null;
   protected String subject = null;
   protected boolean compress = false;
   
   /**
    * Created on the first formatDate call and reused afterwards, so every date formatted for one
    * document shows the same instant.
    */
   private GregorianCalendar calendar = null;
   /**
    * Static, so the counter is shared by every document in the JVM, and generated names keep
    * counting across documents.
    */
   protected static int graphicsStateCounter = 0;

   /**
    * Clears the calendar so the first formatDate call of this document takes a fresh timestamp.
    */
   public PdfDocument(OutputStream outStream) {
      super(outStream);
      calendar=null;
   }

   /**
    * These three are what buildHeaderFooter uses to select the font, the text color and each
    * positioned line of header or footer text.
    */
   abstract public void writeFontMetrics(FontFace ff);
   abstract public void setColor(Color c, boolean text);
   abstract public void writeText(int x, int y, String str, boolean unicode);

   /**
    *	Returns the PdfImage registered under the key or with the given source
    */
   public final PdfImage findImage(String key, String source, Image image) {
      if (key != null) {
         PdfImage found = (PdfImage) images.get(key);
         if (found != null) {
            return found;
         }
      }
      if (source != null) {
         Iterator iterator = images.keySet().iterator();
         while (iterator.hasNext()) {
            PdfImage img = (PdfImage) images.get(iterator.next());
            if (img.source != null && img.source.equals(source)) {
               return img;
            }
         }
      }
      return null;
   }

   /**
    * Takes the next object number and records the current bytesWritten as a provisional offset.
    * The object is registered in objects so findObject can locate it.
    */
   public final ObjectRef newObject() {
      ObjectRef obj = new ObjectRef();
      objects.add(obj);
      return obj;
   }

   /**
    * Same as newObject() except the offset starts at 0; the string argument itself is not stored.
    */
   public final ObjectRef newObject(String facade) {
      ObjectRef obj = new ObjectRef(facade);
      objects.add(obj);
      return obj;
   }

   /**
    * Linear scan over the registered objects; returns null for a number that was never handed out
    * through newObject.
    */
   public final ObjectRef findObject(int num) {
      for (Iterator it = objects.iterator(); it.hasNext();) {
         ObjectRef obj = (ObjectRef) it.next();
         if (obj.number == num) {
            return obj;
         }
      }
      return null;
   }

   public void addFont(String key, PdfFont font) {
      fonts.put(key, font);
   }

   /**
    * Return the object number of the page identified
    * by the pageIndex, i.e. a page=1 passed in returns
    * the object of the first page.
    */
   private int getPageObjectNumber(int pageIndex) {
      for (Iterator it = pages.iterator(); it.hasNext();) {
         Object o = it.next();
         if (!(o instanceof PdfPage)) {
            continue;
         }
         PdfPage page = (PdfPage) o;
         if (page.pageIndex == pageIndex - 1) {
            return page.contentLength;
         }
      }
      return -1;
   }

   /**
    * Looks the name up as given, then with '#' prefixed, and returns the destination's object
    * number. Returns -1 when the map or name is null or neither form is registered.
    */
   protected int getDestinationObject(String dest) {
      int destObject = -1;
      if (destinations != null && dest != null) {
         Destination d = (Destination) destinations.get(dest);
         if (d != null) {
            destObject = d.objectRef.number;
         } else {
            d = (Destination) destinations.get("#" + dest);
            if (d != null) {
               destObject = d.objectRef.number;
            }
         }
      }
      return destObject;
   }

   /**
    * Converts the string to ISO-8859-1 bytes and, when stream compression and an encryptor are
    * both active, encrypts them in place under objNo. It then emits them as an angle-bracketed hex
    * string. An unsupported encoding yields the empty literal "()".
    */
   private String encryptString(String value, int objNo) {
      try {
         byte[] vb = value.getBytes("ISO8859_1");
         // Encryption depends on streamCompression being positive as well as on the encryptor, so
         // a document with an encryptor but no compression gets plain hex here.
         if (streamCompression > 0 && encryptor != null) {
            encryptor.setObjectNumber(objNo);
            encryptor.encrypt(vb, vb);
         }
         value = toHex(vb);
         value = "<" + value + ">";
      } catch (java.io.UnsupportedEncodingException uee) {
         value = "()";
      }
      return value;
   }

   /**
    * Encrypted output is a hex string. Plain output is a literal string in which '(', ')' and '\'
    * get a backslash.
    */
   protected String formatString(String value, int objNo) {
      String result = "(";
      if (streamCompression > 0 && encryptor != null) {
         byte[] vb = value.getBytes();
         encryptor.setObjectNumber(objNo);
         encryptor.encrypt(vb, vb);
         value = toHex(vb);
         result = "<" + value + ">";
      } else {
         StringBuffer sb = new StringBuffer();

         sb.append('(');
         for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '(' || ch == ')' || ch == '\\') {
               sb.append('\\');
            }
            sb.append(ch);
         }
         sb.append(')');
         result = sb.toString();
      }
      return result;
   }

   /**
    * Renders documentId as lowercase two-digit hex and repeats it as both trailer ID entries. For
    * example, bytes 0x0A and 0xFF give [<0aff><0aff>].
    */
   protected String formatTrailerId() {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < documentId.length; i++) {
         // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString gives "ff"
         // rather than a sign-extended int; single digits are zero-padded.
         String h = Integer.toHexString(0x000000FF & documentId[i]);
         if (h.length() == 1) {
            h = "0" + h;
         }
         result.append(h);
      }
      return "[<" + result.toString() + "><" + result.toString() + ">]";
   }

   /**
    * Grabs the pixels of the image.
    */
   public static final PixelGrabber grabPixels(Image image) throws IOException {
      PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
      try {
         pg.grabPixels();
      } catch (InterruptedException e) {
         throw new IOException("can not extract pixels!");
      }
      return pg;
   }

   /**
    * Hex-encodes the RGB samples of the grabbed pixels.
    */
   public static final StringBuffer toHexRgb(PixelGrabber pg) throws IOException {
      StringBuffer sb = new StringBuffer();
      int total = pg.getHeight() * pg.getWidth();
      int[] pa = (int[]) pg.getPixels();
      for (int i = 0; i < total; i++) {
         sb.append(byteToHex((byte) (pa[i] >> 16 & 0x000000FF)));
         sb.append(byteToHex((byte) (pa[i] >> 8 & 0x000000FF)));
         sb.append(byteToHex((byte) (pa[i] & 0x000000FF)));
         if (i % 17 == 16) {
            sb.append("\n");
         }
      }
      sb.append(">");
      return sb;
   }

   /**
    * Returns the RGB samples of the grabbed pixels.
    */
   public static final byte[] toRgbBytes(PixelGrabber pg) throws IOException {
      int total = pg.getHeight() * pg.getWidth();
      byte[] ret = new byte[total * 3];
      int[] pa = (int[]) pg.getPixels();
      for (int i = 0; i < total; i++) {
         ret[i * 3] = (byte) (pa[i] >> 16 & 0x000000FF);
         ret[i * 3 + 1] = (byte) (pa[i] >> 8 & 0x000000FF);
         ret[i * 3 + 2] = (byte) (pa[i] & 0x000000FF);
      }
      return ret;
   }

   /**
    * Each row of samples is packed into an integral number of bytes.
    * Each row has to be divided to bytes, this method creates
    * the ending bit filler, to finalize each row.
    */
   public static final StringBuffer toHexImageMask(PixelGrabber pg) throws IOException {
      StringBuffer sb = new StringBuffer();
      int total = pg.getHeight() * pg.getWidth();
      int[] pa = (int[]) pg.getPixels();

      boolean noMaskNeeded = true;
      byte b = 0;
      int ppr = pg.getWidth();

      for (int i = 0, ln = 0; i < total; i++, ln++) {
         // ln counts pixels within the current row and restarts at each row, so bit packing begins
         // on a fresh byte for every row.
         if (ln % ppr == 0) {
            ln = 0;
         }
         // The shift is signed, so alpha 0xFF yields -1, not 0; only alpha 0 compares equal to
         // 0x0.
         boolean transparent = pa[i] >> 24 == 0x0;
         int bit = 1;
         if (transparent) {
            noMaskNeeded = false;
            bit = 0;
         }
         // Column 0 lands in bit 7 and column 7 in bit 0. In a 10-pixel row, columns 8 and 9 fill
         // bits 7 and 6 of a second byte.
         int bi = 7 - ln % 8;
         b = (byte) (b | ((byte) (bit << bi & 0x000000FF)));
         // A byte is flushed when it is full or when the row ends. With width 10 the second byte
         // is emitted after column 9, with its low six bits left as 0 padding.
         if (bi == 0 || ln % ppr == ppr - 1) {
            sb.append(byteToHex(b));
            b = (byte) 0;
         }
         if (i % 256 == 255) {
            sb.append("\n");
         }
      }
      if (noMaskNeeded) {
         return null;
      }
      sb.append(">");
      return sb;
   }

   /**
    * @param colorType opaque:1 fully transparent pixels only:2 partial alpha:3
    * @return null if no mask is needed
    */
   public static final StringBuffer toHexSMask(PixelGrabber pg, int colorType, int bgColor) throws IOException {
      if (colorType == 1) {
         return null;
      }
      // A non-negative bgColor acts as a percentage that scales every alpha sample, for example
      // alpha 200 with bgColor 50 gives 200*50/100 = 100.
      if (bgColor >= 0 || colorType == 3) {
         StringBuffer sb = new StringBuffer();
         int total = pg.getHeight() * pg.getWidth();
         int[] pa = (int[]) pg.getPixels();

         byte b = 0;
         int ppr = pg.getWidth();

         for (int i = 0; i < total; i++) {
            if (colorType == 3) { // alpha
               b = (byte) (pa[i] >> 24 & 0x000000FF);
               if (bgColor >= 0) {
                  b = (byte) (0x000000FF & (b & 0x000000FF) * bgColor / 100);
               }
               sb.append(byteToHex(b));
               if (i % ppr == ppr - 1) {
                  sb.append("\n");
               }
               continue;
            }
            // For type 2 the only alphas present are 0 and 255, so each sample becomes 0 or
            // 255*bgColor/100, for example 127 when bgColor is 50.
            b = (byte) (0x000000FF & (0x000000FF & (byte) (pa[i] >> 24 & 0x000000FF)) * bgColor / 100);
            sb.append(byteToHex(b));
            if (i % ppr == ppr - 1) {
               sb.append("\n");
            }
         }
         sb.append(">");
         return sb;
      }
      // Type 2 without a scaling percentage needs only on/off bits, so the more compact 1-bit mask
      // is returned.
      return toHexImageMask(pg);
   }

   /**
    * Must be called before header or footer rendering and before attachments loaded from URLs,
    * since both dereference resourceCache.
    */
   public void setResourceCache(ResourceCache resourceCache) {
      this.resourceCache = resourceCache;
   }

   /**
    * @return 1 if all pixels are opaque, 2 if the only non-opaque
    * pixels are fully transparent, 3 otherwise
    */
   public static final int getImageType(PixelGrabber pg) {
      int total = pg.getHeight() * pg.getWidth();
      int[] pa = (int[]) pg.getPixels();
      int full = 0;
      int graysc = 0;
      for (int i = 0; i < total; i++) {
         short alpha = (short) (0x000000FF & pa[i] >> 24);
         if (alpha == 0) {
            full++;
         } else if (alpha != 0x000000FF) {
            graysc++;
         }
      }
      if (full + graysc == 0) {
         return 1;
      }
      if (graysc == 0) {
         return 2;
      }
      return 3;
   }

   /**
    * Returns a fixed producer string.
    */
   protected String getProducer() {
      return "PD4ML. HTML to PDF Converter for Java (399)";
   }

   /**
    * A system property wins over the properties argument, and both are returned verbatim.
    * Otherwise the shared calendar is formatted either as an XMP timestamp or as a PDF date string
    * of the form D:YYYYMMDDHHmmSS followed by the zone.
    */
   protected String formatDate(Properties properties, boolean xmpFormat) {
      if (calendar == null) {
         calendar = new GregorianCalendar();
      }
      GregorianCalendar cal = calendar;
      try {
         // Throwable is caught so that a security manager refusing property access falls through
         // to the next source instead of failing the document.
         String date = System.getProperty("pd4ml.document.date");
         if (date != null) {
            return date;
         }
      } catch (Throwable t) {
      }
      if (properties != null) {
         String date = properties.getProperty("pd4ml.document.date");
         if (date != null) {
            return date;
         }
      }
      // Zone parts come from the raw ZONE_OFFSET in milliseconds. For -18000000, zoneHours is 5,
      // zoneMinutes 0 and the sign "-". For 19800000, 19800000/60000 = 330 and 330 % 60 = 30,
      // giving +05 and 30.
      int zoneOffset = cal.get(GregorianCalendar.ZONE_OFFSET);
      int month = cal.get(GregorianCalendar.MONTH) + 1;
      int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
      int hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
      int minute = cal.get(GregorianCalendar.MINUTE);
      int second = cal.get(GregorianCalendar.SECOND);
      int zoneHours = Math.abs(zoneOffset / 3600000);
      int zoneMinutes = Math.abs(zoneOffset / 60000 % 60);
      // A zero offset gives "Z", after which the hour and minute fields are still appended as
      // zeros.
      String sign = zoneOffset < 0 ? "-" : zoneOffset > 0 ? "+" : "Z";
      // XMP form: the date and time separated by "T", colons in the time, and the zone written as
      // sign, hh:mm.
      if (xmpFormat) {
         return cal.get(GregorianCalendar.YEAR) + "-"
                 + (month < 10 ? "0" + month : "" + month) + "-"
                 + (day < 10 ? "0" + day : "" + day) + "T"
                 + (hour < 10 ? "0" + hour : "" + hour) + ":"
                 + (minute < 10 ? "0" + minute : "" + minute) + ":"
                 + (second < 10 ? "0" + second : "" + second)
                 + sign
                 + (zoneHours < 10 ? "0" + zoneHours : "" + zoneHours) + ":"
                 + (zoneMinutes < 10 ? "0" + zoneMinutes : "" + zoneMinutes);
      }
      // PDF form: digits without separators after "D:", and the zone written as hh'mm'. An offset
      // of -18000000 ends the string with -05'00'.
      return "D:" + cal.get(GregorianCalendar.YEAR)
              + (month < 10 ? "0" + month : "" + month)
              + (day < 10 ? "0" + day : "" + day)
              + (hour < 10 ? "0" + hour : "" + hour)
              + (minute < 10 ? "0" + minute : "" + minute)
              + (second < 10 ? "0" + second : "" + second)
              + sign
              + (zoneHours < 10 ? "0" + zoneHours : "" + zoneHours) + "'"
              + (zoneMinutes < 10 ? "0" + zoneMinutes : "" + zoneMinutes) + "'";
   }

   /**
    * Rounds to at most five decimals, drops trailing zeros and uses no grouping. 12.5 becomes
    * "12.5", 3.0 becomes "3" and 1.123456 becomes "1.12346". The replace turns a locale decimal
    * comma into the dot PDF requires.
    */
   protected String formatNumber(double value) {
      return new DecimalFormat("###.#####").format(value).replace(',', '.');
   }

   /**
    *	Reference to a numbered PDF object
    */
   public class ObjectRef {

      /**
       * Byte position of the object in the output; its value at writing time is whatever
       * bytesWritten was at the last recordOffset call.
       */
      protected int offset = 0;
      public int number = 0;

      /**
       * Captures the current output position, which is replaced by recordOffset once the object's
       * text is actually emitted.
       */
      public ObjectRef() {
         offset = bytesWritten;
         objectCount++;
         number = objectCount;
      }

      /**
       * Starts with offset 0 and takes the next number the same way; the string argument is
       * ignored.
       */
      public ObjectRef(String facade) {
         offset = 0;
         objectCount++;
         number = objectCount;
      }

      /**
       * Each writer calls this right before its object's text reaches the output, so the stored
       * offset is where that text starts.
       */
      public final void recordOffset() {
         offset = bytesWritten;
      }
   }

   /**
    * A tiling pattern that repeats one image XObject. Its object number is reserved at
    * construction and the pattern object is written once by writePattern.
    */
   protected class TilingPattern {

      protected String name;
      protected String resourceName;
      public int x;
      public int y;
      public int width;
      public int height;
      protected String description;
      protected ObjectRef patternObject = null;

      public TilingPattern(String name, String resourceName, int x, int y, int width, int height, String description) {
         this.name = name;
         this.resourceName = resourceName;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.description = description;
         // Reserving the number here lets page resources refer to the pattern before writePattern
         // emits it.
         patternObject = newObject();
      }

      /**
       * Builds a content stream that draws the XObject scaled to width*scale by height*scale. The
       * pattern matrix places the tile on the page with a flipped y axis. Streams are encrypted
       * under the pattern's own object number.
       */
      public final void writePattern(int xObjectNumber, int smaskNumber, int docLeft, int docBottom, double scale) {

         StringBuffer content = new StringBuffer();

         content.append("q\n").append(formatNumber(width * scale)).append(" 0 0 ").append(formatNumber(height * scale)).append(" ").append(0).append(" ").append(0).append(" cm\n").append(resourceName).append(" Do\n").append("Q\n");

         StringBuffer header = new StringBuffer();
         // The header text is only buffered at this point, so recordOffset below still sees the
         // position where this object will begin.
         header.append(objectHeader(patternObject.number).toString());
         patternObject.recordOffset();
         // The translation is x*scale+docLeft and -(y+height)*scale+docBottom. For x=10, y=20,
         // height=30, scale 0.5, docLeft 36 and docBottom 800 it is 41 and 775.
         header.append("/PatternType 1 /TilingType 1 /PaintType 1 /Matrix [1 0 0 1 ").append(formatNumber(x * scale + docLeft)).append(" ").append(formatNumber(-(y + height) * scale + docBottom)).append("] /Resources << /XObject <<").append(resourceName).append(" ").append(xObjectNumber).append(" 0 R ");
         if (smaskNumber > 0) {
            header.append(resourceName).append("Mask ").append(smaskNumber).append(" 0 R ");
         }

         // BBox uses the unscaled size while XStep and YStep use the scaled size. /Length counts
         // characters of the content, which are plain ASCII here.
         header.append(">>>> ").append("/BBox [0 0 ").append(width).append(" ").append(height).append("] ").append("/XStep ").append(formatNumber(width * scale)).append(" ").append("/YStep ").append(formatNumber(height * scale)).append(" /Length ").append(content.length()).append("\n>>\nstream\n");
         // The header goes out first, then the encrypted bytes are written separately. When there
         // is no encryptor, the stream is appended to the header in memory and written in one
         // call.
         if (encryptor != null) {
            write(header.toString());
            PdfDocument.this.flush();
            header.setLength(0);
            byte[] ci = content.toString().getBytes();
            encryptor.setObjectNumber(patternObject.number);
            encryptor.encrypt(ci, ci);
            PdfDocument.this.writeBytes(ci, 0, content.length());
         } else {
            // otherwise in-RAM write
            header.append(content.toString());
         }
         header.append("\nendstream\nendobj\n");
         write(header.toString());
      }
   }

   /**
    * Image XObject writer with two modes. The AWT Image mode is used by writeImage and
    * writeMaskImage. The pre-encoded data-plus-dictionary mode is used by writeJpegImage and
    * writeRawImage.
    */
   protected class PdfImage {

      // deflate level, 0 - 9
      private int compressionLevel = 8;
      protected String name;  // PDF indentifier
      public Image image;
      public String source;
      public boolean grayscale = false;
      private ImageObserver observer;
      /**
       * Both start at -1. A maskNumber above 0 makes writeImage add a /Mask or /SMask reference,
       * and writeMaskImage resets it to -1 when no mask is written.
       */
      protected int objectNumber = -1, maskNumber = -1;
      public int width, height;
      public byte[] data = null;
      public byte[] dictionary = null;
      /**
       * -1 means none. A non-negative value is the percentage used to scale alpha in toHexSMask,
       * the gray byte of a 1x1 mask, and the trigger for /SMask instead of /Mask.
       */
      private int maskColor = -1;
      private boolean released = false;

      public PdfImage(String str, Image image, String key,
              String source, Color color, ImageObserver imgObs,
              int maskColor) {
         this.source = source;
         this.name = str;
         this.image = image;
         this.observer = imgObs;
         this.maskColor = maskColor;
      }

      public PdfImage(String str, byte[] data, byte[] header, String key,
              String source, int width, int height,
              boolean graysc) {
         this.name = str;
         this.width = width;
         this.height = height;
         this.data = data;
         this.dictionary = header;
         this.source = source;
         this.grayscale = graysc;
      }

      public boolean isReleased() {
         return released;
      }

      /**
       * Drops image, data and dictionary so their memory can be reclaimed; the write methods
       * dereference these fields, so none of them may run afterwards.
       */
      public void release() {
         released = true;
         image = null;
         data = null;
         dictionary = null;
      }

      /**
       *  This writes the xObject around the given image.
       */
      public final void writeImage(int objectNumber, PixelGrabber imgGrabber,
              boolean smooth) {

         // A negative size means the image has not loaded yet. The loop polls every 10 ms until the
         // size is known or loading fails; a failed image is replaced by a 1x1 image.
         int height = image.getHeight((ImageObserver) observer);
         int width = image.getWidth((ImageObserver) observer);
         while (height < 0) {
            if ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, observer) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
               width = 1;
               height = 1;
               image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
               break;
            }
            height = image.getHeight((ImageObserver) observer);
            width = image.getWidth((ImageObserver) observer);
            try {
               Thread.sleep(10);
            } catch (InterruptedException e) {
            }
         }
         // The dictionary is built incrementally: this first part is written before /Filter,
         // /Length and the closing ">>" are appended later on.
         StringBuffer header = new StringBuffer();
         header.append("<<\n").append("/Width ").append(width).append("\n").append("/Height ").append(height).append("\n");

         // /SMask is chosen for a mask color or partial alpha, matching the 8-bit masks that
         // writeMaskImage produces; a transparent-only image gets the 1-bit /Mask.
         if (imgGrabber != null && maskNumber > 0) {
            if (maskColor >= 0 || getImageType(imgGrabber) == 3) {
               header.append("/SMask ").append(maskNumber).append(" 0 R\n");
            } else {
               header.append("/Mask ").append(maskNumber).append(" 0 R\n");
            }
         }
         Object o = null;
         // An ICC profile registered under the same source string replaces DeviceRGB with an
         // ICCBased reference to the profile object.
         if (colorSpaces != null && (o = colorSpaces.get(source)) != null) {
            header.append("/ColorSpace [/ICCBased ").append(((IccColorSpace) o).objectRef.number).append(" 0 R]\n");
         } else {
            header.append("/ColorSpace /DeviceRGB\n");
         }
         header.append("/BitsPerComponent 8\n").append("/Subtype /Image\n").append("/Type /XObject\n");
         if (smooth) {
            header.append("/Interpolate true\n");
         }
         try {
            byte[] data = null;

            // Without a grabber the pixels are grabbed now, and the mask reference is added only
            // at this point because the alpha type is not known earlier.
            if (imgGrabber == null) {
               try {
                  imgGrabber = grabPixels(image);
                  if (maskNumber > 0) {
                     if (maskColor >= 0 || getImageType(imgGrabber) == 3) {
                        header.append("/SMask ").append(maskNumber).append(" 0 R\n");
                     } else {
                        header.append("/Mask ").append(maskNumber).append(" 0 R\n");
                     }
                  }
                  data = toRgbBytes(imgGrabber);
               } catch (IOException iioo) {
                  // If grabbing fails the whole header is rebuilt as a 5x5 RGB image whose 75
                  // bytes all hold the same constant, so the object stays well formed.
                  header = new StringBuffer();
                  header.append("<<\n").append("/Width 5\n").append("/Height 5\n").append("/ColorSpace /DeviceRGB\n").append("/BitsPerComponent 8\n").append("/Subtype /Image\n").append("/Type /XObject\n");
                  data = new byte[5 * 5 * 3];
                  for (int i = 0; i < data.length; i++) {
                     data[i] = (byte) -7;
                  }
               }
            } else {
               data = toRgbBytes(imgGrabber);
            }

            write(header.toString());
            PdfDocument.this.flush();

            header = new StringBuffer();
            // Data over 20 bytes is deflated; a tiny image such as 1x1 (3 bytes) or 2x3 (18 bytes)
            // is written as ASCII hex instead.
            if (compressionLevel > 0 && data.length > 20) {

               Deflater compresser = new Deflater(compressionLevel);
               // The output buffer is 40 bytes larger than the input to leave room for deflate
               // overhead on data that does not shrink.
               byte[] out = new byte[data.length + 40];
               compresser.setInput(data);
               compresser.finish();
               int outSize = compresser.deflate(out);
               compresser.end();

               header.append("/Filter /FlateDecode\n").append("/Length ").append(outSize).append("\n").append(">>\n").append("stream\n");
               write(header.toString());
               PdfDocument.this.flush();

               data = out;
               // The whole buffer is encrypted in place, but only the first outSize bytes, the
               // compressed length given in /Length, are written.
               if (encryptor != null) {
                  encryptor.setObjectNumber(objectNumber);
                  encryptor.encrypt(data, data);
               }
               PdfDocument.this.writeBytes(data, 0, outSize);
               write("\nendstream\n");
            } else {
               StringBuffer hc = toHexRgb(imgGrabber);
               // Pads short hex text to 17 characters with a newline and spaces; a 7-character
               // string gets a newline plus 9 spaces.
               if (hc.length() < 17) {
                  hc.append("\n                ".substring(0, 17 - hc.length()));
               }
               header.append("/Filter /ASCIIHexDecode\n").append("/Length ").append(hc.length()).append("\n").append(">>\n").append("stream\n");

               write(header.toString());
               PdfDocument.this.flush();

               byte[] hcb = hc.toString().getBytes();
               if (encryptor != null) {
                  encryptor.setObjectNumber(objectNumber);
                  encryptor.encrypt(hcb, hcb);
               }

               PdfDocument.this.writeBytes(hcb, 0, hcb.length);
               write("\nendstream\n");
            }
         } catch (IOException ioe) {
            write(header.toString());
            PdfDocument.this.flush();
            ioe.printStackTrace(System.err);
         }
      }

      /**
       * Writes the mask of the image; returns the grabbed pixels or null.
       */
      public final PixelGrabber writeMaskImage(int objectNumber) {
         int height = image.getHeight(observer);
         int width = image.getWidth(observer);
         while (height < 0) {
            // a data: image that does not load, or an image whose loading failed, is replaced by a
            // 1x1 image
            if (source != null && source.length() > 4 && source.substring(0, 5).toLowerCase().equals("data:")
                  || (Toolkit.getDefaultToolkit().checkImage(image, -1, -1, observer) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
               width = 1;
               height = 1;
               image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
               break;
            }
            height = image.getHeight(observer);
            width = image.getWidth(observer);
            try {
               Thread.sleep(10);
            } catch (InterruptedException e) {
            }
         }
         PixelGrabber pg = null;
         try {
            pg = grabPixels(image);
         } catch (IOException iioo) {
            // On a failed grab a text marker is written in place of the mask, and maskNumber is
            // cleared so writeImage adds no mask reference.
            write("(image reading aborted or errored)\n");
            PdfDocument.this.flush();
            maskNumber = -1;
            iioo.printStackTrace(System.err);
            return null;
         }
         // The transparency type drives both the dictionary chosen below and the sample format
         // from toHexSMask.
         int transType = getImageType(pg);
         StringBuffer header = new StringBuffer();

         // Outside printing, a mask color gives an 8-bit DeviceGray soft mask. Partial alpha also
         // gives an 8-bit gray mask. Otherwise a 1-bit image mask is used, whose Decode [1 0]
         // reverses the default sample meaning so the 1 bits set for non-transparent pixels are
         // the visible ones.
         if (!printing && maskColor >= 0) {
            header.append("<<\n").append("/BitsPerComponent 8\n").append("/ImageMask false\n").append("/ColorSpace /DeviceGray\n").append("/Decode [0 1]\n").append("/Subtype /Image\n").append("/Type /XObject\n");
         } else if (transType == 3) {
            header.append("<<\n").append("/BitsPerComponent 8\n").append("/ColorSpace /DeviceGray\n").append("/Subtype /Image\n").append("/Type /XObject\n");
         } else {
            header.append("<<\n").append("/BitsPerComponent 1\n").append("/ImageMask true\n").append("/Decode [1 0]\n").append("/Subtype /Image\n").append("/Type /XObject\n");
         }
         // histLen is 1 and never changes, so only the text length and compression level decide
         // between deflated and plain hex.
         int histLen = 1;
         try {
            StringBuffer maskData = toHexSMask(pg, transType, maskColor);
            if (maskData == null) {
               // An opaque image without a mask color needs no mask: a text marker is written,
               // maskNumber is cleared and the pixels are returned for reuse.
               if (maskColor < 0) {
                  write("(opaque)\n");
                  PdfDocument.this.flush();
                  maskNumber = -1;
                  return pg;
               }
               // An opaque image with a mask color gets a single-sample 1x1 mask holding that
               // value, which applies uniformly across the image.
               maskData = new StringBuffer(byteToHex((byte) maskColor));
               header.append("/Width 1\n").append("/Height 1\n");
            } else {
               header.append("/Width ").append(width).append("\n").append("/Height ").append(height).append("\n");
            }
            // Pads to 17 characters with a newline and spaces, the same rule writeImage uses for
            // short hex data.
            if (maskData.length() < 17) {
               maskData.append("\n                ".substring(0, 17 - maskData.length()));
            }
            // Hex text longer than 56 characters is deflated as text, so the filter chain first
            // inflates and then decodes the hex.
            if (maskData.length() > 56 && compressionLevel > 0 && histLen != 0) {
               header.append("/Filter [ /FlateDecode /ASCIIHexDecode ]\n");
               byte[] pics = maskData.toString().getBytes();
               Deflater compresser = new Deflater(compressionLevel);
               // The output buffer is exactly the input size, and only the ln bytes reported by
               // deflate are written.
               byte[] signal = new byte[pics.length];
               compresser.setInput(pics);
               compresser.finish();
               int ln = compresser.deflate(signal);
               compresser.end();
               header.append("/Length ").append(ln).append("\n").append(">>\n").append("stream\n");
               write(header.toString());
               PdfDocument.this.flush();
               if (encryptor != null) {
                  encryptor.setObjectNumber(objectNumber);
                  encryptor.encrypt(signal, signal);
               }
               PdfDocument.this.writeBytes(signal, 0, ln);
               write("\nendstream\n");
            } else {
               // Short mask data is written as plain ASCIIHexDecode text, encrypted as bytes when
               // an encryptor is present.
               header.append("/Filter /ASCIIHexDecode\n").append("/Length ").append(maskData.length()).append("\n").append(">>\n").append("stream\n");

               write(header.toString());
               PdfDocument.this.flush();

               byte[] out = maskData.toString().getBytes();
               if (encryptor != null) {
                  encryptor.setObjectNumber(objectNumber);
                  encryptor.encrypt(out, out);
               }
               PdfDocument.this.writeBytes(out, 0, out.length);
               write("\nendstream\n");
            }
         } catch (IOException ioe) {
            write("(image reading aborted or errored)\n");
            PdfDocument.this.flush();
            maskNumber = -1;
            ioe.printStackTrace(System.err);
         }
         // Returned even after an IOException in the mask branch, so the caller can still write
         // the image itself with these pixels.
         return pg;
      }

      /**
       *  This writes the xObject 
       */
      public final void writeJpegImage(int objectNumber, boolean smooth) {
         StringBuffer header = new StringBuffer();
         header.append("<<\n").append("/Width ").append(width).append("\n").append("/Height ").append(height).append("\n").append("/BitsPerComponent 8\n").append("/Subtype /Image\n").append("/Filter /DCTDecode\n").append("/Type /XObject\n");
         if (grayscale) {
            header.append("/ColorSpace /DeviceGray\n");
         } else {
            header.append("/ColorSpace /DeviceRGB\n");
         }
         if (smooth) {
            header.append("/Interpolate true\n");
         }
         header.append("/Length ").append(data.length).append("\n").append(">>\n").append("stream\n");
         write(header.toString());
         PdfDocument.this.flush();

         byte[] ba = data;
         // Encryption goes into a fresh array, leaving data itself unencrypted; compressionLevel
         // above 0 is part of the condition.
         if (encryptor != null && compressionLevel > 0) {

            ba = new byte[data.length];
            encryptor.setObjectNumber(objectNumber);
            encryptor.encrypt(data, ba);
            PdfDocument.this.writeBytes(ba, 0, data.length);
         } else {
            PdfDocument.this.writeBytes(ba, 0, data.length);
         }

         write("\nendstream\n");
      }

      /**
       *  This writes the xObject 
       */
      public final void writeRawImage(int objectNumber) {
         write("<<\n");
         PdfDocument.this.flush();

         // In an encrypted color image, the hex string after "/ColorSpace " (such as an indexed
         // palette) is encrypted in place inside dictionary. Calling this twice would therefore
         // encrypt it twice.
         if (encryptor != null && compressionLevel > 0 && !grayscale) {
            // re-encrypts the hex string that follows "/ColorSpace "
            String dicts = new String(dictionary);
            int i = dicts.indexOf("/ColorSpace ");
            int j = -1;
            if (i >= 0) {
               // When there is no '<', indexOf returns -1 and i becomes 0, which the i > 0 check
               // below rejects.
               i = dicts.indexOf("<", i) + 1;
               j = dicts.indexOf(">", i);
               if (i > 0 && j > 0) {
                  int hl = j - i;
                  byte[] ab = new byte[hl];
                  System.arraycopy(dictionary, i, ab, 0, hl);
                  byte[] aa = new byte[hl];
                  // Each pair of hex digits becomes one byte; for "FF0000", hl is 6 and three
                  // bytes are decoded.
                  for (int k = 0; k < hl / 2; k++) {
                     aa[k] = (byte) Integer.parseInt(new String(new byte[]{ab[k * 2], ab[k * 2 + 1]}), 16);
                  }
                  encryptor.setObjectNumber(objectNumber);
                  encryptor.encrypt(aa, aa);
                  // The encrypted bytes are written back as lowercase hex into the same positions,
                  // so the dictionary length does not change.
                  for (int k = 0; k < hl / 2; k++) {
                     String hh = Integer.toHexString(0x000000FF & aa[k]);
                     if (hh.length() == 1) {
                        dictionary[i + k * 2] = (byte) '0';
                        dictionary[i + k * 2 + 1] = (byte) hh.charAt(0);
                     } else {
                        dictionary[i + k * 2] = (byte) hh.charAt(0);
                        dictionary[i + k * 2 + 1] = (byte) hh.charAt(1);
                     }
                  }
               }
            }
         }
         PdfDocument.this.writeBytes(dictionary, 0, dictionary.length);
         write(">>\nstream\n");
         PdfDocument.this.flush();

         byte[] ba = data;
         if (encryptor != null && compressionLevel > 0) {
            ba = new byte[data.length];
            encryptor.setObjectNumber(objectNumber);
            encryptor.encrypt(data, ba);
            PdfDocument.this.writeBytes(ba, 0, data.length);
         } else {
            PdfDocument.this.writeBytes(ba, 0, data.length);
         }
         write("\nendstream\n");
      }
   }

   /**
    * A named JavaScript action rendered as a dictionary entry with the script as a PDF string.
    */
   public class JavaScriptAction {

      private String name, script;

      public JavaScriptAction(String name, String script) {
         this.name = name;
         this.script = script;
      }

      /**
       * Uses the default locale's upper-casing.
       */
      public String getNameUpper() {
         return name.toUpperCase();
      }

      public String getScript() {
         return script;
      }

      /**
       * The script goes through formatString, so it is hex-encoded and encrypted under
       * objectNumber when encryption is on, or escaped as a literal otherwise.
       */
      public String formatAction(int objectNumber) {
         StringBuffer sb = new StringBuffer();
         sb.append("<</JS").append(formatString(script, objectNumber)).append("\n").append("/S/JavaScript>>");
         return sb.toString();
      }

      /**
       * A name "open" produces "/OPEN" followed by the action dictionary and a newline.
       */
      public String formatEntry(int objectNumber) {
         StringBuffer sb = new StringBuffer();
         sb.append("/").append(getNameUpper()).append(" ").append(formatAction(objectNumber)).append("\n");
         return sb.toString();
      }
   }

   /**
    * A link annotation with a page rectangle and a target that is either "#name" for an internal
    * destination or a URI.
    */
   protected class LinkAnnotation {

      protected String destName = null;
      protected String target = null;
      protected URL baseUrl = null;
      protected int pageNumber = -1;
      protected Rectangle bounds = null;
      protected ObjectRef objectRef = null;

      /**
       * The title argument is stored as destName. The annotation's object number is reserved here.
       */
      public LinkAnnotation(String title, String target, URL baseUrl, int pageNbr, Rectangle bounds) {
         objectRef = newObject();
         this.destName = title;
         this.pageNumber = pageNbr;
         this.bounds = bounds;
         this.target = target;
         this.baseUrl = baseUrl;
      }

      /**
       * Emits one annotation object. An internal "#name" becomes a GoTo to the destination object;
       * anything else becomes a URI action. The Rect is [x y x+w y-h] from the bounds doubles, so
       * (10, 700, 100, 20) becomes [ 10.0 700.0 110.0 680.0 ]. target must be non-null because it
       * is dereferenced first.
       */
      public void writeAnnotation() {
         StringBuffer annot = new StringBuffer();
         // an annotation dictionary:
         annot.append(PdfWriter.objectHeader(objectRef.number).toString());
         objectRef.recordOffset();
         // A zero-width border keeps the link invisible.
         annot.append("/Border [0 0 0]\n");
         annot.append("/Subtype /Link\n");
         if (printing) {
            annot.append("/F 4\n");
         }
         if (!printing) {
            annot.append("/C [0 0 1]\n");
         }
         // an action dictionary for the annotation:
         boolean useTarget = true;
         // A "#name" target is used only when a destination object is found; otherwise, as with
         // "#" alone, it falls through to the URI branch.
         if (target.startsWith("#") && target.length() > 1 && destinations != null) {
            String name = target.substring(1);
            int destObject = getDestinationObject(name);
            if (destObject > 0) {
               useTarget = false;
               annot.append("/A <<\n");
               annot.append("\t/D ");
               annot.append(destObject + "");
               annot.append(" 0 R\n\t/S /GoTo\n>>\n");
            }
         }
         if (useTarget) {
            byte[] target8bit = null;
            String target = this.target;
            boolean utf8target = false;
            // Relative targets are resolved only against http or https bases; a malformed
            // combination keeps the raw target.
            if (baseUrl != null) {
               String base = baseUrl.toString().toLowerCase();
               if (base.startsWith("http:") || base.startsWith("https:")) {
                  try {
                     target = new URL(baseUrl, this.target).toString();
                  } catch (MalformedURLException mfe) {
                     target = this.target;
                  }
               }
            }
            try {
               // The target counts as non-Latin-1 when its default-charset bytes, read back as
               // ISO-8859-1, differ from the original text.
               if (target != null && !new String(target.getBytes(), "ISO8859_1").equals(target)) {
                  utf8target = true;
               }
            } catch (UnsupportedEncodingException uee) {
            }
            // Encrypted or non-Latin-1 targets are written as hex, so their raw bytes survive
            // without literal-string escaping.
            if (encryptor != null) {
               target8bit = target.getBytes();
               encryptor.setObjectNumber(objectRef.number);
               encryptor.encrypt(target8bit, target8bit);
            } else if (utf8target) {
               target8bit = target.getBytes();
            }
            annot.append("/A <<\n\t/S /URI\n");
            if (target8bit != null) {
               annot.append("\t/URI <");
               annot.append(PdfWriter.toHex(target8bit));
               annot.append(">\n");
            } else {
               // Plain targets are written straight to the output through escapeString, and the
               // buffer restarts with the closing parenthesis.
               annot.append("\t/URI (");
               write(annot.toString());
               flush();
               write(PdfWriter.escapeString(target));
               annot = new StringBuffer();
               annot.append(")\n");
            }
            annot.append(">>\n");
         }
         // the location rectangle for the annotation:
         annot.append("/Rect [ ").append(bounds.getX()).append(" ").append(bounds.getY()).append(" ").append(bounds.getX() + bounds.getWidth()).append(" ").append(bounds.getY() - bounds.getHeight()).append(" ]\n");
         annot.append(PdfWriter.objectTrailer());
         write(annot.toString());
      }
   }

   /**
    * Field types: 0 text, 1 submit, 3 radio group, 4 checkbox, 5 password,
    * 7 multi-line text, 8 list, 9 combo, 10 radio button, 12 reset, 14 signature
    */
   protected class FormField {

      protected String name;
      /**
       * Object number of the page the widget belongs to; radio children copy it from their group.
       */
      protected int pageObjectNumber = -1;
      /**
       * Values follow the list in the class comment; kids created by addChild are always type 10.
       */
      protected int fieldType = 0;
      protected Rectangle bounds;
      protected String value;
      protected ObjectRef objectRef = null;
      protected List options;
      protected boolean multiSelect;
      protected int visibleCount;
      protected boolean checked;
      protected boolean readOnly;
      /**
       * Only radio groups (type 3) get kids, through addChild; writeWidget for a group
       * dereferences kids, so a group needs at least one addChild call first.
       */
      protected List kids;
      protected FormField parent;

      /**
       * Reserves the field's object number. A radio group keeps value null until a checked child
       * supplies one, and a missing name falls back to the identity hash code as text.
       */
      public FormField(String name, int pageObjectNumber, int fieldType, String title, Rectangle bounds, boolean checked,
              List options,
              boolean multiSelect,
              boolean readOnly, int visibleCount) {
         objectRef = newObject();
         this.name = name;
         this.pageObjectNumber = pageObjectNumber;
         this.bounds = bounds;
         this.fieldType = fieldType;
         this.options = options;
         this.multiSelect = multiSelect;
         this.visibleCount = visibleCount;
         this.checked = checked;
         this.readOnly = readOnly;
         if (fieldType != 3) {
            this.value = title;
         }
         if (this.name == null) {
            this.name = "" + hashCode();
         }
      }

      /**
       * Creates a type-10 radio button that shares this group's page, options and flags. The first
       * checked child with a title sets the group's value.
       */
      public FormField addChild(String name, String title, Rectangle bounds, boolean checked) {
         if (kids == null) {
            kids = new ArrayList();
         }
         // The title becomes a PDF name (appearance state and /V), so spaces and slashes are
         // replaced; "Yes please" becomes "Yes_please".
         title = title == null ? null : title.replace(' ', '_').replace('/', '_');
         if (checked && value == null && title != null) {
            value = title;
         }
         FormField field = new FormField(name, pageObjectNumber, 10, title, bounds, checked, options, multiSelect, readOnly, visibleCount);
         kids.add(field);
         field.parent = this;
         return field;
      }

      /**
       * A radio group (type 3) is written as a field dictionary with /Kids. Every other type
       * becomes a Widget annotation whose entries depend on fieldType, with the three appearance
       * refs placed as the branches below show.
       */
      public void writeWidget(ObjectRef xfNormal, ObjectRef xfUp, ObjectRef xfDown, int pageObjectNumber) {
         StringBuffer header = null;
         int FFlags = 0;
         if (readOnly) {
            // Bit 1 of /Ff is ReadOnly, value 1.
            FFlags += (1 << (1 - 1)); // 0x01, bit 1
         }
         // The name is always hex-encoded, and encrypted under this field's number when encryption
         // is on.
         String nameString = encryptString(name, objectRef.number);
         if (fieldType == 3) { // radio group
            // 49152 sets flag bits 15 and 16, which the PDF field flags define as NoToggleToOff
            // and Radio.
            FFlags += 49152; // 0xC000, bit 15, 16
            header = new StringBuffer(objectHeader(objectRef.number).toString());
            objectRef.recordOffset();
            header.append("/FT /Btn\n");
            header.append("/F 4\n");
            header.append("/P ").append(pageObjectNumber).append(" 0 R\n");
            header.append("/Ff ").append(FFlags).append("\n");
            header.append("/T ").append(nameString).append("\n");
            if (value != null) {
               // The group value is written as a name, the same name the kids use for their "on"
               // appearance state.
               header.append("/V /").append(value).append("\n");
               header.append("/DV /").append(value).append("\n");
            }
            header.append("/Kids [");
            Iterator it = kids.iterator();
            while (it.hasNext()) {
               ObjectRef objectRef = ((FormField) it.next()).objectRef;
               header.append(objectRef.number).append(" 0 R ");
            }
            header.append("]\n");
            header.append(PdfWriter.objectTrailer());
            write(header.toString());
            return;
         }
         header = new StringBuffer(objectHeader(objectRef.number).toString());
         objectRef.recordOffset();
         header.append("/Type /Annot\n");
         header.append("/Subtype /Widget\n");
         header.append("/P ").append(pageObjectNumber).append(" 0 R\n");
         header.append("/F 4\n");
         // The corners are given as [x+w y x y-h] cut to ints, so bounds (10, 700, 100, 20) give
         // [110 700 10 680].
         header.append("/Rect [").append((int) (bounds.getX() + bounds.getWidth())).append(" ").append((int) (bounds.getY())).append(" ").append((int) (bounds.getX())).append(" ").append((int) (bounds.getY() - bounds.getHeight())).append("]\n");
         if (fieldType != 10) {
            header.append("/T ").append(nameString).append("\n");
            if (fieldType != 4) {
               // Checkboxes (type 4) are skipped here because they get their own /AP with named
               // states further down.
               header.append("/AP <<");
               header.append(xfNormal != null ? "/D " + xfNormal.number + " 0 R " : "");
               header.append(xfUp != null ? "/R " + xfUp.number + " 0 R " : "");
               header.append(xfDown != null ? "/N " + xfDown.number + " 0 R " : "");
               header.append(">>\n");
            }
         } else { // radio button of a group
            // A radio kid's "on" state is named after its own value, which addChild set from the
            // title, so selecting it matches the group's /V.
            header.append("/Parent ").append(parent.objectRef.number).append(" 0 R\n");
            header.append("/AP<</N<</Off ").append(xfNormal.number).append(" 0 R /").append(value).append(" ").append(xfUp.number).append(" 0 R>>>>\n");
            if (checked) {
               header.append("/AS /").append(value).append("\n");
            } else {
               header.append("/AS /Off\n");
            }
         }
         // The checkbox state name comes from value with the same replacements as radio titles, or
         // "On" when value is null; a checked box sets /AS, /V and /DV to it.
         if (fieldType == 4) {
            FFlags += 0; // CHECK;
            String checkName = "On";
            if (value != null) {
               checkName = value.replace(' ', '_').replace('/', '_');
            }
            header.append("/DR <<>>\n/FT /Btn\n");
            header.append("/AP <</N <<").append(xfNormal != null ? ("/" + checkName + " " + xfNormal.number + " 0 R ") : "")
                    .append(xfUp != null ? ("/Off " + xfUp.number + " 0 R ") : "");
            header.append(">> >>\n");
            if (checked) {
               header.append("/AS /").append(checkName).append("\n");
               header.append("/V /").append(checkName).append("\n");
               header.append("/DV /").append(checkName).append("\n");
            } else {
               header.append("/AS /Off\n");
               header.append("/V /Off\n");
               header.append("/DV /Off\n");
            }
            header.append("/F 4\n");
            header.append("/Ff ").append(FFlags).append("\n");
         } else if (fieldType == 1) { // submit
            // 65536 is flag bit 17, Pushbutton; the dictionary writes the literal "/Ff 65536" in
            // any case.
            FFlags += 65536; // 0x00010000; // bit 17
            String url = "http://forms.example/fdf.htm";
            String action = "post";
            // A non-empty options list must hold at least two entries, the URL at index 0 (null
            // becomes "") and the method name at index 1.
            if (options != null && !options.isEmpty()) {
               url = (String) options.get(0);
               if (url == null) {
                  url = "";
               }
               action = (String) options.get(1);
            }
            // "get" and "post" map to 4, "fdf" to 0, "xfdf" to 32, and any other name leaves 0.
            int style = 0;
            if ("get".equalsIgnoreCase(action)) {
               style = 4;
            } else if ("post".equalsIgnoreCase(action)) {
               style = 4;
            } else if ("fdf".equalsIgnoreCase(action)) {
               style = 0;
            } else if ("xfdf".equalsIgnoreCase(action)) {
               style = 32;
            }
            url = encryptString(url, objectRef.number);
            header.append("/H /P\n").append("/DR <<>>\n" + "/FT /Btn\n" + "/Ff 65536" + "/A << /Type /Action\n" + "/S /SubmitForm\n" + "/F << /FS /URL /F ").append(url).append(">>\n").append("/Flags ").append(style).append("\n").append(">>\n");
         } else if (fieldType == 12) { // reset
            FFlags += 65536; // 0x00010000; // bit 17
            header.append("/H /P\n").append("/DR <<>>\n" + "/FT /Btn\n" + "/Ff 65536" + "/A << /Type /Action\n" + "/S /ResetForm\n" + ">>\n");
         } else if (fieldType == 0 || fieldType == 7 || fieldType == 5) {
            if (fieldType == 0) {
               FFlags += 0; // TEXT;
            } else if (fieldType == 7) {
               FFlags += 4096;
            } else {
               FFlags += 8192;
            }
            header.append("/FT /Tx\n").append("/Ff ").append(FFlags).append("\n").append("/F 4\n").append("/MK <<\n").append("/BG [1 1 1]\n").append(">>\n").append("/Subtype /Widget\n").append("/DR <<>>\n");
            if (value != null) {
               // The value is encrypted once and used for both the current and the default value.
               String encValue = encryptString(value, objectRef.number);
               header.append("/V ").append(encValue).append("\n");
               header.append("/DV ").append(encValue).append("\n");
            }
         } else if (fieldType == 14) { // signature
            FFlags += 0;
            header.append("/FT /Sig\n/MK <<\n/BG [1 1 1]\n>>\n/Subtype /Widget\n/DR <<>>\n");
         } else if (fieldType == 8) { // list
            // Each option becomes an [export display] pair. Display text is escaped and
            // hex-encoded, and a null export value reuses the encoded display text. The first
            // selected option supplies /V and /DV, and every selected index is collected for /I.
            String opts = "";
            String selectedIndices = "";
            String selectedValue = null;
            int firstSel = 0;
            int index = 0;
            Iterator it = options.iterator();
            while (it.hasNext()) {
               FormElement.FormOption fo = (FormElement.FormOption) it.next();
               String tt = fo.getText();
               tt = TextEscaper.escape(tt, false, false);
               tt = encryptString(tt, objectRef.number);
               String vv = fo.getValue();
               if (vv == null) {
                  vv = tt;
               } else {
                  vv = encryptString(vv, objectRef.number);
               }
               opts = opts + "[" + vv + " " + tt + "]";
               // With options A (selected), B and C (selected), selectedIndices becomes " 0 2" and
               // firstSel stays 0.
               if (fo.isSelected()) {
                  if (selectedValue == null) {
                     selectedValue = fo.getValue();
                     firstSel = index;
                  }
                  selectedIndices = selectedIndices + " " + index;
               }
               index++;
            }
            // 1 << 21 is flag bit 22, MultiSelect.
            FFlags += multiSelect ? 1 << (22 - 1) : 0; // bit 22
            String encSelected = encryptString(selectedValue != null ? selectedValue : "", objectRef.number);
            // /TI is written only when the first selection would start outside the visible rows.
            // With visibleCount 3 and the first selected index 5, it is /TI 5.
            header.append("/MK <<\n/BG [1 1 1]\n>>\n/FT /Ch\n/Ff ").append(FFlags).append("\n").append(firstSel > 0 && firstSel >= visibleCount ? ("/TI " + firstSel + "\n") : "").append("/Opt [").append(opts).append("]\n").append("/V ").append(encSelected).append("\n").append("/DV ").append(encSelected).append("\n").append(multiSelect ? ("/I [" + selectedIndices + "]\n") : "");
        } else if (fieldType == 9) {
          // COMBO
          String opts = "";
          // Combo boxes build the option pairs the same way as lists, but keep only the first
          // selected value and write no /I or /TI.
          String selectedValue = null;
          Iterator it = options.iterator();
          while (it.hasNext()) {
            FormElement.FormOption fo = (FormElement.FormOption)
              it.next();
            String tt = fo.getText();
            tt = TextEscaper.escape(tt, false, false);
            tt = encryptString(tt, objectRef.number);
            String vv = fo.getValue();
            if (vv == null) {
              vv = tt;
            } else {
              vv = encryptString(vv, objectRef.number);
            }
            opts += "[" + vv + " " + tt + "]";
            if (fo.isSelected()) {
              if (selectedValue == null) {
                selectedValue = fo.getValue();
              }
            }
          }
          // 1 << 17 is flag bit 18, Combo.
          FFlags += 1 << (18-1); // bit 18
          selectedValue = encryptString(selectedValue != null ? selectedValue : "", objectRef.number);
          header.append("/MK <<\n" +
            "/BG [1 1 1]\n" +
            "/BC [0.496 0.613 0.723]\n"+
            ">>\n" +
            "/FT /Ch\n" +
            "/Ff "+ FFlags + "\n" +
            "/Opt [" + opts   + "]\n" +
            "/V "+ selectedValue +"\n" +
            "/DV "+ selectedValue +"\n" + "");
        }

        header.append(PdfWriter.objectTrailer());
        write(header.toString());
    }

    /**
     * Writes one appearance XObject of size x by y, or returns null. For submit and reset, n == 1
     * gives a filled rectangle. For radio groups and checkboxes, n 1 and 2 draw the registered on
     * or off image, and n 3 gives nothing. Other field types get null.
     */
    public ObjectRef writeAppearance(int x, int y, int n) {
        String matrix = "/Matrix [1 0 0 1 0 0]\n";
        if (fieldType != 3 && fieldType != 4) {
            // only submit and reset buttons get a filled appearance
            if (fieldType != 1 && fieldType != 12 || n != 1) {
                return null;
            }
            ObjectRef obj = newObject();
            // A solid rectangle in one fixed color fills the whole x by y box.
            String content = "0.496 0.613 0.723 RG\n"+
              "0.496 0.613 0.723 rg\n"+
              "0 0 "+x+" "+y+" re\n"+
              "f\n";
            String hdr = objectHeader(obj.number).toString();
            obj.recordOffset();
            String header = hdr
              + matrix
              + "/Subtype /Form\n"
              + "/FormType 1\n"
              + "/BBox [0 0 "+x+" "+y+"]\n"
              + "/Type /XObject\n"
              + "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] >>\n"
              + "/Length "+content.length()
              + "\n>>\nstream\n";
            write(header);
            flush();
            if (encryptor != null && streamCompression > 0) {
                byte[] ba = content.getBytes();
                encryptor.setObjectNumber(obj.number);
                encryptor.encrypt(ba, ba);
                PdfDocument.this.writeBytes(ba, 0, ba.length);
            } else {
                PdfDocument.this.writeBytes(content.getBytes(), 0, content.length());
            }
            write("endstream\nendobj\n");
            return obj;
        }
        if (n == 3) {
            return null;
        }
        ObjectRef obj = newObject();
        PdfImage pdfImage = null;
        String name = "/Invalid";
        // The images are found by their source strings, so the matching PdfImage must already be
        // registered in images; a null result would fail on its name.
        if (fieldType == 3) {
            if (n == 1) {
                pdfImage = findImage(null, radioOnImage, null);
                name = pdfImage.name;
            } else {
                pdfImage = findImage(null, radioOffImage, null);
                name = pdfImage.name;
            }
        } else if (n == 1) {
            pdfImage = findImage(null, checkOnImage, null);
            name = pdfImage.name;
        } else {
            pdfImage = findImage(null, checkOffImage, null);
            name = pdfImage.name;
        }
        // This matrix scales the unit form space by x and y and offsets it by 10,10 in the user
        // space of the annotation.
        matrix =
          "/Matrix ["+x+" 0 0 "+y+" 10 10]\n";
        String content = ""
          +"q\n"
          +x+" 0 0 "+y+" 0 0 cm\n"
          +name+" Do\n"
          +"Q\n";
        String mask = "";
        // When the image was written with a mask, the mask is listed as a second XObject named
        // after the image plus "Mask".
        if (pdfImage.maskNumber > 0) {
            mask = pdfImage.name+"Mask"+" "+pdfImage.maskNumber+" 0 R ";
        }
        String hdr = objectHeader(obj.number).toString();
        obj.recordOffset();
        String header = hdr
          + matrix
          + "/Subtype /Form\n"
          + "/FormType 1\n"
          + "/BBox [0 0 "+x+" "+y+"]\n"
          + "/Type /XObject\n"
          + "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] "+
          "/XObject << "+
          pdfImage.name+" "+pdfImage.objectNumber+" 0 R "+
          mask+
          ">>"+
          ">>\n"
          + "/Length "+content.length()
          + "\n>>\nstream\n";
        write(header);
        flush();
        if (encryptor != null && streamCompression > 0) {
            byte[] ba = content.getBytes();
            encryptor.setObjectNumber(obj.number);
            encryptor.encrypt(ba, ba);
            PdfDocument.this.writeBytes(ba, 0, ba.length);
        } else {
            PdfDocument.this.writeBytes(content.getBytes(), 0, content.length());
        }
        write("endstream\nendobj\n");
        return obj;
    }
  }

   /**
    * A file attachment annotation. Data comes inline or is fetched lazily from a URL. Its writers
    * emit the annotation, the file specification, the embedded file stream, its parameters and an
    * empty appearance stream.
    */
   protected class FileAttachment {

      protected String name;
      protected int index = -1;
      protected Rectangle bounds;
      protected String fileName;
      protected String description;
      protected String mimeType;
      protected byte[] data;
      protected URL url;
      protected ObjectRef objectRef = null;
      protected int encodingMode;
      /**
       * True when neither inline data nor a URL was given; isEmpty lets callers tell such
       * placeholders apart.
       */
      private boolean empty = false;

      public boolean isEmpty() {
         return empty;
      }

      /**
       * Reserves the annotation object. Only the description's first line is kept, so
       * "Report\nmore" becomes "Report".
       */
      public FileAttachment(String name, int index, Rectangle bounds, String fileName,
              String description, byte[] data,
              int encodingmode, URL url, String type) {
         objectRef = newObject();
         this.name = name;
         this.index = index;
         this.bounds = bounds;
         this.fileName = fileName;
         this.data = data;
         this.mimeType = type;
         this.url = url;
         this.encodingMode = encodingmode;
         if (data == null && url == null) {
            empty = true;
         }
         if (description != null && description.length() != 0) {
            int a = 0;
            while (a < description.length() && description.charAt(a) != '\n') {
               a++;
            }
            this.description = description.substring(0, a);
         }
      }

      /**
       * With data it writes a FileAttachment annotation pointing at the file spec and the two
       * appearance objects. Without data it writes a Square annotation carrying only the
       * description. data is cleared at the end, so writeParams and writeEmbeddedFile, which read
       * it, must run before this.
       */
      public void writeAnnotation(int embeddedFileNbr, int applDownIndex, int applNorizontalIndex) {
         StringBuffer annot = null;
         try {
            annot = new StringBuffer(objectHeader(objectRef.number).toString());
            objectRef.recordOffset();
            if (data != null && data.length > 0) {
               if (description != null && description.length() != 0) {

                  // "UNICODE" is Java's UTF-16 with a byte order mark, which PDF text strings
                  // accept; the bytes are hex-encoded, encrypted first when encryption is on.
                  byte[] ba = description.getBytes("UNICODE");

                  if (streamCompression > 0 && encryptor != null) {
                     encryptor.setObjectNumber(objectRef.number);
                     encryptor.encrypt(ba, ba);
                     String desc = PdfWriter.toHex(ba);
                     annot.append("/Contents <").append(desc).append(">\n");
                  } else {
                     String desc = PdfWriter.toHex(ba);
                     annot.append("/Contents <").append(desc).append(">\n");
                  }
                  // The /T title is the fixed word "Attachment", hex-encoded only when encrypted.
                  if (streamCompression > 0 && encryptor != null) {
                     String title = "Attachment";
                     byte[] ba1 = title.getBytes();
                     encryptor.setObjectNumber(objectRef.number);
                     encryptor.encrypt(ba1, ba1);
                     title = PdfWriter.toHex(ba1);
                     annot.append("/T <").append(title).append(">\n");
                  } else {
                     annot.append("/T (Attachment)\n");
                  }
               }
               annot.append("/FS ").append(embeddedFileNbr).append(" 0 R\n");
               annot.append("/Subtype /FileAttachment\n");
               // The corners are given as [x+w y-h x y] cut to ints; bounds (10, 700, 100, 20)
               // give [110 680 10 700].
               annot.append("/Rect[").append((int) (bounds.getX() + bounds.getWidth())).append(" ").append((int) (bounds.getY() - bounds.getHeight())).append(" ").append((int) (bounds.getX())).append(" ").append((int) (bounds.getY())).append("]\n");
               annot.append("/AP <</D ").append(applDownIndex).append(" 0 R /N ").append(applNorizontalIndex).append(" 0 R>>\n");
            } else {
               if (description != null && description.length() != 0) {
                  byte[] ba = description.getBytes("UNICODE");
                  if (streamCompression > 0 && encryptor != null) {
                     encryptor.setObjectNumber(objectRef.number);
                     encryptor.encrypt(ba, ba);
                     String desc = PdfWriter.toHex(ba);
                     annot.append("/Contents <").append(desc).append(">\n");
                  } else {
                     String desc = PdfWriter.toHex(ba);
                     annot.append("/Contents <").append(desc).append(">\n");
                  }
               }
               // 288 is the sum of annotation flag values 256 and 32.
               annot.append("/Subtype /Square /F 288\n");
               // The square uses the normal corner order [x y-h x+w y].
               annot.append("/Rect[").append((int) bounds.getX()).append(" ").append((int) (bounds.getY() - bounds.getHeight())).append(" ").append((int) (bounds.getX() + bounds.getWidth())).append(" ").append((int) (bounds.getY())).append(" ").append("]\n");
            }
            annot.append(PdfWriter.objectTrailer());
            write(annot.toString());
         } catch (java.io.UnsupportedEncodingException oo) {
            // This should never happen!
         }
         // release the file data
         data = null;
      }

      /**
       * Writes the file specification. /F holds the file name through formatText, /UF is added for
       * names that do not fit ASCII, and /EF points at the embedded file object.
       */
      public void writeFileSpec(ObjectRef fileSpecRef, int embeddedFileNbr) {
         StringBuffer sb = new StringBuffer(objectHeader(fileSpecRef.number).toString());
         fileSpecRef.recordOffset();
         sb.append("/Type /Filespec\n/F ");
         write(sb.toString());
         write(formatText(fileName, fileSpecRef.number, false));
         // Encoding to ASCII turns every non-ASCII character into '?', so "Übersicht.pdf" triggers
         // /UF; a name that already holds a literal '?' triggers it too.
         try {
            // if file name contains chars non-ASCII compatible we write a unicode
            // string (UF) optional attribute (UF).
            if (new String(fileName.getBytes("ASCII")).indexOf('?') >= 0) {
               write("\n/UF ");
               // /UF is UTF-16BE with a FE FF byte order mark. In the encrypted branch the two
               // mark bytes, -2 and -1, are prepended before encryption so they are encrypted
               // along with the text.
               byte[] utf = fileName.getBytes("UTF-16BE");
               if (streamCompression > 0 && encryptor != null) {
                  byte[] utf2 = new byte[utf.length + 2];
                  System.arraycopy(utf, 0, utf2, 2, utf.length);
                  utf2[0] = -2;
                  utf2[1] = -1;
                  utf = utf2;
                  encryptor.setObjectNumber(fileSpecRef.number);
                  encryptor.encrypt(utf, utf);
                  String text = PdfWriter.toHex(utf);
                  write(new StringBuffer().append("<").append(text).append(">").toString());
               } else {
                  String text = PdfWriter.toHex(utf);
                  // Unencrypted, the mark is written as the hex prefix FEFF in front of the
                  // encoded name.
                  write(new StringBuffer().append("<FEFF").append(text).append(">").toString());
               }
            }
         } catch (UnsupportedEncodingException ueex) {
         }
         // embedded File refelection
         sb = new StringBuffer("\n/EF <</F ").append(embeddedFileNbr).append(" 0 R>>\n");
         sb.append(PdfWriter.objectTrailer());
         write(sb.toString());
      }

      /**
       * /Length is the raw data length because the file is stored without a filter. data must be
       * loaded already, inline or through writeParams.
       */
      public void writeEmbeddedFile(ObjectRef embeddedFileRef, int fileParamRef) {
         StringBuffer sb = new StringBuffer(objectHeader(embeddedFileRef.number).toString());
         embeddedFileRef.recordOffset();
         sb.append("\t/Type /EmbeddedFile\n" + "/Length ").append(data.length).append("\n" + "/Params ").append(fileParamRef).append(" 0 R\n" + ">>\n" + "stream\n");
         write(sb.toString());
         flush();
         if (encryptor != null && streamCompression > 0) {
            // Encrypts into a separate array so data itself stays in its original form.
            byte[] b = new byte[data.length];
            encryptor.setObjectNumber(embeddedFileRef.number);
            encryptor.encrypt(data, b);
            PdfDocument.this.writeBytes(b, 0, data.length);
         } else {
            PdfDocument.this.writeBytes(data, 0, data.length);
         }
         write("endstream\n" + "endobj\n");
      }

      /**
       * Writes a zero-length form XObject under the given object number; the two size arguments
       * are not part of the output.
       */
      public void writeEmptyStream(ObjectRef embeddedFileRef, int unlusedWidth, int unlusedHeight) {
         String content = "";

         StringBuffer sb = new StringBuffer(objectHeader(embeddedFileRef.number).toString());
         embeddedFileRef.recordOffset();
         sb.append("\n" + "/Subtype /Form\n" + "/FormType 1\n" + "/Type /XObject\n" + "/Resources <</ProcSet [/PDF] >>\n" + "/Length ").append(content.length()).append("\n" + ">>\n" + "stream\n");
         write(sb.toString());
         flush();
         if (encryptor != null && streamCompression > 0) {
            byte[] c = content.getBytes();
            encryptor.setObjectNumber(embeddedFileRef.number);
            encryptor.encrypt(c, c);
            PdfDocument.this.writeBytes(c, 0, c.length);
         } else {
            PdfDocument.this.writeBytes(content.getBytes(), 0, content.length());
         }
         write("endstream\n" + "endobj\n");
      }

      /**
       * Loads data from resourceCache by URL string when it was not given inline; encodingMode 1
       * also passes it through transformData. The /Size written is the final data length.
       */
      public void writeParams(ObjectRef embeddedFileParamRef) {
         if (data == null && url != null) {
            data = resourceCache.getObject(url.toString());
            if (encodingMode == 1) {
               data = transformData(url.toString(), description, data, resourceCache.settings);
            }
         }
         StringBuffer sb = new StringBuffer(objectHeader(embeddedFileParamRef.number).toString());
         embeddedFileParamRef.recordOffset();
         sb.append("/Size ").append(data.length).append("\n");
         sb.append(PdfWriter.objectTrailer());
         write(sb.toString());
      }
   }

   /**
    * One bookmark entry. It can be generated from a title and destination, be a placeholder
    * filling a skipped level, or wrap an outline object parsed from an imported document.
    */
   protected class Outline {

      protected String title = null;
      protected String destName = null;
      /**
       * Index given by the creator; the writers here do not read it.
       */
      protected int index = -1;
      protected int destPage = -1;
      protected int destY = -1;
      protected ObjectRef objectRef = null;
      /**
       * True only for entries created by getOutlineAt to fill a missing level; their title is
       * empty.
       */
      protected boolean placeholder = false;
      /**
       * Object numbers of neighbouring siblings, set by addChild; -1 or 0 means none and no /Prev
       * or /Next is written.
       */
      protected int prevSibling = -1;
      protected int nextSibling = -1;
      protected int level = -1;
      protected Outline parent = null;
      protected List children = null;
      /**
       * Set only for imported entries, whose dictionary is copied instead of generated.
       */
      protected ParsedObject importedObject;
      /**
       * Selects /XYZ 0 y 0 (keep zoom) when true and /FitH y when false for the explicit
       * destination.
       */
      protected boolean xyzDestination = true;

      /**
       * Reserves the object number; dest, when set, names a registered destination that overrides
       * destPage and destY.
       */
      public Outline(String dest, String title, int index, int destPage, int destY, int level) {
         objectRef = newObject();
         this.title = title;
         this.index = index;
         this.destPage = destPage;
         this.destY = destY;
         this.level = level;
         this.destName = dest;
      }

      /**
       * Placeholder entry that points at the same page position as the outline it was generated
       * for.
       */
      public Outline(int destPage, int destY, int level) {
         objectRef = newObject("");
         this.destPage = destPage;
         this.destY = destY;
         this.level = level;
         this.title = "";
         placeholder = true; // a place holder yet indeed
      }

      /**
       * Gives the parsed object this outline's fresh number, so references to it resolve in the
       * new document.
       */
      public Outline(ParsedObject importedObject) {
         objectRef = newObject("");
         this.importedObject = importedObject;
         importedObject.objectNumber = objectRef.number; // bring to old outline number
      }

      /**
       * Debug text with the number, origin, sibling links and title.
       */
      public String toString() {
         String s = "\noutline #" + objectRef.number + (importedObject == null ? "(generated)" : "(imported)") + "\n";
         if (nextSibling > 0) {
            s += "next: " + nextSibling + "\n";
         }
         if (prevSibling > 0) {
            s += "prev: " + prevSibling + "\n";
         }
         if (title != null) {
            s += title + "\n";
         }
         return s;
      }

      /**
       * If transparent levels are missing they are
       * generated as direct bookmarks.
       */
      public Outline getOutlineAt(int level) {
         Outline pto = null;
         for (int i = 1; i < level; i++) {
            Outline dummy = null;
            Iterator it = null;
            if (pto == null) {// linear scan 1 outlines
               it = outlines.iterator();
            } else if (pto.children != null) { // linear scan level outlines
               it = pto.children.iterator();
            }
            while (it != null && it.hasNext()) {
               Outline cr = (Outline) it.next();
               // The last matching entry wins, so a new child joins the most recently added
               // branch.
               if (cr.level == i) {
                  dummy = cr;
               }
            }
            // Example: level 3 under a level-1 entry A with no children creates a level-2
            // placeholder P as A's child and returns P.
            if (dummy == null) {
               dummy = new Outline(destPage, destY, i);
               outlines.add(dummy);
               if (pto != null) {
                  pto.addChild(dummy);
               }
            }
            pto = dummy;
         }
         return pto;
      }

      /**
       * Links the new child to the current last child through object numbers. Adding B (number 8)
       * after A (number 5) sets A.nextSibling to 8 and B.prevSibling to 5; the first child gets no
       * links.
       */
      public void addChild(Outline child) {
         if (children == null) {
            children = new ArrayList();
         } else {
            Outline previous = (Outline) children.get(children.size() - 1);
            previous.nextSibling = child.objectRef.number;
            child.prevSibling = previous.objectRef.number;
         }
         child.parent = this;
         children.add(child);
      }

      /**
       * Writes this outline and, recursively, its children first, then its own dictionary.
       * parentObjectId is the number written as /Parent when no parent outline is set. levels[i]
       * tells whether level i is present, with indexes up to 5 read.
       */
      public void writeOutline(int parentObjectId, boolean[] levels) {
         StringBuffer record = new StringBuffer();
         if (importedObject != null) {
            // Imported entries are written at most once, since the written flag is set on the
            // parsed object.
            if (importedObject.written) {
               return;
            }
            importedObject.objectNumber = objectRef.number;
            record.append(objectRef.number + " 0 obj\n");
            objectRef.recordOffset();
            String out = "<<\n";
            Iterator it = importedObject.dictionary.keySet().iterator();
            while (it.hasNext()) {
               Object key = it.next();
               // /Parent is redirected to the new parent outline, or to parentObjectId at the top;
               // /Prev and /Next are dropped when new sibling links exist and are appended
               // afterwards.
               if ("/Parent".equals(key)) {
                  if (parent != null) {
                     out += key.toString() + " " + parent.objectRef.number + " 0 R\n";
                  } else {
                     out += key.toString() + " " + parentObjectId + " 0 R\n";
                  }
                  continue;
               } else if (("/Prev".equals(key) && prevSibling > 0)
                       || ("/Next".equals(key) && nextSibling > 0)) {
                  //  repair links
                  continue;
               }
               Object value = importedObject.dictionary.get(key);
               // String values are re-formatted through formatText under this object's number, so
               // they are encrypted for the new document rather than copied as parsed.
               if (value instanceof ParsedRef) { // string: re-encrypt for this object
                  out += key.toString() + " "
                          + formatText(((ParsedRef) value).getValue(), objectRef.number, true) + "\n";
               } else {
                  out += key.toString() + " " + value.toString() + "\n";
               }
            }
            if (prevSibling > 0) {
               out += "/Prev " + prevSibling + " 0 R\n";
            }
            if (nextSibling > 0) {
               out += "/Next " + nextSibling + " 0 R\n";
            }
            record.append(out + ">>");
            record.append("\nendobj\n");
            write(record.toString());
            importedObject.written = true;
            return;
         }
         // non-imported outline starts here
         record.append(objectHeader(objectRef.number).toString());
         // find first outline with lower level != first out
         int level = -1;
         // Starting below this level, while a level is absent and children exist, it descends to
         // the first child. When this outline sits at level 1 with level 2 absent and level 3
         // present, the level-3 entries under the first level-2 child become this outline's
         // children.
         Outline first = this;
         level = this.level + 1;
         while (level < 6 && !levels[level]
                 && first.children != null) {
            first = (Outline) first.children.get(0);
            level++;
         }
         // The adopted entries are re-pointed to this outline as parent; the skipped intermediate
         // entries are not written from here.
         if (first != this) { // get empty childless to proper parent
            children = first.children;
            if (children != null) {
               Iterator it2 = children.iterator();
               while (it2.hasNext()) {
                  Outline childless = (Outline) it2.next();
                  childless.parent = this;
               }
            }
         }
         if (children != null) {
            int firstid = -1;
            int lastid = -1;
            Iterator it = children.iterator();
            while (it.hasNext()) {
               Outline child = (Outline) it.next();
               // Children are written before this dictionary, so their numbers are known for
               // /First and /Last; the offset of this object is recorded only afterwards.
               child.writeOutline(objectRef.number, levels);
               if (firstid < 0) {
                  firstid = child.objectRef.number;
               }
               lastid = child.objectRef.number;
            }
            // A negative /Count marks the entry as closed in the PDF outline tree, with the number
            // of direct children as its magnitude.
            record.append("/Count ").append(-children.size()).append("\n");
            record.append("/First ").append(firstid).append(" 0 R\n");
            record.append("/Last ").append(lastid).append(" 0 R\n");
         }
         // Recorded after the children's output and before this record is written, so the offset
         // points at this object's header.
         objectRef.recordOffset();
         if (prevSibling > 0) {
            record.append("/Prev ").append(prevSibling).append(" 0 R\n");
         }
         // A named destination that cannot be resolved leaves the entry without a /Dest; without a
         // name, an explicit page destination is built from destPage.
         if (destName != null) {
            int destinationId = getDestinationObject(destName);
            if (destinationId > 0) {
               record.append("/Dest ").append(destinationId + "").append(" 0 R\n");
            }
         } else {
            // getPageObjectNumber treats destPage as one-based, so destPage 1 points at the first
            // page.
            record.append("/Dest [").append(getPageObjectNumber(destPage)).append(" 0 R");
            if (xyzDestination) {
               record.append("/XYZ 0 ").append(destY).append(" 0");
            } else {
               record.append("/FitH ").append(destY);
            }
            record.append("]\n");
          }
          record.append("/Parent ").append(parentObjectId).append(" 0 R\n");
          record.append("/Title ");
          write(record.toString());
          write(formatText(title, objectRef.number, true));
          write("\n");
          StringBuffer tail= new StringBuffer();
          // The title and /Next are written after the main record because the title goes through
          // formatText.
          if (nextSibling>0) {
            tail.append("/Next ").append(nextSibling).append(" 0 R\n");
          }
          tail.append(PdfWriter.objectTrailer());
          write(tail.toString());
      }
    }

  /**
   * One page of the document, held in pages.
   */
protected class PdfPage {

	/**
	 * Zero-based creation order among registered pages; it stays 0 for page-only instances.
	 */
	protected int pageIndex= 0;
	/**
	 * Starts at -1 and is set through setContentLength; getPageObjectNumber returns this value for
	 * destinations that point at the page.
	 */
	protected int contentLength= -1;
	protected ObjectRef contentObject;
	/**
	 * Result of writeStreamObject for the header and footer stream, or -1 when none was written.
	 */
	protected int streamObject= -1;
	/**
	 * References added through view pages, stored as decimal strings; null for page-only
	 * instances, which views skip.
	 */
	protected List pageRefs; // of String
	protected List annotationRefs; // of String
	/**
	 * A view page shares this map and the images set with its reference page, so fonts and images
	 * added through either land in both.
	 */
	protected HashMap pageFonts= new HashMap();
	protected PdfFont currentFont;
	protected int lineCount = 0;
	protected int offsetY = 0;
	protected int lineIndex = 0;
	protected boolean floating =false;
	protected int width;
	protected int height;
	protected Insets margins;
	protected Insets border;
	/**
	 * The page height without top and bottom border, floored at 1 and divided by scale. Height 842
	 * with borders 36 and 36 at scale 0.5 gives 770 / 0.5 = 1540.
	 */
	protected int usableHeight;
	protected int rotation;
	protected float scale;
	protected PD4PageMark headerMark;
	protected PD4PageMark footerMark;
	/**
	 * Set only on views; addPattern forwards patterns to it.
	 */
	protected PdfPage referencePage;
	/**
	 * Replaced with a fresh buffer on every buildHeaderFooter call.
	 */
	protected StringBuffer contentBuffer= new StringBuffer();
	protected HashSet images= new HashSet(); // of PdfImage
	protected HashSet patterns = new HashSet(); // of TilingPattern
	protected HashSet attachments = new HashSet(); // of FileAttachment
	protected HashSet formFields; // of FormField
	protected Integer pageNumberOverride;
	/**
	 * Set by every add method and cleared only through setDirty(false).
	 */
	private boolean dirty;

	/**
	 * A page-only instance is neither numbered nor added to pages. Otherwise the page takes
	 * pageCount as its index and registers itself, and creating more than 500000 registered pages
	 * throws.
	 */
	public PdfPage(int width, int height, int renderingFeatures, Insets border,
			Insets margins, int rotation, float scale,
			boolean pageOnly) throws Exception {
		this.width= width;
		this.height= height;
		this.rotation= rotation;
		this.scale= scale;
		this.margins= margins;
		this.border= border;
		this.usableHeight=
			(int) (Math.max(1, height- border.top- border.bottom) / scale);
		if (!pageOnly) {
			pageRefs= new ArrayList();
			pageIndex= pageCount++;
			pages.add(this);
			if (pages.size() > 500000) {
				throw new Exception("Too many pages. Infinite loop?");
			}
		}
	}

	/** Creates a view on the page with the given index and registers the reference on it */
	public PdfPage(int pageIndex, int annotationIndex, boolean isAnnotation) {
		// Builds a view of the registered page with the given index: it adds the reference to that
		// page and shares its fonts, images and sizes. With no matching page the view keeps its
		// defaults and a null referencePage.
		for (Iterator it= pages.iterator(); it.hasNext();) {
			Object o= it.next();
			if (!(o instanceof PdfPage)) {
				continue;
			}
			PdfPage p= (PdfPage) o;
			if (p.pageIndex != pageIndex || p.getPageRefs() == null) {
				continue;
			}
			p.addRef(annotationIndex, isAnnotation);
			// The same map and set instances are assigned, not copies; margins takes the reference
			// page's border value.
			pageFonts= p.pageFonts;
			images= p.images;
			width= p.width;
			height= p.height;
			margins= p.border;
			usableHeight= p.usableHeight;
			referencePage= p;
			break;
		}
	}

	/**
	 * An annotation index goes into annotationRefs, created on first use. A page reference goes
	 * into pageRefs, which exists for every registered page.
	 */
	private void addRef(int annotationIndex, boolean isAnnotation) {
		if (isAnnotation) {
			if (annotationRefs == null) {
				annotationRefs= new ArrayList();
			}
			annotationRefs.add(annotationIndex + "");
		} else {
			pageRefs.add(annotationIndex + "");
		}
	}

	/**
	 * The stream object written by writeHeaderFooter, or -1 before that or when nothing was
	 * written.
	 */
	public int getObjectNumber() {
		return streamObject;
	}

	public List getPageRefs() {
		return pageRefs;
	}

	public List getAnnotationRefs() {
		return annotationRefs;
	}

	/**
	 * Builds the header and footer content and writes it as a stream object. An empty build writes
	 * nothing and leaves streamObject unchanged.
	 */
	public void writeHeaderFooter(int pageWidth, int pageHeight,
			Insets insets, String title) {
		StringBuffer tb=
			buildHeaderFooter(
				headerMark,
				footerMark,
				pageWidth,
				pageHeight,
				insets,
				title);
		if (tb.length() == 0) {
			return;
		}
		byte[] cb= tb.toString().getBytes();
		streamObject= writeStreamObject(cb, -1);
	}

	/**
	 * Builds the content stream of the page header and footer.
	 */
	public final StringBuffer buildHeaderFooter(
			PD4PageMark headerMark,
			PD4PageMark footerMark,
			int pageWidth,
			int pageHeight,
			Insets insets,
			String html) {
		// Emits header and footer text between "q" and "Q" in a clipped, y-flipped space. The
		// contentBuffer is reset first. The early exit returns an empty buffer when both header
		// and footer are null, use an HTML template for this page, or skip this page.
		final PD4PageMark header= headerMark;
		final PD4PageMark footer= footerMark;
		contentBuffer= new StringBuffer();
		if ((header == null
				|| (header.getHtmlTemplate(pageIndex) != null)
				|| header.getPagesToSkip() > pageIndex)
			&& (footer == null
				|| (footer.getHtmlTemplate(pageIndex) != null)
				|| footer.getPagesToSkip() > pageIndex)) {
			return contentBuffer; // no header or footer to render
		}
		// currentPage is pointed at the registered page with this index before any text output
		// happens.
		for (Iterator it= pages.iterator(); it.hasNext();) {
			Object o= it.next();
			if (!(o instanceof PdfPage)) {
				continue;
			}
			PdfPage p= (PdfPage) o;
			if (p.pageIndex == pageIndex) {
				currentPage= p;
				break;
			}
		}
		// header & footer heights
		int HT=
			(header == null
					|| (header.getTitleTemplate(pageIndex + 1) == null
							&& header.getPageNumberTemplate(pageIndex + 1)
								== null))
				? 0
				: header.getAreaHeight();
		// A header or footer takes its area height only when it has a title or page-number
		// template for the one-based page pageIndex+1; otherwise it adds 0.
		int HF=
			(footer == null
					|| (footer.getTitleTemplate(pageIndex + 1) == null
							&& footer.getPageNumberTemplate(pageIndex + 1)
								== null))
				? 0
				: footer.getAreaHeight();
		// Page height 842 with top and bottom insets of 36 and header and footer heights of 20
		// each gives 842 - 72 + 40 = 810.
		int areaHeight=
		pageHeight- insets.top - insets.bottom + HT + HF;
		//clipping rect:
		StringBuffer cmd= new StringBuffer();
		// With pageWidth 595, insets of 36 and both heights 20, the clip is "36 16 523 810 re W
		// n", which extends the body area by the header and footer.
		cmd.append("q\n")
			.append(insets.left)
			.append(" ")
			.append(insets.bottom- HF)
			.append(" ")
			.append(pageWidth- insets.left- insets.right)
			.append(" ")
			.append(areaHeight)
			.append(" re W n\n");
		cmd.append("% modifyCTM for Header/Footer\n");
		// Moves the origin to the top of the header area and flips y, so text positions count
		// downward; with the numbers above the translation is 36 and 842 - 36 + 20 = 826.
		cmd.append(1)
			.append(" 0 0 ")
			.append(-1)
			.append(" ")
			.append(insets.left)
			.append(" ")
			.append(pageHeight- insets.top+ HT)
			.append(" cm\n");
		contentBuffer.append(cmd.toString());
		inHeaderFooter= true;
		// Width available between the left and right insets; 595 - 36 - 36 gives 523.
		int textWidth= (pageWidth- insets.right- insets.left);
		// The header is drawn only from page pagesToSkip onwards, counted zero-based.
		if (header != null && header.getPagesToSkip() <= pageIndex) {
			//write header content:
			Font font= header.getFont(pageIndex + 1);
			String s= header.getPageNumberTemplate(pageIndex + 1)
					+ header.getTitleTemplate(pageIndex + 1)
					+ html;
			FontFace metr= resourceCache.getFontMetrics(
				new String[] { font.getName() },
				font.getStyle(),
				font.getSize(),
				true,
				s);
			// The metrics are passed to writeFontMetrics before any text, and setColor is called
			// before each text run.
			writeFontMetrics(metr);
			setColor(header.getColor(), true);
			// text position...
			int y= font.getSize()- 2;
			// The header baseline sits two units above the font size below the top, since y grows
			// downward after the flip.
			int x= 0;
			int maxWidth= 0;
			String titleTemplate;
			titleTemplate= header.getPageNumberTemplate(pageIndex + 1);
			if (titleTemplate != null) {
				x= 1;
				// ${total} and $[total] become pageCount + initial - 1, and ${page} and $[page]
				// become pageIndex + initial unless pageNumberOverride is set. With 12 pages,
				// initial 1 and pageIndex 2 that is 12 and 3; with initial 5 it is 16 and 7.
				titleTemplate=
					PdfWriter.replaceToken(
						titleTemplate,
						"${total}",
						(pageCount+ header.getInitialPageNumber()- 1)
								+ "");
				if (pageNumberOverride == null) {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"${page}",
							(pageIndex+ header.getInitialPageNumber())
									+ "");
				} else {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"${page}",
							pageNumberOverride + "");
				}
				titleTemplate=
					PdfWriter.replaceToken(
						titleTemplate,
						"$[total]",
						(pageCount+ header.getInitialPageNumber()- 1)
								+ "");
				if (pageNumberOverride == null) {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"$[page]",
							(pageIndex+ header.getInitialPageNumber())
									+ "");
				} else {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"$[page]",
							pageNumberOverride + "");
				}
				// Alignment is computed from the widest line of the page-number text, and that
				// width is also reserved on both sides of the title.
				maxWidth= metr.stringWidth(longestLine(titleTemplate));
				// Alignment 0 keeps x at 1, 1 centers (textWidth 523 and width 40 give 261 - 20 =
				// 241), and 2 right-aligns with a 2-unit gap; other values leave x at 1.
				switch (header.getPageNumberAlignment()) {
					case 0 : // left
						x= 1;
						break;
					case 1 : // center
						x= textWidth / 2- maxWidth / 2;
						break;
					case 2 : // right
						x= textWidth- maxWidth- 2;
						break;
				}
				// Text is reordered into visual order for the document's text direction before
				// writing.
				if (titleTemplate != null && titleTemplate.length() > 0) {
					BidiText bidi=
						new BidiText(titleTemplate, getTextDirection());
					titleTemplate= bidi.toVisual();
				}
				writeText(x, y, titleTemplate, true); // page number(s)
			}
			titleTemplate= header.getTitleTemplate(pageIndex + 1);
			if (titleTemplate != null) {
				x= 1;
				setColor(header.getColor(), true);
				// Besides the page tokens, ${title} and $[title] are replaced with the html
				// argument.
				String sm=
					PdfWriter.replaceToken(
						PdfWriter.replaceToken(
							titleTemplate,
							"${total}",
							pageCount+ header.getInitialPageNumber()- 1
									+ ""),
						"${title}",
						html);
				if (pageNumberOverride == null) {
					sm=
						PdfWriter.replaceToken(
							sm,
							"${page}",
							(pageIndex+ header.getInitialPageNumber())
									+ "");
				} else {
					sm=
						PdfWriter.replaceToken(
							sm,
							"${page}",
							pageNumberOverride + "");
				}
				sm=
					PdfWriter.replaceToken(
						PdfWriter.replaceToken(
							sm,
							"$[total]",
							pageCount+ header.getInitialPageNumber()- 1
									+ ""),
						"$[title]",
						html);
				if (pageNumberOverride == null) {
					sm=
						PdfWriter.replaceToken(
							sm,
							"$[page]",
							(pageIndex+ header.getInitialPageNumber())
									+ "");
				} else {
					sm= PdfWriter.replaceToken(sm, "$[page]", pageNumberOverride + "");
				}
				int titleWidth= metr.stringWidth(sm);
				boolean multiLineText= sm.indexOf("\n") >= 0;
				// A single-line title wider than textWidth minus twice the page-number width loses
				// four characters and gains "..." on each pass, a net loss of one. "Annual Report"
				// becomes "Annual Re...", then "Annual R...", until it fits or is shorter than 4
				// characters.
				while (!multiLineText && titleWidth
						> textWidth- maxWidth* 2&& sm.length() >=
								4				// at least: x...v
						) {
					sm=
						sm.substring(0, sm.length()- 4)
								+ "...";
					titleWidth= metr.stringWidth(sm);
				}
				switch (header.getTitleAlignment()) {
					case 0 : // left
						x= 1;
						break;
					case 1 : // center
						x= textWidth/ 2- titleWidth/ 2;
						break;
					case 2 : // right
						x= textWidth- titleWidth- 2;
						break;
				}
				if (sm != null && sm.length() > 0) {
					BidiText bidi=
						new BidiText(sm, getTextDirection());
					sm= bidi.toVisual();
				}
				// text name
				writeText(x, y, sm, true);
			}
		}
		// The footer follows the same token, alignment and truncation rules as the header, with
		// its own skip count, font and color.
		if (footer != null && footer.getPagesToSkip() <= pageIndex) {
			//write footer content:
			Font font= footer.getFont(pageIndex + 1);
			String s= footer.getPageNumberTemplate(pageIndex + 1)
					+ footer.getTitleTemplate(pageIndex + 1)
					+ html;
			FontFace metr= resourceCache.getFontMetrics(
				new String[] { font.getName() },
				font.getStyle(),
				font.getSize(),
				true,
				s);
			writeFontMetrics(metr);
			setColor(footer.getColor(), true);
			// The footer baseline sits below the body area plus the header height: 842 - 36 - 36 +
			// 20 + 10 gives 790 for a 10-point font.
			int y=
				pageHeight
					- insets.top
					- insets.bottom
					+ HT
					+ font.getSize();
			int x= 0;
			int maxWidth= 0;
			String titleTemplate;
			titleTemplate= footer.getPageNumberTemplate(pageIndex + 1);
			if (titleTemplate != null) {
				x= 1;
				titleTemplate=
					PdfWriter.replaceToken(
						titleTemplate,
						"${total}",
						(pageCount+ footer.getInitialPageNumber()- 1)
								+ "");
				if (pageNumberOverride == null) {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"${page}",
							(pageIndex+ footer.getInitialPageNumber())
									+ "");
				} else {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"${page}",
							pageNumberOverride + "");
				}
				titleTemplate=
					PdfWriter.replaceToken(
						titleTemplate,
						"$[total]",
						(pageCount+ footer.getInitialPageNumber()- 1)
								+ "");
				if (pageNumberOverride == null) {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"$[page]",
							(pageIndex+ footer.getInitialPageNumber())
									+ "");
				} else {
					titleTemplate=
						PdfWriter.replaceToken(
							titleTemplate,
							"$[page]",
							pageNumberOverride + "");
				}
				maxWidth= metr.stringWidth(longestLine(titleTemplate));
				switch (footer.getPageNumberAlignment()) {
					case 0 : // left
						x= 1;
						break;
					case 1 : // center
						x= textWidth / 2- maxWidth / 2;
						break;
					case 2 : // right
						x= textWidth- maxWidth- 2;
						break;
				}
				if (titleTemplate != null && titleTemplate.length() > 0) {
					BidiText bidi=
						new BidiText(titleTemplate, getTextDirection());
					titleTemplate= bidi.toVisual();
				}
				writeText(x, y, titleTemplate, true);
			}
			titleTemplate= footer.getTitleTemplate(pageIndex + 1);
			if (titleTemplate != null) {
				x= 1;
				setColor(footer.getColor(), true);
				String sm=
					PdfWriter.replaceToken(
						PdfWriter.replaceToken(
							titleTemplate,
							"${total}",
							pageCount+ footer.getInitialPageNumber()- 1
									+ ""),
						"${title}",
						html);
				if (pageNumberOverride == null) {
					sm=
						PdfWriter.replaceToken(
							sm,
							"${page}",
							(pageIndex+ footer.getInitialPageNumber())
									+ "");
				} else {
					sm=
						PdfWriter.replaceToken(
							sm,
							"${page}",
							pageNumberOverride + "");
				}
				sm=
					PdfWriter.replaceToken(
						PdfWriter.replaceToken(
							sm,
							"$[total]",
							pageCount+ footer.getInitialPageNumber()- 1
									+ ""),
						"$[title]",
						html);
				if (pageNumberOverride == null) {
					sm=
						PdfWriter.replaceToken(
							sm,
							"$[page]",
							(pageIndex+ footer.getInitialPageNumber())
									+ "");
				} else {
					sm= PdfWriter.replaceToken(sm, "$[page]", pageNumberOverride + "");
				}
				// The starting width is measured on the longest line, while each truncation pass
				// measures the whole string.
				int titleWidth= metr.stringWidth(longestLine(sm));
				boolean multiLineText= sm.indexOf("\n") >= 0;
				while (!multiLineText && titleWidth
						> textWidth- maxWidth* 2&& sm.length() >=
								4		// at least: x...v
						) {
					sm=
						sm.substring(0, sm.length()- 4)
								+ "...";
					titleWidth= metr.stringWidth(sm);
				}
				switch (footer.getTitleAlignment()) {
					case 0 : // left
						x= 1;
						break;
					case 1 : // center
						x= textWidth / 2- titleWidth / 2;
						break;
					case 2 : // right
						x= textWidth- titleWidth- 2;
						break;
				}
				if (sm != null && sm.length() > 0) {
					BidiText bidi= new BidiText(sm, getTextDirection());
					sm= bidi.toVisual();
				}
				// text name
				writeText(x, y, sm, true);
			}
		}
		// Closes the "q" opened with the clip, so the clip and the flipped matrix do not affect
		// the page content.
		contentBuffer.append("Q\n");
		inHeaderFooter= false;
		return contentBuffer;
	}

	/**
	 * Splits on newlines and keeps the first longest piece; text that is empty or holds only
	 * newlines yields "".
	 */
	private String longestLine(String title) {
		String longest= new String();
		StringTokenizer st= new StringTokenizer(title, "\n");
		while (st.hasMoreTokens()) {
			String val= (String) st.nextToken();
			if (val.length() > longest.length())
				longest= val;
		}
		return longest;
	}

	public final void setContentLength(int streamSize) {
		this.contentLength= streamSize;
	}

	public final void setContentObject(ObjectRef obj) {
		this.contentObject= obj;
	}

	/**
	 * The font is recorded for this page and also becomes the current font.
	 */
	protected final void registerFont(String fontName, PdfFont font) {
		pageFonts.put(fontName, font);
		currentFont= font;
	}

	public final void addImage(PdfImage pdfImage) {
		images.add(pdfImage);
		setDirty(true);
	}

	/**
	 * On a view, the pattern is also recorded on the reference page, because the patterns set is
	 * not shared the way images are.
	 */
	public final void addPattern(TilingPattern pattern) {
		if (referencePage != null) {
			referencePage.addPattern(pattern);
		}
		patterns.add(pattern);
		setDirty(true);
	}

	public final void addFormField(FormField field) {
		if (formFields == null) {
			formFields= new HashSet();
		}
		formFields.add(field);
		setDirty(true);
	}

	public final void addAttachment(FileAttachment attachment) {
		attachments.add(attachment);
		setDirty(true);
	}

	public void setDirty(boolean dirty) {
		this.dirty= dirty;
	}

	public boolean isDirty() {
		return dirty;
	}
}

/**
 * An ICC profile written once as a stream object and shared by every id whose profile is equal.
 */
protected class IccColorSpace {
	public ICC_Profile profile;
	protected ObjectRef objectRef= null;
	
	/**
	 * If an equal profile is already registered, the id is mapped to that instance, and this new
	 * instance keeps null objectRef and profile. Callers should therefore read colorSpaces by id
	 * rather than use the constructed object. Otherwise this instance takes a new object number.
	 */
	public IccColorSpace(ICC_Profile profile, String id) {
		if (colorSpaces != null) {
			boolean found= false;
			Iterator it= colorSpaces.values().iterator();
			while (it.hasNext()) {
				IccColorSpace cs= (IccColorSpace) it.next();
				if (cs.profile.equals(profile)) {
					colorSpaces.put(id, cs);
					found= true;
					break;
				}
			}
			if (!found) {// new
				objectRef= newObject();
				this.profile= profile;
				colorSpaces.put(id, this);
			}
		} else {
			colorSpaces= new HashMap();
			objectRef= newObject();
			this.profile= profile;
			colorSpaces.put(id, this);
		}
	}

	/**
	 * Writes the profile stream with /N set to the component count. /Alternate is given only for
	 * 1, 3 or 4 components (gray, RGB, CMYK).
	 */
	public void writeProfile() {
		StringBuffer sb=
			new StringBuffer(objectHeader(objectRef.number).toString());
		objectRef.recordOffset();
		int c= profile.getNumComponents();
		switch (c) {
			case 1 :
				sb.append("/Alternate /DeviceGray\n");
				break;
			case 3 :
				sb.append("/Alternate /DeviceRGB\n");
				break;
			case 4 :
				sb.append("/Alternate /DeviceCMYK\n");
				break;
		}
		sb.append("/N ").append(c).append("\n");
		byte[] data= profile.getData();
		// Compression and encryption happen only in this branch; the uncompressed branch below
		// writes the profile bytes as they are.
		if (streamCompression > 0) {
			Deflater compresser= new Deflater(streamCompression);
			// The output buffer is the input size, and only outSize bytes are written and declared
			// as /Length.
			byte[] out= new byte[data.length];
			compresser.setInput(data);
			compresser.finish();
			int outSize= compresser.deflate(out);
			compresser.end();
			// write length
			sb.append("/Filter /FlateDecode\n")
				.append("/Length ")
				.append(outSize)
				.append("\n")
				.append(">>\n")
				.append("stream\n");
			write(sb.toString());
			flush();
			data= out;
			if (encryptor != null) {
				encryptor.setObjectNumber(objectRef.number);
				encryptor.encrypt(data, data);
			}
			PdfDocument.this.writeBytes(data, 0, outSize);
		} else {
			write(sb.toString());
			write("/Length " + data.length + "\n>>\nstream\n");
			flush();
			PdfDocument.this.writeBytes(data, 0, data.length);
		}
		write("\nendstream\nendobj\n");
	}
}

/**
 * An explicit destination object giving a page and a vertical position, referenced by links and
 * outlines through its object number.
 */
protected class Destination {
	protected String title= null;
	protected int pageIndex= -1;
	protected int yPosition= -1;
	protected ObjectRef objectRef= null;
	/**
	 * true writes /XYZ 0 y 0, which keeps the current zoom; false writes /FitH y.
	 */
	protected boolean useXyz= true; //if false: useFitH

	/**
	 * Reserves the object number at once so links and outlines can refer to it before it is
	 * written.
	 */
	public Destination(String title, int pageIndex, int yPosition) {
		objectRef= newObject();
		this.title= title;
		this.pageIndex= pageIndex;
		this.yPosition= yPosition;
	}

	public void writeDestination() {
		objectRef.recordOffset();
		write(objectRef.number + " 0 obj\n");
		StringBuffer sb= new StringBuffer();
		// pageIndex goes through getPageObjectNumber, which treats it as one-based.
		sb.append("[")
			.append(getPageObjectNumber(pageIndex))
			.append(" 0 R");
		if (useXyz) {
			sb.append("/XYZ 0 ").append(yPosition).append(" 0");
		} else {
			sb.append("/FitH ").append(yPosition);
		}
		sb.append("]");
		sb.append("\nendobj\n");
		write(sb.toString());
	}

	/**
	 * Writes one name/reference pair: the title through formatText with destObjekt as its object
	 * number, followed by a reference to this destination.
	 */
	public void writeDestinationRef(int destObjekt) {
		write("\n\t");
		write(formatText(title, destObjekt, true));
		write(" ");
		write(objectRef.number + "");
		write(" 0 R ");
	}
}

/**
 * A transparency graphics state with separate stroke and fill alpha.
 */
protected class GraphicsState {
	protected String stateName= null;
	protected int fillAlpha= -1;
	protected int strokeAlpha= -1;
	protected ObjectRef objectRef= null;

	public GraphicsState(String stateName, int fillAlpha, int strokeAlpha)
	{
		objectRef= newObject();
		if (stateName == null) {
			// A null name takes the next number from the static counter, giving names such as
			// /GState0, /GState1.
			this.stateName= "/GState" + graphicsStateCounter++;
		} else {
			this.stateName= stateName;
		}
		this.fillAlpha= fillAlpha;
		this.strokeAlpha= strokeAlpha;
	}

	public String getName() {
		return stateName;
	}

	public int getObjectNumber() {
		return objectRef.number;
	}

	public int getStrokeAlpha() {
		return strokeAlpha;
	}

	public int getFillAlpha() {
		return fillAlpha;
	}

	/**
	 * Alphas are stored on a 0..255 scale and written as fractions through formatNumber, so 255
	 * becomes 1. The default of -1 would write a negative value.
	 */
	public void writeGraphicsState() {
		objectRef.recordOffset();
		write(objectRef.number + " 0 obj\n");
		StringBuffer sb= new StringBuffer();
		sb.append("<< /CA ")
			.append(formatNumber(strokeAlpha / 255f))
			.append("/ca ")
			.append(formatNumber(fillAlpha / 255f))
			.append(">>");
		sb.append("\nendobj\n");
		write(sb.toString());
	}
}
}
