/*
 * Holds one run of text with its span style, chained to the following run through next.
 */
package org.wellarel.svg.parser;

public class TextChunk {
	
	public TextSpan      style;
	public String        text;
	public TextChunk     next;
	
	public TextChunk(TextSpan style){
		this.style = style;
	}
	
	// collapses runs of whitespace into single spaces
	public void setMessage(String text){
		text = text.replaceAll("\\s+", " ");
		text = text.replaceAll("(\\s)\\1"," ");
		this.text = text;
	}
	
	public String toString2(){
		// Formats position, fill colour and text; unset fields print as null.
		return style.x+", "+style.y+" "+style.fill+": "+text;
	}

}
