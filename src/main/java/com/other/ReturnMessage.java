/*
 * Holds one canned reply and converts it to and from the CRLF text that RetFileHelper stores.
 * toString, which encodeRetInfo returns, writes the id, the name, the body between "[" and "]"
 * lines, an optional AddSecurityString line, then Subject and HtmlTemplate lines; decodeRetInfo
 * reads that layout back. When a template name is set, the body comes from that file under
 * rmTemplates/, and populateMailMessageContent fills a MailMessage with substituted HTML plus a
 * stripped plain-text copy.
 */
package com.other;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReturnMessage {
    public int 		mId			= -1;
    public String	mName		= "";
    public String	mSubject;
    public String	mMessage	= "";
    public String   mFilename   = null;
    public boolean  mAddSecurityString = false;
    public String	mHtmlTemplate;
    
    public static IRetStorageHelper mRetStorageHelper = null;
    
    public void decodeRetInfo(BufferedReader br) throws IOException {
        mId = new Integer(br.readLine()).intValue();
        mName = br.readLine();
        br.readLine();   // skip the '['

        StringBuffer 	buffer = new StringBuffer();
		String 	line	= br.readLine();
		
        // The body runs until a line that is exactly "]" or the end of input. Example: lines
        // "Hello", "Bye", "]" collect "Hello\r\nBye\r\n" before the trim below.
        while (line != null && !line.equals("]")) {
            buffer.append(line);
            buffer.append("\r\n");
            line = br.readLine();
        }
        // the last line's CRLF is the one toString adds before the ']'
        if (buffer.length() > 0)
            buffer.setLength(buffer.length() - 2);
		
		// Steps past the "]" line so the trailer scan starts with the first line after the body.
		if (line != null)
			line = br.readLine();
		
        while (line != null) {
            if (line.indexOf("AddSecurityString") >= 0)
                mAddSecurityString = true;
            // 14 and 9 are the lengths of "HtmlTemplate: " and "Subject: ", so each keeps the text
            // after its label when the label starts the line.
            if (line.indexOf("HtmlTemplate: ") >= 0)
            	mHtmlTemplate = line.substring(14);
            if (line.indexOf("Subject: ") >= 0)
            	mSubject = line.substring(9);
            line = br.readLine();
        }

        mMessage = buffer.toString();
    }
	
    public String encodeRetInfo() throws IOException {
        return toString();
    }
    
    public String toString() {
        StringBuffer ret = new StringBuffer(mId + "\r\n" + mName +  "\r\n[\r\n" + mMessage + "\r\n]");
        if (mAddSecurityString)
            ret.append("\r\nAddSecurityString");
        ret.append("\r\nSubject: " + mSubject);
        ret.append("\r\nHtmlTemplate: " + mHtmlTemplate);
        return ret.toString();
    }
    
    public boolean usesHtmlTemplate() {
    	if (mHtmlTemplate==null || mHtmlTemplate.length() == 0) {
    		return false;
    	}
    	return true;
    }
    
    public String getReturnMessageSubject(BugStruct bs) {
        String sec = "";
        if (mAddSecurityString)
            sec = MailManager.getSecurityString(bs);
        return mSubject + sec;
    }
    
    public String getReturnMessageBody() {
    	String ret = mMessage;
    	// With a template, the whole file, lines joined by "\n", replaces mMessage; a read failure
    	// or an empty file falls back to mMessage.
    	if (usesHtmlTemplate()) {
			String template = "rmTemplates/" + mHtmlTemplate;
			StringBuffer output = new StringBuffer("");
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(template), "UTF-8"));				
				String line;
				while ( (line = br.readLine()) != null) {
					output.append(line + "\n");
				}
				br.close();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				return ret;
			}
			String templateContent = output.toString();
			if (templateContent.length() == 0) {
				return ret;
			}
			return templateContent; 
    	}
    	return ret;
    }
    
    public boolean populateMailMessageContent(Request req, MailMessage mm) {
    	// Returns false and leaves mm untouched when no template is set, the file cannot be read
    	// or it is empty.
    	if (!usesHtmlTemplate()) {
    		return false;
    	}
    	
		String template = "rmTemplates/" + mHtmlTemplate;
		StringBuffer output = new StringBuffer("");
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(template));
			String line;
			while ( (line = dis.readLine()) != null) {
				output.append(line + "\n");
			}
			dis.close();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return false;
		}
		String templateContent = output.toString();
		if (templateContent.length() == 0) {
			return false;
		}
        String htmlContent = HttpHandler.subst(templateContent, req, null);
        
        // Only when this message has a non-blank subject is the subject already in mm run through
        // the same substitution.
        if (mSubject != null && mSubject.trim().length() > 0) {
        	//need to do substitutions in the subject 
        	//to process variables such as District ID
        	mm.mSubject = HttpHandler.subst(mm.mSubject, req, null);
        }
        
        mm.mAlternateContent = htmlContent;
        mm.mAlternateContentType = "text/html";
    	mm.mContent = CheckMail.strip(htmlContent);
    	mm.mContentType = "text/plain";
    	return true;
    }
}
