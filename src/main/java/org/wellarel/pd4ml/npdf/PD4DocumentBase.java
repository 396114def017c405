package org.wellarel.pd4ml.npdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

import org.wellarel.pd4ml.PD4InvalidPasswordException;
import org.wellarel.pd4ml.PD4InvokeException;
import org.wellarel.pd4ml.npdf.parser.PdfFile;
import org.wellarel.pd4ml.npdf.parser.PdfParseException;
import org.wellarel.pd4ml.npdf.parser.PdfPasswordException;

/**
 * PD4DocumentBase is an abstract class that defines common code for PDF documents:
 * reading, merging, overlaying and underlaying, and access to the document info.
 * Subclasses implement the loading of the document.
 * 
 */
public abstract class PD4DocumentBase {

	protected InputStream is;

	protected URL url;

	protected byte[] bytes;

	protected String decryptkey;

	/**
	 * Set and read only outside this class.
	 */
	protected short mode;
	
	/**
	 * Never use this object, use public methods instead.
	 */
	public PdfFile pdf;
	
	protected PD4DocumentBase append;
	protected PD4DocumentBase overlay;

	protected boolean[] templateScope;
	/**
	 * One entry per page of this document; true marks the pages the overlay or underlay is applied
	 * to.
	 */
	protected boolean[] scope;

	protected int alpha;
	protected boolean underlay;
	/**
	 * Returned by isAssigned; when false, append and overlay load the other document with this
	 * document's page offset.
	 */
	protected boolean owner;
	/**
	 * Set once the document is attached to another one by append or overlay; write then refuses to
	 * run.
	 */
	protected boolean dropped;

	/**
	 * Creates a document from the PDF content given in the byte array.
	 * @param bytes content of the PDF
	 * @param decryptkey password to decode the document (optional)
	 * @throws PD4InvokeException if the byte array is null or too small
	 */
	public PD4DocumentBase(byte[] bytes, String decryptkey)
			throws PD4InvokeException {
		if (bytes == null)
			throw new PD4InvokeException("bytes is null");
		// Inputs under 50 bytes are refused before any parsing.
		if (bytes.length < 50)
			throw new PD4InvokeException(
					"bytes array size is too short to be a valid PDF");
		this.bytes = bytes;
		this.decryptkey = decryptkey;
	}

	/**
	 * Creates a document from the PDF content given in the stream.
	 * @param is input stream
	 * @param decryptkey password (optional)
	 * @throws PD4InvokeException if stream is null
	 */
	public PD4DocumentBase(InputStream is, String decryptkey)
			throws PD4InvokeException {
		if (is == null)
			throw new PD4InvokeException("stream is null");
		this.is = is;
		this.decryptkey = decryptkey;
	}

	/**
	 * Creates a document from the PDF content given at the URL.
	 * @param url URL pointing to the PDF
	 * @param decryptkey password (optional)
	 * @throws PD4InvokeException if URL is null
	 */
	public PD4DocumentBase(URL url, String decryptkey)
			throws PD4InvokeException {
		if (url == null)
			throw new PD4InvokeException("URL is null");
		this.url = url;
		this.decryptkey = decryptkey;
	}

	/**
	 * Writes the document into the output stream.
	 * @param os stream to write the document into
	 * @throws IOException if the document could not be created or in case of I/0 problems
	 * @throws PD4InvokeException if other parameters are missing 
	 * which are indicated by the exception message  
	 */
	public void write(OutputStream os) throws IOException, PD4InvokeException {
		write(os, null, -1);
	}
	
	/**
	 * Writes the document into the output stream protecting it with password 
	 * and specifying user permissions.
	 * @param os stream to write the document into
	 * @param password password (optional) or null
	 * @param permissions user permissions (optional) or -1 
	 * @throws IOException if the document could not be created or in case of I/0 problems
	 * @throws PD4InvokeException if other parameters are missing 
	 * which are indicated by the exception message
	 * @throws PD4InvalidPasswordException if the password for the current document is invalid 
	 * (see the getPermissions method)
	 */
	public void write(OutputStream os, String password, int permissions) 
	throws IOException, PD4InvokeException, PD4InvalidPasswordException {
		if (dropped) {
			throw new PD4InvokeException(
					"Cannot write the document. The document objects are already assigned to another document.");
		}
		// Loading may throw PD4InvalidPasswordException before any output is written.
		ensureLoaded();
		if (append != null) {
			if (append.pdf == null)
				append.read();
			pdf.write(os, append.pdf, true, password, permissions);
			// The stream is closed on every successful path, so the caller cannot append more data
			// to it.
			os.close();
			return;
		}
		if (overlay != null) {
			if (overlay.pdf == null)
				overlay.read();
			// Only the scope of this document is passed; the template pages outside its scope were
			// already deleted in overlay.
			pdf.write(os, overlay.pdf, scope, alpha, underlay, password, permissions);
			os.close();
			return;
		}
		pdf.write(os, password, permissions);
		os.close();
	}
	
	/**
	 * Appends the given document to this document.
	 * After being assigned to the current document the input document cannot
	 * be written anymore; otherwise an error is signalled. 
	 * Instead, create the document from output bytes or stream which
	 * representing the previously appended document and merge the new one into it.
	 * @param appdoc document to append
	 * @throws IOException in case of IO errors.
	 */
	public void append(PD4DocumentBase appdoc) throws IOException {
		ensureLoaded();
		// Append and overlay exclude each other, and each allows one attached document.
		if (overlay != null)
			throw new PD4InvokeException(
					"An attempt to combine a merge and an overlay call");
		if (append != null)
			throw new PD4InvokeException(
					"An attempt to merge with more than one document. Write (i.e to byte array) and re-read the document "
							+ "to merge more");
		if (!appdoc.isAssigned())
			appdoc.loadDocument(getPageOffset());
		appdoc.dropped = true;
		append = appdoc;
	}
	
	/**
	 * Overlays this document with the given document.
	 * The method does not return the resulting document but causes the current document 
	 * to hold it (internaly). After being assigned to the current document 
	 * the input document cannot be written anymore; otherwise an error is signalled. Instead, 
	 * create the document from output bytes or stream representing the previously overlaid document
	 * and overlay the new one again.
	 * @param template document to used as an overlay
	 * @param alpha between 0 and 255
	 * @throws IOException in case of IO errors.
	 */
	public void overlay(PD4DocumentBase template, int alpha)
			throws IOException {
		overlay(template, null, null, alpha, false);
	}

	/**
	 * Overlays this document with the given document.
	 * The method does not return the resulting document but causes the current document 
	 * to hold it (internaly). After being assigned to the current document the
	 * input document cannot be written anymore; otherwise 
	 * an error is signalled. Instead, create the document from output 
	 * bytes or stream which representing the previously overlaid document
	 * and overlay the new one again.
	 * @param template document to use as an overlay
	 * @param merge scope parameter describing selected pages in the document 
	 * to be used as an overlay.
	 * If this parameter is null all pages will be merged.
	 * @param adjust scope parameter describing on which pages of the original 
	 * pdf the overlay will be applied to.
	 * If this parameter is null overlay will be applied to all pages.
	 * @param alpha value between 0 and 255  
	 * @throws IOException in case of IO errors.
	 */
	public void overlay(PD4DocumentBase template, String merge,
			String adjust, int alpha) throws IOException {
		overlay(template, merge, adjust, alpha, false);
	}

	/**
	 * Underlays this document with the given document.
	 * The method does not return the resulting document but causes the current document 
	 * to hold it (internaly). After being assigned to the current document 
	 * the input document cannot be written anymore; otherwise 
	 * an error is signalled. Instead create the document from output 
	 * bytes or stream representing the previously underlaid document
	 * and underlay the new one again.
	 * @param template document to be used as an underlay
	 * @param alpha value between 0 and 255  
	 * @throws IOException in case of IO errors.
	 */
	public void underlay(PD4DocumentBase template, int alpha)
			throws IOException {
		overlay(template, null, null, alpha, true);
	}

	/**
	 * Underlays this document with the given document.
	 * The method does not return the resulting document but causes the current document 
	 * to hold it (internaly). After being assigned to the current document 
	 * the input document cannot be written anymore; otherwise 
	 * an error is signalled. Instead create the document from output 
	 * bytes or stream representing the previously underlaid document
	 * and underlay the new one again.
	 * @param template document to be used as an underlay
	 * @param merge scope parameter describing selected pages in the document
	 * to be used as an underlay. 
	 * If this parameter is null all pages will be merged.
	 * @param adjust scope parameter describing on which pages of the original 
	 * pdf the underlay will be applied to.
	 * If this parameter is null underlay will be applied to all pages. 
	 * @param alpha value between 0 and 255  
	 * @throws IOException in case of IO errors.
	 */
	public void underlay(PD4DocumentBase template, String merge,
			String adjust, int alpha) throws IOException {
		overlay(template, merge, adjust, alpha, true);
	}

	private void overlay(PD4DocumentBase template, String merge,
			String adjust, int alpha, boolean under) throws IOException {
		ensureLoaded();
		// Set before the checks below, so a rejected call still changes the underlay flag.
		underlay = under;
		if (append != null)
			throw new PD4InvokeException(
					"An attempt to combine a merge and an overlay call");
		if (overlay != null)
			throw new PD4InvokeException(
					"An attempt to overlay with more than one document. Write (i.e to byte array) and re-read the document "
							+ "to overlay more");
		// Computed from the page count at this point, which includes any appended pages.
		scope = computeScope(adjust, getNumberOfPages());
		if (!template.isAssigned()) {
			template.loadDocument(getPageOffset());
		}
		int tpagecount = template.getNumberOfPages();
		templateScope = computeScope(merge, tpagecount);
		// drop the template pages outside the merge scope
		for (int i = templateScope.length - 1; i >= 0; i--) {
			if (!templateScope[i]) {
				template.deletePage(i + 1);
			}
		}
		template.dropped = true;
		overlay = template;
		// Negative alpha means fully opaque, 255; values above 255 are capped at 255.
		this.alpha = alpha < 0 ? 255 : Math.min(alpha, 255);
	}

	private boolean isAssigned() {
		return owner;
	}

	protected void ensureLoaded() throws IOException,
			PD4InvalidPasswordException {
		// A failed read leaves pdf null, which the second check turns into an error.
		if (pdf == null) {
			try {
				read();
			} catch (PdfPasswordException e) {
				throw new PD4InvalidPasswordException(e.getMessage());
			}
		}
		if (pdf == null)
			throw new PD4InvokeException("cannot read PDF");
	}

	/**
	 * Returns the number of pages of this PDF, including an appended document.
	 * @return number of pages
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid 
	 * (see the getPermissions method)
	 */
	public int getNumberOfPages() throws IOException,
			PD4InvalidPasswordException {
		// Counts appended pages as well; the other document is loaded only if needed.
		ensureLoaded();
		int appendpages = 0;
		if (append != null)
			appendpages = append.getNumberOfPages();
		return pdf.getNumberOfPages() + appendpages;
	}

	/**
	 * Reads and returns the permissions of this document.
	 * @return permissions according the PDF spec
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public int getPermissions() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getPermissions();
	}

	/**
	 * Reads and returns the Title of this PDF.
	 * @return the document title
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getTitle() throws IOException, PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("Title");
	}

	/**
	 * Sets the Title of this PDF.
	 * @param title to set
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void setTitle(String title) throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		pdf.setInfo("Title", title);
	}

	/**
	 * Reads and returns the author name of this PDF.
	 * @return the author name
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getAuthor() throws IOException, PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("Author");
	}

	/**
	 * Sets the new author name of this PDF.
	 * @param author to set
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void setAuthor(String author) throws IOException {
		ensureLoaded();
		pdf.setInfo("Author", author);
	}

	/**
	 * Returns the PDF format version.
	 * @return version string
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getPdfFormatVersion() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getVersion();
	}

	/**
	 * Reads and returns the creation date of this PDF.
	 * @return the PDF creation date 
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getCreationDate() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("CreationDate");
	}

	/**
	 * Returns the oulines.
	 * @return the outlines presented as string
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String dumpOutlines() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.dumpOutlines();
	}

	/**
	 * Returns keywords
	 * @return the keywords string
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getKeywords() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("Keywords");
	}

	/**
	 * Sets keywords string
	 * @param keywords the keywords string to set
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void setKeywords(String keywords) throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		pdf.setInfo("Keywords", keywords);
	}

	/**
	 * Returns the creator of this document.
	 * @return creator name
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getCreator() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("Creator");
	}

	/**
	 * Sets the creator of this document.
	 * @param creator to set
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void setCreator(String creator) throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		pdf.setInfo("Creator", creator);
	}

	/**
	 * Returns the producer of this document
	 * @return producer name
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getProducer() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("Producer");
	}

	/**
	 * Returns the subject title
	 * @return the subject string
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getSubject() throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("Subject");
	}

	/**
	 * Sets a new subject title
	 * @param subject to set
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void setSubject(String subject) throws IOException,
			PD4InvalidPasswordException {
		ensureLoaded();
		pdf.setInfo("Subject", subject);
	}

	/**
	 * Sets the modification time in the document.
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void setModDate() throws IOException, PD4InvalidPasswordException {
		ensureLoaded();
		pdf.setModDate();
	}

	/**
	 * Returns the timestamp of the document modification time.
	 * @return the modification date
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public String getModDate() throws IOException, PD4InvalidPasswordException {
		ensureLoaded();
		return pdf.getInfo("ModDate");
	}

	/**
	 * Reads the source document. Other public methods load the document
	 * when needed, so an explicit call to read() is not required. The read() 
	 * method is public to allow explicit document parsing and reading 
	 * at a desired time.
	 * @throws IOException in case of IO errors
	 * @throws PD4InvokeException
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public void read() throws IOException, PD4InvokeException,
			PD4InvalidPasswordException {
		// Loading with offset 0.
		loadDocument(0);
	}
	
	protected abstract void loadDocument(int delta) throws IOException, PD4InvalidPasswordException;

	protected int getPageOffset() {
		return pdf.getPageOffset();
	}

	
	/**
	 * Returns the contents of the page which is being accessed by 
	 * the given page number.
	 * @param page page number
	 * @return page contents, or null if the page could not be parsed
	 * @throws IOException in case of IO errors
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid 
	 */
	public String getPageContent(int page)
			throws PD4InvalidPasswordException, IOException {
		try {
			ensureLoaded();
			// A page that fails to parse is printed and null is returned, while I/O and password
			// errors still propagate.
			return pdf.getPageContent(page);
		} catch (PdfParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the given page.
	 * @param position page number (one based)
	 * @throws IOException in case of IO errors
	 * @throws PD4InvokeException if the document has a merged document
	 * @throws PD4InvalidPasswordException if the password
	 * for the current document is invalid
	 */
	public int deletePage(int position)
			throws PD4InvalidPasswordException, IOException {
		ensureLoaded();
		// Pages cannot be deleted once a document is appended, since page numbers would cover both
		// documents.
		if (append != null)
			throw new PD4InvokeException(
					"Cannot delete pages in a merged document. Write and re-read the document " +
							"or delete the corresponging pages in the original PDFs before a merge");
		else
			return pdf.deletePage(position);
	}

	/**
	 * Builds a mask of pages from a comma list of "n", "a-b", "n+", "odd", "even", "last" and
	 * "skiplast". Numbers are one based; the mask is zero based.
	 */
	public static boolean[] computeScope(String scope, int pages) {
		boolean[] scopeMask = new boolean[pages];
		// A null or blank scope selects every page.
		if (scope == null || "".equals(scope.trim())) {
			for (int i = 0; i < pages; i++)
				scopeMask[i] = true;
			return scopeMask;
		}
		boolean hasAny = false;
		StringTokenizer tkzlist = new StringTokenizer(scope, ",");
		int pos = 0;
		while (tkzlist.hasMoreTokens()) {
			String token = tkzlist.nextToken().trim();
			// Filter words are applied in a second pass, after all numbers have been set.
			if ("odd".equalsIgnoreCase(token) || "even".equalsIgnoreCase(token)
					|| "skiplast".equalsIgnoreCase(token)
					|| "last".equalsIgnoreCase(token))
				continue;
			int from = 0;
			int to = 0;
			pos = token.indexOf('-');
			// A dash at position 0 does not count as a range, so "-3" is parsed as the plain
			// number -3.
			if (pos > 0) {
				try {
					String s1 = token.substring(0, pos);
					String s2 = token.substring(pos + 1);
					// "2-4" gives from 1 and to 4, marking indexes 1 to 3, which are pages 2 to 4;
					// the end is clipped to the page count.
					from = Integer.parseInt(s1) - 1;
					to = Integer.parseInt(s2);
					for (int i = from; i < pages && i < to; i++)
						scopeMask[i] = true;
					hasAny = true;
				} catch (NumberFormatException ex) {
					System.out
							.println("ERROR: Invalid scope directive defined: "
									+ token);
				}
				continue;
			}
			if (token.endsWith("+")) {
				try {
					// "3+" marks page 3 and every page after it.
					from = Integer.parseInt(token.substring(0,
							token.length() - 1)) - 1;
					for (int i = from; i < pages; i++)
						scopeMask[i] = true;
					hasAny = true;
				} catch (NumberFormatException ex) {
					System.out
							.println("ERROR: Invalid scope directive defined: "
									+ token);
				}
				continue;
			}
			try {
				int item = Integer.parseInt(token);
				// Numbers outside 1 to pages are ignored but still count as a directive, so the
				// default "all pages" is not applied.
				if (item > 0 && item <= pages)
					scopeMask[item - 1] = true;
				hasAny = true;
			} catch (NumberFormatException ex) {
				System.out.println("ERROR: Invalid scope directive defined: "
						+ token);
			}
		}
		// If no number was given, as in "odd" alone, the filters start from every page.
		if (!hasAny) {
			for (int i = 0; i < pages; i++)
				scopeMask[i] = true;
		}
		StringTokenizer tkzlist2 = new StringTokenizer(scope, ",");
		while (tkzlist2.hasMoreTokens()) {
			String token = tkzlist2.nextToken().trim();
			// "odd" clears indexes 1, 3 and so on, keeping pages 1, 3, 5; for "2-4,odd" with 6
			// pages only page 3 remains.
			if ("odd".equalsIgnoreCase(token)) {
				for (int i = 0; i < pages; i++) {
					if (i % 2 != 0)
						scopeMask[i] = false;
				}
			}
			if ("even".equalsIgnoreCase(token)) {
				for (int i = 0; i < pages; i++) {
					if (i % 2 == 0)
						scopeMask[i] = false;
				}
			}
			// "last" clears every page but the last one, and does not set the last page itself.
			if ("last".equalsIgnoreCase(token)) {
				for (int i = 0; i < pages - 1; i++)
					scopeMask[i] = false;
			}
			if ("skiplast".equalsIgnoreCase(token)) {
				scopeMask[pages - 1] = false;
			}
		}
		return scopeMask;
	}
}
