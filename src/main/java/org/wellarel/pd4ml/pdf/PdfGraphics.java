/*
 * Declares, without implementation, the operations a PDF page renderer offers: drawing boxes,
 * borders and rules, writing text and links with style switches, setting font, color and indent
 * state, images, bookmarks, ending pages and setting up encryption, typed with java.awt.Color and
 * the font package's TextMetrics.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;

import org.wellarel.font.TextMetrics;

/**
 * The interface has no fields or default methods, so all behavior, including any call order the
 * methods need, lives in implementing classes.
 */
public interface PdfGraphics {

    void drawRectangle(int border_top_width, int padding_bottom, int  x, int y);

    /**
     * The public modifier changes nothing here, since every interface method is implicitly public.
     */
    public void drawBox(Color color, boolean left, int x, int y, int width, int height, int options);

    void drawBorder(PdfBorder[] pdfBorders, Color boxColor, boolean b, boolean b1, boolean b2);

    void setLineStyle(boolean neg, int paint_width);

    void setBold(boolean b);

    void endBold();

    void endItalic();

    void drawRule(boolean left, int x1, int y1, int x2, int y2, int paint_width, Color rule_color);

    void endUnderline();

    void setItalic(boolean b);

    void newLine();

    void carriageReturn();

    void setTextAlign(boolean left, int indent, int line_left);

    void drawText(int font_descent, boolean b, String text, int m);

    void showText(String text, boolean b);

    void showLink(String text, boolean b);

    void setUnderline(boolean b);

    void setFontFamily(String font);

    void setHref(String href);

    void setFontSize(int font_size);

    void setIndent(int abs_max_width);

    void drawImage2(String src);

    void addBookmark(String label);

    void endPage();

    void setBackground(Color c);

    Color getBackground();

    void setColor2(Color c);

    void setFont2(TextMetrics tm);

    void drawString2(int i, int y, String s);

    boolean setEncryption(byte[] _oStr32, byte[] _uStr32, String _fileID, int _permissions, int _revision, int _length, int metaDataEncrypted, int _algorithm, int _keyLength, int doc_id);
}
