/*
 * Serves the paged "view all bugs" page, either by collecting a result that a long-running thread
 * has already produced under VIEW_ALL_BUGS or by producing it. When the global mainMenuLrtDisabled
 * property is set, processFull runs in the calling thread; otherwise the work is handed to a
 * MainMenuLongRunningThread by throwing LongRunningError. processFull keeps the page offset in the
 * long-term map under VABOFFSET, so later requests without a vaboffset parameter reuse it. It
 * writes the page-link index to VAB_INDEX and each bug's rendered HTML to BUGDETAILS. When a Word
 * export is requested, it also wraps RAW as a downloadable document.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ViewAllBugs implements Action
  {

// METHODS
   
   /* (non-Javadoc)
    * @see com.other.Action#process(com.other.Request)
    */
   public void process(Request req)
     {

       // A non-null entry means the long-running thread has finished for this request, so its
       // result is used instead of starting the work again.
       Hashtable response = (Hashtable) req.mCurrent.get("VIEW_ALL_BUGS");

       if (response != null)
  {  Vector exceptions = LongRunningThread.getExceptions(response);

     if (exceptions != null)
       ExceptionHandler.handleExceptions(exceptions);
      else
  {  Request responseReq = (Request)response.get("RESPONSE");
     // Both maps are replaced with those of the finished thread's Request, so the rest of the
     // chain sees its output.
     req.mLongTerm = responseReq.mLongTerm;
     req.mCurrent = responseReq.mCurrent;
  }
     return;
  }

  // The switch is read from context 0's properties, so it applies to every context.
  if (ContextManager.getGlobalProperties(0).get("mainMenuLrtDisabled") != null)
    {  processFull(req);
       return;
    }

       Hashtable params = new Hashtable();
       params.put("REQUEST", req);
 
//     Create longrunning thread
       MainMenuLongRunningThread longrun = new MainMenuLongRunningThread("VIEW_ALL_BUGS", params);

       // Control leaves by exception; the thread carries this request under the REQUEST key in
       // params.
       throw new LongRunningError(longrun);
     }

   
   /**
    * Renders bugs offset to maxDisplay-1 of the set chosen by MainMenu.getSetDefinition, plus
    * links to the other groups.
    */
   public static void processFull(Request req)
   {
  SetDefinition sd = MainMenu.getSetDefinition(req); 

  UserProfile up   = (UserProfile) req.mLongTerm.get("userProfile");
         
  Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

  String template = getTemplate();
            
  StringBuffer bugDetails       = new StringBuffer();

  int count = 0;
  int offset = 0;
  int displayTotal = buglist.size();
  // The default group size is 100; a positive integer in viewAllGroupSize replaces it, and a bad
  // value is silently ignored.
  int displayLength = 100;

  Properties
  props = ContextManager.getGlobalProperties(req);

  if (props.get("viewAllGroupSize") != null)
    try
      { 
         int temp = Integer.parseInt((String)props.get("viewAllGroupSize")); 
         if (temp>0)
           displayLength = temp;
      }
     catch (Exception ex) {} 

  // An offset passed on this request is saved long-term first, so the parse below always reads the
  // saved value.
  String offString = (String) req.mCurrent.get("vaboffset");  
  if (offString != null)  
    req.mLongTerm.put("VABOFFSET", offString);
         
  try
     { offset = Integer.parseInt((String)req.mLongTerm.get("VABOFFSET")); } 
  catch (Exception e) {} 

  // An offset past the end falls back to the last full group: with 250 bugs, a group of 100 and
  // offset 300, it becomes 150; with 50 bugs it becomes -50 and is clamped to 0 below.
  if (offset >= displayTotal) 
    offset = displayTotal - displayLength; 
  if (offset < 0) 
    offset = 0; 

  // This is an exclusive end: offset 200 with 250 bugs gives 250, so bugs 201-250 are shown.
  int maxDisplay = Math.min(offset + displayLength, displayTotal); 

  req.mLongTerm.put("VABOFFSET", "" + offset); 

  // add one to offset to get more meaningful numbers for end user

  String vab_index = ""; 
  vab_index += "<table cellspacing=0 cellpadding=0><tr><td>"; 

  String target = "ViewAllBugs";

// Links for earlier groups start at 0 and step by the group size; offset 250 with a group of 100
// gives links labelled 1-, 101- and 201-.
if(offset > 0)
  for(int c = 0; c < offset; c += displayLength) 
     vab_index +=" <A HREF=\"<SUB URLADD>&page=com.other."+target+"&vaboffset=" + c + "\">" + (c+1) + "-</a>";

  // The current range is shown 1-based, for example "201-250 of 250".
  vab_index += " <b>" + (offset + 1) + "-" + maxDisplay + " of " + buglist.size() + "</b> ";
 
  // Links for later groups start one group past the offset; offset 0 with 250 bugs gives links at
  // 100 and 200.
  if(maxDisplay < displayTotal)
    for(int c = offset+displayLength; c < displayTotal; c+= displayLength) 
       vab_index += " <A HREF=\"<SUB URLADD>&page=com.other."+target+"&vaboffset=" + c + "\">" + (c+1) + "-</a>";

  vab_index += "</td></tr></table>\n"; 

  req.mCurrent.put("VAB_INDEX", vab_index);


  // Exporting the whole list also turns on the per-bug Word export flag, which the check after the
  // loop reads.
  if (req.mCurrent.get("exportAllDetailsToWord") != null)
    req.mCurrent.put("exportBugDetailsToWord", "1");

// MAIN PART OF THE CODE

// For each bug create enter a HTML snippet into a StringBuffer.

  for (int idx = offset; idx < maxDisplay; idx++)
    { BugStruct bs = (BugStruct)buglist.elementAt(idx);

      // Each bug is prepared by running the ViewBug page chain on this same request, and the page
      // is then set back to ViewAllBugs.
      req.mCurrent.put("bugId", "" + bs.mId);
      req.mCurrent.put("page", "com.other.ViewBug");
      HttpHandler.getInstance().processChain(req);

      req.mCurrent.put("page", "com.other.ViewAllBugs");

	    // Exposes the bug's fields to the template under the "bs." prefix.
	    HttpHandler.getInstance().populateObject(req.mCurrent, "bs.", bs, up);

      HttpHandler.getInstance().setBuiltInVariables(req);

      String ret = HttpHandler.getInstance().subst(template, req, ContextManager.getConfigInfo( req).getHashtable(ConfigInfo.STRINGS));


/* Unless warnings are ignored, stop once the output would exceed 2 million chars
and ask the user to reduce the grouping instead. */

      if (props.get("ignoreViewAllWarnings") == null && req.getAttribute("ignoreViewAllWarnings").length() == 0)
        if ((ret.length() + bugDetails.length()) > 2000000)
          {  req.mCurrent.put("VAB_INDEX", "");
             // The early return leaves no partial list in BUGDETAILS and skips the Word export.
             req.mCurrent.put("BUGDETAILS", "<SUB sViewAllBugsReduceGrouping>");
             return;
          }

bugDetails.append(ret);

}

	    // The StringBuffer itself is stored, not a String copy.
	    req.mCurrent.put("BUGDETAILS", bugDetails);  

     // The inlined stylesheet, after substitution, is prepended to RAW, and the result is wrapped
     // as an application/msword attachment named ViewAll.doc.
     if (req.mCurrent.get("exportBugDetailsToWord") != null)
       {  String css = (String)props.get("styleName");
          String cssContents = Report.getInlineCss(req, css);
          Hashtable strings  = ContextManager.getConfigInfo( req).getHashtable(ConfigInfo.STRINGS);
          cssContents        = HttpHandler.getInstance().subst(cssContents, req, strings);

          String content =  cssContents + (String)req.mCurrent.get("RAW");
          String data = HttpHandler.HTTP_OK + "Content-Type: application/msword\r\n" +

          "Content-Disposition: attachment; filename=" + "ViewAll.doc\r\n" + "Content-Length: " + content.length() + "\r\n\r\n" + content.toString();

          req.mCurrent.put("RAW", data.toString());

       }

 }
  /**
   * Its SUB placeholders, such as cssContents, FIELDORDER and bugHistory, are filled per bug by
   * HttpHandler.subst.
   */
  public static String getTemplate()
    { 
      String ret = "<html>" +
        "<head>" +
        "<SUB sCssOutlookFix>  <STYLE>    <SUB cssContents>  </STYLE>" +
        "</head>" +
        "<body>" +
        "  <p>" +
        "  <SUB viewString> <SUB editString> " +
        "  <p><center><SUB FIELDORDER><SUB bugHistory><P>" +
        "<SUB viewString> <SUB editString></center>" +
        "</body></html>";
      return ret;
    }
  
}
