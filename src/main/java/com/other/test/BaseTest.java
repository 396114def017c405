package com.other.test;

import com.other.BugTrack;
import com.other.ContextManager;
import com.other.Login;
import com.other.Request;
import com.other.ServerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Base of the JUnit programs: starts the server once, in the folder the program runs in (with
 * fit.jar), on the track data of the folder each test names, and logs users in as the login form
 * would. The port is -Dfit.test.port, 18080 by default.
 */
public class BaseTest extends TestCase {

	protected static int mPort = Integer.getInteger("fit.test.port", 18080);
	private static String mDataDir = null;

	public BaseTest(String name) {
		super(name);
	}

	/**
	 * Starts the server on the data in dataDir (BugTrack.bugdir), with the settings of server.cfg;
	 * later calls find it started.
	 */
	protected void init(String dataDir) throws Exception {
		// mDataDir is static, so only the first call starts the server. A later call naming
		// another folder still runs on the first folder's data.
		if (mDataDir != null) return;
		mDataDir = dataDir;
		ServerConstants.JUNIT = true;
		Properties props = new Properties();
		if (new File("server.cfg").exists()) {
			try (FileInputStream in = new FileInputStream("server.cfg")) {
				props.load(in);
			}
		}
		props.put("BugTrack.bugdir", dataDir);
		// The settings are written to the working folder and overwritten on each first start; e.g.
		// "data" gives junit-data.cfg.
		File cfg = new File("junit-" + dataDir + ".cfg");
		try (FileOutputStream out = new FileOutputStream(cfg)) {
			props.store(out, null);
		}
		BugTrack.main(new String[] { cfg.getPath(), "-p", "" + mPort, "FIT Service" });
		// the server finishes starting on its own thread
		for (int c = 0; c < 600 && !ContextManager.getInstance().isContextValid(0); c++) {
			Thread.sleep(100);
		}
	}

	/** Logs a user in as the login form does and returns the request with its session. */
	protected Request getLoginRequest(String login, String password) {
		Request req = new Request();
		req.mCurrent.put("page", "com.other.Login");
		req.mCurrent.put("login", login);
		req.mCurrent.put("password", password);
		// Login works on the request in place, so the returned request carries whatever Login
		// stored in it.
		new Login().process(req);
		return req;
	}
}
