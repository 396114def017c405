/*
 * Computes a four-level ranking (Low, Medium, High, Major) for a bug from four of its user fields
 * and offers it as a derived custom field for display, sorting and filtering. The field's custom
 * formula picks which four fields are read. getRanking joins the first characters of the first two
 * fields into one key and of the last two into another, looks both up in logicArray through
 * rankValue, and keeps the higher rank. Column values, sorting, filters and the detail view all
 * call getRanking. The managed variant also writes the current date into field 90 when an entry
 * would change the ranking.
 */
package selroria.custom.esab;

import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class RankingCustomUserField extends CustomUserField
{

	/**
	 * Values of the field's custom formula; each selects the group of four user fields that
	 * getRanking reads. RANKING is a separate key into the title and filter-name tables.
	 */
	public static Integer ABSOLUTE = new Integer(1);
	public static Integer MANAGED = new Integer(2);
	public static Integer RESIDUAL = new Integer(3);
	public static Integer RANKING = new Integer(1);

	/**
	 * Column id for which customColumnValue applies the incoming entry to a copy and records a
	 * date when the ranking changes; MANAGED_DATEFIELD is the id of the field that receives that
	 * date.
	 */
	public static final int MANAGED_COMPAREANDUPDATE = 1;
	public static final int MANAGED_DATEFIELD = 90;

	public void setupTitles()
	{
		// The filter name "Ranking" is the key of the saved filter values and is also written
		// literally into the select name in customForFilter.
		mTitles.put(RANKING, "Unused");
		mFilterName.put(RANKING, "Ranking");
	}

	public RankingCustomUserField(UserField uf)
	{
		super(uf, "esabRanking");
		me = uf;
	}

	public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return customQuickFormat(mTitles, req, val, up);
	}

	/*
	 * The table is as follows
	 * 
	 * 1 1 Low 2 2 Low 3 3 High 4 4 Major 5 5 Major 1 2 Low 1 3 Medium 1 4 High 1 5 Major 2
	 * 1 Low 2 3 Medium 2 4 High 2 5 Major 3 1 Low 3 2 Medium 3 4 High 3 5 Major 4 1 Low 4
	 * 2 Medium 4 3 High 4 5 Major 5 1 Medium 5 2 High 5 3 Major 5 4 Major
	 */

	String[] ranks = {
		"None",
		"Low",
		"Medium",
		"High",
		"Major"
	};

	/**
	 * Returns the index of s in ranks, from 1 (Low) to 4 (Major); "None", "&nbsp;" and any other
	 * text give 0. s must not be null.
	 */
	public int rankToVal(String s)
	{
		for(int i = 1; i < ranks.length; i++)
		{
			if(s.equals(ranks[i]))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * i must lie in 0 to 4, so only values produced by rankToVal or rankValue are valid here.
	 */
	public String rankToString(int i)
	{
		return ranks[i];
	}

	/**
	 * Maps a two-digit key, built from the first characters of two fields, to a rank name; each
	 * pair of digits 1 to 5 appears exactly once, so "13" gives Medium while "31" gives Low.
	 */
	String[][] logicArray = {
		// Left and right match
		{
			"11", "Low"
		},
		{
			"22", "Low"
		},
		{
			"33", "High"
		},
		{
			"44", "Major"
		},
		{
			"55", "Major"
		},
		{
			"12", "Low"
		},
		{
			"13", "Medium"
		},
		{
			"14", "High"
		},
		{
			"15", "Major"
		},
		{
			"21", "Low"
		},
		{
			"23", "Medium"
		},
		{
			"24", "High"
		},
		{
			"25", "Major"
		},
		{
			"31", "Low"
		},
		{
			"32", "Medium"
		},
		{
			"34", "High"
		},
		{
			"35", "Major"
		},
		{
			"41", "Low"
		},
		{
			"42", "Medium"
		},
		{
			"43", "High"
		},
		{
			"45", "Major"
		},
		{
			"51", "Medium"
		},
		{
			"52", "High"
		},
		{
			"53", "Major"
		},
		{
			"54", "Major"
		},
	};

	/**
	 * Given two string indicies return the score
	 */
	public int rankValue(String s1, String s2)
	{
		// Scans the whole table for both keys and keeps the higher rank. A key that matches no
		// entry, such as "" or "1" when one field is blank, adds 0. Example: s1 "13" gives 2 and
		// s2 "31" gives 1, so 2 (Medium) is returned.
		int max = 0;

		for(int i = 0; i < logicArray.length; i++)
		{
			int val1 = 0;
			int val2 = 0;
			if(s1.equals(logicArray[i][0]))
			{
				val1 = rankToVal(logicArray[i][1]);
			}
			if(s2.equals(logicArray[i][0]))
			{
				val2 = rankToVal(logicArray[i][1]);
			}
			int val = val1 > val2 ? val1 : val2;
			if(val > max)
			{
				max = val;
			}
		}
		return max;
	}

	/**
	 * Returns the first character of the value's text, or "" for null or empty text; a blank field
	 * therefore shortens the key, and the key then misses the table.
	 */
	public String firstChar(Object in)
	{
		if(in != null && in.toString().length() > 0)
		{
			return "" + in.toString().charAt(0);
		}
		return "";
	}

	public String getRanking(BugStruct bs, Integer v)
	{
		String fin = "";
		String res = "";
		// Each formula reads its own four fields, with the first two forming one key and the last
		// two the other. Any other formula leaves both keys empty, which gives no rank.
		if(v.equals(ABSOLUTE))
		{
			fin += firstChar(bs.getUserField(31));
			fin += firstChar(bs.getUserField(32));
			res += firstChar(bs.getUserField(33));
			res += firstChar(bs.getUserField(34));
		}
		else if(v.equals(MANAGED))
		{
			fin += firstChar(bs.getUserField(58));
			fin += firstChar(bs.getUserField(59));
			res += firstChar(bs.getUserField(60));
			res += firstChar(bs.getUserField(61));
		}
		else if(v.equals(RESIDUAL))
		{
			fin += firstChar(bs.getUserField(70));
			fin += firstChar(bs.getUserField(71));
			res += firstChar(bs.getUserField(72));
			res += firstChar(bs.getUserField(73));
		}
		int val = rankValue(fin, res);
		// A missing rank is shown as a non-breaking space so the HTML cell is not empty; sorting
		// maps it to 0, and no filter option matches it.
		if(val > 0)
		{
			return rankToString(val);
		}
		else
		{
			return "&nbsp;";
		}
	}

	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
	{
		String rank1 = getRanking(bs1, new Integer(me.mCustomClassFormula));
		String rank2 = getRanking(bs2, new Integer(me.mCustomClassFormula));

		// Compares the ranks by severity; "&nbsp;" maps to 0, so it sorts before every rank.
		return rankToVal(rank1) - rankToVal(rank2);
	}

	/*
	 * If this method returns false, then the bug fails, and cannot pass the filter.
	 */
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		// Selected ranks are stored either as a Vector under "INTERNALV:Ranking" or as a single
		// value under "Ranking". The single value is wrapped in a Vector so that both cases are
		// tested with contains.
		Hashtable cusHash = (Hashtable) fs.mUserFields.get("" + me.mId + "_CustomUF");
		String rank = getRanking(bs, new Integer(me.mCustomClassFormula));
		Vector v = (Vector) cusHash.get("INTERNALV:" + mFilterName.get(RANKING));
		if(v == null)
		{
			v = new Vector();
			if(cusHash.get(mFilterName.get(RANKING)) != null)
			{
				v.addElement(cusHash.get(mFilterName.get(RANKING)));
			}
		}
		// The bug passes only when its rank is among the selected ones. With neither key present
		// the list is empty and every bug is rejected, and an unranked bug ("&nbsp;") never
		// matches.
		if(v != null && !v.contains(rank))
		{
			return false;
		}
		return true;
	}

	/**
	 * return appropriate column heading for the custom field
	 */
	public String customColumnHeading(UserProfile up, int id)
	{
		return me.mName;
	}

	/**
	 * return appropriate column value for the custom field
	 */
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		// Starts as the ranking of the stored bug; this is the returned value unless the managed
		// update below replaces it.
		String ret = getRanking(bs, Integer.valueOf(me.mCustomClassFormula));
		// For managed rankings, check whether the ranking has changed and
		// if so store the date the change occurred
		if(MANAGED.equals(Integer.valueOf(me.mCustomClassFormula)))
		{
			if(id == MANAGED_COMPAREANDUPDATE)
			{
				// Apply the entry to a temporary copy of the bug and compare
				// its ranking with the current one
				try
				{
					// The entry is applied to a history-free clone so bs itself is left unchanged.
					// If cloning or applying fails, ret keeps the stored bug's ranking.
					BugStruct updatedCopy = (BugStruct) bs.cloneNoHistory();
					updatedCopy.addBugEntry((BugEntry) val);
					ret = getRanking(updatedCopy, Integer.valueOf(me.mCustomClassFormula));
				}
				catch(Exception ex)
				{
				}
				// The new ranking is compared with the request's "field<id>-current" value. When
				// that key is absent the comparison with null fails, and the date is still
				// recorded.
				if(!ret.equals(req.mCurrent.get("field" + me.mId + "-current")))
				{
					// Something changed. Find class changed field.
					// Update to now
					BugManager bm = ContextManager.getBugManager(bs.mContextId);
					UserField uf = bm.getField((double) MANAGED_DATEFIELD);
					if(uf == null)
					{
						return ret;
					}
					UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
					Date now = new Date();
					// The date text goes into the request first because updateUserField is given
					// the request key "field<ufId>"; it is formatted with the user's own date
					// input format.
					req.mCurrent.put("field" + uf.mId, ModifyBug.getDateFormatInput(up).format(now));
					try
					{
						// A failure here is logged, and the new ranking is still returned for
						// display.
						SubmitBug.updateUserField(req, up, uf, bs, (BugEntry) val, "field" + uf.mId, null, null);
					}
					catch(Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Build the insert form into the passed in string buffer
	 */
	public void customForFilter(
	Request req,
	boolean readonly,
	boolean newBug,
	Object val,
	int span,
	String fieldPrefix,
	UserProfile up,
	String bugInfo,
	WorkflowStruct wf,
	StringBuffer sb,
	StringBuffer sbTextOnly)
	{
		Vector vals = null;
		try
		{
			// val is the saved filter table. The same two keys that customBugPass reads supply the
			// ranks to preselect, and a value that is not a Hashtable is caught, leaving nothing
			// selected.
			Hashtable cusHash = (Hashtable) val;
			if(cusHash != null)
			{
				vals = (Vector) cusHash.get("INTERNALV:" + mFilterName.get(RANKING));
				if(vals == null)
				{
					Object obj = cusHash.get(mFilterName.get(RANKING));
					if(obj != null)
					{
						vals = new Vector();
						vals.addElement(obj);
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		sb.append("<tr id=\"customRow" + me.mId + ".1\">");
		sb.append("<td class=fitlabel><!-- options --></td>");
		sb.append("<td class=fitlabel>" + me.mName + ":</td>");
		// Only the four real ranks are offered, so "&nbsp;" can never be chosen; the _Ranking
		// suffix mirrors mFilterName and must change along with it.
		sb.append(
			"<td><select MULTIPLE size=4 class=formInput NAME=mCustomUF"
				+ me.mId
				+ "_Ranking><option value=Low "
				+ (vals != null && vals.contains("Low") ? "SELECTED" : "")
				+ ">Low<option value=Medium "
				+ (vals != null && vals.contains("Medium") ? "SELECTED" : "")
				+ ">Medium<option value=High "
				+ (vals != null && vals.contains("High") ? "SELECTED" : "")
				+ ">High<option value=Major "
				+ (vals != null && vals.contains("Major") ? "SELECTED" : "")
				+ ">Major</select></td>");
		sb.append("</tr>");
	}

	/**
	 * Provide bug details into the passed in string buffer
	 */
	public void customFormatting(
	Request req,
	BugStruct bs,
	boolean mandatory,
	boolean readonly,
	boolean newBug,
	boolean forFilter,
	Object val,
	int span,
	String fieldPrefix,
	UserProfile up,
	String bugInfo,
	WorkflowStruct wf,
	StringBuffer sb,
	StringBuffer sbTextOnly)
	{
		// Shows the computed ranking in a DIV named field<id>; the value is derived, so no input
		// is rendered even when the form is editable.
		sb.append(
			"<td class=fitlabel>"
				+ me.mName
				+ "</td><td colspan=1 class=in><DIV class=in name=field"
				+ me.mId
				+ ">"
				+ getRanking(bs, Integer.valueOf(me.mCustomClassFormula))
				+ "</DIV></td>");
	}
}
