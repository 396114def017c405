/*
 * Serves type-ahead suggestions and field lookups for a request, writing a JavaScript or HTML
 * fragment into the request's "JS" entry. loadConfig reads cornerSuggest.cfg into static tables
 * (field mappings, dropdown flags, field sets, suggest formats) and picks the data source type.
 * getListCSV and getListXML turn the data file into value lists kept in mLists, and getListXML
 * also builds sorted copies in mSortedLists; each rebuilds only when the file's modification time
 * moves forward. process dispatches on TYPE: the XML and CSV paths answer from those static lists,
 * while the FIT path builds values from the bug list of the request's context and caches them per
 * session in mLongTerm. All tables are static, so every instance and request shares them.
 */
package selroria.mod.suggest;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMailSearch;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Report;
import com.other.Request;
import com.other.SecurityOverride;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.UserField;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

public class CornerSuggest implements Action,SecurityOverride
{
    /**
     * Data file name; loadConfig replaces it from a "datafile:" line and sets TYPE from its
     * extension at the same time.
     */
    public static String DATAFILE = "temp.txt";

    /**
     * Values for TYPE; process compares TYPE against these to choose processXML, processCSV or
     * processFIT.
     */
    public static final int XML = 0;
    public static final int CSV = 1;
    public static final int FIT = 2;

    /**
     * Starts as FIT, so without a "datafile:" config line process takes the bug-list path and init
     * prebuilds no list.
     */
    public static int TYPE = FIT;

    /**
     * Name of the repeating XML element whose children are a record's fields; set by an
     * "xmlelement:" line and needed by getListXML.
     */
    public static String XML_ELEMENT = null;

    /**
     * Config field name to data column name, from "mapping:" lines.
     */
    public static Hashtable mMapping = null;
    /**
     * Field names and column names in config order; the two vectors are parallel, and
     * handleLookupFIT and handleLookupCSV walk this order.
     */
    public static Vector mMappingFields = null;
    public static Vector mMappingNames = null;
    /**
     * Fields whose lookup value is sent with updateLookupDropdownField; the stored "1" is only a
     * marker.
     */
    public static Hashtable mDropdownFields = null;
    /**
     * Set number, as a string counting from "1", to the vector of field names listed on that
     * "set:" line.
     */
    public static Hashtable mFieldSets = null;
    /**
     * Field name to its set number; a field named on several set lines keeps the last number.
     */
    public static Hashtable mFieldSetLookup = null;
    /**
     * Column name to a substitution format; columns with a format get sorted
     * CornerSuggestListEntry lists instead of plain strings.
     */
    public static Hashtable mSuggestFormats = null;
    /**
     * In XML mode each key is a column name and equal indexes across lists belong to the same
     * record; in CSV mode each key is the lowercased first value of a row and the list holds that
     * row's parsed values.
     */
    private static Hashtable mLists = null;
    /**
     * Sorted copies of the mLists vectors, rebuilt on every getListXML call; processXML walks
     * these when suggesting.
     */
    private static Hashtable mSortedLists = null;
    private static Hashtable mSuggestLists = null;

    /**
     * Data file modification time when mLists was last built; a newer file triggers a rebuild.
     */
    private static long mLastModified = 0;
    /**
     * Config file modification time at the last read; starting at 0 makes the first existing file
     * load.
     */
    private static long mCfgLastModified = 0;
    /**
     * Last suggestLastRequest value that rebuilt a FIT list; shared by all sessions, so a
     * different value from any client forces a rebuild of that client's cached list.
     */
    private static Object mLastRequest = null;

    /**
     * Loads the config, then prebuilds the list for XML or CSV; FIT lists are built per request
     * instead.
     */
    public static void init()
    {
        loadConfig();
        if (TYPE==0)
            getListXML();
        else if (TYPE==1)
            getListCSV();
    }

    /**
     * Re-reads cornerSuggest.cfg only when it exists and is newer than the last read, matching
     * each line by its prefix and ignoring lines with no known prefix. A reread replaces the
     * mapping, dropdown, set and format tables, so removed lines drop out, but DATAFILE, TYPE and
     * XML_ELEMENT keep earlier values when their lines are gone.
     */
    public static void loadConfig()
    {
        // Numbers the "set:" lines in order from 1; used as string keys in mFieldSets and
        // mFieldSetLookup.
        int setCounter = 1;
        try
        {
            File f = new File("cornerSuggest.cfg");
            if (f.exists() &&
                f.lastModified() > mCfgLastModified)
            {
                // Stamped before parsing, so a file that fails partway is not read again until it
                // changes again.
                mCfgLastModified = f.lastModified();

                mMapping = new Hashtable();
                mMappingFields = new Vector();
                mMappingNames = new Vector();
                mDropdownFields = new Hashtable();
                mFieldSets = new Hashtable();
                mFieldSetLookup = new Hashtable();
                mSuggestFormats = new Hashtable();

                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                String line = dis.readLine();
                for ( ;
                    line != null;line = dis.readLine() )
                {
                    // indexOf(...)==0 tests that the line starts with the prefix, and the value is
                    // the rest of the line; e.g. "datafile:list.csv" gives DATAFILE "list.csv" and
                    // TYPE CSV.
                    if (line.indexOf("datafile:")==0)
                    {
                        DATAFILE = line.substring(9);
                        // Any extension other than .xml, in any letter case, selects CSV.
                        if (!DATAFILE.toLowerCase().endsWith(".xml"))
                            TYPE = CSV;
                        else
                            TYPE = XML;
                    }
                    else if (line.indexOf("mapping:")==0)
                    {
                        // A mapping line is "mapping:<field>,<column>" split at the first comma,
                        // e.g. "mapping:field7,name" gives field "field7" and column "name". A
                        // line without a comma throws, which ends the whole read.
                        String field = line.substring(8,line.indexOf(','));
                        String mapping = line.substring(line.indexOf(',')+1);
                        mMapping.put(field,mapping);
                        mMappingFields.addElement(field);
                        // getListXML matches lowercased element names against these, so only
                        // lowercase column names match there.
                        mMappingNames.addElement(mapping);
                        // Custom fields are named "field" plus a number; the number selects the
                        // UserField from context 0's manager, and list or user-list fields are
                        // marked as dropdowns. Parse or lookup errors are ignored so the mapping
                        // itself is still kept.
                        if (field.indexOf("field")==0)
                        {
                            try {
                                UserField uf = BugManager.getInstance(0).getField(Integer.parseInt(field.substring(5)));
                                if ((uf != null && uf.mType == UserField.LIST_TYPE) || uf.mType == UserField.USER_LIST_TYPE)
                                    mDropdownFields.put(field,"1");
                            } catch (Exception ex) {}
                        }
                        else
                        {
                            // Built-in fields count as dropdowns when the name appears among the
                            // values of ConfigInfo.mFieldNameLookup.
                            Enumeration e = ConfigInfo.mFieldNameLookup.elements();
                            while (e.hasMoreElements())
                            {
                                if (field.equals(e.nextElement()))
                                {
                                    mDropdownFields.put(field,"1");
                                    break;
                                }
                            }
                        }
                    }
                    else if (line.indexOf("xmlelement:")==0)
                    {
                        XML_ELEMENT = line.substring(11);
                    }
                    else if (line.indexOf("suggest:")==0)
                    {
                        // A suggest line is "suggest:<column>,<format>"; the format is stored
                        // inside a SUB tag for the column and an informal span, ready for
                        // HttpHandler.subst in getListXML.
                        String suggestField = line.substring(8,line.indexOf(','));
                        String suggestFormat = line.substring(line.indexOf(',')+1);
                        mSuggestFormats.put(suggestField,"<SUB "+suggestField+"><span class=\"informal\">"+suggestFormat+"</span>");
                    }
                    else if (line.indexOf("set:")==0)
                    {
                        // A set line lists fields separated by commas; e.g. "set:a,b" then "set:c"
                        // give sets "1"=[a,b] and "2"=[c], with a and b looking up "1" and c
                        // looking up "2".
                        String setString = line.substring(4);
                        StringTokenizer st = new StringTokenizer(setString,",");
                        Vector v = new Vector();
                        while (st.hasMoreTokens())
                        {
                            Object o = st.nextElement();
                            v.addElement(o);
                            mFieldSetLookup.put(o,""+setCounter);
                        }
                        // The post-increment stores this set under the current number and moves
                        // the counter on for the next set line.
                        mFieldSets.put(""+setCounter++,v);
                    }
                }
                dis.close();
            }
        }
        catch (Exception ex) { ExceptionHandler.handleException(ex); }
    }

    /**
     * Builds mLists from the uploaded CSV file, rereading only when the file is newer or no table
     * exists yet. The first line is a header and is skipped; each row is keyed by its lowercased
     * text before the first comma. Returns the shared table.
     */
    public static Hashtable getListCSV()
    {
        loadConfig();
        try
        {
            File f = BugManager.getUploadFile(DATAFILE);
            if (mLists == null || f.lastModified() > mLastModified)
            {
                mLists = new Hashtable();
                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                mLastModified = f.lastModified();
                // skip the first line
                String line = dis.readLine();
                for ( ;
                    (line = dis.readLine()) != null;)
                {
                    String name = line.substring(0,line.indexOf(","));
                    Vector v = (Vector)mLists.get(name);
                    if (v == null)
                    {
                        v = new Vector();
                        // Rows are stored under the lowercased key, which handleLookupCSV matches
                        // by lowercasing the entered value.
                        mLists.put(name.toLowerCase(),v);
                    }

                    // The whole row, key column included, is parsed, so list index 0 is the key
                    // itself and index i pairs with mMappingFields index i in handleLookupCSV.
                    ExcelCSVParser parser = new ExcelCSVParser(new StringReader(line));
                    String val = parser.nextValue();
                    for ( ;val != null;val = parser.nextValue() )
                    {
                        v.addElement(val);
                    }
                }
            }
        }
        catch (Exception ex) { ExceptionHandler.handleException(ex); }
        return mLists;
    }

    /**
     * Rebuilds mLists from the XML data file when it is newer, then rebuilds mSortedLists on every
     * call; returns at once when the file is missing. Only children whose lowercased name is a
     * mapped column are kept, and after each record every mapped column is padded with "" so all
     * lists keep one entry per record.
     */
    public static void getListXML()
    {
        loadConfig();
        try
        {
            File f = new File(DATAFILE);
            if (!f.exists())
                return;

            if (mLists == null || f.lastModified() > mLastModified )
            {
                mLists = new Hashtable();

                String data = null;
                try
                {
                    DataInputStream dis = new DataInputStream(new FileInputStream(f));
                    // Lines are joined with no separator, and everything before the first '<' is
                    // dropped before parsing.
                    StringBuffer sb = new StringBuffer(dis.readLine());

                    String line = null;
                    while ((line = dis.readLine()) != null)
                        sb.append(line);
                    dis.close();

                    data = sb.toString();
                    data = data.substring(data.indexOf('<'));
                }
                catch (Exception ex) { ExceptionHandler.handleException(ex); }

                // Stamped even when reading failed, so the same file is not reread until it
                // changes again.
                mLastModified = f.lastModified();

                IXMLParser parser = null;
                IXMLReader reader = null;
                IXMLElement xml = null;

                parser = XMLParserFactory.createDefaultXMLParser();
                reader = StdXMLReader.stringReader(data);
                parser.setReader(reader);
                xml = (IXMLElement) parser.parse();

                // NanoXML's getFirstChildNamed looks at the root's direct children, so the records
                // are the root's children named XML_ELEMENT.
                IXMLElement first = xml.getFirstChildNamed(XML_ELEMENT);
                IXMLElement top = first.getParent();
                Vector children = top.getChildrenNamed(XML_ELEMENT);
                for (int i=0;i < children.size();i++)
                {
                    IXMLElement current = (IXMLElement)children.elementAt(i);
                    Vector vals = current.getChildren();
                    for (int j=0;j < vals.size();j++)
                    {
                        IXMLElement val = (IXMLElement)vals.elementAt(j);
                        String name = val.getName().toLowerCase();
                        if (mMappingNames.contains(name))
                        {
                            Vector v = (Vector)mLists.get(name);
                            if (v == null)
                            {
                                v = new Vector();
                                mLists.put(name,v);
                            }
                            String content = val.getContent();
                            // Empty elements become "" and every value is trimmed.
                            if (content == null)
                                content = "";
                            v.addElement(content.trim());
                        }
                    }

                    //Might have to add blank entries to line up fields that weren't filled out
                    for (int j=0;j < mMappingNames.size();j++)
                    {
                        Object name = mMappingNames.elementAt(j);
                        Vector list = (Vector)mLists.get(name);
                        if (list == null)
                        {
                            list = new Vector();
                            mLists.put(name, list);
                        }

                        // A column is padded only when it holds exactly i entries, meaning record
                        // i had no such child; e.g. on record 2 a column still holding 2 values
                        // gets "" at index 2.
                        if (list.size() == i)
                            list.addElement("");
                    }
                }
            }
            // Rebuilt on every call, even when mLists was reused unchanged.
            mSortedLists = new Hashtable();
            Enumeration e = mSuggestFormats.keys();
            while (e.hasMoreElements())
            {
                Object key = e.nextElement();
                String format = (String)mSuggestFormats.get(key);
                Vector v = (Vector)mLists.get(key);
                // For formatted columns each value is replaced by a CornerSuggestListEntry holding
                // the substituted display text and the record index, so sorting keeps the link
                // back to the record.
                Vector copy = (Vector) v.clone();
                for (int i=0;i < copy.size();i++)
                {
                    // A fresh request is filled with every mapped column's value for record i
                    // under the column name, so HttpHandler.subst can fill the format from that
                    // same record.
                    Request entryRequest = new Request();
                    Enumeration fields = mMapping.elements();
                    while (fields.hasMoreElements())
                    {
                        Object field = fields.nextElement();
                        Vector otherList = (Vector)mLists.get(field);
                        entryRequest.mCurrent.put(field,otherList.elementAt(i));
                    }
                    String subbed = HttpHandler.subst(format,entryRequest,null);
                    copy.setElementAt(new CornerSuggestListEntry(subbed,i),i);
                }
                // CornerSuggestListEntryComparer compares the display text with letter case
                // ignored.
                SortedEnumeration sorted = new SortedEnumeration(copy.elements(),new CornerSuggestListEntryComparer());
                mSortedLists.put(key,sorted.getAsVector());
            }

            // Columns without a suggest format get a plain sorted copy of their strings using
            // SortedEnumeration's default ordering.
            Enumeration e1 = mLists.keys();
            while (e1.hasMoreElements())
            {
                Object key = e1.nextElement();
                if (mSortedLists.get(key) != null)
                    continue;
                Vector v = (Vector)mLists.get(key);
                Vector copy = (Vector) v.clone();
                SortedEnumeration sorted = new SortedEnumeration(copy.elements());
                mSortedLists.put(key,sorted.getAsVector());
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the fields sharing a "set:" line with fieldname, or null when it is in none;
     * handleLookup then fills only those fields.
     */
    public Vector getFieldSet(Object fieldname)
    {
        Object o = mFieldSetLookup.get(fieldname);
        if (o != null)
            return (Vector)mFieldSets.get(o);
        else
            return null;
    }

    public void process2(Request req)
    {
        if (req.getAttribute("field3").length() > 0)
            req.mCurrent.put("JS","<ul><li>HELLLLLLOOOO?</li><li>HIIIIIII?</li></ul>");

        if (req.getAttribute("field1").length() > 0)
            req.mCurrent.put("JS","<ul><li>abc</li><li>123</li></ul>");

    }

    /**
     * Dispatches on the static TYPE, so every instance follows whatever the last config read
     * chose.
     */
    @Override
    public void process(Request req)
    {
        if (TYPE==XML)
            processXML(req);
        else if (TYPE==CSV)
            processCSV(req);
        else if (TYPE==FIT)
            processFIT(req);
    }

    /**
     * Finds the first bug in the request's context whose value for the custom field named by
     * "field" equals the entered value after trimming, and emits one updateLookupField call per
     * mapped field with that bug's value. The filter on the user field narrows the bug list, and
     * the trimmed comparison picks the exact match. With no match JS is set to an empty string.
     */
    public void handleLookupFIT(Request req)
    {
        int contextId = 0;
        // A failing context lookup leaves context 0.
        try {
            contextId = ContextManager.getContextId(req);
        } catch (Exception ex) {}

        String fieldName = req.getAttribute("field");
        Object fieldVal = req.mCurrent.get(fieldName);

        StringBuffer ret = new StringBuffer(1000);

        BugManager otherBugManager = ContextManager.getBugManager(contextId);
        Request tempRequest = DashboardComponent.getTempRequestForContext(req, contextId);
        SetDefinition sd = MainMenu.initSetDefinition(tempRequest);

        sd.mFilterStruct = new FilterStruct(contextId);
        // Closed bugs are hidden unless the global property fitSuggestIncludeClosed is set to any
        // value.
        sd.mFilterStruct.mHideClosed = ContextManager.getGlobalProperties(0).get("fitSuggestIncludeClosed")==null;

        // The name must be "field" plus a number, e.g. "field12" gives id 12.0; any other name
        // throws here.
        double fieldId = Double.parseDouble(fieldName.substring("field".length()));
        UserField uf = otherBugManager.getField(fieldId);
        Vector val = new Vector();
        val.add(fieldVal);

        sd.mFilterStruct.setUserField(uf,val);

        Hashtable pri = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.PRIORITY);

        Vector buglist = otherBugManager.getBugList(sd, tempRequest);

        String lookupFieldVal = fieldVal.toString().trim();

        Enumeration e = buglist.elements();
        while (e.hasMoreElements())
        {
            BugStruct bs = (BugStruct)e.nextElement();
            String bsVal = (String)bs.getUserField(uf);
            if (!bsVal.trim().equals(lookupFieldVal))
                continue;

            for (int i=0;i < mMappingFields.size();i++)
            {
                fieldName = (String)mMappingFields.get(i);
                fieldId = -1;
                // Built-in names keep fieldId -1, so fieldId+100 passes 99; custom fields pass
                // their id plus 100, e.g. field12 gives 112.
                if (fieldName.startsWith("field"))
                    fieldId = Double.parseDouble(fieldName.substring("field".length()));
                try
                {
                    Field dField = null;

                    if (!fieldName.startsWith("field"))
                    {
                        // mAssignedTo and mStatus are read from BugStruct's mCurrentAssignedTo and
                        // mCurrentStatus; other built-in names must match a public BugStruct
                        // field.
                        if (fieldName.equals("mAssignedTo"))
                            fieldName = "mCurrentAssignedTo";
                        else if (fieldName.equals("mStatus"))
                            fieldName = "mCurrentStatus";
                        try
                        {
                            Class cls = Class.forName("com.other.BugStruct");
                            dField = cls.getField(fieldName);
                        }
                        catch (Exception ex) { ExceptionHandler.handleException(ex); }
                    }

                    String lookupVal = Report.getFieldValue(tempRequest, otherBugManager, null, pri, dField, fieldId+100, false, bs);
                    // The call names the original mapping field, not the renamed one, and the
                    // value is escaped for a single-quoted JavaScript string; a field that fails
                    // is skipped.
                    ret.append("updateLookupField('"+mMappingFields.elementAt(i)+"','"+escapeJsString(""+lookupVal)+"');");
                }
                catch (Exception ex) { }
            }
            // Only the first matching bug is used.
            break;
        }

        req.mCurrent.put("JS",ret.toString());
    }

    /**
     * Answers a suggestion request from a sorted list of distinct values of the field, cached per
     * session in mLongTerm. The list comes either from the field's own list table (when
     * useFieldListVals is present) or from every visible bug's value in the context. The response
     * lists the entries that start with the typed text, ignoring case; a request with "lookup"
     * goes to handleLookupFIT instead.
     */
    public void processFIT(Request req)
    {
        if (req.mCurrent.get("lookup") != null)
        {
            handleLookupFIT(req);
            return;
        }

        // For custom fields the number after "field" feeds getField and the field+100 id; built-in
        // names keep -1.
        String fieldName = (String)req.mCurrent.get("field");
        int field = -1;
        if (fieldName.startsWith("field"))
            field = Integer.parseInt(fieldName.substring("field".length()));

        // The typed text is the request value stored under the field's own name, lowercased for
        // prefix matching.
        String val = ((String)req.mCurrent.get(fieldName)).toLowerCase();

        int contextId = 0;
        try
        {
            contextId = ContextManager.getContextId(req);
        } catch (Exception ex) {}

        Vector sortedList = (Vector)req.mLongTerm.get(fieldName+"SuggestList");
        Object lastRequest = req.mCurrent.get("suggestLastRequest");

        // A rebuild is forced when the client sends a suggestLastRequest different from the last
        // one that caused a build; nothing forces one while mLastRequest is still null.
        boolean refresh = mLastRequest != null && lastRequest != null && !lastRequest.equals(mLastRequest);

        Hashtable pri = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.PRIORITY);

        if (sortedList == null || refresh)
        {
            Field dField = null;

            if (!fieldName.startsWith("field"))
            {
                if (fieldName.equals("mAssignedTo"))
                    fieldName = "mCurrentAssignedTo";
                else if (fieldName.equals("mStatus"))
                    fieldName = "mCurrentStatus";
                try {
                    Class cls = Class.forName("com.other.BugStruct");
                    dField = cls.getField(fieldName);
                } catch (Exception ex) { ExceptionHandler.handleException(ex); }
            }

            BugManager otherBugManager = ContextManager.getBugManager(contextId);
            Hashtable suggestList = new Hashtable();
            if (req.mCurrent.get("useFieldListVals") != null)
            {
                UserField uf = otherBugManager.getField(field);
                // The field's mList table is used directly; its keys are sorted below and its
                // values listed.
                suggestList = uf.mList;
            }
            else
            {
                Request tempRequest = DashboardComponent.getTempRequestForContext(req, contextId);
                SetDefinition sd = MainMenu.initSetDefinition(tempRequest);
                sd.mFilterStruct = new FilterStruct(contextId);
                sd.mFilterStruct.mHideClosed = ContextManager.getGlobalProperties(0).get("fitSuggestIncludeClosed")==null;
                Vector buglist = otherBugManager.getBugList(sd, tempRequest);

                Enumeration e = buglist.elements();
                while (e.hasMoreElements())
                {
                    BugStruct bs = (BugStruct)e.nextElement();
                    String fieldVal = Report.getFieldValue(tempRequest, otherBugManager, null, pri, dField, field+100, false, bs);

                    // Blank values are skipped, and keying by lowercase merges case variants, e.g.
                    // "Open" and "open" leave one entry holding whichever came last.
                    if (fieldVal != null && fieldVal.trim().length() > 0)
                        suggestList.put(fieldVal.toLowerCase(),fieldVal);
                }
            }

            sortedList = new Vector();
            // Keys are sorted ignoring case, and the original-case values are collected in that
            // order.
            SortedEnumeration se = new SortedEnumeration(suggestList.keys());
            se.setIgnoreCase(true);
            while (se.hasMoreElements())
                sortedList.addElement(suggestList.get(se.nextElement()));

            req.mLongTerm.put(fieldName+"SuggestList",sortedList);

            if (lastRequest != null)
                mLastRequest = lastRequest;
        }

        StringBuffer ret = new StringBuffer("<ul>");
        boolean found = false;

        // The scan stops at the first non-match after a match, relying on the sort to keep matches
        // together; an empty typed value matches every entry.
        for (int i=0;i < sortedList.size();i++)
        {
            String check = ((String)sortedList.elementAt(i)).trim();
            if (check.toLowerCase().startsWith(val))
            {
                // Every item carries origIndex 1 and its text is HTML-escaped.
                ret.append("<li origIndex=\"1\">"+escapeHtml(check)+"<span class=\"informal\"></span></li>");
                found = true;
            }
            else if (found)
                break;
        }

        ret.append("</ul>");

        req.mCurrent.put("JS",ret.toString());
    }

    /**
     * Refreshes mLists from the CSV file, then treats a request carrying "suggest" as a suggestion
     * and any other as a lookup.
     */
    public void processCSV(Request req)
    {
        getListCSV();
        if (req.mCurrent.get("suggest") != null)
           handleSuggestCSV(req);
        else
            handleLookupCSV(req);
    }

    public void handleSuggestCSV(Request req)
    {
    }


    /**
     * Finds the row whose key equals the entered value ignoring case and sends updateLookupField
     * calls pairing mMappingFields[i] with the row's value i; e.g. row "bob,Smith,42" with
     * mappings [a,b,c] sends a=bob, b=Smith, c=42. Fields past the row's end are skipped by the
     * catch, and with no such row JS is left unchanged.
     */
    public void handleLookupCSV(Request req)
    {
        String fieldName = req.getAttribute("field");
        Object fieldVal = req.mCurrent.get(fieldName);
        Vector otherFields = (Vector)mLists.get(fieldVal.toString().toLowerCase());

        if (otherFields == null)
            return;

        StringBuffer ret = new StringBuffer(1000);

        for (int i=0;i < mMappingFields.size();i++)
        {
            try
            {
                ret.append("updateLookupField('"+mMappingFields.elementAt(i)+"','"+escapeJsString(""+otherFields.elementAt(i))+"');");
            }
            catch (Exception ex) { }
        }
        req.mCurrent.put("JS",ret.toString());
    }


    /**
     * Reads the mapped column's unsorted and sorted lists and the field's set before calling
     * getListXML, so a request that triggers a reload answers from the vectors it already holds.
     * It then handles a lookup when "lookup" is present, otherwise a suggestion list.
     */
    public void processXML(Request req)
    {
        Vector list = null;
        Vector sortedList = null;
        String entry = null;

        Object fieldName = null;
        int origIndex = -1;
        Vector fieldSet = null;
        try
        {
            fieldName = req.mCurrent.get("field");
            Object mapping = mMapping.get(fieldName);
            fieldSet = getFieldSet(fieldName);

            list = (Vector)mLists.get(mapping);
            sortedList = (Vector)mSortedLists.get(mapping);
            entry = (String)req.mCurrent.get(fieldName);
        }
        catch (Exception ex) { ExceptionHandler.handleException(ex); }

        try
        {
            // origIndex comes from the chosen suggestion's origIndex attribute; a missing or
            // non-numeric value leaves -1, so the lookup scans from the start.
            origIndex = Integer.parseInt(req.getAttribute("origIndex"));
        }
        catch (Exception ex) {}

        //this refreshes the list if the datafile has changed
        getListXML();

        if (req.mCurrent.get("lookup") != null)
        {
            handleLookup(req, list, fieldSet, entry, origIndex);
            return;
        }

        if (entry != null)
            entry = entry.toLowerCase();

        try
        {
            Vector results = new Vector();
            if (list == null || entry == null) return;

            StringBuffer ret = new StringBuffer("<ul>");

            boolean suggestFormat = false;

            // Columns with a suggest format hold CornerSuggestListEntry items; others hold plain
            // strings.
            if (mSuggestFormats.get(mMapping.get(fieldName))!= null)
                suggestFormat = true;

            // Walks the sorted list in order and appends each entry whose text starts with the
            // typed text, ignoring case.
            for (int c=0;c<sortedList.size()&&results.size()<10;c++)
            {
                String val = null;
                // Plain entries carry origIndex -1.
                origIndex = -1;

                if (suggestFormat)
                {
                    CornerSuggestListEntry cs = (CornerSuggestListEntry)sortedList.elementAt(c);
                    val = cs.getValue();
                    origIndex = cs.getOrigIndex();
                }
                else
                    val = (String)sortedList.elementAt(c);

                if (val.toLowerCase().startsWith(entry))
                    ret.append(getSuggestVal(list,origIndex,val));
            }
            ret.append("</ul>");
            req.mCurrent.put("JS",ret.toString());
        }
        catch (Exception ex) { ExceptionHandler.handleException(ex); }
    }

    /**
     * Scans list from origIndex (or 0 when negative) for the first value equal to entry ignoring
     * case, and for that record index sends one update call per mapped field, limited to fieldSet
     * when one is given. Starting at origIndex picks the right record when several share the text,
     * e.g. two "Smith" records at 3 and 8 with origIndex 8 give record 8. Dropdown fields use
     * updateLookupDropdownField.
     */
    public void handleLookup(Request req, Vector list, Vector fieldSet, String entry, int origIndex)
    {
        if (list == null)
            return;

        for (int i = origIndex>=0?origIndex:0;i < list.size();i++)
        {
            if (list.elementAt(i).toString().toLowerCase().equals(entry.toLowerCase()))
            {
                StringBuffer sb = new StringBuffer();
                Enumeration e = mMapping.keys();
                while (e.hasMoreElements())
                {
                    Object key = e.nextElement();
                    if (fieldSet != null && !fieldSet.contains(key))
                        continue;

                    Vector otherList = (Vector)mLists.get(mMapping.get(key));
                    if (isDropdown(key))
                        sb.append("updateLookupDropdownField('"+key+"','"+escapeJsString(""+otherList.elementAt(i))+"');");
                    else
                        sb.append("updateLookupField('"+key+"','"+escapeJsString(""+otherList.elementAt(i))+"');");
                }
                req.mCurrent.put("JS",sb.toString());
                return;
            }
        }
    }

    public boolean isDropdown(Object key)
    {
        return mDropdownFields.get(key) != null;
    }

    /**
     * Escapes a value for a single-quoted JavaScript string literal: backslash and both quote
     * kinds get a leading backslash, CR and LF become their escape letters, and the angle brackets
     * and ampersand become Unicode escape sequences so they never appear literally.
     */
    private static String escapeJsString(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces ampersand, angle brackets and both quote kinds with HTML entities, e.g. "a<b"
     * becomes "a&lt;b"; an existing entity has its ampersand escaped again.
     */
    private static String escapeHtml(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Wraps entry unchanged in an li whose origIndex attribute carries the record index (-1 for
     * plain lists), which the client sends back for handleLookup.
     */
    public String getSuggestVal(Vector list, int origIndex, String entry) { return "<li origIndex=\""+origIndex+"\">"+entry+"</li>"; }

    /**
     * Finds the first record whose "nome" column equals entry exactly and appends that record's
     * "cognome" value in an informal span; returns entry unchanged when none matches.
     */
    public String getSuggestByFirstName(String entry)
    {
        Vector list = (Vector)mLists.get(mMapping.get("nome"));
        for (int i = 0;i < list.size();i++)
        {
            if (list.elementAt(i).equals(entry))
            {
                String ret = entry + "<span class=\"informal\"> "+((Vector)mLists.get(mMapping.get("cognome"))).elementAt(i)+"</span>";
                return ret;
            }
        }
        return entry;
    }


    /**
     * Same as getSuggestByFirstName with the columns swapped, putting a comma before the "nome"
     * value.
     */
    public String getSuggestByLastName(String entry)
    {
        Vector list = (Vector)mLists.get(mMapping.get("cognome"));
        for (int i = 0;i < list.size();i++)
        {
            if (list.elementAt(i).equals(entry))
            {
                String ret = entry + "<span class=\"informal\">, "+((Vector)mLists.get(mMapping.get("nome"))).elementAt(i)+"</span>";
                return ret;
            }
        }

        return entry;
    }
}
