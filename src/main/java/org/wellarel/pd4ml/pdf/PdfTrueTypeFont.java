package org.wellarel.pd4ml.pdf;

import java.util.HashSet;

import org.wellarel.font.TrueType;

/**
 * Represents a TrueType font.
 */

public class PdfTrueTypeFont extends PdfFont {

    private TrueType trueType = null;
    private HashSet usedChars = new HashSet();
    private HashSet encodedChars = new HashSet();
    private boolean subset = false;

    /**
     * @param fontName  Name of the font.
     * @param fontNumber    Number of the font.
     */
    public PdfTrueTypeFont(String fontName, int fontNumber, TrueType trueType, PdfWriter document, boolean subset) {

        // The "TT" prefix reaches fontName, the registration key and the default BaseFont, e.g.
        // "Arial" with 3 registers as "TTArial:3".
        super("TT"+fontName, fontNumber, document);

        this.trueType = trueType;
        this.trueTypeFlag = true;
        // Replaces the resource name built by the superclass; the registration key keeps the
        // prefixed form.
        this.resourceName = "Font"+trueType.getExternalName(subset)+fontNumber;
    }

    public TrueType getTrueType() {
        return trueType;
    }

    /** 
     * Returns name of the font, suitable for document
     */
    public String getFontName() {
        return this.fontName;
    }

    /**
     * Null is ignored; the set keeps each character once.
     */
    public void addUsedChars(String st) {
        if (st==null) { return; }

        char[] chars = st.toCharArray();
        for (int i = 0; i<st.length(); i++) {
            Character ch = new Character(chars[i]);


            usedChars.add(ch);
        }
    }

    /**
     * Returns the set of encoded chars.
     * @return HashSet Containing set of encoded chars
     */
    public HashSet getEncodedChars() {
        return encodedChars;
    }

    /**
     * Each distinct character appears once, in set order rather than first use; after "abba" only
     * a and b remain.
     */
    public String getUsedText() {
        Object[] a = usedChars.toArray();
        StringBuffer b = new StringBuffer();
        for (int i=0; i<a.length; i++) {
            b.append((Character)a[i]);
        }
        return b.toString();
    }
}
