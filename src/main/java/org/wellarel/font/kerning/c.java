/*
 * Maps a font family name and a style number to one of eight shared KerningData instances, each of
 * which loads glyph-pair adjustments from a classpath text resource named after its own nested
 * class. getKerningTable only picks the instance. getValue triggers load on first use and then
 * scans the loaded rows for the requested pair. load reads the resource twice, first to size the
 * row array and then to parse it, and finally sorts the rows by their left value.
 */
package org.wellarel.font.kerning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

import org.wellarel.cache.ClassPathResourceProvider;

public class c {
  static Class kerningClass;
  static KerningData serifDefault = new _g();
  static KerningData serifStyleB = new _b();
  static KerningData serifStyleA = new _f();
  static KerningData serifStyleC = new _i();

  static KerningData sansDefault = new _j();
  static KerningData sansStyleB = new _e();
  static KerningData sansStyleA = new _c();
  static KerningData sansStyleC = new _d();

  /**
   * Returns null when neither family branch matches; styles other than 1, 2 and 3 fall back to
   * that family's default data.
   */
  public static KerningData getKerningTable(String fontname, int style) {
    KerningData data = null;

    if(fontname == "SANS") {
      switch(style) {
        case 1:
          data = c.sansStyleA;
          break;
        case 2:
          data = c.sansStyleB;
          break;
        case 3:
          data = c.sansStyleC;
          break;
        default:
          data = c.sansDefault;
          break;
      }
    }
    else if(fontname == "SERIF") {
      switch(style) {
        case 1:
          data = c.serifStyleA;
          break;
        case 2:
          data = c.serifStyleB;
          break;
        case 3:
          data = c.serifStyleC;
          break;
        default:
          data = c.serifDefault;
          break;
      }
    }

    return data;
  }

   /**
    * Holds the resource path computed at construction and the parsed rows, each row being {left,
    * right, value}.
    */
   public static class KerningData {
     public String resourcePath;
     public volatile int[][] pairs;

     public KerningData() {
       // the simple name of the concrete class selects the resource file
       String className = this.getClass().getName();
       // For the nested class _g the name is "org.wellarel.font.kerning.c$_g", so the text after
       // '$' is "_g" and the path ends in "_g.txt".
       className = className.substring(className.lastIndexOf('$') + 1);
       resourcePath = "java:org/wellarel/font/kerning/" + className + ".txt";
     }
     
     /**
      * Synchronized so that two calls on one instance run one after the other; pairs is assigned
      * only after the array is fully built and sorted.
      */
     public synchronized void load() {
       try {
         InputStream is;
         // The class is resolved once and cached in the static field, then used as the anchor for
         // the resource lookup.
         if(kerningClass == null) {
           kerningClass = lookupClass("org.wellarel.font.kerning.c");
         }
         is = ClassPathResourceProvider.openResourceStream(resourcePath, kerningClass);
         InputStreamReader isr = new InputStreamReader(is);
         BufferedReader br = new BufferedReader(isr);
         String line;
         int lines = 0;
         int first;
         int last;
         while((line = br.readLine()) != null) {
           first = line.indexOf(';');
           last = line.lastIndexOf(';');
           // A line counts only when it has two distinct semicolons and the first is not at
           // position 0; for example "65;86;-80" later parses to left 65, right 86 and value -80.
           if(first > 0 && last > 0 && first != last) {
             lines++;
           }
         }
         br.close();
         int[][] table = new int[lines][];

         InputStream fis;
         fis = ClassPathResourceProvider.openResourceStream(resourcePath, kerningClass);
         InputStreamReader fisr = new InputStreamReader(fis);
         br = new BufferedReader(fisr);

         int index = 0;
         int left;
         int right;
         int value;
         while((line = br.readLine()) != null) {
           first = line.indexOf(';');
           last = line.lastIndexOf(';');
           if(first > 0 && last > 0 && first != last) {
             try {
               left = Integer.parseInt(line.substring(0, first).trim());
               right = Integer.parseInt(line.substring(first + 1, last).trim());
               value = Integer.parseInt(line.substring(last + 1).trim());
               // A line that fails to parse is skipped; the array is trimmed to the parsed count.
               table[index++] = new int[]{left, right, value};
             }
             catch(NumberFormatException e) {
             }
           }
         }
         br.close();
         if(index < table.length) {
           table = Arrays.copyOf(table, index);
         }

         // Rows are ordered by the left value only, and rows with equal left values keep their
         // file order because Arrays.sort on objects is stable.
         Comparator comp = new Comparator() {
           private int compareValues(int a, int b) {
              return a < b ? -1 : a == b ? 0 : 1;
          }

          public int compare(Object l, Object r) {
             int[] left = (int[]) l;
             int[] right = (int[]) r;
             int result = compareValues(left[0], right[0]);
             return result;
           }
         };
         Arrays.sort(table, comp);
         pairs = table;
       }
       catch(IOException e) {
         // After a read failure pairs keeps its previous value, so a getValue call made while it
         // is still null calls load again.
         e.printStackTrace(System.err);
       }
     }
     
     /**
      * The scan is linear and returns the first matching row's value, or 0 when no row matches;
      * the sort order is not used to search.
      */
     public int getValue(int left, int right) {
       if(pairs == null)
         load();
       for(int i = 0; i < pairs.length; i++) {
         int[] a = pairs[i];
         if(a[0] == left && a[1] == right)
           return a[2];
       }
       return 0;
     }
   }
   
   public static class _g extends KerningData {}
   public static class _f extends KerningData {}
   public static class _b extends KerningData {}
   public static class _i extends KerningData {}

   public static class _j extends KerningData {}
   public static class _c extends KerningData {}
   public static class _e extends KerningData {}
   public static class _d extends KerningData {}

  /**
   * A missing class is rethrown as NoClassDefFoundError, which is unchecked, so load only has to
   * handle IOException.
   */
  static Class lookupClass(String classTitle) {
    Class clazz;
    try {
      clazz = Class.forName(classTitle);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return clazz;
  }

}
