/*
 * Renders the modify-bug page as a reduced quick-assign form. It tags the request with
 * quickFunction, runs the ModifyBug page through the handler chain, and then overwrites template
 * values. The clone, suppression and top-button options, the first header and the history come out
 * blank; a lightgrey body header and a small TinyMCE config are supplied, and the options block is
 * hidden. Admin users also get a link appended to the footer for editing the quickAssignDefined
 * language string.
 */
package com.other;

public class QuickAssign implements Action
{
	public void process(Request req)
	{
		req.mCurrent.put("quickFunction", "QuickAssign");
		req.mCurrent.put("page", "com.other.ModifyBug");
	    HttpHandler.getInstance().processChain(req);
		// Because these values are set after processChain, they replace any values the chain left
		// under the same keys.
		req.mCurrent.put("sTinyMCEConfig",
			"<script type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/tiny_mce.js\"><script language=\"javascript\" type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/plugins/atd/editor_plugin.js\"></script></script><script type=\"text/javascript\" src=\"<SUB URLADD>&page=com.other.TinyMceConfigSm\"></script>");

		req.mCurrent.put("sOptionModifyBugClone"," ");
		req.mCurrent.put("sOptionDetailsSuppression"," ");
		req.mCurrent.put("sOptionDetailsTopSubmit"," ");
		req.mCurrent.put("sOptionDetailsTopArchive"," ");
		req.mCurrent.put("sOptionDetailsTopCancel"," ");
		req.mCurrent.put("HEADER1"," ");
		req.mCurrent.put("HEADERONLOAD1"," ");
		req.mCurrent.put("bugHistory"," ");
		
		req.mCurrent.put("HEADER2",
			"<SUB sHEADERTOP><HEAD><base target=\"_top\"><SUB HEADERBASICS></HEAD>" +
				"<BODY xtopmargin=5 xleftmargin=5 " +
				"onkeypress=\"javascript:parent.sv_escape(event);\" onLoad=\"javascript:fbtOnLoad();\">" +
				"<style> BODY { background-color: lightgrey; margin: 25px; xborder: 1px solid black;} </style> " +
				"<style> TABLE.menutitle { padding-top: 0px; } </style> "  +
				"<style> TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  } </style> " 
			); 

		req.mCurrent.put("OPTIONS_STYLE", "width=100%; display: none;");	
		if(req.mLongTerm.get("ADMIN") != null)
		{
			
			String configInstructions = "<p> <a href='<SUB URLADD>&page=com.other.AdminLanguageEditString&language=lang&languageString=quickAssignDefined'>" +
				"Config Instructions</a>";
			// The link is appended to the footer value already present in the request.
			req.mCurrent.put("sModifyBugFooter", req.getAttribute("sModifyBugFooter") + configInstructions);
		}		
	}
}
