/*
 * Starts a server with the installed configuration on a free port and talks to it over HTTP. It
 * checks the login page, the error page for an unknown page, and that a stored password hash
 * cannot be used to log in. It also checks that the remember cookie is HttpOnly and that a POST
 * body sent in two parts is read whole. The user tests add users directly to the users table of
 * context 0 before logging in through the server.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the server comes up on a free port and serves the login page and the error page. */
public class StartTest {

	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.start(FitTestServer.installedServerCfg());
	}

	@Test
	public void servesTheLoginPage() throws Exception {
		String page = server.get("/");
		assertTrue(page, page.contains("name=login") || page.contains("name=\"login\""));
		assertTrue(page, page.contains("com.other.Login"));
		assertFalse(page, page.contains("<SUB "));
	}

	@Test
	public void theStoredHashIsNotAPassword() throws Exception {
		java.util.Hashtable users = ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.USERS);
		AdminUsers.addUser(new Request(), users, "dan", "dan1", "Dan", "", "normal", null, null, ContextManager.getBugManager(0));
		// The table holds what addUser stored for dan, so logging in with that stored value must
		// fail while the real password works.
		assertTrue(server.login("dan", (String) users.get("dan")).contains("Invalid login or password."));
		assertTrue(server.login("dan", "dan1").contains("id=mainMenuTable"));
	}

	@Test
	public void theRememberCookieIsHttpOnly() throws Exception {
		AdminUsers.addUser(new Request(), ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.USERS), "erin", "erin1",
				"Erin", "", "normal", null, null, ContextManager.getBugManager(0));
		// a client of its own, so the cookie does not log the other cases in
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
						FitTestServer.form("page", "com.other.Login", "login", "erin", "password", "erin1", "remember", "on")))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(r.body(), r.body().contains("id=mainMenuTable"));
		String cookie = r.headers().firstValue("Set-Cookie").orElse("");
		// Only the first Set-Cookie header is checked.
		assertTrue(cookie, cookie.startsWith("Login=") && cookie.endsWith("; HttpOnly"));
	}

	@Test
	public void unknownPageGetsTheErrorPage() throws Exception {
		String page = server.get("/?page=com.other.NoSuchPage");
		assertTrue(page, page.contains("class=error") || page.contains("class=\"error\""));
		assertFalse(page, page.contains("Exception"));
		assertFalse(page, page.contains("<SUB "));
	}

	@Test
	public void postWhoseBodyArrivesInTwoPartsIsReadWhole() throws Exception {
		// The body is 20 bytes: 18 are sent with the headers and the last 2 after a pause.
		byte[] body = "page=com.other.Login".getBytes(StandardCharsets.ISO_8859_1);
		try (Socket s = new Socket("localhost", server.port)) {
			s.setSoTimeout(60000);
			OutputStream out = s.getOutputStream();
			out.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body, 0, body.length - 2);
			out.flush();
			// The pause makes the server see the first part alone before the rest arrives.
			Thread.sleep(1500);
			out.write(body, body.length - 2, 2);
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			// Reads until the server closes the connection (read returns -1); the 60-second socket
			// timeout bounds the wait.
			for (int n; (n = in.read(b)) > 0;) page.write(b, 0, n);
			String text = page.toString("ISO-8859-1");
			assertTrue(text, text.contains("name=login") || text.contains("name=\"login\""));
			// The page must be the login page, not the not-found page a cut-off body would
			// produce.
			assertFalse(text, text.contains("The page was not found."));
		}
	}
}
