/*
 * Exports each bug's rendered details (HTML and/or PDF) and its attachment contents into a tree
 * under exportedAttachments, streaming progress to the client as it goes. process either takes
 * over the finished result of a long-running thread, runs the export inline when the
 * disableExportAttachmentsLrt global property is present, or throws LongRunningError to hand the
 * request to a MainMenuLongRunningThread. exportAttachments checks the optional subdirectory,
 * writes a hand-built HTTP header plus filler, then calls exportContext for each selected track.
 * The static attDir and the total counters are shared state: exportAttachments sets attDir before
 * exportContext reads it, and exportContext adds its per-track counts to the totals.
 */
package com.other;

import com.other.pdf.GeneratePDF;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportAttachments implements com.other.Action {

    /**
     * Root export directory, resolved against the process working directory because it is a
     * relative path.
     */
    static final String EXPORTEDATTACHMENTS = "exportedAttachments";
    
    //These should not be static
    static int errorTotalCount = 0; // todo - replace with returns
    static int pdfTotalCount = 0;
    static int htmlTotalCount = 0;
    static int attachmentTotalCount = 0;
    /**
     * Holds the directory of the current export; exportAttachments assigns it and exportContext
     * builds every track path from it, so it must be set before exportContext runs.
     */
    static String attDir;
    
    @Override
    public void process(Request req) {

    	// exportContext only ever adds to these totals, so they are zeroed here before either the
    	// inline or the threaded path starts.
    	errorTotalCount = 0;
    	pdfTotalCount = 0;
    	htmlTotalCount = 0;
    	attachmentTotalCount = 0;
    	
        // This entry is only present on the return trip, once the long-running thread has finished
        // and stored its outcome under EXCEPTIONS and RESPONSE.
        Hashtable response = (Hashtable) req.mCurrent.get("EXPORT_ATTACHMENTS");

        if( response != null)
        {
             Vector exceptions = LongRunningThread.getExceptions(response);
             
             // If the worker raised exceptions, they are reported and the current request is left
             // as it was.
             if( exceptions != null)
             {
                 ExceptionHandler.handleExceptions(exceptions);
                 return;
             }
             
             Request responseReq = (Request)response.get("RESPONSE");
             // Adopts the worker request's state so that the page and messages it chose are the
             // ones rendered.
             req.mLongTerm = responseReq.mLongTerm;
             req.mCurrent  = responseReq.mCurrent;
             return;
        }
        
        // Only the key's presence is checked, so any value, even an empty one, selects the
        // synchronous path.
        Properties props = ContextManager.getGlobalProperties(0);
        if( props.get("disableExportAttachmentsLrt") != null)
        {
        	processFull(req);
        	return;
        } 
        
        Hashtable params = new Hashtable();
        params.put("REQUEST", req);
        // The worker receives the original request in its params; throwing LongRunningError passes
        // it to whatever catches that error.
        MainMenuLongRunningThread longrun = new MainMenuLongRunningThread("EXPORT_ATTACHMENTS", params);
        throw new LongRunningError(longrun);

    }

    public static void processFull(Request req)
    {
        // Without the export attribute nothing is written and the request passes through
        // untouched.
        if(req.mCurrent.get("export") != null) 
            exportAttachments(req);
    }

    public static void exportAttachments(Request req) {

        boolean allTracks = false;
    	BugManager bm = ContextManager.getBugManager(req);
    	
    	// Reset to the root on every call so a subdirectory from an earlier run is not appended
    	// again.
    	attDir = EXPORTEDATTACHMENTS;
    	File dir = new File( attDir );
    	if( !dir.exists() )
    	{
    		System.out.println( "Creating " + attDir + " dir..." );
    		dir.mkdir();
    	}
    	
    	String subDir = req.getAttribute( "exportSubDir" );
    	// StringUtils.isAlphanumeric rejects null, dots and path separators but accepts an empty
    	// string, so the export lands either one level below the root or directly in it.
    	if( !StringUtils.isAlphanumeric(subDir))
    	{
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "Sorry subdirectory " + subDir + " contains illegal characters." );
            return;
    	}
    	// An existing subdirectory ends the request with an error page instead of writing into it.
    	if( subDir.length() > 0 )
    	{
			attDir = attDir + File.separator + subDir;
			dir = new File( attDir );
    		if( !dir.exists() )
    		{
    			System.out.println( "Creating " + attDir + " dir..." );
    			dir.mkdir();
    		}
    		else
    		{
                req.mCurrent.put("page", "com.other.error");
                req.mCurrent.put("errorMessage", "Sorry subdirectory " + subDir + " already exists.  Would be smart to use time/date.");
                return;    			
    		}
    	}

    	boolean filtered = false;
    	// set default...
    	if( req.getAttribute("useFilter").length() > 0) filtered = true;
        
    	
        MainMenu.getSetDefinition( req );
        
        ClientStruct cs = (ClientStruct)req.mCurrent.get("ClientStruct");
        
		try {
            // The response is streamed, so the status line and headers are written straight to the
            // client stream instead of being left to the page renderer.
            StringBuffer header = new StringBuffer(HttpHandler.HTTP_OK + WriteWorker.secureHeaders() + "Content-Type: text/html");
            if (cs.mContentEncoding != null)
                header.append("\r\nContent-Encoding: ").append(cs.mContentEncoding);
            
            // The blank line ends the headers; everything after it is the HTML body.
            header.append("\r\n\r\n<br><br><br>");
            
            String out = "Exporting without filter";
        	if( filtered ) out = "Exporting filtered set ";
        	if( req.getAttribute("allTracks").length() > 0 ) 
        	{
        		allTracks = true;
        		out = out + " (all tracks (filters ignored))";
        	}
        	else
        	{
        		out = out + " (track " + req.getAttribute( "CONTEXT" ) + ")"; 
        	}

        	System.out.println( out );
        	header.append(out);
        	
        	if( req.getAttribute("exportBugDetailsAsHtml").length() > 0 ) header.append( "<br>Exporting Bug Details (html) .. on" );
        	if( req.getAttribute("exportBugDetailsAsPdf").length() > 0 ) header.append( "<br>Exporting Bug Details (pdf) .. on" );
        	if( req.getAttribute("exportAttachments").length() > 0 ) header.append( "<br>Exporting attachments .. on<br>\r\n");
        	
            cs.mOs.write(header.toString().getBytes());
            cs.mOs.flush();

            // write filler output so the client sees something before the export starts
            for( int i=0; i<100; i++)
            {
            	for( int j=0; j<100; j++)
            		cs.mOs.write(".".getBytes());
            	cs.mOs.write(" ".getBytes());
            }
            cs.mOs.write("<br>beginning<br>\r\n".getBytes());
            cs.mOs.flush();

        } catch(Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        
    	Vector cVec = ContextManager.getAccessibleContextList( req );
    	SortedEnumeration se = new SortedEnumeration( cVec.elements() );
    	while( se.hasMoreElements() )
    	{
    		Integer key = (Integer)se.nextElement();
            // Without allTracks, only the track whose id matches the requester's BugManager is
            // exported.
            if( !allTracks && !key.equals(bm.getContextId())) continue;

   			// handle each track
   			exportContext( req, cs, key.intValue(), filtered );

    	}
    	

        try {
            System.out.println( "Total html/pdf/att details exported (" + htmlTotalCount + "/" + pdfTotalCount + "/" + attachmentTotalCount + ")");
            cs.mOs.write(("<br>Total html/pdf/att details exported (" + htmlTotalCount + "/" + pdfTotalCount + "/" + attachmentTotalCount + ")").getBytes());
            cs.mOs.flush();
        } catch(Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        System.out.println("Exported attachments.");
        req.mCurrent.put("page", "com.other.info");
        req.mCurrent.put("infoMessage", "<p><a href='<SUB URLADD>&page=com.other.ExportAttachments'>Back to Export Attachments</a>");
        req.mCurrent.put( "HEADER1", " ");  // blank out title
        req.mCurrent.put( "HEADER2", " ");
        req.mCurrent.put( "sInfo", " ");

        // Marks the header as already sent, since it was written by hand at the start of this
        // method.
        cs.skipHeader = true;
    }


    /**
     * Writes the files for one track under attDir/data<ctx>/<bugId>/ and echoes a progress mark
     * for each bug: '-' when the filter drops it and '+' when it is exported. Counts stay local
     * until the loop ends and are then added to the static totals.
     */
    public static void exportContext( Request r, ClientStruct cs, int ctx, boolean filtered )
    {

    	int errorCount = 0;
        int pdfCount = 0;
        int htmlCount = 0;
        int attachmentCount = 0;

        BugManager ctxBm = BugManager.getInstance(ctx);


        // For example, with attDir exportedAttachments/run1 and ctx 3, bugs go under
        // exportedAttachments/run1/data3.
        String trackDir = attDir + File.separator + "data" + ctx;
        File dir = new File( trackDir );
        if( !dir.exists() ) dir.mkdir();

    	Hashtable strings = ContextManager.getConfigInfo(ctx).getHashtable(ConfigInfo.STRINGS);
    	Hashtable hBugs = ContextManager.getBugManager(ctx).getBugList();
    	
    	int exportedCount = 0;
    	Enumeration e = hBugs.elements();
    	while( e.hasMoreElements() )
    	{
    		BugStruct bs = (BugStruct)e.nextElement();
    		
    		// filter if current context
        	if( ctx == ContextManager.getContextId( r ))
        	{        		
        		// The set definition is fetched again for every bug of the current track, and its
        		// filter decides each one.
        		SetDefinition sd = MainMenu.getSetDefinition( r );
        		if( filtered && !sd.mFilterStruct.bugPass( bs, r, null ))
                {
        			try {
                        cs.mOs.write("-".getBytes());
                        cs.mOs.flush();
                    } catch(Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
        			continue;
                }
        	}
    		
    		System.out.println( "Exporting id : " + bs.mId);
    		try {
                cs.mOs.write("+".getBytes());
                cs.mOs.flush();
            } catch(Exception ex) {
                ExceptionHandler.handleException(ex);
            }
    		// The requester's profile as held by the target track goes into the synthetic request
    		// below, so the bug renders for that login.
    		UserProfile up = ctxBm.getUserProfile( r.getAttribute("login"));
    		
    		// A throwaway request that mimics viewing this bug, so the email template can be
    		// filled with its details without the live request being touched.
    		Request t_req = new Request();

    		t_req.mCurrent.put("CONTEXT", "" + ctx );
    		t_req.mCurrent.put( "bugId", bs.mId );
    		t_req.mCurrent.put( "page", "com.other.ViewBug" );
    		
    		t_req.mLongTerm.put( "VALIDSESSION", r.getAttribute("VALIDSESSION" ));
    		t_req.mCurrent.put( "TEMPSESSION", "1" );
    		t_req.mLongTerm.put( "userProfile", up );
    		
    		// set additional CSS if present
    		Hashtable additionalCSS = ConfigInfo.getInstance(ctxBm.mContextId).getHashtable(ConfigInfo.ADDITIONAL_CSS);
            // Without custom CSS an empty string is stored, so the key always has a value.
            if(additionalCSS.get("css") == null)
                t_req.mLongTerm.put("ADDITIONAL_CSS", "");
            else
                t_req.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAdditionalCSS(additionalCSS.get("css") + ""));
            
    		MailManager.populateNotification( bs, t_req );
    		
    		String htmlContent = HttpHandler.loadTemplate("com.other.EmailTemplate");
    		htmlContent = HttpHandler.subst(htmlContent, t_req, strings);
    		
    		// The inlined HTML is written as the .html file and is also the input to the PDF
    		// generator.
    		String output = CssInliner.inlineCss(htmlContent, true);

            try {
            	
            	// By default the files are named after the bug id alone.
            	String name = bs.mId + "";
            	String bugDir = trackDir + File.separator + name; 
            	dir = new File( bugDir );
            	if( !dir.exists() ) dir.mkdir();

        		Properties props0 = ContextManager.getGlobalProperties(0);
        		// Indexed directly by ctx, so in OLRT mode only track ids 0 to 6 work; a larger id
        		// throws, and the outer catch logs it and skips the bug.
        		String[] olrtTrackNames = { "PA Change", "Action", "Risk", "None", "Communication", "Stakeholder", "Observation" }; 
        		
            	if( "1".equals(props0.get("OLRT")))
            	{
            		String subject = bs.mSubject;
            		// For track 4 the name is taken from user field 6 instead of the subject.
            		if( ctx == 4 ) subject = (String)bs.getUserField(6);
            		// keep path separators in the subject out of the file name
            		if( subject != null ) subject = subject.replaceAll("[\\\\/]", "_");
            		// For example, ctx 1, bug 42 and subject "a/b" give "Action_42-a_b"; a null
            		// subject gives "Action_42-null".
            		name = olrtTrackNames[ ctx ] + "_" + bs.mId + "-" + subject;
            	}
            	
            	if( r.getAttribute("exportBugDetailsAsHtml").length() > 0 )
            	{
                    File att = new File( bugDir, name + ".html");
                    FileOutputStream fOs = new FileOutputStream(att);

                    fOs.write(output.getBytes());
                    fOs.close();
                    
                    htmlCount++;
            	}

            	if( r.getAttribute("exportBugDetailsAsPdf").length() > 0 )
            	{
                    File att = new File( bugDir, name + ".pdf");
                    FileOutputStream fOs = new FileOutputStream(att);

                    fOs.write(GeneratePDF.generate(output.toString()));
                    fOs.close();
                    
                    pdfCount++;
            	}
            	
                if( r.getAttribute("exportAttachments").length() > 0 )
                {
                	// Handle Attachments
                	Vector attachments = ctxBm.getAttachments(bs.mId);
                    if(attachments != null && attachments.size() > 0) {
                    	
                        Enumeration ea = attachments.elements();
                        while(ea.hasMoreElements()) {
                            AttachmentDescriptor ad = (AttachmentDescriptor)ea.nextElement();

                            String shortName = ModifyBug.getAttachShortName( ad.mOriginalFilename );
                        	
                    		if( "1".equals(props0.get("OLRT")))
                    		{
                    			shortName = olrtTrackNames[ ctx ] + "_" + bs.mId + "_" + shortName;
                    		}
                    		
                            
                            // Attachments are stored next to the bug's detail files in the same
                            // bug directory.
                            File att = new File( bugDir, shortName);

                        	// prevent overwrite....
                            if( att.exists() )
                            	att = new File( bugDir, (ad.mAttachmentDate != null ? ad.mAttachmentDate.getTime() : ad.mAttachmentId) + "-" + shortName);
                            
                    		byte[] byteArray = null;
                        	System.out.println( "Exporting attachment: " + ad.mOriginalFilename );
                            try {
                                DataOutputStream dos = new DataOutputStream(new FileOutputStream(att));
                                InputStream contentStream = ctxBm.getAttachmentContentAsStream( ad );
                                IOUtils.copy(contentStream, dos);
                                dos.close();
                                contentStream.close();

                            } catch (Exception ex) {
                                ExceptionHandler.handleException(ex);
                                errorCount++;
                            }

                            // Every attempt is counted, including failed copies, which also raise
                            // errorCount.
                            attachmentCount++;
                            
                        }
                    }
                }

                exportedCount++;
                
                // After every 100 exported bugs the progress output gets a line break, keeping the
                // run of '+' marks readable.
                if( exportedCount % 100 == 0 )
	            {
                	try {
                        cs.mOs.write("<br>\r\n".getBytes());
                        cs.mOs.flush();
                    } catch(Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
            	}
                
            } catch (Exception ex) {
                // Any other failure for a bug is logged and the loop moves on to the next bug,
                // without increasing exportedCount.
                ExceptionHandler.handleException(ex);
            }

    	}
    	// Merges this track's counts into the run totals that exportAttachments reports at the
    	// end.
    	errorTotalCount += errorCount;
    	pdfTotalCount += pdfCount;
    	htmlTotalCount += htmlCount;
    	attachmentTotalCount += attachmentCount;
    	
    	try {
            System.out.println( "Context " + ctx + " html/pdf/att details exported (" + htmlCount + "/" + pdfCount + "/" + attachmentCount + ")\r\n");
            cs.mOs.write( ( "<br>Context " + ctx + " html/pdf/att details exported (" + htmlCount + "/" + pdfCount + "/" + attachmentCount + ")<br>\r\n").getBytes());
            cs.mOs.flush();
        } catch(Exception ex) {
            ExceptionHandler.handleException(ex);
        }

    	
    }
    
    
    //===============  main used as stand alone prog to compare two exports ===============
    public static void main( String[] args ) throws Exception
    {
		System.out.println( "1" );
		// Both inputs are read from the working directory with the platform default charset and
		// rendered by the same PDF generator, so the two outputs can be compared directly.
		String works = FileUtils.readFileToString(new File("viewPDF3744.txt"));
		FileOutputStream fOs = new FileOutputStream("works.pdf");
		fOs.write(GeneratePDF.generate(works));
		fOs.close();
		
		System.out.println( "2" );
		String broken = FileUtils.readFileToString(new File("FileUtils3744.txt"));
		FileOutputStream fOs2 = new FileOutputStream("broken.pdf");
		fOs2.write(GeneratePDF.generate(broken));
		fOs2.close();
		
		System.out.println( "3" );

    }
    
}
