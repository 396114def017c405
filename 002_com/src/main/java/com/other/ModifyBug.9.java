package com.other;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ModifyBug implements Action {

	/**
	 * Get the link associated to a bug number. If the bug does not exist in the database, then returns the original input.
	 * @param input The bug number as a string.
	 * @param contextId The requester's context id.
	 * @param strike The current interface strikeout items.
	 * @return The bug number as a link, with strikethrough tags if the current bug status matches a strikeout status item.
	 */
	public static String getBugLink(String input, int contextId, Hashtable strike) {
		String number = input;
		boolean exists = false;
		try {
			Long.parseLong(number);
		} catch (Exception e) {
			// Non-numeric input is resolved through project prefixes and suffixes.
			number = getIdByUniqueId(number, contextId);
		}
		BugStruct bs = null;
		try {
			BugManager bm = ContextManager.getBugManager(contextId);
			bs = (BugStruct)bm.getBugList().get(new Long(number));
			if (bs != null) {
				exists = true;
			}
		} catch (Exception e) {
		}
		if (exists) {
			String preStrike = "";
			String postStrike = "";
			if (strike.get(bs.mCurrentStatus) != null) {
				preStrike = "<s>";
				postStrike = "</s>";
			}
			String address = "<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + contextId + "&bugId=" + number;
			// The link text keeps the input as typed, such as a prefixed id, while the URL always
			// carries the numeric id.
			return "<FORCE_HTML><a href=\"" + address + "\">" + preStrike + input + postStrike + "</a></FORCE_HTML>";
		} else {
			return input;
		}
	}

	/**
	 * Process the raw bug number list and replace the bug numbers with a link.
	 * @param list The comma delimited list of bug numbers.
	 * @param req The requester's context.
	 * @return A string of links, which is the comma delimited list of bug numbers replaced by the appropriate comma delimited links.
	 */
	public static String processIdList(String list, Request req) {
		StringBuffer ret = new StringBuffer();
		Hashtable strike = new Hashtable();
		Hashtable strings = ConfigInfo.getInstance(ContextManager.getContextId(req)).getHashtable(ConfigInfo.STRINGS);
		// The strikeout setting is a comma-separated list of statuses; the map only marks
		// presence, and line 38 looks up the bug's current status in it.
		String strikeComp = HttpHandler.subst("<SUB sStrikeoutComparison>", null, strings);
		StringTokenizer st = new StringTokenizer(strikeComp, ",");
		while (st.hasMoreTokens()) {
			strike.put(st.nextToken(), "1");
		}
		st = new StringTokenizer(list, ",");
		while (st.hasMoreElements()) {
			if (ret.toString().length() != 0) {
				ret.append(",");
			}
			String id = st.nextToken().trim();
			ret.append(getBugLink(id, ContextManager.getContextId(req), strike));
		}
		return ret.toString();
	}

	/**
	 * Function used in getAddress. Determines if the current character in a URL is a valid part of a URL.
	 * @param c The current character in the URL.
	 * @return True if the character is a valid part of a URL.
	 */
	private static boolean isValidURLChar(char c) {
		return isValidURLChar(c, null);
	}

	/**
	 * Function used in getAddress. Determines if the current character in a URL is a valid part of a URL.
	 * @param c The current character in the URL.
	 * @param next The input starting at the current character.
	 * @return True if the character is a valid part of a URL.
	 */
	private static boolean isValidURLChar(char c, String next) {
		// An ampersand belongs to the URL unless it starts a &quot; or &gt; entity
		if(((c == '&') && (next != null))) {
			if(next.indexOf("&quot;") != 0 &&
			   next.indexOf("&gt;") != 0) {
				return true;
			} else {
				return false;
			}
		}
		return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '\\' || c == '%' || c == '/' || c == '=' || c == '~' || c == '#' || c == ':' || c == '\'' || c == '+' || c == '@';
	}

	/**
	 * Get a bug id by unique id string.
	 * @param uniqueId The unique id string.
	 * @param contextId The requester's context id.
	 * @return The numerical bug id.
	 */
	public static String getIdByUniqueId(String uniqueId, int contextId) {
		BugManager bm = ContextManager.getBugManager(contextId);
		String orig = uniqueId;
		uniqueId = uniqueId.toLowerCase();
		Hashtable projects = bm.getProjectList();
		Enumeration e = projects.elements();
		while (e.hasMoreElements()) {
			Project p = (Project)e.nextElement();
			// Reset from the original for every project, since an earlier project may already have
			// stripped its suffix from the working copy.
			uniqueId = orig.toLowerCase();
			// A project with a suffix is tried only when the input ends with it,
			// case-insensitively; a project without a suffix is tried on the whole input.
			if ((p.mSuffix != null) && (uniqueId.endsWith(p.mSuffix.toLowerCase()))) {
				uniqueId = uniqueId.substring(0, uniqueId.length() - p.mSuffix.length());
			} else if (p.mSuffix != null) {
				continue;
			}
			// Only projects with a prefix can match, and only when the prefix starts the input;
			// the text after it must be a non-empty number, or the project is skipped.
			if ((p.mPrefix != null) && (uniqueId.indexOf(p.mPrefix.toLowerCase()) == 0)) {
				String temp = "";
				try {
					temp = uniqueId.substring(p.mPrefix.length());
				} catch (Exception x) {
				}
				if (temp.length() > 0) {
					try {
						long id = Long.parseLong(temp);
						if (p.mUniqueId) {
							// Projects using unique ids offset the number by their id times
							// UNIQUE_ID_MODULUS, so the same typed number maps to a different bug
							// id per project.
							id += p.mId * Project.UNIQUE_ID_MODULUS;
						}
						if (bm.getBugList().get(new Long(id)) != null) {
							// there is a bug with this id
							return id + "";
						} else {
							// Fall back to the plain number, but accept it only when that bug's
							// own unique project id, lowercased, equals the input with its suffix
							// removed.
							id -= p.mId * Project.UNIQUE_ID_MODULUS;
							BugStruct bs = (BugStruct)bm.getBugList().get(new Long(id));
							if ((bs != null) && (Project.getUniqueProjectId(bs).toLowerCase().equals(uniqueId))) {
								return id + "";
							} else {
								continue;
							}
						}
					} catch (Exception x) {
					}
				}
			}
		}
		// Unresolved input comes back unchanged, so the caller's numeric parse fails and it
		// returns plain text.
		return orig;
	}

	/**
	 * Determines if the current character of a bug number string is a valid terminator.
	 * @param c The character to check.
	 * @return True if the character is a valid terminator.
	 */
	public static boolean isBugLinkTerminator(char c) {
		return c == ' ' || c == ',' || c == '\n' || c == '\r' || c == '(' || c == ')' || c == '!' || c == '?' || c == '[' || c == ']' || c == '{' || c == '}' || c == '"' || c == ':' || c == ';' || c == '+' || c == '<' || c == '>';
	}

	/**
	 * Get a URL address from a String.
	 * @param input The string to parse.
	 * @param start The starting position to begin parsing the string.
	 * @return A hashtable with the following keys:
	 *		address - The URL that was found.
	 * 		end - The ending position in the input String that was the end of the URL.
	 */
	private static Hashtable getAddress(String input, int start) {
		String address = "";
		int i = start;
		while (true) {
			char c;
			try {
				c = input.charAt(i);
			} catch (Exception e) {
				break;
			}
			// A window of up to six characters, clamped at the end of input, is exactly long
			// enough to recognise "&quot;".
			String next = input.substring(i, (i + 6 > input.length() ? input.length() : i + 6));
			if (isValidURLChar(c, next)) {
				address += c;
			} else if (c == '?') {
				char test;
				try {
					test = input.charAt(i+1);
				} catch (Exception e) {
					break;
				}
				if (isValidURLChar(test)) {
					address += c;
				} else {
					break;
				}
			} else if (c == '.') {
				// A run of dots is kept whole only when the character after it is valid: "a..b"
				// keeps "..", while "end. " stops before the dot. A dot at the very end of the
				// input is kept, since nothing follows it to test.
				String toAdd = ".";
				int j = i;
				boolean terminate = false;
				for (; input.length() > j + 1; j++) {
					char test = input.charAt(j + 1);
					if (test != '.') {
						terminate = ! isValidURLChar(test);
						break;
					}
					toAdd += test;
				}
				if (terminate) {
					break;
				} else {
					// Leaves i on the last dot; the increment below moves past the run.
					i = j;
					address += toAdd;
				}
			} else if (c == ';') {
				char test;
				try {
					test = input.charAt(i+1);
				} catch (Exception e) {
					break;
				}
				if (isValidURLChar(test)) {
					address += c;
				} else {
					break;
				}
			} else if (c == ',') {
				char test;
				try {
					test = input.charAt(i+1);
				} catch (Exception e) {
					break;
				}
				if (isValidURLChar(test)) {
					address += c;
				} else {
					break;
				}
			} else		break;
			i++;
		}
		Hashtable ret = new Hashtable();
		ret.put("address", address);
		// End is the index of the first character not in the URL, or the input length.
		ret.put("end", new Integer(i));
		return ret;
	}

	/**
	 * Determines if a field is anonymous, based on the ANONFIELDS record.
	 * If no ANONFIELDS record exists, then all fields are considered anonymous.
	 * @param req The requester's context which has the ANONFIELDS record.
	 * @param fieldNumber The field key number.
	 * @return True if the field should be anonymous.
	 */
	public static boolean anonCheck(Request req, Integer fieldNumber) {
		Vector anonFields = (Vector)req.mCurrent.get("ANONFIELDS");
		// With no ANONFIELDS record every field counts as anonymous; otherwise only the listed
		// fields do.
		if ((anonFields != null) && (! anonFields.contains(fieldNumber))) {
			return false;
		}
		return true;
	}

	/**
	 * Determines if the field is hidden, based on groups and field control.
	 * @param req The requester's context.
	 * @param fieldNumber The field key number.
	 * @param fieldControl Which groups are allowed to access which fields.
	 * @param wf The bug's workflow status.
	 * @return True if the field should be shown.
	 */
	public static boolean isNotHidden(Request req, Integer fieldNumber, Hashtable fieldControl, WorkflowStruct wf) {
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		BugManager bm = ContextManager.getBugManager(req);
		Vector groups = bm.getGroups(groupNames);
		// Users with no groups skip field control and the disable settings.
		if (groupNames == null) {
			return anonCheck(req, fieldNumber);
		}
		String val = NewBug.controlVal(req, fieldNumber, groups, fieldControl, wf, false);
		if (AdminFieldControl.HIDDEN.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val)) {
			return false;
		}
		Properties props = ContextManager.getGlobalProperties(bm.mContextId);
		// Fields 13 through 18 inclusive are hidden when disablepm is set.
		if (props.get("disablepm") != null && ((13 <= fieldNumber.intValue()) && (18 >= fieldNumber.intValue()))) {
			return false;
		}
		if (props.get("disableVer") != null &&
				(MainMenu.ENVIRONMENT.equals(fieldNumber) ||
				MainMenu.VERSION.equals(fieldNumber))) {
			return false;
		}
		if (props.get("disableArea") != null && MainMenu.AREA.equals(fieldNumber)) {
			return false;
		}
		return anonCheck(req, fieldNumber);
	}

	/**
	 * Add the archive buttons to the template.
	 *
	 * @param req HTTP request object.
	 * @param bs Record being viewed.
	 * @return True if the archive button was added.
	 */
	public static boolean addArchiveButton(Request req, BugStruct bs) {

		boolean shown = true;

		Properties props = ContextManager.getGlobalProperties(req);

		String login = (String)req.mLongTerm.get("login");

		// Admins always get the button; other users need allowCreatorToArchive and must have
		// entered the record.
		if (req.mLongTerm.get("ADMIN") != null) {
			shown = true;
		} else if ((props.get("allowCreatorToArchive") != null) && (bs.mEnteredBy.equals(login))) {
			shown = true;
		} else {
			shown = false;
		}

		if (shown) {
			req.mCurrent.put("archiveButton", "<input class='btn btn-default' type=\"submit\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
			req.mCurrent.put("bottomArchiveButton", "<input class='btn btn-default' type=\"submit\" xstyle=\"margin: 5\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
		}

		return shown;
	}

	/**
	 * Add the save and partial clone buttons to the template.
	 *
	 * @param req HTTP request object.
	 */
	public static void addSaveAndCloneButton(Request req) {
		Properties props = ContextManager.getGlobalProperties(req);
		// The partial clone buttons appear only when partialCloneFields is configured.
		if(props.get("partialCloneFields") != null) {
			String login = (String)req.mLongTerm.get("login");

				req.mCurrent.put("topSaveAndPartialCloneButton", "<input class='btn btn-default' type=\"submit\" xstyle=\"margin: 5\" name=\"saveAndPartialClone\" value=\"<SUB sSaveAndPartialClone>\">");
				req.mCurrent.put("bottomSaveAndPartialCloneButton", "<input class='btn btn-default' type=\"submit\" xstyle=\"margin: 5\" name=\"saveAndPartialClone\" value=\"<SUB sSaveAndPartialClone>\">");

		}
	}

}
