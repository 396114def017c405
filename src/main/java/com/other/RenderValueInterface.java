/*
 * Contract for turning a listing of bugs into text: a cell value for one bug, row and column, the
 * title row, and the total and subtotal rows. Every call receives the request, the column list and
 * the user-field table as arguments.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public interface RenderValueInterface {

    public String getValue(int column_id, Request r,BugStruct bs, int row, Vector columns,Vector fields,Hashtable userFields,Hashtable userFormats,SimpleDateFormat dateFormat,int maxlen,boolean isHtml,boolean isExportXLS,String hp,boolean r_filter,boolean cliEnabled,int level) ;
    public String getTitle(Request r,Vector columns,Hashtable userFields,String hiddencolumns,SetDefinition sd,boolean showLabels,int maxRowLen);
    public String getTotalRowValue(Request r,Hashtable totalRowFormulas,Vector columns,Hashtable userFields,int maxRowLen);
    public String getSubTotalRowValue(Request r,Hashtable subtotallinelist,Vector columns,Hashtable userFields,int maxRowLen);

}
