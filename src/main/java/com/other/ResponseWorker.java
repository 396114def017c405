/*
 * Writes HTTP responses to client connections, one at a time, as a worker thread fed by
 * RequestDispatcher. The run loop handles the current PendingRequest, then takes the next from the
 * dispatcher's queue; when that is empty it releases its slot, after which a non-persistent worker
 * returns and the persistent one keeps polling with growing sleeps. handleRequest serves either a
 * prepared response string, a named file looked up in zip archives and then the working directory,
 * or a bare 500 status. After the writes, or an IOException during them, the output stream and
 * socket are closed and the connection finished.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

public class ResponseWorker implements Runnable{
  /**
   * The dispatcher sets this on worker 0 only; a persistent worker keeps polling after the queue
   * empties instead of returning from run.
   */
  public  boolean persistent = false;
  /**
   * Slot in the dispatcher's worker array, sent back through releaseWorker when the queue runs
   * dry.
   */
  public int workerIndex = -1;
  public ResponseWorker(int wNum)
  {
    workerIndex = wNum;
  }
  /**
   * Set by the dispatcher's submit on another thread and by run here, so both sides go through the
   * synchronized accessors below.
   */
  public PendingRequest currentRequest;
  public synchronized PendingRequest getCurrentRequest()
  {
    return currentRequest;
  }
        

  public synchronized void setCurrentRequest(PendingRequest newRequest)
  {
    currentRequest = newRequest;
  }
  /**
   * Compares canonical paths, which resolve '..' and symbolic links, against the working directory
   * with a trailing separator added, so a sibling whose name merely starts with the same text is
   * refused; e.g. base /srv/app/ rejects /srv/app2/x.
   */
  private static boolean isInsideWorkingDir(File file) throws IOException
  {
    String base = new File("").getCanonicalPath();
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
  }
  private void handleRequest(PendingRequest pRequest)
  throws IOException
  {
    ClientConnection connection = pRequest.connection;
    // The request's path field carries the response text and its header field the file name to
    // serve.
    String mResponse = pRequest.path;
    String inputFileStr = pRequest.header;
    
    try
    {
      int bytesRead;
      // Response text takes precedence over a file name when both are set.
      if (mResponse != null)
      {
        // Text that starts with the status line is a complete response and is written as-is; any
        // body stream on the connection is then copied after it.
        if (mResponse.indexOf("HTTP/1.1") == 0)
        {
          
          byte response[] = AttachmentDescriptor.getByteArray(mResponse);
          Debug.println("Doing write A at "+System.currentTimeMillis());
          connection.outputStream.write(response, 0, response.length);
          Debug.println("Write A ended at "+System.currentTimeMillis());
          if (connection.inputStream != null)
          {

            try {
              // Copies in 10000-byte chunks until read returns 0 or -1. An IOException here ends
              // the copy without being reported, and the connection is still closed below.
              byte buffer[] = new byte[10000];
              do {
                  Debug.println("Doing read A at "+System.currentTimeMillis());
                  bytesRead   = connection.inputStream.read(buffer);
                  Debug.println("Read A ended at "+System.currentTimeMillis());
                  if (bytesRead > 0)
                  {
                    Debug.println("Doing write B at "+System.currentTimeMillis());
                    connection.outputStream.write(buffer, 0, bytesRead);
                    Debug.println("Write B ended at "+System.currentTimeMillis());
                  }
              } while (bytesRead > 0);

            Debug.println("Closing mResponseInputStream A at "+System.currentTimeMillis());
            connection.inputStream.close();
            Debug.println("Closed mResponseInputStream A at "+System.currentTimeMillis());
            // Cleared after closing so the connection no longer refers to the closed stream.
            connection.inputStream = null;

          } catch (java.io.IOException x) {
          }
          catch (Exception exc)
          {
            ExceptionHandler.handleException(exc);
          }
          }
          
          
        }
        else
        {
          
          // Otherwise the text is an HTML body; headers follow the HTTP_OK status line, with
          // no-cache headers for non-cacheable connections.
          String header = HttpHandler.HTTP_OK;
          if (!(connection.cacheable))
            header += "Pragma: no-cache\r\nCache-Control: no-cache\r\n";
          header += "Content-Type: text/html";
          
          // The charset parameter comes from the smtpcharset global property and is left out when
          // that is unset or empty.
          String defaultCharset = ContextManager.getGlobalProperties(0).getProperty("smtpcharset");
          if (defaultCharset != null && defaultCharset.length() > 0)
          {
            header += "; charset="+defaultCharset;
          }

          if (connection.contentEncoding != null)
          {
            header += "\r\nContent-Encoding: "+connection.contentEncoding;
          }
          header += "\r\n\r\n";
          Debug.println("Doing write C at "+System.currentTimeMillis());
          connection.outputStream.write(header.getBytes(), 0, header.length());
          Debug.println("Write C ended at "+System.currentTimeMillis());
          byte[] newBuffer = AttachmentDescriptor.getByteArray(mResponse);
          // With a content encoding set, the whole body is gzip-compressed in memory; finish
          // writes the gzip trailer so toByteArray holds a complete stream.
          if (connection.contentEncoding != null)
          {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzipOS = new GZIPOutputStream(baos);
            gzipOS.write(newBuffer, 0, newBuffer.length);
            gzipOS.finish();
            byte[] newBuffer2 = baos.toByteArray();
            Debug.println("Doing write D at "+System.currentTimeMillis());
            connection.outputStream.write(newBuffer2, 0, newBuffer2.length);
            Debug.println("Write D ended at "+System.currentTimeMillis());
            Debug.println("Went from "+newBuffer.length+" to "+newBuffer2.length);
          }
          else
          {
            Debug.println("Doing write E at "+System.currentTimeMillis());
            connection.outputStream.write(newBuffer, 0, newBuffer.length);
            Debug.println("Write E ended at "+System.currentTimeMillis());
          }
        }
       
      }
      else
      if (inputFileStr != null)
      {
        InputStream istemp = null;
        try 
        {
          // Two WSDL names, matched ignoring case, get a generated document instead of a file;
          // each selects its own API name for buildWsdl.
          if (inputFileStr.toLowerCase().equals("fastbugtrack.wsdl") 
             || inputFileStr.toLowerCase().equals("fit.wsdl"))
          {
            String header = HttpHandler.HTTP_OK;

            header += "Content-Type: text/xml\r\n"
                    + "Content-Disposition: filename=FastBugTrack.wsdl\r\n\r\n";
            String apiName = "FIT";
            if (inputFileStr.toLowerCase().equals("fastbugtrack.wsdl"))
              apiName = "FastBugTrack";

            // The WSDL is appended to the header string so one write sends both.
            header += SoapResponseHelper.buildWsdl(apiName);
            
            Debug.println("Doing write G at "+System.currentTimeMillis());
            connection.outputStream.write(header.getBytes(), 0, header.length());
            Debug.println("Write G ended at "+System.currentTimeMillis());
            
          }
          else
          {
            // -1 means unknown; only positive values produce Content-Length and Last-Modified
            // headers.
            long length = -1;
            long lastModTime = -1;
            // Lookup order: the default zip reader, then each context's zip reader, then the file
            // system.
            istemp = ZipReader.getInstance("").readFile(inputFileStr);
            if (istemp == null)
            {
              Enumeration eContext = ContextManager.getContextList();
              ZipEntry ze = null;
              // Stops at the first context whose archive holds the file; that archive's entry
              // supplies size and time.
              while (eContext.hasMoreElements() && istemp == null)
              {
                Integer i = (Integer)(eContext.nextElement());
                Context context = ContextManager.getInstance().getContext(i.intValue());
                if (context.mZipReader != null)
                {
                  istemp = context.mZipReader.readFile(inputFileStr);
                  if (istemp != null)
                    ze = context.mZipReader.getZipEntry(inputFileStr);
                }
              }
              if (istemp == null)
              {
                // The file-system fallback refuses any name containing '..' and any canonical path
                // outside the working directory; the exception leads to the 404 reply below.
                if (inputFileStr.indexOf("..") >= 0) 
                {
                  throw new Exception("Invalid filename");
                }


                File file = new File(inputFileStr);
                if (!isInsideWorkingDir(file))
                {
                  throw new Exception("Invalid filename");
                }
                istemp = new FileInputStream(file);
                length = file.length();
                lastModTime = file.lastModified();
              }
              else
              if (ze != null)
              {
                // ZipEntry returns -1 for size or time when the archive does not record them,
                // which the checks below skip.
                length = ze.getSize();
                lastModTime = ze.getTime();
              }
            }
            else
            {
              ZipEntry ze = ZipReader.getInstance("").getZipEntry(inputFileStr);
              length = ze.getSize();
              lastModTime = ze.getTime();
            }
            // The formatter is set to GMT, so both Date and Last-Modified are given in GMT.
            DateFormat formatter = new SimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            DataInputStream is = new DataInputStream(istemp);
            String header = HttpHandler.HTTP_OK;
            header += "Date: "+formatter.format(date)+"\r\n";
            header += "Server: FastBugTrack/"+BugTrack.mVersion+"\r\n";
            if (length > 0)
            {
              header += "Content-Length: "+length+"\r\n";
            }
            if (lastModTime > 0)
            {
              Date lastModified = new Date(lastModTime);
              header += "Last-Modified: "+formatter.format(lastModified)+"\r\n";
            }
            String date11Dec2010 = "Mon, 11 Dec 2010 11:39:04 GMT";
            header += "Cache-Control: max-age=417214\r\n";
            header += "Expires: "+date11Dec2010+"\r\n";
            // The content type comes from the first extension in this order found anywhere after
            // the first character of the name; e.g. 'x.js.txt' is sent as JavaScript and 'a.html'
            // matches '.htm'. A name matching none throws and gets the 404 reply.
            if (inputFileStr.toLowerCase().indexOf(".htm") > 0)
            {
              header += "Content-Type: text/html";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".ico") > 0)
            {
              header += "Content-Type: image/gif";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".gif") > 0)
            {
              header += "Content-Type: image/gif";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".png") > 0)
            {
              header += "Content-Type: image/png";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".jpg") > 0)
            {
              header += "Content-Type: image/jpeg";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".css") > 0)
            {
              header += "Content-Type: text/css";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".html") > 0)
            {
              header += "Content-Type: text/html";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".shtml") > 0)
            {
              header += "Content-Type: text/html";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".js") > 0)
            {
              header += "Content-Type: text/javascript";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".txt") > 0)
            {
              header += "Content-Type: text/plain";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".tar") > 0)
            {
              header += "Content-Type: application/x-tar";
            }
            else
            if (inputFileStr.toLowerCase().indexOf(".xml") > 0)
            {
              header += "Content-Type: text/xml";
            }
            else
            {
              throw new Exception("Invalid file...");
            }
            header += "\r\n\r\n";
            Debug.println("Doing write H at "+System.currentTimeMillis());
            connection.outputStream.write(header.getBytes(), 0, header.length());
            Debug.println("Write H ended at "+System.currentTimeMillis());


            // Streams in 1000-byte chunks until read returns 0 or -1; total only feeds the debug
            // log.
            byte[] buffer = new byte[1000];
            int size;
            int total = 0;
            do {
              size = is.read(buffer, 0, 1000);
              if (size > 0)
              {
                Debug.println("Doing write I at "+System.currentTimeMillis());
                connection.outputStream.write(buffer, 0, size);
                Debug.println("Write I ended at "+System.currentTimeMillis()+" "+size+"bytes");
                total += size;
              }
            }
            while (size > 0);
            Debug.println("wrote total: "+total);
            is.close();
          }
        }
        catch (Exception exc)
        {
          // Any exception in the file branch, including a missing or refused file, becomes a 404;
          // socket errors skip the exception handler.
          if (!(exc instanceof SocketException))
            ExceptionHandler.handleException(exc);
          String header = "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\n";
          header += "Could not find file...<br>";
          
          Debug.println("Doing write J at "+System.currentTimeMillis());
          connection.outputStream.write(header.getBytes(), 0, header.length());
          Debug.println("Write J ended at "+System.currentTimeMillis());

        }
        finally
        {
          // Closes the opened stream on every outcome of this branch; is above wraps the same
          // stream.
          if (istemp != null)
            try { istemp.close(); } catch (IOException ioe) {}
        }
      }
      else
      {
        // With neither response text nor a file name, the reply is a bare 500 status.
        String header = "HTTP/1.1 500\r\n\r\n";
        Debug.println("Doing write F at "+System.currentTimeMillis());
        connection.outputStream.write(header.getBytes(), 0, header.length());
        Debug.println("Write F ended at "+System.currentTimeMillis());

      }
    }
    catch (IOException x)
    {
      
    }
    
      // Exceptions other than IOException skip this cleanup and reach the handler in run.
      connection.state = 1;
      Debug.println("Closing mOs D at "+System.currentTimeMillis());
      connection.outputStream.close();
      Debug.println("Closed mOs D at "+System.currentTimeMillis());
      Debug.println("Closing mSocket D at "+System.currentTimeMillis());
      connection.socket.close();
      Debug.println("Closed mSocket D at "+System.currentTimeMillis());
      connection.finish();
      
    
  }
  public void run()
  {
    
    
    // count tracks consecutive idle polls and is reset whenever a request is handled.
    int count = 0;
    while (!(BugTrack.mExitFlag))
    {
      
      if (getCurrentRequest() != null)
      {
        count = 0;
        try 
        {
          // Exceptions are reported without stopping the loop, and the request is cleared
          // afterwards either way.
          handleRequest(getCurrentRequest());
        }
        catch (Exception x)
        {
          ExceptionHandler.handleException(x);
        }
         setCurrentRequest(null);
      }
      // Take the next queued request; null means the queue is empty.
      setCurrentRequest(RequestDispatcher.getInstance().dequeue());
      if (getCurrentRequest() == null)
      {
        // With nothing queued, worker 0 clears the dispatcher's busy flag and keeps polling, while
        // other workers free their slot and return.
        RequestDispatcher.getInstance().releaseWorker(workerIndex);
        if (!persistent)
          return;
      }
      
      try 
      {
        if (getCurrentRequest() == null)
        {
          count++;
          // Worked: the first 7200 idle polls at 250 ms take 30 minutes, the next 7200 at 1 s take
          // two more hours, and only then does the 3 s sleep start.
          if (count > 14400) // idle for 1 hour
            Thread.sleep(3000);
          else if (count > 7200) // 30 minutes
            Thread.sleep(1000);
          else
            Thread.sleep(250);
        }
      }
      catch (Exception x)
      {
        ExceptionHandler.handleException(x);
        
      }
    }
  }
}
