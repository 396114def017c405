package com.other.pdf;

import com.openhtmltopdf.extend.FSStream;
import com.openhtmltopdf.extend.FSStreamFactory;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.other.BugTrack;
import com.other.Request;
import com.other.ZipReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

/**
 * Turns a page's HTML into PDF bytes: jsoup makes the page well-formed, openhtmltopdf lays it out
 * and writes the PDF. Stylesheets and images the page names by a relative or server path are read
 * as the server serves them: from fit.jar, else from the working directory.
 */
public class FitToPD4ml {

	public static byte[] doConversion(Request req, String content) throws Exception {
		org.jsoup.nodes.Document page = Jsoup.parse(content);
		page.head().appendChildren(page.body().select("style")); // a style block in the body is no text
		org.w3c.dom.Document doc = new W3CDom().fromJsoup(page);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.useFastMode();
		// Registers the "fit" scheme so every "fit:" URL is read through ServerFiles.
		builder.useProtocolsStreamImplementation(new ServerFiles(), "fit");
		// With base "fit:/", a link such as "css/a.css" resolves to "fit:/css/a.css".
		builder.withW3cDocument(doc, "fit:/");
		builder.toStream(os);
		builder.run();
		return os.toByteArray();
	}

	/** Reads "fit:/path" the way the server answers a request for /path. */
	static class ServerFiles implements FSStreamFactory {
		public FSStream getUrl(String url) {
			String file = url.substring("fit:".length());
			// The query string is dropped, so "fit:/css/a.css?v=2" becomes "/css/a.css".
			if (file.indexOf('?') >= 0) file = file.substring(0, file.indexOf('?'));
			String revPrefix = BugTrack.getRevisionPrefix();
			// Everything up to and including the first revision prefix is cut off.
			if (file.indexOf(revPrefix) >= 0) file = file.substring(file.indexOf(revPrefix) + revPrefix.length());
			while (file.startsWith("/")) file = file.substring(1);
			InputStream is = null;
			try {
				if (file.length() > 0) is = ZipReader.getInstance("").readFile(file);
				// The disk is tried only when the jar has no such entry, only for a regular file,
				// and never for a name containing "..".
				if (is == null && file.length() > 0 && file.indexOf("..") < 0 && new File(file).isFile()) is = new FileInputStream(file);
			} catch (Exception ex) {
			}
			final InputStream stream = is;
			// Any read error leaves the stream null, and a null stream gives a null reader as
			// well.
			return new FSStream() {
				public InputStream getStream() { return stream; }
				public Reader getReader() { return stream == null ? null : new InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8); }
			};
		}
	}
}
