package org.wellarel.html.doc;

/**
 * Document element types representation.
 */
public class TagType {

	private String name;
	private boolean block;
	private boolean empty;
	private boolean inline;
	private boolean preformatted;
	private boolean hidden;
	private boolean replaced;
	
	/**
	 * Creates a new tag type instance.
	 * @param name of the tag
	 * @param block
	 * @param inline
	 * @param empty
	 * @param preformatted
	 * @param hidden
	 * @param replaced
	 */
	public TagType(String name, 
			int block, 
			int inline, 
			int empty, 
			int preformatted,
			int hidden,
			int replaced) {
		this.name = name;
		this.block = (block == 1);
		this.inline = (inline == 1);
		this.empty = (empty == 1);
		this.preformatted = (preformatted == 1);
		this.hidden = (hidden == 1);
		this.replaced = (replaced == 1);
	}

	/**
	 * Unknown names are registered on first use as empty, non-block, non-inline tags, so later
	 * lookups return the same instance.
	 */
	public static TagType intern(String typeName) {
		TagType tt = (TagType) HtmlTags.tagTypes.get(typeName);
		if (tt == null) {
			tt = new TagType(
					typeName,
					0, 0, 1, 0, 0, 0
			);
			HtmlTags.tagTypes.put(typeName, tt);
		}
		return tt;
	}
	
	/**
	 * Returns a string representation.
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * @return Returns the block.
	 */
	public boolean isBlock() {
		return block;
	}
	
	/**
	 * @return Returns the empty.
	 */
	public boolean isEmpty() {
		return empty;
	}
	
	/**
	 * @return Returns the inline.
	 */
	public boolean isInline() {
		return inline;
	}
	
	/**
	 * @return Returns the preformatted.
	 */
	public boolean isPreformatted() {
		return preformatted;
	}
	
	/**
	 * @return Returns the hidden.
	 */
	public boolean isHidden() {
		return hidden;
	}
		
	/**
	 * @return Returns the replaced.
	 */
	public boolean isReplaced() {
		return replaced;
	}
		
}
