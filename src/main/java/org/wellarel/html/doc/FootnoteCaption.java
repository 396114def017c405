package org.wellarel.html.doc;

import java.util.HashMap;

/**
 * Class FootnoteCaption. The caption of footnote section.
 * 
 */
public class FootnoteCaption extends CaptionElement
{
  /**
   * FootnoteCaption constructor takes arguments from the parser and
   * use them to initialise the footnote caption.
   *  
   * @param doc parent context
   * @param attributes the element's attributes
   * @param document the document
   * @param style the ElementStyle object
   */
  public FootnoteCaption(ElementContext doc, HashMap attributes,
          Document document, ElementStyle style) {
    super(doc, attributes, HtmlTags.PD4ML_FOOTNOTE_CAPTION, document, style);
  }

  public String toString() {
    return "FootnoteCaption(" + getTagType() + ") " + attributes;
  }

  /**
   * Returns 0 for every y, so right floats never narrow the footnote caption.
   */
  public int getRightFloatEdge(int myRightY) {
    return 0;
  }
}
