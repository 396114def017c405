/*
 * Keeps attachments, their older versions and their folders for one context in three database
 * tables whose names and columns are built from a prefix, and falls back to AttachmentFileHelper
 * when a row or its content is not in the database. getInstance hands out one helper per context
 * id. initData either archives attachments of bugs on the auto-archive list, or loads the
 * unarchived attachments into the AttachmentManager in id ranges and attaches their versions. Each
 * other method first binds the table it uses to a connection, then runs its selects, inserts or
 * updates and commits. Row arrays are read and written by column position, so every index below
 * follows the column order set up in init.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.AttachmentFileHelper;
import com.other.AttachmentFolder;
import com.other.AttachmentManager;
import com.other.AttachmentStoreThread;
import com.other.BugManager;
import com.other.Context;
import com.other.ContextManager;
import com.other.Debug;
import com.other.ExceptionHandler;
import com.other.IAttachmentStorageHelper;
import com.other.MBAOSMarker;
import com.other.ModifyBug;
import com.other.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Relies on the superclass for getConnection, the big-attachment connection pool, mContextId,
 * mDriver, mInInit and the getLong/getInt/getNullableString/getUtilDate/getSqlDate converters used
 * throughout.
 */
public class AttachmentDatabaseHelper extends DatabaseHelper implements IAttachmentStorageHelper
{
	/**
	 * Maps an Integer context id to its helper; being static, it is shared by every call to
	 * getInstance.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	/**
	 * Column positions in the main and version tables: 0 context, 1 attachment id, 2 archived
	 * flag, 3 struct id (read into mBugId), 4 to 10 metadata, 11 folder id, 12 version id, 13
	 * content.
	 */
	public DatabaseAccessMethods mAttachmentTable;
	public DatabaseAccessMethods mAttachmentVersionTable;
	/**
	 * Folder table positions: 0 context, 1 folder id, 2 archived, 3 struct id, 4 global flag, 5
	 * creator, 6 date, 7 name, 8 parent folder id.
	 */
	public DatabaseAccessMethods mAttachmentFolderTable;
	protected AttachmentManager mAttachmentManager;
	/**
	 * Replaced by init, so every table and column name uses the prefix passed there.
	 */
	private String mPrefix = "FBT";
	/**
	 * Highest attachment id already handed out by verifyAttachmentId, or -1 before the first new
	 * attachment; it is static, so all instances and contexts share it.
	 */
	private static long mLastMax = -1L;

	/**
	 * For subclasses that use another prefix; super() receives no manager here, so the context id
	 * is copied from the manager.
	 */
	protected AttachmentDatabaseHelper(String prefix, AttachmentManager am)
	{
		super();
		mContextId = am.getContextId();
		init(prefix, am);
	}

	/**
	 * Used only by getInstance; the BugManager serves both as the superclass argument and as the
	 * AttachmentManager passed to init.
	 */
	private AttachmentDatabaseHelper(BugManager bm)
	{
		super(bm);
		init("FBT", bm);
	}

	private void init(String prefix, AttachmentManager am)
	{
		mPrefix = prefix;
		// The final entry, the content column, is left out whenever a caller selects 13 columns or
		// getFieldNames().length-1 columns, so metadata loads don't pull the content.
		String[] fldNames = { "CONTEXT_ID",
						mPrefix + "_ATTACHMENT_ID",
						mPrefix + "_ARCHIVED",
						mPrefix + "_STRUCT_ID",
						mPrefix + "_CREATED_BY",
						mPrefix + "_ATTACH_FILENAME",
						mPrefix + "_ORIGINAL_FILENAME",
						mPrefix + "_CONTENT_TYPE",
						mPrefix + "_ATTACHMENT_DATE",
						mPrefix + "_COMMENTS",
						mPrefix + "_VERSION",
						mPrefix + "_FOLDER_ID",
						mPrefix + "_ATTACHMENT_VERSION_ID",
						mPrefix + "_CONTENT" };

		// The version table has the same 14 columns; here index 12 holds the version's own id,
		// while the main table stores -1 there.
		String[] fldNamesVersion = { "CONTEXT_ID",
						mPrefix + "_ATTACHMENT_ID",
						mPrefix + "_ARCHIVED",
						mPrefix + "_STRUCT_ID",
						mPrefix + "_CREATED_BY",
						mPrefix + "_ATTACH_FILENAME",
						mPrefix + "_ORIGINAL_FILENAME",
						mPrefix + "_CONTENT_TYPE",
						mPrefix + "_ATTACHMENT_DATE",
						mPrefix + "_COMMENTS",
						mPrefix + "_VERSION",
						mPrefix + "_FOLDER_ID",
						mPrefix + "_ATTACHMENT_VERSION_ID",
						mPrefix + "_CONTENT" };

		String[] fldNamesFolder = { "CONTEXT_ID",
						mPrefix + "_FOLDER_ID",
						mPrefix + "_ARCHIVED",
						mPrefix + "_STRUCT_ID",
						mPrefix + "_GLOBAL",
						mPrefix + "_CREATED_BY",
						mPrefix + "_FOLDER_DATE",
						mPrefix + "_FOLDER_NAME",
						mPrefix + "_PARENT_FOLDER_ID" };

		mAttachmentTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT", fldNames);
		mAttachmentVersionTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT_VERSION", fldNamesVersion);
		mAttachmentFolderTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT_FOLDER", fldNamesFolder);

		mAttachmentTable.setUseBugCharset(false);
		mAttachmentVersionTable.setUseBugCharset(false);
		mAttachmentFolderTable.setUseBugCharset(false);

		mAttachmentManager = am;
	}

	/**
	 * Creates the helper lazily on the first call for a context; initProps runs only when a new
	 * helper is made.
	 */
	public static AttachmentDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null)
		{
			AttachmentDatabaseHelper instance = new AttachmentDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
		}

		// Reads back from the table, so both the new and the existing case return the same stored
		// instance.
		return (AttachmentDatabaseHelper)mInstanceTable.get(i);
	}

	/**
	 * Each of the three setters rebinds one table only, which is why every method below binds the
	 * table it is about to use right before querying it.
	 */
	public void setTableConnections(Connection conn) throws Exception
	{
		mAttachmentTable.setConnection(conn);
	}

	public void setVersionTableConnections(Connection conn) throws Exception
	{
		mAttachmentVersionTable.setConnection(conn);
	}

	public void setFolderTableConnections(Connection conn) throws Exception
	{
		mAttachmentFolderTable.setConnection(conn);
	}

	/**
	 * A global disableDbAttInit property skips loading entirely. Otherwise the manager's list is
	 * reset, attachments stored on disk are read first, and then database rows are loaded. The
	 * exception is auto-archive mode, which only archives and returns.
	 */
	public void initData() throws Exception
	{
		// skip loading attachments if the global property disabling it exists
		if (ContextManager.getGlobalProperties(0).get("disableDbAttInit") != null)
		{
			ExceptionHandler.addMessage("DB Attachment init is DISABLED, skipping attachment load");
			return;
		}

		// Clearing first lets both the disk and the database loads add attachments to an empty
		// list.
		mAttachmentManager.resetAttachmentList();

		//load attachments written to disk instead of database
		readDataFromTemplate(AttachmentFileHelper.getInstance(mAttachmentManager));

		try
		{
			// mInInit is cleared again on each exit below: the auto-archive return, the normal end
			// and the SQLException catch.
			mInInit = true;
			// Auto-archive pass: nothing is loaded into the manager in this mode; it only flags
			// the attachments of bugs in mAutoArchiveList and returns.
			if (BugManager.mAutoArchiveList != null && !BugManager.mAutoArchiveComplete)
			{
				int autoArchivedAtts = 0;
				// Fetches only the first 4 columns (context, id, archived, struct id), which is
				// all this pass reads.
				Vector v = mAttachmentTable.multiSelect("CONTEXT_ID",
								new Integer(mContextId),
								4);
				for (int c = 0; c < v.size(); c++)
				{
					try
					{
						Object[] attData = (Object[])v.elementAt(c);
						Number obj = (Number)attData[1];
						long id = obj.longValue();
						AttachmentDescriptor ad = new AttachmentDescriptor(mAttachmentManager);
						ad.mAttachmentId = id;
						ad.mArchived = getInt(attData[2]);
						// Rows already flagged 1 are skipped; the struct id is looked up in the
						// archive list as a Long key.
						if (ad.mArchived != 1)
						{
							ad.mBugId = getLong(attData[3]);
							if (BugManager.mAutoArchiveList.get(new Long(ad.mBugId)) != null)
							{
								++autoArchivedAtts;
								// in test mode only count, don't archive
								if (!BugManager.mAutoArchiveTest)
									archiveAttachment(ad);
							}
						}
					}
					catch (Exception e)
					{
						// A failing row is reported and the scan goes on with the next one.
						ExceptionHandler.handleException(e);
					}
				}
				ExceptionHandler.addMessage(" -- Context " + mContextId + " Autoarchive found " + autoArchivedAtts + " attachments to archive");
				mInInit = false;
				return;
			} 

			// All version rows of the context are fetched once, without content, and grouped by
			// attachment id so each attachment later finds its versions without another query.
			setVersionTableConnections(getConnection());
			Vector versionData = mAttachmentVersionTable.multiSelect("CONTEXT_ID",
							new Integer(mContextId),
							13);

			// Keys are the column-1 value exactly as the driver returns it;
			// getAttachmentVersionList looks them up with a Long, so they match only when that
			// value is a Long.
			Hashtable versionHash = new Hashtable();
			for (int c = 0; c < versionData.size(); c++)
			{
				Object[] out = (Object[])versionData.elementAt(c);
				Vector attVersions = (Vector)versionHash.get(out[1]);
				if (attVersions == null)
					attVersions = new Vector();
				attVersions.addElement(out);
				versionHash.put(out[1], attVersions);
			}

			Date loadStart = new Date();
			if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null)
				ExceptionHandler.addMessage(" Context " + mContextId + " Loading attachments");

			mAttachmentTable.setConnection(getConnection());

			if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null)
			{
				// The row count is queried only to be shown in the startup message.
				int numAtts = mAttachmentTable.countRows(mPrefix + "_ATTACHMENT_ID", new Integer(mAttachmentManager.getContextId()));
				ExceptionHandler.addMessage(" -- Number of attachments: " + numAtts);
			}

			// get our list of attachment ids in this context and populate attachments
			// in ranges of ids instead of loading all at once
			Vector attIds = new Vector();

			// Only context and attachment id are fetched. The range loop uses the first and last
			// row of each slice as id bounds, so it relies on these rows coming back in ascending
			// id order.
			attIds = mAttachmentTable.multiSelect("CONTEXT_ID",
							new Integer(mAttachmentManager.getContextId()),
							2,
							mPrefix + "_ATTACHMENT_ID");

			// Slices are RANGE rows long; with a RANGE of 1000 and 2500 ids the slices are rows
			// 0-999, 1000-1999 and 2000-2499. A list shorter than RANGE gives a single slice
			// ending at size-1.
			int first = 0;
			int last = (BugDatabaseHelper.RANGE-1);
			if (last >= attIds.size())
				last = (attIds.size() - 1);

			// With no ids the loop never runs; otherwise it stops when the next slice would start
			// past the last row (first 2500 > last 2499 in the example).
			while (attIds.size() != 0)
			{
				Object[] firstRow = (Object[]) attIds.elementAt(first);
				Object[] lastRow = (Object[]) attIds.elementAt(last);

				// range bounds are the attachment ids of the first and last rows
				long firstId =  getLong( firstRow[1]);
				long lastId = getLong( lastRow[1]);

				if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null)
					ExceptionHandler.addMessage(" -- Context " + mContextId + " processing attachments " + (first + 1) + " to " + (last + 1) + " (IDs " + firstId +" to " + lastId + ")");

				// Loads every attachment whose id lies between the two bounds in a single query,
				// instead of one query per attachment.
				initDataLoadAttRange(versionHash, firstId, lastId);

				first = last + 1;
				last += BugDatabaseHelper.RANGE;
				if (last >= attIds.size())
					last = (attIds.size() - 1);
				if (first > last) break;
			}

			if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null)
			{				
				ExceptionHandler.addMessage(" -- finished loading attachments at " + ModifyBug.getShortDateTimeFormat(null).format(new Date()) + ", started at " + ModifyBug.getShortDateTimeFormat(null).format(loadStart));
				// Memory is reported only together with the finish message.
				BugDatabaseHelper.outputMem();
			}
			mInInit = false;
		}
		catch (SQLException ex)
		{
			mInInit = false;
			ExceptionHandler.handleException(ex);

			// After logging, the SQLException is turned into an IOException for the caller.
			throw new IOException("Problems connecting to DB");
		}
	}

	/**
	 * Loads one id range of main rows without content, builds a descriptor per row and hands only
	 * unarchived ones, with their versions taken from versionHash, to the manager. Progress is
	 * logged every 100 rows.
	 */
	public void initDataLoadAttRange(Hashtable versionHash, long firstId, long lastId) throws Exception
	{
		mAttachmentTable.setConnection(getConnection());

		Vector v = null;
		int c = 0;

		ExceptionHandler.addMessage(" -- selecting range " + firstId + " to " + lastId+ "...");

		// Context id and bounds are passed as strings. The column count getFieldNames().length-1
		// drops the trailing content column.
		v = mAttachmentTable.multiSelectRange(
						"CONTEXT_ID",
						""+mContextId,
						mPrefix + "_ATTACHMENT_ID",
						""+firstId,
						""+lastId,
		// exclude content at this level
						mAttachmentTable.getFieldNames().length-1,
						mPrefix + "_ATTACHMENT_ID");

		ExceptionHandler.addMessage(" -- selected range " + firstId + " to " + lastId+ "...");

		for (c = 0; c < v.size(); c++)
		{
			if ( c > 0  && c%100 == 0)
			   ExceptionHandler.addMessage(" -- processed " + c+ "...");
			try
			{
				Object[] attData = (Object[])v.elementAt(c);
				Number obj = (Number)attData[1];
				long id = obj.longValue();

				AttachmentDescriptor att = loadAttachment(attData, id);
				// If loadAttachment returned null, this dereference throws and the row is skipped
				// by the catch below, like any other failing row.
				if (att.mArchived == 0)
				{
					mAttachmentManager.addAttachment(att);
					getAttachmentVersionList(versionHash, att);
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Passing no row data forces loadAttachment to query the row itself.
	 */
	public  AttachmentDescriptor loadAttachment(long id) throws SelroriaDataAccessException
	{
		return loadAttachment(null, id);
	}

	/**
	 * True when a content-free select finds the row. It does not bind a connection itself, so the
	 * caller must have called setTableConnections.
	 */
	public boolean attachmentExists(long id) throws Exception
	{
		Object[] out = mAttachmentTable.select("CONTEXT_ID",
						new Integer(mContextId),
						mPrefix + "_ATTACHMENT_ID",
						new Long(id),
					  // no content!
						13);
		return (out != null);
	}

	/**
	 * Maps a main-table row to a descriptor. The row comes from attData when given, otherwise from
	 * a select; a missing row defers to the disk helper. On any failure it returns null, unless
	 * handleSqlException throws.
	 */
	public  AttachmentDescriptor loadAttachment(Object[] attData, long id) throws SelroriaDataAccessException
	{
		try
		{
			AttachmentDescriptor ad = new AttachmentDescriptor(mAttachmentManager);

			Object[] out = attData;
			if (out == null)
			{
				setTableConnections(getConnection());
				out = mAttachmentTable.select("CONTEXT_ID",
							new Integer(mContextId),
							mPrefix + "_ATTACHMENT_ID",
							new Long(id),
					        // no content!
							13);

				// With no database row, the disk helper's descriptor is returned as is and the
				// mapping below is skipped.
				if (out == null)
					//try and load version from disk if no db data
					return AttachmentFileHelper.getInstance(mAttachmentManager).loadAttachment(id);
			}

			ad.mContextId = mContextId;
			ad.mAttachmentId = id;
			ad.mArchived = getInt(out[2]);
			ad.mBugId = getLong(out[3]);
			ad.mCreatedBy = getNullableString(out[4]);
			ad.mAttachmentFilename = getNullableString(out[5]);
			ad.mOriginalFilename = getNullableString(out[6]);
			ad.mContentType = getNullableString(out[7]);
			ad.mAttachmentDate = getUtilDate(out[8]);
			ad.mComment = getNullableString(out[9]);
			ad.mVersion = getNullableString(out[10]);
			ad.mFolderId = getLong(out[11]);

			// -1 marks a main attachment rather than a version, matching the -1 that
			// storeAttachment writes into column 12.
			ad.mVersionId = -1L;

			// Costs one extra length query per attachment, including during the range load at
			// startup.
			ad.mFileSize =  getContentSize(ad);

			return ad;
		}
		catch(SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Gets the size from a length() of the content column. If no value comes back, the disk helper
	 * supplies it. Any exception yields -2, while the version variant uses -1.
	 */
	public long getContentSize(AttachmentDescriptor ad) throws SelroriaDataAccessException
	{
		try
		{
			setTableConnections(getConnection());

			Object out = mAttachmentTable.selectSingleColumn("length(" + mPrefix + "_CONTENT)",
						mPrefix + "_ATTACHMENT_ID",
						new Long(ad.mAttachmentId),
						"CONTEXT_ID",
						new Integer(mContextId), false);

			// Goes through toString because the numeric type the driver returns for length() is
			// not fixed.
			if (out != null)
				return Long.parseLong(out.toString());
			else
				return AttachmentFileHelper.getInstance(mAttachmentManager).getContentSize(ad);
		}

		catch (Exception ex)
		{
			return -2L;
		}
	}

	/**
	 * Looks up the version row by version id and context only. It returns -1 on any exception, not
	 * the -2 of getContentSize.
	 */
	public long getVersionContentSize(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws SelroriaDataAccessException
	{
		try
		{
			setVersionTableConnections(getConnection());
			Object out = mAttachmentVersionTable.selectSingleColumn("length(" + mPrefix + "_CONTENT)",
						mPrefix + "_ATTACHMENT_VERSION_ID",
						new Long(ad_version.mVersionId),
						"CONTEXT_ID",
						new Integer(mContextId), false);

			if (out != null)
				return Long.parseLong(out.toString());
			else
				return AttachmentFileHelper.getInstance(mAttachmentManager).getVersionContentSize(ad, ad_version);
		}

		catch (Exception ex)
		{
			return -1L;
		}
	}

	/**
	 * The final false asks for the column value rather than a stream (getContentAsStream passes
	 * true and casts to InputStream). A missing value falls back to disk, and any failure,
	 * including a failed String cast, returns null.
	 */
	public String getContent(AttachmentDescriptor ad) throws SelroriaDataAccessException
	{
		try
		{
			setTableConnections(getConnection());

			Object out = mAttachmentTable.selectSingleColumn(mPrefix + "_CONTENT",
						mPrefix + "_ATTACHMENT_ID",
						new Long(ad.mAttachmentId),
						"CONTEXT_ID",
						new Integer(mContextId), false);

			if (out != null)
				return (String)out;
			else
				return AttachmentFileHelper.getInstance(mAttachmentManager).getContent(ad);
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Same as getContent but reads the version row, located by ad_version.mVersionId.
	 */
	public String getVersionContent(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws SelroriaDataAccessException
	{
		try
		{
			setVersionTableConnections(getConnection());

			Object out = mAttachmentVersionTable.selectSingleColumn(mPrefix + "_CONTENT",
						mPrefix + "_ATTACHMENT_VERSION_ID",
						new Long(ad_version.mVersionId),
						"CONTEXT_ID",
						new Integer(mContextId), false);

			if (out != null)
				return (String)out;
			else
				return AttachmentFileHelper.getInstance(mAttachmentManager).getVersionContent(ad, ad_version);
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Writes only comment, version label and folder id, each with its own commit, so a failure
	 * partway leaves the earlier columns already saved.
	 */
	public void updateAttachment(AttachmentDescriptor ad) throws SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			setTableConnections(conn);

			mAttachmentTable.update(mPrefix + "_COMMENTS", ad.mComment,
				mPrefix + "_ATTACHMENT_ID",
				new Long(ad.mAttachmentId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

			mAttachmentTable.update(mPrefix + "_VERSION", ad.mVersion,
				mPrefix + "_ATTACHMENT_ID",
				new Long(ad.mAttachmentId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

			mAttachmentTable.update(mPrefix + "_FOLDER_ID", new Long(ad.mFolderId),
				mPrefix + "_ATTACHMENT_ID",
				new Long(ad.mAttachmentId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();
		}

		catch(SQLException ex)
		{
			handleSqlException(ex);
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Same three columns as updateAttachment, written to the version row chosen by version id.
	 */
	public void updateAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			setVersionTableConnections(conn);

			mAttachmentVersionTable.update(mPrefix + "_COMMENTS", ad_version.mComment,
				mPrefix + "_ATTACHMENT_VERSION_ID",
				new Long(ad_version.mVersionId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

			mAttachmentVersionTable.update(mPrefix + "_VERSION", ad_version.mVersion,
				mPrefix + "_ATTACHMENT_VERSION_ID",
				new Long(ad_version.mVersionId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

			mAttachmentVersionTable.update(mPrefix + "_FOLDER_ID", new Long(ad_version.mFolderId),
				mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();
		}

		catch(SQLException  ex)
		{
			handleSqlException(ex);
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Keeps new ids moving forward even when selectMax repeats a value. Example: selectMax returns
	 * 10 twice before anything is committed. The first call sets mLastMax to 10, and the caller
	 * makes the id 11. The second call finds 10 <= 10, sets mLastMax and the id to 11, and the
	 * caller makes it 12.
	 */
	private synchronized void verifyAttachmentId(AttachmentDescriptor ad)
	{
		// if this att id is not above the previously handed out max,
		// continue from that max instead
		if (mLastMax > 0 && ad.mAttachmentId <= mLastMax)
		{
			mLastMax++;
			ad.mAttachmentId = mLastMax;
		}
		else
			mLastMax = ad.mAttachmentId;
	}

	/**
	 * Uses storeContent false, so new attachments get their content from a background thread
	 * unless disableMultiThreadAtts is set.
	 */
	public void storeAttachment(AttachmentDescriptor ad, Object contents) throws SelroriaDataAccessException
	{
		storeAttachment(ad, contents, false);
	}

	/**
	 * Inserts a new main row, or replaces only the content of an existing one. When storeContent
	 * is false, the new row holds a placeholder and AttachmentStoreThread writes the content
	 * afterwards. When it is true, the write happens here on a big-attachment connection.
	 */
	public void storeAttachment(AttachmentDescriptor ad, Object contents, boolean storeContent) throws SelroriaDataAccessException
	{
		Connection conn = null;
		boolean gotBigAttConn = false;
		// This global property turns every store into a synchronous one.
		boolean disableMultiThreadAtts = (ContextManager.getGlobalProperties(0).get("disableMultiThreadAtts") != null);

		if (!storeContent && disableMultiThreadAtts)
		    storeContent = true;

		SelroriaBlob ab = null;
		// Contents become a SelroriaBlob; anything that is neither a String nor a SelroriaBlob is
		// cast to MBAOSMarker, and since this happens before the try a failed cast reaches the
		// caller.
		if (contents instanceof String)
		{
			String contentsString = (String)contents;
			ab = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contentsString)), contentsString.length());
		}
		else if (contents instanceof SelroriaBlob)
			ab = (SelroriaBlob)contents;
		else
			ab = new SelroriaBlob((MBAOSMarker)contents);

		try
		{
			// Synchronous stores poll every 100 ms, with no time limit, until a big-attachment
			// connection is free.
			if (storeContent && !disableMultiThreadAtts)
			{
				// wait until a big attachment connection is free
				conn = getBigAttConnection();
				while (conn == null)
				{
					Thread.sleep(100);
					conn = getBigAttConnection();
				}

				gotBigAttConn = true;
			}
			else
				conn = getConnection();

			setTableConnections(conn);

			int archived = ad.mArchived;
			Integer contextId = new Integer(mContextId);

			// A negative id means a new attachment: the id is the current maximum passed through
			// verifyAttachmentId, plus one, and the file name is built from that id.
			if (ad.mAttachmentId < 0L)
			{
				ad.mAttachmentId = mAttachmentTable.selectMax(mPrefix + "_ATTACHMENT_ID", new Integer(mContextId), "ACount");

				verifyAttachmentId(ad);

				ad.mAttachmentId += 1;

				Debug.println("FileUpload", "Adding new att: " +  ad.mAttachmentId + "\n");

				ad.mAttachmentFilename = mAttachmentManager.getAttachmentPrefix() + ad.mAttachmentId + mAttachmentManager.getAttachmentExtension();
			}
			else
			{
				// For an existing row only the content column is replaced, whatever storeContent
				// says, and the metadata in ad is not written. An id of 0 or more with no row
				// falls through to the insert below under that id.
				if (attachmentExists(ad.mAttachmentId))
				{
					Debug.println("FileUpload", "Updating existing att: " + ad.mAttachmentId);
					mAttachmentTable.update(mPrefix + "_CONTENT", ab,
									mPrefix + "_ATTACHMENT_ID",
									new Long(ad.mAttachmentId),
									"CONTEXT_ID",
									new Integer(mContextId));
					conn.commit();
					if (gotBigAttConn)
					{
						releaseBigAttConnection();
						ContextManager.getBugManager(mContextId).unmarkAttachmentAsUploading(ad.mAttachmentId);
						gotBigAttConn = false;
					}
					return;
				}
			}

			Object[] fieldvalues_in = new Object[mAttachmentTable.getFieldNames().length];
			fieldvalues_in[0] = contextId;
			fieldvalues_in[1] = new Long(ad.mAttachmentId);
			fieldvalues_in[2] = new Integer(archived);
			fieldvalues_in[3] = new Long(ad.mBugId);
			fieldvalues_in[4] = ad.mCreatedBy;
			fieldvalues_in[5] = ad.mAttachmentFilename;
			fieldvalues_in[6] = ad.mOriginalFilename;
			fieldvalues_in[7] = ad.mContentType;
			fieldvalues_in[8] = getSqlDate(ad.mAttachmentDate,
							8, null);
			// The comment goes through truncateIfNecessary here, while storeAttachmentVersion
			// stores the version comment as it is.
			fieldvalues_in[9] = BugDatabaseHelper.truncateIfNecessary(ad.mAttachmentId + "[Comment]", ad.mComment);
			fieldvalues_in[10] = ad.mVersion;
			fieldvalues_in[11] = new Long(ad.mFolderId);

			// the main attachment row has no version id
			fieldvalues_in[12] = new Long(-1);

			// Asynchronous path: the row is inserted with the literal placeholder content and the
			// attachment is marked as uploading until the store thread is done.
			if (!storeContent)
			{
				ContextManager.getBugManager(mContextId).markAttachmentAsUploading(ad.mAttachmentId);
				String uploading = "[UPLOADING]";
				fieldvalues_in[13] = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(uploading)), uploading.length());

			}
			else
				fieldvalues_in[13] = ab;

			// The insert uses the driver held by the superclass.
			mAttachmentTable.insert(mDriver, fieldvalues_in);

			conn.commit();

			if (!storeContent)
			{
				// the store thread is registered under the client struct file id, so make sure one exists
				if (ad.mClientStructFileId == null)
					ad.mClientStructFileId = "" + (-1*System.currentTimeMillis());
				MyByteArrayOutputStream.addAttachmentStoreThread(ad.mClientStructFileId);
				AttachmentStoreThread asThread = new AttachmentStoreThread(this, ad, contents);
				asThread.start();
			}
			else
				ad.mFileSize = getContentSize(ad);
		}

		catch(SQLException  sqlException)
		{
			// SQL failures are reported and rethrown as SelroriaDataAccessException; other
			// failures are logged with the file name and not rethrown.
			handleSqlException(sqlException, true, true);

			throw new SelroriaDataAccessException("Store: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.appendMessage("mOriginalFilename: " + ad.mOriginalFilename + "\n");
			ExceptionHandler.handleException(ex);
		}
		// make sure the big attachment connection is released and the attachment
		// is no longer marked as uploading if anything goes wrong
		finally
		{
			if (gotBigAttConn)
			{
				releaseBigAttConnection();
				ContextManager.getBugManager(mContextId).unmarkAttachmentAsUploading(ad.mAttachmentId);
				gotBigAttConn = false;
			}
		}

		if (gotBigAttConn)
		{
			releaseBigAttConnection();
			ContextManager.getBugManager(mContextId).unmarkAttachmentAsUploading(ad.mAttachmentId);
		}
	}

	/**
	 * A negative version id creates a new version numbered max+1, which takes the parent's
	 * attachment id and a file name built from the version id. An existing version row is deleted
	 * and written again in full. The archived flag always comes from the parent.
	 */
	public void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			setVersionTableConnections(conn);

			int archived = ad.mArchived;
			Integer contextId = new Integer(mContextId);

			if (ad_version.mVersionId < 0L)
			{
				ad_version.mVersionId = mAttachmentVersionTable.selectMax(mPrefix + "_ATTACHMENT_VERSION_ID", contextId, "AVCount");

				ad_version.mVersionId +=1;

				ad_version.mAttachmentId = ad.mAttachmentId;
				ad_version.mAttachmentFilename = mAttachmentManager.getAttachmentPrefix() + ad_version.mVersionId + mAttachmentManager.getAttachmentExtension();
			}
			else
			{
				Object[] out = mAttachmentVersionTable.select(mPrefix + "_ATTACHMENT_VERSION_ID",
							new Long(ad_version.mVersionId),
							"CONTEXT_ID",
							contextId,
						// no content!
							2);
				// Deleting first lets the insert below replace the row instead of adding a
				// duplicate version id.
				if (out != null)
				{
					mAttachmentVersionTable.deleteFieldData(mPrefix + "_ATTACHMENT_VERSION_ID",
							new Long(ad_version.mVersionId),
							"CONTEXT_ID",
							contextId);
				}
			}

			Object[] fieldvalues_in = new Object[mAttachmentVersionTable.getFieldNames().length];
			fieldvalues_in[0] = contextId;
			fieldvalues_in[1] = new Long(ad_version.mAttachmentId);
			fieldvalues_in[2] = new Integer(archived);
			fieldvalues_in[3] = new Long(ad_version.mBugId);
			fieldvalues_in[4] = ad_version.mCreatedBy;
			fieldvalues_in[5] = ad_version.mAttachmentFilename;
			fieldvalues_in[6] = ad_version.mOriginalFilename;
			fieldvalues_in[7] = ad_version.mContentType;
			fieldvalues_in[8] = getSqlDate(ad_version.mAttachmentDate,
							8, null);
			fieldvalues_in[9] = ad_version.mComment;
			fieldvalues_in[10] = ad_version.mVersion;
			fieldvalues_in[11] = new Long(ad_version.mFolderId);
			fieldvalues_in[12] = new Long(ad_version.mVersionId);

			if (contents instanceof String)
			{
				String contentsString = (String)contents;
				fieldvalues_in[13] = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contentsString)), contentsString.length());
			}
			else if (contents instanceof SelroriaBlob)
				fieldvalues_in[13] = (SelroriaBlob)contents;
			else
				fieldvalues_in[13] = new SelroriaBlob((MBAOSMarker)contents);

			mAttachmentVersionTable.insert(mDriver, fieldvalues_in);

			conn.commit();

		}

		catch(SQLException  sqlException)
		{
			handleSqlException(sqlException, true, true);

			throw new SelroriaDataAccessException("Store Version: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.appendMessage("ad_version.mOriginalFilename: " + ad_version.mOriginalFilename + "\n");
			ExceptionHandler.handleException(ex);
		}

		// Runs after the catches, so the parent file name is set even when the store failed
		// without throwing.
		ad_version.mParentFilename = ad.mAttachmentFilename;
	}


	/**
	 * Swaps the current attachment and one version. The main row receives the version's content
	 * and metadata; the version row is rewritten with the former main content and metadata; then
	 * both sizes are refreshed and the version is registered with the manager again. The main
	 * content must be read before anything is overwritten.
	 */
	public void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws SelroriaDataAccessException
	{
		// backup version content of ad and ad_version
		String acontent = getContent(ad);
		// Contents passed in by the caller take priority over the version's stored content.
		Object vcontent = contents;

		if (vcontent == null)
			vcontent = getVersionContent(ad, ad_version);

		//swap version numbers, creators, comments, dates, file names and content types
		String temp = ad_version.mVersion;
		ad_version.mVersion = ad.mVersion;
		ad.mVersion = temp;

		temp = ad_version.mCreatedBy;
		ad_version.mCreatedBy = ad.mCreatedBy;
		ad.mCreatedBy = temp;

		temp = ad_version.mComment;
		ad_version.mComment = ad.mComment;
		ad.mComment = temp;

		Date temp_date =  ad_version.mAttachmentDate;
		ad_version.mAttachmentDate = ad.mAttachmentDate;
		ad.mAttachmentDate = temp_date;

		temp = ad_version.mOriginalFilename;
		ad_version.mOriginalFilename = ad.mOriginalFilename;
		ad.mOriginalFilename = temp;

		temp = ad_version.mContentType;
		ad_version.mContentType = ad.mContentType;
		ad.mContentType = temp;

		//update the selected version content with ad_version or text area content
		storeAttachment(ad, vcontent);

		// write the swapped fields of the main row
		try
		{
			Connection conn = getConnection();
			setTableConnections(conn);
			Long attId = new Long(ad.mAttachmentId);
			Integer contextId = new Integer(mContextId);
			mAttachmentTable.update(mPrefix + "_CREATED_BY", ad.mCreatedBy,
				mPrefix + "_ATTACHMENT_ID", attId, "CONTEXT_ID", contextId);
			mAttachmentTable.update(mPrefix + "_ORIGINAL_FILENAME", ad.mOriginalFilename,
				mPrefix + "_ATTACHMENT_ID", attId, "CONTEXT_ID", contextId);
			mAttachmentTable.update(mPrefix + "_CONTENT_TYPE", ad.mContentType,
				mPrefix + "_ATTACHMENT_ID", attId, "CONTEXT_ID", contextId);
			mAttachmentTable.update(mPrefix + "_ATTACHMENT_DATE", getSqlDate(ad.mAttachmentDate, 8, null),
				mPrefix + "_ATTACHMENT_ID", attId, "CONTEXT_ID", contextId);
			conn.commit();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		// Writes the swapped comment and version label, which the updates above leave out.
		updateAttachment(ad);

		//copy curent version content to the selected one
		storeAttachmentVersion(ad, ad_version, acontent);

		ad.mFileSize = getContentSize(ad);
		ad_version.mFileSize = getVersionContentSize(ad, ad_version);

		mAttachmentManager.addAttachmentVersion(ad_version);
	}

	/**
	 * Here id is a struct id compared against column 3. Every archived main row of the context is
	 * scanned, the matching ones are set back to 0 and committed one by one, and the returned
	 * descriptors show mArchived 0. Versions are unarchived afterwards for each of them.
	 */
	public synchronized Vector unarchiveAttachment(long id) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;
		Vector ret = new Vector();

		try
		{
			conn = getConnection();

			setTableConnections(conn);

			Integer contextId = new Integer(mContextId);

			// get a list of all archived attachments in this context
			Vector archived = mAttachmentTable.multiSelect(mPrefix + "_ARCHIVED",
							new Integer(1),
							"CONTEXT_ID",
							contextId);

			for (int e = 0; e < archived.size(); e++)
			{
				Object[] out = (Object[])archived.elementAt(e);
				long bugId = Long.parseLong(out[3].toString());
				if (bugId == id)
				{
					long attId = Long.parseLong(out[1].toString());
					AttachmentDescriptor archivedAtt = loadAttachment(attId);
					// Rows that loadAttachment cannot map are neither returned nor unarchived.
					if (archivedAtt != null)
					{ 
						archivedAtt.mArchived = 0;

						ret.addElement(archivedAtt);

						mAttachmentTable.update(mPrefix + "_ARCHIVED", new Integer(0),
							mPrefix + "_ATTACHMENT_ID",
							new Long(archivedAtt.mAttachmentId),
							"CONTEXT_ID", contextId);
						conn.commit();
					}
				}
			}

			//unarchive related attachment versions
			for (int i = 0; i < ret.size(); i++)
			{
				AttachmentDescriptor ad = (AttachmentDescriptor)ret.elementAt(i);
				unarchiveAttachmentVersions(ad);
			}
		}
		catch(SQLException  sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Unarchive: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return ret;
	}

	/**
	 * Clears the archived flag on all versions of the attachment, then reloads the context's
	 * version rows, keeps this attachment's rows and registers them with the manager through
	 * getAttachmentVersionList.
	 */
	public synchronized void unarchiveAttachmentVersions(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			// Turns auto-commit off so the update is written by the explicit commit that follows.
			conn.setAutoCommit(false);

			mAttachmentVersionTable.setConnection(conn);

			mAttachmentVersionTable.update(mPrefix + "_ARCHIVED",
					new Integer(0),
					mPrefix + "_ATTACHMENT_ID",
					new Long(ad.mAttachmentId),
					"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

			//get related attachment versions
			Vector versionData = mAttachmentVersionTable.multiSelect("CONTEXT_ID",
							new Integer(mContextId),
							13);
			Vector attVersions = new Vector();
			for (int c = 0; c < versionData.size(); c++)
			{
				Object[] out = (Object[])versionData.elementAt(c);
				if (getLong(out[1]) == ad.mAttachmentId)
					attVersions.addElement(out);
			}
			Hashtable versionHash = new Hashtable();
			// A single-entry hash keyed by a Long, which is the key type getAttachmentVersionList
			// looks up.
			versionHash.put(new Long(ad.mAttachmentId), attVersions);
			getAttachmentVersionList(versionHash, ad);

		}
		catch(SQLException  sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Unarchive: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Flags the main row as archived, then its versions. A non-SQL failure returns before the
	 * versions are touched, and an SQL failure is rethrown.
	 */
	public synchronized void archiveAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			setTableConnections(conn);

			mAttachmentTable.update(mPrefix + "_ARCHIVED", new Integer(1),
				mPrefix + "_ATTACHMENT_ID",
				new Long(ad.mAttachmentId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

		}
		catch(SQLException  sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return;
		}

		archiveAttachmentVersions(ad);
	}

	public synchronized void archiveAttachmentVersions(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			// Turns auto-commit off so the flag change is written by the explicit commit that
			// follows.
			conn.setAutoCommit(false);

			mAttachmentVersionTable.setConnection(conn);

			mAttachmentVersionTable.update(mPrefix + "_ARCHIVED", new Integer(1),
				mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

		}
		catch(SQLException  sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Deletes only the main row; version rows stay until deleteArchivedAttachmentVersions removes
	 * them. Every failure is logged and not rethrown.
	 */
	public synchronized void deleteAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = getConnection();

			mAttachmentTable.setConnection(conn);

			mAttachmentTable.deleteFieldData(mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();

		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);

		}
	}

	/**
	 * Removes the single version row selected by version id and context.
	 */
	public synchronized void deleteAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws IOException, SelroriaDataAccessException
	{
		try
		{
			Connection conn = getConnection();

			mAttachmentVersionTable.deleteFieldData(mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId),
				"CONTEXT_ID", new Integer(mContextId));

			conn.commit();
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Deletes the archived main rows whose struct id equals id, committing after each one. Rows
	 * that loadAttachment cannot map are left in place.
	 */
	public synchronized void deleteArchivedAttachments(long id) throws IOException, SelroriaDataAccessException
	{
			Connection conn = null;

			try
			{
					conn = getConnection();

					setTableConnections(conn);

					Integer contextId = new Integer(mContextId);

					// get a list of all archived attachments in this context
					Vector archived = mAttachmentTable.multiSelect(mPrefix + "_ARCHIVED",
									new Integer(1), "CONTEXT_ID", contextId);

					for (int e = 0; e < archived.size(); e++)
					{
							Object[] out = (Object[])archived.elementAt(e);
							long bugId = Long.parseLong(out[3].toString());
							if (bugId == id)
							{
									long attId = Long.parseLong(out[1].toString());
									AttachmentDescriptor archivedAtt = loadAttachment(attId);
									if (archivedAtt != null)
									{
											mAttachmentTable.deleteFieldData(mPrefix + "_ATTACHMENT_ID",
											new Long(archivedAtt.mAttachmentId),
											"CONTEXT_ID", contextId);
											conn.commit(); 
									}
							}
					}

			}
			catch(SQLException  sqlException)
			{
					ExceptionHandler.handleException(sqlException);
					throw new SelroriaDataAccessException("Delete Archived Attachments: Connection Down");
			}
			catch (Exception ex)
			{
					ExceptionHandler.handleException(ex);
			}
	}

	/**
	 * Deletes every version row of the attachment id given; a null id does nothing.
	 */
	public synchronized void deleteArchivedAttachmentVersions(Long id) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			setVersionTableConnections(conn);

			Integer contextId = new Integer(mContextId);

			if (id != null)
			{
				mAttachmentVersionTable.deleteFieldData(mPrefix + "_ATTACHMENT_ID",
				id,
				"CONTEXT_ID", contextId);
				conn.commit();
			}
		}

		catch(SQLException  sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Delete Archived Attachment Versions: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Removes all three tables' rows for the context in one commit, then deletes every zip entry
	 * of the context that AttachmentFileHelper recognises as an attachment name. Exceptions reach
	 * the caller.
	 */
	public void deleteAttachmentData() throws Exception
	{
		Connection conn = getConnection();
		setTableConnections(conn);
		mAttachmentTable.deleteAllData(mContextId);
		setVersionTableConnections(conn);
		mAttachmentVersionTable.deleteAllData(mContextId);
		setFolderTableConnections(conn);
		mAttachmentFolderTable.deleteAllData(mContextId);
		conn.commit();
		Context context = ContextManager.getInstance().getContext(mContextId);
		if (context.mZipReader != null)
		{
			Enumeration e = context.mZipReader.getAllZipEntries();
			while (e.hasMoreElements())
			{
				ZipEntry ze = (ZipEntry)e.nextElement();
				if (AttachmentFileHelper.isAttName(ze.getName()))
					ContextManager.getInstance().getContext(mContextId).deleteFile(ze.getName());
			}
		}
	}

	/**
	 * Builds a descriptor for each version row grouped under the attachment id and registers each
	 * with the manager. It returns them keyed by version file name, so an entry with a repeated
	 * name replaces the earlier one in the result but not in the manager. A missing group or a
	 * failure gives an empty or partial table.
	 */
	public Hashtable getAttachmentVersionList(Hashtable versionHash, AttachmentDescriptor ad)
	{
		Hashtable vList = new Hashtable();

		try
		{
			setVersionTableConnections(getConnection());

			Vector result = (Vector)versionHash.get(new Long(ad.mAttachmentId));

			if (result != null)
			{
				for (int i = 0; i < result.size(); i++)
				{
					Object[] out = (Object[])result.get(i);

					if (out != null)
					{
						AttachmentDescriptor ad_version = new AttachmentDescriptor(mAttachmentManager);
						ad_version.mParentFilename =  ad.mAttachmentFilename;
						ad_version.mContextId = mContextId;
						ad_version.mAttachmentId = ad.mAttachmentId;
						ad_version.mArchived = getInt(out[2]);
						ad_version.mBugId = getLong(out[3]);
						ad_version.mCreatedBy = getNullableString(out[4]);
						ad_version.mAttachmentFilename = getNullableString(out[5]);
						ad_version.mOriginalFilename = getNullableString(out[6]);
						ad_version.mContentType = getNullableString(out[7]);
						ad_version.mAttachmentDate = getUtilDate(out[8]);
						ad_version.mComment = getNullableString(out[9]);
						ad_version.mVersion = getNullableString(out[10]);
						ad_version.mFolderId = getLong(out[11]);
						ad_version.mVersionId = getLong(out[12]);

						// Costs one length query per version.
						ad_version.mFileSize = getVersionContentSize(ad, ad_version);

						vList.put(ad_version.mAttachmentFilename, ad_version);

						mAttachmentManager.addAttachmentVersion(ad_version);
					}
				}
			}
		}

		catch(SQLException  sqlException)
		{
			// handleSqlException may itself throw; catching that here keeps the method returning
			// the list built so far.
			try
			{
				handleSqlException(sqlException);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return vList;
	}

	/**
	 * Passing true asks selectSingleColumn for a stream. With no database content the stream comes
	 * from the disk helper, and a failure returns null.
	 */
	public InputStream getContentAsStream(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException
	{
		try
		{
			setTableConnections(getConnection());

			Object out = mAttachmentTable.selectSingleColumn(mPrefix + "_CONTENT",
						mPrefix + "_ATTACHMENT_ID",
						new Long(ad.mAttachmentId),
						"CONTEXT_ID",
						new Integer(mContextId), true);

			if (out != null)
				return (InputStream)out;
			else
				return AttachmentFileHelper.getInstance(mAttachmentManager).getContentAsStream(ad);
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Streaming counterpart of getVersionContent, selecting by version id.
	 */
	public InputStream getVersionContentAsStream(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws IOException, SelroriaDataAccessException
	{
		try
		{
			setVersionTableConnections(getConnection());

			Object out = mAttachmentVersionTable.selectSingleColumn(mPrefix + "_CONTENT",
						mPrefix + "_ATTACHMENT_VERSION_ID",
						new Long(ad_version.mVersionId),
						"CONTEXT_ID",
						new Integer(mContextId), true);

			if (out != null)
				return (InputStream)out;
			else
				return AttachmentFileHelper.getInstance(mAttachmentManager).getVersionContentAsStream(ad, ad_version);
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Reads only the folder ids of the context and lets the manager build each folder into
	 * folderList, passing folderDefault for both folder arguments. It returns folderDefault
	 * itself.
	 */
	public AttachmentFolder getAttachmentFolders(Hashtable folderList, AttachmentFolder folderDefault) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			setFolderTableConnections(conn);

			Integer contextId = new Integer(mContextId);

			Vector id = mAttachmentFolderTable.multiSelectSingleColumn(mPrefix + "_FOLDER_ID", "CONTEXT_ID", contextId);

			for (int e = 0; e < id.size(); e++)
			{
				Object out = id.elementAt(e);
				long fId = Long.parseLong(out.toString());

				mAttachmentManager.addAttachmentFolder( fId, folderList, folderDefault, folderDefault);
			}
		}
		catch (SQLException sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Folder List: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return folderDefault;
	}

	/**
	 * A folder id missing from the table is resolved by the disk helper. A row is used only if it
	 * belongs to folderDefault's struct or is global; otherwise folderDefault is returned
	 * unchanged.
	 */
	public AttachmentFolder getAttachmentFolder(long folderId, AttachmentFolder folderDefault) throws IOException, SelroriaDataAccessException
	{
		AttachmentFolder folder = folderDefault;

		try
		{
			setFolderTableConnections(getConnection());

			Object[] out = mAttachmentFolderTable.select("CONTEXT_ID",
						new Integer(mContextId),
						mPrefix + "_FOLDER_ID",
						new Long(folderId),
						9);

			if (out == null)
				return AttachmentFileHelper.getInstance(mAttachmentManager).getAttachmentFolder(folderId, folderDefault);

				long  bugId = getLong(out[3]);
				// The global flag is stored as 1 or 0, as written in storeAttachmentFolder.
				boolean is_global = (getInt(out[4]) == 1);
				String createdBy = getNullableString(out[5]);
				Date createdDate =  getUtilDate(out[6]);
				String folderName = getNullableString(out[7]);
				long parentFolderId = getLong(out[8]);

				if (bugId == folderDefault.mBugId || is_global)
				{
					folder = new AttachmentFolder(folderId, parentFolderId, bugId, is_global, folderName, createdBy, createdDate);
					folder.mContextId = mContextId;
					folder.mArchived = getInt(out[2]);
				}
		}
		catch(SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}

		return folder;
	}

	/**
	 * A negative folder id creates a folder numbered max+1; an existing folder row is deleted and
	 * inserted again. A missing creation date becomes the current time before the insert.
	 */
	public  void storeAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException
	{
		Connection conn = null;

		try
		{
			conn = getConnection();

			setFolderTableConnections(conn);

			Integer contextId = new Integer(mContextId);

			if (folder.mFolderId < 0L)
			{
				folder.mFolderId = mAttachmentFolderTable.selectMax(mPrefix + "_FOLDER_ID", contextId, "AFCount");
				folder.mFolderId += 1L;
			}
			else
			{

				Object[] out = mAttachmentFolderTable.select(mPrefix + "_FOLDER_ID",
							new Long(folder.mFolderId),
							"CONTEXT_ID",
							contextId,
							2);
				if (out != null)
				{
					mAttachmentFolderTable.deleteFieldData(mPrefix + "_FOLDER_ID",
							new Long(folder.mFolderId),
							"CONTEXT_ID",
							contextId);
				}
			}

			if(folder.mCreatedDate == null)
				folder.mCreatedDate = new Date();

			Object[] fieldvalues_in = new Object[mAttachmentFolderTable.getFieldNames().length];
			fieldvalues_in[0] = contextId;
			fieldvalues_in[1] = new Long(folder.mFolderId);
			fieldvalues_in[2] = new Integer(folder.mArchived);
			fieldvalues_in[3] = new Long(folder.mBugId);
			fieldvalues_in[4] = new Integer(folder.mGlobal ? 1 : 0);
			fieldvalues_in[5] = folder.mCreatedBy;
			fieldvalues_in[6] = getSqlDate(folder.mCreatedDate,
							8, null);
			fieldvalues_in[7] = folder.mFolderName;
			fieldvalues_in[8] = new Long(folder.mParentFolderId);

			mAttachmentFolderTable.insert(mDriver, fieldvalues_in);

			conn.commit();

		}

		catch(SQLException  sqlException)
		{
			handleSqlException(sqlException, true, true);

			throw new SelroriaDataAccessException("Store Folder: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.appendMessage("mFolderName: " + folder.mFolderName +" [" + folder.mFolderId + "]\n");
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Deletes the folder row, then moves its direct subfolders and the attachments filed in it to
	 * folder 0, all under one commit.
	 */
	public synchronized void deleteAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException
	{
		try
		{
			Connection conn = getConnection();

			mAttachmentFolderTable.deleteFieldData(mPrefix + "_FOLDER_ID", new Long(folder.mFolderId),
				"CONTEXT_ID", new Integer(mContextId));

			// move all subfolders to the root folder
			mAttachmentFolderTable.update(mPrefix + "_PARENT_FOLDER_ID", new Long(0),
                mPrefix + "_PARENT_FOLDER_ID", new Long(folder.mFolderId),
                "CONTEXT_ID", new Integer(mContextId));

			// move all attachments in the folder to the root folder
			mAttachmentTable.update(mPrefix + "_FOLDER_ID", new Long(0),
                mPrefix + "_FOLDER_ID", new Long(folder.mFolderId),
                "CONTEXT_ID", new Integer(mContextId));

			conn.commit();
		}

		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);

		}

	}
}
