/*
 * Declares the hooks a custom user field supplies: building its stored text from a request for an
 * edit or an import, rendering that value, and filtering and formatting it into caller-supplied
 * html and text buffers.
 */
package com.other;

import java.util.Hashtable;

/**
 * Methods a custom user field provides for populating, formatting and filtering.
 *
 */
public interface CustomUserFieldInterface
{
  /**
   * None of these methods declares checked exceptions, so implementations must handle them inside.
   */
  public String customPopulateText(Request req, BugStruct b, BugEntry be);
  
  public String customGetImportValue(Request req, BugStruct bs, BugEntry be);

  public String customQuickFormat(Request req, Object val, UserProfile up);
  public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up);
  
  public boolean customBugPass(Request req, Object bsVal, FilterStruct fs, BugStruct bs);
  public void customForFilter(Request req, boolean top, boolean bottom, Object val, int noOfColumns, String inputPrefix,
                              UserProfile up, String bugFormString, WorkflowStruct nextWorkflow, StringBuffer htmlStringBuffer,
                              StringBuffer textStringBuffer);
  public void customFormatting(Request req, BugStruct bs, boolean dispChange, boolean top, boolean bottom, boolean isPrint, Object val, int noOfColumns, String inputPrefix,
                               UserProfile up, String bugFormString, WorkflowStruct nextWorkflow, StringBuffer htmlStringBuffer, StringBuffer textStringBuffer);
}
