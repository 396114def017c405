package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The command-line programs, run as a user runs them: java with fit.jar and its libraries, in the
 * folder that holds the data.
 */
public class ProgramsTest {

	static final File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();

	/** Runs a main class in the test folder and returns what it printed. */
	static String run(String mainClass, String... args) throws Exception {
		File jar = new File(System.getProperty("fit.jar"));
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp",
				jar.getAbsolutePath() + File.pathSeparator + new File(jar.getParentFile(), "lib").getAbsolutePath() + "/*"));
		// -D settings go to java, the rest to the program
		for (String a : args) if (a.startsWith("-D")) cmd.add(a);
		cmd.add(mainClass);
		for (String a : args) if (!a.startsWith("-D")) cmd.add(a);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		assertTrue(mainClass + " did not end", p.waitFor(120, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void migrationOfAnOlderInstallation() throws Exception {
		FitTestServer.prepareFolder(null);
		write("IssueTrack.lax", "lax.class.path=issueserver.jar:lib/x.jar\nlax.main.class=IssueTrack\n");
		write("server.cfg", "EnableDB=1\nport=10000\n");
		String out = run("IssueTrack");
		assertTrue(out, out.contains("SUCCESSFUL"));
		assertTrue(read("IssueTrack.lax"), read("IssueTrack.lax").contains("lax.class.path=fit.jar:lib/x.jar\nlax.main.class=Fit\n"));
		assertTrue(read("backupIssueTrack.lax").contains("issueserver.jar"));
		assertTrue(read("server.cfg").endsWith("Context0TemplateFile=issuetracktemplate.jar\nActiveModules=enterprise\n"));
		assertTrue(read("ignore.cfg").contains(".bug"));
		assertTrue(read("migrate.out").contains("Updating server.cfg... done."));
	}

	@Test
	public void migrationOfAnEmptyFolderFails() throws Exception {
		FitTestServer.prepareFolder(null);
		new File(dir, "fit.jar").delete();
		String out = run("IssueTrack");
		assertTrue(out, out.contains("FAILED"));
		assertTrue(read("migrate.out").contains("fit.jar not found"));
		assertFalse(new File(dir, "ignore.cfg").exists());
	}

	/** A folder as the install wizard leaves it, with the users admin and bob: a first run of the server, in a process of its own. */
	static void install() throws Exception {
		FitTestServer.prepareFolder(null);
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File jar = new File(System.getProperty("fit.jar"));
		Process server = new ProcessBuilder("java", "-cp", jar.getAbsolutePath() + File.pathSeparator
				+ new File(jar.getParentFile(), "lib").getAbsolutePath() + "/*", "Fit", "-p", "" + port, "FIT Service")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "first-run.log")).start();
		try {
			java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
			String body = FitTestServer.form("page", "com.other.FitInstallFinal", "installTemplate", "issuetracktemplate.jar",
					"key1", "admin", "password1", "admin", "usertag1", "admin", "emailAddress1", "admin@localhost",
					"key2", "bob", "password2", "bob", "usertag2", "bob", "emailAddress2", "bob@localhost");
			for (int i = 0; ; i++) {
				try {
					client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:" + port + "/"))
							.header("Content-Type", "application/x-www-form-urlencoded")
							.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
							java.net.http.HttpResponse.BodyHandlers.ofString());
					break;
				} catch (java.io.IOException ex) {
					if (i > 200) throw ex;
					Thread.sleep(300);
				}
			}
		} finally {
			server.destroy();
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	public void duplicatesAreReportedAndLanguageFilesMerged() throws Exception {
		install();
		write("G1.grp", "1\nTesters\n");
		write("G2.grp", "2\nTesters\n");
		write("G3.grp", "3\nWriters\n");
		// the users' files as the server wrote them, and a second file of admin
		write("U3.use", read("U1.use"));
		String out = run("selroria.tools.CheckForDuplicates", "quick");
		assertTrue(out, out.contains("Duplicate Groups: Testers"));
		assertFalse(out, out.contains("Writers"));
		assertTrue(out, out.contains("Duplicate Users: admin"));
		assertEquals(out, 1, out.split("Duplicate Users").length - 1);
		assertFalse(out, out.contains("last changed"));

		run("selroria.tools.MergeLanguageFiles");
		String merged = read("frenchToDo.cfg");
		assertTrue(merged, merged.contains("sPleaseLogin,"));
	}

	@Test
	public void mergedLanguageFileKeepsTheCfgLines() throws Exception {
		run("selroria.tools.MergeLanguageFiles");
		// a cfg line is split at its first comma; the quotes of a value stay as lang.cfg has them
		String merged = read("frenchToDo.cfg");
		assertTrue(merged, merged.contains("\nsEmailPasswordText,<a href=\"<SUB URLADD>&page=com.other.EmailPassword\">Forgot your password?</a>\n"));
	}

	@Test
	public void mergedLanguageFileKeepsAccentedTranslations() throws Exception {
		FitTestServer.prepareFolder(null);
		// a French file in the jar, whose first line names its charset as the cfg files do
		try (java.nio.file.FileSystem jar = java.nio.file.FileSystems.newFileSystem(new File(dir, "fit.jar").toPath())) {
			Files.write(jar.getPath("bugs.orig/french.cfg"), ",UTF-8\nsPleaseLogin,Connectez-vous \u00e0 nouveau, c\u0153ur\n".getBytes(StandardCharsets.UTF_8));
		}
		run("selroria.tools.MergeLanguageFiles");
		// lang.cfg's first line, ",UTF-8", comes first, so the cfg readers read the file as UTF-8
		String merged = new String(Files.readAllBytes(new File(dir, "frenchToDo.cfg").toPath()), StandardCharsets.UTF_8);
		assertTrue(merged, merged.startsWith(",UTF-8\n") && merged.contains("\nsPleaseLogin,Connectez-vous \u00e0 nouveau, c\u0153ur\n"));
	}

	@Test
	public void generatedIssuesAreListedByTheServer() throws Exception {
		install();
		run("com.other.BugDataGenerator", "5");
		run("com.other.TestCreate", "1");

		FitTestServer fit = FitTestServer.startInFolder();
		fit.login("admin", "admin");
		assertEquals(6, ContextManager.getBugManager(0).getBugList().size());
		String list = fit.post("page", "com.other.MainMenu");
		// the random statuses close some: the list's own link shows them
		assertTrue(list, list.contains("page=com.other.MainMenu&toggleClosed=1"));
		list = fit.post("page", "com.other.MainMenu", "toggleClosed", "1");
		for (int i = 0; i < 5; i++) assertTrue(list, list.contains("Test Bug #" + i + "<"));
	}

	@Test
	public void junitProgramsRunAgainstAStartedServer() throws Exception {
		FitTestServer.prepareFolder(FitTestServer.installedServerCfg());
		new File(dir, "data2").mkdir();
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// their own test data (data2, data4) is not in the repository: they run, and report what fails
		// the program leaves its server running when its tests end: it is stopped after them
		File jar = new File(System.getProperty("fit.jar"));
		Process p = new ProcessBuilder("java", "-Dfit.test.port=" + port, "-cp", jar.getAbsolutePath() + File.pathSeparator
				+ new File(jar.getParentFile(), "lib").getAbsolutePath() + "/*", "com.other.test.FtsTest")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "junit.out")).start();
		String out = "";
		for (int i = 0; i < 600 && !out.contains("Tests run:") && !out.contains("OK ("); i++) {
			Thread.sleep(200);
			out = read("junit.out");
		}
		Thread.sleep(500);
		out = read("junit.out");
		p.destroy();
		assertTrue(out, out.contains("Tests run: 20,"));
	}
}
