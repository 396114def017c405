/*
 * Stand-in for the BrowserLauncher library, which no registry serves in this form: openURL opens
 * the address in the desktop's browser through java.awt.Desktop, and throws where there is none.
 */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class BrowserLauncher {

	public static void openURL(String url) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new IOException("No browser to open " + url);
		}
		Desktop.getDesktop().browse(URI.create(url));
	}
}
