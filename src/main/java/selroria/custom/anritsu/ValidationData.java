/*
 * Validates instrument model, serial and part entries against a loaded validation table and
 * answers with script snippets placed in the request's RESPONSE value. It also exports recent bug
 * history to CSV. getInstance registers the hookups, reads the validation track number, builds the
 * ValidationDatabaseHelper and loads the data file. process runs both as an action and from the
 * autoPopulateFields hook before workflow. The export path runs exportLast7DaysOfChanges, then
 * exportLastXDaysOfChanges, then exportBugEntry, then appendFile, writing anritsu-export7.csv,
 * which moveExportFile later renames to export.csv. The static track number and the instance's
 * mLastModified are shared by every hook.
 */
package selroria.custom.anritsu;

import com.other.Action;
import com.other.AttachmentDescriptor;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.Debug;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.Export;
import com.other.FilterStruct;
import com.other.HookupManager;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;
import com.other.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ValidationData implements Action {
  /**
   * Lookup helper over the validation track, created in getInstance; process returns early with
   * RESPONSE "OK" while it is still null.
   */
  private ValidationDatabaseHelper mValidationDBH = null;
  public static final String ANRITSU_VALIDATION = "ANRITSU_VALIDATION";
  
  /**
   * Created lazily by getInstance and assigned before the data load, so nested getInstance calls
   * reuse it.
   */
  private static ValidationData mInstance=null;
  /**
   * Modification time of the last validation file loaded; -1 means nothing has been loaded yet.
   */
  public long mLastModified = -1;
  
  /**
   * Shared pattern for dates stored in the validation rows; process clones it before parsing
   * because SimpleDateFormat keeps mutable parse state.
   */
  private static SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Request key that exportLast7DaysOfChanges sets to "1" to flag an export run.
   */
  public static final String EXPORT = "FOR_EXPORT";
  
  public Hashtable mProductGroup = new Hashtable();
  
  /**
   * The four hookups are registered before the instance exists, so later hook calls all come back
   * through this method.
   */
  public static ValidationData getInstance() {
    if (mInstance==null) {
      ExceptionHandler.addMessage("Initializing Anritsu validation");
      HookupManager hm = HookupManager.getInstance();
      
      hm.addHookup("com.other.SubmitBug.preWorkflow", ValidationData.class , "autoPopulateFields");
      hm.addHookup("com.other.EventStruct.anritsuExport7Days", ValidationData.class, "exportLast7DaysOfChanges");
      hm.addHookup("com.other.EventStruct.anritsuAutoExport", ValidationData.class, "moveExportFile");
      hm.addHookup("com.other.EventStruct.anritsuLoadValidationData", ValidationData.class, "loadValidationData");
      
      mInstance = new ValidationData();
      try {
        // Prefixing with "" turns a missing property into the text "null", which fails to parse;
        // the exception is logged and the track number keeps its previous value (0 by default).
        mValidationTrackNumber = Integer.parseInt(""+ContextManager.getGlobalProperties(0).get("anritsuValidationTrack"));
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
      mInstance.mValidationDBH = new ValidationDatabaseHelper(BugManager.getInstance(mValidationTrackNumber));
      // mInstance is already assigned at this point, so the getInstance call inside
      // loadValidationData returns this object rather than starting a second initialisation.
      mInstance.loadValidationData(null, null);
      
      // quick sanity check
      try {
        // The lookup result is discarded; only an exception is reported, which shows in the log
        // that the data source answers queries.
        mInstance.mValidationDBH.getModelRow("S332D", null);
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
      ExceptionHandler.addMessage("Initialized Anritsu validation");
    }
    return mInstance;
  }
  
  // escape a value for use inside a double-quoted script string
  private static String jsString(Object value) {
    String s = String.valueOf(value);
    // Backslashes are doubled first so that the backslashes added for quotes and line breaks are
    // not doubled again; for example a"b becomes a\"b.
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
  }
  
  /**
   * Is part valid as an Anritsu part?
   */
  public static boolean partValid(String part) {
    // Any exception from the helper is logged and the part counts as invalid.
    boolean partValid=false;
    try {
      partValid = getInstance().mValidationDBH.partValid(part);
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return partValid;
  }
  
  /**
   * Replaces RESPONSE with a single mark call for the named field; an invalid part also sets the
   * script variable ret to false.
   */
  public void validatePart(Request req, String fieldName, String part) {
    StringBuffer response = new StringBuffer();
    if (!partValid(part)) {
      response.append("markPartInvalid(\"" + jsString(fieldName) + "\");");
      response.append("ret = false;");
    } else {
      response.append("markPartValid(\"" + jsString(fieldName) + "\");");
    }
    req.mCurrent.put("RESPONSE", response.toString());
  }
  
  /**
   * Reads the row count from "pc", then checks "p<i>" against cell 3 and "bp<i>" against cell 1 of
   * board-part row i. For example, pc=2 checks p1, bp1, p2 and bp2. Blank entries append nothing,
   * and a missing or non-numeric count appends nothing at all.
   */
  public void validatePartList(Request req, StringBuffer ret) {
    int count=0;
    try {
      count = Integer.parseInt((String)req.mCurrent.get("pc"));
    } catch (Exception ex) {
      return;
    }
    for (int i=1;i<=count;i++) {
      String part = (String)req.mCurrent.get("p"+i);
      String bpart = (String)req.mCurrent.get("bp"+i);
      if (part != null && part.length() > 0) {
        if (!partValid(part)) {
          ret.append("markPartInvalid(\"boardpartsF69Row"+i+"Cell3\");");
        } else {
          ret.append("markPartValid(\"boardpartsF69Row"+i+"Cell3\");");
        }
      }
      if (bpart != null && bpart.length() > 0) {
        if (!partValid(bpart)) {
          ret.append("markPartInvalid(\"boardpartsF69Row"+i+"Cell1\");");
        } else {
          ret.append("markPartValid(\"boardpartsF69Row"+i+"Cell1\");");
        }
      }
    }
  }
  
  /**
   * Debug text only. Each element is followed by a comma, so {a,b} prints as "[a,b,]".
   */
  public String outputObjectArray(Object objs[]) {
    if (objs==null) {
      return "null";
    }
    String ret = "[";
    for (int i=0;i<objs.length;i++) {
      ret += objs[i] + ",";
    }
    ret += "]";
    return ret;
  }
  
  /**
   * Fill in product group from this row, or if blank, see if there is anything under the
   * sub code
   */
  public String getProductGroup(Object modelInfo[], boolean noCode, String current) {
    Object prodRow[]=null;
    if (modelInfo[8]!=null && modelInfo[8].toString().trim().length() > 0) {
      try {
        prodRow = getInstance().mValidationDBH.getModelRow(modelInfo[0].toString(), "");
      } catch (Exception ex) {
      }
    }
    if (prodRow==null) {
      prodRow = modelInfo;
    }
    String pg = (String)prodRow[3];
    if (pg == null || pg.length()==0) {
      // no product group found: keep the current value, or fall back to Unassigned on the first pass
      if (noCode || current != null) {
        return current;
      }
      Debug.println("ANRITSU_VALIDATION", "pg blank?: " + outputObjectArray(modelInfo));
      pg = "Unassigned";
    }
    return pg;
  }
  
  /**
   * Every path first sets RESPONSE to "OK" and routes to the Response page, so even an early
   * return produces an answer.
   */
  public void process(Request req) {
    req.mCurrent.put("RESPONSE", "OK");
    req.mCurrent.put("page", "com.other.Response");

    if (getInstance().mValidationDBH==null) {
      return;
    }
    
    // first, check for partfield
    String part = (String)req.mCurrent.get("part");
    String fieldName = (String)req.mCurrent.get("partfield");
    // A non-blank partfield means a single part check; model, serial and the part list are not
    // examined.
    if (fieldName!=null && fieldName.length()>0) {
      validatePart(req, fieldName, part);
      return;
    }
    
    String model = (String)req.mCurrent.get("model");
    String serial = (String)req.mCurrent.get("serial");
    Object modelRow[]=null;
    String field = (String)req.mCurrent.get("field");
    boolean infoIsSerial = "serial".equals(field);
    StringBuffer response = new StringBuffer();
    // The part-list marks are appended first, so they run ahead of the model and serial marks in
    // the returned script.
    validatePartList(req, response);
    
    boolean modelBlank = !(model!=null&&model.trim().length()>0);
    boolean serialBlank = !(serial!=null&&serial.trim().length()>0);
    boolean modelValid = false;
    Object modelInfo[]=null;
    try {
      // A failed or empty lookup leaves modelInfo null, which marks the model invalid below.
      modelInfo = getInstance().mValidationDBH.getModelInfo(model);
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    Debug.println("ANRITSU_VALIDATION", "modelInfo: "+outputObjectArray(modelInfo));
    String pg=null;
    // Column 1 of the model info fills the product description field (70), and the first
    // product-group pass uses no prior value.
    if (modelBlank==false && modelInfo != null) {
      response.append("markFieldValid(\"field" + MODEL_FIELD_ID + "\");");
      modelValid = true;
      response.append("populateField(\"field" + PROD_DESC_ID + "\",\"" + jsString(modelInfo[1])+"\");");
      pg = getProductGroup(modelInfo, false, null);
    } else {
      response.append("markFieldInvalid(\"field" + MODEL_FIELD_ID + "\");");
      response.append("ret = false;");
    }
    
    // see if this model/serial number is in the validation list
    String key = model+'!'+serial;
    try {
      modelRow = getInstance().mValidationDBH.getModelRow(model, serial);
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    // The serial is valid only when it is non-blank and the model/serial pair has a row.
    if (serialBlank==false && modelRow!=null) {
      response.append("markFieldValid(\"field" + SERIAL_FIELD_ID + "\");");
      response.append("serialValid = true;");
    } else {
      response.append("markFieldInvalid(\"field" + SERIAL_FIELD_ID + "\");");
      response.append("serialValid = false;");
    }
    if (modelRow == null) {
      if (modelValid) {
        response.append("markFieldInvalid(\"field" + SERIAL_FIELD_ID + "\");");
      }
    } else {
      String val = "";
        // Second pass with noCode true, so a blank group on the serial row keeps the group found
        // from the model.
        pg = getProductGroup(modelRow, true, pg);

        if (pg!=null) {
          req.mCurrent.put(PROD_GROUP_STRING, pg);
        } else {
          req.mCurrent.put(PROD_GROUP_STRING, "");  
        }
        
        try {
          // Column 9 is parsed in the stored pattern and re-rendered in the input date format of
          // the validation track's user profile; if parsing fails, the date field is simply left
          // unpopulated.
          Date d = ((SimpleDateFormat)DB_DATE_FORMAT.clone()).parse((String)modelRow[9]);
          val = ModifyBug.getDateFormatInput(new UserProfile(mValidationTrackNumber)).format(d);
          response.append("populateField(\"field" + ORIG_DATE_ID + "\",\"" + val + "\");");
        } catch (Exception ex) {
        }
      }
    Vector groupNames = (Vector) req.mLongTerm.get("group");
    // Membership in "FO Service Group" decides which client function receives the product group.
    boolean FO = (groupNames.contains("FO Service Group"));
    // This overwrites the value set inside the serial branch; an empty string is stored when no
    // group was found.
    if (pg != null){
        req.mCurrent.put(PROD_GROUP_STRING, pg);
        if (!FO) {
          response.append("populateProductGroup(\"" + jsString(pg) + "\");");
        } else {
          response.append("populateFoProductGroup(\"" + jsString(pg) + "\");");
        }
      } else {
        req.mCurrent.put(PROD_GROUP_STRING, "");  
      }
      if (response.length()>0) {
        req.mCurrent.put("RESPONSE", response.toString());
      }
    }
    
    /**
     * Runs only for the validation track. It copies the bug's model and serial into the request
     * and calls process just to compute PROD_GROUP_STRING. For FO Service Group users, when the
     * bug has exactly one history entry, it writes that group into the entry, the bug and the
     * request's "field63" value.
     */
    public static void autoPopulateFields(Request req, Object bsObj) {
      if (ContextManager.getContextId(req)!=mValidationTrackNumber) {
        return;
      }
      BugStruct bs = (BugStruct)bsObj;
      req.mCurrent.put("model", bs.getUserField(MODEL_FIELD_ID));
      req.mCurrent.put("serial", bs.getUserField(SERIAL_FIELD_ID));
      getInstance().process(req);
      Vector groupNames = (Vector) req.mLongTerm.get("group");
      boolean FO = (groupNames.contains("FO Service Group"));
      if (FO) {
        if (bs.mBugHistory!=null&&bs.mBugHistory.size()==1 && req.mCurrent.get(PROD_GROUP_STRING)!=null) {
          ((BugEntry)bs.mBugHistory.elementAt(0)).setUserField(new Integer(PROD_GROUP_ID),req.mCurrent.get(PROD_GROUP_STRING), ContextManager.getContextId(req));
          bs.setUserField(PROD_GROUP_ID, req.getAttribute(PROD_GROUP_STRING));
          req.mCurrent.put("field"+PROD_GROUP_ID, req.getAttribute(PROD_GROUP_STRING));
        }
      }
    }
    
    /**
     * Column positions within a validation row array, as read in process and getProductGroup (for
     * example row[3] is the product group and row[9] the original date).
     */
    public static final int ITEM_NUM = 0;
    public static final int PROD_DESC = 1;
    public static final int PROD_GROUP=3;
    public static final int PROD_CODE=4;
    public static final int SERIAL=8;
    public static final int ORIG_DATE=9;

    public static final char KEY_SEP = '!';
    
    // this needs to match the column in the validation data
    public static final int COLS[] = 
      {ITEM_NUM, PROD_DESC, -1, PROD_GROUP, PROD_CODE, -1, -1, -1, SERIAL, ORIG_DATE};
    
    public static final int C_PROD_DESC = 0;
    public static final int C_PROD_GROUP = 1;
    public static final int C_SERIAL = 2;
    public static final int C_ORIG_DATE = 3;
    
   /**
    * Walks the configured field order and keeps numeric ids above 100 plus the ids 1, 4, 5, 7, 8,
    * 19, 24 and 25. Id 169 is expanded into 169.1 through 169.NUM_FIELDS. Entries that fail to
    * parse as numbers are dropped.
    */
   private static Vector getExportCols(Request req) {
      Vector cols = new Vector();
      
      Hashtable fieldcontrol = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDCONTROL);
      DropdownHashtable fieldorder = (DropdownHashtable)ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDORDER);
      for (Enumeration e = fieldorder.getLoadOrder().elements();e.hasMoreElements();) {
        Object next=e.nextElement();
        double d;
        try {
          d = Double.parseDouble(""+next);
          if (d>100||d==1||d==24||d==8||d==4||d==19||d==7||d==5||d==25) {
            if (d == 169) {
              for (int i=1;i<=BoardPartCustomUserField.NUM_FIELDS;i++) {
                cols.addElement(next+"."+i);
              }
            } else {
              cols.addElement(next);
            }
          }
        } catch (Exception ex) {
          // can ignore if label, don't care about any labels in export
        }
      }
      
      return cols;
    }
  
  /**
   * Runtime.exec starts the shell move without waiting for it or reading its exit status, so only
   * a failure to launch reaches the exception handler.
   */
  public static void moveExportFile(Request req, Object context) {
    try {
      Runtime rt = Runtime.getRuntime();
      ExceptionHandler.addMessage("Moving anritsu export file...");
      rt.exec("mv anritsu-export7.csv export.csv");
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }
  
  /**
   * The hook may call this without a request, so a fresh one is created before it is flagged for
   * export.
   */
  public static void exportLast7DaysOfChanges(Request req, Object obj) {
    if (req==null) {
      req = new Request();
    }
    req.mCurrent.put(EXPORT, "1");
    exportLastXDaysOfChanges(req, obj, 7);
  }
  
  /**
   * Only the validation track is exported. Deleting any earlier file makes exportBugEntry write
   * the header exactly once, on the first entry appended. The filter selects bugs modified within
   * the last numDays days, closed bugs included.
   */
  public static void exportLastXDaysOfChanges(Request req, Object obj, int numDays) {
    int context = ((Integer)obj).intValue();
    if (context!=mValidationTrackNumber) return;
    
    req.mLongTerm.put("CONTEXT", ""+context);
    // start a fresh export file for the changes of the last numDays days
    File exportFile = new File("anritsu-export"+numDays+".csv");
    if (exportFile.exists()) {
      exportFile.delete();
      ExceptionHandler.addMessage("Note: previous extract still exists! Removing.");
    }
    
    UserProfile up = new UserProfile(context);
    if (req!=null) {
      // The request's user profile replaces the context default; the relative cut-off date is
      // resolved against it.
      up = (UserProfile)req.mLongTerm.get("userProfile");
    }
    FilterStruct fs = new FilterStruct(context);
    fs.mDateLastModified = new RelativeDate(up, "-"+numDays+"d");
    fs.mDateLastModifiedOp = 4;
    fs.mHideClosed=false;
    
    SetDefinition sd = MainMenu.initSetDefinition(req);
    sd.mFilterStruct = fs;
    BugManager bm = BugManager.getInstance(context);
    Vector buglist = bm.getBugList(sd, req);
    Vector cols=getExportCols(req);
    
    Hashtable attr=new Hashtable();

    Hashtable fieldcontrol = ConfigInfo.getInstance(mValidationTrackNumber).getHashtable(ConfigInfo.FIELDCONTROL);
    for (int c=0;c<cols.size();c++) {
      String sCol = (String)cols.elementAt(c);
      Double d = new Double(sCol);
      if (sCol.equals("7")||sCol.equals("8")) continue;
      if (d>=100) continue;
      Object fcd = MainMenu.mHistoryFieldList.get((int)d.doubleValue());
      if (fcd==null) continue;
    }

    // For each bug, history entries are walked from newest to oldest and exported until the first
    // one not after the cut-off, so rows for a bug appear newest first. A failed full-bug load
    // ends the whole export.
    for (int i=0;i<buglist.size();i++) {
      BugStruct bs = (BugStruct)buglist.elementAt(i);
      if (bs.mBugHistory==null) {
        try {
          bs = ContextManager.getBugManager(req).getFullBug(bs.mId);
        } catch (Exception ex) {
          ExceptionHandler.handleException(ex);
          return;
        }
        
      }
      BugEntry be = (BugEntry)bs.mBugHistory.lastElement();
      int index = bs.mBugHistory.size()-1;
      while (index>=0 && ((BugEntry)bs.mBugHistory.elementAt(index)).mWhen.after(fs.mDateLastModified.getDate(up))) {
        exportBugEntry(req, numDays, cols, attr, bs, index);
        index--;
      }
    }
  }
  
  /**
   * User field id of the board-part table whose rows are compared between history entries.
   */
  public static int mPartTableFieldId=69;
  
  /**
   * Appends the CSV rows for one history entry, adding the header only while the file does not
   * exist yet. The entry's part table is compared row by row, by position, with the nearest
   * earlier entry that has a table. Each changed row is exported with BOARDPART_ENTRY set to its
   * 1-based number. For example, if rows 1 and 2 match the previous two-row table, only row 3 is
   * written. The entry number is passed 1-based.
   */
  public static void exportBugEntry(Request req, int numDays, Vector cols, Hashtable attr, BugStruct bs, int entryNum) {
    int context = bs.mContextId;
    Hashtable pri = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.PRIORITY);
    SimpleDateFormat sdf = Export.getExportDateFormat(req);

    boolean descSep=false;
    File exportFile = new File("anritsu-export"+numDays+".csv");
    String toExport = "";
    String header= "";
    boolean addedHeader = false;
    if (!exportFile.exists()) {
      addedHeader=true;
      header=HttpHandler.subst(Export.generateBugHeadingsCSV(req, cols, null, ContextManager.getContextId(req)), req, null);
    }
    if (bs.mBugHistory==null) {
      try {
        bs = ContextManager.getBugManager(req).getFullBug(bs.mId);
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
        return;
      }
    }
    Object obj = null;
    try {
      obj = ((BugEntry)bs.mBugHistory.elementAt(entryNum)).mUserFields.get(new Integer(mPartTableFieldId));
    } catch (Exception ex) {
      obj=null;
    }
    Vector currentTable = CustomUserField.getGeneralDataRowSets(obj);

    Vector lastTable=null;
    BugEntry be;
    Object obj2;
    String val2=null;
    if (entryNum>0) {
      for (int i=entryNum-1;i>=0;i--) {
        be = (BugEntry)bs.mBugHistory.elementAt(i);
        obj2=null;
        try {
          obj2 = be.mUserFields.get(new Integer(mPartTableFieldId));
        } catch (Exception ex) {
        }
        if (obj2!=null) {
          lastTable = CustomUserField.getGeneralDataRowSets(obj2);
          break;
        }
      }
    }
    Hashtable row1=null;
    Hashtable row2=null;
    Vector skipRows=new Vector();
    if (lastTable!=null) {
      for (int i=0;i<currentTable.size();i++) {
        row1 = (Hashtable)currentTable.elementAt(i);
        try {
          row2 = (Hashtable)lastTable.elementAt(i);
        } catch (Exception ex) {
          // Once the earlier table runs out of rows, comparison stops, so any further current rows
          // count as changed.
          break;
        }
        if (row1.equals(row2)) {
          skipRows.addElement(new Integer(i+1));
        }
      }
    }

    // Cleared so that the whole-entry export below runs without a row number left over from an
    // earlier call.
    req.mCurrent.remove("BOARDPART_ENTRY");
    // When no rows changed, or both tables are empty, a single row is written for the entry
    // instead.
    if (currentTable.size()!=skipRows.size()) {
      
      for (int i=0;i<currentTable.size();i++) {
        Integer entry = new Integer(i+1);
        if (!skipRows.contains(entry)) {
          req.mCurrent.put("BOARDPART_ENTRY", entry);
          toExport+=Export.generateBugRowCSV(req, bs, cols, attr, pri, sdf, null, descSep, entryNum+1, 0, false);
        }
      }
    } else {
      toExport+=Export.generateBugRowCSV(req, bs, cols, attr, pri, sdf, null, descSep, entryNum+1, 0, false);
    }
    try {
      // The header and rows go out in one append, so the header precedes the first entry's rows.
      byte toAppend[]=AttachmentDescriptor.getByteArray(header+toExport);
      appendFile(null, exportFile, toAppend);
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Loads anritsu-validation.txt as UTF-16 text, optionally skipping a header line when the
   * anritsuBurnValidationHeader property is set, and hands the reader to the helper. A file whose
   * timestamp matches the last load is skipped. After a load, the file is renamed with a ddMMyyyy
   * suffix and its timing is logged only when Util reports it took too long.
   */
  public static void loadValidationData(Request req, Object o) {
    File data = new File("anritsu-validation.txt");
    File toRead = data;
    if (!data.exists()) {
      return;
    }
    ValidationData vd = ValidationData.getInstance();

    if (data.lastModified()==vd.mLastModified) {
      // modified times are the same
      return;
    }
    long submitStart = System.currentTimeMillis();
    long submitNext=0;
    long submitLast=submitStart;
    StringBuffer submitLog = new StringBuffer();
    int submitCount=0;
    String submitPrefix = "Validation load";

    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(toRead), "UTF16"));
      String line=null;
      if (ContextManager.getGlobalProperties(0).get("anritsuBurnValidationHeader")!=null) {
        br.readLine();
      }
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      sdf.setTimeZone(ModifyBug.getSystemTimeZone(mValidationTrackNumber));
  
      ExceptionHandler.addMessage("Loading Anritsu validation data");
      vd.mValidationDBH.addRows(vd, br);
      br.close();
      
      // The timestamp is recorded only after addRows succeeds, so a failed load is attempted again
      // on the next call.
      vd.mLastModified = data.lastModified();
      SimpleDateFormat fileSdf = new SimpleDateFormat("ddMMyyyy");
      String dateString = fileSdf.format(new Date());
      toRead.renameTo(new File("anritsu-validation"+dateString+".txt"));
      toRead.delete();

      submitNext = System.currentTimeMillis();
      boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
      submitLast=submitNext;
      if (submitTooLong) {
        ExceptionHandler.addMessage(submitLog.toString());
      }

    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }
  
  /**
   * With f1 null, the given bytes are appended to f2. Otherwise f1's contents are copied onto the
   * end of f2 and toWrite is ignored. Both export writers in this class pass null for f1.
   */
  private static void appendFile(File f1, File f2, byte toWrite[]) {
    try {
      // open the source file, if any
      InputStream in=null;
      if (f1!=null) {
        in = new FileInputStream(f1);
      }
      // open the target file for appending
      OutputStream out = new FileOutputStream(f2, true);

      if (f1!=null) {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        in.close();
      } else {
        out.write(toWrite);
      }
      out.close();
    } catch (FileNotFoundException ex) {
      ExceptionHandler.addMessage(ex.getMessage() + " in the specified directory.");
      ExceptionHandler.handleException(ex);
    } catch (IOException ex) {
      ExceptionHandler.handleException(ex);
    }
  }
  
  /**
   * Context id of the validation track, read from the anritsuValidationTrack global property;
   * hooks for other contexts return without acting.
   */
  public static int mValidationTrackNumber=0;
  
  /**
   * User field ids within the validation track; the client-side element names are "field" followed
   * by the id, such as field2 for the model.
   */
  public static final int MODEL_FIELD_ID = 2;
  public static final int SERIAL_FIELD_ID = 3;
  public static final int ITEM_FIELD_ID = 6;
  public static final int ITEMNUM_FIELD_ID = 7;
  public static final int PROD_DESC_ID=70;
  public static final int PROD_GROUP_ID=63;
  public static final int ORIG_DATE_ID=8;
  /**
   * Request keys; PROD_GROUP_STRING carries the product group from process to autoPopulateFields.
   */
  public static final String PROD_GROUP_STRING="PROD_GROUP_STRING";
  public static final String ORIG_DATE_STRING="ORIG_DATE_STRING";
  
  public long mLastUpdated=-1;
}
