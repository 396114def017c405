/*
 * Holds one queue of MessageData per context id, created on first request by getInstance and kept
 * in a static table. Producers call addMessage and a consumer calls process, which hands back a
 * copy of everything queued so far and empties the queue, or returns null when nothing is waiting.
 * Both calls are synchronized on the queue instance.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class MailMessageQueue
{
  private Vector mQueue = new Vector();
  private static Hashtable mInstanceTable = new Hashtable();
  private int mContextId = -1;

  private MailMessageQueue(int contextId) { mContextId = contextId; }
  static public MailMessageQueue getInstance(int contextId)
  {
    Integer i = new Integer(contextId);
    if (mInstanceTable.get(i) == null)
    {
        mInstanceTable.put(i,new MailMessageQueue(contextId));
    }
    return (MailMessageQueue) mInstanceTable.get(i);
  }
  public synchronized void addMessage(MessageData mess)
  {
    mQueue.addElement(mess);
  }
  public synchronized Vector process()
  {
    if (mQueue.size() > 0)
    {
      Vector v = new Vector();
      for (int c=0;c<mQueue.size();c++) v.addElement(mQueue.elementAt(c));
      mQueue.removeAllElements();
      return v;
    }
    else return null;
  }
} // end class
