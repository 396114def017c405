/*
 * Answers a SOAP getId call by turning the request's mId value into a numeric bug id, loading the
 * full bug, and rendering it as a SOAP-encoded bugStruct XML fragment. processRequest resolves the
 * id, loads the bug, checks permissions, then calls getXMLBugStruct and wraps its output in an
 * envelope stored under "SOAP" in req.mCurrent. getXMLBugStruct writes reflected standard fields,
 * custom fields, optional history and optional assign-to options. showColumn and showCustomColumn
 * apply the mColumn selection. Each failure path puts an error under "SOAP", sometimes with
 * errorMessage and page, and returns false.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Retrieves a bug by id using SOAP.
 */

public class SoapGetId implements Action
{
  /**
   * The boolean result is discarded; callers of process see the outcome only through the entries
   * written into req.mCurrent.
   */
  public void process( Request req )
  {
    processRequest( req );
  }

  // process actually does all the processing not just return ids to be processed.
  public static boolean processRequest( Request req )
  {
    // A missing mId skips every lookup and falls straight through to the final error branch.
    Object content = req.mCurrent.get( "mId" );
    long id = -1;
    BugStruct bs= null;

    BugManager bm = ContextManager.getBugManager( req );

    SoapLogger.addMessage( "SOAP function: getId", bm.mContextId );

    if( content != null ) {
      // Either a numeric id or a unique id string is passed through getIdByUniqueId, whose result
      // must parse as a long; any parse failure, including a null result, is reported with the
      // same message as a missing id.
      String newId = ModifyBug.getIdByUniqueId( content.toString(), bm.mContextId );

      try {
        id = Long.parseLong( newId );
      } catch( Exception ex ) {
        ExceptionHandler.handleException( ex );
        req.mCurrent.put( "SOAP", SoapHandler.getErrorMessage("GetId requires an integer Id or a unique Id string.") );
        return false;
      }

      // A data access failure writes "SOAP" twice; the later put wins, so the client receives the
      // error wrapped by getErrorMessage, while errorMessage and page route the page flow to
      // com.other.error.
      try {
        bs = bm.getFullBug( id );

      } catch( SelroriaDataAccessException adae ) {

        ExceptionHandler.handleException( adae );
        req.mCurrent.put( "SOAP", bm.getDataAccessError() );
        req.mCurrent.put( "errorMessage", bm.getDataAccessError() );
        req.mCurrent.put( "page", "com.other.error" );
        req.mCurrent.put( "SOAP", SoapHandler.getErrorMessage( bm.getDataAccessError() ));

        return false;
      }

      catch( Exception e ) {
        ExceptionHandler.handleException( e );
        req.mCurrent.put( "SOAP", SoapHandler.getErrorMessage( bm.getDataAccessError() ));
        return false;
      }

      // Only the presence of restrictSOAPLogin matters; its value is never read.
      Properties props = ContextManager.getGlobalProperties(req);

      // see if restriction applies for SOAP
      if (props.get("restrictSOAPLogin") != null) {

        Vector secFilters = (Vector)req.mLongTerm.get("SECFILTER");
        // A bug is rejected only when the session has filters, no security bypass applies, and the
        // bug fails those filters.
        if ((secFilters != null) && ((!FilterStruct.checkSecurityBypass(req,bs)) && (!FilterStruct.bugPassesFilters (secFilters, bs, req)))){

          // Both branches fill the same keys; the warning text is used only when the request came
          // from SubmitBug and its mId attribute equals this bug's id.
          if ("com.other.SubmitBug".equals(req.getAttribute("origPage")) && (req.getAttribute("mId").equals(""+bs.mId))) {
            req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
            req.mCurrent.put("SOAP", SoapHandler.getErrorMessage( HttpHandler.subst("<SUB sWarnNoPermission>", req, (Hashtable)null) ));
            req.mCurrent.put("page", "com.other.error");
            return false;
          } else {
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            req.mCurrent.put("SOAP", SoapHandler.getErrorMessage( HttpHandler.subst("<SUB sErrorNoPermission>", req, (Hashtable)null) ));
            req.mCurrent.put("page", "com.other.error");
            return false;
          }
        }
      }

      // see if restriction applies through cardigan
      if (!CardiganGroupings.checkCardiganPermissions(req,bs)) {
          req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
          req.mCurrent.put("SOAP", SoapHandler.getErrorMessage( HttpHandler.subst("<SUB sErrorNoPermission>", req, (Hashtable)null) ));
          req.mCurrent.put("page", "com.other.error");
          return false;
        }

      if (bs!=null) {
        String bugStruct = getXMLBugStruct( bs, req );
        req.mCurrent.put( "xmlBugStruct", bugStruct );
        // The bugStruct XML is wrapped twice: first as the getId response body, then in the SOAP
        // envelope.
        String soapResponse = SoapHandler.getSoapEnvelope( SoapHandler.getResponseForCall( "getId", bugStruct ));
        req.mCurrent.put( "SOAP", soapResponse );
        return true;
      } else {
        req.mCurrent.put( "SOAP", SoapHandler.getErrorMessage("Bug does not exist.") );
        return false;
      }
    } else {
      req.mCurrent.put( "SOAP", SoapHandler.getErrorMessage("GetId requires an integer Id or a unique Id string.") );
      return false;
    }
  }

  /**
   * Custom field ids are offset by 100, so fieldId 5 is shown when the column list holds "105" or
   * "field5".
   */
  public static boolean showCustomColumn( java.util.Vector v, int fieldId )
  {
    return showColumn(v,100+fieldId,"field"+fieldId);
  }

  /**
   * A null list means no selection, so every column is shown; otherwise a field matches by its
   * number as a string or by its name.
   */
  public static boolean showColumn( java.util.Vector v, int field, String fieldName )
  {
    if( v != null && (!v.contains( ""+field ) && !v.contains(fieldName)) ) return false;
    return true;
  }

  public static String getXMLBugStruct( BugStruct bs, Request req )
  {
    // which fields to display
    Vector v = req.getAttributesAsVector("mColumn");
    // A single mColumn value holding commas, such as "1,3,mTitle", is split into three separate
    // entries.
    if(v != null && v.size() == 1){
      String first = v.firstElement().toString();
      if(first.indexOf(",") >= 0){
        v = Util.string2Vector(first,",");
      }
    }
    // An empty selection is normalised to null so that showColumn treats it as showing everything.
    if( v != null && v.isEmpty() ) v = null;

    // if the vector contains nothing that makes sense, assume the user forgot to declare field numbers
    if( v != null ) {
      boolean found = false;
      // The list is kept if at least one entry is in MainMenu.mFieldNameTable or parses as a
      // number; otherwise every column is shown.
      for( int c=0; c < v.size(); c++ ) {
        String col = "" + v.get(c);
        try {
          if( MainMenu.mFieldNameTable.contains( col ) ) {
            found = true;
            break;
          } else {
            Double number = Double.valueOf( Double.parseDouble(col) );
            found = true;
            break;
          }
        } catch( Exception ex ) {}
      }
      if( !found ) v = null;
    }

    // get the user's profile, used for date formats and assignTo options
    String login = req.getAttribute( "login" );
    // up may be null; every date formatting call below sits in its own try, so a failure leaves
    // the raw value in place.
    UserProfile up = ContextManager.getBugManager( bs.mContextId ).getUserProfile( login );

    StringBuffer xml = new StringBuffer( "      <bugStruct xsi:type=\"ns1:BugStruct\">\r\n" );

    // Standard fields are looked up by Integer key in mFieldTable and read from bs by reflection;
    // keys without an entry are skipped.
    for( int c=1; c<=MainMenu.NUM_FIELDS; c++ ) {
      try {
        Integer i = new Integer(c);
        Field f = (Field)MainMenu.mFieldTable.get(i);
        if( f != null ) {
          String fieldName = f.getName();
          if( showColumn( v, c, fieldName ) ) {
            Object obj = f.get(bs);
            // Fields 7 and 4 get the short date-time format and 13 and 14 the input date format; a
            // null or non-Date value throws inside the try and is written unchanged.
            if( c == 7 || c == 4 ) {
              try {
                obj = ModifyBug.getShortDateTimeFormat( up ).format((java.util.Date)obj);
              } catch( Exception ex ) {}
            } else if( c == 13 || c == 14 ) {
              try {
                obj = ModifyBug.getDateFormatInput( up ).format((java.util.Date)obj);
              } catch( Exception ex ) {}
            }
            xml.append( "        <"+fieldName+" xsi:type=\"xsd:string\">"+ Export.fixValueXML( obj ) +"</"+fieldName+">\r\n" );
          }

          // unique projectsid
          if( c == 1 ) {
            xml.append( "        <mUniqueProjectId xsi:type=\"xsd:string\">"+ Export.fixValueXML( Project.getUniqueProjectId(bs) ) +"</mUniqueProjectId>\r\n" );
            xml.append( "        <mContextId xsi:type=\"xsd:string\">"+ bs.mContextId +"</mContextId>\r\n" );
          }
        }
      } catch( Exception e ) {
        // A failure on one field is logged and the loop goes on with the next one.
        ExceptionHandler.handleException( e );
      }
    }
    // Field names come from the bug's own context configuration, while UserField definitions come
    // from the request's bug manager.
    Hashtable fieldList = ContextManager.getConfigInfo( bs.mContextId ).getHashtable(ConfigInfo.FIELDS);
    BugManager bm = ContextManager.getBugManager( req );
    Hashtable fieldStruct = bm.getFieldTable();
    int numCustomFields = 0;
    StringBuffer custFields = new StringBuffer();
    if( !fieldList.isEmpty() ) {
      Enumeration e = fieldList.elements();
      while(e.hasMoreElements()) {
        String fname = (String)e.nextElement();
        UserField uf = (UserField)fieldStruct.get(fname);
        // Unknown or empty names are skipped. Date-type custom values are held as millisecond
        // strings and converted through new Date(long) before formatting.
        if( uf!=null && fname.length()>0 && showCustomColumn( v, uf.mId ) ) {
          Object value = bs.getUserField(uf);
          fname = Export.fixNameXML( fname );
          // date field
          if( uf.mType == UserField.DATE_TYPE ) {
            try {
              value = ModifyBug.getDateFormatInput( up ).format(new Date(Long.parseLong(""+value)));
            } catch( Exception ex ) {}
          }

          value = Export.fixValueXML( value );

          custFields.append( "          <item xsi:type=\"ns1:CustomField\">\r\n"+
                             "            <Id xsi:type=\"xsd:string\">" + uf.mId + "</Id>\r\n" +
                             "            <Value xsi:type=\"xsd:string\">" + value + "</Value>\r\n" +
                             "          </item>\r\n"
                           );
          numCustomFields++;
        }
      }
    }

    // The customFields element is written only when at least one item was produced, and its
    // arrayType count matches the number of items.
    if( custFields.toString().length() > 0 ) {
      xml.append( "        <customFields soapenc:arrayType=\"ns1:CustomField["+numCustomFields+"]\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"soapenc:Array\">\r\n" );
      xml.append( custFields.toString() );
      xml.append( "        </customFields>\r\n" );
    }

    int numBugEntries = 0;
    StringBuffer bugEntries = new StringBuffer();

    boolean showHistory = false;
    // History is shown when the column list names bugHistory or the showHistory attribute is
    // non-empty; any value other than "false", such as "no", turns it on.
    if( v != null && v.contains( "bugHistory" ) ) showHistory = true;
    if( req.getAttribute( "showHistory" ).length()>0 ) {
      showHistory = true;
      if( "false".equals( req.getAttribute( "showHistory" ) ) ) showHistory = false;
    }

    if( showHistory && bs.mBugHistory != null ) {
      // Maps each escaped custom field name to its last non-null raw value, carrying values
      // forward across entries in history order.
      Hashtable lastValues = new Hashtable();

      for( int i=0; i<bs.mBugHistory.size(); i++ ) {
        BugEntry be = (BugEntry)bs.mBugHistory.elementAt( i );
        bugEntries.append( "          <item xsi:type=\"ns1:BugEntry\">\r\n" );
        bugEntries.append( "            <EntryId xsi:type=\"xsd:string\">"+ Export.fixValueXML( i+1 ) +"</EntryId>\r\n" );

        // Standard fields start at 2 and are read from bs itself; a null value throws inside the
        // try, and that field is then left out of the entry.
        for( int c=2; c<=MainMenu.NUM_FIELDS; c++ ) {
          try {
            Integer id = new Integer(c);
            Field f = (Field)MainMenu.mFieldTable.get(id);
            if( f == null ) continue;
            String fieldName = f.getName();
            if( showColumn( v, c, fieldName ) ) {
              Object obj = f.get(bs);
              if( c == 7 || c == 4 ) {
                try {
                  obj = ModifyBug.getShortDateTimeFormat( up ).format((java.util.Date)obj);
                } catch( Exception ex ) {}
              } else if( c == 13 || c == 14 ) {
                try {
                  obj = ModifyBug.getDateFormatInput( up ).format((java.util.Date)obj);
                } catch( Exception ex ) {}
              }
              bugEntries.append( "            <"+fieldName+" xsi:type=\"xsd:string\">"+ Export.fixValueXML( obj.toString() ) +"</"+fieldName+">\r\n" );
            }
          } catch( Exception ex ) {}
        }
        custFields = new StringBuffer();
        numCustomFields = 0;
        if( !fieldList.isEmpty() ) {
          Enumeration e = fieldList.elements();
          while(e.hasMoreElements()) {
            String fname = (String)e.nextElement();
            UserField uf = (UserField)fieldStruct.get(fname);
            Object value;
            if( uf!=null && fname.length()>0 && showCustomColumn( v, uf.mId ) ) {
              // Custom values come from the entry, and null means the entry did not set that
              // field.
              value = be.getUserField(bs, uf.mId);

              fname = Export.fixNameXML( fname );

              // carry forward the last known value for fields not set in this entry
              if( value == null ) {
                // Carry-forward applies only to plain fields. If entry 1 sets a field to "High"
                // and entry 2 omits it, entry 2 also shows "High". Date, comment and cumulative
                // fields stay null.
                if( uf.mType != UserField.DATE_TYPE && (!uf.mCommentField) && (!uf.mCumulative) ) {
                  value = lastValues.get( fname );
                }
              } else {
                // The raw value is stored before any date conversion, so a later carried-forward
                // value is never already converted.
                lastValues.put( fname, value );
                if( uf.mType == UserField.DATE_TYPE ) {
                  try {
                    value = new Date(Long.parseLong(""+value));
                  } catch( Exception ex ) {}
                }
              }

              value = Export.fixValueXML( value );

              custFields.append( "              <item xsi:type=\"ns1:CustomField\">\r\n                <Id xsi:type=\"xsd:string\">" + uf.mId + "</Id>\r\n" +
                                 "                <Value xsi:type=\"xsd:string\">" + value + "</Value>\r\n" +
                                 "              </item>\r\n"
                               );
              numCustomFields++;
            }
          }
        }
        // Unlike the top-level block, each history entry always gets a customFields element, even
        // when its count is 0.
        bugEntries.append( "            <customFields soapenc:arrayType=\"ns1:CustomField["+numCustomFields+"]\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"soapenc:Array\">\r\n" );
        bugEntries.append( custFields.toString() );
        bugEntries.append( "            </customFields>\r\n" );

        bugEntries.append( "          </item>\r\n" );
        numBugEntries++;
      }

      xml.append( "        <bugHistory soapenc:arrayType=\"ns1:BugEntry["+numBugEntries+"]\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"soapenc:Array\">\r\n" );
      xml.append( bugEntries.toString() );
      xml.append( "        </bugHistory>\r\n" );
    }

    // bugStruct is closed here, so the assign-to options list follows as a sibling element, not a
    // child.
    xml.append( "      </bugStruct>\r\n" );

    String showAssignToOptions = req.getAttribute( "showAssignToOptions" );
    // The options need the caller's profile. Without one, the error entries are written and a
    // short plain string is returned in place of the XML.
    if( showAssignToOptions.length()>0 ) {
      if( up == null ) {
        req.mCurrent.put( "errorMessage", "No Login Info to get profile>" );
        req.mCurrent.put( "SOAP", SoapHandler.getErrorMessage( HttpHandler.subst("No Login info to get profile", req, (Hashtable)null) ));
        req.mCurrent.put( "page", "com.other.error" );
        return "No Login Info";
      }

      Vector groupNames = up.getGroups();
      Vector groups = ContextManager.getBugManager( req ).getGroups(groupNames);

      WorkflowStruct wf = null;
      // A workflow is matched only when NO_WORKFLOW is absent from mCurrent, and a bug whose mId
      // is -1 is treated as new.
      if( req.mCurrent.get( ConfigInfo.NO_WORKFLOW ) == null ) {
        boolean newBug = bs.mId == -1;
        wf = WorkflowStruct.matchNewEntryWf( req, bs, null, newBug );
      }

      // Candidates are the users of the login's groups, copied in SortedEnumeration order into a
      // new vector.
      Vector users = bm.getUsersForGroups( groups );

      if( users != null && users.size()>0 ) {
        Vector sorted = new Vector( users.size() );
        SortedEnumeration se = new SortedEnumeration( users.elements() );
        while ( se.hasMoreElements() ) {
          sorted.add( se.nextElement() );
        }
        users = sorted;
      }

      // A non-empty mAssignedTo flow set from the matched workflow replaces the group-based list
      // entirely.
      if (wf!=null) {
        Vector flowSet = ModifyBug.getFlowSet( "mAssignedTo", wf, null );
        if (flowSet!=null && !flowSet.isEmpty()) {
          users = flowSet;
        }
      }

      xml.append( "      <assignToOptionsList soapenc:arrayType=\"ns1:AssignToOption["+ users.size() +"]\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"soapenc:Array\">\r\n" );
      // Option Ids are positions in SortedEnumeration order starting at 0, so three users get Ids
      // 0, 1 and 2.
      int index = 0;
      SortedEnumeration se = new SortedEnumeration( users.elements() );
      while ( se.hasMoreElements() ) {
        xml.append("        <item>\r\n");
        xml.append("          <Id xsi:type=\"xsd:string\">" + index + "</Id>\r\n");
        xml.append("          <Value xsi:type=\"xsd:string\">" + Export.fixValueXML( se.nextElement() ) + "</Value>\r\n");
        xml.append("        </item>\r\n");
        index = index + 1;
      }
      xml.append( "      </assignToOptionsList>\r\n" );
    }

    return xml.toString();
  }
}
