package com.other;

/**
 * The body of a mail read through Microsoft Graph (CheckMailMsGraph), handed to
 * CheckMail.getAttachments as a MIME body part would be: mContentType 0 is HTML, 1 plain text.
 */
public class MessageDataPart
  {
  public int mContextId=0;
  /**
   * Starts at 1, plain text, so a part whose type is never set reads as text.
   */
  public int mContentType=1;
  public String mContent="";

  public MessageDataPart(int contextId)
    {
    mContextId=contextId;
    }
  }
