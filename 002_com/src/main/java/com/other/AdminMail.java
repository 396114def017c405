package com.other;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AssigneeList;
import unnamed.Action;
import unnamed.AssignmentStrategy;
import unnamed.MenuHtml;

public class AdminMail extends MenuHtml implements Action 
{


    public void process(Request request)
    {
        if (request.mLongTerm.get("ADMIN") == null)
        {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "No Permission");
            return;
        }
    
        ConfigInfo conf = ConfigInfo.getInstance();
        String categoryName = ConfigInfo.RULES; 
        Hashtable categoryHashtable = conf.getHashtable(categoryName);
    
        AssigneeList mailRule    = null; 
    
        String action = request.getAttribute("action");

        handleSortAction(request, categoryHashtable, categoryName);
        try 
        {
            if (
                ("add".equals(action) && request.mCurrent.get("add") != null)
                )
            {
                mailRule = BugManager.getMailRule(request.getAttribute("key"));
                if (mailRule == null)
                {
                    mailRule = new AssigneeList();
                } 

                if (mailRule != null)
                {
                    mailRule.key = request.getAttribute("key");
                    mailRule.exp = request.getAttribute("exp");

                    String tmpValArray[] = request.getAttributes("projectList");
                    if (tmpValArray != null)
                    {
                        mailRule.project = tmpValArray[0];
                    }

                    tmpValArray = request.getAttributes("areaList");
                    if (tmpValArray != null)
                    {
                        mailRule.area = tmpValArray[0];
                    }

                    tmpValArray = request.getAttributes("envList");
                    if (tmpValArray != null)
                    {
                        mailRule.environment = tmpValArray[0];
                    }

                    tmpValArray = request.getAttributes("priorityList");
                    if (tmpValArray != null)
                    {
                        mailRule.priority = Integer.parseInt(tmpValArray[0]);
                    }

                    tmpValArray = request.getAttributes("RMessageList");
                    if (tmpValArray != null)
                    {
                        mailRule.returnMessage = tmpValArray[0];
                    }

                    // Get the new notifyList entries.
                    String notifyList = request.getAttribute("mNotifyList");
                    String notifyListWithoutLinefeeds = new String();
                    String entry = new String();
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
                    mailRule.notifyList = notifyListWithoutLinefeeds;


                    // Get the new users list entries.
                    String tmpValArray2[] = request.getAttributes("complexity");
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
                        mailRule.users = new Vector();

                        for (int counter=0; counter<tmpValArray.length; counter++)
                        {
                            String tmpVal = tmpValArray[counter];
                            mailRule.users.addElement(tmpVal);
                        }
                    }


                    tmpValArray = request.getAttributes(assignListValue);
                    if (tmpValArray != null)
                    {
                        mailRule.strategyClass = tmpValArray[0];
                    }     

                    request.getAttributes(assignListValue);
                    if (tmpValArray != null)
                    {
                        mailRule.strategyClass = tmpValArray[0];
                    }     

                    mailRule.save();
                    BugManager.addMailRule(mailRule);
                    categoryHashtable.put(mailRule.key, mailRule.key);

                    conf.updateHashtable(ConfigInfo.RULES, categoryHashtable);
                }

                mailRule = null;
            }
            else if ("edit".equals(action))
            {
                mailRule = BugManager.getMailRule((String)request.mCurrent.get("key"));
                if (mailRule != null)
                {
                    request.mCurrent.put("origKey", mailRule.key);
                    request.mCurrent.put("origExp", mailRule.exp);
                }
            }
        }
        catch (Exception e) 
        {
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

        if (mailRule != null)
        {
            AssignmentStrategy as = null;
            String complexity = "";
            try 
            {
                as = (AssignmentStrategy) Class.forName(mailRule.strategyClass).newInstance();
                complexity = as.getComplexity();
                if (complexity.equals("simple"))
                {
                    userSimpleList = mailRule.users;          
                }
                else
                {
                    userComplexList = mailRule.users;          
                }
            }        
            catch (Exception e) 
            {
                ExceptionHandler.handleException(e);
            }          

            projectList = new Vector();
            projectList.addElement(mailRule.project);

            areaList = new Vector();
            areaList.addElement(mailRule.area);

            envList = new Vector();
            envList.addElement(mailRule.environment);

            priorityList = new Vector();
            priorityList.addElement(new Integer(mailRule.priority).toString());

            RMessageList = new Vector();
            RMessageList.addElement(mailRule.returnMessage);

            if (complexity.equals("simple"))
            {
                assignSimpleList.addElement(mailRule.strategyClass);          
                simpleSelected = "checked"; 
            }
            else
            {
                assignComplexList.addElement(mailRule.strategyClass);          
                complexSelected = "checked"; 
            }

            // Convert comma-separated list into newline-separated list.
            String list = new String();
            for (int charIndex=0; charIndex<mailRule.notifyList.length(); charIndex++)
            {
                char c = mailRule.notifyList.charAt(charIndex);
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
            simpleSelected = "checked";
        }

        request.mCurrent.put("projectList", conf.getDropdown(ConfigInfo.PROJECT, projectList));
        request.mCurrent.put("userSimpleList", conf.getDropdown(ConfigInfo.USERS, userSimpleList));
        request.mCurrent.put("userComplexList", conf.getDropdown(ConfigInfo.USERS, userComplexList));
        request.mCurrent.put("areaList", conf.getDropdown(ConfigInfo.AREA, areaList));
        request.mCurrent.put("envList", conf.getDropdown(ConfigInfo.ENV, envList));
        request.mCurrent.put("priorityList", conf.getDropdown(ConfigInfo.PRIORITY, priorityList));
        request.mCurrent.put("RMessageList", conf.getDropdown(ConfigInfo.RETURN_MESSAGES, RMessageList));
        request.mCurrent.put("assignSimpleList", conf.getDropdown(ConfigInfo.ASSIGN_SIMPLE, assignSimpleList));
        request.mCurrent.put("assignComplexList", conf.getDropdown(ConfigInfo.ASSIGN_COMPLEX, assignComplexList));

        request.mCurrent.put("simpleSelected", simpleSelected);
        request.mCurrent.put("complexSelected", complexSelected);

        DropdownHashtable dropdownHashtable = (DropdownHashtable) categoryHashtable;
        String selftDefinedUrl = "com.other.AdminMail&action=edit"; 
        String binding = "<SUB sEditMailRule>"; 
        String existing = buildMenu(categoryHashtable, categoryName, selftDefinedUrl, binding);

        request.mCurrent.put("existing", existing);
        request.mCurrent.put("menu", dropdownHashtable.getDropdown(""));

        int sortOrder = dropdownHashtable.getSortOrder();
        request.mCurrent.put("sort" + sortOrder + "checked", "checked");
    }


}
