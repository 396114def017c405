/*
 * Wraps a style attribute map with a link to the parent style and reads typed values from it. The
 * constructor classifies the "position" attribute once. getLeftOffset and getTopOffset then walk
 * up the parent chain, adding "left" or "top" only at relatively positioned levels. Each typed
 * getter returns the default when the map or the key is missing.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.util.HashMap;

/**
 * Holds an element's style attributes and its position type.
 */
public class ElementStyle {
    protected HashMap attributes;
    protected ElementStyle parent;
    protected short positionType = 0; // 1 - absolute, 2 - relative, otherwise 0
    protected short zIndex = -1;
    public TagType tagType;

    public ElementStyle(HashMap attributes, ElementStyle parent, TagType tagType) {
        this.attributes = attributes;
        this.parent = parent;
        this.tagType = tagType;
        // The match ignores case. Any other value, such as "static", leaves the type at 0.
        String positionStr = getAttribute("position", (String) null);
        if (positionStr != null) {
            if ("absolute".equalsIgnoreCase(positionStr)) {
                positionType = 1;
            }
            if ("relative".equalsIgnoreCase(positionStr)) {
                positionType = 2;
            }
        }
    }

    public int getLeftOffset() {
        int leftOffset = 0;
        if (positionType == 2) {
            leftOffset = getIntAttribute("left", 0);
        }

        // Example: a relative style with left 10, under a relative parent with left 5 and a static
        // root, yields 15.
        return leftOffset + (parent == null ? 0 : parent.getLeftOffset());
    }

    public int getTopOffset() {
        int topOffset = 0;
        if (positionType == 2) {
            topOffset = getIntAttribute("top", 0);
        }

        return topOffset + (parent == null ? 0 : parent.getTopOffset());
    }

    public String getAttribute(String key, String defval) {
        if (attributes == null) return defval;
        Object val = attributes.get(key);
        if (val == null) return defval;
        return val.toString();
    }

    public Color getColorAttribute(String key, Color defval) {
        if (attributes == null) return defval;
        Object val = attributes.get(key);
        if (val == null) return defval;
        // "transparent" and "inherit" return null rather than the default, so callers can tell
        // them apart from a missing key.
        if ("transparent".equalsIgnoreCase(val.toString()) ||
                "inherit".equalsIgnoreCase(val.toString())) return null;
        if (val instanceof Color) return (Color) val;
        return defval;
    }

    public int getIntAttribute(String key, int defval) {
        if (attributes == null) return defval;
        Object val = attributes.get(key);
        if (val == null) return defval;
        if (val instanceof Integer) return ((Integer) val).intValue();
        // Doubles are truncated toward zero, so 7.9 gives 7 and -7.9 gives -7. Any other value
        // type falls back to the default.
        if (val instanceof Double) return (int) ((Double) val).doubleValue();
        return defval;
    }
}
