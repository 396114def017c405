/*
 * Describes an HTML tag by name and six boolean traits given as int flags. forName looks up the
 * shared HtmlElements.TAGS_BY_NAME registry. For an unknown name, it registers an inline-only
 * definition so later lookups return the same instance.
 */
package org.wellarel.html.doc;

public class TagDefinition {

	private String name;
	private boolean block;
	private boolean inline;
	private boolean empty;
	private boolean container;
	private boolean preformatted;
	private boolean ignoresWhitespace;

	public static TagDefinition forName(String name) {
		TagDefinition res = (TagDefinition) HtmlElements.TAGS_BY_NAME.get(name);

		if (res == null) {
			// Example: forName("foo") creates a definition where only inline is true, and a second
			// call returns that same object.
			res = new TagDefinition(name, 0, 1, 0, 0, 0, 0);
			HtmlElements.TAGS_BY_NAME.put(name, res);
		}
		return res;
	}

	/**
	 * Only the value 1 means true; 0, 2 or -1 all give false.
	 */
	public TagDefinition(String name, int block, int inline, int container, int empty, int preformatted, int ignoresWhitespace) {
		this.name = name;
		this.block = block == 1;
		this.inline = inline == 1;
		this.container = container == 1;
		this.empty = empty == 1;
		this.preformatted = preformatted == 1;
		this.ignoresWhitespace = ignoresWhitespace == 1;
	}

	public String toString() {
		return name;
	}

	public boolean isBlock() {
		return block;
	}

	public boolean isContainer() {
		return container;
	}

	public boolean isInline() {
		return inline;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isPreformatted() {
		return preformatted;
	}

	public boolean isIgnoresWhitespace() {
		return ignoresWhitespace;
	}
}
