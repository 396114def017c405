/*
 * Orders projects by name regardless of case, comparing both names upper-cased.
 */
package selroria.fts;

import com.other.Comparer;

/*
 Compares projects by name, ignoring case.
*/

public class ProjectComparer implements Comparer
{
	public int compare(Object o1, Object o2)
	{
		Project p1 = (Project) o1;
		Project p2 = (Project) o2;

		return (p1.mProjectName.toUpperCase().compareTo(p2.mProjectName.toUpperCase()));
	}
}
