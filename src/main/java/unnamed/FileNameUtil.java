package unnamed;

/**
 * The class is used to replace all occurrences of a string
 * within another string.
 */
public class FileNameUtil
{
    /**
     * Replaces non-overlapping matches from left to right, and the search resumes after each
     * replacement, so replacement text is never scanned again. Example: ("a.b.c", ".", "/") gives
     * "a/b/c", and ("aaa", "aa", "b") gives "ba".
     */
    public static String replaceAll(String value, String target, String replacement)
    {
        int last = 0;
        int current;

        int targetSize;

        // An empty target string is rejected, since it would
        // match at every position.

        if (( targetSize = target.length()) == 0)
            throw new IllegalArgumentException("String to be replaced must not be empty");

        // Nothing to replace if target does not occur in value

        if ((current = value.indexOf(target)) == -1)
        {
            return value;
        }

        StringBuffer sb;

        if (replacement.length() < targetSize)
        {
            sb = new StringBuffer();
        }
        else
        {
            // If there's no change, return string as is to avoid allocation and
            // copying
            if (target.equals(replacement))
            {
                return value;
            }

            // A replacement at least as long as the target gives a result of at least
            // value.length() chars, so that much is reserved up front.
            sb = new StringBuffer(value.length());
        }

        char[] srcChars = value.toCharArray();

        // Define initial variables

        last = 0;

        while (current != -1)
        {
            sb.append(srcChars, last, current - last);
            sb.append(replacement);
            last = current + targetSize;
            current = value.indexOf(target, last);
        }

        // Append remaining characters and return the string
        sb.append(srcChars, last, srcChars.length - last);

        return sb.toString();
    }
}
