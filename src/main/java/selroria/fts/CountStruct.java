package selroria.fts;

import java.util.Hashtable;

/**
 * Result counts: count is the number of leaf test cases walked, statusCounts and mTally map a
 * result status to an Integer count.
 */
public class CountStruct
{
	/**
	 * count starts at zero and both tables start empty.
	 */
	public int count = 0;
	public Hashtable statusCounts = new Hashtable();
	public Hashtable mTally = new Hashtable();
}
