/*
 * Declares compiling a pattern string with integer flags into a Pattern.
 */
package unnamed;

public interface PatternCompiler 
{
Pattern compile(String pattern, final int flags) 
throws PatternException;
}
