/*
 * Comparer for BugStruct objects that sorts by one primary field and up to five secondary fields,
 * each with its own direction. addSortField promotes a field to primary and pushes the old primary
 * onto the front of the secondary list. compare checks the primary, then the secondaries in slot
 * order until one differs. Field codes come from MainMenu constants, and any code not matched
 * there is handled as a user field. The whole state round-trips through serialize and load as
 * twelve text lines.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/** 
 * defined sorts: id, subject, assignedTo, lastModfiedBy, dateLastModified, status, enteredDate, enteredBy, project, area, version,
 * environment, priority, elapsedTime, attachments
 */
public class BugSortOrder implements Comparer, Cloneable {

	public static int UNSET_SORT_KEY = -1;
	/**
	 * Context used to resolve user tag strings for assigned-to, last-modified-by and user-list
	 * fields.
	 */
	public int contextId=-1;		// NEEDED FOR SORTING
	private int sortField;
	private boolean reverse=false;
	/**
	 * Parallel to secondarySortFields: slot i holds the direction of secondary field i, and slot 0
	 * holds the most recently demoted primary.
	 */
	private boolean [] reverseFlags = {true,true,true,true,true};
	private int [] secondarySortFields = { UNSET_SORT_KEY,UNSET_SORT_KEY,UNSET_SORT_KEY,UNSET_SORT_KEY,UNSET_SORT_KEY	};

	private boolean dirty = false;
	public BugSortOrder(int contextId) {
		this.contextId = contextId;
		sortField = MainMenu.ID.intValue();
	}
	public BugSortOrder(int c, int sortField) {
		this.contextId = c;
		this.sortField = sortField;
	}	
	public void setReverse(boolean flipped) {
		reverse=flipped;
	}
	/**
	 * Choosing the current primary again only flips its direction. Otherwise the five slots shift
	 * down one place, dropping slot 4, any shifted copy of the new field is cleared so it is not
	 * sorted twice, and the old primary with its direction lands in slot 0. Example: primary 1
	 * with slots [5,-1,-1,-1,-1]; adding 5 gives primary 5 with slots [1,-1,-1,-1,-1]. Cleared
	 * slots leave gaps, which compare skips.
	 */
	public void addSortField(int sortField){
		// already set? exchange directions
		if (this.sortField == sortField){
			reverse = !reverse;
			return;
		}else{
			// merge this sort into secondary list
			
			for (int i=4;i>0;i--){
				secondarySortFields[i] = secondarySortFields[i-1];
				reverseFlags[i] = reverseFlags[i-1];
				if (secondarySortFields[i]==sortField){ 
					secondarySortFields[i] = UNSET_SORT_KEY;
				}
			}
			secondarySortFields[0] = this.sortField;
			reverseFlags[0] = reverse;
			this.sortField = sortField;
		}
	}
	/**
	 * Get top level order field
	 */
	public int getSortField(){
		return sortField;
	}
	/**
	 * Returns -1, 0 or 1 for the given field, negated when reverse is set. Subject and attachment
	 * text compare lower-cased, while assigned-to and last-modified-by compare by user tag
	 * strings.
	 */
	private int compareByField(Object o1, Object o2, int fieldType, boolean reverse){
		int res=0;
		BugStruct b1=(BugStruct)o1;
		BugStruct b2=(BugStruct)o2;
		if (fieldType==MainMenu.ID.intValue()){
			if (b1.mId<b2.mId){
				res=-1;
			} else if (b1.mId==b2.mId){
				res=0;
			} else {
				res=1;
			}
		} else if (fieldType==MainMenu.SUBJECT.intValue()){
			res = compareStrings(b1.mSubject.toLowerCase(),b2.mSubject.toLowerCase());
		} else if (fieldType==MainMenu.ASSIGNEDTO.intValue()){
			res = compareStrings(UserProfile.getTagString(b1.mCurrentAssignedTo, contextId),
					             UserProfile.getTagString(b2.mCurrentAssignedTo, contextId));
		} else if (fieldType==MainMenu.LASTMODIFIEDBY.intValue()){
			res = compareStrings(UserProfile.getTagString(b1.mLastModifiedBy, contextId),
		                         UserProfile.getTagString(b2.mLastModifiedBy, contextId));
		} else if (fieldType==MainMenu.DATELASTMODIFIED.intValue()){
			long bt1 = b1.mDateLastModified.getTime();
			long bt2 = b2.mDateLastModified.getTime();
			if (bt1 < bt2) {
				res=-1;
			}
			else if (bt1 == bt2){
				res=0;
			}
			else{
				res=1;
			}
		}
		else if (fieldType==MainMenu.STATUS.intValue()){
		    res = compareStrings(b1.mCurrentStatus,b2.mCurrentStatus);
		}
		else if (fieldType==MainMenu.ENTEREDDATE.intValue()){
			long bt1 = b1.mDateEntered.getTime();
			long bt2 = b2.mDateEntered.getTime();
			if (bt1 < bt2) {
				res=-1;
			}
			else if (bt1 == bt2){
				res=0;
			}
			else{
				res=1;
			}		   
		}
		else if (fieldType==MainMenu.ENTEREDBY.intValue()){
		    res = compareStrings(b1.mEnteredBy,b2.mEnteredBy);
		}
		else if (fieldType==MainMenu.PROJECT.intValue()){
		    res = compareStrings(b1.mProject,b2.mProject);
		}
		else if (fieldType==MainMenu.AREA.intValue()){
		    res = compareStrings(b1.mArea,b2.mArea);
		}
		else if (fieldType==MainMenu.VERSION.intValue()){
		    res = compareStrings(b1.mVersion,b2.mVersion);
		}
		else if (fieldType==MainMenu.ENVIRONMENT.intValue()){
		    res = compareStrings(b1.mEnvironment,b2.mEnvironment);
		}
		else if (fieldType==MainMenu.PRIORITY.intValue()){
			int i1 = b1.mPriority;
			int i2 = b2.mPriority;
			if (i1 < i2) {
				res=-1;
			}
			else if (i1 == i2){
				res=0;
			}
			else{
				res=1;
			}		   
		}
		else if (fieldType==MainMenu.ELAPSEDTIME.intValue()){
			int i1 = BugManager.getElapsedTime(b1);
			int i2 = BugManager.getElapsedTime(b2);
			if (i1 < i2) {
				res=-1;
			}
			else if (i1 == i2){
				res=0;
			}
			else{
				res=1;
			}	
		}
		else if (fieldType==MainMenu.RANK.intValue()){
			double  i1 = b1.getRank();
			double  i2 = b2.getRank();
			if (i1 < i2) {
				res=-1;
			}
			else if (i1 == i2){
				res=0;
			}
			else{
				res=1;
			}	
		}

		else if (fieldType==MainMenu.REJECTEDCOUNT.intValue()){
			if (b1.mRejectedCount < b2.mRejectedCount) {
				res=-1;
			}
			else if (b1.mRejectedCount == b2.mRejectedCount){
				res=0;
			}
			else{
				res=1;
			}
		}
		else if (fieldType==MainMenu.REQUESTEDDUEDATE.intValue()){
			res = compareDates(b1.mRequestedDueDate, b2.mRequestedDueDate);
		}
		else if (fieldType==MainMenu.ACTUALCOMPLETIONDATE.intValue()){
			res = compareDates(b1.mActualCompletionDate, b2.mActualCompletionDate);
		}
		else if (fieldType==MainMenu.ESTIMATEDHOURS.intValue()){
			res = compareDoubles(b1.mEstimatedHours, b2.mEstimatedHours);
		}
		else if (fieldType==MainMenu.ACTUALHOURS.intValue()){
			res = compareDoubles(b1.mActualHours, b2.mActualHours);
		}
		else if (fieldType==MainMenu.PERCENTCOMPLETE.intValue()){
			res = compareDoubles(b1.mPercentComplete, b2.mPercentComplete);
		}
		else if (fieldType==MainMenu.PARENT.intValue()){
			res = compareDoubles(b1.mParent,b2.mParent);
		}
		else if (fieldType==MainMenu.ATTACHMENTS.intValue()){
			res = compareStrings(ModifyBug.getAttachText(""+b1.mId,b1.mContextId).toLowerCase(),
								ModifyBug.getAttachText(""+b2.mId,b2.mContextId).toLowerCase() );
		}
		else {
			// user field
			res = compareUserField(b1,b2,fieldType);
			
		}
		if (reverse) return res *-1;
		else return res;
	}
	/**
	 * Compare two user fields, handle the different types correctly
	 */
	private  int compareUserField(BugStruct b1, BugStruct b2, int fieldId){
		// User field codes are offset by 100, so code 103 reads user field 3 from both bugs and
		// from the bug manager of b1's context.
		Object o1 = b1.getUserField(fieldId-100);
		Object o2 = b2.getUserField(fieldId-100);
		// check null fields 
		if (o1 == null && o2 == null) return 0;
		if (o1 == null) return -1;
		if (o2 == null) return 1;
		UserField u = ContextManager.getBugManager(b1.mContextId).getField(fieldId-100);
		// Without a field definition the two values compare as strings.
		if (u == null){
			return o1.toString().compareTo(o2.toString());
		}
		// numeric field types
		if (u.mType == UserField.DATE_TYPE || u.mType == UserField.NUMBER_TYPE || u.mType == UserField.PRIORITY_LADDER){
			// Date, number and priority-ladder values compare numerically when both parse as
			// doubles. If either fails to parse, control falls through to the string comparison at
			// the end.
			try{
				Double d1 = Double.valueOf(o1.toString());
				Double d2 = Double.valueOf(o2.toString());
				return compareDoubles(d1.doubleValue(),d2.doubleValue());
			} catch (NumberFormatException nfe){
				// not a numeric so compare as a string.
			}
		} else if (u.mMultiSelect){
			// size of vector

			Vector v1=null,v2=null;
			// A value that is not a Vector fails the cast and is wrapped in a one-element Vector,
			// so a single value counts as size 1.
			try {
				v1 = (Vector)o1;
			} catch (Exception e){}
			try {
				v2 = (Vector)o2;
			} catch (Exception e){}
			if (v1 == null){
				v1 = new Vector();
				v1.addElement(o1);
			}
			if (v2 == null){
				v2 = new Vector();
				v2.addElement(o2);
			}
			if(v1.size()!=v2.size()){
				// Differing sizes compare as decimal strings, so size 10 sorts before size 9.
				// Equal sizes fall through to comparing the values' strings.
				return (""+v1.size()).compareTo(""+v2.size());
			}
		} else if (u.mType == UserField.USER_LIST_TYPE){
			return compareStrings(UserProfile.getTagString(o1.toString(), contextId), UserProfile.getTagString(o2.toString(), contextId));

		}
		// just compare them using their string values
		return o1.toString().compareTo(o2.toString());
	}
	
	// null or empty strings sort first
	private  int compareStrings(String s1, String s2){
		if ( (s1 == null || s1.equals("")) && (s2 == null || s2.equals(""))) return 0;
		if (s1 == null || s1.equals("")) return -1;
		if (s2 == null || s2.equals("")) return 1;
		// Non-empty values compare case-sensitively by character code.
		return s1.compareTo(s2);
	}	
	private  int compareDoubles(double d1, double d2){
		int i;
		if (d1 < d2) return -1;
		if (d1 == d2) return 0;
		else return 1;
	}

	/**
	 * A null date counts as time 0, so it sorts before any later date.
	 */
	private  int compareDates(Date d1, Date d2){
		int i;
		long l1=0,l2=0;
		if (d1 != null) l1=d1.getTime();
		if (d2 != null) l2=d2.getTime();

		if (l1 < l2) return -1;
		if (l1 == l2) return 0;
		else return 1;
	}



 
 	/**
 	 * Returns the primary field first, then each set secondary field in slot order, skipping empty
 	 * slots.
 	 */
 	public Vector getSortFields(){
 		Vector rv = new Vector();
 		rv.addElement(new Integer(this.sortField));
 		for (int i=0;i<this.secondarySortFields.length;i++){
 			if (secondarySortFields[i] != UNSET_SORT_KEY){
 				rv.addElement(new Integer(this.secondarySortFields[i]));
 			}
 		}
 		return rv;
 	}
		/**
		 * A secondary is tried only while every earlier comparison has tied, and each one uses its
		 * own direction flag.
		 */
		public int compare(Object o1, Object o2) {
		int result=compareByField(o1,o2,sortField,reverse);
		for (int i=0;result == 0 && i<5;i++){
			if (this.secondarySortFields[i] != UNSET_SORT_KEY){
				result=compareByField(o1,o2,secondarySortFields[i],reverseFlags[i]);
			}
		}
		return result;		
	}
	/**
	 * contextId is not compared, so orders from different contexts with the same fields and
	 * directions are equal.
	 */
	public boolean equals(Object o){
		if (o == null || !(o instanceof BugSortOrder)) return false;	
		BugSortOrder b2 = (BugSortOrder)o;
		for (int i=0;i<5;i++){
			if (b2.secondarySortFields[i] != secondarySortFields[i]) return false;
		}
		for (int i=0;i<5;i++){
			if (b2.reverseFlags[i] != reverseFlags[i]) return false;
		}		
		if (this.sortField != b2.sortField) return false;
		if (this.reverse != b2.reverse) return false;   			
		return true;			
	}
	/**
	 * Built only from fields that equals also compares, so equal orders hash alike. Example:
	 * primary 3 with slots [1,-1,-1,-1,-1], not reversed, gives 3 + 10*1 + (11+12+13+14)*-1 = -37;
	 * reversed, the shift doubles it to -74.
	 */
	public int hashCode(){
		int h=0;
		h+=this.sortField;
		for (int i=0;i<5;i++){
			h += (i+10)*secondarySortFields[i];
		}
		if (reverse) h<<=1;
		return h;
	}
	/**
	 * Lists secondaries from slot 4 down to slot 0, then the primary, showing only codes above
	 * zero.
	 */
	public String toString(){
		StringBuffer b = new StringBuffer("");
		for (int i=4;i>=0;i--){
			if (secondarySortFields[i] > 0) b.append("sort: "+secondarySortFields[i]+"\n");
		}
		if (sortField > 0) b.append("sort: "+sortField+"\n");
		if (reverse) b.append("reverse: \n");
		return b.toString();
	}	
	
	/**
	 * Serialize the sort order as text, one value per line
	 * 
	 * @return the serialized text
	 */
	public String serialize(){
		// Writes the primary, its direction, then a field and direction for each of the five
		// slots. load reads the same order, so the two must change together.
		StringBuffer xml = new StringBuffer();
		xml.append(sortField);
		xml.append("\n"+reverse);
		for (int i=0; i< secondarySortFields.length;i++){
			xml.append("\n"+secondarySortFields[i]);
			xml.append("\n"+reverseFlags[i]);
		}		
		xml.append("\n");
		return xml.toString();
	}
	
	/**
	 * Load from serialized format.
	 * @param fr
	 * @throws IOException
	 */
	public void load(BufferedReader fr) throws IOException {
		// Expects the twelve lines serialize writes. A missing or non-numeric field line makes
		// parseInt throw NumberFormatException, and a direction line other than true, ignoring
		// case, reads as false.
		sortField = Integer.parseInt(fr.readLine());
		reverse = Boolean.valueOf(fr.readLine()).booleanValue();	
		for (int i=0;i< secondarySortFields.length;i++){
			secondarySortFields[i] = Integer.parseInt(fr.readLine());
			reverseFlags[i] = Boolean.valueOf(fr.readLine()).booleanValue();
		}
	}	

		/**
		 * Copies values into the new arrays made by the constructor, so the clone and the original
		 * can change independently. The constructor's default primary is overwritten here.
		 */
		public Object clone() throws CloneNotSupportedException {
			BugSortOrder b = new BugSortOrder(contextId);
			b.sortField = sortField;
			b.reverse = reverse;	
			for (int i=0;i< secondarySortFields.length;i++){
				b.secondarySortFields[i] = secondarySortFields[i];
				b.reverseFlags[i] = reverseFlags[i];
			}			
			return b;
		}	
	
/**
 * test comparisons and cloning
 * 
 * @param args
 */
	public static void main(String[] args) {
		// Builds an order by flipping and promoting fields and then clones it. It prints both with
		// their equality, then changes only the clone to show the copies are independent.
		try {
			BugSortOrder bugId = new BugSortOrder(0);
			bugId.setReverse(true);
			bugId.addSortField(1);
			bugId.addSortField(1);
			bugId.addSortField(5);
			bugId.addSortField(5);
			bugId.addSortField(1);
			BugSortOrder bugId2 = (BugSortOrder)bugId.clone();
			System.err.println("BC: "+bugId+"BC2:"+bugId2 + " "+bugId.equals(bugId2));
			bugId2.addSortField(5);
			System.err.println("BC: "+bugId+"BC2:"+bugId2 + " "+bugId.equals(bugId2));
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
}
}
