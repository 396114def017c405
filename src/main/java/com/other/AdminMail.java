/*
 * Runs the admin page for mail rules. Without ADMIN in the long-term state it only sets an error
 * page. Otherwise it either saves a rule built from the form fields ("add") or loads a stored rule
 * ("edit"). It then fills request.mCurrent with dropdowns, radio-button state and a listing of
 * existing rules for the page to render. The RULES config hashtable holds each rule's name
 * alongside the rules stored through the BugManager. After an add, mailRule is cleared so the form
 * is drawn blank; after an edit, the loaded rule's values are passed into the dropdowns.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AdminMail extends GenericAdmin implements Action 
{


    public void process(Request request)
    {
        // The permission check comes first, so a request without ADMIN returns before any config
        // or rule is read or changed.
        if (request.mLongTerm.get("ADMIN") == null)
        {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "No Permission");
            return;
        }
    
        AdminMenu.getAdminSelectMenu(request);
        ConfigInfo conf = ContextManager.getConfigInfo(request);
        BugManager bm = ContextManager.getBugManager(request);
        String categoryName = ConfigInfo.RULES; 
        Hashtable categoryHashtable = conf.getHashtable(categoryName);
    
        MailRule mailRule    = null; 
    
        String action = request.getAttribute("action");

        handleSort(request, categoryHashtable, categoryName);
        try 
        {
            // Saving needs both the action "add" and an "add" entry in mCurrent; an "add" action
            // without that entry falls through and just redraws the page.
            if (
                ("add".equals(action) && request.mCurrent.get("add") != null)
                )
            {
                // A rule already stored under the same key is loaded and overwritten in place;
                // only an unknown key creates a new rule in this context.
                mailRule = bm.getMailRule(request.getAttribute("key"));
                if (mailRule == null)
                {
                    mailRule = new MailRule(bm.mContextId);
                } 

                if (mailRule != null)
                {
                    mailRule.mRuleName = request.getAttribute("key");
                    mailRule.mExpression = request.getAttribute("exp");

                    // Only the first submitted value of each single-choice list is used; when a
                    // list is absent, the field keeps its stored value for an existing rule or its
                    // default for a new one.
                    String tmpValArray[] = request.getAttributes("projectList");
                    if (tmpValArray != null)
                    {
                        mailRule.mProject = tmpValArray[0];
                    }

                    tmpValArray = request.getAttributes("areaList");
                    if (tmpValArray != null)
                    {
                        mailRule.mArea = tmpValArray[0];
                    }

                    tmpValArray = request.getAttributes("envList");
                    if (tmpValArray != null)
                    {
                        mailRule.mEnvironment = tmpValArray[0];
                    }

                    tmpValArray = request.getAttributes("priorityList");
                    if (tmpValArray != null)
                    {
                        // A non-numeric priority throws NumberFormatException, which the catch
                        // below handles, so the rule is not stored.
                        mailRule.mPriority = Integer.parseInt(tmpValArray[0]);
                    }

                    tmpValArray = request.getAttributes("RMessageList");
                    if (tmpValArray != null)
                    {
                        mailRule.mReturnMessage = tmpValArray[0];
                    }

                    // Get the new notifyList entries.
                    String notifyList = request.getAttribute("mNotifyList");
                    String notifyListWithoutLinefeeds = new String();
                    String entry = new String();
                    // Splits the textarea on newlines, drops carriage returns, trims each entry,
                    // skips blank ones and joins the rest with commas, e.g. "a@x\r\n\n b@y "
                    // becomes "a@x,b@y". The last entry is closed at the last index, so its final
                    // character is appended first unless it is a newline.
                    for (int charIndex=0; charIndex<notifyList.length(); charIndex++)
                    {
                        char c = notifyList.charAt(charIndex);
                        if (c == '\n' || charIndex == notifyList.length()-1)
                        {
                            if (c != '\n')
                                entry += c;
                            entry = entry.trim();
                            if (entry.length() > 0)
                            {
                                if (notifyListWithoutLinefeeds.length() > 0)
                                    notifyListWithoutLinefeeds += ',';
                                notifyListWithoutLinefeeds += entry;
                            }
                            entry = new String();
                        }
                        else if (c != '\r')
                            entry += c;
                    }
                    mailRule.mNotifyList = notifyListWithoutLinefeeds;
                    mailRule.mIgnore = request.mCurrent.get("ignore") != null;
                    String updateByFieldValue = request.getAttribute("updateByFieldValue");
                    // An empty field stores 0; any other value must parse as an int.
                    mailRule.mUpdateByFieldValue = updateByFieldValue.length() > 0 ? Integer.parseInt(updateByFieldValue) : 0;


                    // Get the new users list entries.
                    String tmpValArray2[] = request.getAttributes("complexity");
                    // The complexity radio picks which pair of form lists is read: "Simple" keeps
                    // the simple user and assignment lists, and any other value switches to the
                    // complex pair.
                    String assignListValue = "assignSimpleList"; 
                    String usersListValue  = "userSimpleList"; 
                    if (tmpValArray2[0].equals("Simple"))
                    {
                    }     
                    else
                    {
                        usersListValue  = "userComplexList";
                        assignListValue = "assignComplexList";
                    }

                    tmpValArray = request.getAttributes(usersListValue);

                    if (tmpValArray != null)
                    {
                        // The assignee vector is replaced only when the chosen users list was
                        // submitted; otherwise an existing rule keeps its previous assignees.
                        mailRule.mAssignedTo = new Vector();

                        for (int counter=0; counter<tmpValArray.length; counter++)
                        {
                            String tmpVal = tmpValArray[counter];
                            mailRule.mAssignedTo.addElement(tmpVal);
                        }
                    }


                    tmpValArray = request.getAttributes(assignListValue);
                    if (tmpValArray != null)
                    {
                        mailRule.mAssignType = tmpValArray[0];
                    }     

                    request.getAttributes(assignListValue);
                    if (tmpValArray != null)
                    {
                        mailRule.mAssignType = tmpValArray[0];
                    }     

                    // a saved algorithm instance of the old assignment type is not kept
                    mailRule.mMaa = null;
                    // The rule is stored first, then its name goes into the RULES hashtable as
                    // both key and value, and the updated hashtable is written back to the config.
                    bm.storeMailRule(mailRule);
                    categoryHashtable.put(mailRule.mRuleName, mailRule.mRuleName);

                    conf.updateHashtable(ConfigInfo.RULES, categoryHashtable);
                }

                // Cleared so the display section below shows an empty form after a save rather
                // than the rule just stored.
                mailRule = null;
            }
            else if ("edit".equals(action))
            {
                // Unlike add, the key for edit is read from mCurrent rather than through
                // getAttribute.
                mailRule = bm.getMailRule((String)request.mCurrent.get("key"));
                if (mailRule != null)
                {
                    // These entries prefill the name, expression, ignore checkbox and field-value
                    // inputs of the edit form.
                    request.mCurrent.put("origKey", mailRule.mRuleName);
                    request.mCurrent.put("origExp", mailRule.mExpression);
                    if (mailRule.mIgnore)
                    {
                        request.mCurrent.put("ignoreChecked", "CHECKED");
                    }
                    request.mCurrent.put("updateByFieldValue", "" + mailRule.mUpdateByFieldValue);
                }
            }
        }
        catch (Exception e) 
        {
            // An exception from either branch is handed to the handler, and the page below is
            // still built.
            ExceptionHandler.handleException(e);
        }

        /* The action has been performed, now display the currrent entries. */

        String simpleSelected  = ""; 
        String complexSelected = ""; 

        Vector userSimpleList  = null;
        Vector userComplexList = null;
        Vector projectList     = null;
        Vector areaList        = null;
        Vector envList         = null;
        Vector priorityList    = null;
        Vector RMessageList    = null;
        Vector assignSimpleList  = new Vector();
        Vector assignComplexList = new Vector();

        // Without a loaded rule, every selection vector stays null or empty, so each dropdown is
        // built with nothing passed for its current value.
        if (mailRule != null)
        {
            MailAssignmentAlgorithm as = null;
            String complexity = "";
            try 
            {
                as = (MailAssignmentAlgorithm) ZipReader.getInstance().loadClass(mailRule.mAssignType).newInstance();
                complexity = as.getComplexity();
                if (complexity.equals(MailAssignmentAlgorithm.SIMPLE))
                {
                    userSimpleList = mailRule.mAssignedTo;          
                }
                else
                {
                    userComplexList = mailRule.mAssignedTo;          
                }
            }        
            catch (Exception e) 
            {
                ExceptionHandler.handleException(e);
            }          

            projectList = new Vector();
            projectList.addElement(mailRule.mProject);

            areaList = new Vector();
            areaList.addElement(mailRule.mArea);

            envList = new Vector();
            envList.addElement(mailRule.mEnvironment);

            priorityList = new Vector();
            priorityList.addElement(new Integer(mailRule.mPriority).toString());

            RMessageList = new Vector();
            RMessageList.addElement(mailRule.mReturnMessage);

            // A complexity of "" from a failed load lands in the complex branch, so the Complex
            // radio is checked.
            if (complexity.equals(MailAssignmentAlgorithm.SIMPLE))
            {
                assignSimpleList.addElement(mailRule.mAssignType);          
                simpleSelected = "checked"; 
            }
            else
            {
                assignComplexList.addElement(mailRule.mAssignType);          
                complexSelected = "checked"; 
            }

            // Convert comma-separated list into newline-separated list.
            String list = new String();
            // Reverses the join done on add: commas become newlines for the textarea, e.g.
            // "a@x,b@y" becomes "a@x\nb@y".
            for (int charIndex=0; charIndex<mailRule.mNotifyList.length(); charIndex++)
            {
                char c = mailRule.mNotifyList.charAt(charIndex);
                if (c == ',')
                {
                    list += '\n';
                }
                else
                {
                    list += c;
                }
            }

            request.mCurrent.put("notifyUserList", list);
        }
        else
        {
            // A blank form defaults to the Simple radio.
            simpleSelected = "checked";
        }

        // Each dropdown is built from its config category, with the matching vector from above, or
        // null, passed as the fourth argument.
        request.mCurrent.put("projectList", conf.getDropdown(request, ConfigInfo.PROJECT, null, projectList, null, true));
        request.mCurrent.put("userSimpleList", conf.getDropdown(request, ConfigInfo.USERS, null, userSimpleList, null, true));
        request.mCurrent.put("userComplexList", conf.getDropdown(request, ConfigInfo.USERS, null, userComplexList, null, true));
        request.mCurrent.put("areaList", conf.getDropdown(request, ConfigInfo.AREA, null, areaList, null, true));
        request.mCurrent.put("envList", conf.getDropdown(request, ConfigInfo.ENV, null, envList, null, true));
        request.mCurrent.put("priorityList", conf.getDropdown(request, ConfigInfo.PRIORITY, null, priorityList, null, true));
        request.mCurrent.put("RMessageList", conf.getDropdown(request, ConfigInfo.RETURN_MESSAGES, null, RMessageList, null, true));
        request.mCurrent.put("assignSimpleList", conf.getDropdown(request, ConfigInfo.ASSIGN_SIMPLE, null, assignSimpleList, null, true));
        request.mCurrent.put("assignComplexList", conf.getDropdown(request, ConfigInfo.ASSIGN_COMPLEX, null, assignComplexList, null, true));

        request.mCurrent.put("simpleSelected", simpleSelected);
        request.mCurrent.put("complexSelected", complexSelected);

        // The cast requires the RULES hashtable to be a DropdownHashtable; any other Hashtable
        // would throw ClassCastException here.
        DropdownHashtable dropdownHashtable = (DropdownHashtable) categoryHashtable;
        String selftDefinedUrl = "com.other.AdminMail&action=edit"; 
        String binding = "<SUB sEditMailRule>"; 
        // The listing of existing rules is built with a URL that reopens this action with
        // action=edit.
        String existing = generateExisting(categoryHashtable, categoryName, selftDefinedUrl, binding);

        request.mCurrent.put("existing", existing);
        request.mCurrent.put("menu", dropdownHashtable.getDropdown(""));

        int sortOrder = dropdownHashtable.getSortOrder();
        // The sort order number forms the key, e.g. order 2 sets "sort2checked" to "checked",
        // which marks the matching sort option.
        request.mCurrent.put("sort" + sortOrder + "checked", "checked");
    }


}
