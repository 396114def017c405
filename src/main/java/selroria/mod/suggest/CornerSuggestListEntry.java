/*
 * Pairs a suggestion's display text with the index of the data record it came from, so a sorted
 * list still leads back to that record.
 */
package selroria.mod.suggest;

public class CornerSuggestListEntry
{
    private String mValue;
    private int mOrigIndex;

    public CornerSuggestListEntry(Object value,int origIndex)
    {
        mValue = (String)value;
        mOrigIndex =origIndex;
    }

    public String getValue()
    {
        return mValue;
    }

    public int getOrigIndex()
    {
        return mOrigIndex;
    }

    @Override
    public String toString()
    {
        return "["+mValue+","+mOrigIndex+"]";
    }
}
