/*
 * Handles a filter form submission and then renders the main bug list for the resulting filter.
 * Which branch runs depends on which button keys are in req.mCurrent. Run loads a saved filter by
 * id, edit and delete hand off to the Filter page, and otherwise a filter is built from the
 * submitted fields and saved if asked. Both the run and build branches store the filter in the
 * session's SetDefinition, keep its hide-closed flag, and fall through to build the bug table or
 * the report. checkIfDisplayClosed decides whether the chosen statuses override that flag.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FilterBugs implements Action {
	public FilterBugs() {
	}

	public void process(Request req) {
		ConfigInfo ci = ContextManager.getConfigInfo(req);

		BugManager bm = ContextManager.getBugManager(req);
		FilterStruct fs = null;
		SetDefinition sd = MainMenu.getSetDefinition(req);

		// Read from the filter already in use so that switching or rebuilding filters keeps the
		// user's hide-closed choice.
		boolean hideClosed = sd.mFilterStruct.mHideClosed;
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

		// "run.x" also counts because an image submit button sends its name with ".x" and ".y"
		// coordinates rather than the plain name.
		if ((req.mCurrent.get("run") != null) || (req.mCurrent.get("run.x") != null)) {
			try {
				String temp = (String) req.mCurrent.get("fs");
				// A missing "fs" throws a NullPointerException here, which the catch below turns
				// into the error page; "nothing" sends the request back to the main menu.
				if (temp.equals("nothing")) {
					req.mCurrent.put("page", "com.other.MainMenu");
					HttpHandler.getInstance().processChain(req);
					return;
				}
			} catch (Exception e) {
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "Could not select filter");
				return;
			}
			try {
				fs = bm.getFilter(Long.parseLong((String) req.mCurrent.get("fs")));
				if (fs == null) {
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "Could not select filter");
					return;
				}
				// The rest of this branch works on the object cloneFilter returns, not on the one
				// getFilter returned.
				fs = bm.cloneFilter(fs);
			} catch (NumberFormatException nfe) {
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "Could not select filter");
				return;				
			}
			fs.mHideClosed = hideClosed;
			// Selecting a status that is in the hidden list forces closed items to show, because
			// otherwise the filter would hide exactly what it asks for.
			if (checkIfDisplayClosed(fs, req))
				fs.mHideClosed = false;
			if (fs.mUseSorting) {
				sd.mBugComparer = fs.getBugComparer();
			}
			sd.mFilterStruct = fs;
		} else if ((req.mCurrent.get("edit") != null) || (req.mCurrent.get("sys_edit") != null)) {
			req.mCurrent.put("setDefaultTab", "defineFilter");
			if (req.mCurrent.get("sys_edit") != null) {
				// System-filter buttons send their id as "sys_fs"; copying it into "fs" lets the
				// Filter page read one key either way, and the redirect string keeps the sys_
				// variant for the round trip.
				req.mCurrent.put("fs", req.mCurrent.get("sys_fs"));
				req.mCurrent.put("FilterRedirectVariables", "&page=com.other.FilterBugs&setDefaultTab=defineFilter&sys_edit=Edit&sys_fs=" + req.mCurrent.get("sys_fs"));
			}
			else {
				req.mCurrent.put("FilterRedirectVariables", "&page=com.other.FilterBugs&setDefaultTab=defineFilter&edit=Edit&fs=" + req.mCurrent.get("fs"));
			}

			req.mCurrent.put("page", "com.other.Filter");
			HttpHandler.getInstance().processChain(req);
			return;
		} else if ((req.mCurrent.get("delete") != null) || (req.mCurrent.get("sys_delete") != null)) {
			if (req.mCurrent.get("sys_delete") != null) {
				req.mCurrent.put("fs", req.mCurrent.get("sys_fs"));
			}
			try {
				// The id is parsed as an int here but as a long in the run branch; a parse failure
				// is only logged and the Filter page still shows.
				bm.deleteFilter(Integer.parseInt(req.getAttribute("fs")));
				MainMenu.getFilterMenu(req);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			req.mCurrent.put("page", "com.other.Filter");
			HttpHandler.getInstance().processChain(req);
			return;
		} else {
			try {
				// A validation exception with a message becomes a centred error page; one without
				// a message is only logged, and the method returns either way.
				FilterStruct.validateFields(req);
			} catch (Exception e) {
				if (e.getMessage() != null) {
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "<CENTER>" + e.getMessage() + "</CENTER>");
				}
				ExceptionHandler.handleException(e);
				return;
			}
			// "useCurrent" merges the submitted fields into a copy of the active filter instead of
			// replacing it.
			if (req.getAttribute("useCurrent").length() > 0) {
				try {
					fs = (FilterStruct) MainMenu.getSetDefinition(req).mFilterStruct.clone();
				} catch (Exception e) {
				}

				FilterStruct toAddFs = FilterStruct.populateFilterStruct(req);

				Enumeration e = req.mCurrent.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					// Keys such as "field12" give user field 12, whose old criterion is dropped so
					// the submitted value replaces it; keys like "fieldName" fail the Integer
					// parse and are skipped.
					if (key.indexOf("field") == 0) {
						try {
							Integer i = new Integer(key.substring("field".length()));
							fs.mUserFields.remove(i);
						} catch (Exception e1) {
						}
					}
				}


				fs = FilterStruct.buildFilter(fs, toAddFs);
				// A blank name and id -1 mark the merged filter as unsaved, and removing
				// "useCurrent" stops the merge from repeating on a later pass over this request.
				fs.mFilterName = "";
				fs.mFilterId = -1;
				req.mCurrent.remove("useCurrent");
			} else {
				fs = FilterStruct.populateFilterStruct(req);
			}
			fs.mHideClosed = hideClosed;
			if (checkIfDisplayClosed(fs, req))
				fs.mHideClosed = false;
			if (fs.mUseSorting) {
				sd.mBugComparer = fs.getBugComparer();
			}
			sd.mFilterStruct = fs;

			fs.mFilterName = CheckMailSearch.commaReplacer(fs.mFilterName);

			//Saving a filter
			try {
				if ((fs.mFilterName != null) && (fs.mFilterName.length() > 0)) {
					if (req.mCurrent.get("SaveFilter") != null) {
						FilterStruct temp = null;
						if (req.mCurrent.get("SystemFilter") != null) {
							// Looking up an existing filter with the same owner and name and
							// taking its id makes storeFlt and addFilter reuse that id.
							temp = bm.getSystemFilter(up.mLoginId, fs.mFilterName);
						}
						else {
							temp = bm.getFilter(up.mLoginId, fs.mFilterName);
						}
						if (temp != null) {
							fs.mFilterId = temp.mFilterId;
						}
						bm.storeFlt(fs);
						bm.addFilter(fs);
						MainMenu.getFilterMenu(req);
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		// Quick-filter reports go to the Report action with the new filter already set, and skip
		// the bug table.
		if (req.mCurrent.get("reportQuickFilter") != null) {
			req.mCurrent.put("page", "com.other.Report");
			new Report().process(req);
			return;
		}

		req.mCurrent.put("UseProjectMask", "1");
		String appendString = "com.other.MainMenu";
		Vector buglist = bm.getBugList(sd, req);
		req.mCurrent.put("buglist", buglist);
		// fs is non-null here because only the run and build branches reach this point, and both
		// assign it.
		req.mCurrent.put("BUGTABLE", MainMenu.generateBugTable(0, buglist, appendString, req) + MainMenu.getOtherTrackSearchResults(req));
		req.mCurrent.put("FILTER", fs.toHtmlString(req));

		Properties props = ContextManager.getGlobalProperties(0);
		// Only when this global flag is "1" does the grouping template load and the page title
		// follow the context id, for example 1 gives "Response Plans".
		if ("1".equals(props.get("CardiganGroup"))) {
			String toPage = "com.other.MainMenu";
			CardiganGroupings.cardiganSpecific(req, toPage);
			req.mCurrent.put("CARDIGANGROUPINGS", HttpHandler.loadTemplate("com.other.CardiganGroupings"));
			int contextId = ContextManager.getContextId(req);
			String title = "<SUB sBug>";
			if (contextId == 0)
				title = "Risks";
			else if (contextId == 1)
				title = "Response Plans";
			else if (contextId == 2)
				title = "Actions";
			req.mCurrent.put("CardiganTitle", title);
		}
	}

	/**
	 * Returns true when any status in the filter, after default translation, appears in the
	 * hidden-comparison string either followed by a comma or at its end. For example, with
	 * "Closed,Rejected", the status "Rejected" matches through endsWith. A filter with no status
	 * list returns false.
	 */
	public static boolean checkIfDisplayClosed(FilterStruct fs, Request req) {
		if (fs.mStatus == null)
			return false;
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		String hiddenComp = HttpHandler.getInstance().subst("<SUB sHiddenComparison>", req, strings);
		Enumeration e = fs.mStatus.elements();
		String s;
		while (e.hasMoreElements()) {
			s = (String)e.nextElement();
			s = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.STATUS, s);
			if ((hiddenComp.indexOf(s + ",") >= 0) || hiddenComp.endsWith(s))
				return true;
		}
		return false;
	}
}
