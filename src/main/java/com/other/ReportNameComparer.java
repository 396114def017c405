/*
 * Orders reports by name ignoring case, reversed, so names later in the alphabet come first.
 */
package com.other;

public class ReportNameComparer implements Comparer, Cloneable {
  public int compare(Object o1, Object o2) {
    
    ReportStruct m1 = (ReportStruct)o1;
    ReportStruct m2 = (ReportStruct)o2;

    return m2.mReportName.toUpperCase().compareTo(m1.mReportName.toUpperCase());
  }
}
