package com.other;

import com.other.lucene.LuceneSearch;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A filter's criteria are all ANDed: bugPassPart2LoadingFullBug returns false on the first failed
 * criterion and true only if none failed.
 */
public class FilterStruct implements Cloneable {
	/**
	 * Set by bugPassesFilters and read first by bugPassMatchGroup when expanding CURRENT_GROUP,
	 * ahead of the req passed in.
	 */
	public static Request reqGettingFilter = null;
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public boolean mSpHasChildren = false;
	public int mContextId = -1;
	public boolean mReadonly = false;
	public boolean mHideClosed = true;
	public String mBody = null;
	public String mSearchString = null;
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	public boolean mSearchOr = false;
	public ArrayList<String> mAddWords = null;
	public ArrayList<String> mSubWords = null;
	public UserProfile mUserProfile = null;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;
	/**
	 * Lucene hits for the current search, keyed by bug id; filterBugs resets it to null so each
	 * pass queries once.
	 */
	public HashMap<Long, Boolean> mLuceneSearchResults = null;

	/**
	 * Ids below 100 are built-in fields; ids of 100 and up map to user field id - 100.
	 */
	public Object getFieldObject(Request req, BugStruct bs, Double id,
			UserProfile up) throws Exception {
		Object obj = null;
		if (id.intValue() < 100) {
			// Built-in fields.
			if (MainMenu.DESCRIPTION.equals(id.intValue())) {
				bs = QuickSearch.getFullBugStruct(bs);
				// DESCRIPTION returns at once with the last description, like LASTDESCRIPTION.
				return bs.lastDescription(up, true);
			} else if (MainMenu.FIRSTDESCRIPTION.equals(id.intValue())) {
				bs = QuickSearch.getFullBugStruct(bs);
				obj = bs
						.firstDescription(up, true);
			} else if (MainMenu.LASTDESCRIPTION.equals(id.intValue())) {
				bs = QuickSearch.getFullBugStruct(bs);
				obj = bs.lastDescription(up, true);
			} else if (MainMenu.ATTACHMENTS.equals(id.intValue())) {
				obj = ModifyBug.getAttachText("" + bs.mId, bs.mContextId);
				if ((obj == null || obj.toString().length() == 0)
						&& (req.mCurrent.get("backgroundFileUpload") != null || req
								.getAttribute("upload1Filename").length() > 0)) {
					// Shows a non-empty value while a background or form upload is pending, so a
					// not-null check on attachments passes before the files are stored.
					obj = "Files attached"; // for per-bug
					// background upload
				}
			} else if (MainMenu.PARENT.equals(id.intValue())
					&& bs.mParent == 0) {
				obj = null;
			} else {
				Field f = (Field) MainMenu.mFieldTable.get(new Integer(id
						.intValue()));
				if (f != null) {
					obj = f.get(bs);
				}
			}
		} else {
			// User-defined fields have ids from 100 up
			UserField uf = BugManager.getInstance(mContextId).getField(
					id.intValue() - 100);
			if (uf != null && uf.mCommentField) {
				bs = QuickSearch.getFullBugStruct(bs);
				if (bs.mBugHistory != null) {
					// A comment field's current value is taken from the newest history entry, not
					// from the bug itself.
					BugEntry be = (BugEntry) bs.mBugHistory.lastElement();
					return be.getUserField(uf);
				}
			}
			obj = bs.getUserField(uf);
		}
		return obj;
	}

	// pass the second part loading the full bug
	public boolean bugPassPart2LoadingFullBug(BugStruct bs, Request req,
			SimpleDateFormat sdf) {
		Object obj = null;
		if (mSpNotNull != null) {
			Double id = null;
			UserProfile up = null;
			try {
				up = (UserProfile) req.mLongTerm.get("userProfile");
			} catch (Exception ex) {
			}
			// An id that fails to parse or read is logged and skipped, so a bad entry never
			// rejects the bug.
			for (int c = 0; c < mSpNotNull.size(); c++) {
				String next = (String) mSpNotNull.elementAt(c);
				try {
					id = new Double(next);
					obj = getFieldObject(req, bs, id, up);
					if (obj == null || obj.toString().trim().length() == 0) {
						return false;
					}
				} catch (Exception eNotNull) {
					if (id != null) {
						System.out.println("spNotNull Problem with "
								+ next
								+ " : "
								+ (String) MainMenu.mTitleTable.get(new Integer(
										id.intValue())));
					} else {
						ExceptionHandler.handleException(eNotNull);
					}
				}
			}
		}
		if (mSpNull != null) {
			Double id = null;
			UserProfile up = null;
			try {
				up = (UserProfile) req.mLongTerm.get("userProfile");
			} catch (Exception ex) {
			}
			for (int c = 0; c < mSpNull.size(); c++) {
				String next = (String) mSpNull.elementAt(c);
				try {
					id = new Double(next);
					obj = getFieldObject(req, bs, id, up);
					if (obj != null && obj.toString().trim().length() > 0) {
						return false;
					}
				} catch (Exception eNull) {
					if (id != null) {
						System.out.println("spNull Problem with "
								+ next
								+ " : "
								+ (String) MainMenu.mTitleTable.get(new Integer(
										id.intValue())));
					} else {
						ExceptionHandler.handleException(eNull);
					}
				}
			}
		}
		if (mSpFieldChanged != null) {
			Integer id = null;
			for (int c = 0; c < mSpFieldChanged.size(); c++) {
				String next = (String) mSpFieldChanged.elementAt(c);
				try {
					id = new Integer(next);
					if (MainMenu.ATTACHMENTS.equals(id) && req != null
							&& req.mCurrent.get("backgroundFileUpload") != null) {
						// skip this while an attachment is being uploaded
						// in the background
						continue;
					} else {
						bs = QuickSearch.getFullBugStruct(bs);
						Vector fieldHistory = bs.getFieldHistoryVector(id);
						// With two or more history entries the last two are compared. With a
						// single entry the field counts as changed unless that entry is "". With
						// no history the bug is not rejected.
						if (fieldHistory.size() > 0) {
							Object last = bs.lastFieldEntry(fieldHistory);
							if (fieldHistory.size() > 1) {
								Object secLast = bs
										.secondLastFieldEntry(fieldHistory);
								if (last.equals(secLast)) {
									return false;
								}
							} else if (last.equals("")) {
								return false;
							}
						}
					}
				} catch (Exception eFieldChanged) {
					if (id != null) {
						System.out.println("spFieldChanged Problem with "
								+ next + " : "
								+ (String) MainMenu.mTitleTable.get(id));
					} else {
						ExceptionHandler.handleException(eFieldChanged);
					}
				}
			}
		}
		if (mSpFieldUnchanged != null) {
			Integer id = null;
			for (int c = 0; c < mSpFieldUnchanged.size(); c++) {
				String next = (String) mSpFieldUnchanged.elementAt(c);
				try {
					id = new Integer(next);
					bs = QuickSearch.getFullBugStruct(bs);
					Vector fieldHistory = bs.getFieldHistoryVector(id);
					// Mirror of the changed test: two equal last entries, a single "" entry, or no
					// history let the bug pass.
					if (fieldHistory.size() > 0) {
						Object last = bs.lastFieldEntry(fieldHistory);
						if (fieldHistory.size() > 1) {
							Object secLast = bs
									.secondLastFieldEntry(fieldHistory);
							if (!last.equals(secLast)) {
								return false;
							}
						} else if (!last.equals("")) {
							return false;
						}
					}
				} catch (Exception eFieldUnchanged) {
					if (id != null) {
						System.out
								.println("spFieldUnchanged Problem with "
										+ next
										+ " : "
										+ (String) MainMenu.mTitleTable.get(id));
					} else {
						ExceptionHandler.handleException(eFieldUnchanged);
					}
				}
			}
		}
		if (mSpHasChildren) {
			BugManager bm = ContextManager.getBugManager(req);
			Vector children = bm.getChildren(bs.mId);
			if (children == null || children.size() == 0) {
				return false;
			}
		}
		if (mBody != null && mBody.length() > 0) {
			boolean passed = false;
			try {
				String bodyUpper = mBody.toUpperCase();
				bs = QuickSearch.getFullBugStruct(bs);
				for (int c = 0; c < bs.mBugHistory.size(); c++) {
					BugEntry be = (BugEntry) bs.mBugHistory.elementAt(c);
					if (be.mDescription.toUpperCase().indexOf(bodyUpper) >= 0) {
						passed = true;
						break;
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			if (!passed) {
				return false;
			}
		}
		String searchString = mSearchString;
		// Ognl-prefixed search strings are not treated as text, so they add no word or Lucene
		// condition here.
		if (searchString != null
				&& (searchString.startsWith("TriggerOgnl:") || searchString
						.startsWith("Ognl:"))) {
			searchString = null;
		}
		if (searchString != null && searchString.length() > 0) {
			boolean useLucene = false;
			// use Lucene if available

			// will run default search if the string
			// contains non-alphanumeric characters.
			// To bypass this, prefix a search string with
			// "STOPLUCENE: "
			if (LuceneSearch.getInstance(bs.mContextId).isEnabled()
					&& searchAllFields()
					&& mSearchCaseSensitive == false) {
				useLucene = true;
				// "STOPLUCENE: " is 12 characters. The prefix is stripped only when text follows
				// it; either way Lucene is turned off.
				if (searchString.startsWith("STOPLUCENE: ")) {
					useLucene = false;
					if (searchString.length() > 12) {
						searchString = searchString.substring(12);
						mAddWords.remove("STOPLUCENE:");
					}
				} else {
					useLucene = true;
					// Any character other than a letter, digit or space forces the word search,
					// since Lucene is only given plain words.
					for (int c = 0; c < searchString.length(); c++) {
						char ch = searchString.charAt(c);
						if (!Character.isLetterOrDigit(ch) && ch != ' ') {
							useLucene = false;
							break;
						}
					}
				}
			}
			if (useLucene) {
				// Queried once per filterBugs pass and reused for every bug, so a bug passes only
				// if its id is among the hits.
				if (mLuceneSearchResults == null) {
					mLuceneSearchResults = LuceneSearch.getInstance(mContextId)
							.quickSearch(searchString, mSearchOr);
				}
				if (mLuceneSearchResults.containsKey(bs.mId)) {
					return true;
				}
				return false;
			} else {
				ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
				Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
				if (sdf == null) {
					sdf = ModifyBug.getShortDateFormat(null); // use default
																// format for
																// dates
																// in search
				}
				// Words are parsed here only when filterBugs did not already fill mAddWords, for
				// example when bugPass is called directly.
				if (mAddWords == null) {
					mAddWords = new ArrayList<String>();
					if (mSubWords == null) {
						mSubWords = new ArrayList<String>();
					}
					HttpHandler.getInstance();
					searchString = HttpHandler.subst(
							searchString, req, strings);
					QuickSearch
							.parseSearchString(searchString, mAddWords, mSubWords);
					checkCaseSensitiveWords(req);
				}
				UserProfile up = mUserProfile;
				boolean AandC = false;
				BugManager bm = BugManager.getInstance(bs.mContextId);
				if (!mAddWords.isEmpty()) {
					// A copy of the add words is passed, so changes the callee makes do not carry
					// over to the next bug.
					if (startContainsWords(req, bs,
							(ArrayList<String>) mAddWords.clone(), false, up, sdf,
							this, bs.mContextId, bm)) {
						// Pass needs the add words to match, or no add words to be given, and the
						// subtract words not to match.
						if (mSubWords.isEmpty()) {
							AandC = true;
						} else {
							if (!startContainsWords(req, bs, mSubWords, true, up,
									sdf, this, bs.mContextId, bm)) {
								AandC = true;
							}
						}
					}
				} else {
					if (!startContainsWords(req, bs, mSubWords, true, up, sdf,
							this, bs.mContextId, bm)) {
						AandC = true;
					}
				}
				if (!AandC) {
					return false; // if does not pass add or subtract word
									// matches, cannot pass this test
				}
			}
		}
		return true;
	}

	// Returns true if the user is a member of any of the groups in the vector.
	public boolean bugPassMatchGroup(Request req, UserProfile up,
			Vector groups) {
		if (up == null) {
			return false; // no users can see these bugs
		}
		Vector matchGroup = up.getGroups();
		Vector checkGroups = null;
		String sGrp = null;
		for (int c = 0; c < groups.size(); c++) {
			sGrp = (String) groups.elementAt(c);
			// CURRENT_GROUP stands for the requesting user's own groups, taken from the session's
			// "group" entry.
			if (sGrp.equals("CURRENT_GROUP") && reqGettingFilter != null) {
				checkGroups = ((Vector) reqGettingFilter.mLongTerm.get("group"));
			} else if (sGrp.equals("CURRENT_GROUP") && req != null) {
				checkGroups = ((Vector) req.mLongTerm.get("group"));
			}
			if (checkGroups != null) {
				for (int d = 0; d < checkGroups.size(); d++) {
					sGrp = (String) checkGroups.elementAt(d);
					if (matchGroup.contains(sGrp)) {
						return true;
					}
				}
			} else {
				if (matchGroup.contains(sGrp)) {
					return true;
				}
			}
		}
		return false;
	}

	public BugComparer getBugComparer() {
		BugComparer bc = new BugComparer(mContextId);
		// Slots run from 4 down to 0, so slot 0 calls setType last. A missing or non-numeric slot
		// ends the loop and returns the comparer as set so far.
		for (int c = 4; c >= 0; c--) {
			double d = BugComparer.NONE;
			try {
				d = Double.parseDouble((String) mSortFields.elementAt(c));
			} catch (Exception ex) {
				return bc;
			}
			if (d != BugComparer.NONE) {
				bc.setType(d);
				// Sort order "0" maps to true, and any other value to false.
				bc.setSortOrder(mSortOrder.elementAt(c).equals("0") ? true
						: false);
			}
		}
		return bc;
	}

	public static boolean complexFieldIntPass(int value, int field, int op,
			int field2, int op2, int andOr) {
		// Widened to long, so the negative-means-unset rules of complexFieldLongPass apply.
		return complexFieldLongPass((long) value, (long) field, op,
				(long) field2, op2, andOr);
	}

	public static boolean complexFieldDoublePass(double value, double field,
			int op, double field2, int op2, int andOr) {
		Double f1 = null;
		Double f2 = null;
		// In this overload 0 means no first value, so nothing passes. A second value of 0 or -1
		// means there is no second condition.
		if (field != 0) {
			f1 = new Double(field);
		}
		if (field2 != 0 && field2 != -1) {
			f2 = new Double(field2);
		}
		return complexFieldDoublePass(value, f1, op, f2, op2, andOr);
	}

	// If field is null, nothing passes.
	// If field2 is null, only field1 will be tested.
	// andOr 1 means AND it, anything else means OR it
	// op 1 means field should be greater than
	// op 2 means field should be greater than or equal to
	// op 3 means field should be equal to
	// op 4 means field should be less than or equal to
	// op 5 means field should be less than
	// op 6 means field should not be equal to
	public static boolean complexFieldDoublePass(double value, Double field,
			int op, Double field2, int op2, int andOr) {
		boolean ret = true;
		boolean ret2 = true;
		boolean secondField = true;
		if (field != null) {
			// Each op is a set of accepted outcomes. For example op 2 accepts equal or field >
			// value, and op 6 accepts field > value or field < value.
			if ((field.doubleValue() == value)
					&& (op == 3 || op == 2 || op == 4)) {
				ret = true;
			} else if ((field > value) && (op == 1 || op == 2 || op == 6)) {
				ret = true;
			} else if ((field < value) && (op == 5 || op == 4 || op == 6)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			return false; // no existing user field value
		}
		if (field2 != null) {
			if ((field2.doubleValue() == value)
					&& (op2 == 3 || op2 == 2 || op2 == 4)) {
				ret2 = true;
			} else if ((field2 > value) && (op2 == 1 || op2 == 2 || op2 == 6)) {
				ret2 = true;
			} else if ((field2 < value) && (op2 == 5 || op2 == 4 || op2 == 6)) {
				ret2 = true;
			} else {
				ret2 = false;
			}
		} else {
			secondField = false;
		}
		if (!secondField) {
			return ret;
		}
		if (andOr == 1) {
			return (ret && ret2);
		}
		return (ret || ret2);
	}

	// If field is negative, nothing passes.
	// If field2 is negative, only field1 will be tested.
	// andOr 1 means AND it, anything else means OR it
	// op 1 means field is greater than the value passed in
	// op 2 means field is greater than or equal to the value passed in
	// op 3 means field is equal to the value passed in
	// op 4 means field is less than or equal to the value passed in
	// op 5 means field is less than the value passed in
	// op 6 means field is not equal to the value passed in
	public static boolean complexFieldLongPass(long value, long field, int op,
			long field2, int op2, int andOr) {
		boolean ret = true;
		boolean ret2 = true;
		boolean secondField = true;
		// A negative value fails before any op is checked.
		if (value < 0) {
			return false;
		}
		if (field >= 0) {
			if ((field == value) && (op == 3 || op == 2 || op == 4)) {
				ret = true;
			} else if ((field > value) && (op == 1 || op == 2 || op == 6)) {
				ret = true;
			} else if ((field < value) && (op == 5 || op == 4 || op == 6)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			return false; // no existing user field value
		}
		if (field2 >= 0) {
			if ((field2 == value) && (op2 == 3 || op2 == 2 || op2 == 4)) {
				ret2 = true;
			} else if ((field2 > value) && (op2 == 1 || op2 == 2 || op2 == 6)) {
				ret2 = true;
			} else if ((field2 < value) && (op2 == 5 || op2 == 4 || op2 == 6)) {
				ret2 = true;
			} else {
				ret2 = false;
			}
		} else {
			secondField = false;
		}
		if (!secondField) {
			return ret;
		}
		if (andOr == 1) {
			return (ret && ret2);
		}
		return (ret || ret2);
	}

	// If field is negative, nothing passes.
	// If field2 is negative, only field1 will be tested.
	// andOr 1 means AND it, anything else means OR it
	// op 1 means field is greater than the value passed in
	// op 2 means field is greater than or equal to the value passed in
	// op 3 means field is equal to the value passed in
	// op 4 means field is less than or equal to the value passed in
	// op 5 means field is less than the value passed in
	// op 6 means field is not equal to the value passed in
	public static boolean elapsedTimePass(long origValue, long field, int op,
			long field2, int op2, int andOr, int type, int type2) {
		boolean ret = true;
		boolean ret2 = true;
		boolean secondField = true;
		// Type 4 leaves origValue as is, 3 divides by 60, 2 by 3600 and anything else by 86400,
		// then floors. For example 90000 is 25 for type 2 and 1 for type 1.
		double value = origValue;
		if (type != 4) {
			value /= 60.0;
			if (type != 3) {
				value /= 60.0;
				if (type != 2) {
					value /= 24.0;
				}
			}
		}
		value = Math.floor(value);
		if (value < 0) {
			return false;
		}
		if (field >= 0) {
			if ((field == value) && (op == 3 || op == 2 || op == 4)) {
				ret = true;
			} else if ((field > value) && (op == 1 || op == 2 || op == 6)) {
				ret = true;
			} else if ((field < value) && (op == 5 || op == 4 || op == 6)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			return false; // no existing user field value
		}
		// Recomputed from origValue because the second condition has its own unit, type2. The
		// negative check is not repeated for it.
		value = origValue;
		if (type2 != 4) {
			value /= 60.0;
			if (type2 != 3) {
				value /= 60.0;
				if (type2 != 2) {
					value /= 24.0;
				}
			}
		}
		value = Math.floor(value);
		if (field2 >= 0) {
			if ((field2 == value) && (op2 == 3 || op2 == 2 || op2 == 4)) {
				ret2 = true;
			} else if ((field2 > value) && (op2 == 1 || op2 == 2 || op2 == 6)) {
				ret2 = true;
			} else if ((field2 < value) && (op2 == 5 || op2 == 4 || op2 == 6)) {
				ret2 = true;
			} else {
				ret2 = false;
			}
		} else {
			secondField = false;
		}
		if (!secondField) {
			return ret;
		}
		if (andOr == 1) {
			return (ret && ret2);
		}
		return (ret || ret2);
	}

	public static boolean checkDate(UserProfile up, RelativeDate rDate1,
			RelativeDate rDate2, int dateOp, int date2Op, int andOr,
			Date bsDate, TimeZone tz) {
		boolean ret1 = false;
		boolean ret2 = false;
		// With no second date only the first result counts and andOr is ignored.
		ret1 = checkDate(up, rDate1, dateOp, bsDate, tz);
		if (rDate2 != null) {
			ret2 = checkDate(up, rDate2, date2Op, bsDate, tz);
			if (andOr == 1) {
				return (ret1 && ret2);
			}
			return (ret1 || ret2);
		}
		return ret1;
	}

	// op 3 means bsDate should be the same day as rDate
	// op 6 means bsDate should NOT be the same day as rDate
	// ops 2 and 4 also accept the same day when rDate has no time-based offset
	public static boolean checkDate(UserProfile up, RelativeDate rDate,
			int dateOp, Date bsDate, TimeZone tz) {
		if (rDate != null) {
			if (bsDate == null) {
				return false;
			}
			if (dateOp == 3 || dateOp == 6) {
				if (dateSameDay(up, rDate, bsDate, tz)) {
					if (dateOp == 3) {
						return true;
					}
					return false;
				}
				if (dateOp == 6) {
					return true;
				}
				return false;
			}
			if (dateSameDay(up, rDate, bsDate, tz)) { // same day
				if (rDate.sameDayOffset() == 0
						&& (dateOp == 2 || dateOp == 4)) { // no time-based
															// offset
					return true;
				}
			}
			// before and after are RelativeDate's own tests. Ops 4 and 5 need before, and ops 1
			// and 2 need after.
			if (rDate.before(up, bsDate) && (dateOp == 5 || dateOp == 4)) {
				return true;
			}
			if (rDate.after(up, bsDate) && (dateOp == 1 || dateOp == 2)) {
				return true;
			}
			return false;
		} else {
			// With no date criterion every bug passes, including one whose date is null.
			return true;
		}
	}

	public static boolean dateSameDay(UserProfile up, RelativeDate date,
			Date date2, TimeZone tz) {
		return dateSameDay(date.getDate(up), date2, tz);
	}

	public static boolean dateSameDay(Date date, Date date2, TimeZone tz) {
		// dates more than 26 hours apart cannot be on the same day
		if (Math.abs(date.getTime() - date2.getTime()) > 26L * 60 * 60 * 1000) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (tz != null) {
			// Setting the zone after setTime keeps the instant and makes the day fields read in
			// tz. With tz null the default zone is used.
			cal.setTimeZone(tz);
		}
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		if (tz != null) {
			cal2.setTimeZone(tz);
		}
		if (cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}
		return false;
	}

	public Hashtable filterBugs(Enumeration e, Request req, Hashtable passed) {
		if (passed == null) {
			passed = new Hashtable();
		}
		boolean checkBypass = false;
		if (req != null) {
			// With CHECK_BYPASS set, a bug accepted by checkSecurityBypass is added without
			// running the filter.
			checkBypass = req.mCurrent.get("CHECK_BYPASS") != null;
		}
		if (req != null) {
			mUserProfile = (UserProfile)req.mLongTerm.get("userProfile");
			mContextId = ContextManager.getContextId(req);
		} else {
			mUserProfile = null;
		}
		if (mSearchString != null && mSearchString.length() > 0) {
			mAddWords = new ArrayList<String>();
			mSubWords = new ArrayList<String>();
			QuickSearch.parseSearchString(HttpHandler.subst(mSearchString, req, null), mAddWords, mSubWords);
		}
		setupSearchFields(req, mSearchField, mUserProfile, mContextId);
		checkCaseSensitiveWords(req);
		SimpleDateFormat sdf = ModifyBug.getShortDateFormat(mUserProfile);
		ModifyBug.setTimeZone(sdf, mUserProfile);
		mLuceneSearchResults = null;
		while (e.hasMoreElements()) {
			BugStruct bs = (BugStruct) e.nextElement();
			// Entries already in passed are skipped, so calling this with the same table for
			// several filters gives their union.
			if (passed.get("" + bs.mId) != null) {
				continue; // already searched
			}
			if (checkBypass && checkSecurityBypass(req, bs)) {
				passed.put("" + bs.mId, bs);
				continue;
			}
			if (bugPass(bs, req, sdf)) {
				passed.put("" + bs.mId, bs);
			}
		}
		return passed;
	}

	// Check all the security filters on a set definition and return bugs that
	// pass them
	public static Hashtable filterBugs(SetDefinition sd, Hashtable bugs,
			Request req) {
		Vector filters = sd.mSecFilterVector;
		if (bugs.isEmpty()) {
			return new Hashtable();
		}
		Hashtable passed = new Hashtable();
		Enumeration e = filters.elements();
		while (e.hasMoreElements()) {
			FilterStruct f = (FilterStruct) e.nextElement();
			// The set's hide-closed setting overrides each filter's own for this run, then the
			// filter's value is restored.
			boolean tempHideClosed = f.mHideClosed;
			f.mHideClosed = sd.mFilterStruct.mHideClosed;
			passed = f.filterBugs(bugs.elements(), req, passed);
			f.mHideClosed = tempHideClosed;
		}
		return passed;
	}

	// Check whether a bug passes a list of security filters (returns true if
	// any of them pass, return
	// true if the vector is empty)
	public static boolean bugPassesFilters(Vector filters, BugStruct bs,
			Request req) {
		return bugPassesFilters(filters, bs, req, false);
	}

	public static boolean bugPassesFilters(Vector filters, BugStruct bs,
			Request req, boolean editMode) {
		if (filters == null || filters.isEmpty()) {
			return true;
		} else {
			boolean canEdit = false;
			// readonlyGroupOverrides is read from the global properties of context 0, whatever
			// context the bug is in.
			boolean readonlyGroupOverrides = ContextManager
					.getGlobalProperties(0).get("readonlyGroupOverrides") != null;
			Enumeration e = filters.elements();
			while (e.hasMoreElements()) {
				FilterStruct secFilter = (FilterStruct) e.nextElement();
				if (req != null) {
					reqGettingFilter = req;
				}
				if (secFilter.bugPass(bs, req)) {
					// In edit mode a passing read-only filter denies outright when
					// readonlyGroupOverrides is set, and is otherwise ignored.
					if (secFilter.mReadonly && editMode) {
						if (readonlyGroupOverrides) {
							return false;
						} else {
							continue;
						}
					} else {
						// With overrides on, an editable match is only noted, so a later read-only
						// match can still deny.
						if (editMode && readonlyGroupOverrides) {
							canEdit = true;
							continue;
						}
						return true;
					}
				}
			}
			if (canEdit) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static String opstring(int val) {
		return opstring(val, false);
	}

	public static String opstring(int val, boolean isDate) {
		String[] op = Filter.NUMBER_OPS;
		if (isDate) {
			op = Filter.DATE_OPS;
		}
		try {
			return op[val-1];
		} catch (Exception ex) {
			// An out-of-range op falls back to the third entry of the list.
			return op[2]; // default to the third operator
		}
	}
	
	public static String andOrString(int val) {
		if (val == 1) {return "AND";}
		else if (val == 2) {return "OR";}
		else {return "";}
	}

}
