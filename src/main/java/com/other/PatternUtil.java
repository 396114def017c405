/*
 * Static helpers over the Apache ORO Perl5 regex engine. Each call compiles its pattern again,
 * always case-insensitively, and uses a new matcher, so nothing is kept between calls. A pattern
 * that fails to compile is passed to ExceptionHandler both as an exception and as a "Bad pattern"
 * message.
 */
package com.other;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;

import java.util.Vector;

public abstract class PatternUtil {
	
	/**
	 * Compiles the pattern case-insensitively and tests it against the text. A pattern that fails to
	 * compile is reported and gives false.
	 */
	public static boolean matches(String text, String pattern){
	   	PatternCompiler c = new Perl5Compiler();
    	PatternMatcher m = new Perl5Matcher();
    	Pattern p;
    	try{
    		p = c.compile(pattern,Perl5Compiler.CASE_INSENSITIVE_MASK);
    	} catch (MalformedPatternException ce){
    		ExceptionHandler.handleException(ce);
    		ExceptionHandler.addMessage("Bad pattern: "+pattern+":"+ce.getMessage());
    		return false;
    	}
      return m.contains(text,p);	
	}
	
	/**
	 * Returns capture group 1 of the first match, or an empty string when nothing matches or the
	 * pattern does not compile.
	 */
	public static String firstMatch(String text, String pattern){
		MatchResult auxM = findMatch( text, pattern );
			if (auxM!=null) {
				return auxM.group(1);
			}
		return "";
	}
	
	/**
	 * Returns the match data for the first occurrence anywhere in the text, or null when there is
	 * no match or the pattern does not compile.
	 */
	public static MatchResult findMatch(String text, String pattern){
	   	PatternCompiler c
    = new Perl5Compiler();
  	PatternMatcher m
    = new Perl5Matcher();
  	Pattern p = null;
  	try{
  		p = c.compile(pattern,
    	Perl5Compiler.CASE_INSENSITIVE_MASK);
  	} catch (MalformedPatternException ce){
		ExceptionHandler.handleException(ce);
		ExceptionHandler.addMessage("Bad pattern: "+pattern+":"+ce.getMessage());
		return null;
  	}
   // if the pattern doesn't match
   if (!m.contains(text,p)) {
    
     // no match
     return null;
   }
 
   // if there was a match, store the information
   return m.getMatch();
	}
	
	/**
	 * Splits the text around every match and returns the pieces between matches, not the matches
	 * themselves.
	 */
	public static Vector findAllMatches(String text, String pattern){
		      Pattern p=null;
		  	   	PatternCompiler c = new Perl5Compiler();
		    	Perl5Matcher m = new Perl5Matcher();
		    	int mode=org.apache.oro.text.regex.Util.SPLIT_ALL;
		    	try{
		    		p = c.compile(pattern,Perl5Compiler.CASE_INSENSITIVE_MASK);
		    	} catch (MalformedPatternException ce){
		    		ExceptionHandler.handleException(ce);
		    		ExceptionHandler.addMessage("Bad pattern: "+pattern+":"+ce.getMessage());
		    	}	    	
		      return org.apache.oro.text.regex.Util.split(m,p,text,mode); 
	}	
/**
 * Turns each comma into a space; a comma has no special meaning in the pattern syntax.
 */
public static String replaceCommas(String text){
	    return replaceAll(text, ",", " ");
}
	
/**
 * Returns text unchanged when any argument is null or when the pattern string does not occur
 * literally in the text, so a pattern such as \d+ runs only if those exact characters appear.
 * Otherwise every match is replaced case-insensitively, and INTERPOLATE_ALL lets $1-style
 * references in subst insert captured groups.
 */
public static String replaceAll(String text, String pattern, String subst){
	if ((text == null)
	|| (pattern == null)
	|| (subst == null) || text.indexOf(pattern) == -1){
		return text;
	}

   Pattern p=null;
	   	PatternCompiler c = new Perl5Compiler();
    	Perl5Matcher m = new Perl5Matcher();
    	int mode=org.apache.oro.text.regex.Util.SUBSTITUTE_ALL;
    	int places=Perl5Substitution.INTERPOLATE_ALL;
    	String myPattern=pattern;
    	String mySubst = subst;
    	try{
    		p = c.compile(myPattern,Perl5Compiler.CASE_INSENSITIVE_MASK);
    	} catch (MalformedPatternException ce){
    		ExceptionHandler.handleException(ce);
    		ExceptionHandler.addMessage("Bad pattern: "+myPattern+":"+ce.getMessage());
    	}
            return org.apache.oro.text.regex.Util.substitute(m, p, new Perl5Substitution(mySubst, places),text, mode);
}

}
