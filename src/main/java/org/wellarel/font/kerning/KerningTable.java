package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.wellarel.font.FontReader;
import org.wellarel.font.TrueType;

/**
 * Kerning data read from the legacy 'kern' table or from GPOS pair adjustment lookups, kept as a
 * list of subtables searched in insertion order.
 */
public class KerningTable {
  public ArrayList subtables;
  int version;
  HashSet missingPairs;

  public KerningTable(int version) {
    this.version = version;
  }

  public void readSubtables(TrueType ttf, FontReader byteReader) throws IOException {
    // The first field is a 16-bit version 0 or, for a non-zero value, the high half of a 32-bit
    // version, so format 1 here means version 0x00010000.
    int format = byteReader.readUShort();
    // the low half of a non-zero 32-bit version is consumed, leaving format as the high half
    if(format != 0)
      byteReader.readUShort();

    int count = 0;
    if(format == 0) {
      // Version 0 stores the subtable count as 16 bits, version 1 as 32 bits; any other version
      // leaves count at 0 and reads nothing.
      count = byteReader.readUShort();
    }
    else if(format == 1) {
      count = (int) byteReader.readULong();
    }
    if(count > 0) {
      // The list is shared with readLookups, so subtables from both sources are appended rather
      // than replacing one another.
      if(subtables == null)
        subtables = new ArrayList();
      KerningSubtable subtable;
      for(int s = 0; s < count; s++) {
        subtable = new KerningSubtable(this);
        subtable.read(ttf, byteReader, format);
        subtables.add(subtable);
      }
    }
  }

  /**
   * Expects the reader positioned at the start of the GPOS table; every offset below is relative
   * to that position.
   */
  public void readLookups(TrueType ttf, FontReader byteReader) throws IOException {
    // GPOS table
    int gposoffset = byteReader.getPosition();

    // skip major and minor version and the script list offset
    byteReader.readUShort();
    byteReader.readUShort();
    byteReader.readUShort();

    // Offset to feature list table from beginning of GPOS table
    int gposfeatureoffset = byteReader.readUShort();

    // Offset to lookup list table from beginning of GPOS table
    int gposlookupoffset = byteReader.readUShort();

    if(gposlookupoffset == 0) {
      // no lookups to read
      return;
    }

    // the lookup list table: offsets of all lookups
    ArrayList indextable = new ArrayList();
    // Lookup offsets are relative to the lookup list, so each entry is later added to gposoffset +
    // gposlookupoffset.
    byteReader.seek(gposoffset + gposlookupoffset);
    int ldIndex = byteReader.readUShort();
    for(int i = 0; i < ldIndex; i++) {
      indextable.add(new Integer(byteReader.readUShort()));
    }

    if(gposfeatureoffset > 0) {
      // Feature List Table

      // Gather features with flag 'kern' (kerning):
      HashSet kerns = new HashSet();
      byteReader.seek(gposoffset + gposfeatureoffset);
      int count = byteReader.readUShort();
      for(int i = 0; i < count; i++) {
        // Each feature record is a 4-byte tag and a 2-byte offset; both are consumed on every pass
        // so the next record stays aligned.
        if("kern".equals(byteReader.readString(4))) {
          int kernoffset = byteReader.readUShort();
          // A set drops repeated offsets, so a feature table referenced by several 'kern' records
          // is read once.
          kerns.add(new Integer(kernoffset));
        }
        else {
          // skip the offset of a feature that is not used
          byteReader.readUShort();
        }
      }

      Iterator it = kerns.iterator();

      Integer k;
      while(it.hasNext()) {
        k = (Integer) it.next();
        // Feature table offsets are relative to the feature list, not to the GPOS table.
        int kernoffset = gposfeatureoffset + k.intValue();
        byteReader.seek(gposoffset + kernoffset);
        // feature params offset
        byteReader.readUShort();
        int lookupCount = byteReader.readUShort();
        HashSet lookupIndices = new HashSet();
        int lindex;
        for(int l = 0; l < lookupCount; l++) {
          lindex = byteReader.readUShort(); // index
          lookupIndices.add(new Integer(lindex));
        }

        // GPOS Lookup List Table

        Integer li;
        Iterator lits = lookupIndices.iterator();
        while(lits.hasNext()) {
          li = (Integer) lits.next();
          // Indices outside the lookup list are skipped instead of raising an out-of-bounds error.
          if(li.intValue() < 0 || li.intValue() >= indextable.size())
            continue;
          // find offset of the lookup ..
          int listOffset = gposoffset + gposlookupoffset + ((Integer) indextable.get(li.intValue())).intValue();

          // read and process lookup table ...

          byteReader.seek(listOffset);
          // Different types of data format are distinguished by the LookupType
          int type = byteReader.readUShort();
          // lookup flags
          byteReader.readUShort();

          int st_count = byteReader.readUShort();
          // only pair adjustment (2) and extension (9) lookups are read
          if(type == 2 || type == 9) {
            // read offset data .... 1 or more offsets
            if(st_count > 0) {
              // Offsets are gathered before any seek, because reading a subtable moves the reader
              // away from the offset array.
              HashSet subOffsets = new HashSet();
              int subOffset;
              for(int st = 0; st < st_count; st++) {
                subOffset = byteReader.readUShort();
                subOffsets.add(new Integer(subOffset));
              }
              // use each offset and read subtable
              for(Iterator off = subOffsets.iterator(); off.hasNext(); ) {
                int nsb = ((Integer) off.next()).intValue();

                int subTableOffset = listOffset + nsb;
                byteReader.seek(subTableOffset);
                int subFormat = byteReader.readUShort();
                if(type == 9) {
                  // For an extension subtable this field is the wrapped lookup type, not a format.
                  int extPosition = byteReader.readUShort();
                  // an extension is followed only when it wraps a pair adjustment lookup
                  if(extPosition != 2)
                    continue;
                  // The 32-bit extension offset is relative to the extension subtable itself; the
                  // wrapped subtable's own format is read there.
                  byteReader.seek((int) (subTableOffset + byteReader.readULong()));
                  subFormat = byteReader.readUShort();
                }

                // Format 1 lists individual glyph pairs, format 2 uses glyph classes; other
                // formats are ignored.
                switch(subFormat) {
                  case 1:
                    KerningSubtable sub = new PairKerningSubtable(this);
                    sub.read(ttf, byteReader, subFormat);
                    if(subtables == null)
                      subtables = new ArrayList();
                    subtables.add(sub);
                    break;
                  case 2:
                    KerningSubtable csub = new ClassKerningSubtable(this);
                    csub.read(ttf, byteReader, subFormat);
                    if(subtables == null)
                      subtables = new ArrayList();
                    subtables.add(csub);
                    break;
                }
              }
            }
          }
        }
      }
    }
  }

  public KerningSubtable findSubtable() {
    if(subtables != null) {
      for(Iterator i = subtables.iterator(); i.hasNext(); ) {
        KerningSubtable s = (KerningSubtable) i.next();
        // Returns the first subtable accepting the non-cross-stream case, or null when none does.
        if(s.isApplicable(false))
          return s;
      }
    }
    return null;
  }

  /**
   * Returns one adjustment per character, the entry for index i applying between chars[i] and the
   * next character; returns null for strings shorter than two characters or when no subtables were
   * read.
   */
  public int[] getAdjustments(TrueType ttf, String value) {
    int[] adjustment = null;

    if(subtables != null && value.length() > 1) {
      char[] chars = value.toCharArray();
      adjustment = new int[chars.length];
      char l;
      char r;
      int rchar;
      int lindex;
      int rindex;
      for(int i = 0; i < chars.length; i++) {
        l = chars[i];
        // The last character has no right neighbour and is looked up with -1.
        rchar = -1;
        for(int j = i + 1; j < chars.length; j++) {
          r = chars[j];
          // A char is unsigned, so this test never holds and the very next character is always
          // taken.
          if(r < 0)
            continue;
          rchar = (int) r;
          break;
        }
        lindex = ttf.getGlyphCode(l);
        rindex = ttf.getGlyphCode(rchar);

        // pairs without adjustment are remembered by their character codes
        Long pairChars = new Long(((long) l << 16 | rchar) & 0xFFFFFFFF);
        if(missingPairs != null && missingPairs.contains(pairChars))
          continue; // no need to search again

        KerningSubtable sub;
        for(Iterator e = subtables.iterator(); e.hasNext(); ) {
          sub = (KerningSubtable) e.next();
          if(!sub.isApplicable(false))
            continue;
          // The first non-zero adjustment wins; later subtables are consulted only while the
          // result is zero.
          adjustment[i] = sub.getAdjustment(lindex, rindex);
          if(adjustment[i] != 0) {
            break;
          }
        }

        if(adjustment[i] == 0) {
          if(missingPairs == null)
            missingPairs = new HashSet();
          // Remembered pairs are skipped on later calls and keep adjustment 0.
          missingPairs.add(pairChars);
        }

      }
    }
    return adjustment;
  }

}
