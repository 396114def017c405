/*
 * Returns one attachment as JSON: its metadata plus its content in base64. process checks that the
 * API is enabled, resolves the attachment and an optional named version, and refuses while the
 * attachment is still uploading. It then loads the owning bug and applies the security filter and
 * Cardigan permission checks. getAttachmentDescriptorJson streams the JSON body into a temporary
 * file and returns it as a raw response stream with its own header.
 */
package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;

public class RestApiGetAttachment implements Action{
    
	public void process( Request r){
		if (!AdminRestApi.isRestApiEnabled(r)){
			RestHandler.sendError( r, "API Disabled");
			return;
		}
		
        BugManager bm = ContextManager.getBugManager(r);
        Object att = r.mCurrent.get( "mId");
        long attId = Long.parseLong(att.toString());
        String versionFile = r.getAttribute("version");
        AttachmentDescriptor ad = bm.getAttachmentById(attId); 
        AttachmentDescriptor ad_version=null;
        // An upload in progress ends on the error page rather than through RestHandler.sendError.
        if (ContextManager.getBugManager(r).isAttachmentUploading(ad.mAttachmentId)) 
		{
            r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "Attachment is still uploading. Please try again later!");
			return;
        }       
        // A version name selects that entry from the attachment's version table; an unknown name
        // leaves ad_version null, so the current content is returned.
        if (versionFile!=null && versionFile.length()>0){
            Hashtable versionTable = bm.getAttachmentVersionList(ad);
            if (versionTable!=null && versionTable.size()>0){
                ad_version = (AttachmentDescriptor)versionTable.get(versionFile);    
            }
        }
        
        long id = -1;
		BugStruct bs=null;
		
        
		try{
			bs = bm.getFullBug( ad.mBugId);
		}catch (Exception e){				
			ExceptionHandler.handleException(e);
			RestHandler.sendError(r, bm.getDataAccessError());
			return;
		}
	
		Vector secFilters = (Vector)r.mLongTerm.get( "SECFILTER");
		// The filter check applies only when the session has security filters and
		// checkSecurityBypass does not exempt the bug; a bug that fails the filters gets the
		// no-permission error.
		if (( secFilters != null) && (!FilterStruct.checkSecurityBypass(r, bs)) && !FilterStruct.bugPassesFilters( secFilters, bs, r)){
			// Both branches send the same error; when the request came from SubmitBug for this
			// same bug, errorMessage is also set.
			if (("com.other.SubmitBug".equals(r.getAttribute("origPage")) && (r.getAttribute("mId").equals(""+bs.mId)))){
				r.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
				RestHandler.sendError(r, "<SUB sWarnNoPermission>");
				return;
			}
			RestHandler.sendError(r, "<SUB sWarnNoPermission>");
			return;
		}
		
		if (!CardiganGroupings.checkCardiganPermissions( r, bs)){
			RestHandler.sendError(r, "<SUB sWarnNoPermission>");
			return;
		}
		if (bs != null){
			getAttachmentDescriptorJson(ad, ad_version, r);
			return;		
		}else{
			RestHandler.sendError(r, "Bug does not exist.");
			return;
		}	
	} 

	public void getAttachmentDescriptorJson(AttachmentDescriptor ad,  AttachmentDescriptor ad_version, Request r){
		
        BugManager bm = ContextManager.getBugManager(r);
        String ret = new String();				
		InputStream contentStream = null;
		try
		{
            if (ad_version!=null)
                contentStream = bm.getAttachmentVersionContentAsStream (ad,ad_version);
            else    
                contentStream = bm.getAttachmentContentAsStream(ad);
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
        UserProfile up = (UserProfile)r.mLongTerm.get( "userProfile");
		ret = ret + "\"Id\":\"" + ad.mAttachmentId + "\",";
		ret = ret + "\"Bug Id\":\"" + ad.mBugId + "\",";
		ret = ret + "\"Created By\":\"" + ad.mCreatedBy + "\",";
		ret = ret + "\"Filename\":\"" + jsonEscape(ad.mOriginalFilename) + "\",";
		ret = ret + "\"Content Type\":\"" + jsonEscape(ad.mContentType) + "\",";
		ret = ret + "\"Comment\":\"" + jsonEscape(ad.mComment) + "\",";
		ret = ret + "\"Attachment Date\":\"" + ModifyBug.fixDate(ad.mAttachmentDate, up) + "\",";
		ret = ret + "\"Version\":\"" + ad.mVersion + "\",";
		ret = ret + "\"Folder\":\"" + ad.mFolderId + "\",";
		ret = ret + "\"File Size\":\"" + ad.mFileSize + "\",";
    	ret = ret + "\"base64Content\":\"";

		try
		{							
			// the JSON body is assembled in a temp file so the content is streamed rather than held in memory
			Base64InputStream b64is = new Base64InputStream(contentStream, true,0, null);	
			File tempFile = File.createTempFile("base64", ".temp");
			tempFile.deleteOnExit();
			FileOutputStream temp_os = new FileOutputStream(tempFile);
			
			// The write order builds the document: the opening status, then the metadata ending
			// with the open base64Content string, then the encoded bytes, then the closing quote
			// and brace.
			temp_os.write("{\"status\":\"OK\",".getBytes());
			temp_os.write(ret.getBytes());
			IOUtils.copy(b64is, temp_os);
			temp_os.write("\"}".getBytes());
				
			b64is.close();
			temp_os.close();
			contentStream.close();

			// The temp file is reopened for reading and that stream goes into RAWINPUTSTREAM,
			// while RAW holds the header whose Content-Length comes from available().
			FileInputStream temp_is = new FileInputStream (tempFile);
			tempFile.delete();
	    	
			r.mCurrent.put("RAWINPUTSTREAM", temp_is);
			r.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: application/json;charset=utf-8\r\nAccess-Control-Allow-Origin: *\r\nContent-Length: "+temp_is.available()+"\r\n\r\n");

			return;
		}
		catch(Exception ex){
			ExceptionHandler.handleException(ex);
		}


		
	}

	private static String jsonEscape(Object o){
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int)c));
					else sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
