/*
 * Wraps one accepted socket in buffered streams and tracks background work tied to it. startThread
 * stores a LongRunningThread under its mId and starts it. collectResponses later polls every
 * stored thread, moves each non-null response into cachedAttributes under the same id, and drops
 * that thread. restoreAttributes then copies every cached entry into a request's mCurrent table.
 * close releases the output buffer and request stream but leaves the socket, streams and threads
 * alone.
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
 * Holds a client socket's streams, the long-running threads started for
 * its request, and the responses those threads have returned.
 */
public class ClientConnection
{
	public Socket socket;
	public int counter;

	public InputStream requestStream;
	public String name;

	public  int mode;
	public InputStream inputStream;
	public  BufferedOutputStream outputStream;
	public MyByteArrayOutputStream outputBuffer;
	
	public Hashtable threads;
	public Hashtable cachedAttributes;
	public boolean closed;

	public long startTime;
	
	/**
	 * Leaves socket, streams and counters at their defaults; the thread and attribute tables stay
	 * null until first use.
	 */
	public ClientConnection()
	{
		this.closed = false;
		this.name = null;
		this.requestStream = null;
		this.threads = null;
		this.cachedAttributes = null;
	}
	
	public ClientConnection(Socket pSocket) throws IOException
	{
		this();

		this.socket = pSocket;
		this.outputBuffer = new MyByteArrayOutputStream();
		
		this.mode = 0;
		this.counter = 0;
		// A null socket is accepted; inputStream and outputStream then stay null.
		if (socket != null) {
			this.inputStream = new BufferedInputStream(socket.getInputStream());
			this.outputStream = new BufferedOutputStream(socket.getOutputStream());
		}
		this.startTime = 0;
	}

	// release the output buffer and the request stream
	public void close()
	{
		if (this.outputBuffer != null)
			outputBuffer.cleanup();
		// After close, outputBuffer is null, so any later use of it needs a new buffer.
		outputBuffer = null;
		try {
			if (requestStream != null)
				requestStream.close();
		}
		catch (Exception e)
		{ExceptionHandler.handleException(e);}
		requestStream = null;
	}
	
	public void startThread(LongRunningThread pThread)
	{
		if (threads == null)
			threads = new Hashtable();

		// A thread with an mId already present replaces the earlier entry, which is then no longer
		// polled.
		threads.put(pThread.mId, pThread);
		new Thread(pThread).start();
	}

	public void storeAttributes(String pId, Hashtable pAttributes)
	{
		if (cachedAttributes == null)
			cachedAttributes = new Hashtable();
		cachedAttributes.put(pId, pAttributes);
	}

	/**
	 * Returns true when no thread is pending, including when none was ever started, and false
	 * while any thread's getResponse still returns null.
	 */
	public boolean collectResponses()
	{
		if (threads == null)
			return true;

		// go through each thread, and store it's response.
		Vector killList = new Vector();

		LongRunningThread currentThread;
		for (Enumeration e = threads.elements() ; e.hasMoreElements() ;) {
			currentThread = (LongRunningThread)e.nextElement();
			Hashtable returnResponse = currentThread.getResponse();
			// thread has a reponse and it's done
			if (returnResponse != null) {
				storeAttributes(currentThread.mId, returnResponse);
				killList.addElement(currentThread.mId);
			}
		}

		// Finished ids are gathered during the scan and removed only after it ends.
		for (Enumeration e = killList.elements() ; e.hasMoreElements() ;) {
			String key = (String)e.nextElement();
			threads.remove(key);
		}

		if (threads.isEmpty()) {
			// Resetting to null makes later calls return true at once until startThread runs
			// again.
			threads = null;
			return true;
		}

		return false;
	}
	
	/**
	 * add the stored attributes to the request
	 * @param pRequest
	 */
	public void restoreAttributes(Request pRequest)
	{
		// Cached entries are never cleared here, so each call copies them into the request again.
		if (cachedAttributes != null) {
			for (Enumeration e = cachedAttributes.keys(); e.hasMoreElements(); ) {
				Object key = e.nextElement();
				pRequest.mCurrent.put(key, cachedAttributes.get(key));
			}
		}
	}
}
