/*
 * Raw editor for a bug that uses reflection over the declared fields of the bug record and of each
 * history entry. It covers only fields whose current value is a String: process renders them as
 * form inputs, and doSave writes request values back into the same fields. When action is save,
 * process saves first, then reloads the bug and builds the table, so the page shows what was
 * stored. The generated HTML is put under editTable.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Vector;

public class RawEdit implements Action {

	/**
	 * Only fields already holding a String are overwritten; null or non-String fields fail
	 * instanceof and are left alone. Bug fields are read from parameters named after the field,
	 * and entry fields from be<index>:<field>, such as be2:<field> for the third entry, matching
	 * the names process emits.
	 */
	public void doSave(Request req, long id) throws Exception {
		BugManager bm = ContextManager.getBugManager(req);
		BugStruct bs = bm.getFullBug(id);
	
		Field fields[] = bs.getClass().getDeclaredFields();
		for (int c = 0; c < fields.length; c++) {
			Object val = fields[c].get(bs);
			if (val instanceof String) {
				String newVal = req.getAttribute(fields[c].getName());
				fields[c].set(bs, newVal);
			}
		}
		
		Vector v = bs.mBugHistory;
		for (int c = 0; c < v.size(); c++) {
			BugEntry be = (BugEntry)v.elementAt(c);
			
			fields = be.getClass().getDeclaredFields();
			for (int d = 0; d < fields.length; d++) {
				Object val = fields[d].get(be);
				if (val instanceof String) {
					String newVal = req.getAttribute("be" + c + ":" + fields[d].getName());
					fields[d].set(be, newVal);
				}
			}
		}
		
		bm.storeBug(bs);
	}
	
	public void process(Request req) {

		BugManager bm = ContextManager.getBugManager(req);
		
		// This runs outside the try, so a missing or non-numeric bugId reaches the caller as an
		// exception instead of going to the exception handler.
		long id = Long.parseLong(req.getAttribute("bugId"));
		
		try {
			if ( "save".equals(req.getAttribute("action"))) {
				doSave(req, id);
			}
			
			BugStruct bs = bm.getFullBug(id); 
			
			StringBuffer sb = new StringBuffer();
			sb.append("<table>");
			
			Field fields[] = bs.getClass().getDeclaredFields();
			for (int c = 0; c < fields.length; c++) {
				Object val = fields[c].get(bs);
				if (val instanceof String) {
					sb.append("<tr><td>" 
						+ fields[c].getName()
						+ "</td><td>"
						+ "<input size=40 name=\"" 
						+ fields[c].getName()
						+ "\" value=\""
						+ ModifyBug.fixDescription((String)val)
						+ "\">");
				}
			}
			Vector v = bs.mBugHistory;
			for (int c = 0; c < v.size(); c++) {
				sb.append("<TR><TD><B>ENTRY"
					+ c
					+ "<B></TD></TR>");

				BugEntry be = (BugEntry)v.elementAt(c);
				fields = be.getClass().getDeclaredFields();
				for (int d = 0; d < fields.length; d++) {
					Object val = fields[d].get(be);
					if (val instanceof String) {
						String str = (String)val;
					 sb.append("<tr><td>" 
						+ fields[d].getName()
						+ "</td><td>");
						// Text with a newline after its first character, or longer than 80
						// characters, gets a textarea; anything else gets a single-line input.
						if (str.indexOf("\n") > 0
						    || str.length() > 80) {

							sb.append("<textarea cols=80 rows=10 name=\""
							 	+ "be"
								+ c 
								+ ":"
								+ fields[d].getName()
								+ "\"><FBTNOSUB>"
								+ ModifyBug.fixDescription((String)val)
								+ "</FBTNOSUB></textarea>");
						}
						else {
							sb.append("<input size=40 name=\"" 
							 	+ "be"
								+ c 
								+ ":"
								+ fields[d].getName()
								+ "\" value=\"<FBTNOSUB>"
								+ ModifyBug.fixDescription((String)val)
								+ "</FBTNOSUB>\">");
						}
						sb.append("</tr>");
					}
				}
			}
			

			sb.append("</table>");
			req.mCurrent.put("editTable", sb.toString());
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
}
