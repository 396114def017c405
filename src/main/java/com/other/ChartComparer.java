/*
 * Orders ChartStruct objects by chart name, ignoring case by comparing the uppercased names.
 */
package com.other;

public class ChartComparer implements Comparer, Cloneable
{
  public int compare(Object o1, Object o2)
  {
    ChartStruct cs1 = (ChartStruct) o1;
    ChartStruct cs2 = (ChartStruct) o2;

    return (cs1.mChartName.toUpperCase().compareTo(cs2.mChartName.toUpperCase()));
  }
}
