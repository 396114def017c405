/*
 * Reports whether the license holds an extra setting named mod.
 */
package com.other;

public class ModuleHelper 
  {
  public static boolean check(String mod)
    {
    return License.getInstance().checkExtraSetting(mod)!=null;
    }
  
}
