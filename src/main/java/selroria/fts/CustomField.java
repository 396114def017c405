package selroria.fts;

import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CustomField extends UserField
{
    public Vector mAppliesTo = new Vector();

    public CustomField()
    {
        super(0);
    }

    public CustomField(int contextId)
    {
        super(contextId);
    }

    /**
     * Builds the HTML table rows for custom fields, laid out two half-width fields per row. It
     * takes the keys from the "customfield" table in ConfigInfo and the field objects from the
     * TestCaseManager table. It returns "" when either table is null.
     */
    public static String getCustomRows(Request request, TestSpecObject tso, boolean remember, UserProfile userProfile)
    {
        ConfigInfo ci = ContextManager.getConfigInfo(request);
        TestCaseManager.getInstance(request);
        Hashtable customFields = ci.getHashtable("customfield");
        Hashtable fields = TestCaseManager.getInstance(request).getCustomFields();
        StringBuffer html = new StringBuffer("");
        // The same one-element array instance is passed to every getRow call.
        int[] fullLine =
        { 0 };
        if (customFields == null || fields == null)
        {
            return "";
        }
        else
        {
            // Example with a half, a full and a half field. The first half field sees count 0 and
            // opens "<tr>", then count becomes 1. The full field finds count odd, so it adds a
            // spacer, count becomes 2 and it opens a new row. It leaves count at 2, so the last
            // half field opens a further row.
            int count = 0; // count of fields that aren't full line.
            Enumeration enu = customFields.keys();
            while (enu.hasMoreElements())
            {
                String key = (String)enu.nextElement();
                CustomField field = (CustomField)fields.get(key);
                // A null tso shows every configured field with no stored value; otherwise a field
                // is shown only if its mAppliesTo holds the object's type.
                if (tso == null || field.mAppliesTo.contains(tso.getType()))
                {
	                boolean isFullLine = field.mFullLine;
	                // A full-line field must start a row, so the empty right half of the current
	                // row is filled first.
	                if ((count % 2 == 1) && isFullLine)
	                {
	                    // need a spacer
	                    html.append("\n<td class=label></td><td class=input></td>");
	                    count++;
	                }
	                if ((count % 2) == 0)
	                {
	                    if (count > 0)
	                    {
	                        html.append("\n</tr>\n<tr>");
	                    }
	                    else
	                    {
	                        html.append("\n<tr>");
	                    }
	
	                }
	                if (tso == null)
	                {
	                    html.append(field.getRow(false, request, null, null, remember, fullLine, false, false, false, null, userProfile, null));
	                }
	                else
	                {
	                    html.append(field.getRow(false, request, tso.getCustomField(field), null, remember, fullLine, false, false, false, null, userProfile, null));
	                }
	                // Full-line fields do not advance count, so the next field starts on a fresh
	                // row.
	                if (!isFullLine)
	                {
	                    count++;
	                }
                }
            }
            html.append("\n</tr>");
            return html.toString();
        }
    }

    /**
     * Scans the request parameters for names starting with the prefix, "field" unless FIELD_PREFIX
     * overrides it. It converts each value by the field's type and sets it on newObj only when it
     * differs from oldObj's current value.
     */
    public static void getCustomFieldsFromRequest(Request request, TestSpecObject oldObj, TestSpecObject newObj) throws Exception
    {
        TestCaseManager tscm = TestCaseManager.getInstance(request);
        String prefix = "field";
        if (request.mCurrent.get(ConfigInfo.FIELD_PREFIX) != null)
        {
            prefix = (String)request.mCurrent.get(ConfigInfo.FIELD_PREFIX);
        }
        Enumeration enu = request.mCurrent.keys();
        while (enu.hasMoreElements())
        {
            String name = (String)enu.nextElement();
            boolean possibleNull = false;
            try
            {
                possibleNull = false;
                // indexOf == 0 is a prefix test; for example "field12" resolves to field id 12.
                if (name.indexOf(prefix) == 0)
                {
                    // A suffix that is not a number throws here while possibleNull is still false,
                    // so that parameter is silently skipped.
                    long parsedId = Long.parseLong(name.substring(prefix.length()));
                    int id = new Long(parsedId).intValue();
                    UserField f = tscm.getCustomField(new Long(parsedId).intValue());
                    String value = null;
                    if (f.mType == UserField.NUMBER_TYPE)
                    {
                        // An empty number input is stored as ""; any other value goes through
                        // getDouble, and its errors propagate because possibleNull is set first.
                        if ((request.mCurrent.get(name) != null) && !(request.mCurrent.get(name).equals("")))
                        {
                            possibleNull = true;
                            value = "" + SubmitBug.getDouble(request, name, f.mName);
                        }
                        else
                            value = "";
                    }
                    else if (f.mType == UserField.DATE_TYPE)
                    {
                        // Dates are stored as epoch milliseconds in a string, or as "" when
                        // getDate returns null.
                        possibleNull = true;
                        UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
                        Date d = SubmitBug.getDate(request, name, f.mName, up, "");
                        value = "";
                        if (d != null)
                            value += d.getTime();
                    }
                    else
                        value = (String)request.mCurrent.get(name);
                    Object currValue = oldObj.getCustomField(id);
                    // The comparison uses the current value's toString, so only changed or newly
                    // set fields reach newObj.
                    if (currValue == null || !value.equals(currValue.toString()))
                    {
                        newObj.setCustomField((CustomField)f, value);
                    }
                }
            }
            catch (Exception e)
            {
                // Only failures in number or date conversion propagate; errors from other
                // parameters are ignored.
                if (possibleNull)
                    throw e;
            }
        }
    }

    /**
     * Copies entries from source into destination whose key parses as an int and is accepted by
     * getCustomField. An exception from either step goes to ExceptionHandler and that entry is not
     * copied.
     */
    public static void updateCustomFields(Request request, Hashtable destination, Hashtable source)
    {
        // A null or empty source leaves everything unchanged.
        if (source == null || source.size() <= 0)
            return;
        if (destination == null)
        {
            destination = new Hashtable();
        }
        TestCaseManager tscm = TestCaseManager.getInstance(request);
        Enumeration enu = source.keys();
        while (enu.hasMoreElements())
        {
            Object key = enu.nextElement();
            Object value = source.get(key);
            try
            {
                tscm.getCustomField(Integer.parseInt("" + key));
                destination.put(key, value);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }
}
