/*
 * Turns AWT Graphics2D drawing calls into calls on one DocumentWriter, which writes a PDF document
 * into an output stream. Most methods forward their arguments directly to the writer. The device
 * keeps its own copy of the state that the Graphics getters must return (color, font, clip bounds,
 * origin, stroke and transform) and sends each change on to the writer as well. Clones made by
 * create() share the same writer and stream but get their own origin and stroke fields, so drawing
 * through any clone goes into the same document. Page-flow calls such as startNewPage and
 * setUserSpaceWidth rebuild the clip rectangle from the writer's page geometry, and dispose()
 * closes the writer and the stream.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.ImageView;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfPageSource;

/**
 * Graphics2D implementation that passes drawing calls to a DocumentWriter
 * producing PDF output.
 */
public class PD4Device extends Graphics2D
    implements PageOutputDevice {

  /**
   * Target stream for the writer, kept so dispose() can close it. Clones hold the same reference.
   */
  private OutputStream     output = null;
  private Component        component = null;
  /**
   * The single writer that receives every drawing and document call. Clones share it by reference,
   * so a color, clip or transform set through one device is the writer's state for all of them.
   */
  private DocumentWriter   writer = null;
  /**
   * Returned by getColor. The constructors do not send this initial white to the writer; only
   * setColor does.
   */
  private Color            color = Color.white;
  /**
   * Returned by getFont. Like the color, this initial font reaches the writer only through
   * setFont.
   */
  private Font             font = new Font("Helvetica", Font.PLAIN, 12);
  /**
   * Clip in user-space coordinates, as returned by getClipBounds. It may be null after
   * setClip(Shape) with null. Clones share this Rectangle object, so the in-place change made by
   * setActualDocumentHeight is seen by every device holding it.
   */
  private Rectangle        clipBounds;
  /**
   * Sum of all integer translate() calls. Clones copy it, so translating a clone does not move the
   * parent's point.
   */
  private Point            originPosition = new Point(0, 0);

  /**
   * Width used when rebuilding clip rectangles. It is set by the constructor, by
   * setUserSpaceWidth, and by pageBreak when that call gets a positive width.
   */
  private int              userSpaceWidth = 0;

  /**
   * The stroke fields here and below are what getStroke reports. They change only through
   * setStroke or a clone copy.
   */
  private float            lineWidth = 1f;

  /**
   * Defaults are a square cap and a bevel join. The constructor sends the cap to the writer but
   * not the join.
   */
  private int              endCap = BasicStroke.CAP_SQUARE;
  private int              lineJoin = BasicStroke.JOIN_BEVEL;

  /**
   * Null means a solid line; that is the state before any dashed stroke is set.
   */
  private float[]          dashArray;
  private float            dashPhase;

  /**
   * A null value is reported as the identity by getTransform. Clones do not copy it, so a clone
   * starts at null.
   */
  public AffineTransform   transform;

  // clip width of the last clipRect() call; used to scale images
  // in drawImage(Image, int, int, ImageObserver)
  private int              clipWidth = -1;

  /**
   * -1 means the system property has not been read yet, 0 means off and 1 means on. Clones start
   * again at -1 and read the property themselves.
   */
  private int              scaleBackgroundFlag = -1;

  /**
   * Holds the trackColors constructor argument, and clones copy it. isIdle() returns it.
   */
  private boolean idle;

  /**
   * The body is empty, so log calls have no effect beyond building their argument strings.
   */
  protected static void log(String s) {
  }

  /**
   * Same as the full constructor with updatePrintableArea set to false.
   */
  public PD4Device(OutputStream out, Dimension pageSize, Insets pageInsets,
      Insets bodyInsets, int numberWidth, int numberPadding, Properties props,
      int theDPI, boolean trackColors) {

    this(out, pageSize, pageInsets, bodyInsets, numberWidth, numberPadding,
      props, theDPI, trackColors, false);
  }

  /**
   * numberWidth becomes the user-space width, and the first clip spans that width and the writer's
   * page height.
   */
  public PD4Device(OutputStream out, Dimension pageSize, Insets pageInsets,
      Insets bodyInsets, int numberWidth, int numberPadding, Properties props,
      int theDPI, boolean trackColors, boolean updatePrintableArea) {

    log("new graphics device");
    output = out;
    // With no stream given, PDF bytes go to System.err so the writer always has a target;
    // dispose() leaves System.err open.
    if (output == null) {
      // Any later dispose() leaves this stream open because it is System.err.
      output = System.err;
    }

    // The writer is created first because the setters below and getPageHeight() all go through it.
    writer = new DocumentWriter(output, trackColors, pageSize, pageInsets,
        bodyInsets, props, numberPadding, theDPI, updatePrintableArea);
    writer.setUserSpaceWidth(numberWidth); // SETTING THE USER SPACE WIDTH!!!
    writer.setBodyInsets(bodyInsets);
    writer.setPageInsets(pageInsets);
    writer.setEndCap(BasicStroke.CAP_SQUARE);
    // The writer gets -1 while the lineWidth field stays 1, so getStroke reports a width of 1
    // until setStroke is called.
    writer.setLineWidth(-1f);

    idle = trackColors;
    userSpaceWidth = numberWidth;
    // Example: with numberWidth 600 and a page height of 842 the clip is (0, 0, 600, 842).
    clipBounds = new Rectangle(0, 0, numberWidth, writer.getPageHeight());
  }

  /**
   * Copies the parent's state but shares its writer, stream and clip Rectangle. clipWidth,
   * scaleBackgroundFlag and transform are not copied; they keep their field initial values of -1,
   * -1 and null.
   */
  protected PD4Device(PD4Device clone) {
    font = clone.getFont();
    color = clone.getColor();
    // A new Point is made here. However, translate() also calls the shared writer, so a clone's
    // translation still reaches the writer that the parent uses.
    originPosition = new Point(clone.originPosition);
    output = clone.output;
    component = clone.component;
    writer = clone.writer;
    idle = clone.isIdle();
    log("graphics device cloned");
    userSpaceWidth = clone.userSpaceWidth;

    // This is the same object, not a copy. setClip methods replace the reference instead of
    // changing it, so after such a call the two devices no longer share it.
    clipBounds = clone.clipBounds;
    // Stroke state is copied from the source device, and the clone sends the source's end cap and
    // the negative line width to the shared writer, so the source's stroke stays in force there.
    endCap = clone.endCap;
    lineWidth = clone.lineWidth;
    lineJoin = clone.lineJoin;
    dashArray = clone.dashArray;
    dashPhase = clone.dashPhase;
    writer.setEndCap(endCap);
    writer.setLineWidth(-1f);
  }

  public boolean isIdle() {
    return idle;
  }

  public double getScaleFactor() {
    return writer.getScaleFactor();
  }

  public double getScaleFactor(int pageNo) {
    return writer.scaleFactorAt(pageNo);
  }

  /**
   * The clip is reset to start at y 0 with the new width and the full page height. startNewPage
   * instead starts its clip at the writer's current offset.
   */
  public void setUserSpaceWidth(int nw) {
    writer.setUserSpaceWidth(nw);
    userSpaceWidth = nw;
    clipBounds = new Rectangle(0, 0, nw, writer.getPageHeight());
  }

  public void setPageInsets(Insets ins) {
    writer.setPageInsets(ins);
  }

  public int getUserSpaceHeight() {
    return writer.getUserSpaceHeight();
  }

  public int getCurrentUserSpaceHeight() {
    return writer.getCurrentUserSpaceHeight();
  }

  public int getUserSpaceWidth() {
    return writer.getUserSpaceWidth();
  }

  public int getUserSpaceWidth(int pn) {
    return writer.userSpaceWidthAt(pn);
  }

  public int computeWidthByHeight(int expectedHeight) {
    return writer.computeWidthByHeight(expectedHeight);
  }

  /**
   * The clone draws into the same writer. Disposing one device closes the writer that its clones
   * still refer to.
   */
  public Graphics create() {
    log("create graphics clone");
    return new PD4Device(this);
  }

  /**
   * The clip is set before the translate, so clipRect receives the untranslated x and y. The later
   * translate does not move the stored clipBounds. clipRect also records w as the clone's
   * clipWidth for image scaling.
   */
  public Graphics create(int x, int y, int w, int h) {
    log("create graphics clone (clipped) " + x + " " + y);
    Graphics g = create();
    g.clipRect(x, y, w, h);
    g.translate(x, y);
    return g;
  }

  public java.awt.Color getColor() {
    return color;
  }

  /**
   * Sets the writer's color and keeps it as the one getColor() returns.
   */
  public void setColor(java.awt.Color c) {
    // A null color is stored and passed to the writer as it is.
    log("color changed to: " + (c != null ? c.toString() : "null"));
    color = c;
    writer.setColor(c, false);
  }

  /**
   * The flag is passed on to the writer unchanged.
   */
  public final void interpolateImages(boolean ignored) {
    writer.setInterpolateImages(ignored);
  }

  public final void setAuthorName(String name) {
    writer.setAuthorName(name);
  }

  public final void setDocumentTitle(String title) {
    writer.setDocumentTitle(title);
  }

  public void setPaintMode() {
    log("NOT IMPLEMENTED: set default paint mode");
  }

  public void setXORMode(java.awt.Color col1) {
    log("NOT IMPLEMENTED: attempt to set XOR mode");
  }

  public java.awt.Font getFont() {
    log("font request");
    return font;
  }

  public void setFont(java.awt.Font f) {
    // A null font is ignored, so the font field keeps its previous value and never becomes null
    // here.
    if (f != null) {
      font = f;

      log("set font to: " + f.toString());
      writer.setFont(f);
    }
  }

  /**
   * Only the writer changes. getFont still returns the last AWT Font set.
   */
  public void setFont(FontFace ff) {
    if (ff != null) {
      log("set font face to: " + ff.getName());
      writer.setFont(ff);
    }
  }

  public FontMetrics getFontMetrics(Font f) {
    // Metrics come from the AWT default toolkit, not from the writer's fonts.
    return Toolkit.getDefaultToolkit().getFontMetrics(f);
  }

  /**
   * A null clip, as left by setClip(Shape) with null, is returned as null.
   */
  public java.awt.Rectangle getClipBounds() {
    log("clip bounds request 2");
    if (clipBounds == null) {
      log("clip rectangle is null");
      return null;
    }
    // When the stored height is larger than the user-space width, the clip is rebuilt from the
    // writer's current offset. Example: after unsetClipRect sets the height to Integer.MAX_VALUE,
    // this call replaces it with (0, currentOffset, userSpaceWidth, userSpaceHeight).
    if (clipBounds.height > userSpaceWidth) {
      clipBounds = new Rectangle (0, writer.getCurrentOffset(), userSpaceWidth,
          getUserSpaceHeight());
    }
    log("return " + clipBounds.toString());
    // The stored object itself is returned, so a caller that changes it changes this device's clip
    // without telling the writer.
    return clipBounds;
  }

  public void setClip(int x, int y, int width, int height) {
    log("set clip " + x + " " + y + " " + width + " " + height);
    // The y value goes through the writer's pageOffsetOf. When the result is not below the
    // user-space height, the clip keeps (x, y) but gets a width and height of 0. Example: with a
    // height of 800, a result of 800 gives an empty clip.
    int clippedDocOffset = writer.pageOffsetOf(y);
    if (clippedDocOffset <  writer.getUserSpaceHeight()) {
      clipBounds = new Rectangle(x, y, width, height);
    } else {
      clipBounds = new Rectangle(x, y, 0, 0);
    }

    // The writer receives the same Rectangle object that is stored here.
    writer.setClip(clipBounds);
  }

  public void setClipArea(Shape clip) {
    // Precondition: clip must be a java.awt.Rectangle and not null. Otherwise getBounds or the
    // cast below throws before the writer is told.
    clipBounds = clip.getBounds();
    writer.setClip((java.awt.Rectangle) clip);
  }

  public void setClip(Shape clip) {
    if (clip == null) {
      this.clipBounds = null;
    } else {
      this.clipBounds = clip.getBounds();
    }
    // A null clip is passed to the writer as well as clearing the local bounds.
    writer.setClip(clip);
  }

  public Shape getClip() {
    log("get clip shape");
    // Does not use the stored clip. The height is the larger of user-space height and page height;
    // for example 5000 and 842 give (0, 0, width, 5000).
    int maxPageHeight = getUserSpaceHeight() > writer.getPageHeight()
        ? getUserSpaceHeight() : writer.getPageHeight();
    return new Rectangle(0, 0, getUserSpaceWidth(), maxPageHeight);
  }

  public void setClipRect(java.awt.Rectangle clip) {
    log("set clip rectangle 2");
    // Only the local bounds change, and the writer is not told. The Rectangle is stored by
    // reference.
    this.clipBounds = clip;
  }

  public void unsetClipRect() {
    log("unset clip rectangle");
    // Passing through setClip(Shape) sends this open-ended clip to the writer too. The next
    // getClipBounds call replaces it because its height is larger than the width.
    this.clipBounds = new Rectangle(0, writer.getCurrentOffset(),
        userSpaceWidth, Integer.MAX_VALUE);
    setClip(clipBounds);
  }

  public void clipRect(int x, int y, int width, int height) {
    log("set clip rectangle 1");
    // The width is recorded before the clip is set. The new rectangle replaces the current clip
    // through setClip(int, int, int, int).
    clipWidth = width;
    setClip(x, y, width, height);
  }

  public void drawPolyline(int[] a, int[] b, int c) {
    log("NOT IMPLEMENTED: draw polyline");
  }

  public boolean probe(int dummys, int dummyy) {
    return writer.probe(dummys, dummyy);
  }

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
      int sx1, int sy1, int sx2, int sy2, ImageObserver obs) {
    log("draw image");
    // The image's hashCode as a decimal string is the name given to the writer, so the same Image
    // object gets the same name on each call.
    writer.placeImage(img, dx1, dy1, -1, -1, null, obs, img.hashCode() + "");
    return true;
  }

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
      int sx1, int sy1, int sx2, int sy2, Color c, ImageObserver obs) {
    log("draw image with bgcolor");
    writer.placeImage(img, dx1, dy1, -1, -1, c, obs, img.hashCode() + "");
    return true;
  }

  public void saveContext() {
    // Only the writer's context is saved. This device's color, font, clip and stroke fields are
    // not saved or restored here.
    writer.saveContext();
  }

  public void restoreContext() {
    writer.restoreContext();
  }

  public void translate(int x, int y) {
    log("translate params to origin " + x + " " + y);
    // The offsets add up; for example, translate(10, 20) then translate(5, 0) leaves the origin at
    // (15, 20). The writer receives only each increment, and clipBounds is not moved.
    originPosition.translate(x, y);
    writer.translate(x, y);
  }

  public void copyArea(int dummyx, int dummyy, int dummyw, int dummyh,
      int dummyx2, int dummyy2) {
    log("NOT IMPLEMENTED: copy area");
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    log("draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
    writer.drawLine(x1, y1, x2, y2, false);
  }

  public void fillRect(int x, int y, int w, int h) {
    log("fill rect");
    writer.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h) {
    log("draw rect at " + x + " " + y);
    writer.drawRect(x, y, w, h);
  }

  public void clearRect(int dummyx, int dummyy, int dummyw, int dummyh) {
    log("NOT IMPLEMENTED: clear rect");
  }

  public void drawRoundRect(int x, int y, int width, int height, int arcWidth,
      int arcHeight) {
    log("draw round rect at " + x + " " + y);
    writer.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
  }

  public void fillRoundRect(int x, int y, int w, int h, int arcWidth,
      int arcHeight) {
    log("fill round rect at " + x + " " + y);
    // Filling uses the same writer call as drawRoundRect, with true as the last argument. drawOval
    // and fillOval follow the same pattern.
    writer.drawRoundRect(x, y, w, h, arcWidth, arcHeight, true);
  }

  public void draw3DRect(int dummyx, int dummyy, int dummyw, int dummyh,
      boolean dummyraised) {
    log("NOT IMPLEMENTED: draw 3D rect");
  }

  public void fill3DRect(int dummyx, int dummyy, int dummyw, int dummyh,
      boolean dummyraised) {
    log("NOT IMPLEMENTED: fill 3D rect");
  }

  public void drawOval(int x, int y, int w, int h) {
    log("draw oval");
    writer.drawOval(x, y, w, h, false);
  }

  public void fillOval(int x, int y, int w, int h) {
    log("fill oval");
    writer.drawOval(x, y, w, h, true);
  }

  public void drawArc(int dummyx, int dummyy, int dummyw, int dummyh,
      int dummys1, int dummys2) {
    log("NOT IMPLEMENTED: draw arc");
  }

  public void fillArc(int dummyx, int dummyy, int dummyw, int dummyh,
      int dummys1, int dummys2) {
    log("NOT IMPLEMENTED: fill arc");
  }

  public void drawPolygon(int[] a, int[] b, int c) {
    log("NOT IMPLEMENTED: draw poly");
  }

  public void drawPolygon(Polygon p) {
    log("NOT IMPLEMENTED: draw poly");
  }

  public void fillPolygon(int[] a, int[] b, int c) {
    // The coordinate arrays and the point count are passed on unchanged.
    writer.fillPolygon(a, b, c);
  }

  public void fillPolygon(Polygon p) {
    log("NOT IMPLEMENTED: fill poly");
  }

  public void drawString(String str, float x, float y) {
    log("draw string [" + str + "] (float coords)" + y);
    writer.drawString(x, y, str, false);
  }

  public void drawString(java.text.AttributedCharacterIterator iterator, int x,
      int y) {
    log("NOT IMPLEMENTED: draw string");
  }

  public void drawChars(char a[], int b, int c, int d, int y) {
    // The String constructor throws IndexOutOfBoundsException when offset b or length c falls
    // outside the array, so nothing is drawn in that case. The d argument is used as the x
    // coordinate.
    String test = new String(a, b, c);
    writer.drawString(d, y, new String(a, b, c), false);
    log("draw chars [" + test + "] " + y);
  }

  /**
   * The three addBookmark overloads differ in their argument order and types, and each is
   * forwarded unchanged to the writer overload with the same signature.
   */
  public void addBookmark(int level, String title, String url) {
    writer.addBookmark(level, title, url);
  }

  public void addBookmark(String digit, int level, String url) {
    writer.addBookmark(digit, level, url);
  }

  public void addDestination(int page, String name) {
    writer.addDestination(page, name);
  }

  public void addBookmark(int l, int p, String title, int h) {
    writer.addBookmark(l, p, title, h);
  }

  public void addHyperlink(Rectangle rect, String href, URL base,
      String bookmarkName) {
    writer.addHyperlink(rect, href, base, bookmarkName);
  }

  public void addAnnotation(Rectangle rect, String tooltip) {
    writer.addAnnotation(rect, tooltip);
  }

  public void drawBytes(byte[] a, int b, int c, int d, int e) {
    log("NOT IMPLEMENTED: draw bytes");
  }

  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    log("draw image #1");

    // The property is read once per device instance. A SecurityException or any other Throwable
    // leaves the value null, which turns scaling off.
    if (scaleBackgroundFlag < 0) { // not set yet by the opt. system property
      String scalingFactor = null;
      try {
        scalingFactor = System.getProperty("pd4ml.scale.background.images");
      } catch (Throwable t) {
      }
      // Any non-empty value turns scaling on, including "false" or "0".
      if (scalingFactor == null || scalingFactor.length() == 0)
        scaleBackgroundFlag = 0;
      else
        scaleBackgroundFlag = 1;
    }
    // scale to the last clip width if enabled by the system property;
    // otherwise place the image unscaled

    if (clipWidth <= 0 || scaleBackgroundFlag <= 0)
      writer.placeImage(img, x, y, -1, -1, null, observer, img.hashCode() + "");
    else
      writer.placeImage(img, x, y, clipWidth, -1, null, observer, img
          .hashCode()
          + "");
    // Returns true whatever the writer did with the image.
    return true;
  }

  public void registerImage(Image image, int border, int padding,
      boolean fillZone, boolean removeAlpha, String pathName) {
    log("register image");
    writer.registerImage(image, border, padding, fillZone, removeAlpha,
        pathName);
  }

  public boolean embedImage(byte[] imageBytes, byte[] maskBytes, String name,
      int bpc, int colorSpace, int width, int height, int dpiX,
      int dpiY, String referer, boolean removeAlpha) {

    log("embed PNG/JPG image " + width + " " + height);

    // The writer takes the name after the DPI values, not in third place as in this method's
    // parameters.
    writer.embedImage(imageBytes, maskBytes, bpc, colorSpace, width,
        height, dpiX, dpiY, name, referer, removeAlpha);
    return true;
  }

  public boolean embedBackgroundPattern(byte[] content, byte[] mask, String pathName,
      int width, int height, int alpha, int j,
      int scaledWidth, int scaledHeight, int x, int y, String patternType,
      boolean newPatterns) {

    log("embed background PNG/JPG image " + scaledWidth + " " + scaledHeight);

    // pathName moves from third place to after x and y in the writer's argument list.
    writer.embedBackgroundPattern(content, mask, width, height, alpha, j,
        scaledWidth, scaledHeight, x, y, pathName, patternType, newPatterns);
    return true;
  }

  public boolean drawBackgroundPattern(Image img, int x, int y,
      int scaledWidth, int scaledHeight, int dx, int dy, int dx2, int dy2,
      String patternName) {

    log("draw background image " + dx + " " + dy);
    writer.drawBackgroundPattern(img, x, y, scaledWidth, scaledHeight, dx, dy,
        dx2, dy2, patternName);
    return true;
  }

  // embeds a picture as page background image
  public boolean embedPageBackgroundImage(byte[] content, byte[] mask,
      String pathName,
      int width, int height, int alpha, int j,
      int scaledWidth, int scaledHeight, String patternType,
      boolean newPatterns) {

    log("embed background PNG/JPG image " + alpha + " " + j);

    // pathName is passed after scaledHeight, which differs from this method's order.
    writer.embedPageBackgroundImage(content, mask, width, height, alpha, j,
        scaledWidth, scaledHeight, pathName, patternType, newPatterns);
    return true;
  }

  public boolean drawPageBackgroundImage(Image img, int x, int y, int shiftX,
      int shiftY, String pathName, ImageObserver observer) {
    log("draw page background image " + shiftX + " " + shiftY);
    // No background color is passed, and pathName becomes the image name.
    writer.placePageBackgroundImage(img, x, y, shiftX, shiftY, null, observer,
        pathName);
    return true;
  }

  public boolean drawImage(Image img, int x, int y, int width, int height,
      ImageObserver observer) {
    log("draw image #2 " + width + " " + height);
    // Uses the overload that takes an explicit name, with the image's hashCode string as that
    // name.
    drawImage(img, x, y, width, height, img.hashCode() + "", observer);
    return true;
  }

  public boolean drawImage(Image img, int x, int y, int width, int height,
      String currentPath) {
    log("draw image #2a " + width + " " + height);
    // Passes a null observer and uses the caller's path as the image name.
    drawImage(img, x, y, width, height, currentPath, null);
    return true;
  }

  public boolean drawImage(ImageView iv, int x, int y, int width, int height)     {
    log("draw image #2b " + width + " " + height);
    writer.placeImageView(iv, x, y, width, height);
    return true;
  }

  /**
   * The only overload here where the caller picks the name for an image that is placed at a given
   * size.
   */
  public boolean drawImage(Image img, int x, int y, int width, int height,     String pathName,     ImageObserver observer) {
    log("draw image #2.1 " + width + " " + height);
    writer.placeImage(img, x, y, width, height, null, observer, pathName);
    return true;
  }

  public boolean drawImage(Image img, int x, int y, Color c,
      ImageObserver observer) {
    log("draw image #3");
    writer.placeImage(img, x, y, -1, -1, c, observer, img.hashCode() + "");
    return true;
  }

  public boolean drawImage(Image img, int x, int y, int width, int height,
      Color c, ImageObserver observer) {
    log("draw image #4");
    writer.placeImage(img, x, y, width, height, c, observer, img.hashCode() + "");
    return true;
  }

  public void startNewPage() throws java.lang.Exception {
    // If the writer throws, the exception propagates and the clip is left as it was.
    writer.startNewPage();
    // The new clip starts at the writer's current offset and is one page high.
    clipBounds = new Rectangle(0, writer.getCurrentOffset(),
        getUserSpaceWidth(), writer.getPageHeight());

    log("+++ start new page " + clipBounds);
  }

  public int getNeededScrollDistance() {
    return writer.getNeededScrollDistance();
  }

  /**
   * The writer is closed and set to null, then the stream it writes into is closed and set to null
   * unless it is System.err, which stays open. A second call does nothing; any later drawing call
   * throws NullPointerException.
   */
  public void dispose() {
    log("dispose");
    log("+++++++++++++++++++++++++++++++++++++++++++++++");
    if (writer != null) {
      writer.close();
      writer = null;
    }
    if (output != null && output != System.err) {
      try {
        output.close();
        // output is set to null only after a successful close. If close throws, the field stays
        // set and a second dispose() tries again.
        output = null;
      } catch (IOException ioe) {
        // ignored
      }
    }
  }

  /**
   * Nothing is released when the device is collected. The writer and stream are closed only in
   * dispose().
   */
  public void finalize() {
  }

  public String toString() {
    return getClass().getName() + "[" + "font=" + getFont() + ",color="
        + getColor() + "]";
  }

  public void setActualDocumentHeight(int doch) {
    if (clipBounds != null) {
      // The Rectangle is changed in place, so clones and the writer that received this object
      // through setClip(int, int, int, int) see the new height.
      clipBounds.height = doch; // reset the clip as well
    }
    writer.setActualDocumentHeight(doch);
  }

  public void updateInsets(Insets ins) {
    // Same effect as setPageInsets.
    writer.setPageInsets(ins);
  }

  public boolean isNewPageNeeded() {
    return writer.isNewPageNeeded();
  }

  public void drawGlyphVector(GlyphVector arg, float x, float y) {
    log("draw glyph vector");
    // The float coordinates are cut toward zero: 12.9 becomes 12 and -0.5 becomes 0.
    writer.drawGlyphVector(arg, (int) x, (int) y);
  }

  public void embedFontsFrom(String folderName) {
    writer.embedFontsFrom(folderName);
  }

  public String ttfLocation() {
    return writer.ttfLocation();
  }

  public boolean shouldEmbedTTFs() {
    return writer.shouldEmbedTTFs();
  }

  public void enableImgSplit(boolean strategy) {
    writer.setImgSplitEnabled(strategy);
  }

  public Point getOriginPosition() {
    // The live Point is returned. Changing it moves the stored origin but not the writer's.
    return originPosition;
  }

  public void pageBreak(int sizeToRespect, int userSpaceWidth,
      String attributesClass, String attributesStyle, boolean dropHeaders,
      String bgColor, String bgRepeat) {

    // Zero or negative widths leave the local width unchanged. The writer still receives the value
    // as passed, and the clip is not rebuilt here.
    if (userSpaceWidth > 0) {
      this.userSpaceWidth = userSpaceWidth;
    }

    writer.pageBreak(sizeToRespect, userSpaceWidth, attributesClass,
      attributesStyle, dropHeaders, bgColor, bgRepeat);
  }

  public void pageBreak(int sizeToRespect) {
    // Passes -1 for the width and nulls or false for all the other page-break options.
    writer.pageBreak(sizeToRespect, -1, null, null, false, null, null);
  }

  // shortcuts for checking the Java version
  public static final boolean isVersionOlder14() {
    // For example, "1.3.1" gives true and "1.4.2" gives false.
    return isVersionOlder(4);
  }

  public static final boolean isVersionOlder15() {
    // For example, "1.4.2" gives true and "1.5.0" gives false.
    return isVersionOlder(5);
  }

  /**
   * Returns true when the first dot-separated token of java.version is at most 1 and the second is
   * below versionBar. "1.4.2" against 5 gives 4, so true, and "1.6.0" against 5 gives false. A first
   * token above 1, as in "9", "11.0.2" or "17.0.9", gives false. Returns true when the property is
   * missing, when it is "1" with no second token, and when a token read is not an integer:
   * "1.5.0-beta" has the second token "5" and gives false, while "1.8-ea" has "8-ea" and gives true.
   */
  public static final boolean isVersionOlder(int versionBar) {
    // compares the first token of "java.version" with 1 and the second with versionBar

    String javaVer = System.getProperty("java.version");
    if (javaVer == null) {
      return true;
    }
    StringTokenizer st = new StringTokenizer(javaVer, ".");
    if (st.hasMoreTokens()) {
      String major = st.nextToken(); // major
      try {
        if (st.hasMoreTokens()) {
          int minorInt = Integer.parseInt(st.nextToken());
          // The && stops early, so the major token is parsed only when the minor token is below
          // the bar. "abc.9" against 5 returns false without any error, while "abc.2" throws and
          // falls through to true.
          if (minorInt < versionBar && Integer.parseInt(major) <= 1) {
            return true;
          }
          return false;
        }
        return Integer.parseInt(major) <= 1;
      } catch (NumberFormatException nfe) {
      }
    }
    return true;
  }

  // --------------------------------------------------------------------

  public void printHeaderAndFooter(PD4PageMark header, PD4PageMark footer,
      Integer edgeDetection) {
    writer.printHeaderAndFooter(header, footer, edgeDetection);
  }

  /**
   * The header watermark is printed before the footer's, and both print when both have a non-empty
   * URL.
   */
  public void printWatermarks(PD4PageMark header, PD4PageMark footer,
      URL base, boolean isAbsolute) {

    if (header != null && header.getWatermarkUrl() != null
        && header.getWatermarkUrl().toString().length() > 0) {
      writer.printWatermark(base, header.getWatermarkUrl(), header
          .getWatermarkBounds(), header.getWatermarkOpacity(), isAbsolute);
    }

    if (footer != null && footer.getWatermarkUrl() != null
        && footer.getWatermarkUrl().toString().length() > 0) {
      writer.printWatermark(base, footer.getWatermarkUrl(), footer
          .getWatermarkBounds(), footer.getWatermarkOpacity(), isAbsolute);
    }
  }

  public void startExtraPageObject(int pageNumber, boolean background) {
    writer.startExtraPageObject(pageNumber, background);
  }

  // --------------------------------------------------------------------

  public void resetOrigin() {
    writer.resetOrigin();
  }

  public void shiftOriginToBottom(double yIgnored, int bottomRowYCoord) {
    writer.shiftOriginToBottom(yIgnored, bottomRowYCoord);
  }

  public void shiftOrigin(int destHeight) {
    writer.shiftOrigin(destHeight);
  }

  public int getCurrentOffset() {
    return writer.getCurrentOffset();
  }

  public void disablePageOutput() {
    writer.disablePageOutput();
  }

  public void setPassword(String password, int strength, boolean enableAlt) {
    writer.setPassword(password, strength, enableAlt);
  }

  public void rotate(double theta) {
    log("NOT IMPLEMENTED: rotate");
  }

  public void scale(double sx, double sy) {
    log("NOT IMPLEMENTED: scale");
  }

  public void shear(double shx, double shy) {
    log("NOT IMPLEMENTED: shear");
  }

  public void translate(double tx, double ty) {
    log("translate double params to origin " + tx + " " + ty);
  }

  public void rotate(double theta, double x, double y) {
    log("NOT IMPLEMENTED: rotate");
  }

  public Color getBackground() {
    log("NOT IMPLEMENTED: getBackground");
    return null;
  }

  public void setBackground(Color color) {
    log("NOT IMPLEMENTED: setBackground");
  }

  public Composite getComposite() {
    log("NOT IMPLEMENTED: getComposite");
    return null;
  }

  public void setComposite(Composite comp) {
    log("NOT IMPLEMENTED: setComposite");
  }

  public GraphicsConfiguration getDeviceConfiguration() {
    log("NOT IMPLEMENTED: getDeviceConfiguration");
    return null;
  }

  public Paint getPaint() {
    log("NOT IMPLEMENTED: getPaint");
    return null;
  }

  public void setPaint(Paint paint) {
    // The paint goes only to the writer. The color field is unchanged, so getColor keeps the last
    // setColor value.
    writer.setPaint(paint);
  }

  public RenderingHints getRenderingHints() {
    log("NOT IMPLEMENTED: getRenderingHints");
    return null;
  }

  public void clip(Shape s) {
    log("NOT IMPLEMENTED: clip");
  }

  public void draw(Shape s) {
    // Coordinates are narrowed from double to float. Ellipses, lines, rectangles and round
    // rectangles go to the matching writer method, and any other shape, such as a path or arc,
    // goes to paintShape.
    if (s instanceof Ellipse2D)
      writer.drawEllipse((float) ((Ellipse2D) s).getX(), (float) ((Ellipse2D) s)
          .getY(), (float) ((Ellipse2D) s).getWidth(), (float) ((Ellipse2D) s)
          .getHeight(), false);
    else if (s instanceof Line2D)
      writer.drawLine((float) ((Line2D) s).getX1(), (float) ((Line2D) s).getY1(),
          (float) ((Line2D) s).getX2(), (float) ((Line2D) s).getY2(), true);
    else if (s instanceof Rectangle2D)
      writer.drawRect((float) ((Rectangle2D) s).getX(), (float) ((Rectangle2D) s)
          .getY(), (float) ((Rectangle2D) s).getWidth(), (float) ((Rectangle2D) s)
          .getHeight());
    else if (s instanceof RoundRectangle2D)
      writer.drawRoundRect((float) ((RoundRectangle2D) s).getX(), (float) ((RoundRectangle2D) s).getY(),
        (float) ((RoundRectangle2D) s).getWidth(), (float) ((RoundRectangle2D) s).getHeight(),
        ((float) ((RoundRectangle2D) s).getArcWidth()), (float) ((RoundRectangle2D) s).getArcHeight(), false);
    else writer.paintShape(s, false, false);
  }

  public void fill(Shape s) {
    // Unlike draw, a Line2D is not handled separately here and goes to paintShape with true as the
    // first flag.
    if (s instanceof Ellipse2D)
      writer.drawEllipse((float) ((Ellipse2D) s).getX(), (float) ((Ellipse2D) s)
          .getY(), (float) ((Ellipse2D) s).getWidth(), (float) ((Ellipse2D) s)
          .getHeight(), true);
    else if (s instanceof Rectangle2D)
      writer.fillRect((float) ((Rectangle2D) s).getX(), (float) ((Rectangle2D) s)
          .getY(), (float) ((Rectangle2D) s).getWidth(), (float) ((Rectangle2D) s)
          .getHeight());
    else if (s instanceof RoundRectangle2D)
      writer.drawRoundRect((float) ((RoundRectangle2D) s).getX(),
        (float) ((RoundRectangle2D) s).getY(),
        (float) ((RoundRectangle2D) s).getWidth(),
        (float) ((RoundRectangle2D) s).getHeight(),
        ((float) ((RoundRectangle2D) s).getArcWidth()),
        (float) ((RoundRectangle2D) s).getArcHeight(), true);
    else writer.paintShape(s, true, false);
  }

  public Stroke getStroke() {
    // The dash array and phase are part of the returned stroke; 10 is BasicStroke's default
    // miter limit.
    return new BasicStroke(lineWidth, endCap, lineJoin, 10f, dashArray, dashPhase);
  }

  /**
   * Non-BasicStroke values are ignored. An empty or null dash array sets a solid line in the
   * writer.
   */
  public void setStroke(Stroke s) {
    // The local fields are updated before the writer calls, in the order cap, width, join and then
    // dash.
    if (s != null && s instanceof BasicStroke) {
      endCap = ((BasicStroke) s).getEndCap();
      lineWidth = ((BasicStroke) s).getLineWidth();
      lineJoin = ((BasicStroke) s).getLineJoin();
      dashArray = ((BasicStroke) s).getDashArray();
      dashPhase = ((BasicStroke) s).getDashPhase();
      writer.setEndCap(endCap);
      writer.setLineWidth(lineWidth);

      writer.setLineJoin(lineJoin);
      if (dashArray != null && dashArray.length > 0) {
        writer.setDash(dashArray, dashPhase);
      } else {
        writer.setDash(new float[0], 0);
      }
    }
  }

  public FontRenderContext getFontRenderContext() {
    // A null transform means identity, and antialiasing and fractional metrics are both off. A new
    // object is made on each call.
    return new FontRenderContext(null, false, false);
  }

  public java.awt.geom.AffineTransform getTransform() {
    log("getTransform()");
    if (transform != null) {
      // The stored object is returned, not a copy, so a caller that changes it alters the kept
      // transform without telling the writer.
      return transform;
    }
    return new AffineTransform();
  }

  public void setTransform(AffineTransform tx) {
    log("setTransform()");
    // The reference is kept as it is. getMatrix fills the six values in the order m00, m10, m01,
    // m11, m02, m12.
    transform = tx;
    if (tx == null) {
      writer.setTransform((double[]) null);
    } else {
      double[] mx = new double[6];
      tx.getMatrix(mx);
      writer.setTransform(mx);
    }
  }

  /**
   * The first argument is kept as the current transform; later ones are composed into a new
   * object, so the argument is not changed. A null argument is sent to the writer, and the kept
   * transform is left unchanged.
   */
  public void transform(AffineTransform Tx) {
    log("transform()");
    if (Tx == null) {
      writer.transform((double[]) null);
    } else {
      double[] mx = new double[6];
      Tx.getMatrix(mx);
      // The writer gets only Tx's matrix, the increment, not the composed result kept below.
      writer.transform(mx);
      if (transform == null) {
        // The first transform is kept by reference, so a caller that later changes Tx also changes
        // it here.
        transform = Tx;
      } else {
        // Tx is applied first and the current transform after it, as in Graphics2D. With a kept
        // translate(5, 0) and Tx = scale(2, 2), the stored result maps x to 2x + 5.
        AffineTransform composed = new AffineTransform(transform);
        composed.concatenate(Tx);
        transform = composed;
      }
    }
  }

  public boolean beginNested(int elementWidth, int bgColor) {
    // endNested calls the same writer method with false, -1 and -1.
    return writer.beginNested(true, elementWidth, bgColor);
  }

  public void endNested() {
    writer.beginNested(false, -1, -1);
  }

  public void drawString(String str, int x, int y) {
    log("draw string [" + str + "] " + y + "(int)");
    writer.drawString(x, y, str, false);
  }

  public void drawString(AttributedCharacterIterator arg0, float arg1,
      float arg2) {
    log("NOT IMPLEMENTED: drawString");
  }

  public void addRenderingHints(Map hints) {
    log("NOT IMPLEMENTED: addRenderingHints");
  }

  public void setRenderingHints(Map hints) {
    log("NOT IMPLEMENTED: setRenderingHints");
  }

  public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
    log("NOT IMPLEMENTED: hit");
    return false;
  }

  public void drawRenderedImage(RenderedImage arg0, AffineTransform arg1) {
    log("NOT IMPLEMENTED: drawRenderedImage");
  }

  public void drawRenderableImage(RenderableImage arg0, AffineTransform arg1) {
    log("NOT IMPLEMENTED: drawRenderableImage");
  }

  public void drawImage(BufferedImage arg0, BufferedImageOp arg1, int arg2,
      int arg3) {
    log("NOT IMPLEMENTED: drawImage");
  }

  public Object getRenderingHint(RenderingHints.Key hintKey) {
    log("NOT IMPLEMENTED: getRenderingHint");
    return null;
  }

  public void setRenderingHint(RenderingHints.Key arg0, Object arg1) {
    log("NOT IMPLEMENTED: setRenderingHint");
  }

  public boolean drawImage(Image arg0, AffineTransform arg1,
      ImageObserver arg2) {
    log("NOT IMPLEMENTED: drawImage");
    return false;
  }

  public void setCallParameters(StringBuffer buf) {
    writer.setCallParameters(buf);
  }

  public void setUserMetaData(HashMap hash) {
    writer.setUserMetaData(hash);
  }

  public ResourceCache getDataCache() {
    // Reads the writer's field directly instead of going through a getter.
    return writer.dataCache;
  }

  public void setDataCache(ResourceCache cache) {
    writer.setDataCache(cache);
  }

  public boolean isRtl() {
    return writer.isRtl();
  }

  public void setRtl(boolean val) {
    writer.setRtl(val);
  }

  public boolean fitsTheCurrentPage(int offset, int width) {
    return writer.fitsTheCurrentPage(offset, width);
  }

  public boolean fitsTheCurrentPage2(int offset, int width) {
    // Forwards to the writer's fitsTheCurrentPageWithOffset method.
    return writer.fitsTheCurrentPageWithOffset(offset, width);
  }

  public int getCurrentPageNumber() {
    return writer.getCurrentPageNumber();
  }

  public void embedAttachment(Rectangle bbox, byte[] att, int pdfConst,
      String description, String fileName, String attachmentType) {
    // embedded attachment data
    writer.embedAttachment(bbox, att, pdfConst, null, description, fileName,
        attachmentType);
  }

  public void embedAttachment(Rectangle bbox, URL attUrl, int pdfConst,
      String description, String fileName, String attachmentType) {
    // attachment referenced by URL
    writer.embedAttachment(bbox, null, pdfConst, attUrl, description, fileName,
        attachmentType);
  }

  public void setDescription(String sbj) {
    writer.setDescription(sbj);
  }

  public void setKeywords(String kw) {
    writer.setKeywords(kw);
  }

  public void paintBackground(Color fill) {
    writer.paintBackground(fill);
  }
  
  public int getPageBreaksNr() {
    return writer.getPageBreaksNr();
  }
  
  public boolean isImgSplitEnabled() {
    return writer.isImgSplitEnabled();
  }

  public void allocateHeaderSpace(int height, boolean printHeader) {
    writer.allocateHeaderSpace(height, printHeader);
  }

  public void allocateFooterSpace(int height, boolean printFooter) {
    writer.allocateFooterSpace(height, printFooter);
  }

  public boolean allocateFoonoteSpace(int footnoteHeight, int yShift, boolean fixedSize, boolean newPageNeeded) { 
    return writer.allocateFoonoteSpace(footnoteHeight, yShift, fixedSize, newPageNeeded);
  }

  public void contentGenerationDone() {
    writer.contentGenerationDone();
  }

  public void selectPage(int pageNo) {
    writer.selectPage(pageNo);
  }

  public void processNewDocument() {
    writer.processNewDocument();
  }

  public boolean updateCTM(double m0, double m1, double m2, double m3, double m4, double m5, double m6) {
    // All seven values are passed on, and the writer's result is returned.
    return writer.updateCTM(m0, m1, m2, m3, m4, m5, m6);
  }

  public int getFootnoteHeight(int minAllocation) {
    return writer.getFootnoteHeight(minAllocation);
  }

  public void dropLastPage() {
    writer.dropLastPage();
  }

  public void setEmbedTTFs(boolean ttFs) {
    writer.setEmbedTTFs(ttFs);
  }

  public void setOpenAction(String actionName) {
    writer.setOpenAction(actionName);
  }

  public void addJavaScriptAction(String actionName, String contentStr) {
    writer.addJavaScriptAction(actionName, contentStr);
  }

  public String getPageBreakRepeatCondition() {
    return writer.getPageBreakRepeatCondition();
  }

  public String getOverridenPageNumber() {
    return writer.getOverridenPageNumber();
  }

  public void absoluteAddressSpace(boolean val) {
    writer.absoluteAddressSpace(val);
  }

  public void modifyPrintableArea(int heightDiff) {
    writer.modifyPrintableArea(heightDiff);
  }

  public void addFormElement(int elemType, Rectangle bbox, String name, String content, boolean isMultiLine,
      List values, boolean isChecked, boolean isReadOnly, int fontSize) {
    writer.addFormElement(elemType, bbox, name, content, isMultiLine, values, isChecked, isReadOnly, fontSize);
  }

  public void suppressBlankTrailingPages() {
    writer.suppressBlankTrailingPages();
  }

  public int getCurrentPageWidth() {
    return writer.getCurrentPageWidth();
  }

  public void addPages(PdfPageSource pdfPageSource, int arg1, int arg2, boolean addDummyPages) {
    writer.addPages(pdfPageSource, arg1, arg2, addDummyPages);
  }

  public int addPlaceholder() {
    // Returns the writer's value unchanged.
    return writer.addPlaceholder();
  }

  public void startPlaceholderWrite(int placeholderNo) {
    writer.startPlaceholderWrite(placeholderNo);
  }

  public void endPlaceholderWrite(int err) {
    writer.endPlaceholderWrite(err);
  }
}
