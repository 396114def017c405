package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FilterStruct
		implements
			Cloneable {
	public Vector mSpNull = null;		
	public Vector mSpNotNull = null;		
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public Vector mSpExactMatch = null;
	public boolean mSpHasChildren = false;
	public boolean mSpShowFullGrouping = false;
	public int mContextId = -1;			
	public boolean mSystemFilter = false;	
	
	public Vector mAssignedTo = null;
	public Vector mLastModifiedBy = null;
	public Vector mEnteredBy = null;
	public Vector mStatus = null;
	public String mSubject = null;
	public Vector mEnvironment = null;
	public String mVersion = null;
	public Vector mArea = null;
	public Vector mProject = null;
	public Vector mPriorityFlow = null;
	public int mPriority = -1;
	public int mPriorityOp = -1;
	public RelativeDate mDateEntered = null;
	public int mDateEnteredOp = -1;
	public RelativeDate mDateLastModified = null;
	public int mDateLastModifiedOp = -1;
	
	public int mElapsedTime = 0;
	public int mElapsedTimeOp = -1;
	public Double mRank = null;
	public Double mRank2 = null;
	
	public String mNotifyListSearch = null;
	public String mAttachments = null;
	public int mRejectedCount = 0;
	public int mRejectedCountOp = -1;
	public long mBugId = -1L;
	public boolean mHideClosed = true;

	public RelativeDate mActualCompletionDate = null;	
	public int mActualCompletionDateOp = -1;


    
	public RelativeDate mRequestedDueDate = null;	
	public int mRequestedDueDateOp = -1;


	public double mActualHours = 0;
	public double mEstimatedHours = 0;
	public long mParent = -1;
	public double mPercentComplete = 0;

	// Search criteria
	public String mBody = null;
	public String mSearchString = null;
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	public boolean mSearchOr = false;
	
	public boolean mEmailFlag = false;
	
	public boolean mClear = true;
	
	// When set, toHtmlString returns only the plain filter definition
	public static boolean BASICFILTERDEF = false;
	
	public String toHtmlString(String forwardPage, Request req) {
		String ret = "";
		
		boolean noLink = false;
		boolean forDash = false;
		UserProfile up = null;
		if(req != null)
			up = (UserProfile)req.mLongTerm.get("userProfile");
		String filterName = getFilterName(up);
		
		if (forwardPage!=null&&forwardPage.length() > 0) {
			if ("FORDASHBOARD".equals(forwardPage)) forDash = true;
			if (forDash||"NOLINK".equals(forwardPage)) noLink = true;
			forwardPage = "&forwardPage=" + forwardPage;
		}
		if (!mClear) {
			Properties props = ContextManager.getGlobalProperties(mContextId);
			String skinNo = (String)props.get("skinNo");
			String def = toString(up);
			if (def.length()==0) def = "<SUB sOpenFilter>";
			
			if (BASICFILTERDEF)
				return def;
			
			if (skinNo!=null&&(!skinNo.equals("6")&&!skinNo.equals("7")))
				ret += "<strong><u>"+filterName+"</u> <SUB sFilterOn></strong> : ("+def+") <br>";
			else {
				
				if (filterName.length()>0)
					filterName += " :";
				
				String classText = "class=fitFilter";
				if(ContextManager.isAccessible(req)) {
					classText = "class=accessibleFitFilter";
				}
				
				ret += "<DIV "+classText+"><B><u>"+filterName+"</u> ("+def+")</B> <br></DIV>";
			}
			if (!noLink) {
				String classText = "";
				if(ContextManager.isAccessible(req)) {
					classText = "";
				} else {
					classText = " class=fit-hidden ";
				}
				
				ret += "<A "+classText+" HREF=\"<SUB URLADD>&page=com.other.MainMenu&action=clearFilter"+forwardPage+"\"><SUB sClearFilter></a>&nbsp;&nbsp;";
				ret += "<A "+classText+" HREF=\"<SUB URLADD>&page=com.other.Filter&editCurrent=1"+forwardPage+"\"><SUB sEditFilter></a>&nbsp;&nbsp;";
			}
		}
		
		
		
		// Note when the filter is showing all children of the items being shown
		String childrenShowing = "";
		if (up!=null&&up.mShowChildren!=null&&up.mShowChildren)
			childrenShowing = " <SPAN class=fitFilter><SUB sShowingAllChildren></SPAN>";
		
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		String hiddenComp = HttpHandler.subst("<SUB sHiddenComparison>",req,strings);
		if (!hiddenComp.equals("")) {
			if (!mHideClosed) {
				if (noLink) {
					if (!forDash)
						ret += "<SUB sHiddenComparison> <SUB sBugsDisplayed>"+childrenShowing;
					
				} else {
					ret += "<A ";
					if(!ContextManager.isAccessible(req)) {
						ret += " class=fit-hidden ";
					}
					ret += " HREF=\"<SUB URLADD>&page=com.other.MainMenu&toggleClosed=1"+forwardPage+"\"><SUB sFilterClosedDisplayed></a> "+childrenShowing;
				}
			} else {
				if (noLink) {
					if (!forDash)
						ret += "<SUB sHiddenComparison> <SUB sBugsHidden>"+childrenShowing;
				} else {
					ret += "<A ";
					if(!ContextManager.isAccessible(req)) {
						ret += " class=fit-hidden ";
					}
					ret += "HREF=\"<SUB URLADD>&page=com.other.MainMenu&toggleClosed=1"+forwardPage+"\"><SUB sFilterClosedHidden></a> "+childrenShowing;
				}
			}
		}
		if(req != null) {
			Properties props = ContextManager.getGlobalProperties(req);
			if(props.get("enableProjectMask")!=null) {
				showProjectMaskOptions(req);
			}
		}
		return ret;
	}

	public static void showProjectMaskOptions(Request req) {
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		
		String ret = new String();
		if(req!=null) {
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			String origPage = req.getAttribute("page");
			if(origPage.endsWith("MainMenu") || origPage.endsWith("Login")
				|| origPage.endsWith("FilterBugs") || origPage.endsWith("MenuRedirect")) {
				ret += "<div style='display:inline-block;padding-left:25px;padding:10px;vertical-align:top;'>Project Mask: ";
				if(up.mProjectMaskSelected == null) 
					ret += "None";
				else 
					ret += escapeHtml(Util.vector2String(up.mProjectMaskSelected,","));
				
				ret += "&nbsp;&nbsp;<a class=fit-hidden href=\"#\" onclick=\"return toggleProjectMask();\">&laquo;&raquo;</a>&nbsp;&nbsp;</p></div>";
				
				Vector groupNames = (Vector)req.mLongTerm.get("group");
				Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
				
				ret += "<div id=projectMaskDiv style='border:2px solid black;display:none;text-align:right;background-color:#eeeeee;overflow:hidden;width:98%;padding:10px;'>"+
	
						"<div style='float:left;margin-left:50px;'>"+
						"<form action=\"<SUB URLADD>&xpage=com.other.MainMenu\" method=post><SUB HIDDENVAR><input type=hidden name=page value='com.other.MainMenu'>"+
						"<select style='width:200px' name=FilterMask_ProjectSelected multiple size=5>"+
						"<option value=_ALL "+(up.mProjectMaskSelected!=null && up.mProjectMaskSelected.contains("_ALL") ? "selected":"")+">None</option>"+
						"<option value=_ALL_BELOW "+(up.mProjectMaskSelected!=null && up.mProjectMaskSelected.contains("_ALL_BELOW") ? "selected":"")+">All Below</option>";
				for(int i = 0; up != null && up.mProjectMaskBase != null && i < up.mProjectMaskBase.size();i++) {
					String op = (String)up.mProjectMaskBase.elementAt(i);
					ret += "<option value='"+escapeHtml(op)+"'";
					if(up.mProjectMaskSelected != null && up.mProjectMaskSelected.contains(op))
						ret += " selected";
					ret += ">"+escapeHtml(op)+"</option>";
				}
				ret += "</select>&nbsp;"+"<br><input type=submit value=change></form></div>"+
					"<div style='float:left;margin-left:50px;text-align:left;'><a href='#' onclick='return toggleProjectMaskConfig()''>Configure Project List</a>"+
					"<div id=projectMaskConfigDiv style='display:none;padding:10px;border:1px solid black;overflow:hidden;'>"+
						"<div style='float:left'>Projects Available<br><select style='width:200px' id=masksAvailable multiple size=8>"+
							ci.getDropdown(req,ConfigInfo.PROJECT,null,null, Group.getProjectSetForGroups(groups), false)+"</select>&nbsp;"+
						"</div>"+
						"<div style='float:left; margin:20px;text-align:center;'>"+
							"<input type=button onclick='addToProjectMaskBase();' value=' &#8594; '><p>"+
							"<input type=button onclick='removeFromProjectMaskBase();' value=' &#8592; '><p>"+
							"<input type=button onclick='clearProjectMaskBase();' value='Clear'></p>"+
						"</div>"+
						"<div style='float:left'>Project Base "+
							"<div style='float:right;display:inline;'>"+
								"<input type=button onclick='projectBaseUp();' value=' &#8593; '>"+
								"<input type=button onclick='projectBaseDown();' value=' &#8595; '>"+
								"<input type=button onclick='projectBaseTop();' value=' &#8607; '>"+
								"<input type=button onclick='projectBaseBottom();' value=' &#8609; '>"+
								"</div><br>"+
							"<form id=FilterMaskConfigForm action=\"<SUB URL>\" method=post><SUB HIDDENVAR><input type=hidden name=page value='com.other.MainMenu'>" +
								"<select style='display:none' id=FilterMask_ProjectBase name=FilterMask_ProjectBase multiple><option val=x></option></select>"+
								"<select style='width:200px' id=FilterMask_ProjectSelected name=FilterMask_ProjectSelected multiple size=8>";
				for(int i = 0;up.mProjectMaskBase != null && i < up.mProjectMaskBase.size();i++) {
					String op = (String)up.mProjectMaskBase.elementAt(i);
					ret += "<option value='"+escapeHtml(op)+"'";
					if(up.mProjectMaskSelected!=null && up.mProjectMaskSelected.contains(op))
						ret += " selected";
					ret+=">"+escapeHtml(op)+"</option>";
				}			
				ret += "</select>&nbsp;"+
								"<br><input type=button onclick='return updateProjectMask();' value='Save New Project Base'></form></div></div></div></div>";
			}
		}
		req.mCurrent.put("FILTERMASKPROJECT", ret);
	}

	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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

	public static boolean checkSecurityBypass(Request req, BugStruct bs) {
		UserProfile up = null;
		if (req != null)
			up = (UserProfile)req.mLongTerm.get("userProfile");
		if (up==null) {
			try {
				up = ContextManager.getBugManager(req).getUserProfile((String)req.mLongTerm.get("login"));
			} catch(Exception ex) {}
		}
		
		if(ServerConstants.PASSIT) {
			HookupManager.getInstance().callHookup("com.other.FilterStruct.securityBypass", req, bs);
		
			if("TRUE".equals(req.mCurrent.get("PassitBypass"))) {
				return true;
			}
		}
		
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		Vector groups = Group.getGroupsFromGroupNames(req, groupNames);
		boolean groupBypassAssignedTo = false;
		boolean groupBypassEnteredBy = false;
		boolean groupBypassNotifyList = false;
		Vector groupBypassAssignedToGroup = new Vector();
		Vector groupBypassEnteredByGroup = new Vector();
		for (int i=0;i<groups.size();i++) {
			Group g = (Group)groups.elementAt(i);
			if (g.mSecurityBypassAssignedTo)
				groupBypassAssignedTo = true;
			if (g.mSecurityBypassEnteredBy)
				groupBypassEnteredBy = true;
			if (g.mSecurityBypassNotifyList)
				groupBypassNotifyList = true;
			if (g.mSecurityBypassAssignedToGroup)
				groupBypassAssignedToGroup.addElement(g.mGroupName);
			if (g.mSecurityBypassEnteredByGroup)
				groupBypassEnteredByGroup.addElement(g.mGroupName);
			
			// Campaign tracker: access is granted when the item's riding matches one of the user's groups
			Properties props0 = ContextManager.getGlobalProperties(0);
			if ("1".equals(props0.get("CampaignTracker"))) {
				if (bs.mContextId==0) {
					String riding = (String)bs.getUserField(27);
					if (riding!=null&&riding.length()>0) {
						try {
							long ridingId = Long.parseLong(riding.trim());
							BugManager ridingBm = ContextManager.getBugManager(1);
							BugStruct ridingBs = ridingBm.getBugFromBugTable(ridingId);
							if (ridingBs.mSubject.equals(g.mGroupName))
								return true;
						} catch(Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
				} else if (bs.mContextId == 1) {
					if (bs.mSubject.equals(g.mGroupName))
						return true;
				}
			}
		}
		
		Properties props = ContextManager.getGlobalProperties(req);
		if (up!=null) {
			if ((props.get("enableSecurityBypass")!=null||groupBypassAssignedTo)&&bs.mCurrentAssignedTo.equals(up.mLoginId))
				return true;
			if ((props.get("enableSecurityBypassEnteredBy")!=null||groupBypassEnteredBy)&&bs.mEnteredBy.equals(up.mLoginId))
				return true;
			if ((props.get("enableSecurityBypassNotify")!=null||groupBypassNotifyList)&&Util.listContains(bs.mNotifyList, up.mLoginId, ","))
				return true;
		}
		if (!groupBypassAssignedToGroup.isEmpty()) {
			UserProfile upEnteredBy = ContextManager.getBugManager(req).getUserProfile(bs.mCurrentAssignedTo);
			if (upEnteredBy!=null) {
				Vector upGroupnames = upEnteredBy.getGroups();
				for (int i=0;i<upGroupnames.size();i++) {
					Object groupName = upGroupnames.elementAt(i);
					if (groupBypassAssignedToGroup.contains(groupName)) return true;
				}
			}
		}
		if (!groupBypassEnteredByGroup.isEmpty()) {
			UserProfile upEnteredBy = ContextManager.getBugManager(req).getUserProfile(bs.mEnteredBy);
			if (upEnteredBy!=null) {
				Vector upGroupnames = upEnteredBy.getGroups();
				for (int i=0;i<upGroupnames.size();i++) {
					Object groupName = upGroupnames.elementAt(i);
					if (groupBypassEnteredByGroup.contains(groupName)) return true;
				}
			}
		}
		return false;
	}

	public boolean equals(Object obj) {
		if (obj==null || !(obj instanceof FilterStruct)) {
			return false;
		} else {
			FilterStruct fs2 = (FilterStruct)obj;
			if (mSystemFilter==fs2.mSystemFilter
					&&mBugId==fs2.mBugId
					&&equal(mSpNotNull, fs2.mSpNotNull)
					&&equal(mSpNull, fs2.mSpNull)
					&&equal(mSpFieldChanged, fs2.mSpFieldChanged)
					&&equal(mSpFieldUnchanged, fs2.mSpFieldUnchanged)
					&&equal(mSpExactMatch, fs2.mSpExactMatch)
					&&equal(mSpHasChildren, fs2.mSpHasChildren)
					&&equal(mSpShowFullGrouping, fs2.mSpShowFullGrouping)
					&&equal(mAssignedTo, fs2.mAssignedTo)
					&&equal(mLastModifiedBy, fs2.mLastModifiedBy)
					&&equal(mEnteredBy, fs2.mEnteredBy)
					&&equal(mStatus, fs2.mStatus)
					&&equal(mSubject, fs2.mSubject)
					&&equal(mBody, fs2.mBody)
					&&equal(mSearchString, fs2.mSearchString)
					&&equal(mSearchField, fs2.mSearchField)
					&&mSearchOr==fs2.mSearchOr
					&&mSearchCaseSensitive==fs2.mSearchCaseSensitive
					&&equal(mProject, fs2.mProject)
					&&equal(mArea, fs2.mArea)
					&&equal(mPriorityFlow, fs2.mPriorityFlow)					
					&&equal(mEnvironment, fs2.mEnvironment)
					&&equal(mVersion, fs2.mVersion)
					&&equal(mDateEntered, fs2.mDateEntered)
					&&mDateEnteredOp==fs2.mDateEnteredOp
					&&mPriority==fs2.mPriority
					&&mPriorityOp==fs2.mPriorityOp
					&&equal(mRequestedDueDate, fs2.mRequestedDueDate)
					&&equal(mActualCompletionDate, fs2.mActualCompletionDate)
					&&mActualCompletionDateOp==fs2.mActualCompletionDateOp
					&&mRequestedDueDateOp==fs2.mRequestedDueDateOp
					&&mActualHours==fs2.mActualHours
					&&mEstimatedHours==fs2.mEstimatedHours
					&&mParent==fs2.mParent
					&&mHideClosed==fs2.mHideClosed
					&&mClear==fs2.mClear) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean equal(Object ob1, Object ob2) {
		if (ob1==null) {
			if (ob2==null) return true;
			else return false;
		} else {
			return ob1.equals(ob2);
		}
	}

	private int nullHashcode(Object obj) {
		if (obj==null) return 0;
		else return obj.hashCode();
	}

	public int hashCode() {
		int hc = 0;
		hc+=nullHashcode(mSpNotNull);
		hc+=nullHashcode(mSpNull);
		hc+=nullHashcode(mSpFieldChanged);
		hc+=nullHashcode(mSpFieldUnchanged);
		hc+=nullHashcode(mSpExactMatch);
		hc+=(new Boolean(mSpHasChildren).hashCode());
		hc+=(new Boolean(mSpShowFullGrouping).hashCode());
		
		hc+=nullHashcode(mAssignedTo);
		hc+=nullHashcode(mLastModifiedBy);
		hc+=nullHashcode(mEnteredBy);
		hc+=nullHashcode(mStatus);
		hc+=nullHashcode(mSubject);
		hc+=nullHashcode(mBody);
		hc+=nullHashcode(mSearchString);
		hc+=nullHashcode(mSearchField);
		hc+=nullHashcode(mProject);
		hc+=nullHashcode(mArea);
		hc+=nullHashcode(mEnvironment);
		hc+=nullHashcode(mVersion);
		hc+=mPriority+mPriorityOp;
		hc+=nullHashcode(mDateEntered)+mDateEnteredOp;

		hc+=nullHashcode(mDateLastModified)+mDateLastModifiedOp;
		hc+=mElapsedTime+mElapsedTimeOp;
		hc+=nullHashcode(mRank);
		hc+=nullHashcode(mRank2);
		hc+=nullHashcode(mNotifyListSearch);
		hc+=nullHashcode(mEmailFlag);
		hc+=nullHashcode(mAttachments);
		hc+=mRejectedCount+mRejectedCountOp;
				
		hc+=nullHashcode(mActualCompletionDate)+mActualCompletionDateOp;
		hc+=nullHashcode(mRequestedDueDate)+mRequestedDueDateOp;
		hc+=mBugId;
		hc+=mParent;
		hc+=(int)mPercentComplete;
		hc+=(int)mEstimatedHours;
		hc+=(int)mActualHours;
		if (mHideClosed) hc+=1953;
		if (mClear) hc+=21345;
		return hc;
	}

	public String toString() {
		return toHtmlString(null);
	}
	
	// Copies a hashtable, cloning Vector values and recursively copying nested Hashtable values
	public static Hashtable deepHashClone(Hashtable in) {
		Hashtable clone = new Hashtable();
		Enumeration e = in.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = in.get(key);
			Object deepclone = null;
			if (value instanceof Vector)
				deepclone = ((Vector)value).clone();
			else if (value instanceof Hashtable)
				deepclone = deepHashClone((Hashtable)value);
			if (deepclone==null)
				clone.put(key,value);
			else
				clone.put(key, deepclone);
		}
		return clone;
	}
}
