package unnamed;

//Interface used for matching patterns.
//An object implementing this interface is capable of matching a string
//or input source against a compiled pattern and returning the result
//of the match attempt.
public interface PatternMatcher 
{

/**
* Returns true if the passed input matches the pattern.
*/

public boolean matches(String input, Pattern pattern);

/**
 * Same check as the String form, but on a MatchSource; getResult then reports this attempt.
 */
public boolean matches(MatchSource input, Pattern pattern);

/**
* Returns the result of the most recent match operation.
*
* @return The result of the match operation.
*/
public MatchResult getResult ();
}
