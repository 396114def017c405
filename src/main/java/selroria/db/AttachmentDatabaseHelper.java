/*
 * Keeps attachment records, their older versions and attachment folders in three database tables
 * whose table and column names share a prefix, and falls back to AttachmentFileHelper whenever a
 * row or its content is not found in the database. One helper exists per context, held in a static
 * table, and its mContextId scopes every query, update and delete. At startup initData either
 * archives the attachments listed for auto-archiving or loads unarchived attachments in ID ranges,
 * attaching each one's versions from a map built beforehand. Storing can write a placeholder row
 * first and hand the real content to an AttachmentStoreThread. Most methods open a connection per
 * call and close it in a finally block.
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
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

/**
 * The three DatabaseAccessMethods fields are public, and their column order is fixed by the arrays
 * in init, which every loader and writer below indexes by position.
 */
public class AttachmentDatabaseHelper extends DatabaseHelper implements IAttachmentStorageHelper {
	/**
	 * Helpers keyed by Integer context id and filled by getInstance; being static, the one table
	 * is shared by all contexts.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	public    DatabaseAccessMethods mAttachmentTable;
	public    DatabaseAccessMethods mAttachmentVersionTable;
	public    DatabaseAccessMethods mAttachmentFolderTable;
	protected AttachmentManager mAttachmentManager;
	/**
	 * Default prefix, replaced by init; it starts every table and column name except CONTEXT_ID.
	 */
	private String mPrefix = "FBT";
	/**
	 * Highest attachment ID handed out by verifyAttachmentId. It is static, so one counter serves
	 * the helpers of every context, and -1 means none issued yet because the check requires a
	 * value above zero.
	 */
	private static long mLastMax = -1;


	/**
	 * Takes the context id from the manager instead of passing anything to the superclass
	 * constructor, and uses the prefix the caller chooses.
	 */
	protected AttachmentDatabaseHelper(String prefix, AttachmentManager am) {
		mContextId = am.getContextId();
		init(prefix, am);
	}
	/**
	 * Always uses the FBT prefix, and passes the BugManager to init as the AttachmentManager.
	 */
	private AttachmentDatabaseHelper(BugManager bm) { 
		super(bm); 
		init("FBT",bm);
	}
	private void init(String prefix,AttachmentManager am) {
		mPrefix = prefix;
		// Positions 0 to 13 are the indexes that loadAttachment reads and storeAttachment writes,
		// with the content blob last at 13.
		String[] fldNames = new String[]
				{"CONTEXT_ID", 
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
				mPrefix + "_CONTENT"};
		// The version table has the same fourteen columns in the same order, so a version row is
		// read with the same indexes as an attachment row, and index 12 holds the version's own
		// ID.
		String[] fldNamesVersion = new String[]
				{"CONTEXT_ID", 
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
				mPrefix + "_CONTENT"};
		// getAttachmentFolder reads indexes 2 to 8 of this layout and storeAttachmentFolder fills
		// all nine.
		String[] fldNamesFolder = new String[]
				{"CONTEXT_ID", 
				mPrefix + "_FOLDER_ID", 
				mPrefix + "_ARCHIVED",
				mPrefix + "_STRUCT_ID",
				mPrefix + "_GLOBAL",
				mPrefix + "_CREATED_BY", 
				mPrefix + "_FOLDER_DATE",
				mPrefix + "_FOLDER_NAME",
				mPrefix + "_PARENT_FOLDER_ID"};

		mAttachmentTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT", fldNames);
		mAttachmentVersionTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT_VERSION", fldNamesVersion);
		mAttachmentFolderTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT_FOLDER", fldNamesFolder);

		mAttachmentTable.setUseBugCharset(false);
		mAttachmentVersionTable.setUseBugCharset(false);
		mAttachmentFolderTable.setUseBugCharset(false);

		mAttachmentManager = am;
	}
	/**
	 * Creates the helper on the first request for a context and calls initProps only then; later
	 * calls for the same context return the cached instance.
	 */
	public static AttachmentDatabaseHelper getInstance(BugManager bm) {
		Integer key = new Integer(bm.mContextId);
		if(mInstanceTable.get(key) == null) {
			AttachmentDatabaseHelper instance = new AttachmentDatabaseHelper(bm);
			mInstanceTable.put(key, instance);
			initProps();
		}
		return((AttachmentDatabaseHelper)mInstanceTable.get(key));
	}

	/**
	 * Only the attachment table gets this connection; code that touches versions or folders uses
	 * the two setters below.
	 */
	@Override
	public void setTableConnections(Connection conn) throws Exception {
		mAttachmentTable.setConnection(conn);
	}
	public void setVersionTableConnections(Connection conn) throws Exception {
		mAttachmentVersionTable.setConnection(conn);
	}
	public void setFolderTableConnections(Connection conn) throws Exception {
		mAttachmentFolderTable.setConnection(conn);
	}

	@Override
	public void initData() throws Exception {

		// Only the presence of the key in the context 0 properties is checked, so any value
		// disables the load.
		if(ContextManager.getGlobalProperties(0).get("disableDbAttInit") != null) {
			ExceptionHandler.addMessage("DB Attachment init is DISABLED, skipping attachment load");
			return;
		}

		// Clears the manager's list before the template read and the database load refill it.
		mAttachmentManager.resetAttachmentList();

		readDataFromTemplate(AttachmentFileHelper.getInstance(mAttachmentManager));

		Connection conn = null;
		try {
			conn = getConnection();

			mInInit = true;

			// Auto-archive mode: while a list exists and is not marked complete, this pass only
			// archives matching attachments and returns without loading any into the manager.
			if(BugManager.mAutoArchiveList != null && !BugManager.mAutoArchiveComplete) {
				int autoArchivedAtts = 0;

				// In each row, index 1 is the attachment ID, 2 the archived flag and 3 the struct
				// ID, which is looked up in the list as a Long.
				Vector v = mAttachmentTable.multiSelect(conn, "CONTEXT_ID", new Integer(mContextId), 4);
				for(int c=0;c<v.size();c++) {
					try {
						Object[] attData = (Object[])v.elementAt(c);

						Number idNumber = (Number)attData[1];
						long id = idNumber.longValue();

						AttachmentDescriptor ad = new AttachmentDescriptor(mAttachmentManager);

						ad.mAttachmentId = id;

						//						check that it is not already archived
						ad.mArchived = getInt(attData[2]);
						// Rows that are already archived are skipped and not counted.
						if (ad.mArchived == 1) {
							continue;
						}

						//						get the bug ID and compare with the autoarchive list
						ad.mBugId = getLong(attData[3]);

						// In test mode matches are counted but nothing is archived, so the message
						// reports what would be archived.
						if (BugManager.mAutoArchiveList.get(new Long(ad.mBugId)) != null) {
							autoArchivedAtts++;
							//							archive if not in test mode
							if (!BugManager.mAutoArchiveTest) {
								archiveAttachment(ad);
							}
						} 

					} catch(Exception e) {
						// A failing row is logged and the scan goes on with the next one.
						ExceptionHandler.handleException(e);
					}
				}
				ExceptionHandler.addMessage(" -- Context " + mContextId + " Autoarchive found " + autoArchivedAtts + " attachments to archive");
				mInInit = false;
				return;
			}

			// Reads every version row of the context once and groups the rows by the attachment ID
			// at index 1, so the range loads need no query per attachment.
			Vector versionData = mAttachmentVersionTable.multiSelect(conn, "CONTEXT_ID", new Integer(mContextId), 13);
			Hashtable versionHash = new Hashtable();
			for(int c=0;c<versionData.size();c++) {
				Object[] out = (Object[])versionData.elementAt(c);
				// Rows for the same attachment are appended to one Vector; putting it back stores
				// that same Vector again.
				Vector attVersions = (Vector)versionHash.get(out[1]);
				if(attVersions == null) {
					attVersions = new Vector();
				}
				attVersions.addElement(out);
				versionHash.put(out[1],attVersions);
			}

			Date loadStart = new Date();
			if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
				ExceptionHandler.addMessage(" Context " + mContextId + " Loading attachments");
			}

			if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
				int numAtts = mAttachmentTable.countRows(conn, mPrefix + "_ATTACHMENT_ID", new Integer(mAttachmentManager.getContextId()));
				ExceptionHandler.addMessage(" -- Number of attachments: " + numAtts);
			}

			// Only two columns are fetched here; this list supplies nothing but the ID bounds of
			// each chunk.
			Vector attIds = new Vector();
			attIds = mAttachmentTable.multiSelect(conn, "CONTEXT_ID", new Integer(mAttachmentManager.getContextId()), 2, mPrefix + "_ATTACHMENT_ID", mPrefix + "_ARCHIVED");

			// The list is cut into chunks of RANGE positions. With RANGE 100 and 250 rows the
			// chunks are positions 0-99, 100-199 and then 200-249 after clamping; first then
			// becomes 250, which exceeds last (249), so the loop breaks. An empty list never
			// enters the loop, even though last is -1.
			int first = 0;
			int last = BugDatabaseHelper.RANGE-1;

			if(last >= attIds.size()) {
				last = attIds.size()-1;
			}

			while(attIds.size() != 0) {
				Object[] firstRow = (Object[])attIds.elementAt(first);
				Object[] lastRow = (Object[])attIds.elementAt(last);

				// The bounds are the IDs of the rows at positions first and last, and
				// initDataLoadAttRange selects by ID between them, so a chunk holds whatever rows
				// fall in that ID range.
				long firstId = getLong(firstRow[1]);
				long lastId = getLong(lastRow[1]);

				if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
					ExceptionHandler.addMessage(" -- Context " + mContextId + " processing attachments " + (first + 1) + " to " + (last + 1) + " (IDs " + firstId + " to " + lastId + ")");
				}

				//				handle this range of attachments
				initDataLoadAttRange(conn,versionHash,firstId,lastId);

				first = last+1;
				last = last+BugDatabaseHelper.RANGE;

				if(last >= attIds.size()) {
					last = attIds.size()-1;
				}
				if(first > last) {
					break;
				}
			}

			if(ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
				ExceptionHandler.addMessage(" -- finished loading attachments at " + (ModifyBug.getShortDateTimeFormat(null).format(new Date())) + ", started at " + (ModifyBug.getShortDateTimeFormat(null).format(loadStart)));
				BugDatabaseHelper.outputMem();
			}

			mInInit = false;

		} catch (SQLException ex) {
			// The flag is cleared before the error is logged and rethrown as an IOException; the
			// connection is closed in finally.
			mInInit = false;
			ExceptionHandler.handleException(ex);
			throw (new IOException("Problems connecting to DB"));
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Selects the full attachment rows with IDs from firstId to lastId and builds each descriptor
	 * from its row without a second select. Unarchived ones go to the manager together with their
	 * versions from versionHash; a failing row is logged and skipped.
	 */
	public void initDataLoadAttRange(Connection conn, Hashtable versionHash, long firstId, long lastId) 
			throws Exception {

		Vector v = null;

		int c = 0;
		ExceptionHandler.addMessage(" -- selecting ID range " + firstId + " to " + lastId + "...");
		v = mAttachmentTable.multiSelectRange(conn, "CONTEXT_ID", new Integer(mContextId), mPrefix + "_ATTACHMENT_ID", new Long(firstId), new Long(lastId), mAttachmentTable.getFieldNames().length - 1, mPrefix + "_ATTACHMENT_ID");
		ExceptionHandler.addMessage(" -- selected ID range " + firstId + " to " + lastId + "...");

		for(c=0;c<v.size();c++) {
			// Prints progress every 100 rows (at 100, 200 and so on), never for row 0.
			if(c>0 && ((c % 100)==0)) {
				ExceptionHandler.addMessage(" -- processed " + c + "...");
			}

			try {
				Object[] attData = (Object[])v.elementAt(c);

				Number idNumber = (Number)attData[1];
				long id = idNumber.longValue();

				// Passing the row in avoids a second select, but loadAttachment still opens a
				// connection to read the content size.
				AttachmentDescriptor att = loadAttachment(attData,id);

				// Archived rows are loaded but not added, and null comes back when loadAttachment
				// failed.
				if (att != null && att.mArchived == 0) {
					mAttachmentManager.addAttachment(att);
					getAttachmentVersionList(versionHash,att);
				}
			} catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	} 

	/**
	 * A null row makes loadAttachment select the row itself.
	 */
	public AttachmentDescriptor loadAttachment(long id) throws SelroriaDataAccessException {
		return(loadAttachment(null,id));
	}
	/**
	 * True when a row with this ID exists in this context.
	 */
	public boolean attachmentExists(Connection conn, long id) throws Exception {
		Object[] out = mAttachmentTable.select(conn, "CONTEXT_ID", new Integer(mContextId), mPrefix + "_ATTACHMENT_ID", new Long(id), 13);
		return(out != null);
	}
	/**
	 * Builds a descriptor from the supplied row or, when attData is null, from a fresh select. A
	 * missing row is delegated to the file helper. An SQLException goes to handleSqlException and
	 * any other error is logged; both return null.
	 */
	public AttachmentDescriptor loadAttachment(Object[] attData,long id) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			AttachmentDescriptor ad = new AttachmentDescriptor(mAttachmentManager);
			Object[] out = attData;
			if(out == null) {
				conn = getConnection();
				out = mAttachmentTable.select(conn, "CONTEXT_ID", new Integer(mContextId), mPrefix + "_ATTACHMENT_ID", new Long(id), 13);
				if(out == null) {
					return (AttachmentFileHelper.getInstance(mAttachmentManager)).loadAttachment(id);
				}
			} 


			// Fields are copied by column position; the file size is then read over a separate
			// connection and is -2 when that fails.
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
			// -1 marks the main attachment, which has no version ID of its own.
			ad.mVersionId = -1;
			//			ad.mVersionId default will be set when we store the version

			ad.mFileSize = getContentSize(ad);

			return ad;
		}
		catch(SQLException sqlException) {
			handleSqlException(sqlException);
			return(null);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(null);
		} finally {
			closeConnection(conn);
		}
	}

	//gets the content size from the DB or the file system.
	public long getContentSize(AttachmentDescriptor ad) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			// The database computes the length of the content column. A null result (no row or
			// null content) defers to the file helper, and any exception, including one from the
			// fallback, yields -2 instead of being thrown.
			Object out = mAttachmentTable.selectSingleColumn(conn, "length(" + mPrefix + "_CONTENT)", mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId), false);
			if(out != null) {
				return(Long.parseLong(out.toString()));
			}
			return (AttachmentFileHelper.getInstance(mAttachmentManager)).getContentSize(ad);
		} catch (Exception ex) {
			return -2;
		} finally {
			closeConnection(conn);
		}
	}
	//get attachment version size from file system or DB
	@Override
	public long getVersionContentSize(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			// Looks the row up by the version's own ID rather than the attachment ID. Failures
			// give -1 here, while getContentSize gives -2.
			Object out = mAttachmentVersionTable.selectSingleColumn(conn, "length("+mPrefix + "_CONTENT)", mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId), false);
			if(out != null) {
				return(Long.parseLong(out.toString()));
			}  
			return (AttachmentFileHelper.getInstance(mAttachmentManager)).getVersionContentSize(ad, ad_version);
		} catch (Exception ex) {
			return -1;
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Returns the content column as a String; a null column defers to the file helper, and errors
	 * are logged and give null.
	 */
	public String getContent(AttachmentDescriptor ad) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			Object out = mAttachmentTable.selectSingleColumn(conn, mPrefix + "_CONTENT", mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId), false);
			if(out != null) {
				return((String)out);
			}
			return (AttachmentFileHelper.getInstance(mAttachmentManager)).getContent(ad);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(null);
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Same as getContent, but reads the version table by the version ID.
	 */
	public String getVersionContent(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			Object out = mAttachmentVersionTable.selectSingleColumn(conn, mPrefix + "_CONTENT", mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId), false);
			if(out != null) {
				return((String)out);
			}
			return (AttachmentFileHelper.getInstance(mAttachmentManager)).getVersionContent(ad, ad_version);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(null);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Comment, version label and folder are each written with their own update and commit. A
	 * failure after the first commit leaves the earlier columns changed, and no other column, the
	 * content included, is touched.
	 */
	public void updateAttachment(AttachmentDescriptor ad) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			setTableConnections(conn);
			mAttachmentTable.update(conn, mPrefix + "_COMMENTS", ad.mComment, mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
			mAttachmentTable.update(conn, mPrefix + "_VERSION", ad.mVersion, mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
			mAttachmentTable.update(conn, mPrefix + "_FOLDER_ID", new Long(ad.mFolderId), mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch(SQLException ex) {
			handleSqlException(ex);
		} catch (Exception ex2) {
			ExceptionHandler.handleException(ex2);
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Same three-step update as updateAttachment, applied to the version row that matches the
	 * version ID.
	 */
	public void updateAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws SelroriaDataAccessException {
		Connection conn = null;
		try {

			conn = getConnection();
			setVersionTableConnections(conn);
			mAttachmentVersionTable.update(conn, mPrefix + "_COMMENTS", ad_version.mComment, mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
			mAttachmentVersionTable.update(conn, mPrefix + "_VERSION", ad_version.mVersion, mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
			mAttachmentVersionTable.update(conn, mPrefix + "_FOLDER_ID", new Long(ad_version.mFolderId), mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch(SQLException ex) {
			handleSqlException(ex);
		} catch (Exception ex2) {
			ExceptionHandler.handleException(ex2);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Example: with mLastMax 12 and selectMax returning 10, 10 is at most 12, so mLastMax becomes
	 * 13 and so does the ID; storeAttachment then adds one and stores 14. If selectMax returns 20
	 * instead, mLastMax becomes 20 and the row gets 21.
	 */
	private synchronized void verifyAttachmentId(AttachmentDescriptor ad) {
		//keeps new attachment IDs above the last one handed out, so concurrent stores do not reuse an ID
		if((mLastMax > 0) && (ad.mAttachmentId <= mLastMax)) {
			mLastMax++;
			ad.mAttachmentId = mLastMax;
		} else {
			mLastMax = ad.mAttachmentId;
		}
	}

	//stores with storeContent false, so the content is written later by a background thread.
	public void storeAttachment(AttachmentDescriptor ad, Object contents) throws SelroriaDataAccessException {
		this.storeAttachment(ad, contents, false);
	}
	/**
	 * With storeContent true the given content is written in this call. With false a placeholder
	 * row is written and a background thread is started with the contents. SQL failures throw
	 * SelroriaDataAccessException; other failures are logged and not thrown.
	 */
	public void storeAttachment(AttachmentDescriptor ad, Object contents, boolean storeContent) throws SelroriaDataAccessException {
		Connection conn = null;
		boolean gotBigAttConn = false;
		boolean disableMultiThreadAtts = ContextManager.getGlobalProperties(0).get("disableMultiThreadAtts") != null;

		// When threading is disabled the content is always written in this call.
		if(!storeContent && disableMultiThreadAtts) {
			storeContent = true;
		}
		SelroriaBlob ab = null;

		// All three accepted content forms are normalised to an SelroriaBlob. Any other type fails
		// the cast to MBAOSMarker.
		if(contents instanceof String) {
			String contentsString = (String)contents;

			// The length passed is contentsString.length(), the String's character count.
			ab = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contentsString)),contentsString.length());
		} else if(contents instanceof SelroriaBlob) {
			ab = (SelroriaBlob)contents;
		} else {
			ab = new SelroriaBlob((MBAOSMarker)contents);
		}

		try {
			// Only direct writes with threading enabled take a big-attachment connection, polling
			// every 100 ms until one is free; gotBigAttConn records that it must be released.
			if(storeContent && !disableMultiThreadAtts) {
				//wait for a free big attachment connection unless Hikari pooling is enabled.
				if(DatabaseHelper.mEnableHikari) {
					conn = getConnection();
				}
				else {
					while((conn = getBigAttConnection()) == null) {
						Thread.sleep(100);
					}
					gotBigAttConn = true;
				}
			}
			else {
				conn = getConnection();
			}

			setTableConnections(conn);
			int archived = ad.mArchived;
			Integer contextId = new Integer(mContextId);

			if (ad.mAttachmentId < 0) { //if no att ID yet, we are adding a new attachment.
				// A new ID is the context's column maximum, adjusted by verifyAttachmentId and
				// then raised by one, and the stored filename is prefix plus ID plus extension.
				ad.mAttachmentId = mAttachmentTable.selectMax(conn, mPrefix + "_ATTACHMENT_ID", new Integer(mContextId), "ACount");
				verifyAttachmentId(ad);
				ad.mAttachmentId++;
				Debug.println("FileUpload","Adding new att: " + ad.mAttachmentId + "\n");
				ad.mAttachmentFilename = mAttachmentManager.getAttachmentPrefix() + ad.mAttachmentId + mAttachmentManager.getAttachmentExtension();
			} else if (attachmentExists(conn,ad.mAttachmentId)) { //make sure ID exists
				//				replace the content of the existing attachment
				Debug.println("FileUpload","Updating existing att: " + ad.mAttachmentId);
				mAttachmentTable.update(conn, mPrefix + "_CONTENT", ab, mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
				conn.commit();
				if(gotBigAttConn) {
					releaseBigAttConnection();
					(ContextManager.getBugManager(mContextId)).unmarkAttachmentAsUploading(ad.mAttachmentId);
				}
				// For an existing ID only the content column changes; no metadata is rewritten.
				return;
			}

			// A non-negative ID with no row falls through to here and is inserted under that ID;
			// the array size comes from the field list, so indexes follow init's order.
			Object[] fieldvalues_in = new Object[mAttachmentTable.getFieldNames().length];
			fieldvalues_in[0] = contextId;
			fieldvalues_in[1] = new Long(ad.mAttachmentId);
			fieldvalues_in[2] = new Integer(archived);
			fieldvalues_in[3] = new Long(ad.mBugId);
			fieldvalues_in[4] = ad.mCreatedBy;
			fieldvalues_in[5] = ad.mAttachmentFilename;
			fieldvalues_in[6] = ad.mOriginalFilename;
			fieldvalues_in[7] = ad.mContentType;
			fieldvalues_in[8] = getSqlDate(ad.mAttachmentDate,8,null);
			// The comment passes through truncateIfNecessary under the key "<id>[Comment]".
			fieldvalues_in[9] = BugDatabaseHelper.truncateIfNecessary(ad.mAttachmentId + "[Comment]",ad.mComment);
			fieldvalues_in[10] = ad.mVersion;
			fieldvalues_in[11] = new Long(ad.mFolderId);
			// Main attachment rows always store -1 in the version ID column.
			fieldvalues_in[12] = new Long(-1);
			// The placeholder path sets the uploading mark before the insert, so the mark is
			// already set while the row holds the "[UPLOADING]" text.
			if(!storeContent) {
				//				create updating placeholder, to be updated when actual content is written.
				(ContextManager.getBugManager(mContextId)).markAttachmentAsUploading(ad.mAttachmentId);
				String uploading = "[UPLOADING]";

				fieldvalues_in[13] = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(uploading)),uploading.length());
			}
			else {
				fieldvalues_in[13] = ab;
			}

			// With autocommit off, the inserted row is visible to others only after the commit
			// below.
			conn.setAutoCommit(false);
			mAttachmentTable.insert(conn, mDriver, fieldvalues_in);
			conn.commit();

			if(!storeContent) {
				// A descriptor without a client struct file id gets a negative millisecond
				// timestamp, e.g. a time of 1000 gives "-1000", which keys the
				// addAttachmentStoreThread registration.
				if(ad.mClientStructFileId == null) {
					ad.mClientStructFileId = "" + (-1L * System.currentTimeMillis());
				}
				if(ContextManager.getGlobalProperties(0).get("enableAttDebug") != null) {
					ExceptionHandler.addMessage("Adding attachment info for " + ad.mAttachmentId);
				}
				MyByteArrayOutputStream.addAttachmentStoreThread(ad.mClientStructFileId);

				// The thread receives the original contents object, not the SelroriaBlob built above.
				new AttachmentStoreThread(this,ad,contents).start();
			}
			else {
				// After a direct write the size is read back from the database; the placeholder
				// path leaves mFileSize as it was.
				ad.mFileSize = getContentSize(ad);
			}
		} catch (SQLException sqlException) {
			// SQL failures are logged and then rethrown to the caller.
			handleSqlException(sqlException,true,true);
			throw new SelroriaDataAccessException("Store: Connection Down");
		} catch (Exception ex) {
			// Any other failure is logged with the original filename and not thrown, so the
			// descriptor may already carry its new ID and filename.
			ExceptionHandler.appendMessage("mOriginalFilename: " + ad.mOriginalFilename + "\n");
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			// Releases the big-attachment connection on every exit after it was taken.
			if(gotBigAttConn) {
				releaseBigAttConnection();
			}

			// With storeContent true the uploading mark is cleared on every exit, failures
			// included; the placeholder path leaves it set.
			if(storeContent) {
				if(ContextManager.getGlobalProperties(0).get("enableAttDebug") != null) {
					ExceptionHandler.addMessage("Marking attachment uploaded " + ad.mAttachmentId);
				}
				(ContextManager.getBugManager(mContextId)).unmarkAttachmentAsUploading(ad.mAttachmentId);
			}
			closeConnection(conn);
		}
	}

	/**
	 * Writes a version row as delete-then-insert, so the same call both adds and replaces. The
	 * archived flag comes from the parent ad, not from ad_version.
	 */
	public void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			setVersionTableConnections(conn);
			int archived = ad.mArchived;
			Integer contextId = new Integer(mContextId);
			// A new version gets the context maximum plus one, is linked to the parent's
			// attachment ID and gets a filename built from its version ID.
			if (ad_version.mVersionId < 0) {
				ad_version.mVersionId = mAttachmentVersionTable.selectMax(conn, mPrefix + "_ATTACHMENT_VERSION_ID", contextId, "AVCount");
				ad_version.mVersionId++;
				ad_version.mAttachmentId = ad.mAttachmentId;
				ad_version.mAttachmentFilename = mAttachmentManager.getAttachmentPrefix() + ad_version.mVersionId + mAttachmentManager.getAttachmentExtension();
			} else {
				// An existing row with this version ID is removed first, so the insert below does
				// not add a second row for it.
				Object[] out = mAttachmentVersionTable.select(conn, mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", contextId, 2);
				if(out != null) {
					mAttachmentVersionTable.deleteFieldData(conn, mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", contextId);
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
			fieldvalues_in[8] = getSqlDate(ad_version.mAttachmentDate,8,null);
			fieldvalues_in[9] = ad_version.mComment;
			fieldvalues_in[10] = ad_version.mVersion;
			fieldvalues_in[11] = new Long(ad_version.mFolderId);
			fieldvalues_in[12] = new Long(ad_version.mVersionId);

			// Converts the contents the same way storeAttachment does; an unsupported type fails
			// the cast, which is logged and not thrown.
			if(contents instanceof String) {
				String contentsString = (String)contents;
				fieldvalues_in[13] = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contentsString)),contentsString.length());
			} else if(contents instanceof SelroriaBlob) {
				fieldvalues_in[13] = (SelroriaBlob)contents;
			} else {
				fieldvalues_in[13] = new SelroriaBlob((MBAOSMarker)contents);
			}

			mAttachmentVersionTable.insert(conn, mDriver, fieldvalues_in);
			conn.commit();
		} catch (SQLException sqlException) {
			handleSqlException(sqlException,true,true);
			throw new SelroriaDataAccessException("Store Version: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.appendMessage("ad_version.mOriginalFilename: " + ad_version.mOriginalFilename + "\n");
			ExceptionHandler.handleException(ex);
		} finally {
			closeConnection(conn);
		}
		// Runs after finally, so the parent filename is set even when the store failed with a
		// non-SQL error.
		ad_version.mParentFilename = ad.mAttachmentFilename;
	}

	/**
	 * Exchanges the current attachment with a version: the attachment's content is read first, six
	 * metadata fields are swapped in memory, the attachment row is rewritten with the version
	 * content, and the old content is stored as the version. When contents is null the version
	 * content is read from the database.
	 */
	public void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws SelroriaDataAccessException {
		String acontent = getContent(ad);
		Object vcontent = contents;
		if(vcontent == null) {
			vcontent = getVersionContent(ad, ad_version);
		}
		String temp = ad_version.mVersion;
		ad_version.mVersion = ad.mVersion;
		ad.mVersion = temp;
		temp = ad_version.mCreatedBy;
		ad_version.mCreatedBy = ad.mCreatedBy;
		ad.mCreatedBy = temp;
		temp = ad_version.mComment;
		ad_version.mComment = ad.mComment;
		ad.mComment = temp;
		Date temp_date = ad_version.mAttachmentDate;
		ad_version.mAttachmentDate = ad.mAttachmentDate;
		ad.mAttachmentDate = temp_date;
		temp = ad_version.mOriginalFilename;
		ad_version.mOriginalFilename = ad.mOriginalFilename;
		ad.mOriginalFilename = temp;
		temp = ad_version.mContentType;
		ad_version.mContentType = ad.mContentType;
		ad.mContentType = temp;

		// The row is removed first so the insert writes the swapped metadata as well as the
		// content. The content is stored at once, so the size read just below is the real one.
		try {
			deleteAttachment(ad);
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}
		storeAttachment(ad, vcontent, true);
		// The former main content goes into the version row, which storeAttachmentVersion replaces
		// in place because mVersionId is already set.
		storeAttachmentVersion(ad, ad_version, acontent);
		ad.mFileSize = getContentSize(ad);
		ad_version.mFileSize = getVersionContentSize(ad, ad_version);
		// Hands the version, now carrying the swapped metadata, to the manager.
		mAttachmentManager.addAttachmentVersion(ad_version);
	}

	/**
	 * Clears the archived flag on each archived attachment whose struct ID equals id, committing
	 * each update, and returns their descriptors. Their versions are unarchived only after all
	 * attachments are done, and the attachments themselves are not added to the manager here.
	 */
	public synchronized Vector unarchiveAttachment(long id) throws IOException, SelroriaDataAccessException {
		//find the attachments with the correct parent ID and unarchive them and their versions.
		//return the list of attachments unarchived.
		Connection conn = null;
		Vector ret = new Vector();
		try {
			conn = getConnection();
			setTableConnections(conn);
			Integer contextId = new Integer(mContextId);
			Vector archived = mAttachmentTable.multiSelectSingleColumn(conn, mPrefix + "_ATTACHMENT_ID", mPrefix + "_ARCHIVED", new Integer(1), "CONTEXT_ID", contextId, mPrefix + "_STRUCT_ID", Long.valueOf(id));
			for(int e = 0; e < archived.size(); e++) {
				long attId = (Long)archived.get(e);
				// Loading by ID alone reads the row again over its own connection; a failed load
				// is skipped, and that row stays archived.
				AttachmentDescriptor archivedAtt = loadAttachment(attId);
				if (archivedAtt != null){
					archivedAtt.mArchived = 0;
					ret.addElement(archivedAtt);
					// If the connection has been closed meanwhile, a fresh one is taken before the
					// update.
					if(conn.isClosed()) {
						conn = getConnection();
						setTableConnections(conn);
					}
					mAttachmentTable.update(conn, mPrefix + "_ARCHIVED", new Integer(0), mPrefix + "_ATTACHMENT_ID", new Long(archivedAtt.mAttachmentId), "CONTEXT_ID", contextId);
					conn.commit();
				}
			}
			// Each version list is reloaded into the manager from the database by
			// unarchiveAttachmentVersions.
			for(int i = 0; i < ret.size(); i++) {
				AttachmentDescriptor ad = (AttachmentDescriptor)ret.elementAt(i);
				unarchiveAttachmentVersions(ad);
			}
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			// SQL errors are rethrown; any other error is logged and the list gathered so far is
			// returned.
			throw new SelroriaDataAccessException("Unarchive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(ret);
		} finally {
			closeConnection(conn);
		}
		return(ret);
	}
	/**
	 * Clears the archived flag on every version row of the attachment, then reloads those versions
	 * into the manager with a direct query.
	 */
	public synchronized void unarchiveAttachmentVersions(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			mAttachmentVersionTable.setConnection(conn);
			mAttachmentVersionTable.update(conn, mPrefix + "_ARCHIVED", new Integer(0), mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
			getAttachmentVersionList(null, ad);
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Unarchive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Archives the attachment row and then its versions; the version step runs only if the first
	 * update succeeded, because other errors return early and SQL errors throw.
	 */
	public synchronized void archiveAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			setTableConnections(conn);
			mAttachmentTable.update(conn, mPrefix + "_ARCHIVED", new Integer(1), mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			closeConnection(conn);
		}
		archiveAttachmentVersions(ad);
	}
	/**
	 * Sets the archived flag on every version row with this attachment ID and does not touch the
	 * manager.
	 */
	public synchronized void archiveAttachmentVersions(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			mAttachmentVersionTable.setConnection(conn);
			mAttachmentVersionTable.update(conn, mPrefix + "_ARCHIVED", new Integer(1), mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Removes only the attachment row, leaving version rows in place. Every error, SQL ones
	 * included, is logged and none is thrown.
	 */
	public synchronized void deleteAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			mAttachmentTable.setConnection(conn);
			mAttachmentTable.deleteFieldData(conn, mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Removes the single version row that matches the version ID; errors are logged and not
	 * thrown.
	 */
	public synchronized void deleteAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			mAttachmentVersionTable.deleteFieldData(conn, mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Scans every archived row of the context and deletes those whose struct ID at index 3 equals
	 * id. Their version rows stay; deleteArchivedAttachmentVersions removes those by attachment
	 * ID.
	 */
	public synchronized void deleteArchivedAttachments(long id) throws IOException, SelroriaDataAccessException {
		//find the attachments with the correct parent ID, check if they are archived and if so, delete them.
		Connection conn = null;
		try {
			conn = getConnection();
			setTableConnections(conn);
			Integer contextId = new Integer(mContextId);
			Vector archived = mAttachmentTable.multiSelect(conn, mPrefix + "_ARCHIVED", new Integer(1), "CONTEXT_ID", contextId);
			for(int e = 0; e < archived.size(); e++) {
				Object[] out = (Object[])archived.elementAt(e);
				long bugId = Long.parseLong(out[3].toString());
				if (bugId == id) {
					long attId = Long.parseLong(out[1].toString());
					// The load serves as an existence check; when it fails, the row is kept.
					AttachmentDescriptor archivedAtt = loadAttachment(attId);
					if (archivedAtt != null){
						mAttachmentTable.deleteFieldData(conn, mPrefix + "_ATTACHMENT_ID", new Long(archivedAtt.mAttachmentId), "CONTEXT_ID", contextId);
						conn.commit();
					}
				}
			}
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Delete Archived Attachments: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Deletes every version row of one attachment ID; a null id deletes nothing.
	 */
	public synchronized void deleteArchivedAttachmentVersions(Long id) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			setVersionTableConnections(conn);
			Integer contextId = new Integer(mContextId);
			if(id != null) {
				mAttachmentVersionTable.deleteFieldData(conn, mPrefix + "_ATTACHMENT_ID", id, "CONTEXT_ID", contextId);
				conn.commit();
			}
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Delete Archived Attachment Versions: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			closeConnection(conn);
		}

	}

	//delete att, version and folder data
	public void deleteAttachmentData() throws Exception {
		// All three tables are cleared for this context and committed together. Errors propagate
		// to the caller, and the connection is still closed.
		Connection conn = null;
		try {
			conn = getConnection();
			setTableConnections(conn);
			mAttachmentTable.deleteAllData(conn, mContextId);
			setVersionTableConnections(conn);
			mAttachmentVersionTable.deleteAllData(conn, mContextId);
			setFolderTableConnections(conn);
			mAttachmentFolderTable.deleteAllData(conn, mContextId);
			conn.commit();

			// This uses the helper's own context id, which both constructors set.
			Context context = ContextManager.getInstance().getContext(mContextId);
			//ensure attachment files are deleted from zip file, in case we are using files for attachments.
			if(context.mZipReader != null) {
				// Each zip entry whose name the file helper recognises as an attachment name is
				// deleted through the context.
				Enumeration e = context.mZipReader.getAllZipEntries();
				while (e.hasMoreElements()) {
					ZipEntry ze = (ZipEntry)e.nextElement();
					if (AttachmentFileHelper.isAttName(ze.getName())) {
						ContextManager.getInstance().getContext(mContextId).deleteFile(ze.getName());
					}
				}
			}
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Builds version descriptors for ad from versionHash or, when it is null, from a database
	 * query. Each one is added to the manager and returned keyed by its filename, so with
	 * duplicate filenames the table keeps the last one while the manager gets all of them. No
	 * versions gives an empty table, and errors are logged with whatever was built returned.
	 */
	public Hashtable getAttachmentVersionList(Hashtable versionHash,AttachmentDescriptor ad){
		Hashtable vList = new Hashtable();
		Connection conn = null;
		try {
			conn = getConnection();
			Vector result = null;

			if(versionHash == null) {
				result  = mAttachmentVersionTable.multiSelect(conn, 13, "CONTEXT_ID", new Integer(mContextId), mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId));
			}
			else {
				result = (Vector)versionHash.get(new Long(ad.mAttachmentId));
			}
			if(result != null){
				for(int i = 0; i < result.size(); i++) {
					Object[] out = (Object[])result.get(i);
					if(out != null) {
						AttachmentDescriptor ad_version = new AttachmentDescriptor(mAttachmentManager);
						ad_version.mParentFilename = ad.mAttachmentFilename;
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
						// Each version's size query opens its own connection.
						ad_version.mFileSize = getVersionContentSize(ad,ad_version);
						vList.put(ad_version.mAttachmentFilename, ad_version);
						mAttachmentManager.addAttachmentVersion(ad_version);
					}
				}
			}
		} catch (SQLException sqlException) {
			try {
				handleSqlException(sqlException);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			closeConnection(conn);
		}
		return(vList);
	}
	/**
	 * Unless ForceStreams is set, the whole content is loaded as a String through getContent and
	 * re-encoded with the system charset into a stream.
	 */
	public InputStream getContentAsStream(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
		Properties props = ContextManager.getGlobalProperties(0);
		
		if (props.get("ForceStreams") == null) {
			String content = getContent(ad);
			return IOUtils.toInputStream(content, MyByteArrayOutputStream.getSystemCharset());
		}
		
		Connection conn = null;
		try {
			conn = getConnection(); 
			// The true flag requests the content as a stream, and the result is cast to
			// InputStream.
			Object out = mAttachmentTable.selectSingleColumn(conn, mPrefix + "_CONTENT", mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId), "CONTEXT_ID", new Integer(mContextId), true);
			if(out != null) {
				return((InputStream)out);
			}
			return (AttachmentFileHelper.getInstance(mAttachmentManager)).getContentAsStream(ad);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(null);
		} finally {
			closeConnection(conn);
		}
	}
	//gets the version content from the DB or the file system.
	public InputStream getVersionContentAsStream(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws IOException, SelroriaDataAccessException {
		// Reads the version table by version ID and takes the stream path without checking
		// ForceStreams.
		Connection conn = null;
		try {
			conn = getConnection(); 
			Object out = mAttachmentVersionTable.selectSingleColumn(conn, mPrefix + "_CONTENT", mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(mContextId), true);
			if(out != null) {
				return((InputStream)out);

			}

			return (AttachmentFileHelper.getInstance(mAttachmentManager)).getVersionContentAsStream(ad, ad_version);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(null);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Passes each folder ID of the context to the manager's addAttachmentFolder, with
	 * folderDefault in two argument positions. Whenever nothing is thrown, the same folderDefault
	 * reference is returned.
	 */
	public AttachmentFolder getAttachmentFolders(Hashtable folderList,AttachmentFolder folderDefault) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection(); 
			setFolderTableConnections(conn);
			Integer contextId = new Integer(mContextId);
			Vector id = mAttachmentFolderTable.multiSelectSingleColumn(conn, mPrefix + "_FOLDER_ID", "CONTEXT_ID", contextId);
			for(int e = 0; e < id.size(); e++) {
				Object out = id.elementAt(e);
				long fId = Long.parseLong(out.toString());
				mAttachmentManager.addAttachmentFolder(fId,folderList,folderDefault,folderDefault);
			}
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Folder List: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return (folderDefault);
		} finally {
			closeConnection(conn);
		}
		return(folderDefault);
	}
	/**
	 * Returns the stored folder only if it belongs to the default's bug or is global; otherwise
	 * the default comes back. A missing row is delegated to the file helper.
	 */
	public AttachmentFolder getAttachmentFolder(long folderId,AttachmentFolder folderDefault) throws IOException, SelroriaDataAccessException {
		AttachmentFolder folder = folderDefault; 
		Connection conn = null;
		try {
			conn = getConnection();
			Object[] out = mAttachmentFolderTable.select(conn, "CONTEXT_ID", new Integer(mContextId), mPrefix + "_FOLDER_ID", new Long(folderId), 9);
			if(out == null) {
				return (AttachmentFileHelper.getInstance(mAttachmentManager)).getAttachmentFolder(folderId,folderDefault);
			}
			long bugId = getLong(out[3]);
			boolean is_global = getInt(out[4]) == 1;
			String createdBy = getNullableString(out[5]);
			Date createdDate = getUtilDate(out[6]);
			String folderName = getNullableString(out[7]);
			long parentFolderId = getLong(out[8]);
			// Example: with a default mBugId of 5, a row for bug 7 that is not global leaves
			// folder as the default.
			if(bugId == folderDefault.mBugId || is_global) {
				folder = new AttachmentFolder(folderId, parentFolderId, bugId, is_global, folderName, createdBy, createdDate);
				folder.mContextId = mContextId;
				folder.mArchived = getInt(out[2]);
			}
		} catch (SQLException sqlException) {
			// After an SQL error has been handled, the method returns the default.
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(folder);
		} finally {
			closeConnection(conn);
		}
		return(folder);
	}

	/**
	 * Uses the same replace pattern as the version store: a new ID is the maximum plus one, or an
	 * existing row is deleted before the insert. A missing creation date is set to now and kept on
	 * the folder object.
	 */
	public void storeAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			setFolderTableConnections(conn);
			Integer contextId = new Integer(mContextId);
			if(folder.mFolderId < 0) {
				folder.mFolderId = mAttachmentFolderTable.selectMax(conn, mPrefix + "_FOLDER_ID", contextId, "AFCount");
				folder.mFolderId++;
			}
			else {
				Object[] out = mAttachmentFolderTable.select(conn, mPrefix + "_FOLDER_ID", new Long(folder.mFolderId), "CONTEXT_ID", contextId, 2);
				if(out != null) {
					mAttachmentFolderTable.deleteFieldData(conn, mPrefix + "_FOLDER_ID", new Long(folder.mFolderId), "CONTEXT_ID", contextId);
				}
			}
			if (folder.mCreatedDate == null) {
				folder.mCreatedDate = new Date();
			}

			Object[] fieldvalues_in = new Object[mAttachmentFolderTable.getFieldNames().length];
			fieldvalues_in[0] = contextId;
			fieldvalues_in[1] = new Long(folder.mFolderId);
			fieldvalues_in[2] = new Integer(folder.mArchived);
			fieldvalues_in[3] = new Long(folder.mBugId);
			// Global is stored as 1 or 0 and read back by getAttachmentFolder as getInt == 1.
			fieldvalues_in[4] = new Integer(folder.mGlobal ? 1 : 0);
			fieldvalues_in[5] = folder.mCreatedBy;
			fieldvalues_in[6] = getSqlDate(folder.mCreatedDate,8,null);
			fieldvalues_in[7] = folder.mFolderName;
			fieldvalues_in[8] = new Long(folder.mParentFolderId);

			mAttachmentFolderTable.insert(conn, mDriver, fieldvalues_in);
			conn.commit();
		} catch (SQLException sqlException) {
			handleSqlException(sqlException,true,true);
			throw new SelroriaDataAccessException("Store Folder: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.appendMessage("mFolderName: " + folder.mFolderName + " [" + folder.mFolderId + "]\n");
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Deletes the folder row, moves its direct child folders to parent 0 and its attachments to
	 * folder 0, all under one commit. Folders nested deeper keep their parents, version rows keep
	 * their folder ID, and errors are logged and not thrown.
	 */
	public synchronized void deleteAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			mAttachmentFolderTable.deleteFieldData(conn, mPrefix + "_FOLDER_ID", new Long(folder.mFolderId), "CONTEXT_ID", new Integer(mContextId));
			mAttachmentFolderTable.update(conn, mPrefix + "_PARENT_FOLDER_ID", new Long(0), mPrefix + "_PARENT_FOLDER_ID", new Long(folder.mFolderId), "CONTEXT_ID", new Integer(mContextId));
			mAttachmentTable.update(conn, mPrefix + "_FOLDER_ID", new Long(0), mPrefix + "_FOLDER_ID", new Long(folder.mFolderId), "CONTEXT_ID", new Integer(mContextId));
			conn.commit();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return;
		} finally {
			closeConnection(conn);
		}
	}
}
