/*
 * Stores the bugs of one context in four relational tables (the bug row, its history entries, and
 * the custom field values of each) and rebuilds in-memory BugStruct objects from them. getInstance
 * keeps one helper per context id. At startup initData either runs an auto-archive pass or reads
 * every bug ID and loads the bugs in chunks through initDataLoadBugRange, attaching user fields
 * and history to the bugs already held by the BugManager. loadBug rebuilds a single bug on demand
 * and falls back to the file helper when no row exists, while storeBug writes a bug inside one
 * transaction by deleting and reinserting its rows. Every read and write places values by index
 * into the column arrays built in the constructor, so those arrays, the populate methods and the
 * insert code must change together.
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class BugDatabaseHelper extends DatabaseHelper implements IBugStorageHelper
{
	/**
	 * Maps an Integer context id to that context's helper. It is static, so one table serves every
	 * context in the JVM.
	 */
	static private Hashtable mInstanceTable = new Hashtable();

        /**
         * Accessors for the four tables. A result row from any of them is an Object[] whose
         * positions follow the matching name array in the constructor, and each accessor must be
         * given a connection before it is queried.
         */
        public DatabaseAccessMethods mBugStructTable;
        public DatabaseAccessMethods mBugStructEntryTable;
        public DatabaseAccessMethods mBugUserFieldTable;
        public DatabaseAccessMethods mBugUserFieldEntryTable;

        /**
         * Number of bug IDs loaded per chunk by initData. It is static, so a value read from one
         * context's dbStartupChunkSize stays in effect for every context loaded afterwards.
         */
        public static int RANGE = 10000;

	/**
	 * Counts bugs whose history was dropped after loading because the bug exceeded the manager's
	 * cache size.
	 */
	public int mClearCount = 0;
	/**
	 * Counts bugs that received history during a chunk load. Bugs with no history rows are never
	 * counted.
	 */
	public int mLoadCount = 0;


	/**
	 * Static, so the driver info message appears once per JVM. It is set only after test() returns
	 * without throwing.
	 */
	public static boolean mOutputDbTestInfo = false;
        /**
         * Enables the output of logTime and logIncrementAverage. initData sets it from the
         * dbStartupLogging property.
         */
        public boolean mDoLogTime = false;
        /**
         * Running millisecond totals keyed by timing label. Created on first use.
         */
        public Hashtable mLogAverages = null;
        /**
         * One-based number of the chunk being loaded. It is the default divisor when averages are
         * printed.
         */
        public int mRangeIndex = 0;
        public static final DecimalFormat TIME_FORMAT = new DecimalFormat("#,##0.0000000000");

	/**
	 * Private, so instances come only from getInstance, which keeps one per context.
	 */
	private BugDatabaseHelper(BugManager bm)
	{

	    super(bm);

		// Column order of FBT_BUG_STRUCT. A struct row's out[n] is the nth name here, so out[1] is
		// the bug id, out[18] the archived flag and out[19] the dirty flag.
		String[] BS_field_names = { 
		    "CONTEXT_ID", 
		    "FBT_STRUCT_ID",
		    "FBT_SUBJECT", 
		    "FBT_ASSIGNEDTO", 
		    "FBT_STATUS", 
		    "FBT_PRIORITY",
		    "FBT_PROJECT",
		    "FBT_AREA",
		    "FBT_ENVIRONMENT", 
		    "FBT_VERSION",
		    "FBT_ENTEREDBY", 
		    "FBT_NOTIFYLIST",
		    "FBT_PARENT_ID",
		    "FBT_REQUESTED_DUE_DATE",
		    "FBT_ACTUAL_COMPLETION_DATE",
		    "FBT_ESTIMATED_HOURS",
		    "FBT_ACTUAL_HOURS",
		    "FBT_PERCENT_COMPLETE",
		    "FBT_ARCHIVED",
                    "FBT_DIRTY",
		};

		// Column order of FBT_BUG_STRUCT_ENTRY, 23 columns. getBugEntry reads out[3] through
		// out[22], out[1] is the entry id and out[2] the owning bug id.
		String[] BSE_field_names = { 
		    "CONTEXT_ID", 
		    "FBT_STRUCT_ENTRY_ID",
		    "FBT_STRUCT_ID", 
		    "FBT_WHO", 
		    "FBT_DATE_WHEN", 
		    "FBT_STATUS", 
		    "FBT_ASSIGNEDTO",
		    "FBT_DESCRIPTION",
		    "FBT_SUBJECT", 
		    "FBT_PRIORITY",
		    "FBT_PROJECT", 
		    "FBT_AREA",
		    "FBT_ENVIRONMENT",
		    "FBT_VERSION", 
		    "FBT_NOTIFYLIST",
		    "FBT_PARENT_ID",
		    "FBT_REQUESTED_DUE_DATE",
		    "FBT_ACTUAL_COMPLETION_DATE",
		    "FBT_ESTIMATED_HOURS",
		    "FBT_ACTUAL_HOURS",
		    "FBT_PERCENT_COMPLETE",
		    "FBT_ATTACHMENTS",
		    "FBT_NOTES", 
		};

		// Column order of FBT_BUG_USER_FIELD. addUserFieldToBug reads the field id from out[3] and
		// the string, date and number values from out[4], out[5] and out[6].
		String[] BUFT_field_names = { 
		    "CONTEXT_ID", 
		    "FBT_USER_FIELD_ID",  
		    "FBT_STRUCT_ID",
		    "FBT_FIELD_ID", 
		    "FBT_STRING_VALUE", 
		    "FBT_DATE_VALUE", 
		    "FBT_NUMBER_VALUE",
		};


		// Column order of FBT_BUG_USER_FIELD_ENTRY. It has one more column than the current-value
		// table (the entry id at out[3]), so every later index is shifted by one compared with
		// addUserFieldToBug.
		String[] BUFET_field_names = { 
		    "CONTEXT_ID", 
		    "FBT_USER_FIELD_ENTRY_ID",
		    "FBT_STRUCT_ID",
		    "FBT_STRUCT_ENTRY_ID",
		    "FBT_FIELD_ID", 
		    "FBT_STRING_VALUE", 
		    "FBT_DATE_VALUE",
		    "FBT_NUMBER_VALUE",
		};

		mBugStructTable = new DatabaseAccessMethods("FBT_BUG_STRUCT", BS_field_names);
		mBugStructEntryTable = new DatabaseAccessMethods("FBT_BUG_STRUCT_ENTRY", BSE_field_names);
		mBugUserFieldTable = new DatabaseAccessMethods("FBT_BUG_USER_FIELD", BUFT_field_names);
		mBugUserFieldEntryTable  = new DatabaseAccessMethods("FBT_BUG_USER_FIELD_ENTRY", 
								     BUFET_field_names);
	}

	/**
	 * HTML fragment that callers can show when the database connection is lost.
	 */
	public String getDataAccessError()
	{
		return "<B>Bug Data Access Error.  Database connection lost</B><P>";
	}

	/**
	 * Points all four accessors at the same connection. storeBug and deleteBugData call this after
	 * turning off auto-commit, so their writes to every table commit or roll back together.
	 */
	public void setTableConnections(Connection conn) throws Exception
	{
		mBugStructTable.setConnection(conn);
		mBugStructEntryTable.setConnection(conn);
		mBugUserFieldTable.setConnection(conn);
		mBugUserFieldEntryTable.setConnection(conn);
	}

	/**
	 * Creates the helper for a context on first request and returns the cached one afterwards. The
	 * driver test and initProps run only when a new instance is created.
	 */
	static public BugDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if(mInstanceTable.get(i) == null)
		{
		 	BugDatabaseHelper instance = new BugDatabaseHelper(bm);
		 	mInstanceTable.put(i, instance);
		 	// When mOutputDbInfo is false, test() runs and both its result and any exception are
		 	// discarded.
		 	if(mOutputDbInfo == false)
		 	{
		 		try
		 		{
					instance.test();
		 		} 
		 		catch(Exception ex)
		 		{
		 		}					 			
		 	}
		 	// Because the static flag is set only on success, a failing test is tried again when
		 	// the next context creates its helper.
		 	if(mOutputDbTestInfo == false)
		 	{	 		
		 		try
		 		{
		 			ExceptionHandler.addMessage("DB Driver info - "+instance.test());
					mOutputDbTestInfo = true;
				} 
				catch(Exception ex)
				{
				}
		 	}

             initProps();
		}
		// Reads back from the table so that both the new and the existing case return the stored
		// instance.
		return (BugDatabaseHelper)mInstanceTable.get(i);
	}

	/**
	 * Converts bytes using 1,000,000 per unit. For example, 268,435,456 bytes of total memory
	 * prints as "268.44M".
	 */
	public static void outputMem()
	{
		DecimalFormat memFormat = new DecimalFormat("0.00M");
    		Runtime rt = Runtime.getRuntime();
    		ExceptionHandler.addMessage("Total Memory: "+memFormat.format(rt.totalMemory() / 1000.0 / 1000.0));
    		ExceptionHandler.addMessage("Free Memory:  "+memFormat.format(rt.freeMemory() / 1000.0 / 1000.0));
	}

        /**
         * Reports an elapsed interval in seconds, and only when mDoLogTime is set. For example, a
         * start of 1000 ms and an end of 2500 ms print "message: 1.5000000000s".
         */
        public void logTime(long startTime, long endTime, String message)
        {
            if(!mDoLogTime)
                return;
            endTime = (endTime - startTime);
            double seconds = endTime / 1000.0;
            ExceptionHandler.addMessage(message+": "+TIME_FORMAT.format(seconds)+"s");
        }
        /**
         * Uses the chunk counter as the divisor and keeps the running total.
         */
        public void logIncrementAverage(String key, long time, boolean log)
        {
            logIncrementAverage(key, time, log, -1);
        }
        /**
         * Adds the time to the running total for the key and, when logging is on and log is true,
         * prints the total divided by a count. With altIndex -1 the divisor is mRangeIndex and the
         * total is kept, giving an average per chunk. With an explicit altIndex (a row count) the
         * total is removed after printing, so the next chunk's per-row average starts from zero.
         * For example, 250 ms summed over 500 rows prints 0.0005s. A row count of 0 gives a
         * non-finite quotient in the message.
         */
        public void logIncrementAverage(String key, long time, boolean log, int altIndex)
        {
            if(mLogAverages==null)
                mLogAverages=new Hashtable();
            Long current = (Long)mLogAverages.get(key);
            if(current != null)
                time+=current.longValue();
            mLogAverages.put(key, new Long(time));
            if(mDoLogTime && log)
            {
                if(altIndex ==-1)
                    altIndex = mRangeIndex;
                else
                    mLogAverages.remove(key);
                ExceptionHandler.addMessage(key+" average r"+altIndex+": "+
                    TIME_FORMAT.format(time/1000.0/altIndex)+"s");
            }
        }

	/**
	 * Startup load for this context. When auto-archive is pending with a date set, the method only
	 * archives and returns. Otherwise it reads template data from the file helper and loads all
	 * unarchived bugs from the database in ID chunks.
	 */
	public void initData() throws Exception
	{
		Properties props = ContextManager.getGlobalProperties(0);
        	// The schema has no columns for a bug's child list or position, so startup stops
        	// before anything is loaded.
        	if(props.get("addChildToIdPrefix") != null)
    		{
    			throw new Exception("ERROR : mChildList/mChildPosition can not be saved "+
    				"because not implemented in schema yet! ");
    		}


		// Empties the manager's in-memory list before either mode fills it.
		mBugManager.resetBugList();
		if(!BugManager.mAutoArchiveComplete)
		{
			if(BugManager.mAutoArchiveTest && mContextId == 0)
			{
	    			ExceptionHandler.addMessage("TESTING auto archive. No "+
					"bugs/attachments will actually be archived!");
			}		
		}
		Date autoArchiveByDateEntered = null;
		// Auto-archive mode, which needs autoArchiveBugsByDateEntered in year/month/day form and
		// is handled entirely inside this block.
		if(!BugManager.mAutoArchiveComplete && props.get("autoArchiveBugsByDateEntered") != null)
		{
			String dateString = (String)props.get("autoArchiveBugsByDateEntered");
			try
			{
			
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				autoArchiveByDateEntered =  sdf.parse(dateString);
			}
			catch(Exception ex)
			{
				ExceptionHandler.addMessage(" -- Context "+mContextId+" "+
					"Autoarchive date bad formatting! Please correct and try again.");
				// An unparseable date stops initData here, so neither archiving nor the normal
				// load happens for this context.
				return;
			}		
			ExceptionHandler.addMessage(" -- Context "+mContextId+" "+
				"Autoarchiving bugs");
			
			// A static list in BugManager, replaced for each context that runs this pass. Its keys
			// are the ids of bugs to archive.
			BugManager.mAutoArchiveList = new Hashtable();	
                	mBugStructEntryTable.setConnection(getConnection());

			// Asks for only the first 7 columns, sorted by entry id. getBugEntry recognises the
			// 7-element rows and builds a light entry from them. A bug is marked when any of its
			// entries is dated before the cutoff, and once marked its remaining entries are not
			// examined.
			Vector v = mBugStructEntryTable.multiSelect("CONTEXT_ID", new Integer(mBugManager.mContextId),
							7, "FBT_STRUCT_ENTRY_ID");

			for(int c=0; c<v.size(); c++)
			{
				try
				{
					// with fieldNameToSort
					Object[] out = (Object[])v.elementAt(c);				
					Long id = new Long(getLong(out[2]));
	
					if(BugManager.mAutoArchiveList.get(id) == null)
					{
						BugEntry be = getBugEntry(out);
						if(be.mWhen.before(autoArchiveByDateEntered))
						{
							BugManager.mAutoArchiveList.put(id, "1");
						}
					}
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
                        // Second pass over every bug row: marked bugs are populated so that those
                        // already flagged archived (out[18] equal to 1) can be removed from the
                        // list.
                        mBugStructTable.setConnection(getConnection());
                        v = mBugStructTable.multiSelect("CONTEXT_ID", new Integer(mBugManager.mContextId));
			for(int c=0; c<v.size(); c++)
			{
				try
				{
					Object out[] = (Object [])v.elementAt(c);
					BugStruct bs = new BugStruct(getInt(out[0]));
					bs.mId = getLong(out[1]);

					Long id = new Long(bs.mId);
					if(BugManager.mAutoArchiveList.get(id) != null)
					{
						populateBsFromStruct(bs, out);
						if(bs.mArchived == 1)
							BugManager.mAutoArchiveList.remove(id);
					}
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}		
			
			ExceptionHandler.addMessage(" -- Context "+mContextId+" "+
				"Autoarchive found "+BugManager.mAutoArchiveList.size()+" bugs to archive");

			// In test mode the pass ends after the count message, and no bug is archived.
			if(BugManager.mAutoArchiveTest)
			{
				return;
			}

			// Each marked bug is archived individually, with its own commit and file deletion.
			Enumeration e = BugManager.mAutoArchiveList.keys();
			while(e.hasMoreElements())
			{
				Long id = (Long)e.nextElement();
				archiveBug(id.longValue());
			}
			// Returning here skips the normal load, so the context's in-memory bug list stays
			// empty after an auto-archive run.
			return;
		}
		readDataFromTemplate(BugFileHelper.getInstance(mBugManager));

		Date loadStart = new Date();
		if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") ==null)
		    ExceptionHandler.addMessage(" Context "+mContextId+" Loading bugs");


		mBugStructTable.setConnection(getConnection());
		// numBugs is used only for the startup message.
		int numBugs = mBugStructTable.countRows("FBT_STRUCT_ID",new Integer(mBugManager.mContextId));
		if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") ==null)
		    ExceptionHandler.addMessage(" -- Number of bugs: "+numBugs);

    		// Timing output for the chunk loop depends on this property being present.
    		mDoLogTime = ContextManager.getGlobalProperties(0).get("dbStartupLogging")!=null;

                long startTime = System.currentTimeMillis();
                // Two columns per row, sorted by bug id, so each element's [1] is an id and the
                // chunk boundaries below fall on ascending id values.
                Vector bugIds = mBugStructTable.multiSelect("CONTEXT_ID",
                    new Integer(mBugManager.mContextId), 2, "FBT_STRUCT_ID");
                long endTime = System.currentTimeMillis();
                logTime(startTime, endTime, "BS select");

		Hashtable theTable = new Hashtable();
		try
		{
        		// The chunk size comes from this context's properties. When the property is
        		// missing or not a number, parseInt throws, the exception is ignored and RANGE
        		// keeps its previous value. Otherwise the value is clamped, so "50" becomes 100.
        		RANGE = Integer.parseInt((String)ContextManager.
				getGlobalProperties(mContextId).get("dbStartupChunkSize"));
			if(RANGE < 100)
				RANGE = 100;
			if(RANGE > 100000)
				RANGE = 100000;
		} 
		catch(Exception ex)
		{
		}
			
                // first and last are inclusive positions in bugIds, not bug ids. For example,
                // 25,000 ids with RANGE 10,000 give positions 0–9999, 10000–19999 and 20000–24999,
                // so there are three calls.
                int first = 0;
                int last = RANGE-1;

                if(last >= bugIds.size())
                    last=bugIds.size()-1;

                mRangeIndex=0;
                // With no bug rows the loop body never runs. When there are rows, it exits through
                // the break once first passes the final position.
                while(bugIds.size()!=0)
                {
                    mRangeIndex++;
                    startTime = System.currentTimeMillis();
                    // The ids at the two ends of the chunk bound an inclusive range query. Because
                    // the list is sorted, consecutive chunks cover disjoint id intervals.
                    Object[] firstId = (Object[])bugIds.elementAt(first);
                    Object[] lastId = (Object[])bugIds.elementAt(last);
                    long fi = getLong(firstId[1]);
                    long li = getLong(lastId[1]);

                    endTime = System.currentTimeMillis();
                    logIncrementAverage("BS range IDs", endTime - startTime, true);

		    if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") ==null)
                    {
    			ExceptionHandler.addMessage(" -- Context "+mContextId+" processing "+
                            "bugs "+(first+1)+" to "+(last+1)+" (IDs "+fi+" to "+li +")");
    		    }
                    // Loads bugs, user fields, history and history field values for every id
                    // between fi and li.
                    initDataLoadBugRange(fi, li);

                    // Advances to the next block of positions, trimming the end to the last
                    // element. After the final chunk first becomes larger than last and the loop
                    // ends.
                    first=last+1;
                    last = last + RANGE;
                    if(last>=bugIds.size())
                        last = bugIds.size()-1;
                    if(first>last)
                        break;
                }

		if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") ==null)
                {
                    ExceptionHandler.addMessage(" -- finished loading bugs at "+
                        ModifyBug.getShortDateTimeFormat(null).format(new Date())+", "+
                            "started at "+ModifyBug.getShortDateTimeFormat(null).format(loadStart));
                    outputMem();
                }
	}

        // Range is inclusive
    	public void initDataLoadBugRange(long firstId, long lastId) throws Exception
        {
        		// The four queries below are limited to this context and the inclusive id range,
        		// and their order matters: bug rows are added to the manager first, so that user
        		// field and history rows can find their bug in the live list. Entries are
        		// collected before their field values, which are attached before the entries are
        		// handed to the bugs.
        		mBugStructTable.setConnection(getConnection());
                        Vector v = null;
			int c=0;

                        long startTime = System.currentTimeMillis();
                        // Fetches every struct column, sorted by bug id.
                        v = mBugStructTable.multiSelectRange("CONTEXT_ID", ""+mBugManager.mContextId,
                                "FBT_STRUCT_ID", ""+firstId, ""+lastId, mBugStructTable.getFieldNames().length, 
                                "FBT_STRUCT_ID");
                        long endTime = System.currentTimeMillis();
                        logIncrementAverage("BS range select", endTime - startTime, true);
			for(c=0; c<v.size(); c++)
			{
				try
				{
                                        startTime = System.currentTimeMillis();
					Object out[] = (Object [])v.elementAt(c);
					BugStruct bs = new BugStruct(getInt(out[0]));
					bs.mId = getLong(out[1]);
					// Fills fields 2 to 18. A row that fails, for example because its priority is
					// null, is logged and skipped.
					populateBsFromStruct(bs, out);


                                        endTime = System.currentTimeMillis();
                                        logIncrementAverage("BS array", endTime - startTime, false);

					// Archived bugs are not added, so their user field and history rows later find
					// no bug in the list and are dropped.
					if(bs.mArchived == 0)
					{
						mBugManager.addBug(bs);
					}
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}					
                        // Passing the row count prints the per-row average for this chunk and
                        // resets that total.
                        logIncrementAverage("BS array", 0, true, v.size());


			// The manager's live table keyed by Long bug id, which now holds the bugs added above.
			Hashtable theTable = mBugManager.getBugList();
	
                        startTime = System.currentTimeMillis();

                        mBugUserFieldTable.setConnection(getConnection());
			v = mBugUserFieldTable.multiSelectRange("CONTEXT_ID", ""+mBugManager.mContextId,
                                "FBT_STRUCT_ID", ""+firstId, ""+lastId, mBugUserFieldTable.getFieldNames().length,
                                "FBT_STRUCT_ID");

                        endTime = System.currentTimeMillis();
                        logIncrementAverage("UF select", endTime - startTime, true);

			for(c=0; c<v.size(); c++)
			{
				try
				{
                                        startTime = System.currentTimeMillis();
					Object out[] = (Object [])v.elementAt(c);
					Long id = new Long(getLong(out[2]));
					// out[2] is the bug id. Rows whose bug was not added in this chunk are
					// skipped.
					BugStruct bs = (BugStruct)theTable.get(id);
					if(bs!=null)
						addUserFieldToBug(bs, out);

                                        endTime = System.currentTimeMillis();
                                        logIncrementAverage("UF array", endTime - startTime, false);
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
                        logIncrementAverage("UF array", 0, true, v.size());


			// Maps entry id to BugEntry, so that rows from the field entry table can find their
			// entry through out[3].
			Hashtable bugEntryTable = new Hashtable();
			// List of BugEntry by bug struct Id
			Hashtable bugIdToBugEntryTable = new Hashtable();
			if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") ==null)
			    ExceptionHandler.addMessage(" -- adding history");
			// dbSkipEntry is compared with the position c inside this chunk's result, not with an
			// entry id. "12" therefore skips the 13th history row of every chunk.
			String skipEntry = (String)ContextManager.getGlobalProperties(0).get("dbSkipEntry");

                        startTime = System.currentTimeMillis();
                        mBugStructEntryTable.setConnection(getConnection());

			// Sorted by entry id, so each bug's list below is built in entry-id order, and that
			// order becomes its history order.
			v = mBugStructEntryTable.multiSelectRange("CONTEXT_ID", ""+mBugManager.mContextId,
                                "FBT_STRUCT_ID", ""+firstId, ""+lastId, mBugStructEntryTable.getFieldNames().length,
                                "FBT_STRUCT_ENTRY_ID");

                        endTime = System.currentTimeMillis();
                        logIncrementAverage("BSE select", endTime - startTime, true);

			for(c=0; c<v.size(); c++)
			{
				if(skipEntry != null && skipEntry.equals(""+c))
				{
					ExceptionHandler.addMessage(" SKIPPED H"+c);
					continue;
				}
				// Logs the position of each history row, which helps locate a value for
				// dbSkipEntry.
				if(ContextManager.getGlobalProperties(0).get("outputEntryTableCount")!=null)
					ExceptionHandler.addMessage(" H"+c);
				try
				{
                                        startTime = System.currentTimeMillis();

					Object out[] = (Object [])v.elementAt(c);

					Long id = new Long(getLong(out[2]));
					BugEntry be = getBugEntry(out);

					// out[1] is the entry id used by the field entry rows. out[2], read above,
					// groups entries by bug.
					bugEntryTable.put(new Long(getLong(out[1])), be);					
					Vector belist = (Vector)bugIdToBugEntryTable.get(id);
					if(belist == null)
						belist = new Vector();
					belist.addElement(be);
					bugIdToBugEntryTable.put(id, belist);

                                        endTime = System.currentTimeMillis();
                                        logIncrementAverage("BSE array", endTime - startTime, false);
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
                        logIncrementAverage("BSE array", 0, true, v.size());


			if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") ==null)
			    ExceptionHandler.addMessage(" -- adding uf history");

                        startTime = System.currentTimeMillis();
                        mBugUserFieldEntryTable.setConnection(getConnection());

			v = mBugUserFieldEntryTable.multiSelectRange("CONTEXT_ID", ""+mBugManager.mContextId,
                                "FBT_STRUCT_ID", ""+firstId, ""+lastId, mBugUserFieldEntryTable.getFieldNames().length, 
                                "FBT_STRUCT_ENTRY_ID");
                        endTime = System.currentTimeMillis();
                        logIncrementAverage("UFE select", endTime - startTime, true);
			// Same position-based skip as dbSkipEntry, applied to the field entry rows of each
			// chunk.
			String skipUfhEntry = (String)ContextManager.getGlobalProperties(0).get("skipUserFieldEntry");
			for(c=0; c<v.size(); c++)
			{
				if(skipUfhEntry != null && skipUfhEntry.equals(""+c))
				{
					ExceptionHandler.addMessage(" SKIPPED UFH"+c);
					continue;
				}
				if(ContextManager.getGlobalProperties(0).get("outputEntryTableCount")!=null)
					ExceptionHandler.addMessage(" UFH"+c);
				Long beid = null;
				try
				{
                                        startTime = System.currentTimeMillis();
					Object out[] = (Object [])v.elementAt(c);
					// out[3] is the entry id. If that entry was skipped or lies outside this
					// chunk, be is null and addUserFieldToBugEntry logs the row and drops it.
					beid = new Long(getLong(out[3]));
					BugEntry be = (BugEntry)bugEntryTable.get(beid);
					addUserFieldToBugEntry(be, out);

                                        endTime = System.currentTimeMillis();
                                        logIncrementAverage("UFE array", endTime - startTime, false);
				}
				catch(Exception ex)
				{
				    // Logs the entry id before the exception so that the failing row can be
				    // identified.
				    ExceptionHandler.addMessage(beid+"\n");
					ExceptionHandler.handleException(ex);
				}
		}
                logIncrementAverage("UFE array", 0, true, v.size());
                // Hands each bug its history only after all field values have been attached, so
                // every entry arrives complete.
                Enumeration e = bugIdToBugEntryTable.keys();

                startTime = System.currentTimeMillis();
		while(e.hasMoreElements())
		{
			Long bugId = (Long)e.nextElement();				
			Vector bugEntryList = (Vector)bugIdToBugEntryTable.get(bugId);
			BugStruct bs =(BugStruct)theTable.get(bugId);
			if(bs != null)
			{
				for(int d=0; d<bugEntryList.size(); d++)
				{
					BugEntry be = (BugEntry)bugEntryList.elementAt(d);
					// The second argument is true only in this bulk load path. loadBug's
					// single-bug path uses the one-argument form.
					bs.addBugEntry(be, true);
				}
				bs.updateCalculatedFields();
				mLoadCount++;		
				// Bugs are indexed here only during initialisation and only when the manager is
				// not set to build the index afterwards.
				if(mInInit && !mBugManager.mBuildLuceneIndexAfter)
				{
					LuceneSearch.getInstance(mContextId).addBugStruct(bs);
				}
				// A bug larger than the manager's cache size keeps its struct fields but has its
				// history cleared, and mClearCount records each such bug.
				if(bs.getBugSize()  > ContextManager.getBugManager(mContextId).mBugCacheSize)
				{
				    bs.clearBugEntries();
				    mClearCount++;
				}
			}
		}
                endTime = System.currentTimeMillis();
                logIncrementAverage("entry table", endTime - startTime, true);
        }

        static int calls = 0;

	/**
	 * Copies struct columns 2 through 18 into the bug. The caller sets the context from out[0] and
	 * the id from out[1], and the dirty flag in out[19] is not read. A null priority in out[5]
	 * throws NullPointerException from the cast-and-unbox.
	 */
	public void populateBsFromStruct(BugStruct bs, Object out[])
	{
		bs.mSubject = getNullableString(out[2]);
                bs.mCurrentAssignedTo = getNullableString(out[3]);
                bs.mCurrentStatus     = getNullableString(out[4]);
                bs.mPriority     = ((Number)out[5]).intValue();
                bs.mProject           = getNullableString(out[6]);
                bs.mArea              = getNullableString(out[7]);
                bs.mEnvironment       = getNullableString(out[8]);		
                bs.mVersion           = getNullableString(out[9]);
		bs.mEnteredBy         = getNullableString(out[10]);		
		bs.mNotifyList        = getNullableString(out[11]);
		bs.mParent            = getLong(out[12]);

		bs.mRequestedDueDate = getUtilDate(out[13]);
		bs.mActualCompletionDate = getUtilDate(out[14]);
		bs.mEstimatedHours = getDouble(out[15]);
		bs.mActualHours = getDouble(out[16]);
		bs.mPercentComplete = getDouble(out[17]);
		bs.mArchived = getInt(out[18]);

	}

	/**
	 * Builds a history entry from an entry-table row. A 7-element row, from initData's
	 * auto-archive select, yields only who, status, assigned-to and date, with an empty
	 * description. A full 23-column row also fills the subject and the remaining tracked fields
	 * from out[8] to out[22].
	 */
	public BugEntry getBugEntry(Object[] out)
	{
                if(out.length == 7)
                {
                    // with fieldNameToSort
                    return new BugEntry
                        (getNullableString(out[3]), getNullableString(out[5]), getNullableString(out[6]),
                            "", getUtilDate(out[4]));
                }
                BugEntry be = new BugEntry(getNullableString(out[3]), getNullableString(out[5]),
                                 getNullableString(out[6]), getNullableString(out[7]),getUtilDate(out[4]));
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

        /**
         * Decodes one field entry row and stores the value on the history entry. A field id that
         * the manager does not know is ignored. A date field (type 5) becomes a millisecond
         * string, a number field (type 4) becomes BigDecimal plain text, so 1.5E+3 becomes "1500",
         * and other fields use the string column.
         */
        public void addUserFieldToBugEntry(BugEntry be, Object out[])
        {
						int fieldId = getInt(out[4]);
						UserField uf = mBugManager.getField(fieldId);

			Object value = "";
                        if (uf != null)
                        {						
				// 5 = date field
				if(uf.mType == 5)
				{
					if(out[6]!=null)
					{
						value = ""+getUtilDate(out[6]).getTime();
					}
					else
					{
						value = "";
					}
				}
				// 4 = number field
				else if(uf.mType == 4)
				{
					if(out[7] == null)
						value = "";
					else
					{
						BigDecimal bd = new BigDecimal(out[7].toString());
						value = bd.toPlainString();
					}									
				}
				else
				{
					value = ""+getNullableString(out[5]);
					// Multi-select values are stored as "MS,<fieldId>,<count>" followed by one
					// value per line. "MS,7,2\nred\nblue\n" decodes to the Vector [red, blue]. The
					// second token is read and not used.
					if(uf.mMultiSelect && ((String)value).startsWith("MS,"))
					{
						StringTokenizer st = new StringTokenizer((String)value, ",\n");
						st.nextToken();
						Integer fi = new Integer(st.nextToken());
						int len = new Integer(st.nextToken()).intValue();
						Vector values = new Vector();
						for(int j=0;j<len;j++)
						{
							values.addElement(st.nextToken());
						}
						value=values;
					}
				}

                                // The value is computed before this check. A row whose entry was
                                // never loaded is reported with its entry id and dropped.
                                if(be == null)
                                {
                                    ExceptionHandler.addMessage
                                        ("Unable to add historical user field entry - be "+
                                            "is null? Entry ID: "+out[3]);
                                    return;
                                }
				be.setUserField(new Integer(fieldId), value, mBugManager.mContextId);
			}
        }

	/**
	 * Same decoding as addUserFieldToBug but for the current-value table, whose columns sit one
	 * position earlier (field id in out[3], values in out[4] to out[6]). Values of cumulative
	 * fields and of unknown fields are never set on the bug.
	 */
	public void addUserFieldToBug(BugStruct bs, Object out[])
	{
		int fieldId = getInt(out[3]);
		UserField uf = mBugManager.getField(fieldId);

		Object value = "";
		if(uf != null && uf.mType == 5)
		{
			Date dt = getUtilDate(out[5]);
			if(dt==null)
			{
				value="";
			}
			else
			{
				value = ""+dt.getTime();
			}
		}
		else if(uf != null && uf.mType == 4)
		{
			value = "";
			if(out[6] != null)
			{
				BigDecimal bd = new BigDecimal(out[6].toString());
				value = bd.toPlainString();		
			}
		}
		else if(uf!=null)
		{
			value = ""+getNullableString(out[4]);
			if(uf.mMultiSelect && ((String)value).startsWith("MS,"))
			{					
				StringTokenizer st = new StringTokenizer((String)value, ",\n");
				st.nextToken();
				Integer fi = new Integer(st.nextToken());
				int len = new Integer(st.nextToken()).intValue();
				Vector values = new Vector();
				for(int j=0;j<len;j++)
				{
					values.addElement(st.nextToken());
				}
				value=values;
			}
		}
		if(uf != null && !uf.mCumulative)
			bs.setUserField(new Integer(fieldId), value);
	}
	
	/**
	 * Fills in the history and current field values of one bug for loadBug. All field entry rows
	 * of the bug are fetched once and scanned again for every history entry, matching out[3]
	 * against the entry id in out[1]. The work grows with entries times field entry rows.
	 */
	public void populateRemainingBsInfo(BugStruct bs) throws Exception
	{
		Object out[] = null;
		Connection conn = getConnection();
                mBugStructEntryTable.setConnection(conn);
                mBugUserFieldEntryTable.setConnection(conn);

		Vector vUserEntry = mBugUserFieldEntryTable.multiSelect("FBT_STRUCT_ID", new Long(bs.mId),
									"CONTEXT_ID", new Integer(mBugManager.mContextId));
		Vector vEntry = mBugStructEntryTable.multiSelect("FBT_STRUCT_ID", new Long(bs.mId),
									"CONTEXT_ID", new Integer(mBugManager.mContextId),
									"FBT_STRUCT_ENTRY_ID");
		for(int e=0; e<vEntry.size(); e++)
		{
			out = (Object [])vEntry.elementAt(e);
			BugEntry be = getBugEntry(out);
			int beId = getInt(out[1]);
			for(int ue=0; ue<vUserEntry.size(); ue++)
			{
				out = (Object [])vUserEntry.elementAt(ue);
				if(getInt(out[3]) == beId)
				addUserFieldToBugEntry(be, out);
			}
			// Entries are added in entry-id order because of the sort column in the query above.
			bs.addBugEntry(be);
		}

                mBugUserFieldTable.setConnection(getConnection());

		Vector vUser = mBugUserFieldTable.multiSelect("FBT_STRUCT_ID", new Long(bs.mId),
									"CONTEXT_ID", new Integer(mBugManager.mContextId));
		// A failing field row is logged and skipped, so the remaining fields still load.
		for(int u=0; u<vUser.size(); u++)
		{
			try
			{
				out = (Object [])vUser.elementAt(u);
				addUserFieldToBug(bs, out);
			}
			catch(NullPointerException ex)
			{
				ExceptionHandler.addMessage("Not fatal... Pressing on");
				ExceptionHandler.handleException(ex);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}


        /**
         * When the loaded bug's last-modified date differs from the copy held in the manager's bug
         * table, the entered and last-modified dates are taken from that copy. If the bug is not
         * in the table the object is returned unchanged. The same object is returned in either
         * case.
         */
        public BugStruct fixDatePrecision(BugStruct bs)
        {
            BugManager bm = BugManager.getInstance(bs.mContextId);
            //let's fix the date problem here.
            BugStruct tableBs = bm.getBugFromBugTable(bs.mId);
            if(tableBs != null && !bs.mDateLastModified.equals(tableBs.mDateLastModified))
            {
                // probably a precision problem here...
                bs.mDateEntered = tableBs.mDateEntered;
                bs.mDateLastModified = tableBs.mDateLastModified;
            }
            return bs;
        }

	public BugStruct loadBug(long id) throws Exception, SelroriaDataAccessException
	{
		return loadBug(id, false);
	}

	/**
	 * Rebuilds one bug from the database and throws "Bug DNE" when it is missing, or when it is
	 * archived and archived was false. When no struct row exists the file helper is tried, and a
	 * missing file counts as not found.
	 */
	public BugStruct loadBug(long id, boolean archived) throws Exception, SelroriaDataAccessException
	{
		try
		{
			BugStruct bs = null;
			mBugStructTable.setConnection(getConnection());
			Object out[] = mBugStructTable.select("FBT_STRUCT_ID",new Long(id),"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if(out == null)
			{
				// Try load as file
				BugFileHelper bfh = BugFileHelper.getInstance(mBugManager);
				try
				{
					bs = bfh.loadBug(id);
				}
				catch(FileNotFoundException nf)
				{
				}
				if(bs == null || (bs.mArchived==1 && !archived))
					throw new Exception("Bug DNE : "+id);
				return bs;
			}

			bs = new BugStruct(mBugManager.mContextId);
			bs.mId = id;		
			populateBsFromStruct(bs, out);
			// The archived check comes before populateRemainingBsInfo, so hidden archived bugs
			// never trigger the history queries.
			if(bs.mArchived==1 && !archived)
			{
				throw new Exception("Bug DNE : "+id);
			}	
			populateRemainingBsInfo(bs);
			bs.updateCalculatedFields();
	                bs = fixDatePrecision(bs);
			return bs;
		} 		
		catch (SQLException e)
		{
			// Walks the chained SQL exceptions and logs each error code and state.
			SQLException sqlException = e;
			do
			{
				ExceptionHandler.addMessage("Caught sql exception: "+sqlException.getErrorCode()+":"
					+sqlException.getSQLState());
				ExceptionHandler.handleException(sqlException);
				sqlException=sqlException.getNextException();
			} while(sqlException!=null);
			try
			{
				mConnection.close();
			}
			catch(Exception closeEx)
			{
				ExceptionHandler.handleException(closeEx);
			}
			mConnection=null;
			setDataAvailable(false);
			// A lost connection marks data unavailable and surfaces as SelroriaDataAccessException
			// rather than null.
			throw new SelroriaDataAccessException("Load: Connection Down");
		}
		catch(Exception ex)
		{
			// Rethrows only not-found errors. The check is > 0 because toString puts the class
			// name first: "java.lang.Exception: Bug DNE : 5" has the phrase at position 21. Any
			// other failure is logged and null is returned.
			if(ex.toString().indexOf("Bug DNE")>0)
			{
				throw ex;
			}
			ExceptionHandler.handleException(ex);
			return null;
		}
	}

	/**
	 * Reloads bugs that have the dirty flag set, and does so only when dbAlwaysCheckDirtyFlags is
	 * set. The flags of the whole context are reset and committed before the bugs are reloaded. A
	 * bug that then fails to reload is logged and is not picked up by the next refresh.
	 */
	public void refresh() throws java.io.IOException
	{
		try
		{
            Properties props = ContextManager.getGlobalProperties(0);
            if(props.get("dbAlwaysCheckDirtyFlags") == null)
                return;
            Connection conn = getConnection();
            mBugStructTable.setConnection(conn);
            // Selects two columns of the rows with FBT_DIRTY equal to 1, so fields[1] is the bug
            // id.
            Vector dirtyList = mBugStructTable.multiSelectFields("CONTEXT_ID",
                new Integer(mBugManager.mContextId), "FBT_DIRTY", new Integer(1), 2);

            if(dirtyList != null && dirtyList.size()>0)
            {
                ExceptionHandler.addMessage("Track "+mContextId+" has "+dirtyList.size()+" dirty");
                mBugStructTable.update("FBT_DIRTY", new Integer(0), "FBT_DIRTY", new Integer(1),
                    "CONTEXT_ID", new Integer(mBugManager.mContextId));
                conn.commit();
                for(int c=0; c<dirtyList.size(); c++)
                {
                    try
                    {
                        Object[] fields = (Object[])dirtyList.elementAt(c);
                        long id = getLong(fields[1]);
                        BugStruct bs = mBugManager.loadBug(id, true);
                        // Archived bugs are reloaded but not put back in the list. Live ones go in
                        // without history, which is fetched again when needed.
                        if(bs.mArchived == 0)
                        {
                            bs.clearBugEntries();
                            mBugManager.addBug(bs);
                            ExceptionHandler.addMessage("Track "+mContextId+" " +
                                "dirty bug "+bs.mUniqueProjectId+" updated");
                        }

                    }
                    catch(Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                }

            }
            }
        catch(Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
	}



	/**
	 * Returns fully loaded archived bugs whose id text contains searchId. The repository argument
	 * is replaced with "1", so the query always matches rows flagged archived. A searchId of "12"
	 * matches 12, 112 and 1203. A null or empty searchId matches every archived bug. Each match
	 * costs a full loadBug.
	 */
	public Vector getArchivedBugs(String repository, String searchId) throws SelroriaDataAccessException
	{
		Vector ret = new Vector();

                repository = "1";
		try
		{
                        mBugStructTable.setConnection(getConnection());

			Vector archived = mBugStructTable.multiSelect("FBT_ARCHIVED", new Integer(repository), "CONTEXT_ID", 
                            new Integer(mBugManager.mContextId));

			for(int e=0; e<archived.size(); e++)
			{
				Object out[] = (Object [])archived.elementAt(e);
				if(searchId == null || searchId.length() <= 0 || (out[1].toString().indexOf(searchId) >=0))
				{
					long id = Long.parseLong(out[1].toString());
					BugStruct archivedBug = loadBug(id, true);
					if(archivedBug != null)
					{
                                                ret.addElement(archivedBug);
					}
				}
			}
		} 		
                catch(Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
		return ret;
	}

	/**
	 * The repository argument is not used. Any failure, including not-found, is logged and null is
	 * returned.
	 */
	public BugStruct getArchivedBug(long id, String repository) throws SelroriaDataAccessException
	{
            try
            {
		return loadBug(id, true);
            }
            catch(Exception ex)
            {
		ExceptionHandler.handleException(ex);
	    }
	    return null;
	}


	/**
	 * Sets the archived flag, commits, and then deletes the bug's "b<id>.bug" file from the
	 * context. SQL errors become a SelroriaDataAccessException, and other errors are only logged.
	 * The in-memory bug list is not changed here.
	 */
	public void archiveBug(long id) throws SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			conn.setAutoCommit(false);
			mBugStructTable.setConnection(conn);
			mBugStructTable.update("FBT_ARCHIVED", new Integer(1), "FBT_STRUCT_ID", new Long(id), 
						"CONTEXT_ID", new Integer(mBugManager.mContextId));	
			conn.commit();
			ContextManager.getInstance().getContext(mContextId).deleteFile("b"+id + ".bug");
		}		
		catch (SQLException sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Returns true only when a row for this id and context has its archived flag set. Non-SQL
	 * errors are logged and give false.
	 */
	public boolean checkForArchive(long id) throws SelroriaDataAccessException
	{
		try
		{
			mBugStructTable.setConnection(getConnection());
			Object out[] = mBugStructTable.select("FBT_ARCHIVED",new Integer(1),
						"FBT_STRUCT_ID",new Long(id),
						"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if(out == null)
				return false;
			return true;
		}		
		catch (SQLException sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return false;
	}

	/**
	 * Clears the archived flag and commits. Nothing is reloaded into memory here.
	 */
	public void unarchiveBug(long id, String repository) throws SelroriaDataAccessException
	{	
		Connection conn = null;
		try
		{
			conn = getConnection();
			conn.setAutoCommit(false);
			mBugStructTable.setConnection(conn);
			mBugStructTable.update("FBT_ARCHIVED", new Integer(0), "FBT_STRUCT_ID", new Long(id), 
						"CONTEXT_ID", new Integer(mBugManager.mContextId));	
			conn.commit();
		}		
		catch (SQLException sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

	}

	public void moveToRepository(long id, String fromRepository, String toRepository)
			throws SelroriaDataAccessException
	{

	}

	/**
	 * Deletes the bug's rows from all four tables and then commits. The archived flag is not
	 * checked first.
	 */
	public void deleteArchivedBug(long id, String repository) throws SelroriaDataAccessException
	{	
		Connection conn = null;
		try
		{
			conn = getConnection();
			conn.setAutoCommit(false);
			mBugStructTable.setConnection(conn);

		        mBugStructTable.deleteFieldData("FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
		        mBugUserFieldTable.deleteFieldData("FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
		        mBugStructEntryTable.deleteFieldData("FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
		        mBugUserFieldEntryTable.deleteFieldData("FBT_STRUCT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			conn.commit();
		}		
		catch (SQLException sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

        public static String truncateIfNecessary(String info, String in)
	{
		// Strings over 255 characters are cut to 200 unless stopDatabaseTruncate
		// is set; the full text is written to the exception log.
		if(in != null && in.length() > 255)
		{
		        Properties props0 = ContextManager.getGlobalProperties(0);
            		if(props0.get("stopDatabaseTruncate") == null)
			{
				ExceptionHandler.addMessage("\nTruncated "+info+" : "+in+"\n");
				return in.substring(0,200)+
					" .. (truncated to exception log)";
			}
		}
		return in;
	}

	// only applicable to file
	public void setBugId(long id) throws java.io.IOException
	{
	}

	/**
	 * Returns the highest bug id below Project.UNIQUE_ID_MODULUS for this context, or -99 when the
	 * query fails.
	 */
	public long getBugIdNoIncrement() throws java.io.IOException
	{
            try {
                mBugStructTable.setConnection(getConnection());
		return mBugStructTable.selectMaxLessThan("FBT_STRUCT_ID", Project.UNIQUE_ID_MODULUS,
			new Integer(mContextId), "BugCount");
            }
            catch(Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
            return -99;
	}

    	/**
    	 * Writes one bug in a single transaction. A new bug (negative id) gets an id first. An
    	 * existing bug has its struct and current field rows deleted and rewritten. History is
    	 * either fully rewritten or only appended. Table errors roll back and are rethrown as
    	 * SelroriaDataAccessException.
    	 */
    	public void storeBug(BugStruct bs) throws SelroriaDataAccessException
	{
		Connection conn = null;

		Integer contextId = new Integer(mBugManager.mContextId);

                long submitStart = System.currentTimeMillis();
                long submitNext = 0;
                long submitLast = submitStart;
                StringBuffer submitLog = new StringBuffer();
                int submitCount = 0;
                String submitPrefix = "DB Store "+bs.mId;
                int numBugEntries=0;

		try
		{
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);

			int archived = bs.mArchived;
			if(bs.mId < 0)
			{
			    Project proj = mBugManager.getProject(bs.mProject);

			    // Projects with unique ids assign their own id. Otherwise the next id is one past
			    // the highest below the modulus, so a maximum of 41 gives 42. The id and the
			    // unique project id are set on bs before anything is written, and they stay set
			    // even if the transaction rolls back.
			    if(proj!=null && proj.mUniqueId)
			    {
                        bs.mId = proj.getNextId();
                    }
			    else
			    {
				    bs.mId = mBugStructTable.selectMaxLessThan("FBT_STRUCT_ID", Project.UNIQUE_ID_MODULUS,
					    contextId, "BugCount") ;
		    		    bs.mId++;
		            }
			    bs.mUniqueProjectId = Project.getUniqueProjectId(bs);
                   	    submitPrefix = "DB store "+bs.mId;
			}
			else
			{
			    Object out[] = mBugStructTable.select("FBT_STRUCT_ID",new Long(bs.mId),
			        "CONTEXT_ID", contextId);
			    // Counts the history rows already stored, so that only new entries need inserting.
			    numBugEntries = 
			        mBugStructEntryTable.countRows("FBT_STRUCT_ID", bs.mId, contextId);
			    if(out != null)
			    {
			        mBugStructTable.deleteFieldData("FBT_STRUCT_ID", new Long(bs.mId),
			            "CONTEXT_ID", contextId);
			        mBugUserFieldTable.deleteFieldData("FBT_STRUCT_ID", new Long(bs.mId),
			            "CONTEXT_ID", contextId);
                    // When the database holds at least as many entries as memory, all history rows
                    // are deleted and rewritten from entry 0. Otherwise the stored rows are kept.
                    // For example, 5 stored and 7 in memory inserts only entries 5 and 6.
                    if(numBugEntries >= bs.mBugHistory.size())
                    {
    			        mBugStructEntryTable.deleteFieldData("FBT_STRUCT_ID", new Long(bs.mId),
	        		        "CONTEXT_ID", contextId);
    			        mBugUserFieldEntryTable.deleteFieldData("FBT_STRUCT_ID", new Long(bs.mId),
	        		        "CONTEXT_ID", contextId);
                        numBugEntries=0;
                    }
    			    mBugStructTable.select("FBT_STRUCT_ID",new Long(bs.mId),
	    		        "CONTEXT_ID", contextId);
			    }
			}

                        // Timing checkpoints are accumulated in submitLog. The value returned at
                        // the final checkpoint replaces this one and decides whether the log is
                        // printed.
                        submitNext = System.currentTimeMillis();
                        boolean submitBigTime =
                            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, 
                                submitStart, submitLast, submitNext);
                        submitLast = submitNext;


			// One array per table, sized to its column list and reused for every row inserted into
			// that table.
			Object[] BST_in = new Object[mBugStructTable.getFieldNames().length];
			Object[] BUFT_in = new Object[mBugUserFieldTable.getFieldNames().length];
			Object[] BSET_in = new Object[mBugStructEntryTable.getFieldNames().length];
			Object[] BUFET_in = new Object[mBugUserFieldEntryTable.getFieldNames().length];


			BST_in[0] = contextId;					
			BST_in[1] = new Long(bs.mId);
			BST_in[2] = truncateIfNecessary
				(bs.mId+"[Subject]", CheckMail.convertMicrosoftExtendedChars(bs.mSubject));
			BST_in[3] = bs.mCurrentAssignedTo;
			BST_in[4] = bs.mCurrentStatus;
                	BST_in[5] = new Integer(bs.mPriority);
                	BST_in[6] = bs.mProject;
                	BST_in[7] = bs.mArea;
                	BST_in[8] = bs.mEnvironment;
                	BST_in[9] = bs.mVersion;
                	BST_in[10] = bs.mEnteredBy;
                	BST_in[11] = truncateIfNecessary
                        	(bs.mId+"[mNotifyList]", bs.mNotifyList);
			BST_in[12] = new Long(bs.mParent);

			BST_in[13] = getSqlDate(bs.mRequestedDueDate, 13, bs);
			BST_in[14] = getSqlDate(bs.mActualCompletionDate, 14, bs);
			BST_in[15] = new Double(bs.mEstimatedHours);
			BST_in[16] = new Double(bs.mActualHours);
			BST_in[17] = new Double(bs.mPercentComplete);
			BST_in[18] = new Integer(archived);
			// New and rewritten rows are stored with the dirty flag cleared.
			BST_in[19] = new Integer(0);

			mBugStructTable.insert(mDriver, BST_in);

                        submitNext = System.currentTimeMillis();
                        Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, 
                            submitStart, submitLast, submitNext);
                        submitLast = submitNext;


			if(bs.mUserFields != null && bs.mUserFields.size() > 0)
			{
				
				// Field row ids start one past the context's current maximum and increase by one
				// for each row.
				int userEntryId = mBugUserFieldTable.selectMax("FBT_USER_FIELD_ID",
					new Integer(mBugManager.mContextId), "FCount");
				userEntryId++;
				Enumeration e = bs.mUserFields.keys();
				while(e.hasMoreElements())
				{
					Integer fieldId = (Integer)e.nextElement();
					Object value = bs.mUserFields.get(fieldId);
					BUFT_in[0] = contextId;					
					BUFT_in[1] = new Long(userEntryId);
					BUFT_in[2] = new Long(bs.mId);
					BUFT_in[3] = fieldId;

					if(value instanceof String)
						value = CheckMail.convertMicrosoftExtendedChars((String)value);
					else if(value instanceof Vector)
					{									
						Vector v = (Vector)value;
						// Encodes a multi-select value in the form the read path decodes: field 7
						// with [red, blue] becomes "MS,7,2\nred\nblue\n".
						String str = "MS,"+fieldId+","+v.size()+"\n";
						for(int f=0;f<v.size();f++)
						{
							str+=v.elementAt(f)+"\n";
						}
						value = str;
					}
					BUFT_in[4] = value;
					BUFT_in[5] = null;
					BUFT_in[6] = null;

					// Date fields store their millisecond string as a date, and number fields
					// store it as a double. A parse failure is logged, and the row is still
					// inserted with only the string column filled.
					try
					{
						// date
						UserField uf = mBugManager.getField(fieldId.intValue());
						if(uf != null && uf.mType == 5 &&
							value != null && value.toString().length() > 0)
					
						{					
							long test = new Long(value.toString()).longValue();
							java.util.Date javaUtilDate = new java.util.Date(test);

							BUFT_in[5] = getSqlDate(javaUtilDate, 100+uf.mId, bs);
						}
						else if(uf != null && uf.mType == 4 &&
							value != null && value.toString().length() > 0)
					
						{
							BUFT_in[6] = Double.valueOf(value.toString());
						}
					}
					catch(Exception ex)
					{
						ExceptionHandler.handleException(ex);
						System.err.println("[mId]: "+bs.mId);
					}
					mBugUserFieldTable.insert(mDriver, BUFT_in);
					userEntryId++;
				}
			}

                        submitNext = System.currentTimeMillis();
                        Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, 
                            submitStart, submitLast, submitNext);
                        submitLast = submitNext;


			// Entry ids and field entry ids also continue from the current maximums. Each field
			// entry row refers to the entry id in effect for its entry.
			int entryId = mBugStructEntryTable.selectMax("FBT_STRUCT_ENTRY_ID",
				new Integer(mBugManager.mContextId), null);

			entryId++;

			int structEntryUserId = mBugUserFieldEntryTable.selectMax("FBT_USER_FIELD_ENTRY_ID",
				new Integer(mBugManager.mContextId), null);

				structEntryUserId++;

			// Starts at numBugEntries, which is 0 after a full history delete and the stored count
			// when appending.
			for(int c=numBugEntries; c<bs.mBugHistory.size(); c++)				
			{
				BugEntry be = (BugEntry)bs.mBugHistory.elementAt(c);
				BSET_in[0] = contextId;					
				BSET_in[1] = new Long(entryId); 
				BSET_in[2] = new Long(bs.mId);
				BSET_in[3] = be.mWho;				

				BSET_in[4] = getSqlDate(be.mWhen,4,bs);	

				BSET_in[5] = be.mStatus;
				BSET_in[6] = be.mAssignedTo;
				BSET_in[7] = CheckMail.convertMicrosoftExtendedChars(be.mDescription);
				BSET_in[8] = truncateIfNecessary(bs.mId+"[Subject:Entry"+c+"]", CheckMail.convertMicrosoftExtendedChars(be.mSubject));
				BSET_in[9] = be.mPriority;
				BSET_in[10] = be.mProject;
				BSET_in[11] = be.mArea;
				BSET_in[12] = be.mEnvironment;
				BSET_in[13] = be.mVersion;
				BSET_in[14] = truncateIfNecessary(bs.mId+"[NotifyList:Entry"+c+"]", be.mNotifyList);
				BSET_in[15] = be.mParent;
				BSET_in[16] = getSqlDate(be.mRequestedDueDate,16,bs);	

				BSET_in[17] = getSqlDate(be.mActualCompletionDate,17,bs);	

				BSET_in[18] = be.mEstimatedHours;
				BSET_in[19] = be.mActualHours;
				BSET_in[20] = be.mPercentComplete;
				BSET_in[21] = truncateIfNecessary(bs.mId+"[Attachments:Entry"+c+"]", be.mAttachments);
				BSET_in[22] = truncateIfNecessary(bs.mId+"[Notes:Entry"+c+"]", be.mNotes);

				mBugStructEntryTable.insert(mDriver, BSET_in);

				if(be.mUserFields != null)
				{
					Enumeration e = be.mUserFields.keys();
					while(e.hasMoreElements())
					{
						Integer fieldId = (Integer)e.nextElement();
						Object value = be.mUserFields.get(fieldId);
						BUFET_in[0] = contextId;					
						BUFET_in[1] = new Long(structEntryUserId);
						BUFET_in[2] = new Long(bs.mId);
						BUFET_in[3] = new Long(entryId);
						BUFET_in[4] = fieldId;
						if(value instanceof String)
							value = CheckMail.convertMicrosoftExtendedChars((String)value);
						else if(value instanceof Vector)
						{									
							Vector v = (Vector)value;
							String str = "MS,"+fieldId+","+v.size()+"\n";
							for(int f=0;f<v.size();f++)
							{
								str+=v.elementAt(f)+"\n";
							}
							value = str;
						}
						BUFET_in[5] = value;
						BUFET_in[6] = null;
						BUFET_in[7] = null;

						try
						{
							// date
							UserField uf = 
							    mBugManager.getField(fieldId.intValue());
							if(uf != null && uf.mType == 5 &&
								value != null && value.toString().length() > 0)

							{					
								long test = 
									new Long(value.toString()).longValue();
								java.util.Date javaUtilDate = 
									new java.util.Date(test);

                                // Date.getYear returns the year minus 1900, so this drops dates in
                                // year 1700 or earlier on SQL Server drivers. The string column
                                // still holds the value.
                                if(uf.mType==5 && javaUtilDate.getYear()<=-200 && mDriver.indexOf("sqlserver")>=0)
                                {
 									ExceptionHandler.addMessage("\nRemoving invalid date '"+javaUtilDate+"' ["+value+"] in Issue Id :"+bs.mId+"\n");
                                }
								else
								{
								BUFET_in[6] = 
									getSqlDate(javaUtilDate, 100+uf.mId, bs);
								}
							}
							else if(uf != null && uf.mType == 4 &&
								value != null && value.toString().length() > 0)

							{
								BUFET_in[7] = Double.valueOf(value.toString());
							}
						}
						catch(Exception ex)
						{
						    System.err.println("*******");
						    System.err.println("Value: "+value);
						    if(value!=null)
						        System.err.println(value.getClass().getName());
							ExceptionHandler.handleException(ex);
						}
						mBugUserFieldEntryTable.insert(mDriver, BUFET_in);
						structEntryUserId++;
					}
				}

				entryId++;	
			}

                        submitNext = System.currentTimeMillis();
                        Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, 
                            submitStart, submitLast, submitNext);
                        submitLast = submitNext;

			// The only commit. Every insert and delete above becomes visible together.
			conn.commit();

                        submitNext = System.currentTimeMillis();
                        submitBigTime =
                            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, 
                                submitStart, submitLast, submitNext);
                        submitLast = submitNext;

                        if(submitBigTime)
                        {
                            Debug.println("DB_STORE_PROCESS_TIMES", submitLog.toString());
                        }

		} 		
		catch (SQLException e)
		{
			SQLException sqlException = e;
			// The exception rethrown later carries only the first message in the chain. The loop
			// logs all of them.
			SelroriaDataAccessException adae = new SelroriaDataAccessException("SQLException : "+
				sqlException.getMessage());
			do
			{
				ExceptionHandler.addMessage("Problem with issue : "+bs.mId);
				ExceptionHandler.addMessage("Caught sql exception: "+
					sqlException.getErrorCode()+":"
					+sqlException.getSQLState());
				ExceptionHandler.handleException(sqlException);
				sqlException=sqlException.getNextException();
			} while(sqlException!=null);
			try
			{
				conn.rollback();
			}
			catch(Exception rollbackEx)
			{
				ExceptionHandler.handleException(rollbackEx);
			}
			try
			{
				mConnection.close();
			}
			catch(Exception closeEx)
			{
				ExceptionHandler.handleException(closeEx);
			}
			// The shared connection is closed and cleared after the rollback.
			mConnection=null;
			throw adae;
		}
		catch(Exception ex)
		{
			// Non-SQL failures are logged, the transaction is rolled back, and the caller sees
			// an error.
			ExceptionHandler.handleException(ex);
			try
			{
				if(conn != null)
					conn.rollback();
			}
			catch(Exception rollbackEx)
			{
				ExceptionHandler.handleException(rollbackEx);
			}
			throw new SelroriaDataAccessException("Store failed : "+ex);
		}
	}

	/**
	 * Deletes every row of this context from the four tables, commits, and then removes the bug
	 * files found in the context's zip reader.
	 */
	public void deleteBugData() throws Exception
	{
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);

		mBugStructTable.deleteAllData(mContextId);

		mBugStructEntryTable.deleteAllData(mContextId);
		mBugUserFieldTable.deleteAllData(mContextId);
		mBugUserFieldEntryTable.deleteAllData(mContextId);

		conn.commit();

		Context context = ContextManager.getInstance().getContext(mBugManager.mContextId);
		if(context.mZipReader != null)
		{
			Enumeration e = context.mZipReader.getAllZipEntries();
			while(e.hasMoreElements())
			{
		    		ZipEntry ze = (ZipEntry)e.nextElement();
		    		// Only zip entries that the file helper recognises as bug names are deleted.
		    		if(BugFileHelper.isBugName(ze.getName()))
				{
					ContextManager.getInstance().getContext(mContextId).deleteFile(ze.getName());
				}
			}

		}
	}

	public void backupAll(String dirname, Request req) throws Exception
	{
		backupDatabase(req, dirname);
	}

	/**
	 * Marks the request for a filtered backup limited to the current context before handing it on.
	 */
	public void backupFilter(String dirname, Request req) throws Exception
	{
		req.mCurrent.put("useFilter", "1");
		Vector v = new Vector();
		v.add(new Integer(ContextManager.getContextId(req)));
		req.mCurrent.put("backupTracks", v);
		backupDatabase(req, dirname);
	}

	/**
	 * Runs the admin database page with the backup parameters set. The backupAll and backupFilter
	 * keys are removed from the request first.
	 */
	public void backupDatabase(Request req, String dirname) throws Exception
	{
	 	req.mCurrent.put("backupDir", dirname);
 		req.mCurrent.put("migrateBack", "1");
 		req.mCurrent.put("page", "selroria.db.AdminDatabase");
		req.mCurrent.remove("backupAll");
		req.mCurrent.remove("backupFilter");
		new AdminDatabase().process(req);

	}

	// copies the bug directory files accepted by DatabaseExtraFileFilter into dirname
	static public void backupDatabaseExtraFiles(int contextId, String dirname) throws Exception
	{
		File backupDir = new File(dirname);
		// mkdir's result is not checked. When the directory cannot be listed, File.list returns
		// null and nothing is copied.
		backupDir.mkdir();
		String bugDir = ContextManager.getBugManager(contextId).getBugDirectory();

                String[] fileList = (new File(bugDir)).list(
                                new DatabaseExtraFileFilter());
                if(fileList == null)
                    return;


		for(int c=0; c<fileList.length; c++)
		{
			File f = new File(bugDir, fileList[c]);				
			// Only plain files are copied. Subdirectories that pass the filter are skipped.
			if(f.isFile())
				ContextManager.getBugManager(contextId).backupFile(backupDir, f);
		}
	}

}
