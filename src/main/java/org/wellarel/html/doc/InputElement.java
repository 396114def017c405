/*
 * Lays out and paints text-area and select form controls from a list of Option entries built
 * through addOption. Layout is computed lazily: while initialized is false, the size getters,
 * getBaseline and paint each run computeLayout. computeLayout picks controlType from the tag and
 * the size attribute, then derives width and height from attributes, font metrics and option text.
 * paint sends text-mode devices a bracketed string; other devices get a border, option text and
 * arrow images, or a form field registered on the PD4Device when PDF forms are generated.
 * applyVariables rewrites option text before painting.
 */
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

import org.wellarel.html.doc.view.ImageView;
import org.wellarel.html.util.Dimensions;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PagedDevice;
import org.wellarel.pd4ml.pdf.StringUtil;
import org.wellarel.pd4ml.pdf.TextModeDevice;

public class InputElement extends Box {

	/**
	 * Guards computeLayout in the getters and paint; while it is false, each of those calls runs
	 * the layout again.
	 */
	private boolean initialized = false;

	// 7 = text area, 8 = multi-line select, 9 = drop-down
	private int controlType;

	/**
	 * One content entry: an option of a select, or a piece of text-area content. When no value is
	 * given, the label doubles as the value (labelAsValue), and appendText and substitute keep the
	 * two in step.
	 */
	public static class Option {

		private String text;

		private String resolvedText;

		private String value;

		private Node group;

		private boolean selected;

		/**
		 * Key of the last substitute call; -1 means no substitution has run yet.
		 */
		private int substitutionKey = -1;

		private boolean labelAsValue = false;

		/**
		 * The value falls back to the text parameter, not the field, so when both arguments are
		 * null the text becomes empty but the value stays null.
		 */
		public Option(String text, String value, boolean selected, Node group) {
			this.text = text;
			this.value = value;
			this.selected = selected;
			this.group = group;
			if (text == null) {
				this.text = "";
			}
			if (value == null) {
				this.labelAsValue = true;
				this.value = text;
			}
		}

		/**
		 * Joins pieces with one space, so "Red" then "Wine" gives "Red Wine"; a label-as-value
		 * option gets the same string as its value.
		 */
		public void appendText(String str) {
			if (text == null) {
				text = str;
			} else {
				text = text + " " + str;
			}
			if (labelAsValue) {
				this.value = text;
			}
		}

		/**
		 * resolvedText keeps the text from the first call, so every substitution starts from the
		 * template rather than from earlier output. Example: "Hi $[user]" with {user=Ann} and key
		 * 3 gives "Hi Ann"; a second call with key 3 does nothing; key 4 with {user=Bo} gives "Hi
		 * Bo".
		 */
		public void substitute(Map variables, int key) {
			if (this.resolvedText == null) {
				resolvedText = text;
			}

			if (key != substitutionKey) {
				String val = resolvedText;
				Iterator iter = variables.keySet().iterator();
				while (iter.hasNext()) {
					String name = (String) iter.next();
					String value = (String) variables.get(name);
					val = StringUtil.replace(val, "$[" + name + "]", value);
				}
				this.text = val;
				substitutionKey = key;
			}
			if (labelAsValue) {
				this.value = text;
			}
		}

		public Node getGroup() {
			return group;
		}

		public String getText() {
			return text;
		}

		public String getValue() {
			return value;
		}

		public boolean isSelected() {
			return selected;
		}
	}

	private List options = new ArrayList();

	/**
	 * Taken from the name attribute when the element is built; setName fills it only if it is
	 * still null.
	 */
	private String fieldName = getAttribute("name", null, false);

	private ImageView upArrowImage, downArrowImage;

	/**
	 * Index 0 is the up arrow and index 1 the down arrow; paint loads them through the data cache
	 * with a "java:" prefix.
	 */
	public final static String[] arrowImagePaths = { "/resources/icons/arrow-up.gif", // up
			"/resources/icons/arrow-dn.gif", // down
	};

	public InputElement(Node source, HashMap properties, TagDefinition tag, Document doc, ElementContext c) {
		super(source, properties, tag, doc, c);
	}

	public String toString() {
		return "InputElement(" + getTag() + ") " + source;
	}

	public int getOuterWidth() {
		if (!initialized) {
			computeLayout();
		}
		// Height plus vertical margins and padding; the form-field rectangles in paint use this
		// value as the rectangle height.
		return getHeight() + getMarginTop() + getPaddingTop() + getMarginBottom() + getPaddingBottom();
	}

	public int getOuterHeight() {
		if (!initialized) {
			computeLayout();
		}
		return getWidth() + getBorderLeft() + getPaddingLeft() + getBorderRight() + getPaddingRight();
	}

	public int getBaseline() {
		if (!initialized) {
			computeLayout();
		}
		// Example: margins 2 and 2, height 19 and descent 4 give 19.
		return getMarginTop() + getMarginBottom() + getHeight() - metrics.getDescent();
	}

	private void computeLayout() {
		// The result is discarded; the call comes before any use of metrics.
		getFontSize();

		if (getTag() == TEXTAREA) {
			controlType = 7;
		} else if (getTag() == SELECT) {
			// Size 1 selects the drop-down and larger values the list; a size of 0 or below, or
			// any other tag, leaves controlType unchanged, so none of the width or height cases
			// below apply.
			int size = getIntAttribute("size", 1, false);
			if (size == 1) {
				controlType = 9;
			} else if (size > 1) {
				controlType = 8;
			}
		}

		// Option texts are joined without a separator to form the element value.
		String val = "";
		for (Option option : (List<Option>)options) {
			val = val + option.getText();
		}
		setValue(val);

		// Width is derived only when none is set yet, for example by readWidth.
		if (getWidth() <= 0) {
			int width = getIntAttribute("width", -1);
			if (width >= 0) {
				setWidth(width);
			} else {
				switch (controlType) {
				case 7: // text area
					boolean isHidden = false;
					if (getTag() == TEXTAREA) {
						String overflow = getAttribute("overflow", "visible", false);
						isHidden = "hidden".equalsIgnoreCase(overflow);
					}

					int cols = getIntAttribute("cols", 20);
					// Example: charWidth 7 and cols 20 give 140 + 17 + 5 = 162, or 145 when
					// overflow is hidden.
					setWidth((int) (metrics.charWidth("A") * cols) + (isHidden ? 0 : 17) + 5);
					break;

				case 8: // multi-line select
				case 9: // drop-down
					// Example: a widest option of 60 gives 82; an empty list gives 10 + 22 = 32.
					setWidth(maxOptionWidth() + 17 + 5);
					break;
				default:
					break;
				}
			}
		}

		int height = getIntAttribute("height", -1);
		if (height >= 0) {
			setHeight(height);
		} else {
			int oneLine = getLineHeight();

			switch (controlType) {
			case 7: // text area
				// Example: line height 14 and 2 rows give 30, raised to the minimum of 38; 5 rows
				// give 72.
				setHeight(Math.max(38, oneLine * getIntAttribute("rows", 2, false) + 2));
				break;
			case 8: // multi-line select
				setHeight(Math.max(38, oneLine * getIntAttribute("size", 1, false) + 2));
				break;

			case 9: // drop-down
				setHeight(19);
				break;
			default:
				break;
			}
		}

		applyLayout(this, true);
	}

	/**
	 * Draws a plain-string version in Courier New. The text area joins option texts with RTF
	 * "\line" markers, skips entries that are exactly "\n", and drops the trailing marker: "a",
	 * "\n", "b" gives "[a\lineb] ".
	 */
	public void paintTextMode(int left, int top, Rectangle pageArea, Graphics g) {
		String res;
		Font font = new Font("Courier New", Font.PLAIN, getFontSize());

		switch (controlType) {
		case 7: // text area
			res = "[";
			for (Option op : (List<Option>)options) {
				String val = TextUtil.escapeRtf(op.getText(), false, false, false);
				if ("\n".equals(op.getText())) {
					continue;
				}
				res += val + "\\line";
			}
			if (res.endsWith("\\line")) {
				res = res.substring(0, res.length() - "\\line".length());
			}

			res = res + "] ";

			g.setFont(font);
			g.drawString(res, left, top);
			break;

		case 9: // drop-down
		case 8: // multi-line select
			// Selected entries are marked with "*". A selected first entry replaces the opening "[
			// " with "[*". Example: A selected, then B: "[*A\line   B ] ".
			res = "[ ";
			boolean first = true;
			for (Option op : (List<Option>)options) {
				String val = TextUtil.escapeRtf(op.getText(), false, false, false);
				if (op.isSelected()) {
					if (first) {
						res = "[*";
					} else {
						res += " *";
					}
				} else if (!first) {
					res += "  ";
				}
				res = res + val + "\\line ";
				first = false;
			}

			if (res.endsWith("\\line ")) {
				res = res.substring(0, res.length() - "\\line ".length());
			}

			res = res + " ] ";

			g.setFont(font);
			g.drawString(res, left, top);
			break;
		}
	}

	public void paint(int left, int top, Rectangle pageArea, Graphics g) {
		if (isHidden()) {
			return;
		}

		if (!initialized) {
			computeLayout();
		}

		// Text-mode devices receive only the string; background, border and arrows are skipped.
		if (g instanceof TextModeDevice) {
			paintTextMode(left, top, pageArea, g);
			return;
		}

		paintBackground(top, pageArea, g, 0);

		// With page-break-inside avoid on a paged device, a control that does not fit the current
		// page triggers a page break, and this call draws nothing of it.
		boolean splitBok = (g instanceof PagedDevice) && getHeight() > 0;
		if (splitBok) {
			splitBok = splitBok && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false))
					&& !(((PagedDevice) g).fitsTheCurrentPage(top + getTop(), getHeight()));
		}
		if (splitBok) {
			((PagedDevice) g).pageBreak(top + getTop());
			return;
		}

		if (getLeft() <= 0) {
			setTop(getBorderLeft() + getBorderRight());
			setInnerHeight(getMarginTop() + getMarginBottom());
		}
		left += getLeft();
		top += getTop();

		left += getOffsetX();
		top += getOffsetY();

		if (getDirection() == 1) { // mirrored (right-to-left) layout
			left = mirrorX(left);
			top = mirrorY(top);
		}

		// Saved so the overflow-hidden clip set below can be restored at the end.
		Shape oldShape = g.getClip();
		boolean isHidden = false;
		if (getTag() == TEXTAREA) {
			String overflow = getAttribute("overflow", "visible", false);
			if ("hidden".equalsIgnoreCase(overflow)) {
				g.setClip(left, top, getWidth(), getHeight());
				isHidden = true;
			}
		}

		paintBorder(left, top, g, getWidth(), null, true);

		int lineHeight = getLineHeight();
		// Centres the ascent in the line: line height 16 and ascent 12 give 2 + 12 - 2 = 12.
		int baseline = (getLineHeight() - ascent + 1) / 2 + ascent - 2;

		String disabledS = getAttribute("disabled", null, false);
		// The attribute counts as set unless it is absent, "false" or "off"; an empty value counts
		// as set.
		boolean disabled = (disabledS != null && !"false".equalsIgnoreCase(disabledS) && !"off".equalsIgnoreCase(disabledS));

		String readOnlyS = getAttribute("readonly", null, false);
		boolean readonly = (readOnlyS != null && !"false".equalsIgnoreCase(readOnlyS) && !"off".equalsIgnoreCase(readOnlyS));

		// Paint content
		if (options != null) {
			Color oldColor = g.getColor();
			Shape oldClip = g.getClip();
			// Content is clipped to the control box; the old clip and color are restored after the
			// switch.
			g.setClip(left, top, getWidth(), getHeight());

			if (disabled) {
				g.setColor(Color.lightGray);
			} else {
				g.setColor(Color.black);
			}

			// PDF output casts the device to PD4Device. Other devices get the metrics font with
			// bold and italic applied.
			if (getContext().isPdfGeneration()) {
				((PD4Device) g).setFont(metrics);
			} else {
				Font f = metrics.getFont();
				int style = 0;
				if (metrics.isBold()) {
					style |= Font.BOLD;
				}
				if (metrics.isItalic()) {
					style |= Font.ITALIC;
				}
				f = f.deriveFont(style);
				g.setFont(f);
			}

			switch (controlType) {
			case 7: // text area
				int lineNo = 0;
				boolean multiline = true;
				String wrap = getAttribute("wrap", "soft", false);
				// Only soft, hard, virtual or physical (any case) keep wrapping; the default is
				// soft.
				if (!("soft".equalsIgnoreCase(wrap) || "hard".equalsIgnoreCase(wrap) || "virtual".equalsIgnoreCase(wrap) || "physical".equalsIgnoreCase(wrap))) {
					multiline = false;
				}
				// A "\n" entry before any text is skipped; each later one moves the baseline down
				// one line.
				boolean notEmptyLine = false;
				for (Option option : (List<Option>)options) {
					String val = TextUtil.escapeRtf(option.getText(), multiline, false, false);
					if ("\n".equals(option.getText())) {
						if (!notEmptyLine) {
							notEmptyLine = true;
							continue; // ignore first empty line
						} else {
							baseline += lineHeight;
							continue;
						}
					} else {
						notEmptyLine = true;
					}
					String rsh = reshapeArabic(val);
					// Wraps only when reshaping left the text unchanged. Each pass draws the
					// prefix wrapText fits into the width (less the 18-pixel arrow column unless
					// clipped) and strips leading whitespace from the rest. The final subtraction
					// keeps the baseline on the last drawn line, so moving down for later text is
					// left to "\n" entries.
					if (multiline && rsh != null && rsh.equals(val)) { // do wrapping only for LTR
						do {
							String wrapped = metrics.wrapText(rsh, getWidth() - (isHidden ? 0 : 18));
							g.drawString(wrapped, left + 2, top + baseline);
							int rmv = wrapped.length();
							while (rmv < rsh.length() && Character.isWhitespace(rsh.charAt(rmv))) {
								rmv++;
							}
							rsh = rsh.substring(rmv);
							baseline += lineHeight;
						} while (rsh != null && rsh.length() > 0);
						baseline -= lineHeight;
					} else {
						g.drawString(rsh, left + 2, top + baseline);
					}
				}
				if (getContext().isPdfGeneration() && getContext().isGenerateForms() && !disabled) {
					String defaultValue = "";
					if (options != null && !options.isEmpty()) {
						// The first option's text becomes the field's default value.
						defaultValue = ((Option) options.get(0)).getText();
					}
					((PD4Device) g).addFormElement(7, new Rectangle(left + 1, top + 1, getOuterHeight() - 5, getOuterWidth() - 5), // bounds
							defaultValue, // defaultValue
							fieldName, // fieldName
							false, // checked
							options, // options
							false, // multiSelect
							readonly, // readonly
							1 // no. of visible rows
							);
				}
				break;
			case 8: // multi-line select
				lineNo = 0;
				for (Option op : (List<Option>)options) {
					if (!op.isSelected()) {
						g.drawString(reshapeArabic(TextUtil.escapeRtf(op.getText(), false, false, false)), left + 2, top + baseline);
					} else {
						if (disabled) {
							g.setColor(new Color(0xbf, 0xd7, 0xed));
						} else {
							g.setColor(new Color(0x31, 0x6a, 0xc5));
						}

						// The selected row is filled across the width minus 2, and its text is
						// drawn in white; the text color is then reset for the next rows.
						g.fillRect(left + 1, top + lineNo * lineHeight, getWidth() - 2, lineHeight);
						g.setColor(Color.white);
						g.drawString(reshapeArabic(TextUtil.escapeRtf(op.getText(), false, false, false)), left + 2, top + baseline);

						if (disabled) {
							g.setColor(Color.lightGray);
						} else {
							g.setColor(Color.black);
						}
					}
					lineNo++;
					baseline += lineHeight;
				}

				if (getContext().isPdfGeneration() && getContext().isGenerateForms() && !disabled) {
					// Visible rows come from size, default 4; multiple follows the same
					// set-unless-false-or-off rule as disabled.
					int rowsNo = getIntAttribute("size", 4, false);
					String multiple = getAttribute("multiple", "false", false);
					((PD4Device) g).addFormElement(8, new Rectangle(left + 1, top + 1, getOuterHeight() - 6, getOuterWidth() - 6), // bounds
							null, // defaultValue
							fieldName, // fieldName
							false, // checked
							options, // options
							(multiple != null && !"false".equalsIgnoreCase(multiple) && !"off".equalsIgnoreCase(multiple)), // multiSelect
							readonly, // readonly
							rowsNo // no. of visible rows
					);
				}
				break;

			case 9: // drop-down
				// With forms generated, only the field is registered and no text is drawn.
				// Otherwise the first selected option is shown, or the first option when none is
				// selected; an empty list draws nothing.
				if (getContext().isPdfGeneration() && getContext().isGenerateForms() && !disabled) {
					((PD4Device) g).addFormElement(9, new Rectangle(left - 1, top - 1, getOuterHeight() - 2, getOuterWidth() - 2), // bounds
							null, // defaultValue
							fieldName, // fieldName
							false, // checked
							options, // options
							false, // multiSelect
							readonly, // readonly
							1 // no. of visible rows
							);
				} else {
					boolean selected = false;
					for (Option op : (List<Option>)options) {
						if (op.isSelected()) {
							g.drawString(reshapeArabic(TextUtil.escapeRtf(op.getText(), false, false, false)), left + 2, top + baseline);
							selected = true;
							break;
						}
					}
					if (!selected) {
						Iterator iter = options.iterator();
						if (iter.hasNext()) {
							Option op = (Option) iter.next();
							g.drawString(reshapeArabic(TextUtil.escapeRtf(op.getText(), false, false, false)), left + 2, top + baseline);
						}
					}
				}
				break;
			}
			g.setClip(oldClip);
			g.setColor(oldColor);
		}

		// draw arrows
		if (!isHidden && (!getContext().isPdfGeneration() || !getContext().isGenerateForms() || disabled)) {
			// fill with arrows background
			g.setColor(new Color(0xf6, 0xf5, 0xf0));
			g.fillRect(left + getWidth() - 18, top, 18, getHeight());

			if (!disabled) {
				// A drop-down gets only the down arrow.
				if (controlType != 9) { // Print normal arrows
					// Images are loaded once and kept in the fields; a null result is retried on
					// the next paint.
					if (upArrowImage == null) {
						String imgLocation = arrowImagePaths[0];
						upArrowImage = getContext().getDataCache().getImage("java:" + imgLocation, false);
					}
					if (upArrowImage != null && upArrowImage.getImage() != null) {
						if (g instanceof PD4Device) {
							((PD4Device) g).drawImage(upArrowImage, left + getWidth() - 18, top, 17, 17);
						} else {
							g.drawImage(upArrowImage.getImage(), left + getWidth() - 18, top, 17, 17, null);
						}
					}
				}

				if (downArrowImage == null) {
					String imgLocation = arrowImagePaths[1];
					downArrowImage = getContext().getDataCache().getImage("java:" + imgLocation, false);
				}
				if (downArrowImage != null && downArrowImage.getImage() != null) {
					if (g instanceof PD4Device) {
						((PD4Device) g).drawImage(downArrowImage, left + getWidth() - 18, top + getHeight() - 18, 17, 17);
					} else {
						g.drawImage(downArrowImage.getImage(), left + getWidth() - 18, top + getHeight() - 18, 17, 17, null);
					}
				}
			}
		}
		if (isHidden) {
			g.setClip(oldShape);
		}

		paintOverlay(left, top, g, getWidth());
	}

	/**
	 * The key passes through to every option, so repeating a key leaves all texts as they are.
	 */
	public void applyVariables(Map c, int key) {
		Iterator iter = options.iterator();
		while (iter.hasNext()) {
			Option op = (Option) iter.next();
			op.substitute(c, key);
		}
	}

	private int maxOptionWidth() {
		int res = 10;
		for (Option op : (List<Option>)options) {
			res = Math.max(res, metrics.stringWidth(op.getText()));
		}
		return res;
	}

	/**
	 * Text-area calls always add a new option and ignore selected. For selects, any non-null
	 * selected string, even "false", marks the option. A group matching an existing option's group
	 * by identity, including null matching null, appends non-empty text to the last such option
	 * and drops this call's value and selected flag.
	 */
	public void addOption(String text, String val, String selected, Node group) {
		if (getTag() == TEXTAREA) {
			Option op = new Option(text, val, false, null);
			options.add(op);
		} else {
			boolean selectedFlag = false;
			if (selected != null) {
				selectedFlag = true;
			}

			Option op = null;
			for (Option lastOption : (List<Option>)options) {
				if (lastOption.getGroup() == group) {
					op = lastOption;
				}
			}
			if (op == null) {
				op = new Option(text, val, selectedFlag, group);
				options.add(op);
			} else if (!"".equals(text)) {
				op.appendText(text);
			}
		}
	}

	/**
	 * Only the width attribute is read, resolved against dim's value; a negative result leaves the
	 * width unchanged.
	 */
	public void readWidth(Dimensions dim, int status) {
		if (hasAttribute("width") != null) {
			int w = getDimensionAttribute("width", dim.getValue(), -1);
			if (w >= 0) {
				setWidth(w);
			}
		}
	}

	public void setName(String name) {
		this.name = name;
		if (this.fieldName == null) {
			fieldName = name;
		}
	}

	/**
	 * Null or empty text, or a context that disables Arabic conversion, returns the input
	 * unchanged.
	 */
	private String reshapeArabic(String val) {
		if (val != null && val.length() >= 1 && !getContext().disableArabicConversion()) {
			org.wellarel.html.doc.bidi.BidiText bt = new org.wellarel.html.doc.bidi.BidiText(val, getBidiDirection());
			String rshValue = bt.reshape();
			return rshValue;
		}
		return val;
	}
}
