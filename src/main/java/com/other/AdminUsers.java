/*
 * Runs the user administration page. Each login lives in two places: an entry in the context's
 * USERS table mapping it to its stored password value, and a UserProfile kept by the BugManager.
 * process checks permission and then handles, in order, a CSV upload, the suspend prompts, the add
 * action and the import from other contexts. It then fills the page values, including a list of
 * logins from other contexts that can be imported. Suspending copies the USERS entry and profile
 * into suspended lists and logs the user out. addUser, copyProfile and userLimitHit are the shared
 * steps used by every path that creates a user.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminUsers extends GenericAdmin implements Action, GenericAdminInterface {
	/**
	 * Marker stored as the password when none is supplied; addUser stores it as is rather than
	 * encrypting it.
	 */
	public static String NOPASSWORD = "XXXNOTSETXXX";
	
	@Override
	public void deleteConfirmationCallback(Request r, String key) {
		BugManager bm = ContextManager.getBugManager(r);
		try {
			UserProfile up = bm.getUserProfile(key);
			// A login with no profile still has its USERS value recorded below.
			if (up != null)
				bm.getSuspendedUserProfileList().put(key, up);
			
			ConfigInfo ci = ContextManager.getConfigInfo(r);
			
			//update the list of suspended users in the ConfigInfo
			Object val = ci.getHashtable(ConfigInfo.USERS).get(key);
			Hashtable suspended = ci.getHashtable(ConfigInfo.SUSPENDED_USERS);
			suspended.put(key, val);
			// The changed table is handed back through updateHashtable, as with every USERS change
			// in this class.
			ci.updateHashtable(ConfigInfo.SUSPENDED_USERS, suspended);

			SessionTable.logout(key);
			AdminLogger.addMessage(r, "user", "User ["+key+"] suspended ["+"C:"+bm.mContextId+"]");
		}
		catch (Exception e) { ExceptionHandler.addMessage("Problem suspending user ["+key+"]["+"C:"+bm.mContextId+"]"); ExceptionHandler.handleException(e); }
	}
	@Override
	public void deleteAllConfirmationCallback(Request r, String key) {
		Vector contextList = ContextManager.getAccessibleContextList(r);
		String groupName = "";
		for (int d=0;d<contextList.size();d++) {
			int contextId = ((Integer)contextList.elementAt(d)).intValue();
			ConfigInfo nextCi = ContextManager.getConfigInfo(contextId);
			BugManager nextBm = ContextManager.getBugManager(contextId);
			
			try {
				UserProfile nextUp = nextBm.getUserProfile(key);
				if (nextUp!=null)
	                nextBm.getSuspendedUserProfileList().put(key, nextUp);
				
				//update the list of suspended users in the ConfigInfo
				Object val = nextCi.getHashtable(ConfigInfo.USERS).get(key);
				Hashtable suspended = nextCi.getHashtable(ConfigInfo.SUSPENDED_USERS);
				suspended.put(key, val);
				nextCi.updateHashtable(ConfigInfo.SUSPENDED_USERS, suspended);
				
				SessionTable.logout(key);
				AdminLogger.addMessage(r, "user", "User ["+key+"] suspended from all ["+"C:"+contextId+"]");
			}
			catch (Exception e) { ExceptionHandler.addMessage("Problem suspending user ["+key+"] from all ["+"C:"+contextId+"]"); ExceptionHandler.handleException(e); }
		}
	}		
	
	/**
	 * Reads the global properties of context 0 whatever context the request is in. Only the
	 * presence of each flag counts, not its value. With only enforceLength and enforceNum set, the
	 * result is the heading followed by "<SUB sEnforceLength><br><SUB sEnforceNum><br>". With no
	 * flag set, it is the heading followed by "None".
	 */
	public static String getPasswordRules(Request r) {
		String rules = "";
		Properties props0 = ContextManager.getGlobalProperties(0);
		if (props0.get("enforceLength")!=null)	rules+="<SUB sEnforceLength><br>";
		if (props0.get("enforceUpper")!=null)	rules+="<SUB sEnforceUpper><br>";
		if (props0.get("enforceLower")!=null)	rules+="<SUB sEnforceLower><br>";
		if (props0.get("enforceNum")!=null)		rules+="<SUB sEnforceNum><br>";
		if (props0.get("enforceNon")!=null)		rules+="<SUB sEnforceNon><br>";

		if (rules.length()==0)
			rules+="None";
		
		rules = "<b><SUB sPasswordRules>:</b><br>"+rules;
		return rules;
	}

	public static String getPasswordRulesTable(Request r) {
		// Wraps the rules in a right-aligned gray box for the page's PasswordRules value.
		return "<table align=right style='border:1px solid gray; padding: 10px; color:gray'><tr><td style='padding: 10px;'>" + getPasswordRules(r) + "</td></tr></table>";
	}
	
	@Override
	public void process(Request r) {
		Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r, "adminUserGroupPermission");
		// Access needs either ADMIN in the long-term session or at least one group granted the
		// special user-group admin permission; anyone else gets the error page.
		if (r.mLongTerm.get("ADMIN")==null && adminGroups.isEmpty()) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			return;
		}
		r.mCurrent.put("PasswordRules", getPasswordRulesTable(r));
		
		AdminMenu.getAdminSelectMenu(r);
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		BugManager bm = ContextManager.getBugManager(r);
		Hashtable h = ci.getHashtable(ConfigInfo.USERS);
		String action = r.getAttribute("action");
		// Only key passes through safeAdminText; the other request values are used as received.
		String key = safeAdminText(r.getAttribute("key"));
		String value = r.getAttribute("value");
		String confirm = r.getAttribute("confirm");
		String userTag = r.getAttribute("userTag");
		String emailAddress = r.getAttribute("emailAddress");
		String userType = r.getAttribute("userType");
		String[] groupNames = r.getAttributes("groupName");
		String[] contextsToAddTo = r.getAttributes("contextsToAddTo");
		// profileToCopy comes from the current request map rather than getAttribute.
		String profileToCopy = (String)r.mCurrent.get("profileToCopy");
        String hashName = ConfigInfo.USERS;
        String testSpecType = r.getAttribute("testSpecType");
		
        ci.getHashtable(ConfigInfo.SUSPENDED_USERS);
		// Logins found here are refused by the add and import paths, which ask the admin to
		// restore or delete them first.
		Hashtable susers = ci.getHashtable(ConfigInfo.SUSPENDED_USERS);
		StringBuffer importErrorstring = new StringBuffer();
		
		// CSV import: one user per line (login,password,tag,email,type,group,profile to copy)
		Object obj = r.mCurrent.get("upload");
		if (obj!=null) {
			String contents = "";
			String uploadFilename = (String)r.mCurrent.get("uploadFilename");
			
			// Only the file name's extension is checked, not the content.
			if (!uploadFilename.endsWith(".csv")) {
				r.mCurrent.put("page","com.other.error");
				r.mCurrent.put("errorMessage","This feature requires a CSV file (Comma Delimited List).");
				return;
			}
			
			if (obj instanceof MBAOSMarker) {
				try {
					ByteArrayOutputStream bigOutputStream = new ByteArrayOutputStream();
					((MBAOSMarker)obj).write(new DataOutputStream(bigOutputStream));
					// toString(0) turns each byte into one char whose high byte is zero, so each
					// byte maps to the code point of the same value.
					contents = bigOutputStream.toString(0);
				}
				catch (Exception e) { ExceptionHandler.handleException(e); }
			}
			else
				contents = obj.toString();
			
			// Column order of a CSV row: login, password, tag, email, type, group, profile to
			// copy.
			int LOGIN_POS = 0;
			int PASSWORD_POS = 1;
			int TAG_POS = 2;
			int EMAIL_POS = 3;
			int TYPE_POS = 4;
			int GROUP_POS = 5;
			int PROFILE_POS = 6;
			
			// CR and LF are both delimiters, so CRLF endings and blank lines yield no empty rows.
			StringTokenizer st = new StringTokenizer(contents, "\r\n");
			String line = null;
			while (st.hasMoreElements()) {
				line=(String)st.nextElement();
				
				Vector vec = new Vector();
				String cell ="";
				// Splits on every comma with no quote handling. For example, "bob,pw,,b@x" gives
				// "bob", "pw", "" and "b@x".
				for (int i=0; i<line.length(); i++) {
					char c = line.charAt(i);
					if (c==',') {
						vec.addElement(cell);
						cell = "";
					}
					else {
						cell+=""+c;
					}
				}
				// The last cell is added after the loop, and the padding that follows guarantees
				// indexes 0 to 6 exist. For example, "bob,pw" gives 2 cells, padded to 7 with
				// empty strings.
				vec.addElement(cell);
				//fill array to proper size
				while ((vec.size()-1)<PROFILE_POS)
					vec.addElement("");
				
				String login = (String)vec.elementAt(LOGIN_POS);
				String password = (String)vec.elementAt(PASSWORD_POS);
				// These overwrite the request-level variables, which keep the last row's values
				// afterwards.
				userTag = (String)vec.elementAt(TAG_POS);
				emailAddress = (String)vec.elementAt(EMAIL_POS);
				userType = (String)vec.elementAt(TYPE_POS);
				groupNames = new String[1];
				groupNames[0] = (String)vec.elementAt(GROUP_POS);
				profileToCopy = (String)vec.elementAt(PROFILE_POS);
				
				// Checked before each row. h.size() grows as addUser puts rows into h, so the
				// import stops at the first row over the license limit and the page is re-rendered
				// with that login named.
				if (userLimitHit(r, h.size(),bm.getBugList().size())) {
					r.mCurrent.remove("upload");
					r.mCurrent.put("userLimitPreDetails", "User import stopped at \""+login+"\". ");
					HttpHandler.getInstance().processChain(r);
					return;
				}
				
				// Suspended logins are reported rather than added. Active duplicates are skipped
				// inside addUser, which only logs them.
				if (susers.get(login)!=null) {
					importErrorstring.append("\r\n<p>Could not import user \""+login+"\" - user already exists, but is suspended and should either be restored or deleted</p>");
				}
				
				else {
					addUser(r, h, login, password, userTag, emailAddress, userType, groupNames, profileToCopy, bm);
				}
			}
			
			AdminLogger.addMessage(r, "user", "Users imported from CSV");
		}
		
		// Before asking to suspend a user, another profile in this context must be of admin type.
		// If the only admin is the login being suspended, the action is dropped and an error
		// shown.
		if ("delete".equals(action)) {
			if (r.getAttribute("category").equals("users")) {
				Hashtable users = bm.getUserProfileList();
				boolean adminFound = false;
				Enumeration e = users.elements();
				while (e.hasMoreElements()) {
					UserProfile up = (UserProfile)e.nextElement();
					if (!up.mLoginId.equals(key)) {
						if ("admin".equals(Login.getUserType(r,up.mLoginId,bm.mContextId))) {
							adminFound = true;
							break;
						}
					}
				}
				
				if (!adminFound) {
					r.mCurrent.put("errorString","<SUB sCreateAdminBeforeDeleteError>");
					r.mCurrent.remove("action");
					HttpHandler.getInstance().processChain(r);
					return;
				}
			}
			
			// The prompt is set only while the request lacks the confirmed-delete flag.
			if (r.mCurrent.get("confirmed-delete")==null)
				r.mLongTerm.put("CD-message", "<SUB sConfirmSuspendAreYouSure>");
		}
		if ("deleteAll".equals(action)) {
			
			// Same last-admin check as for delete, judged only within the current context.
			if (r.getAttribute("category").equals("users")) {
				Hashtable users = bm.getUserProfileList();
				boolean adminFound = false;
				Enumeration e = users.elements();
				while (e.hasMoreElements()) {
					UserProfile up = (UserProfile)e.nextElement();
					if (!up.mLoginId.equals(key)) {
						if ("admin".equals(Login.getUserType(r,up.mLoginId,bm.mContextId))) {
							adminFound = true;
							break;
						}
					}
				}
				
				if (!adminFound) {
					r.mCurrent.put("errorString","<SUB sCreateAdminBeforeDeleteError>");
					r.mCurrent.remove("action");
					HttpHandler.getInstance().processChain(r);
					return;
				}
			}
			
			if (r.mCurrent.get("confirmed-deleteAll")==null)
				r.mLongTerm.put("CD-message", "<SUB sConfirmSuspendAllAreYouSure>");
		}
		
		handleSort(r, h, hashName);
		
		// When the license flags the system as over its user limits, suspending a user triggers a
		// recheck of those limits.
		if ("delete".equals(action) && License.mOverUserLimits) {
			License.getInstance().checkUserLimits();
			Login.checkOverUserLimits(r);
		}
			
		// Adding needs both action=add and the add parameter.
		if ("add".equals(action) && r.mCurrent.get("add")!=null) {
			if (userLimitHit(r, h.size(),bm.getBugList().size())) {
				HttpHandler.getInstance().processChain(r);
				return;
			}

			// A missing password or a mismatch with the confirmation returns to this page with an
			// error.
			if (value==null || !value.equals(confirm)) {
				r.mCurrent.put("errorString","<p><SUB sConfirmPasswordError></P>");
				r.mCurrent.remove("add");
				r.mCurrent.put("page", "com.other.AdminUsers");
				HttpHandler.getInstance().processChain(r);
				return;
			}
			else if (susers.get(key)!=null) {
				r.mCurrent.put("errorString","<p>The user \""+key+"\" already exists, but is suspended and should either be restored or deleted</p>");	
				r.mCurrent.remove("add");
				r.mCurrent.put("page", "com.other.AdminUsers");
				HttpHandler.getInstance().processChain(r);
				return;
			}
			else {
				// With no contexts chosen, the user is added here only. Otherwise the user is
				// added to each chosen context, and the current one only if it is among them.
				if (contextsToAddTo==null || contextsToAddTo.length==0)
					addUser(r, h, key, value, userTag, emailAddress, userType, groupNames, profileToCopy, bm, testSpecType);
				else {
					String userLimitError = "<div id=userLimitHit style='font-size: 150%; font-weight: bold; color: red; margin-bottom: 50px; margin-top: 20px;'>";
					for (int c=0;c<contextsToAddTo.length;c++) {
						String addContext = contextsToAddTo[c];
						try {
							int addContextId = Integer.parseInt(addContext);

							ConfigInfo addCi = ContextManager.getConfigInfo(addContextId);
							BugManager addBm = ContextManager.getBugManager(addContextId);
							Hashtable addH = addCi.getHashtable(hashName);
							
							// Each chosen context is checked against its own user and bug counts.
							// Refusals add to userLimitError, while the others are still added.
							if (userLimitHit(r, addCi.getHashtable(ConfigInfo.USERS).size(),addBm.getBugList().size())) {
								userLimitError +="Unable to add user to track \""+ContextManager.getInstance().getContext(addBm.mContextId).mContextTitle+"\" - track user limit exceeded! ";
								r.mCurrent.put("errorString",userLimitError+"</div>");							
							}
							else {
								addUser(r, addH, key, value, userTag, emailAddress, userType, groupNames, profileToCopy, addBm, testSpecType);
							}
						}
						catch (Exception ex) {
							// A bad context id or a failed lookup is logged, and the loop goes on
							// to the remaining contexts.
							ExceptionHandler.handleException(ex);
						}						
					}	
					// The current context's table is re-read because the adds went through other
					// contexts' tables.
					h = ci.getHashtable(hashName);
				}
			}				
			// Logged once per add request, even when addUser skipped an existing login.
			AdminLogger.addMessage(r, "user", "User [" + key + "] created");
		}
		if ("importFromOtherContext".equals(action)) {
			String[] addUsersFromContext = r.getAttributes("addUserFromContext");
			String importUserType = r.getAttribute("importUserType");
			String[] importGroupNames = r.getAttributes("importGroupName");
			String importColumnsToCopy = (String)r.mCurrent.get("importProfileToCopy");
			StringBuffer log = null;

			// Each value has the form "contextId:login", as written by the checkbox list built at
			// the end of process.
			for (int c=0;addUsersFromContext!=null && c<addUsersFromContext.length;c++) {
				String contextUser = addUsersFromContext[c];
				try {
					int offset = contextUser.indexOf(':');
					int otherContextId = Integer.parseInt(contextUser.substring(0,offset));
					String otherLogin = contextUser.substring(offset+1);
					
					ConfigInfo otherCi = ContextManager.getConfigInfo(otherContextId);
					BugManager otherBm = ContextManager.getBugManager(otherContextId);
					Hashtable otherUserTable = otherCi.getHashtable(ConfigInfo.USERS);
					
					// The limit is judged against the current context's counts.
					if (userLimitHit(r,h.size(),bm.getBugList().size())) {
						HttpHandler.getInstance().processChain(r);
						r.mCurrent.put("userLimitPreDetails","User import stopped at \""+otherLogin+"\". ");
				    	return;
					}
					
					if (susers.get(otherLogin)!=null) {
						importErrorstring.append("\r\n<p>Could not import user \""+otherLogin+"\" - user already exists, but is suspended and should either be restored or deleted</p>");
					}					
					else {
						// also import the user's profile from the other context
						UserProfile otherUp = otherBm.getUserProfile(otherLogin);
						if (otherUp!=null) {
							// The clone is given this context and an mUid of -1.
							UserProfile newUp = (UserProfile)otherUp.clone();
							newUp.mContextId 	= bm.mContextId;
							newUp.mUid 			= -1;
							
							// move the user out of the master group and into the groups selected here
							if (importGroupNames==null || importGroupNames.length<=0 || "".equals(importGroupNames[0]))
								newUp.moveToGroup(Group.MASTERGROUP);
							else {
								newUp.moveToGroup(importGroupNames[0]);
								for (int i=1;i<importGroupNames.length;i++)
									newUp.addToGroup(importGroupNames[i]);
							}
							
							// Only the menu, column order and attribute fields are taken, either
							// from the chosen template profile or from a freshly initialised one.
							UserProfile copyProfileUp = copyProfile(r, key, importColumnsToCopy);
							newUp.mMenu 			= copyProfileUp.mMenu;
							newUp.mRepMenu 			= copyProfileUp.mRepMenu;
							newUp.mColumnOrder 		= copyProfileUp.mColumnOrder;
							newUp.mRepColumnOrder 	= copyProfileUp.mRepColumnOrder;
							newUp.mAttributes 		= copyProfileUp.mAttributes;
							newUp.mRepAttributes 	= copyProfileUp.mRepAttributes;									
							
							bm.storeUser(newUp);
							bm.addUserProfile(newUp);
							if (log==null)
								log = new StringBuffer("Users imported from other tracks: ");
							else
								log.append(",");
							
							log.append(newUp.mLoginId);
						}
						
						// The other context's stored value is reused. Its user type is rewritten
						// unless "nochange" was chosen. The USERS entry is added even when no
						// profile was found.
						String otherPwd = (String)otherUserTable.get(otherLogin);
						if (!"nochange".equals(importUserType)) {
							otherPwd = EditProfile.changeUserType(otherPwd, importUserType);
						}
						h.put(otherLogin, otherPwd);
						
						ci.updateHashtable(ConfigInfo.USERS, h);
					}
				}
				catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}							
			}
			
			if (log!=null)
				AdminLogger.addMessage(r, AdminLogger.USER, log.toString());
		}
		
		if (importErrorstring.length()>0)
			r.mCurrent.put("errorString",importErrorstring.toString());
		
		Hashtable tags_h = ci.mUserTagsDropdownHashtable;
		DropdownHashtable dh = (DropdownHashtable)tags_h;
		boolean sortByElements = false;

		if (hashName.equals(ConfigInfo.USERS)) {
	        sortByElements = ContextManager.getGlobalProperties(ContextManager.getContextId(r)).get("showUserTagsFirst")!=null;
	        // With showUserTagsFirst set, a key-sorted tag dropdown switches to value order.
	        if (sortByElements && dh.getSortOrder()==DropdownHashtable.KEY) {
	        	dh.setSortOrder(DropdownHashtable.VALUE);
	        }
		} 

        String existing = generateExisting(tags_h,hashName,"com.other.EditProfile&loadColumnOrder=1","<SUB sEditProfile>");
        r.mCurrent.put("userDropdown", ci.getDropdown(r, ConfigInfo.USERS, "", null, null, true));
        r.mCurrent.put("importUserDropdown", ci.getDropdown(r, ConfigInfo.USERS, (String)r.mLongTerm.get("login"), null, null, true));
        r.mCurrent.put("existing", existing.toString());
        
        r.mCurrent.put("menu", dh.getDropdown(""));
        int val = dh.getSortOrder();
        // Value order on the users page maps to the radio button named sort1checked.
        if (hashName.equals(ConfigInfo.USERS) && val==DropdownHashtable.VALUE)
        	val=1;
        r.mCurrent.put("sort"+val+"checked"," checked");
        r.mCurrent.put("groupDropdown",ci.getDropdown(r,"group", Group.MASTERGROUP,null,null,true));
        
        // The add-to-tracks selector is offered only when more than one context is accessible.
        if (ContextManager.getAccessibleContextList(r).size()>1) {
        	r.mCurrent.put("addUsersToTracks", "<tr><td colspan=2><hr></td></tr><tr><td colspan=2 style=\"padding-right:10px;\" valign=\"top\"><b><SUB sAddToTracks>:&nbsp;&nbsp;</b></td></tr><tr><td colspan=2 align=right>"+
        							"<SELECT NAME=\"contextsToAddTo\" MULTIPLE SIZE=\"5\">  <SUB contextOptionsUserAdmin></SELECT></td></tr>");
        	r.mCurrent.put("contextOptionsUserAdmin",ContextManager.getInstance().getActiveContextsAsOptions(bm.mContextId));
        }
        
        EditProfile.populateChangeTestSpecTypeHtml(r, true);
        EditProfile.populateTestSpecType(r, null);           
        
        // list users of the other accessible contexts that can be imported into this one
    	StringBuffer sb = new StringBuffer();
    	
		// Lists logins of other accessible contexts that are missing from this one's USERS table.
		// A login present in several contexts is listed once per context.
		Vector v = ContextManager.getAccessibleContextList(r);
		for (int c=0; c<v.size(); c++) {
			Integer otherContextId = (Integer)v.elementAt(c);
			if (otherContextId.intValue()==bm.mContextId)
				continue;
			
			Hashtable otherUsers = ContextManager.getConfigInfo(otherContextId.intValue()).getHashtable(ConfigInfo.USERS);
			Enumeration e = otherUsers.keys();
			while(e.hasMoreElements()) {
				String otherUserLogin = (String)e.nextElement();
				if (!h.containsKey(otherUserLogin)) {
					Context context = ContextManager.getInstance().getContext(otherContextId);
					sb.append("<input type=\"checkbox\" name=\"addUserFromContext\" value=\""+otherContextId+":"+otherUserLogin+"\">"+context.getTitleOrBugString()+":"+otherUserLogin+"<br>");
				}    				
			}
		}    		
		// The import button and heading appear only when at least one login was listed.
		if (sb.length()>0) {
			
			sb.append("<br><br><INPUT type=\"submit\" name=\"importFromOtherContext\" value=\"<SUB sImport>\">");
			r.mCurrent.put("otherContextUsers", "<b><SUB sImportUsersFromOtherTrack></b><br>"+sb.toString());
		}
	}
	
	/**
	 * Appends the user type to the stored password value. For example, ("abc","admin") gives
	 * "abc||admin"; any other type leaves the value unchanged.
	 */
	public static String getUserCfgValue(String password, String userType) {
    	if (userType!=null && userType.equals("admin"))
    		password += "||"+"admin";
    	else if (userType!=null && userType.equals("readonly"))
    		password += "||"+"readonly";
    	
    	return password;
    }
	
	public static void addUser(Request r, Hashtable h, String login, String password, String userTag, String emailAddress, String userType, String[] groupNames, String profileToCopy, BugManager bm) {
		addUser(r,h,login,password,userTag,emailAddress,userType,groupNames,profileToCopy,bm,null);
	}
	
	/**
	 * Creates one login: puts the encoded password into h, builds the profile, then stores and
	 * registers it. h must be the USERS table of bm's context, because that context's table is the
	 * one written back at the end.
	 */
	public static void addUser(Request r, Hashtable h, String login, String password, String userTag, String emailAddress, String userType, String[] groupNames, String profileToCopy, BugManager bm, String testSpecType) {
		try {
			Hashtable users = ConfigInfo.getInstance(bm.mContextId).getHashtable(ConfigInfo.USERS);
			
			// skip users that already exist, unless they come from LDAP
			UserProfile existing = bm.getUserProfile(login);
	        // A login already in bm's USERS table is skipped with a logged message, unless the
	        // request carries the LDAP flag.
	        if (users.get(login)!=null && r.mCurrent.get("LDAP")==null) { 
	        	ExceptionHandler.addMessage("addUser: "+login+" already exists.");
	        	return;
	        }		
	        
	        // A null password becomes the marker. The marker itself is stored unencrypted, and
	        // every other password is encrypted.
	        if (password==null)
	        	password = NOPASSWORD;
	        else {
	        	if (!password.equals(NOPASSWORD))
					password = Login.getEncryptedPassword(password);
	        }
	        
	        password = getUserCfgValue(password,userType);
			h.put(login, password);
			
			UserProfile up = copyProfile(r,login,profileToCopy);
	
	        up.mAutoCreated=false;
			if (emailAddress!=null && emailAddress.length()>0) {
				up.es1.recipient 		= emailAddress;
			}
			
			// Group choices apply unless copyGroupSetting is set and the template login has a
			// profile, in which case the copied groups are kept. With no choices, the master group
			// is used.
			if (r.mCurrent.get("copyGroupSetting")==null || 
				profileToCopy==null || 
				profileToCopy.length()<=0 ||
				bm.getUserProfile(profileToCopy) == null) {
				  if (groupNames==null || groupNames.length == 0) {
					  up.addToGroup(Group.MASTERGROUP);
				  }
				  else {
					  for (int i=0;i<groupNames.length;i++) {
						  up.addToGroup(groupNames[i]);
					  }
				  }
			}
			if (userTag!=null && userTag.length()>0)
				up.mUserTag = userTag;
			
			if (testSpecType!=null && testSpecType.length()>0)
				up.mTestSpecType = testSpecType;
			
	        Properties props = ContextManager.getGlobalProperties(r);
	        // Only the exact value "1" makes the new user reset their password.
	        if ("1".equals(props.get("enforcePasswordChangeOnReset"))) {
	        	up.mEnforcePasswordReset = true;
	        }
	        
	        if (props.get("newUsersAreLdapUsers")!=null)
	        	up.mAutoCreated = true;
	        
	        //keep the uid of an already existing profile
	        if (existing!=null) { 
	        	up.mUid = existing.mUid;
	        }
	        
	        if(up != null) {
                bm.storeUser(up);
                bm.addUserProfile(up);
			}
	        
			ContextManager.getConfigInfo(bm.mContextId).updateHashtable(ConfigInfo.USERS, h);
		}
		catch (Exception e) { 
			ExceptionHandler.addMessage("Context: "+bm.mContextId);
			ExceptionHandler.handleException(e); 
		}
	}
	
	/**
	 * Looks up the template login in the request's context, loads its stored profile by mUid and
	 * renames it for the new login. Its mUid becomes -1, its tag and last request are cleared, and
	 * its groups are cleared unless copyGroupSetting is present. Without a usable template, a
	 * fresh profile is initialised for the login.
	 */
	public static UserProfile copyProfile(Request r, String login, String profileToCopy) throws Exception {
		UserProfile up=null;
		BugManager bm		 = ContextManager.getBugManager(r);
		if (profileToCopy!=null && profileToCopy.length()>0 && bm.getUserProfile(profileToCopy)!=null) {
			UserProfile toCopy = bm.getUserProfile(profileToCopy);
			up = bm.mUserStorageHelper.loadUser(toCopy.mUid);
			up.mUid = -1;
			up.mLoginId = login;
			
			if (r.mCurrent.get("copyGroupSetting")==null)
				up.mGroupName = null;
			
			up.mUserTag = null;
			up.mLastRequest = null;				
		}			
		else {
			up = new UserProfile(bm.mContextId);	
			up.init(login);
		}
		
		return up;
	}

	/**
	 * Asks the license whether adding one more user is allowed. On refusal it sets the error
	 * banner, drops the action and targets this page. For example, numUsers 25 reports "user #26".
	 * The userLimitPreDetails substitution lets the CSV import name the row where it stopped.
	 */
	public static boolean userLimitHit(Request r, int numUsers, int numBugs) {
		if (License.getInstance().userLimitHit(numUsers, numBugs)) {
			
			r.mCurrent.put("errorString","<div id=userLimitHit style='font-size: 150%; font-weight: bold; color: red; margin-bottom: 50px; margin-top: 20px;'>"+
					"<SUB userLimitPreDetails>You are currently trying to add user #"+(numUsers+1)+", which exceeds the limit for your license."+
					"<br>  Please visit "+
					"<A HREF=\""+ServerConstants.PRODURL+"\">"+ServerConstants.PRODURL+"</A> to upgrade your license, or remove a user before " +
					"adding a new one."+
					"<SUB userLimitPostDetails></div>");
			r.mCurrent.remove("action");
			r.mCurrent.put("page", "com.other.AdminUsers");
			return true;
		}
		return false;
	}
}
