package com.other;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Holds the search filter criteria and builds their display strings.
 */
public class FilterStruct
	implements Cloneable
{
	/**
	 * Unset criteria keep sentinel values. Ids, priorities and operator codes use -1; vectors,
	 * strings, dates and ranks use null; counts, hours, percent and elapsed time use 0. Each
	 * value, its second value and its Op, 2Op and AndOr codes form one criterion.
	 */
	public int mContextId=-1;

	public Vector mAssignedTo = null;
	public Vector mAssignedToGroup = null;
	public Vector mLastModifiedBy = null;
	public Vector mLastModifiedByGroup = null;
	public Vector mEnteredBy = null;
	public Vector mEnteredByGroup = null;
	public Vector mStatus = null;
	public String mSubject = null;
	public Vector mEnvironment = null;
	public String mVersion = null;
	public Vector mArea = null;
	public Vector mProject = null;
	public Vector mPriorityFlow = null;
	public int mPriority = -1; 
	public int mPriority2 = -1;
	public int mPriorityOp = -1;
	public int mPriority2Op = -1;
	public int mPriorityAndOr = -1;
	public RelativeDate mDateEntered = null;
	public RelativeDate mDateEntered2 = null;
	public int mDateEnteredOp = -1;
	public int mDateEntered2Op = -1;
	public int mDateEnteredAndOr = -1;
	public RelativeDate mDateLastModified = null;
	public RelativeDate mDateLastModified2 = null;
	public int mDateLastModifiedOp = -1;
	public int mDateLastModified2Op = -1;
	public int mDateLastModifiedAndOr = -1;
	
	public int mElapsedTime=0;
	public int mElapsedTime2=0;
	public int mElapsedTimeOp=-1;
	public int mElapsedTime2Op=-1;
	public int mElapsedTimeAndOr=-1;
	public int mElapsedTimeType=-1;
	
	public Double mRank=null;
	public Double mRank2=null;
	public int mRankOp=-1;
	public int mRank2Op=-1;
	public int mRankAndOr=-1;
	
	public String mNotifyListSearch=null;
	public String mAttachments = null;
	
	public int mRejectedCount=0;
	public int mRejectedCount2=0;
	public int mRejectedCountOp=-1;
	public int mRejectedCount2Op=-1;
	public int mRejectedCountAndOr=-1;
	
	public String mBugIdString = null;
	public String mBugId2String = null;
	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr= -1;
	
	public RelativeDate mActualCompletionDate = null;
	public RelativeDate mActualCompletionDate2 = null;
	public int mActualCompletionDateOp = -1;
	public int mActualCompletionDate2Op = -1;
	public int mActualCompletionDateAndOr = -1;
	
	public RelativeDate mRequestedDueDate = null;
	public RelativeDate mRequestedDueDate2 = null;
	public int mRequestedDueDateOp = -1;
	public int mRequestedDueDate2Op = -1;
	public int mRequestedDueDateAndOr = -1;
	
	public double mActualHours = 0.0;
	public double mActualHours2 = 0.0;
	public int mActualHoursOp = -1;
	public int mActualHours2Op = -1;
	public int mActualHoursAndOr = -1;
	
	public double mEstimatedHours = 0.0;
	public double mEstimatedHours2 = 0.0;
	public int mEstimatedHoursOp = -1;
	public int mEstimatedHours2Op = -1;
	public int mEstimatedHoursAndOr = -1;
	
	public long mParent = -1;
	public long mParent2 = -1;
	public int mParentOp = -1;
	public int mParent2Op = -1;
	public int mParentAndOr = -1;
	
	public double mPercentComplete = 0.0;
	public double mPercentComplete2 = 0.0;
	public int mPercentCompleteOp = -1;
	public int mPercentComplete2Op = -1;
	public int mPercentCompleteAndOr = -1;
	
	public String mBody = null;
	
	public String mFilterName=null;	
	
	/**
	 * Builds the display text for one filter field chosen by fieldNo. A number with no branch
	 * yields an empty string, and a null fieldNo throws on unboxing. Each branch writes its label
	 * even when its criterion is unset, so an unset field shows only the label, e.g. "Status = ".
	 */
	public String getBuiltinString(UserProfile up,Integer fieldNo,String vectorSeparator)
	{
		StringBuffer ret = new StringBuffer();		
		// This is always true here, so CURRENT_USER is always shown as the login placeholder.
		boolean convert=true;
		if (fieldNo.intValue()==3)// assigned to
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO)+" = ");
			if(mAssignedTo != null && mAssignedTo.size() > 0)
			{
				Vector temp = getVectorCopy(mAssignedTo);				
				// Only the first CURRENT_USER entry is replaced, since indexOf finds a single
				// match.
				int i = temp.indexOf("CURRENT_USER");
				if(i != -1 && convert)
					temp.setElementAt("<SUB login>",i);//get the CURRENT_USER login.				
				// Every element is followed by the separator, the last one included: ["a","b"]
				// with ";" prints "[a;b;]". Elements must be Strings or the cast throws
				// ClassCastException. With no separator, the Vector's own form "[a, b]" is used.
				if(vectorSeparator != null && vectorSeparator.length() > 0)
				{
					ret.append("[");
					for(int j=0; j<temp.size(); j++) {
						ret.append((String)temp.get(j));
						ret.append(vectorSeparator);
					}
					ret.append("]");
				}
				else
					ret.append(temp);
			}
			if(mAssignedToGroup != null && mAssignedToGroup.size() > 0)
			{
				Vector temp = getVectorCopy(mAssignedToGroup);				
				int i = temp.indexOf("CURRENT_GROUP");
				// Group substitution needs the last request. Without up or its request, the
				// CURRENT_GROUP marker is shown unchanged.
				if(i != -1 && convert && up != null && up.mLastRequest != null)
				{
					// Vector.toString gives "[x, y]", and the substring drops the brackets. The
					// marker therefore becomes "x, y" as one entry inside the outer list.
					Vector curGrp = (Vector)up.mLastRequest.mLongTerm.get("group");
					if(curGrp != null)
						temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length() - 1),i);//replace CURRENT_GROUP with actual values.		
				}
				ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO)+" = "+temp);
			}
		}
		else if (fieldNo.intValue()==19)//last modified by
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY)+" = ");
			if(mLastModifiedBy != null && mLastModifiedBy.size() > 0)
			{				
				Vector temp = getVectorCopy(mLastModifiedBy);				
				int i = temp.indexOf("CURRENT_USER");
				if(i != -1 && convert)
					temp.setElementAt("<SUB login>",i);
				ret.append(temp);
			}
			if(mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0)
			{
				Vector temp = getVectorCopy(mLastModifiedByGroup);				
				int i = temp.indexOf("CURRENT_GROUP");
				if(i != -1 && up != null && up.mLastRequest != null)
				{
					Vector curGrp = (Vector)up.mLastRequest.mLongTerm.get("group");
					if(curGrp != null)
						temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length() - 1),i);//replace CURRENT_GROUP with actual values.		
				}
				ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY)+" = "+temp);
			}
		}else if (fieldNo.intValue()==8)//entered by
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY)+" = ");
			if(mEnteredBy != null && mEnteredBy.size() > 0)
			{
				Vector temp = getVectorCopy(mEnteredBy);				
				int i = temp.indexOf("CURRENT_USER");
				if(i != -1 && convert)
					temp.setElementAt("<SUB login>",i);
				ret.append(temp);
			}
			if(mEnteredByGroup != null && mEnteredByGroup.size() > 0)
			{
				Vector temp = getVectorCopy(mEnteredByGroup);				
				int i = temp.indexOf("CURRENT_GROUP");
				if(i != -1 && up != null && up.mLastRequest != null)
				{
					Vector curGrp = (Vector)up.mLastRequest.mLongTerm.get("group");
					if(curGrp != null)
						temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length() - 1),i);//replace CURRENT_GROUP with actual values.		
				}
				ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY)+" = "+temp);
			}
		}else if (fieldNo.intValue()==5)// status
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.STATUS)+" = ");
			if(mStatus != null && mStatus.size() > 0)
				ret.append(mStatus);
		}else if (fieldNo.intValue()==2)// subject
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.SUBJECT)+" ~ ");
			if(mSubject != null && mSubject.length() > 0)
				ret.append(mSubject);
		}
		else if (fieldNo.intValue()==22)// body
		{
			ret.append("<SUB sDescription>"+" ~ ");
			if(mBody != null && mBody.length() > 0)
				ret.append(mBody);
		}else if (fieldNo.intValue()==12)// environment
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT)+" = ");
			if(mEnvironment != null && mEnvironment.size() > 0)
				ret.append(mEnvironment);	
		}else if (fieldNo.intValue()==11)// version
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.VERSION)+" ~ ");
			if(mVersion != null && mVersion.length() > 0)
				ret.append(mVersion);
		}else if (fieldNo.intValue()==9)// project
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PROJECT)+" = ");
			if(mProject != null && mProject.size() > 0)
				ret.append(mProject);
		}
		else if (fieldNo.intValue()==6)// priority
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY)+" = ");
			if(mPriorityFlow != null && mPriorityFlow.size() > 0)
			{
				// mContextId selects the configuration whose priority table maps each stored flow
				// key to its display name.
				Hashtable pri = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PRIORITY);
				Vector priorityStrings = new Vector();		
				for(int i=0; i<mPriorityFlow.size(); i++) {
					// A lookup that throws is skipped, so the list can be shorter than
					// mPriorityFlow. A key with no table entry adds null, which prints as "null".
					try {
						priorityStrings.addElement(pri.get(mPriorityFlow.elementAt(i)));
					} catch(Exception e) {};
				}
				ret.append(priorityStrings);
			}
			// -1 marks an unset bound. The second bound is shown only when the first is set.
			if(mPriority != -1)
			{
				ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY)+" "+opstring(mPriorityOp)+" "+mPriority);
				if(mPriority2 != -1)
					ret.append(" "+andOrString(mPriorityAndOr)+" "+opstring(mPriority2Op)+" "+mPriority2);	
			}
		}
		else if (fieldNo.intValue()==10)// area
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.AREA)+" = ");
			if(mArea != null && mArea.size() > 0)
				ret.append(mArea);
		}
		else if (fieldNo.intValue()==7)//date entered
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE)+" ");
			if(mDateEntered != null)
			{
				SimpleDateFormat sdf;
				// A nonzero same-day offset means the date carries a time of day, so the date-time
				// format is used. The same format is then used for both bounds.
				if (mDateEntered.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mDateEnteredOp,true)+" "+sdf.format(mDateEntered.getDate(up)));
				if(mDateEntered2 != null)
					ret.append(" "+andOrString(mDateEnteredAndOr)+" "+opstring(mDateEntered2Op,true)+" "+sdf.format(mDateEntered2.getDate(up)));		
			}
		}
		else if (fieldNo.intValue()== 4)//date last mod
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED)+" ");
			if(mDateLastModified != null)
			{
				SimpleDateFormat sdf;
				if (mDateLastModified.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mDateLastModifiedOp,true)+" "+sdf.format(mDateLastModified.getDate(up)));
				if(mDateLastModified2 != null)
					ret.append(" "+andOrString(mDateLastModifiedAndOr)+" "+opstring(mDateLastModified2Op,true)+" "+sdf.format(mDateLastModified2.getDate(up)));	
			}
		}else if (fieldNo.intValue()== 24)//Elapsed Time
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME)+" ");
			// Zero or below counts as unset, so a bound of 0 is never displayed. The unit text
			// follows the number with no space: 5 is printed directly followed by the string for
			// mElapsedTimeType.
			if(mElapsedTime > 0)
			{
				ret.append(opstring(mElapsedTimeOp)+" "+mElapsedTime+getElapsedTimeString(mElapsedTimeType));
				if(mElapsedTime2 > 0)
					ret.append(" "+andOrString(mElapsedTimeAndOr)+" "+opstring(mElapsedTime2Op)+" "+mElapsedTime2+getElapsedTimeString(mElapsedTimeType));
			}
		}
		else if(fieldNo.intValue()== 28)//Rank
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.RANK)+" ");
			if(mRank != null)
			{
				ret.append(MainMenu.mTitleTable.get(MainMenu.RANK)+" "+opstring(mRankOp)+" "+mRank);
				if(mRank2 != null)
					ret.append(" "+andOrString(mRankAndOr)+" "+opstring(mRank2Op)+" "+mRank2);
			}
		}
		else if (fieldNo.intValue()== 25)// notify list
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.NOTIFYLIST)+" ~ ");
			if(mNotifyListSearch != null && mNotifyListSearch.length() > 0)
				ret.append(mNotifyListSearch);
		}else if (fieldNo.intValue()== 23)// attachments
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS)+" ~ ");
			if(mAttachments != null && mAttachments.length() > 0)
				ret.append(mAttachments);
		}
		else if (fieldNo.intValue()== 27)// rejected count
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.REJECTEDCOUNT)+" ");
			// A zero count is likewise treated as no criterion.
			if(mRejectedCount > 0)
			{
				ret.append(opstring(mRejectedCountOp)+" "+mRejectedCount);
				if(mRejectedCount2 > 0)
					ret.append(" "+andOrString(mRejectedCountAndOr)+" "+opstring(mRejectedCount2Op)+" "+mRejectedCount2);
			}
		}else if (fieldNo.intValue()== 14)//actual completion date
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALCOMPLETIONDATE)+" ");
			if(mActualCompletionDate != null)
			{
				SimpleDateFormat sdf;
				if (mActualCompletionDate.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mActualCompletionDateOp,true)+" "+sdf.format(mActualCompletionDate.getDate(up)));
				if(mActualCompletionDate2 != null)
					ret.append(" "+andOrString(mActualCompletionDateAndOr)+" "+opstring(mActualCompletionDate2Op,true)+" "+sdf.format(mActualCompletionDate2.getDate(up)));	
			}
		}else if (fieldNo.intValue()== 13)//requested due date
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.REQUESTEDDUEDATE)+" ");
			if(mRequestedDueDate != null)
			{
				SimpleDateFormat sdf;
				if (mRequestedDueDate.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mRequestedDueDateOp,true)+" "+sdf.format(mRequestedDueDate.getDate(up)));
				if(mRequestedDueDate2 != null)
					ret.append(" "+andOrString(mRequestedDueDateAndOr)+" "+opstring(mRequestedDueDate2Op,true)+" "+sdf.format(mRequestedDueDate2.getDate(up)));	
			}
		}else if (fieldNo.intValue()== 15)//estimated hours
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ESTIMATEDHOURS)+" ");
			// Hours use 0.0 as unset, so a bound of exactly zero is not shown. The same rule
			// applies to actual hours and percent complete.
			if(mEstimatedHours > 0)
			{
				ret.append(opstring(mEstimatedHoursOp)+" "+mEstimatedHours);
				if(mEstimatedHours2 > 0)
					ret.append(" "+andOrString(mEstimatedHoursAndOr)+" "+opstring(mEstimatedHours2Op)+" "+mEstimatedHours2);
			}
		}else if (fieldNo.intValue()== 16)//actual hours
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALHOURS)+" ");
			if(mActualHours > 0)
			{
				ret.append(opstring(mActualHoursOp)+" "+mActualHours);
				if(mActualHours2 > 0)
					ret.append(" "+andOrString(mActualHoursAndOr)+" "+opstring(mActualHours2Op)+" "+mActualHours2);
			}
		}
		else if (fieldNo.intValue()== 17)//% complete
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PERCENTCOMPLETE)+" ");
			if(mPercentComplete > 0)
			{
				ret.append(opstring(mPercentCompleteOp)+" "+mPercentComplete);
				if(mPercentComplete2 > 0)
					ret.append(" "+andOrString(mPercentCompleteAndOr)+" "+opstring(mPercentComplete2Op)+" "+mPercentComplete2);
			}
		}
		else if (fieldNo.intValue()== 1)//id 
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ID)+" ");
			if(mBugId != -1)
			{
				String idString = ""+mBugId;
				// When the id's text form is kept, it is shown in place of the parsed number.
				if (mBugIdString!=null)
					idString=mBugIdString;
				
				ret.append(opstring(mBugIdOp)+" "+idString);
				if(mBugId2 != -1)
				{
					String id2String = ""+mBugId2;
					if (mBugId2String!=null)
						id2String=mBugId2String;
					ret.append(" "+andOrString(mBugIdAndOr)+" "+opstring(mBugId2Op)+" "+id2String);
				}
			}
		}
		else if (fieldNo.intValue()== 18)//parent
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PARENT)+" ");
			if(mParent != -1)
			{
				ret.append(opstring(mParentOp)+" "+mParent);
				if(mParent2 != -1)
					ret.append(" "+andOrString(mParentAndOr)+" "+opstring(mParent2Op)+" "+mParent2);
			}
		}
		return ret.toString();
	}
	 
	
	/* If the filter is CURRENT_USER convert it to the logged in user value */
	public String getFilterName(UserProfile up)
	{
		// Returned when no name is set. It is also returned when the name holds only CURRENT_GROUP
		// and up is null.
		String filterName = "--";
		if (mFilterName!=null)
		{
	 		if(mFilterName.indexOf("CURRENT_USER") < 0 && mFilterName.indexOf("CURRENT_GROUP") < 0)
			{
				filterName = mFilterName;
			}
			else
			{
				if(mFilterName.indexOf("CURRENT_USER") >= 0)
					filterName = StringUtil.replace(mFilterName,"CURRENT_USER","<SUB login>");
				if(mFilterName.indexOf("CURRENT_GROUP") >= 0 && up != null)
				{
					Vector groups = up.getGroups();
					// The "[a, b]" form of the group list is trimmed to "a, b" before it replaces
					// the marker.
					filterName = StringUtil.replace(mFilterName,"CURRENT_GROUP",groups.toString().substring(1,groups.toString().length() - 1));							
				}
	 		}
		}
		return filterName;
	}
	
}
