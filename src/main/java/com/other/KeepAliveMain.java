/*
 * Starts an extra thread, then prints a heartbeat line to standard error every second,
 * indefinitely.
 */
package com.other;

public class KeepAliveMain extends Thread {

  
  public static void main(String[] args)
  {
    new KeepAliveMain().start();
    while (true)
    {
      System.err.println("Running...");
      try {
        Thread.sleep(1000);
      }
      catch (Exception x)
      {
        ExceptionHandler.handleException(x);
      }

    }
  }


}
