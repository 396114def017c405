/*
 * Builds a CSV or XML export of a bug list for one request and delivers it in one of three ways.
 * process reads the format, headings, selected columns and history options from the request. It
 * writes an optional byte-order mark and the rows into a temporary file, then moves that file to a
 * FROM_EVENT path, moves it to a per-context file and re-runs the admin export page, or puts an
 * input stream and a raw HTTP header back on the request. Each row comes from generateBugRowCSV or
 * generateBugRowXML, which map numeric column codes to values and pass text through fixCSV or
 * xmlField. Columns marked "HistCheck"+code in the attribute table are read per history entry,
 * through getHistoricalValue or reflective fields. The static mTrimTextFields is set by every
 * process call and read by getUserFieldValue, so all exports in the JVM share it.
 */
package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

/**
 * 
 * @see exportHtmlStrip
 * The purpose of exportHtmlStrip is to remove HTML from descriptions (etc.).
*/
public class Export implements Action
{
	/**
	 * Name prefix of the temporary file each export is written to before being streamed, moved to
	 * the event's path, or moved to a per-context file. Each export creates its own file.
	 */
	static public final String EXPORTSTREAMFILE = "export.stream";
	/**
	 * Marker getHistoricalValue puts in place of an empty value in any history entry after the
	 * first; when exportAllValues is set it is turned back into an empty string before returning.
	 */
	static public final String CLEARED = "[CLEARED]";

	/**
	 * Request keys: NO_HEADER suppresses the CSV heading row even when headings are on, and
	 * FROM_EVENT holds a file path that receives the finished export in place of the HTTP
	 * response.
	 */
	static public final String NO_HEADER = "NO_HEADER";
	static public final String FROM_EVENT = "FROM_EVENT";

	/**
	 * True when the exportTrimTextFields global property exists; getUserFieldValue then trims
	 * text-area values.
	 */
	static public boolean mTrimTextFields = false;

	/**
	 * Uses the bug charset, so the declaration names the same encoding the export bytes are
	 * written in.
	 */
	static public String getXmlHeader()
	{
		String charset = MyByteArrayOutputStream.getBugCharset();
		return (getXmlHeader(charset));
	}

	/**
	 * A null or empty charset gives a declaration with no encoding attribute; "UTF-8" gives <?xml
	 * version="1.0" encoding="UTF-8"?> followed by a newline.
	 */
	static public String getXmlHeader(String charset)
	{
		StringBuffer ret = new StringBuffer("");
		if (charset != null && charset.length() > 0)
		{
			ret.append("<?xml version=\"1.0\" encoding=\"");
			ret.append(charset);
			ret.append("\"?>\n");
		}
		else
			ret.append("<?xml version=\"1.0\"?>\n");
		return (ret.toString());
	}

	/**
	 * A non-empty sExportDateFormat substitution becomes the pattern, with the time zone of the
	 * request's context user profile. If it is empty, or building it throws (the exception is
	 * logged), the user's short date format is returned.
	 */
	static public SimpleDateFormat getExportDateFormat(Request req)
	{
		SimpleDateFormat sdf = null;
		try
		{
			String exportDateFormat = HttpHandler.subst("<SUB sExportDateFormat>", req, null);
			if (exportDateFormat == null || exportDateFormat.length() == 0)
				; // (Do nothing, proceed to default date format below.)
			else
			{
				// Use the custom export date format
				sdf = Util.getSimpleDateFormat(exportDateFormat);
				ModifyBug.setTimeZone(sdf, new UserProfile(ContextManager.getContextId(req)));
				return (sdf);
			}

		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		// Default date format
		return (ModifyBug.getShortDateFormat(new UserProfile(ContextManager.getContextId(req))));
	}

	/**
	 * Control flow: resolve columns and attributes, choose the HTTP header, write all rows to the
	 * temp file, then deliver it. FROM_EVENT is checked before exportToFile, and a request only
	 * streams when neither applies.
	 */
	@Override
	public void process(Request req)
	{
		Properties props = ContextManager.getGlobalProperties(0);
		// Re-evaluated on each call from context 0's global properties, so the latest export
		// decides the shared flag.
		mTrimTextFields = (props.get("exportTrimTextFields") != null);

		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		String headings = (String) req.mCurrent.get("headings");
		String format = (String) req.mCurrent.get("format");
		// Concatenating with "" turns a missing value into "null", which compares false, so only
		// an explicit "on" enables separators.
		boolean descSep = "on".equalsIgnoreCase("" + req.mCurrent.get("descSep"));

		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

		// Columns and attributes supplied on the request win; otherwise the saved sets from
		// EditColumn supply "checkedVector" and "attributes".
		Hashtable sets = EditColumn.getAttributeSets(req, false);
		Vector columns = (Vector) req.mCurrent.get("selectedColumns");
		if (columns == null) columns = (Vector) sets.get("checkedVector");
		Hashtable attr = (Hashtable) req.mCurrent.get("selectedAttributes");
		if (attr == null) attr = (Hashtable) sets.get("attributes");
		// With history separated into rows, every selected column whose code is 100 or more, or
		// that has a history field mapping, gets a HistCheck entry. This writes into whichever
		// table attr refers to, so later row builders treat those columns as per-entry values.
		if (req.mCurrent.get("historySep") != null && req.mCurrent.get("specialBondUs") == null)
		{
			ci.getHashtable(ConfigInfo.FIELDCONTROL);
			for (int c = 0; c < columns.size(); c++)
			{
				String sCol = (String) columns.elementAt(c);
				// Codes may carry a sub-field suffix; "105.2" parses to 105.2, is at least 100,
				// and is marked as "HistCheck105.2".
				Double d = new Double(sCol);
				// If it's from history...
				if (d >= 100 || MainMenu.mHistoryFieldList.get(d.intValue()) != null)
					attr.put("HistCheck" + sCol, sCol);
			}
		}

		// When exporting to a file, the history marker for column code 23 is removed, so that
		// column is exported from its current value.
		if (ContextManager.getGlobalProperties(0).get("exportToFile") != null)
			attr.remove("HistCheck23");

		String header = "";
		// Computed once and shared by every row, so all dates in one export use the same pattern
		// and time zone.
		SimpleDateFormat sdf = getExportDateFormat(req);
		String charset = MyByteArrayOutputStream.getBugCharset();

		String UTF8_BOM = "";
		// For CSV in UTF-8, the content type gains a charset and a BOM is prepared. For any other
		// charset UTF8_BOM stays empty, so writing it below writes zero bytes.
		if ("csv".equalsIgnoreCase(format))
		{
			header = HttpHandler.HTTP_OK + "Content-Type: text/x-csv\r\nContent-Disposition: filename=file.csv\r\n";
			if (charset.toLowerCase().equals("utf-8"))
			{
				header = Util.replaceString(header, "x-csv", "x-csv; charset=utf-8");
				UTF8_BOM = "\uFEFF"; // UTF8 BOM
			}

			// PASSIT replaces the CSV header wholesale, so the charset added above is dropped in
			// that mode.
			if (ServerConstants.PASSIT)
				header = HttpHandler.HTTP_OK
					+ "Content-Type: application/vnd.ms-excel\r\nContent-Disposition: attachment; filename=report.csv\r\n";
		}
		else if ("xml".equalsIgnoreCase(format))
		{
			// XML gets only a charset suffix; the BOM is prepared for CSV only.
			header = HttpHandler.HTTP_OK
				+ "Content-Type: text/xml\r\nContent-Disposition: attachment; filename=export.xml\r\n";
			if (charset.toLowerCase().equals("utf-8"))
				header = Util.replaceString(header, "text/xml", "text/xml; charset=utf-8");
		}

		// Write the export to a temporary file first.
		FileOutputStream writer = null;
		File streamFile = null;
		boolean empty = true;
		try
		{
			// Each call creates its own uniquely named file, so concurrent exports do not share
			// output; deleteOnExit covers a file left behind when delivery fails.
			streamFile = File.createTempFile(EXPORTSTREAMFILE, null);
			streamFile.deleteOnExit();
			writer = new FileOutputStream(streamFile);

			// The BOM is the first bytes of the file, ahead of the heading row, unless
			// disableExportBom is set.
			if (ContextManager.getGlobalProperties(req).get("disableExportBom") == null)
				writer.write(UTF8_BOM.getBytes(charset));

			if ("csv".equalsIgnoreCase(format))
			{
				// A precomputed ExportBugList is used as given; only when absent is the list
				// fetched from the current set definition with the request's sort parameters.
				Vector buglist = (Vector) req.mCurrent.get("ExportBugList");
				if (buglist == null)
				{
					SetDefinition sd = MainMenu.getSetDefinition(req);

					// Apply the sort parameters given in the request to a copy of the current view.
					try
					{
						// Pass s=1 reads sort1 and sortorder4, pass s=2 reads sort2 and
						// sortorder5; a sortorder of "0" passes true to setSortOrder. An exception
						// stops further parameters but the list is still fetched with whatever sd
						// then holds.
						sd = (SetDefinition) sd.clone();
						for (int s = 1; s <= 2; s++)
						{
							String str = req.getAttribute("sort" + s);
							if (str.length() > 0)
								sd.mBugComparer.setType(Integer.parseInt(str));
							str = req.getAttribute("sortorder" + (s + 3));
							if (str.length() > 0)
								sd.mBugComparer.setSortOrder("0".equals(str));
						}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}

					buglist = bm.getBugList(sd, req);
				}

				// historyColumn is the 1-based position before which "Entry ID" is inserted. With
				// columns ["1","5"] and history separation it becomes 2, so the heading reads
				// title-of-1, "Entry ID", title-of-5.
				int historyColumn = 1; // default is first column
				boolean historySep = "on".equalsIgnoreCase("" + req.mCurrent.get("historySep"));
				if (historySep && columns.size() > 0 && "1".equals(columns.get(0)))
					historyColumn = 2; // Export ID is in columns before history

				// Heading text passes through subst with the config strings before encoding.
				if ("on".equalsIgnoreCase(headings) && req.mCurrent.get(NO_HEADER) == null)
				{
					String s = generateBugHeadingsCSV(req, columns, attr, bm.mContextId, historySep, historyColumn);
					writer.write(HttpHandler.subst(s, req, strings).getBytes(charset));
				}

				// A non-empty topTen caps the export at 10 bugs; max stays -1 otherwise, and the
				// loop treats any max of 0 or less as no cap.
				int max = -1;
				if (req.getAttribute("topTen").length() > 0)
					max = 10;

				for (int c = 0; c < buglist.size() && (max <= 0 || c < max); c++)
				{
					// Fetch the entire bug.
					BugStruct bs = (BugStruct) buglist.elementAt(c);
					try
					{
						// The list holds summary structs; the full bug is loaded per row and its
						// entries cleared in finally, so at most one bug's history is held at a
						// time.
						bs = bm.getFullBug(bs.mId);

						if (historySep)
						{
							// One row per history entry, newest first; h+1 is the 1-based
							// historyId. A bug with 3 entries gives rows for entries 3, 2 and 1.
							for (int h = bs.mBugHistory.size() - 1; h >= 0; h--)
							{
								writer.write(generateBugRowCSV(req, bs, columns, attr, pri, sdf, up, descSep, h + 1,
									historyColumn, historySep).getBytes(charset));
							}
						}
						else
						{
							writer.write(generateBugRowCSV(req, bs, columns, attr, pri, sdf, up, descSep)
								.getBytes(charset));
						}

						// Set only after a bug's rows are written without an exception; a bug
						// whose fetch or formatting throws contributes no row and leaves empty
						// unchanged.
						empty = false;
					}
					catch (Exception e)
					{
					}
					finally
					{
						bs.clearBugEntries();
					}
				}
			}
			else if ("xml".equalsIgnoreCase(format))
			{
				// The XML branch uses the current set definition as is, with no ExportBugList,
				// sort parameters, topTen or history rows.
				writer.write(getXmlHeader().getBytes(charset));
				writer.write("<buglist>\n".getBytes(charset));
				SetDefinition sd = MainMenu.getSetDefinition(req);
				Vector buglist = bm.getBugList(sd, req);
				for (int c = 0; c < buglist.size(); c++)
				{
					// Fetch the entire bug.
					BugStruct bs = (BugStruct) buglist.elementAt(c);
					try
					{
						bs = bm.getFullBug(bs.mId);
						writer.write(generateBugRowXML(req, bs, columns, attr, pri, sdf, up, descSep)
							.getBytes(charset));
					}
					catch (Exception e)
					{
					}
					finally
					{
						bs.clearBugEntries();
					}
				}
				writer.write("</buglist>\n".getBytes(charset));
			}
			writer.close();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		// empty is cleared only by the CSV loop, so this branch needs at least one CSV row
		// written. An existing target is deleted first because FileUtils.moveFile refuses to
		// overwrite, and the method returns without setting RAW.
		String fromEvent = (String) req.mCurrent.get(FROM_EVENT);
		if (fromEvent != null && !empty)
		{
			try
			{
				File file = new File(fromEvent);
				if (file.exists()) file.delete();

				File fstream = streamFile;
				String filename = "export" + bm.mContextId + ".csv";
				File f = new File(fromEvent);
				FileUtils.moveFile(fstream, f);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			return;
		}

		// The file goes to "export" plus the context id plus ".csv" in the process working
		// directory, for both formats. If that name already exists the move throws and the failure
		// message is shown, then the admin export page is rendered through the handler chain.
		if (ContextManager.getGlobalProperties(0).get("exportToFile") != null)
		{
			try
			{
				File fstream = streamFile;
				String filename = "export" + bm.mContextId + ".csv";
				File f = new File(filename);
				FileUtils.moveFile(fstream, f);

				req.mCurrent.put("errorMessage", "<b>Data successfully exported to " + filename + "</b>");
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
				req.mCurrent.put("errorMessage", "<b>Data export failed. See exception log for details</b>");
			}
			req.mCurrent.put("page", "com.other.AdminDataExport");
			HttpHandler.getInstance().processChain(req, false);
			return;
		}

		// The body is handed over as RAWINPUTSTREAM, and RAW carries the status line, headers and
		// the blank line that ends them. Content-Length uses available(), which for a freshly
		// opened FileInputStream is the file size.
		InputStream is;
		try
		{
			is = new FileInputStream(streamFile);
			streamFile.delete();
			req.mCurrent.put("RAWINPUTSTREAM", is);
			req.mCurrent.put("RAW", header + "Content-Length: " + is.available() + "\r\n\r\n");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Always quotes the escaped text, even when it is empty.
	 */
	public static String wrapFixCSV(Request req, String in, boolean convertForExcel)
	{
		return ("\"" + fixCSV(req, in, convertForExcel) + "\"");
	}

	/**
	 * Escapes one CSV cell without adding surrounding quotes; callers add them. With
	 * convertForExcel a leading '-', '+' or '=' gets a space prepended so spreadsheets do not read
	 * a formula: "=1+2" becomes " =1+2". Each double quote is doubled, so say "hi" becomes say
	 * ""hi"". Null or empty input returns "".
	 */
	static public String fixCSV(Request req, String in, boolean convertForExcel)
	{
		StringBuffer out = new StringBuffer("");
		if (in != null && in.length() > 0)
		{
			// Excel interprets leading MINUS, PLUS, AND EQUALS as a formula
			// and throws up on it.
			char firstChar = in.charAt(0);
			if ((firstChar == '-' || firstChar == '+' || firstChar == '=') && convertForExcel)
				in = " " + in;

			// Text without quotes needs no copying and is returned, with any space added above.
			if (in.indexOf("\"") < 0)
				return (in);
			for (int c = 0; c < in.length(); c++)
			{
				char ch = in.charAt(c);
				if (ch == '"')
					out.append("\"\"");
				else
					out.append(ch);
			}
		}
		return (out.toString());
	}

	/**
	 * Heading row without any "Entry ID" column.
	 */
	static public String generateBugHeadingsCSV(Request req, Vector columns, Hashtable attr, int contextId)
	{
		return (generateBugHeadingsCSV(req, columns, attr, contextId, false, 0));
	}

	/**
	 * Builds one heading line of quoted, escaped titles. A positive historyColumn inserts "Entry
	 * ID" before 0-based column historyColumn-1. A negative one inserts it after column
	 * columns.size()+historyColumn, so -1 means after the last column.
	 */
	static public String generateBugHeadingsCSV(Request req, Vector columns, Hashtable attr, int contextId, boolean historySep,
		int historyColumn)
	{
		StringBuffer bugTable = new StringBuffer("");

		boolean convertForExcel = false;
		if ("on".equals(req.mCurrent.get("convertForExcel")))
			convertForExcel = true;

		for (int c = 0; c < columns.size(); c++)
		{
			// The comma goes first, so the inserted "Entry ID" carries its own trailing comma and
			// titles stay one per cell.
			if (bugTable.length() > 0) bugTable.append(",");

			if (historySep && historyColumn > 0 && c == historyColumn - 1)
				bugTable.append("\"Entry ID\",");

			String sCol = (String) columns.elementAt(c);
			Double dCol = new Double(sCol);
			Integer col = new Integer(dCol.intValue());

			String name = null;
			String HCheck = null;
			if (attr != null) HCheck = (String) attr.get("HistCheck" + sCol);

			// The "[H]" notation only applies when horizontal
			if (!historySep && HCheck != null && HCheck.equals(sCol))
			{
				name = "[H]";
			}
			else
			{
				name = "";
			}

			RenderValueInterface rvi = null;
			// Negative codes take their title from the RenderValueInterface object on the request,
			// if any, and are given their column index c.
			if (col.intValue() < 0)
			{
				rvi = (RenderValueInterface) req.getAttributeOrDefaultAsObject("RenderValueInterface", null);
				if (rvi != null)
					name += rvi.getTitle(req, columns, attr, "", null, false, c);
				if (col.intValue() < -100) col = new Integer(col.intValue() * -1);
			}
			else if (col.intValue() < 100)
				name += (String) MainMenu.mTitleTable.get(col);
			else
			{
				// Codes of 100 and above name user field index code-100. A custom field with more
				// than one filter name and a ".n" suffix uses sub-field n's title: "105.2" looks
				// up field 5 and then title 2.
				UserField uf = ContextManager.getBugManager(contextId).getField(col.intValue() - 100);
				if (uf != null)
				{
					int numFields = 0;
					if (uf.mType == UserField.CUSTOM_TYPE)
						numFields = uf.getCustomUserField().mFilterName.size();
					if (numFields > 1 && sCol.indexOf('.') > 0)
					{
						try
						{
							int subField = Integer.parseInt(sCol.substring(sCol.indexOf('.') + 1));
							name += uf.getCustomUserField().mTitles.get(new Integer(subField));
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					}
					else
						name += uf.mName;
				}
			}

			// External system interface hook:
			if (req.mCurrent.get("eventExportCsvFieldMapping") != null)
			{
				// An event attached to the request can rename each heading after the built-in
				// title is found and before it is escaped.
				EventStruct es = (EventStruct) req.mCurrent.get("eventExportCsvFieldMapping");
				String origName = name;
				name = es.mapExportedCsvFieldName(req, name);
			}

			bugTable.append("\"" + fixCSV(req, name, convertForExcel) + "\"");

			// The heading ends with a newline; history columns carry no "[H]" prefix when
			// separated, because each row then holds one entry.
			if (historySep && historyColumn < 0 && c == columns.size() + historyColumn)
				bugTable.append(",\"Entry ID\"");

		}
		bugTable.append("\n");

		return (bugTable.toString());
	}

	/**
	 * Returns a column's value as of history entry historyId (0-based). Built-in codes are read
	 * reflectively from the BugEntry; dates are formatted and descriptions HTML-stripped. User
	 * fields come from the entry, with a carry-back when exportAllValues is set: entries "A",
	 * null, null give "A" for index 2 by recursing to 1 and then 0.
	 */
	static public String getHistoricalValue(Request req, BugStruct bs, String sCol, UserProfile up, int historyId)
		throws IllegalAccessException
	{
		String value = "";

		BugEntry be = (BugEntry) bs.mBugHistory.elementAt(historyId);

		SimpleDateFormat sdf = getExportDateFormat(req);
		boolean exportAllValues = ContextManager.getGlobalProperties(0).get("exportAllValues") != null;

		Double dCol = new Double(sCol);
		Integer col = new Integer(dCol.intValue());

		if (col.intValue() < 100) // Non user field
		{
			Field f = (Field) MainMenu.mHistoryFieldList.get(col);
			Object val = f.get(be);
			if (val != null)
			{
				value = val.toString();
				// Mark cleared if not filled in on the row we're working with.
				if (historyId > 0 && value.length() == 0 && !col.equals(MainMenu.DESCRIPTION))
					value = CLEARED;
			}

			if (col.equals(MainMenu.DATELASTMODIFIED) || col.equals(MainMenu.ENTEREDDATE)
				|| col.equals(MainMenu.REQUESTEDDUEDATE) || col.equals(MainMenu.ACTUALCOMPLETIONDATE))
			{
				// A null date returns "" at once, skipping the description and CLEARED checks
				// below.
				if (val == null) return ("");
				Date date = (Date) val;

				value = sdf.format(date);
			}

			if (col.equals(MainMenu.DESCRIPTION) || col.equals(MainMenu.LASTDESCRIPTION)
				|| col.equals(MainMenu.FIRSTDESCRIPTION)) value = exportHtmlStrip(req, value);

		}
		else
		// User field
		{
			BugManager bm = ContextManager.getBugManager(req);
			Object obj = be.getUserField(bs, col.intValue() - 100);
			UserField uf = bm.getField(col.intValue() - 100);
			// Stripping applies only to values carrying the FIT_TINY marker, and never when
			// noHtmlStripping is on the request.
			if (obj != null && req.mCurrent.get("noHtmlStripping") == null
				&& obj.toString().indexOf(HtmlDescription.FIT_TINY) >= 0)
				obj = CheckMail.strip(obj.toString());

			if (uf != null && uf.mType == UserField.CUSTOM_TYPE) // custom column
			{
				try
				{
					// Without a dot, indexOf gives -1 and substring(0) is the whole code, so "105"
					// yields id 105 rather than a sub-field number.
					int id = Integer.parseInt(sCol.substring(sCol.indexOf(".") + 1));
					value = uf.customColumnValue(req, obj, id, bs);
					// The <br> test is on the raw value, but the strip is applied to the rendered
					// column value.
					if (req.mCurrent.get("noHtmlStripping") == null && obj != null && obj.toString().indexOf("<br>") >= 0)
						value = CheckMail.strip(value);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
			else if (obj != null)
			{
				if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
				{
					value = uf.getParentTrackFieldValue(req, bs);
				}
				else if (obj instanceof String)
				{
					value = obj.toString();
					if (historyId > 0 && value.length() == 0)
					{
						value = CLEARED;
					}
				}
				else if (obj instanceof Long)
				{
					// Long values are epoch milliseconds and come out in the export date format.
					Date date = new Date(new Long(obj.toString()).longValue());
					value = sdf.format(date);
				}
			}

			// Only whole-field codes carry back; sub-field codes like "105.2" keep their empty
			// value. Recursion ends at entry 0 with "".
			if (obj == null && value.length() == 0 && exportAllValues && sCol.indexOf('.') == -1)
			{
				if (historyId == 0)
					return ("");
				return (getHistoricalValue(req, bs, sCol, up, historyId - 1));
			}

			// Text areas get the same FIT_TINY strip as descriptions.
			if (uf.mType == UserField.TEXTAREA_TYPE)
				value = exportHtmlStrip(req, value);
		}

		// With exportAllValues a cleared value exports as an empty cell.
		if (exportAllValues)
			if (CLEARED.equals(value)) return ("");

		return (value);
	}

	/**
	 * Returns the input unchanged, null included, unless it contains the FIT_TINY marker and
	 * noHtmlStripping is absent.
	 */
	static public String exportHtmlStrip(Request req, String in)
	{
		if (in != null && in.toString().indexOf(HtmlDescription.FIT_TINY) >= 0
			&& req.mCurrent.get("noHtmlStripping") == null)
		{
			in = CheckMail.strip(in.toString());
		}
		return (in);

	}

	/**
	 * Returns the description text of one history entry, with HTML stripped
	 * and optionally preceded by a separator.
	 */
	public static String getDescription(Request req, BugEntry be, SimpleDateFormat sdf, boolean descSep)
	{
		StringBuffer sDesc = new StringBuffer();
		String toAdd = "" + be.mDescription;
		toAdd = exportHtmlStrip(req, toAdd);

		// An entry whose text is blank after stripping adds nothing, not even the separator, so
		// empty entries leave no blank blocks.
		if (toAdd.trim().length() > 0)
		{
			toAdd = toAdd + "\n"; // always a good separator if maintaining spacing
			if (descSep) sDesc.append(MainMenu.getDescSep(sdf, be));
			sDesc.append(toAdd);
		}

		return (sDesc.toString());
	}

/*
 * generates a bug row with only the LAST history entry
 * 
 */
	public static String generateBugRowCSV(Request req, BugStruct bs, Vector columns, Hashtable attr, Hashtable pri,
		SimpleDateFormat sdf, UserProfile up, boolean descSep)
	{
		// historyId -1 selects the last entry, and historyColumn 0 adds no "Entry ID" cell.
		return (generateBugRowCSV(req, bs, columns, attr, pri, sdf, up, descSep, -1, 0, false));
	}

	/**
	 * Builds one CSV line. historyId is 1-based into mBugHistory, or negative for the last entry;
	 * be stays null when the history is missing or the index is out of range. Each column has its
	 * own try, and the comma is appended first, so a column that throws is logged and leaves an
	 * empty cell, keeping later cells aligned.
	 */
	public static String generateBugRowCSV(Request req, BugStruct bs, Vector columns, Hashtable attr, Hashtable pri,
		SimpleDateFormat sdf, UserProfile up, boolean descSep, int historyId, int historyColumn, boolean historySep)
	{
		StringBuffer bugTable = new StringBuffer("");

		int numEntries = -1;

		boolean convertForExcel = false;
		if ("on".equals(req.mCurrent.get("convertForExcel")))
			convertForExcel = true;

		boolean exportAllValues = ContextManager.getGlobalProperties(0).get("exportAllValues") != null;

		BugManager bm = ContextManager.getBugManager(bs.mContextId);
		BugEntry be = null;
		try
		{
			if (historyId < 0)
				be = (BugEntry) bs.mBugHistory.lastElement();
			else
				be = (BugEntry) bs.mBugHistory.elementAt(historyId - 1);
			numEntries = bs.mBugHistory.size();
		}
		catch (Exception ex)
		{
			// no last element (can happen)
		}
		for (int c = 0; c < columns.size(); c++)
		{
			try
			{
				if (bugTable.length() > 0) bugTable.append(",");

				// With a positive historyColumn the 1-based entry number is written as its own
				// cell before column historyColumn-1.
				if (be != null && historyId > 0 && historyColumn > 0 && c == historyColumn - 1)
					bugTable.append("" + historyId + ",");

				String sCol = (String) columns.elementAt(c);

				Double dCol = new Double(sCol);
				Integer col = new Integer(dCol.intValue());
				String HCheck = null;
				if (attr != null) HCheck = (String) attr.get("HistCheck" + sCol);

				// History-marked columns and NOTES load the full bug and clear its entries
				// afterwards. Separated rows take only entry historyId-1; otherwise all entries
				// are joined by newlines with 1-based tags, for example "[1]Open" then
				// "[2]Closed".
				if ((HCheck != null && HCheck.equals(sCol)) || MainMenu.NOTES.equals(col))
				{
					bs = bm.getFullBug(bs.mId);
					StringBuffer hisBuf = new StringBuffer("");

					if (historySep && be != null)
					{
						hisBuf.append(getHistoricalValue(req, bs, sCol, up, historyId - 1));
					}
					else
					{
						for (int h = 0; h < bs.mBugHistory.size(); h++)
						{
							if (h > 0) hisBuf.append("\n");
							BugEntry bugE = (BugEntry) bs.mBugHistory.elementAt(h);
							hisBuf.append("[" + (h + 1) + "]" + getHistoricalValue(req, bs, sCol, up, h));
						}
					}
					bugTable.append("\"" + fixCSV(req, hisBuf.toString(), convertForExcel) + "\"");
					bs.clearBugEntries();
				}
				else
				{
					// ID and PARENT cells are escaped but not quoted, unlike the text columns
					// below.
					if (col.equals(MainMenu.ID))
						bugTable.append(fixCSV(req, Project.getUniqueProjectId(bs), convertForExcel));
					else
					if (col.equals(MainMenu.SUBJECT))
						bugTable.append("\"" + fixCSV(req, bs.mSubject, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.ASSIGNEDTO))
					{
						String toExport = UserProfile.getTagString(bs.mCurrentAssignedTo, bm.mContextId);
						// With exportEmailAddressNotUid the recipient address of the assignee's
						// profile replaces the tag string; any failure reading it keeps the tag
						// string.
						if (req.mCurrent.get("exportEmailAddressNotUid") != null)
						{
							UserProfile assigned = bm.getUserProfile(bs.mCurrentAssignedTo);
							if (assigned != null)
								try
								{
									toExport = assigned.es1.recipient.trim();
								}
								catch (Exception ex)
								{
								}
						}
						bugTable.append("\"" + fixCSV(req, toExport, convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.ENTEREDDATE))
					{
						bugTable.append("\"" + fixCSV(req, sdf.format(bs.mDateEntered), convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.ENTEREDBY))
					{
						String toExport = UserProfile.getTagString(bs.mEnteredBy, bm.mContextId);
						bugTable.append("\"" + fixCSV(req, toExport, convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.PROJECT))
						bugTable.append("\"" + fixCSV(req, bs.mProject, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.AREA))
						bugTable.append("\"" + fixCSV(req, bs.mArea, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.VERSION))
						bugTable.append("\"" + fixCSV(req, bs.mVersion, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.ENVIRONMENT))
						bugTable.append("\"" + fixCSV(req, bs.mEnvironment, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.DATELASTMODIFIED))
					{
						// With exportAllValues the selected entry's time replaces the bug's
						// last-modified date, so each history row shows when that entry was made.
						Date d = bs.mDateLastModified;
						if (exportAllValues)
							d = be.mWhen;
						bugTable.append("\"" + fixCSV(req, sdf.format(d), convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.STATUS))
						bugTable.append("\"" + fixCSV(req, bs.mCurrentStatus, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.PRIORITY))
						bugTable.append("\"" + fixCSV(req, (String) pri.get(Integer.toString(bs.mPriority)), convertForExcel)
							+ "\"");
					else
					if (col.equals(MainMenu.FIRSTDESCRIPTION))
					{
						String sDesc = "";
						try
						{
							bs = bm.getFullBug(bs.mId);
							sDesc = bs.firstDescription(up);
						}
						catch (Exception e)
						{
						}
						sDesc = exportHtmlStrip(req, sDesc);
						bugTable.append("\"" + fixCSV(req, sDesc, convertForExcel) + "\"");
						bs.clearBugEntries();
					}
					else
					if (col.equals(MainMenu.LASTDESCRIPTION))
					{
						String sDesc = "";
						try
						{
							bs = bm.getFullBug(bs.mId);
							sDesc = bs.lastDescription(up);
						}
						catch (Exception e)
						{
						}
						sDesc = exportHtmlStrip(req, sDesc);
						bugTable.append("\"" + fixCSV(req, sDesc, convertForExcel) + "\"");
						bs.clearBugEntries();
					}
					else
					if (col.equals(MainMenu.DESCRIPTION))
					{
						StringBuffer sDesc = new StringBuffer();
						try
						{
							bs = bm.getFullBug(bs.mId);
							// When an entry was selected only its description is exported; the
							// full-history loop runs only when be is null.
							if (be != null)
								sDesc.append(getDescription(req, be, sdf, descSep));
							else
							{
								int firstEntry = 0;
								int lastEntry = bs.mBugHistory.size(); // one past the last entry
								int increment = 1;
								// Reversed detail order walks newest first; with 3 entries i runs
								// 2, 1, 0 and stops at -1.
								if (up != null && up.mDetailReversed)
								{
									firstEntry = bs.mBugHistory.size() - 1;
									lastEntry = -1;
									increment = -1;
								}
								for (int i = firstEntry; i != lastEntry; i += increment)
								{
									BugEntry bugE = (BugEntry) bs.mBugHistory.elementAt(i);
									sDesc.append(getDescription(req, bugE, sdf, descSep));
								}
							}
						}
						catch (Exception e)
						{
						}
						bugTable.append("\"" + fixCSV(req, sDesc.toString(), convertForExcel) + "\"");
						bs.clearBugEntries();
					}
					else
					if (col.equals(MainMenu.ATTACHMENTS))
					{
						// only export current attachments
						if (historyColumn > 0 && be != null && numEntries > 0 && historyId < numEntries)
							continue;
						// The last argument is true when the export goes to a file.
						String sAttach = ModifyBug.exportAttachText(bs.mId,
							bs.mContextId,
							ContextManager.getGlobalProperties(0).get("exportToFile") != null);
						bugTable.append("\"" + fixCSV(req, sAttach, convertForExcel) + "\"");
					}
					else
					if (be != null && col.equals(MainMenu.NOTES))
					{
						bugTable.append("\"" + fixCSV(req, (String) be.getTraceField(MainMenu.NOTES), convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.REQUESTEDDUEDATE))
					{
						String s = "";
						if (bs.mRequestedDueDate != null) s = sdf.format(bs.mRequestedDueDate);
						bugTable.append("\"" + fixCSV(req, s, convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.ACTUALCOMPLETIONDATE))
					{
						String s = "";
						if (bs.mActualCompletionDate != null) s = sdf.format(bs.mActualCompletionDate);
						bugTable.append("\"" + fixCSV(req, s, convertForExcel) + "\"");
					}
					else
					if (col.equals(MainMenu.ESTIMATEDHOURS))
						bugTable.append(bs.mEstimatedHours);
					else
					if (col.equals(MainMenu.ACTUALHOURS))
						bugTable.append(bs.mActualHours);
					else
					if (col.equals(MainMenu.ELAPSEDTIME))
						bugTable.append(BugManager.getElapsedTime(bs));
					else
					if (col.equals(MainMenu.NOTIFYLIST))
						bugTable.append("\"" + fixCSV(req, bs.mNotifyList, convertForExcel) + "\"");
					else
					if (col.equals(MainMenu.REJECTEDCOUNT))
						bugTable.append(bs.mRejectedCount);
					else
					if (col.equals(MainMenu.PERCENTCOMPLETE))
						bugTable.append(bs.mPercentComplete);
					else
					if (col.equals(MainMenu.PARENT))
						bugTable.append(fixCSV(req, Project.getUniqueProjectId(bs.mParent, bs.mContextId),
							convertForExcel));
					else
					if (col.equals(MainMenu.LASTMODIFIEDBY))
					{
						String who = bs.mLastModifiedBy;
						// With exportAllValues the selected entry's author replaces the last
						// modifier; this cell is appended unquoted.
						if (exportAllValues)
							who = be.mWho;
						bugTable.append(who);
					}
					else
					if (col.equals(MainMenu.RANK))
						bugTable.append(bs.getRank());
					else
					if (col.intValue() < 0)
					{
						String value = "";
						RenderValueInterface rvi = (RenderValueInterface) req.getAttributeOrDefaultAsObject(
							"RenderValueInterface", null);
						// Negative codes are rendered by the request's RenderValueInterface, given
						// column index c; without one the cell is an empty quoted string.
						if (rvi != null)
							value = rvi
								.getValue(-1, req, bs, -1, null, columns, attr, pri, sdf, -1, false, true, "", true, true,
									c);
						bugTable.append("\"" + fixCSV(req, value, convertForExcel) + "\"");
					}
					else if (col.intValue() >= 100)
					{
						String value = getUserFieldValue(req, up, sdf, bs, be, col, sCol);
						bugTable.append("\"" + fixCSV(req, value, convertForExcel) + "\"");
					}
					// Entry ID after the last column
					if (be != null && historyId > 0 && historyColumn < 0 && c == columns.size() + historyColumn)
						bugTable.append("," + historyId);
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		bugTable.append("\n");

		return (bugTable.toString());
	}

	/**
	 * Returns a user field's current value from bs.mUserFields at index col-100, or "" when the
	 * bug has no user fields. Text areas are stripped and optionally trimmed, and comment text
	 * areas read the given entry. Custom fields resolve the ".n" sub-field, with a stored date for
	 * it taking precedence. Track fields give the full column string with <br> turned to newlines
	 * when exportRelatedTrackFullString is set. Vectors join with commas.
	 */
	public static String getUserFieldValue(Request req, UserProfile up, SimpleDateFormat sdf, BugStruct bs,
		BugEntry be, Integer col, String sCol)
	{
		String value = "";

		BugManager bm = BugManager.getInstance(bs.mContextId);
		if (bs.mUserFields != null)
		{
			Object obj = bs.mUserFields.get(new Integer(col.intValue() - 100));

			UserField uf = bm.getField(col.intValue() - 100);
			if (uf.mType == UserField.TEXTAREA_TYPE)
			{
				if (obj != null && obj.toString().indexOf(HtmlDescription.FIT_TINY) >= 0
					&& req.mCurrent.get("noHtmlStripping") == null)
					obj = CheckMail.strip(obj.toString());
				if (obj != null && mTrimTextFields)
					obj = obj.toString().trim();
			}

			// If it's a comment
			if (uf.mCommentField && uf.mType == UserField.TEXTAREA_TYPE && bs.mBugHistory != null)
			{
				value = "";
				try
				{
					// Comment fields read the value recorded on the given entry; a failure such as
					// a null be leaves the empty string.
					value = (String) be.getUserField(bs, col.intValue() - 100);
				}
				catch (Exception ex)
				{
				}
			}

			// A custom user field may hold multiple values
			if (uf != null && uf.mType == UserField.CUSTOM_TYPE) // custom column
			{
				int id = 0;
				try
				{
					id = Integer.parseInt(sCol.substring(sCol.indexOf(".") + 1));
					value = uf.customColumnValue(req, obj, id, bs);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}

				// If there is a date value, use it instead
				try
				{
					// A date stored for the sub-field replaces the text value in the export
					// format; lookup failures keep the text.
					Date d = uf.getCustomUserField().getDate(bs, id, 0);
					if (d != null) value = sdf.format(d);
				}
				catch (Exception e)
				{
				}
			}
			else if (obj != null)
			{
				if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
				{
					value = uf.getParentTrackFieldValue(req, bs);
				}
				else
				if ((uf.mType != UserField.PARENTTRACK_TYPE && uf.mType != UserField.CHILDTRACK_TYPE)
					|| ContextManager.getGlobalProperties(0).get("exportRelatedTrackFullString") == null)
				{
					if (obj instanceof String)
						value = obj.toString();
					else if (obj instanceof Long)
					{
						Date date = new Date(new Long(obj.toString()).longValue());
						value = sdf.format(date);
					}
					else if (obj instanceof Vector)
						value = Util.vector2String((Vector) obj, ",");
				}
				else
				{
					value = uf.getParentTrackColumnValue(req, bs, up);
					value = CheckMailSearch.substitute(value, "<br>", "\n");
				}
			}
		}
		return value;
	}

	/**
	 * Makes a title usable as an element name: spaces become '-', and only letters, digits and . ,
	 * - _ are kept. "Due Date (est)" becomes "Due-Date-est".
	 */
	public static String fixNameXML(String name)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; name != null && i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c == ' ')
				ret.append('-');
			else if (Character.isLetterOrDigit(c) || c == '.' || c == ',' || c == '-' || c == '_')
				ret.append(c);
		}
		return (ret.toString());
	}

	public static String fixValueXML(Object value)
	{
		// Null renders as an empty element body.
		if (value == null) return ("");
		return (fixValueXML(value.toString()));
	}

	/**
	 * Escapes the five XML special characters: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	public static String fixValueXML(String value)
	{
		StringBuffer ret = new StringBuffer();
		boolean convert = false;

		String charset = MyByteArrayOutputStream.getBugCharset();
		Properties props0 = ContextManager.getGlobalProperties(0);
		// Non-ASCII characters become decimal references unless the charset is UTF-8 and
		// exportAsUnicode is absent. For example, 'é' (233) becomes "&#0233;"; the leading zero
		// does not change the decimal value.
		if (!charset.toLowerCase().equals("utf-8") || props0.get("exportAsUnicode") != null)
			convert = true;
		for (int i = 0; value != null && i < value.length(); i++)
		{
			char c = value.charAt(i);

			if (c == '&')
				ret.append("&amp;");
			else
			if (c == '>')
				ret.append("&gt;");
			else
			if (c == '<')
				ret.append("&lt;");
			else
			if (c == '"')
				ret.append("&quot;");
			else
			if (c == '\'')
				ret.append("&apos;");
			else
			if (c > 0x7F && convert)
				ret.append("&#0" + (int)c + ";");
			else
				ret.append(c);
		}
		return (ret.toString());
	}

	/**
	 * Codes below 100 take their title from mTitleTable; higher codes take user field code-100's
	 * name, and name stays null when no such field exists.
	 */
	public static String xmlField(Request req, Integer field, String value, int contextId)
	{
		String name = null;
		if (field.intValue() < 100)
			name = (String) MainMenu.mTitleTable.get(field);
		else
		{
			UserField uf = ContextManager.getBugManager(contextId).getField(field.intValue() - 100);
			if (uf != null) name = uf.mName;
		}
		return (xmlField(req, name, value, contextId));
	}

	/**
	 * The name is substituted with the context's strings, then sanitized, and the value escaped;
	 * each element is indented four spaces and ends with a newline.
	 */
	public static String xmlField(Request req, String name, String value, int contextId)
	{
		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
		name = HttpHandler.subst(name, req, strings);
		name = fixNameXML(name);
		value = fixValueXML(value);
		return (new String("    <" + name + ">" + value + "</" + name + ">\n"));
	}

	/**
	 * Builds one <bug> element. Non-history columns become child elements in column order, and
	 * history-marked columns are gathered into one <History> block after them. Descriptions are
	 * not HTML-stripped here, negative column codes produce no element, and PARENT is the raw
	 * number.
	 */
	public static String generateBugRowXML(Request req, BugStruct bs, Vector columns, Hashtable attr, Hashtable pri,
		SimpleDateFormat sdf, UserProfile up, boolean descSep)
	{
		StringBuffer bugTable = new StringBuffer("");
		Vector historyColumns = new Vector();
		bugTable.append("  <bug>\n");

		// Get last history entry
		BugManager bm = ContextManager.getBugManager(bs.mContextId);
		BugEntry be = null;
		try
		{
			// The last entry is used for comment user fields; the history loop below reuses be for
			// each entry it visits.
			be = (BugEntry) bs.mBugHistory.lastElement();
		}
		catch (Exception ex)
		{
			// no last element (can happen)
		}

		for (int c = 0; c < columns.size(); c++)
		{
			try
			{
				String sCol = (String) columns.elementAt(c);

				Double dCol = Double.parseDouble(sCol);
				Integer col = new Integer(dCol.intValue());
				String HCheck = null;
				if (attr != null) HCheck = (String) attr.get("HistCheck" + sCol);

				// Organize historical fields into a 'History' property
				if (HCheck != null && HCheck.equals(sCol))
					historyColumns.addElement(sCol);
				else if (col.equals(MainMenu.ID))
					bugTable.append(xmlField(req, col, Project.getUniqueProjectId(bs), bs.mContextId));
				else if (col.equals(MainMenu.SUBJECT))
					bugTable.append(xmlField(req, col, bs.mSubject, bs.mContextId));
				else if (col.equals(MainMenu.ASSIGNEDTO))
					bugTable.append(xmlField(req, col, bs.mCurrentAssignedTo, bs.mContextId));
				else if (col.equals(MainMenu.ENTEREDDATE))
					bugTable.append(xmlField(req, col, sdf.format(bs.mDateEntered), bs.mContextId));
				else if (col.equals(MainMenu.ENTEREDBY))
					bugTable.append(xmlField(req, col, bs.mEnteredBy, bs.mContextId));
				else if (col.equals(MainMenu.PROJECT))
					bugTable.append(xmlField(req, col, bs.mProject, bs.mContextId));
				else if (col.equals(MainMenu.AREA))
					bugTable.append(xmlField(req, col, bs.mArea, bs.mContextId));
				else if (col.equals(MainMenu.VERSION))
					bugTable.append(xmlField(req, col, bs.mVersion, bs.mContextId));
				else if (col.equals(MainMenu.ENVIRONMENT))
					bugTable.append(xmlField(req, col, bs.mEnvironment, bs.mContextId));
				else if (col.equals(MainMenu.DATELASTMODIFIED))
					bugTable.append(xmlField(req, col, sdf.format(bs.mDateLastModified), bs.mContextId));
				else if (col.equals(MainMenu.STATUS))
					bugTable.append(xmlField(req, col, bs.mCurrentStatus, bs.mContextId));
				else if (col.equals(MainMenu.PRIORITY))
					bugTable.append(xmlField(req, col, (String) pri.get(Integer.toString(bs.mPriority)), bs.mContextId));
				else if (col.equals(MainMenu.FIRSTDESCRIPTION))
				{
					String sDesc = "";
					try
					{
						bs = bm.getFullBug(bs.mId);
						sDesc = bs.firstDescription(up);
					}
					catch (Exception e)
					{
					}
					bugTable.append(xmlField(req, col, sDesc, bs.mContextId));
					bs.clearBugEntries();
				}
				else if (col.equals(MainMenu.LASTDESCRIPTION))
				{
					String sDesc = "";
					try
					{
						bs = bm.getFullBug(bs.mId);
						sDesc = bs.lastDescription(up);
					}
					catch (Exception e)
					{
					}
					bugTable.append(xmlField(req, col, sDesc, bs.mContextId));
					bs.clearBugEntries();
				}
				else if (col.equals(MainMenu.DESCRIPTION))
				{
					String sDesc = "";
					String toAdd = "";
					try
					{
						bs = bm.getFullBug(bs.mId);
						for (int i = 0; i < bs.mBugHistory.size(); i++)
						{
							BugEntry descBe = (BugEntry) bs.mBugHistory.elementAt(i);
							toAdd = "" + descBe.mDescription;
							if (toAdd.trim().length() > 0)
							{
								toAdd = toAdd + "\n"; // always a good separator if maintaining spacing
								if (descSep) sDesc += MainMenu.getDescSep(sdf, descBe);
								sDesc += toAdd;
							}
						}
					}
					catch (Exception e)
					{
					}
					bugTable.append(xmlField(req, col, sDesc, bs.mContextId));
					bs.clearBugEntries();
				}
				else if (col.equals(MainMenu.ATTACHMENTS))
				{
					// The attachment text has its <BR> tags removed before escaping.
					String sAttach = ModifyBug.getAttachText("" + bs.mId, bs.mContextId);
					sAttach = Util.replaceString(sAttach, "<BR>", "");
					bugTable.append(xmlField(req, col, sAttach, bs.mContextId));
				}
				else if (col.equals(MainMenu.REQUESTEDDUEDATE))
				{
					String s = "";
					if (bs.mRequestedDueDate != null) s = sdf.format(bs.mRequestedDueDate);
					bugTable.append(xmlField(req, col, s, bs.mContextId));
				}
				else if (col.equals(MainMenu.ACTUALCOMPLETIONDATE))
				{
					String s = "";
					if (bs.mActualCompletionDate != null) s = sdf.format(bs.mActualCompletionDate);
					bugTable.append(xmlField(req, col, s, bs.mContextId));
				}
				else if (col.equals(MainMenu.ESTIMATEDHOURS))
					bugTable.append(xmlField(req, col, Double.toString(bs.mEstimatedHours), bs.mContextId));
				else if (col.equals(MainMenu.ACTUALHOURS))
					bugTable.append(xmlField(req, col, Double.toString(bs.mActualHours), bs.mContextId));
				else if (col.equals(MainMenu.ELAPSEDTIME))
					bugTable.append(xmlField(req, col, "" + BugManager.getElapsedTime(bs), bs.mContextId));
				else if (col.equals(MainMenu.NOTIFYLIST))
					bugTable.append(xmlField(req, col, bs.mNotifyList, bs.mContextId));
				else if (col.equals(MainMenu.REJECTEDCOUNT))
					bugTable.append(xmlField(req, col, "" + bs.mRejectedCount, bs.mContextId));
				else if (col.equals(MainMenu.PERCENTCOMPLETE))
					bugTable.append(xmlField(req, col, Double.toString(bs.mPercentComplete), bs.mContextId));
				else if (col.equals(MainMenu.PARENT))
					bugTable.append(xmlField(req, col, Long.toString(bs.mParent), bs.mContextId));
				else if (col.equals(MainMenu.LASTMODIFIEDBY))
					bugTable.append(xmlField(req, col, bs.mLastModifiedBy, bs.mContextId));
				else if (col.intValue() >= 100)
				{
					String value = getUserFieldValue(req, up, sdf, bs, be, col, sCol);
					bugTable.append(xmlField(req, col, value, bs.mContextId));
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

		// Export bug history as a sub-object
		if (historyColumns.size() > 0)
		{
			// Get full bug record if needed
			try
			{
				// A failed full load is logged, and the history loop then uses whatever entries bs
				// already holds.
				bs = bm.getFullBug(bs.mId);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}

			StringBuffer hisBuf = new StringBuffer("");
			hisBuf.append("    <History>\n");
			// Entries are written oldest first, each with a 1-based <Index>, and in each entry the
			// history columns keep their selection order.
			for (int h = 0; h < bs.mBugHistory.size(); h++)
			{
				be = (BugEntry) bs.mBugHistory.elementAt(h);
				hisBuf.append("      <Entry>\n");
				hisBuf.append("        <Index>" + (h + 1) + "</Index>\n");
				for (int c = 0; c < historyColumns.size(); c++)
				{
					try
					{
						String sCol = (String) historyColumns.elementAt(c);
						Double dCol = Double.parseDouble(sCol);
						Integer col = new Integer(dCol.intValue());

						String value = "", name = "";
						if (col.intValue() < 100) // Non user field
						{
							name = (String) MainMenu.mTitleTable.get(col);
							Field f = (Field) MainMenu.mHistoryFieldList.get(col);
							Object val = f.get(be);
							if (val != null) value = val.toString();

							// Date columns use fixHistoryDate with the user profile instead of the
							// export date format.
							if (col.equals(MainMenu.DATELASTMODIFIED) || col.equals(MainMenu.ENTEREDDATE)
								|| col.equals(MainMenu.REQUESTEDDUEDATE) || col.equals(MainMenu.ACTUALCOMPLETIONDATE))
							{
								Date date = (Date) val;
								value = ModifyBug.fixHistoryDate(date, up);
							}

							// The two extra spaces nest each field under <Entry>, adding to
							// xmlField's four.
							hisBuf.append("  " + xmlField(req, name, value, bs.mContextId));
						}
						else
						// User field
						{
							UserField uf = bm.getField(col.intValue() - 100);
							if (uf != null) name = uf.mName;
							Object obj = be.getUserField(bs, col.intValue() - 100);
							// Only String and Long user values are rendered; any other type gives
							// an empty element.
							if (obj instanceof String)
								value = obj.toString();
							else if (obj instanceof Long)
							{
								Date date = new Date(new Long(obj.toString()).longValue());
								value = ModifyBug.fixHistoryDate(date, up);
							}
							hisBuf.append("  " + xmlField(req, name, value, bs.mContextId));
						}
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
				hisBuf.append("      </Entry>\n");
			}
			hisBuf.append("    </History>\n");
			bugTable.append(hisBuf.toString());
			// Entries are cleared after the block, matching the per-column loads above.
			bs.clearBugEntries();
		}

		// Closing tag is always written, even when every column failed and was logged.
		bugTable.append("  </bug>\n");

		return (bugTable.toString());
	}
}
