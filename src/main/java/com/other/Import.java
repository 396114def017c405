package com.other;

/** Final step of the import process.
 * Currently it only answers with a plain text message naming the file.
 * @see ImportCheck
 */
public class Import
    implements Action
{

    public Import()
    {
    }

    /** Checks for admin permission and sends back a raw plain text response
     * naming the file to import.
     */
    public void process( Request req )
    {
        // Callers without ADMIN in the long-term session are sent to the error page, and nothing
        // is written to RAW.
        if( req.mLongTerm.get("ADMIN") == null )
        {
            req.mCurrent.put("page","com.other.error");
            req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
            return;
        }
        
        String filename = (String)req.mCurrent.get("filename");
        
        String ret = "Import.java to be implemented here using --> " + filename;
        
        // RAW carries the whole HTTP response, so the header must end with a blank line.
        // Content-Length is the character count of ret.
        String header = HttpHandler.HTTP_OK + "Content-Type: text\r\n" +
                        "Content-Length: " + ret.length() + "\r\n\r\n";
        
        req.mCurrent.put("RAW",header+ret);
    }
}
