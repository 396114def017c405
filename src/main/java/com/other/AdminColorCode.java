/*
 * Manages per-field color coding. One side is an admin page where a session with an ADMIN
 * long-term entry adds, edits, reorders and deletes coding rules for one field at a time. The
 * other side turns stored rules into CSS classes for bug rows. process changes the ColorCodeStruct
 * it gets from BugManager, persists it with storeColorCode and addColorCode, then builds the page
 * HTML through the get*Code and get*CodeInput helpers. setupColorCodesByPriority compiles all
 * rules into a per-context stylesheet cached in ccsHash, and getColorCodesForRow tests each rule
 * against a bug and collects class names that getFieldColorClasses merges, using combo classes
 * cached in ccsCombos. The setup call must run before row matching, and process drops the
 * stylesheet and combo caches so the next setup rebuilds them.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Admin action for color codes plus static helpers used when rendering bug lists; the two static
 * Hashtables below are shared by every request and every context, separated only by context id in
 * their keys.
 */
public class AdminColorCode extends GenericAdmin implements Action 
{
    /**
     * Prefix of the keys in a fieldCodes table: populateColorCodeClass stores style names under
     * COLORCODE plus the field id, and getFieldColorClasses reads them back with the same
     * concatenation.
     */
    public final static String COLORCODE = "COLORCODE";
    
    /**
     * Number of blank input rows the add form shows; the request parameters are suffixed with the
     * row index, so with one row they are value0, color0, priority0 and so on.
     */
    public final static int NUM_ROWS = 1;
    
    /**
     * Same value as the priority that getCSSEditingRow presets for a new row.
     */
    public final static int DEFAULT_PRIORITY = 50;

    //=====================================
    //
    //              Process
    //
    //=====================================
    public void process(Request req)
    {
        // Without an ADMIN entry in the long-term state the request is routed to the error page
        // and nothing else runs. Otherwise the branches below handle at most one of move, add, or
        // delete/reset, then possibly an edit selection. An editcode request renders only the edit
        // form. Every other path ends in the shared rendering of the existing-code list and the
        // input form.
        if (req.mLongTerm.get("ADMIN") == null)
        {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        }
        else
        {
            // Puts the admin navigation menu into the request before any branch runs, so it
            // appears on every outcome, error redisplays included.
            AdminMenu.getAdminSelectMenu(req);

            String login = req.getAttribute("login");

            BugManager bm = ContextManager.getBugManager(req);
            UserProfile up = bm.getUserProfile(login);
            // Stores the user's date input pattern so the <SUB calendarDateFormat> placeholder
            // emitted by getNumberCodeInput resolves for the calendar popup.
            req.mCurrent.put("calendarDateFormat",(ModifyBug.getDateFormatInput(up)).toPattern());

            // ccs stays null unless a branch loads or creates a struct; the rendering code uses a
            // null ccs to show the prompt asking the user to choose a field.
            ColorCodeStruct ccs = null;
            String action = req.getAttribute("action");
            String moveaction = req.getAttribute("moveaction");

            Integer currentField = null;
            Integer type = null;

            boolean typeChanged = false;

            // Slot 0 holds the error for the single add row; when an existing code is being
            // edited, every error is written to slot 1 instead, and populateUserValues reads slot
            // 1 in editing mode. Any non-null slot marks the request as failed for the rendering
            // code.
            String[] errorMessages = new String[2]; // error messages for each row

            try
            {
                // handle move action
                if (moveaction != null && moveaction.length()>1)
                {	                
                    // The field being coded comes from the currentColorCode attribute, which the
                    // forms carry as hidden input and the error path sets in mCurrent.
                    currentField = getCurrentField(req);

                    ccs = bm.getColorCode(currentField);

                    // A move on a field with no stored struct aborts the whole try block; the
                    // exception handler below reports it and rendering continues with ccs still
                    // null.
                    if (ccs==null)
                        throw new Exception("Error: Color Code not found.");

                    // Built-in fields are ids up to 29 and take their type from the static
                    // mFieldTypes table; higher ids are custom fields whose type is looked up for
                    // this context.
                    if (ccs.mField.intValue() <= 29)
                        type = (Integer)(ColorCodeStruct.mFieldTypes.get(new Integer(""+ccs.mField)));
                    else
                        type = ColorCodeStruct.getCustomFieldType(ccs.mField.intValue(),bm.mContextId);

                    // The key is the index of the code within mCodes, as emitted by
                    // getExistingCodeModifiers; a non-numeric key throws and is handled by the
                    // outer catch.
                    int key = Integer.parseInt(req.getAttribute("key"));
                    
                    // Moving to the top removes the element and reinserts it at index 0, e.g. key
                    // 3 in [a,b,c,d] gives [d,a,b,c]; key 0 is already first and is left alone.
                    if ("movetop".equals(moveaction))
                    {
                        if (key>0)
                        {
                            Object element = ccs.mCodes.elementAt(key);
                            ccs.mCodes.removeElementAt(key);
                            ccs.mCodes.insertElementAt(element, 0);
                        }
                    }
                    else if ("movebottom".equals(moveaction))
                    {
                        // Moving to the bottom removes and appends, e.g. key 1 in [a,b,c,d] gives
                        // [a,c,d,b]; the last element is skipped because it is already in place.
                        if (key<ccs.mCodes.size()-1)
                        {
                            Object element = ccs.mCodes.elementAt(key);
                            ccs.mCodes.removeElementAt(key);
                            ccs.mCodes.addElement(element);
                        }
                    }
                    else if ("moveup".equals(moveaction))
                    {
                        // Moving up swaps with the previous element, e.g. key 2 in [a,b,c,d] gives
                        // [a,c,b,d]; index 0 has no predecessor.
                        if (key>0)
                        {
                            Object element = ccs.mCodes.elementAt(key);
                            ccs.mCodes.setElementAt(ccs.mCodes.elementAt(key-1),key);
                            ccs.mCodes.setElementAt(element, key-1);
                        }
                    }
                    else if ("movedown".equals(moveaction))
                    {
                        // Moving down swaps with the next element, e.g. key 1 in [a,b,c,d] gives
                        // [a,c,b,d]; the last index has no successor.
                        if (key<ccs.mCodes.size()-1)
                        {
                            Object element = ccs.mCodes.elementAt(key);
                            ccs.mCodes.setElementAt(ccs.mCodes.elementAt(key+1),key);
                            ccs.mCodes.setElementAt(element, key+1);
                        }
                    }

                    // Every change in this class is followed by both storeColorCode and
                    // addColorCode on the same struct.
                    bm.storeColorCode(ccs);
                    bm.addColorCode(ccs);
                }

                else if (req.mCurrent.get("add") != null)
                {
                    // The add branch also handles saving an edited code: the edit form submits the
                    // same add button with a hidden editingKey naming the index to replace.
                    currentField = getCurrentField(req);

                    ccs = bm.getColorCode(currentField);

                    if (ccs==null)
                    {
                        // A field with no stored codes yet gets a fresh struct; its field and type
                        // are filled in just below.
                        ccs = new ColorCodeStruct();
                    }

                    ccs.mField = currentField;

                    if (ccs.mField.intValue() <= 29)
                        type = (Integer)(ColorCodeStruct.mFieldTypes.get(new Integer(""+ccs.mField)));
                    else
                        type = ColorCodeStruct.getCustomFieldType(ccs.mField.intValue(),bm.mContextId);

                    // If the field's type changed since the codes were stored, the old codes are
                    // discarded, except that a change between types 1 and 3 keeps them, because
                    // both are handled by the same string matching. For example, stored type 1
                    // with current type 3 keeps the codes, while stored 2 with current 4 empties
                    // mCodes.
                    if (ccs.mType!=null && !ccs.mType.equals(type))
                    {
                        if ((ccs.mType.intValue() != 1 || type.intValue() != 3)
                                &&
                                (ccs.mType.intValue() != 3 || type.intValue() != 1))
                        {
                            // if type is changing, delete existing codes
                            ccs.mCodes = new Vector<Hashtable>();
                        }
                    }

                    ccs.mType = type;

                    // some special processing mainly for string and number fields
                    // to properly get entered info and match it to fields we have

                    String editingKeyString = req.getAttribute("editingKey");
                    // A non-empty editingKey means the form is saving a change to an existing code
                    // instead of appending a new one.
                    boolean editingKey = editingKeyString != null && !editingKeyString.equals("");
                    boolean stop = false;
                    
                    // Normally runs once per input row. In editing mode the first pass sets i to
                    // the edited index and sets stop, so exactly one pass runs for that index;
                    // e.g. editingKey "2" processes request parameters value2, color2 and so on,
                    // and replaces element 2.
                    for (int i=0; i < NUM_ROWS && !stop; i++)
                    {
                        if (editingKey)
                        {
                            i = Integer.parseInt(editingKeyString);
                            stop = true;
                        }
                        
                        Hashtable temp = new Hashtable();

                        // Types 1, 3 and 8 store the submitted text as a single value; for type 8
                        // that is the checkbox select's "on" or "off".
                        if (ccs.mType.intValue()==1 || ccs.mType.intValue()==8 || ccs.mType.intValue()==3)
                        {
                            // string field
                            if (req.mCurrent.get("value"+i)==null || req.getAttribute("value"+i).length()==0)
                            {
                                // A rejected row sets its error message and continues to the next
                                // row, so nothing for that row reaches mCodes; in editing mode the
                                // message goes to slot 1.
                                if (editingKey) i=1;
                                errorMessages[i] = "<SUB sColorCodeErrorBlank>";
                                continue;
                            }

                            Object value = req.mCurrent.get("value"+i);
                            temp.put("value", value);
                        }
                        else if (ccs.mType.intValue()==2 || ccs.mType.intValue()==6
                                || ccs.mType.intValue()==14 || ccs.mType.intValue()==15)
                        {
                            // List field

                            Vector values = FilterStruct.getCriteriaVector(req, "value"+i);
                            // List codes keep two criteria vectors: selected list values and
                            // selected groups, the latter only filled by the user-list form's
                            // second selector.
                            Vector groupValues = FilterStruct.getCriteriaVector(req, "groupValue"+i);

                            // Type 2 needs at least one value; for types 6, 14 and 15 a row is
                            // still accepted when only group values were chosen.
                            if (values.isEmpty())
                            {
                                if (ccs.mType.intValue()==2 || groupValues.isEmpty())
                                {
                                    if (editingKey) i=1;
                                    errorMessages[i] = "<SUB sColorCodeErrorBlank>";
                                    continue;
                                }
                            }

                            temp.put("value", values);
                            temp.put("groupValue", groupValues);
                        }
                        else if (ccs.mType.intValue()==4 || ccs.mType.intValue()==5)
                        {
                            // Types 4 and 5 require a first value; the second value and its
                            // operator are optional.
                            if (req.mCurrent.get("value"+i) == null || req.getAttribute("value"+i).length()==0)
                            {
                                if (editingKey) i=1;
                                errorMessages[i] = "<SUB sColorCodeErrorBlank>";
                                continue;
                            }

                            Object value = null;
                            Object value2 = null;

                            // check number/date value
                            if (ccs.mField.equals(MainMenu.ID) || ccs.mField.equals(MainMenu.PARENT))
                            {
                                // ID or parent ID field
                                try
                                {
                                    // ID and parent ID inputs may be given as a number or a unique
                                    // id; a result of -1 is not stored as value1.
                                    value = new Long(SubmitBug.getLongOrUniqueId(req, "value"+i, ""));
                                    if (!(""+value).equals("-1"))
                                    {
                                        temp.put("value1",value);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    if (editingKey) i=1;
                                    errorMessages[i] = "<SUB sColorCodeErrorID>";
                                    continue;
                                }

                                // check second value
                                if (req.getAttribute("value"+i+"_2").equals(""))
                                {
                                    // An empty second value is stored as the empty string, which
                                    // getNumberCode and getColorCodeClass treat as no second
                                    // criterion.
                                    temp.put("value2", "");
                                }
                                else
                                {
                                    try
                                    {
                                        // A second ID value that cannot be resolved rejects the
                                        // whole row, even though the first value was valid.
                                        value2 = new Long(SubmitBug.getLongOrUniqueId(req, "value"+i+"_2", ""));
                                        if (!(""+value2).equals("-1"))
                                        {
                                            temp.put("value2",value2);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        if (editingKey) i=1;
                                        errorMessages[i] = "<SUB sColorCodeErrorID>";
                                        continue;
                                    }
                                }
                            }
                            else if (ccs.mType.intValue()==4)
                            {
                                // Regular Number Field
                                value = req.mCurrent.get("value"+i);

                                // validate input as number
                                try
                                {
                                    // The parse only validates; value1 is stored as the text the
                                    // user typed, not as the parsed Double.
                                    Double test = new Double((String)value);
                                }
                                catch(Exception ex)
                                {
                                    if (editingKey) i=1;
                                    errorMessages[i] = "<SUB sColorCodeErrorNumber>";
                                    continue;
                                }

                                // value1 is kept as entered, e.g. "5", while value2 below is
                                // stored through Double's toString, e.g. "5" becomes "5.0";
                                // getColorCodeClass parses both back with new Double.
                                temp.put("value1", ""+value);

                                // check second value
                                if (req.mCurrent.get("value"+i+"_2") != null && req.getAttribute("value"+i+"_2").length()>0)
                                {
                                    // validate input as number
                                    try
                                    {
                                        Double test = new Double(req.getAttribute("value"+i+"_2"));
                                        // A second value that is not a number rejects the row even
                                        // though the first value passed.
                                        value2 = ""+test;
                                    }
                                    catch(Exception ex)
                                    {
                                        if (editingKey) i=1;
                                        errorMessages[i] = "<SUB sColorCodeErrorNumber>";
                                        continue;
                                    }
                                }
                                else
                                {
                                    value2 = "";
                                }

                                temp.put("value2", ""+value2);
                            }
                            else if (ccs.mType.intValue()==5)
                            {
                                // RELATIVE DATE FIELD

                                try
                                {
                                    // Relative dates are parsed against the user's profile; the
                                    // stored RelativeDate is what getNumberCode and
                                    // getNumberCodeInput later format for display.
                                    value = SubmitBug.getRelativeDate(req, "value"+i, up);
                                }
                                catch(Exception ex)
                                {
                                    if (editingKey) i=1;
                                    errorMessages[i] = "<SUB sColorCodeErrorDate>";
                                    continue;
                                }

                                temp.put("value1",(RelativeDate)value);

                                // check second value for relative date fields
                                if (req.mCurrent.get("value"+i+"_2") != null && req.getAttribute("value"+i+"_2").length()>=0)
                                {
                                    // A second relative date is parsed whenever the parameter
                                    // exists in the request; a parse failure rejects the row.
                                    try
                                    {
                                        value2 = SubmitBug.getRelativeDate(req, "value"+i+"_2", up);
                                    }
                                    catch(Exception ex)
                                    {
                                        if (editingKey) i=1;
                                        errorMessages[i] = "<SUB sColorCodeErrorDate>";
                                        continue;
                                    }
                                }

                                // value2 falls back to the empty string so the stored code always
                                // has a value2 entry.
                                if (value2 == null) value2 = "";
                                temp.put("value2", value2);
                            }

                            // add operators to new code
                            temp.put("op1",req.getAttribute("value"+i+"Op"));
                            temp.put("op2",req.getAttribute("value"+i+"_2Op"));
                            temp.put("andOr",req.getAttribute("value"+i+"AndOr"));
                        }

                        // process bits common to all field types
                        String color = req.getAttribute("color"+i);
                        // The whole-row checkbox is sent only when checked, so presence in
                        // mCurrent maps to "1" and absence to "0", the form getWholeRow and
                        // populateColorCodeClass expect.
                        String wholeRow = "0";
                        if (req.mCurrent.get("wholeRow"+i)!=null)
                            wholeRow = "1";

                        // The fields this code highlights; populateColorCodeClass ignores this
                        // list when wholeRow is "1".
                        Vector highlightFields = FilterStruct.getCriteriaVector(req, "highlightFields"+i);
                        temp.put("highlightFields", highlightFields);

                        temp.put("color", color);
                        temp.put("wholeRow", wholeRow);
                        temp.put("css", req.getAttribute("css"+i));
                        try
                        {
                            // Priority is parsed as a double, truncated, then clamped to 0..1000;
                            // for example "12.9" becomes 12, "-3" becomes 0 and "1234" becomes
                            // 1000. Non-numeric input rejects the row.
                            double d = (new Double(req.getAttribute("priority"+i))).doubleValue();
                            Integer pri = new Integer((int)d);
                            if (pri.intValue() < 0)
                                pri = new Integer(0);
                            if (pri.intValue() > 1000)
                                pri = new Integer(1000);
                            temp.put("priority", pri);
                        }
                        catch (Exception ex)
                        {
                            if (editingKey) i=1;
                            errorMessages[i] = "<SUB sColorCodeErrorNumber>";
                            continue;
                        }

                        // When editing, the new hashtable replaces the element at the edited
                        // index, so its position in mCodes is kept.
                        if (editingKey) // we're editing, so replace at i param
                        {
                            ccs.mCodes.setElementAt(temp,i);
                        }
                        else // we're adding new field, so add the element
                        {
                            ccs.mCodes.addElement(temp);
                        }

                    }
                    
                    // On any row error the field id is put back as currentColorCode so the
                    // redisplay stays on this field. When editing, action is switched to editcode
                    // with the original key, so the edit block below rebuilds the edit form from
                    // the rejected input.
                    if (!arrayIsEmpty(errorMessages))
                    { // handle errors on one or more elements...
                        req.mCurrent.put("currentColorCode",""+currentField);
                        if (editingKey)
                        {
                            action = "editcode";
                            req.mCurrent.put("key",editingKeyString);
                        }
                    }

                    //finally...store the data

                    ccs.mType = type;

                    // The struct is stored even after an error; rejected rows never reached
                    // mCodes, so only the type update and accepted rows are persisted.
                    bm.storeColorCode(ccs);
                    bm.addColorCode(ccs);
                }

                else if ("delete".equals(action) || req.mCurrent.get("reset") != null)
                {
                    // Deletion asks for confirmation unless the global property
                    // disableConfirmDelete is set to any value.
                    Properties props = ContextManager.getGlobalProperties(req);
                    boolean confirmDelete = props.getProperty("disableConfirmDelete") == null;

                    // The first pass stores what is to be deleted in long-term state under CD-*
                    // keys and hands the request to the ConfirmDelete page; the confirmed request
                    // returns here with confirmed-delete set and takes the else branch.
                    if (confirmDelete && req.mCurrent.get("confirmed-delete")==null)
                    {
                        if ("delete".equals(action))
                        {
                            currentField = getCurrentField(req);
                            String key = req.getAttribute("key");
                            req.mLongTerm.put("CD-colorcode",currentField);
                            req.mLongTerm.put("CD-key",key);
                            req.mLongTerm.put("CD-fieldname","<SUB sColorCode>");
                        }
                        else
                        {
                            // A reset confirmation carries no field or key, only the CD-reset flag
                            // and the reset message.
                            req.mLongTerm.put("CD-fieldname","<SUB sColorCoding>");
                            req.mLongTerm.put("CD-message","<SUB sConfirmDeleteReset>");
                            req.mLongTerm.put("CD-reset","1");
                        }

                        // ConfirmDelete forwards back to this page once the user confirms.
                        req.mLongTerm.put("CD-forwardpage", "com.other.AdminColorCode");
                        req.mCurrent.put("page","com.other.ConfirmDelete");
                        // processChain renders the confirmation page within this request; control
                        // then falls through to the end of process, which still builds this page's
                        // output.
                        HttpHandler.getInstance().processChain(req);
                    }
                    else
                    {
                        if ("delete".equals(action))
                        {
                            // After confirmation the field comes from the CD-colorcode value saved
                            // on the first pass, since the confirmation request need not carry
                            // currentColorCode.
                            if (confirmDelete)
                                currentField = (Integer)req.mLongTerm.get("CD-colorcode");
                            else
                                currentField = getCurrentField(req);

                            ccs = bm.getColorCode(currentField);
                            
                            String toRemove = req.getAttribute("key");
                            
                            // The key ALL, sent by the delete-all link, clears every code of the
                            // field; otherwise the key is parsed as the index to remove.
                            if (toRemove.equals("ALL"))
                            {
                                ccs.mCodes = new Vector<Hashtable>();
                            }
                            else
                            {
                                ccs.mCodes.removeElementAt(Integer.parseInt(toRemove));
                            }

                            bm.storeColorCode(ccs);
                            bm.addColorCode(ccs);
                            // The type is taken from the struct so the rendering code below can
                            // pick the matching display helpers.
                            type = ccs.mType;

                        }
                        else
                        {
                            // reset
                            bm.resetColorCodes();
                        }
                    }
                }
                else if (req.mCurrent.get("edit")!=null || req.mCurrent.get("editExisting")!=null)
                {
                    // The edit and editExisting buttons come from two selectors: the all-fields
                    // select named field and the select named editedField, listing only fields
                    // that already have codes.
                    Integer selected = null;
                    
                    String target = "field";
                    if (req.mCurrent.get("editExisting") != null)
                    {
                        target = "editedField";
                    }
                    
                    try
                    {
                        // A missing or non-numeric selection is reported through the exception
                        // handler, and selected stays null.
                        selected = new Integer(req.getAttribute(target));
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(new Exception("ERROR: No field selected"));
                    }
                    
                    // A field without stored codes gets a new struct here, but it is not stored
                    // until a code is added.
                    ccs = bm.getColorCode(selected);
                    
                    if (ccs == null)
                    {
                        // new color code, get field
                        ccs = new ColorCodeStruct();
                        ccs.mField = selected;
                    }
                    
                    currentField = ccs.mField;

                    //CHECK FOR A TYPE CHANGE HERE
                    if (ccs.mField.longValue()<=29)
                        type = (Integer)(ColorCodeStruct.mFieldTypes.get(new Integer(""+ccs.mField)));
                    else
                        type = ColorCodeStruct.getCustomFieldType((int)ccs.mField.longValue(),bm.mContextId);

                    // Same type-change rule as the add branch. Here the codes are kept, a warning
                    // naming the old type is shown, and typeChanged hides the stale existing-code
                    // list in the rendering.
                    if (ccs.mType!=null && !ccs.mType.equals(type))
                    {
                        if ((ccs.mType.intValue() != 1 || type.intValue() != 3)
                                &&
                                (ccs.mType.intValue() != 3 || type.intValue() != 1))
                        {
                            req.mCurrent.put("typeWarning",("<SUB sColorCodeTypeWarning><br><br>"));
                            req.mCurrent.put("previousColorCodeType",AdminColorCode.getFieldType(ccs.mType));
                            typeChanged = true;
                        }
                    }
                }

                // edit code
                if ("editcode".equals(action))
                {
                    // The edit form for one existing code; it is reached from the Edit link of
                    // getExistingCodeModifiers, or from the add branch when a save in editing mode
                    // failed.
                    currentField = getCurrentField(req);

                    ccs = bm.getColorCode(currentField);

                    //get the selected existing code to edit

                    int i = Integer.parseInt(req.getAttribute("key"));

                    // The stored element is only read here; the edited version replaces it when
                    // the form's add button is saved with editingKey.
                    Hashtable temp = (Hashtable)(ccs.mCodes.elementAt(i)); //here we grab the actual element...later it's replaced at position i

                    // grab the type of the field
                    if (ccs.mField.longValue()<=29)
                        type = (Integer)(ColorCodeStruct.mFieldTypes.get(new Integer(""+ccs.mField)));
                    else
                        type = ColorCodeStruct.getCustomFieldType((int)ccs.mField.longValue(),bm.mContextId);

                    // process input if error returned
                    if (!arrayIsEmpty(errorMessages))
                    {
                        // After a failed save the form shows what the user typed, with the error
                        // message, instead of the stored values.
                        temp = populateUserValues(i, ccs, errorMessages, req, true);
                    }
                    
                    // build entry form for editing
                    
                    String html =  "\n<b><SUB sEditColorCode>"
                                    + getFieldName(ccs.mField,bm.mContextId)
                                    + ":</b><br><br>"
                                    + "<table cellspacing=2 style='border:1px solid black'>";
                    
                    // Picks the input builder by type. Types 1 and 3 share the text input, type 8
                    // uses the on/off select, and the list types differ in the user and group
                    // flags passed to getListCodeInput. Type 5 passes a null field because
                    // getNumberCodeInput's date branch never reads it.
                    switch (type)
                    {
                        case 1:
                        case 3:

                            html += AdminColorCode.getStringCodeInput(i, temp);
                            break;

                        case 2:
                        {
                            html += AdminColorCode.getListCodeInput(i, false, false, new Integer(""+ccs.mField), temp, bm.mContextId);
                            break;
                        }

                        case 4:
                        {
                            html += AdminColorCode.getNumberCodeInput(i, false, ccs.mField, temp, req);
                            break;
                        }

                        case 5:
                        {
                            html += AdminColorCode.getNumberCodeInput(i, true, null, temp, req);
                            break;
                        }

                        case 6:
                        {
                            html += AdminColorCode.getListCodeInput(i, true, false, null, temp, bm.mContextId);
                            break;
                        }

                        case 8:
                        {
                            html += AdminColorCode.getCheckboxCodeInput(i, temp);
                            break;
                        }
                        
                        case 14:
                        {
                            html += AdminColorCode.getListCodeInput(i, false, true, null, temp, bm.mContextId);
                            break;
                        }

                        case 15:
                        {
                            html += AdminColorCode.getListCodeInput(i, false, false, new Integer(""+ccs.mField), temp, bm.mContextId);
                            break;
                        }

                    }
                    
                    // Appends the highlight fields, priority, CSS and any error row for the same
                    // index.
                    html += AdminColorCode.getCSSEditingRow(req, currentField, i, temp);
                    
                    // The hidden editingKey makes the next submit take the replace path of the add
                    // branch instead of appending.
                    html += 	"\n<tr><td colspan=5 align=right width=100%><input type=submit name=add value=\"<SUB sSave>\"></td></tr>\n</table><br>"
                                    + "\n<input type=\"hidden\" name=\"currentField\" value=\""+ccs.mField+"\">"
                                    + "\n<input type=\"hidden\" name=\"editingKey\" value=\""+i+"\">";
                    
                    req.mCurrent.put("colorCodeSettings",html);
                    // Returning here also skips the field selector rebuild and the cache removal
                    // at the end of process, which is why both selectors are built just above.
                    req.mLongTerm.put("currentColorCode", ccs.mField);
                    AdminColorCode.getFieldSelector(currentField,req);
                    AdminColorCode.getEditedFieldSelector(currentField,req);
                    return;
                }
            }
            catch (Exception e)
            {
                // Any exception from the branches above, including an unknown field or a bad key,
                // is reported and rendering still runs with whatever state was reached.
                ExceptionHandler.handleException(e);
            }
            
            // build main html output

            String html = "";

            // The review-errors banner appears when any slot of errorMessages is set.
            if (!arrayIsEmpty(errorMessages))
                html+=("\n<SUB sColorCodeReviewErrors><br><br>");

            if (ccs != null)
            {
                // The list of existing codes is hidden when there are none, and when typeChanged
                // is set, because their stored criteria belong to the previous type.
                if (!ccs.mCodes.isEmpty() && !typeChanged)
                {
                    html+=("\n<b><SUB sExistingColorCodes>" + getFieldName(ccs.mField,bm.mContextId) + ":</b><br><br>");
                    html+=("\n<table cellspacing=0 cellpadding=3>");

                    for (int i=0; i<ccs.mCodes.size(); i++)
                    {
                        Hashtable temp = (Hashtable)(ccs.mCodes.elementAt(i));

                        // wholeRow is read as a String and mapped to Yes or No.
                        String codeWholeRow = (String)temp.get("wholeRow");
                        if (codeWholeRow.equals("0"))
                            codeWholeRow = "No";
                        else
                            codeWholeRow = "Yes";

                        // The display helper is picked by the field's current type; type 15 shares
                        // case 14 here, so its codes are shown through getListCode with the group
                        // flag set.
                        switch (type)
                        {
                            case 1:
                            case 3:
                                html+= AdminColorCode.getStringCode(i, ccs.mField, temp, false,bm.mContextId);
                                break;

                            case 2:
                            {
                                html+= AdminColorCode.getListCode(i, ccs.mField, temp, false, false,bm.mContextId);
                                break;
                            }
                            case 4:
                            {
                                html+= AdminColorCode.getNumberCode(i, ccs.mField, temp, false, up,bm.mContextId);
                                break;
                            }
                            case 5:
                            {
                                html+= AdminColorCode.getNumberCode(i, ccs.mField, temp, true, up,bm.mContextId);
                                break;
                            }
                            case 6:
                            {
                                html+= AdminColorCode.getListCode(i, ccs.mField, temp, true, false,bm.mContextId);
                                break;
                            }
                            case 8:
                            {
                                html+= AdminColorCode.getCheckCode(i, ccs.mField, temp, false, bm.mContextId);
                                break;
                            }
                            case 14:
                            case 15:
                            {
                                html+= AdminColorCode.getListCode(i, ccs.mField, temp, false, true, bm.mContextId);
                                break;
                            }
                        }
                    }
                    // The delete-all link sends key ALL through the same delete path as single
                    // deletes.
                    html+=("\n</table>[ <a href=\"<SUB URLADD>&page=com.other.AdminColorCode&action=delete&key=ALL\"><SUB sColorCodeDeleteAll></a> ]<br><br>");
                }

                // The typeWarning placeholder resolves to the warning text only when the edit
                // branch put it in mCurrent.
                html += "\n<SUB typeWarning>";
                
                html+=("\n<b><SUB sInputColorCodes>" + getFieldName(ccs.mField,bm.mContextId) + ":</b><br><br>");
                
                html+=("<table cellspacing=2 style='border:1px solid black'>");
                
                // Builds the blank add rows; after an error, populateUserValues refills a row with
                // the submitted input, and it returns null for rows without errors so those show
                // defaults.
                for (int i=0; i<NUM_ROWS; i++)
                {
                    Hashtable temp = null;

                    // check for previous input
                    if (!arrayIsEmpty(errorMessages))
                    {
                        temp = populateUserValues(i, ccs, errorMessages, req);
                    }
                    
                    switch (type)
                    {
                        case 1: // no break
                        case 3:
                        {
                            html += getStringCodeInput(i, temp);
                            break;
                        }
                        // Types 2 and 15 use the field's own dropdown, unlike the editcode form,
                        // which sets up types 14 and 15 separately.
                        case 2: // no break
                        case 15:
                        {
                            html += getListCodeInput(i, false, false, ccs.mField, temp, bm.mContextId);
                            break;
                        }
                        case 4:
                        {
                            html += getNumberCodeInput(i, false, ccs.mField, temp, req);
                            break;
                        }
                        case 5:
                        {
                            html += getNumberCodeInput(i, true, ccs.mField, temp, req);
                            break;
                        }
                        case 6:
                        {
                            html += getListCodeInput(i, true, false, ccs.mField, temp, bm.mContextId);
                            break;
                        }
                        case 8:
                        {
                            html += getCheckboxCodeInput(i, temp);
                            break;
                        }
                        case 14:
                        {
                            html += getListCodeInput(i, false, true, ccs.mField, temp, bm.mContextId);
                            break;
                        }
                    }
                    
                    // clear operators
                    Filter.setOp(req, "value"+i+"Op", -1);
                    // Reset after each row's form is built, which in turn set the selected
                    // operator flags in mCurrent.
                    Filter.setOp(req, "value"+i+"_2Op", -1);
                    Filter.setOp(req, "value"+i+"AndOr", -1,true);

                    html += getCSSEditingRow(req, currentField, i, temp);
                }
                html+=("\n<tr><td colspan=5 align=right width=100%><input type=submit name=add value=\"<SUB sAddColorCode>\"></td></tr>");
                html+=("\n</table>");
                // The hidden currentField parameter tells the add branch which field the submitted
                // rows belong to.
                html+=("\n<input type=\"hidden\" name=\"currentField\" value=\""+ccs.mField+"\">");

                req.mCurrent.put("colorCodeSettings",html);
                // Keeps the chosen field in long-term state as currentColorCode for later
                // requests.
                req.mLongTerm.put("currentColorCode", ccs.mField);
            }
            else
            {
                // Shown when no branch produced a struct, e.g. on first entry to the page or after
                // a failed lookup.
                req.mCurrent.put("colorCodeSettings","\nChoose a Field to edit color code settings.");
            }

            // build field selector list
            AdminColorCode.getFieldSelector(currentField, req);
            AdminColorCode.getEditedFieldSelector(currentField, req);

            // clear combos
            ccsHash.remove("stylelist_"+bm.mContextId);
            // Removing the cached stylesheet and combo styles of this context forces
            // setupColorCodesByPriority and buildComboClass to rebuild them from the stored codes
            // on their next call.
            ccsCombos.remove(""+bm.mContextId);
        }
    }

    /**
     * Builds the options of the all-fields selector, preselecting the current field or none (-1).
     * Description, search string and notes are left out of the list.
     */
    public static void getFieldSelector(Integer currentField, Request req)
    {
        Vector toRemove = new Vector();
        toRemove.addElement(MainMenu.DESCRIPTION);
        toRemove.addElement(MainMenu.SEARCHSTRING);
        toRemove.addElement(MainMenu.NOTES);

        if (currentField!=null)
            req.mCurrent.put("fieldsForSelect",AdminChart.getFieldsForSelect(req, (int)currentField.longValue(), false, toRemove));
        else
            req.mCurrent.put("fieldsForSelect",AdminChart.getFieldsForSelect(req, -1, false, toRemove));
    }

    /**
     * Builds the selector of fields that already have color codes. It starts from a removal list
     * holding every built-in id 1..29 and every custom field id (100 plus its id), then takes out
     * each field whose struct has codes, so only coded fields remain as options.
     */
    public static void getEditedFieldSelector(Integer currentField, Request req)
    {
        BugManager bm = ContextManager.getBugManager(req);
        Hashtable list = bm.getColorCodeList();
        
        if (list != null && !list.isEmpty())
        {
            Vector toRemove = new Vector();

            for (int i=1; i<=29; i++)
                toRemove.addElement(new Integer(i));

            Enumeration e = bm.getFldList().elements();

            while (e.hasMoreElements())
            {
                UserField uf = (UserField)e.nextElement();
                // Custom fields are addressed as 100 plus their UserField id, the same scheme
                // getDropdownForField and getHighlightedFields reverse by subtracting 100.
                toRemove.addElement(new Integer(100+uf.mId));
            }
            
            boolean listEmpty = true;
            Enumeration e1 = list.elements();
            while (e1.hasMoreElements())
            {
                ColorCodeStruct ccs = (ColorCodeStruct)e1.nextElement();
                if (!ccs.mCodes.isEmpty())
                {
                    // removeElement uses equals, so the Integer field id matches the Integer
                    // entries added above.
                    toRemove.removeElement(ccs.mField);
                    listEmpty = false;
                }
            }
            // When no struct has codes, editedFieldSelector is never set and the selector row is
            // not shown.
            if (listEmpty) return; // don't build if list is empty
            
            String html = "<tr><td NOWRAP><b><SUB sColorCodeEditedFields>:</b></td><td width=10> </td><td><SELECT style='width:100%;' NAME=editedField>";
            
            if (currentField!=null)
                html += AdminChart.getFieldsForSelect(req, (int)currentField.longValue(), false, toRemove);
            else
                html += AdminChart.getFieldsForSelect(req, -1, false, toRemove);
            
            html += "</SELECT></td><td><input type=submit name=editExisting value=Edit></td></tr>";
            
            req.mCurrent.put("editedFieldSelector",html);
        }
    }

    /**
     * Human-readable type name for the type-change warning; types without a case, such as 8, give
     * "Unknown Type".
     */
    public static String getFieldType(Integer type)
    {
        switch (type)
        {
            case 1: // no break
            case 3:
            {
                return "String/Textarea";
            }
            case 2:
            {
                return "List";
            }
            case 4:
            {
                return "Number";
            }
            case 5:
            {
                return "Date";
            }
            case 6:
            {
                return "User List";
            }
            case 14:
            {
                return "Group List";
            }
            case 15:
            {
                return "Project List";
            }
        }
        return "Unknown Type";
    }
    
    /**
     * Returns null when currentColorCode is absent or not an integer; callers pass that null
     * straight to BugManager lookups.
     */
    public static Integer getCurrentField(Request req)
    {
        Integer ret = null;
        try
        {
            ret = new Integer(req.getAttribute("currentColorCode"));
        }
        catch (Exception ex)
        {
        }
        
        return ret;
    }
    
    //=====================================
    //  getExistingCodeModifiers()
    //    Returns string with move up, move down, edit, and delete options.
    //=====================================
    public static String getExistingCodeModifiers(int key)
    {
        // Every link carries the code's index in mCodes as key; the move links go through the
        // moveaction branch of process, the delete and edit links through the action parameter.
        return "<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=moveup&key="+key+"\">"
                + "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>"
                +"<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=movedown&key="+key+"\">"
                + "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveUp>\"></a>"
                +"<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=movetop&key="+key+"\">"
                + "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveUp>\"></a>"
                +"<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=movebottom&key="+key+"\">"
                + "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveUp>\"></a>"
                +" [ <a href=\"<SUB URLADD>&page=com.other.AdminColorCode&action=delete&key="+key+"\"><SUB sDelete></a> ]"
                +" [ <a href=\"<SUB URLADD>&page=com.other.AdminColorCode&action=editcode&key="+key+"\"><SUB sEdit></a> ]";
    }

    /**
     * Builds a preview cell styled like the real code. A color made only of hex digits gets a "#"
     * prefix, so "ff0000" becomes "#ff0000" while "red" stays as is. Custom CSS that mentions
     * border or background-color drops the default border or background so the custom rule wins.
     */
    public static String getExistingCodeColorExample(int key, Integer field, Hashtable code)
    {
        String css = getStringFrom(code, "css");
        String border = "border:1px solid black;";
        String cssNote = "";
        String color = (String)code.get("color");
        
        String prepend = color.matches("\\p{XDigit}+") ? "#" : "";
        
        String bgcolor = "background-color:"+prepend+color+";";
        if (css!=null && css.length() > 0)
        {
            if (css.indexOf("border")>=0) // strip out border-related stuff
            {
                border = "";
            }
            if (css.indexOf("background-color")>=0) // strip out background-related stuff
            {
                bgcolor = "";
            }
            
            // The info icon shows the custom CSS as a tooltip; escapeHtml keeps quotes in the CSS
            // from ending the title attribute.
            cssNote = "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"CSS= "+escapeHtml(css)+"\" alt=\"CSS: "+escapeHtml(css)+"\" border=0>";
        }
        
        // The combined style text is escaped once more because it is written inside a
        // single-quoted style attribute.
        return "<table cellpadding=2><tr><td><b><SUB sColorCodeExample>:</b>&nbsp;</td><td style='"+escapeHtml(bgcolor+border+css)+"'>Value</td><td><NOBR>"
                + cssNote + " (CSS id = CCSTYLE"+field+"_"+key+")</NOBR></td></tr></table>";
    }
    
    //=====================================
    //
    //             getStringCode()
    //
    //=====================================
    public static String getStringCode(int key, Integer field, Hashtable colorCode, boolean full, int contextId)
    {
        // Display row for a string code: the value and color are escaped, and the priority,
        // highlight fields and preview come from getExistingExtraRows.
        return "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black'><b><SUB sColorCodeValue>: </b></td>"
                + "<td align=right style='background:lightgrey;border-top:1px solid black'>"
                + "<NOBR>"+escapeHtml(""+colorCode.get("value"))+"</NOBR></td>"
                + "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>"
                + "<td style='background:lightgrey;border-top:1px solid black;'><b><SUB sColorCodeBackground>:</b></td>"
                + "<td align=right style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;"
                + escapeHtml(""+colorCode.get("color"))+"</td>"
                + "<td>" + AdminColorCode.getExistingCodeModifiers(key)+ "</td></tr>"
                + getExistingExtraRows(field, key, colorCode, contextId)
                + "<tr height=5></tr>";
    }

    //=====================================
    //
    //             getCheckCode()
    //
    //=====================================
    public static String getCheckCode(int key, Integer field, Hashtable colorCode, boolean full, int contextId)
    {
        // Checkbox codes store "on" or "off"; any value other than "on" is shown as unchecked.
        String value = ""+colorCode.get("value");
        
        if ("on".equals(value))
            value = "<SUB sCheckboxChecked>";
        else
            value = "<SUB sCheckboxUnchecked>";
        
        return "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black'><b><SUB sColorCodeValue>: </b></td>"
                + "<td align=right style='background:lightgrey;border-top:1px solid black'>"
                + "<NOBR>"+value+"</NOBR></td>"
                + "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>"
                + "<td style='background:lightgrey;border-top:1px solid black;'><b><SUB sColorCodeBackground>:</b></td>"
                + "<td align=right style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;"
                + escapeHtml(""+colorCode.get("color"))+"</td>"
                + "<td>" + AdminColorCode.getExistingCodeModifiers(key)+ "</td></tr>"
                + getExistingExtraRows(field, key, colorCode, contextId)
                + "<tr height=5></tr>";
    }
    
    //=====================================
    //  getListCode()
    //=====================================
    public static String getListCode(int key, Integer field, Hashtable colorCode, boolean user, boolean group, int contextId)
    {
        // Both criteria are read through their Vector string form, so an empty vector gives "[]"
        // and a filled one gives e.g. "[High, Low]".
        String values = ""+colorCode.get("value");
        String groupValues = ""+colorCode.get("groupValue");

        boolean groupSelected = !groupValues.equals("[]");

        String userString = ""+values;
        String groupString = "";
        String brString = "";

        // Only the user-list form (user true, group false) labels the values "Users:" and hides an
        // empty list. For other list types the raw vector text is shown, even "[]".
        if (!group)
        {
            if (user)
            {
                if (!values.equals("[]"))
                {
                    userString = "Users: "+values;
                    brString = "<br>";
                }
                else
                {
                    userString = "";
                }
            }
        }

        // The group part is added whenever groups are set; brString puts it on a new line only
        // when a "Users:" part precedes it.
        if (groupSelected)
        {
            groupString = brString+"Group: "+groupValues;
        }

        return "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black' valign=top><b><SUB sColorCodeValue>: </b></td>"
                + "<td valign=top style='background:lightgrey;border-top:1px solid black'>"+userString+groupString+"</td>"
                + "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>"
                + "<td style='background:lightgrey;border-top:1px solid black;' valign=top><b><SUB sColorCodeBackground>:</b></td>"
                + "<td align=right valign=top style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;"
                + escapeHtml(""+colorCode.get("color"))+"</td>"
                + "<td>" + AdminColorCode.getExistingCodeModifiers(key)+ "</td></tr>"
                + getExistingExtraRows(field, key, colorCode, contextId)
                + "\n</tr><tr height=5></tr>";
    }
    
    //=====================================
    //  getNumberCode()
    //=====================================
    public static String getNumberCode(int key, Integer field, Hashtable colorCode, boolean date, UserProfile up, int contextId)
    {
        // Display row for number, ID and relative-date codes, of the form "op value1 andOr op
        // value2".
        String append = "";
        String value = getStringFrom(colorCode, "value1");
        String value2 = getStringFrom(colorCode,"value2");

        // For dates, a stored relative formula is shown as written; otherwise the date is resolved
        // against the user's profile and formatted with the user's short date format.
        if (date)
        {
            SimpleDateFormat sdf = ModifyBug.getShortDateFormat(up);
            RelativeDate d1 = (RelativeDate)colorCode.get("value1");
            if (d1.relFormula != null)
            {
                value = d1.relFormula;
            }
            else
            {
                value = sdf.format(d1.getDate(up));
            }
            // A missing or non-date value2 throws here and is treated as no second date.
            try
            {
                RelativeDate d2 = (RelativeDate)colorCode.get("value2");
                if (d2.relFormula != null)
                {
                    value2 = d2.relFormula;
                }
                else
                {
                    value2 = sdf.format(d2.getDate(up));
                }
            }
            catch(Exception e)
            {
                value2 = null;
            }
        }
        else if (field.equals(MainMenu.ID) || field.equals(MainMenu.PARENT))
        {
            // try to display unique id (project number)
            try
            {
                // ID codes are shown as unique project ids where the stored number converts; a
                // failed conversion leaves the stored text.
                Long id1 = new Long(value);
                value = Project.getUniqueProjectId(id1.longValue(),contextId);
            }
            catch(Exception ex)
            {
            }
            try
            {
                Long id2 = new Long(value2);
                value2 = Project.getUniqueProjectId(id2.longValue(),contextId);
            }
            catch(Exception ex)
            {
            }
        }

        // The second criterion is appended only when a non-empty value2 is stored, e.g. op1 with 5
        // and op2 with 10 gives the op text, 5, the and/or text, the op text, 10.
        if (colorCode.get("value2")!=null && !colorCode.get("value2").equals(""))
        {
            append = " "
                    + FilterStruct.andOrString(Integer.parseInt(""+colorCode.get("andOr"))) + " "
                    + FilterStruct.opstring(((new Integer((String)colorCode.get("op2"))).intValue())) +" "
                    + value2;
        }

        return  "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black'><b>Value </b></td>"
                + "<td align=right style='background:lightgrey;border-top:1px solid black'>"
                + "<NOBR>"+ FilterStruct.opstring(((new Integer((String)colorCode.get("op1"))).intValue())) +" "	+ value + append+"</NOBR></td>"
                + "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>"
                + "<td style='background:lightgrey;border-top:1px solid black;'><b><SUB sColorCodeBackground>:</b></td>"
                + "<td align=right style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;"
                + escapeHtml(""+colorCode.get("color"))+"</td>"
                + "<td>" + AdminColorCode.getExistingCodeModifiers(key)+ "</td></tr>"
                + AdminColorCode.getExistingExtraRows(field, key, colorCode,contextId)
                + "<tr height=5></tr>";
    }

    //=====================================
    //
    //             getListCodeInput()
    //
    //=====================================
    public static String getListCodeInput(int row, boolean user, boolean group, Integer field, Hashtable code, int contextId)
    {
        // Builds the value and color row for list codes in one of three modes: user list (user
        // set), group list (group set, user not), or the field's own list values.
        String selectStart = "<select class='formInput' SIZE=4 MULTIPLE name=";
        String selectEnd = "</select>";
        String selector = ("");
        String dualSelector = "";
        // The value select spans both table rows only in the field-list mode; the user mode fills
        // the second row with a group selector instead.
        String rowSpan = " rowspan=2";

        ConfigInfo ci = ConfigInfo.getInstance(contextId);

        // first list selector

        selector += selectStart+"value"+row+">";

        // A null code means a blank form; an empty hashtable makes every lookup below return null,
        // so nothing is preselected.
        if (code == null)
            code = new Hashtable();

        Vector value1 = (Vector)code.get("value");
        Vector value2 = (Vector)code.get("groupValue");

        // The user mode lists users plus a CURRENT_USER option, and a second select of groups
        // named groupValue plus the row index, with a CURRENT_GROUP option; getColorCodeClass
        // resolves both placeholders against the viewer.
        if (user)
        {
            // User List
            String cuSelected = "";
            String cgSelected = "";
            if (value1!=null && value1.contains("CURRENT_USER"))
            {
                cuSelected = "selected ";
            }
            if (value2!=null && value2.contains("CURRENT_GROUP"))
            {
                cgSelected = "selected ";
            }
            selector += ci.getDropdown(null,"users","",value1,null,true);
            selector += "<option "+cuSelected+"value=\"CURRENT_USER\"><SUB sCurrentUser>";
            selector += selectEnd;
            // group selector
            dualSelector += ("<td>"+selectStart+"groupValue"+row+">");
            dualSelector += (ci.getDropdown(null,"group","gdhOverride",value2,null,true));
            dualSelector += ("<option "+cgSelected+"value=\"CURRENT_GROUP\"><SUB sCurrentGroup>");
            dualSelector += (selectEnd+"</td>");
            rowSpan = ("");
        }
        else if (group)
        {
            // Group List
            String cgSelected = "";
            if (value1!=null && value1.contains("CURRENT_GROUP"))
            {
                cgSelected = "selected ";
            }
            selector += ci.getDropdown(null,"group","",value1,null,true);
            selector += ("<option "+cgSelected+"value=\"CURRENT_GROUP\"><SUB sCurrentGroup>");
            selector += (selectEnd+"</td>");
            rowSpan = ("");
        }
        else // the field's own list
        {
            // The field-list mode shows the values of this field's own dropdown.
            selector += AdminColorCode.getDropdownForField(field,value1,contextId);
            selector += selectEnd;
        }

        return "\n<tr><td valign=top><b><SUB sColorCodeValue>: </b></td>"
                + "<td"+rowSpan+">"+selector+"</td>"
                + "<td width=40></td>"
                + "\n<td valign=top><NOBR><b><SUB sColorCodeBackground>:</b></NOBR></td>"
                +"<td valign=top><input class='jscolor {hash:true,required:false}' name=color"+row+" size=10 value='"+escapeHtml(getStringFrom(code,"color"))+"'></td></tr>"
                + "\n<tr height=30><td></td>"+dualSelector+"<td></td>"
                + "\n<td valign=top><NOBR><b><SUB sColorCodeHighlight>:</b></NOBR></td>"
                +"\n<td align=right valign=top><input type=checkbox name=wholeRow"+row+" "+AdminColorCode.getWholeRowChecked(code)+"></td></tr>";
    }

    // get the drop down for a single field
    public static String getDropdownForField(Integer field, int contextId)
    {
        // Shortcut with no preselected values.
        return getDropdownForField(field, ContextManager.getConfigInfo(contextId), null);
    }
    
    // get the drop down for a single field w/ selected values
    public static String getDropdownForField(Integer field, Vector selected, int contextId)
    {
        // Shortcut that resolves the ConfigInfo for the context.
        return getDropdownForField(field, ContextManager.getConfigInfo(contextId), selected);
    }

    // get the drop down for a single field
    public static String getDropdownForField(Integer field, ConfigInfo ci, Vector selected)
    {
        String dropdown = "";

        // custom field
        if (field.intValue() > 100)
        {
            // The custom field is found by subtracting 100, e.g. field 103 is UserField 3 of the
            // config's context.
            UserField uf = ContextManager.getBugManager(ci.mContextId).getField(field.intValue()-100);
            DropdownHashtable dh = (DropdownHashtable)uf.mList;
            return dh.getDropdown("", selected, null);
        }

        if (field.equals(MainMenu.STATUS))
            dropdown = ConfigInfo.STATUS;
        else if (field.equals(MainMenu.PROJECT))
            dropdown = ConfigInfo.PROJECT;
        else if (field.equals(MainMenu.AREA))
            dropdown = ConfigInfo.AREA;
        else if (field.equals(MainMenu.ENVIRONMENT))
            dropdown = ConfigInfo.ENV;
        else if (field.equals(MainMenu.PRIORITY))
            dropdown = ConfigInfo.PRIORITY;

        return ci.getDropdown(null, dropdown, "", selected, null, true);
    }

    //=====================================
    //
    //              getStringCodeInput()
    //
    //=====================================
    public static String getStringCodeInput(int row, Hashtable code)
    {
        // Text input row for string codes; a null code gives empty inputs because getStringFrom
        // returns "" for a null table.
        String value = "";
        value = getStringFrom(code, "value");
        
        return "\n<tr><td><b>Value:</b></td>"
                +"<td><input name=value"+row+" size=20 value=\""+escapeHtml(value)+"\"></td><td width=40></td>"
                + "<td><NOBR><b><SUB sColorCodeBackground>:</b></NOBR></td>"
                +"<td><input class='jscolor {hash:true,required:false}' name=color"+row+" size=10 value='"+escapeHtml(getStringFrom(code,"color"))+"'></td>"
                +"</tr>\n<tr><td colspan=3></td><td><NOBR><b><SUB sColorCodeHighlight>:</b></NOBR></td>"
                +"<td align=right><input type=checkbox name=wholeRow"+row+" "+AdminColorCode.getWholeRowChecked(code)+"></td></tr>";
    }

    //=====================================
    //
    //              getCheckboxCodeInput()
    //
    //=====================================
    public static String getCheckboxCodeInput(int row, Hashtable code)
    {
        String value = getStringFrom(code, "value");
        String valChecked = "";
        
        // Preselects the "on" option when the stored value is "on"; otherwise the browser shows
        // the first option, off.
        if ("on".equals(value))
            valChecked = " SELECTED";
        
        return "\n<tr><td><b>Value:</b></td>"
                +"<td><select name=value"+row+">"
                + "<option value=off><SUB sCheckboxUnchecked>"
                + "<option value=on"+valChecked+"><SUB sCheckboxChecked>"
                + "</select></td><td width=40></td>"
                + "<td><NOBR><b><SUB sColorCodeBackground>:</b></NOBR></td>"
                +"<td><input class='jscolor {hash:true,required:false}' name=color"+row+" size=10 value='"+escapeHtml(getStringFrom(code,"color"))+"'></td>"
                +"</tr>\n<tr><td colspan=3></td><td><NOBR><b><SUB sColorCodeHighlight>:</b></NOBR></td>"
                +"<td align=right><input type=checkbox name=wholeRow"+row+" "+AdminColorCode.getWholeRowChecked(code)+"></td></tr>";
    }
    
    //=====================================
    //
    //               getNumberCodeInput()
    //
    //=====================================
    public static String getNumberCodeInput(int row, boolean date, Integer field, Hashtable code, Request req)
    {
        // Builds the value, operator, and second-value rows for number, ID, priority and
        // relative-date codes. Operator selectors are preselected by putting "selected" into
        // mCurrent under a key made of the selector name and the value, e.g. op1 "2" on row 0 sets
        // value0Op2.
        String input = "<input name=\"value"+row+"\" value='";
        String input2 = "<input name=\"value"+row+"_2\" value='";
        String dateFormat = "";
        String dateFormat2 = "";

        String value1 = getStringFrom(code,"value1");
        String value2 = getStringFrom(code,"value2");
        
        BugManager bm = ContextManager.getBugManager(req);

        if (code != null)
        {
            req.mCurrent.put("value"+row+"Op"+getStringFrom(code, "op1"), "selected");
            req.mCurrent.put("value"+row+"_2Op"+getStringFrom(code, "op2"), "selected");
            req.mCurrent.put("value"+row+"AndOr"+getStringFrom(code, "andOr"), "selected");
        }
        else
        {
            // A blank form gets default operator and and/or selections, and an empty table so
            // later lookups return null.
            code = new Hashtable();
            req.mCurrent.put("value"+row+"Op"+3, "selected");
            req.mCurrent.put("value"+row+"_2Op"+3, "selected");
            req.mCurrent.put("value"+row+"AndOr"+1, "selected");
        }
        
         // Relative Date Field
        if (date)
        {
            // Stored relative dates are turned back into editable text for the user; if the stored
            // entry is not a RelativeDate, e.g. the raw text after a failed save, the plain string
            // read above is kept.
            if (!code.isEmpty())
            {
                String login = req.getAttribute("login");
                UserProfile up = bm.getUserProfile(login);

                RelativeDate rd = null;

                try
                {
                    rd = (RelativeDate)code.get("value1");
                    value1 = rd.fixDateInput(up);
                }
                catch (Exception ex)
                {
                }

                if (!value2.equals(""))
                {
                    try
                    {
                        rd = (RelativeDate)code.get("value2");
                        value2 = rd.fixDateInput(up);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            // The date inputs check their format on blur, and the calendar icons fill value plus
            // row or value plus row plus _2 on entry_form.
            input += escapeHtml(value1) + "' onblur=\"javascript:checkDate(event,this);\">";
            input2 += escapeHtml(value2) + "' onblur=\"javascript:checkDate(event,this);\">";

            dateFormat = ("<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form.value"+row+"','"+("<SUB calendarDateFormat>")+"');\"> ");
            dateFormat2 = ("<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form.value"+row+"_2','"+("<SUB calendarDateFormat>")+"');\"> ");
        }
        else
        {
            // Priority codes are chosen from the priority dropdown; the leading empty option lets
            // the second value stay unset.
            if (field.equals(MainMenu.PRIORITY))
            {
                // priority list
                Vector set1 = new Vector();
                Vector set2 = new Vector();
                
                set1.addElement(code.get("value1"));
                
                if (!getStringFrom(code, "value2").equals(""))
                {
                    set2.addElement(code.get("value2"));
                }
                
                input = "<select name=\"value"+row+"\"><option value=\"\">" + getDropdownForField(MainMenu.PRIORITY, set1, bm.mContextId) + "</select>";
                input2 = "<select name=\"value"+row+"_2\"><option value=\"\">" + getDropdownForField(MainMenu.PRIORITY, set2, bm.mContextId) + "</select>";
            }
            else
            {
                if (field.equals(MainMenu.ID) || field.equals(MainMenu.PARENT))
                {
                    // try to display unique id (project number)
                    try
                    {
                        // ID values are shown as unique project ids where the stored number
                        // converts.
                        Long id1 = new Long(value1);
                        value1 = Project.getUniqueProjectId(id1.longValue(), bm.mContextId);
                    }
                    catch (Exception ex)
                    {
                    }
                    try
                    {
                        Long id2 = new Long(value2);
                        value2 = Project.getUniqueProjectId(id2.longValue(), bm.mContextId);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                input += escapeHtml(value1) + "'>";
                input2 += escapeHtml(value2) + "'>";
            }
        }

        String ret = "";

        // First row: calendar icon (dates only), the first operator selector and the first value.
        ret+="\n<tr><td><b>Value:</b> </td>"
                + "<td align=right valign=middle>"
                + "<NOBR>"
                + dateFormat
                + Filter.getOp("value"+row+"Op")
                + input
                + "</NOBR>"
                + "</td>"
                + "<td width=40></td>";

        ret+="<td><b><SUB sColorCodeBackground>:</b> </td>"
                + "<td align=right>"
                + "<input class='jscolor {hash:true,required:false}' name=color"+row+" size=10 value='"+escapeHtml(getStringFrom(code,"color"))+"'>"
                + "</td>";

        // Second row: the and/or selector, then the second operator and value, inside a nested
        // gray table.
        ret+="</tr><tr><td></td>"
                + "<td align=right>"
                + "<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>"
                + Filter.getAndOr("value"+row+"AndOr")
                + "</td><td width=10></td>"
                + "<td valign=middle><NOBR>"
                + dateFormat2
                + Filter.getOp("value"+row+"_2Op")
                + input2
                + "</NOBR></td></tr></table>"
                + "</td>"
                + "<td></td>";

        ret+="<td><b>Highlight whole row on Main Menu: </b></td><td align=right><input type=checkbox name=wholeRow"+row+" "
                +AdminColorCode.getWholeRowChecked(code)+"></td></tr>";

        return ret;
    }

    /**
     * Extra display rows under each existing code: highlighted fields, priority, the preview from
     * getExistingCodeColorExample and the whole-row flag.
     */
    public static String getExistingExtraRows(Integer col, int key, Hashtable code, int contextId)
    {
        String pri = getStringFrom(code,"priority");

        String fields = getHighlightedFields(code,contextId);

        return "\n<tr><td style='background:lightgrey;border-left:1px solid black'><NOBR><b><SUB sColorCodeFields>:</b></NOBR></td>"
                + "<td style='background:lightgrey'>"+fields+"</td>"
                + "<td style='background:lightgrey'></td>"
                + "<td style='background:lightgrey'><b><SUB sColorCodePriority>: </b></td>"
                + "<td align=right style='background:lightgrey;border-right:1px solid black'>"	+ pri + "</td>"
                + "<td>" + AdminColorCode.getExistingCodeColorExample(key,col, code) + "</td></tr>"
                + "\n<tr style='background:lightgrey'><td colspan=4 style='border-left:1px solid black;border-bottom:1px solid black'><b><SUB sColorCodeHighlight>:</b></td>"
                + "<td align=right style='border-right:1px solid black;border-bottom:1px solid black'>" + getWholeRow(""+code.get("wholeRow")) + "</td></tr>";
    }

    /**
     * Lists highlighted field names in brackets, e.g. "[Status, Priority]", or the none text when
     * the list is missing or empty. Ids up to 29 come from the main title table, others are custom
     * fields at id minus 100. Entries may be Integer or String, so each is reparsed.
     */
    public static String getHighlightedFields(Hashtable code, int contextId)
    {
        String ret = "[<SUB sRepNone>";
        Vector fields = (Vector)code.get("highlightFields");

        if (fields!=null && !fields.isEmpty())
        {
            ret = "[";
            Enumeration e = fields.elements();

            // The loop takes an element first and stops after the last one, so the separator is
            // only placed between names.
            while (true)
            {
                Integer i = new Integer(""+e.nextElement());

                if (i.intValue() <= 29)
                    ret+=(MainMenu.mTitleTable.get(i));
                else
                    ret+=(ContextManager.getBugManager(contextId).getField(i.intValue()-100).mName);

                if (e.hasMoreElements())
                    ret+=(", ");
                else
                    break;
            }
        }
        return ret + "]";
    }

    public static String getCSSEditingRow(Request req, Integer col, int key, Hashtable code)
    {
        // Shows the error of a rejected row, which populateUserValues stores under errorMessage,
        // as a red row under the inputs.
        String errorRow = getStringFrom(code,"errorMessage");
        if (!errorRow.equals(""))
        {
            errorRow = "<tr><td colspan=5 style='color:red'>"+errorRow+"</td></tr>";
        }

        String css = getStringFrom(code,"css");

        Vector toRemove = new Vector();
        toRemove.addElement(MainMenu.DESCRIPTION);
        toRemove.addElement(MainMenu.SEARCHSTRING);
        toRemove.addElement(MainMenu.NOTES);

        Vector selected = null;

        String pri = getStringFrom(code, "priority");

        // Stored highlight fields are preselected; a missing list becomes an empty vector so the
        // selector always has something to check against.
        if (code != null)
        {
            selected = (Vector)code.get("highlightFields");
        }

        if (selected == null)
        {
            selected = new Vector();
        }

        // A blank row preselects the coded field itself and presets priority 50.
        if (code == null)
        {
            selected.addElement(""+col);
            pri = "50";
        }

        // The field list leaves out description, search string and notes, as in getFieldSelector.
        String html = "<tr><td valign=top><NOBR><b><SUB sColorCodeFields>:</b></NOBR></td>"
                + "<td><select multiple size=4 name=\"highlightFields"+key+"\">"
                + AdminChart.getFieldsForSelect(req, selected, false, toRemove, false) + "</select></td>"
                + "<td></td><td valign=top><NOBR><b><SUB sColorCodePriority>:</b></NOBR></td>"
                + "<td valign=top align=right><input size=10 name=\"priority"+key+"\" value=\""+pri+"\"></td></tr>";

        html += "<tr><td><NOBR><b><SUB sEditCSS>:</b></NOBR></td>"
                + "<td colspan=4><input class=fullLine name=css"+key+" value=\""+escapeHtml(css)+"\"></td></tr>"
                + errorRow
                + "<tr height=15></tr>";

        return html;
    }
    
    //=====================================
    //
    //                       getWholeRow()
    //
    //=====================================
    public static String getWholeRow(String wholeRow)
    {
        // Maps the stored "1" to Yes; any other string, including "null" for a missing entry,
        // gives No.
        if (wholeRow.equals("1"))
            return "Yes";

        return "No";
    }

    //=====================================
    //
    //                       getFieldColorClasses()
    //   returns the class attribute for the color codes of a column
    //
    //=====================================
    public static String getFieldColorClasses(Request req, Integer col, Hashtable fieldCodes)
    {
        // Turns the style names collected for one column into a class attribute, or "" when req is
        // null or the column has none. With exactly one class the attribute is written directly;
        // with more, buildComboClass merges them.
        String ret = "";
        
        if (req != null)
        {
            // see if we've got any codes for this column
            String fieldKey = COLORCODE+col;
            // fieldCodes keys use the column's string form, e.g. COLORCODE5, whether the id was
            // stored as Integer or String.
            Vector v = (Vector)fieldCodes.get(fieldKey);
            String sClassList = "";

            if (v!=null && v.size()>1)
            {
                // combine multiple codes into a "combo" class
                return buildComboClass(req,v);
            }
            else
            {
                // no combo needed for no codes or only one code
                for (int i=0; v != null && i<v.size(); i++)
                    sClassList = v.elementAt(i)+" "+sClassList;

                // The single class gets a trailing space, e.g. class='CCSTYLE3_5_0_P50 '.
                if (sClassList.length()>0) ret="class='"+sClassList+"'";
            }
        }
        return ret;
    }

    // cache rendered css codes
    static Hashtable ccsHash = new Hashtable();

    // cache a hashtable for code combinations so we output only one combo style per combo
    static Hashtable ccsCombos = new Hashtable();

    /**
     * Compiles every stored code of the context into CSS rules, or reuses the cached stylesheet.
     * While building, it groups codes by priority and writes ccs_index, mType and mField into each
     * stored code table, which getColorCodesForRow, getColorCodeClass and populateColorCodeClass
     * read later. Both the grouping and the stylesheet are cached per context.
     */
    public static void setupColorCodesByPriority(Request req)
    {
        BugManager bm = ContextManager.getBugManager(req);
        String stylelist = (String)ccsHash.get("stylelist_"+bm.mContextId);
        if (stylelist == null)
        {
            // build one
            Hashtable h = bm.getColorCodeList();
            // Maps each priority to the codes having it, across all fields.
            Hashtable cssByPriority = new Hashtable();
            Enumeration e = h.elements();

            while (e.hasMoreElements())
            {
                ColorCodeStruct ccs = (ColorCodeStruct)e.nextElement();

                for (int i=0; i<ccs.mCodes.size(); i++)
                {
                    Hashtable code = (Hashtable)ccs.mCodes.elementAt(i);
                    Integer codePriority = (Integer)code.get("priority");
                    Vector priorityVec = (Vector)cssByPriority.get(codePriority);
                    if (priorityVec == null)
                        priorityVec = new Vector();
                    // These keys are written into the code tables held by BugManager's structs, so
                    // they stay on the stored codes.
                    code.put("ccs_index",""+i);
                    code.put("mType",ccs.mType);
                    code.put("mField",ccs.mField);
                    priorityVec.addElement(code);
                    cssByPriority.put(codePriority,priorityVec);
                }
            }

            stylelist = "";
            
            // Rules are emitted in SortedEnumeration's order of priorities; for equal CSS
            // specificity a later rule wins in the browser.
            SortedEnumeration e1 = new SortedEnumeration(cssByPriority.keys());

            while (e1.hasMoreElements())
            {
                Integer key = (Integer)e1.nextElement();

                Vector v = (Vector)cssByPriority.get(key);

                Enumeration e2 = v.elements();
                while (e2.hasMoreElements())
                {
                    Hashtable code = (Hashtable)e2.nextElement();

                    // Each class name encodes context, field, index in mCodes and priority, e.g.
                    // context 3, field 5, index 0, priority 50 gives CCSTYLE3_5_0_P50;
                    // buildComboClass parses the field and index back out of that name.
                    if (!code.isEmpty())
                    {
                        String style = "CCSTYLE"+bm.mContextId+"_"+code.get("mField")+"_"+code.get("ccs_index")+"_P"+key;
                        String bgcolor = (String) code.get("color");
                        
                        if (bgcolor.length()>0)
                        {
                            // A color made only of hex digits gets a "#" prefix, e.g. "00ff00"
                            // becomes "#00ff00"; named colors pass unchanged.
                            String prepend = bgcolor.matches("\\p{XDigit}+") ? "#" : "";
                            
                            bgcolor="background-color: "+prepend+bgcolor+";";
                        }
                        
                        // When custom CSS sets background-color itself, the picker color is
                        // dropped so the two don't both apply.
                        if (getStringFrom(code, "css").indexOf("background-color:")>=0)
                            bgcolor="";
                        
                        // NOTE: make sure you also change code in AdminColorCode.generateComboCss() if you change the line below

                        String line = "." + style + ", TD." + style + ", TR.menurow1 TD." + style + ", TR.menurow2 TD." + style + " { "
                                + escapeStyleText(bgcolor)
                                + escapeStyleText(""+code.get("css")) + " }";
                        
                        // The selector covers the bare class, table cells, and cells in rows of
                        // classes menurow1 and menurow2.
                        stylelist += "\n  " + line;
                    }
                }
            }
            // The priority grouping is cached next to the stylesheet; getColorCodesForRow reads
            // only this entry.
            ccsHash.put("ccsByPriority_"+bm.mContextId,cssByPriority);
            ccsHash.put("stylelist_"+bm.mContextId,stylelist);
        }
        // The COLORCODE_COMBOS placeholder is left in the style block for addComboCss to fill with
        // combo rules built while rows are matched.
        req.mLongTerm.put("COLORCODE_CSS","\n<style type=\"text/css\">" + stylelist + "\n<SUB COLORCODE_COMBOS></style>");
    }

    // collects the color code classes that apply to the given bug's fields
    public static void getColorCodesForRow(Request req, BugStruct bs, Hashtable fieldCodes, boolean disableColorCodes)
    {
        // Matches every cached code against one bug and records the class names of matching codes
        // in fieldCodes.
        if (disableColorCodes) return;
        
        // Without a prior setupColorCodesByPriority for this context there is no grouping, and no
        // classes are collected.
        Hashtable cssByPriority = (Hashtable)ccsHash.get("ccsByPriority_"+bs.mContextId);
        
        if (cssByPriority == null)
            return;
        
        // Passes the true flag to SortedEnumeration, unlike setupColorCodesByPriority, which sorts
        // the same priorities without it.
        SortedEnumeration e = new SortedEnumeration(cssByPriority.keys(), true);

        while (e.hasMoreElements())
        {
            Integer key = (Integer)e.nextElement();

            Vector v = (Vector)cssByPriority.get(key);

            Enumeration e2 = v.elements();
            while (e2.hasMoreElements())
            {
                Hashtable code = (Hashtable)e2.nextElement();

                if (!code.isEmpty())
                {
                    // Each code is tested against the value of its own field on this bug.
                    getColorCodeClass(req, code, bs.getColumnValue(req, (Integer)code.get("mField")), fieldCodes, key);
                }
            }
        }
    }

    /**
     * Tests one code against a field value and, on a match, records its class through
     * populateColorCodeClass. The test is chosen by the stored type: substring for strings, range
     * tests for numbers, IDs and dates, equality for checkboxes and membership for lists.
     */
    public static void getColorCodeClass(Request req, Hashtable code, Object val, Hashtable fieldCodes, Integer priority)
    {
        BugManager bm = ContextManager.getBugManager(req);
        int type = ((Integer)code.get("mType")).intValue();

        Integer mField = (Integer)code.get("mField");
        
        // check for proper field and type here, only succeed if field/type is correct
        if (mField.intValue() > 100)
        {
            // get the custom bug field
            UserField uf = bm.getField(mField.intValue()-100);
            
            if (uf == null)
                return;
            else if (ColorCodeStruct.getCustomFieldType(uf.mId+100,uf.mContextId).intValue() == type)
            {
                // process correct type
                if (type == 5)
                {
                    try
                    {
                        // Custom date values arrive as epoch milliseconds in text form and are
                        // turned into a Date; unparsable values become null.
                        val = new Date(Long.parseLong((""+val))); // get a real date
                    }
                    catch (Exception ex)
                    {
                        val = null;
                    }
                }
                else if (type == 4)
                {
                    try
                    {
                        // Custom number values are parsed to Double; an unparsable value becomes
                        // "0", which the number test below parses as 0.
                        val = new Double((""+val));
                    }
                    catch (Exception e)
                    {
                        val = "0";
                    }
                }
            }
            else
                return;
        }
        
        // String matching ignores case: code value "crit" matches "Critical". The special value
        // NONBLANK matches any value that is not only whitespace.
        if (type == 1 || type == 3)
        {
            if (code.get("value").equals("NONBLANK"))
            {
                // check for ANY value
                if ((""+val).trim().length()>0)
                {
                    populateColorCodeClass(req, code, fieldCodes, priority);
                }
            }
            else
            {
                // check for specific text
                if ((""+val).toLowerCase().indexOf((""+code.get("value")).toLowerCase())>-1)
                {
                    populateColorCodeClass(req, code, fieldCodes, priority);
                }
            }
        }
        
        else if (mField.equals(MainMenu.ID) || mField.equals(MainMenu.PARENT))
        {
            Long codeValue1 = new Long((""+code.get("value1")));
            Long codeValue2 = new Long(-1); //impossible id, so it works as no criteria if no second value

            // A missing or empty second value fails to parse and leaves the -1 sentinel.
            try {codeValue2 = new Long((""+code.get("value2")));}catch(Exception ex){}

            Long longVal = null;

            // check for unique id processing...
            try
            {
                // A field value that is not a plain number is treated as a unique id; when the
                // lookup returns it unchanged, longVal stays null.
                longVal = new Long((""+val));
            }
            catch (Exception ex)
            {
                String newId = ModifyBug.getIdByUniqueId((""+val),bm.mContextId);

                if (!newId.equals(""+val))
                    longVal = new Long(newId);
            }

            if (FilterStruct.complexFieldLongPass
                    (
                            longVal,
                            codeValue1, Integer.parseInt((""+code.get("op1"))),
                            codeValue2, Integer.parseInt((""+code.get("op2"))),
                            Integer.parseInt((""+code.get("andOr")))
                    )
            )
                populateColorCodeClass(req, code, fieldCodes, priority);
        }
        
        else if (type == 4)
        {
            // Number test: both the code values and the field value are parsed as Double, so "5"
            // and "5.0" compare equal; a missing value2 leaves codeValue2 null.
            Double codeValue1 = new Double((""+code.get("value1")));
            Double codeValue2 = null;
            try {codeValue2 = new Double((""+code.get("value2")));}catch(Exception ex){}

            if (FilterStruct.complexFieldDoublePass
                    (
                            new Double(""+val).doubleValue(),
                            codeValue1,Integer.parseInt((""+code.get("op1"))),
                            codeValue2,Integer.parseInt((""+code.get("op2"))),
                            Integer.parseInt((""+code.get("andOr")))
                    )
            )
                populateColorCodeClass(req, code, fieldCodes, priority);
        }

        else if (type == 5)
        {
            // Relative date test against the viewer's profile and time zone, which come from the
            // session's long-term state.
            RelativeDate codeValue1 = (RelativeDate)code.get("value1");
            RelativeDate codeValue2 = null;
            try
            {
                codeValue2 = (RelativeDate)code.get("value2");
            }
            catch (Exception ex){}

            UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
            TimeZone tz = ModifyBug.getTimeZone(up);

            if (FilterStruct.checkDate
                    (
                            up, codeValue1, codeValue2,
                            Integer.parseInt((""+code.get("op1"))),
                            Integer.parseInt((""+code.get("op2"))),
                            Integer.parseInt((""+code.get("andOr"))),
                            (Date)val,
                            tz
                    )
            )
                populateColorCodeClass(req, code, fieldCodes, priority);
        }

        else if (type == 8)
        {
            // check regular criteria
            String value = (String) code.get("value");
            
            // populate class if values are equal (also, "off" code will populate if user value is null)
            if (value.equals(val) || (val==null && value.equals("off")))
                populateColorCodeClass(req, code, fieldCodes, priority);
        }
        
        else if (type == 2 || type == 6 ||
                type == 14 || type == 15)
        {
            // check user/group lists

            Vector values = (Vector) code.get("value");
            Vector groupValues = (Vector) code.get("groupValue");

            if (values!=null && !values.isEmpty())
            {
                Vector multiVals;
                
                if (val instanceof Vector)
                {
                    multiVals = (Vector)val;
                }
                else
                {
                    multiVals = new Vector();
                    multiVals.addElement(val);
                }
                
                for (int v=0; v<multiVals.size(); v++)
                {
                    Object next = multiVals.elementAt(v);
                    
                    if (values.contains(""+next))
                    {
                        populateColorCodeClass(req, code, fieldCodes, priority);
                        break;
                    }
                    else if (values.contains("CURRENT_USER"))
                    {
                        // With the CURRENT_USER placeholder the value matches when it equals the
                        // viewer's login.
                        String login = req.getAttribute("login");
                        if (login.equals(""+next))
                            populateColorCodeClass(req,code,fieldCodes,priority);
                    }
                    else if (values.contains("CURRENT_GROUP"))
                    {
                        // group lists (type 14): the value is one of the viewer's groups
                        Vector currentGroups = (Vector)req.mLongTerm.get("group");
                        if (currentGroups != null && currentGroups.contains(""+next))
                            populateColorCodeClass(req,code,fieldCodes,priority);
                    }
                }
            }
            // Group criteria treat each field value as a login and match when that user's groups
            // include a listed group, or, for CURRENT_GROUP, any of the viewer's groups.
            if (groupValues!=null && !groupValues.isEmpty())
            {
                // check groups
                
                Vector multiVals;
                
                if (val instanceof Vector)
                {
                    multiVals = (Vector)val;
                }
                else
                {
                    multiVals = new Vector();
                    multiVals.addElement(val);
                }
                
                for (int v=0; v<multiVals.size(); v++)
                {
                    Object next = multiVals.elementAt(v);
                    
                    // Values that are not known logins have no profile and are skipped.
                    UserProfile up = bm.getUserProfile(""+next);

                    if (up != null)
                    {
                        Vector groups = up.getGroups();

                        Enumeration e = groupValues.elements();

                        while (e.hasMoreElements())
                        {
                            String sGrp = (String) e.nextElement();

                            if (groups.contains(sGrp))
                            {
                                populateColorCodeClass(req, code, fieldCodes, priority);
                            }
                            else if (sGrp.equals("CURRENT_GROUP"))
                            {
                                // check groups of current user

                                Vector currentGroups = (Vector)req.mLongTerm.get("group");

                                if (currentGroups != null)
                                {
                                    Enumeration e2 = currentGroups.elements();

                                    while (e2.hasMoreElements())
                                    {
                                        String checkGroup = (String)e2.nextElement();
                                        if (groups.contains(checkGroup))
                                            populateColorCodeClass(req, code, fieldCodes, priority);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    //=====================================
    //
    //         populateColorCodeClass()
    //
    //=====================================
    public static void populateColorCodeClass(Request req, Hashtable code, Hashtable fieldCodes, Integer priority)
    {
        // Adds this code's class name to every highlighted column's entry in fieldCodes. The name
        // is built exactly as in setupColorCodesByPriority, so it matches a rule in the
        // stylesheet.
        int contextId = ContextManager.getContextId(req);
        String style = "CCSTYLE"+contextId+ "_" + code.get("mField")+"_"+code.get("ccs_index")+"_P"+priority;

        Vector highlightFields = (Vector)code.get("highlightFields");

        // A code without highlight fields colors nothing unless wholeRow is set.
        if (highlightFields==null) highlightFields = new Vector();

        if ((""+code.get("wholeRow")).equals("1"))
        {
            // whole row: put the class on all fields
            highlightFields = AdminColorCode.getAllFieldsVector(ContextManager.getContextId(req));
        }

        Enumeration e = highlightFields.elements();
        while (e.hasMoreElements())
        {
            Object field = e.nextElement();
            String fieldKey = COLORCODE+field;
            Vector v = (Vector)fieldCodes.get(fieldKey);
            
            if (v==null) v = new Vector();
            
            // The contains check keeps a class from being listed twice for a column when several
            // values of one bug match the same code.
            if (!v.contains(style))
            {
                v.addElement(style);
                fieldCodes.put(fieldKey,v);
            }
        }
    }

    // creates a new class name & css style definition. the new classname is just the names of all combined
    // classes together. the styles are combined by priority.
    public static String buildComboClass(Request req, Vector classList)
    {
        String ret = ""+classList.elementAt(0);
        for (int i=1; classList != null && i<classList.size(); i++)
            ret+="_"+classList.elementAt(i);

        // here's where we add the combined class definition if it's not already in the combos hashtable:
        BugManager bm = ContextManager.getBugManager(req);
        // The per-context table maps combo names to their style text; its "css" entry accumulates
        // every generated combo rule for addComboCss and getComboCss.
        Hashtable combos = (Hashtable)ccsCombos.get(""+bm.mContextId);

        if (combos==null)
            combos = new Hashtable();

        if (combos.get(ret)==null)
        {
            String style="";

            // put the styles in reverse order so the css interpreter will pick the correct style
            // if multiple definitions exist for the same CSS assignment

            for (int i=0; classList != null && i<classList.size(); i++)
            {
                String c = (String)classList.elementAt(i);

                // The class name is split on "_": the first token is CCSTYLE with the context id,
                // then the field id and the index into that field's mCodes; the priority token is
                // not read.
                StringTokenizer st = new StringTokenizer(c,"_");
                st.nextToken(); // CCSTYLE + contextId

                Integer field = new Integer(st.nextToken());
                int codeIndex = Integer.parseInt(st.nextToken());

                ColorCodeStruct ccs = bm.getColorCode(field);

                // The code is looked up again through BugManager by its index, so the combo
                // reflects the code stored there now.
                Hashtable code = (Hashtable)(ccs.mCodes.elementAt(codeIndex));

                String bgcolor = (String) code.get("color");

                // NOTE: make sure you change code in setupColorCodesByPriority() if you change the line below
                if (bgcolor.length()>0)
                {
                    String prepend = bgcolor.matches("\\p{XDigit}+") ? "#" : "";
                    
                    bgcolor="background-color: "+prepend+bgcolor+";";
                }

                // Each code's declarations are put before those already collected, so the first
                // class in the list ends up last in the rule and wins where properties repeat.
                if (getStringFrom(code, "css").indexOf("background-color:")>=0)
                    bgcolor="";

                // NOTE: make sure you change code in setupColorCodesByPriority() if you change the line below
                style = escapeStyleText(bgcolor)+escapeStyleText(""+code.get("css"))+style;
            }

            combos.put(ret,style);
            String combosCss = (String)combos.get("css");
            if (combosCss == null) combosCss = "";
            // The combo rule is appended to the accumulated CSS only the first time this
            // combination is seen.
            combosCss += (generateComboCss(ret,style));
            combos.put("css",combosCss);
            ccsCombos.put(""+bm.mContextId,combos);
        }
        return "class='"+ret+"'";
    }

    // match this code to setupColorCodesByPriority();
    public static String generateComboCss(String className, String style)
    {
        // Produces the same selector shape as setupColorCodesByPriority, e.g. for class X: .X,
        // TD.X, TR.menurow1 TD.X, TR.menurow2 TD.X { style }.
        return "\n  " + "." + className + ", TD." + className + ", TR.menurow1 TD." + className + ", TR.menurow2 TD." + className + " { " + style + " }";
    }

    public static void addComboCss(Request req)
    {
        // Fills the COLORCODE_COMBOS placeholder with the combo rules collected so far; it has to
        // run after the rows were matched through getFieldColorClasses, or combos built later are
        // missing.
        int context = ContextManager.getContextId(req);
        Hashtable combos = (Hashtable)ccsCombos.get(""+context);
        if (combos!=null)
            req.mCurrent.put("COLORCODE_COMBOS",combos.get("css"));
    }

    public static String getComboCss(Request req)
    {
        // Returns the combo rules as their own style block, or "" when no combo was built for this
        // context.
        int context = ContextManager.getContextId(req);
        Hashtable combos = (Hashtable)ccsCombos.get(""+context);
        if (combos!=null)
            return "\n<style type=\"text/css\">" + (String)combos.get("css") + "\n<SUB COLORCODE_COMBOS></style>";
        return "";
    }

    /**
     * Lists every field a whole-row code should color: built-in ids 0..28 as Integers, then each
     * custom field as 100 plus its id in String form. Both forms give the same fieldCodes key
     * because populateColorCodeClass joins them to COLORCODE as text.
     */
    public static Vector getAllFieldsVector(int contextId)
    {
        // get everything...
        Vector ret = new Vector();
        for (int i=0; i<29; i++)
            ret.addElement(new Integer(i));
        Enumeration e = ContextManager.getBugManager(contextId).getFieldTable().elements();
        while (e.hasMoreElements())
        {
            UserField uf = (UserField)e.nextElement();
            ret.addElement(""+(uf.mId+100));
        }
        return ret;
    }
    
    /**
     * True when no slot of the error array is set.
     */
    private static boolean arrayIsEmpty(String[] a)
    {
        for (int i=0; i < a.length; i++)
        {
            if (a[i] != null)
                return false;
        }
        return true;
    }

    /**
     * Non-editing form: the error is read from the row's own slot.
     */
    private static Hashtable populateUserValues(int i, ColorCodeStruct ccs, String[] errorMessages, Request req)
    {
        return populateUserValues(i, ccs, errorMessages, req, false);
    }
    
    /**
     * Rebuilds a form table from the submitted request values so a rejected row is shown with what
     * the user typed and its error message. Returns null when that row has no error, which makes
     * the input builders show defaults.
     */
    private static Hashtable populateUserValues(int i, ColorCodeStruct ccs, String[] errorMessages, Request req, boolean editing)
    {
        Hashtable temp = new Hashtable();
        
        // In editing mode every error sits in slot 1, matching where the add branch writes it.
        int errorKey = i;
        if (editing) errorKey = 1;
        
        Object message = errorMessages[errorKey];
        
        if (message != null)
        {
            temp.put("errorMessage", message);
        }
        else
            return null;
        
        temp.put("color", req.getAttribute("color"+i));
        temp.put("css", req.getAttribute("css"+i));

        // add operators to new code
        temp.put("op1", req.getAttribute("value"+i+"Op"));
        temp.put("op2", req.getAttribute("value"+i+"_2Op"));
        temp.put("andOr", req.getAttribute("value"+i+"AndOr"));

        String wholeRow = "0";
        if (req.mCurrent.get("wholeRow"+i)!=null)
            wholeRow = "1";
        
        temp.put("wholeRow", wholeRow);

        // The value keys follow the stored type: text for types 1 and 3, raw first and second
        // values for types 4 and 5; list selections are not restored.
        int type = ccs.mType.intValue();

        if (type == 1 || type == 3)
        {
            temp.put("value", req.getAttribute("value"+i));
        }
        
        else if (type == 6 || type == 2 || type == 15)
        {
            // list selections are not restored
        }
        
        else if (type == 14)
        {
            temp.put("value2", req.getAttribute("value"+i+"_2"));
        }
        
        else if (type == 4 || type == 5)
        {
            temp.put("value1", req.getAttribute("value"+i));
            temp.put("value2", req.getAttribute("value"+i+"_2"));
        }
        
        return temp;
    }
    
    /**
     * Returns the value's string form, or "" when the table is null or has no entry for the key,
     * so callers can append it to HTML without null checks.
     */
    public static String getStringFrom(Hashtable hash, Object key)
    {
        String ret = "";
        
        if (hash != null && hash.get(key)!=null)
        {
            ret = hash.get(key)+"";
        }
        
        return ret;
    }
    
    /**
     * Escapes text for HTML element content and quoted attributes; "&" is replaced first so the
     * entities added after it are not escaped again, e.g. a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Replaces "<" with the CSS escape \3c followed by a space, so stored CSS text cannot open a
     * tag such as </style> inside the generated style block.
     */
    private static String escapeStyleText(String s)
    {
        if (s == null)
            return "";
        return s.replace("<", "\\3c ");
    }
    
    /**
     * Returns "checked" for a stored wholeRow of "1"; a null table or missing entry throws inside
     * the try and gives "".
     */
    private static String getWholeRowChecked(Hashtable hash)
    {
        String ret = "";
        
        try
        {
            if (((String) hash.get("wholeRow")).equals("1"))
                ret = "checked";
        }
        catch (Exception ex)
        {
        }
        return ret;
    }
    
    /**
     * Builds the " for <field name>" suffix of the page headings; a null field gives "".
     */
    private static String getFieldName(Integer currentField, int contextId)
    {
        String fieldName = "";
        
        if (currentField != null)
        {
            try
            {
                // Built-in ids up to 29 are named from the main title table; others are custom
                // fields at id minus 100, and a failed lookup falls back to the generic
                // custom-field label.
                if (currentField.intValue() <= 29)
                {
                    fieldName = " <SUB sColorCodeFor> "+MainMenu.mTitleTable.get(currentField);
                }
                else
                {
                    try
                    {
                        fieldName = " <SUB sColorCodeFor> "+ContextManager.getBugManager(contextId).getField(currentField.intValue()-100).mName;
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                        fieldName = " <SUB sColorCodeFor> <SUB sCustomField>";
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        
        return fieldName;
    }
}
