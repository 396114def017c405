/*
 * Provides a risk "impact" custom user field that stores an index from 1 to 5 and shows a language
 * string for each index. The static options table is filled for a context when a field is
 * constructed, and the column, read-only and select renderers all look up labels in it. Filtering
 * parses the stored value as a number and compares it with the filter's "Impact" entry through
 * checkComplexNum.
 */
package com.other.riskmgr;

import com.other.BaseCustomUserField;
import com.other.BugEntry;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.FilterStruct;
import com.other.NewBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;

public class ImpactSelectCustomUserField extends BaseCustomUserField
{
  /**
   * Key shared by mTitles and mFilterName for this field's one filter entry.
   */
  public static Integer SCORE = new Integer(1);
  public static int[] TYPES = new int[]{-1, 4};
  
  public void setupTitles()
  {
    mTitles.put(SCORE,  "<SUB sRiskImpact>");
    mFilterName.put(SCORE, "Impact");
  }

  public ImpactSelectCustomUserField(UserField uf)
  {
    super(uf,"Likelihood",TYPES);

    me=uf;

    ContextManager.getGlobalProperties(0);
    setLanguageStrings(uf.mContextId);
  }

  /**
   * Static and shared by every instance, so each construction overwrites the labels with those of
   * the latest field's context; slot 0 stays empty for "no choice".
   */
  public static String []options=new String[6];

  public static void setLanguageStrings(int contextId)
  {
    options[0]="";

    for(int i=1;i<=5;i++)
      options[i]=ContextManager.getInstance().getContext(contextId).getLanguageString("sRiskImpactString"+i,null);
  }

  public String customQuickFormat(Request req,Object val,UserProfile up)
  {
    return customQuickFormat(mTitles, req, val, up);
  }

  /**
   * With no "Impact" entry in the filter every bug passes; otherwise a value that can't be parsed
   * as a number, such as an empty string, excludes the bug.
   */
  public boolean customBugPass(Request req,Object bsValObj,FilterStruct fs,BugStruct bs)
  {
    Hashtable cusHash=(Hashtable)fs.mUserFields.get(me.mId+"_CustomUF");

    if(cusHash.get(mFilterName.get(SCORE))!=null)
    {
      try
      {
        Double d = new Double(bsValObj.toString());
        if (checkComplexNum(cusHash, (String)mFilterName.get(SCORE), d))
          return(true);
        else
          return(false);
      }
      catch(Exception ex)
      { }
      return(false);
    }

    return(true);
  }

  public String customColumnHeading(UserProfile up,int id)
  {
    return(me.mName);
  }

  public String customColumnValue(Request req,Object val,int id,BugStruct bs)
  {
    // A non-numeric value keeps index 0, so the column shows the empty label; only indexes 0 to 5
    // exist in the table.
    int index=0;

    try
    {
      index=Integer.parseInt((String)val);
    }
    catch(Exception ex)
    {}

    return(options[index]);
  }

  public void customForFilter(Request req,boolean readonly,boolean newBug,Object val,int span,String fieldPrefix, UserProfile up,String bugInfo,WorkflowStruct wf,StringBuffer sb,StringBuffer sbTextOnly)
  {
    getFilterRow(req, sb, SCORE, val);
  }

  public String customPopulateText(Request req,BugStruct bs,BugEntry be) throws Exception
  {
    String ret="";

    // Returns the submitted text for this field from the current request, or an empty string when
    // nothing was submitted.
    if(req.mCurrent.get("field"+me.mId)!=null)
      ret=(String)req.mCurrent.get("field"+me.mId);

    return ret;
  }

  public void customFormatting(Request req,BugStruct bs,boolean mandatory,boolean readonly,boolean newBug,boolean forFilter, Object val,int span,String fieldPrefix,UserProfile up,String bugInfo,WorkflowStruct wf,StringBuffer sb,StringBuffer sbTextOnly)
  {
    String iconTable=req.getAttribute("iconTable");

    if(readonly)
    {
      String str="";

      try
      {
        // A value that can't be parsed leaves the read-only display blank.
        int index=Integer.parseInt((String)val);
        str=options[index];
      }
      catch(Exception ex)
      {}

      sb.append("<td class=fitlabel>"+me.mName+":"+iconTable+"</td><td colspan=1 class=in><DIV class=in id=field"+me.mId+" name=field"+me.mId+">"+str+"&nbsp;</DIV></td>");
    }
    else
    {
      sb.append("<td class=fitlabel>");

      if(mandatory)
        sb.append(NewBug.getIconTable(req,"field"+me.mId,"<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" title=\"<SUB sMandatoryField>\" alt=\"<SUB sMandatoryField>\" border=0>"));

      sb.append(me.mName+":"+iconTable+"</td>");
      sb.append("<td colspan=1 class=input>");
      sb.append("<select class=formInput id=field"+me.mId+" name=field"+me.mId+">");

      // For mandatory fields the first option carries the sSelectMandatory token as its value, so
      // leaving it selected submits that token rather than an empty string.
      if(mandatory)
        sb.append("<option value='<SUB sSelectMandatory>'><SUB sSelectMandatory></option>");
      else
        sb.append("<option value=''></option>");

      for(int i=1;i<options.length;i++)
      {
        sb.append("<option value="+i);

        // An option is preselected only when the stored value equals its index as a string, such
        // as "3".
        if(val.equals(""+i))
          sb.append(" SELECTED");

        sb.append(">"+options[i]+"</option>");
      }

      sb.append("</select>");
      sb.append("</td>");
    }
  }

  public boolean showSeparateFieldsForColumnPrefs()
  {
    return(false);
  }

  public String getFilterLabel(Request req, Integer index)
  {
    return(UserField.getNameTranslation(req, me));
  }
}
