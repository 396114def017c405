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

/**
 * Static helpers over the ORO Perl5 regex library; every pattern is compiled case-insensitive.
 */
public abstract class CheckMailSearch {

  public static boolean find(String input, String regex){

    PatternCompiler compiler = new Perl5Compiler();
    PatternMatcher matcher = new Perl5Matcher();
    Pattern pattern;

    try {
      // A malformed pattern is reported and treated as no match rather than thrown.
      pattern = compiler.compile(regex, Perl5Compiler.CASE_INSENSITIVE_MASK);
    }
    catch(MalformedPatternException e) {
      ExceptionHandler.handleException(e);
      ExceptionHandler.addMessage("Bad pattern: " + regex + ":" + e.getMessage());
      return false;
    }

    return matcher.contains(input, pattern);
  }


  public static String findGroup(String input, String regex){
    String temp;

    MatchResult result = findGroups(input, regex);
    if ( result != null ){
     // Returns the first capture group; the pattern must contain at least one group.
     temp = result.group(1);
    }
    // no match (or bad pattern)
    else {
     temp = "";
    }
    return temp;
  }


  public static MatchResult findGroups(String input, String regex){

    PatternCompiler compiler = new Perl5Compiler();
    PatternMatcher matcher = new Perl5Matcher();
    Pattern pattern;

    try {
      pattern = compiler.compile(regex, Perl5Compiler.CASE_INSENSITIVE_MASK);
    }
    catch(MalformedPatternException e) {
      ExceptionHandler.handleException(e);
      ExceptionHandler.addMessage("Bad pattern: " + regex + ":" + e.getMessage());
      return null;
    }
    if ( ! matcher.contains(input, pattern)){
      return null;
    }

    return matcher.getMatch();
  }


  public static Vector splitter(String input, String exp) {

    Pattern pattern = null;
    PatternCompiler compiler = new Perl5Compiler();
    PatternMatcher matcher = new Perl5Matcher();
    int limit = 0;

    try {
      pattern = compiler.compile(exp, Perl5Compiler.CASE_INSENSITIVE_MASK);
    }
    catch(MalformedPatternException e) {
      ExceptionHandler.handleException(e);
      ExceptionHandler.addMessage("Bad pattern: " + exp + ":" + e.getMessage());
    }

    // If the pattern failed to compile, null is passed to split.
    return org.apache.oro.text.regex.Util.split(matcher, pattern, input,limit);
  }


  /**
   * The comma is used as a regex pattern here; it has no special meaning, so it matches literally.
   */
  public static String commaReplacer(String input) {
    return substitute(input, ",", " ");
  }


  public static String escapeQuotes(String input) {
    return substitute(input, "\"", "\\\"");
  }


  public static String substitute(String input, String toSub, String subWith) {

    // Returns the input unchanged when it lacks toSub as plain text, so the regex runs only on a
    // literal hit.
    if ( ( input == null ) || ( toSub == null ) || ( subWith == null ) || (input.indexOf(toSub) == -1) )  {
      return input;
    }

    Pattern pattern = null;
    PatternCompiler compiler = new Perl5Compiler();
    PatternMatcher matcher = new Perl5Matcher();
    // A limit of -1 replaces every match.
    int limit = -1;
    int interps = 0;

    String exp = toSub;
    String sub = subWith;

    try {
      pattern = compiler.compile(exp, Perl5Compiler.CASE_INSENSITIVE_MASK);
    }
    catch(MalformedPatternException e) {
      ExceptionHandler.handleException(e);
      ExceptionHandler.addMessage("Bad pattern: " + exp + ":" + e.getMessage());
    }
    // toSub is compiled as a regex, so callers must escape metacharacters; interps of 0 disables
    // group references in subWith.
    return org.apache.oro.text.regex.Util.substitute(matcher, pattern, new Perl5Substitution(sub, interps),
                             input, limit);
  }

}
