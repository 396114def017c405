/*
 * Sorts strings in descending order by swapping the operands of compareTo.
 */
package unnamed;

public class ReverseStringComparator implements com.other.Comparer
{
    public int compare(Object o1, Object o2)
    {
        String a = (String)o1;
        
        return ((String)o2).compareTo(a);
    }
}
