/*
 * Holds one color coding rule set (an id, a field number, a type code and a list of codes) and
 * converts it to and from a line-based text form. decodeColorCodeInfo reads that text from a
 * reader and rebuilds mCodes, and toString (also returned by encodeColorCodeInfo) writes the same
 * layout back, so both sides must change together. In each code, the lines that come before the
 * highlight fields depend on mType. getType finds the type code for mField, either from the static
 * table or, for custom fields, from the field definitions of the context in mContextId.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class stores information about color coded rows
 * and converts it to and from a raw data format that
 * is stored and transfered as a String object.
 */

public class ColorCodeStruct implements Cloneable{

	/**
	 * Stays -1 until an Id line is decoded; toString also builds the filename from it.
	 */
	public long mColorCodeId = -1;
	public Integer mField;
	/**
	 * Selects the per-code line layout in both decoding and encoding, so a Type line must be read
	 * before any CODE block, because the code calls mType.intValue() there.
	 */
	public Integer mType=null;
	/**
	 * Filled from the Filename line, but toString does not write it back; it writes a name built
	 * from the id instead.
	 */
	public String mFilename;
	/**
	 * Each element is a Hashtable keyed by "value", "value1", "value2", "op1", "op2", "andOr",
	 * "groupValue", "highlightFields", "color", "css", "wholeRow" and "priority", filled according
	 * to mType.
	 */
	public Vector mCodes=null;
	/**
	 * Must be set before decoding and before getType, since both use it to reach per-context
	 * profile and field data.
	 */
	public int mContextId=-1;
	public boolean mTypeChanged=false;
	
	/**
	 * Maps the built-in field constants to the type codes that getType returns for field numbers
	 * up to 29.
	 */
	public static Hashtable mFieldTypes = new Hashtable();
	static{
		// Any exception while filling the table goes to ExceptionHandler instead of failing class
		// loading; entries already put stay in the table.
		try{
			mFieldTypes.put(MainMenu.ID, new Integer(4));
			mFieldTypes.put(MainMenu.SUBJECT, new Integer(3));
			mFieldTypes.put(MainMenu.ASSIGNEDTO, new Integer(6));
			mFieldTypes.put(MainMenu.DATELASTMODIFIED, new Integer(5));
			mFieldTypes.put(MainMenu.STATUS, new Integer(2));
			mFieldTypes.put(MainMenu.PRIORITY, new Integer(4));
			mFieldTypes.put(MainMenu.ENTEREDDATE, new Integer(5));
			mFieldTypes.put(MainMenu.ENTEREDBY, new Integer(6));
			mFieldTypes.put(MainMenu.PROJECT, new Integer(2));
			mFieldTypes.put(MainMenu.AREA, new Integer(2));
			mFieldTypes.put(MainMenu.VERSION, new Integer(3));
			mFieldTypes.put(MainMenu.ENVIRONMENT, new Integer(2));
			mFieldTypes.put(MainMenu.REQUESTEDDUEDATE, new Integer(5));
			mFieldTypes.put(MainMenu.ACTUALCOMPLETIONDATE, new Integer(5));
			mFieldTypes.put(MainMenu.ESTIMATEDHOURS, new Integer(4));
			mFieldTypes.put(MainMenu.ACTUALHOURS, new Integer(4));
			mFieldTypes.put(MainMenu.PERCENTCOMPLETE, new Integer(4));
			mFieldTypes.put(MainMenu.PARENT, new Integer(4));
			mFieldTypes.put(MainMenu.LASTMODIFIEDBY, new Integer(6));
			mFieldTypes.put(MainMenu.FIRSTDESCRIPTION, new Integer(3));
			mFieldTypes.put(MainMenu.LASTDESCRIPTION, new Integer(3));
			mFieldTypes.put(MainMenu.ATTACHMENTS, new Integer(3));
			mFieldTypes.put(MainMenu.ELAPSEDTIME, new Integer(4));
			mFieldTypes.put(MainMenu.NOTIFYLIST, new Integer(3));
			mFieldTypes.put(MainMenu.REJECTEDCOUNT, new Integer(4));
			mFieldTypes.put(MainMenu.RANK, new Integer(4));
		}catch(Exception e){
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * Starts with an empty code list so that toString works before any decoding.
	 */
	public ColorCodeStruct(){
		mCodes = new Vector();
	}
	
	// this is a key function here
	// it reads the color code information from the reader
	// and stores it in the object.
	public void decodeColorCodeInfo(BufferedReader br) throws IOException {
		// Replaces any previous codes, so decoding the same object twice does not mix rule sets.
		mCodes = new Vector();
		String line = br.readLine();
		// find id
		// it should be the _first_ line
		// and it should be 'Id: ' ...
		if(line != null){
			// The first line is taken as the id whatever its prefix: for "Id: 12", indexOf(":") is
			// 2, so substring(4) gives "12".
			mColorCodeId = new Long(line.substring(line.indexOf(":") + 2)).longValue();
		}
		// Built once per decode and used only to parse type 5 dates that are not plain millisecond
		// numbers.
		UserProfile t_up = new UserProfile( mContextId );
		while((line = br.readLine()) != null){
			// skip empty line
			if(line.trim().length() == 0)continue;
			// A later Id line overrides the id taken from the first line.
			if(line.indexOf("Id: ") == 0){
				mColorCodeId = new Long(line.substring(4)).longValue();
				continue;
			}
			if(line.indexOf("Field: ") == 0){
				mField = new Integer(line.substring(7));
				continue;
			}
			if(line.indexOf("Type: ") == 0){
				mType = new Integer(line.substring(6));
				continue;
			}
			if(line.indexOf("Filename: ") == 0){
				mFilename = line.substring(10);
				continue;
			}
			if(line.indexOf("CODE: [") == 0){
				String mline = br.readLine();
				// Each CODE block yields one entry, because the priority scan below stops on "]
				// ENDCODE", which also ends this loop.
				while(mline != null && !mline.equals("] ENDCODE")){
					Hashtable temp = new Hashtable();
					// store all the info for the given code here in a hashtable
					if(mType.intValue() == 1 || mType.intValue() == 8 || mType.intValue() == 3){
						temp.put("value", mline);
						// get next line
						mline = br.readLine();
					}else if(mType.intValue() == 4 || mType.intValue() == 5){
						// value1
						if(mType.intValue() == 4){
							temp.put("value1", mline);
							mline = br.readLine();
							// value2
							temp.put("value2", mline);
						}else if(mType.intValue() == 5){
							// Type 5 tries each value first as a long for RelativeDate, then as
							// date text read with the user profile, and stores "" if both fail.
							String val = mline;
							try{
								temp.put("value1", new RelativeDate(Long.parseLong(val)) );
							}catch(Exception e){
								try{
									temp.put("value1", new RelativeDate( t_up, val) );
								}catch(Exception e1){
									temp.put("value1", "");
								}
							}
							val = br.readLine();
							try{
								temp.put("value2", new RelativeDate(Long.parseLong(val)) );
							}catch(Exception e){
								try{
									temp.put("value2", new RelativeDate( t_up, val ) );
								}catch(Exception e1){
									temp.put("value2", "");
								}
							}
						}
						// operator 1
						temp.put("op1", br.readLine());
						// operator 2
						temp.put("op2", br.readLine());
						// andOr
						temp.put("andOr", br.readLine());
						// get next line
						mline = br.readLine();
					}else if(mType.intValue() == 2 || mType.intValue() == 6){
						// Types 2 and 6 read any number of prefixed lines; for example,
						// "VALUE:Open" stores "Open" once the 6-character prefix is cut off.
						Vector values = new Vector();
						Vector groupValues = new Vector();
						// value's, there can be many
						while(mline.indexOf("VALUE:") == 0){
							// will contain "value" so trim know
							values.addElement(mline.substring(6));
							mline = br.readLine();
						}
						// group value's
						while(mline.indexOf("GROUPVALUE:") == 0){
							// will contain "value" so trim know
							groupValues.addElement(mline.substring(11));
							mline = br.readLine();
						}
						temp.put("value", values);
						temp.put("groupValue", groupValues);
					}
					// field's
					Vector highlightFields = new Vector();
					// The highlight field lines follow the type-specific part for every type.
					while(mline.indexOf("FIELD:") == 0){
						// will contain "value" so trim know
						highlightFields.addElement(mline.substring(6));
						mline = br.readLine();
					}
					temp.put("highlightFields", highlightFields);
					// color
					temp.put("color", mline);
					// css
					temp.put("css", br.readLine());
					// wholeRow
					temp.put("wholeRow", br.readLine());
					// The priority defaults to 0. Any "PRIORITY:" line between wholeRow and "]
					// ENDCODE" overrides it, and other lines there are skipped.
					temp.put("priority", new Integer(0));
					mline = br.readLine();
					while(mline != null && !mline.equals("] ENDCODE")){
						if(mline.indexOf("PRIORITY:") == 0){
							temp.put("priority", new Integer(mline.substring(9)));
						}
						mline = br.readLine();
					}
					mCodes.addElement(temp);
				}
			}
		}
		// close stream
		br.close();
	}
	
	// this function transforms all the information into a String
	public String encodeColorCodeInfo() throws IOException{
		// Returns the same text as toString.
		return toString();
	}

	public String toString(){
		StringBuffer ret = new StringBuffer();
		// The filename is always derived from the id: an id of 7 gives "Filename: cc7.ccs",
		// whatever mFilename holds.
		ret.append("Id: " + mColorCodeId + "\nField: " + mField + "\nType: " + mType + "\nFilename: cc" + mColorCodeId + ".ccs");
		if(mCodes != null){
			for(int i=0;i<mCodes.size();i++){
				ret.append("\nCODE: [");
				Hashtable temp = (Hashtable)mCodes.elementAt(i);
				if(mType.intValue() == 1 || mType.intValue() == 8 || mType.intValue() == 3){
					ret.append("\n" + temp.get("value"));
				}
				else if(mType.intValue() == 4 || mType.intValue() == 5){
					if(mType.intValue() == 4){
						ret.append("\n" + temp.get("value1"));
						ret.append("\n" + temp.get("value2"));
					}else if(mType.intValue() == 5){
						// If the value is not a RelativeDate (for example the "" stored by a
						// failed parse), a bare newline is written, so the line count still
						// matches what decoding expects.
						try{
							ret.append("\n" + ((RelativeDate)temp.get("value1")).encodeVal());
						}catch(Exception e){
							ret.append("\n");
						}						
						try{
							ret.append("\n" + ((RelativeDate)temp.get("value2")).encodeVal());
						}catch(Exception e){
							ret.append("\n");
						}
					}
					// operator 1
					ret.append("\n" + temp.get("op1"));
					// operator 2
					ret.append("\n" + temp.get("op2"));
					// and or
					ret.append("\n" + temp.get("andOr"));
				}else if(mType.intValue() == 2 || mType.intValue() == 6){
					// The prefixes and the order here mirror the decoder's loops, so the decoder
					// can read this output back.
					Vector values = (Vector)temp.get("value");
					Vector groupValues = (Vector)temp.get("groupValue");
					// value's, there can be many
					if(values != null){
						Enumeration e = values.elements();
						while(e.hasMoreElements()){
							ret.append("\nVALUE:" + e.nextElement());
						}
					}	
					// group value, there will probably only ever be one
					if(groupValues != null){
						Enumeration e = groupValues.elements();
						while(e.hasMoreElements()){
							ret.append("\nGROUPVALUE:" + e.nextElement());
						}
					}
				}				
				// field's
				Vector highlightFields = (Vector)temp.get("highlightFields");
				if(highlightFields != null){
					Enumeration e = highlightFields.elements();
					while(e.hasMoreElements()){
						ret.append("\nFIELD:" + e.nextElement());
					}
				}
				ret.append("\n" + temp.get("color"));
				ret.append("\n" + temp.get("css"));
				ret.append("\n" + temp.get("wholeRow"));
				// Written with its prefix so that the decoder's trailing scan restores it.
				ret.append("\nPRIORITY:" + temp.get("priority"));
				ret.append("\n] ENDCODE");
			}
		}
		return ret.toString();
	}
	
	/**
	 * Custom field numbers are offset by 100: field 105 reads field 5 of the context's bug
	 * manager. A formula field reports its own color code type instead of CUSTOM_TYPE.
	 */
	public static Integer getCustomFieldType(int field, int contextId){
		int type;
		// user fields
		UserField uf = ContextManager.getBugManager(contextId).getField(field - 100);
		type = uf.mType;
		Debug.println("REPORTSUMMARY","getCustomFieldType for field " + field + " in track " + contextId + ", type " + type);			
		
		if(uf.mType == UserField.CUSTOM_TYPE){
			// formula field
			type = uf.getCustomUserField().getColorCodeType();
			Debug.println("REPORTSUMMARY","getCustomFieldType formula field type " + type);			
		}
		return(new Integer(type));			
	}
	
	public int getType(){
		// Field numbers up to 29 are looked up in the static table, using a new Integer built from
		// mField as the key.
		if(mField.intValue() <= 29){
			// default field
			Integer type = (Integer)mFieldTypes.get(new Integer(""+mField));
			return type;
		}else{
			return getCustomFieldType(mField.intValue(), mContextId);
		}
	}
}
