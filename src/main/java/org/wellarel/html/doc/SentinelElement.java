package org.wellarel.html.doc;

import org.wellarel.html.util.LayoutContext;

/**
 * SentinelElement instances mark substituted inline tags and
 * unknown tags.
 */ 
public class SentinelElement extends BaseElement 
{
  /**
   * Identifier of the substituted inline tag in the content
   */
  public static final SentinelElement INLINE_TAG_SUBST = new SentinelElement();

  /**
   * Identifier of the unknown tag in the content
   */
  public static final SentinelElement UNKNOWN_TAG = new SentinelElement();

  
  /**
   * Create the sentinel element
   */
  public SentinelElement()
  {
    // Sentinels have no parent, attributes, tag, document or style; every constructor argument is
    // null.
    super(null, null, null, null, null);
  }


  public String toString() {
    // The two shared instances are told apart by identity, not by their contents.
    if (this == UNKNOWN_TAG) {
      return "UNKNOWN TAG";
    }
    else if (this == INLINE_TAG_SUBST) {
      return "INLINE TAG SUBST " + attributes;
    }
    else {
      return super.toString();
    }
  }
  
  public void addChild(ElementContext child) {
  }

  public ElementContext getChild(int number) {
    return null;
  }

  public int getChildCount() {
    return 0;
  }

  /**
   * Unlike EmptyBlockElement, a sentinel does not report itself as empty.
   */
  public boolean isEmpty() {
    return false;
  }
  
  /**
   * Does not parse anything.
   */
  public void parseAttributes(LayoutContext parser, int containerWidth)
  {
  }

}
