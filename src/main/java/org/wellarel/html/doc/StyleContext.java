package org.wellarel.html.doc;

import java.awt.Color;
import java.util.HashMap;

/**
 * Stores computed CSS style properties for individual document nodes. 
 */
public class StyleContext {
	
	protected HashMap properties;
	protected StyleContext parent;
	// 1: absolute, 2: relative, 0 otherwise
	protected short position = 0;
	protected short layer = -1;
	
	
	/**
	 * Constructs the StyleContext object. Style information must be provided.
	 * The parent context may be null.
	 *  
	 * @param properties the style properties map.
	 * @param context the parent style context. 
	 */
	public StyleContext(HashMap properties, StyleContext context) {
		this.properties = properties;
		this.parent = context;

		// Only absolute and relative are recognized; any other value leaves position 0.
		String position = getStringProperty("position", null);
		if (position != null) {
			if ("absolute".equalsIgnoreCase(position)) {
				this.position = 1;
			} 
			if ("relative".equalsIgnoreCase(position)) {
				this.position = 2;
			}
		}
	}

	/**
	 * Returns the horizontal position offset relative to a normal position.
	 * 
	 * @return the left position offset.
	 */
	public int getLeftOffset() {
		// Relative offsets sum up the whole parent chain, e.g. left 5 inside a parent with left 10
		// gives 15; absolute contexts add only their parents' share.
		int offset = 0;
		if (position == 2) {
			offset = getIntProperty("left", 0);
		}
		return offset + (parent == null ? 0 : parent.getLeftOffset());
	}
	
	/**
	 * Returns the vertical position offset relative to a normal position.
	 * 
	 * @return the top position offset.
	 */
	public int getTopOffset() {
		int offset = 0;
		if (position == 2) {
			offset = getIntProperty("top", 0);
		}
		return offset + (parent == null ? 0 : parent.getTopOffset());
	}
	
	/**
	 * Returns a text representation of the specified style property. 
	 * The default is returned if the property is not defined.
	 * 
	 * @param name the property name.
	 * @param defaultValue value to return if the property is not defined.
	 * @return the property text representation. 
	 */
	public String getStringProperty(String name, String defaultValue) {
		if (properties == null) {
			return defaultValue;
		}
		Object o = properties.get(name);
		if (o == null) {
			return defaultValue;
		}
		return o.toString();
	}

	/**
	 * Returns a color value of the specified style property. 
	 * The default is returned if the property is not defined or is not a color;
	 * <code>null</code> for "transparent" and "inherit".
	 * 
	 * @param name the property name.
	 * @param defaultColor value to return if the property is not defined.
	 * @return the property color representation. 
	 */
	public Color getColorProperty(String name, Color defaultColor) {
		if (properties == null) {
			return defaultColor;
		}
		Object o = properties.get(name);
		if (o == null) {
			return defaultColor;
		}
		// These keywords yield null, unlike a missing property, which yields the default.
		if ("transparent".equalsIgnoreCase(o.toString()) 
				|| "inherit".equalsIgnoreCase(o.toString())) {
			return null;
		}
		if (o instanceof Color) {
			return (Color) o;
		} else 
		return defaultColor;
	}

	/**
	 * Returns a integer value of the specified style property. 
	 * The default is returned if the property is not defined or is not numeric.
	 * 
	 * @param name the property name.
	 * @param defaultValue value to return if the property is not defined.
	 * @return the property integer representation. 
	 */
	public int getIntProperty(String name, int defaultValue) {
		if (properties == null) {
			return defaultValue;
		}
		Object o = properties.get(name);
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Double) {
			return (int) ((Double) o).doubleValue();
		} else {
			return defaultValue;
		}
	}

}
