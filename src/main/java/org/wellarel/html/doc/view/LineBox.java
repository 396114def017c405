/*
 * Lays out one line of inline content and paints it. Text runs, images, embeds, inline blocks,
 * form elements, borders, leaders and markers are added one at a time, and each add checks the
 * remaining width before charging its advance to the line. Each add also raises the shared ascent
 * and descent, so every item sits on a common baseline at maxAscent below the line's top. During
 * painting, the items are walked in list order. The line applies text-align, spreads extra space
 * across gaps for justified text, and sends links, anchors and bookmarks to the PDF device when
 * PDF output is on.
 */
package org.wellarel.html.doc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.BorderBox;
import org.wellarel.html.doc.ContentBox;
import org.wellarel.html.doc.Container;
import org.wellarel.html.doc.EmbedBox;
import org.wellarel.html.doc.FlowItem;
import org.wellarel.html.doc.FormElement;
import org.wellarel.html.doc.LayoutContext;
import org.wellarel.html.doc.LeaderBox;
import org.wellarel.html.doc.MarkerBox;
import org.wellarel.html.doc.TextEscaper;
import org.wellarel.html.doc.TextEscaper.TextRun;
import org.wellarel.pd4ml.pdf.PD4Device;

public final class LineBox extends Box {
	/**
	 * Width still free on the line. Text layout can push it below zero when the first run is wider
	 * than the line, while the box-adding methods clamp it at zero.
	 */
	private int availableWidth;
	/**
	 * Sum of the advances charged so far. Trailing whitespace moves it up or down through
	 * reclaimLastText, retractLastText and paint.
	 */
	private int usedWidth = 0;
	/**
	 * Target line width. It is reduced when a text indent is reserved, and the last justified
	 * token is pinned to its right edge.
	 */
	private int maxWidth = 0;
	/**
	 * Items in paint order: TextRun objects and layout boxes. Prepended items go to index 0, and
	 * text is inserted before the first line-break run.
	 */
	private List items;
	/**
	 * Largest height above the shared baseline among the items added so far; paint offsets every
	 * item from the line top by this value.
	 */
	private int maxAscent = 0;
	/**
	 * Largest extent below the shared baseline; maxAscent plus maxDescent is the height the line
	 * grows to.
	 */
	private int maxDescent = 0;
	/**
	 * CSS text-align value read from the context; paint compares it case-insensitively against
	 * right, center and justify.
	 */
	private String textAlign;

	private short flags = 3 /* wrap, stretched */;
	/**
	 * Horizontal offset of the line. It is stored as a short, and reserving an indent in
	 * layoutInline adds to it.
	 */
	private short left = 0;
	private int top = 0;
	/**
	 * Stored as a short, so widths must stay within the short range.
	 */
	private short width = 0;
	private int height = 0;

	public LineBox(
			LayoutContext ctx,
			Box parent,
			int x, 
			int y, 
			int maxWidth,
			boolean stretched) {
		// A negative width is clamped to zero, so the line starts with no free space instead of a
		// negative budget.
		int w = Math.max(0, maxWidth);
		setBounds(x, y, w, 0);
		this.parent = parent;
		this.availableWidth = w;
		this.maxWidth = w;
		setStretchable(stretched);
		
		// When the style sets no text-align, right-to-left contexts align right and all others
		// align left.
		String def = "left";
		
		if (ctx.isRtl()) {
			def = "right";
		}
		
		this.textAlign = ctx.getStyle("text-align", def);
	}
	
	/**
	 * Shrinks or widens the line and moves availableWidth by the same amount, so the used part
	 * stays charged; for example, maxWidth 500 to 400 with 300 free leaves 200 free.
	 */
	public void setMaxWidth(int maxWidth) {
		setWidth(maxWidth);
		int diff = this.maxWidth - maxWidth;
		availableWidth -= diff;
		this.maxWidth = maxWidth;
	}
	
	public int getAvailableWidth() {
		return availableWidth;
	}
	
	/**
	 * Charges the trailing width of a reclaimable last text run to the line, so its trailing space
	 * counts against the remaining width; non-text or empty lines are left as they are.
	 */
	public void reclaimLastText() {
		if (items == null || items.isEmpty()) {
			return;
		}
		Object obj = items.get(items.size() - 1);
		if (!(obj instanceof TextRun)) {
			return;
		}
		TextRun lastText = (TextRun)obj;
		if (lastText.isReclaimable()) {
			int trailingWidth = lastText.getTrailingWidth();
			usedWidth += trailingWidth;
			availableWidth -= trailingWidth;
		}
	}
	
	/**
	 * Lays out the next run from text and places it on the line. It returns the run's consumed
	 * count when the run is placed or ends the line, and returns lastyPos unchanged when nothing
	 * is added.
	 */
	public int layoutInline(
			int lastyPos, 
			TextEscaper text, 
			boolean hasNext,
			boolean hasPrev) {
		
		// The line already overflowed and no more text follows, so there is nothing to place.
		if (availableWidth < 0 && !hasNext) {
			return lastyPos;
		}
		
		// On an inline-flowing line that still allows wrapping, a nonzero text width that fits is
		// reserved once, before any text. It shrinks both the free and maximum width, and the
		// overflow flag stops a second reservation.
		if (!isOverflow() && isWrapAllowed() && isInlineFlowing() && text.getTextWidth() != 0 && text.getTextWidth() < availableWidth) {
			// A prepended run is placed at the start and does not shift the line's left offset.
			if (!text.isPrepended()) {
				left += text.getTextWidth();
			}
			availableWidth -= text.getTextWidth(); 
			maxWidth -= text.getTextWidth(); 
			setOverflow(true);
		}
		
		// When more text follows, the fixed value 31767 is passed instead of the free width, so
		// the run is laid out without the line's limit.
		TextRun run = text.layoutRun(
				lastyPos, 
				hasNext ? 31767 : availableWidth, 
				isWrapAllowed(), 
				isStretchable(),
				false,
				hasPrev);

		// A complete run that did not overflow, or a run that ends an inline-flowing line, is
		// reported without being added to this line.
		if (run.isComplete() && !run.isOverflowed()) {
			return run.getConsumed();
		} else {
			if (isInlineFlowing() && isWrapAllowed() && run.endsLine()) {
				return run.getConsumed();
			} else if (isInlineFlowing() && run.getRunWidth() > availableWidth && run.endsLine()) {
				return run.getConsumed();
			}
		}

		// From here on the line holds content, so later boxes are rejected when they do not fit
		// and overflow is not allowed.
		setWrapAllowed(false);

		// When decoration bit 1 is set, one extra pixel is added to the height and descent,
		// because paint draws that line two pixels below the baseline.
		int dashsize = 0;
		if ((run.getDecoration() & 1) > 0) {
			dashsize = 1;
		}

		String fragment = run.getText();

		// Only runs with visible text raise the height; whitespace-only fragments do not stretch
		// the line.
		if (run.getRunHeight() + Math.max(0, run.getBaseline()) > getHeight2() && !"".equals(fragment.trim())) {
			setHeight(run.getRunHeight() + dashsize + Math.max(0, run.getBaseline()));
		}
		maxDescent = Math.max(maxDescent, run.getRunHeight() + dashsize - run.getAscent());
		// A whitespace-only run that consumed nothing can still set the ascent, but only while no
		// ascent is known yet, so an empty line keeps a baseline.
		if ((maxAscent < run.getAscent() && !"".equals(fragment.trim())) 
				|| (maxAscent == 0 && "".equals(fragment.trim()) && run.getConsumed() == 0)) {
			maxAscent = run.getAscent();
		}
		// The height is rebuilt from ascent plus descent only when that sum exceeds the current
		// height by more than 4 pixels.
		if (maxAscent + maxDescent >  getHeight2() + 4) {
			setHeight(maxAscent + maxDescent);
		}
		
		// A stretchable line holding only whitespace gets height 1, so it is not zero-high.
		if (isStretchable() && getHeight2() == 0 && "".equals(fragment.trim())) {
			setHeight(1);
		}
		
		int adv = run.getRunWidth();
		
		// For justified text, the advance is re-measured word by word with one space width per
		// gap. For example, " ab cd" with space 4 and words 10 and 12 gives 4+14+16=34, minus 4
		// for no trailing space, which is 30.
		if (!isJustifySuppressed()) {
			if ("justify".equalsIgnoreCase(textAlign)) {
				StringTokenizer st = new StringTokenizer(fragment, " ");
				adv = 0;

				int sw = run.getSpaceWidth();
				if (fragment.startsWith(" ")) {
					adv += sw;
				}
				while (st.hasMoreTokens()) {
					int w = run.measure(st.nextToken());
					adv += w + sw;
				}
				if (!fragment.endsWith(" ")) {
					adv -= sw;
				}
				adv = Math.max(0, adv);
			}
		}
		
		// If the re-measured advance does not fit but the run's own width does, the run's own
		// width is used, so justification does not push out a fitting run.
		if (adv > availableWidth && run.getRunWidth() <= availableWidth) {
			adv = run.getRunWidth();
		}

		// An item that does not fit is rejected, but only when the line already has items and a
		// positive width; the first run is always accepted, even if it drives availableWidth
		// negative.
		if (availableWidth - adv < 0 && maxWidth > 0 && items != null) {
			return lastyPos;
		}

		usedWidth += adv;
		if (getWidth2() < usedWidth) {
			setWidth(usedWidth);
		}
		availableWidth -= adv;
	
		if (items == null) {
			items = new ArrayList();
		}

		// Finds the first line-break run, or the list end; the new run goes before it, so a break
		// stays after the text of its line.
		int offset;
		for (offset = 0; offset < items.size(); offset++) {
			Object obj = items.get(offset);
			if (obj instanceof TextRun) {
				if (((TextRun)obj).isLineBreak()) {
					break;
				}
			}
		}
		
		if (text.isPrepended()) {
			items.add(0, run);
		} else {
			items.add(offset, run);
		}

		return run.getConsumed();
	}
	
	/**
	 * Adds a generic flow item. It fails only when the line already holds content, overflow is not
	 * allowed, and the advance exceeds the free width.
	 */
	public boolean addElement(FlowItem box, boolean allowOverflow) {
		if (!isWrapAllowed() && !allowOverflow  && box.getAdvance() > availableWidth) {
			return false;
		}
		
		setWrapAllowed(false);

		// The ascent comes from the box type, and later checks override earlier ones. For a
		// BorderBox it equals the full height, so the whole box counts as ascent.
		int boxMaxAscent = -1;
		if (box instanceof ContentBox) {
			boxMaxAscent = ((ContentBox)box).getAltBaseline();
		}
		if (box instanceof FormElement) {
			boxMaxAscent = ((FormElement)box).getBaseline();
		}
		if (box instanceof BorderBox) {
			boxMaxAscent = ((BorderBox)box).getHeight();
		}
		// An ascent strictly inside the box splits it around the baseline; for example, height 20
		// with baseline 15 gives ascent 15 and descent 5.
		if (boxMaxAscent > 0 && boxMaxAscent < box.getHeight()) {
			if (maxAscent < boxMaxAscent) {
				maxAscent = boxMaxAscent;
			}
			maxDescent = Math.max(maxDescent, box.getHeight() - boxMaxAscent);
			if (maxAscent + maxDescent > getHeight2()) {
				setHeight(maxAscent + maxDescent);
			}
		} else if (maxAscent < box.getHeight()) {
			maxAscent = box.getHeight();
			if (box.getHeight() > getHeight2()) {
				setHeight(box.getHeight() + maxDescent);
			}
		}

		usedWidth += box.getAdvance();
		if (getWidth2() < usedWidth) {
			setWidth(usedWidth);
		}
		
		availableWidth -= box.getAdvance();
		// Unlike text layout, box adds never leave a negative free width.
		availableWidth = Math.max(0, availableWidth);  
			
		if (items == null) {
			items = new ArrayList();
		}
		
		// A prepended box goes to the front of the line; others are appended in order.
		if (box.isPrepended()) {
			items.add(0, box);
		} else {
			items.add(box);
		}
		return true;
	}
	
	/**
	 * Adds an image container. On a stretchable line it must also leave wordWidth free, so the
	 * word being built still fits after it.
	 */
	public boolean addImage(Container box, boolean allowOverflow, int wordWidth) {
		if (!isWrapAllowed() && !allowOverflow  && box.getAdvance() > availableWidth) {
			return false;
		}
		
		if (isStretchable() && !allowOverflow  && box.getAdvance() > availableWidth - wordWidth) {
			return false;
		}
		
		setWrapAllowed(false);
		
		// With no vertical-align, bottom is used: the image rests on the baseline.
		String valign = box.getStyle("vertical-align", "bottom");

		if (valign != null) {
			// A top-aligned image only raises the line height and does not change ascent or
			// descent.
			if (valign.equalsIgnoreCase("top")) {
				if (box.getHeight() > getHeight2()) {
					setHeight(box.getHeight());
				}
			} else if (valign.equalsIgnoreCase("middle")) {
				if (maxAscent < box.getHeight() / 2) {
					maxAscent = (box.getHeight() / 2);
				}
				if (maxAscent + box.getHeight() / 2 > getHeight2()) {
					setHeight(maxAscent + box.getHeight() / 2);
					maxDescent = Math.max(maxDescent, box.getHeight() / 2 + 1);
				}
			} else {
				// A bottom-aligned image is all ascent; the height is raised only when the image
				// is taller than the line.
				if (maxAscent < box.getHeight()) {
					maxAscent = box.getHeight();
					if (box.getHeight() > getHeight2()) {
						setHeight(box.getHeight() + maxDescent);
					}
				}
			}
		}

		usedWidth += box.getAdvance();
		if (getWidth2() < usedWidth) {
			setWidth(usedWidth);
		}	
		availableWidth -= box.getAdvance();
		availableWidth = Math.max(0, availableWidth);  
			
		if (items == null) {
			items = new ArrayList();
		}
		
		if (box.isPrepended()) {
			items.add(0, box);
		} else {
			items.add(box);
		}
		
		return true;
	}
	
	/**
	 * Adds an embedded object, with the same fit checks and vertical-align handling as addImage.
	 */
	public boolean addEmbed(EmbedBox box, boolean allowOverflow, int wordWidth) {
		if (!isWrapAllowed() && !allowOverflow  && box.getAdvance() > availableWidth) {
			return false;
		}
		
		if (isStretchable() && !allowOverflow  && box.getAdvance() > availableWidth - wordWidth) {
			return false;
		}
		
		setWrapAllowed(false);
		
		String valign = box.getStyle("vertical-align", "bottom");

		if (valign != null) {
			if (valign.equalsIgnoreCase("top")) {
				if (box.getHeight() > getHeight2()) {
					setHeight(box.getHeight());
				}
			} else if (valign.equalsIgnoreCase("middle")) {
				if (maxAscent < box.getHeight() / 2) {
					maxAscent = (box.getHeight() / 2);
				}
				if (maxAscent + box.getHeight() / 2 > getHeight2()) {
					setHeight(maxAscent + box.getHeight() / 2);
					maxDescent = Math.max(maxDescent, box.getHeight() / 2 + 1);
				}
			} else {
				if (maxAscent < box.getHeight()) {
					maxAscent = box.getHeight();
					if (box.getHeight() > getHeight2()) {
						setHeight(box.getHeight() + maxDescent);
					}
				}
			}
		}

		usedWidth += box.getAdvance();
		if (getWidth2() < usedWidth) {
			setWidth(usedWidth);
		}	
		availableWidth -= box.getAdvance();
		availableWidth = Math.max(0, availableWidth);  
			
		if (items == null) {
			items = new ArrayList();
		}
		
		if (box.isPrepended()) {
			items.add(0, box);
		} else {
			items.add(box);
		}
		
		return true;
	}

	/**
	 * Adds an inline block. Its vertical-align defaults to text-bottom, and the block reports its
	 * own text-top or baseline offsets.
	 */
	public boolean addInlineBox(LayoutContext box, boolean allowOverflow, int wordWidth) {
		if (!isWrapAllowed() && !allowOverflow  && box.getAdvance() > availableWidth) {
			return false;
		}
		
		if (isStretchable() && !allowOverflow  && box.getAdvance() > availableWidth - wordWidth) {
			return false;
		}
		
		setWrapAllowed(false);
		
		String valign = box.getStyle("vertical-align", "text-bottom");
		
		if (valign != null) {
			// For text-top, the offset to the block's text top becomes the ascent, and the rest of
			// its height plus one becomes the descent.
			if (valign.equalsIgnoreCase("text-top")) {
				maxDescent = Math.max(maxDescent, box.getHeight() - box.getTextTopOffset() + 1);
				maxAscent = Math.max(maxAscent, box.getTextTopOffset());
				if (maxDescent + maxAscent > getHeight2()) {
					setHeight(maxDescent + maxAscent);
				}
			} else if (valign.equalsIgnoreCase("middle")) {
				maxDescent = Math.max(maxDescent, box.getHeight() / 2 + 1);
				maxAscent = Math.max(maxAscent, box.getHeight() / 2);
				if (maxDescent + maxAscent > getHeight2()) {
					setHeight(maxDescent + maxAscent);
				}
			} else {
				// For any other value, the block's own baseline offset splits its height into
				// ascent and descent.
				maxDescent = Math.max(maxDescent, box.getHeight() - box.getBaselineOffset() + 1);
				maxAscent = Math.max(maxAscent, box.getBaselineOffset());
				if (maxDescent + maxAscent > getHeight2()) {
					setHeight(maxDescent + maxAscent);
				}
			}
		}
		
		usedWidth += box.getAdvance();
		if (getWidth2() < usedWidth) {
			setWidth(usedWidth);
		}	
		availableWidth -= box.getAdvance();
		availableWidth = Math.max(0, availableWidth);  
			
		if (items == null) {
			items = new ArrayList();
		}
		
		if (box.isPrepended()) {
			items.add(0, box);
		} else {
			items.add(box);
		}
		
		return true;
	}

	/**
	 * Adds a leader that fills the rest of the line. It is never rejected and always appended at
	 * the end, because paint stops at it and fills up to the line width.
	 */
	public boolean addLeader(LeaderBox leader, boolean allowOverflow) {
		setWrapAllowed(false);
		int boxMaxAscent = leader.getLeaderAscent();
		maxDescent = Math.max(maxDescent, leader.getLeaderHeight() - boxMaxAscent);
		if (maxAscent < boxMaxAscent) {
			maxAscent = boxMaxAscent;
		}
		if (maxAscent + maxDescent > getHeight2()) {
			setHeight(maxAscent + maxDescent);
		}
		
		usedWidth += leader.getAdvance();
		if (getWidth2() < usedWidth) {
			setWidth(usedWidth);
		}
		
		// Marks the line as full, so nothing else fits after the leader.
		availableWidth = 0;
		
		if (items == null) {
			items = new ArrayList();
		}
		
		items.add(leader);
		
		return true;
	}
	
	/**
	 * True for an empty line, or one holding only text runs whose characters are all whitespace;
	 * any non-text item makes it false.
	 */
	public boolean hasOnlyWhitespace() {
		if (items == null || items.isEmpty()) {
			return true;
		}
		
		for (Iterator i = items.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (!(obj instanceof TextRun)) {
				return false;
			}
			String str = ((TextRun)obj).getText();
			for (int j = 0; j < str.length(); j++) {
				if (!Character.isWhitespace(str.charAt(j))) {
					return false;
				}
			}	
		}
		
		return true;
	}
	
	/**
	 * Removes the last text run's removed width from the used width, shrinking the line.
	 * Preformatted runs keep their whitespace.
	 */
	public void retractLastText() {
		if (items == null || items.isEmpty()) {
			return;
		}
		Object obj = items.get(items.size() - 1);
		if (!(obj instanceof TextRun)) {
			return;
		}
		TextRun lastText = (TextRun)obj;
		if (lastText.isPreformatted()) {
			return;
		}
		int removedWidth = lastText.getRemovedWidth();
		usedWidth -= removedWidth;
		setWidth(usedWidth);
		// Width is handed back only when the line has not overflowed, so an overflowed line stays
		// overflowed.
		if (availableWidth >= 0) {
			availableWidth += removedWidth;
		}
	}


	public int getRightEdge(int yPos) {
		return yPos + getTopOffset() + getHeight2();
	}

	
	/**
	 * The line's top position within a block starting at yPos.
	 */
	public int getOffset(int yPos) {
		return yPos + getTopOffset();
	}
	
	public int getHeight() {
		return usedWidth;
	}
	
	public int getWidth() {
		return getHeight2();
	}

	public int getTopOffset() {
		return getTop();
	}

	public int getMaxAscent() {
		return maxAscent;
	}

	/**
	 * Formats the stored bounds as [left,top,width,height].
	 */
	public String describeBounds() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(left);
		sb.append(",");
		sb.append(top);
		sb.append(",");
		sb.append(width);
		sb.append(",");
		sb.append(height);
		sb.append("]");
		return sb.toString();
	}

	public int getHeight2() {
		return height;
	}

	public void setHeight(int newHeight) {
		this.height = newHeight;
	}
	
	public int getWidth2() {
		return width;
	}
	
	public void setWidth(int newWidth) {
		this.width = (short)newWidth;
	}
	
	public int getLeft() {
		return left;
	}
	
	public int getTop() {
		return top;
	}
	
	/**
	 * Debug form: the bounds, the left offset when positive, each text run in brackets, and the
	 * src style of each container.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(describeBounds());
		if (getLeft() > 0) {
			sb.append("<- ").append(getLeft()).append(" ->");
		}
		if (items == null) {
			return sb.toString();
		}
		for (Iterator i = items.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof TextRun) {
				sb.append('[').append(((TextRun)obj).getText()).append(']');
			}
			if (obj instanceof Container) {
				sb.append("[img src=").append(((Container)obj).getStyle("src", null)).append(']');
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Paints the items left to right from the line origin plus the left offset. Text shares the
	 * baseline at nyPos + maxAscent, and boxes are placed from their vertical-align.
	 */
	public void paint(
			int xPos, 
			int yPos, 
			Rectangle clip, 
			Graphics g) {

		if (items == null) {
			return;
		}
		 
		boolean justify = "justify".equalsIgnoreCase(textAlign);
		
		boolean leftSpacePrepended = false;
		int trailingWidth = 0;
		// The last run's trailing whitespace is dropped from the used width while painting, so
		// alignment ignores it. The saved width and the trailing width are restored after the
		// loop.
		int storedWidth = getWidth2();
		if (!items.isEmpty()) {
			Object obj = items.get(items.size() - 1);
			if (obj instanceof TextRun) {
				TextRun lastText = (TextRun)obj;
				trailingWidth = lastText.getRemovedWidth();
				leftSpacePrepended = lastText.getSource().isPrepended();
				availableWidth += trailingWidth;
				usedWidth -= trailingWidth;
				setWidth(usedWidth);
			}
		}
		
		int nxPos = xPos + getLeft();
		int nyPos = yPos + getTop();
		int startXPos = nxPos;
		
		// Right alignment, or justified text whose source is prepended while justification is
		// suppressed, starts the line after all the free width.
		if ("right".equalsIgnoreCase(textAlign) ||
				(   justify &&
					leftSpacePrepended && 
					isJustifySuppressed() 
				)) {
			nxPos += Math.max(0, availableWidth);
		}
		
		// Centering moves the start by half the free width; for example, 40 free pixels shift it
		// by 20.
		if ("center".equalsIgnoreCase(textAlign)) {
			nxPos = Math.max(0, nxPos + Math.max(0, availableWidth) / 2);
		}
		
		int widthPart = 0;
		int widthRemainder = 0;
		int remainder = 0;
		int additionalSpaces = 0;

		// Counts the gaps that receive extra space: all spaces in the text runs, minus a trailing
		// space on the last run and a leading space on the first when they are not preformatted.
		if (!isJustifySuppressed()) {
			if (availableWidth >= 0 && justify) {
				Iterator i = items.iterator();
				Object lastItem = null;
				while (i.hasNext()) {
					lastItem = i.next();
					if (lastItem instanceof TextRun) {
						additionalSpaces += ((TextRun)lastItem).getSpaceCount();
					}
				}
				if (lastItem instanceof TextRun) {
					if (!(((TextRun)lastItem).isPreformatted())) {
						if (((TextRun)lastItem).getText().endsWith(" ")) {
							additionalSpaces--;
						}
					}
				}
				if (!items.isEmpty() && (items.get(0) instanceof TextRun)) {
					TextRun first = (TextRun)items.get(0);
					if (!(first.isPreformatted())) {
						if (first.getText().startsWith(" ")) {
							additionalSpaces--;
						}
					}
				}
				// Space is spread only when there is more than one gap. For example, 10 free
				// pixels over 3 gaps gives 3 each, and the first gap gets the extra 1.
				if (additionalSpaces > 1) {
					if (availableWidth < 0) {
						widthPart = 0;
					} else {
						widthPart = availableWidth / additionalSpaces;
						widthRemainder = availableWidth % additionalSpaces;
					}
					remainder = availableWidth;
				}
			}
		}
		
		Color oldColor = g.getColor();
		// Margin shifts of the previous item are undone at the start of each iteration, so every
		// item's margin applies to that item only.
		int readvance = 0;
		int readvancey = 0;
		int justifyStartPos = -1;
		int justifyDecoration = 0;
		int justifyDecorationStartPos = -1;
		
		Object obj = null;
		for (Iterator i = items.iterator(); i.hasNext();) {
			obj = i.next();
			nxPos -= readvance;
			nyPos -= readvancey;
			if (obj instanceof TextRun) {
				TextRun run = (TextRun)obj;
				TextEscaper escaper = run.getSource();
				readvance = escaper.getMarginLeft();
				readvancey = escaper.getMarginTop();
				nxPos += readvance;
				nyPos += readvancey;
				Color fg = run.getForeground();
				Color bg = run.getBackground();
				// In justified mode, backgrounds are drawn per word further down, covering the
				// stretched gaps.
				if (bg != null && (!justify || isJustifySuppressed())) {
					g.setColor(bg);
					g.fillRect(nxPos, nyPos + maxAscent - run.getAscent(), run.getRunWidth(), run.getRunHeight());
				}
				
				// Tracks where the current decoration began. A run with no decoration clears the
				// start, and a change of decoration restarts it at this run.
				int oldDecoration = justifyDecoration;
				justifyDecoration = run.getDecoration();
				if (justifyDecoration > 0 && justifyDecorationStartPos < 0) {
					justifyDecorationStartPos = nxPos;
				}
				
				if (justifyDecoration < 1) {
					justifyDecorationStartPos = -1;
				} else if (justifyDecoration != oldDecoration) {
					justifyDecorationStartPos = nxPos;
				}
					
				// Tooltips, links, destinations and bookmarks go through the PD4Device interface,
				// so g must be a PD4Device whenever these options are on.
				if (run.getContext().isGenerateTooltips()) {
					String title = escaper.getAttribute("title", (String)null, true);
					if (title != null) {
						Rectangle bounds = new Rectangle(nxPos, nyPos + maxAscent - run.getAscent(), run.getRunWidth(), run.getRunHeight());
						((PD4Device)g).addAnnotation(bounds, title);
					}
				}

				if (run.getContext().isPdfGeneration()) {
					if (!run.getContext().isDisableHyperlinks()) {
						String href = escaper.getHref();
						if (href != null) {
							String title = escaper.getLinkTitle();
							if (title == null) {
								title = href;
							}
							Rectangle bounds = new Rectangle(nxPos, nyPos + maxAscent - run.getAscent(), run.getRunWidth(), run.getRunHeight());
							((PD4Device)g).addHyperlink(bounds, href, run.getContext().getBase(), title);
						}
					}
					String destination = escaper.getDestination();
					if (destination != null) {
						((PD4Device)g).addDestination(nyPos + maxAscent - run.getAscent(), destination);
					}
					// With bookmark structure enabled, a destination is added under the escaper's
					// bookmark title, or failing that its owner's title.
					if (run.getContext().hasBookmarkStructure()) {
						String title = escaper.getBookmarkTitle();
						if (title == null) {
							title = escaper.getOwner().getTitle(); 
						}
						if (title != null) {
							((PD4Device)g).addDestination(nyPos + maxAscent - run.getAscent(), title);
						}
					}
					String anchor = escaper.getNamedAnchor();
					if (anchor != null) {
						((PD4Device)g).addDestination(nyPos + maxAscent - run.getAscent(), anchor);
						// An anchor becomes a bookmark titled with the link title, or with the run
						// text when there is none.
						if (run.getContext().isGenerateBookmarksFromAnchors()) {
							String bookmarkText = escaper.getLinkTitle();
							if (bookmarkText == null) {
								bookmarkText = run.getText();
							}
							((PD4Device)g).addBookmark(nyPos + maxAscent - run.getAscent(), anchor, bookmarkText);
						}
					}
				}
				
				if (run.getContext().isPdfGeneration()) {
					FontFace f = run.getFontFace();
					
					((PD4Device)g).setFont(f);
				} else {
					FontFace f = run.getFontFace();

					// Without a font source, the AWT font is derived with bold and italic bits
					// merged from the face; otherwise the face's own font is used.
					if (f.getFontSource() == null) {
						Font font = run.getFont();
						int fontStyle = font.getStyle();
						if (run.getFontFace().isBold()) {
							fontStyle |= Font.BOLD;
						}
						if (run.getFontFace().isItalic()) {
							fontStyle |= Font.ITALIC;
						}
						g.setFont(font.deriveFont(fontStyle));
					} else {
						g.setFont(f.getFont());
						g.getFont().toString();
					}
				}
				
				if (!justify || isJustifySuppressed()) {
					g.setColor(fg);
					g.drawString(run.getText(), nxPos, nyPos + maxAscent + run.getBaseline());
					justifyStartPos = -1;
					if ((justifyDecoration & 1) > 0) {
						int y = nyPos + maxAscent  + run.getBaseline() + 2;
						g.drawLine(nxPos, y, nxPos + run.getRunWidth(), y);
					}
					if ((justifyDecoration & 2) > 0) {
						int y = nyPos + maxAscent  + run.getBaseline() - (int)run.getFontFace().getSize() / 3;
						g.drawLine(nxPos, y, nxPos + run.getRunWidth(), y);
					}
					if ((justifyDecoration & 4) > 0) {
						int y = nyPos + maxAscent  + run.getBaseline() - (int)run.getFontFace().getSize() * 5 / 6 - 1;
						g.drawLine(nxPos, y, nxPos + run.getRunWidth(), y);
					}
					nxPos += run.getRunWidth();
				} else {
					// Re-measures the run word by word, as layoutInline does. Any excess over the
					// run width becomes extrarun, which takes one pixel off each gap until it is
					// used up.
					String runText = run.getText();
					StringTokenizer st = new StringTokenizer(runText, " ");
					int adv = 0;

					int sw = run.getSpaceWidth();
					if (runText.startsWith(" ")) {
						adv += sw;
					}
					while (st.hasMoreTokens()) {
						int w = run.measure(st.nextToken());
						adv += w + sw;
					}
					if (!runText.endsWith(" ")) {
						adv -= sw;
					}
					adv = Math.max(0, adv);

					int extrarun = 0;

					if (run.getRunWidth() < adv) {
						extrarun = adv - run.getRunWidth();
					}
					
					// A leading space gets the space width plus this gap's share; the first
					// widthRemainder gaps each take one extra pixel.
					if (runText.startsWith(" ")) {
						if (remainder > 0) {
							remainder -= widthPart + (widthRemainder > 0 ? 1 : 0);
						}
						nxPos += run.getSpaceWidth() + widthPart + (widthRemainder > 0 ? 1 : 0);
						widthRemainder--;
						widthRemainder = Math.max(0, widthRemainder);
					}
					StringTokenizer st2 = new StringTokenizer(runText, " ");
					while (st2.hasMoreTokens()) {
						String token = st2.nextToken();
						int width = run.measure(token);
						// The final word of the last item is pinned to the right edge (startXPos +
						// maxWidth), so rounding never leaves a ragged end on a justified line.
						if (!i.hasNext() && !st2.hasMoreTokens() && additionalSpaces > 0) {
							nxPos = startXPos + maxWidth - width;
						}
						// The background is filled from the end of the previous word to the end of
						// this one, so the stretched gaps are covered too.
						if ((bg != null)) {
							if (justifyStartPos < 0) {
								justifyStartPos = nxPos;
							}
							Color temp = g.getColor();
							g.setColor(bg);
							g.fillRect(justifyStartPos, nyPos + maxAscent - run.getAscent(), nxPos - justifyStartPos + width, run.getRunHeight());
							g.setColor(temp);
							justifyStartPos = nxPos + width;
						} else {
							justifyStartPos = -1;
						}
						g.setColor(fg);
						g.drawString(token, nxPos, nyPos + maxAscent + run.getBaseline());
						
						nxPos += width;
						
						if (st2.hasMoreTokens() || runText.endsWith(" ")) {
							if (remainder > 0) {
								remainder -= widthPart + (widthRemainder > 0 ? 1 : 0);
							}
							nxPos += run.getSpaceWidth() + widthPart + (widthRemainder > 0 ? 1 : 0) - (extrarun > 0 ? 1 : 0);
							extrarun--;
							widthRemainder--;
							widthRemainder = Math.max(0, widthRemainder);
						}
						
					}
					// Justified decorations run from where the decoration started to the current
					// position, so one line spans all the words and gaps.
					if ((justifyDecoration & 1) > 0) {
						int y = nyPos + maxAscent  + run.getBaseline() + 2;
						g.drawLine(justifyDecorationStartPos, y, nxPos, y);
					}
					if ((justifyDecoration & 2) > 0) {
						int y = nyPos + maxAscent  + run.getBaseline() - (int)run.getFontFace().getSize() / 3;
						g.drawLine(justifyDecorationStartPos, y, nxPos, y);
					}
					if ((justifyDecoration & 4) > 0) {
						int y = nyPos + maxAscent  + run.getBaseline() - (int)run.getFontFace().getSize() * 5 / 6 - 1;
						g.drawLine(justifyDecorationStartPos, y, nxPos, y);
					}
				}
			} else if (obj instanceof LeaderBox) {
				LeaderBox leader = (LeaderBox)obj;
				int leaderXMarginShift = leader.getMarginLeft();
				int leaderYMarginShift = leader.getMarginTop();
				nxPos += leaderXMarginShift;
				nyPos += leaderYMarginShift;

				// The leader fills from the current position to the line's right edge. Dots are
				// drawn right to left at dot-width steps, so a width of 50 with dot width 6 gives
				// 8 dots.
				int limit = getWidth2() + startXPos;
				int width = limit - nxPos;
				 
				if (!leader.isSuppressed()) {
					Color bg = leader.getBackground();
					if (bg != null) {
						g.setColor(bg);
						g.fillRect(nxPos, nyPos + maxAscent - leader.getLeaderAscent(), width, leader.getLeaderHeight());
					}
					g.setColor(leader.getForeground());
					if (leader.getContext().isPdfGeneration()) {
						FontFace f = leader.getFontFace();
						
						((PD4Device)g).setFont(f);
					} else {
						Font font = leader.getFont();
						int fontStyle = 0;
						if (leader.getFontFace().isBold()) {
							fontStyle |= Font.BOLD;
						}
						if (leader.getFontFace().isItalic()) {
							fontStyle |= Font.ITALIC;
						}
						g.setFont(font.deriveFont(fontStyle));
					}
					int width2 = width / leader.getDotWidth();
					for (int j = 0; j < width2; j++) {
						limit -= leader.getDotWidth();
						g.drawString(" .", limit, nyPos + maxAscent);
					}
					nxPos = limit;
				}
				// a leader fills the rest of the line, nothing after it is painted
				break;
			} else if (obj instanceof Container) {
				Container box = (Container)obj;
				int xMarginShift = box.getMarginLeft();
				int yMarginShift = box.getMarginTop();
				readvance = xMarginShift;
				readvancey = yMarginShift;
				nxPos += xMarginShift;
				nyPos += yMarginShift;
				
				// Containers are placed by vertical-align: top at the line top, middle centered on
				// the baseline, and otherwise with their bottom on the baseline.
				String valign = box.getStyle("vertical-align", "bottom");
				
				if (valign != null) {
					if (valign.equalsIgnoreCase("top")) {
						box.paint(nxPos, nyPos, clip, g);
					} else if (valign.equalsIgnoreCase("middle")) {
						box.paint(nxPos, nyPos + maxAscent - (box.getHeight() / 2), clip, g);
					} else {
						box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
					}
				} else {
					box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
				}
				nxPos += box.getAdvance();
			} else if (obj instanceof EmbedBox) {
				EmbedBox box = (EmbedBox)obj;
				int xMarginShift = box.getMarginLeft();
				int yMarginShift = box.getMarginTop();
				readvance = xMarginShift;
				readvancey = yMarginShift;
				nxPos += xMarginShift;
				nyPos += yMarginShift;
				
				String valign = box.getStyle("vertical-align", "bottom");
				
				if (valign != null) {
					if (valign.equalsIgnoreCase("top")) {
						box.paint(nxPos, nyPos, clip, g);
					} else if (valign.equalsIgnoreCase("middle")) {
						box.paint(nxPos, nyPos + maxAscent - (box.getHeight() / 2), clip, g);
					} else {
						box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
					}
				} else {
					box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
				}
				nxPos += box.getAdvance();
			} else if (obj instanceof LayoutContext) {
				// Inline blocks have their own inline top removed, and are placed so their
				// text-top, middle or baseline offset meets the line's baseline.
				LayoutContext box = (LayoutContext)obj;
				
				String valign = box.getStyle("vertical-align", "text-bottom");
				
				if (valign != null) {
					if (valign.equalsIgnoreCase("text-top")) {
						box.paint(nxPos, nyPos - box.getInlineTop() + maxAscent - box.getTextTopOffset(), clip, g);
					} else if (valign.equalsIgnoreCase("middle")) {
						box.paint(nxPos, nyPos - box.getInlineTop() + maxAscent - box.getHeight() / 2, clip, g);
					} else {
						box.paint(nxPos, nyPos - box.getInlineTop() + maxAscent - box.getBaselineOffset(), clip, g);
					}
				} else {
					box.paint(nxPos, nyPos - box.getInlineTop() + maxAscent - box.getBaselineOffset(), clip, g);
				}
				nxPos += box.getAdvance();
			} else if (obj instanceof ContentBox) {
				ContentBox box = (ContentBox)obj;
				int xMarginShift = box.getMarginLeft();
				int yMarginShift = box.getMarginTop();
				readvance = xMarginShift;
				readvancey = yMarginShift;
				nxPos += xMarginShift;
				nyPos += yMarginShift;
				
				// Right floats are aligned by their alternate baseline; other content boxes rest
				// on the baseline by their height.
				if (box.isFloatLeft()) {
					box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
					nxPos += box.getAdvance();
				} else {
					if (box.isFloatRight()) {
						box.paint(nxPos, nyPos + maxAscent - box.getAltBaseline(), clip, g);
						nxPos += box.getAdvance();
					} else {
						box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
						nxPos += box.getAdvance();
					}
				}
			} else if (obj instanceof FormElement) {
				// A form element's own baseline is placed on the line's baseline.
				FormElement box = (FormElement)obj;

				box.paint(nxPos, nyPos + maxAscent - box.getBaseline(), clip, g);
				nxPos += box.getAdvance();
			} else if (obj instanceof BorderBox) {
				BorderBox box = (BorderBox)obj;
				int xMarginShift = box.getMarginLeft();
				int yMarginShift = box.getMarginTop();
				readvance = xMarginShift;
				readvancey = yMarginShift;
				nxPos += xMarginShift;
				nyPos += yMarginShift;
				
				box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
				nxPos += box.getAdvance();
			} else if (obj instanceof MarkerBox) {
				MarkerBox box = (MarkerBox)obj;
				
				box.paint(nxPos, nyPos + maxAscent - box.getHeight(), clip, g);
				nxPos += box.getAdvance();
			}
		}
		// Restores the colour and the trailing-width adjustment made before the loop, so repeated
		// paints see the same layout state.
		g.setColor(oldColor);
		availableWidth -= trailingWidth;
		usedWidth += trailingWidth;
		setWidth(storedWidth);
	}

	/**
	 * Paints only the marker boxes at x 0. It walks the same vertical margin shifts as paint, so
	 * each marker lines up with the row its item is on.
	 */
	public void paintContent(int yPos, Rectangle clip, Graphics g) {
		if (items == null) {
			return;
		}

		int nyPos = yPos + getTop();
		
		Object obj = null;
		int readvancey = 0;
		for (Iterator i = items.iterator(); i.hasNext();) {
			obj = i.next();
			nyPos -= readvancey;
			if (obj instanceof TextRun) {
				TextRun run = (TextRun)obj;
				TextEscaper escaper = run.getSource();
				readvancey = escaper.getMarginTop();
				nyPos += readvancey;
			} else if (obj instanceof LeaderBox) {
			} else if (obj instanceof Container) {
				Container box = (Container)obj;
				int yMarginShift = box.getMarginTop();
				readvancey = yMarginShift;
				nyPos += yMarginShift;
			} else if (obj instanceof EmbedBox) {
				EmbedBox box = (EmbedBox)obj;
				int yMarginShift = box.getMarginTop();
				readvancey = yMarginShift;
				nyPos += yMarginShift;
			} else if (obj instanceof LayoutContext) {
			} else if (obj instanceof ContentBox) {
				ContentBox box = (ContentBox)obj;
				int yMarginShift = box.getMarginTop();
				readvancey = yMarginShift;
				nyPos += yMarginShift;
			} else if (obj instanceof FormElement) {
			} else if (obj instanceof BorderBox) {
				BorderBox box = (BorderBox)obj;
				int yMarginShift = box.getMarginTop();
				readvancey = yMarginShift;
				nyPos += yMarginShift;
			} else if (obj instanceof MarkerBox) {
				MarkerBox box = (MarkerBox)obj;
				box.paint(0, nyPos + maxAscent - box.getHeight(), clip, g);
			}
		}
	}

	/**
	 * Flag bits: 1 allows wrapping, 2 stretchable, 4 suppresses justification, 8 inline flowing,
	 * 16 clear, 32 overflow. Each setter ORs its bit in or masks it out.
	 */
	public boolean isWrapAllowed() { return (flags & 1) > 0; }
	public void setWrapAllowed(boolean wrapAllowed) { 
		if (wrapAllowed) {
			flags |= 1;
		} else {
			flags &= 254;
		}
	}
	
	public boolean isStretchable() { return (flags & 2) > 0; }
	public void setStretchable(boolean stretchable) { 
		if (stretchable) {
			flags |= 2;
		} else {
			flags &= 253;
		}
	}
	
	public boolean isJustifySuppressed() { return (flags & 4) > 0; }
	public void setJustifySuppressed(boolean justifySuppressed) { 
		if (justifySuppressed) {
			flags |= 4;
		} else {
			flags &= 251;
		}
	}
	
	public boolean isInlineFlowing() { return (flags & 8) > 0; }
	public void setInlineFlowing(boolean inlineFlowing) { 
		if (inlineFlowing) {
			flags |= 8;
		} else {
			flags &= 247;
		}
	}
	
	public boolean isClear() { return (flags & 16) > 0; }
	public void setClear(boolean clear) { 
		if (clear) {
			flags |= 16;
		} else {
			flags &= 239;
		}
	}
	
	public boolean isOverflow() { return (flags & 32) > 0; }
	public void setOverflow(boolean overflow) { 
		if (overflow) {
			flags |= 32;
		} else {
			flags &= 223;
		}
	}

	/**
	 * Left and width are narrowed to short, so they must stay within the short range.
	 */
	public void setBounds(int x, int y, int width, int height) {
		left = (short)x;
		top = y;
		this.width = (short)width;
		this.height = height;
	}

}
