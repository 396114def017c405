/*
 * Handles self-registration from the login page when the "createUserFromLoginPage" setting is on.
 * A submission is checked for login, password confirmation, group choice and captcha. When it
 * passes, the account is added to each context that has an eligible group and no profile for the
 * login, and the request continues through the handler chain. Otherwise the form data is rebuilt:
 * an optional group selector and a new captcha image in tmp/, whose text is kept in the session.
 */
package com.other;

import com.github.cage.Cage;
import com.github.cage.YCage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CreateUserFromLogin implements Action, SecurityOverride
{
    public void process(Request req)
    {
	// remove old captcha images from the tmp directory
	File dir = new File("tmp");
	if (dir.exists() == false)
	    dir.mkdir();
	
	try {
	    String[] fileList = dir.list();
	    if (fileList != null)
		{
		    for (int c=0; c<fileList.length; c++)
			{
			    if (fileList[c].startsWith("captcha"))
				{
				    File f = new File(dir, fileList[c]);
				    f.delete();
				}		    
			}
		}
	}
	catch(Exception ex)
	    {
		ExceptionHandler.handleException(ex);
	    }
	
	Properties props = ContextManager.getGlobalProperties(req);
	if (props.get("createUserFromLoginPage") == null)
	{
		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "<SUB sFeatureNotTurnedOn><br>");
		return;
	}

	String loginId = (String)req.mCurrent.get("loginId");
	String password = (String)req.mCurrent.get("password");
	String[] groupNames = req.getAttributes("groupName");
	String email = (String)req.mCurrent.get("email");
	String captcha = (String)req.mCurrent.get("captcha");
	
	// Domain mode derives the group from the email address; one-group mode selects the group
	// automatically and hides the selector.
	boolean useDomainForGroup = ContextManager.getGlobalProperties(0).get("createUserFromLoginUseDomainForGroup") != null;
	boolean onlyOneGroup = ContextManager.getGlobalProperties(0).get("createUserFromLogOneGroupNoSelection") != null;
	
	// Each failed check writes the same "errorMessage" key, so only the last failure's message is
	// shown.
	if (loginId == null || loginId.length() == 0)
	{
	    req.mCurrent.put("errorMessage", "<SUB sCreateUserFromLoginPageInstr> ");
	}
	else
	{					
	    if (password == null || password.length() == 0)
	    {
		req.mCurrent.put("errorMessage", "<SUB sNoPasswordGiven> ");
	    }
	
	    String passwordconfirm = (String)req.mCurrent.get("passwordconfirm");
	    if (passwordconfirm == null || passwordconfirm.length() == 0 || !passwordconfirm.equals(password))
	    {
		req.mCurrent.put("errorMessage", "<SUB sPasswordMismatch> ");
	    }
	    
	    if (! onlyOneGroup)
		{
		    if (! useDomainForGroup && (groupNames == null || groupNames.length == 0))
			{
			    req.mCurrent.put("errorMessage", "<SUB sNoGroupNameGiven> ");
			}
		}
	    
	    if (captcha == null || captcha.length() == 0 || !req.getAttribute("Captcha").equals(captcha))
		{
		    req.mCurrent.put("errorMessage", "<SUB sIncorrectCaptcha> ");
		}
	    // The stored captcha is removed whatever the outcome, so each generated captcha can be
	    // checked only once.
	    req.mLongTerm.remove("Captcha");
	    
	    if (useDomainForGroup && (email == null || email.length() == 0))
	    {
		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "<SUB sNoEmailGiven> ");    		
	    }
	    
	    boolean userAlreadyExists = false;
	    
	    Enumeration contextIds = ContextManager.getContextList();
	    while(contextIds.hasMoreElements())
	    {
		Integer contextKey = (Integer)contextIds.nextElement();
		
		ConfigInfo ci = ContextManager.getConfigInfo(contextKey.intValue());
		BugManager bm = ContextManager.getBugManager(ci.mContextId);
	    }
	
	    // Accounts are created only when no check above recorded an error message.
	    if (req.getAttribute("errorMessage").length() > 0)
	    {
	    }
	    else
	    {	    	
		Enumeration contextIdsForUsers = ContextManager.getContextList();
		while(contextIdsForUsers.hasMoreElements())
		{
		    Integer contextKey = (Integer)contextIdsForUsers.nextElement();
		    
		    ConfigInfo ci = ContextManager.getConfigInfo(contextKey.intValue());
		    BugManager bm = ContextManager.getBugManager(ci.mContextId);	    		
		    
		    Vector v = new Vector();
		    boolean foundGroup = false;
		    
		    if (useDomainForGroup)
			{
			    groupNames = new String[1];
			    String domainGroup = email;
			    
			    try {
				// Takes the domain label between '@' and the first following dot, lower-cased;
				// e.g. a domain part of sales.corp gives "sales". If that fails, the whole email
				// is used as the prefix.
				String domain = email.substring(email.indexOf('@') + 1);
				domainGroup = domain.substring(0, domain.indexOf('.')).toLowerCase();
			    }
			    catch(Exception ex)
				{
				    ExceptionHandler.handleException(ex);
				}
			    
			    Enumeration groupEnum = bm.getGroupList().elements();
			    while(groupEnum.hasMoreElements())
				{
				    Group group = (Group)groupEnum.nextElement();
				    if (group.mCreateUserFromLoginPage == false)
					continue;
				    			    
				    // The first flagged group whose lower-cased name starts with that label is
				    // chosen.
				    if (group.mGroupName.toLowerCase().startsWith(domainGroup))
					{
					    groupNames[0] = group.mGroupName;
					    foundGroup = true;
					    break;
					}
				}
			}
		    
		    // Without a domain match, one-group mode picks a flagged group, and the last one found
		    // wins. A context with no flagged group is skipped. Outside both modes, the groups
		    // submitted in the form are used.
		    if (foundGroup == false)
			{
			    if (onlyOneGroup)
				{
				    groupNames = new String[1];
				    boolean found = false;
				    
				    Enumeration groupEnum = bm.getGroupList().elements();
				    while(groupEnum.hasMoreElements())
					{
					    Group group = (Group)groupEnum.nextElement();
					    if (group.mCreateUserFromLoginPage)
						{
						    groupNames[0] = group.mGroupName;
						    found = true;
						    // the last matching group wins
						}
					}
				    
				    if (!found)
					continue;
				}
			}
		    
		    // Only groups flagged for login-page creation are kept, so the submitted names cannot
		    // place the user in any other group.
		    for (int idx = 0; idx < groupNames.length; idx++)
			{
			    Group grp = bm.getGroup(groupNames[idx]);
			    if (grp != null && grp.mCreateUserFromLoginPage)
				v.addElement(grp.mGroupName);
			}
		    
		    if (v == null || v.size() == 0)
			continue;
		    
		    String grps[] = new String[v.size()];
		    for (int i=0; i<v.size(); i++)
			{
			    grps[i] = v.elementAt(i).toString();
			}
		    
		    UserProfile up = bm.getUserProfile(loginId);
		    // A context that already has a profile for this login keeps it unchanged.
		    if (up == null)
			{
			    AdminUsers.addUser
				(req, 
				 ci.getHashtable(ConfigInfo.USERS), 
				 loginId,
				 password,
				 "",
				 email,
				 "normal",
				 grps,
				 (String)ContextManager.getGlobalProperties(bm.mContextId).get("copyProfileForNewUsers"),
				 bm);
			}
		}
		    
		// The request goes back through the handler chain with the new login set and the page and
		// password fields removed.
		req.mCurrent.put("login", loginId);
		req.mCurrent.remove("page");
		req.mCurrent.remove("password");

		HttpHandler.getInstance().processChain(req);
		
		return;
	    }
	}
    
    	// get stuff for form on login page
	ConfigInfo ci = ContextManager.getConfigInfo(req);	    	
	BugManager bm = ContextManager.getBugManager(req);
		
	Vector set = Group.groupsForCreateUserFromLoginPage(req);    
	
	// The multi-select group list appears only when the user must choose groups.
	if (!useDomainForGroup && !onlyOneGroup)
	    {
		req.mCurrent.put("groupRow", "<TR><TD><SUB sGroup>: </TD><TD>\n<SELECT name=groupName size=5 MULTIPLE><SUB groupDropdown></SELECT>\n</TD></TR>");
		req.mCurrent.put("groupDropdown", ci.getDropdown(req, "group", null, null, set, true));
	    }
	
	try {
	    // Captcha text comes from the Cage library's token generator. The text is stored in the
	    // session for the next submission, and the image is written as tmp/captcha<millis>.jpg.
	    // The timestamp is passed on so the page can refer to that file.
	    Cage cage = new YCage();
	    String text = cage.getTokenGenerator().next();
	    
	    req.mLongTerm.put("Captcha", text);
	    
	    Date now = new Date();
	    String timestamp = "" + now.getTime();
	    
	    File captchaFile = new File(dir, "captcha" + timestamp + ".jpg");
	    
	    OutputStream os = new FileOutputStream(captchaFile, false);
	    try {
		cage.draw(text, os);
	    }
	    finally
		{
		    os.close();
		}
	    req.mCurrent.put("captchaTimestamp", timestamp);
	}
	catch(Exception ex)
	    {
		ExceptionHandler.handleException(ex);
	    }
	
	return;
	
    }
}
