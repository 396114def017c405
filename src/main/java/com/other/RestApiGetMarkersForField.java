/*
 * Sends one page of bugs from the request's current set definition as a JSON document, with every
 * bug expanded in full. The code first checks that the REST API is enabled and that the bug list
 * is not empty. It then reads the optional paging values and, when the map setting is on, the map
 * field. The JSON is written to a temporary file as it is built, so that each bug's entries can be
 * released after use. The file's stream and a header holding its byte length are then placed in
 * the request.
 */
package com.other;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class RestApiGetMarkersForField implements Action
{
    public void process( Request req )
    {
        if (!AdminRestApi.isRestApiEnabled(req))
        {
            RestHandler.sendError(req,"API Disabled");
            return;
        }
        // This key is removed from the current request values before the set definition and bug
        // list are built, so those calls do not see it.
        req.mCurrent.remove("UseProjectMask");

        BugManager bm = ContextManager.getBugManager(req);
        SetDefinition sd = MainMenu.getSetDefinition(req);

        Vector buglist=ContextManager.getBugManager(req).getBugList(sd,req);

        if ( buglist.isEmpty() )
        {
            RestHandler.sendError(req,"No Bugs matched your query");
            return;
        }
        int groupSize=0;
        int offset=0;
        if (req.mCurrent.get("groupSize")!=null)
        {
            // A missing or unparsable size leaves 0, which the next check turns into the full list
            // size, so the whole list is sent.
            try { groupSize=Integer.parseInt(req.getAttribute("groupSize")); } catch (Exception e) { }
        }
        if (groupSize<=0)
        	groupSize = buglist.size();

        if (req.mCurrent.get("offset")!=null)
        {
            try
            {
                int parsedOffset=Integer.parseInt(req.getAttribute("offset"));
                // An offset that is negative or past the end is ignored and stays 0; with 10 bugs,
                // an offset of 10 falls back to 0.
                if (parsedOffset>=0 && parsedOffset<buglist.size())
                        offset=parsedOffset;
             } catch (Exception e) { }
        }

        int mapFieldId=-1;
        UserField mapField=null;
        String extras="";

        Properties props=ContextManager.getGlobalProperties(req);
        if ("1".equals(props.get("FitAppShowMap")))
        	if (req.mCurrent.get("mapFieldId")!=null)
        	{
        		// If this value cannot be parsed, mapFieldId stays -1, and the search below picks
        		// a field instead.
        		try { mapFieldId=Integer.parseInt(req.getAttribute("mapFieldId")); } catch (Exception e) { }

	        	if (mapFieldId<0)
	        	{
	                // no field id given: use the first marker field
	                SortedEnumeration e=new SortedEnumeration(bm.getIntFldList().keys());

	                while (e.hasMoreElements())
	                {
	                    Double nextId = (Double)e.nextElement();
	                    UserField fld = bm.getField( nextId.doubleValue() );
	                    if (fld.mType==16)
	                    {
	                    	mapField=fld;
	                    	break;
	                    }
	                }
	        	}
	        	else
	        	{
	        		UserField fld = bm.getField( mapFieldId );
                	if (fld.mType==16)
                		mapField=fld;
	        	}

        		// When the search found nothing, the message shows -1 because no id was given.
        		if (mapField==null)
        		{
        			RestHandler.sendError(req,"No map field found for field id: "+mapFieldId);
        			return;
        		}
        		mapFieldId = mapField.mId;
        		// The chosen id is added to the header through extras, so clients learn which
        		// field was used even when they gave no id.
        		extras+=",\"mapFieldId\":\""+mapFieldId+"\"";
        	}

        BufferedWriter writer = null;

        try
        {
            // createTempFile makes the file, so this check is true and the file is removed;
            // FileWriter then creates it again.
            File file = File.createTempFile("restapi", ".stream");
            if ( file.exists() )
                file.delete();
            writer = new BufferedWriter(new FileWriter(file));

            Gson gson=new Gson();
            gson.toJson(sd.mFilterStruct.toString());

            String head = "{\"status\":\"OK\",\"totalCount\":\""+buglist.size()+"\",\"offset\":\""+offset+"\",\"groupSize\":\""+groupSize+"\""+extras+",\"bugStructList\":[";
            int contentLength = head.length();
            writer.write(head);
            int fromIndex = offset;
            int toIndex = buglist.size();
            // The page ends at offset+groupSize or at the list end, whichever comes first: 10
            // bugs, offset 8, size 5 gives items 8 and 9, while offset 2, size 3 gives items 2 to
            // 4.
            if (groupSize<(buglist.size()-offset))
            	toIndex = offset+groupSize;

            List<BugStruct> sublist = buglist.subList(fromIndex, toIndex);

            int count=0;
            for (BugStruct bs:sublist)
            {
                try
                {
                    bs = bm.getFullBug( bs.mId );
                    
                    String next = "{"+RestApiGetId.getJsonBugStruct(bs,req)+"}";
                    // A comma follows each element whose loop index is below the last index of the
                    // sublist.
                    if (count<(sublist.size()-1))
                    	next+=",";
                    contentLength+=next.length();
                    writer.write(next);

                    bs.clearBugEntries(); // save some memory
                    count++;
                }
                catch (Exception ex)
                {
                    // A bug that fails to load or convert is logged and skipped, and the loop
                    // carries on with the next one.
                    ExceptionHandler.handleException(ex);
                }
            }

            // Write the closing tags.
            String foot = new String("]}");
            contentLength += foot.length();
            writer.write(foot);

            writer.close();
            // The header uses the byte length of the finished file, read after close, instead of
            // the running character count.
            contentLength = (int) file.length();

            // The stream is opened before the delete; if the platform refuses to delete an open
            // file, the file is removed when the JVM exits instead.
            InputStream is = new FileInputStream(file);
            if ( !file.delete() )
                file.deleteOnExit();
            req.mCurrent.put("RAWINPUTSTREAM",is);
            req.mCurrent.put("SOAP",RestHandler.getJsonHead(contentLength));
        }
        catch (Exception ex) {ExceptionHandler.handleException(ex);
        }
    }
}
