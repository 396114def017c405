/*
 * processAction reads the request's SORTORDERUPDATE, action and key attributes. It then stores a
 * submitted sort order, calls a subclass hook, or moves or removes an entry in the
 * OrderedHashtable. After each change it saves the list through ConfigInfo.updateHashtable under
 * the category. A non-null hook result goes to setResponse. renderTable builds a tbody with one
 * row per entry, holding move, edit and delete links that carry the same category, action and key
 * parameters that processAction reads.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for pages that edit an ordered list of configuration entries.
 * Subclasses supply the add, edit, copy, clear and delete handling
 * and the extra cells shown for each row.
 */
public abstract class ListActionBase 
{
	/**
	 * These values appear both in the action parameter checked by processAction and in the links
	 * renderTable writes, so a change must match on both sides.
	 */
	public static final String ACTION_ADD 			= "add";
	public static final String ACTION_EDIT 			= "edit";
	public static final String ACTION_COPY			= "copy";
	public static final String ACTION_CLEAR			= "clear";
	public static final String ACTION_DELETE 		= "delete";
	public static final String ACTION_MOVEUP 		= "moveup";
	public static final String ACTION_MOVEDOWN 		= "movedown";
	public static final String ACTION_MOVETOP 		= "movetop";
	public static final String ACTION_MOVEBOTTOM 	= "movebottom";

	/**
	 * The add, edit, copy and clear hooks return a response object; processAction passes any
	 * non-null one to setResponse.
	 */
	abstract Object addItem(Request pRequest, OrderedHashtable pConfig, String pCategory);
	abstract Object editItem(Request pRequest, OrderedHashtable pConfig, String pCategory);
	abstract Object copyItem(Request pRequest, OrderedHashtable pConfig, String pCategory);
	abstract Object clearItem(Request pRequest, OrderedHashtable pConfig, String pCategory);
	/**
	 * Gates the delete action; a false result leaves the list untouched and unsaved.
	 */
	abstract boolean canDelete(Request pRequest, OrderedHashtable pConfig, String pCategory);
	/**
	 * Extra row HTML: formatValue output ends the first cell, and formatRowSuffix output follows
	 * the delete cell before the row closes.
	 */
	abstract String formatValue(Request pRequest, String pKey, int pExtraData);
	abstract String formatRowSuffix(String pKey, int pExtraData);
	abstract void setResponse(Request pRequest, Object pResponse);

	/**
	 * An empty name becomes "no name", and commas become spaces, so "a,b" gives "a b"; a null name
	 * throws NullPointerException.
	 */
	public static String toSafeName(String pName)
	{
		if (pName.length() == 0)
			pName += "no name";
		return Util.replaceString(pName, ",", " ");
	}

	/**
	 * escape html-specific chars, so they can't look like tags.
	 */
	public static String escapeHtml(String pInput)
	{
		// Only double quote, <, > and & are replaced, so "a<b" becomes "a&lt;b". Single quotes
		// pass through unchanged.
		StringBuffer newString = new StringBuffer("");
		for (int i = 0; i < pInput.length(); i ++){
			char ch = pInput.charAt(i);
			if (ch == '\"')
				newString.append("&quot;");
			else if (ch == '>')
				newString.append("&gt;");
			else if (ch == '<')
				newString.append("&lt;");
			else if (ch == '&')
				newString.append("&amp;");
			else
				newString.append(ch);
		}	
		return newString.toString();
	}

	/**
	 * manipulate the key-value pairs list based on the given action parameters
	 * @param pRequest
	 * @param pConfig
	 */
	public Object processAction(Request pRequest, OrderedHashtable pConfig, String pCategory)
	{
		Object response = null;
		ConfigInfo configInfo = ContextManager.getConfigInfo(pRequest);
		try {
			// if a new sort order was submitted, store it and update the list
			String newOrder = pRequest.getAttribute("SORTORDERUPDATE");
			// A non-empty SORTORDERUPDATE takes precedence, so in that request only SORTORDER is
			// stored and no action runs.
			if ((newOrder != null) && (newOrder.length() > 0)) {
				pConfig.put("SORTORDER", pRequest.getAttribute("SORTORDER"));
				configInfo.updateHashtable(pCategory, pConfig);
			}

			// do normal action
			else {
				String key = pRequest.getAttribute("key");
				String action = pRequest.getAttribute("action");
				if (ACTION_ADD.equals(action)){
					response = addItem(pRequest, pConfig, pCategory);
				}
				else if (ACTION_EDIT.equals(action)){
					response = editItem(pRequest, pConfig, pCategory);
				}
				else if (ACTION_COPY.equals(action)) {
					// if "key" is missing from the list, assume the user is creating a new item
					if (pConfig.get(key) == null)
						response = addItem(pRequest, pConfig, pCategory);
					else
						response = copyItem(pRequest, pConfig, pCategory);
				}
				else if (ACTION_CLEAR.equals(action)){
					response = clearItem(pRequest, pConfig, pCategory);
				}
				else if (ACTION_DELETE.equals(action)){
					// Evaluates to 1 when the property is absent, so confirmation is asked unless
					// disableConfirmDelete is set to any value.
					int disableConfirmDelete =
						ContextManager.getGlobalProperties(pRequest).getProperty("disableConfirmDelete") == null   // don't ask confirmation of delete if configured so
						? 1
						: 0;
					// Without confirmed-delete or configsequence, nothing is removed yet: the
					// page, key and category are kept in mLongTerm, and the request is run again
					// through the chain with the ConfirmDelete page.
					if ((disableConfirmDelete != 0) && (pRequest.mCurrent.get("confirmed-delete")==null) 
							&& (pRequest.mCurrent.get("configsequence")==null)) {
						pRequest.mLongTerm.put("CD-forwardpage", pRequest.mCurrent.get("page"));
						pRequest.mLongTerm.put("CD-key", key);
						if (pRequest.mCurrent.get("category") != null)
							pRequest.mLongTerm.put("CD-category", pRequest.mCurrent.get("category"));
						pRequest.mCurrent.put("page", "com.other.ConfirmDelete");
						HttpHandler.getInstance().processChain(pRequest);
					}
					else {
						// The entry is removed and the list saved only when canDelete agrees.
						if (canDelete(pRequest, pConfig, pCategory)) {
							pConfig.remove(key);
							configInfo.updateHashtable(pCategory, pConfig);
						}
					}
				}
				else if (ACTION_MOVEUP.equals(action)){
					// pConfig is already declared as OrderedHashtable, so this check fails only
					// for null, and then the move is skipped.
					if (pConfig instanceof OrderedHashtable) {
						pConfig.moveUp(key);
						configInfo.updateHashtable(pCategory, pConfig);
					}
				}
				else if (ACTION_MOVEDOWN.equals(action)){
					if (pConfig instanceof OrderedHashtable) {
						pConfig.moveDown(key);
						configInfo.updateHashtable(pCategory, pConfig);
					}
				}
				else if (ACTION_MOVETOP.equals(action)){
					if (pConfig instanceof OrderedHashtable) {
						pConfig.moveToFirst(key);
						configInfo.updateHashtable(pCategory, pConfig);
					}
				}
				else if (ACTION_MOVEBOTTOM.equals(action)){
					if (pConfig instanceof OrderedHashtable) {
						pConfig.moveToLast(key);
						configInfo.updateHashtable(pCategory, pConfig);
					}
				}
				else if ("reorder".equals(action)) {
					// The decoded keys are passed to moveEntriesToEnd in the order they were
					// submitted.
					String[] newSort = pRequest.getAttributes("THELIST[]");
					// the submitted keys arrive URL-encoded
					for (int i=0; i<newSort.length; i++)
						newSort[i] = LocalUrlDecoder.decode(newSort[i]);
					if (pConfig instanceof OrderedHashtable) {
						pConfig.moveEntriesToEnd(newSort);
						configInfo.updateHashtable(pCategory, pConfig);
					}
				}
			}
		}
		catch (Exception e) {
            // Any failure is handled here, so the method still returns and response keeps whatever
            // value it had, usually null.
            ExceptionHandler.handleException(e);
		}

		if (response != null)
			setResponse(pRequest, response);

		return response;
	}

	public String renderTable(Request pRequest, Hashtable pList, String pCategory, int pExtraData)
	{
		// Defaults to no edit link and no shown values.
		return renderTable(pRequest, pList, pCategory, null, null, false, pExtraData);
	}

	public String renderTable(Request pRequest, Hashtable pList, String pCategory, String pEditPage, String pEditImage, int pExtraData)
	{
		return renderTable(pRequest, pList, pCategory, pEditPage, pEditImage, false, pExtraData);
	}

	/**
	 * Default adds no attributes. The text goes straight after "<td" in the first cell, so an
	 * override should begin with a space.
	 */
	public String getCellStyle(String pKey, int pExtraData)
	{
		return "";
	}

	/**
	 * @param pRequest: request object
	 * @param pList: list of things to render in this table
	 * @param pCategory: category name of the list
	 * @param pEditPage: appears beside each item, only if non-null
	 * @param pEditImage: label to point to the pEditPage (edit or ...)
	 * @param pShowValues: also show each entry's value
	 * @param pExtraData: passed on to the subclass hooks
	 */
	public String renderTable(Request pRequest, Hashtable pList, String pCategory, String pEditPage, String pEditImage, 
			boolean pShowValues, int pExtraData)
	{
		final String cImgPrefix = "com/other";
		String imgUp = "up_black.gif";
		String imgDown = "down_black.gif";
		String imgUpEnabled = "top_black.gif";
		String imgDownEnabled = "bottom_black.gif";

		StringBuffer html = new StringBuffer();
		html.append("<tbody id=\"THELIST\">");

		String key;
		// Encoded once and reused in every link of every row.
		String categoryParam = UrlEncoder.encode(pCategory);

		// Rows appear in whatever order pList.keys() yields.
		for (Enumeration e = pList.keys() ; e.hasMoreElements() ;) {
			Object currentKey = e.nextElement();
			Object currentValue = pList.get(currentKey);
			key = currentKey.toString();
			String td = this.getCellStyle(key, pExtraData); // sub-class knows how to handle
						
			// SORTORDER is stored in the same table by processAction, so it is skipped to keep it
			// from showing as a row.
			if (!("SORTORDER").equals(key)) {
				// Each row's id is image_ followed by the URL-encoded key.
				html.append("<tr id=\"image_").append(UrlEncoder.encode(key)).append("\">");
				html.append("<td").append(td).append("><NOBR>");
				// The <SUB ...> markers are written as literal text for later substitution; the
				// move links pass the key URL-encoded.
				html.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=").append(categoryParam)
					.append("&action=").append(ACTION_MOVEUP)
					.append("&key=").append(UrlEncoder.encode(key)).append("\">")
					.append("<IMG SRC=\"<SUB REVISIONPREFIX>").append(cImgPrefix).append("/").append(imgUp)
					.append("\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\">")
					.append("</a>");
				html.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=").append(categoryParam)
					.append("&action=").append(ACTION_MOVEDOWN)
					.append("&key=").append(UrlEncoder.encode(key)).append("\">")
					.append("<IMG SRC=\"<SUB REVISIONPREFIX>").append(cImgPrefix).append("/").append(imgDown)
					.append("\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\">")
					.append("</a>");
				html.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=").append(categoryParam)
					.append("&action=").append(ACTION_MOVETOP)
					.append("&key=").append(UrlEncoder.encode(key)).append("\">")
					.append("<IMG SRC=\"<SUB REVISIONPREFIX>").append(cImgPrefix).append("/").append(imgUpEnabled)
					.append("\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\">")
					.append("</a>");
				html.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=").append(categoryParam)
					.append("&action=").append(ACTION_MOVEBOTTOM)
					.append("&key=").append(UrlEncoder.encode(key)).append("\">")
					.append("<IMG SRC=\"<SUB REVISIONPREFIX>").append(cImgPrefix).append("/").append(imgDownEnabled)
					.append("\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\">")
					.append("</a>");
				if (pEditPage != null){
					// The edit link is left out while the global default page is
					// com.other.Install, even when pEditPage is given.
					Object startupPage = ContextManager.getGlobalProperties(0).get("com.other.HttpHandler.default");
					if ((startupPage == null) || !(startupPage.equals("com.other.Install"))) {
						html.append(" [ <A id=\"Edit-").append(UrlEncoder.encode(key)).append("\" HREF=\"<SUB URLADD>&page=")
							.append(pEditPage).append("&category=").append(categoryParam).append("&key=").append(UrlEncoder.encode(key))
							.append("\">").append(pEditImage).append("</a> ]");
					}
					
				}
				html.append("&nbsp;&nbsp;");
				html.append("<SPAN class=handle>");
				
				// For USERS the value is shown instead of the key and cast to String, so a
				// non-String value there throws ClassCastException.
				if (pCategory.equals(ConfigInfo.USERS))
					html.append(escapeHtml((String) currentValue));
				else
					html.append(escapeHtml(key));
				
				// String.valueOf turns a null value into "null" instead of throwing.
				if (pShowValues)
					html.append("=").append(escapeHtml(String.valueOf(currentValue)));
				html.append("</SPAN>");
				html.append("</NOBR>");

				html.append(formatValue(pRequest, currentKey.toString(), pExtraData));

				html.append("</td>");
				html.append("<td ").append(td)
					.append(" valign=top><NOBR>");
				
				// A delete link is written for every row; processAction decides through
				// confirmation and canDelete whether anything is removed.
				html.append(" [ <A id=\"Delete-").append(UrlEncoder.encode(key)).append("\" HREF=\"<SUB URLADD>&page=<SUB page>&category=").append(categoryParam)
					.append("&action=delete").append("&key=").append(UrlEncoder.encode(key))
					.append("\"><SUB sDelete></a> ]");
				html.append("</NOBR></td>");

				html.append(formatRowSuffix(currentKey.toString(), pExtraData));

				html.append("</tr>\n");
			}
		}

		html.append("</tbody>");
		return(html.toString());
	}

}
