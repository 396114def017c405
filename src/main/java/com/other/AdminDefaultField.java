/*
 * Handles the admin form for default field options, working only when the long-term session holds
 * an ADMIN entry. On a submit, each checkbox present in the request sets its property to "1" in
 * the context's global properties, and each absent one removes it. The version, area, pm and
 * first/last description flags also set or remove keys in every session of the context. The edited
 * properties are then written into the SERVER config table, global properties are reloaded and the
 * change is logged. The form is refilled from the same properties in every case, including CHECKED
 * markers and a sorted list of field-hint options.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * An Action gets its input from r.mCurrent and r.mLongTerm and returns all of its output by
 * putting values back into r.mCurrent for the page to render.
 */
public class AdminDefaultField implements Action {
    @Override
    public void process(Request r) {
        try {
            // Only a session holding ADMIN gets past this check; all others are sent to the error
            // page with a no-permission message.
            if (r.mLongTerm.get("ADMIN") != null) {
                AdminMenu.getAdminSelectMenu(r);
                // props is edited in place during a submit and is then read again to fill the
                // form, so a redisplay right after a submit shows the values just saved.
                Properties props = ContextManager.getGlobalProperties(r);
                int contextId = ContextManager.getContextId(r);
                // Without Submit the request only displays the current settings and nothing is
                // changed.
                if (r.mCurrent.get("Submit") != null) {
                    //update the config info
                    if (r.mCurrent.get("disableVer") != null) {
                        // An unticked checkbox sends no parameter, so "off" is stored by removing
                        // the key rather than by storing a false value.
                        props.put("disableVer", "1");
                        // Disabling writes a single space under each of the five version keys in
                        // every session of this context, and enabling removes the same five keys,
                        // so the two branches must name the same keys.
                        SessionTable.setInAllSessions ("NEWBUGVERSIONFIELDS", " ", contextId);
                        SessionTable.setInAllSessions ("MODIFYBUGVERSIONFIELDS", " ", contextId);
                        SessionTable.setInAllSessions ("VIEWBUGVERSIONFIELDS", " ", contextId);
                        SessionTable.setInAllSessions ("COLUMNVERSIONCHECKS", " ", contextId);
                        SessionTable.setInAllSessions ("FILTERVERSIONFIELDS", " ", contextId);
                    } else {
                        props.remove("disableVer");
                        SessionTable.removeInAllSessions ("NEWBUGVERSIONFIELDS", contextId);
                        SessionTable.removeInAllSessions ("MODIFYBUGVERSIONFIELDS", contextId);
                        SessionTable.removeInAllSessions ("VIEWBUGVERSIONFIELDS", contextId);
                        SessionTable.removeInAllSessions ("COLUMNVERSIONCHECKS", contextId);
                        SessionTable.removeInAllSessions ("FILTERVERSIONFIELDS", contextId);
                    }

                    //update the config info
                    if (r.mCurrent.get("disableArea") != null) {
                        props.put("disableArea", "1");
                        // Area follows the same pattern: five session keys are set to a space on
                        // disable and removed on enable.
                        SessionTable.setInAllSessions ("NEWBUGAREAFIELD", " ", contextId);
                        SessionTable.setInAllSessions ("MODIFYBUGAREAFIELD", " ", contextId);
                        SessionTable.setInAllSessions ("VIEWBUGAREAFIELD", " ", contextId);
                        SessionTable.setInAllSessions ("COLUMNAREACHECK", " ", contextId);
                        SessionTable.setInAllSessions ("FILTERAREAFIELD", " ", contextId);
                    } else {
                        props.remove("disableArea");
                        SessionTable.removeInAllSessions ("NEWBUGAREAFIELD", contextId);
                        SessionTable.removeInAllSessions ("MODIFYBUGAREAFIELD", contextId);
                        SessionTable.removeInAllSessions ("VIEWBUGAREAFIELD", contextId);
                        SessionTable.removeInAllSessions ("COLUMNAREACHECK", contextId);
                        SessionTable.removeInAllSessions ("FILTERAREAFIELD", contextId);
                    }

                    //update the config info
                    if (r.mCurrent.get("disablepm") != null) {
                        props.put("disablepm", "1");
                        // The pm filter key is FILTERBUGPMFIELDS, unlike the FILTER...FIELDS
                        // pattern of the other groups; set and remove must use the same spelling.
                        SessionTable.setInAllSessions ("NEWBUGPMFIELDS", " ", contextId);
                        SessionTable.setInAllSessions ("MODIFYBUGPMFIELDS", " ", contextId);
                        SessionTable.setInAllSessions ("VIEWBUGPMFIELDS", " ", contextId);
                        SessionTable.setInAllSessions ("COLUMNPMCHECKS", " ", contextId);
                        SessionTable.setInAllSessions ("FILTERBUGPMFIELDS", " ", contextId);
                    } else {
                        props.remove("disablepm");
                        SessionTable.removeInAllSessions ("NEWBUGPMFIELDS", contextId);
                        SessionTable.removeInAllSessions ("MODIFYBUGPMFIELDS", contextId);
                        SessionTable.removeInAllSessions ("VIEWBUGPMFIELDS", contextId);
                        SessionTable.removeInAllSessions ("COLUMNPMCHECKS", contextId);
                        SessionTable.removeInAllSessions ("FILTERBUGPMFIELDS", contextId);
                    }

                    //update the config info
                    if (r.mCurrent.get("enableParentPicker") != null) {
                        // This flag and several below only change the stored property and touch no
                        // session keys.
                        props.put("enableParentPicker", "1");
                    } else {
                        props.remove("enableParentPicker");
                    }

                    //update the config info
                    if (r.mCurrent.get("smallSubjectField") != null) {
                        props.put("smallSubjectField", "1");
                    } else {
                        props.remove("smallSubjectField");
                    }

                    //update the config info
                    if (r.mCurrent.get("enableFirstDesc") != null) {
                        props.put("enableFirstDesc", "1");
                        // The session key is handled the inverse way here: enabling the option
                        // removes VIEWBUGFIRSTDESCFIELD and disabling it sets the key to a space.
                        SessionTable.removeInAllSessions ("VIEWBUGFIRSTDESCFIELD", contextId);      // ensure that it will be displayed if enabled
                    } else {
                        props.remove("enableFirstDesc");
                        SessionTable.setInAllSessions ("VIEWBUGFIRSTDESCFIELD", " ", contextId);
                    }

                    //update the config info
                    if (r.mCurrent.get("firstNonBlankDescription") != null) {
                        props.put("firstNonBlankDescription", "1");
                    } else {
                        props.remove("firstNonBlankDescription");
                    }

                    //update the config info
                    if (r.mCurrent.get("enableLastDesc") != null) {
                        props.put("enableLastDesc", "1");
                        SessionTable.removeInAllSessions ("VIEWBUGLASTDESCFIELD", contextId);      // ensure that it will be displayed if enabled
                    } else {
                        props.remove("enableLastDesc");
                        // Inverse pattern again: disabling the last-description option sets
                        // VIEWBUGLASTDESCFIELD in every session of the context.
                        SessionTable.setInAllSessions ("VIEWBUGLASTDESCFIELD", " ", contextId);
                    }

                    //update the config info
                    if (r.mCurrent.get("lastNonBlankDescription") != null) {
                        props.put("lastNonBlankDescription", "1");
                    } else {
                        props.remove("lastNonBlankDescription");
                    }

                    //update the config info
                    if (r.mCurrent.get("enableLastDescOnlyIfClosed") != null) {
                        props.put("enableLastDescOnlyIfClosed", "1");
                    } else {
                        props.remove("enableLastDescOnlyIfClosed");
                    }

                    //update the config info
                    if (r.mCurrent.get("commentFieldHistory") != null) {
                        props.put("commentFieldHistory", "1");
                    } else {
                        props.remove("commentFieldHistory");
                    }

                    //update the config info
                    if (r.mCurrent.get("defaultDescAsRtf") != null) {
                        props.put("defaultDescAsRtf", "1");
                    } else {
                        props.remove("defaultDescAsRtf");
                    }

                    // The config table is updated before setGlobalProperties is called, so the
                    // reload picks up the new flags.
                    ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.SERVER, props);
                    ContextManager.getInstance().setGlobalProperties();
                    AdminLogger.addMessage(r, "field", "Default field options edited");
                }

                // Every property is copied into the request, including ones this form does not
                // edit, so the page can substitute any global setting by name.
                for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
                    String name = (String)e.nextElement();
                    String value = props.getProperty(name);
                    r.mCurrent.put(name, value);
                }

                // Each set flag also gets a "<flag>Checked" = "CHECKED" entry so its checkbox
                // renders ticked; for example disableVer "1" gives disableVerChecked CHECKED.
                if (props.get("disableVer") != null) {
                    r.mCurrent.put("disableVerChecked", "CHECKED");
                }

                if (props.get("disableArea") != null) {
                    r.mCurrent.put("disableAreaChecked", "CHECKED");
                }

                if (props.get("disablepm") != null) {
                    r.mCurrent.put("disablepmChecked", "CHECKED");
                }

                if (props.get("enableParentPicker") != null) {
                    r.mCurrent.put("enableParentPickerChecked", "CHECKED");
                }

                if (props.get("smallSubjectField") != null) {
                    r.mCurrent.put("smallSubjectFieldChecked", "CHECKED");
                }

                if (props.get("enableFirstDesc") != null) {
                    r.mCurrent.put("enableFirstDescChecked", "CHECKED");
                }

                if (props.get("firstNonBlankDescription") != null) {
                    r.mCurrent.put("firstNonBlankDescriptionChecked", "CHECKED");
                }

                if (props.get("enableLastDesc") != null) {
                    r.mCurrent.put("enableLastDescChecked", "CHECKED");
                }

                if (props.get("lastNonBlankDescription") != null) {
                    r.mCurrent.put("lastNonBlankDescriptionChecked", "CHECKED");
                }

                if (props.get("enableLastDescOnlyIfClosed") != null) {
                    r.mCurrent.put("enableLastDescOnlyIfClosedChecked", "CHECKED");
                }

                if (props.get("commentFieldHistory") != null) {
                    r.mCurrent.put("commentFieldHistoryChecked", "CHECKED");
                }

                if (props.get("defaultDescAsRtf") != null) {
                    r.mCurrent.put("defaultDescAsRtfChecked", "CHECKED");
                }

                // If no userProfile is stored, the dereference below throws and the catch at the
                // end reports the error.
                UserProfile up = (UserProfile) r.mLongTerm.get( "userProfile" );
                r.mCurrent.put("Language", up.mLanguage);

                String hintOptions = "";
                Hashtable alphabeticalHash = new Hashtable();
                // Each field name has its first character dropped before it is used; for example
                // "abc" becomes "bc" and yields an option with value "sDefHintbc".
                for (Enumeration eTitles = MainMenu.mFieldNameTable.keys(); eTitles.hasMoreElements();) {
                    Integer i = (Integer) eTitles.nextElement() ;
                    String name = (String)MainMenu.mFieldNameTable.get(i);
                    if (name.length() > 0) {
                        name = name.substring(1);
                    }

                    // Keying by the trimmed name merges duplicate names into one option and lets
                    // the next loop sort the options by name.
                    alphabeticalHash.put(name, "<option value=\"sDefHint" + name + "\">" + name + "</option>\n");
                }

                // SortedEnumeration orders the names, so hintOptions holds the option tags in
                // sorted name order.
                for (Enumeration eTitles = new SortedEnumeration(alphabeticalHash.keys()); eTitles.hasMoreElements() ;) {
                    String key = (String) eTitles.nextElement();
                    hintOptions += alphabeticalHash.get(key);
                }

                r.mCurrent.put("hintOptions", hintOptions);
            } else {
                r.mCurrent.put("page", "com.other.error");
                r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            }
        } catch (Exception e) {
            // Any exception is handed to the shared handler and shown as an error message, while
            // the page selection is left as it was.
            ExceptionHandler.handleException(e);
            r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
        }
    }
}
