/*
 * Answers an anonymous AJAX request for a dropdown field's options with JavaScript that adds one
 * option element per list entry to the named form field. process builds a response only when
 * getFieldListOptions is present. It always routes to the AjaxUtil page, and the response may be
 * empty.
 */
package com.other;

import java.util.Enumeration;

public class AnonAjaxUtil implements Action, SecurityOverride
{
    public void process(Request req)
    {
        String response = new String();
        if (req.mCurrent.get("getFieldListOptions") != null)
            response = getFieldListOptions(req);

        req.mCurrent.put("AJAX_UTIL_RESPONSE", response);
        req.mCurrent.put("page", "com.other.AjaxUtil");
    }
	public String getFieldListOptions(Request req)
	{
		String response = "";
		String field = req.getAttribute("getFieldListOptions");
		try
		{
			BugManager bm = ContextManager.getBugManager(req);
			DropdownHashtable dh = null;
			
			int fieldId;
			try
			{
				// A name such as "field12" is read as user field id 12. Any other name makes the
				// parsing or the substring throw, which falls through to the system field lookup.
				fieldId = Integer.parseInt(field.substring("field".length()));
				UserField uf = bm.getField(fieldId);
				if (uf != null)
				{
					String dropdown="";
					// Only list-type user fields supply options. Other types leave dh null, which
					// gives an empty response.
					if (uf.mType == UserField.LIST_TYPE)
					{
						ConfigInfo ci = ContextManager.getConfigInfo(req);
						dh = (DropdownHashtable)uf.mList;
					}
				}
			}
			catch (Exception ef) {
				// Not a user field; check against the system fields
				if (MainMenu.mFieldNameTable.contains(field)) 
				{
					Object hashname = null;
					// Finds the key whose field name equals the requested one, then loads the
					// config hashtable that mFieldLookup names for that key.
					Enumeration e = ConfigInfo.mFieldNameLookup.keys();
					while (e.hasMoreElements()) {
						Object key = e.nextElement();
						if (ConfigInfo.mFieldNameLookup.get(key).equals(field)) 
						{
							try {
								hashname = ConfigInfo.mFieldLookup.get(key);
								ConfigInfo ci = ContextManager.getConfigInfo(req);
								dh = (DropdownHashtable)ci.getHashtable((String)hashname);
							} catch (Exception ex) { }
							break;
						}
					}
				}
			}
			
			// If no list was found, the response is the empty string.
			if (dh == null)
				return response;
			
			response = "var elSel = document.getElementsByName('" + ModifyBug.escapeForJavascript(field) + "')[0];\nvar elOptNew = 0;";
		
			Enumeration e = dh.getList(null);
			while (e.hasMoreElements())
			{
				String next = (String)e.nextElement();
				response += "\nelOptNew = document.createElement('option');";
				response += "\nelOptNew.value = '" + ModifyBug.escapeForJavascript(next) + "';";
				response += "\nelOptNew.text = '" + ModifyBug.escapeForJavascript((String)dh.get(next)) + "';";
				// The generated script tries the two-argument add first and falls back to the
				// one-argument form if that throws.
				response += "\ntry {";
				response += "\n    elSel.add(elOptNew, null);";
				response += "\n} catch (ex) {";
				response += "\n    elSel.add(elOptNew);";
				response += "\n}";
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and the response becomes an alert script.
			ExceptionHandler.handleException(ex);
			response = "alert(\"Problem retrieving list options from FIT!  Check Exception Log.\");";
		}
		return response;
	}
}
