package com.other.test;

import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;

/**
 * Base of the JUnit programs that use the pages over HTTP, as a browser does, against the server
 * that init starts.
 */
public class BaseInteractiveTest extends BaseTest {

	protected WebConversation mConversation;

	static {
		// the pages' scripts are not run: the tests read the pages' links and forms
		com.meterware.httpunit.HttpUnitOptions.setScriptingEnabled(false);
	}

	public BaseInteractiveTest(String name) {
		super(name);
	}

	/** Waits until the server answers on its port. */
	protected void startServer() throws Exception {
		mConversation = new WebConversation();
		// Every IOException waits 200 ms and retries; the one after the 301st retry is rethrown,
		// roughly a minute in all.
		for (int c = 0; ; c++) {
			try {
				mConversation.getResponse("http://localhost:" + mPort + "/");
				return;
			} catch (java.io.IOException ex) {
				if (c > 300) throw ex;
				Thread.sleep(200);
			}
		}
	}

	/** Page parsing problems, for a test that listens to the HTML parser. */
	public void warning(java.net.URL url, String msg, int line, int column) {
	}

	public void error(java.net.URL url, String msg, int line, int column) {
		System.err.println("HTML error in " + url + " " + line + ":" + column + ": " + msg);
	}

	/** Fills in and sends the login form; returns the page that follows. */
	protected WebResponse login(String login, String password) throws Exception {
		// A fresh conversation drops the cookies of any earlier one, so each login starts without
		// a session.
		mConversation = new WebConversation();
		WebResponse resp = mConversation.getResponse("http://localhost:" + mPort + "/");
		WebForm form = resp.getFormWithName("loginForm");
		form.setParameter("login", login);
		form.setParameter("password", password);
		return form.submit();
	}
}
