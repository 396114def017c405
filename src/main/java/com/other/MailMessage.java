/*
 * Plain data holder for one outgoing mail message within a context, with public fields set
 * directly by callers; -1 marks an unset bug id or entry date, and null marks absent content or
 * attachment ids.
 */
package com.other;

import java.util.Vector;

public class MailMessage
{
    public int mContextId = -1;
    public long mBugId = -1;
    public long mEntryDate = -1;
    public String mId = null;
    public String mTo;
    public String mCC;
    public String mBCC;
    public String mFrom;
    public String mSubject;
    public String mMessageText;
    public int mPriority = 0;
    public Vector mMailAttIds = null;
    public Object mContent = null;
    public String mContentType = null;
    public Object mAlternateContent = null;
    public String mAlternateContentType = null;

    public MailMessage(int contextId)
    {
        mContextId = contextId;
    }
}
