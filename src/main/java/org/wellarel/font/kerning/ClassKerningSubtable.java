/*
 * Reads a class-based pair kerning subtable and resolves kerning values from it. readSubtable must
 * run first: it parses the header, reads a coverage list and two range-based class definitions
 * into range lists and glyph membership maps, and remembers where the value array starts.
 * getKerning then rescans that array from the file and maps each nonzero row and column value onto
 * glyph pairs through the class ranges. It either stores every pair in the shared cache or stops
 * at the requested pair. Class zero on one side stands for glyphs absent from that side's map.
 */
package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.wellarel.font.FontReader;
import org.wellarel.font.TrueType;

public class ClassKerningSubtable extends PairKerningSubtable {

    /**
     * Ranges read from the left class definition in file order; getKerning walks them to find
     * every range carrying a given row's class index.
     */
    private ArrayList leftClassDefs;
    private ArrayList rightClassDefs;

    /**
     * Glyph ids covered by any left range, used only as a membership set since each value is 1;
     * readSubtable then drops ids missing from the coverage list.
     */
    private HashMap leftClassMap;
    private HashMap rightClassMap;

    /**
     * File position just past the seven header fields, where the kerning value array starts;
     * getKerning seeks relative to it.
     */
    private int subtableOffset;
    /**
     * Set by the first fill-cache pass, so every later call returns 0 at once instead of
     * rescanning the array.
     */
    private boolean finished;

    ClassKerningSubtable(KerningTable parent) {
        super(parent);
    }

    /*
     * @see org.wellarel.font.kerning.KerningSubtable#getFormat()
     */
    public int getFormat() {
        return 2;
    }

    /* (non-Javadoc)
     * @see org.wellarel.font.kerning.PairKerningSubtable#readSubtable(org.wellarel.font.TrueType, org.wellarel.font.FontReader, int)
     */
    public void readSubtable(TrueType font, FontReader fontFile, int offset) throws IOException {

        loaded = true;

        cache = new KerningCache(this, fontFile);

        // The reader sits just past a two-byte field, so backing up by 2 gives the base that the
        // coverage and class-table offsets are relative to.
        int subtableStart = fontFile.getPosition() - 2;
        int rowWidth = fontFile.readUnsignedShort();
        int coverageBits = fontFile.readUnsignedShort();
        int tupleIndex = fontFile.readUnsignedShort();

        int leftClassTable = fontFile.readUnsignedShort();
        int rightClassTable = fontFile.readUnsignedShort();

        int rowCount = fontFile.readUnsignedShort();
        int colCount = fontFile.readUnsignedShort();

        subtableOffset = fontFile.getPosition();

        // the horizontal flag must be set and the tuple index must be zero

        if (rowCount <= 0 || colCount <= 0 || tupleIndex != 0 || ((coverageBits & 0x4) <= 0)) {
            // Example: coverageBits 0x5 passes the bit test and 0x1 does not; returning here
            // leaves leftClassDefs null, which getKerning treats as an empty subtable.
            return;
        }

        // The coverage list is read at the offset held in rowWidth.
        fontFile.seek(subtableStart + rowWidth);
        coverage = readClassDef(fontFile);

        if (coverage == null) {
            // leftClassDefs also stays null on this path, so later lookups return 0.
            return;
        }

        int glyphs = coverage.size();

        // get left class definitions

        fontFile.seek(subtableStart + leftClassTable);

        leftClassDefs = new ArrayList();
        leftClassMap = readClassMap(fontFile, leftClassDefs);

        // get right class definitions

        fontFile.seek(subtableStart + rightClassTable);

        rightClassDefs = new ArrayList();
        rightClassMap = readClassMap(fontFile, rightClassDefs);

        // remove left glyphs that are not in the coverage table

        int totalGlyphs = glyphLimit(leftClassMap, rightClassMap);

        // Each mapped glyph is found by a linear search of the coverage list; for example, left
        // map {10, 11} with coverage [11] loses 10. Only the map is pruned, and the left ranges
        // stay whole.
        for (int i = 0; i < totalGlyphs; i++) {
            if (leftClassMap.get(new Integer(i)) != null) {
                int k = 0;
                while (k < glyphs && ((Integer)coverage.get(k)).intValue() != i) {
                    k++;
                }
                if (k == glyphs) {
                    leftClassMap.remove(new Integer(i));
                }
            }
        }
    }

    /*
     * @see org.wellarel.font.kerning.KerningSubtable#getKerning(org.wellarel.font.FontReader, int, int, boolean)
     */
    public int getKerning(FontReader fontFile, int leftGlyph, int rightGlyph, boolean fillCache) throws IOException {

        if (finished) {
            return 0;
        }

        // A fill pass reads the whole array and caches every pair, so it is done only once per
        // subtable.
        if (fillCache) {
            finished = true;
        }

        // if no left glyphs in subtable then return

        if (leftClassDefs == null) {
            coverage = null;
            return 0;
        }

        int leftClasses = leftClassDefs.size();
        int rightClasses = rightClassDefs.size();

        int totalGlyphs = glyphLimit(leftClassMap, rightClassMap);

        // subtableOffset - 12 lands on the coverage field at subtableStart + 4. The three skipped
        // reads pass the tuple index and both class-table offsets, leaving the reader at the value
        // array once rowCount and colCount are read.
        fontFile.seek(subtableOffset - 12);
        int coverageBits = fontFile.readUnsignedShort();
        fontFile.readUnsignedShort();
        fontFile.readUnsignedShort();
        fontFile.readUnsignedShort();
        int l = fontFile.readUnsignedShort();
        int r = fontFile.readUnsignedShort();

        // Values are stored row by row, one signed short per left and right class pair; entries
        // whose indices are both 0 are read but never applied.
        for (int leftClass = 0; leftClass < l; leftClass++) {
           for (int rightClass = 0; rightClass < r; rightClass++) {
               short kernAmount = fontFile.readShort();
               // With bit 0x40 set each entry carries an extra two-byte field, which is skipped to
               // keep later entries aligned.
               if ((coverageBits & 0x40) > 0) {
                   fontFile.readUnsignedShort();
               }
               if (kernAmount == 0) {
                   continue;
               }
               // Both classes named: every glyph in each matching left range is paired with every
               // glyph in each matching right range.
               if (leftClass != 0 && rightClass != 0) {
                   for (int i = 0; i < leftClasses; i++) {
                       if (leftClass == ((ClassRange)leftClassDefs.get(i)).classIndex) {
                           for (int j = 0; j < rightClasses; j++) {
                               if (rightClass == ((ClassRange)rightClassDefs.get(j)).classIndex) {
                                   for (int a = ((ClassRange)leftClassDefs.get(i)).first; a <= ((ClassRange)leftClassDefs.get(i)).last; a++) {
                                       for (int b = ((ClassRange)rightClassDefs.get(j)).first; b <= ((ClassRange)rightClassDefs.get(j)).last; b++) {
                                           if (fillCache) {
                                               cache.put(a, b, kernAmount);
                                           } else {
                                               if (a == leftGlyph && b == rightGlyph) {
                                                   cache.put(a, b, kernAmount);
                                                   return kernAmount;
                                               }
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               } else if (leftClass == 0 && rightClass != 0) {
                   // Left class 0: the left glyph is any id below the glyph limit that has no left
                   // class but is in the coverage list.
                   for (int a = 0; a < totalGlyphs; a++) {
                       if (leftClassMap.get(new Integer(a)) == null && coverage.contains(new Integer(a))) {
                           for (int j = 0; j < rightClasses; j++) {
                               if (rightClass == ((ClassRange)rightClassDefs.get(j)).classIndex) {
                                   for (int b = ((ClassRange)rightClassDefs.get(j)).first; b <= ((ClassRange)rightClassDefs.get(j)).last; b++) {
                                       if (fillCache) {
                                           cache.put(a, b, kernAmount);
                                       } else {
                                           if (a == leftGlyph && b == rightGlyph) {
                                               cache.put(a, b, kernAmount);
                                               return kernAmount;
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               } else if (leftClass != 0 && rightClass == 0) {
                   // Right class 0: any id below the limit without a right class becomes the right
                   // glyph, with no coverage check.
                   for (int a = 0; a < totalGlyphs; a++) {
                       if (rightClassMap.get(new Integer(a)) == null) {
                           for (int i = 0; i < leftClasses; i++) {
                               if (leftClass == ((ClassRange)leftClassDefs.get(i)).classIndex) {
                                   for (int b = ((ClassRange)leftClassDefs.get(i)).first; b <= ((ClassRange)leftClassDefs.get(i)).last; b++) {
                                       if (fillCache) {
                                           cache.put(b, a, kernAmount);
                                       } else {
                                           if (b == leftGlyph && a == rightGlyph) {
                                               cache.put(b, a, kernAmount);
                                               return kernAmount;
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               }
           }
        }

        // Reached when no nonzero entry matches the requested pair and also at the end of a fill
        // pass; storing 0 caches the miss too.
        cache.put(leftGlyph, rightGlyph, 0);

        return 0;
    }

    /**
     * Reads a range-format class definition at the current position, appends each range to
     * classDefs and returns a map marking every glyph id in those ranges. Any other format gives
     * an empty map and adds no ranges.
     */
    private HashMap readClassMap(FontReader fontFile, ArrayList classDefs) throws IOException {

        // assume Format 2 classDefList

        HashMap classMap = new HashMap();

        int classFormat = fontFile.readShort();

        if (classFormat != 2) {
            return classMap;
        }

        // Read as a signed short, so a count above 32767 comes out negative and no ranges are
        // read.
        short rangeCount = fontFile.readShort();

        for (int i = 0; i < rangeCount; i++) {
            // Java evaluates arguments left to right, so the two unsigned shorts and the class
            // index are read in file order.
            ClassRange range = new ClassRange(fontFile.readUnsignedShort(), fontFile.readUnsignedShort(), fontFile.readShort());
            classDefs.add(range);
            for (int g = range.first; g <= range.last; g++) {
                classMap.put(new Integer(g), new Integer(1));
            }
        }

        return classMap;
    }

    /**
     * Returns one more than the largest glyph id in either map, or 0 if both are empty; keys {3,
     * 7} and {5} give 8.
     */
    private static int glyphLimit(HashMap first, HashMap second) {
        int limit = 0;
        for (Iterator it = first.keySet().iterator(); it.hasNext();) {
            limit = Math.max(limit, ((Integer)it.next()).intValue() + 1);
        }
        for (Iterator it = second.keySet().iterator(); it.hasNext();) {
            limit = Math.max(limit, ((Integer)it.next()).intValue() + 1);
        }
        return limit;
    }

}
