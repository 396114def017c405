package com.other;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Search criteria for one project. Numeric criteria come in groups: value, second value, an
 * operator for each, and an and/or joining them. The second value is read only when the first is
 * set. Unset means -1 for ids and ints, null for objects and 0 for counts and hours.
 */
public class FilterStruct implements Cloneable {

	// Advanced search parameters
	public Vector mSpNull = null;				// fields that are null
	public Vector mSpNotNull = null;			// fields that are not null
	public Vector mSpFieldChanged = null;		// fields have changed
	public Vector mSpFieldUnchanged = null;		// fields have NOT changed
	public Vector mSpExactMatch = null;			// fields that have exact match
	public boolean mSpHasChildren = false;		// bugs that are parents of other bugs
	public boolean mSpShowFullGrouping = false; // show full grouping in filter results


	/**
	 * Used to look up the priority table, parent ids and a fallback UserProfile, so -1 reaches all
	 * of those lookups.
	 */
	public int mContextId = -1;  // the Project that this FilterStruct is related to

	// Filter criteria
	public Vector mAssignedTo = null;
	public Vector mAssignedToGroup = null;
	public Vector mLastModifiedBy = null;
	public Vector mLastModifiedByGroup = null;
	public Vector mEnteredBy = null;
	public Vector mEnteredByGroup = null;
	public Vector mStatus = null;
	public String mSubject = null;
	public Vector mEnvironment = null;
	public String mVersion = null;
	public Vector mArea = null;
	public Vector mProject = null;
	public Vector mPriorityFlow = null;  // selected priority keys, shown through the priority table
	/**
	 * -1 means no priority bound is set.
	 */
	public int mPriority = -1;
	public int mPriority2 = -1;
	public int mPriorityOp = -1;
	public int mPriority2Op = -1;
	public int mPriorityAndOr = -1;
	public RelativeDate mDateEntered = null;
	public RelativeDate mDateEntered2 = null;
	public int mDateEnteredOp = -1;
	public int mDateEntered2Op = -1;
	public int mDateEnteredAndOr = -1;
	public RelativeDate mDateLastModified = null;
	public RelativeDate mDateLastModified2 = null;
	public int mDateLastModifiedOp = -1;
	public int mDateLastModified2Op = -1;
	public int mDateLastModifiedAndOr = -1;
	/**
	 * 0 means no elapsed-time bound; only positive values are shown.
	 */
	public int mElapsedTime = 0;
	public int mElapsedTime2 = 0;
	public int mElapsedTimeOp = -1;
	public int mElapsedTime2Op = -1;
	public int mElapsedTimeAndOr = -1;
	public int mElapsedTimeType = -1;
	public int mElapsedTime2Type = -1;
	/**
	 * Rank uses null rather than a number as its unset value, so zero and negative ranks can still
	 * be filtered on and shown.
	 */
	public Double mRank = null;
	public Double mRank2 = null;
	public int mRankOp = -1;
	public int mRank2Op = -1;
	public int mRankAndOr = -1;
	public String mNotifyListSearch = null;
	public String mAttachments = null;
	public int mRejectedCount = 0;
	public int mRejectedCount2 = 0;
	public int mRejectedCountOp = -1;
	public int mRejectedCount2Op = -1;
	public int mRejectedCountAndOr = -1;
	public String mBugIdString = null;	// display form of mBugId, shown in place of the number when set
	public String mBugId2String = null;	// display form of mBugId2, shown in place of the number when set
	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr = -1;
	public RelativeDate mActualCompletionDate = null;
	public RelativeDate mActualCompletionDate2 = null;
	public int mActualCompletionDateOp = -1;
	public int mActualCompletionDate2Op = -1;
	public int mActualCompletionDateAndOr = -1;
	public RelativeDate mRequestedDueDate = null;
	public RelativeDate mRequestedDueDate2 = null;
	public int mRequestedDueDateOp = -1;
	public int mRequestedDueDate2Op = -1;
	public int mRequestedDueDateAndOr = -1;
	public double mActualHours = 0.0;
	public double mActualHours2 = 0.0;
	public int mActualHoursOp = -1;
	public int mActualHours2Op = -1;
	public int mActualHoursAndOr = -1;
	public double mEstimatedHours = 0.0;
	public double mEstimatedHours2 = 0.0;
	public int mEstimatedHoursOp = -1;
	public int mEstimatedHours2Op = -1;
	public int mEstimatedHoursAndOr = -1;
	/**
	 * -1 means no parent bound is set.
	 */
	public long mParent = -1;
	public long mParent2 = -1;
	public int mParentOp = -1;
	public int mParent2Op = -1;
	public int mParentAndOr = -1;
	public double mPercentComplete = 0.0;
	public double mPercentComplete2 = 0.0;
	public int mPercentCompleteOp = -1;
	public int mPercentComplete2Op = -1;
	public int mPercentCompleteAndOr = -1;

	public String mBody = null;  // this is the description
	public String mSearchString = null;  // free-text search string
	public Vector mSearchField = null;

	// whether the search string is matched case-sensitively
	public boolean mSearchCaseSensitive = false;
	public Hashtable mUserFields = null;
	public boolean mEmailFlag = false;



	/**
	 * Builds a readable summary of every criterion that is set, one comma-separated clause each.
	 * commaNeeded says whether the caller already has text before this, so the first clause is
	 * prefixed with ", " only then. convert swaps the CURRENT_USER marker for the login
	 * placeholder.
	 */
	public String toString(UserProfile up, boolean commaNeeded, boolean convert) {
		StringBuffer ret = new StringBuffer();

		// The search string goes first
		if (mSearchString != null && mSearchString.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			String append = "";
			// A non-empty field list adds a marker that the search is limited to specific fields.
			if (mSearchField != null && !mSearchField.isEmpty()) {
				append = " <SUB sSearchSpecific>";
			}
			String equals = "~";
			// "=" is shown for a case-sensitive search, "~" otherwise.
			if (mSearchCaseSensitive) equals = "=";
			ret.append(MainMenu.mTitleTable.get(MainMenu.SEARCHSTRING) + " " + equals + " " + AdminLanguage.escapeSubs(mSearchString) + append);
		}

		//Advanced search params
		if (mSpNotNull !=null && mSpNotNull.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sNonBlankValue> = " + getFieldNamesList(mSpNotNull));
		}

		if (mSpNull !=null && mSpNull.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sBlankValue> = " + getFieldNamesList(mSpNull));
		}

		if (mSpFieldChanged !=null && mSpFieldChanged.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sFieldChanged> = " + getFieldNamesList(mSpFieldChanged));
		}

		if (mSpFieldUnchanged !=null && mSpFieldUnchanged.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sFieldUnchanged> = " + getFieldNamesList(mSpFieldUnchanged));
		}

		if (mSpExactMatch !=null && mSpExactMatch.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sExactMatch> = " + getFieldNamesList(mSpExactMatch));
		}

		if (mSpHasChildren == true) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("[<SUB sHasChildren>]");
		}

		if (mSpShowFullGrouping == true) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("[<SUB sShowFullGrouping>]");
		}

		if (mAssignedTo != null && mAssignedTo.size() > 0) {
			// Substitution is done on the vector from getVectorCopy, not on mAssignedTo itself, so
			// the stored criteria keep their markers.
			Vector temp = getVectorCopy(mAssignedTo);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			// indexOf finds only the first CURRENT_USER entry, so a second copy in the list stays
			// unreplaced.
			int i = temp.indexOf("CURRENT_USER");
			if (i != -1 && convert) {
				temp.setElementAt("<SUB login>", i);
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + temp);
		}
		if (mAssignedToGroup != null && mAssignedToGroup.size() > 0) {
			Vector temp = getVectorCopy(mAssignedToGroup);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_GROUP");
			// The group is taken from the last request's long-term data. Without a profile, a
			// request or a stored group, CURRENT_GROUP is shown as is.
			if (i != -1 && convert && up != null && up.mLastRequest != null) {
				Vector curGrp = (Vector) up.mLastRequest.mLongTerm.get("group");
				if (curGrp != null) {
					// Vector.toString wraps the list in brackets, so the substring strips them: a
					// group vector [dev, qa] becomes "dev, qa" and replaces the CURRENT_GROUP
					// entry.
					temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length()-1), i);
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + temp);
		}
		if (mLastModifiedBy != null && mLastModifiedBy.size() > 0) {
			Vector temp = getVectorCopy(mLastModifiedBy);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_USER");
			if (i != -1 && convert) {
				temp.setElementAt("<SUB login>", i);
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY) + " = " + temp);
		}
		if (mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0) {
			Vector temp = getVectorCopy(mLastModifiedByGroup);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_GROUP");
			if (i != -1 && up != null && up.mLastRequest != null) {
				Vector curGrp = (Vector) up.mLastRequest.mLongTerm.get("group");
				if (curGrp != null) {
					temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length()-1), i);
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY) + " = " + temp);
		}
		if (mEnteredBy != null && mEnteredBy.size() > 0) {
			Vector temp = getVectorCopy(mEnteredBy);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_USER");
			if (i != -1 && convert) {
				temp.setElementAt("<SUB login>", i);
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = " + temp);
		}
		if (mEnteredByGroup != null && mEnteredByGroup.size() > 0) {
			Vector temp = getVectorCopy(mEnteredByGroup);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_GROUP");
			if (i != -1 && up != null && up.mLastRequest != null) {
				Vector curGrp = (Vector) up.mLastRequest.mLongTerm.get("group");
				if (curGrp != null) {
					temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length()-1), i);
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = " + temp);
		}
		if (mStatus != null && mStatus.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.STATUS) + " = " + mStatus);
		}
		if (mSubject != null && mSubject.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.SUBJECT) + " ~ " + mSubject);
		}
		if (mBody != null && mBody.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sDescription> ~ " + mBody);
		}
		if (mEnvironment != null && mEnvironment.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT) + " = " + mEnvironment);
		}
		if (mVersion != null && mVersion.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.VERSION) + " ~ " + mVersion);
		}
		if (mProject != null && mProject.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.PROJECT) + " = " + mProject);
		}
		if (mPriorityFlow != null && mPriorityFlow.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			// Priority keys are mapped to names through the project's priority table. A key
			// missing from the table adds null; any exception, including a null table, skips that
			// key, so the list may come out shorter or empty.
			Hashtable pri = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PRIORITY);
			Vector priorityStrings = new Vector();
			for (int i=0; i<mPriorityFlow.size(); i++) {
				try {
					priorityStrings.addElement(pri.get(mPriorityFlow.elementAt(i)));
				} catch (Exception ex) {
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " = " + priorityStrings);
		}
		if (mArea != null && mArea.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.AREA) + " = " + mArea);
		}
		// -1 means no priority bound; mPriority2 is ignored unless mPriority is set.
		if (mPriority != -1) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " " + opstring(mPriorityOp) + " " + mPriority);
			if (mPriority2 != -1) {
				ret.append(" " + andOrString(mPriorityAndOr) + " " + opstring(mPriority2Op) + " " + mPriority2);
			}
		}
		if (mDateEntered != null) {
			SimpleDateFormat sdf;
			// A nonzero sameDayOffset formats the bound with a time as well as a date; otherwise
			// only the date is shown. Both bounds of a pair share this format, chosen from the
			// first.
			if (mDateEntered.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE) + " " + opstring(mDateEnteredOp, true) + " " + sdf.format(mDateEntered.getDate(up)));
			if (mDateEntered2 != null) {
				ret.append(" " + andOrString(mDateEnteredAndOr) + " " + opstring(mDateEntered2Op, true) + " " + sdf.format(mDateEntered2.getDate(up)));
			}
		}
		if (mDateLastModified != null) {
			SimpleDateFormat sdf;
			if (mDateLastModified.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED) + " " + opstring(mDateLastModifiedOp, true) + " " + sdf.format(mDateLastModified.getDate(up)));
			if (mDateLastModified2 != null) {
				ret.append(" " + andOrString(mDateLastModifiedAndOr) + " " + opstring(mDateLastModified2Op, true) + " " + sdf.format(mDateLastModified2.getDate(up)));
			}

		}
		// Only values above zero count as set, so a filter of zero elapsed time is never shown.
		// The same holds for rejected count, hours and percent complete.
		if (mElapsedTime > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME) + " " + opstring(mElapsedTimeOp) + " " + mElapsedTime + getElapsedTimeString(mElapsedTimeType));
			if (mElapsedTime2 > 0) {
				ret.append(" " + andOrString(mElapsedTimeAndOr) + " " + opstring(mElapsedTime2Op) + " " + mElapsedTime2 + getElapsedTimeString(mElapsedTime2Type));
			}
		}
		if (mRank != null) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.RANK) + " " + opstring(mRankOp) + " " + mRank);
			if (mRank2 != null) {
				ret.append(" " + andOrString(mRankAndOr) + " " + opstring(mRank2Op) + " " + mRank2);
			}
		}
		if (mNotifyListSearch != null && mNotifyListSearch.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.NOTIFYLIST) + " ~ " + mNotifyListSearch);
		}
		if (mEmailFlag) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("EmailFlag: true");
		}
		if (mAttachments != null && mAttachments.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS) + " ~ " + mAttachments);
		}
		if (mRejectedCount > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.REJECTEDCOUNT) + " " + opstring(mRejectedCountOp) + " " + mRejectedCount);
			if (mRejectedCount2 > 0) {
				ret.append(" " + andOrString(mRejectedCountAndOr) + " " + opstring(mRejectedCount2Op) + " " + mRejectedCount2);
			}
		}
		if (mActualCompletionDate != null) {
			SimpleDateFormat sdf;
			if (mActualCompletionDate.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALCOMPLETIONDATE) + " " + opstring(mActualCompletionDateOp, true) + " " + sdf.format(mActualCompletionDate.getDate(up)));
			if (mActualCompletionDate2 != null) {
				ret.append(" " + andOrString(mActualCompletionDateAndOr) + " " + opstring(mActualCompletionDate2Op, true) + " " + sdf.format(mActualCompletionDate2.getDate(up)));
			}
		}
		if (mRequestedDueDate != null) {
			SimpleDateFormat sdf;
			if (mRequestedDueDate.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.REQUESTEDDUEDATE) + " " + opstring(mRequestedDueDateOp, true) + " " + sdf.format(mRequestedDueDate.getDate(up)));
			if (mRequestedDueDate2 != null) {
				ret.append(" " + andOrString(mRequestedDueDateAndOr) + " " + opstring(mRequestedDueDate2Op, true) + " " + sdf.format(mRequestedDueDate2.getDate(up)));
			}
		}
		if (mEstimatedHours > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ESTIMATEDHOURS) + " " + opstring(mEstimatedHoursOp) + " " + mEstimatedHours);
			if (mEstimatedHours2 > 0) {
				ret.append(" " + andOrString(mEstimatedHoursAndOr) + " " + opstring(mEstimatedHours2Op) + " " + mEstimatedHours2);
			}
		}
		if (mActualHours > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALHOURS) + " " + opstring(mActualHoursOp) + " " + mActualHours);
			if (mActualHours2 > 0) {
				ret.append(" " + andOrString(mActualHoursAndOr) + " " + opstring(mActualHours2Op) + " " + mActualHours2);
			}
		}
		if (mPercentComplete > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.PERCENTCOMPLETE) + " " + opstring(mPercentCompleteOp) + " " + mPercentComplete);
			if (mPercentComplete2 > 0) {
				ret.append(" " + andOrString(mPercentCompleteAndOr) + " " + opstring(mPercentComplete2Op) + " " + mPercentComplete2);
			}
		}
		// mBugIdString, when present, is shown instead of the number, but only once mBugId itself
		// is not -1.
		if (mBugId != -1) {
			String idString = "" + mBugId;
			if (mBugIdString != null) {
				idString = mBugIdString;
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ID) + " " + opstring(mBugIdOp) + " " + idString);
			if (mBugId2 != -1) {
				String id2String = "" + mBugId2;
				if (mBugId2String != null) {
					id2String = mBugId2String;
				}
				ret.append(" " + andOrString(mBugIdAndOr) + " " + opstring(mBugId2Op) + " " + id2String);
			}
		}
		if (mParent != -1) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			// Parent ids are shown through Project.getUniqueProjectId for this project, not as raw
			// numbers.
			ret.append(MainMenu.mTitleTable.get(MainMenu.PARENT) + " " + opstring(mParentOp) + " " + Project.getUniqueProjectId(mParent, mContextId));
			if (mParent2 != -1) {
				ret.append(" " + andOrString(mParentAndOr) + " " + opstring(mParent2Op) + " " + Project.getUniqueProjectId(mParent2, mContextId));
			}
		}

		// Hashtable key order is unspecified, so user-field clauses can appear in any order.
		// toStringUserField hands back the updated comma state, which must be threaded through
		// each call.
		if (mUserFields != null) {
			UserProfile tempUp = up;
			// With no profile, one built from mContextId stands in for the user-field rendering
			// only; the other branches use up as given.
			if (up == null) tempUp = new UserProfile(mContextId);

			Enumeration e = mUserFields.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				commaNeeded = toStringUserField(tempUp, key, ret, commaNeeded);
			}
		}

		return ret.toString();
	}






	/**
	 * Same as the two-argument form with an empty first argument.
	 */
	public String toHtmlString(Request req) {
		return toHtmlString("", req);
	}
}
