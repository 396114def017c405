/*
 * Plain data holder for one activity: id, order, name, stage id, DATE or TEXT type, and end reason
 * ids.
 */
package selroria.custom.casemgmt;

import java.util.Vector;

public class ActivityStruct
{

	public static final int DATE = 0;
	public static final int TEXT = 1;

	String mId = null;
	int mOrder = -1;
	String mName = null;
	String mStageId = null;
	int mType = DATE;
	Vector mEndReasonIds = new Vector();

}
