package unnamed;

import java.util.Vector;

public abstract class RegexUtil
{

/**
 * Returns false both when nothing matches and when the regex fails to compile, printing the error
 * to stderr.
 */
public static boolean matches (String source, String regex) {

   // A fresh matcher per call keeps getResult tied to this call's match alone.
   PatternCompiler compiler = new RegexCompiler();
   PatternMatcher matcher = new RegexMatcher();
   Pattern pattern = null;

   // Compile the regex
   try {
      pattern = compiler.compile(regex, 1);

   } catch(PatternException e) {
      System.err.println("Bad pattern.");
      System.err.println(e.getMessage());
      return false;
   }
   return matcher.matches(source, pattern);
}

// Note this returns the first capturing match.
// Therefore, it's best to pass in a regex with only ONE capturing match.
public static String extractFirstGroup (String source, String regex) {

   PatternCompiler compiler = new RegexCompiler();
   PatternMatcher matcher = new RegexMatcher();
   Pattern pattern = null;

   // Compile the regex
   try {
      pattern = compiler.compile(regex, 1);

   } catch(PatternException e) {
      System.err.println("Bad pattern.");
      System.err.println(e.getMessage());
      return "";
   }
   // An empty string means a bad pattern or no match, which callers cannot tell apart from an
   // empty group.
   if (!matcher.matches(source, pattern)) {
	   return "";
   }
   return matcher.getResult().group(1);
}

/**
 * Collects the pattern's results over the source into a Vector.
 */
public static Vector findAll(String source, String regex) {
	   Pattern pattern = null;
	   PatternCompiler compiler = new RegexCompiler();

	   RegexMatcher matcher = new RegexMatcher();

	   // Compile the regex
	   try {
	      pattern = compiler.compile(regex, 1);

	   } catch(PatternException e)
	   {
	      System.err.println("Bad pattern.");
	      System.err.println(e.getMessage());
	      // Unlike matches and extractFirstGroup, a pattern that fails to compile ends the whole
	      // process here.
	      System.exit(1);
	   }

	   int limit = 0;
	  return PatternEngine.findAll(matcher, pattern, source, limit);
}

/**
 * Replaces all commas with spaces
 */
public static String commasToSpaces(String source) {
	return replaceAll(source, ",", " ");
}

/**
 * Regex-based string replacement.
 * @param source The source string.
 * @param regex The string to replace.
 * @param replacement The replacement string.
 * @return The replaced string.
 */
public static String replaceAll(String source, String regex, String replacement) {

	if (source.indexOf(regex) == -1) {
		return source;
	}
   Pattern pattern = null;
   PatternCompiler compiler = new RegexCompiler();

   RegexMatcher matcher = new RegexMatcher();

   // Compile the regex
   try {
      pattern = compiler.compile(regex, 1);

   } catch(PatternException e)
   {
      System.err.println("Bad pattern.");
      System.err.println(e.getMessage());
      // A bad pattern ends the process instead of returning the source.
      System.exit(1);
   }

   //Make a Substitution
   int limit = -1;
   Replacer sub = new Replacer(replacement, 0);
  return PatternEngine.substitute(matcher, pattern, sub, source, limit);
}

}
