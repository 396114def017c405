package com.other;
import java.util.Date;
import java.util.Properties;

public class ModifyBug implements Action {
  static String mBgString = " bgcolor=\"#D0D0D0\" ";

  public static final int MAX_PROMPTS = 15;

  public static final String CHANGED_FIELDS_LIST = "CHANGED_FIELDS_LIST";
  public static final String EXTRA_STEPS_ON_QUICKVIEW_CLOSE = "extraStepsOnQuickViewClose";

/* -------------------------------- *
 *    V I E W    S E C T I O N
 * -------------------------------- */

/* --------------------------------*
 *   H T M L   O U T P U T   C O D E
 * --------------------------------*/

  public static String fixDescription(String in) {
    if (in != null && in.indexOf(HtmlDescription.FIT_TINY) >= 0)
      return in;
    else
      return fixDescription(in, "<br>");
  }

  public static String fixDescription(String in, String replace) {
    if (in == null)
      return "";
    char lastCh = '0';
    StringBuffer ret = new StringBuffer("");
    for (int c = 0; c < in.length(); c++) {
      char ch = in.charAt(c);
      if (ch == '\r')
        ret.append(replace);
      else if (ch == '\n' && lastCh != '\r')
        ret.append(replace);
      else
        ret.append(ch);
      lastCh = ch;
    }
    return ret.toString();
  }

  public static String escapeForJavascript(String in) {
    if (in == null)
      return "";
    StringBuffer ret = new StringBuffer("");
    for (int c = 0; c < in.length(); c++) {
      char ch = in.charAt(c);
      if (ch == '\r')
        ret.append(" ");
      else if (ch == '\n')
        ret.append("\\n");
      else if (ch == '\'')
        ret.append("\\\'");
      else if (ch == '\"')
        ret.append("\\\"");
      else if (ch == '\\')
        ret.append("\\\\");
      else
        ret.append(ch);
    }
    return ret.toString();
  }

  public static String convertUserField(Request req, UserProfile up, UserField uf, Object obj) {
    if (uf.mType == 3) {
      return obj.toString();
    } else if (uf.mType == 5) {
      try { 
        Date date = new Date(new Long(obj.toString()).longValue());
        obj = fixHistoryDate(date, up);
      } catch (Exception ex) { 
        /* Show raw value */
      }
      return obj.toString();
    } else if (uf.mType == 4) {
      fixDecimalPlaces(obj.toString(), uf.mDecimalPlaces);
      if (uf.mCurrency) 
        return UserField.formatCurrencyValue(req, obj);
      else 
        return fixDecimalPlaces(obj.toString(), uf.mDecimalPlaces);
    } else if (uf.mType == 6 || uf.mType == 14) {
      String text = obj.toString();
      if (uf.mType == 6) {
        int contextId = ContextManager.getContextId(req);
        text = UserProfile.getTagString(text, contextId);
      }
      return text;
    } else if (uf.mType == 11) {
      return uf.customHistoryFormat(req, obj, up);
    } else if (uf.mType == 9 || uf.mType == 10) {
      long id = -1L;
      String ret = "";
      return ret;
    } else
      return obj.toString();
  }

  public static void addTextFormatLinks(Request req, int id, String key, String bugInfo) {
    String imgPath = "<SUB REVISIONPREFIX>com/other/", sHideLinks = req.getAttribute("HideLinks");
    String onClickHTML = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true"+bugInfo+"', 'Description', 'location=no,height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
    String onClickPlain = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false"+bugInfo+"', 'Description', 'location=no,height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
    String onClickPrint = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&print=true&dHTML=true"+bugInfo+"', 'Description', 'menubar=yes,location=no,height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
    if (sHideLinks != null && sHideLinks.length() != 0 && sHideLinks.compareTo("true")==0) { 
      imgPath = "cid:";
      onClickHTML = "";
      onClickPlain = "";
      onClickPrint = "";
    }
    String hImg = "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true"+bugInfo+"\">" + "<img width=12 height=12 src=\""+imgPath+"H.gif\" title=\"<SUB sViewHTML>\" alt=\"<SUB sViewHTML>\" border=0"+ onClickHTML+ "></A>";
    String tImg = "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false"+bugInfo+"\">" + "<img width=12 height=12 src=\""+imgPath+"T.gif\" title=\"<SUB sViewPlain>\" alt=\"<SUB sViewPlain>\" border=0" + onClickPlain + "></A>";
    
    String pImg ="";
    Properties props0 = ContextManager.getGlobalProperties(0);
    if ("1".equals(props0.get("OLRT"))) {
      pImg = "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&print=true&dHTML=true"+bugInfo+"\">" + 
             "<img width=16 height=16 src=\""+imgPath+"Printer.png\" title=\"<SUB sViewPrint>\" alt=\"<SUB sViewPrint>\" border=0" + onClickPrint + "></A>";
      tImg = "";
      hImg = "";
    }
    String imgs = pImg+tImg+hImg;
    if (key.indexOf("_H")>0) {
      imgs += "<img width=12 height=12 src=\""+imgPath+"trans16.gif\" border=0 alt=\"Transparent Image\">";
    }

    String sIm = "<td id=field"+id+"Icons style='padding:0px;'>"+imgs+"</td>";
    String iconTable = "<table class=labelIcons align=right style=\"display: inline;\" cellpadding=0 cellspacing=0><tr>"+sIm+"</tr></table>";
    req.mCurrent.put(key, iconTable);
  }

}
