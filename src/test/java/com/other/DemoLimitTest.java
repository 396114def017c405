/*
 * Fills one track of a freshly started server with 25 issues through the submit form, then checks
 * that a 26th submit and the new-issue form both report the limit.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Without a licence a track holds 25 issues: the 26th is refused and the new-issue page says why. */
public class DemoLimitTest {

	@Test
	public void twentySixthIssueIsRefused() throws Exception {
		FitTestServer server = FitTestServer.startInstalled();
		String sessionId = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		// Ids on the fresh server start at 1, so the i-th submit must report id i.
		for (int i = 1; i <= 25; i++) {
			String page = IssueRecordsTest.post(server, sessionId, "page", "com.other.SubmitBug", "mSubject", "Issue number " + i,
					"mProject", "General", "mDescription", "Text " + i);
			assertTrue(page, page.contains("Created Issue:</B> " + i));
		}
		String refused = IssueRecordsTest.post(server, sessionId, "page", "com.other.SubmitBug", "mSubject", "One too many",
				"mProject", "General", "mDescription", "Text 26");
		assertTrue(refused, refused.contains("limited to 25 Issues per track"));
		// The refusal must create nothing, not only show the message.
		assertFalse(refused, refused.contains("Created Issue"));
		String form = IssueRecordsTest.post(server, sessionId, "page", "com.other.NewBug");
		assertTrue(form, form.contains("limited to 25 Issues per track"));
	}
}
