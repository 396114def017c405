package com.other;

/**
 * Compares tracks (Context objects); USER_TOTAL puts the track with the most users first, the
 * order in which the licence's user limits are handed out.
 */
public class ContextComparer implements Comparer {

	public static final int USER_TOTAL = 0;

	private int mType;

	public ContextComparer(int type) {
		mType = type;
	}

	/**
	 * Sorts descending by userTotal: the result is positive when obj2 has more users, so larger
	 * totals come first.
	 */
	public int compare(Object obj1, Object obj2) {
		return ((Context) obj2).userTotal - ((Context) obj1).userTotal;
	}
}
