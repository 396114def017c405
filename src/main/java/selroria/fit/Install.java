/*
 * Highlights install step one by putting bold open and close tags under STEP1 and STEP1END.
 */
package selroria.fit;

import com.other.Action;
import com.other.Request;
import com.other.SecurityOverride;

public class Install implements Action, SecurityOverride
{
	public void process(Request r)
	{
		r.mCurrent.put("STEP1", "<B>");
		r.mCurrent.put("STEP1END", "</B>");
	}
}
