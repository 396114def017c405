/*
 * Walks a bucket array from the last index down to zero, following each chain in turn. It yields
 * keys as Integers when keysMode is set and values otherwise.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class IntHashtableEnumerator implements Enumeration
{
	public boolean keysMode;
	public int index;
	public HashEntry[] table;
	public HashEntry current;
	
	public IntHashtableEnumerator(HashEntry[] table, boolean keysMode)
	{
		this.table = table;
		this.keysMode = keysMode;
		// index starts one past the end because both methods decrement it before reading a bucket.
		index = table.length;
	}
	
	public boolean hasMoreElements()
	{
		if (current != null)
			return true;
		
		while (index-- > 0)
		{
			if ((current = table[index]) != null)
				return true;
		}
		
		return false;
	}
	
	public Object nextElement()
	{
		// nextElement also works without an earlier hasMoreElements call, because it runs the same
		// scan for the next non-empty bucket itself.
		if (current == null)
			while ((index-- > 0) && ((current = table[index]) == null))
				;
				
		if (current != null)
		{
			HashEntry e = current;
			current = e.next;
			
			return keysMode ? new Integer(e.key) : e.value;
		}
		
		throw new NoSuchElementException("IntHashtableEnumerator");
	}
}
