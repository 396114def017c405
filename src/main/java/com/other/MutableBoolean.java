/*
 * A boolean holder whose value can be changed by set and read by get.
 */
package com.other;

public class MutableBoolean 
  {
  private boolean mValue=false;
  
  public MutableBoolean(boolean value) 
    {
    mValue=value;
    }

  public void set(boolean value)
    {
    mValue=value;
    }

  public boolean get() 
    {
    return mValue;
    }

  }
