/*
 * Answers a connection test with JSON that lists the contexts the login may use through the REST
 * API. It also reports the default context, the session id and the version. A context is listed
 * only when its enableRestApi property is set and the caller either has a valid session or passes
 * authentication for that context. Each listed context comes with its labels, date formats, map
 * flag and skin color. The static helpers build the JSON body of a single bug: they filter fields
 * by a requested column list, format dates with the user's profile, and may add history entries
 * and assignee choices. old loads one bug by id, runs the permission checks and sends that body.
 */
package com.other;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class RestApiTestConnection implements Action
{
    
    @Override
    public void process(Request req)
    {
        if (!AdminRestApi.isRestApiEnabled(req))
        {
            RestHandler.sendError(req,"API Disabled");
            return;
        }
        
    	// The login's contexts arrive as Integer ids; the default context is looked up for the
    	// same login.
    	Vector contextList = ContextManager.getInstance().getContextsForUser(req.getAttribute("login"));
    	Hashtable contexts = new Hashtable<Integer,Hashtable>();
    	
    	int defaultContext = ContextManager.getInstance().getDefaultContextId(req.getAttribute("login"));
    	
    	for (int c=0;c<contextList.size();c++)
    	{
    		Integer nextContextId = (Integer)contextList.elementAt(c);
    		Properties props = ContextManager.getGlobalProperties(nextContextId.intValue());
    		// Contexts without the enableRestApi property are left out, whatever the caller's
    		// rights.
    		if (props.get("enableRestApi")==null)
    			continue;
    		
    		Context nextContext = ContextManager.getInstance().getContext(nextContextId);
    		// A valid session skips the password check; otherwise the login and password must
    		// authenticate against each context on its own, so a caller may get only some of its
    		// contexts.
    		if ((req.mLongTerm.get("VALIDSESSION")!=null)||Login.authenticate(req.getAttribute("login"),req.getAttribute("password"),nextContextId.intValue()))
    		{
    			String contextTitle = nextContext.getTitleOrBugString();
    			Hashtable h = new Hashtable();
    			h.put("contextId", nextContextId);
    			h.put("contextTitle", contextTitle);

	            ConfigInfo nextCi = ContextManager.getConfigInfo(nextContextId.intValue());
	            Hashtable strings = AdminLanguage.getLanguage(nextCi, null);
	            h.put("sBug",strings.get("sBug"));
	            h.put("sDateFormatInput",strings.get("sDateFormatInput"));
	            h.put("sDateFormat",strings.get("sDateFormat"));
	            // showMap becomes a JSON boolean that is true only when FitAppShowMap is exactly
	            // "1", the same test used for the map field elsewhere.
	            if ("1".equals(props.get("FitAppShowMap")))
	            	h.put("showMap",true);
	            else
	            	h.put("showMap",false);
	            // The skin colors are keyed by the context id as a string.
	            h.put("skinBackground", Dashboard.mSkinColors.get(nextContextId + ""));

    			contexts.put(nextContextId, h);
    		}
    	}
    	
    	Gson gson = new Gson();
    	
    	Hashtable appInfo = new Hashtable();
    	appInfo.put("defaultContext",defaultContext);
    	appInfo.put("sessionId",req.mSessionId);
        // Gson turns the Hashtables into JSON objects, and the contextList keys are the context
        // ids.
        RestHandler.sendResponse(req,"{\"status\":\"OK\", \"version\": \""+BugTrack.mVersion+"\",\"appInfo\": "+gson.toJson(appInfo)+",\"contextList\": "+gson.toJson(contexts)+"}");
    }
    
    public void old(Request req)
    {
        // Loads one bug by its numeric id or unique id, checks the caller's permissions and sends
        // its JSON body wrapped with status OK.
        Object content = req.mCurrent.get ( "mId" );
        long id = -1;
        BugStruct bs = null;

        BugManager bm = ContextManager.getBugManager( req );
        if ( content != null )
        {
            // The incoming id is first mapped through getIdByUniqueId, and the result must parse
            // as a long or the request fails with the id error.
            String newId = ModifyBug.getIdByUniqueId( content.toString(),bm.mContextId );
            try
            {
                id = Long.parseLong( newId );
            }
            catch ( Exception ex )
            {
                ExceptionHandler.handleException( ex );
                RestHandler.sendError(req,"GetId requires an integer Id or a unique Id string.");
                return;
            }
            try
            {
                // Data-access failures send the bug manager's data-access error text rather than
                // the exception message.
                bs = bm.getFullBug( id );

            }
            catch ( SelroriaDataAccessException adae )
            {
                ExceptionHandler.handleException( adae );
                RestHandler.sendError(req,bm.getDataAccessError());
                return;
            }
            catch ( Exception e )
            {
                ExceptionHandler.handleException( e );
                RestHandler.sendError(req,bm.getDataAccessError());
                return;
            }


            if ( bs == null )
            {
                RestHandler.sendError(req,"Bug does not exist.");
                return;
            }

            Vector secFilters = ( Vector ) req.mLongTerm.get( "SECFILTER" );
            // The check is refused only when security filters exist for the session, no bypass
            // applies to this bug and the bug fails those filters.
            if ( secFilters != null &&
                    ! FilterStruct.checkSecurityBypass( req, bs ) &&
                    ! FilterStruct.bugPassesFilters( secFilters, bs, req ) )
            {
                // The same error is sent either way; in addition, when the request came from
                // SubmitBug for this same bug, errorMessage is also set in the request.
                if ( "com.other.SubmitBug".equals( req.getAttribute( "origPage" ) ) &&
                 req.getAttribute("mId").equals(""+bs.mId) )
                 {
                    req.mCurrent.put( "errorMessage",  "<SUB sWarnNoPermission>" );
                    RestHandler.sendError(req,"<SUB sWarnNoPermission>");
                    return;
                }
                RestHandler.sendError(req,"<SUB sWarnNoPermission>");
                return;
            }

            if(!CardiganGroupings.checkCardiganPermissions(req,bs))
            {
                RestHandler.sendError(req,"<SUB sWarnNoPermission>");
                return;
            }


            String login = req.getAttribute( "login" );
            UserProfile up = ContextManager.getBugManager(bs.mContextId).getUserProfile( login );

            String showAssignToOptions = req.getAttribute("showAssignToOptions");
            // Assignee options need the user's groups, so a request for them without a profile
            // fails here, before getJsonBugStruct would read the profile.
            if ( showAssignToOptions.length()>0 && up==null)
            {
                RestHandler.sendError(req,"No login info to get profile for assignedTo options.");
                return;
            }


            if ( bs != null )
            {
                String bugStruct = getJsonBugStruct(bs,req);
                RestHandler.sendResponse(req,"{\"status\":\"OK\","+bugStruct+"}");
            }
            else
            {
                RestHandler.sendError(req,"Bug does not exist.");
            }
        }
        else
        {
            RestHandler.sendError(req,"GetId requires an integer Id or a unique Id string.");
        }
    }

    /**
     * Custom field columns may be named by 100 plus the field id or by "field" plus the id; field
     * 5 matches "105" or "field5".
     */
    public static boolean showCustomColumn(Vector v,int fieldId)
    {
        return showColumn(v,100+fieldId,"field"+fieldId);
    }

    /**
     * A null column list means no filter, so every field is shown; otherwise the field must appear
     * by number or by name.
     */
    public static boolean showColumn(Vector v,int field,String fieldName)
    {
        if (v!=null)
        {
            if (v.contains(""+field) || v.contains(fieldName))
                return true;
            else
                return false;
        }
        return true;
    }

    // return only bugStruct contents.
    public static String getJsonBugStruct(BugStruct bs,Request req)
    {
        Vector v = req.getAttributesAsVector("mColumn");
        // A single comma-joined entry such as "1,4,field5" is split into three column entries.
        if (v!=null&&v.size()==1)
        {
            String first=v.firstElement().toString();
            if (first.indexOf(",")>=0)
                v=Util.string2Vector(first,",");
        }

        if (v!=null&&v.isEmpty())
            v=null;
        // If no entry is a known field name or a number, the list is dropped and every column is
        // shown; ["foo"] therefore shows all fields. Hashtable.contains checks values, so names
        // are matched against the table's values.
        if (v!=null)// keep the column list only if at least one option is valid.
        {
            boolean found=false;
            for (int i=0;i<v.size();i++)
            {
                String next=""+v.get(i);
                try
                {
                    if (MainMenu.mFieldNameTable.contains(next))
                    {
                        found=true;
                        break;
                    }
                    else
                    {
                        Double.valueOf(Double.parseDouble(next));
                        found=true;
                        break;
                    }
                }
                catch (Exception e)
                {
                }
            }
            if (!found)
                v=null;
        }

        String login = req.getAttribute( "login" );
        UserProfile up = ContextManager.getBugManager(bs.mContextId).getUserProfile( login );

        // The result is a "bugStruct" key with its object, and no outer braces; old wraps it in an
        // object that also holds the status.
        StringBuffer xml = new StringBuffer( "\"bugStruct\":{\r\n" );
        for ( int c = 1; c <= MainMenu.NUM_FIELDS; c++ )
        {
            try
            {

                Integer i = new Integer( c );
                // Standard fields are read by reflection, with field numbers 1 to NUM_FIELDS
                // mapped to Field objects; numbers with no entry are skipped.
                Field f = ( Field ) MainMenu.mFieldTable.get( i );
                if ( f != null )
                {
                    String fieldName = f.getName();
                    if (showColumn(v,c,fieldName))
                    {
                        Object obj = f.get( bs );

                        // Fields 4 and 7 are formatted with the profile's short date-time format
                        // and fields 13 and 14 with its input date format. If formatting fails,
                        // for example on a null value, the raw value is kept.
                        if ( c == 7 || c == 4 )
                        {
                            try
                            {
                                obj = ModifyBug.getShortDateTimeFormat(up).format( ( Date ) obj );
                            }
                            catch ( Exception e )
                            {}
                        }
                        else if ( c == 13 || c == 14 )
                        {
                            try
                            {
                                obj = ModifyBug.getDateFormatInput(up).format( ( Date ) obj );
                            }
                            catch ( Exception e )
                            {}
                        }
                        xml.append( "\"" + fieldName + "\":" + "\"" + RestHandler.fixValueJSON( obj )  + "\",\r\n");
                    }

                    // The unique project id and context id are added after field 1 whether or not
                    // field 1 passed the column filter, so they are always present.
                    if (c==1)
                    {
                        xml.append( "\"mUniqueProjectId\":\"" + RestHandler.fixValueJSON(Project.getUniqueProjectId(bs))  + "\",\r\n");
                        xml.append( "\"mContextId\":\"" + bs.mContextId  + "\",\r\n" );
                    }
                }

            }
            catch ( Exception e )
            {
                // A failure on one field is logged, and the remaining fields are still written.
                ExceptionHandler.handleException( e );
            }
        }

        // The field names come from the bug's own context configuration, but they are resolved to
        // UserField objects through the request's bug manager table.
        Hashtable fieldList = ContextManager.getConfigInfo(bs.mContextId).getHashtable( ConfigInfo.FIELDS );

        // build a lookup of names -> internal indeces for user fields
        BugManager bm = ContextManager.getBugManager(req);
        Hashtable fieldStruct = bm.getFieldTable();

        int numCustomFields = 0;
        if ( !fieldList.isEmpty() )
        {
            String fname;
            Enumeration e = fieldList.elements();
            while ( e.hasMoreElements() )
            {
                 fname = ( String ) e.nextElement();
                 UserField uf = ( UserField ) fieldStruct.get( fname );
                 if ( uf != null )
                 {
                    if ( fname.length() > 0 )
                    {
                        if (!showCustomColumn(v,uf.mId))
                            continue;

                        Object value = bs.getUserField( uf );
                        fname = Export.fixNameXML( fname );

                        // Date-type custom values hold a millisecond count and are formatted with
                        // the input date format; a value that cannot be parsed stays as it is.
                        if ( uf.mType == UserField.DATE_TYPE )
                        {
                            try
                            {
                                value = ModifyBug.getDateFormatInput(up).format(  new Date( Long.parseLong( "" + value ) ) );
                            }
                            catch ( Exception ex )
                            {}
                        }

                        value = RestHandler.fixValueJSON(value);
                        // Custom fields are keyed by "field" plus their id, not by name.
                        xml.append( "\"field"+uf.mId + "\":" + "\"" +  value+"\",\r\n" );
                        numCustomFields++;
                    }
                }
            }
        }

        boolean showHistory = false;
        if (v!=null&&v.contains("bugHistory"))
            showHistory = true;
        // Any non-empty showHistory value other than "false" turns history on; "false" turns it
        // off even if the column list asks for bugHistory.
        if ( req.getAttribute( "showHistory" ).length()>0)
        {
        	showHistory=true;
        	if ("false".equals(req.getAttribute( "showHistory" )))
        		showHistory=false;
        }

        if ( showHistory )
        {

            xml.append( "\"mBugHistory\":[\r\n" );

            // fill in null custom field values with the last state from history,
            // otherwise null values would show the current bug value.
            if ( bs.mBugHistory != null )
            {
                // Holds the last non-null value of each custom field seen so far, so that later
                // entries with no value repeat the earlier state.
                Hashtable lastValues = new Hashtable();
                for ( int i = 0; i < bs.mBugHistory.size(); i++ )
                {
                    BugEntry be = ( BugEntry ) bs.mBugHistory.elementAt( i );

                    xml.append( "{\r\n" );
                    // Entry ids are 1-based positions in the history list.
                    xml.append( "\"EntryId\":"  + "\"" +  RestHandler.fixValueJSON(i + 1) +"\",\r\n" );

                    // History starts at field 2 and uses the history field table rather than the
                    // bug field table.
                    for ( int c = 2; c <= MainMenu.NUM_FIELDS; c++ )
                    {
                        try
                        {
                            Integer id = new Integer( c );
                            Field f = ( Field ) MainMenu.mHistoryFieldList.get( id );
                            if ( f != null )
                            {
                                String fieldName = f.getName();
                                if (showColumn(v,c,fieldName))
                                {
                                    Object obj = f.get( be );
                                    if ( c == 7 || c == 4 )
                                    {
                                        try
                                        {
                                            obj = ModifyBug.getShortDateTimeFormat(up).format( ( Date ) obj );
                                        }
                                        catch ( Exception e )
                                        {}
                                    }
                                    else if ( c == 13 || c == 14 )
                                    {
                                        try
                                        {
                                            obj = ModifyBug.getDateFormatInput(up).format( ( Date ) obj );
                                        }
                                        catch ( Exception e )
                                        {}
                                    }
                                    // A null value throws on toString here, and the empty catch
                                    // skips it, so that field's key is left out of this entry.
                                    xml.append( "\""+fieldName+"\":" + "\"" +  RestHandler.fixValueJSON(obj.toString()) +"\",\r\n" );
                                }
                            }
                        }
                        catch ( Exception e )
                        {}
                    }
                    if ( !fieldList.isEmpty() )
                    {
                        String fname;
                        Enumeration e = fieldList.elements();
                        while ( e.hasMoreElements() )
                        {
                             fname = ( String ) e.nextElement();
                             UserField uf = ( UserField ) fieldStruct.get( fname );
                             if ( uf != null )
                             {
                                if ( fname.length() > 0 )
                                {
                                    if (!showCustomColumn(v,uf.mId))
                                        continue;

                                    Object value = be.getUserField( bs,uf.mId );
                                    fname = Export.fixNameXML( fname );
                                    if ( value == null )
                                    {
                                        // Date, comment and cumulative fields are not carried
                                        // forward, so for them a null stays null.
                                        if ( uf.mType != UserField.DATE_TYPE && !uf.mCommentField && !uf.mCumulative )
                                            value = lastValues.get( fname );
                                    }
                                    else
                                    {
                                        lastValues.put( fname, value );
                                        if ( uf.mType == UserField.DATE_TYPE )
                                        {
                                            try
                                            {
                                                // History dates become Date objects rather than
                                                // being formatted with the profile's date format,
                                                // unlike the current-value section.
                                                value = new Date( Long.parseLong( ""+value ) );
                                            }
                                            catch ( Exception ex )
                                            {}
                                        }
                                    }
                                    value = RestHandler.fixValueJSON(value);
                                    xml.append( "\"field"+uf.mId+"\":" + "\"" +  value +"\",\r\n" );
                                }
                            }
                        }
                    }
                    // The last field of each entry ends with a comma, which must be removed before
                    // the entry closes for the JSON to stay valid.
                    xml=xmlRemoveLastComma(xml);

                    String comma = "";
                    if ( i<(bs.mBugHistory.size()-1) )
                        comma = ",";
                    xml.append( "}" + comma + "\r\n");
                }
            }
            xml.append( "]" );
        }
        else
        {
            // Without history, the last field written still carries a trailing comma, which is
            // removed before the bugStruct object closes.
            xml=xmlRemoveLastComma(xml);
        }

        xml.append( "}\r\n");

        String showAssignToOptions = req.getAttribute("showAssignToOptions");

        // This branch reads the user's profile, so callers must make sure one exists when they ask
        // for options.
        if ( showAssignToOptions.length()>0)
        {
            Vector groupNames = up.getGroups();
            Vector groups = ContextManager.getBugManager( req ).getGroups( groupNames );

            // include the set of possible assignedTo users for this bug, apply workflow
            // to narrow down the list.

            WorkflowStruct wf=null;
            if (req.mCurrent.get(ConfigInfo.NO_WORKFLOW)==null)
            {
                // An id of -1 is treated as a new bug when the workflow is matched; setting
                // NO_WORKFLOW skips the workflow step entirely.
                boolean newBug = (bs.mId==-1);

                wf = WorkflowStruct.matchNewEntryWf( req, bs, null, newBug );
            }

            ExceptionHandler.addMessage( "showAssignToOptions checking groups : " + Util.vector2String( groups ) + "\n" );

            Vector users = bm.getUsersForGroups( groups );

            ExceptionHandler.addMessage( "users: " + Util.vector2String( users ) );

            if ( users != null && users.size() > 0 )
            {
                Vector sorted = new Vector( users.size() );
                SortedEnumeration se = new SortedEnumeration( users.elements() );
                while( se.hasMoreElements() )
                sorted.add( se.nextElement() );
                users = sorted;
            }

            if ( wf != null )
            {
                // A non-empty workflow set of assignees replaces the group-derived list.
                Vector flowSet = ModifyBug.getFlowSet( "mAssignedTo", wf, null );
                if ( flowSet != null && !flowSet.isEmpty() )
                users = flowSet;
            }

            // The list goes after the closed bugStruct object, so it starts with a comma and
            // becomes a sibling key in the caller's wrapping object.
            xml.append( ",\"assignedToOptionsList\":[" +
            "\r\n" );
            int index = 0;
            SortedEnumeration se = new SortedEnumeration( users.elements() );
            while( se.hasMoreElements() )
            {
                String next = ( String ) se.nextElement();
                
                // Each id is the option's position in the sorted output, counting from 0, not an
                // id from the data.
                xml.append( "{\"id\":\""+index+"\",\"value\":\""+RestHandler.fixValueJSON(next)+"\"}" );

                if ( se.hasMoreElements() )
                xml.append(",");
                index++;
            }
            xml.append("]\r\n");

        }
        return xml.toString();
    }

    /**
     * Replaces a trailing ",\r\n" with "\r\n" in a new buffer, so callers must use the returned
     * value. For example, "\"a\":\"1\",\r\n" becomes "\"a\":\"1\"\r\n". The buffer must be at
     * least three characters long.
     */
    public static StringBuffer xmlRemoveLastComma(StringBuffer xml)
    {
        if (",\r\n".equals(xml.substring(xml.length()-3)))
                xml= new StringBuffer(xml.substring(0,xml.length()-3)+"\r\n");
        return xml;
    }

}
