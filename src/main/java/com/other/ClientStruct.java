/*
 * Holds the state of one socket client: buffered streams, a growing input buffer, a parse state,
 * session and redirect data, and any background LongRunningThread work. addLongRunningThread
 * registers and starts each thread. checkLongRunningResponses polls the registered threads and
 * moves finished results into mLongRunningResponses. longRunningPopulateRequest then copies those
 * results into a request's mCurrent. Results reach a request only after checkLongRunningResponses
 * has moved them, and cleanup releases the input buffer and closes any response stream.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * LongRunningResponses is different from LongRunningThreads.
 * As a LongRunningThread completes, its result goes to LongRunningResponses.
 * When it comes time for all LongRunningThreads to have completed, add the items
 * from LongRunningResponses into mCurrent of the next request.
 */
public class ClientStruct
{
    public boolean mCacheFlag = false;
    public String mContentEncoding = null;
    public String mSessionId = null;
    public Socket mSocket;
    public MyByteArrayOutputStream mInBuffer;
    public int mInBufferLen;
    public int mState;
    public InputStream mIs;
    public BufferedOutputStream mOs;
    public long mZeroReadCount;
    public InputStream mResponseInputStream = null;

    public boolean skipHeader = false;

    public Request mGetPostStuffRequest = null;

    long mStartTime = 0;
    String mLogLongRequestInfo = null;

    public String mRedirect = null;
    public String mUrl = null;
    public String mSamlUserId = null;

    public String mWorkloadInfo = null;

    /**
     * Keyed by each thread's mId; null until the first thread is added, and reset to null once
     * every tracked thread has finished.
     */
    public Hashtable mLongRunningThreads = null;

    /**
     * Keyed by thread id or by an additional-response key; nothing in this class clears it, so
     * entries build up across calls.
     */
    public Hashtable mLongRunningResponses = null;

    public ClientStruct()
    {
    }

    /**
     * With a null socket the buffer is still allocated, but mIs and mOs stay null.
     */
    public ClientStruct(Socket s)
            throws IOException
    {
        mSocket = s;
        mInBuffer = new MyByteArrayOutputStream();
        mInBufferLen = 0;
        mState = 0;

        if (s != null)
        {
            mIs = new BufferedInputStream(s.getInputStream());
            mOs = new BufferedOutputStream(s.getOutputStream());
        }

        mZeroReadCount = 0;
    }

    /**
     * Both fields end up null even if close throws, because the exception is handled here and not
     * rethrown.
     */
    public void cleanup()
    {
        if (mInBuffer != null)
        {
            mInBuffer.cleanup();
        }
        mInBuffer = null;
        try
        {
            if (mResponseInputStream != null)
            {
                mResponseInputStream.close();
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        mResponseInputStream = null;
    }

    public void addLongRunningThread(LongRunningThread lrt)
    {
        if (mLongRunningThreads == null)
        {
            mLongRunningThreads = new Hashtable();
        }
        // A second thread with the same mId replaces the first in the table, yet both threads
        // still run.
        mLongRunningThreads.put(lrt.mId, lrt);
        // Start up the background thread to process this
        Thread t = new Thread(lrt);
        t.start();
    }

    public void addLongRunningResponse(String id, Hashtable response)
    {
        if (mLongRunningResponses == null)
        {
            mLongRunningResponses = new Hashtable();
        }
        // A later response under the same id overwrites the earlier one.
        mLongRunningResponses.put(id, response);
    }

    /**
     * Returns true when no threads are tracked or all have finished, and false while any thread
     * has no response yet or is still waiting on additional responses.
     */
    public boolean checkLongRunningResponses()
    {
        if (mLongRunningThreads == null)
        {
            return true;
        }

        // Finished ids are collected first and removed after the loop, so the table is not changed
        // while it is being enumerated.
        Vector toRemove = new Vector();
        Enumeration e = mLongRunningThreads.elements();
        while (e.hasMoreElements())
        {
            String key;
            LongRunningThread lrt = (LongRunningThread)e.nextElement();
            Hashtable response = lrt.getResponse();
            if (response != null)
            {
                // When additional responses are enabled, the response is only transferred
                // once all of them have been completed.
                if (!lrt.mAdditionalResponsesEnabled || lrt.mAdditionalResponsesCompleted)
                {
                    if (lrt.mAdditionalResponsesEnabled)
                    {
                        // Copy all the response elements whose key is not RESPONSE or EXCEPTION.
                        // Those are reserved for the immediate response, but all other elements
                        // are intended for future responses.
                        Enumeration additionalResponses = response.keys();
                        while (additionalResponses.hasMoreElements())
                        {
                            key = (String)additionalResponses.nextElement();
                            if ("RESPONSE".equals(key) || "EXCEPTION".equals(key))
                            {
                                continue;
                            }
                            // Each non-reserved value must be a Hashtable. For example, a response
                            // with keys RESPONSE, A and B adds entries A and B, and then the whole
                            // response is stored under the thread id.
                            Hashtable val = (Hashtable)response.get(key);
                            addLongRunningResponse(key, val);
                        }
                    }
                    addLongRunningResponse(lrt.mId, response);
                    toRemove.addElement(lrt.mId);
                }
            }
        }
        e = toRemove.elements();
        while (e.hasMoreElements())
        {
            mLongRunningThreads.remove(e.nextElement());
        }
        // Setting the table to null makes later calls return true at once until a new thread is
        // added.
        if (mLongRunningThreads.isEmpty())
        {
            mLongRunningThreads = null;
            return true;
        }
        return false;
    }

    public void longRunningPopulateRequest(Request req)
    {
        if (mLongRunningResponses != null)
        {
            Enumeration e = mLongRunningResponses.keys();
            while (e.hasMoreElements())
            {
                Object key = e.nextElement();
                // Copies entry by entry, so a key already present in mCurrent is overwritten by
                // the long-running result.
                req.mCurrent.put(key, mLongRunningResponses.get(key));
            }
        }
    }

    public Request getRequestFromlongRunningResponses()
    {
        if (mLongRunningResponses != null)
        {
            Enumeration e = mLongRunningResponses.keys();
            while (e.hasMoreElements())
            {
                // Look for the response from an asynchronous BACKGROUND_FILE_UPLOAD
                // operation.
                Object key = e.nextElement();
                // Returns the Request stored under RESPONSE in the first BACKGROUND_FILE_UPLOAD
                // entry found. It returns null if there is no such entry or if that entry has no
                // RESPONSE.
                if ("BACKGROUND_FILE_UPLOAD".equals(key))
                {
                    Hashtable responses = (Hashtable)mLongRunningResponses.get(key);
                    return (Request)responses.get("RESPONSE");
                }
            }
        }
        return null;
    }
}
