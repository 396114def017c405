/*
 * Renders a multi-row equipment-item grid as HTML for one custom user field, as plain text when
 * read-only or as editable inputs otherwise. customFormatting reads the stored row sets with
 * getGeneralDataRowSets and pads them with empty rows up to rowMax. It then writes a style block,
 * a header built from mTitles, and hidden inputs holding the used and maximum row counts for the
 * client-side addCustomRow and clearCustomRow scripts. Each row's values are looked up by the
 * string form of the column constants and HTML-escaped before output.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class MagpulCustomUserField extends CustomUserField
{
    /**
     * Column keys; stored row hashtables are keyed by their string form, so the item name is read
     * with key "1".
     */
    public static Integer ITEMNAME = new Integer(1);
    public static Integer ITEMNUMBER = new Integer(2);
    public static Integer ITEMLOCATION = new Integer(3);
    public static Integer ITEMSTATUS = new Integer(4);
    public static Integer ITEMCOMMENT = new Integer(5);

    /**
     * Kept so its mId can name the hidden input that carries the stored row count.
     */
    UserField me;

    /**
     * Labels are keyed by the same constants as the row cells; mTitles.size() (5 here) is later
     * passed to clearCustomRow as the column count.
     */
    public void setupTitles()
    {
        mTitles.put(ITEMNAME,"Item Name");
        mTitles.put(ITEMNUMBER,"Item Number");
        mTitles.put(ITEMLOCATION,"Item Location");
        mTitles.put(ITEMSTATUS,"Item Status");
        mTitles.put(ITEMCOMMENT,"Comment");
    }


    public MagpulCustomUserField(UserField uf)
    {
        super(uf,"customMagpul");
        me = uf;
    }

    public String customQuickFormat(Request req,
                                    Object val,
                                    UserProfile up)
    {
        // Delegates to the superclass overload, supplying this field's titles.
        return customQuickFormat(mTitles,req,val,up);
    }

    public void customFormatting(Request req,
                                 BugStruct bs,
                                 boolean mandatory,
                                 boolean readonly,
                                 boolean newBug,
                                 boolean forFilter,
                                 Object val,
                                 int span,
                                 String fieldPrefix,
                                 UserProfile up,
                                 String bugInfo,
                                 WorkflowStruct wf,
                                 StringBuffer sb, StringBuffer sbTextOnly)
    {
        Vector rows =  getGeneralDataRowSets(val);
        // Counted before padding, so it reflects only stored rows; with 2 stored rows and rowMax
        // 10, usedRows is 2 and the loop appends 8 empty hashtables.
        int usedRows = rows.size();
        // Adds nothing when the stored rows already reach rowMax.
        for (int r = rows.size(); r < rowMax; r++)
        {
            // Empty element
            rows.addElement(new Hashtable());
        }

        sb.append("<TD colspan=4><P>\n");

        sb.append("<style type=\"text/css\">\n" +
                "table."+customPrefix+" th { text-decoration: underline; white-space: nowrap;}\n" +
                "table."+customPrefix+" input {width: 80;}\n" +
                "table."+customPrefix+" td {text-align: center;}\n" +
                "</style>");
        sb.append("<table class="+customPrefix+" border=0 style=\"border: 1px solid black; width: 100%;\">\n");

        sb.append("<tr><th width=50></th>"+
                "<th>"+mTitles.get(ITEMNAME)+"</th>"+
                "<th>"+mTitles.get(ITEMNUMBER)+"</th>"+
                "<th>"+mTitles.get(ITEMLOCATION)+"</th>"+
                "<th>"+mTitles.get(ITEMSTATUS)+"</th>"+
                "<th>"+mTitles.get(ITEMCOMMENT)+"</th>"
                +"</tr>");
        // The field id names this input, and it submits the number of stored rows.
        sb.append("<input type=hidden name=field"+me.mId+" value="+usedRows+">");
        // Floored at 1 because row 1 is rendered visible even when nothing is stored.
        sb.append("<input type=hidden id="+customPrefix+"RowCount value="+(usedRows==0?1:usedRows)+">");
        sb.append("<input type=hidden id="+customPrefix+"RowMax value="+rowMax+">");
        // 1-based so r matches the numbers in the row and cell ids.
        for (int r = 1; r <= rows.size(); r++)
        {
            // Row 1 is never hidden, which keeps the RowCount floor of 1 consistent with what the
            // page shows.
            Hashtable h = (Hashtable) rows.elementAt(r-1);

            // Rows beyond the used ones start hidden
            if(r > 1 && r > usedRows) sb.append("<tr id="+customPrefix+"Row"+r+" style=\"display: none;\">\n");
            else sb.append("<tr id="+customPrefix+"Row"+r+">\n");

            // Read data out
            String curName = h.get(ITEMNAME+"") == null ? "" : (String) h.get(ITEMNAME+"");
            String curNumber = h.get(ITEMNUMBER+"") == null ? "" : (String) h.get(ITEMNUMBER+"");
            String curLocation = h.get(ITEMLOCATION+"") == null ? "" : (String) h.get(ITEMLOCATION+"");
            String curStatus = h.get(ITEMSTATUS+"") == null ? "" : (String) h.get(ITEMSTATUS+"");
            String curComment = h.get(ITEMCOMMENT+"") == null ? "" : (String) h.get(ITEMCOMMENT+"");

            // Null values were already turned into "" above, so escapeHtml never receives null.
            curName = escapeHtml(curName);
            curNumber = escapeHtml(curNumber);
            curLocation = escapeHtml(curLocation);
            // The raw status stays in curStatus for matching the select options; only the escaped
            // copy is displayed.
            String curStatusText = escapeHtml(curStatus);
            curComment = escapeHtml(curComment);

            if (readonly)
            {
                sb.append("<td>&nbsp;</td>");
                // Names follow prefix + "Row" + r + "Cell" + key, so row 3's item name is named
                // with the prefix followed by Row3Cell1.
                sb.append("<td valign=top><DIV name="+customPrefix+"Row"+r+"Cell"+ITEMNAME+">"+curName+"</DIV></td>");
                sb.append("<td valign=top><DIV name="+customPrefix+"Row"+r+"Cell"+ITEMNUMBER+">"+curNumber+"</DIV></td>");
                sb.append("<td valign=top><DIV name="+customPrefix+"Row"+r+"Cell"+ITEMLOCATION+">"+curLocation+"</DIV></td>");
                sb.append("<td valign=top><DIV name="+customPrefix+"Row"+r+"Cell"+ITEMSTATUS+">"+curStatusText+"</DIV></td>");
                sb.append("<td><DIV name="+customPrefix+"Row"+r+"Cell"+ITEMCOMMENT+">"+
                        ModifyBug.fixDescription(curComment,"<BR>")+"</DIV></td>");
            }
            else
            {
                // The clear icon hands the script the prefix, the column count and this row
                // number.
                sb.append("<td width=50><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('"+customPrefix+"',"+mTitles.size()+","+r+");\"></td>\n");
                sb.append("<td width=100><input class=formInput type=text name="+customPrefix+"Row"+r+"Cell"+ITEMNAME+" id="+customPrefix+"Row"+r+"Cell"+ITEMNAME+" value=\""+curName+"\"></td>\n");
                sb.append("<td width=100><input class=formInput type=text name="+customPrefix+"Row"+r+"Cell"+ITEMNUMBER+" id="+customPrefix+"Row"+r+"Cell"+ITEMNUMBER+" value=\""+curNumber+"\"></td>\n");
                sb.append("<td width=100><input class=formInput type=text name="+customPrefix+"Row"+r+"Cell"+ITEMLOCATION+" id="+customPrefix+"Row"+r+"Cell"+ITEMLOCATION+" value=\""+curLocation+"\"></td>\n");

                // The empty first entry lets a row have no status.
                String[] ops = new String[] { "", "Active", "Inactive", "Maintenance", "Retired"};
                sb.append("<td width=100><select class=formInput name="+customPrefix+"Row"+r+"Cell"+ITEMSTATUS+" id="+customPrefix+"Row"+r+"Cell"+ITEMSTATUS+">");
                for (int s = 0; s < ops.length; s++)
                {
                    sb.append("<option value=\""+ops[s]+"\"");
                    // Compared against the unescaped status; if it matches no entry, no option is
                    // marked SELECTED.
                    if (ops[s].equals(curStatus))sb.append(" SELECTED");
                    sb.append(">"+ops[s]);
                }
                sb.append("</select></td>\n");
                sb.append("<td ><textarea class=formInput name="+customPrefix+"Row"+r+"Cell"+ITEMCOMMENT+" id="+customPrefix+"Row"+r+"Cell"+ITEMCOMMENT+">"+curComment+"</textarea></td></tr>\n");

            }

            sb.append("</tr>\n");
        } // end for

        // Make row addition table
        if (!readonly) sb.append("<tr><td><img id="+customPrefix+"AddImage src=\"<SUB REVISIONPREFIX>com/other/plus.gif\" onclick=\"javascript:addCustomRow('"+customPrefix+"');\"></td></tr>");
        sb.append("</TABLE>\n");
        sb.append("</TD>\n");

    } // end method customFormatting

    /**
     * Replaces the five HTML-special characters with entities, turning a"b into a&quot;b; s must
     * not be null.
     */
    private static String escapeHtml(String s)
    {
        // The initial capacity equals the input length, and the buffer grows as entities lengthen
        // the output.
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

} // end class
