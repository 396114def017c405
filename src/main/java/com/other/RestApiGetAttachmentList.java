/*
 * Lists a bug's attachments as JSON. process resolves mId through getIdByUniqueId, loads the bug
 * and applies the security filter and Cardigan permission checks. It then sends status OK with the
 * list built by getJsonAttachmentListStruct; a missing mId gets the usage error.
 */
package com.other;

import java.util.Vector;

public class RestApiGetAttachmentList implements Action {

	public void process( Request r){
		if (!AdminRestApi.isRestApiEnabled(r)){
			RestHandler.sendError( r, "API Disabled");
			return;
		}
		Object content = r.mCurrent.get( "mId");
		long id = -1;
		BugStruct bs=null;
		
		BugManager bm = ContextManager.getBugManager(r);
		if (content!=null){
			// The id is first passed through getIdByUniqueId and must then parse as a long; a
			// parse failure sends the usage error.
			String newId = ModifyBug.getIdByUniqueId( content.toString(), bm.mContextId);
			try{ 
				id = Long.parseLong( newId);
			}catch (Exception ex){
				ExceptionHandler.handleException(ex);
				RestHandler.sendError( r, "GetAttachmentList requires an integer Id or a unique Id string.");
				return;
			}
			try{
				bs = bm.getFullBug( id);
			}catch (Exception e){
				ExceptionHandler.handleException(e);
				RestHandler.sendError(r, bm.getDataAccessError());
				return;				
			}

			Vector secFilters = (Vector)r.mLongTerm.get( "SECFILTER");
			// The filters are skipped when the session has none or checkSecurityBypass exempts the
			// bug; both failure branches send the same no-permission error.
			if (( secFilters != null) && (!FilterStruct.checkSecurityBypass(r, bs)) && !FilterStruct.bugPassesFilters( secFilters, bs, r)){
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
				String bugStruct = getJsonAttachmentListStruct(bs,r);
				RestHandler.sendResponse(r, "{\n\"status\":\"OK\",\n"+bugStruct+"\n}");
				return;
			}else{
				RestHandler.sendError(r, "Bug does not exist.");
				return;
			}
		}else{
			RestHandler.sendError( r, "GetAttachmentList requires an integer Id or a unique Id string.");
			return;
		}
		
	} 
	
	public String getJsonAttachmentListStruct(BugStruct bs, Request r){
		
        BugManager bm = ContextManager.getBugManager(r);
        Vector atts = bm.getAttachments(bs.mId);
		
		String ret = new String();
		// count is written as a quoted string, and a null attachment vector counts as 0 with an
		// empty array.
		ret = ret + "\"count\":\"" + (atts == null ? 0 : atts.size()) + "\",";
		ret = ret + "\"attachments\":[\n";
        UserProfile up = (UserProfile)r.mLongTerm.get( "userProfile");
		for(int i=0; atts!=null && i<atts.size();i++ ){
			AttachmentDescriptor ad = (AttachmentDescriptor)atts.elementAt(i);
			// A comma and newline come before every element after the first, e.g. two attachments
			// give [\n{...},\n{...}].
			if (i>0)ret = ret + ",\n";
			ret = ret + "{\"Id\":\"" + ad.mAttachmentId + "\",\"Filename\":\"" + jsonEscape(ad.mOriginalFilename) + "\",\"Attachment Date\":\"" + ModifyBug.fixDate(ad.mAttachmentDate, up) + "\"}";
		}
		ret = ret+"]";
		return ret;
			
	}

	private static String jsonEscape(String s){
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int)c));
			else sb.append(c);
		}
		return sb.toString();
	}
	
	
}
