/*
 * Holds one outgoing message as public mutable fields tied to a context id: text fields, a body
 * built up in a StringBuffer, and vectors for attachments and parts.
 */
package com.other;

import java.util.Vector;

import javax.mail.Multipart;

public class MessageData 
  {
  public int mContextId=0;
  public Multipart mMessageParts=null;
  /**
   * mReplyTo alone starts as null, not empty, so readers must check it before use.
   */
  public String mSubject="", mEntered="", mTo="", mNotify="", mReplyTo;
  public boolean mMultipart=true, mUpdate =false;
  public Vector mAttachments = new Vector();
  public Vector mMultiparts = new Vector();
  public String mSeed="", mBugId="", mAssign="", mHeader="";
  public StringBuffer mContent = new StringBuffer("");
  
  
  
  public MessageData(int contextId) 
    {
    super();
    mContextId=contextId;
    }
    
  }
