package selroria.fts;

import com.other.Action;
import com.other.Request;

/*
	Stores the requested menu display state and the matching control direction
	in the long-term session.
*/
public class MenuToggle implements Action
{

	/**
	 * Stores the display state and its control arrow; "none" pairs with "down", any other value
	 * with "up".
	 */
	public void process (Request req)
	{
		String display = req.getAttribute("display");

		req.mLongTerm.put("FTS_FBTDISPLAY", display);

		// A missing display parameter throws here, after null has already been stored.
		if (display.equals("none"))
		{
			req.mLongTerm.put("FTS_FBTCONTROL", "down");
		}
		else
		{
			req.mLongTerm.put("FTS_FBTCONTROL", "up");
		}
	}

}
