package org.wellarel.html.parser.tokens;

import java.util.List;

/**
 * A start tag together with a list of further content.
 */
public class TagWithExtra implements Token {
  public StartTag startTag;
  public List extra;

  /**
   * The start tag copies the attributes into its own list, but the extra list is kept by
   * reference.
   */
  public TagWithExtra(String tagName, AttributeList attributes, List extra) {
    this.startTag = new StartTag(tagName, attributes);
    this.extra = extra;
  }
}
