/*
 * Holds a track number, field id and numeric id, printed as "track: id". The Object constructor
 * parses the id from its text.
 */
package com.other;

public class OtherTrackItemStruct
	{
	public String toString()
		{
		return mOtherTrack + ": " + mOtherId;
		}

	public OtherTrackItemStruct(int otherTrack, int otherFieldId, long otherId)
		{
		mOtherTrack = otherTrack;
		mOtherFieldId = otherFieldId;
		mOtherId = otherId;
		}
	
	public OtherTrackItemStruct(int otherTrack, int otherFieldId, Object otherId)
		{
		mOtherTrack = otherTrack;
		mOtherFieldId = otherFieldId;
		// If the text is not a whole number, mOtherId keeps its default of -1.
		try{
			mOtherId = Long.parseLong(otherId.toString());
		}catch(NumberFormatException nfe){}
		}

	int mOtherTrack = -1;
	int mOtherFieldId = -1;
	long mOtherId = -1;
	}
