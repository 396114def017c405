package selroria.fts;

import com.other.Comparer;

/*
 Compares test runs by name, ignoring case; a run without a name sorts first.
*/

public class TestRunComparer implements Comparer
{
	/**
	 * A null name compares as an empty string, so nameless runs sort before named ones; both names
	 * are upper-cased so case is ignored.
	 */
	public int compare(Object o1, Object o2)
	{
		TestRun tr1 = (TestRun) o1;
		TestRun tr2 = (TestRun) o2;

		String name1 = (tr1.mName == null) ? "" : tr1.mName;
		String name2 = (tr2.mName == null) ? "" : tr2.mName;

		return (name1.toUpperCase().compareTo(name2.toUpperCase()));
	}
}
