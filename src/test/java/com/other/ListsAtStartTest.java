package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.other.lucene.LuceneSearch;

/**
 * A track as a restart finds it: issues, a saved filter and a relationship field (type 13) on
 * disk, in the forms the program writes them. With such a field the full-text index is built
 * after all tracks are loaded (BugTrack.afterInit).
 */
public class ListsAtStartTest {

	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The installed settings are laid down first. The files below then replace or add to them
		// before the server starts and reads the folder.
		FitTestServer.prepareFolder(FitTestServer.installedServerCfg());
		write("users.cfg", "SORTORDER,1\nadmin," + Login.getEncryptedPassword("admin") + "||admin\n");
		write("U1.use", "LoginId: admin\r\n\r\n100\r\n1 2 3 5 6\r\n");
		write("UCount", "1");
		write("fields.cfg", "SORTORDER,1\nRelated\n");
		// The type 13 field is what makes the start defer the full-text index until all tracks are
		// loaded.
		write("F1.fld", "Id: 1\nName: Related\nType: 13\nOtherTrack: 0\nOtherTrackFields: 1\n");
		write("FCount", "1");
		write("b1.bug", bug(1, "Gears", "Open", "2", "The gearbox whines at speed"));
		write("b2.bug", bug(2, "Pump", "Open", "3", "Leaks oil"));
		write("b3.bug", bug(3, "Valve", "Closed", "2", "Sticks"));
		// One past the highest issue file written (b1 to b3).
		write("BugCount", "4");
		// the saved filter as FilterBugs stores it: status Open and priority = 2
		write("F1.flt", "Status:Open\r\nPriority:2\r\nPriorityOp:3\r\nFilterId:1\r\nFilterName:Open high\r\nFilterOwner:admin\r\n");
		// One past the one filter file written (F1).
		write("FSCount", "2");
		server = FitTestServer.startInFolder();
		server.login("admin", "admin");
	}

	static void write(String name, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.dir"), name))) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** An issue file: its summary lines, then one history entry of (field, length, value) runs. */
	static String bug(int id, String subject, String status, String priority, String description) {
		String[][] fields = { { "22", description }, { "9", "General" }, { "8", "admin" },
				{ "7", "" + System.currentTimeMillis() }, { "6", priority }, { "5", status }, { "3", "admin" }, { "2", subject } };
		// An entry opens with "[", a version line and the number of runs. Each run is a field
		// number, the value's length and the value, with no newline after the value, because the
		// length tells where it ends. For example, subject "Gears" is written as "2\n5\nGears".
		StringBuilder entry = new StringBuilder("[\nv1.2\n" + fields.length + "\n");
		// The length counts chars. It matches the UTF-8 bytes only because every value here is
		// ASCII.
		for (String[] f : fields) entry.append(f[0]).append('\n').append(f[1].length()).append('\n').append(f[1]);
		return "Id: " + id + "\nSubject: " + subject + "\nAssignedTo: admin\nStatus: " + status + "\nPriority: " + priority
				+ "\nProject: General\nArea: \nEnvironment: \nVersion: \nEnteredBy: admin\nNotifyList: \n" + entry + "]\n";
	}

	@Test
	public void indexBuiltAfterStartFindsADescriptionWord() throws Exception {
		assertTrue(BugManager.getInstance(0).mBuildLuceneIndexAfter);
		// The index is keyed by issue id as a Long, and "gearbox" occurs only in the description
		// of issue 1.
		assertTrue(LuceneSearch.getInstance(0).quickSearch("gearbox", false).containsKey(1L));
		String page = server.post("page", "com.other.MenuRedirect", "searchString", "gearbox");
		assertEquals(List.of("1"), ListsTest.ids(page));
	}

	@Test
	public void savedFilterReopened() throws Exception {
		String menu = server.get("/?page=com.other.MainMenu");
		assertNotNull(menu, ListsTest.find(menu, "<option value=\"(1)\">Open high"));
		String page = server.post("page", "com.other.MenuRedirect", "fs", "1", "run", "1");
		assertEquals(List.of("1"), ListsTest.ids(page));
		assertTrue(page, page.contains("Status = [Open], Priority = 2"));
	}
}
