package com.other;

import java.util.Vector;

public abstract class PatternUtil {
	
	/**
	 * Compiles the pattern with option 1 and tests it against the text. A pattern that fails to
	 * compile is reported and gives false.
	 */
	public static boolean matches(String text, String pattern){
	   	com.a.a.a.s c = new com.a.a.a.m();
    	com.a.a.a.o m = new com.a.a.a.j();
    	com.a.a.a.h p;
    	try{
    		p = c.a(pattern,1);
    	} catch (com.a.a.a.i ce){
    		ExceptionHandler.handleException(ce);
    		ExceptionHandler.addMessage("Bad pattern: "+pattern+":"+ce.getMessage());
    		return false;
    	}
      return m.if_(text,p);	
	}
	
	/**
	 * Returns group 1 of the first match, or "" when there is no match or the pattern is bad.
	 */
	public static String firstMatch(String text, String pattern){
		com.a.a.a.n auxM = findMatch( text, pattern );
			if (auxM!=null) {
				return auxM.for_(1);
			}
		return "";
	}
	
	/**
	 * Returns null when the pattern fails to compile or the text does not match.
	 */
	public static com.a.a.a.n findMatch(String text, String pattern){
	   	com.a.a.a.s c
    = new com.a.a.a.m();
  	com.a.a.a.o m
    = new com.a.a.a.j();
  	com.a.a.a.h p = null;
  	try{
  		p = c.a(pattern,
    	1);
  	} catch (com.a.a.a.i ce){
		ExceptionHandler.handleException(ce);
		ExceptionHandler.addMessage("Bad pattern: "+pattern+":"+ce.getMessage());
		return null;
  	}
   // if the pattern doesn't match
   if (!m.if_(text,p)) {
    
     // no match
     return null;
   }
 
   // if there was a match, store the information
   return m.a();
	}
	
	/**
	 * A pattern that fails to compile is reported, but p stays null and is still passed on.
	 */
	public static Vector findAllMatches(String text, String pattern){
		      com.a.a.a.h p=null;
		  	   	com.a.a.a.s c = new com.a.a.a.m();
		    	com.a.a.a.j m = new com.a.a.a.j();
		    	int mode=0;
		    	try{
		    		p = c.a(pattern,1);
		    	} catch (com.a.a.a.i ce){
		    		ExceptionHandler.handleException(ce);
		    		ExceptionHandler.addMessage("Bad pattern: "+pattern+":"+ce.getMessage());
		    	}	    	
		      return com.a.a.a.g.a(m,p,text,mode); 
	}	
public static String replaceCommas(String text){
	    return replaceAll(text, ",", " ");
}
	
/**
 * Returns text unchanged when any argument is null or the literal pattern text does not occur.
 * Note that pattern is compiled as a pattern, so special characters in it are not taken literally.
 */
public static String replaceAll(String text, String pattern, String subst){
	if ((text == null)
	|| (pattern == null)
	|| (subst == null) || text.indexOf(pattern) == -1){
		return text;
	}

   com.a.a.a.h p=null;
	   	com.a.a.a.s c = new com.a.a.a.m();
    	com.a.a.a.j m = new com.a.a.a.j();
    	int mode=-1;
    	int places=0;
    	String myPattern=pattern;
    	String mySubst = subst;
    	try{
    		p = c.a(myPattern,1);
    	} catch (com.a.a.a.i ce){
    		ExceptionHandler.handleException(ce);
    		ExceptionHandler.addMessage("Bad pattern: "+myPattern+":"+ce.getMessage());
    	}
            return com.a.a.a.g.a(m, p, new com.a.a.a.f(mySubst, places),text, mode);
}

}
