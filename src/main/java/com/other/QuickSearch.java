package com.other;

import com.other.lucene.LuceneSearch;

import java.io.File;
import java.util.ArrayList;

public class QuickSearch implements Action {

	public void process(Request req) {
		try {

			String searchString = null;

			searchString = (String) req.mCurrent.get("searchString");

			if ("".equals(searchString)) {
				searchString = null;
			}

			int contextId = ContextManager.getContextId(req);
			
			if (searchString != null
			    && searchString.startsWith("createFSDirectoryIndex:")) {

				String dirname = null;

				if (searchString.length() > 23) {
					dirname = searchString.substring(23);
				}

				// the index copy stays inside the program's folder
				if (dirname != null && !new File(dirname).getCanonicalFile().toPath()
				    .startsWith(new File("").getCanonicalFile().toPath())) {
					return;
				}

				LuceneSearch.getInstance(contextId).createFSDirectoryIndex(dirname);
				return;
			}

			req.mCurrent.put("lastSearch", fixString(searchString));

			SetDefinition sd = MainMenu.getSetDefinition(req);
			
			if (sd.mFilterStruct == null) {
				sd.mFilterStruct = new FilterStruct(contextId);
			}
			else {
				try {
					sd.mFilterStruct = (FilterStruct)sd.mFilterStruct.clone();
				}
				catch (CloneNotSupportedException e) {
					ExceptionHandler.handleException(e);
				}
			}

			if (req.mCurrent.get("mSearchField") != null) {
				sd.mFilterStruct.mSearchField =
				    FilterStruct.getCriteriaVector(req, "mSearchField");
			}

			sd.mFilterStruct.mSearchString = FilterStruct.userSearchString(req, searchString);
			sd.mFilterStruct.mClear = false;
			sd.mFilterStruct.mLuceneSearchResults = null;

			if (sd.mFilterStruct.toString(null).trim().length() == 0) {
				sd.mFilterStruct.mClear = true;
			}

			sd.mFilterStruct.mFilterName = "";

			req.mLongTerm.put("SetDefinition", sd);

			long start = System.currentTimeMillis();
			req.mCurrent.put("page", "com.other.MainMenu");
			HttpHandler.getInstance().processChain(req);
			long end = System.currentTimeMillis();
			long diff = end - start;
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public static void parseSearchString(String searchString,
	                                     ArrayList<String> addWords,
	                                     ArrayList<String> subWords) {

		StringBuffer sb = new StringBuffer("");
		boolean sub = false;

		for (int c = 0; c < searchString.length(); c++) {
			char ch = searchString.charAt(c);
			if (ch == '\"') {
				// End the previous
				if (sb.toString().length() > 0) {
					if (sub) {
						subWords.add(sb.toString());
					}
					else {
						addWords.add(sb.toString());
					}
					sb = new StringBuffer("");
					sub = false;
				}
				c++;
				try {
					ch = searchString.charAt(c);
					while (ch != '\"' && c < searchString.length()) {
						sb.append(ch);
						c++;
						if (c < searchString.length()) {
							ch = searchString.charAt(c);
						}
					}
				}
				catch (Exception e) {}
				if (sb.toString().length() > 0) {
					if (sub) {
						subWords.add(sb.toString());
					}
					else {
						addWords.add(sb.toString());
					}
				}
				sb = new StringBuffer("");
				sub = false;
			}
			else if (ch == '-' && sb.toString().length() == 0) {
				sub = true;
			}
			else if (ch == ' ') {
				if (sb.toString().length() > 0) {
					if (sub) {
						subWords.add(sb.toString());
					}
					else {
						addWords.add(sb.toString());
					}
					sb = new StringBuffer("");
					sub = false;
				}
			}
			else {
				sb.append(ch);
			}
		}
		if (sb.toString().length() > 0) {
			if (sub) {
				subWords.add(sb.toString());
			}
			else {
				addWords.add(sb.toString());
			}
		}
	}

	public static BugStruct getFullBugStruct(BugStruct bs) throws Exception {

		if (bs.mBugHistory != null && bs.mBugHistory.size() != 0) {
			return bs;
		}

		return BugManager.getInstance(bs.mContextId).getFullBug(bs.mId);
	}

	public static boolean checkString(String input,
	                                  ArrayList<String> words,
	                                  boolean sub,
	                                  FilterStruct fs) {

		if (input != null) {
			if (!fs.mSearchCaseSensitive) {
				input = input.toUpperCase();
			}

			ArrayList<String> toRemove = null;

			for (int c = 0; c < words.size(); c++) {
				String origWord = words.get(c);
				String word = origWord;

				if (input.indexOf(word) >= 0) {
					if (sub) {
						return true;
					}

					// If the word is found is more that one word
					// and not OR, then remember for later
					if (words.size() == 1 || fs.mSearchOr) {
						return true;
					}
					else {
						if (toRemove == null) {
							toRemove = new ArrayList<String>();
						}
						toRemove.add(origWord);

						if (words.size() == toRemove.size()) {
							return true;
						}
					}
				}
			}
			if (toRemove != null && toRemove.isEmpty() == false) {
				// Remove the words that were found since not OR and multiple words
				// That way only one word has to be found next time
				for (int d = 0; d < toRemove.size(); d++) {
					String word = toRemove.get(d);
					words.remove(word);
				}
			}
		}
		return false;
	}

	public static String fixString(String in) {
		if (in == null) {
			return ("");
		}
		StringBuffer out = new StringBuffer("");
		for (int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			if (ch == '\"') {
				out.append("&quot;");
			}
			else if (ch == '<') {
				out.append("&lt;");
			}
			else if (ch == '>') {
				out.append("&gt;");
			}
			else {
				out.append(ch);
			}
		}
		return (out.toString());
	}
}
