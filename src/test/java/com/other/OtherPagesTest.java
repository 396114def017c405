/*
 * Drives one installed server, started once for the whole class and shared by every test, through
 * posted forms and plain GETs, and checks the HTML that comes back. The tests cover four things.
 * The profile page must link to a time zone list. Cancel must return to the issue after a modify
 * screen and to the main menu after a new issue. A skin preview must not change the skin a later
 * session gets. A request for a file type the server does not serve must be refused without
 * leaving the file open.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The time zone list of the profile, cancelling a screen, the skin preview, as admin/admin posts them, and a file the server does not serve. */
public class OtherPagesTest {

	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
	}

	@Test
	public void theProfileLinksTheTimeZonesWithTheirCurrentTime() throws Exception {
		assertTrue(server.post("page", "com.other.EditProfile", "key", "admin").contains("page=com.other.TimeZones"));
		String page = server.post("page", "com.other.TimeZones");
		assertTrue(page.contains("<B>Europe/Berlin</B>"));
		assertTrue(page.contains("<B>America/New_York</B></TD><TD> - "));
	}

	@Test
	public void cancelReturnsFromAModifyScreenToTheIssueAndFromANewIssueToTheMainMenu() throws Exception {
		// The modify screen below asks for bugId 1, so this submission makes sure the server holds
		// at least one issue whatever order the tests run in.
		server.post("page", "com.other.SubmitBug", "mId", "-1", "mSubject", "Printer jams", "mDescription", "It jams");
		server.post("page", "com.other.ModifyBug", "bugId", "1");
		assertTrue(server.post("page", "com.other.Cancel", "cancelType", "full").contains("value=\"com.other.ViewBug\""));
		server.post("page", "com.other.NewBug");
		assertTrue(server.post("page", "com.other.Cancel").contains("- Main Menu</title>"));
	}

	@Test
	public void aSkinPreviewLeavesTheServersSkinAsItWas() throws Exception {
		assertFalse(server.post("page", "com.other.SkinTest", "skinNo", "3").contains("class=menubar"));
		// a new session has the server's own skin (1, with its menu bar)
		assertTrue(server.login("admin", "admin").contains("class=menubar"));
	}

	@Test
	public void aFileOfAnUnservedTypeIsRefusedAndClosedAgain() throws Exception {
		// The file sits in the server's own folder, so the request below reaches a real file of a
		// type the server refuses.
		File notes = new File(server.dir, "notes.cfg");
		Files.write(notes.toPath(), "kept here".getBytes());
		assertTrue(server.get("/notes.cfg").contains("Could not find"));
		// toRealPath resolves any symbolic links, because readSymbolicLink on a /proc/self/fd
		// entry gives the file's real path and an unresolved path would never compare equal.
		Path real = notes.toPath().toRealPath();
		long open;
		// /proc/self/fd lists the open descriptors of this JVM, so any descriptor still pointing
		// at notes.cfg after the refusal is counted.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			open = fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (Exception ex) {
					return false;
				}
			}).count();
		}
		assertEquals(0, open);
	}
}
