/*
 * One link in an IntHashtable bucket chain. clone copies the rest of the chain recursively but
 * shares the value object.
 */
package unnamed;

public class HashEntry
{
	public int hash;
	public int key;
	public Object value;
	public HashEntry next;
	
	public Object clone()
	{
		HashEntry entry = new HashEntry();
		
    	entry.hash = hash;
    	entry.key = key;
    	entry.value = value;
    	entry.next = (next != null) ? (HashEntry)next.clone() : null;
    
    	return entry;
	}
}
