/*
 * Answers a lookup request by finding data-file rows whose first column equals the q1 attribute
 * and building JavaScript that fills form fields from the chosen row. process first reloads the
 * config file if it changed, then getHashtable reloads the data file when its modification time
 * advances and indexes raw lines by the text before the first comma. Each chosen line is parsed by
 * getFields, and populateOtherFields turns it into assignments using the configured
 * field-to-column pairs. Config and data live in static fields shared by every instance.
 */
package selroria.mod.lookup;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.Action;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.SecurityOverride;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

public class Lookup implements Action, SecurityOverride {
	/**
	 * Maps a first-column value to a Vector of the raw lines that share it, in file order.
	 */
	private static Hashtable mData = null;
	private static long mLastModified = 0;
	private static long mLookupLastModified = 0;

	public static String DATAFILE = "data.csv";
	public static String[] RETURN = { "" };
	public static int lookup1 = 1;
	/**
	 * Column offered as the field2 value; a negative value means no field2 control is generated.
	 */
	public static int lookup2 = 4;
	public static Vector mOptions = new Vector();
	public static Vector mFields = new Vector();
	public static Vector mRefs = new Vector();

	public static void loadConfig() {
		try {
			File f = new File("lookupConfig.cfg");
			// A missing config file leaves the current settings in place, and an unchanged one is
			// not reread.
			if (f.exists() && f.lastModified() > mLookupLastModified) {
				mLookupLastModified = f.lastModified();
				DataInputStream dis = new DataInputStream(new FileInputStream(f));

				// The first three lines are the data file path, lookup1 and lookup2; the remaining
				// lines are "option:text" or "field:name:column", e.g. "field:city:3" stores name
				// "city" with column 3.
				DATAFILE = dis.readLine();
				lookup1 = Integer.parseInt(dis.readLine());
				lookup2 = Integer.parseInt(dis.readLine());
				mOptions = new Vector();
				mFields = new Vector();
				mRefs = new Vector();
				String line;
				while ((line = dis.readLine()) != null) {
					if (line.startsWith("option:")) {
						mOptions.addElement(line.substring(7));
					} else if (line.startsWith("field:")) {
						// With no second colon, indexOf gives -1 and substring throws, which ends
						// parsing; the timestamp is already stored, so the file is not retried
						// until it changes again.
						int secondColon = line.indexOf(":", 6);
						mFields.addElement(line.substring(6, secondColon));
						mRefs.addElement(new Integer(line.substring(secondColon + 1)));
					}
				}
				dis.close();
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public Hashtable getHashtable() {

		try {

			File f = new File(DATAFILE);
			// A new table replaces the old one before reading, so a failed read leaves it partly
			// filled.
			if (mData == null || f.lastModified() > mLastModified) {
				mData = new Hashtable();
				mLastModified = f.lastModified();
				DataInputStream dis = new DataInputStream(new FileInputStream(f));

				//get rid of title line
				String line = dis.readLine();

				while ((line = dis.readLine()) != null) {
					// A line without a comma throws here and stops loading the rest of the file.
					String contract = line.substring(0, line.indexOf(","));
					Vector v = (Vector) mData.get(contract);
					if (v == null) {
						v = new Vector();
					}
					v.addElement(line);
					mData.put(contract, v);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return mData;
	}

	public String[] getFields(String line) {
		try {
			ExcelCSVParser parser = new ExcelCSVParser(new StringReader(line));
			String[][] ret = parser.getAllValues();
			// Only the first parsed record is returned; a parse failure returns null.
			return ret[0];

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public String getOptionString(String option, String value) {
		// For option "B" and value "B" this yields "<option selected>B"; otherwise the option is
		// unmarked.
		if (value.equals(option)) {
			return "<option selected>" + value;
		}
		return "<option>" + option;
	}

	public String populateOtherFields(String[] vals) {
		StringBuffer sb = new StringBuffer();
		for (int c = 0; c < mFields.size(); c++) {
			String fieldName = (String) mFields.elementAt(c);
			Integer offset = (Integer) mRefs.elementAt(c);

			try {
				// A null vals or a column past the row's end falls into the catch and assigns an
				// empty string.
				sb.append(fieldName + "='" + vals[offset.intValue()] + "';");
			} catch (Exception ex) {
				sb.append(fieldName + "='';");
			}
		}

		//field19 takes column 9, added as a hidden input when the form lacks it
		try {
			// When the form has no field19, eval yields undefined, so a hidden input is created
			// instead.
			sb.append("var exists = eval(document.entry_form.field19); if (!exists) " +
					"{ var teamLeadNode = document.createElement('input');" +
					" teamLeadNode.setAttribute('type','hidden');" +
					" teamLeadNode.setAttribute('name','field19');" +
					" teamLeadNode.setAttribute('value','" + vals[9] + "');" +
					"document.entry_form.appendChild(teamLeadNode);" +
					"} else {"
					+ " document.entry_form.field19.value='" + vals[9] + "';}");

		} catch (Exception ex) {
			sb.append("var exists = eval(document.entry_form.field19); if (!exists) " +
					"{ var teamLeadNode = document.createElement('input');" +
					" teamLeadNode.setAttribute('type','hidden');" +
					" teamLeadNode.setAttribute('name','field19');" +
					" teamLeadNode.setAttribute('value','');" +
					"document.entry_form.appendChild(teamLeadNode);" +
					"} else {"
					+ " document.entry_form.field19.value='';}");

		}


		return sb.toString();

	}

	@Override
	public void process(Request req) {
		loadConfig();
		String q1 = req.getAttribute("q1");
		String q2 = req.getAttribute("q2");
		StringBuffer js = new StringBuffer();
		if (q1 == null) {
			q1 = "";
		}
		if (q2 == null) {
			q2 = "";
		}
		Hashtable h = getHashtable();
		Vector results = (Vector) h.get(q1);
		if (results != null) {
			// Several rows give a select holding the configured options, then each row's lookup2
			// value.
			if (results.size() > 1) {
				if (lookup2 >= 0) {
					String otherFields = "";
					StringBuffer sb = new StringBuffer("");
					for (int c = 0; c < mOptions.size(); c++) {
						sb.append(getOptionString((String) mOptions.elementAt(c), q2));
					}
					boolean found = false;
					for (int c = 0; c < results.size(); c++) {
						String line = (String) results.elementAt(c);
						String[] vals = getFields(line);
						sb.append(getOptionString(vals[lookup2], q2));
						if (c == 0) {
							otherFields = populateOtherFields(vals);
						}
						if (vals[lookup2].equals(q2)) {
							found = true;
							// A later match overwrites an earlier one, so the last row whose
							// lookup2 equals q2 wins; with no match the first row's fields stay.
							otherFields = populateOtherFields(vals);
						}
					}
					js.append("setField(_lookupField2,'<select class=formInput name=\"field2\">" + sb.toString() + "</select>');");

					js.append(otherFields);
				} else {
					js.append(populateOtherFields(getFields((String) results.elementAt(0))));
				}
			} else {
				// A single row yields a plain input holding its lookup2 value.
				String line = (String) results.elementAt(0);
				String[] vals = getFields(line);
				if (lookup2 >= 0) {
					js.append("setField(_lookupField2,'<input class=formInput name=\"field2\" value=\"" + vals[lookup2] + "\">');");
				}
				js.append(populateOtherFields(vals));
			}
		}
		// When no rows match q1, JS is stored as an empty string.
		req.mCurrent.put("JS", js.toString());
	}

}
