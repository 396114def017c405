package com.other;

public class ChartNameComparer implements Comparer, Cloneable {

	/**
	* Orders charts by name, ignoring case, in descending order.
	*/
	public int compare(Object obj1, Object obj2) {

		int ret = 0;

		ChartStruct as1 = (ChartStruct) obj1;
		ChartStruct as2 = (ChartStruct) obj2;

		// Arguments are swapped for descending order; the upper-case comparison ignores case.
		ret = as2.mChartName.toUpperCase().compareTo(as1.mChartName.toUpperCase());
		return ret;
	}

}
