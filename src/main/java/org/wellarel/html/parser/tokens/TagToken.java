/*
 * Holds one parsed HTML tag: its definition, its attributes and a self-closing flag. It can print
 * itself back as markup. The attribute list may be null: setAttribute creates it on first use, and
 * getAttribute then returns null.
 */
package org.wellarel.html.parser.tokens;

import org.wellarel.css.util.AttributeList;
import org.wellarel.html.doc.TagDefinition;
import org.wellarel.html.parser.HtmlEscaper;

/**
 * TagToken represents a HTML tag token with its attribute set.
 */
public class TagToken implements Token {

	public TagDefinition tagName;
	public AttributeList attributes;
	public boolean selfClosing = false;

	public TagToken(String tagName, AttributeList attrs) {
		// The name is lowercased before lookup, so "DIV" and "div" resolve to the same definition.
		this.tagName = TagDefinition.forName(tagName.toLowerCase());
		this.attributes = attrs;
	}
	
	public TagToken(TagDefinition tagName, AttributeList attrs) {
		this.tagName = tagName;
		this.attributes = attrs;
	}

	public TagToken(TagToken origToken) {
		this.tagName = origToken.tagName;
		this.attributes = new AttributeList(origToken.attributes);
		this.selfClosing = origToken.selfClosing;
	}

	/**
	 * Sets the attribute with an escaped value, creating the attribute list if needed.
	 */
	public void setAttribute(String name, String value) {
		if (attributes == null)
			attributes = new AttributeList();
		// Values are escaped here when stored, so toString appends them as they are.
		attributes.addAttribute(name, HtmlEscaper.escape(value));
	}

	public void setSelfClosing(boolean isSelfClosing) {
		this.selfClosing = isSelfClosing;
	}

	public String getAttribute(String name) {
		if (attributes != null) {
			return attributes.getValue(name);
		}
		return null;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tagName.toString());
		// The null check sits in the loop condition, so a token with no attribute list prints just
		// its name.
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			String val = attributes.getValue(i);
			sb.append(' ').append(name).append("=\"").append(val).append("\"");
		}
		// A self-closing token ends with "/>" rather than ">".
		if (selfClosing) {
			sb.append("/");
		}
		sb.append(">");
		return sb.toString();
	}
}
