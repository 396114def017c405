package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	public void unknownPageGetsTheErrorPage() throws Exception {
		String page = server.get("/?page=com.other.NoSuchPage");
		assertTrue(page, page.contains("class=error") || page.contains("class=\"error\""));
		assertFalse(page, page.contains("Exception"));
		assertFalse(page, page.contains("<SUB "));
	}
}
