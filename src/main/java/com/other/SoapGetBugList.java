/*
 * Answers a SOAP getBugList call by turning filter parameters from the request into a bug query
 * and writing the matching bugs as a SOAP array. Operator symbols and and/or words in req.mCurrent
 * are first rewritten as numeric codes, because FilterStruct.populateFilterStruct reads the
 * request after that step. The closed-bug setting and any session security filter are then
 * applied, and BugManager.getBugList runs the query through a SetDefinition. Each match is loaded
 * in full and written as XML to a temporary file. The envelope head goes into req.mCurrent under
 * "SOAP" and a stream over the file under "RAWINPUTSTREAM"; an empty result stores only a SOAP
 * error message.
 */
package com.other;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* this action class handles the SOAP getBugList request
*/
public class SoapGetBugList implements Action
{

  /**
  * process method called by HttpHandler
  * @param req a struct containing the Http request information
  */
  public void process(Request req)
  {
//we are not using the project mask in this soap call
  req.mCurrent.remove("UseProjectMask");

  // bm supplies the context id used for logging and the filter, and loads each full bug later on.
  BugManager bm = ContextManager.getBugManager(req);

  SoapLogger.addMessage("SOAP function: getBugList",bm.mContextId);

  FilterStruct fs = new FilterStruct(bm.mContextId);

    //convert operator symbols and and/or words to their numeric codes

  if(req.mCurrent.get("mPriorityOp")!=null)
  {
    // Each operator parameter is replaced in place by its code as a decimal string, so ">="
    // becomes "4"; an unrecognised symbol becomes "0".
    req.mCurrent.put("mPriorityOp",""+symbolToInt((String)req.mCurrent.get("mPriorityOp")));
  }

  if(req.mCurrent.get("mPriority2Op")!=null)
  {
    req.mCurrent.put("mPriority2Op",""+symbolToInt((String)req.mCurrent.get("mPriority2Op")));
  }

  if(req.mCurrent.get("mDateEnteredOp")!=null)
  {
    req.mCurrent.put("mDateEnteredOp",""+symbolToInt((String)req.mCurrent.get("mDateEnteredOp")));
  }

  if(req.mCurrent.get("mDateEntered2Op")!=null)
  {
    req.mCurrent.put("mDateEntered2Op",""+symbolToInt((String)req.mCurrent.get("mDateEntered2Op")));
  }

  if(req.mCurrent.get("mDateLastModifiedOp")!=null)
  {
    req.mCurrent.put("mDateLastModifiedOp",""+symbolToInt((String)req.mCurrent.get("mDateLastModifiedOp")));
  }

  if(req.mCurrent.get("mDateLastModified2Op")!=null)
  {
    req.mCurrent.put("mDateLastModified2Op",""+symbolToInt((String)req.mCurrent.get("mDateLastModified2Op")));
  }

  if(req.mCurrent.get("mElapsedTimeOp")!=null)
  {
    req.mCurrent.put("mElapsedTimeOp",""+symbolToInt((String)req.mCurrent.get("mElapsedTimeOp")));
  }

  if(req.mCurrent.get("mElapsedTime2Op")!=null)
  {
    req.mCurrent.put("mElapsedTime2Op",""+symbolToInt((String)req.mCurrent.get("mElapsedTime2Op")));
  }

  if(req.mCurrent.get("mRejectedCountOp")!=null)
  {
    req.mCurrent.put("mRejectedCountOp",""+symbolToInt((String)req.mCurrent.get("mRejectedCountOp")));
  }

  if(req.mCurrent.get("mRejectedCount2Op")!=null)
  {
    req.mCurrent.put("mRejectedCount2Op",""+symbolToInt((String)req.mCurrent.get("mRejectedCount2Op")));
  }

  if(req.mCurrent.get("mActualCompletionDateOp")!=null)
  {
    req.mCurrent.put("mActualCompletionDateOp",""+symbolToInt((String)req.mCurrent.get("mActualCompletionDateOp")));
  }

  if(req.mCurrent.get("mActualCompletionDate2Op")!=null)
  {
    req.mCurrent.put("mActualCompletionDate2Op",""+symbolToInt((String)req.mCurrent.get("mActualCompletionDate2Op")));
  }

  if(req.mCurrent.get("mRequestedDueDateOp")!=null)
  {
    req.mCurrent.put("mRequestedDueDateOp",""+symbolToInt((String)req.mCurrent.get("mRequestedDueDateOp")));
  }

  if(req.mCurrent.get("mRequestedDueDate2Op")!=null)
  {
    req.mCurrent.put("mRequestedDueDate2Op",""+symbolToInt((String)req.mCurrent.get("mRequestedDueDate2Op")));
  }

  // The and/or parameters are rewritten the same way, so "AND" becomes "1", "or" becomes "2", and
  // anything else becomes "0".
  if(req.mCurrent.get("mPriorityAndOr")!=null)
  {
    req.mCurrent.put("mPriorityAndOr",""+andOrToInt((String)req.mCurrent.get("mPriorityAndOr")));
  }

  if(req.mCurrent.get("mDateEnteredAndOr")!=null)
  {
    req.mCurrent.put("mDateEnteredAndOr",""+andOrToInt((String)req.mCurrent.get("mDateEnteredAndOr")));
  }

  if(req.mCurrent.get("mDateLastModifiedAndOr")!=null)
  {
    req.mCurrent.put("mDateLastModifiedAndOr",""+andOrToInt((String)req.mCurrent.get("mDateLastModifiedAndOr")));
  }

  if(req.mCurrent.get("mElapsedTimeAndOr")!=null)
  {
    req.mCurrent.put("mElapsedTimeAndOr",""+andOrToInt((String)req.mCurrent.get("mElapsedTimeAndOr")));
  }

  if(req.mCurrent.get("mRejectedCountAndOr")!=null)
  {
    req.mCurrent.put("mRejectedCountAndOr",""+andOrToInt((String)req.mCurrent.get("mRejectedCountAndOr")));
  }

  if(req.mCurrent.get("mActualCompletionDateAndOr")!=null)
  {
    req.mCurrent.put("mActualCompletionDateAndOr",""+andOrToInt((String)req.mCurrent.get("mActualCompletionDateAndOr")));
  }

  if(req.mCurrent.get("mRequestedDueDateAndOr")!=null)
  {
    req.mCurrent.put("mRequestedDueDateAndOr",""+andOrToInt((String)req.mCurrent.get("mRequestedDueDateAndOr")));
  }

//now populate the bean
  fs=FilterStruct.populateFilterStruct(req);

  //check whether to hide closed bugs
  if(req.mCurrent.get("mHideClosed") != null)
  {
    String closedVal = (String)req.mCurrent.get("mHideClosed");
    // Only "0" or "false", in any case, clears mHideClosed; any other value keeps what
    // populateFilterStruct set.
    if(closedVal.equals("0") || closedVal.equalsIgnoreCase("false"))
    {
        fs.mHideClosed = false;
    }

  }
  else if(FilterBugs.checkIfDisplayClosed(fs,req))
  {
        // With no explicit mHideClosed parameter, FilterBugs.checkIfDisplayClosed decides whether
        // closed bugs are included.
        fs.mHideClosed = false;
  }

  SetDefinition sd = new SetDefinition();
  sd.mBugComparer=new BugComparer(bm.mContextId);
  sd.mFilterStruct = fs;
  // The security filter is taken from long-term session state and is applied only when one is
  // stored there.
  if (req.mLongTerm.get("SECFILTER") != null)
    sd.mSecFilterVector = (Vector)req.mLongTerm.get("SECFILTER");

  Vector buglist = ContextManager.getBugManager(req).getBugList(sd,req);

  if(buglist.isEmpty())
    {
    // When nothing matches, the caller gets only an error envelope, with no stream and no
    // temporary file.
    req.mCurrent.put("SOAP",SoapHandler.getErrorMessage("No bugs matched your query."));
    return;
    }

    BufferedWriter writer = null;
    try
    {

      // The body is written to a temporary file instead of being built in memory, and the file's
      // size later gives the envelope length.
      File file = File.createTempFile("soap", ".stream");

      writer = new BufferedWriter(new FileWriter(file));

        StringBuffer head=new StringBuffer();

        head.append(SoapHandler.getSoapEnvelopeHeader());
        head.append(SoapHandler.getStartResponseForCall("getBugList"));
        // The array type states the element count, so a list of 3 bugs declares BugStruct[3].
        head.append("        <bugStructList soapenc:arrayType=\"ns1:BugStruct[");
        head.append(buglist.size());
        head.append("]\"");
        head.append(" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"");
        head.append(" xsi:type=\"soapenc:Array\">\r\n");

        int contentLength=head.length();
    writer.write(head.toString());

    Enumeration e = buglist.elements();
    while(e.hasMoreElements())
    {
      BugStruct bs=(BugStruct)e.nextElement();

      try
      {
          // List entries are reloaded in full by id and serialised, then their entries are
          // cleared. A failure on one bug is logged, that bug is skipped, and the loop moves on.
          bs = bm.getFullBug(bs.mId);
          String next=SoapGetId.getXMLBugStruct(bs,req);
	  contentLength+=next.length();
          writer.write(next);
          bs.clearBugEntries();
      }

      catch(Exception ex)
      {
          ExceptionHandler.handleException(ex);
      }
    }

        StringBuffer foot=new StringBuffer();
        foot.append("      </bugStructList>\r\n");
        foot.append(SoapHandler.getEndResponseForCall("getBugList"));
        foot.append(SoapHandler.getSoapEnvelopeFooter());

	    contentLength+=foot.length();

    writer.write(foot.toString());
    writer.close();
    // The file length in bytes replaces the running character count, since the two differ when a
    // character encodes to more than one byte.
    contentLength=(int)file.length();


    String envelopeHead = SoapHandler.getSoapEnvelopeHead(contentLength);
    InputStream is_envelope = new FileInputStream(file);
    // The stream is opened before the delete. If the delete fails while the file is open,
    // deleteOnExit removes the file when the JVM exits.
    if(!file.delete())
      file.deleteOnExit();

    req.mCurrent.put("SOAP",envelopeHead);
    req.mCurrent.put("RAWINPUTSTREAM",is_envelope);
    }
    catch(Exception ex)
    {
     // Any I/O failure is logged, and the method then returns without setting either key.
     ExceptionHandler.handleException(ex);
    }
 }

    public static int andOrToInt(String andOr)
    {

        // The match ignores case. A null argument would throw, so every call site checks for null
        // first.
        if(andOr.toLowerCase().equals("and")) return 1;
        if(andOr.toLowerCase().equals("or")) return 2;
        return 0;
    }

    public static int symbolToInt(String symbol)
    {

        // Matching is exact and untrimmed, so " <" or "==" returns 0.
        if(symbol.equals("<")) return 1;
        if(symbol.equals("<=")) return 2;
        if(symbol.equals("=")) return 3;
        if(symbol.equals(">=")) return 4;
        if(symbol.equals(">")) return 5;
        if(symbol.equals("!=")) return 6;

        return 0;
    }

}
