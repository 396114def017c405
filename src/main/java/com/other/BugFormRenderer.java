/*
 * Declares how bug edit forms are rendered as HTML and how a bug is tested against a filter; the
 * bug itself is passed as a plain Object.
 */
package com.other;

import java.util.Hashtable;

public interface BugFormRenderer {
	
	
	public String getHeader(Request request);
	public String getEditHtml(Request request, Object bug, UserProfile profile);
	public String getEditHtmlFromTable(Hashtable updateHashtable, Request request,Object bug,UserProfile userProfile);
	public boolean matchesFilter(Request request,Object bug, FilterStruct filter);
	
	/**
	 * Output goes into the caller's html and js buffers rather than a return value, so markup and
	 * script are collected separately.
	 */
	public void appendFieldHtml(Request request, boolean readOnly, boolean isPrintable,
			Object bug, int fieldNumber, String stringFieldNumber, UserProfile up, String width,
			WorkflowStruct workflowStruct, StringBuffer html, StringBuffer js);
	
	public void appendFieldHtmlWithLabel(Request request, boolean readOnly, boolean isPrintable,
			boolean skipLabel,
			Object bug, int assignedField, String assignedValue, UserProfile up, String width,
			WorkflowStruct workflowStruct, StringBuffer html, StringBuffer js);

}
