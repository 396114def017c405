package com.other;

public class StatusFilter {

	private String cachedSubst = null;
	public StatusFilter() {
	}
	
	
	public static boolean isInClosedList(String status, int context){
		return isInClosedList(status,null,context);
	}
	  
	/**
	 * Checks whether status appears followed by a comma, or ends the substituted closed-status
	 * list. An empty status is never reported as closed.
	 */
	public static boolean isInClosedList(String status, Request request, int context){
		   String closed="<SUB sClosedComparison>";
		   closed=HttpHandler.subst(closed,request,ConfigInfo.getInstance(context).getHashtable(ConfigInfo.STRINGS)); 
		   if (status.length()>0 && (closed.indexOf(status+",")>=0 || closed.endsWith(status))){return true;
		   }else{return false;}
	}  
	
	public void clearCache() {
		cachedSubst=null;
	}  
	
	/**
	 * Recomputes cachedSubst on every call, so the cache is overwritten each time rather than
	 * reused.
	 */
	public boolean isHidden(BugStruct b, Request request){
		   if (b.mCurrentStatus.length()>0){
		   		cachedSubst=HttpHandler.subst("<SUB sHiddenComparison>",request,null);
		   		if (cachedSubst.indexOf(b.mCurrentStatus+",")>=0 || cachedSubst.endsWith(b.mCurrentStatus))return true;
		   }
		   return false;

	}	
}
