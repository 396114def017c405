package com.other;

import java.util.Hashtable;

/**
	for deciding if a bug is closed or hidden
*/
public class BugHelper {

	/**
		Decides if the status falls into the list of
		closed statuses
	*/
	public static boolean isClosed(String status, int contextId) {
                // No request is passed, so the substitution runs without request-specific values.
                return isClosed(status, null, contextId);
        }


        /**
                Decides if the status falls into the list of
                closed statuses
        */
        public static boolean isClosed(String status, Request req, int contextId) {
                Hashtable strings = ConfigInfo.getInstance(contextId).getHashtable(ConfigInfo.STRINGS);
		String closedComp = HttpHandler.subst("<SUB sClosedComparison>", req, strings);
		// sClosedComparison is a comma-separated list. A status counts as closed if it appears
		// followed by a comma or ends the list, so "Closed,Fixed" matches both "Closed" and
		// "Fixed". An empty status always matches through endsWith.
		if ((status.length() > 0 && closedComp.indexOf(status + ",") >= 0) || closedComp.endsWith(status)) return true;
		return false;
	}


	private String mHiddenComp = null;

	public void reset() {
		mHiddenComp = null;
	}

        public boolean isHidden(BugStruct bs, Request req) {
		if (bs.mCurrentStatus.length() > 0) {
			// The comparison string is fetched again on every call, so reset() only clears the
			// cached copy.
			mHiddenComp = HttpHandler.subst("<SUB sHiddenComparison>", req, null);
			// The status is translated to its default value before the comparison, so translated
			// status names still match.
			String currentStatus = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.STATUS, bs.mCurrentStatus);
			if ((mHiddenComp.indexOf(currentStatus + ",") >= 0) || mHiddenComp.endsWith(currentStatus)) return true;
		}
		return false;
	}
}
