/*
 * Lets an admin view and rewrite the lookup configuration. A save writes the submitted form to
 * lookupConfig.cfg, and then every permitted request reloads the file through Lookup.loadConfig
 * and fills the form back from Lookup's static fields. The file's lines run in this order: data
 * file, the two lookup numbers, then the option: and field: lines.
 */
package com.other;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import selroria.mod.lookup.Lookup;

/**
 * Edits lookupConfig.cfg, which the Lookup page reads: the data file, the lookup column numbers,
 * the fixed options of the second field and the fields filled from the data file's columns
 * (one "field:column" a line).
 */
public class AdminFieldLookup implements Action {

	public void process(Request req) {
		if (req.mLongTerm.get("ADMIN") == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		if (req.mCurrent.get("save") != null) {
			try {
				// Both numbers are parsed before the file is opened, so a non-number throws here
				// and the old file is left as it was while the exception text is shown.
				int lookup1 = Integer.parseInt(req.getAttribute("lookup1").trim());
				int lookup2 = Integer.parseInt(req.getAttribute("lookup2").trim());
				PrintStream ps = new PrintStream(new FileOutputStream("lookupConfig.cfg"));
				ps.println(req.getAttribute("datafile"));
				ps.println(lookup1);
				ps.println(lookup2);
				// Splitting on both \r and \n drops empty lines, so "a\r\n\r\nb" writes only
				// option:a and option:b.
				StringTokenizer st = new StringTokenizer(req.getAttribute("options"), "\r\n");
				while (st.hasMoreTokens()) {
					ps.println("option:" + st.nextToken());
				}
				st = new StringTokenizer(req.getAttribute("fields"), "\r\n");
				while (st.hasMoreTokens()) {
					ps.println("field:" + st.nextToken());
				}
				ps.close();
				req.mCurrent.put("errorMessage", "<SUB sFieldLookupSaved>");
				AdminLogger.addMessage(req, "lookup", "Field lookup edited");
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				req.mCurrent.put("errorMessage", ex.toString());
			}
		}

		// The reload also runs after a save, so the form shows what was read back from the file
		// rather than the raw form input.
		Lookup.loadConfig();
		req.mCurrent.put("datafile", Lookup.DATAFILE);
		req.mCurrent.put("lookup1", "" + Lookup.lookup1);
		req.mCurrent.put("lookup2", "" + Lookup.lookup2);
		StringBuffer options = new StringBuffer();
		for (int c = 0; c < Lookup.mOptions.size(); c++) {
			options.append(Lookup.mOptions.elementAt(c) + "\n");
		}
		StringBuffer fields = new StringBuffer();
		for (int c = 0; c < Lookup.mFields.size(); c++) {
			// mRefs is read at the same index as mFields, so it needs at least as many elements.
			fields.append(Lookup.mFields.elementAt(c) + ":" + Lookup.mRefs.elementAt(c) + "\n");
		}
		req.mCurrent.put("options", options.toString());
		req.mCurrent.put("fields", fields.toString());
	}
}
