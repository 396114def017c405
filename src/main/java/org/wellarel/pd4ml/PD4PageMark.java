/*
 * Holds the settings for per-page marks: title and page-number templates with their alignments, an
 * HTML template, watermark, background image and colour, starting page number, pages to skip, area
 * height, font and colour. Several setters reject bad values with InvalidParameterException, and
 * most append a line to a text log that toString returns. The pageIdx overloads give every page
 * the shared value, and firstPageDiffers compares them with the values for page 1.
 */
package org.wellarel.pd4ml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.security.InvalidParameterException;

public class PD4PageMark
  implements Serializable
{
  /**
   * Alignment codes; setTitleAlignment and setPageNumberAlignment accept only 0 to 2.
   */
  public static final int LEFT_ALIGN = 0;
  public static final int CENTER_ALIGN = 1;
  public static final int RIGHT_ALIGN = 2;
  /**
   * Defaults: title centred, page number right-aligned, no templates.
   */
  private int titleAlignment = 1;
  private String titleTemplate = null;
  private int pageNumberAlignment = 2;
  private String pageNumberTemplate = null;
  private String htmlTemplate = null;
  private String watermarkUrl = null;

  private Rectangle watermarkBounds = null;

  /**
   * Opacity defaults to 100; setWatermark stores whatever it is given.
   */
  private int watermarkOpacity = 100;

  private String pageBackgroundImageUrl = null;

  private Color pageBackgroundColor = null;

  /**
   * Page numbering starts at 1 and no pages are skipped unless set; areaHeight starts at 12, and
   * setAreaHeight accepts -1 upward.
   */
  private int initialPageNumber = 1;
  private int pagesToSkip = 0;
  private int areaHeight = 12;
  /**
   * Default is a plain 10-point Courier New; setFontSize keeps this face name and style.
   */
  private Font font = new Font("Courier New", 0, 10);

  private Color color = Color.black;

  /**
   * Log of setter calls, one '% key: value' line each after a leading newline; templates are
   * logged by length, not text, and setColor and the background setters add nothing.
   */
  private StringBuffer log = new StringBuffer("\n");

  public void setWatermark(String url, Rectangle bounds, int opacity)
  {
    // Only a call with non-null bounds is logged, but url, bounds and opacity are stored in every
    // case.
    if (bounds != null)
      this.log.append(new StringBuffer().append("% wm: ").append(url).append(" ").append(bounds.toString()).append(" ").append(opacity).append("\n").toString());
    this.watermarkUrl = url;
    this.watermarkBounds = bounds;
    this.watermarkOpacity = opacity;
  }

  public Rectangle getWatermarkBounds()
  {
    return this.watermarkBounds;
  }

  public int getWatermarkOpacity() {
    return this.watermarkOpacity;
  }

  public String getWatermarkUrl() {
    return this.watermarkUrl;
  }

  public int getInitialPageNumber() {
    return this.initialPageNumber;
  }

  public int getPageNumberAlignment() {
    return this.pageNumberAlignment;
  }

  public String getPageNumberTemplate() {
    return this.pageNumberTemplate;
  }

  /**
   * Ignores pageIdx and returns the shared template; the other pageIdx overloads do the same.
   */
  public String getPageNumberTemplate(int pageIdx) {
    return getPageNumberTemplate();
  }

  public int getPagesToSkip() {
    return this.pagesToSkip;
  }

  public int getTitleAlignment() {
    return this.titleAlignment;
  }

  public String getTitleTemplate() {
    return this.titleTemplate;
  }

  public String getTitleTemplate(int pageIdx) {
    return getTitleTemplate();
  }

  public String getHtmlTemplate() {
    return this.htmlTemplate;
  }

  public String getHtmlTemplate(int pageIdx) {
    return getHtmlTemplate();
  }

  public void setHtmlTemplate(String htmlTemplate) {
    // Logs the length only when the new template is non-null and differs from the current one, so
    // repeated identical calls add no lines.
    if ((htmlTemplate != null) && (!htmlTemplate.equals(this.htmlTemplate)))
      this.log.append(new StringBuffer().append("% ht lng: ").append(htmlTemplate.length()).append("\n").toString());
    this.htmlTemplate = htmlTemplate;
  }

  public void setInitialPageNumber(int initialPageNumber)
  {
    this.log.append(new StringBuffer().append("% init pn: ").append(initialPageNumber).append("\n").toString());
    this.initialPageNumber = initialPageNumber;
  }

  public void setPageNumberAlignment(int pageNumberAlignment)
    throws InvalidParameterException
  {
    if ((pageNumberAlignment >= 0) && (pageNumberAlignment <= 2)) {
      this.log.append(new StringBuffer().append("% pn alg: ").append(pageNumberAlignment).append("\n").toString());
      this.pageNumberAlignment = pageNumberAlignment;
    } else {
      throw new InvalidParameterException("invalid alignment");
    }
  }

  public void setPageNumberTemplate(String pageNumberTemplate) {
    // Has no effect while an HTML template is set: call this before setHtmlTemplate, or after
    // setting it back to null.
    if (this.htmlTemplate == null) {
      if (pageNumberTemplate != null)
        this.log.append(new StringBuffer().append("% pn tpl lng: ").append(pageNumberTemplate.length()).append("\n").toString());
      this.pageNumberTemplate = pageNumberTemplate;
    }
  }

  public void setPagesToSkip(int pagesToSkip) throws InvalidParameterException
  {
    if (pagesToSkip < 0) {
      throw new InvalidParameterException("the value should be >= 0");
    }
    this.log.append(new StringBuffer().append("% skp: ").append(pagesToSkip).append("\n").toString());
    this.pagesToSkip = pagesToSkip;
  }

  public void setTitleAlignment(int titleAlignment) throws InvalidParameterException
  {
    if ((titleAlignment >= 0) && (titleAlignment <= 2)) {
      this.log.append(new StringBuffer().append("% tt alg: ").append(titleAlignment).append("\n").toString());
      this.titleAlignment = titleAlignment;
    } else {
      throw new InvalidParameterException("invalid alignment");
    }
  }

  public void setTitleTemplate(String titleTemplate) {
    // Ignored while htmlTemplate is non-null, as for the page-number template.
    if (this.htmlTemplate == null) {
      if (titleTemplate != null)
        this.log.append(new StringBuffer().append("% tt tpl lng: ").append(titleTemplate.length()).append("\n").toString());
      this.titleTemplate = titleTemplate;
    }
  }

  public int getAreaHeight() {
    return this.areaHeight;
  }

  public void setAreaHeight(int areaHeight) throws InvalidParameterException
  {
    // -1 is accepted along with zero and above; anything lower throws before the log is touched.
    if (areaHeight < -1) {
      throw new InvalidParameterException("invalid height");
    }
    this.log.append(new StringBuffer().append("% hgh: ").append(areaHeight).append("\n").toString());
    this.areaHeight = areaHeight;
  }

  public Color getColor() {
    return this.color;
  }

  public Font getFont() {
    return this.font;
  }

  public Font getFont(int pageIdx) {
    return getFont();
  }

  public int getFontSize() {
    return this.font.getSize();
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setFontSize(int size) throws InvalidParameterException
  {
    if (size < 0) {
      throw new InvalidParameterException("invalid size");
    }
    this.log.append(new StringBuffer().append("% fn sz: ").append(size).append("\n").toString());
    // A new Font is built from the current face name and style with the new size; 0 passes the
    // check.
    this.font = new Font(this.font.getFontName(), this.font.getStyle(), 
      size);
  }

  public void setFont(Font font)
    throws InvalidParameterException
  {
    if (font == null) {
      throw new InvalidParameterException("invalid parameter");
    }
    this.log.append(new StringBuffer().append("% fn: ").append(font.toString()).append("\n").toString());
    this.font = font;
  }

  public String toString() {
    return this.log.toString();
  }

  public Color getPageBackgroundColor(int pageIdx)
  {
    return getPageBackgroundColor();
  }

  public String getPageBackgroundImageUrl(int pageIdx)
  {
    return getPageBackgroundImageUrl();
  }

  public Color getPageBackgroundColor()
  {
    return this.pageBackgroundColor;
  }

  public void setPageBackgroundColor(Color pageBackgroundColor) {
    this.pageBackgroundColor = pageBackgroundColor;
  }

  public String getPageBackgroundImageUrl() {
    return this.pageBackgroundImageUrl;
  }

  public void setPageBackgroundImageUrl(String pageBackgroundImageUrl) {
    this.pageBackgroundImageUrl = pageBackgroundImageUrl;
  }

  public boolean firstPageDiffers()
  {
    // Each pair is compared by reference, so only a distinct object for page 1 counts, not an
    // equal one; with the overloads in this class each pair is the same object and the result is
    // false. Text colour, alignments and the watermark are not compared.
    if (getHtmlTemplate() != getHtmlTemplate(1)) {
      return true;
    }
    if (getPageBackgroundImageUrl() != getPageBackgroundImageUrl(1))
    {
      return true;
    }if (getPageNumberTemplate() != getPageNumberTemplate(1))
    {
      return true;
    }if (getTitleTemplate() != getTitleTemplate(1)) {
      return true;
    }
    if (getFont() != getFont(1)) {
      return true;
    }
    if (getPageBackgroundColor() != getPageBackgroundColor(1))
    {
      return true;
    }return false;
  }
}
