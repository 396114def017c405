package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PageAware;

public class InputElement extends ParentElement {
	
	/**
	 * One entry of a textarea or select; value is never null after construction, and a label given
	 * as null follows the value on every later change.
	 */
	public static class Option {
		private String value;
		private String baseValue;
		private String label;
		private DocumentElement owner;
		private boolean selected;
		private int substitutionKey = -1;
		private boolean labelFromValue = false;
		
		/**
		 * Constructor for creating concrete options.
		 * @param value the option value.
		 * @param label the text to be displayed; the value is used if <code>null</code>.
		 * @param selected whether the option is selected.
		 * @param owner the element the option originates from.
		 */
		public Option(
				String value,	
				String label,
				boolean selected, 
				DocumentElement owner) {
			this.value = value;
			this.label = label;
			this.selected = selected;
			this.owner = owner;
			// A null value becomes empty so concatenation and width measurement never see null,
			// but the label below still copies the original argument, so it may stay null until
			// the value changes.
			if (value == null) {
				this.value = "";
			}
			if (label == null) {
				this.labelFromValue = true;
				this.label = value;
			}
		}
		
		/**
		 * Joins successive text pieces of one option with a single space, e.g. "a" then "b" gives
		 * "a b".
		 */
		public void appendValue(String v) {
			if (value == null) {
				value = v;
			} else {
				value += " " + v;
			}
			if (labelFromValue) {
				label = value;
			}
		}
		
		/**
		 * Rewrites every $[name] in the value from the map, always starting from the value first
		 * seen here, so repeated runs never substitute twice.
		 */
		public void substitute(Map map, int key) {
			// baseValue is captured once; text appended after the first substitution is not part
			// of it and is lost when the next key differs.
			if (baseValue == null) {
				baseValue = value;
			}
			// The same key means this map was already applied, so the stored result is reused.
			if (key != substitutionKey) {
				String v = baseValue;
				for (Iterator i = map.keySet().iterator();i.hasNext();) { 
					String k = (String) i.next();
					String s = (String) map.get(k);
					v = org.wellarel.pd4ml.pdf.StringUtil.replace(v, "$[" + k + "]", s);
				}
				value = v;
				substitutionKey = key;
			}
			if (labelFromValue) {
				label = value;
			}
		}

		/**
		 * @return Returns the owner.
		 */
		public DocumentElement getOwner() {
			return owner;
		}
		
		public String getValue() {
			return value;
		}
		
		public boolean isSelected() {
			return selected;
		}
	}
		
	// 7: textarea, 8: multi-line select, 9: drop-down select
	private int kind;
	private List options = new ArrayList();
	private String fieldName;
	private org.wellarel.html.doc.view.CachedImage arrowUpImage;
	private org.wellarel.html.doc.view.CachedImage arrowDownImage;
	public static final String iconPaths[] = {"/resources/icons/arrow-up.gif",  
			"/resources/icons/arrow-dn.gif"};
	private boolean layoutDone = false;
	
	public InputElement(
			DocumentElement parent,
			HashMap attributes,
			TagType tagType,
			Document document,
			StyleContext context) {
		super(parent, attributes, tagType, document, context);
		fieldName = getAttribute("name", (String) null, false);
	}
	
	
	/**
	 * Returns a string representation.
	 */
	public String toString() {
		return new StringBuffer("InputElement(")
				.append(getTagType())
				.append(") ")
				.append(text)
				.toString();
	}
	
	/**
	 * Returns the height of the bounding box for this (inline) element.
	 * Includes paddings and margins.
	 * @return the element vertical space.
	 */
	public int getOuterHeight() {
		// Layout is computed lazily on the first size query; layoutDone is never set here, so each
		// query repeats it.
		if (!layoutDone) {
			computeLayout();
		}
		return getBottom() + getPaddingBottom() + getPaddingTop() + getMarginTop() + getMarginBottom();
	}
	
	/**
	 * Returns the width of the bounding box for this (inline) element.
	 * Includes paddings and margins.
	 * @return the element horizontal space.
	 */
	public int getOuterWidth() {
		if (!layoutDone) {
			computeLayout();
		}
		return getRight() + getPaddingRight() + getPaddingLeft() + getMarginLeft() + getMarginRight();
	}

	/**
	 * Returns the baseline from topmost border edge. Includes all paddings and margins.
	 * @return distance in pixels to the baseline line.
	 */
	public int getBaseline () {
		if (!layoutDone) {
			computeLayout();
		}
		// Baseline is the content bottom less the font descent, shifted by the top margin and a
		// bottom padding.
		return getPaddingBottom() + getMarginTop() + getBottom() - metrics.getDescent(); 
	}

	/**
	 * Does layout computation and stores the widths, heights and box positions. 
	 * Must be called before rendering.
	 */
	private void computeLayout() {
		// Called for its side effect of preparing the font metrics used below.
		getFontSize();
		if (getTagType() == TEXTAREA) {
			kind = 7;
		} else if (getTagType() == SELECT) {
			// A size of 0 or below leaves kind unchanged, so such a select gets no default width
			// or height.
			int s = getIntAttribute("size", 1, false);
			if (s == 1) {
				kind = 9;
			} else if (s > 1) {
				kind = 8;
			}
		}
		
		// The concatenated option values become the element text, which toString and layout read.
		String v = "";
		for (Iterator it = options.iterator();it.hasNext();) {
			Option o = (Option) it.next();
			v += o.getValue();
		}
		setText(v);
		// An explicit width attribute overrides the size derived from cols or options.
		int i = getIntAttribute("width", -1);
		if (i >= 0) {
			setWidth(i);
		} else {
			switch (kind) {
			case 7:
				// width in chars (average chwidth)
				boolean overflow = false;
				if ((getTagType() == TEXTAREA) 
						&& "hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
					overflow = true;
				}
				int cols = getIntAttribute("cols", 20);
				// Width is cols times the advance of "W", e.g. 20 cols at 8 px gives 160, plus 17
				// for the scrollbar and 5 for the frame, 182.
				i = (int) (metrics.getAdvance("W") * cols);
				i += overflow ? 0 : 17; // + dy scrollbar
				setWidth(i + 5);
				break;
			case 8:
			case 9:
				// The widest option (at least 10 px) plus 17 for the arrow column and 5 for the
				// frame.
				setWidth(getMaxOptionWidth() + 17 + 5);
				break;
			default:
			}
		}
		if ((i = getIntAttribute("height", -1)) >= 0) {
			setBottom(i);
		} else {
			i = getLineHeight();
			switch (kind) {
			case 7:
				// Rows times line height plus 2, never below 38; e.g. 2 rows at 15 px gives 32,
				// raised to 38.
				setBottom(Math.max(38, i * getIntAttribute("rows", 2, false) + 2));
				break;
			case 8:
				setBottom(Math.max(38, i * getIntAttribute("size", 1, false) + 2));
				break;
			case 9:
				// A drop-down is always one fixed 19 px row high.
				setBottom(19);
				break;
			default:
			}
		}
		layout(this, true);
	}
	
	/**
	 * Draws the element as plain text: the options in square brackets,
	 * separated by \line markers, with a star marking selected options.
	 * 
	 * @param offsetX the absolute x position of the first text line
	 * @param offsetY the absolute y position of the first text line
	 * @param pageBox the page size and margins.
	 * @param g a graphics to draw with.
	 */
	public void drawPlainText(int offsetX, int offsetY, Rectangle pageBox, Graphics g) {
		// RTF output gets a bracketed text approximation instead of a drawn widget.
		final Font courier = new Font("Courier New", Font.PLAIN, getFontSize());
		String v = "";
		String vv;
		switch (kind) {
		case 7:
			v = "[";
			for (Iterator it = options.iterator();it.hasNext();) {
				Option o = (Option) it.next();
				vv = TextUtils.prepareText(o.getValue(), false, false);
				// Newline options are only separators and add no \line of their own.
				if ("\n".equals(o.getValue())) {
					continue;
				}
				v += vv + "\\line";
			}
			if (v.endsWith("\\line")) {
				v = v.substring(0, v.length() - "\\line".length());
			}
			v += "] ";
			g.setFont(courier);
			g.drawString(v, offsetX, offsetY);
			break;
		case 8: 
		case 9:
			boolean first = true;
			v = "[ ";
			for (Iterator it = options.iterator();it.hasNext();) {
				Option o = (Option) it.next();
				vv = TextUtils.prepareText(o.getValue(), false, false);
				// A star replaces the leading space of a selected entry, so every entry keeps two
				// leading columns.
				if (o.isSelected()) {
					if (first) {
						v = "[*";
					} else {
						v += " *";
					}
				} else {
					if (!first) {
						v += "  ";
					}
				}
				v += vv + "\\line ";
				first = false;
			}
			if (v.endsWith("\\line ")) {
				v = v.substring(0, v.length() - "\\line ".length());
			}
			v += " ] ";
			g.setFont(courier);
			g.drawString(v, offsetX, offsetY);
			break;
		}
	}
	
	/**
	 * Paints the widget on the given graphics. 
	 *  
	 * @param offsetX the absolute x position of the first text line
	 * @param offsetY the absolute y position of the first text line
	 * @param pageBox the page size and margins.
	 * @param g a graphics to draw with.
	 */
	public void paint(int offsetX, int offsetY, Rectangle pageBox, Graphics g) {
		if (isNotRendered()) {
			return;
		}
		if (!layoutDone) {
			computeLayout();
		}
		if (g instanceof org.wellarel.pd4ml.pdf.RtfSink) {
			drawPlainText(offsetX, offsetY, pageBox, g);
			return;
		}
		
		paintBackground(offsetY, pageBox, g, 0);
		
		if (g instanceof PageAware) {
			// With page-break-inside avoid, a field that does not fit the remaining page is moved
			// to the next page rather than split.
			if (getBottom() > 0 && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false))) {
				if (!((PageAware) g).fitsTheCurrentPage(offsetY + getTop(), getBottom())) {
					((PageAware) g).pageBreak(offsetY + getTop());
					return;
				}
			}
		}
		
		// An unset position defaults to the padding and margin offset; once set it is kept on
		// later paints.
		if (getLeft() <= 0) {
			setLeft(getPaddingRight() + getMarginLeft());
			setTop(getPaddingBottom() + getMarginTop());
		}
		int left = offsetX + getLeft();
		int top = offsetY + getTop();
		
		left += getBorderLeft();
		top += getBorderTop();
		if (getPositionType() == 1) {
			left = resolveHorizontalOffset(left);
			top = resolveVerticalOffset(top);
		}
		
		Shape savedClip = g.getClip();
		boolean textareaClipped = false;
		if ((getTagType() == TEXTAREA) 
				&& "hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
			g.setClip(left, top, getRight(), getBottom());
			textareaClipped = true;
		}
		
		paintBox(left, top, g, getRight(), null, true);		

		int lineHeight = getLineHeight();
		// vertical offset of the first text baseline inside the box
		int textOffset = (getLineHeight() - lineOffset + 1) / 2 + lineOffset - 2;
		
		String s = getAttribute("disabled", (String) null, false);
		boolean disabled = 
			(s != null)
				&& !"false".equalsIgnoreCase(s)
				&& !"off".equalsIgnoreCase(s);
		s = getAttribute("readonly", (String) null, false);
		boolean readOnly = 
			(s != null)
				&& !"false".equalsIgnoreCase(s)
				&& !"off".equalsIgnoreCase(s);

		if (options != null) {
			Color saved = g.getColor();
			Shape aClip = g.getClip();
			// Clips to the content box so long option text cannot spill outside the widget.
			g.setClip(left, top, getRight(), getBottom());
			
			// draw options
			if (disabled) {
				g.setColor(Color.lightGray);
			} else {
				g.setColor(Color.black);
			}
			
			if (getContext().isPdfGeneration()) {
				((PD4Device) g).setFont(metrics);
			} else {
				java.awt.Font f = metrics.getFont();
				int style = 0;
				if (metrics.isBold()) {
					style |= java.awt.Font.BOLD;
				}
				if (metrics.isItalic()) {
					style |= java.awt.Font.ITALIC;
				}
				g.setFont(f.deriveFont(style));
			}

			int ggt;
			switch (kind) {
			case 7:
				ggt = 0;
				boolean wrap = true;
				String wrapS = getAttribute("wrap", "soft", false);
				// Only these wrap values keep soft wrapping; anything else, such as off, draws
				// each line unwrapped.
				if ("soft".equalsIgnoreCase(wrapS) || "hard".equalsIgnoreCase(wrapS)
						|| "virtual".equalsIgnoreCase(wrapS) || "physical".equalsIgnoreCase(wrapS)) {
					;
				} else {
					wrap = false;
				}
				// the first newline option is skipped, each later one moves down a line
				boolean skipNewlines = false; 
				for (Iterator it = options.iterator();it.hasNext();) {
					Option o = (Option) it.next();
					String vv = TextUtils.prepareText(o.getValue(), wrap, false);
					if ("\n".equals(o.getValue())) {
						if (skipNewlines) {
							textOffset += lineHeight;
							continue;
						}
						skipNewlines = true;
						continue;
					} else {
						skipNewlines = true;
					}
					
					String line = vv;
					
					// replace with platform specific representation of bidirectional
					// text
					line = toBidi(line);
					// Wrapping is only done when bidi conversion left the text unchanged, since
					// the converted string's order no longer matches the measured widths.
					boolean lineBidi = (line != null) && (line.equals(vv));
					
					if (wrap && lineBidi) {
						do {
							String wrapped = 
								metrics.wrapText(line, getRight() - (textareaClipped ? 0 : 18)); // - dy scrollbar
							g.drawString(wrapped, 2 + left, top + textOffset);
							int currentIndex = wrapped.length();
							// Leading whitespace at the break point is dropped so the next line
							// starts with text.
							while ((currentIndex < line.length()) 
									&& (Character.isWhitespace(line.charAt(currentIndex)))) {
								currentIndex++;
							}
							line = line.substring(currentIndex);
							textOffset += lineHeight;
						} while ((line != null) && (line.length() > 0));
						// Undoes the advance after the last wrapped line so the next option is not
						// pushed down twice.
						textOffset -= lineHeight;
					} else {	
						g.drawString(line, 2 + left, top + textOffset);
					}
				}
				if (getContext().isPdfGeneration()) {
					if (getContext().isGenerateForms() && !disabled) {
						String defaultValue = "";
						if (options != null && !options.isEmpty()) {
							defaultValue = ((Option) options.get(0)).getValue();
						}
						((PD4Device) g).addFormElement(
								7, 
								new Rectangle(left + 1, top + 1, getOuterWidth() - 5, getOuterHeight() - 5), 
								defaultValue, 
								fieldName, 
								false, 
								options, 
								false,
								readOnly,
								1);
					}
				}
				break;
			case 8:
				ggt = 0;
				for (Iterator it = options.iterator();it.hasNext();) {
					Option o = (Option) it.next();
					if (!o.isSelected()) {
						g.drawString(toBidi(TextUtils.prepareText(o.getValue(), false, false)), 
								2 + left, top + textOffset);
					} else {
						if (disabled) {
							g.setColor(new Color(191, 215, 237)); //blue shades
						} else {
							g.setColor(new Color(49, 106, 197));
						}
						// Selected rows get a filled highlight one line tall at the row index ggt.
						g.fillRect(left + 1,  
								top + ggt * lineHeight,
								getRight() - 2, 
								lineHeight);
						g.setColor(Color.white);
						g.drawString(toBidi(TextUtils.prepareText(o.getValue(), false, false)), 
								2 + left, top + textOffset);
						if (disabled) {
							g.setColor(Color.lightGray);
						} else {
							g.setColor(Color.black);
						}
					}
					ggt++;
					textOffset += lineHeight;
				}
				if (getContext().isPdfGeneration()) {
					if (getContext().isGenerateForms() && !disabled) {
						int size = getIntAttribute("size", 4, false);
						String multiple = getAttribute("multiple", "false", false);
						String defaultValue = null;

						((PD4Device) g).addFormElement(
								8, 
								new Rectangle(left + 1, top + 1, getOuterWidth() - 6, getOuterHeight() - 6), 
								defaultValue, 
								fieldName, 
								false, 
								options, 
								!"false".equalsIgnoreCase(multiple) && !"off".equalsIgnoreCase(multiple),
								readOnly,
								size);
					}
				}
				break;
			case 9:
				// When a real PDF form field is produced, the static text is not drawn, to avoid
				// duplicating the field value.
				if (getContext().isPdfGeneration()) {
					if (getContext().isGenerateForms() && !disabled) {
						((PD4Device) g).addFormElement(
								9, 
								new Rectangle(left - 1, top - 1, getOuterWidth() - 2, getOuterHeight() - 2), 
								null, 
								fieldName, 
								false, 
								options, 
								false,
								readOnly,
								1);
						break;
					}
				}
				boolean selectionFound = false;
				for (Iterator it = options.iterator();it.hasNext();) {
					Option o = (Option) it.next();
					if (o.isSelected()) {
						g.drawString(toBidi(TextUtils.prepareText(o.getValue(), false, false)), 
								2 + left, top + textOffset);
						selectionFound = true;
						break;
					}
				}
				// Without a selected option a drop-down shows its first option, as browsers do.
				if (!selectionFound) {
					for (Iterator it = options.iterator();it.hasNext();) {
						Option o = (Option) it.next();
						g.drawString(toBidi(TextUtils.prepareText(o.getValue(), false, false)), 
								2 + left, top + textOffset);
						break;
					}
				}
				break;
			default:
			}
			g.setClip(aClip);
			g.setColor(saved);
		}
		if (!textareaClipped) {
			// The scrollbar column is painted only where no interactive form field replaces it,
			// and never for textareas with hidden overflow.
			if ((!getContext().isPdfGeneration())
					|| (!getContext().isGenerateForms())
					|| (disabled)) {
				g.setColor(new Color(246, 245, 240));
				g.fillRect(left + getRight() - 18, top, 18, getBottom());
				if (!disabled) {
					// A drop-down shows only the down arrow.
					if (kind != 9) {
						if (arrowUpImage == null) {
							String path = iconPaths[0];
							// Icons load once from the class path and are kept for later paints.
							arrowUpImage = getContext().getDataCache().getImage("java:" + path, false);
						}
						if (arrowUpImage != null) {
							if (arrowUpImage.getImage() != null) {
								if (g instanceof PD4Device) {
									((PD4Device) g).drawImage(arrowUpImage, left + getRight() - 18, top, 17, 17);
								} else {
									g.drawImage(arrowUpImage.getImage(), left + getRight() - 18, top, 17, 17, null);
								}
							}
						}
					}
					if (arrowDownImage == null) {
						String path = iconPaths[1];
						arrowDownImage = getContext().getDataCache().getImage("java:" + path, false);
					}
					if (arrowDownImage != null) {
						if (arrowDownImage.getImage() != null) {
							if (g instanceof PD4Device) {
								((PD4Device) g).drawImage(arrowDownImage, left + getRight() - 18, top + getBottom() - 18, 17, 17);
							} else {
								g.drawImage(arrowDownImage.getImage(), left + getRight() - 18, top + getBottom() - 18, 17, 17, null);
							}
						}
					}
				}
			}
		}
		if (textareaClipped) {
			g.setClip(savedClip);
		}
		paintOverlay(left, top, g, getRight());
	}
	
	public void substituteVariables(Map map, int substitutionKey) {
		for (Iterator it = options.iterator();it.hasNext();) {
			Option o = (Option) it.next();
			o.substitute(map, substitutionKey);
		}
	}
	
	/**
	 * Starts at 10 so an empty select still gets a usable width.
	 */
	private int getMaxOptionWidth() {
		int w = 10;
		for (Iterator it = options.iterator();it.hasNext();) {
			Option o = (Option) it.next();
			w = Math.max(w, metrics.stringWidth(o.getValue()));
		}
		return w;
	}

	/**
	 * Adds another option to a textArea or select. For a textArea every 
	 * call adds a new option. For a select, the value is appended to the 
	 * option that already has the same owner, otherwise a new option is added.
	 * 
	 * @param value the value of the new option.
	 * @param label the text to appear on the list or select box
	 * @param selected any non-<code>null</code> value marks the option as selected.
	 * @param owner the element the option belongs to.
	 */
	public void addOption(String value, String label, String selected, DocumentElement owner) {
		// permit duplicate options for text area
		if (getTagType() == TEXTAREA) {
			// Textarea options never merge or carry an owner, so duplicate lines are kept.
			Option o = new Option(value, label, false, null); 
			options.add(o);
		} else {
			boolean isSelected = (selected != null); // any value
			Option o = null;
			for (Iterator it = options.iterator();it.hasNext();) {
				Option oo = (Option) it.next();
				// The last option with the same owner wins; text from one owner element
				// accumulates into one option.
				if (oo.getOwner() == owner) {
					o = oo;
				}
			}
			if (o == null) {
				o = new Option(value, label, isSelected, owner); 
				options.add(o);
			} else {
				// Empty text is skipped so no stray space is appended.
				if (!"".equals(value)) {
					o.appendValue(value);
				}
			}
		}
	}
	
	public void adjustForLayout(org.wellarel.html.util.PageBox pageBox, int inter) {
	}
	
	private String toBidi(String line) {
		String bidi = line;
		// Empty, null or disabled conversion returns the input unchanged.
		if ((bidi == null) || (bidi.length() < 1) || (getContext().disableArabicConversion())) {
		} else {
			bidi = new org.wellarel.html.doc.bidi.BidiConverter(line, getTextDirection()).convert();
		}
		return bidi;
	}
}
