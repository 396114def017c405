/*
 * Holds string constants shared by the CSS classes; StyleRule extends this class, so its code can
 * use these names without qualifying them.
 */
package org.wellarel.html.doc.css;

/** 
 * Shared CSS property name constants.
 */

public class CssConstants {
    
    public static final String FONT = "font";
    public static final String CONTENT = "content";
    public static final String TITLE = "title";

    /**
     * Thirty names, all lowercase, the same case that Declaration stores and that the parser
     * passes on when mapping properties.
     */
    public static final String[] PROPERTY_NAMES = {"font-family", 
    "font-style", 
    "font-variant", 
    "font-weight", 
    "font-size", 
    "color", 
    "text-decoration", 
    "text-decoration-u", 
    "text-decoration-s", 
    "text-decoration-o", 
    "word-spacing", 
    "letter-spacing", 
    "line-height", 
    "white-space", 
    "text-align", 
    "vertical-align", 
    "pd4ml-anchor-href", 
    "pd4ml-anchor-name", 
    "pd4ml-anchor-title", 
    "display", 
    "position", 
    "left", 
    "right", 
    "top", 
    "bottom", 
    "method", 
    "action", 
    "text-transform", 
    "title",
    "direction"};

}
