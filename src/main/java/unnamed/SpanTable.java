/*
 * Stores start and end offsets for numbered spans within text. span returns a span's text, and
 * startOffset and endOffset add base to give absolute offsets. A negative start or end marks a
 * span as unset, which gives null or -1.
 */
package unnamed;

public final class SpanTable implements MatchResult
{
	public int[] starts;
	public int[] ends;
	
	// Offsets in starts/ends are relative to text;
	// base is added to them for the absolute offsets.
	public String text;
	public int base;
	
	public SpanTable(int size)
	{
		starts = new int[size];
		ends = new int[size];
	}
	
	public int count()
	{
		return starts.length;
	}
	
	/**
	 * An index of count() or more gives null. A negative index throws.
	 */
	public String span(int i)
	{
		if (i < starts.length)
		{
			int start = starts[i];
			int end = ends[i];
			int size = text.length();
			
			if (start >= 0 && end >= 0)
			{
				if (start < size && end <= size)
					return text.substring(start, end);
					
				// A span that starts at or past the end of text gives an empty string when start
				// <= end. For example, with a text of length 5, start 5 and end 5 give "".
				if (start <= end)
					return new String("");
			}
		}
		
		return null;
	}
	
	public int startOffset(int i)
	{
		if (i < starts.length)
		{
			int start = starts[i];
			int end = ends[i];
			
			if (start >= 0 && end >= 0)
				return base + start;
		}
		
		return -1;
	}
	
	public int endOffset(int i)	
	{
		if (i < ends.length)
		{
			int start = starts[i];
			int end = ends[i];
			
			if (start >= 0 && end >= 0)
				return base + end;
		}
		
		return -1;
	}
	
	public String toString()
	{
		return span(0);
	}
}
