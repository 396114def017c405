package com.other.pdf;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.other.Request;

import java.io.ByteArrayOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

/**
 * Turns a page's HTML into PDF bytes: jsoup makes the page well-formed, openhtmltopdf lays it out
 * and writes the PDF.
 */
public class FitToPD4ml {

	public static byte[] doConversion(Request req, String content) throws Exception {
		org.w3c.dom.Document doc = new W3CDom().fromJsoup(Jsoup.parse(content));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.useFastMode();
		builder.withW3cDocument(doc, null);
		builder.toStream(os);
		builder.run();
		return os.toByteArray();
	}
}
