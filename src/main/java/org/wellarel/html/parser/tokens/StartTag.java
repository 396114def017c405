/*
 * Start-tag token: an interned TagType name, optional attributes and a self-closing flag. The
 * attribute list stays null until an attribute exists; constructors copy non-empty lists into a
 * fresh AttributeList, and only the copy constructor carries selfClosing over.
 */
package org.wellarel.html.parser.tokens;

import java.util.Iterator;

import org.wellarel.html.doc.TagType;
import org.wellarel.html.parser.EntityCodec;

public class StartTag
  implements Token
{
  public TagType tagName;
  public AttributeList attributes;
  public boolean selfClosing = false;

  public StartTag(String tagName, AttributeList attributes)
  {
    this.tagName = TagType.intern(tagName.toLowerCase());
    if ((attributes != null) && (!attributes.isEmpty())) {
      this.attributes = new AttributeList();
      this.attributes.addAll(attributes);
    }
  }

  public StartTag(TagType tagName, AttributeList attributes) {
    this.tagName = tagName;
    if ((attributes != null) && (!attributes.isEmpty())) {
      this.attributes = new AttributeList();
      this.attributes.addAll(attributes);
    }
  }

  public StartTag(StartTag other) {
    this.tagName = other.tagName;
    if ((other.attributes != null) && (!other.attributes.isEmpty())) {
      this.attributes = new AttributeList();
      this.attributes.addAll(other.attributes);
    }
    this.selfClosing = other.selfClosing;
  }

  /**
   * Creates the list on first use, so getAttribute and toString must handle null.
   */
  public void addAttribute(Attribute attribute)
  {
    if (this.attributes == null) {
      this.attributes = new AttributeList();
    }
    this.attributes.add(attribute);
  }

  public void setSelfClosing(boolean selfClosing) {
    this.selfClosing = selfClosing;
  }

  /**
   * The first same-named attribute that has a value wins, decoded through EntityCodec; a valueless
   * match is passed over, giving null if nothing else matches.
   */
  public String getAttribute(String name) {
    if ((this.attributes == null) || (this.attributes.isEmpty())) {
      return null;
    }
    for (Iterator it = this.attributes.iterator(); it.hasNext(); ) {
      Attribute attribute = (Attribute)it.next();
      if (!attribute.name.equalsIgnoreCase(name) || attribute.isValueless()) continue;
      return EntityCodec.decode(attribute.value);
    }

    return null;
  }

  /**
   * Rebuilds markup with raw, undecoded values: tag img with src=a and a valueless alt,
   * self-closing, gives <img src=a alt/>.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<");
    buffer.append(this.tagName.toString());
    if (this.attributes != null) {
      for (Iterator it = this.attributes.iterator(); it.hasNext(); ) {
        Attribute attribute = (Attribute)it.next();
        buffer.append(' ').append(attribute.toString());
      }
    }

    if (this.selfClosing) {
      buffer.append("/");
    }
    buffer.append(">");
    return buffer.toString(); }
}
