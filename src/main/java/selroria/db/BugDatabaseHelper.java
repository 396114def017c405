/*
 * Loads and saves the bugs of one context in four database tables: bug structs, their history
 * entries, and the user field values of each. One helper per context id is kept in a static table
 * and handed out by getInstance. At startup initData either marks old bugs archived or loads all
 * unarchived bugs in chunks of ascending struct ids, and initDataLoadBugRange joins the four
 * tables in memory for each chunk before adding the bugs to the BugManager. loadBug reads one bug
 * fully on demand, storeBug rewrites a bug's rows in a single transaction, and the archive methods
 * flip the FBT_ARCHIVED column. Each operation opens its own connection, passes it to the table
 * accessors with setConnection, and closes it in a finally block.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugEntry;
import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMail;
import com.other.Context;
import com.other.ContextManager;
import com.other.Debug;
import com.other.ExceptionHandler;
import com.other.IBugStorageHelper;
import com.other.ModifyBug;
import com.other.Project;
import com.other.Request;
import com.other.UserField;
import com.other.Util;
import com.other.lucene.LuceneSearch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Database access calls for bugs.
 */
public class BugDatabaseHelper extends DatabaseHelper implements IBugStorageHelper {
	/**
	 * The singleton lookup hashtable.
	 */
	private static Hashtable mInstanceTable = new Hashtable();

	/*
	 * Required accessor methods.
	 */
	public DatabaseAccessMethods mBugStructTable;

	/**
	 * History rows, one per bug entry, with 23 columns; column 2 holds the struct id of the owning
	 * bug.
	 */
	public DatabaseAccessMethods mBugStructEntryTable;

	/**
	 * Current user field values of each bug; column 2 is the struct id and column 3 the field id.
	 */
	public DatabaseAccessMethods mBugUserFieldTable;

	/**
	 * User field values of each history entry; column 3 links to FBT_STRUCT_ENTRY_ID and column 4
	 * is the field id.
	 */
	public DatabaseAccessMethods mBugUserFieldEntryTable;

	/* Chunk size. */
	public static int RANGE = 1000;

	/* For debugging only. */
	public int mClearCount = 0;

	/**
	 * Counts the bugs whose history was joined in initDataLoadBugRange; mClearCount counts those
	 * whose history was then dropped for exceeding the cache size.
	 */
	public int mLoadCount = 0;

	/**
	 * For debugging and benchmarking.
	 */
	public static boolean mOutputDbTestInfo = false;

	/**
	 * Set by initData from the dbStartupLogging property, and gates the output of both logTime and
	 * logIncrementAverage.
	 */
	public boolean mDoLogTime = false;

	/**
	 * Running totals of elapsed milliseconds keyed by label, created on first use.
	 */
	public Hashtable mLogAverages = null;

	/**
	 * Number of the chunk initData is loading, starting at 1; used as the divisor for per-chunk
	 * averages.
	 */
	public int mRangeIndex = 0;

	/**
	 * For debugging.
	 */
	public static final DecimalFormat TIME_FORMAT = new DecimalFormat("#,##0.0000000000");

	/**
	 * Constructor.
	 */
	private BugDatabaseHelper(BugManager bm) {
		// The column arrays below must stay in the order rows are read: populateBsFromStruct,
		// getBugEntry and the addUserField methods index rows by these positions, and storeBug
		// sizes its insert arrays from their lengths.
		super(bm);
		// init bug struct table
		String[] bugStructNames = { "CONTEXT_ID", "FBT_STRUCT_ID", "FBT_SUBJECT", "FBT_ASSIGNEDTO", "FBT_STATUS", "FBT_PRIORITY", "FBT_PROJECT",
		    "FBT_AREA", "FBT_ENVIRONMENT", "FBT_VERSION", "FBT_ENTEREDBY", "FBT_NOTIFYLIST", "FBT_PARENT_ID", "FBT_REQUESTED_DUE_DATE",
		    "FBT_ACTUAL_COMPLETION_DATE", "FBT_ESTIMATED_HOURS", "FBT_ACTUAL_HOURS", "FBT_PERCENT_COMPLETE", "FBT_ARCHIVED", "FBT_DIRTY" };
		// A 7-element row is treated by getBugEntry as a short select of only the first seven of
		// these 23 columns.
		String[] bugStructEntryNames = { "CONTEXT_ID", "FBT_STRUCT_ENTRY_ID", "FBT_STRUCT_ID", "FBT_WHO", "FBT_DATE_WHEN", "FBT_STATUS", "FBT_ASSIGNEDTO",
		    "FBT_DESCRIPTION", "FBT_SUBJECT", "FBT_PRIORITY", "FBT_PROJECT", "FBT_AREA", "FBT_ENVIRONMENT", "FBT_VERSION", "FBT_NOTIFYLIST",
		    "FBT_PARENT_ID", "FBT_REQUESTED_DUE_DATE", "FBT_ACTUAL_COMPLETION_DATE", "FBT_ESTIMATED_HOURS", "FBT_ACTUAL_HOURS", "FBT_PERCENT_COMPLETE",
		    "FBT_ATTACHMENTS", "FBT_NOTES" };
		String[] bugUserFieldNames = { "CONTEXT_ID", "FBT_USER_FIELD_ID", "FBT_STRUCT_ID", "FBT_FIELD_ID", "FBT_STRING_VALUE", "FBT_DATE_VALUE",
		    "FBT_NUMBER_VALUE" };
		String[] bugUserFieldEntryNames = { "CONTEXT_ID", "FBT_USER_FIELD_ENTRY_ID", "FBT_STRUCT_ID", "FBT_STRUCT_ENTRY_ID", "FBT_FIELD_ID",
		    "FBT_STRING_VALUE", "FBT_DATE_VALUE", "FBT_NUMBER_VALUE" };

		// Each accessor is bound to one table name and its column list; the connection is attached
		// later with setConnection.
		mBugStructTable = new DatabaseAccessMethods("FBT_BUG_STRUCT", bugStructNames);
		mBugStructEntryTable = new DatabaseAccessMethods("FBT_BUG_STRUCT_ENTRY", bugStructEntryNames);
		mBugUserFieldTable = new DatabaseAccessMethods("FBT_BUG_USER_FIELD", bugUserFieldNames);
		mBugUserFieldEntryTable = new DatabaseAccessMethods("FBT_BUG_USER_FIELD_ENTRY", bugUserFieldEntryNames);
	}

	/**
	 * Fixed HTML fragment shown when a data access call fails.
	 */
	public String getDataAccessError() {
		return "<B>Bug Data Access Error.  Database connection lost</B><P>";
	}

	/**
	 * Initializes all database access methods with specified connection. If connection changes, this should be
	 * called.
	 */
	public void setTableConnections(Connection conn) throws Exception {
		// All four accessors get the same connection, so in storeBug every delete and insert runs
		// in one transaction and commits or rolls back together.
		mBugStructTable.setConnection(conn);
		mBugStructEntryTable.setConnection(conn);
		mBugUserFieldTable.setConnection(conn);
		mBugUserFieldEntryTable.setConnection(conn);
	}

	/**
	 * Preferred way to get access to this helper.
	 */
	public static BugDatabaseHelper getInstance(BugManager bm) {
		// Keyed by context id, so each context gets one helper that later calls reuse.
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			BugDatabaseHelper instance = new BugDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			// When the inherited mOutputDbInfo flag is false, test() is run once and both its
			// result and any exception are discarded.
			if (!mOutputDbInfo) {
				try {
					instance.test();
				} catch (Exception ex) {
				}
			}
			// The static flag makes the driver info appear once across all contexts, and only
			// after test() succeeds; if it throws, the flag stays false and the next new context
			// tries again.
			if (!mOutputDbTestInfo) {
				try {
					ExceptionHandler.addMessage("DB Driver info - " + instance.test());
					mOutputDbTestInfo = true;
				} catch (Exception ex) {
				}
			}
			// initProps runs once for each newly created helper.
			initProps();
		}
		return (BugDatabaseHelper) mInstanceTable.get(i);
	}

	/**
	 * For debugging.
	 */
	public static void outputMem() {
		// Dividing by 1000 twice makes M mean millions of bytes, so 268435456 bytes prints as
		// 268.44M.
		DecimalFormat memFormat = new DecimalFormat("0.00M");
		Runtime rt = Runtime.getRuntime();
		ExceptionHandler.addMessage("Total Memory: " + memFormat.format(rt.totalMemory() / 1000.0 / 1000.0));
		ExceptionHandler.addMessage("Free Memory:  " + memFormat.format(rt.freeMemory() / 1000.0 / 1000.0));
	}

	/**
	 * Logs time difference if enabled.
	 */
	public void logTime(long startTime, long endTime, String message) {
		// Callers can time every step freely; nothing is printed unless dbStartupLogging set
		// mDoLogTime.
		if (!mDoLogTime) {
			return;
		}
		// Elapsed milliseconds become seconds, so 1500 ms prints as 1.5000000000s.
		endTime -= startTime;
		double seconds = endTime / 1000.0;
		ExceptionHandler.addMessage(message + ": " + TIME_FORMAT.format(seconds) + "s");
	}

	/**
	 * Does not log unless time is loggable AND log is true.
	 */
	public void logIncrementAverage(String key, long time, boolean log) {
		// Passing -1 makes the other overload divide by mRangeIndex.
		logIncrementAverage(key, time, log, -1);
	}

	/**
	 * Does not log unless time is loggable AND log is true.
	 */
	public void logIncrementAverage(String key, long time, boolean log, int altIndex) {
		// The total is summed even when logging is off, so turning logging on later still reports
		// averages over all chunks.
		if (mLogAverages == null) {
			mLogAverages = new Hashtable();
		}
		Long current = (Long) mLogAverages.get(key);
		if (current != null) {
			time += current.longValue();
		}
		mLogAverages.put(key, new Long(time));
		if (mDoLogTime && log) {
			// With -1 the divisor is the current chunk number, so 900 ms summed over 3 chunks
			// prints 0.3s; with an explicit index the key is removed so the next sum starts again
			// from zero.
			if (altIndex == -1) {
				altIndex = mRangeIndex;
			} else {
				mLogAverages.remove(key);
			}
			ExceptionHandler.addMessage(key + " average r" + altIndex + ": " + TIME_FORMAT.format(time / 1000.0 / altIndex) + "s");
		}
	}

	// The largest value for each chunk (number of characters).
	private long maxBsChunkSize = 0;

	/**
	 * Largest chunk per table, in characters as measured by calculateDbChunkSize; only filled when
	 * dbStartupSizeLogging is set.
	 */
	private long maxBseChunkSize = 0;

	private long maxUfChunkSize = 0;

	private long maxUfeChunkSize = 0;

	// The total of each chunk.
	private long totalBsChunkSize = 0;

	/**
	 * Summed over all chunks and divided by mRangeIndex for the averages printed at the end of
	 * initData.
	 */
	private long totalBseChunkSize = 0;

	private long totalUfChunkSize = 0;

	private long totalUfeChunkSize = 0;

	// Total time spent in database selects while loading.
	private long totalContextDbLoadTime = 0;

	/**
	 * Loads the bugs of this context into memory, or auto archives them if configured.
	 */
	public void initData() throws Exception {
		// Properties of context 0 serve as global settings throughout this class.
		Properties props = ContextManager.getGlobalProperties(0);
		// Startup stops with an exception whenever addChildToIdPrefix is set.
		if (props.get("addChildToIdPrefix") != null) {
			throw new Exception("ERROR : mChildList/mChildPosition can not be saved because not implemented in schema yet! ");
		}
		// The in-memory list is emptied first so a reload does not keep bugs from an earlier load.
		mBugManager.resetBugList();
		// In test mode the archive list is built and counted but archiveBug is never called.
		if (!BugManager.mAutoArchiveComplete && BugManager.mAutoArchiveTest && mContextId == 0) {
			ExceptionHandler.addMessage("TESTING auto archive. No bugs/attachments will actually be archived!");
		}
		Date autoArchiveByDateEntered = null;
		long startTime = 0;
		// This branch always returns, so on an auto-archive run no bugs are loaded into memory.
		if (!BugManager.mAutoArchiveComplete && props.get("autoArchiveBugsByDateEntered") != null) {
			String dateString = (String) props.get("autoArchiveBugsByDateEntered");
			try {
				// The date must use the yyyy/MM/dd pattern; on a parse failure a message is logged
				// and the method returns without archiving or loading.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				autoArchiveByDateEntered = sdf.parse(dateString);
			} catch (Exception ex) {
				ExceptionHandler.addMessage(" -- Context " + mContextId + " Autoarchive date bad formatting! Please correct and try again.");
				return;
			}
			ExceptionHandler.addMessage(" -- Context " + mContextId + " Autoarchiving bugs");
			// Static list keyed by bug id; the value "1" only marks the bug as a candidate.
			BugManager.mAutoArchiveList = new Hashtable();
			Connection conn = getConnection();
			try {
				mBugStructEntryTable.setConnection(conn);
				// Use the first history entry found for each bug as its entered date.
				Vector v = mBugStructEntryTable.multiSelect(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), 7, "FBT_STRUCT_ENTRY_ID");
				for (int c = 0; c < v.size(); c++) {
					try {
						Object out[] = (Object[]) v.elementAt(c);
						// Column 2 of an entry row is the struct id; bugs already in the list are
						// skipped, so only their lowest-id entry decides.
						Long id = new Long(getLong(out[2]));
						if (BugManager.mAutoArchiveList.get(id) == null) {
							BugEntry be = getBugEntry(out);
							// A bug is a candidate only if that first entry is strictly before the
							// configured date.
							if (be.mWhen.before(autoArchiveByDateEntered)) {
								BugManager.mAutoArchiveList.put(id, "1");
							}
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}
			} finally {
				DatabaseHelper.closeConnection(conn);
			}
			
			// Second pass over the struct rows removes candidates that are already archived, so
			// archiveBug is not called for them.
			startTime = System.currentTimeMillis();
			conn = getConnection();
			try {
				mBugStructTable.setConnection(conn);
				Vector v = mBugStructTable.multiSelect(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId));
				totalContextDbLoadTime += System.currentTimeMillis() - startTime;

				for (int c = 0; c < v.size(); c++) {
					try {
						Object out[] = (Object[]) v.elementAt(c);
						BugStruct bs = new BugStruct(getInt(out[0]));
						bs.mId = getLong(out[1]);
						Long id = new Long(bs.mId);
						// Only candidates are populated; other rows are skipped after reading
						// their ids.
						if (BugManager.mAutoArchiveList.get(id) != null) {
							populateBsFromStruct(bs, out);
							if (bs.mArchived == 1) {
								BugManager.mAutoArchiveList.remove(id);
							}
						}
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				}
			} finally {
				DatabaseHelper.closeConnection(conn);
			}
			ExceptionHandler.addMessage(" -- Context " + mContextId + " Autoarchive found " + BugManager.mAutoArchiveList.size() + " bugs to archive");
			if (BugManager.mAutoArchiveTest) {
				return;
			}
			// Each remaining id is archived in its own transaction, and its bug file is deleted,
			// through archiveBug.
			Enumeration e = BugManager.mAutoArchiveList.keys();
			while (e.hasMoreElements()) {
				Long id = (Long) e.nextElement();
				archiveBug(id.longValue());
			}
			return;
		}
		// Template data is read through the file-based helper of this bug manager before the
		// database load starts.
		readDataFromTemplate(BugFileHelper.getInstance(mBugManager));
	
		Date loadStart = new Date();
		if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
			ExceptionHandler.addMessage(" Context " + mContextId + " Loading bugs");
		}
		int skip = -1;
		if (mContextId == skip) {
			ExceptionHandler.addMessage(" Context " + mContextId + " SKIPPING bugs");
			return;
		}
	
		Connection conn = null;
		Date onlyLoadCreatedAfterDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		try {
			// The key carries the context id, for example track3OnlyLoadCreatedAfterDate for
			// context 3; a missing or unparsable value is swallowed and leaves the date null, so
			// every chunk is loaded.
			onlyLoadCreatedAfterDate = sdf.parse((String) ContextManager.getGlobalProperties(0).get("track" + mContextId + "OnlyLoadCreatedAfterDate"));
			if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
				ExceptionHandler.addMessage(" Context " + mContextId + " ONLY loading bugs created after "
				    + ContextManager.getGlobalProperties(0).get("track" + mContextId + "OnlyLoadCreatedAfterDate"));
			}
		} catch (Exception e) {
		}
	
		try {
			startTime = System.currentTimeMillis();
			// Select the ids and the name of the values.
			conn = getConnection();
			mBugStructTable.setConnection(conn);
			// Count of unarchived bugs, used only for the startup message.
			int numBugs = mBugStructTable.countRows(conn, "FBT_ARCHIVED", 0L, new Integer(mBugManager.mContextId));
			totalContextDbLoadTime += System.currentTimeMillis() - startTime;

			if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
				ExceptionHandler.addMessage(" -- Number of bugs: " + numBugs);
			}
			// Output timings
			mDoLogTime = (ContextManager.getGlobalProperties(0).get("dbStartupLogging")) != null;
			startTime = System.currentTimeMillis();
			// Two columns ordered by struct id give rows of context and id in ascending id order,
			// so a chunk can be described by its first and last id and loaded by range.
			Vector bugIds = mBugStructTable.multiSelect(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), 2, "FBT_STRUCT_ID", "FBT_ARCHIVED");
			long endTime = System.currentTimeMillis();
			totalContextDbLoadTime += endTime - startTime;
			logTime(startTime, endTime, "BS select");
	
			Hashtable theTable = new Hashtable();
	
			try {
				// The fetch size is static on AdminDatabase and stays unchanged if the property is
				// missing or not a number.
				AdminDatabase.mFetchSize = Integer.parseInt((String) ContextManager.getGlobalProperties(mContextId).get("dbFetchSize"));
			} catch (Exception ex) {
			}
	
			try {
				// Clamped to 50..100000, so 20 becomes 50; RANGE is static, so the value also
				// applies to contexts loaded afterwards.
				RANGE = Integer.parseInt((String) ContextManager.getGlobalProperties(mContextId).get("dbStartupChunkSize"));
				if (RANGE < 50) {
					RANGE = 50;
				}
				if (RANGE > 100000) {
					RANGE = 100000;
				}
			} catch (Exception ex) {
			}
	
			// Load range for each of the tables.
			int first = 0;
			// Bounds are inclusive positions in bugIds: 2500 rows with RANGE 1000 give positions
			// 0-999, 1000-1999 and 2000-2499.
			int last = RANGE - 1;
			if (last >= (bugIds.size())) {
				last = bugIds.size() - 1;
			}
			mRangeIndex = 0;

			// Performance testing.
			maxBsChunkSize = 0;
			maxBseChunkSize = 0;
			maxUfChunkSize = 0;
			maxUfeChunkSize = 0;

			totalBsChunkSize = 0;
			totalBseChunkSize = 0;
			totalUfChunkSize = 0;
			totalUfeChunkSize = 0;

			// The condition only guards an empty result; the loop ends through the break once
			// first passes last.
			while (bugIds.size() != 0) {
				mRangeIndex++;
				startTime = System.currentTimeMillis();
				Object[] firstRow = (Object[]) bugIds.elementAt(first);
				Object[] lastRow = (Object[]) bugIds.elementAt(last);
	
				// Chunks are loaded by id range, so archived bugs whose ids fall between firstId
				// and lastId are selected too and are dropped later by their archived flag.
				long firstId = getLong(firstRow[1]);
				long lastId = getLong(lastRow[1]);
	
				boolean skipThisRange = false;
				if (onlyLoadCreatedAfterDate != null) {
					/* See if we can load just the last bug. */
					BugStruct bs = loadBug(lastId, true);
					// Only the chunk's last bug is checked, so the whole chunk is skipped when
					// that bug was entered before the cutoff.
					if (bs.mDateEntered.before(onlyLoadCreatedAfterDate)) {
						skipThisRange = true;
						if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
							ExceptionHandler.addMessage(" -- Context " + mContextId + " SKIPPING bugs " + (first + 1) + " to " + (last + 1) + " (IDs " + firstId
							    + " to " + lastId + ")");
						}
					}
				}
				endTime = System.currentTimeMillis();
				// Per-chunk average of the time spent finding the chunk's id bounds.
				logIncrementAverage("BS range IDs", endTime - startTime, true);
	
				if (!skipThisRange) {
					if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
						ExceptionHandler.addMessage(" -- Context " + mContextId + " processing bugs " + (first + 1) + " to " + (last + 1) + " (IDs "
						    + firstId + " to " + lastId + ")");
					}
	
					initDataLoadBugRange(conn, firstId, lastId);
				}
				// Moves to the next chunk, so last 999 gives first 1000 and last 1999, capped at
				// the final position.
				first = last + 1;
				last = last + RANGE;
				if (last >= (bugIds.size())) {
					last = bugIds.size() - 1;
				}
				// After the final chunk first equals bugIds.size() and last is one less, which
				// ends the loop.
				if (first > last) {
					break;
				}
			}
	
			if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
				ExceptionHandler.addMessage(" -- finished loading bugs at " + ModifyBug.getShortDateTimeFormat(null).format(new Date()) + ", started at "
				    + ModifyBug.getShortDateTimeFormat(null).format(loadStart));
				if (maxBsChunkSize > 0) {
					// Sizes are shown in thousands of characters, averages are per chunk, and DBLT
					// is the total select time in minutes, so 90000 ms prints 1.5.
					ExceptionHandler.addMessage("C" + mContextId + " chunk stats: \n" + "BS max:  " + (maxBsChunkSize / 1000) + "K" + " (" + (totalBsChunkSize / 1000) + "K total)" + "\nBS avg:  " + ((totalBsChunkSize / mRangeIndex / 1000)) + "K" + "\nBSe max: "
					    + (maxBseChunkSize / 1000) + "K" + " (" + (totalBseChunkSize / 1000) + "K total)" + "\nBSe avg: " + (totalBseChunkSize / mRangeIndex / 1000) + "K" + "\nUF max:  " + (maxUfChunkSize / 1000) + "K" + " (" + (totalUfChunkSize / 1000) + "K total)" + "\nUF avg:  " + (totalUfChunkSize / mRangeIndex / 1000) + "K"
					    + "\nUFe max: " + (maxUfeChunkSize / 1000) + "K" + " (" + (totalUfeChunkSize / 1000) + "K total)" + "\nUFe avg: " + (totalUfeChunkSize / mRangeIndex / 1000) + "K" + "\nDBLT:    " + ((double)totalContextDbLoadTime / 1000 / 60));
				}
				outputMem();
			}
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}
	
	/**
	 * Adds the string length of every non-null column from index 2 on, leaving out the context and
	 * id columns; a row of context, id, "abc", null, 12 adds 3 + 2 = 5.
	 */
	private long calculateDbChunkSize(Vector v) {
		long vSize = 0;
		for (int i = 0 ; i < v.size() ; i++) {
			Object oArray[] = (Object[])v.get(i);
			for (int j = 2 ; j < oArray.length ; j++) {
				try {
					Object s = oArray[j];
					if (null != s) {
						vSize += s.toString().length();
					}
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}
		return vSize;
	}

	/**
	 * Loads the specified range of bugs into memory.
	 */
	public void initDataLoadBugRange(Connection conn, long firstId, long lastId) throws Exception {
		// Process the bug structs.
		mBugStructTable.setConnection(conn);
		// Four passes run over the same id range in a fixed order: structs are added to the
		// manager first so later passes can find them, and history entries are collected by entry
		// id before the history user-field rows that look them up.
		Vector v = null;
		
		long size = 0;
		int c = 0;
		long startTime = System.currentTimeMillis();
		// The older form passes the context and id bounds as strings instead of Integer and Long
		// objects.
		boolean useOldMultiSelectRange = (ContextManager.getGlobalProperties(0).get("useOldMultiSelectRange") != null);
		if (useOldMultiSelectRange) {
			v = mBugStructTable.multiSelectRange(conn, "CONTEXT_ID", ""+mBugManager.mContextId, "FBT_STRUCT_ID", ""+firstId, ""+lastId, mBugStructTable.getFieldNames().length, "FBT_STRUCT_ID");
		} else {
			v = mBugStructTable.multiSelectRange(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), "FBT_STRUCT_ID", new Long(firstId), new Long(lastId),
			    mBugStructTable.getFieldNames().length, "FBT_STRUCT_ID");
		}
		long endTime = System.currentTimeMillis();
		totalContextDbLoadTime += endTime - startTime;

		boolean outputSizes = ContextManager.getGlobalProperties(0).get("dbStartupSizeLogging") != null;
		if (outputSizes) {
			long cSize = calculateDbChunkSize(v);
			totalBsChunkSize += cSize;
			if (cSize > maxBsChunkSize) {
				maxBsChunkSize = cSize;
			}
			ExceptionHandler.addMessage(" BS chunk size: " + cSize);
		}
		logIncrementAverage("BS range select", endTime - startTime, true);
		for (c = 0; c < v.size(); c++) {
			try {
				startTime = System.currentTimeMillis();
				Object out[] = (Object[]) v.elementAt(c);

				// Column 0 is the context id and column 1 the struct id; populateBsFromStruct
				// fills the rest.
				BugStruct bs = new BugStruct(getInt(out[0]));
				bs.mId = getLong(out[1]);

				populateBsFromStruct(bs, out);

				endTime = System.currentTimeMillis();
				// Archived structs in the range are read but not added to memory.
				if (bs.mArchived == 0) {
					mBugManager.addBug(bs);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		/**
		 * Now go and add in the user field info.
		 */
		Hashtable theTable = mBugManager.getBugList();
		// theTable is the manager's live bug list, so it holds the structs just added in this
		// chunk along with earlier ones.
		startTime = System.currentTimeMillis();
		mBugUserFieldTable.setConnection(conn);
		if (useOldMultiSelectRange) {
			v = mBugUserFieldTable.multiSelectRange(conn, "CONTEXT_ID", ""+mBugManager.mContextId, "FBT_STRUCT_ID", ""+firstId, ""+lastId, mBugUserFieldTable.getFieldNames().length,
			    "FBT_STRUCT_ID");
		} else {
			v = mBugUserFieldTable.multiSelectRange(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), "FBT_STRUCT_ID", new Long(firstId), new Long(lastId),
			    mBugUserFieldTable.getFieldNames().length, "FBT_STRUCT_ID");
		}
		endTime = System.currentTimeMillis();
		totalContextDbLoadTime += endTime - startTime;
		if (outputSizes) {
			long cSize = calculateDbChunkSize(v);
			totalUfChunkSize += cSize;
			if (cSize > maxUfChunkSize) {
				maxUfChunkSize = cSize;
			}
			ExceptionHandler.addMessage(" UF chunk size: " + cSize);
		}
		logIncrementAverage("UF select", endTime - startTime, true);
		for (c = 0; c < v.size(); c++) {
			try {
				startTime = System.currentTimeMillis();
				Object out[] = (Object[]) v.elementAt(c);
				// User field rows of bugs that were not added, such as archived ones, are skipped.
				Long id = new Long(getLong(out[2]));
				BugStruct bs = (BugStruct) theTable.get(id);
				if (bs == null) {
					continue;
				}
				addUserFieldToBug(bs, out);
				endTime = System.currentTimeMillis();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		/**
		 * Now get the data from the support tables and start adding that info.
		 */
		Hashtable bugEntryTable = new Hashtable();
		// bugEntryTable maps entry id to entry for the user-field history pass;
		// bugIdToBugEntryTable groups the entries by bug id for the final join.
		Hashtable bugIdToBugEntryTable = new Hashtable();

		// dbSkipEntry names one row index of this chunk's history result to skip, so "42" skips
		// the 43rd row; the index restarts at 0 in every chunk.
		String skipEntry = (String) ContextManager.getGlobalProperties(0).get("dbSkipEntry");
		startTime = System.currentTimeMillis();
		if (useOldMultiSelectRange) {
			v = mBugStructEntryTable.multiSelectRange(conn, "CONTEXT_ID", ""+mBugManager.mContextId, "FBT_STRUCT_ID", ""+firstId, ""+lastId,
			    mBugStructEntryTable.getFieldNames().length, "FBT_STRUCT_ENTRY_ID");
		} else {
			// Ordering by entry id makes each bug's list below come out in entry id order.
			v = mBugStructEntryTable.multiSelectRange(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), "FBT_STRUCT_ID", new Long(firstId),
			    new Long(lastId), mBugStructEntryTable.getFieldNames().length, "FBT_STRUCT_ENTRY_ID");
		}
		if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
			ExceptionHandler.addMessage(" -- adding history - " + v.size() + " entries");
		}
		endTime = System.currentTimeMillis();
		totalContextDbLoadTime += endTime - startTime;

		if (outputSizes) {
			long cSize = calculateDbChunkSize(v);
			totalBseChunkSize += cSize;
			if (cSize > maxBseChunkSize) {
				maxBseChunkSize = cSize;
			}
			ExceptionHandler.addMessage(" BSE chunk size: " + cSize);
		}
		logIncrementAverage("BSE select", endTime - startTime, true);
		for (c = 0; c < v.size(); c++) {
			if ((skipEntry != null) && skipEntry.equals("" + c)) {
				ExceptionHandler.addMessage(" SKIPPED H" + c);
				continue;
			}

			if (ContextManager.getGlobalProperties(0).get("outputEntryTableCount") != null) {
				ExceptionHandler.addMessage(" H" + c);
			}
			try {
				startTime = System.currentTimeMillis();
				Object[] out = (Object[]) v.elementAt(c);
				Long id = new Long(getLong(out[2]));
				BugEntry be = getBugEntry(out);

				// add this to the hashtable of temp info for bugstructs.
				bugEntryTable.put(new Long(getLong(out[1])), be);

				/* Group the entries by bug id. */
				Vector belist = (Vector) bugIdToBugEntryTable.get(id);
				if (belist == null) {
					belist = new Vector();
				}
				belist.addElement(be);
				// The put is needed only when the list was just created; for an existing list it
				// stores the same object again.
				bugIdToBugEntryTable.put(id, belist);
				endTime = System.currentTimeMillis();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		startTime = System.currentTimeMillis();

		mBugUserFieldEntryTable.setConnection(conn);
		if (useOldMultiSelectRange) {
			v = mBugUserFieldEntryTable.multiSelectRange(conn, "CONTEXT_ID", ""+mBugManager.mContextId, "FBT_STRUCT_ID", ""+firstId, ""+lastId,
			    mBugUserFieldEntryTable.getFieldNames().length, "FBT_STRUCT_ENTRY_ID");
		} else {
			v = mBugUserFieldEntryTable.multiSelectRange(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), "FBT_STRUCT_ID", new Long(firstId),
			    new Long(lastId), mBugUserFieldEntryTable.getFieldNames().length, "FBT_STRUCT_ENTRY_ID");
		}
		if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
			ExceptionHandler.addMessage(" -- adding uf history - " + v.size() + " entries");
		}
		endTime = System.currentTimeMillis();
		totalContextDbLoadTime += endTime - startTime;
		
		if (outputSizes) {
			long cSize = calculateDbChunkSize(v);
			totalUfeChunkSize += cSize;
			if (cSize > maxUfeChunkSize) {
				maxUfeChunkSize = cSize;
			}
			ExceptionHandler.addMessage(" UFE chunk size: " + cSize);
		}
		logIncrementAverage("UFE select", endTime - startTime, true);
		String skipUfhEntry = (String) ContextManager.getGlobalProperties(0).get("skipUserFieldEntry");
		for (c = 0; c < v.size(); c++) {
			if ((skipUfhEntry != null) && skipUfhEntry.equals("" + c)) {
				ExceptionHandler.addMessage(" SKIPPED UFH" + c);
				continue;
			}
			if (ContextManager.getGlobalProperties(0).get("outputEntryTableCount") != null) {
				ExceptionHandler.addMessage(" UFH" + c);
			}
			Long beid = null;
			try {
				startTime = System.currentTimeMillis();
				Object out[] = (Object[]) v.elementAt(c);
				// Column 3 is the history entry id; when that entry was not loaded, be is null and
				// addUserFieldToBugEntry logs it and returns.
				beid = new Long(getLong(out[3]));
				BugEntry be = (BugEntry) bugEntryTable.get(beid);
				addUserFieldToBugEntry(be, out);
				endTime = System.currentTimeMillis();
			} catch (Exception ex) {
				// The entry id is logged before the exception so the failing row can be found.
				ExceptionHandler.addMessage("" + beid + "\n");
				ExceptionHandler.handleException(ex);
			}
		}

		/**
		 * Now woks over the tables and adds the bug entry info into the bugstruct.
		 */
		Enumeration e = bugIdToBugEntryTable.keys();
		startTime = System.currentTimeMillis();
		while (e.hasMoreElements()) {
			Long bugId = (Long) e.nextElement();
			Vector bugEntryList = (Vector) bugIdToBugEntryTable.get(bugId);
			// Histories of bugs that are not in memory, such as archived ones, are dropped.
			BugStruct bs = (BugStruct) theTable.get(bugId);
			if (bs == null) {
				continue;
			}

			/**
			 * Add the history items to the bug struct in entry id order.
			 */
			for (int d = 0; d < bugEntryList.size(); d++) {
				BugEntry be = (BugEntry) bugEntryList.elementAt(d);
				bs.addBugEntry(be, true);
			}

			/*
			 * Update the calculated fields and the lucene index as each bug is completed.
			 */
			bs.updateCalculatedFields();
			// Calculated fields are updated only after all entries of the bug have been added.
			mLoadCount++;
			// The search index is updated per bug only during init and only when the manager does
			// not build it afterwards.
			if (mInInit && (!mBugManager.mBuildLuceneIndexAfter)) {
				LuceneSearch.getInstance(mContextId).addBugStruct(bs);
			}
			// When a positive cache size is configured and the bug is larger, its history is
			// dropped from memory after indexing; populateRemainingBsInfo reads history back from
			// the tables.
			if ((mBugManager.mBugCacheSize > 0)
			    && (bs.getBugSize() > ContextManager.getBugManager(mContextId).mBugCacheSize)) {
				bs.clearBugEntries();
				mClearCount++;
			}
		}
		endTime = System.currentTimeMillis();
		logIncrementAverage("entry table", endTime - startTime, true);
	}

	static int calls = 0;

	/**
	 * Fills positions 2 to 18 of a struct row; positions 0 and 1 are set by the caller and
	 * FBT_DIRTY at 19 is not read; priority is cast to Number directly, so that column must not be
	 * null.
	 */
	public void populateBsFromStruct(BugStruct bs, Object[] out) {
		bs.mSubject = getNullableString(out[2]);
		bs.mCurrentAssignedTo = getNullableString(out[3]);
		bs.mCurrentStatus = getNullableString(out[4]);
		bs.mPriority = ((Number) out[5]).intValue();
		bs.mProject = getNullableString(out[6]);
		bs.mArea = getNullableString(out[7]);
		bs.mEnvironment = getNullableString(out[8]);
		bs.mVersion = getNullableString(out[9]);
		bs.mEnteredBy = getNullableString(out[10]);
		bs.mNotifyList = getNullableString(out[11]);
		bs.mParent = getLong(out[12]);
		bs.mRequestedDueDate = getUtilDate(out[13]);
		bs.mActualCompletionDate = getUtilDate(out[14]);
		bs.mEstimatedHours = getDouble(out[15]);
		bs.mActualHours = getDouble(out[16]);
		bs.mPercentComplete = getDouble(out[17]);
		bs.mArchived = getInt(out[18]);
	}

	public BugEntry getBugEntry(Object out[]) {
		// CONTEXT_ID, STRUCT_ENTRY_ID, STRUCT_ID, WHO, DATE_WHEN, STATUS, ASSIGNEDTO
		if (out.length == 7) {
			// A short row has no description column, so the entry gets an empty description.
			return new BugEntry(getNullableString(out[3]), getNullableString(out[5]), getNullableString(out[6]), "", getUtilDate(out[4]));
		}
		// CONTEXT_ID, STRUCT_ENTRY_ID, STRUCT_ID, WHO, DATE_WHEN, STATUS, ASSIGNEDTO, DESCRIPTION, SUBJECT, PRIORITY,
		// PROJECT, AREA, ENVIRONMENT, VERSION, NOTIFYLIST, PARENT_ID, REQUESTED_DUE_DATE,
		// ACTUAL_COMPLETION_DATE, ESTIMATED_HOURS, ACTUAL_HOURS, PERCENT_COMPLETE, ATTACHMENTS, NOTES
		BugEntry be = new BugEntry(getNullableString(out[3]), getNullableString(out[5]), getNullableString(out[6]), getNullableString(out[7]),
		    getUtilDate(out[4]));
		// Columns 8 to 22 map one to one onto the entry fields, in the order of the column list in
		// the constructor.
		be.mSubject = getStringAllowNull(out[8]);
		be.mPriority = getIntegerAllowNull(out[9]);
		be.mProject = getStringAllowNull(out[10]);
		be.mArea = getStringAllowNull(out[11]);
		be.mEnvironment = getStringAllowNull(out[12]);
		be.mVersion = getStringAllowNull(out[13]);
		be.mNotifyList = getStringAllowNull(out[14]);
		be.mParent = getLongAllowNull(out[15]);
		be.mRequestedDueDate = getUtilDate(out[16]);
		be.mActualCompletionDate = getUtilDate(out[17]);
		be.mEstimatedHours = getDoubleAllowNull(out[18]);
		be.mActualHours = getDoubleAllowNull(out[19]);
		be.mPercentComplete = getDoubleAllowNull(out[20]);
		be.mAttachments = getStringAllowNull(out[21]);
		be.mNotes = getStringAllowNull(out[22]);
		return be;
	}

	public void addUserFieldToBugEntry(BugEntry be, Object[] out) {
		// In a history user-field row column 4 is the field id, 5 the string value, 6 the date and
		// 7 the number.
		int fieldId = getInt(out[4]);
		UserField uf = mBugManager.getField(fieldId);
		Object value = "";
		// Rows for field ids the manager does not know are ignored entirely.
		if (uf != null) {
			// type 5 is stored in the date column, type 4 in the number column
			if (uf.mType == UserField.DATE_TYPE) {
				if (out[6] != null) {
					// Dates become millisecond strings, the same form storeBug parses back with
					// new Long.
					value = "" + getUtilDate(out[6]).getTime();
				} else {
					value = "";
				}
			} else if (uf.mType == UserField.NUMBER_TYPE) {
				if (out[7] == null) {
					value = "";
				} else {
					// toPlainString avoids exponent notation, so a stored 1E+3 becomes "1000".
					BigDecimal bd = new BigDecimal(out[7].toString());
					value = bd.toPlainString();
				}
			} else {
				value = "" + getNullableString(out[5]);
				// A multi-select value is stored as "MS,fieldId,count" and then one value per
				// line, as storeBug writes it; "MS,7,2\na\nb\n" becomes a Vector of a and b.
				if (uf.mMultiSelect && value.toString().startsWith("MS,")) {
					StringTokenizer st = new StringTokenizer(value.toString(), ",\n");
					st.nextToken();
					// skip the field id
					new Integer(st.nextToken());
					// The count tells how many following tokens are values; tokens are split on
					// both commas and newlines.
					int len = new Integer(st.nextToken());
					Vector values = new Vector();
					for (int j = 0; j < len; j++) {
						values.addElement(st.nextToken());
					}
					value = values;
				}
			}
			// The null check comes after the value is built, so rows with unknown fields return
			// earlier without a message.
			if (be == null) {
				ExceptionHandler.addMessage("Unable to add historical user field entry - be is null? Entry ID: " + out[3]);
				return;
			}
			be.setUserField(new Integer(fieldId), value, mBugManager.mContextId);
		}
	}

	public void addUserFieldToBug(BugStruct bs, Object[] out) {
		// The bug user-field row has no entry id column, so positions shift by one: 3 is the field
		// id, 4 the string, 5 the date, 6 the number.
		int fieldId = getInt(out[3]);
		UserField uf = mBugManager.getField(fieldId);
		Object value = "";
		// take the date and store it as a long
		if ((uf != null) && (uf.mType == UserField.DATE_TYPE)) {
			Date dt = getUtilDate(out[5]);
			if (dt == null) {
				value = "";
			} else {
				value = "" + dt.getTime();
			}
		} else if ((uf != null) && (uf.mType == UserField.NUMBER_TYPE)) {
			value = "";
			if (out[6] != null) {
				BigDecimal bd = new BigDecimal(out[6].toString());
				value = bd.toPlainString();
			}
		} else	if (uf != null) {
			value = "" + getNullableString(out[4]);
			if (uf.mMultiSelect && value.toString().startsWith("MS,")) {
				StringTokenizer st = new StringTokenizer(value.toString(), ",\n");
				st.nextToken();
				// skip the field id
				new Integer(st.nextToken());
				int len = new Integer(st.nextToken());
				Vector values = new Vector();
				for (int j = 0; j < len; j++) {
					values.addElement(st.nextToken());
				}
				value = values;
			}
		}
		// Cumulative fields are not set on the struct from this table.
		if ((uf != null) && (!uf.mCumulative)) {
			bs.setUserField(new Integer(fieldId), value);
		}
	}

	/* Loads the history and user fields of the bug. */
	public void populateRemainingBsInfo(BugStruct bs) throws Exception {
		// All history user-field rows of the bug are read once, then scanned again for each
		// history entry to find those whose entry id matches.
		Object out[] = null;
		Connection conn = null;
		try {
			conn = getConnection();
			mBugStructEntryTable.setConnection(conn);
			mBugUserFieldEntryTable.setConnection(conn);
			Vector vUserEntry = mBugUserFieldEntryTable.multiSelect(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			Vector vEntry = mBugStructEntryTable.multiSelect(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", new Integer(mBugManager.mContextId),
			"FBT_STRUCT_ENTRY_ID");
			for (int e = 0; e < vEntry.size(); e++) {
				out = (Object[]) vEntry.elementAt(e);
				BugEntry be = getBugEntry(out);
				int beId = getInt(out[1]);
				for (int ue = 0; ue < vUserEntry.size(); ue++) {
					out = (Object[]) vUserEntry.elementAt(ue);
					// Compares column 3, the entry id, against the id of the current history
					// entry.
					if (getInt(out[3]) != beId) {
						continue;
					}
					addUserFieldToBugEntry(be, out);
				}
				// Entries are added in entry id order because the history select is ordered by
				// FBT_STRUCT_ENTRY_ID.
				bs.addBugEntry(be);
			}
			mBugUserFieldTable.setConnection(conn);
			Vector vUser = mBugUserFieldTable.multiSelect(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			for (int u = 0; u < vUser.size(); u++) {
				try {
					out = (Object[]) vUser.elementAt(u);
					// A NullPointerException on one user field is logged with an extra message and
					// the loop continues with the next row.
					addUserFieldToBug(bs, out);
				} catch (java.lang.NullPointerException ex) {
					ExceptionHandler.addMessage("Not fatal... Pressing on");
					ExceptionHandler.handleException(ex);

				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	/*
	 * Takes the entered and last modified dates from the bug in memory when they differ.
	 */
	public BugStruct fixDatePrecision(BugStruct bs) {
		// When there is no in-memory copy, or its last-modified date equals this one, the bug's
		// own dates are kept.
		BugManager bm = BugManager.getInstance(bs.mContextId);
		BugStruct tableBs = bm.getBugFromBugTable(bs.mId);
		if ((tableBs != null) && (!bs.mDateLastModified.equals(tableBs.mDateLastModified))) {
			bs.mDateEntered = tableBs.mDateEntered;
			bs.mDateLastModified = tableBs.mDateLastModified;
		}
		return bs;
	}

	public BugStruct loadBug(long id) throws Exception, SelroriaDataAccessException {
		// The default hides archived bugs, which fail with a "Bug DNE" exception.
		return loadBug(id, false);
	}

	/**
	 * Loads the full bug from the database, falling back to the bug file if it is not in the database.
	 */
	public BugStruct loadBug(long id, boolean archived) throws Exception, SelroriaDataAccessException {
		Connection conn = null;
		try {

			BugStruct bs = null;
			conn = getConnection();
			mBugStructTable.setConnection(conn);
			// A null result means no struct row exists for this id in this context.
			Object out[] = mBugStructTable.select(conn, "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			if (out == null) {
				// A missing bug file is ignored and leaves bs null.
				BugFileHelper bfh = BugFileHelper.getInstance(mBugManager);
				try {
					bs = bfh.loadBug(id);
				} catch (FileNotFoundException fnfe) {
					// Fails silently if there is no bug file.
				}
				// && binds tighter than ||, so this throws when no bug was found, or when it is
				// archived and the caller did not ask for archived bugs.
				if ((bs == null) || (bs.mArchived == 1) && (!archived)) {
					throw new Exception("Bug DNE : " + id);
				}
				return bs;
			}
			bs = new BugStruct(mBugManager.mContextId);
			bs.mId = id;
			populateBsFromStruct(bs, out);

			if (((bs.mArchived == 1)) && (!archived)) {
				throw new Exception("Bug DNE : " + id);
			}
			// History and user fields are loaded only for bugs that pass the archive check, and
			// calculated fields are derived from that history.
			populateRemainingBsInfo(bs);
			bs.updateCalculatedFields();
			bs = fixDatePrecision(bs);
			return bs;
		} catch (SQLException e) {
			SQLException sqlException = e;
			// Walks the chain of SQLExceptions so every linked error is logged.
			do {
				ExceptionHandler.addMessage("Caught sql exception: " + sqlException.getErrorCode() + ":" + sqlException.getSQLState());
				ExceptionHandler.handleException(sqlException);
				sqlException = sqlException.getNextException();
			} while (sqlException != null);
			try {
				// The shared mConnection is closed and cleared and data is marked unavailable
				// before a data access exception replaces the SQLException.
				if (mConnection != null) {
					mConnection.close();
				}
			} catch (Exception ex2) {
				ExceptionHandler.handleException(ex2);
			}
			mConnection = null;
			this.setDataAvailable(false);
			throw new SelroriaDataAccessException("Load: Connection Down");
		} catch (Exception ex) {
			// Messages containing "Bug DNE" are rethrown, since toString begins with the class
			// name before the message; other exceptions are logged and the method returns null.
			if (ex.toString().indexOf("Bug DNE") > 0) {
				throw ex;
			}
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		return null;
	}

	/**
	 * Does nothing unless dbAlwaysCheckDirtyFlags is set.
	 */
	public void refresh() throws IOException {

		Connection conn = null;
		try {
			Properties props = ContextManager.getGlobalProperties(0);
			if (props.get("dbAlwaysCheckDirtyFlags") == null) {
				return;
			}
			conn = getConnection();
			mBugStructTable.setConnection(conn);
			/* Returns the bugs flagged as dirty. */
			Vector dirtyList = mBugStructTable.multiSelectFields(conn, "CONTEXT_ID", new Integer(mBugManager.mContextId), "FBT_DIRTY", new Integer(1), 2);
			// Each dirty row has two columns, with the struct id in column 1.
			if ((dirtyList != null) && (dirtyList.size() > 0)) {
				ExceptionHandler.addMessage("Track " + mContextId + " has " + dirtyList.size() + " dirty");
				/* Reset the values to false. */
				mBugStructTable.update(conn, "FBT_DIRTY", new Integer(0), "FBT_DIRTY", new Integer(1), "CONTEXT_ID", new Integer(mBugManager.mContextId));
				// All dirty flags of the context are reset and committed before the bugs are
				// reloaded.
				conn.commit();

				for (int c = 0; c < dirtyList.size(); c++) {
					try {
						Object fields[] = (Object[]) dirtyList.elementAt(c);
						long id = getLong(fields[1]);

						/* Fetch the bug. */
						BugStruct bs = mBugManager.loadBug(id, true);
						/* Only replace bugs that are not archived. */
						if (bs.mArchived == 0) {
							// The reloaded bug replaces the one in memory without its history
							// entries.
							bs.clearBugEntries();
							mBugManager.addBug(bs);
							ExceptionHandler.addMessage("Track " + mContextId + " dirty bug " + bs.mUniqueProjectId + " updated");
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public Vector getArchivedBugs(String repository, String searchId) throws SelroriaDataAccessException {
		Vector ret = new Vector();
		// The repository argument is replaced with "1", so the select always uses FBT_ARCHIVED =
		// 1.
		repository = "1";
		Connection conn = null;
		try {
			conn = getConnection();
			mBugStructTable.setConnection(conn);
			Vector archived = mBugStructTable.multiSelect(conn, "FBT_ARCHIVED", new Integer(repository), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			for (int e = 0; e < archived.size(); e++) {
				Object out[] = (Object[]) archived.elementAt(e);
				if ((searchId != null) && (searchId.length() > 0)) {
					// A substring match on the id text, so "12" matches 12, 112 and 1205.
					if (out[1].toString().indexOf(searchId) < 0) {
						continue;
					}
				}
				// Each match is loaded through loadBug, which opens its own connection while this
				// one stays open.
				long id = Long.parseLong(out[1].toString());
				BugStruct archivedBug = loadBug(id, true);
				if (archivedBug != null) {
					ret.addElement(archivedBug);
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		return ret;
	}

	public BugStruct getArchivedBug(long id, String repository) throws SelroriaDataAccessException {
		try {
			// Any exception, including "Bug DNE", is logged and null is returned.
			return (loadBug(id, true));
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void archiveBug(long id) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			mBugStructTable.setConnection(conn);
			// The flag update is committed before the bug file named b plus id plus .bug, such as
			// b42.bug, is deleted.
			mBugStructTable.update(conn, "FBT_ARCHIVED", new Integer(1), "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			conn.commit();
			ContextManager.getInstance().getContext(mContextId).deleteFile("b" + id + ".bug");
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}
	public boolean checkForArchive(long id) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			mBugStructTable.setConnection(conn);
			Object out[] =
				mBugStructTable.select(
					conn,
					"FBT_ARCHIVED",
					new Integer(1),
					"FBT_STRUCT_ID",
					new Long(id),
					"CONTEXT_ID",
					new Integer(mBugManager.mContextId));
			// Any row with FBT_ARCHIVED = 1 for this id and context means the bug is archived.
			if (out == null)
				return false;
			else
				return true;
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		return false;
	}
	

	public void unarchiveBug(long id, String repository) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			mBugStructTable.setConnection(conn);
			// Only the flag is reset; no bug file is written back.
			mBugStructTable.update(conn, "FBT_ARCHIVED", new Integer(0), "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			conn.commit();
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	/**
	 * Database storage has no repositories, so this does nothing.
	 */
	public void moveToRepository(long id, String fromRepository, String toRepository) throws SelroriaDataAccessException {
		// Not supported for database storage.
	}

	public void deleteArchivedBug(long id, String repository) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			mBugStructTable.setConnection(conn);

			// Rows of all four tables are removed in one transaction that commits only if every
			// delete succeeds.
			mBugStructTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			mBugUserFieldTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			mBugStructEntryTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			mBugUserFieldEntryTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			conn.commit();
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}
	
	/*
	 * Values longer than 255 characters are cut to 200 characters and logged, unless stopDatabaseTruncate is set.
	 */
	public static String truncateIfNecessary(String info, String in) {
		// Values of 255 characters or fewer, and null, pass through; a 300-character value becomes
		// its first 200 characters plus a marker, with the full value written to the log.
		if ((in != null) && (in.length() > 255)) {
			Properties props0 = ContextManager.getGlobalProperties(0);
			if (props0.get("stopDatabaseTruncate") == null) {
				ExceptionHandler.addMessage("\nTruncated " + info + " : " + in + "\n");
				return in.substring(0, 200) + " .. (truncated to exception log)";
			}
		}
		return in;
	}

	/**
	 * Does nothing; storeBug derives new ids from the project or the table maximum.
	 */
	public void setBugId(long id) throws IOException {
	}

	public long getBugIdNoIncrement() throws IOException {
		Connection conn = null;
		try {
			conn = getConnection();
			mBugStructTable.setConnection(conn);
			// Returns the highest struct id below Project.UNIQUE_ID_MODULUS in this context, or
			// -99 if the query fails.
			return (mBugStructTable.selectMaxLessThan(conn, "FBT_STRUCT_ID", Project.UNIQUE_ID_MODULUS, new Integer(mContextId), "BugCount"));
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		return (-99);
	}

	/**
	 * This updates or creates the specified bug. After all, just because the bug is in memory and was loaded with an
	 * ID does not mean it is in the database (yet)! It should look to see if it is in the DB, and add or update as
	 * required.
	 */
	public void storeBug(BugStruct bs) throws SelroriaDataAccessException {
		Connection conn = null;
		// Context id as an Integer, reused in every where clause and insert row below.
		Integer contextId = new Integer(mBugManager.mContextId);

		long submitStart = System.currentTimeMillis();
		long submitNext = 0;
		long submitLast = submitStart;
		StringBuffer submitLog = new StringBuffer();
		int submitCount = 0;
		String submitPrefix = "DB Store " + bs.mId;
	
		int numBugEntries = 0;
		try {
			conn = getConnection();
			// With autocommit off, the deletes and all inserts commit together at the single
			// commit near the end.
			conn.setAutoCommit(false);

			setTableConnections(conn);

			int archived = bs.mArchived;
			// A negative id marks a bug that has never been stored.
			if (bs.mId < 0) {
				/**
				 * The bug struct has no id yet, so we need to create a new one.
				 */
				Project proj = mBugManager.getProject(bs.mProject);
				if ((proj != null) && (proj.mUniqueId)) {
					// Projects with unique ids hand out the next id; otherwise the id is the table
					// maximum below the modulus plus one, so 57 gives 58.
					bs.mId = proj.getNextId();
				} else {
					bs.mId = mBugStructTable.selectMaxLessThan(conn, "FBT_STRUCT_ID", Project.UNIQUE_ID_MODULUS, contextId, "BugCount");
					bs.mId += 1;
				}
				bs.mUniqueProjectId = Project.getUniqueProjectId(bs);
				submitPrefix = "DB store " + bs.mId;
			} else {
				/**
				 * First delete the records for the primary bug fields table, but only if the bug is already in the
				 * database. The history is only deleted and rewritten when it does not have more entries than were
				 * saved; otherwise only the new entries are added.
				 */

				/* See if the bug is even in the DB. */
				Object[] out = mBugStructTable.select(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", contextId);
				// Counts the history rows already saved, before anything is deleted.
				numBugEntries = mBugStructEntryTable.countRows(conn, "FBT_STRUCT_ID", bs.mId, contextId);

				if (null != out) {
					mBugStructTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", contextId);
					mBugUserFieldTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", contextId);
					// With 5 saved and 5 in memory all history is deleted and rewritten from entry
					// 0; with 7 in memory the 5 saved rows stay and only entries 5 and 6 are
					// inserted.
					if (numBugEntries >= bs.mBugHistory.size()) {
						mBugStructEntryTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", contextId);
						mBugUserFieldEntryTable.deleteFieldData(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", contextId);
						numBugEntries = 0;
					}
					out = mBugStructTable.select(conn, "FBT_STRUCT_ID", new Long(bs.mId), "CONTEXT_ID", contextId);
				}
			}

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			Object[] BST_in = new Object[mBugStructTable.getFieldNames().length];
			Object[] BUFT_in = new Object[mBugUserFieldTable.getFieldNames().length];
			Object[] BSET_in = new Object[mBugStructEntryTable.getFieldNames().length];
			Object[] BUFET_in = new Object[mBugUserFieldEntryTable.getFieldNames().length];

			BST_in[0] = contextId;
			BST_in[1] = new Long(bs.mId);
			BST_in[2] = truncateIfNecessary(bs.mId + "[Subject]", CheckMail.convertMicrosoftExtendedChars(bs.mSubject));
			BST_in[3] = bs.mCurrentAssignedTo;
			BST_in[4] = bs.mCurrentStatus;
			BST_in[5] = new Integer(bs.mPriority);
			BST_in[6] = bs.mProject;
			BST_in[7] = bs.mArea;
			BST_in[8] = bs.mEnvironment;
			BST_in[9] = bs.mVersion;
			BST_in[10] = bs.mEnteredBy;
			BST_in[11] = truncateIfNecessary(bs.mId + "[mNotifyList]", bs.mNotifyList);
			BST_in[12] = new Long(bs.mParent);
			BST_in[13] = getSqlDate(bs.mRequestedDueDate, 13, bs);
			BST_in[14] = getSqlDate(bs.mActualCompletionDate, 14, bs);
			BST_in[15] = new Double(bs.mEstimatedHours);
			BST_in[16] = new Double(bs.mActualHours);
			BST_in[17] = new Double(bs.mPercentComplete);
			BST_in[18] = new Integer(archived);
			// The dirty flag is always written as 0.
			BST_in[19] = new Integer(0);
			try {
				mBugStructTable.insert(conn, mDriver, BST_in);
			} catch (Exception ex) {
				// Without tryRecycleOnTimeout the failure propagates; with it, mConnectionCount is
				// set past mRecycleCount, the accessors are rebound and the insert is retried once
				// on the same connection.
				if (ContextManager.getGlobalProperties(0).get("tryRecycleOnTimeout") == null) {
					if (ContextManager.getGlobalProperties(0).get("dbLogTimeouts") != null) {
						ExceptionHandler.addMessage("Hit timeout during BST insert: " + Arrays.toString(BST_in));
					}
					throw (ex);
				}
				ExceptionHandler.addMessage("Track " + bs.mContextId + " hit error in store BS " + bs.mId + " - trying recycle");
				mConnectionCount = mRecycleCount + 1;
				setTableConnections(conn);
				mBugStructTable.insert(conn, mDriver, BST_in);
			}
			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			// Now do the user fields if required.
			if ((bs.mUserFields != null) && (bs.mUserFields.size() > 0)) {
				// User field row ids continue from the context's current maximum plus one, and
				// each field takes the next id.
				int userEntryId = mBugUserFieldTable.selectMax(conn, "FBT_USER_FIELD_ID", new Integer(mBugManager.mContextId), "FCount");
				userEntryId += 1;
				Enumeration e = bs.mUserFields.keys();
				while (e.hasMoreElements()) {
					Object value;
					Integer fieldId = (Integer) e.nextElement();
					value = bs.mUserFields.get(fieldId);

					BUFT_in[0] = contextId;
					BUFT_in[1] = new Long(userEntryId);
					BUFT_in[2] = new Long(bs.mId);
					BUFT_in[3] = fieldId;
					if (value instanceof String) {
						value = CheckMail.convertMicrosoftExtendedChars((String) value);
					} else if (value instanceof Vector) {
						Vector v = (Vector) value;
						// A Vector is written as "MS,fieldId,count" plus one value per line, the
						// form addUserFieldToBug parses; field 7 with a and b gives
						// "MS,7,2\na\nb\n".
						String str = "MS," + fieldId + "," + v.size() + "\n";
						for (int f = 0; f < v.size(); f++) {
							str += v.elementAt(f) + "\n";
						}
						value = str;
					}
					// The string column always gets the value; the date and number columns are
					// filled only for those field types.
					BUFT_in[4] = value;
					BUFT_in[5] = null;
					BUFT_in[6] = null;
					try {
						UserField uf = mBugManager.getField(fieldId.intValue());
						if ((uf != null)
						    && (uf.mType == UserField.DATE_TYPE)
						    && (value != null)
						    && (value.toString().length() > 0)) {
							// Date field values are held as millisecond strings and converted back
							// to a date here.
							long test = new Long(value.toString()).longValue();
							java.util.Date javaUtilDate = new java.util.Date(test);
							BUFT_in[5] = getSqlDate(javaUtilDate, 100 + uf.mId, bs);
						} else if ((uf != null)
						    && (uf.mType == UserField.NUMBER_TYPE)
						    && (value != null)
						    && (value.toString().length() > 0)) {
							BUFT_in[6] = Double.valueOf(value.toString());
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
						System.err.println("[mId]: " + bs.mId);
					}
					try {
						mBugUserFieldTable.insert(conn, mDriver, BUFT_in);
					} catch (Exception ex) {
						if (ContextManager.getGlobalProperties(0).get("tryRecycleOnTimeout") == null) {
							if (ContextManager.getGlobalProperties(0).get("dbLogTimeouts") != null) {
								ExceptionHandler.addMessage("Hit timeout during BUFT insert: " + Arrays.toString(BUFT_in));
							}
							throw (ex);
						}
						ExceptionHandler.addMessage("Track " + bs.mContextId + " hit error in store BS " + bs.mId + " UF - trying recycle (was at "
						    + mConnectionCount + " of " + mRecycleCount + ")");
						mConnectionCount = mRecycleCount + 1;
						setTableConnections(conn);
						mBugUserFieldTable.insert(conn, mDriver, BUFT_in);
					}
					userEntryId += 1;
				}
			}
			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			// History and history user-field ids are also taken from the context maximum plus one
			// and advance per row.
			int entryId = mBugStructEntryTable.selectMax(conn, "FBT_STRUCT_ENTRY_ID", new Integer(mBugManager.mContextId), null);
			entryId += 1;
			
			int structEntryUserId = mBugUserFieldEntryTable.selectMax(conn, "FBT_USER_FIELD_ENTRY_ID", new Integer(mBugManager.mContextId), null);
			structEntryUserId += 1;
			
			// Starts at numBugEntries, which is 0 after a full history delete or the saved count
			// when only new entries are appended.
			for (int c = numBugEntries; c < bs.mBugHistory.size(); c++) {
				BugEntry be = (BugEntry) bs.mBugHistory.elementAt(c);
				BSET_in[0] = contextId;
				BSET_in[1] = new Long(entryId);
				BSET_in[2] = new Long(bs.mId);
				BSET_in[3] = be.mWho;
				BSET_in[4] = getSqlDate(be.mWhen, 4, bs);
				BSET_in[5] = be.mStatus;
				BSET_in[6] = be.mAssignedTo;
				BSET_in[7] = CheckMail.convertMicrosoftExtendedChars(be.mDescription);
				BSET_in[8] = truncateIfNecessary(bs.mId + "[Subject:Entry" + c + "]", CheckMail.convertMicrosoftExtendedChars(be.mSubject));
				// These entry fields are inserted as stored and may be null.
				BSET_in[9] = be.mPriority;
				BSET_in[10] = be.mProject;
				BSET_in[11] = be.mArea;
				BSET_in[12] = be.mEnvironment;
				BSET_in[13] = be.mVersion;
				BSET_in[14] = truncateIfNecessary(bs.mId + "[NotifyList:Entry" + c + "]", be.mNotifyList);
				BSET_in[15] = be.mParent;
				BSET_in[16] = getSqlDate(be.mRequestedDueDate, 16, bs);
				BSET_in[17] = getSqlDate(be.mActualCompletionDate, 17, bs);
				BSET_in[18] = be.mEstimatedHours;
				BSET_in[19] = be.mActualHours;
				BSET_in[20] = be.mPercentComplete;
				BSET_in[21] = truncateIfNecessary(bs.mId + "[Attachments:Entry" + c + "]", be.mAttachments);
				BSET_in[22] = truncateIfNecessary(bs.mId + "[Notes:Entry" + c + "]", be.mNotes);
				try {
					mBugStructEntryTable.insert(conn, mDriver, BSET_in);
				} catch (Exception ex) {
					if (ContextManager.getGlobalProperties(0).get("tryRecycleOnTimeout") == null) {
						if (ContextManager.getGlobalProperties(0).get("dbLogTimeouts") != null) {
							ExceptionHandler.addMessage("Hit timeout during BSET insert: " + Arrays.toString(BSET_in));
						}
						throw (ex);
					}
					ExceptionHandler.addMessage("Track " + bs.mContextId + " hit error in store BS " + bs.mId + " entry - trying recycle (was at "
					    + mConnectionCount + " of " + mRecycleCount + ")");
					mConnectionCount = mRecycleCount + 1;
					// Like the struct and user field retries, history retries stay on the same
					// connection so all rows commit in one transaction.
					setTableConnections(conn);
					mBugStructEntryTable.insert(conn, mDriver, BSET_in);
				}
				
				// Now do the user fields if required.
				if (be.mUserFields != null) {
					Enumeration e = be.mUserFields.keys();
					while (e.hasMoreElements()) {
						Object value;
						Integer fieldId = (Integer) e.nextElement();
						value = be.mUserFields.get(fieldId);
	
						BUFET_in[0] = contextId;
						BUFET_in[1] = new Long(structEntryUserId);
						BUFET_in[2] = new Long(bs.mId);
						BUFET_in[3] = new Long(entryId);
						BUFET_in[4] = fieldId;
						if (value instanceof String) {
							value = CheckMail.convertMicrosoftExtendedChars((String) value);
						} else if (value instanceof Vector) {
							Vector v = (Vector) value;
							String str = "MS," + fieldId + "," + v.size() + "\n";
							for (int f = 0; f < v.size(); f++) {
								str += v.elementAt(f) + "\n";
							}
							value = str;
						}
						BUFET_in[5] = value;
						BUFET_in[6] = null;
						BUFET_in[7] = null;
						try {
							UserField uf = mBugManager.getField(fieldId.intValue());
							if ((uf != null)
							    && (uf.mType == UserField.DATE_TYPE)
							    && (value != null)
							    && (value.toString().length() > 0)) {
								long test = new Long(value.toString()).longValue();
								java.util.Date javaUtilDate = new java.util.Date(test);
								// getYear is the year minus 1900, so -200 or less means the year
								// 1700 or earlier; with a sqlserver driver such dates are logged
								// and the date column stays null.
								if ((javaUtilDate.getYear() <= -200) && (mDriver.indexOf("sqlserver") >= 0)) {
									ExceptionHandler.addMessage("\nRemoving invalid date '" + javaUtilDate + "' [" + value + "] in Issue Id :" + bs.mId
									    + "\n");
								} else {
									BUFET_in[6] = getSqlDate(javaUtilDate, 100 + uf.mId, bs);
								}
							} else if ((uf != null)
							    && (uf.mType == UserField.NUMBER_TYPE)
							    && (value != null)
							    && (value.toString().length() > 0)) {
								BUFET_in[7] = Double.valueOf(value.toString());
							}
						} catch (Exception ex) {
							System.err.println("*******");
							System.err.println("Value: " + value);
							if (value != null) {
								System.err.println(value.getClass().getName());
							}
							ExceptionHandler.handleException(ex);
						}
						try {
							mBugUserFieldEntryTable.insert(conn, mDriver, BUFET_in);
						} catch (Exception ex) {
							if (ContextManager.getGlobalProperties(0).get("tryRecycleOnTimeout") == null) {
								if (ContextManager.getGlobalProperties(0).get("dbLogTimeouts") != null) {
									ExceptionHandler.addMessage("Hit timeout during BUFET insert: " + Arrays.toString(BUFET_in));
								}
								throw (ex);
							}
							ExceptionHandler.addMessage("Track " + bs.mContextId + " hit error in store BS " + bs.mId + " UFE - trying recycle (was at "
							    + mConnectionCount + " of " + mRecycleCount + ")");
							mConnectionCount = mRecycleCount + 1;
							setTableConnections(conn);
							mBugUserFieldEntryTable.insert(conn, mDriver, BUFET_in);
						}
						structEntryUserId++;
					}
				}
				// entryId advances only after this entry's user-field rows, which reference it in
				// column 3.
				entryId++;
			}
			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;
			conn.commit();
	
			/*
			 * Check the time to process...
			 */
			submitNext = System.currentTimeMillis();
			// Final measurement after the commit decides whether the timing log is printed.
			boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;
			// logTimeToProcess returns true when the store was slow.
			if (submitTooLong) {
				Debug.println("DB_STORE_PROCESS_TIMES", submitLog.toString());
			}
		} catch (SQLException e) {
			SQLException sqlException = e;
			SelroriaDataAccessException adae = new SelroriaDataAccessException("SQLException : " + sqlException.getMessage());
			do {
				ExceptionHandler.addMessage("Problem with issue : " + bs.mId);
				ExceptionHandler.addMessage("Caught sql exception: " + sqlException.getErrorCode() + ":" + sqlException.getSQLState());
				ExceptionHandler.handleException(sqlException);
				sqlException = sqlException.getNextException();
			} while (sqlException != null);

			try {
				// After a SQL failure the transaction is rolled back, the shared mConnection is
				// closed and cleared, and a data access exception with the first message is
				// thrown.
				conn.rollback();
			} catch (Exception anyException) {
				ExceptionHandler.handleException(anyException);
			}

			try {
				mConnection.close();
			} catch (Exception ex2) {
				ExceptionHandler.handleException(ex2);
			}
			mConnection = null;
			throw adae;
		} catch (Exception ex) {
			// Exceptions other than SQLException are logged and rethrown as a data access
			// exception, so the caller knows the bug was not stored.
			ExceptionHandler.handleException(ex);
			throw new SelroriaDataAccessException("Store: " + ex.getMessage());
		} finally {

			try {
				// The finally block always calls rollback; after a successful commit there is
				// nothing left to undo.
				conn.rollback();
			} catch (Exception eInner) {
				ExceptionHandler.handleException(eInner);
			}
			DatabaseHelper.closeConnection(conn);
		}
	}

	public void deleteBugData() throws Exception {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);
			// Removes every row of this context from all four tables in one transaction, then
			// deletes the bug files listed in the context's zip.
			mBugStructTable.deleteAllData(conn, mContextId);
			mBugStructEntryTable.deleteAllData(conn, mContextId);
			mBugUserFieldTable.deleteAllData(conn, mContextId);
			mBugUserFieldEntryTable.deleteAllData(conn, mContextId);
			conn.commit();

			Context context = ContextManager.getInstance().getContext(mBugManager.mContextId);
			if (context.mZipReader != null) {
				Enumeration e = context.mZipReader.getAllZipEntries();
				while (e.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) e.nextElement();
					// Only entries whose names BugFileHelper recognizes as bug files are deleted.
					if (BugFileHelper.isBugName(ze.getName())) {
						ContextManager.getInstance().getContext(mContextId).deleteFile(ze.getName());
					}
				}
			}
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	/**
	 * Backs up all tracks through the database migration page.
	 */
	public void backupAll(String dirname, Request req) throws Exception {
		backupDatabase(req, dirname);
	}
	
	/**
	 * Backs up the filtered bugs of the current track through the database migration page.
	 */
	public void backupFilter(String dirname, Request req) throws Exception {
		// Limits the backup to the current track with the filter turned on before delegating.
		req.mCurrent.put("useFilter", "1");
		Vector v = new Vector();
		v.add(new Integer(ContextManager.getContextId(req)));
		req.mCurrent.put("backupTracks", v);
		
		backupDatabase(req, dirname);
	}	
	
	/**
	 * Run the DBMigration process to kick of backup.
	 */
	public void backupDatabase(Request req, String dirname) throws Exception {
		// The request is rewritten to run the AdminDatabase page in migrate-back mode into
		// dirname, and the backupAll and backupFilter keys are removed.
		req.mCurrent.put("backupDir", dirname);
		req.mCurrent.put("migrateBack", "1");
		req.mCurrent.put("page", "selroria.db.AdminDatabase");
		req.mCurrent.remove("backupAll");
		req.mCurrent.remove("backupFilter");
		new AdminDatabase().process(req);
	}

	/**
	 * Copies the extra database files of the context's bug directory to the backup directory.
	 */
	public static void backupDatabaseExtraFiles(int contextId, String dirname) throws Exception {
		File backupDir = new File(dirname);
		// The result of mkdir is not checked, so an existing directory is used as is.
		backupDir.mkdir();

		/* Output general data items. */
		String bugDir = ContextManager.getBugManager(contextId).getBugDirectory();
		String[] fileList = new File(bugDir).list(new DatabaseExtraFileFilter());
		// File.list returns null when the bug directory is not a directory or cannot be read.
		if (fileList == null) {
			return;
		}
		for (int c = 0; c < fileList.length; c++) {
			File f = new File(bugDir, fileList[c]);
			// Only plain files are copied; subdirectories are skipped.
			if (f.isFile()) {
				ContextManager.getBugManager(contextId).backupFile(backupDir, f);
			}
		}
	}
}
