/*
 * Builds and paints a single line of inline content: text fragments, images, objects, inline
 * boxes, form inputs, widgets and dot leaders. Callers feed items through the add methods, and
 * each one checks the room left, grows the line's ascent, descent and height to fit the item,
 * charges its width to the counters and stores the item in the items list (right-to-left items go
 * to the front). Once the line is filled, paint walks the list, shifts the start for right, center
 * or justify alignment taken from the text-align property, and draws every item relative to the
 * shared ascent so all sit on one baseline. When the Graphics is a PD4Device, text also registers
 * hyperlinks, destinations, bookmarks and tooltips.
 */
package org.wellarel.html.doc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.wellarel.font.StyledFont;
import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.DotsElement;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.doc.InlineContainer;
import org.wellarel.html.doc.InlineElement;
import org.wellarel.html.doc.InlineWidget;
import org.wellarel.html.doc.InputElement;
import org.wellarel.html.doc.ObjectElement;
import org.wellarel.html.doc.Style;
import org.wellarel.html.doc.TextNode;
import org.wellarel.pd4ml.pdf.PD4Device;

final public class LayoutContext extends BoxNode {
	/**
	 * Room left on the line in pixels. A forced text fragment can push it below zero, and while it
	 * is negative every unforced addText call returns its offset unchanged.
	 */
	private int availableWidth;
	/**
	 * addText, applyTrailingSpace, setLineWidth and the text indent keep usedWidth +
	 * availableWidth equal to lineWidth; box, image, object and leader additions clamp
	 * availableWidth at zero instead, so an oversized item breaks that sum.
	 */
	private int usedWidth=0, lineWidth=0;
	/**
	 * Raw list created by the first successful add; null means nothing was added, and paint,
	 * isBlank, removeLastText and toString all return early on it.
	 */
	private java.util.List items;
	/**
	 * Largest distances above and below the shared baseline over all items; paint draws every item
	 * against dy + ascent.
	 */
	private int ascent=0, descent=0;
	/**
	 * Read once in the constructor; the default is "left", or "right" when the context is
	 * right-to-left.
	 */
	private String textAlign;
	// flags: 1 first in line, 2 no wrap, 4 justify skipped, 8 breakable, 16 finished, 32 closed
	private short flags=3;
	
	// box attributes
	private short left=0;
	/**
	 * top is an int, but left and maxUsedWidth are shorts, so setBox and setMaxUsedWidth wrap any
	 * value outside -32768..32767.
	 */
	private int top=0;
	private short maxUsedWidth=0;
	/** highest used level within this line **/
	private int height = 0;
			
	/**
	 * A negative mw is clamped to 0 before it becomes both the line width and the starting
	 * maxUsedWidth, even though usedWidth starts at 0.
	 */
	public LayoutContext(final DocumentContext _ctx, BoxNode aNext, int ix,int iy,int mw, boolean aNoWrap) {
		mw = Math.max(0,mw);
		setBox(ix,iy,mw,0);
		next = aNext;
		availableWidth = mw;
		lineWidth = mw;
		setNoWrap(aNoWrap);
		String d = "left";
		if(_ctx.isRightToLeft())
			d = "right";
		textAlign = _ctx.getProperty("text-align", d);
	}
	
	/**
	 * Shrinks or grows the line and moves availableWidth by the same amount. For example, with
	 * lineWidth 500 and availableWidth 300, calling setLineWidth(450) gives i = 50, availableWidth
	 * 250 and lineWidth 450. maxUsedWidth is also reset to the new width.
	 */
	public void setLineWidth(int aw) {
		setMaxUsedWidth(aw);
		int i = lineWidth-aw;

		availableWidth = availableWidth -i;
		lineWidth = aw;
	}
	
	public int getAvailableWidth() {
		return availableWidth;
	}
	
	/**
	 * Charges the pending space of the last text fragment to the line, leaving the counters alone
	 * when the last item is not text or has no pending space.
	 */
	public void applyTrailingSpace() {
		if(items==null || items.isEmpty())
			return;
		Object o  = items.get(items.size()-1);
		if(!(o instanceof TextNode.Fragment))
			return;
		TextNode.Fragment ft = (TextNode.Fragment)o;
		if(ft.hasPendingSpace()) {
			int i = ft.getPendingSpaceWidth();
			usedWidth = usedWidth +i;
			availableWidth = availableWidth - i;
		}
	}
	
	/**
	 * Returns the text offset where the next call should resume. aOffset itself comes back when
	 * nothing was consumed: either the line is already overfull or the measured width does not
	 * fit.
	 */
	public int addText(int aOffset, TextNode t, boolean aForce, boolean aDontBrk) {
		if(availableWidth < 0 && !aForce)
			return aOffset;
		// The text indent is applied at most once per line: the closed flag is set here. It is
		// applied only on the first breakable item and only when the indent is smaller than the
		// room left. For right-to-left text the line narrows without moving its left edge.
		if(!isClosed() && isFirstInLine() && isBreakable() &&
			t.getTextIndent()!=0 && t.getTextIndent() <availableWidth) {
			if(!t.isRightToLeft())
				left += t.getTextIndent();
			availableWidth -= t.getTextIndent();
			lineWidth -= t.getTextIndent();
			setClosed(true);
		}
		
		// A forced add measures against Short.MAX_VALUE, so the fragment is never cut for width.
		TextNode.Fragment ft = t.nextFragment(aOffset, aForce?Short.MAX_VALUE:availableWidth, isFirstInLine(), isNoWrap(), aForce, aDontBrk);
		// In the three rejections below, the fragment's end offset is returned without the
		// fragment being stored or its width charged.
		if(ft.isNotFitting() && !ft.isForcedBreak() )
			return ft.getEndOffset();
		if(isBreakable() && isFirstInLine() && ft.isWordSplit())
			return ft.getEndOffset();
		if(isBreakable() && ft.getWidth()>availableWidth && ft.isWordSplit())
			return ft.getEndOffset();

		setFirstInLine(false);

		// Decoration bit 1 adds one pixel of height, which makes room for the line drawn two
		// pixels below the baseline in paint.
		int i = (ft.getDecoration()&1)>0?1:0;
		String nt = ft.getText();
		
		
		// Only non-blank text raises the height, so a run of spaces cannot make a line taller.
		if(ft.getHeight()+Math.max(0, ft.getBaselineShift()) > getHeight() && !"".equals(nt.trim()))
			setHeight(ft.getHeight()+i+Math.max(0, ft.getBaselineShift()));
		descent = Math.max(descent, ft.getHeight()+i-ft.getAscent());
		// Blank text can set the ascent only while none has been recorded and the fragment ends at
		// offset 0.
		if((ascent < ft.getAscent() && !"".equals(nt.trim())) 
				|| (ascent == 0 && "".equals(nt.trim()) && ft.getEndOffset() == 0))
			ascent = ft.getAscent();
		// The sum of ascent and descent replaces the height only when it exceeds the current
		// height by more than 4 pixels.
		if(ascent + descent > getHeight()+4)
			setHeight(ascent+descent);
		// A no-wrap line holding only blank text gets height 1 so it is not zero-high.
		if(isNoWrap() && getHeight()==0 && "".equals(nt.trim()))
			setHeight(1);
			
		int j = ft.getWidth();
		int j2 = j;
		
		// For justified text the width is recomputed as word widths plus one space per gap, plus
		// leading and trailing spaces. For example, "ab cd" with words of 10 and 12 and a space of
		// 4 gives 14 + 16 - 4 = 26.
		if(!isJustifySkipped() && "justify".equalsIgnoreCase(textAlign)) {
			StringTokenizer st = new StringTokenizer(nt," ");
			int k = 0;
			int l = ft.getSpaceWidth();
			if(nt.startsWith(" "))
				k = k +l;

			while(st.hasMoreTokens()) {
				k = k + ft.stringWidth(st.nextToken())+l;
			}
			if(!nt.endsWith(" "))
				k = k -l;
			j2 = Math.max(0,k);
		}
		
		// If the spaced width overflows but the fragment's own width fits, the own width is
		// charged instead.
		if(j2 > availableWidth && j <= availableWidth) {
			j2 = j;
		}
		// A fragment that still does not fit is refused only when the line has a width and already
		// holds items, so the first fragment of a line is always taken.
		if(availableWidth -j2 < 0 && lineWidth > 0 && items!=null)
			return aOffset;
		usedWidth = usedWidth +j2;
		if(getMaxUsedWidth() < usedWidth)
			setMaxUsedWidth(usedWidth);
		availableWidth = availableWidth -j2;
			
		if(items==null)
			items = new ArrayList();
		// insert before the first placeholder fragment
		int k=0;
		for(; k < items.size(); k++) {
			Object o = items.get(k);
			if(o instanceof TextNode.Fragment)
				if(((TextNode.Fragment)o).isPlaceholder())
					break;
		}
		// Right-to-left fragments go to the front, ahead of any placeholder; other fragments go
		// just before the first placeholder fragment, or at the end when there is none.
		if(t.isRightToLeft())
			items.add(0,ft);
		else 
			items.add(k,ft);
		return ft.getEndOffset();
	}
	
	/**
	 * Returns false without changing anything when the box is too wide and is neither forced nor
	 * the first item on the line; the first item is always accepted.
	 */
	public boolean addBox(Style el, boolean aForce) {
		if(!isFirstInLine() && !aForce && el.getOuterWidth()>availableWidth)
			return false;
		setFirstInLine(false);
				
		// j is the box's baseline: the baseline of an InlineContainer or InputElement, or the full
		// height of an InlineWidget. -1 means no baseline is known.
		int j = -1;
		if(el instanceof InlineContainer)
			j = ((InlineContainer)el).getBaseline();
		if(el instanceof InputElement)
			j = ((InputElement)el).getBaseline();
		if(el instanceof InlineWidget)
			j = ((InlineWidget)el).getHeight();
	
		// A baseline strictly inside the box splits its height into ascent above and descent
		// below; otherwise the whole box sits above the baseline.
		if(j > 0 && j < el.getHeight()) {
			if(ascent < j)
				ascent = j;
			descent = Math.max(descent, el.getHeight()-j);
			if(ascent+descent > getHeight())
				setHeight(ascent+descent);
		} else {
			if(ascent < el.getHeight()) {
				ascent = el.getHeight();
				if(el.getHeight() > getHeight())
					setHeight(el.getHeight()+descent);
			}
		}
		usedWidth = usedWidth +el.getOuterWidth();
		if(getMaxUsedWidth() < usedWidth)
			setMaxUsedWidth(usedWidth);
		// Overflow is clamped to 0 so later text sees a full line rather than a negative width.
		availableWidth = availableWidth -el.getOuterWidth();
		if(availableWidth < 0)
			availableWidth = 0;
		if(items==null)
			items = new ArrayList();
		if(el.isRightToLeft())
			items.add(0,el);
		else
			items.add(el);
		return true;
	}
	
	/**
	 * aNextLen is the width of what must follow on a no-wrap line; the image is refused unless it
	 * leaves that much room.
	 */
	public boolean addImage(ImageElement el, boolean aForce, int aNextLen) {
		if(!isFirstInLine() && !aForce && el.getOuterWidth()>availableWidth)
			return false;
		if(isNoWrap() && !aForce && el.getOuterWidth()>availableWidth-aNextLen)
			return false;
		setFirstInLine(false);
				
		// "top" only raises the line height; "middle" puts half the image above the baseline and
		// half below; anything else, including the "bottom" default, places the whole image above
		// the baseline. paint uses the same three placements.
		String s = el.getProperty("vertical-align", "bottom");
		if(s!=null) {
			if(s.equalsIgnoreCase("top")) {
				if(el.getHeight() > getHeight())
					setHeight(el.getHeight());
			} else if(s.equalsIgnoreCase("middle")) {
				if(ascent < el.getHeight()/2)
					ascent = el.getHeight()/2;
				// For a 40-pixel image at middle with ascent 10, ascent becomes 20, the height
				// becomes 40 if that is larger, and the descent becomes at least 21.
				if(ascent+el.getHeight()/2 > getHeight()) {
					setHeight(ascent+el.getHeight()/2);
					descent = Math.max(descent, el.getHeight()/2+1);
				}
			} else {
				if(ascent < el.getHeight()) {
					ascent = el.getHeight();
					if(el.getHeight() > getHeight())
						setHeight(el.getHeight()+descent);
				}
			}
		}
		usedWidth = usedWidth +el.getOuterWidth();
		if(getMaxUsedWidth() < usedWidth)
			setMaxUsedWidth(usedWidth);
		availableWidth = availableWidth -el.getOuterWidth();
		availableWidth = Math.max(0,availableWidth);
		if(items==null)
			items = new ArrayList();
		if(el.isRightToLeft())
			items.add(0,el);
		else
			items.add(el);
		return true;
	}

	/**
	 * Same fitting and vertical-align rules as addImage, applied to an embedded object.
	 */
	public boolean addObject(ObjectElement el, boolean aForce, int aNextLen) {
		if(!isFirstInLine() && !aForce && el.getOuterWidth()>availableWidth)
			return false;
		if(isNoWrap() && !aForce && el.getOuterWidth()>availableWidth-aNextLen)
			return false;
		setFirstInLine(false);
				
		String s = el.getProperty("vertical-align", "bottom");
		if(s!=null) {
			if(s.equalsIgnoreCase("top")) {
				if(el.getHeight() > getHeight())
					setHeight(el.getHeight());
			} else if(s.equalsIgnoreCase("middle")) {
				if(ascent < el.getHeight()/2)
					ascent = el.getHeight()/2;
				if(ascent+el.getHeight()/2 > getHeight()) {
					setHeight(ascent+el.getHeight()/2);
					descent = Math.max(descent, el.getHeight()/2+1);
				}
			} else {
				if(ascent < el.getHeight()) {
					ascent = el.getHeight();
					if(el.getHeight() > getHeight())
						setHeight(el.getHeight()+descent);
				}
			}
		}
		usedWidth = usedWidth +el.getOuterWidth();
		if(getMaxUsedWidth() < usedWidth)
			setMaxUsedWidth(usedWidth);
		availableWidth = availableWidth -el.getOuterWidth();
		availableWidth = Math.max(0,availableWidth);
		if(items==null)
			items = new ArrayList();
		if(el.isRightToLeft())
			items.add(0,el);
		else
			items.add(el);
		return true;
	}

	/**
	 * Places a nested block context inline, using its own baselines: "text-top" aligns its first
	 * baseline, "middle" its center, and anything else, including the "text-bottom" default, its
	 * last baseline with the line's baseline. Each branch adds one pixel to the descent.
	 */
	public boolean addInlineBox(DocumentContext box, boolean aForce, int aNextLen) {
		if(!isFirstInLine() && !aForce && box.getOuterWidth()>availableWidth)
			return false;
		if(isNoWrap() && !aForce && box.getOuterWidth()>availableWidth-aNextLen)
			return false;
		setFirstInLine(false);
				
		String s = box.getProperty("vertical-align", "text-bottom");
		if(s!=null) {
			if(s.equalsIgnoreCase("text-top")) {
				descent = Math.max(descent, box.getHeight()-box.getFirstBaseline()+1);
				ascent = Math.max(ascent, box.getFirstBaseline());
				if(descent + ascent > getHeight())
					setHeight(descent + ascent);
			} else if(s.equalsIgnoreCase("middle")) {
				descent = Math.max(descent, box.getHeight()/2+1);
				ascent = Math.max(ascent, box.getHeight()/2);
				if(descent + ascent > getHeight())
					setHeight(descent + ascent);
			} else {
				descent = Math.max(descent, box.getHeight()-box.getLastBaseline()+1);
				ascent = Math.max(ascent, box.getLastBaseline());
				if(descent + ascent > getHeight())
					setHeight(descent + ascent);
			}
		}
		usedWidth = usedWidth +box.getOuterWidth();
		if(getMaxUsedWidth() < usedWidth)
			setMaxUsedWidth(usedWidth);
		availableWidth = availableWidth -box.getOuterWidth();
		availableWidth = Math.max(0,availableWidth);
		if(items==null)
			items = new ArrayList();
		if(box.isRightToLeft())
			items.add(0,box);
		else
			items.add(box);
		return true;
	}

	/**
	 * Always accepts the leader, aligning it on its dot baseline from measureDots. It then sets
	 * availableWidth to 0, so later unforced boxes, images and objects of any width are refused.
	 */
	public boolean addLeader(DotsElement L, boolean aForce) {
		setFirstInLine(false);
		int i = L.measureDots();		
		descent = Math.max(descent, L.getHeight()-i);
		if(ascent < i)
			ascent = i;
		
		if(ascent+descent > getHeight())
			setHeight(ascent+descent);
		usedWidth = usedWidth +L.getOuterWidth();
		if(getMaxUsedWidth() < usedWidth)
			setMaxUsedWidth(usedWidth);
		availableWidth = 0;
		if(items==null)
			items = new ArrayList();
		items.add(L);
		return true;
	}

	/**
	 * True when the line is empty or every item is a text fragment made only of whitespace; any
	 * non-text item makes the line non-blank.
	 */
	public boolean isBlank() {
		if(items==null || items.isEmpty())
			return true;
		Iterator iter = items.iterator();
		while(iter.hasNext()) {
			Object o = iter.next();
			if(o instanceof TextNode.Fragment) {
				String s = ((TextNode.Fragment)o).getText();
				for(int i=0;i<s.length();i++)
					if(!Character.isWhitespace( s.charAt(i) ))
						return false;
			} else
				return false;
		}
		return true;
	}
	
	/**
	 * Removes only the width of the last fragment's trailing space; the fragment stays in the
	 * list. Right-to-left fragments are skipped, maxUsedWidth is reset to the reduced usedWidth,
	 * and an overfull line gets no width back.
	 */
	public void removeLastText() {
		if(items==null || items.isEmpty())
			return;
		Object o = items.get(items.size()-1);
		if(!(o instanceof TextNode.Fragment))
			return;
		TextNode.Fragment ft = (TextNode.Fragment)o;
		if(ft.isRightToLeft())
			return;
		int i = ft.getTrailingSpaceWidth();
		usedWidth = usedWidth -i;
		setMaxUsedWidth(usedWidth);
		if(availableWidth >= 0)
			availableWidth = availableWidth +i;
	}
	
	/**
	 * Returns aOffset plus the line's top and height, which is the line's bottom edge measured
	 * from aOffset.
	 */
	public int getWidthWithin(int aOffset) {
		return aOffset +getTopOffset()+getHeight();
	}

	public int getOffsetBefore(int aTarget) {
		return aTarget +getTopOffset();
	}

	public int getUsedWidth() {
		return usedWidth;
	}
	
	/**
	 * Returns the line height, not the ascent field; getLayer returns the ascent field.
	 */
	public int getAscent() {
		return getHeight();
	}

	public int getTopOffset() {
		return getTop();
	}
	
	/**
	 * Debug text: the box from describe, any left indent, then each fragment's text in brackets
	 * and each image's src; other item kinds are left out.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(describe());
		if(getLeft()>0) sb.append("<- ").append(getLeft()).append(" ->");
		if(items==null)
			return sb.toString();
		Object x;
		for(Iterator iter = items.iterator(); iter.hasNext(); ) {
			x=iter.next();
			if(x instanceof TextNode.Fragment)
				sb.append('[').append(((TextNode.Fragment)x).getText()).append(']');
			if(x instanceof ImageElement)
				sb.append("[img src=").append(((ImageElement)x).getProperty("src",null)).append(']');
		}
		return sb.toString();
	}
	
	/**
	 * Draws the line at dx + left and dy + top. Text baselines land at dy + ascent plus each
	 * fragment's baseline shift. Text paths other than tooltips, hyperlinks and destinations
	 * require g to be a PD4Device whenever PDF generation or tooltips are enabled, because of the
	 * casts below.
	 */
	public void paint(int dx, int dy, Rectangle rect, Graphics g) {
		if(items==null)
			return;
		
		// will this line be justified?
		boolean justify = "justify".equalsIgnoreCase(textAlign);
		
		// Before aligning, the last fragment's trailing space is moved from used to available
		// width so alignment ignores it. A right-to-left final fragment marks the line for full
		// distribution.
		boolean distributeAll = false;
		if(!items.isEmpty()) {
			Object o = items.get(items.size()-1);
			if(o instanceof TextNode.Fragment) {
				TextNode.Fragment ft = (TextNode.Fragment)o;
				int i = ft.getTrailingSpaceWidth();
				distributeAll = ft.getTextNode().isRightToLeft();
				availableWidth = availableWidth +i;
				usedWidth = usedWidth -i;
				setMaxUsedWidth(usedWidth);
			}
		}
		
		// textDX and textDY hold the previous item's own offset, which is undone at the top of the
		// next iteration so offsets do not add up across items.
		int textDX = 0, textDY = 0, saveDX;
		dx = dx +getLeft();
		dy = dy +getTop();
		
		saveDX = dx;	
			
		// Right alignment shifts the start by the free width, as does a right-to-left justified
		// line whose justification is skipped; centering shifts it by half. A negative free width
		// counts as 0.
		if("right".equalsIgnoreCase(textAlign)
			|| (justify && distributeAll && isJustifySkipped()) )
			dx += Math.max(0, availableWidth);
		if("center".equalsIgnoreCase(textAlign))
			dx = Math.max(0, dx + Math.max(0, availableWidth)/2);
		
		// find out how wide will be used space if distributed
		int availableSpace = 0;
		int numSpaces = 0;
		int numSpaces2 = 0;
		int remainder = 0;
		// ft keeps the last item after the loop, so a trailing space on the final LTR fragment and
		// a leading space on the first one are not counted as gaps.
		if(!isJustifySkipped() && availableWidth>=0 && justify) {
			Object ft = null;
			for(Iterator iter = items.iterator(); iter.hasNext(); ) {
				ft = iter.next();
				if(ft instanceof TextNode.Fragment)
					numSpaces = numSpaces +((TextNode.Fragment)ft).getSpaceCount();
			}
			if(ft instanceof TextNode.Fragment && !((TextNode.Fragment)ft).isRightToLeft() && ((TextNode.Fragment)ft).getText().endsWith(" "))
				numSpaces--;
			if(!items.isEmpty() && items.get(0) instanceof TextNode.Fragment) {
				TextNode.Fragment fb = (TextNode.Fragment)items.get(0);
				if(!fb.isRightToLeft() && fb.getText().startsWith(" "))
					numSpaces--;
			}
			// The free width is spread over the gaps, and the first gaps take one extra pixel each
			// until the remainder runs out. For example, 23 pixels over 5 gaps gives numSpaces2 =
			// 4 and remainder 3, so the gaps widen by 5, 5, 5, 4 and 4. With a single gap nothing
			// is spread.
			if(numSpaces>1) {
				if(availableWidth<0) 
					numSpaces2 = 0;
				else {
					numSpaces2 = availableWidth/numSpaces;
					remainder = availableWidth%numSpaces;
				}
				availableSpace = availableWidth;
			}
		}
		
		Color c = g.getColor();
		// stx1 is the right end of the last word background filled in justify mode, so the next
		// fill also covers the gap before the next word. strikeStart is the x where the current
		// run of the same decoration began, so decoration lines span several fragments.
		int stx1 = -1;
		int decoration = 0, strikeStart=-1;
		Object o;

		for(Iterator iter = items.iterator(); iter.hasNext(); ) {
			o = iter.next();
			dx = dx - textDX;
			dy = dy - textDY;
			
			
			if(o instanceof TextNode.Fragment) {
				TextNode.Fragment ft = (TextNode.Fragment) o;
				TextNode t = ft.getTextNode();
				textDX = t.getOffsetX();
				textDY = t.getOffsetY();
				dx += textDX;
				dy += textDY;

				Color c2 = ft.getColor();
				Color c3 = ft.getBackground();
				// In justify mode the background is filled word by word further down instead.
				if(c3 != null && (!justify || isJustifySkipped())) {
					g.setColor(c3);
					g.fillRect(dx, dy + ascent - ft.getAscent(), ft.getWidth(), ft.getHeight());
				}
				// strikeStart restarts when the decoration changes and is cleared when the
				// fragment has none.
				int decoration2 = decoration;
				decoration = ft.getDecoration();
				if(decoration > 0 && strikeStart < 0)
					strikeStart = dx;
				if(decoration < 1)
					strikeStart = -1;
				else if(decoration != decoration2)
					strikeStart = dx;
				
				// The tooltip and link rectangles span the fragment's box, whose top is dy +
				// ascent - fragment ascent.
				if(ft.getOptions().isGenerateTooltips()) {
					String s = t.getProperty("title", (String)null, true);
					if(s!=null)
						((PD4Device)g).addAnnotation(new Rectangle(dx, dy + ascent - ft.getAscent(), ft.getWidth(), ft.getHeight()), s);
				}
				if(ft.getOptions().isPdfGeneration()) {
					// add hyperlink
					if(!(ft.getOptions().isDisableHyperlinks())) {
						String href = t.getHref();
						if(href!=null) {
							String target = t.getTitle();
							if(target==null)
								target = href;						
							((PD4Device)g).addHyperlink(new Rectangle(dx, dy + ascent - ft.getAscent(), ft.getWidth(), ft.getHeight()), 
								href, ft.getOptions().getBase(), target);
						}
					}
					// register destination if name is defined
					String anchorName = t.getAnchorName();
					if(anchorName!=null)
						((PD4Device)g).addDestination(dy + ascent - ft.getAscent(), anchorName);
					//...or id
					String id = t.getId();
					// An id registers a destination and, when enabled, a bookmark titled with the
					// title or else the fragment text.
					if(id!=null) {
						((PD4Device)g).addDestination(dy + ascent - ft.getAscent(), id);
						// add bookmark titled with the title or the text
						if(ft.getOptions().isGenerateBookmarksFromAnchors()) {
							String title = t.getTitle();
							if(title==null)
								title = ft.getText();
							((PD4Device)g).addBookmark(dy + ascent - ft.getAscent(), id, title);
						}
					}
				}
				
				if(ft.getOptions().isPdfGeneration()) {
					StyledFont fm = ft.getMetrics();
					((PD4Device)g).setFont(fm);
				} else {
					// Outside PDF output the AWT font is derived with the bold and italic bits
					// taken from the fragment's metrics.
					Font f = ft.getFont();
					int st = f.getStyle();
					if(ft.getMetrics().isBold())
						st = st | Font.BOLD;
					if(ft.getMetrics().isItalic())
						st = st | Font.ITALIC;
					g.setFont(f.deriveFont(st));
				}

				if(justify && !isJustifySkipped()) {
					String s = ft.getText();
					StringTokenizer st = new StringTokenizer(s," ");
					int l2 = 0;
					int l = ft.getSpaceWidth();
					if(s.startsWith(" "))
						l2 = l2 +l;
					while(st.hasMoreTokens()) {
						l2 = l2 + ft.stringWidth(st.nextToken())+l;
					}
					if(!s.endsWith(" "))
						l2 = l2 -l;
					l2 = Math.max(0,l2);
					
					// overflow is how much wider the spaced width is than the measured width; each
					// gap shrinks by one pixel while it stays positive.
					int overflow = 0;
					if(ft.getWidth() < l2) {
						overflow = l2-ft.getWidth();
					}
					
					// A leading space moves the pen by one space plus that gap's share of the free
					// width.
					if(s.startsWith(" ")) {
						if(availableSpace>0)
							availableSpace = availableSpace -numSpaces2-(remainder>0?1:0);
						dx = dx +ft.getSpaceWidth()+numSpaces2+(remainder>0?1:0);
						remainder = remainder-1;
						remainder = Math.max(0,remainder);
					}

					StringTokenizer st2 = new StringTokenizer(s," ");
					
					while(st2.hasMoreTokens()) {
						String stn = st2.nextToken();
						// The last word of the whole line is drawn flush with saveDX + lineWidth
						// whenever the line has gaps, which absorbs any pixels left over by
						// rounding.
						int w = ft.stringWidth(stn);
						
						// the last word of the line is aligned to the right edge
						if(!iter.hasNext() && !st2.hasMoreTokens() && numSpaces > 0)
							dx = saveDX+lineWidth-w;

						if(c3!=null) {
							if(stx1 < 0)
								stx1 = dx;
							Color c4 = g.getColor();
							g.setColor(c3);
							g.fillRect(stx1, dy + ascent - ft.getAscent(), dx-stx1+w, ft.getHeight());
							g.setColor(c4);
							stx1 = dx+w;
						} else
							stx1=-1;
						
						g.setColor(c2);
						g.drawString(stn, dx, dy + ascent + ft.getBaselineShift());

						dx = dx +w;
						
						// A gap follows every word except the last, and the last too when the text
						// ends with a space.
						if(st2.hasMoreTokens() || s.endsWith(" ")) {
							if(availableSpace>0)
								availableSpace = availableSpace -numSpaces2-(remainder>0?1:0);
							
							dx = dx +ft.getSpaceWidth()+numSpaces2+(remainder>0?1:0)-(overflow>0?1:0);
							overflow--;
							remainder = remainder-1;
							remainder = Math.max(0,remainder);
						}
					}
					
					// Bit 1 draws 2 pixels below the baseline, bit 2 one third of the font size
					// above it, and bit 4 five sixths of the size plus one above it. In justify
					// mode each line runs from strikeStart to the pen.
					if((decoration & 1) > 0) {
						int i = dy + ascent + ft.getBaselineShift()+2;
						g.drawLine(strikeStart, i, dx, i);
					}
					if((decoration & 2) > 0) {
						int i = dy + ascent + ft.getBaselineShift()- (int)ft.getMetrics().getSize()/3;
						g.drawLine(strikeStart, i, dx, i);
					}
					if((decoration & 4) > 0) {
						int i = dy + ascent + ft.getBaselineShift()- (int)ft.getMetrics().getSize()*5/6-1;
						g.drawLine(strikeStart, i, dx, i);
					}

				} else {
					// Unjustified text is drawn as one string, and its decoration lines cover just
					// the fragment's width.
					g.setColor(c2);
					g.drawString(ft.getText(), dx, dy + ascent + ft.getBaselineShift());
					stx1 = -1;
					if((decoration & 1) > 0) {
						int i = dy + ascent + ft.getBaselineShift()+2;
						g.drawLine(dx, i, dx+ft.getWidth(), i);
					}
					if((decoration & 2) > 0) {
						int i = dy + ascent + ft.getBaselineShift()- (int)ft.getMetrics().getSize()/3;
						g.drawLine(dx, i, dx+ft.getWidth(), i);
					}
					if((decoration & 4) > 0) {
						int i = dy + ascent + ft.getBaselineShift()- (int)ft.getMetrics().getSize()*5/6-1;
						g.drawLine(dx, i, dx+ft.getWidth(), i);
					}
					dx = dx +ft.getWidth();
				}
			} else if(o instanceof DotsElement) {
				DotsElement L = (DotsElement)o;
				textDX = L.getOffsetX();
				textDY = L.getOffsetY();
				dx += textDX;
				dy += textDY;
				int x = dx, y = dy; 
				// The leader fills from the pen to saveDX + maxUsedWidth, the line's widest used
				// extent.
				int x1 = saveDX + getMaxUsedWidth();
				int x2 = x1 - x;

				// Painting stops at any leader, whether suppressed or drawn, so items after it in
				// the list are not painted.
				if(L.isSuppressed()) {
					x = x + x2;
					break;
				}
			
				Color clr = L.getBackground();
				if(clr != null) {
					g.setColor(clr);
					g.fillRect(x, y + ascent - L.measureDots(), x2, L.getHeight());
				}
				g.setColor(L.getColor());
				
				if(L.getOptions().isPdfGeneration()) {
					StyledFont fm = L.getMetrics();
					((PD4Device)g).setFont(fm);
				} else {
					Font f = L.getFont();
					int st = Font.PLAIN;
					if(L.getMetrics().isBold())
						st = st | Font.BOLD;
					if(L.getMetrics().isItalic())
						st = st | Font.ITALIC;
					g.setFont(f.deriveFont(st));
				}
					
				// dots are drawn from the right edge leftwards
				int i = x2/L.getDotWidth();
				// For example, 50 pixels with a dot width of 6 draws 8 " ." strings, the last one
				// starting 48 pixels left of the right edge.
				for(int j=0; j< i; j++) {
					x1 = x1 - L.getDotWidth();
					g.drawString(" .", x1, y + ascent);
				}
				x = x1;
				break;
			} else if(o instanceof ImageElement) {
				ImageElement im = (ImageElement)o;
				textDX = im.getOffsetX();
				textDY = im.getOffsetY();
				dx = dx +textDX;
				dy = dy +textDY;
				// The placement matches addImage: top draws at the line top, middle centers on the
				// baseline, and anything else, including a missing value, puts the image's bottom
				// on the baseline.
				String s1 = im.getProperty("vertical-align", "bottom");
				if(s1!=null) {
					// bottom + invalid values
					if(s1.equalsIgnoreCase("top")) 
						im.paint(dx, dy, rect, g);
					else if(s1.equalsIgnoreCase("middle")) 
						im.paint(dx, dy + ascent - im.getHeight()/2, rect, g);
					else	
						im.paint(dx, dy + ascent - im.getHeight(), rect, g);
				} else
					im.paint(dx, dy + ascent - im.getHeight(), rect, g);
				dx = dx +im.getOuterWidth();
			} else if(o instanceof ObjectElement) {
				ObjectElement im = (ObjectElement)o;
				textDX = im.getOffsetX();
				textDY = im.getOffsetY();
				dx = dx +textDX;
				dy = dy +textDY;
				String s1 = im.getProperty("vertical-align", "bottom");
				if(s1!=null) {
					// bottom + invalid values
					if(s1.equalsIgnoreCase("top")) 
						im.paint(dx, dy, rect, g);
					else if(s1.equalsIgnoreCase("middle")) 
						im.paint(dx, dy + ascent - im.getHeight()/2, rect, g);
					else	
						im.paint(dx, dy + ascent - im.getHeight(), rect, g);
				} else
					im.paint(dx, dy + ascent - im.getHeight(), rect, g);
				dx = dx +im.getOuterWidth();
			} else if(o instanceof DocumentContext) {
				DocumentContext box = (DocumentContext)o;
				// The box's top margin is subtracted so its content, not its margin, lines up with
				// the chosen baseline; no per-item offset is applied to these boxes.
				String s1 = box.getProperty("vertical-align", "text-bottom");
				if(s1!=null) {
					if(s1.equalsIgnoreCase("text-top")) 
						box.paint(dx, dy - box.getTopMargin() + ascent - box.getFirstBaseline(), rect, g);
					else if(s1.equalsIgnoreCase("middle")) 
						box.paint(dx, dy - box.getTopMargin() + ascent - box.getHeight()/2, rect, g);
					else	
						box.paint(dx, dy - box.getTopMargin()  + ascent - box.getLastBaseline(), rect, g);
				} else
					box.paint(dx, dy - box.getTopMargin() + ascent - box.getLastBaseline(), rect, g);
				dx = dx +box.getOuterWidth();

			} else if(o instanceof InlineContainer) {
				InlineContainer box = (InlineContainer)o;
				textDX = box.getOffsetX();
				textDY = box.getOffsetY();
				dx = dx +textDX;
				dy = dy +textDY;
				// Bottom-aligned containers and the default both put the box bottom on the
				// baseline; only baseline-aligned ones use their own baseline.
				if(box.isBottomAligned()) {
					box.paint(dx, dy + ascent - box.getHeight(), rect, g);
					dx = dx +box.getOuterWidth();
				} else if(box.isBaselineAligned()) {
					box.paint(dx, dy + ascent - box.getBaseline(), rect, g);
					dx = dx +box.getOuterWidth();
				} else {  
					box.paint(dx, dy + ascent - box.getHeight(), rect, g);
					dx = dx +box.getOuterWidth();
				}
			} else if(o instanceof InputElement) {
				InputElement box = (InputElement)o;
				// Inputs always sit on their own baseline and apply no item offset.
				box.paint(dx, dy + ascent - box.getBaseline(), rect, g);
				dx = dx +box.getOuterWidth();
			} else if(o instanceof InlineWidget) {
				InlineWidget box = (InlineWidget)o;
				textDX = box.getOffsetX();
				textDY = box.getOffsetY();
				dx = dx +textDX;
				dy = dy +textDY;
				box.paint(dx, dy + ascent - box.getHeight(), rect, g);
				dx = dx +box.getOuterWidth();
			} else if(o instanceof InlineElement) {
				InlineElement box = (InlineElement)o;
				box.paint(dx, dy + ascent - box.getHeight(), rect, g);
				dx = dx +box.getOuterWidth();		
			}
		}
		// The caller's color is restored; the font set while drawing text is not.
		g.setColor(c);
	}

	public int getLayer() {
		return ascent;
	}

	/**
	 * Bits of flags: 1 first in line, 2 no wrap, 4 justify skipped, 8 breakable, 16 finished, 32
	 * closed. Each getter and setter pair below touches only its own bit.
	 */
	public boolean isFirstInLine() {
		return (flags&1)>0;
	}

	public void setFirstInLine(boolean b) {
		if(b)
			flags |= 1;
		else
			flags &= ~1;
	}

	public boolean isNoWrap() {
		return (flags&2)>0;
	}

	public void setNoWrap(boolean b) {
		if(b)
			flags |= 2;
		else
			flags &= ~2;
	}

	public boolean isJustifySkipped() {
		return (flags&4)>0;
	}

	public void setJustifySkipped(boolean b) {
		if(b)
			flags |= 4;
		else
			flags &= ~4;
	}

	public boolean isBreakable() {
		return (flags&8)>0;
	}

	public void setBreakable(boolean b) {
		if(b)
			flags |= 8;
		else
			flags &= ~8;
	}

	public boolean isFinished() {
		return (flags&16)>0;
	}
	
	public void setFinished(boolean b) {
		if(b)
			flags |= 16;
		else
			flags &= ~16;
	}
	
	public boolean isClosed() {
		return (flags&32)>0;
	}
	
	public void setClosed(boolean b) {
		if(b)
			flags |= 32;
		else
			flags &= ~32;
	}
	
	/**
	 * Sets left, top, maxUsedWidth and height directly; left and maxUsedWidth are truncated to
	 * short.
	 */
	public void setBox(int ix, int iy, int mx, int ih) {
		left = (short)ix;
		top = (int)iy;
		maxUsedWidth = (short)mx;
		height = ih;
	}
	
	/**
	 * Formats the box as [left,top,maxUsedWidth,height].
	 */
	public String describe() {
		return new StringBuffer().append("[").append(left).append(",").append(top).append(",").append(maxUsedWidth).append(",").append(height).append("]").toString();
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int i) {
		height = i;
	}

	public int getMaxUsedWidth() {
		return maxUsedWidth;
	}

	/**
	 * The cast to short wraps widths above 32767.
	 */
	public void setMaxUsedWidth(int i) {
		maxUsedWidth = (short)i;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
