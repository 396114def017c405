/*
 * Hands prepared responses to a small pool of ResponseWorker threads and queues them when every
 * worker is occupied. Worker 0 is persistent and is reused through the busy flag; workers 1 and up
 * are created on demand and their slots emptied when they release. Workers call dequeue for more
 * work and releaseWorker when the queue is empty, so these synchronized methods share the queue,
 * the busy flag and the worker slots.
 */
package com.other;

import java.util.Vector;

public class RequestDispatcher {
  private static RequestDispatcher instance = null;
  private Vector queue = new Vector();
  private boolean busy = false;
  public static int workerCount = 3;
  private ResponseWorker[] workers;
  private RequestDispatcher()
  {
    try {
      // The pool size comes from the writeWorkers property; if it is missing or not a number, the
      // default of 3 stays.
      workerCount = Integer.parseInt((String)(ContextManager.getGlobalProperties(0).get("writeWorkers")));
      
    }
    catch (Exception x)
    {
      
    }
    workers = new ResponseWorker[workerCount];
  }
  
  public static RequestDispatcher getInstance()
  {
    if (instance == null)
      instance = new RequestDispatcher();
    return instance;
  }
  public void submit(ClientConnection client, String mResponse)
  {
    submit(client, mResponse, null);
  }
  public synchronized void submit(ClientConnection client, String mResponse, String inputFileStr)
  {
    try
    {
    PendingRequest pr = new PendingRequest(client, mResponse, inputFileStr);
    if (!busy)
    {
      busy = true;
      if (workers[0] == null)
      {
        ResponseWorker thread = new ResponseWorker(0);
        thread.persistent = true;
        thread.setCurrentRequest(pr);
        workers[0] = thread;
        (new Thread(thread)).start();
        
      }
      else
      {
        workers[0].setCurrentRequest(pr);
      }     
      
    }
    else
    {
      boolean foundWorker = false;
      // Starts at 1 because slot 0 belongs to the persistent worker.
      for (int i = 1; i < workerCount; i++)
      {
        if (workers[i] == null)
        {
          ResponseWorker thread = new ResponseWorker(i);
          foundWorker = true;
          thread.setCurrentRequest(pr);
          workers[i] = thread;
          (new Thread(thread)).start();
          break;
        }
      }
      if (!foundWorker)
        queue.addElement(pr);
    }
  }
  
  
  catch (Exception x)
  {
    ExceptionHandler.handleException(x);    
  }
  }
  public synchronized PendingRequest dequeue()
  {
    if (queue.isEmpty()) return null;
    PendingRequest pRequest = (PendingRequest)(queue.elementAt(0));
    queue.removeElementAt(0);
    return pRequest;
  }
  public synchronized void releaseWorker(int workerNum)
  {
    if (workerNum == 0)
      busy = false;
    else
    workers[workerNum] = null;
  }
}
