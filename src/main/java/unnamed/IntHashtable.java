/*
 * Maps int keys to non-null values in an array of chained buckets, and also serves the Dictionary
 * interface when keys are Integers. An entry's bucket is the key with its sign bit cleared, modulo
 * the array length, and the stored hash always equals the key. store puts new entries at the head
 * of their chain. Once count reaches threshold, store first calls rehash to grow the array and
 * then retries. keys and elements return enumerators over the current bucket array.
 */
package unnamed;

import java.util.Dictionary;
import java.util.Enumeration;

public class IntHashtable extends Dictionary implements Cloneable
{
	public HashEntry[] buckets;
	public int count;
	public int threshold;
	public float loadFactor;
	
	public IntHashtable(int initialCapacity, float loadFactor)
	{
		if ((initialCapacity <= 0) || (loadFactor <= 0.0))
			throw new IllegalArgumentException();
			
		this.loadFactor = loadFactor;
		buckets = new HashEntry[initialCapacity];
		// threshold is the entry count at which the next new key triggers rehash. With the
		// defaults, 101 * 0.75 = 75.75 truncates to 75.
		threshold = (int)(initialCapacity * loadFactor);
	}
	
	public IntHashtable()
	{ this(101, 0.75f); }
    
    
    public int size()
    { return count; }
   
    public boolean isEmpty()
    { return count == 0; }
    
    public synchronized Enumeration keys()
    {
    	return new IntHashtableEnumerator(buckets, true);
    }
    
    public synchronized Enumeration elements()
    { 
    	return new IntHashtableEnumerator(buckets, false);
    }

    public synchronized Object lookup(int key)
    {
    	HashEntry tab[] = buckets;
        int hash = key;
        // Masking clears the sign bit so negative keys still give an index in range: key -1
        // becomes 2147483647, which lands in bucket 33 of 101.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        
        for (HashEntry e = tab[index] ; e != null ; e = e.next)
		if ((e.hash == hash) && (e.key == key))
            	return e.value;
            	
        return null;
    }
    
	public Object get(Object key)
	{
		// A key that is not an Integer raises InternalError rather than a ClassCastException.
		if (!(key instanceof Integer))
			throw new InternalError("key is not an Integer");
			
		return lookup(((Integer)key).intValue());
	}
    
    public void rehash()
    {
        int oldCapacity = buckets.length;
    	HashEntry[] oldbuckets = buckets;
    	// The capacity grows to 2n+1, for example 101 to 203, and threshold is recomputed from it:
    	// 203 * 0.75 = 152.25 gives 152.
    	int newCapacity = (oldCapacity * 2) + 1;

    	HashEntry[] newbuckets = new HashEntry[newCapacity];
    	threshold = (int)(newCapacity * loadFactor);
    	buckets = newbuckets;

    	// Entries are relinked rather than copied, and each one is pushed onto the head of its new
    	// chain, so entries that share a chain can come out in reverse order.
    	for (int i = oldCapacity; i-- > 0; )
    	{
    		for (HashEntry old = oldbuckets[i]; old != null; )
    		{
    			HashEntry e = old;
    			old = old.next;

    			int index = (e.hash & 0x7FFFFFFF) % newCapacity;
    			e.next = newbuckets[index];
    			newbuckets[index] = e;
    		}
    	}
    }

    public synchronized Object store(int key, Object value)
    {
        // Make sure the value is not null
        if (value == null)
            throw new NullPointerException();

        // If the key is already in the hashtable, replace its value.
    	HashEntry tab[] = buckets;
        int hash = key;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        HashEntry e = tab[index];

        while (e != null)
        {
    		if ((e.hash == hash) && (e.key == key))
    		{
    			Object old = e.value;
    			e.value = value;
    			return old;
    		}

            e = e.next;
    	}

        // This check is reached only for a key that is not yet present, so replacing a value never
        // grows the table. The recursive call recomputes the index against the new array, because
        // tab still refers to the old one.
        if (count >= threshold)
    	{
    		// Rehash the table if the threshold is exceeded
    		rehash();
            return store(key, value);
    	}
    
    	// Add the new entry
    	HashEntry entry = new HashEntry();
    	entry.hash = hash;
    	entry.key = key;
    	entry.value = value;
    	// The new entry becomes the head of its chain, so recently added keys are found first.
    	entry.next = tab[index];
    	tab[index] = entry;
        
        count++;
        
        return null;
    }


    public Object put(Object key, Object value)
    {
		if (!(key instanceof Integer))
			throw new InternalError("key is not an Integer");
			
		return store(((Integer)key).intValue(), value);
    }

    public synchronized Object removeKey(int key)
    {
        HashEntry tab[] = buckets;
        int hash = key;
        int index = (hash & 0x7FFFFFFF) % tab.length;

        for (HashEntry e = tab[index], prev = null ; e != null ; prev = e, e = e.next)
    	{
    		if ((e.hash == hash) && (e.key == key))
    		{
    			// A match at the head of a chain is unlinked through the bucket slot. Any other
    			// match is unlinked through its predecessor.
    			if (prev != null)
    				prev.next = e.next;
    			else
    				tab[index] = e.next;

    			count--;
    			return e.value;
    		}
    	}
        
        return null;
    }
    
	public Object remove(Object key)
	{
		if (!(key instanceof Integer))
			throw new InternalError("key is not an Integer");
			
		return removeKey(((Integer)key).intValue());
	}
    
    public synchronized Object clone()
    {
        try
        {
            // super.clone copies count, threshold and loadFactor. The bucket array and every chain
            // are then copied so that changes to either table's structure do not affect the other,
            // though both tables share the values.
            IntHashtable t = (IntHashtable)super.clone();

            t.buckets = new HashEntry[buckets.length];
            
            for (int i = buckets.length ; i-- > 0 ; )
                 t.buckets[i] = (buckets[i] != null) ? (HashEntry)buckets[i].clone() : null;
                  
            return t;
        }
        catch (CloneNotSupportedException e)
        {
            // should never happen
            throw new InternalError();
        }
    }
    
    public synchronized String toString()
    {
        // Two separate enumerators are walked in step. Both scan the same buckets in the same
        // order, so the i-th key matches the i-th value. An empty table gives max = -1 and the
        // result "{}".
        int max = size() - 1;
        StringBuffer buffer = new StringBuffer();
        Enumeration k = keys();
        Enumeration e = elements();
        
        buffer.append("{");

        for (int i = 0; i <= max; i++)
        {
            String s1 = k.nextElement().toString();
            String s2 = e.nextElement().toString();
            
            buffer.append(s1 + "=" + s2);
            
            if (i < max)
                buffer.append(", ");
        }
        
        buffer.append("}");
        
        return buffer.toString();
    }						
}
