/*
 * Orders ReportStruct objects by report name, ignoring case by upper-casing both names before
 * comparing.
 */
package com.other;

public class ReportComparer implements Comparer, Cloneable{
	
	public ReportComparer(){}
	
	public int compare(Object o1,Object o2){
		ReportStruct rs1 = (ReportStruct)o1;
      ReportStruct rs2 = (ReportStruct)o2;
      return rs1.mReportName.toUpperCase().compareTo(rs2.mReportName.toUpperCase());
	}
}
