/*
 * Saves one edited string of the base language: process takes key and val from the request,
 * flattenLines turns val's line breaks into spaces, the table is written back, and the chain then
 * continues to the StringUpdate page even after a failure.
 */
package com.other;

import java.util.Hashtable;


public class ChangeString implements Action {

	public ChangeString() {
		// Empty Body
	}

	public String flattenLines(String source) {
		char c;
		String output = "";
		boolean wsFound = false;
		for (int i = 0; i < source.length(); i++) {
			c = source.charAt(i);
			if (c == '\r' || c == '\n') {
				// A run of CR and LF characters yields a single space, so "a\r\nb" becomes "a b".
				if (!wsFound) {
					output = output + " ";
				}
				wsFound = true;
			} else {
				output = output + "" + c;
				wsFound = false;
			}
		}
		return output;
	}
	public void process(Request request) {
		try {
			String key = (String)request.mCurrent.get("key");
			String val = (String)request.mCurrent.get("val");
			Hashtable hash = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.LANG + ConfigInfo.baseLanguage);
			hash.put(key, flattenLines(val));
			ContextManager.getConfigInfo(request).updateHashtable(ConfigInfo.LANG + ConfigInfo.baseLanguage, hash);
		} catch (Exception e) {
			request.mCurrent.put("error", e.getMessage());
		}
		request.mCurrent.put("page", "com.other.StringUpdate");
		HttpHandler.getInstance().processChain(request);

	}

}
