package selroria.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.other.AttachmentDescriptor;
import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.FitTestServer;
import com.other.UserField;
import com.other.UserProfile;

/**
 * Database storage behind the licence check: the shipped PostgreSQL schema, the helpers, the
 * migration file→database→file and a wrong dbUrl, against this machine's PostgreSQL (database
 * test). Each run uses its own schema, dropped at the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseStorageTest {

	static final String DB = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String SCHEMA = "fit_test_" + ProcessHandle.current().pid();
	static final String URL = DB + "?currentSchema=" + SCHEMA;
	static FitTestServer server;
	static BugManager bm;
	static String sessionId;

	static Connection db() throws Exception {
		return DriverManager.getConnection(URL, "postgres", "");
	}

	@BeforeClass
	public static void loadSchemaAndSetUp() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "postgres", ""); Statement st = c.createStatement()) {
			st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
			st.execute("CREATE SCHEMA " + SCHEMA);
		}
		try (InputStream in = DatabaseStorageTest.class.getResourceAsStream("/selroria/db/postgresql.sql");
				Connection c = db(); Statement st = c.createStatement()) {
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		server = FitTestServer.startInstalled();
		login();
		// the server.cfg line a PostgreSQL user adds; a small pool
		ContextManager.getGlobalProperties(0).setProperty("enablePostgreSql", "1");
		ContextManager.getGlobalProperties(0).setProperty("hikariMaximumPoolSize", "10");
		bm = ContextManager.getBugManager(0);
		String page = saveSettings(URL);
		assertTrue(page, page.contains("Product Name: PostgreSQL"));
	}

	@AfterClass
	public static void dropSchema() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "postgres", ""); Statement st = c.createStatement()) {
			st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		}
	}

	/** Logs in as admin and keeps the session the pages' forms carry. */
	static void login() throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("sessionId=(-?\\d+)").matcher(server.login("admin", "admin"));
		assertTrue(m.find());
		sessionId = m.group(1);
	}

	/** Posts the AdminDatabase form with the given button and fields. */
	static String post(String... nameValues) throws Exception {
		String[] all = java.util.Arrays.copyOf(nameValues, nameValues.length + 4);
		all[nameValues.length] = "page";
		all[nameValues.length + 1] = "selroria.db.AdminDatabase";
		all[nameValues.length + 2] = "sessionId";
		all[nameValues.length + 3] = sessionId;
		return server.post(all);
	}

	static String saveSettings(String url) throws Exception {
		return post("dbDriver", "org.postgresql.Driver", "dbUrl", url, "dbUser", "postgres", "dbPassword", "",
				"dbRecycleCount", "", "save", "Save");
	}

	/** Every table and column the helpers name is in the loaded schema. */
	@Test
	public void a_schemaHoldsTheHelpersTablesAndColumns() throws Exception {
		Object[] helpers = { BugDatabaseHelper.getInstance(bm), AttachmentDatabaseHelper.getInstance(bm),
				CfgDatabaseHelper.getInstance(bm), ChartDatabaseHelper.getInstance(bm), ColorCodeDatabaseHelper.getInstance(bm),
				DashboardDatabaseHelper.getInstance(bm), DashboardComponentDatabaseHelper.getInstance(bm),
				EventDatabaseHelper.getInstance(bm), FldDatabaseHelper.getInstance(bm), FltDatabaseHelper.getInstance(bm),
				GroupDatabaseHelper.getInstance(bm), HsDatabaseHelper.getInstance(bm), MailRuleDatabaseHelper.getInstance(bm),
				ObjectDatabaseHelper.getInstance(bm, 0), ProjectDatabaseHelper.getInstance(bm), RepDatabaseHelper.getInstance(bm),
				RetDatabaseHelper.getInstance(bm), UserDatabaseHelper.getInstance(bm), WfDatabaseHelper.getInstance(bm) };
		int tables = 0;
		try (Connection c = db(); Statement st = c.createStatement()) {
			for (Object h : helpers) {
				for (Field f : h.getClass().getFields()) {
					if (f.getType() != DatabaseAccessMethods.class) continue;
					DatabaseAccessMethods t = (DatabaseAccessMethods) f.get(h);
					String cols = t.getSQLList(t.getFieldNames());
					st.executeQuery("SELECT " + cols + " FROM " + t.getTableName()).close();
					if (t.getTableName().startsWith("FBT_ATTACHMENT")) {
						// the test-spec attachments: the same tables and columns with the TS prefix
						st.executeQuery("SELECT " + cols.replace("FBT_", "TS_") + " FROM TS" + t.getTableName().substring(3)).close();
					}
					tables++;
				}
			}
		}
		assertEquals(24, tables);
	}

	/** An issue, a user, a field and an attachment stored through the helpers read back the same. */
	@Test
	public void b_helpersReadBackWhatTheyWrote() throws Exception {
		UserField uf = new UserField(0);
		uf.mId = 3;
		uf.mName = "Room";
		uf.mType = 0;
		FldDatabaseHelper.getInstance(bm).storeFld(uf);
		UserField ufBack = FldDatabaseHelper.getInstance(bm).loadFld(3);
		assertEquals("Room", ufBack.mName);
		bm.addField(ufBack);

		BugStruct bs = new BugStruct(0);
		bs.mSubject = "Printer on fire";
		bs.mCurrentStatus = "Open";
		bs.mPriority = 2;
		bs.mEstimatedHours = 1.5;
		bs.addBugEntry("admin", "Open", "admin", "smoke seen");
		bs.mUserFields = new java.util.Hashtable();
		bs.mUserFields.put(Integer.valueOf(3), "room 12");
		BugDatabaseHelper bugs = BugDatabaseHelper.getInstance(bm);
		bugs.storeBug(bs);
		assertTrue(bs.mId > 0);
		BugStruct back = bugs.loadBug(bs.mId);
		assertEquals("Printer on fire", back.mSubject);
		assertEquals("Open", back.mCurrentStatus);
		assertEquals(2, back.mPriority);
		assertEquals(1.5, back.mEstimatedHours, 0);
		assertEquals("smoke seen", ((com.other.BugEntry) back.mBugHistory.elementAt(0)).mDescription);
		assertEquals("room 12", back.mUserFields.get(Integer.valueOf(3)));

		UserProfile up = new UserProfile(0);
		up.init("carol");
		up.mUid = 77;
		up.mFirstName = "Carol";
		UserDatabaseHelper.getInstance(bm).storeUser(up);
		UserProfile upBack = UserDatabaseHelper.getInstance(bm).loadUser(77);
		assertEquals("carol", upBack.mLoginId);
		assertEquals("Carol", upBack.mFirstName);

		AttachmentDatabaseHelper atts = AttachmentDatabaseHelper.getInstance(bm);
		AttachmentDescriptor ad = new AttachmentDescriptor(bs.mId, "log.txt", "text/plain", "first log", "admin", null, 0, bm);
		ad.mContextId = 0;
		atts.storeAttachment(ad, "line 1\nline 2\n", true);
		AttachmentDescriptor adBack = atts.loadAttachment(ad.mAttachmentId);
		assertEquals("log.txt", adBack.mOriginalFilename);
		assertEquals(bs.mId, adBack.mBugId);
		assertEquals("line 1\nline 2\n", atts.getContent(adBack));

		// the test-spec objects of the track: none yet, so the next id is 1
		assertEquals(1, ObjectDatabaseHelper.getInstance(bm, 0).getNextId());
	}

	/** A file-stored issue goes into the database by the migration and comes back as a file. */
	@Test
	public void c_migrationMovesAFileTrackToTheDatabaseAndBack() throws Exception {
		BugStruct bs = new BugStruct(0);
		bs.mSubject = "Stored in a file";
		bs.mCurrentStatus = "Open";
		bs.addBugEntry("admin", "Open", "admin", "first words");
		bm.storeBug(bs);
		AttachmentDescriptor ad = new AttachmentDescriptor(bs.mId, "notes.txt", "text/plain", "", "admin", null, 0, bm);
		ad.mContextId = 0;
		bm.storeAttachment(ad, "hello file");
		bm.addAttachment(ad);
		File bugFile = new File(server.dir, "b" + bs.mId + ".bug");
		File attFile = new File(server.dir, ad.mAttachmentFilename);
		assertTrue(bugFile.exists() && attFile.exists());

		String page = post("migrate", "Migrate");
		assertTrue(page, page.contains("Performed Database Migrate"));
		try (Connection c = db(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT FBT_SUBJECT FROM FBT_BUG_STRUCT WHERE CONTEXT_ID = 0 AND FBT_STRUCT_ID = " + bs.mId)) {
			assertTrue(rs.next());
			assertEquals("Stored in a file", rs.getString(1));
		}
		try (Connection c = db(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT FBT_CONTENT FROM FBT_ATTACHMENT WHERE CONTEXT_ID = 0 AND FBT_ATTACHMENT_ID = " + ad.mAttachmentId)) {
			assertTrue(rs.next());
			assertEquals("hello file", new String(rs.getBytes(1), StandardCharsets.UTF_8));
		}
		try (Connection c = db(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT count(*) FROM FBT_USER_DEF WHERE FBT_LOGINID = 'admin'")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}

		post("enable", "Enable");
		login();
		assertEquals(BugDatabaseHelper.class, bm.getStorageHelper().getClass());
		assertTrue(bugFile.delete() && attFile.delete());
		page = post("migrateBack", "Back");
		assertTrue(page, page.contains("Performed Database MigrateBack"));
		assertTrue(bugFile.exists() && attFile.exists());
		assertEquals("Stored in a file", BugFileHelper.getInstance(bm).loadBug(bs.mId).mSubject);

		post("disable", "Disable");
		login();
		assertEquals(BugFileHelper.class, bm.getStorageHelper().getClass());
		assertEquals("hello file", bm.getAttachmentContent(ad));

		// back on files, the track's rows can be cleared from the database
		page = post("deleteSystemDB", "Delete");
		assertTrue(page, page.contains("Deleted System DB Tables"));
		try (Connection c = db(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT (SELECT count(*) FROM FBT_BUG_STRUCT) + (SELECT count(*) FROM FBT_ATTACHMENT) + (SELECT count(*) FROM FBT_USER_DEF)")) {
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}

	/** Saving a dbUrl nobody answers on shows the driver's error at once; the helpers then fail, not hang. */
	@Test(timeout = 60000)
	public void d_wrongDbUrlGivesTheHelpersError() throws Exception {
		String page = saveSettings("jdbc:postgresql://127.0.0.1:1/test");
		assertTrue(page, page.contains("Connection") && page.contains("refused"));
		assertFalse(page, page.contains("Product Name"));
		try {
			UserDatabaseHelper.getInstance(bm).getConnection();
			assertTrue("no connection expected", false);
		} catch (Exception expected) {
		}
		page = saveSettings(URL);
		assertTrue(page, page.contains("Product Name: PostgreSQL"));
	}

	/** A server.cfg with dbUrl but no dbDriver line (the pool needs none) still stores text values. */
	@Test
	public void e_storesWithoutADbDriverSetting() throws Exception {
		Object driver = ContextManager.getGlobalProperties(0).remove("dbDriver");
		try {
			DatabaseHelper.initProps();
			UserProfile up = new UserProfile(0);
			up.init("dave");
			up.mUid = 78;
			UserDatabaseHelper.getInstance(bm).storeUser(up);
			assertEquals("dave", UserDatabaseHelper.getInstance(bm).loadUser(78).mLoginId);
		} finally {
			ContextManager.getGlobalProperties(0).put("dbDriver", driver);
			DatabaseHelper.initProps();
		}
	}

	/** A new version of an attachment: the attachment row takes the new upload's details and content. */
	@Test
	public void f_newAttachmentVersionIsStoredWithItsDetails() throws Exception {
		AttachmentDatabaseHelper atts = AttachmentDatabaseHelper.getInstance(bm);
		AttachmentDescriptor ad = new AttachmentDescriptor(5, "plan.txt", "text/plain", "first plan", "admin", null, 0, bm);
		ad.mContextId = 0;
		atts.storeAttachment(ad, "plan one", true);
		AttachmentDescriptor v = new AttachmentDescriptor(5, "plan.txt", "text/plain", "second plan", "carol", null, 0, bm);
		v.mContextId = 0;
		atts.storeAttachmentVersion(ad, v, "plan two!");
		atts.swapAttachmentVersion(ad, v, "plan two!");
		AttachmentDescriptor back = atts.loadAttachment(ad.mAttachmentId);
		assertEquals("second plan", back.mComment);
		assertEquals("carol", back.mCreatedBy);
		assertEquals("plan two!", atts.getContent(back));
		assertEquals(9, ad.mFileSize);
	}

	/** A group whose name is longer than its column: the database refuses it and the store says so. */
	@Test
	public void g_aGroupTheDatabaseRefusesIsReported() throws Exception {
		storeRefusedGroup();
	}

	static void storeRefusedGroup() throws Exception {
		com.other.Group g = new com.other.Group();
		g.mGroupName = "G".repeat(300);
		try {
			GroupDatabaseHelper.getInstance(bm).storeGroup(g);
			assertTrue("store error expected", false);
		} catch (com.other.SelroriaDataAccessException expected) {
		}
	}

	/** Without the pool (disableHikari), a store the database refuses drops the held connection, as it does for a lost one. */
	@Test
	public void h_aRefusedStoreWithoutThePoolDropsItsConnection() throws Exception {
		DatabaseHelper.mEnableHikari = false;
		try {
			Connection held = GroupDatabaseHelper.getInstance(bm).getConnection();
			storeRefusedGroup();
			assertTrue(held.isClosed());
		} finally {
			DatabaseHelper.mEnableHikari = true;
		}
	}

	/** A test-spec object stored while the database does not answer: the store says so. */
	@Test(timeout = 60000)
	public void i_anObjectStoreWithoutTheDatabaseIsReported() throws Exception {
		saveSettings("jdbc:postgresql://127.0.0.1:1/test");
		try {
			ObjectDatabaseHelper.getInstance(bm, 0).storeObject(new selroria.fts.Project());
			assertTrue("store error expected", false);
		} catch (com.other.SelroriaDataAccessException expected) {
		} finally {
			saveSettings(URL);
		}
	}
}
