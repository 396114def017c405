/*
 * Runs as a background thread that once a day, at or after a configured hour, downloads a JSON
 * list of meters over HTTP and mirrors each one into a record of the METERTRACK bug manager, keyed
 * by the number after the "MTR" prefix of its id. run() re-reads the config file every minute and
 * writes lastUpdated, updateHour and the filled-in entry defaults back after each import.
 * MeterInfo holds one decoded meter: updateMeters calls fixNullMeterValues first, then
 * checkForMeterChanges to decide whether an existing record needs updateBugStruct, which appends a
 * new entry carrying all ten values.
 */
package com.other.custom.h2obridge;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.other.SelroriaDataAccessException;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.BugTrack;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.UserField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class MeterListUpdateThread extends Thread {
	
	/**
	 * Gson fills these fields by matching JSON keys to field names; "long" is a Java keyword, so
	 * that key lands in isLong.
	 */
	public class MeterInfo {
		
		String meterID;
		String meterName;
		String meterSize;
		String meterMake;
		String meterOpDesc;
		String lat;
		@SerializedName("long")
		String isLong;
		String active;
		String qrCodeValue;
		String meterSerialNo;
		/**
		 * Must run before checkForMeterChanges, since checkFieldValueChanged calls val.equals and
		 * a field missing from the JSON would otherwise be null there.
		 */
		public void fixNullMeterValues() {
			if(meterID == null) { meterID = ""; };
			if(meterName == null) { meterName = ""; };
			if(meterSize == null) { meterSize = ""; };
			if(meterMake == null) { meterMake = ""; };
			if(meterOpDesc == null) { meterOpDesc = ""; };
			if(lat == null) { lat = ""; };
			if(isLong == null) { isLong = ""; };
			if(active == null) { active = ""; };
			if(qrCodeValue == null) { qrCodeValue = ""; };
			if(meterSerialNo == null) { meterSerialNo = ""; };
		}
		/**
		 * Builds one entry from the four defMeter* properties, which run() has already defaulted,
		 * sets all ten user fields in bs's context and appends it; the returned object is the same
		 * bs passed in.
		 */
		public BugStruct updateBugStruct(Properties props, BugStruct bs) {

			Date now = new Date();
			BugEntry be = new BugEntry(props.getProperty("defMeterEnteredBy"),
					props.getProperty("defMeterStatus"), props.getProperty("defMeterAssignedTo"),
					props.getProperty("defMeterDescription"),now);

			be.setUserField(fldMeterId, meterID, bs.mContextId);
			be.setUserField(fldMeterName, meterName, bs.mContextId);
			be.setUserField(fldMeterSize, meterSize, bs.mContextId);
			be.setUserField(fldMeterMake, meterMake, bs.mContextId);
			be.setUserField(fldMeterOpDesc, meterOpDesc, bs.mContextId);
			be.setUserField(fldMeterLat, lat, bs.mContextId);
			be.setUserField(fldMeterLong, isLong, bs.mContextId);
			be.setUserField(fldMeterActive, active, bs.mContextId);
			be.setUserField(fldMeterQrCodeValue, qrCodeValue, bs.mContextId);
			be.setUserField(fldMeterSerialNumber, meterSerialNo, bs.mContextId);
			bs.addBugEntry(be);
			return bs;
		}
		/**
		 * A stored null value counts as changed, because "x".equals(null) is false.
		 */
		public boolean checkFieldValueChanged(BugManager bm, BugStruct bs, int fieldId, String val) {
			UserField uf = bm.getField(fieldId);
			if(val.equals(bs.getUserField(uf))) {
				return false;
			}
			return true;
		}
		/**
		 * Returns at the first differing field, so false means all ten stored values match the
		 * incoming ones exactly.
		 */
		public boolean checkForMeterChanges(BugManager bm, BugStruct bs) {
			if(checkFieldValueChanged(bm, bs, fldMeterId, meterID)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterName, meterName)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterSize, "" + meterSize)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterMake, meterMake)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterOpDesc, meterOpDesc)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterLat, lat)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterLong, isLong)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterActive, active)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterQrCodeValue, qrCodeValue)) {
				return true;
			}
			if(checkFieldValueChanged(bm, bs, fldMeterSerialNumber, meterSerialNo)) {
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Field ids used both to write values in updateBugStruct and to read them in
	 * checkFieldValueChanged, so a change here affects both.
	 */
	public static int fldMeterId = 2;
	public static int fldMeterName = 5;
	public static int fldMeterSize = 13;
	public static int fldMeterMake = 14;
	public static int fldMeterOpDesc = 15;
	public static int fldMeterLat = 9;
	public static int fldMeterLong = 10;
	public static int fldMeterActive = 16;
	public static int fldMeterQrCodeValue = 17;
	public static int fldMeterSerialNumber = 18;
	
	public static int METERTRACK = 63;
	public static int METERIDFIELD = 2;

	/**
	 * 86,400,000 milliseconds, the minimum gap between two imports.
	 */
	public static int MillisInDay = 24*60*60*1000;
	public static String MeterListConfig = "MeterListUpdate.cfg";
	
	public static boolean propertyFileExists() {
		// Resolved against the process working directory, the same path run() reads and rewrites.
		File meterlistprops = new File(MeterListConfig);
		return meterlistprops.exists();
	}

	public void run() {
	
		while(!BugTrack.mExitFlag) {
			
			try {
				
				File meterlistprops = new File(MeterListConfig);
				
				Properties prop = null;
				try {
					InputStream input = new FileInputStream(meterlistprops);
					prop = new Properties();
					prop.load(input);
					input.close();
				} catch(FileNotFoundException fnfe) {
					// A missing config file ends run(), and with it the thread, rather than
					// waiting for the file to appear.
					return;
				} catch(Exception ex) {
					ExceptionHandler.handleException(ex);
				}

				Calendar lastUpdated = Calendar.getInstance();
				// Starting from the year 2000 makes diff exceed a day when lastUpdated is absent
				// or unparsable, so the first import happens once updateHour is reached.
				lastUpdated.set(Calendar.YEAR, 2000);
				
				try {
					String sLastUpdated = (String)prop.get("lastUpdated");
					lastUpdated.setTimeInMillis(Long.parseLong(sLastUpdated));
				} catch (Exception ex) {
					ExceptionHandler.appendMessage("MeterListUpdate: lastUpdated not found, initializing");
				}
				
				int updateHour = -1;
				try {
					String sUpdateHour = (String)prop.get("updateHour");
					updateHour = Integer.parseInt(sUpdateHour);
				} catch (Exception ex) {
					updateHour = 7;
					ExceptionHandler.appendMessage("MeterListUpdate: no updateHour found, initializing to 7am");
				}
				
				if(prop.getProperty("defMeterEnteredBy") == null)   { prop.setProperty("defMeterEnteredBy", "admin"); }
				if(prop.getProperty("defMeterStatus") == null)      { prop.setProperty("defMeterStatus", "Open"); }
				if(prop.getProperty("defMeterAssignedTo") == null)  { prop.setProperty("defMeterAssignedTo", "admin"); }
				if(prop.getProperty("defMeterDescription") == null) { prop.setProperty("defMeterDescription", "Automatic Meter Update"); }
				
				Calendar now = Calendar.getInstance();
			
				long diff = now.getTimeInMillis() - lastUpdated.getTimeInMillis();
				
				// Example: updateHour 7 and last run yesterday at 07:05; at 07:04 today diff is
				// under a day, so nothing happens, while at 07:06 diff exceeds a day and the hour
				// 7 >= 7, so the import runs.
				if(diff > MillisInDay && now.get(Calendar.HOUR_OF_DAY) >= updateHour) {
					updateMeters(prop);
					try {
						OutputStream output = new FileOutputStream(meterlistprops);
						// Saving prop also persists a defaulted updateHour of 7 and any defMeter*
						// defaults set above.
						prop.put("updateHour", "" + updateHour);
						prop.put("lastUpdated", "" + now.getTimeInMillis());
						prop.store(output, "");
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}

				// The sleep sits inside the outer try, so an exception anywhere in an iteration is
				// logged and the loop still continues.
				Thread.sleep(1000*60); // check every minute to see if it is the designated refresh hour
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/**
	 * Downloads the list, then creates, updates or skips one record per meter; errors are logged
	 * through ExceptionHandler and are not passed back to run().
	 */
	public void updateMeters(Properties prop) {
		try {
			URL url = new URL("http://meters-api.example/api/public/vendor/meters");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
		 
			// Any status other than 200 throws, and the throw is caught below, so no meter is
			// imported on that run.
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
			}
 
			String json = new String();
			BufferedReader br = new BufferedReader(new InputStreamReader(
				(conn.getInputStream())));

			String output;
			// readLine strips line breaks; the lines are joined without them, which does not alter
			// the JSON's meaning.
			while ((output = br.readLine()) != null) {
				json = json + output;
			}

			conn.disconnect();

			BugManager meterBugManager = ContextManager.getBugManager(METERTRACK);
			// keep automatically assigned ids clear of the imported meter ids
			long safeCount = 1000000;
			long nextBugCount = meterBugManager.getBugIdNoIncrement();
			// Example: if the next automatic id is 42, it is raised to 1,000,000, so records
			// created without an explicit id start at 1,000,000 and later.
			if(nextBugCount < safeCount) { meterBugManager.setBugId(safeCount); }
			Gson gson = new Gson();
			
			MeterInfo[] data = gson.fromJson(json, MeterInfo[].class);
			
			for(int m=0;m<data.length;++m) {
				MeterInfo next = data[m];
				next.fixNullMeterValues();
				// Only ids starting with MTR are imported. A meter whose id has a non-numeric
				// remainder after the prefix is skipped.
				if(!next.meterID.startsWith("MTR")) {
					ExceptionHandler.appendMessage(next.meterID + " : Meter skipped as it does not start with MTR (as required)");
					continue; // meter is invalid - ignore it
				}
				
				long meterid;
				try {
					// Example: "MTR0042" parses to 42, which becomes the record id.
					meterid = Long.parseLong(next.meterID.substring(3));
				} catch (NumberFormatException nfe) {
					ExceptionHandler.appendMessage(next.meterID + " : Meter skipped as the id after MTR is not numeric");
					continue; // meter is invalid - ignore it
				}
				BugStruct meterBs = null;
				try {
					// Any exception from the lookup is treated the same as no existing record.
					meterBs = meterBugManager.getFullBug(meterid);
				} catch (Exception e) {
					
				}

				if(meterBs == null) {
					meterBs = new BugStruct(METERTRACK);
					next.updateBugStruct(prop, meterBs);
					
					// The numeric meter id is assigned as the record id before the first store,
					// instead of an automatically assigned one.
					meterBs.mId = meterid;
					
					System.out.println("new meter added : " + next.meterID);
					
				} else {
					UserField mf = meterBugManager.getField(METERIDFIELD);
					// Different strings can parse to the same number: a record stored as "MTR42"
					// does not match an incoming "MTR042", so that meter is skipped.
					String checkName = (String)meterBs.getUserField(mf);
					if(!next.meterID.equals(checkName)) {
						System.out.println("name mismatch problem with meter : " + next.meterID + "(" + next.meterName + "/" +
								checkName + ")");
						continue;
					};
					
					// Unchanged meters are not stored, so a daily run does not add an entry to
					// every record.
					if(next.checkForMeterChanges(meterBugManager, meterBs)) {
						
						next.updateBugStruct(prop, meterBs);
						System.out.println("updating existing meter : " + next.meterID);
					} else {
						continue; // ignore it
					}
					
				}
				
				try {
					System.out.println("saving meter : " + next.meterID);
					meterBugManager.storeBug(meterBs);
				} catch (SelroriaDataAccessException adae) {
					ExceptionHandler.handleException(adae);
					// A data access failure stops the whole import and leaves later meters
					// unprocessed, while any other exception only skips the current meter.
					ExceptionHandler.addMessage(meterBugManager.getDataAccessError() + adae.getMessage());
					return;
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		
		
	}
}
