/*
 * Orders CornerSuggestListEntry items by upper-cased display text, comparing the second argument
 * against the first, so letter case does not affect order.
 */
package selroria.mod.suggest;

import com.other.Comparer;

public class CornerSuggestListEntryComparer implements Comparer {
    @Override
    public int compare(Object o1,Object o2) { 
        CornerSuggestListEntry cs1 = (CornerSuggestListEntry)o1;
        CornerSuggestListEntry cs2 = (CornerSuggestListEntry)o2;
        return cs2.getValue().toUpperCase().compareTo(cs1.getValue().toUpperCase());
    }
}
