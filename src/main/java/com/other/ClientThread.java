package com.other;

import com.yammer.metrics.core.Gauge;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ClientThread implements Runnable
{
/** 
 * mExitFlag is set to true when FIT intends to shutdown normally.
 */
static boolean mExitFlag = false;

/** 
 * mHardExitFlag makes the system shut down by calling System.exit once the main loop ends.
 */
static boolean mHardExitFlag = false;

/**
 * mExitCount limits the number of times a thread must loop through before it terminates
 * normally to allow processing to complete.
 */
static int mExitCount = 0;

/**
 * Maintain a count of "unknown timeouts".
 */
static int unknownTimeoutCount = 0;

/**
 * Maintain a maximum number of LRTs that have been going on at one time.
 */
static int maxLrtCount = 0;

public ClientThread()
    {
    if(MetricsRegistrar.getInstance().isMetricsAllowed())
        {
        Gauge<Integer> g = new Gauge<Integer>(){
            @Override
            public Integer value(){
                return mClientVector.size();
            }
        };
        MetricsRegistrar.getInstance().registerGauge(this.getClass(),"ClientVectorSize",g);
        }
    }

/**
 * mLongRequestSeconds defines how many seconds a request can take before it is logged
 * to the exceptions log.  Setting it to -1 is to make sure it get set in the beginning.
 */
static int mLongRequestSeconds = -1;

public final static TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

public final static String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

public final static DateFormat rfc1123Format =
								new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
static
	{
	rfc1123Format.setTimeZone(GMT_ZONE);
	}

public static Vector mClientVector = new Vector();
	
/**
 * mLongRunningDummyClient is an object created to be used when we are calling hookups
 * on the main loop but there are no istreams available from the clients.
 */
ClientStruct mLongRunningDummyClient;

/**
 * Time of the last hierarchy check.
 */
public static long mLastHierarchyCheck = System.currentTimeMillis();

public synchronized void addClient(ClientStruct cs)
	{
	mClientVector.addElement(cs);
	}

/**
 * Turn on or off the exit flag in ClientThread.  If exit is on, the clients will be closed
 * when the cs.mIs gets no data until they have no data and none are left in the <i>clients</i>
 * Vector.
 */
public static void setExitFlag(boolean b)
    {
    setExitFlag(b, false);
    }

/**
 * Turn on or off the exit flag in ClientThread.  If exit is on, the clients will be closed
 * when the cs.mIs gets no data until they have no data and none are left in the <i>clients</i>
 * Vector.   
 * @param    exitValue    perform a hard exit (System.exit) at the end
 */
public static void setExitFlag(boolean b, boolean exitValue)
	{
	mExitFlag = b;
	mHardExitFlag = exitValue;
	}

public synchronized void removeClient(int i)
	{
	removeClient(i, true);
	}
	
public synchronized void removeClient(int i, boolean cleanup)
	{
	ClientStruct cs = (ClientStruct)mClientVector.elementAt(i);
	if(cleanup)
	    {
	    cs.cleanup();
	    }
	mClientVector.removeElementAt(i);
	}
	
public synchronized Object []copyClients()
    {
    if(mClientVector.size() == 0)
		{
		return null;
		}
	Object []o = null;
	o = new Object[mClientVector.size()];

    mClientVector.copyInto(o);
	
	return(o);
	}
	
	
/**
 * handleClient manages all the logic for handling requests.  Along with handling immediate requests,
 * if the request is a long running thread, this method must make sure all its needed data is copied
 * to the ClientStruct for later processing.
 */
private void handleClient(ClientStruct cs) throws IOException
	{
	try
		{
		String szOut = HttpHandler.getInstance().process(cs);
		//Long running threads are done and all variables stored in the Request are
		//either on the longRunningArrays, or are copies from the main (example: BugManager).
		//so we're ready to clear them out.
	    cs.mLongRunningResponses = null;	    
	    cs.mLongRunningThreads = null;
		WriteManager.getInstance().addWorkload(cs, szOut);
		}
	catch (LongRunningError lre) 
		{
		cs.addLongRunningThread(lre.mLongRunningThread);
		}
	}

public void run()
	{
	int
		loopCount = 0,
		readLen,
		delCount,
		quietCount = 0;

	byte []buffer = new byte[160000];
	boolean
		lrt;
	
	int totalLrts = 0;
	
	Properties p = ContextManager.getGlobalProperties(0);
	try
	    {
	    mLongRequestSeconds = Integer.parseInt((String)p.get("ctLogLongRequests"));
	    }
	catch(Exception e)
	    {
	    mLongRequestSeconds = -1;
	    }
	
	// Once mExitFlag is set, each idle pass with no clients bumps mExitCount, so the loop ends
	// after six quiet passes.
	while(mExitCount <= 5)
		{
		loopCount++;
		
		// The pass iterates a snapshot so that removals made during it do not disturb the loop;
		// null means there are no clients.
		Object []a = copyClients();
		delCount = 0;
		
		if(totalLrts > maxLrtCount)
	        {
	        maxLrtCount = totalLrts;
            Debug.println("LRTCOUNT","Max count of LRTs is now "+maxLrtCount);
	        }
		totalLrts = 0;
		
		for(int c = 0; (a != null) && (c < a.length); c++)
			{
			long startTime = System.currentTimeMillis();
			lrt = false;
			ClientStruct cs = (ClientStruct)a[c];

			try 
				{
				int available;
				available = cs.mIs.available();
				if(available == 0)
				    {
				    cs.mZeroReadCount++;
                    // A connection that reports nothing available on 2400 consecutive passes is
                    // dropped, unless it has long running threads; those are only dropped after
                    // 12*60*60*40 (1,728,000) empty passes.
                    if(cs.mZeroReadCount > 2400 && (cs.mLongRunningThreads == null || cs.mZeroReadCount > 12*60*60*40))
                        {
                        throw new UnknownTimeoutException("Timeout " + cs.mSocket.getInetAddress().getHostAddress()+"\nRequest:\n"+cs.mInBuffer);
                        }
				    }
				
				if(cs.mLongRunningThreads != null)
		            {
		            totalLrts += cs.mLongRunningThreads.size();
		            }
				// Resume a client only once its long running threads have all produced responses;
				// if handleClient clears the thread list, the request is finished and the client
				// leaves the vector without cleanup, since the write manager now owns it.
				if(cs.mLongRunningThreads != null && cs.checkLongRunningResponses())
					{
					handleClient(cs);
					if(cs.mLongRunningThreads == null)
						{
						// removeClient indexes the live vector, which shrinks as clients are
						// removed during this pass; c-delCount maps the snapshot index back to the
						// current position. Every removal must increment delCount right after, or
						// later removals hit the wrong client.
						removeClient(c-delCount, false);
						delCount++;
						lrt = true;
						}
					}

				// Reads continue only while the client is in state 0 and bytes are waiting;
				// wrapUpFatal sets state 1 to stop further reads.
				while((cs.mState == 0) && (available > 0))
					{
					cs.mZeroReadCount = 0;
			
					Debug.println("CLIENTTHREAD","About to read from: "+c);
					
					Debug.println("CLIENTTHREAD","Doing read B at "+System.currentTimeMillis());
		    		
					readLen = cs.mIs.read(buffer, 0, 160000);
					
					Debug.println("CLIENTTHREAD", "Read B ended at " + System.currentTimeMillis()) ;
					if(readLen > 0)
						{
						if(cs.mStartTime == 0)
							{							
							cs.mStartTime = System.currentTimeMillis();
							}

						cs.mInBufferLen += readLen;
						cs.mInBuffer.write(buffer, 0, readLen);
						available = cs.mIs.available();
	
						// The request is parsed only when the stream has been drained and the
						// buffer reports ready, so a partly received request waits for a later
						// pass.
						if((available == 0) && (cs.mInBuffer.ready()))
							{
							String str = null;
							
							int eoh = cs.mInBuffer.indexOf("\r\n\r\n");
							String header;
							// Only the header part up to the blank line is converted to a string;
							// without a blank line the whole buffer is used.
							if(eoh > 0)
								{
								//We don't need to translate the whole file!
								header = cs.mInBuffer.substring(0, eoh);
								}
							else
								{
								header = cs.mInBuffer.toString(0);
								}

							//User uploading files, like zip files?
							if(header.indexOf("BackgroundFileUpload") > 0 &&
							        ContextManager.getGlobalProperties(0).get("disableBackgroundFileUploadLrt") == null)
							    {
							    Hashtable params = new Hashtable();
							    Request tempReq = new Request();
							    tempReq.mCurrent.put("ClientStruct", cs);
							    params.put("REQUEST", tempReq);
							    MainMenuLongRunningThread longrun =new MainMenuLongRunningThread(
							            "BACKGROUND_FILE_UPLOAD", params);
						        throw new LongRunningError(longrun);	                           
							    }
							
							try
								{
								// Takes the text from two characters past the first space up to
								// the second space, e.g. "GET /a.html HTTP/1.1" gives "a.html",
								// dropping the leading slash. Malformed lines leave str null.
								int i = header.indexOf(' ');
								str = header.substring(
										header.indexOf(' ')+2,
										header.indexOf(' ', i+1));
								}
							catch(Exception e1)
								{
								}
							
							boolean restCall = false;
							boolean samlCall = false;
							if(str != null && str.toLowerCase().indexOf("restapi/") == 0)
							    {
							    if(p.get("logRestCalls") != null)
							        {
							        ExceptionHandler.addMessage("ClientThread REST call: "+str);
							        }
							    cs.mRedirect = "com.other.RestHandler";
							    cs.mUrl = str;
							    str = "?"; //Make it go to BugTrack.
							    restCall = true;
							    }
   			                if (str != null && str.toLowerCase().indexOf("saml2/") == 0)
   			                    {
   			                    ExceptionHandler.addMessage("ClientThread SAML call: "+str);
   			                    cs.mRedirect = "com.other.SamlHandler";
   			                    cs.mUrl = str;
   			                    str = "?"; //Make it go to BugTrack
   			                    samlCall = true;
   			                    }
							
					        if(cs.mInBuffer.regionMatches("OPTIONS",0))
				                {
				                Request treq = HttpHandler.getPostStuff(cs);
				                if(treq != null)
				                    {
				                    handleClient(cs);
				                    if(cs.mLongRunningThreads == null)
				                        {
				                        removeClient(c-delCount, false);
				                        delCount++;
				                        }
				                    }
				                // These continue statements stay inside the read loop; available
				                // is already 0 here, so the loop exits.
				                continue;
				                }
				            else if(cs.mInBuffer.regionMatches("POST",0))
				            	{
				            	Request treq = HttpHandler.getPostStuff(cs);
				            	
				                /*
					             * Handle the POST here.
					             */
						    	if(treq != null)
						    		{
									cs.mGetPostStuffRequest = treq;
	
					                handleClient(cs);
	
		                            if(cs.mLongRunningThreads == null)
		                                {
		                                removeClient(c-delCount, false);
		                                delCount++;
		                                }
	
					            	}
					            continue;
					            }
					        else if(!cs.mInBuffer.regionMatches("GET",0) && !cs.mInBuffer.regionMatches("HEAD",0) && restCall == false)
					            {					                
					            // Fewer than 4 bytes is too short to tell the method, so the
					            // client is kept to collect more data.
					            if(cs.mInBufferLen >= 4)
					                {
						            String out = "HTTP/1.1 501\r\n\r\n";
						            
						            WriteManager.getInstance().addWorkload(cs, out);
						            this.removeClient(c-delCount);
									delCount++;
									}
								continue;
						        }
	
							boolean doRemove = true;
							
							if(Debug.mDebugFlag)
                                Debug.println("CLIENTTHREAD","\nStart request at "+System.currentTimeMillis()+" ->\n"+cs.mInBuffer+"End request");
							if(eoh > 0)
								{
								if(str != null)
									{
									if(str.toLowerCase().startsWith("?checkinout"))
										{
										str = "?";
										cs.mRedirect = "selroria.custom.encana.CheckInOut";
										}
									
									if(str.toLowerCase().startsWith("restapi/"))
									    {
    									if(p.get("logRestCalls") != null)
    									    {
                                            ExceptionHandler.addMessage("ClientThread REST call: "+str);
    										}
    								    cs.mRedirect = "com.other.RestHandler";
                                        cs.mUrl = str;
                                        str = "?"; //Make it go to BugTrack.
									    }
									
									// Paths with a query or of at most 5 characters are only
									// served as files if a dot sits in the last 5 characters, e.g.
									// "x.css?v=1" stays "x.css", but "?page" becomes null and goes
									// to handleClient.
									if(str.indexOf('?') >= 0 || str.length()<=5)
										{
										if(str.indexOf('?')>=0)
											str = str.substring(0,str.indexOf("?"));										
											
										int i = str.indexOf(".");
										if(i < 0 || i < str.length()-5)
											str = null;
										}
									}
								if(str != null)
									{
									if(Debug.mDebugFlag)
	                                    Debug.println("ClientThreadFilename",str);
									
									if(str.length() > 1 && str.charAt(0) == '/')
										str = str.substring(1);

									try
										{
										//A GET request might come in for a "URLPrefix" value.  That means
										//the request is actually for a top level page (ie. frontscreen.alx).
										try
											{
											String urlprefix = HttpHandler.subst("<SUB sURLPREFIX>",
											        null, null);
											if(urlprefix.startsWith("http"))
												{
												//Strip the scheme and host, keeping only the path.
												int i = urlprefix.indexOf("//");
												if(i+2 < urlprefix.length())
													{
													//url:// is present, we don't want that in the url request
													//so strip that out.
													urlprefix = urlprefix.substring(i+2);
													i = urlprefix.indexOf("/");
													urlprefix = urlprefix.substring(i);
													}
												}
			
											//Clean up the URLPrefix.
											if(urlprefix != null && urlprefix.length() > 0 &&
													urlprefix.charAt(0) == '/')
												urlprefix = urlprefix.substring(1);
			
											if(urlprefix != null && urlprefix.length() > 0)
												{
												if(str.indexOf(urlprefix) == 0)
													str =
														str.substring(urlprefix.length());
										        }
											}
										catch(Exception ue)
											{
											//Doesn't matter, no URLPrefix resource for whatever reason.
											}
										
										// A leading revision prefix is stripped, and if it occurs
										// again later the path is cut to what follows its first
										// occurrence.
										if(str.indexOf(BugTrack.revPrefix) == 0)
											{
											str = str.substring(BugTrack.revPrefix.length());
											}
										
										if(str.lastIndexOf(BugTrack.revPrefix) > 0)
											{
											str = str.substring(
													str.indexOf(BugTrack.revPrefix)+
													BugTrack.revPrefix.length());
											}
										if(str.length() > 1 && str.charAt(0) == '/')
											str = str.substring(1);

										WriteManager.getInstance().addWorkload(cs, null, str);
										}
									catch(Exception fnf)
										{
                                        if(fnf instanceof SocketException)
                                            {
                                            //Error should be caught in WM.
                                            }
                                        else
                                            ExceptionHandler.handleException(fnf);
								        if(Debug.mDebugFlag)
                                            Debug.println("ClientThreadFilename","FileNotFound:"+str);
										WriteManager.getInstance().addWorkload(cs, CouldNotFindMessage404());
										}
									}
								else
									{
									// With no file name the request is handled dynamically; a
									// client with pending long running threads stays in the
									// vector.
									handleClient(cs);
	
		                            if(cs.mLongRunningThreads != null)
		                                doRemove = false;
		                            }
								if(doRemove)
									{
									removeClient(c-delCount, false);
									delCount++;
									}
								}
							}
						}
					else
						{
						available = 0;
						}
					}

				if(mExitFlag)
					{
					// While shutting down, clients with nothing buffered are closed; clients in
					// mid request finish first.
					if(cs.mInBuffer.length() == 0)
						{
						System.out.println(new Date() +
								" : Exit State - closing unused open socket ["+cs.mSocket+"]");
	
						wrapUpFatal(cs, c-delCount);
						delCount++;
						}
					}
				}
			catch(UnknownTimeoutException to)
				{
				Debug.println("SocketTimeout",
					new Date() + " : Caught Timeout - closing socket [" + 
					cs.mSocket + " - " + cs.mInBuffer.length()+"]");

                wrapUpFatal(cs, c-delCount);

                delCount++;
                unknownTimeoutCount++;                
				}                
			catch (InterruptedIOException ie) 
				{
				ExceptionHandler.handleException(ie);
				}
			catch(Exception e)
				{
				ExceptionHandler.handleException(e);

                wrapUpFatal(cs, c-delCount);
				delCount++;
				}
			catch(NoSuchMethodError e)
				{
				ExceptionHandler.handleException(e);

                wrapUpFatal(cs, c-delCount);
				delCount++;
			    }
			catch(LongRunningError lre)
			    {
			    cs.addLongRunningThread(lre.mLongRunningThread);
			    }
			catch(Error e)
				{
				ExceptionHandler.handleException(e);

                wrapUpFatal(cs, c-delCount);
				delCount++;
				}
			long endTime = System.currentTimeMillis();
			double time = ((double)(endTime-startTime))/1000.0;
			// Only logged when ctLogLongRequests holds a positive number of seconds; a missing or
			// unparsable value gives -1 and turns this off.
			if(mLongRequestSeconds > 0 && (endTime-startTime) > mLongRequestSeconds*1000)
			    {
			    ExceptionHandler.addMessage("CT request took over "+mLongRequestSeconds+"s: "+time+"s, " + cs.mWorkloadInfo+(lrt?", LRT":""));
			    }
			}
		
		try
			{
            // Idle sleeps lengthen with quiet passes: 250 ms until 7200 quiet passes, 1 s until
            // 14400, then 2 s; any client resets the count and uses 50 ms.
            if ((a == null) || (a.length == 0))
                {
                quietCount++;
                if (quietCount > 3600 * 4)
                    {
                    //After a long quiet period, sleep for 2 seconds instead
                    //to keep CPU use down.
                    Thread.sleep(2000);
                    }
                else if (quietCount > 3600 * 2)
                    {
                    //After a shorter quiet period, sleep for 1 second instead
                    //to keep CPU use down.
                    Thread.sleep(1000);
                    }
                else
                    {
                    Thread.sleep(250);
                    }
                if (mExitFlag)
                    {
                    ExceptionHandler.addMessage("FIT counting down before exiting: " + (5 - mExitCount));
                    mExitCount++;
                    }
                }
            else
                {
                quietCount = 0;
                Thread.sleep(50);
                }
			}
		catch(Exception e)
			{
			ExceptionHandler.handleException(e);
			}

        try
            {
            // Periodic tasks run on loop counts whose divisors (23, 37, 100, 101, 200) are mostly
            // coprime, so they rarely fall on the same pass.
            if(loopCount % 23 == 0)
                {
                CheckMail.processAll();
                EventQueue.processAll();
                }
            
            if(loopCount % 37 == 0)
                {
                try
                    {
                    BugManager.refreshAllProjects();
                    }
                catch(Exception e)
                    {
                    ExceptionHandler.handleException(e);
                    }

                try
                    {
                    BugManager.refreshAllDirtyBugs();
                    }
                catch(Exception e)
                    {
                    ExceptionHandler.handleException(e);
                    }
                
                MyByteArrayOutputStream.doCleanup();
                }
            
            if(loopCount % 200 == 0)
                {
                long current = System.currentTimeMillis();
                //12 hours
                if(current-mLastHierarchyCheck > 1000*60*60*12)
                    {
                    rebuildHierarchyCheckHash(true);
                    mLastHierarchyCheck = current;
                    }
                }
            
            if(loopCount % 100 == 0)
                {
                try
                    {
                    String timeoutString = ContextManager.getGlobalProperties(0).getProperty("sessionTimeout");
                    // sessionTimeout defaults to 24 when the property is absent or empty; an
                    // unparsable value throws and is logged, skipping cleanup this time.
                    double sessionTimeout = 24.0;
                    if(timeoutString != null && timeoutString.length() > 0)
                        {
                        sessionTimeout = new Double(timeoutString).doubleValue();
                        }
                    SessionTable.getInstance().cleanOldSessions(sessionTimeout);
                    }
                catch(Exception e)
                    {
                    ExceptionHandler.handleException(e);
                    }
                }
            
            //Frequent All contexts hookup
            HookupManager.getInstance().callHookup("com.other.ClientThread.loop.frequent",null,null);
            
            /*
             * Every 101 loops, call checkLongRunningResponses
             * to see if there are any LRTs to process. 
             */
           if(loopCount % 101 == 0)
               {
               // The loop hookup runs when no long running work is pending, or once all pending
               // threads on the dummy client have responded; otherwise it waits for the next 101st
               // loop.
               if(mLongRunningDummyClient == null || (mLongRunningDummyClient.mLongRunningThreads != null && 
                   mLongRunningDummyClient.checkLongRunningResponses()))
                   {
                   Request req = null;
                   //Create a request if we have data from the LRTs already calcualated, otherwise
                   //just go ahead and do it - we want other LRTs to process right away.
                   if(mLongRunningDummyClient != null && mLongRunningDummyClient.mLongRunningResponses != null)
                       {
                       req = new Request();
                       mLongRunningDummyClient.longRunningPopulateRequest(req);
                       }
                   try
                       {
                       HookupManager.getInstance().callHookup("com.other.ClientThread.loop", req, null);
         
                       //If the hookup didn't abort the execution by throwing 
                       //a long running thread error, then we are DONE.
                       mLongRunningDummyClient = null;
                       }
                   catch(LongRunningError lre)
                       {
                       // A hookup that throws LongRunningError parks its thread on the dummy
                       // client, whose responses are fed back into the next call's request.
                       if(mLongRunningDummyClient == null)
                           {
                           mLongRunningDummyClient = new ClientStruct();
                           }
                       mLongRunningDummyClient.addLongRunningThread(lre.mLongRunningThread);
                       }              
                   }
               }
            }
        catch(Exception e)
            {
            ExceptionHandler.handleException(e);
            }
		}
	
	BugTrack.mExitFlag = true;
	ExceptionHandler.addMessage("FIT shutting down normally.");
	WriteManager.clearInstance();
	CheckMail.clearInstances();
	MailManager.clearInstance();
	
    // Unless stopHardExit is set, shutdown always ends the JVM, regardless of the hard exit
    // argument.
    if(p.get("stopHardExit") == null)
        mHardExitFlag = true;

    if(mHardExitFlag)
	    System.exit(0);
	}
	

public static String CouldNotFindMessage404()
	{
	String message = "Could not find file...<br>";

	StringBuffer out = new StringBuffer("HTTP/1.1 404\r\nContent-Type: text/html\r\n");
	out.append("Connection: close\r\n");
    out.append("Date: " + rfc1123Format.format(new Date()) + "\r\n");
	// Content-length equals the message length in characters, which matches bytes since the text
	// is ASCII.
	out.append("Content-length: " + message.length() + "\r\n");
	out.append("\r\n");
	out.append(message);
	
	return(out.toString());
	}

public static void rebuildHierarchyCheckHash(boolean log)
    {
    if(ContextManager.getGlobalProperties(0).getProperty("extraHierarchyLogging") != null)
        {
        Request tempReq = new Request();
        tempReq.mLongTerm.put("login","AUTO");

        Enumeration e = ContextManager.getContextList();
        while(e.hasMoreElements())
            {
            Integer c = (Integer)e.nextElement();
            tempReq.mLongTerm.put("CONTEXT",""+c);
            BugManager bm = ContextManager.getBugManager(c);

            /*
             * If we need to, log changes.
             */
            if(bm != null && bm.mFieldHierarchyCheck != null)
                {
                Enumeration fhe = bm.getHierarchyStructTable().elements();
                // The first call fills the snapshot of flags; later calls log differences against
                // it and then rebuild it from current flags, which are cloned so later edits do
                // not change the snapshot.
                while(fhe.hasMoreElements() && log)
                    {
                    HierarchyStruct hs = (HierarchyStruct)fhe.nextElement();
                    Hashtable oldFlags = (Hashtable)bm.mFieldHierarchyCheck.get(new Integer(hs.mChildId));
                    if(log)
                        FieldHierarchyTable.logFieldHierarchyChanges(tempReq, hs.mChildId,
                                                                     oldFlags, hs.mFlags);
                    }
                bm.mFieldHierarchyCheck = null;
                }

            if(bm != null && bm.mFieldHierarchyCheck == null)
                {
                bm.mFieldHierarchyCheck = new Hashtable();

                Enumeration fhe = bm.getHierarchyStructTable().elements();
                while(fhe.hasMoreElements())
                    {
                    HierarchyStruct hs = (HierarchyStruct)fhe.nextElement();
                    bm.mFieldHierarchyCheck.put(new Integer(hs.mChildId), hs.mFlags.clone());
                    }
                }
            }
        }
    }


public void wrapUpFatal(ClientStruct cs, int c)
{
try
	{
	// State 1 stops the main loop reading more from this client.
	cs.mState = 1;
	try
		{
		String out = HttpHandler.HTTP_OK +
		        "Content-Type: text/html\r\n\r\n" +
				"A general error " + 
				"has occurred.  Please contact support@vendor.example with a description of the problem, " +
				"and the except.log file found in your installation directory.<br>";
		WriteManager.getInstance().addWorkload(cs, out);
		}
	catch(Exception e2)
		{
        if(e2 instanceof java.io.IOException)
            {
            //Error should be caught in WM.
            }
        else
            {
            ExceptionHandler.handleException(e2);
    		}
		}
	// c is the current vector index, already adjusted by the caller's delete count.
	removeClient(c);
	}
catch(Exception e2)
	{
    if(e2 instanceof java.io.IOException)
        {
        //Error should be caught in WM.
        }
    else
        ExceptionHandler.handleException(e2);
    }
}
}
