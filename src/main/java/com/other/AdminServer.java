/*
 * Serves the server-configuration admin page. On a submit it writes form fields into the context 0
 * (base) properties and into the current context's properties. It then pushes those changes into
 * static settings of other classes and into every session of the context, and always fills the
 * request's mCurrent map with stored values plus CHECKED/SELECTED markers for the form. Base
 * properties are saved first, then mirrorPropsFromBase copies the context-0-owned keys into the
 * context's properties before they are saved and again before they are displayed. A changed skin
 * logs the user out and ends the request early.
 */
package com.other;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

/**
 * An Action whose process method both saves and renders the options form; it keeps no per-request
 * state of its own, working only through the request, the shared ContextManager properties and
 * static fields of other classes.
 */
public class AdminServer implements Action
{

	public static int MAXSKIN = 6;
	
	/**
	 * Makes props agree with baseProps for one key: the base value is copied in when present,
	 * otherwise any value props held is removed. Example: base enforceNum=1 gives props
	 * enforceNum=1; base without enforceNum strips a stale enforceNum from props.
	 */
	public static void mirrorProp(String key, Properties baseProps, Properties props)
	{
		// getProperty also consults the Properties defaults and yields null for non-String values,
		// so such an entry counts as absent and is removed from props.
		if (baseProps.getProperty(key) != null)
		{
			String val = baseProps.getProperty(key);
			props.put(key, val);
		}
		else
		{
			props.remove(key);
		}
	}
	
	/**
	 * Copies every context-0-owned setting into a context's properties so that page and track code
	 * reading the context properties see the base values. process calls it after saving the base
	 * properties and again before displaying, so both the stored and the shown track values follow
	 * context 0.
	 */
	public static void mirrorPropsFromBase(Properties props)
	{
		//context 0 values are copied into the track properties
		
		Properties baseProps = ContextManager.getGlobalProperties(0);
		
		// Each mirrorProp call either copies or clears, so a key dropped from context 0 also
		// disappears from props on the next mirror.
		mirrorProp("externalHostname", baseProps, props);
		
		//they are context 0 only
		mirrorProp("BugTrack.port", baseProps, props);
		mirrorProp("BugTrack.ip", baseProps, props);
			
		//they are context 0 only
		mirrorProp("disableBrowserLaunch", baseProps, props);
			
		//Context0 to pick, but must be mirrored
		mirrorProp("enforceLength", baseProps, props);
		// The password rules are set only on the context 0 form but are read from each context's
		// properties, hence the copy.
		mirrorProp("enforceUpper", baseProps, props);
		mirrorProp("enforceLower", baseProps, props);
		mirrorProp("enforceNum", baseProps, props);
		mirrorProp("enforceNon", baseProps, props);
			
		//Context0 to pick, but must be mirrored
		mirrorProp("loginIgnoreCase", baseProps, props);
		// Session and login behaviour keys follow the same copy-or-clear rule.
		mirrorProp("enableSessionCookies", baseProps, props);
		mirrorProp("disableRemember", baseProps, props);
		mirrorProp("enforcePasswordChangeOnReset", baseProps, props);
		mirrorProp("lockoutAttempts", baseProps, props);
		mirrorProp("daysBeforePasswordChange", baseProps, props);
		mirrorProp("sessionTimeout", baseProps, props);			
		mirrorProp("emailPassword", baseProps, props);
		
		// Dashboard and default-context keys are mirrored last; the order has no effect because
		// each key is independent.
		mirrorProp("disableDashboard", baseProps, props);
		mirrorProp("loginToDashboard", baseProps, props);
		mirrorProp("defaultContext", baseProps, props);
		mirrorProp("createUserFromLoginPage", baseProps, props);

	}
	
	/**
	 * Overwrites styleName in mCurrent, so the value process later reads and saves is this
	 * replacement, and leaves a message naming the new sheet for the page to show.
	 */
	public void resetStyle(Request r, String styleName)
	{
		r.mCurrent.put("errorMessage","Skin does not match selected style.  Changing style to : " + styleName);
		r.mCurrent.put("styleName",styleName);
	}
	
	/**
	 * Compares the submitted skinNo with the submitted styleName and, when the style path lacks
	 * the fragment tied to that skin, swaps in a default sheet for the skin. Branches are tested
	 * in order and the first match wins, so skinNo 8 is handled by the tab branch. Example: skinNo
	 * "3" with "stylesheets/hyper/main.css" has no "other/left", so the style becomes
	 * "stylesheets/other/left.css". Skin numbers with no branch keep whatever style was chosen.
	 */
	public void checkSkinMatchesStyle(Request r)
	{
		String skinNo = (String)r.mCurrent.get("skinNo");
		// styleName is dereferenced below without a null test, so a submit must carry it;
		// otherwise the exception reaches process's outer catch.
		String styleName = (String)r.mCurrent.get("styleName");
		
		// "stylesheets/" paths contain "stylesheet/", so the built-in sheet paths pass this test;
		// a style value without it is left alone.
		if (styleName.contains("stylesheet/"))
		{
			if ("1".equals(skinNo) && styleName.indexOf("hyper") < 0)
			{
				resetStyle(r, "stylesheets/hyper/main.css");
			}
			else if (("2".equals(skinNo) || ("4".equals(skinNo)))
					&& (styleName.indexOf("other/wideBlue") < 0))
			{
				resetStyle(r, "stylesheets/other/wideBlueCells.css");
			}
			else if ("3".equals(skinNo) && styleName.indexOf("other/left") < 0)
			{
				resetStyle(r, "stylesheets/other/left.css");
			}
			else if (("5".equals(skinNo) ||("8".equals(skinNo))) && styleName.indexOf("tab") < 0)
			{
				resetStyle(r, "stylesheets/tab/tabWideBlueCells.css");
			}
			else if (("6".equals(skinNo) ||("7".equals(skinNo))) && styleName.indexOf("dropdown") < 0)
			{
				resetStyle(r, "stylesheets/dropdown/fitBlue.css");
			}
			else if ("8".equals(skinNo) && styleName.indexOf("olrt") < 0)
			{
				resetStyle(r, "stylesheets/other/olrt.css");
			}
			else if ("9".equals(skinNo) && styleName.indexOf("passit") < 0)
			{
				resetStyle(r, "stylesheets/other/passit.css");
			}
			else if ("11".equals(skinNo) && styleName.indexOf("blackCurve") < 0)
			{
				resetStyle(r, "stylesheets/blackCurve/blue.css");
			}
			else if ("15".equals(skinNo) && styleName.indexOf("megaNavbar") < 0)
			{
				resetStyle(r, "stylesheets/megaNavbar/blueNav.css");
			}
		}
	}
	
	/**
	 * Handles one request to the server options page. Non-admins get an error page. On Submit,
	 * propLoad or propRemove it first applies the single-property editor, then saves every base
	 * and track field, and returns early if the skin changed. Finally it copies stored properties
	 * into mCurrent and builds the option lists and checkbox markers the page template
	 * substitutes.
	 */
	@Override
	public void process(Request r)
	{
		try
		{
			// The ADMIN flag in the long-term (session) map is the only gate; without it the page
			// is switched to the error page and nothing is read or written.
			if (r.mLongTerm.get("ADMIN") == null)
			{
				r.mCurrent.put("page","com.other.error");
				r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
				return;
			}
			
			// Builds the admin navigation for this request before any work, so it is present on
			// both the save and the display path.
			AdminMenu.getAdminSelectMenu(r);
			ConfigInfo ci = ContextManager.getConfigInfo(r);
			BugManager bm = ContextManager.getBugManager(r);
			int contextId = ContextManager.getContextId(r);
			
			// baseProps holds context 0 values and props the current context's; beforeSkin is
			// captured here, before any edit, so the check near the end can detect a skin change,
			// defaulting to "1" when none is stored.
			Properties baseProps = ContextManager.getGlobalProperties(0);
			Properties props = ContextManager.getGlobalProperties(r);
			String beforeSkin = props.getProperty("skinNo", "1");
			
			// All three buttons take the full save path: even a propLoad or propRemove also
			// re-saves every form field below.
			if (r.mCurrent.get("Submit") != null 
					|| r.mCurrent.get("propLoad") != null
					|| r.mCurrent.get("propRemove") != null)
			{
				//must remember base properties that change
				//and reset even if track prop is edited

				int propTrack = 0;
				try
				{
					// A missing or non-numeric propTrack leaves 0, so the single-property editor
					// then targets the context 0 properties.
					propTrack = Integer.parseInt((String)r.mCurrent.get("propTrack"));
				}
				catch (Exception ex){}
				Properties setProps = ContextManager.getGlobalProperties(propTrack);
				
				String propName = (String)r.mCurrent.get("propName");
				
				// The single-property editor runs only when a property name was given; with no
				// name the rest of the save still proceeds.
				if (propName != null && propName.length() > 0)
				{
					if (r.mCurrent.get("propLoad") != null)
					{
						// Load only reads: the stored value, if any, is placed in propValue for
						// the form and nothing is written.
						String val = setProps.getProperty(propName);
						if (val != null)
						{
							r.mCurrent.put("propValue",val);
						}
					}
					else if (r.mCurrent.get("propRemove") != null)
					{
						// Removing debugFile or enableLiveUpdateThread also turns the matching
						// static flag off at once, so the effect does not wait for a restart.
						setProps.remove(propName);
						r.mCurrent.remove("propValue");
						if ("debugFile".equals(propName))
						{
							Debug.mDebugFlag = false;
						}
						if ("enableLiveUpdateThread".equals(propName))
				    {
				    	LiveUpdateThread.mUseThread = false;
				    }
						
						AdminLogger.addMessage(r,"serverConfig","Server Configuration - property ["+propName+"] removed from track " + propTrack);
					}
					else
					{
						String newValue = (String)r.mCurrent.get("propValue");
						
						// An empty value is ignored rather than stored, so clearing a property
						// needs the remove button.
						if (newValue != null && newValue.length() > 0)
						{
							setProps.setProperty(propName, newValue);
														
							AdminLogger.addMessage(r,"serverConfig","Server Configuration - property ["+propName+"] set to ["+newValue+ "] in track " + propTrack);
							
						    // Setting debugFile turns debugging on and redirects its output to the
						    // named file immediately.
						    if ("debugFile".equals(propName))
						    {
						    	Debug.mDebugFlag = true;
						    	Debug.setOutFile(newValue);
						    }
						    if ("enableLiveUpdateThread".equals(propName))
						    {
						    	LiveUpdateThread.mUseThread = true;
						    }
						    // The threshold is stored as typed even when it is not a number; in
						    // that case the exception is reported and the live threshold keeps its
						    // old value.
						    if ("logTimeToProcessThreshold".equals(propName))
						    {
						    	try
						    	{
						    		Util.mLogTimeToProcessThreshold = Integer.parseInt(newValue);
						    	}
						    	catch (Exception ex)
						    	{
						    		ExceptionHandler.handleException(ex);
						    	}
						    }
						}
					}
					// Only a non-zero track is saved and reloaded here; track 0 values travel with
					// the base save further down.
					if (propTrack != 0)
					{
						ContextManager.getConfigInfo(propTrack).updateHashtable(ConfigInfo.SERVER, setProps);
						ContextManager.getInstance().setGlobalProperties();
					}
				}
				// Host, port and IP are copied from the form as given, without validation.
				baseProps.put("externalHostname", r.mCurrent.get("externalHostname"));
				baseProps.put("BugTrack.port", r.mCurrent.get("BugTrack.port"));
				baseProps.put("BugTrack.ip", r.mCurrent.get("BugTrack.ip"));
				// Checkbox settings follow one rule: present in mCurrent means "1", absent means
				// the key is removed, so an unsubmitted box turns the setting off.
				if (r.mCurrent.get("disableBrowserLaunch") != null)
					baseProps.put("disableBrowserLaunch", "1");
				else
					baseProps.remove("disableBrowserLaunch");
				// Disabling the dashboard also blanks the dashboard menu entries and points the
				// home URL at the main menu in every session of this context; enabling removes
				// those overrides. Later steps may overwrite DASHBOARDOPTIONS again, and the last
				// write wins.
				if (r.mCurrent.get("disableDashboard") != null)
				{
					baseProps.put("disableDashboard", "1");
					SessionTable.setInAllSessions("MILONIC_HOME_URL", "url=<SUB URLADD>&page=com.other.MainMenu;",contextId);
					SessionTable.setInAllSessions("DASHBOARDOPTIONS", " ",contextId);
					SessionTable.setInAllSessions("SKIN6_M_DASHBOARD", " ",contextId);
					SessionTable.setInAllSessions("M_SEP_DASHBOARD", " ",contextId);
					SessionTable.setInAllSessions("M_DASHBOARD", " ",contextId);			
				}
				else	
				{
					baseProps.remove("disableDashboard");
					SessionTable.removeInAllSessions("MILONIC_HOME_URL",contextId);
					SessionTable.removeInAllSessions("DASHBOARDOPTIONS",contextId);
					SessionTable.removeInAllSessions("SKIN6_M_DASHBOARD",contextId);
					SessionTable.removeInAllSessions("M_SEP_DASHBOARD",contextId);
					SessionTable.removeInAllSessions("M_DASHBOARD",contextId);
				}
				
				// This also switches the static ServerConstants.MAINPAGE, which affects every
				// context, not just the stored property.
				if (r.mCurrent.get("loginToDashboard") != null)
				{
					baseProps.put("loginToDashboard", r.mCurrent.get("loginToDashboard"));
					ServerConstants.MAINPAGE = "com.other.Dashboard";
				}
				else
				{
					baseProps.remove("loginToDashboard");			
					ServerConstants.MAINPAGE = "com.other.MainMenu";
				}
				// defaultContext is written only when submitted and never removed here, so an
				// absent field keeps the old value.
				if (r.mCurrent.get("defaultContext") != null)
				{
					baseProps.put("defaultContext", r.mCurrent.get("defaultContext"));
				}
				if (r.mCurrent.get("disableBackgroundAttachments") != null)
				{
					// The value comes from getAttribute rather than from mCurrent, which is only
					// used to decide whether the box was ticked.
					baseProps.put("disableBackgroundAttachments", r.getAttribute("disableBackgroundAttachments")); 
				}
				else
				{
					baseProps.remove("disableBackgroundAttachments");
				}
				if (r.mCurrent.get("enforceLength") != null)
					baseProps.put("enforceLength", "1");
				else
					baseProps.remove("enforceLength");
				if (r.mCurrent.get("enforceUpper") != null)
					baseProps.put("enforceUpper", "1");
				else
					baseProps.remove("enforceUpper");
				if (r.mCurrent.get("enforceLower") != null)
					baseProps.put("enforceLower", "1");
				else
					baseProps.remove("enforceLower");
				if (r.mCurrent.get("enforceNum") != null)
					baseProps.put("enforceNum", "1");
				else
					baseProps.remove("enforceNum");
				if (r.mCurrent.get("enforceNon") != null)
					baseProps.put("enforceNon", "1");
				else
					baseProps.remove("enforceNon");
				if (r.mCurrent.get("loginIgnoreCase") != null)
					baseProps.put("loginIgnoreCase", "1");
				else
					baseProps.remove("loginIgnoreCase");
				if (r.mCurrent.get("enableSessionCookies") != null)
					baseProps.put("enableSessionCookies", "1");
				else
					baseProps.remove("enableSessionCookies");
				// Besides the flag, the language entry sREMEMBERCHECKBOX is blanked or restored in
				// LANG_SPECIAL, and updateHashtable pushes the changed table back so the login
				// page picks it up.
				if (r.mCurrent.get("disableRemember") != null)
				{
					baseProps.put("disableRemember", "1");
					Hashtable lang = ci.getHashtable(ConfigInfo.LANG_SPECIAL);
					lang.put("sREMEMBERCHECKBOX", " ");
					ci.updateHashtable(ConfigInfo.LANG_SPECIAL,lang);
				}
				else
				{
					baseProps.remove("disableRemember");
					Hashtable lang = ci.getHashtable(ConfigInfo.LANG_SPECIAL);
					lang.remove("sREMEMBERCHECKBOX");
					ci.updateHashtable(ConfigInfo.LANG_SPECIAL,lang);
				}
				if (r.mCurrent.get("enforcePasswordChangeOnReset") != null)
					baseProps.put("enforcePasswordChangeOnReset", "1");
				else
					baseProps.remove("enforcePasswordChangeOnReset");
				// Triggers an immediate reset of all passwords; the flag is removed from mCurrent
				// so the re-rendered form does not carry it into the next submit.
				if (r.mCurrent.get("forceResetAllPasswords") != null)
				{
					Login.resetAllPasswords(null,true);
					r.mCurrent.remove("forceResetAllPasswords");
				}
				// Both numbers are stored as typed, only when submitted, and never removed.
				if (r.mCurrent.get("lockoutAttempts") != null)
					baseProps.put("lockoutAttempts", r.mCurrent.get("lockoutAttempts"));
				if (r.mCurrent.get("daysBeforePasswordChange") != null)
					baseProps.put("daysBeforePasswordChange", r.mCurrent.get("daysBeforePasswordChange"));
				
				// A timeout below 0.1 or one that is not a number is stored as "0.1"; valid input
				// keeps its original text. Examples: "0" becomes "0.1", "abc" becomes "0.1", "30"
				// stays "30".
				String sessionTimeout = (String)r.mCurrent.get("sessionTimeout"); 
				if (sessionTimeout != null)
				{
					try
					{
						double test = new Double(sessionTimeout);
						if (test < 0.1)
							sessionTimeout="0.1";
					}
					catch (Exception ex)
					{
						//user has entered non-number
						//so just let it default to the low value
						sessionTimeout="0.1";
					}
					baseProps.put("sessionTimeout", sessionTimeout);
				}
				
				if (r.mCurrent.get("emailPassword") != null)
					baseProps.put("emailPassword", "1");
				else
					baseProps.remove("emailPassword");
				if (r.mCurrent.get("createUserFromLoginPage") != null)
					baseProps.put("createUserFromLoginPage", "1");
				else
					baseProps.remove("createUserFromLoginPage");
				
				// The base properties must be saved and reloaded before mirrorPropsFromBase runs,
				// because that method fetches context 0 values afresh and would otherwise copy the
				// old ones.
				ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
				ContextManager.getInstance().setGlobalProperties();

				
				//now reset track specific properties
				mirrorPropsFromBase(props);
				// Must run before styleName is read a few lines below so that a corrected style is
				// what gets saved and pushed to sessions.
				checkSkinMatchesStyle(r);
				
				// The new skin is stored for the track and pushed into every session of the
				// context, so open sessions switch skin too.
				props.put("skinNo", r.mCurrent.get("skinNo"));
				SessionTable.setInAllSessions("skinNo", (String)r.mCurrent.get("skinNo"),contextId);
				
				// Called after the skin has been updated in the sessions.
				MainMenu.getFilterMenu(r);
				
				String styleName = (String)r.mCurrent.get("styleName");
				props.put("styleName", styleName);
				ci.mStyleName = styleName;
				SessionTable.setInAllSessions("styleName", styleName, contextId);  
				// Each save resets the context's dashboard colour to the default for the chosen
				// style.
				Dashboard.setDashColor(contextId, Dashboard.getDefaultDashColor(styleName));
				
				try
				{
					// A missing or non-numeric cacheSize makes parseInt throw
					// NumberFormatException, which leaves both the stored value and the live
					// bm.mBugCacheSize unchanged.
					int cacheSize = Integer.parseInt((String)r.mCurrent.get("cacheSize"));
					props.put("cacheSize", (""+cacheSize));
					bm.mBugCacheSize = cacheSize;
				}
				catch (NumberFormatException nfe)
				{
					//ignore
				}
				
				try
				{
					// Only a valid column count updates the stored value and the live count and
					// re-derives the additional CSS defaults and column CSS; the order matters
					// because updateColumnCss follows the corrected defaults.
					int numColumns = Integer.parseInt((String)r.mCurrent.get("numColumns"));
					props.put("numColumns", (""+numColumns));
					
					bm.mNumColumns = numColumns;
					
					//check that the css is a numbered one, otherwise reset it
					ci.correctAdditionalCSSDefaults();
					
					bm.updateColumnCss(r);
				}
				catch (NumberFormatException nfe)
				{
					//ignore
				}
				props.put("defaultNotifyHistoryType", r.mCurrent.get("defaultNotifyHistoryType"));
				
				// Track-level checkboxes from here on use the same present-means-"1",
				// absent-means-removed rule, but write to props rather than baseProps.
				if (r.mCurrent.get("restrictStatus") != null)
					props.put("restrictStatus", "1");
				else
					props.remove("restrictStatus");
				
				if (r.mCurrent.get("addCreatorToNL") != null)
					props.put("addCreatorToNL", "1");
				else
					props.remove("addCreatorToNL");
				
				// Disabling normal profile editing blanks the related menu and option entries in
				// every session of the context; unticking removes the overrides so the normal
				// entries return.
				if (r.mCurrent.get("disableNormalEditProfile") != null)
				{
					props.put("disableNormalEditProfile", "1");
					SessionTable.setInAllSessions("M_NORMALEDITPROFILE", " ",contextId);
					SessionTable.setInAllSessions("M_SEP_NORMALEDITPROFILE", " ",contextId);
					SessionTable.setInAllSessions("SKIN6_M_NORMALEDITPROFILE", " ",contextId);
					SessionTable.setInAllSessions("sOptionMainMenuCustomizeLink", " ",contextId, true);
					SessionTable.setInAllSessions("sOptionMainMenuCustomizeOption", " ",contextId, true);		
					SessionTable.setInAllSessions("DASHBOARDOPTIONS", " ",contextId, true);
				}
				else	
				{
					props.remove("disableNormalEditProfile");
					SessionTable.removeInAllSessions("M_NORMALEDITPROFILE",contextId);
					SessionTable.removeInAllSessions("M_SEP_NORMALEDITPROFILE",contextId);
					SessionTable.removeInAllSessions("SKIN6_M_NORMALEDITPROFILE",contextId);
					SessionTable.removeInAllSessions("sOptionMainMenuCustomizeLink", contextId);
					SessionTable.removeInAllSessions("sOptionMainMenuCustomizeOption", contextId);		
					SessionTable.removeInAllSessions("DASHBOARDOPTIONS", contextId);
				}
				
				// This checkbox works the other way round: enabling removes the blanking overrides
				// and disabling sets them. It runs after the normal-profile step, so with both
				// boxes ticked DASHBOARDOPTIONS ends up removed.
				if (r.mCurrent.get("enableReadOnlyEditProfile") != null)
				{
					props.put("enableReadOnlyEditProfile", "1");
					SessionTable.removeInAllSessions("M_READONLYEDITPROFILE",contextId);
					SessionTable.removeInAllSessions("M_SEP_READONLYEDITPROFILE",contextId);
					SessionTable.removeInAllSessions("SKIN6_M_READONLYEDITPROFILE",contextId);
					SessionTable.removeInAllSessions("DASHBOARDOPTIONS",contextId);
				}
				else	
				{
					props.remove("enableReadOnlyEditProfile");
					SessionTable.setInAllSessions("M_READONLYEDITPROFILE", " ",contextId);
					SessionTable.setInAllSessions("M_SEP_READONLYEDITPROFILE", " ",contextId);
					SessionTable.setInAllSessions("SKIN6_M_READONLYEDITPROFILE", " ",contextId);
				}
				
				if (r.mCurrent.get("allowEditingOfNewBugStatus") != null)
					props.put("allowEditingOfNewBugStatus", "1");
				else
					props.remove("allowEditingOfNewBugStatus");
				
				if (r.mCurrent.get("allowEditingOfHistoricalEntries") != null)
					props.put("allowEditingOfHistoricalEntries", "1");
				else
					props.remove("allowEditingOfHistoricalEntries");
				
				if (r.mCurrent.get("allowCreatorToArchive") != null)
					props.put("allowCreatorToArchive", "1");
				else
					props.remove("allowCreatorToArchive");
				
				if (r.mCurrent.get("showRejectedCount") != null)
					props.put("showRejectedCount", "1");
				else
					props.remove("showRejectedCount");
				
				if (r.mCurrent.get("disableUrlLinks") != null)
					props.put("disableUrlLinks", "1");
				else
					props.remove("disableUrlLinks");
				
				if (r.mCurrent.get("disableNotifyAssignedTo") != null)
					props.put("disableNotifyAssignedTo", "1");
				else
					props.remove("disableNotifyAssignedTo");
				
				if (r.mCurrent.get("enableAttachments") != null)
					props.put("enableAttachments", "1");
				else
					props.remove("enableAttachments");

				if (r.mCurrent.get("enableMailAtt") != null)
					props.put("enableMailAtt", "1");
				else
					props.remove("enableMailAtt");
				
				if (r.mCurrent.get("enableResponseAttachments") != null)
					props.put("enableResponseAttachments", "1");
				else
					props.remove("enableResponseAttachments");
				
				if (r.mCurrent.get("enableEmailIssueAttachments") != null)
					props.put("enableEmailIssueAttachments", "1");
				else
					props.remove("enableEmailIssueAttachments");

				if (r.mCurrent.get("defaultSuppression") != null)
					props.put("defaultSuppression", "1");
				else
					props.remove("defaultSuppression");
				
				if (r.mCurrent.get("noBulkDefaultSuppression") != null)
					props.put("noBulkDefaultSuppression", "1");
				else
					props.remove("noBulkDefaultSuppression");
				
				if (r.mCurrent.get("customEmailTemplate") != null)
					props.put("customEmailTemplate", "1");
				else
					props.remove("customEmailTemplate");
				
				if (r.mCurrent.get("limitFilterNotifyList") != null)
					props.put("limitFilterNotifyList", "1");
				else
					props.remove("limitFilterNotifyList");
				
				if (r.mCurrent.get("disableConfirmDelete") != null)
					props.put("disableConfirmDelete", "1");
				else
					props.remove("disableConfirmDelete");
				
				if (r.mCurrent.get("disableParentChild") != null)
					props.put("disableParentChild", "1");
				else
					props.remove("disableParentChild");
				
				if (r.mCurrent.get("enableSecurityBypass") != null)
					props.put("enableSecurityBypass", "1");
				else
					props.remove("enableSecurityBypass");
				
				if (r.mCurrent.get("enableSecurityBypassEnteredBy") != null)
					props.put("enableSecurityBypassEnteredBy", "1");
				else
					props.remove("enableSecurityBypassEnteredBy");
										
				if (r.mCurrent.get("enableSecurityBypassNotify") != null)
					props.put("enableSecurityBypassNotify", "1");
				else
					props.remove("enableSecurityBypassNotify");
										
				if (r.mCurrent.get("enableJumpLinks") != null)
					props.put("enableJumpLinks", "1");
				else
					props.remove("enableJumpLinks");
										
				if (r.mCurrent.get("disableViewAll") != null)
					props.put("disableViewAll", "1");
				else
					props.remove("disableViewAll");
				
				// The group size is stored as given, with no numeric check.
				props.put("viewAllGroupSize", r.mCurrent.get("viewAllGroupSize"));
				
				if (r.mCurrent.get("disableUserTags") != null)
					props.put("disableUserTags", "1");
				else
					props.remove("disableUserTags");
				
				if (r.mCurrent.get("showUserTagsFirst") != null)
					props.put("showUserTagsFirst", "1");
				else
					props.remove("showUserTagsFirst");
				
				if (r.mCurrent.get("regularFieldsForPM") != null)
					props.put("regularFieldsForPM", "1");
				else
					props.remove("regularFieldsForPM");
				
				if (r.mCurrent.get("disableAllRtf") != null)
					props.put("disableAllRtf", "1");
				else
					props.remove("disableAllRtf");
				
				if (r.mCurrent.get("enableParentPicker") != null)
					props.put("enableParentPicker", "1");
				else
					props.remove("enableParentPicker");

				if (r.mCurrent.get("allLabelsAbove") != null)
					props.put("allLabelsAbove", "1");
				else
					props.remove("allLabelsAbove");
				
				if (r.mCurrent.get("iconTableInline") != null)
					props.put("iconTableInline", "1");
				else
					props.remove("iconTableInline");
				
				if (r.mCurrent.get("disableDuplicateSubmitCatch") != null)
					props.put("disableDuplicateSubmitCatch", "1");
				else
					props.remove("disableDuplicateSubmitCatch");

				if (r.mCurrent.get("disableSingleSubmitCatch") != null)
					props.put("disableSingleSubmitCatch", "1");
				else
					props.remove("disableSingleSubmitCatch");

				// TimeZone.getTimeZone returns GMT for an ID it does not know, so comparing the
				// returned ID with the input detects bad names. Example: "Europe/Paris" is stored;
				// "Mars/Base" maps to "GMT", fails the comparison, is printed to the console, and
				// the old zone is kept.
				String tz = (String)r.mCurrent.get("serverTimeZone");
				if (tz != null && tz.length() != 0)
				{
					TimeZone testTZ = TimeZone.getTimeZone(tz);
					
					if (testTZ != null && tz.equals(testTZ.getID()))
					{
						props.put("serverTimeZone", tz);
					}
					else
					{
						System.out.println("*** Invalid TimeZone [" + tz + "]");
					}
				}
				else
				{
					// An empty zone is stored as "" and the language table is pushed back
					// unchanged to refresh it.
					props.put("serverTimeZone", "");
					
					//refresh the language hashtable
					Hashtable lang = ci.getHashtable(ConfigInfo.LANG_SPECIAL);
					ci.updateHashtable(ConfigInfo.LANG_SPECIAL,lang);
				}
				
				// These three values come from getAttribute and are stored without a presence
				// check.
				props.put("attachmentPrompts", r.getAttribute("attachmentPrompts")); 
				props.put("leadingZeros", r.getAttribute("leadingZeros")); 
				props.put("alternateLogin", r.getAttribute("alternateLogin"));
				if (r.mCurrent.get("disableMainMenuAjax") != null)
					props.put("disableMainMenuAjax", "1");
				else
					props.remove("disableMainMenuAjax");
				
				if (r.mCurrent.get("disableWhoWhatAjax") != null)
					props.put("disableWhoWhatAjax", "1");
				else
					props.remove("disableWhoWhatAjax");
				
				if (r.mCurrent.get("alwaysEdit") != null)
					props.put("alwaysEdit", "1");
				else
					props.remove("alwaysEdit");
				
				if (r.mCurrent.get("disableRowHighlight") != null)
					props.put("disableRowHighlight", "1");
				else
					props.remove("disableRowHighlight");
				
				// quickView, rowFieldFormat, typeOfAdminMenu and skin15SearchType are written only
				// when submitted, so an absent field never clears them.
				if (r.mCurrent.get("quickView") != null)
					props.put("quickView", r.mCurrent.get("quickView"));
				
				if (r.mCurrent.get("disableChildHighlight") != null)
					props.put("disableChildHighlight", "1");
				else
					props.remove("disableChildHighlight");
				
				if (r.mCurrent.get("enableProjectMask") != null)
					props.put("enableProjectMask", "1");
				else
					props.remove("enableProjectMask");
				
				if (r.mCurrent.get("rowFieldFormat") != null)
					props.put("rowFieldFormat", r.mCurrent.get("rowFieldFormat"));
				
				if (r.mCurrent.get("enableLanguageLinks") != null)
					props.put("enableLanguageLinks", "1");
				else
					props.remove("enableLanguageLinks");
				
				if (r.mCurrent.get("typeOfAdminMenu") != null)
					props.put("typeOfAdminMenu", r.mCurrent.get("typeOfAdminMenu"));
				
				if (r.mCurrent.get("skin15SearchType") != null)
					props.put("skin15SearchType", r.mCurrent.get("skin15SearchType"));
				
				// Saves the track properties and reloads the global properties; this follows the
				// base save and the mirroring, so the stored track copy holds current base values.
				ci.updateHashtable(ConfigInfo.SERVER,props);
				ContextManager.getInstance().setGlobalProperties();
				
				AdminLogger.addMessage(r,"serverConfig","Server Configuration edited");
				
				//refresh the users hashtable
				Hashtable h = ci.getHashtable(ConfigInfo.USERS);
				// Pushes the users table back unchanged so that code depending on it is refreshed
				// after the settings change.
				ci.updateHashtable(ConfigInfo.USERS, h);
				
				// Re-derives login options and per-context skin variables from the newly saved
				// settings.
				Login.verifyOptionalSettings(r);
				BugTrack.initializeContextSkinVariables();
				
				try
				{
					Properties props0 = ContextManager.getGlobalProperties(0);
					// The long-request threshold is read from context 0; a missing or non-numeric
					// value makes the parse throw and sets -1.
					ClientThread.mLongRequestSeconds = Integer.parseInt((String)props0.get("ctLogLongRequests"));
				}
				catch (Exception ex)
				{
					ClientThread.mLongRequestSeconds = -1;
				}
				// Example: beforeSkin "1" and a saved skinNo of "6" differ, so the session is
				// logged out and the default page is set, letting the new skin's menus load on the
				// next login; the display code below is skipped.
				if (beforeSkin == null || !beforeSkin.equals(props.get("skinNo")))
				{
					//skin changed - log out so the new menus are loaded
					SessionTable.logout(r);
				
					r.mCurrent.put("page", HttpHandler.getInstance().mDefault);
					return;
				}
				
			}
			
			//always go back to source properties so new track stuff shows
			mirrorPropsFromBase(props);
			
			// Every stored property, defaults included, is copied into mCurrent under its own
			// name, overwriting submitted values so the form shows what was saved.
			Enumeration p_enum = props.propertyNames();
			while (p_enum.hasMoreElements())
			{
				String name = (String)p_enum.nextElement();
				String value = props.getProperty(name);
				r.mCurrent.put(name,value);
			}
			
			// A non-zero context gets a note that these options span all tracks.
			if (bm.mContextId > 0)
			{
				r.mCurrent.put("allTrackWarning","<SUB sOptionsSpanAllTracks>");
			}
			
			// Shows this host's address as the value used when the hostname field is blank; a
			// lookup failure lands in the outer catch.
			InetAddress address = InetAddress.getLocalHost();
			r.mCurrent.put("defaultMessage","<SUB sIfBlankDefaultsTo>: "+address.getHostAddress());
			
			// The context-0-owned flags count as ticked only when present and non-empty.
			if (props.get("disableBrowserLaunch") != null && !props.get("disableBrowserLaunch").equals(""))
				r.mCurrent.put("disableBrowserLaunchChecked","CHECKED");
			
			if (props.get("disableDashboard") != null && !props.get("disableDashboard").equals(""))
				r.mCurrent.put("disableDashboardChecked","CHECKED");
			
			if (props.get("loginToDashboard") != null && !props.get("loginToDashboard").equals(""))
				r.mCurrent.put("loginToDashboardChecked","CHECKED");

			ContextManager cm = ContextManager.getInstance();
			// Builds one option per context, sorted by key; a context without a title is labelled
			// by getBugString, and the option whose key text equals the stored defaultContext is
			// marked SELECTED.
			Enumeration c_enum = new SortedEnumeration(ContextManager.getContextList());
			StringBuffer header1 = new StringBuffer();
			StringBuffer header2 = new StringBuffer();
			StringBuffer defaultContextOptions = new StringBuffer();
			while (c_enum.hasMoreElements())
			{
				String selected = "";
				Integer	key = (Integer)c_enum.nextElement();
				Context context = cm.getContext(key);
				String title = context.mContextTitle;
				if (title == null || title.length()==0)
				{
					title = context.getBugString();
				}
				if (key.toString().equals(props.get("defaultContext")))
					selected = "SELECTED";

				defaultContextOptions.append("<option value=\""+key+"\""+selected+">"+key+":"+title);
			}
			r.mCurrent.put("defaultContextOptions",defaultContextOptions);

			// The admin menu type selection is read from the base properties.
			if ("accordion".equals(baseProps.get("typeOfAdminMenu")))
				r.mCurrent.put("AdminAccordionSelected","SELECTED");
			else if ("anchor".equals(baseProps.get("typeOfAdminMenu")))
				r.mCurrent.put("AdminAnchorSelected","SELECTED");
			
			// The stored search type names its own marker key: a stored value X sets "XSelected".
			// Login.setSkin15Search then applies the setting to the request.
			if (props.get("skin15SearchType") != null)
			{
				r.mCurrent.put(props.get("skin15SearchType")+"Selected","SELECTED");
				Login.setSkin15Search(r,props);						
			}
			
			// Builds the skin options in a fixed order, each marked selected when it matches the
			// stored skinNo. Some options appear only when a base-property flag is present, and
			// skins 8 and 9 are listed only while already selected. With no stored skin, option 1
			// is selected.
			String skinNo = (String)props.get("skinNo");
			String skinList = "\n";			
			if (baseProps.get("CardiganGroup") != null)
			{
				if (skinNo != null && skinNo.equals("13"))
				{
					skinList = skinList + "<option value=13 selected>Risk MGR (OLD)</option>\n";
				}
				else
				{
					skinList = skinList + "<option value=13>Risk MGR (OLD)</option>\n";
				}
				if (skinNo != null && skinNo.equals("20"))
				{
					skinList = skinList + "<option value=20 selected>Risk MGR</option>\n";
				}
				else
				{
					skinList = skinList + "<option value=20>Risk MGR</option>\n";
				}
					
			}
			if (baseProps.get("showMega") != null)
			{
				if (skinNo != null && skinNo.equals("14"))
				{
					skinList = skinList + "<option value=14 selected>Mega Menu</option>\n";
				}
				else
				{
					skinList = skinList + "<option value=14>Mega Menu</option>\n";
				}
			}
			
			if (skinNo != null && skinNo.equals("15"))
			{
				skinList = skinList + "<option value=15 selected>Mega Navbar</option>\n";
			}
			else
			{
				skinList = skinList + "<option value=15>Mega Navbar</option>\n";
			}

			if (skinNo != null && skinNo.equals("11"))
			{
				skinList = skinList + "<option value=11 selected>Black Curve</option>\n";		
			}
			else
			{
				skinList = skinList + "<option value=11>Black Curve</option>\n";
			}
			
			if (skinNo != null && skinNo.equals("6"))
				skinList = skinList + "<option value=6 selected>Fit Dropdown Menus</option>\n";
			else
				skinList = skinList + "<option value=6>Fit Dropdown Menus</option>\n";

			if (skinNo != null && skinNo.equals("7"))
				skinList = skinList + "<option value=7 selected>Fit Dropdown Menus (Low Logo)</option>\n";
			else
				skinList = skinList + "<option value=7>Fit Dropdown Menus (Low Logo)</option>\n";

			if (skinNo != null && skinNo.equals("8"))
			{
				skinList = skinList + "<option value=8 selected>Simple Tab</option>\n";
			}
			
			if (baseProps.get("PASSIT") != null && skinNo != null && skinNo.equals("9"))
			{
				skinList = skinList + "<option value=9 selected>Passit</option>\n";
			}
									  
			if (baseProps.get("OLRT") != null)
			{
				if (skinNo != null && skinNo.equals("10"))
				{
					skinList = skinList + "<option value=10 selected>OLRT Wide Blue Cells</option>\n";
				}
				else
				{
					skinList = skinList + "<option value=10>OLRT Wide Blue Cells</option>\n";
				}
			}

			if (skinNo != null && skinNo.equals("2"))
				skinList = skinList + "<option value=2 selected>Wide Blue Cells</option>\n";
			else
				skinList = skinList + "<option value=2>Wide Blue Cells</option>\n";

			if (skinNo != null && skinNo.equals("4"))
				skinList = skinList + "<option value=4 selected>Wide Blue Cells (Low Logo)</option>\n";
			else
				skinList = skinList + "<option value=4>Wide Blue Cells (Low Logo)</option>\n";

			if (skinNo != null && skinNo.equals("3"))
				skinList = skinList + "<option value=3 selected>Left Menu</option>\n";
			else
				skinList = skinList + "<option value=3>Left Menu</option>\n";

			if (skinNo != null && skinNo.equals("5"))
				skinList = skinList + "<option value=5 selected>Tabbed Menu</option>\n";
			else
				skinList = skinList + "<option value=5>Tabbed Menu</option>\n";

			if (skinNo == null || skinNo.equals("1"))
				skinList = skinList + "<option value=1 selected>Hyper Link Menu</option>\n";
			else
				skinList = skinList + "<option value=1>Hyper Link Menu</option>\n";
			
			// A registered hookup may add more skin options; any non-null result is appended as
			// text.
			Object toAdd = HookupManager.getInstance().callHookup("com.other.AdminServer.addSkin", r, skinNo);
			if (toAdd != null)
				skinList = skinList + toAdd;
			r.mCurrent.put("skinList",skinList);

			// With no stored style, fitOrange.css is passed so the style list still has a current
			// entry.
			String currentStyle = (String)props.get("styleName");
			if (currentStyle == null)
				currentStyle = "fitOrange.css";
			
			r.mCurrent.put("styleList",bm.getStyleList(currentStyle,skinNo));

			// Track-level checkbox markers: any stored value, even empty, counts as ticked.
			if (props.get("disableConfirmDelete") != null)
				r.mCurrent.put("disableConfirmDeleteChecked","CHECKED");
			
			if (props.get("disableParentChild") != null)
				r.mCurrent.put("disableParentChildChecked","CHECKED");

			if (props.get("enableJumpLinks") != null)
				r.mCurrent.put("enableJumpLinksChecked","CHECKED");
			
		    if (props.get("disableViewAll") != null)
		    	r.mCurrent.put("disableViewAllChecked","CHECKED");
		    
		    String viewAll = (String)r.mCurrent.get("viewAllGroupSize"); 
		    if (viewAll != null)
		    {
		    	r.mCurrent.put("viewAllGroupSize",viewAll);
		    }
		    
		    if (props.get("disableNormalEditProfile") != null)
				r.mCurrent.put("disableNormalEditProfileChecked","CHECKED");
		  
			if (props.get("enableReadOnlyEditProfile") != null)
				r.mCurrent.put("enableReadOnlyEditProfileChecked","CHECKED");
			
			// These keys are ticked only when the stored value is exactly "1".
			String disableMainMenuAjax = (String)props.get("disableMainMenuAjax");
			if (disableMainMenuAjax != null && disableMainMenuAjax.equals("1"))
				r.mCurrent.put("disableMainMenuAjaxChecked","CHECKED");
			
			String disableWhoWhatAjax = (String)props.get("disableWhoWhatAjax");
			if (disableWhoWhatAjax != null && disableWhoWhatAjax.equals("1"))
				r.mCurrent.put("disableWhoWhatAjaxChecked","CHECKED");
			
			String alwaysEdit = (String)props.get("alwaysEdit");
			if (alwaysEdit != null && alwaysEdit.equals("1"))
				r.mCurrent.put("alwaysEditChecked","CHECKED");
			
			String disableRowHighlight = (String)props.get("disableRowHighlight");
			if (disableRowHighlight != null && disableRowHighlight.equals("1"))
				r.mCurrent.put("disableRowHighlightChecked","CHECKED");
			
			// Maps the stored quick-view mode to its marker key: IFRAME to
			// quickViewIframeSelected, OPEN to quickViewOpenSelected and DISABLED to
			// quickViewDisabled; any other value selects nothing.
			String quickView = (String)props.get("quickView");
			if (quickView != null)
			{
				if (quickView.equals("IFRAME"))
					r.mCurrent.put("quickViewIframeSelected","SELECTED");
				else if (quickView.equals("OPEN"))
					r.mCurrent.put("quickViewOpenSelected","SELECTED");
				else if (quickView.equals("DISABLED"))
					r.mCurrent.put("quickViewDisabled","SELECTED");
			}
			
			String disableChildHighlight = (String)props.get("disableChildHighlight");
			if (disableChildHighlight != null && disableChildHighlight.equals("1"))
				r.mCurrent.put("disableChildHighlightChecked","CHECKED");
			
			String enableProjectMask = (String)props.get("enableProjectMask");
			if (enableProjectMask != null && enableProjectMask.equals("1"))
				r.mCurrent.put("enableProjectMaskChecked","CHECKED");

			// Maps the stored row format, label, labelAbove or noLabel, to its marker key; other
			// values select nothing.
			String rowFieldFormat = (String)props.get("rowFieldFormat");
			if (rowFieldFormat != null)
			{
				if (rowFieldFormat.equals("label"))
				{
					r.mCurrent.put("rowFieldLabelSelected","SELECTED");
				}
				else if (rowFieldFormat.equals("labelAbove"))
				{
					r.mCurrent.put("rowFieldLabelAboveSelected","SELECTED");
				}
				else if (rowFieldFormat.equals("noLabel"))
				{
					r.mCurrent.put("rowFieldNoLabelSelected","SELECTED");
				}
			}

			String enableLanguageLinks = (String)props.get("enableLanguageLinks");
			if (enableLanguageLinks != null && enableLanguageLinks.equals("1"))
				r.mCurrent.put("enableLanguageLinksChecked","CHECKED");
			
			// A throwaway profile carries the stored default history type so EditColumn can build
			// its options list; a missing type becomes "default".
			UserProfile tempUp = new UserProfile(bm.mContextId);
			tempUp.mHistoryType = (String)props.get("defaultNotifyHistoryType");
			if (tempUp.mHistoryType == null || tempUp.mHistoryType == null)
				tempUp.mHistoryType = "default";
			
			r.mCurrent.put("defaultNotifyHistoryOptions", EditColumn.getHistoryTypeOptions(tempUp,r));
			
			if (props.get("disableUrlLinks") != null)
				r.mCurrent.put("disableUrlLinksChecked","CHECKED");
			
			if (props.get("disableNotifyAssignedTo") != null)
				r.mCurrent.put("disableNotifyAssignedToChecked","CHECKED");
			
			if (props.get("enableAttachments") != null)
				r.mCurrent.put("enableAttachmentsChecked","CHECKED");
			
			if (props.get("enableMailAtt") != null)
				r.mCurrent.put("enableMailAttChecked","CHECKED");
			
			if (props.get("enableResponseAttachments") != null)
				r.mCurrent.put("enableResponseAttachmentsChecked","CHECKED");
			
			if (props.get("enableEmailIssueAttachments") != null)
				r.mCurrent.put("enableEmailIssueAttachmentsChecked","CHECKED");
			
			if (props.get("defaultSuppression") != null)
				r.mCurrent.put("defaultSuppressionChecked","CHECKED");
			
			if (props.get("noBulkDefaultSuppression") != null)
				r.mCurrent.put("noBulkDefaultSuppressionChecked","CHECKED");
			
			if (props.get("customEmailTemplate") != null)
				r.mCurrent.put("customEmailTemplateChecked","CHECKED");
			
			if (props.get("limitFilterNotifyList") != null)
				r.mCurrent.put("limitFilterNotifyListChecked","CHECKED");
				
			if (props.get("allowEditingOfNewBugStatus") != null)
				r.mCurrent.put("allowEditingOfNewBugStatusChecked","CHECKED");
			
			if (props.get("allowEditingOfHistoricalEntries") != null)
				r.mCurrent.put("allowEditingOfHistoricalEntriesChecked","CHECKED");
			
			if (props.get("showRejectedCount") != null)
				r.mCurrent.put("showRejectedCountChecked","CHECKED");
			
			if (props.get("addCreatorToNL") != null)
				r.mCurrent.put("addCreatorToNLChecked","CHECKED");
			
			if (props.get("allowCreatorToArchive") != null)
				r.mCurrent.put("allowCreatorToArchiveChecked","CHECKED");
			
			if (props.get("disableDuplicateSubmitCatch") != null)
				r.mCurrent.put("disableDuplicateSubmitCatchChecked","CHECKED");

			if (props.get("disableSingleSubmitCatch") != null)
				r.mCurrent.put("disableSingleSubmitCatchChecked","CHECKED");		
			
			if (props.get("disableUserTags") != null)
				r.mCurrent.put("disableUserTagsChecked","CHECKED");
			
			if (props.get("showUserTagsFirst") != null)
				r.mCurrent.put("showUserTagsFirstChecked","CHECKED");
			
			if (props.get("regularFieldsForPM") != null)
				r.mCurrent.put("regularFieldsForPMChecked","CHECKED");
			
			if (props.get("disableAllRtf") != null)
				r.mCurrent.put("disableAllRtfChecked","CHECKED");
			
			if (props.get("enableParentPicker") != null)
				r.mCurrent.put("enableParentPickerChecked","CHECKED");
			
			if (props.get("allLabelsAbove") != null)
				r.mCurrent.put("allLabelsAboveChecked","CHECKED");
			
			if (props.get("iconTableInline") != null)
				r.mCurrent.put("iconTableInlineChecked","CHECKED");
			
			String prompts = (String)r.mCurrent.get("attachmentPrompts");
			if (prompts != null)
				r.mCurrent.put("attachmentPrompts",prompts);
			
			String zeros = (String)r.mCurrent.get("leadingZeros");
			if (zeros != null)
				r.mCurrent.put("leadingZeros",zeros);
			
			if (baseProps.get("disableBackgroundAttachments") != null)
				r.mCurrent.put("disableBackgroundAttachmentsChecked","CHECKED");
			
			// Cache size and column count are shown from the live BugManager values rather than
			// the properties; for example mNumColumns 3 sets numColumns3Selected.
			r.mCurrent.put("cacheSize", ""+bm.mBugCacheSize);
			
			r.mCurrent.put("numColumns"+bm.mNumColumns+"Selected", "selected");
			
			
			if (props.get("restrictStatus") != null)
				r.mCurrent.put("restrictStatusChecked","CHECKED");
			
			// The context-0-owned password and login flags count as ticked only when present and
			// non-empty.
			if (props.get("enforceLength") != null && !props.get("enforceLength").equals(""))
				r.mCurrent.put("enforceLengthChecked","CHECKED");
			
			if (props.get("enforceUpper") != null && !props.get("enforceUpper").equals(""))
				r.mCurrent.put("enforceUpperChecked","CHECKED");
			
			if (props.get("enforceLower") != null && !props.get("enforceLower").equals(""))
				r.mCurrent.put("enforceLowerChecked","CHECKED");
			
			if (props.get("enforceNum") != null && !props.get("enforceNum").equals(""))
				r.mCurrent.put("enforceNumChecked","CHECKED");
			
			if (props.get("enforceNon") != null && !props.get("enforceNon").equals(""))
				r.mCurrent.put("enforceNonChecked","CHECKED");
			
			if (props.get("loginIgnoreCase") != null && !props.get("loginIgnoreCase").equals(""))
				r.mCurrent.put("loginIgnoreCaseChecked","CHECKED");
			
			if (props.get("enableSessionCookies") != null && !props.get("enableSessionCookies").equals(""))
				r.mCurrent.put("enableSessionCookiesChecked","CHECKED");
			
			if (props.get("disableRemember") != null && !props.get("disableRemember").equals(""))
				r.mCurrent.put("disableRememberChecked","CHECKED");
			
			if (props.get("enforcePasswordChangeOnReset") != null && !props.get("enforcePasswordChangeOnReset").equals(""))
				r.mCurrent.put("enforcePasswordChangeOnResetChecked","CHECKED");
			
			if (props.get("enableSecurityBypass") != null && !props.get("enableSecurityBypass").equals(""))
				r.mCurrent.put("enableSecurityBypassChecked","CHECKED");
			
			if (props.get("enableSecurityBypassEnteredBy") != null && !props.get("enableSecurityBypassEnteredBy").equals(""))
				r.mCurrent.put("enableSecurityBypassEnteredByChecked","CHECKED");
			
			if (props.get("enableSecurityBypassNotify") != null && !props.get("enableSecurityBypassNotify").equals(""))
				r.mCurrent.put("enableSecurityBypassNotifyChecked","CHECKED");
			
			String lockoutAttempts = (String)r.mCurrent.get("lockoutAttempts");
			if (lockoutAttempts != null && lockoutAttempts.length() > 0)
				r.mCurrent.put("lockoutAttempts",lockoutAttempts);
			
			String daysBeforePasswordChange = (String)r.mCurrent.get("daysBeforePasswordChange");
			if (daysBeforePasswordChange != null && daysBeforePasswordChange.length() > 0)
				r.mCurrent.put("daysBeforePasswordChange",daysBeforePasswordChange);
			
				// The last forced password reset date comes from the base properties and shows
				// "Never" when absent or empty.
				String lastForcePasswordDate = (String)baseProps.get("LastForcePasswordDate");
			if (lastForcePasswordDate != null && lastForcePasswordDate.length() > 0)
				r.mCurrent.put("lastForcePasswordDate",lastForcePasswordDate);
			else
				r.mCurrent.put("lastForcePasswordDate","Never");
			
			// The timeout comes from props, which already holds the base value through
			// mirrorPropsFromBase.
			r.mCurrent.put("sessionTimeout", props.get("sessionTimeout"));
			
			String altLogin = (String)r.mCurrent.get("alternateLogin");
			if (altLogin != null && altLogin.length() > 0)
				r.mCurrent.put("alternateLogin",altLogin);

			if (props.get("emailPassword") != null && !props.get("emailPassword").equals(""))
				r.mCurrent.put("emailPasswordChecked","CHECKED");
			
			if (props.get("createUserFromLoginPage") != null && !props.get("createUserFromLoginPage").equals(""))
				r.mCurrent.put("createUserFromLoginPageChecked","CHECKED");

			// Shows the current time as hours, minutes and zone, such as "14:05 UTC", in the
			// context's system time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm z");
			sdf.setTimeZone(ModifyBug.getSystemTimeZone(contextId));
			r.mCurrent.put("currentTime", sdf.format(new Date()));
			
			// Fills the context selection lists for the page.
			AdminContext.setupContextLists(r, ContextManager.getInstance());
			
			String propSettings = "";
			String debugSettings = "";
			String smtpSettings = "";
			
			// Lists every base property as "key: value" lines grouped as debug keys, then the
			// rest, then smtp keys; a key containing both "debug" and "smtp" goes to the debug
			// group. Order within a group follows Hashtable enumeration, which is unspecified.
			Enumeration s = baseProps.keys();
			while (s.hasMoreElements())
			{
				String key = (String)s.nextElement();
				if (key.indexOf("debug") >= 0)
					debugSettings = debugSettings + key + ": " + baseProps.get(key) + "<br>";
				else if (key.indexOf("smtp") >= 0)
					smtpSettings = smtpSettings + key + ": " + baseProps.get(key) + "<br>";
				else
					propSettings = propSettings + key + ": " + baseProps.get(key) + "<br>";	
			}
			r.mCurrent.put("propSettings", debugSettings + propSettings + smtpSettings);
		}
		catch (Exception e)
		{
			// Any exception from either the save or the display path ends here with a generic
			// error message; changes already saved before the failure stay in effect.
			ExceptionHandler.handleException(e);
			r.mCurrent.put("errorMessage","<SUB sErrorEditingProperties>");
			return;
		}
	}
}
