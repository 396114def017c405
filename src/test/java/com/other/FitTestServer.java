package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;

/**
 * Starts the program as the README's start command does (Fit.main in the folder it runs in, with
 * fit.jar there) on a free port, and talks to it over HTTP as a browser would, keeping its
 * session cookie. Each test class runs in its own JVM and folder (see the pom's surefire setup).
 */
public class FitTestServer {

	public final int port;
	/**
	 * The JVM's working folder. It is cleared and served from, so each test class needs its own.
	 */
	public final File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.connectTimeout(Duration.ofSeconds(10)).build();

	/** The session the pages hand out in their forms (the server keeps it in a form field, not a cookie). */
	public String sessionId = null;
	private static final java.util.regex.Pattern SESSION = java.util.regex.Pattern
			.compile("sessionId(?:\"? value=\"?|=)(-?[0-9]+)");

	private FitTestServer(int port) {
		this.port = port;
	}

	/** Clears the working folder and puts fit.jar in it; serverCfg, when not null, is written as server.cfg. */
	public static void prepareFolder(Properties serverCfg) throws IOException {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// Everything beneath the folder is deleted, so only a folder whose name starts with "work"
		// is accepted.
		if (!dir.getName().startsWith("work")) throw new IllegalStateException("not a test folder: " + dir);
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			// Reverse order lists children before their folders, so each folder is empty when it
			// is deleted; the folder itself stays.
			walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir.toPath())).forEach(p -> p.toFile().delete());
		}
		Files.copy(new File(System.getProperty("fit.jar")).toPath(), new File(dir, "fit.jar").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		if (serverCfg != null) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, "server.cfg"))) {
				serverCfg.store(out, null);
			}
		}
	}

	/** The server.cfg a finished install leaves for the default track template. */
	public static Properties installedServerCfg() {
		Properties p = new Properties();
		p.put("Context0TemplateFile", "issuetracktemplate.jar");
		p.put("com.other.HttpHandler.default", "com.other.Default");
		return p;
	}

	/** Prepares the folder and starts the server in it. */
	public static FitTestServer start(Properties serverCfg) throws Exception {
		prepareFolder(serverCfg);
		return startInFolder();
	}

	/** Starts the server in the folder as it is. */
	public static FitTestServer startInFolder() throws Exception {
		int port;
		// The port is released here again before Fit binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String[] args = { "-p", "" + port, "FIT Service" };
		// Fit, the main class, is in the unnamed package
		java.lang.reflect.Method main = Class.forName("Fit").getMethod("main", String[].class);
		Thread t = new Thread(() -> {
			try {
				main.invoke(null, (Object) args);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}, "fit-main");
		// A daemon thread, so the test JVM can end while the server still runs.
		t.setDaemon(true);
		t.start();
		FitTestServer server = new FitTestServer(port);
		// Polls every 300 ms for up to 120 seconds. Refused connections are retried until then,
		// and any non-empty answer means the server is up.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				if (server.get("/").length() > 0) return server;
			} catch (IOException ex) {
				if (System.currentTimeMillis() > end) throw ex;
			}
			Thread.sleep(300);
		}
	}

	/** A new install (as the wizard's last page posts it) with its admin logged in. */
	public static FitTestServer startInstalled() throws Exception {
		FitTestServer server = start(null);
		server.install("admin", "admin");
		server.login("admin", "admin");
		return server;
	}

	/** A new install over these server.cfg settings (install.cfg keeps the server in install mode for the wizard). */
	public static FitTestServer startInstalledOver(Properties serverCfg) throws Exception {
		prepareFolder(serverCfg);
		// An empty install.cfg is enough to keep the given server.cfg in install mode.
		new File(System.getProperty("user.dir"), "install.cfg").createNewFile();
		FitTestServer server = startInFolder();
		server.install("admin", "admin");
		return server;
	}

	/** The install wizard's last step, as its form posts it: the admin user and the track template. */
	public String install(String login, String password) throws IOException, InterruptedException {
		return post("page", "com.other.FitInstallFinal", "installTemplate", "issuetracktemplate.jar", "key1", login,
				"password1", password, "retype1", password, "usertag1", login, "emailAddress1", login + "@localhost");
	}

	/** The first page's login form, filled and sent in a browser that runs the pages' scripts: the main menu. */
	public HtmlPage browserLogin(WebClient browser, String login, String password) throws IOException {
		HtmlPage page = browser.getPage("http://localhost:" + port + "/");
		HtmlForm form = page.getFormByName("loginForm");
		form.getInputByName("login").type(login);
		form.getInputByName("password").type(password);
		return form.getInputByValue("Log in").click();
	}

	public String login(String login, String password) throws IOException, InterruptedException {
		return post("page", "com.other.Login", "login", login, "password", password);
	}

	public String get(String pathAndQuery) throws IOException, InterruptedException {
		// A path that names its own session keeps it; otherwise the kept one is added to the
		// query.
		if (sessionId != null && !pathAndQuery.contains("sessionId=")) {
			pathAndQuery += (pathAndQuery.contains("?") ? "&" : "?") + "sessionId=" + sessionId;
		}
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery))
				.timeout(Duration.ofSeconds(60)).GET().build();
		return keepSession(client.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
	}

	private String keepSession(String page) {
		java.util.regex.Matcher m = SESSION.matcher(page);
		// The first session id on the page replaces the kept one. A page without one leaves the
		// kept one as it is.
		if (m.find()) sessionId = m.group(1);
		return page;
	}

	/** Posts a form (name, value, name, value, ...) to /, as the pages' forms do. */
	public String post(String... nameValues) throws IOException, InterruptedException {
		nameValues = withSession(nameValues);
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")), form(nameValues));
	}

	private String[] withSession(String[] nameValues) {
		if (sessionId == null) return nameValues;
		for (int i = 0; i < nameValues.length; i += 2) {
			// a form with its own session, or with a login (which starts a session of its own)
			if (nameValues[i].equals("sessionId") || nameValues[i].equals("login")) return nameValues;
		}
		String[] all = java.util.Arrays.copyOf(nameValues, nameValues.length + 2);
		all[nameValues.length] = "sessionId";
		all[nameValues.length + 1] = sessionId;
		return all;
	}

	public HttpResponse<byte[]> postForBytes(String... nameValues) throws IOException, InterruptedException {
		nameValues = withSession(nameValues);
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(nameValues))).build();
		// Unlike post, the answer is not scanned, so the kept session stays as it was.
		return client.send(r, HttpResponse.BodyHandlers.ofByteArray());
	}

	private String send(HttpRequest.Builder b, String body) throws IOException, InterruptedException {
		HttpRequest r = b.timeout(Duration.ofSeconds(60)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return keepSession(client.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
	}

	public static String form(String... nameValues) {
		StringBuilder sb = new StringBuilder();
		// i + 1 < length: a trailing name without a value is dropped.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			// Form encoding: a space becomes + and & or = inside a value is escaped.
			sb.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
