/*
 * Reads a pair-adjustment kerning subtable from a font file and stores every nonzero kerning value
 * for a left and right glyph pair in a hash-based cache. readSubtable must run first: it reads the
 * header, checks the coverage flags, collects the pair-set offsets, reads the list of left glyphs
 * and then walks each pair set. Lookups go through the cache, which falls back to getKerning, and
 * getKerning always returns 0 here, so any pair that was not loaded kerns to zero.
 */
package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.wellarel.font.FontReader;
import org.wellarel.font.TrueType;

/**
 * Implements simple one-dimensional kerning directly to look-up
 * two glyphs at a time.
 */
public class PairKerningSubtable extends KerningSubtable {

    protected ArrayList coverage;

    PairKerningSubtable(KerningTable parent) {
        super(parent);
    }

   /*
     * @see org.wellarel.font.kerning.KerningSubtable#getFormat()
     */
    public int getFormat() {
        return 1;
    }

    /*
     * @see org.wellarel.font.kerning.KerningSubtable#readSubtable(org.wellarel.font.TrueType, org.wellarel.font.FontReader, int)
     */
    public void readSubtable(TrueType font, FontReader fontFile, int offset) throws IOException {

        loaded = true;

        cache = new KerningCache(this, fontFile);

        // The reader is assumed to sit just past a two-byte field at the subtable start, so
        // subtracting 2 gives the base that every later offset is measured from.
        int subtableStart = fontFile.getPosition() - 2;
        int coverageOffset = fontFile.readUnsignedShort();
        int coverageBits = fontFile.readUnsignedShort();
        int tupleIndex = fontFile.readUnsignedShort();

        int pairSets = fontFile.readUnsignedShort();

        // assume that one of the following is true:
        // horizontal flag must be set (and no others)
        // or only the 2 main flags are set

        if (pairSets <= 0 || tupleIndex != 0 || (coverageBits != 0x4 && coverageBits != 0x44)) {
            // Subtables with no pair sets, a nonzero tuple index or any other flag value end here
            // with an empty cache.
            return;
        }

        ArrayList offsets = new ArrayList();

        int leftGlyphCount = 0;

        // All offsets are read before any seek, because the seek to the glyph list moves the
        // reader away from the offset array.
        for (int i = 0; i < pairSets; i++) {
            int pairSetOffset = fontFile.readUnsignedShort();
            offsets.add(new Integer(pairSetOffset));
        }

        fontFile.seek(subtableStart + coverageOffset);
        coverage = readClassDef(fontFile);

        if (coverage == null) {
            return; // no left glyphs
        }

        leftGlyphCount = coverage.size();

        if (leftGlyphCount <= 0) {
            return; // no left glyphs
        }

        // Pair set i belongs to the i-th glyph of the coverage list, and the loop stops at the
        // shorter of the two counts, so extra pair sets or extra glyphs are ignored.
        for (int i = 0; i < pairSets && i < leftGlyphCount; i++) {

            fontFile.seek(subtableStart + ((Integer)offsets.get(i)).intValue());
            int pairCount = fontFile.readUnsignedShort();

            int right;
            short kernAmount;

            for (int j = 0; j < pairCount; j++) {
                right = fontFile.readUnsignedShort();
                kernAmount = fontFile.readShort();
                // With flag value 0x44 each record carries one more unsigned short, which is
                // skipped so the reader stays aligned on the next record.
                if (coverageBits == 0x44) {
                    fontFile.readUnsignedShort();
                }
                // Zero amounts are not stored, since a cache miss ends in getKerning, which
                // returns 0 anyway.
                if (kernAmount == 0) {
                    continue;
                }
                cache.put(((Integer)coverage.get(i)).intValue(), right, kernAmount);
            }
        }
    }

    /**
     * Reads a format 1 or 2 glyph list and returns it as a flat list
     * of glyph ids, or null if it has no items.
     */
    protected ArrayList readClassDef(FontReader fontFile) throws IOException {

        ArrayList classDefs = null;

        int classFormat = fontFile.readUnsignedShort();
        int items = fontFile.readUnsignedShort();

        // A zero count yields null, which readSubtable treats as having no left glyphs.
        if (items <= 0) {
            return classDefs;
        }

        int glyph = 0;

        // Any format other than 1 or 2 leaves classDefs null.
        switch (classFormat) {
        case 1:
            int leftRead = 0;
            classDefs = new ArrayList(items);
            while (leftRead < items) {
                glyph = fontFile.readUnsignedShort();
                classDefs.add(new Integer(glyph));
                leftRead++;
            }
            break;
        case 2:
            int offset1 = 0;
            int offset2 = 0;
            int range = 0;
            classDefs = new ArrayList(items);
            // In format 2, items counts ranges: each range holds a start, an end and one skipped
            // value, and it adds every glyph id from start to end inclusive, so 10 to 12 adds 10,
            // 11 and 12, while a start above its end adds nothing.
            while (range < items) {
                offset1 = fontFile.readUnsignedShort();
                offset2 = fontFile.readUnsignedShort();
                fontFile.readUnsignedShort();
                for (int i = offset1; i <= offset2; i++) {
                    classDefs.add(new Integer(i));
                }
                range++;
            }
            break;
        }

        return classDefs;

    }

    /**
     * Always returns 0; this format is read completely into the
     * cache by readSubtable.
     */
    public int getKerning(FontReader fontFile, int leftGlyph, int rightGlyph, boolean fillCache) throws IOException {
        return 0;
    }

    /**
     * Defines an individual cache object for kerning values.
     */
    protected class KerningCache extends KerningSubtable.Cache implements Comparator {

        HashMap cache;
        KerningSubtable owner;
        FontReader fontFile;

        public KerningCache(KerningSubtable owner, FontReader fontFile) {
            super();
            cache = new HashMap();
            this.owner = owner;
            this.fontFile = fontFile;
        }

        public void init(FontReader fontFile) throws IOException {
        }

        public void put(int glyphA, int glyphB, int kernAmount) {
            // The left glyph goes into bits 16 and up and the right glyph into the low 16 bits, so
            // left 3 and right 5 give 3*65536+5 = 196613; the mask with ~0L leaves the value
            // unchanged.
            long key = ~0L & ((long) glyphA << 16 | glyphB);
            cache.put(new Long(key), new Integer(kernAmount));
        }

        public int lookup(int left, int right) {
            // search cache

            long key = ~0L & ((long) left << 16 | right);

            Integer cacheKernAmount = (Integer)cache.get(new Long(key));

            if (cacheKernAmount != null) {
                return cacheKernAmount.intValue();
            }

            // A miss falls back to the owner's getKerning without filling the cache, and an
            // IOException there is dropped so the result is 0.
            try {
                return owner.getKerning(fontFile, left, right, false);
            } catch (IOException ioe) {}

            return 0;
        }

    }

}
