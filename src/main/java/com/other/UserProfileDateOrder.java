/*
 * Comparer over UserProfile objects with a settable key and direction. Only DEFAULT_SORT_KEY has
 * an ordering, by last request time.
 */
package com.other;

public class UserProfileDateOrder implements Comparer, Cloneable {

	public static int UNSET_SORT_KEY = -1;
	public static int DEFAULT_SORT_KEY = 1;
	private int sortKey;
	private boolean reverse=false;


	public UserProfileDateOrder() {
		sortKey = DEFAULT_SORT_KEY;
	}
	public void setReverse(boolean flipped) {
		reverse=flipped;
	}
	public UserProfileDateOrder(int sortKey) {
		this.sortKey = sortKey;
	}
	public void setSortKey(int key){
		sortKey=key;
	}
	public int getSortKey(){
		return sortKey;
	}	
	/**
	 * Key 1 compares mLastRequestDate, so older requests come first. Any other key leaves res at
	 * 0, so every pair ties. Reverse negates the result.
	 */
	private int compareByKey(Object o1, Object o2, int fieldType, boolean reverse){
		int res=0;
		UserProfile up1=(UserProfile)o1;
		UserProfile up2=(UserProfile)o2;
		if (fieldType==UserProfileDateOrder.DEFAULT_SORT_KEY){
			long bt1 = up1.mLastRequestDate;
			long bt2 = up2.mLastRequestDate;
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
		if (reverse) {return res *-1;}
		else return res;
	}

	public int compare(Object o1, Object o2) {
		return compareByKey(o1,o2,sortKey,reverse);
	}
	public String toString(){
		StringBuffer b = new StringBuffer("");
		b.append("sort: "+sortKey+"\n");
		if (reverse) b.append("reverse\n");
		return b.toString();
	}	

}
