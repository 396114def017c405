/*
 * Holds two filter structures and a comparer, and gives them value equality, a matching hash and a
 * deep copy. equals treats a field as matching when both sides are null or the non-null side's
 * equals accepts the other. hashCode sums the hashes of the non-null fields, so objects that are
 * equal get the same hash as long as the components' own equals and hashCode agree. clone builds a
 * fresh object and clones only the non-null fields.
 */
package unnamed;

import com.other.FilterStruct;

public class SearchFilter implements Cloneable
{
  public FilterStruct primaryFilter;
  public FilterStruct secondaryFilter;
  public BugComparer searchOptions;

  public SearchFilter()
  {

  }

  public boolean equals(Object o)
  {
    if (o instanceof SearchFilter)
    {
      SearchFilter soBug = (SearchFilter)o;

      // A null on one side and a non-null on the other fails this check in either order, because
      // the null side only passes when the other is null too.
      if (!((primaryFilter!=null && primaryFilter.equals(soBug.primaryFilter)) ||
            (primaryFilter==null && soBug.primaryFilter==null)))
      {
        return false;
      }

      if (!((secondaryFilter!=null && secondaryFilter.equals(soBug.secondaryFilter)) ||
            (secondaryFilter==null && soBug.secondaryFilter==null)))
      {
        return false;
      }

      if (!((searchOptions!=null && searchOptions.equals(soBug.searchOptions)) ||
            (searchOptions==null && soBug.searchOptions==null)))
      {
        return false;
      }

      return true;
    }

    return false;
  }

  public Object clone() throws CloneNotSupportedException
  {
    SearchFilter copy = new SearchFilter();

    if (primaryFilter != null)
    {
      copy.primaryFilter = (FilterStruct)primaryFilter.clone();
    }

    if (secondaryFilter != null)
    {
      copy.secondaryFilter = (FilterStruct)secondaryFilter.clone();
    }

    if (searchOptions != null)
    {
      copy.searchOptions = (BugComparer)searchOptions.clone();
    }

    return copy;
  }

  /**
   * Summing means swapping primaryFilter and secondaryFilter gives the same hash, though equals
   * tells them apart.
   */
  public int hashCode()
  {
    int result = 0;

    if (primaryFilter!=null)
    {
      result += primaryFilter.hashCode();
    }

    if (secondaryFilter!=null)
    {
      result += secondaryFilter.hashCode();
    }

    if (searchOptions!=null)
    {
      result += searchOptions.hashCode();
    }

    return result;
  }

}
