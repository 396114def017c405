/*
 * Answers an AJAX request by building a field's parent/child table for the selected key. It
 * stores, under AJAXRESPONSE, a script that puts that HTML into the field's displayParent element.
 */
package com.other;

public class ParentDisplayAction implements Action
{

	@Override
	public void process(Request pRequest) {
		String key = pRequest.getAttribute("selected");
		// The field number is parsed from character 13 of displayDiv onward.
		int fieldNumber = Integer.parseInt(pRequest.getAttribute("displayDiv").substring(13));
		BugManager bugManager = ContextManager.getBugManager(pRequest);
		
		int contextId = ContextManager.getContextId(pRequest);
		UserField field = bugManager.getField(fieldNumber);
		
		String ret = field.getParentChildTrackTable(pRequest, key, false, contextId, false);
		
		if (ServerConstants.PASSIT && bugManager.mContextId != 29 && (bugManager.mContextId != 29))
			ret = ret + " <A HREF=\"javascript:pickParent('parentPicker" + field.mId + "');\">Pick...</A></DIV>";
		// Single quotes are escaped and line breaks removed so the HTML fits one single-quoted
		// script string.
		pRequest.mCurrent.put("AJAXRESPONSE", new StringBuffer().append("document.getElementById('displayParent" + field.mId + "').innerHTML='").append(ret.toString().replace("'", "\\'").replace("\n", "").replace("\r", "")).append("';").toString());
	}

}
