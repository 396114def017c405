/*
 * Checks an uploaded CSV file before import and builds the HTML summary shown to an administrator.
 * process reads the upload, parses it into mRows with row 0 as the header, builds the lists of
 * known default and custom field names, matches the header row against them, and runs every data
 * value through ImportConfirm.checkFieldValue, in that order, since each step reads what the one
 * before stored. Warnings gathered in mErrorString are appended to mCheckString, which is put in
 * the request as checkString. The raw contents and file name are kept in the long term session,
 * and setImportInfo and getImportInfo save and restore the parsed state there.
 */
package com.other;

import com.Ostermiller.util.ExcelCSVParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Performs the import verification process.
 * The uploaded CSV file is read and parsed into the member variable mRows.<br>
 * Select boxes are built listing the default and custom fields, split into
 * those found in the header row and those ignored. Header columns that match
 * no known field are reported as skipped, and each value is checked with
 * ImportConfirm.checkFieldValue.<br>
 * The uploaded contents and file name are kept in the long term session
 * for the next phase, Import.
 * @see Import
 * @see ImportConfirm#checkFieldValue
*/
public class ImportCheck implements Action
{
    public static final int NOTHING = 0;
    public static final int IN_FIELD = 1;
    public static final int IN_QUOTED_FIELD = 2;
    public static final String IMPORT_CONTENTS = "IMPORT_CONTENTS";
    public static final String IMPORT_FILENAME = "IMPORT_FILENAME";
    /**
     * Prefix a header may carry before a field name; such a column still counts as found for that
     * field, and checkHeaders strips it before the lookup.
     */
    public static final String HISTORICAL = "[H]";
    /**
     * Header name that checkHeaders accepts without matching it against the known fields.
     */
    public static final String ENTRY_ID = "Entry ID";

    /**
     * Parsed lines, each a Vector of Strings, with element 0 as the header row; it must be created
     * before readImportFile adds to it, as process does.
     */
    public Vector mRows;
    /**
     * Every default title and custom field name built by createValidHeaderList; headers and values
     * are checked against it.
     */
    public Vector mPossibleHeaderValues;
    /**
     * Count of all parsed lines including the header, so data rows run from 1 to mLineCount - 1.
     */
    public int mLineCount;
    public int mHeaderCount;
    /**
     * HTML summary built up across the steps; process prepends the file name and counts at the
     * end.
     */
    public StringBuffer mCheckString;
    /**
     * Header warnings from checkHeaders, appended to mCheckString only when not empty.
     */
    public StringBuffer mErrorString;



    public ImportCheck()
    {
    }

    /**
     * Appends one Vector per CSV line to mRows and counts the lines. Any parser exception is
     * handed to ExceptionHandler and stops the reading, leaving the lines read so far in mRows.
     */
    public void readImportFile(String contents)
    {
        try
        {
            ExcelCSVParser parser = new ExcelCSVParser(new StringReader(contents));
            Vector vRow=null;
            String[] line;
            mLineCount=0;
            while ((line=parser.getLine()) != null) {
                if (mRows.size()==1)
                {
                    mHeaderCount = line.length;
                }
                vRow=new Vector();
                for(int i=0; i<line.length; i++) {
                    vRow.add(line[i]);
                }
                mRows.addElement(vRow);
                mLineCount++;
            }
        }
        catch(Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }




    public void createValidHeaderList(Request req)
   {
       // The field list is cloned so the heading keys added below do not change the table held by
       // the bug manager.
       Hashtable mFields = (Hashtable)ContextManager.getBugManager(req).getFldList().clone();
        Vector toAdd = new Vector();
        Enumeration e = mFields.elements();
        while( e.hasMoreElements() )
        {
            UserField uf = (UserField)e.nextElement();
            // custom fields contribute their column headings as well
            if( uf.mType == UserField.CUSTOM_TYPE )
            {
                // Headings are asked for by index from 1 upward; the loop stops at the first null
                // or empty heading, or at one already collected, so a heading shared with an
                // earlier field also ends this field's run.
                int c = 1;
                String heading = uf.getCustomUserField().customColumnHeading(null,c);
                while( (heading != null)&&(heading.length() > 0)&&(!toAdd.contains(heading))  )
                {
                    toAdd.add( heading );
                    c++;
                    heading = uf.getCustomUserField().customColumnHeading(null,c);
                }
            }
        }
        for( int i = 0; i < toAdd.size(); i++ )
        {
            Object header = toAdd.get(i);
            // A heading that is already a key keeps its existing value; new ones get a placeholder
            // value, since only the keys are used afterwards.
            if( !(mFields.get(header) != null) )
            {
                mFields.put( header, "1" );
            }
        }
        // The keys, field names plus custom headings, become the custom list; the cast in the
        // overload needs every key to be a String.
        createValidHeaderList(req,MainMenu.mTitleTable.elements(), mFields.keys());
   }



    /**
     * Requires mRows to hold at least a header row. Each name is listed under Found when the
     * header row has it exactly or with the [H] prefix, otherwise under Ignored, and is added to
     * mPossibleHeaderValues either way. An empty select box gets a single [None] option.
     */
    public void createValidHeaderList(Request req,Enumeration defaultFieldNames,Enumeration customFields)
    {
        mPossibleHeaderValues = new Vector();
        Vector vHeaderRow = (Vector)mRows.elementAt(0);
        mCheckString.append("<p><table><tr><td><SUB sDefaultField> - </td><td>Found: </td><td><select name=defaultFound>\n");
        StringBuffer ignored = new StringBuffer("<tr><td></td><td>Ignored: </td><td><select name=defaultIgnored>\n");
        boolean foundEmpty = true;
        boolean ignoredEmpty = true;
        Vector subbedTitles = new Vector();
        while (defaultFieldNames.hasMoreElements())
        {
            // Titles are substituted before sorting so they sort by their shown text, then
            // substituted again below.
            subbedTitles.addElement(HttpHandler.subst((String)defaultFieldNames.nextElement(),req,null));
        }
        SortedEnumeration eTitleValues = new SortedEnumeration(subbedTitles.elements());
        while(eTitleValues.hasMoreElements())
        {
            String code = (String)eTitleValues.nextElement();
            String value = HttpHandler.subst(code,req,null);
            // A title whose substitution gives the text null is left out of both lists and of the
            // known names.
            if( value.equals("null") )
                continue;
            mPossibleHeaderValues.addElement(value);
            if(!(vHeaderRow.contains(value)||vHeaderRow.contains(HISTORICAL+value)))
            {
                ignored.append("<option>" + value + "\n");
                ignoredEmpty = false;
            }
            else
            {
                mCheckString.append("<option>" + value + "\n");
                foundEmpty = false;
            }
        }
        String noneOption = "<option>[None]\n";
        if(foundEmpty)
            mCheckString.append(noneOption);
        if(ignoredEmpty)
            ignored.append(noneOption);
        mCheckString.append("</select></td></tr>\n");
        ignored.append("</select></td></tr>\n");
        mCheckString.append(ignored.toString());

        foundEmpty = true;
        ignoredEmpty = true;
        mCheckString.append("<tr><td><SUB sCustomField> - </td><td>Found: </td><td><select name=customFound>\n");
        ignored = new StringBuffer("<tr><td></td><td>Ignored: </td><td><select name=customIgnored>\n");

        // Custom names come in the enumeration's own order, unsorted.
        while(customFields.hasMoreElements())
        {
            String name = (String)customFields.nextElement();
            mPossibleHeaderValues.addElement(name);
            if(!(vHeaderRow.contains(name)||vHeaderRow.contains(HISTORICAL+name)))
            {
                ignored.append("<option>" + name + "\n");
                ignoredEmpty = false;
            }
            else
            {
                mCheckString.append("<option>" + name + "\n");
                foundEmpty = false;
            }
        }
        if(foundEmpty)
            mCheckString.append(noneOption);
        if(ignoredEmpty)
            ignored.append(noneOption);
        mCheckString.append("</select></td></tr>\n");
        // Only this custom Ignored row closes the table opened for the default fields.
        ignored.append("</select></td></tr></table>\n");
        mCheckString.append(ignored.toString());

    }


    /**
     * Must run after createValidHeaderList, since it looks each header up in
     * mPossibleHeaderValues.
     */
    public void checkHeaders(Request req)
    {
        Vector vRow = (Vector)mRows.elementAt(0);
        for(int c = 0; c < vRow.size(); c++)
        {
            String sHeader = (String)vRow.elementAt(c);
            if( req.mCurrent.get("eventImportCsvFieldMapping") != null )
            {
                EventStruct es = (EventStruct)req.mCurrent.get("eventImportCsvFieldMapping");
                String origName = sHeader;
                // The mapped name is written back into the header row, so checkInfo reads the
                // mapped names, while the Found and Ignored lists were already built from the
                // original names.
                sHeader = es.mapImportedCsvFieldName(req,sHeader);
                vRow.set(c,sHeader);
                ExceptionHandler.addMessage("Event "+es.mEventName+" is mapping CSV export field names: "+origName+" -> "+sHeader);
            }
            if(ENTRY_ID.equals(sHeader)) 
            {
                // the entry id column is always accepted
                continue;
            }
            // The prefix is removed only when it starts the header, and only for this lookup; the
            // row keeps the prefixed name.
            if( sHeader.indexOf(HISTORICAL) == 0 )
                sHeader = sHeader.substring(HISTORICAL.length());
            if(!mPossibleHeaderValues.contains(sHeader))
            {
                mErrorString.append("<SUB sConfirmWARNING>: [ " + sHeader + " ] <SUB sColumnSkipped><BR>\n");
            }
        }
    }


    /**
     * Writes an MBAOSMarker upload into a byte buffer and turns it into text with a high byte of
     * 0, so each byte becomes the character with the same value from 0 to 255. Returns an empty
     * string if writing fails, and the upload's toString for any other object.
     */
    public static String getImportContentsx( Object upload )
    {
        if( upload instanceof MBAOSMarker )
        {
            try
            {
                ByteArrayOutputStream bigOutputStream = new ByteArrayOutputStream();
                ((MBAOSMarker)upload).write( new DataOutputStream( bigOutputStream ));
                return bigOutputStream.toString(0);
            }
            catch( Exception e )
            {
                ExceptionHandler.handleException(e);
                return "";
            }
        }
        return upload.toString();
    }


    /**
     * Walks data rows 1 to mLineCount - 1, skipping empty ones, and checks each value against its
     * header column. Values of known headers are put in req.mCurrent under the header name, so a
     * later row replaces an earlier one and the last row's values remain.
     */
    public void checkInfo(Request req)
    {
        String status = "Imported";
        String sHeader = "";
        String sValue = "";
        Vector vHeaderRow = (Vector)mRows.elementAt(0);
        ContextManager.getBugManager(req);
        ContextManager.getConfigInfo(req);
        for(int row = 1; row < mLineCount; row++)
        {
            Vector vRow = (Vector)mRows.elementAt(row);
            if(vRow.size() == 0)
                continue;
            for(int h = 0; h < vHeaderRow.size(); h++)
            {
                sHeader = (String)vHeaderRow.elementAt(h);
                if(h < vRow.size())
                {
                    sValue = (String)vRow.elementAt(h);
                    sValue = ImportConfirm.checkFieldValue(req,sHeader, sValue);

                    // A header kept with the [H] prefix does not match here, so its value is
                    // checked but not stored.
                    if(mPossibleHeaderValues.contains(sHeader))
                        req.mCurrent.put(sHeader, sValue);
                }
                else
                {
                    req.mCurrent.remove(sHeader);
                    mCheckString.append("**Warning** Line " + row + " only has " + vRow.size() + " fields<BR>\n");
                }
            }

        }

    }



    public void process(Request req)
    {
        // Access is allowed with the ADMIN session flag or when the importAdminGroups check
        // returns any group.
        Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(req,"importAdminGroups");

        if( ( req.mLongTerm.get("ADMIN") == null )&&( adminGroups.isEmpty() ) )
        {
            req.mCurrent.put("page","com.other.error");
            req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.getAdminSelectMenu( req );
        // State is reset on every call so nothing from an earlier upload carries into this check.
        mRows = new Vector();
        mCheckString = new StringBuffer("");
        mErrorString = new StringBuffer("");
        String filename = req.getAttribute("uploadFilename");
        String contents = getUploadContents(req);
        // When the upload is missing, getUploadContents has already set an error page; this branch
        // replaces it with the import page and its own message.
        if( contents == null || contents.length() <= 0 )
        {
            req.mCurrent.put("errorMessage","<B>Invalid File / URL </B>");
            req.mCurrent.put("page","com.other.AdminDataImport");
            return;
        }
        // The order matters: each step reads what the previous one stored in mRows,
        // mPossibleHeaderValues or mCheckString.
        readImportFile( contents );
        createValidHeaderList(req);
        checkHeaders(req);
        checkInfo(req);
        if( mErrorString.length() > 0 )
        {
            mErrorString.insert(0,"<SUB sErrorsFollow> : <BR>\n");
            mCheckString.append(mErrorString.toString());
        }
        mCheckString.insert(0, "<SUB sConfirmLines> [" + mLineCount +
            "] , <SUB sConfirmFields> [" + mHeaderCount +"]<BR>\n");
        // Inserted at 0 after the counts line, so the file name comes first, then the counts, then
        // the lists and warnings.
        mCheckString.insert(0, "ReadImportFile --> " + filename + "<BR>\n");
        req.mCurrent.put("checkString", mCheckString.toString());
        // Kept in the long term session for the following import step.
        req.mLongTerm.put( IMPORT_CONTENTS,  contents  );
        req.mLongTerm.put( IMPORT_FILENAME, filename );
    }

    /**
     * Saves the parsed state in the long term session so a later request can restore it with
     * getImportInfo.
     */
    public void setImportInfo(Request req)
    {
        req.mLongTerm.put("mRows", mRows);
        req.mLongTerm.put("mPossibleHeaderValues", mPossibleHeaderValues);
        req.mLongTerm.put("mLineCount", new Integer(mLineCount));
        req.mLongTerm.put("mHeaderCount", new Integer(mHeaderCount));
    }


    /**
     * Needs setImportInfo to have run in this session; a missing count fails when it is unboxed.
     */
    public void getImportInfo(Request req)
    {
        mRows = (Vector)req.mLongTerm.get("mRows");
        mPossibleHeaderValues = (Vector)req.mLongTerm.get("mPossibleHeaderValues");
        mLineCount = ((Integer) req.mLongTerm.get("mLineCount")).intValue();
        mHeaderCount = ((Integer) req.mLongTerm.get("mHeaderCount")).intValue();
    }

    /**
     * Works like getImportContentsx, but a missing upload sets the error page and returns null,
     * and a write failure is logged and returns an empty string.
     */
    public static String getUploadContents( Request req )
    {
        Object obj = req.mCurrent.get("upload");
        String contents = "";
        if( obj == null )
        {
            req.mCurrent.put("page","com.other.error");
            req.mCurrent.put("errorMessage","Empty file ??");
            return null;
        }
        if( obj instanceof MBAOSMarker )
        {
            try
            {
                ByteArrayOutputStream bigOutputStream = new ByteArrayOutputStream();
                ((MBAOSMarker)obj).write( new DataOutputStream( bigOutputStream ));
                contents = bigOutputStream.toString(0);
            }
            catch( Exception e )
            {
                ExceptionHandler.handleException(e);
            }
        }
        else
        {
            contents = obj.toString();
        }
        return contents;
    }
}
