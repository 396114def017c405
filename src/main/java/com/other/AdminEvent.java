/*
 * Serves the admin page that lists scheduled events and lets an administrator add, edit, delete or
 * run one by hand. process checks admin rights, builds default filter, report and chart menus,
 * applies the requested action through the BugManager and the EVENTS hashtable in ConfigInfo, then
 * fills req.mCurrent with the values the page template substitutes. Those values are form
 * defaults, the loaded event's settings, or the submitted values when an error message is present.
 * The static helpers build HTML select lists. The filter, report and chart menus are written to
 * req.mLongTerm rather than req.mCurrent.
 */
package com.other;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Admin page for creating, editing and running scheduled events.
 */
public class  AdminEvent extends GenericAdmin implements Action
{
    /**
     * Option labels for the repeat-every unit select; each label's array index is the option
     * value, so stored mRepeatEveryType values 0 to 4 map straight back to these entries.
     */
    public static String[]  REPEATEVERY = { "Minutes", "Hours", "Days", "Weeks", "Months" };
    /**
     * Option labels for the repeat-type select; getRepeatTypeDropdown offsets these by 5, so
     * stored mRepeatType values run from 5 to 9 and never overlap the repeat-every codes.
     */
    public static String[]  REPEATTYPE = { "Hourly", "Daily Monday-Friday", "Daily", "Weekly", "Monthly" };

    /**
     * Runs every request to this page. The action attribute picks the branch: delete, add (only
     * with an "add" entry present), edit or runManually. Whatever happens, the method then renders
     * the form and the list of existing events.
     */
    public void process ( Request req )
    {
        // Requests without an ADMIN entry in the long-term map are sent to the error page and
        // nothing else is built.
        if ( req.mLongTerm.get ( "ADMIN" ) == null )
        {
            req.mCurrent.put ( "page", "com.other.error" );
            req.mCurrent.put ( "errorMessage", "<SUB sErrorNoPermission>" );
            return;
        }
        
        // These first calls build the filter, report and chart menus with "None" (-1) selected.
        // They are rebuilt later with a real selection when an event is shown or when submitted
        // values are restored.
        AdminMenu.getAdminSelectMenu ( req );
        AdminEvent.getSystemFilters ( req );
        AdminEvent.getSystemReports ( req );
        AdminEvent.getSystemCharts ( req );

        ConfigInfo   ci = ContextManager.getConfigInfo ( req );
        BugManager   bm = ContextManager.getBugManager ( req );

        
        // h is the name list of all events; it is both sorted for the list display and updated
        // after a successful add.
        String      hashName = ConfigInfo.EVENTS;
        Hashtable   h = ci.getHashtable ( hashName );
        EventStruct es = null;
        
        String      action = req.getAttribute ( "action" );
        String      errorMessage = "";
        String      login = req.getAttribute ( "login" );
        

        //  get the time zone and date format stuff
        UserProfile up = bm.getUserProfile ( login );
        // The date pattern from the user's profile goes to the page so the calendar widget
        // produces dates that SubmitBug.getDate can parse back.
        req.mCurrent.put ( "calendarDateFormat", ModifyBug.getDateFormatInput ( up ).toPattern() );
        
        Properties props = ContextManager.getGlobalProperties ( req );
        // Delete confirmation is on unless the global property disableConfirmDelete is set to any
        // value.
        boolean    confirmDelete = ( props.getProperty ( "disableConfirmDelete" ) == null );

        if ( action.equals ( "delete" ) )
        {
            // Deletion happens right away when confirmation is disabled; otherwise it waits until
            // the request carries confirmed-delete.
            if ( !confirmDelete || req.mCurrent.get ( "confirmed-delete" ) != null )
            {
                es = bm.getEvent ( ( String ) req.mCurrent.get ( "key" ) );

                try
                {
                    bm.deleteEvent ( es.mId );

                    AdminLogger.addMessage ( req, "event", "Event Scheduling - event [" + req.getAttribute ( "key" ) + "] deleted" );
                }
                catch ( Exception e )
                {
                    // On failure the action is cleared, so none of the later branches runs and the
                    // page shows the error instead.
                    ExceptionHandler.handleException ( e );
                    req.mCurrent.remove ( "action" );
                    action = "";
                    req.mCurrent.put ( "errorMessage", "<SUB sErrorSeeExceptionLog>" );
                }
    
                // Clearing es keeps the deleted event's values out of the form, which then shows
                // blank defaults.
                es = null;
            }
        }

        // Applies any requested sort to the event list before it is rendered further down.
        handleSort ( req, h, hashName );

        try
        {
            // The add branch handles both new and edited events; an existing event under the same
            // key is loaded and overwritten in place.
            if ( "add".equals ( action ) &&
                 req.mCurrent.get ( "add" ) != null )
            {
                boolean   editing = false;
                
                // The key becomes the event name and is also the lookup key for getEvent and
                // storeEvent.
                String key = GenericAdminList.safeAdminText ( req.getAttribute ( "key" ) );
                //  if editing, then we're modifying.  Otherwise, we're adding.
                //  if the key is there, then it should retrieve what's already there.

                es = bm.getEvent ( key );
                // No stored event under this key means a new one is created for this context;
                // finding one sets editing, which only changes the wording of the admin log entry.
                if ( es == null )
                {
                    //  success means the name wasn't already there.
                    es = new EventStruct ( bm.mContextId );
                }
                else
                {
                    editing = true;
                }

                if ( es != null )
                {
                    es.mEventName = key;
                    
                    Date sd = null;

                    try
                    {
                        // Any parse failure is swallowed and leaves sd null, which is reported
                        // just below as an invalid start date.
                        sd = SubmitBug.getDate ( req, "startDate", "<SUB sEventStartDate>", up, "" );
                    }
                    catch ( Exception e )
                    {}
                    //  get the hour from the input
                    String startHour = req.getAttribute ( "startHour" );
                    String startMin = req.getAttribute ( "startMin" );

                    // A missing or non-numeric hour or minute throws NumberFormatException here.
                    // That skips the rest of the save and lands in the outer catch, so es is not
                    // reset and the half-filled event is shown.
                    Integer  hours = new Integer ( startHour );
                    Integer  minutes = new Integer ( startMin );

                    if ( sd != null )
                    {
                        //  set the time on the date to the hours and minutes caught
                        //  from the input
                        Calendar  cal = Calendar.getInstance();
                        // The hour and minute are taken as time in the context's system zone. For
                        // example, picking a date with hour 14 and minute 30 stores 14:30 on that
                        // date in that zone, whatever the browser's zone.
                        cal.setTimeZone ( ModifyBug.getSystemTimeZone ( es.mContextId ) );
                        cal.setTime ( sd );

                        //  set the hours and minutes from the [hh][mm] input
                        cal.set ( Calendar.HOUR_OF_DAY, hours.intValue() );
                        cal.set ( Calendar.MINUTE, minutes.intValue() );

                        es.mStartDate = cal.getTime();
                    }
                    else
                    {
                        // The first error opens a red DIV with a heading; later errors only append
                        // a line. The DIV is closed once, just before the form is sent back.
                        if ( errorMessage.length() == 0 )
                        {
                            errorMessage += "<DIV style=\"color: red;\"><SUB sError>:<br>";
                        }
                        errorMessage += "<SUB sEventInvalidStartDate><br>";
                    }
                    
                    try
                    {
                        // An unparseable repeat choice falls back to radio 0.
                        es.mRepeatRadio = new Integer ( req.getAttribute ( "repeat" ) );
                    }
                    catch ( Exception e )
                    {
                        es.mRepeatRadio = new Integer ( 0 );
                    }

                    try
                    {
                        String temp = req.getAttribute ( "repeatEvery" );
                        // A blank repeatEvery is accepted and cleared unless repeat radio 1 is
                        // chosen. With radio 1 a blank value goes to new Integer and throws, which
                        // the catch reports as an error. With any other radio, a non-blank
                        // non-number such as "abc" also throws, but the catch adds no error and
                        // leaves the previous value in place.
                        if ( (es.mRepeatRadio.intValue() != 1) &&
                             ( temp == null || temp.trim().length() == 0 ) )
                        {
                            es.mRepeatEvery = null;
                        }
                        else
                        {
                            es.mRepeatEvery = new Integer ( temp );
                        }
                    }
                    catch ( Exception e )
                    {
                        //  repeat every needs a number
                        if ( es.mRepeatRadio.intValue() == 1 )
                        {
                            if ( errorMessage.length() == 0 )
                            {
                                errorMessage += "<DIV style=\"color: red;\"><SUB sError>:<br>";
                            }
                            errorMessage += "<SUB sEventRepeatEveryMustBeInt><br>";
                        }
                    }

                    try
                    {
                        // Bad or missing input leaves the existing unit and type values untouched,
                        // since these catches do nothing.
                        es.mRepeatEveryType = new Integer ( req.getAttribute ( "repeatEveryType" ) );
                    }
                    catch ( Exception e )
                    {}

                    try
                    {
                        es.mRepeatType = new Integer ( req.getAttribute ( "repeatType" ) );
                    }
                    catch ( Exception e )
                    {}
                    try
                    {
                        // An unparseable end choice falls back to radio 0, which is the choice
                        // that requires endAfterRepetitions below.
                        es.mEndRadio = new Integer ( req.getAttribute ( "end" ) );
                    }
                    catch ( Exception e )
                    {
                        es.mEndRadio = new Integer ( 0 );
                    }

                    try
                    {
                        es.mEndDate = SubmitBug.getDate ( req, "endDate", "<SUB sEventEndDate>", up, "" );
                    }
                    catch ( Exception e )
                    {}

                    // End radio 1 needs a parseable end date; any other end choice ignores a
                    // missing one.
                    if ( es.mEndRadio.intValue() == 1 &&
                          ( es.mEndDate == null ) )
                    {
                        if ( errorMessage.length() == 0 )
                        {
                            errorMessage += "<DIV style=\"color: red;\"><SUB sError>:<br>";
                        }
                        errorMessage += "<SUB sEventInvalidEndDate><br>";
                    }

                    try
                    {
                        String temp = req.getAttribute ( "endAfterRepetitions" );
                        // The repetition count is required only for end radio 0. There a blank
                        // value reaches new Integer, throws, and is reported. For other end
                        // choices a blank count is cleared, and a non-numeric one is dropped
                        // silently.
                        if ( (es.mEndRadio.intValue() != 0) &&
                             ( temp == null || temp.length() == 0 ) )
                        {
                            es.mEndAfterRepetitions = null;
                        }
                        else
                        {
                            es.mEndAfterRepetitions = new Integer ( temp );
                        }
                    }
                    catch ( Exception e )
                    {
                        if ( es.mEndRadio.intValue() == 0 )
                        {
                            if ( errorMessage.length() == 0 )
                            {
                                errorMessage += "<DIV style=\"color: red;\"><SUB sError>:<br>";
                            }
                            errorMessage += "<SUB sEventEndTaskMustBeInt><br>";
                        }
                    }

                    // Checkboxes are compared with "on", the value a checked HTML checkbox without
                    // its own value attribute submits.
                    if ( req.getAttribute ( "mEmailChecked" ).equals ( "on" ) )
                    {
                        es.mEmailChecked = true;
                    }
                    else
                    {
                        es.mEmailChecked = false;
                    }
                    if ( req.getAttribute ( "mFilterNonEmpty" ).equals ( "on" ) )
                    {
                        es.mFilterNonEmpty = true;
                    }
                    else
                    {
                        es.mFilterNonEmpty = false;
                    }
                    es.mNoFilterDefInReport = req.getAttribute ( "mNoFilterDefInReport" ).equals ( "on" );
                    es.mSendReportAsCsv = req.getAttribute ( "mSendReportAsCsv" ).equals ( "on" );
                    es.mExportReportAsCsv = req.getAttribute ( "mExportReportAsCsv" ).equals ( "on" );
                    es.mImportFromCsvFile = req.getAttribute ( "mImportFromCsvFile" ).equals ( "on" );
                    
                    es.mRemindAssignedToChecked = req.getAttribute ( "mRemindAssignedToChecked" ).equals ( "on" );
                    es.mRemindCreatorChecked = req.getAttribute ( "mRemindCreatorChecked" ).equals ( "on" );
                    es.mRemindNotifyListChecked = req.getAttribute ( "mRemindNotifyListChecked" ).equals ( "on" );
                    
                    // The one-element array passed last is not read again here.
                    es.mNotifyList = BugStruct.extractNotifyElements ( req, es.mContextId, req.getAttribute ( "mNotifyList" ), new String[1] );

                    es.mSubject = req.getAttribute ( "subject" );
                    es.mMessage = req.getAttribute ( "message" );
                    
                    try
                    {
                        // An unparseable or absent report, filter or chart id becomes -1, the
                        // value of the "None" option in the menus this class builds.
                        es.mReportId = Long.parseLong ( req.getAttribute ( "event_sys_rs" ) );
                    }
                    catch ( Exception e )
                    {
                        es.mReportId = -1;
                    }
                    try
                    {
                        es.mFilterId = Long.parseLong ( req.getAttribute ( "event_sys_fs" ) );
                    }
                    catch ( Exception e )
                    {
                        es.mFilterId = -1;
                    }
                    try
                    {
                        es.mChartId = Long.parseLong ( req.getAttribute ( "event_sys_cs" ) );
                    }
                    catch ( Exception e )
                    {
                        es.mChartId = -1;
                    }
                    
                    // The selected user-list fields and workflow rules are read as multi-select
                    // criteria vectors.
                    es.mRemindUserFields = FilterStruct.getCriteriaVector ( req, "remindUserFields" );
                    
                    if ( req.getAttribute ( "mWorkflowChecked" ).equals ( "on" ) )
                    {
                        es.mWorkflowChecked = true;
                    }
                    else
                    {
                        es.mWorkflowChecked = false;
                    }
                    es.mWorkflowRules = FilterStruct.getCriteriaVector ( req, "workflowRules" );
                    
                    if ( req.getAttribute ( "mBackupChecked" ).equals ( "on" ) )
                    {
                        es.mBackupChecked = true;
                    }
                    else
                    {
                        es.mBackupChecked = false;
                    }

                    try
                    {
                        es.mBackupRadio = new Integer ( req.getAttribute ( "backup" ) );
                    }
                    catch ( Exception e )
                    {
                        es.mBackupRadio = new Integer ( 0 );
                    }

                    // Any collected error stops the save: the message is closed and stored, the
                    // action is removed, and the request goes back through the HttpHandler chain
                    // before this method returns without calling storeEvent.
                    if ( !errorMessage.equals ( "" ) )
                    {
                        errorMessage += "</DIV>\n";
                        req  .mCurrent.put ( "errorMessage", errorMessage );
                        req  .mCurrent.remove ( "action" );
                        
                        HttpHandler.getInstance().processChain ( req );
                        return;
                    }
                    
                    if ( up != null )
                    {
                        // The event is owned by whoever submitted it, replacing any previous owner
                        // when editing.
                        es.mEventOwner = up.mLoginId;
                    }

                    //  commit the changes
                    bm.storeEvent ( es );
                    h.put ( es.mEventName, es.mEventName );
                    ci.updateHashtable ( ConfigInfo.EVENTS, h );
                    
                    AdminLogger.addMessage ( req, "event", "Event Scheduling - event [" + key + "] " + ( editing ? "edited" : "added" ) );
                }
    
                // Reset after a successful save so the form comes back blank for the next event.
                es = null;
            }
            else if ( "edit".equals ( action ) )
            {
                es = bm.getEvent ( ( String ) req.mCurrent.get ( "key" ) );

                if ( es != null )
                {
                    Date now = new Date();
                    // The event is brought up to the current time before its values are copied
                    // into the form.
                    es.catchUp ( now );

                    // origKey carries the name of the event being edited into the form.
                    req.mCurrent.put ( "origKey", es.mEventName );
                }
            }
            else if ( "runManually".equals ( action ) )
            {
                String key = ( String ) req.mCurrent.get ( "key" );
                es = bm.getEvent ( key );
                if ( es != null )
                {
                    EventSchedulingLogger.addMessage ( "Manually Running Event [" + key + "]", es.mContextId );
                    // Runs the event right away, in this request, with a null argument; the
                    // scheduled start time does not matter here.
                    es.execute ( null );
                }
            }
        }
        catch ( Exception e )
        {
            ExceptionHandler.handleException ( e );
        }

        // Defaults for every request; the event-specific or submitted values below overwrite these
        // keys.
        req.mCurrent.put ( "builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList ( req, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", "", false ) );
        req.mCurrent.put ( "hourDropdown", getHourDropdown() );
        req.mCurrent.put ( "minuteDropdown", getMinuteDropdown() );
        
        //  just display the time zone
        String timeZone = props.getProperty ( "serverTimeZone" );
        if ( timeZone != null && timeZone.length() > 0 )
        {
            // The server time zone label is shown only when the serverTimeZone property is
            // non-empty.
            req.mCurrent.put ( "timeZone", "(" + timeZone + ")" );
        }
        
        Integer repeatEveryType = null;
        Integer repeatType = null;
        
        //  set some default values
        req.mCurrent.put ( "mStartDate", ModifyBug.fixDateInput ( new Date(), up ) );
        
        // es is non-null here only after a successful edit or runManually lookup, or when the add
        // branch threw before its end. Delete and a completed add both reset it to null.
        if ( es != null )
        {
            ModifyBug.getShortDateTimeFormat ( up );
        
            //  set the values of everything *before* we override them for doing
            //  an update!
            if ( es.mStartDate != null )
            {
                req.mCurrent.put ( "mStartDate", ModifyBug.fixDateInput ( es.mStartDate, up ) );
        
                //  set the default values of the hour and minute fields
                //  by default, they are needed in the server local time,
                //  so create a user profile with that time zone
                UserProfile tempUp = new UserProfile ( bm.mContextId );
                
                String      format = "H";
                SimpleDateFormat sdf2 = Util.getSimpleDateFormat ( format );
                ModifyBug.setTimeZone ( sdf2, tempUp );
                
                String startHour = sdf2.format ( es.mStartDate );
                format = "m";

                sdf2 = Util.getSimpleDateFormat ( format );
                // The minute uses the same zone as the hour, which matches how it was set on save.
                ModifyBug.setTimeZone ( sdf2, tempUp );
                String startMin = sdf2.format ( es.mStartDate );
                
                req.mCurrent.put ( "hourDropdown", getHourDropdown ( startHour ) );
                req.mCurrent.put ( "minuteDropdown", getMinuteDropdown ( startMin ) );
            }
        
            if ( es.mEndDate != null )
            {
                req.mCurrent.put ( "mEndDate", ModifyBug.fixDateInput ( es.mEndDate, up ) );
            }
            if ( es.mEndAfterRepetitions != null )
            {
                req.mCurrent.put ( "mEndAfterRepetitions", es.mEndAfterRepetitions );
            }
    
            // The remaining-repetitions note appears only for the end-after-repetitions choice and
            // only once a count is being tracked.
            if ( es.mEndRadio.intValue() == EventStruct.ENDAFTERREPS && es.mRepetitionsRemaining != null )
            {
                req.mCurrent.put ( "repsRemaining", "&nbsp;&nbsp;&nbsp;&nbsp; Note: " +  es. mRepetitionsRemaining + " repetitions remaining." );
            }
            
            // Radio buttons are checked by building a key from the stored value; for example, end
            // radio 1 puts "end1checked" in the map.
            req.mCurrent.put ( "end" + es.mEndRadio + "checked", "checked" );
    
            if ( es.mRepeatEvery != null )
            {
                req.mCurrent.put ( "mRepeatEvery", es.mRepeatEvery );
            }
            
            repeatEveryType = es.mRepeatEveryType;
    
            repeatType = es.mRepeatType;
            
            req.mCurrent.put ( "repeat" + es.mRepeatRadio + "checked", "checked" );
            
            if ( es.mEmailChecked )
            {
                req.mCurrent.put ( "emailChecked", "checked" );
            }
            if ( es.mFilterNonEmpty )
            {
                req.mCurrent.put ( "filterNonEmptyChecked", "checked" );
            }
            if ( es.mNoFilterDefInReport )
            {
                req.mCurrent.put ( "noFilterDefInReportChecked", "checked" );
            }
            if ( es.mSendReportAsCsv )
            {
                req.mCurrent.put ( "sendReportAsCsvChecked", "checked" );
            }
            if ( es.mExportReportAsCsv )
            {
                req.mCurrent.put ( "exportReportAsCsvChecked", "checked" );
            }
            if ( es.mImportFromCsvFile )
            {
                req.mCurrent.put ( "importFromCsvFileChecked", "checked" );
            }
            if ( es.mRemindAssignedToChecked )
            {
                req.mCurrent.put ( "remindAssignedToChecked", "checked" );
            }
            if ( es.mRemindCreatorChecked )
            {
                req.mCurrent.put ( "remindCreatorChecked", "checked" );
            }
            if ( es.mRemindNotifyListChecked )
            {
                req.mCurrent.put ( "remindNotifyListChecked", "checked" );
            }
    
            //  wrap the stored text so the substitution engine leaves any < or > in it alone
            if ( es.mSubject != null )
            {
                System.currentTimeMillis();
                req.mCurrent.put ( "mSubject", "<FBTNOSUB>" + es.mSubject + "</FBTNOSUB>" );
            }
            if ( es.mMessage != null )
            {
                req.mCurrent.put ( "mMessage", "<FBTNOSUB>" + es.mMessage + "</FBTNOSUB>" );
            }
            
            req.mCurrent.put ( "notifyUserList", BugStruct.notifyListWithTags ( es.mContextId, es.mNotifyList, "\n" ) );
    
            // The stored ids are passed as strings so each menu is rebuilt with that id selected;
            // a missing filter id is switched to -2 by getSystemFilters.
            AdminEvent.getSystemFilters ( req, "" + es. mFilterId );
            AdminEvent.getSystemReports ( req, "" + es. mReportId );
            AdminEvent.getSystemCharts ( req, "" + es. mChartId );
            
            if ( es. mWorkflowChecked )
            {
                req.mCurrent.put ( "workflowChecked", "checked" );
            }
            
            // The workflow rule list is built from the WORKFLOW table with the event's stored
            // rules preselected, or with none when no event is shown.
            DropdownHashtable dh = ( DropdownHashtable ) ci.getHashtable ( ConfigInfo.WORKFLOW );
            req.mCurrent.put ( "workflowRuleOptions", dh.getDropdown ( "", es. mWorkflowRules, null ) );
            
            if ( es. mBackupChecked )
            {
                req.mCurrent.put ( "backupChecked", "checked" );
            }
            req.mCurrent.put ( "backup" + es.mBackupRadio + "checked", "checked" );
        }
        else
        {
            DropdownHashtable dh = ( DropdownHashtable ) ci.getHashtable ( ConfigInfo.WORKFLOW );
            req.mCurrent.put ( "workflowRuleOptions", dh.getDropdown ( "", null, null ) );
        }

        // -1 matches no option index, so no option is marked and the browser shows the first one.
        if ( repeatEveryType != null )
        {
            req.mCurrent.put ( "repeatEveryDropdown", getRepeatEveryDropdown ( repeatEveryType.intValue() ) );
        }
        else
        {
            req.mCurrent.put ( "repeatEveryDropdown", getRepeatEveryDropdown ( -1 ) );
        }
        if ( repeatType != null )
        {
            req.mCurrent.put ( "repeatTypeDropdown", getRepeatTypeDropdown ( repeatType.intValue() ) );
        }
        else
        {
            req.mCurrent.put ( "repeatTypeDropdown", getRepeatTypeDropdown ( -1 ) );
        }

        // When an error message is present, the raw submitted strings replace whatever was loaded,
        // so the user sees and can correct what they typed.
        if ( req.mCurrent.get ( "errorMessage" ) != null )
        {
            //  put the submitted values back so that the user can correct them
            String value = null;
    
            value = ( String ) req.mCurrent.get ( "key" );
            if ( value != null )
            {
                req.mCurrent.put ( "origKey", value );
            }
    
            value = ( String ) req.mCurrent.get ( "startDate" );
            if ( value != null )
            {
                req.mCurrent.put ( "mStartDate", value );
            }
            value = ( String ) req.mCurrent.get ( "endDate" );
            if ( value != null )
            {
                req.mCurrent.put ( "mEndDate", value );
            }
            value = ( String ) req.mCurrent.get ( "repeatEvery" );
            if ( value != null )
            {
                req.mCurrent.put ( "mRepeatEvery", value );
            }
            value = ( String ) req.mCurrent.get ( "endAfterRepetitions" );
            if ( value != null )
            {
                req.mCurrent.put ( "mEndAfterRepetitions", value );
            }
    
            if ( (req.getAttribute ( "mEmailChecked" )).equals ( "on" ) )
            {
                req.mCurrent.put ( "emailChecked", "checked" );
            }
            if ( (req.getAttribute ( "mFilterNonEmpty" )).equals ( "on" ) )
            {
                req.mCurrent.put ( "filterNonEmptyChecked", "checked" );
            }
            if ( (req.getAttribute ( "mRemindAssignedToChecked" )).equals ( "on" ) )
            {
                req.mCurrent.put ( "remindAssignedToChecked", "checked" );
            }
            if ( (req.getAttribute ( "mRemindCreatorChecked" )).equals ( "on" ) )
            {
                req.mCurrent.put ( "remindCreatorChecked", "checked" );
            }
            if ( (req.getAttribute ( "mRemindNotifyListChecked" )).equals ( "on" ) )
            {
                req.mCurrent.put ( "remindNotifyListChecked", "checked" );
            }
            
            if ( (req.getAttribute ( "mBackupChecked" )).equals ( "on" ) )
            {
                req.mCurrent.put ( "backupChecked", "checked" );
            }
            
            //  convert the value to an Integer and then make it end*checked.
            value = req.getAttribute ( "end" );
            try 
            {
                // A non-numeric or missing value checks radio 0, the same fallback the save path
                // uses.
                Integer i = new Integer ( value );
                req.mCurrent.put ( "end" + i + "checked", "checked" );
            }
            catch ( Exception ex ) 
            {
                req.mCurrent.put ( "end" + 0 + "checked", "checked" );
            }

            //  convert the value to an Integer and then make it repeat*checked.
            value = req.getAttribute ( "repeat" );
            try 
            {
                Integer i = new Integer ( value );
                req.mCurrent.put ( "repeat" + i + "checked", "checked" );
            }
            catch ( Exception ex ) 
            {
                req.mCurrent.put ( "repeat" + 0 + "checked", "checked" );
            }

            //  convert the value to an Integer and then make it backup*checked.
            value = req.getAttribute ( "backup" );
            try 
            {
                Integer i = new Integer ( value );
                req.mCurrent.put ( "backup" + i + "checked", "checked" );
            }
            catch ( Exception ex ) 
            {
                req.mCurrent.put ( "backup" + 0 + "checked", "checked" );
            }

            value = ( String ) req.mCurrent.get ( "subject" );
            if ( value != null )
            {
                req.mCurrent.put ( "mSubject", value );
            }
            value = ( String ) req.mCurrent.get ( "message" );
            if ( value != null )
            {
                req.mCurrent.put ( "mMessage", value );
            }
            
            value = ( String ) req.mCurrent.get ( "mNotifyList" );
            if ( value != null )
            {
                req.mCurrent.put ( "notifyUserList", value );
            }

            value = req.getAttribute ( "startHour" );
            req.mCurrent.put ( "hourDropdown", getHourDropdown ( value ) );

            value = req.getAttribute ( "startMin" );
            req.mCurrent.put ( "minuteDropdown", getMinuteDropdown ( value ) );
    
            value = req.getAttribute ( "startHour" );
            req.mCurrent.put ( "hourDropdown", getHourDropdown ( value ) );            
            
            //  set the values of the system reports, filters and charts
            AdminEvent.getSystemReports ( req, req.getAttribute ( "event_sys_rs" ) );
            AdminEvent.getSystemFilters ( req, req.getAttribute ( "event_sys_fs" ) );
            AdminEvent.getSystemCharts  ( req, req.getAttribute ( "event_sys_cs" ) );
        }
        
        //  only offer fields of type 6 (user lists)
        Vector  listFields = new Vector();
        listFields.add ( "6" );
        
        //  selected fields
        Vector  selectedListFields = null;
        if ( es != null )
        {
            selectedListFields = es.mRemindUserFields;
        }
        
        // The multi-select lists only fields of the types in listFields and preselects the event's
        // stored remind fields; with no event shown nothing is preselected.
        req.mCurrent.put ( "remindUserFieldsSelect", "<select name=remindUserFields id=remindUserFields MULTIPLE style='width: 25%' size=4>" +
                                                      AdminChart.getFieldsForSelect ( req, selectedListFields, false, null, false, false, listFields ) + 
                                                     "</select>" +
                                                     "<IMG style=\"vertical-align: top;\" src=\"<SUB URLPREFIX>com/other/info.gif\" onclick='fitInfo(event," + 
                                                      "\"Highlight any of the listed User List type fields that should be sent a reminder" + 
                                                      "(shift-click or ctrl-click to select multiple)\");'>" );
        
        // The CSV rows are included only when the matching flag is set in the global properties of
        // context 0; otherwise those template keys are left unset.
        if ( ContextManager.getGlobalProperties ( 0 ).get ( "enableEventReportCsv" ) != null )
        {
            req.mCurrent.put ( "reportCsvRow", "<tr><td class=fitlabel>Attach report as CSV file: </td><td><input type=\"checkbox\" name=\"mSendReportAsCsv\" <SUB sendReportAsCsvChecked>></td></tr>" );
        }
        if ( ContextManager.getGlobalProperties ( 0 ).get ( "enableEventReportCsvExport" ) != null )
        {
            req.mCurrent.put ( "reportCsvExportRow", "<tr><td class=fitlabel>Export report as CSV file: </td><td><input type=\"checkbox\" name=\"mExportReportAsCsv\" <SUB exportReportAsCsvChecked>></td></tr>" );
        }
        if ( ContextManager.getGlobalProperties ( 0 ).get ( "enableEventCsvImport" ) != null )
        {
            req.mCurrent.put ( "reportCsvImportRow", "<tr><td colspan=3><hr></td></tr><tr><td class=fitlabel>Import CSV file: </td><td><input type=\"checkbox\" name=\"mImportFromCsvFile\" <SUB importFromCsvFileChecked>></td></tr>" );
        }

        //  "Run Manually" links for the existing events
        Vector ids = getManualVector ( req, h, bm.mContextId );

        DropdownHashtable dh = ( DropdownHashtable ) h;
        String existing = generateExisting ( h, hashName, "com.other.AdminEvent&action=edit", "<SUB sEditEvent>", false, ids );
        req.mCurrent.put ( "existing", existing );
        req.mCurrent.put ( "menu", dh.getDropdown ( "" ) );
        // The table's current sort order checks the matching sort radio, for example
        // "sort2checked".
        int    val = dh.getSortOrder();

        req.mCurrent.put ( "sort" + val + "checked", "checked" );

        Properties baseProps = ContextManager.getGlobalProperties ( 0 );
        // In a hosted system the backup section is hidden with an inline style.
        if ( baseProps.get ( "hostedSystem" ) != null )
        {
            req.mCurrent.put ( "backupDisabled", "display: none;" );
        }
    }
    
    
    /**
     * Builds one HTML fragment per key from the event table's list enumeration. Each fragment
     * starts with "</td><td>", so it opens a new table cell after the row's existing content. Each
     * link carries action=runManually and the URL-encoded key, which process uses to look up and
     * run the event.
     */
    public static Vector getManualVector ( Request r, Hashtable h, int contextId )
    {
        ContextManager.getBugManager ( contextId );

        Vector ret = new Vector ();
        
        Enumeration e = ( ( DropdownHashtable ) h ).getKeysForList ( null );
        while ( e.hasMoreElements() )
        {
            String key = ( String ) e.nextElement();

            ret.addElement ( "</td><td>&nbsp;&nbsp;<a class=confirmation href=\"<SUB URLADD>&page=com.other.AdminEvent&action=runManually&key=" + URLEncoder.encode ( key ) + "\">[ Run Manually ]</a>" );
        }

        return ( ret );
    }
    
    
    /**
     *   returns the dropdown of repeat-every types - minutes, hours, days, weeks, months
     */
    public static String getRepeatEveryDropdown ( int selected )
    {
        // The option value is the array index; only an index equal to selected is marked, so -1 or
        // any out-of-range value leaves none marked.
        StringBuffer ret = new StringBuffer ( "<select name=\"repeatEveryType\">" );
        
        String select = "";
        for ( int i = 0; i < REPEATEVERY.length; i++ )
        {
            if ( i == selected )
            {
                select = " selected";
            }
            else
            {
                select = "";
            }
            ret.append ( "<option value=" + i + select + ">" + REPEATEVERY [ i ] );
        }
        
        ret.append ( "</select>" );
        return ( ret.toString() );
    }


    /**
     *   repeat type dropdown - hourly, daily monday-friday, daily, weekly, monthly
     */
    public static String getRepeatTypeDropdown ( int selected )
    {
        // Option values are shifted by 5. For example, selected 7 marks the option labelled
        // REPEATTYPE[2], "Daily".
        StringBuffer ret = new StringBuffer ( "<select name=\"repeatType\">" );
        
        String select = "";
        //  repeat type values start at 5
        for ( int i = 5; i < ( REPEATTYPE.length + 5 ); i++ )
        {
            if ( i == selected )
            {
                select = " selected";
            }
            else
            {
                select = "";
            }
            ret.append ( "<option value=" + i + select + ">" + REPEATTYPE [ i - 5 ] );
        }
        
        ret.append ( "</select>" );
        return ( ret.toString() );
    }

    
    /**
     *   generates the dropdown of hours
     */
    public static String getHourDropdown()
    {
        // 9 is the preselected hour when no event or submitted value overrides it.
        return ( getHourDropdown ( "9" ) );
    }

    
    /**
     *   generates the dropdown of hours with the proper default selected
     */
    public static String getHourDropdown ( String selected )
    {
        // The match is a string compare against the plain number, so "9" selects hour 9 but "09"
        // or a null value selects nothing.
        StringBuffer ret = new StringBuffer ( "<select name=\"startHour\">" );
        
        String select = "";
        for ( int i = 0; i < 24; i++ )
        {
            if ( ("" + i).equals ( selected ) )
            {
                select = " selected";
            }
            else
            {
                select = "";
            }
            ret.append ( "<option value=" + i + select + ">" + i );
        }
        
        ret.append ( "</select>" );
        return ( ret.toString() );
    }

    
    /**
     *   generates the dropdown of minutes
     */
    public static String getMinuteDropdown()
    {
        return ( getMinuteDropdown ( "0" ) );
    }

    
    /**
     *   generates the dropdown of minutes with the proper default selected
     */
    public static String getMinuteDropdown ( String selected )
    {
        // Only multiples of 5 are offered. A stored minute of 7 matches no option and the browser
        // shows the first one, 00. The labels are zero-padded below 10, but the values and the
        // compare are not, so "5" selects the option shown as 05.
        StringBuffer ret = new StringBuffer ( "<select name=\"startMin\">" );
        
        String select = "";
        String leadingZero = "";
        
        for ( int i = 0; i < 60; i+=5 )
        {
            if ( ("" + i).equals ( selected ) )
            {
                select = " selected";
            }
            else
            {
                select = "";
            }
            
            if ( i < 10 )
            {
                leadingZero = "0";
            }
            else
            {
                leadingZero = "";
            }
            ret.append ( "<option value=" + i + select + ">" + leadingZero + i );
        }
        
        ret.append ( "</select>" );
        return ( ret.toString() );
    }


    /**
     * -1 is the "None" choice shared by the filter, report and chart menus and by the -1 fallback
     * in the save path.
     */
    private static String getNoneOption ( long selected )
    {
        if ( selected != -1 )
        {
            return ( "<option value=\"-1\">None" );
        }
        else
        {
            return ( "<option value=\"-1\" selected>None" );
        }
    }


    /**
     * -2 is "All" in a plain filter menu; getSystemFilters also switches a filter id with no
     * stored filter to -2.
     */
    private static String getAllOption ( long selected )
    {
        if ( selected != -2 )
        {
            return ( "<option value=\"-2\">All" );
        }
        else
        {
            return ( "<option value=\"-2\" selected>All" );
        }
    }


    /**
     * Always emits the -4 option as selected, labelled with the given owner name; it is used only
     * when the selection is already -4.
     */
    private static String getCreatedByOption ( long selected, String filterOwner )
    {
        return ( "<option value=\"-4\" selected><SUB sFilter> created by " + filterOwner );
    }


    /**
     * In chart or report mode -2 is labelled as the absolute current filter instead of "All".
     */
    private static String getAbsoluteOption ( long selected )
    {
        if ( selected != -2 )
        {
            return ( "<option value=\"-2\"><SUB sCurrentFilter> (<SUB sAbsolute>)" );
        }
        else
        {
            return ( "<option value=\"-2\" selected><SUB sCurrentFilter> (<SUB sAbsolute>)" );
        }
    }


    /**
     * -3 is the relative current filter and is offered only in chart or report mode.
     */
    private static String getRelativeOption ( long selected )
    {
        if ( selected != -3 )
        {
            return ( "<option value=\"-3\"><SUB sCurrentFilter> (<SUB sRelative>)" );
        }
        else
        {
            return ( "<option value=\"-3\" selected><SUB sCurrentFilter> (<SUB sRelative>)" );
        }
    }


    /**
     * Each shorter overload fills in defaults: selection -1, "All" offered, plain mode and no
     * owner.
     */
    public static void getSystemFilters ( Request req )
    {
        getSystemFilters ( req, "-1", true );
    }

    
    public static void getSystemFilters ( Request req, String toSelect )
    {
        getSystemFilters ( req, toSelect, true, false );
    }
    

    public static void getSystemFilters ( Request req, String toSelect, boolean all )
    {
        getSystemFilters ( req, toSelect, all, false );
    }


    public static void getSystemFilters ( Request req, String toSelect, boolean all, boolean chartsOrReports )
    {
        getSystemFilters ( req, toSelect, all, chartsOrReports, null );
    }


    /**
     * Builds the event_sys_fs select and stores it under systemFilterMenu in the long-term map.
     * The leading options depend on the mode: chart or report mode adds relative, absolute and
     * None; selection -4 adds None and the owner entry; otherwise None plus "All" when all is
     * true. The user's own filters follow, then system filters the user may access, marked with "*
     * ", each group sorted by FilterComparer.
     */
    public static void getSystemFilters ( Request req, String toSelect, boolean all, boolean chartsOrReports, String filterOwner )
    {
        String login = req.getAttribute ( "login" );
        String selectTrue = " selected";
        String selectFalse = "";
        String selectString = selectFalse;

        // selectAll is not read again in this method; the absolute label comes from
        // getAbsoluteOption.
        String selectAll = "All";
        if ( chartsOrReports )
        {
            selectAll = "<SUB sCurrentFilter> (<SUB sAbsolute>)";
        }

        // An unparseable or null toSelect leaves the selection at -1, so None is marked.
        long selected = -1;
        try
        {
            selected = Long.parseLong ( toSelect );
        }
        catch ( Exception e )
        {}

        BugManager bm = ContextManager.getBugManager ( req );
        // A positive id with no stored filter becomes -2, so the All or absolute option is marked
        // instead of nothing.
        if ( selected > 0 )
        {
            Object test = bm.getFilter ( selected );
            if ( test == null )
            {
                selected = -2;
            }
        }

        Vector vUser = new Vector();
        
        if ( login != null )
        {
            vUser = bm.getFiltersForUser ( login );
        }

        Vector vSystem = bm.getSystemFilters();
        // With no system or user filters at all, a substitution tag for a "no filters" message
        // replaces the select.
        if ( ( vSystem != null && vSystem.size() > 0 ) ||
             ( vUser != null && vUser.size() > 0 ) )
        {
            StringBuffer sb = new StringBuffer ( "<select name=\"event_sys_fs\">" );

            if ( chartsOrReports )
            {
                sb.append ( getRelativeOption ( selected ) );
                sb.append ( getAbsoluteOption ( selected ) );
                sb.append ( getNoneOption ( selected ) );
            }
            else if ( selected == -4 )
            {
                sb.append ( getNoneOption ( selected ) );
                sb.append ( getCreatedByOption ( selected, filterOwner ) );
            }
            else
            {
                sb.append ( getNoneOption ( selected ) );
                if ( all )
                {
                    sb.append ( getAllOption ( selected ) );
                }
            }
            
            Enumeration alphabetical = new SortedEnumeration ( vUser.elements(), new FilterComparer() );
            while ( alphabetical.hasMoreElements() )
            {
                FilterStruct fs = ( FilterStruct ) alphabetical.nextElement();
                if ( fs.mFilterId == selected )
                {
                    selectString = selectTrue;
                }
                else
                {
                    selectString = selectFalse;
                }

                sb.append ( "<option value=\"" + fs.mFilterId + "\"" + selectString + ">" + fs.mFilterName );
            }
            
            alphabetical = new SortedEnumeration ( vSystem.elements(), new FilterComparer() );
            while ( alphabetical.hasMoreElements() )
            {
                FilterStruct fs = ( FilterStruct ) alphabetical.nextElement();

                // System filters are checked for access; the user's own filters are not.
                if ( fs.userHasAccess ( req, false ) )
                {
                    if ( fs.mFilterId == selected )
                    {
                        selectString = selectTrue;
                    }
                    else
                    {
                        selectString = selectFalse;
                    }
    
                    sb.append ( "<option value=\"" + fs.mFilterId + "\"" + selectString + ">* " + fs.mFilterName );
                }
            }
            sb.append ( "</select>" );
            req.mLongTerm.put ( "systemFilterMenu", sb.toString() );
        }
        else
        {
            req.mLongTerm.put ( "systemFilterMenu", "<SUB sEventNoSystemFilters>" );
        }
    }


    public static void getSystemReports ( Request req )
    {
        getSystemReports ( req, "-1" );
    }

    /**
     * Builds the event_sys_rs select under systemReportMenu in the long-term map: None first, then
     * the user's reports, then system reports marked "* ", each group sorted by ReportComparer.
     * Unlike filters, an id that matches no report leaves nothing selected.
     */
    public static void getSystemReports ( Request req, String toSelect )
    {
        String login = req.getAttribute ( "login" );
        String selectTrue = " selected";
        String selectFalse = "";
        String selectString = selectFalse;

        long selected = -1;
        try
        {
            selected = Long.parseLong ( toSelect );
        }
        catch ( Exception e )
        {}

        Vector vUser = new Vector();
        BugManager bm = ContextManager.getBugManager ( req );
        if ( login != null )
        {
            vUser = bm.getReportsForUser ( login );
        }

        Vector vSystem = bm.getSystemReports();
        
        //  if "just options" was set, then we just need to add the <option>s
        //  so that it goes into an existing dropdown.
        boolean justOptions = req.mCurrent.get ( "JUST_OPTIONS" ) != null;
        
        if ( ( vSystem != null && vSystem.size() > 0 ) ||
             ( vUser != null && vUser.size() > 0 ) )
        {
            StringBuffer sb = new StringBuffer();
            if ( !justOptions )
            {
                sb.append ( "<select name=\"event_sys_rs\">" );
            }
            if ( selected != -1 )
            {
                sb.append ( "<option value=\"-1\">None" );
            }
            else
            {
                sb.append ( "<option value=\"-1\" selected>None" );
            }
            
            Enumeration alphabetical = new SortedEnumeration ( vUser.elements(), new ReportComparer() );
            while ( alphabetical.hasMoreElements() )
            {
                ReportStruct rs = ( ReportStruct ) alphabetical.nextElement();
                if ( rs.mReportId == selected )
                {
                    selectString = selectTrue;
                }
                else
                {
                    selectString = selectFalse;
                }

                sb.append ( "<option value=\"" + rs.mReportId + "\"" + selectString + ">" + rs.mReportName );
            }
            
            alphabetical = new SortedEnumeration ( vSystem.elements(), new ReportComparer() );
            while ( alphabetical.hasMoreElements() )
            {
                ReportStruct rs = ( ReportStruct ) alphabetical.nextElement();
                if ( rs.mReportId == selected )
                {
                    selectString = selectTrue;
                }
                else
                {
                    selectString = selectFalse;
                }

                sb.append ( "<option value=\"" + rs.mReportId + "\"" + selectString + ">* " + rs.mReportName );
            }
            if ( !justOptions )
            {
                sb.append ( "</select>" );
            }
            req.mLongTerm.put ( "systemReportMenu", sb.toString() );
        }
        else
        {
            req.mLongTerm.put ( "systemReportMenu", "<SUB sEventNoSystemReports>" );
        }
    }


    public static void getSystemCharts ( Request req )
    {
        getSystemCharts ( req, "-1" );
    }

    /**
     * Builds the event_sys_cs select under systemChartMenu in the same way as the report menu,
     * sorted by ChartComparer. There is no options-only mode, and a message tag replaces the
     * select when no charts exist.
     */
    public static void getSystemCharts ( Request req, String toSelect )
    {
        String login = req.getAttribute ( "login" );
        String selectTrue = " selected";
        String selectFalse = "";
        String selectString = selectFalse;

        long selected = -1;
        try
        {
            selected = Long.parseLong ( toSelect );
        }
        catch ( Exception e )
        {}

        Vector vUser = new Vector();
        
        BugManager bm = ContextManager.getBugManager ( req );
        if ( login != null )
        {
            vUser = bm.getChartsForUser ( login );
        }

        Vector vSystem = bm.getSystemCharts();
        if ( ( vSystem != null && vSystem.size() > 0 ) ||
             ( vUser != null && vUser.size() > 0 ) )
        {
            StringBuffer sb = new StringBuffer ( "<select name=\"event_sys_cs\">" );
            if ( selected != -1 )
            {
                sb.append ( "<option value=\"-1\">None" );
            }
            else
            {
                sb.append ( "<option value=\"-1\" selected>None" );
            }
            
            Enumeration alphabetical = new SortedEnumeration ( vUser.elements(), new ChartComparer() );
            while ( alphabetical.hasMoreElements() )
            {
                ChartStruct cs = ( ChartStruct ) alphabetical.nextElement();
                if ( cs.mChartId == selected )
                {
                    selectString = selectTrue;
                }
                else
                {
                    selectString = selectFalse;
                }

                sb.append ( "<option value=\"" + cs.mChartId + "\"" + selectString + ">" + cs.mChartName );
            }
            
            alphabetical = new SortedEnumeration ( vSystem.elements(), new ChartComparer() );
            while ( alphabetical.hasMoreElements() )
            {
                ChartStruct cs = ( ChartStruct ) alphabetical.nextElement();
                if ( cs.mChartId == selected )
                {
                    selectString = selectTrue;
                }
                else
                {
                    selectString = selectFalse;
                }

                sb.append ( "<option value=\"" + cs.mChartId + "\"" + selectString + ">* " + cs.mChartName );
            }
            sb.append ( "</select>" );
            req.mLongTerm.put ( "systemChartMenu", sb.toString() );
        }
        else
        {
            req.mLongTerm.put ( "systemChartMenu", "<SUB sEventNoSystemCharts>" );
        }
    }

    
    /**
     * Prints two fixed millisecond timestamps as Date strings in the JVM's default time zone;
     * process never calls it.
     */
    public static void main ( String[] argv )
    {
        Date d1 = new Date ( Long.parseLong ( "1098125100000" ) );
        Date d2 = new Date ( Long.parseLong ( "1098158400000" ) );
        
        System.out.println ( "d1: " + d1 );
        System.out.println ( "d2: " + d2 );
    }
}
