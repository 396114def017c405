package com.other;

import java.util.Properties;

/**
 * Prepares a JavaScript response: it sets the content type with the optional charset, and it
 * passes row-highlight and search-context flags to the template.
 */
public class FitJavaScript implements Action, SecurityOverride {
	public void process(Request req) {
		Properties props = ContextManager.getGlobalProperties(req);
		if (props.getProperty("disableRowHighlight") != null) {
			req.mCurrent.put("DISABLEROWHIGHLIGHT", "_TRUE");
		}
		String charset = MyByteArrayOutputStream.getBugCharset();
		if ((charset != null) && (charset.length() > 0)) {
			charset = "; charset=" + charset;
		}
		req.mHttpHeaders.addElement("Content-Type: text/javascript" + charset);
		String scriptPage = (String) req.mCurrent.get("scriptPage");
		// A "scriptPage" parameter picks which script template is rendered in place of the default
		// page.
		if (scriptPage != null) {
			req.mCurrent.put("page", scriptPage);
		}
		SetDefinition sd = MainMenu.getSetDefinition(req);
		// The search-context flag is set only when that global option exists and the active filter
		// has a non-empty search string.
		if (ContextManager.getGlobalProperties(0).get("enableSearchContext") != null) {
			if (   (sd.mFilterStruct != null)
					&& (sd.mFilterStruct.mSearchString != null)
					&& (sd.mFilterStruct.mSearchString.length() > 0)) {

				req.mCurrent.put("SEARCHCONTEXT_ENABLED", "1");
			}
		}
	}
}
