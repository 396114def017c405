/*
 * Uses the server's client-facing interfaces over HTTP as an outside client would: REST pages
 * answering JSON, hand-built SOAP envelopes, multipart uploads, the RSS feed, anonymous entry and
 * query, and the JSON ticket endpoint. Both APIs are switched on once before any test. REST calls
 * take a session from the test-connection page and post further pages with it, while each SOAP
 * call carries the login and password inside its envelope. Values are pulled out of answers with
 * find, which fails the test when its pattern is absent. Tests that change a shared setting
 * restore it in finally. The last test drives the outgoing SOAP and REST senders against this
 * server and a small local receiver.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The REST and SOAP APIs, the RSS feed and anonymous entry, used as a client would: REST calls are
 * pages answering JSON (a session from RestApiTestConnection), SOAP calls are envelopes posted with
 * a SOAPAction header.
 */
public class ApiTest {

	/**
	 * Shared by every test and started once in startServer.
	 */
	static FitTestServer server;
	/**
	 * One client reused for multipart posts and the ticket call; soap builds a new one for each
	 * call.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		// Enables REST and SOAP before any test; restAnswersApiDisabledWhenSwitchedOff shows that
		// submitting without enableRestApi turns REST off.
		admin("com.other.AdminRestApi", "submit", "1", "enableRestApi", "1");
		admin("com.other.AdminSoap", "submit", "1", "enableSOAP", "1");
	}

	/** An admin page posted with the admin's login and password. */
	static String admin(String page, String... nameValues) throws Exception {
		// Six slots for the page, login and password pairs come first; two extra pairs make ten
		// strings.
		String[] all = new String[nameValues.length + 6];
		System.arraycopy(new String[] { "page", page, "login", "admin", "password", "admin" }, 0, all, 0, 6);
		System.arraycopy(nameValues, 0, all, 6, nameValues.length);
		return server.post(all);
	}

	static String find(String regex, String text) {
		// Asserts that a match exists, with the whole text as the message, and returns group 1 of
		// the first match.
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	/** The session a REST client gets from RestApiTestConnection. */
	static String restSession() throws Exception {
		// The session id is quoted in the JSON answer, and the pattern allows a minus sign.
		return find("\"sessionId\":\"(-?[0-9]+)\"", server.post("page", "com.other.RestApiTestConnection", "login", "admin", "password", "admin"));
	}

	static String rest(String session, String page, String... nameValues) throws Exception {
		// The page and sessionId pairs go first, then the caller's pairs.
		String[] all = new String[nameValues.length + 4];
		System.arraycopy(new String[] { "page", page, "sessionId", session }, 0, all, 0, 4);
		System.arraycopy(nameValues, 0, all, 4, nameValues.length);
		return server.post(all);
	}

	static String restNewBug(String session, String subject) throws Exception {
		// Files the issue in project General and reads its new id from the "has been created."
		// message.
		String created = rest(session, "com.other.RestApiNewBug", "mSubject", subject, "mDescription", "Text of " + subject, "mProject", "General");
		return find("\"message\":\"([0-9]+) has been created.\"", created);
	}

	static String soap(String action, String login, String password, String body) throws Exception {
		// The login and password go inside the action element, ahead of the body, and all values
		// are placed into the XML as given.
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:FIT\"><soap:Body>"
				+ "<ns1:" + action + "><loginid>" + login + "</loginid><password>" + password + "</password>" + body
				+ "</ns1:" + action + "></soap:Body></soap:Envelope>";
		// The SOAPAction header names the action as urn:FIT#action, in quotes.
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("SOAPAction", "\"urn:FIT#" + action + "\"").header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
		// a client of its own each time: the SOAP answer is HTTP/1.1 with no "Connection: close",
		// yet the server closes the connection, so a kept connection could be reused after it closed
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	/** A form posted as multipart/form-data with one file field, as a browser uploads a file. */
	static String postWithFile(String fileField, String fileName, String fileText, String... nameValues) throws Exception {
		// A fixed boundary, so no field or file text may contain it.
		String boundary = "----fitTestBoundary";
		StringBuilder body = new StringBuilder();
		// One text part per pair; a lone trailing name is skipped by the i + 1 test.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n" + nameValues[i + 1] + "\r\n");
		// The file part comes last, followed by the closing boundary with its two trailing dashes.
		body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + fileText + "\r\n--" + boundary + "--\r\n");
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return client.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	@Test
	public void restCreatesAnIssueAndReadsItBackById() throws Exception {
		String session = restSession();
		String id = restNewBug(session, "REST made issue");
		String read = rest(session, "com.other.RestApiGetId", "mId", id);
		assertTrue(read, read.startsWith("{\"status\":\"OK\"") && read.contains("\"mSubject\":\"REST made issue\""));
	}

	@Test
	public void restFilesAnIssueOnlyAsTheLoginThatSignedIn() throws Exception {
		String session = restSession();
		// Naming another user as mEnteredBy is refused, while naming the signed-in login as
		// loginid is accepted.
		String other = rest(session, "com.other.RestApiNewBug", "mSubject", "As another", "mProject", "General", "mEnteredBy", "bob");
		assertTrue(other, other.startsWith("{\"status\":\"ERROR\""));
		String own = rest(session, "com.other.RestApiNewBug", "mSubject", "As myself", "mProject", "General", "loginid", "admin");
		assertTrue(own, own.contains(" has been created."));
		String id = find("([0-9]+) has been created", own);
		// The same refusal holds when an update names another user.
		String update = rest(session, "com.other.RestApiUpdateBug", "mId", id, "mSubject", "Changed as another", "mEnteredBy", "bob");
		assertTrue(update, update.startsWith("{\"status\":\"ERROR\""));
	}

	@Test
	public void restErrorPutsNoValueOfTheSessionInTheCallersText() throws Exception {
		String session = restSession();
		// The parent value is a substitution tag naming the session; the error answer must not
		// echo the session id back.
		String answer = rest(session, "com.other.RestApiUploadHierarchy", "parent", "<SUB sessionId>", "child", "2");
		assertTrue(answer, answer.startsWith("{\"status\":\"ERROR\"") && !answer.contains(session));
	}

	@Test
	public void restReadsAnIssueWithFullFieldDetailsAndDiscussionAsValidJson() throws Exception {
		String session = restSession();
		String id = restNewBug(session, "REST full details");
		String read = rest(session, "com.other.RestApiGetId", "mId", id, "fullFieldDetails", "1", "showDiscussion", "1");
		// Parsed with Gson, so malformed JSON fails the test rather than letting a text search
		// pass.
		com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(read).getAsJsonObject();
		assertTrue(read, json.getAsJsonObject("bugStruct").has("fullFieldDetails") && json.getAsJsonObject("bugStruct").has("mDiscussion"));
	}

	@Test
	public void restUpdatesAnIssueWithAFileAndFetchesTheAttachment() throws Exception {
		String session = restSession();
		String id = restNewBug(session, "REST issue to update");
		// Multipart, so the session goes in as a form field, since this call does not go through
		// the rest helper.
		String updated = postWithFile("upload", "note.txt", "attached over REST", "page", "com.other.RestApiUpdateBug", "sessionId", session,
				"mId", id, "mSubject", "REST issue updated", "mDescription", "A file");
		assertTrue(updated, updated.contains("\"message\":\"" + id + " has been updated.\""));
		assertTrue(rest(session, "com.other.RestApiGetId", "mId", id).contains("\"mSubject\":\"REST issue updated\""));
		String list = rest(session, "com.other.RestApiGetAttachmentList", "mId", id);
		// The attachment id is taken from the list entry holding the file name note.txt.
		String attachmentId = find("\"Id\":\"([0-9]+)\",\"Filename\":\"note.txt\"", list);
		String attachment = rest(session, "com.other.RestApiGetAttachment", "mId", attachmentId);
		// The attachment comes base64 encoded; it is decoded as UTF-8 and compared with the
		// uploaded text.
		String content = new String(Base64.getDecoder().decode(find("\"base64Content\":\"([^\"]*)\"", attachment)), StandardCharsets.UTF_8);
		assertEquals("attached over REST", content);
	}

	@Test
	public void restListsIssues() throws Exception {
		String session = restSession();
		restNewBug(session, "REST listed issue");
		String list = rest(session, "com.other.RestApiGetBugList");
		assertTrue(list, list.startsWith("{\"status\":\"OK\",\"bugStructList\":[") && list.contains("\"mSubject\":\"REST listed issue\""));
	}

	@Test
	public void restListOfAnAccentedIssueArrivesWhole() throws Exception {
		String session = restSession();
		restNewBug(session, "Caf\u00e9 au lait");
		String list = rest(session, "com.other.RestApiGetBugList");
		// Ending with }]} shows the JSON list reached its closing brackets after the accented
		// subject.
		assertTrue(list, list.contains("\"mSubject\":\"Caf\u00e9 au lait\"") && list.endsWith("}]}"));
	}

	@Test
	public void restAnswersApiDisabledWhenSwitchedOff() throws Exception {
		String session = restSession();
		// Submitting without enableRestApi switches REST off; the session taken before then gets
		// "API Disabled".
		admin("com.other.AdminRestApi", "submit", "1");
		try {
			assertEquals("{\"status\":\"ERROR\",\"errorMessage\":\"API Disabled\"}", rest(session, "com.other.RestApiGetBugList"));
		} finally {
			// Switched back on for the other tests, even if the assert fails.
			admin("com.other.AdminRestApi", "submit", "1", "enableRestApi", "1");
		}
	}

	@Test
	public void soapCreatesReadsUpdatesAndListsIssues() throws Exception {
		String created = soap("newBug", "admin", "admin",
				"<bugStructIn><mSubject>SOAP made issue</mSubject><mDescription>Over SOAP</mDescription><mProject>General</mProject></bugStructIn>");
		// The message element may carry attributes, hence the [^>]* in the pattern.
		String id = find("<message[^>]*>Bug ([0-9]+) has been created.</message>", created);
		String read = soap("getId", "admin", "admin", "<mId>" + id + "</mId>");
		assertTrue(read, read.contains("<ns1:getIdResponse") && read.contains(">SOAP made issue</mSubject>"));
		String updated = soap("updateBug", "admin", "admin", "<bugStructIn><mId>" + id + "</mId><mSubject>SOAP issue updated</mSubject></bugStructIn>");
		assertTrue(updated, updated.contains("Bug " + id + " has been updated."));
		// getBugList is sent with an empty body; the updated subject must appear in the list.
		String list = soap("getBugList", "admin", "admin", "");
		assertTrue(list, list.contains("<bugStructList") && list.contains(">SOAP issue updated</mSubject>"));
	}

	@Test
	public void soapIsRefusedToAnAddressNotOnTheAllowList() throws Exception {
		// the client is 127.0.0.1, which holds the listed address 27.0.0.1 but is not it
		admin("com.other.AdminSoap", "submit", "1", "enableSOAP", "1", "restrictSOAP", "27.0.0.1");
		try {
			String soap = soap("getId", "admin", "admin", "<mId>1</mId>");
			assertTrue(soap, soap.contains("<faultstring>SOAP funtions have been disabled.</faultstring>"));
		} finally {
			// Posted without restrictSOAP, turning the restriction off again for the other tests.
			admin("com.other.AdminSoap", "submit", "1", "enableSOAP", "1");
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String soap = soap("getId", "admin", "wrong", "<mId>1</mId>");
		assertTrue(soap, soap.contains("<errorMessage>Authentication Login Failed.</errorMessage>"));
		// REST with a wrong password gets a page with a password field back rather than a JSON
		// status.
		String rest = server.post("page", "com.other.RestApiTestConnection", "login", "admin", "password", "wrong");
		assertFalse(rest, rest.contains("\"status\""));
		assertTrue(rest, rest.contains("name=password"));
	}

	@Test
	public void rssFeedListsTheIssues() throws Exception {
		restNewBug(restSession(), "Issue for the feed");
		// The feed takes its login and password from the query string rather than a session.
		String feed = server.get("/?page=com.other.Rss&rssuser=admin&rsspassword=admin");
		assertTrue(feed, feed.contains("<rss version=\"2.0\">") && feed.contains("<title>Issue ") && feed.contains(": Issue for the feed</title>"));
	}

	@Test
	public void visitorSubmitsAnIssueAndFindsItByQuery() throws Exception {
		// Turns on anonymous entry with an empty notify list.
		admin("com.other.AdminAnonEntry", "Submit", "1", "mEnableBugEntry", "1", "mNotifyList", "");
		String settings = admin("com.other.AdminAnonQuery", "Submit", "1", "mEnableBugQuery", "1", "mQueryRestriction", "emailAddressOnly", "CheckR1", "1",
				"CheckR2", "1");
		// the history flag is stored as "0" when off: the form shows it off
		assertTrue(settings, settings.contains("name=queryShowDetailHistory value=1 >"));
		// A sender that is not an e-mail address is refused.
		String refused = server.post("page", "com.other.AnonSubmit", "mFrom", "not an address", "mSubject", "Refused");
		assertTrue(refused, refused.contains("Please give a valid e-mail address."));
		server.post("page", "com.other.AnonSubmit", "mFrom", "visitor@example.com", "mSubject", "Visitor issue", "mDescription", "Seen by a visitor",
				"mProject", "General");
		// A query by the visitor's address finds the issue and links to its anonymous view, while
		// a query by another address does not.
		String found = server.post("page", "com.other.AnonQuery", "mFrom", "visitor@example.com");
		assertTrue(found, found.contains("Visitor issue") && found.contains("page=com.other.AnonViewBug&bugId="));
		assertFalse(server.post("page", "com.other.AnonQuery", "mFrom", "other@example.com").contains("Visitor issue"));
	}

	@Test
	public void fitAppCreatesATicket() throws Exception {
		// A JSON body posted with no session or login fields.
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/restapi/fitapp/createTicket"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"mSubject\":\"From the app\",\"mDescription\":\"App text\",\"mProject\":\"General\"}")).build();
		String answer = client.send(r, HttpResponse.BodyHandlers.ofString()).body();
		// The new ticket id is read from the OK answer, then read back over REST.
		String id = find("\"status\":\"OK\",\"id\":\"([0-9]+)\"", answer);
		assertTrue(rest(restSession(), "com.other.RestApiGetId", "mId", id).contains("\"mSubject\":\"From the app\""));
	}

	@Test
	public void sendersPostToTheConfiguredHost() throws Exception {
		// SOAP: a workflow message to this server's SOAP newBug
		Request req = new Request();
		// RESPONSE holds the message template, and SUB tags in it are filled from other entries of
		// mCurrent, here trigger.mSubject.
		req.mCurrent.put("RESPONSE", "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<newBug><loginid>admin</loginid><password>admin</password><mSubject><SUB trigger.mSubject></mSubject><mProject>General</mProject>"
				+ "</newBug></soap:Body></soap:Envelope>");
		req.mCurrent.put("trigger.mSubject", "Sent by a rule");
		// Sends to this test server's own port, so the SOAP newBug it posts creates an issue.
		SoapSender ss = new SoapSender("http://localhost:" + server.port);
		ss.sendMessage("com.other.Response", "newBug", req);
		assertTrue(ss.getResponse(), ss.getResponse().contains("has been created."));

		// REST: a JSON message to a receiver on this machine
		HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		StringBuilder received = new StringBuilder();
		// Records the request body and answers with a small JSON object.
		receiver.createContext("/push", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"ok\":1}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		receiver.start();
		try {
			req.mCurrent.put("RESPONSE", "{\"subject\":\"<SUB trigger.mSubject>\"}");
			RestSender rs = new RestSender("http://localhost:" + receiver.getAddress().getPort() + "/push");
			rs.sendMessage(req, "com.other.Response");
			// The received body must start with the template after substitution.
			assertTrue(received.toString(), received.toString().startsWith("{\"subject\":\"Sent by a rule\"}"));
			// The response the sender returns ends with CRLF, so the expected text includes it.
			assertEquals("{\"ok\":1}\r\n", rs.getResponse());
		} finally {
			receiver.stop(0);
		}
	}
}
