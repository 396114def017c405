/*
 * Reads and writes report definitions as files named r<id>.rs through the inherited FileHelper
 * operations, one helper per bug-manager context. getInstance caches the helper by context id and
 * rebinds it to the latest BugManager. loadRep decodes a ReportStruct from its file, and storeRep
 * assigns a new id when needed and writes the encoded report. The delete methods remove one report
 * file, or all report data together with the id counter.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class RepFileHelper extends FileHelper implements IRepStorageHelper{
	
	/**
	 * Maps each context id to its helper; the code here never removes an entry.
	 */
	private static java.util.Hashtable mInstanceTable = new java.util.Hashtable();
	
	private RepFileHelper(BugManager bm){
		super(bm, ".rs");
	}

	public static RepFileHelper getInstance(BugManager bm){
		Integer i = new Integer (bm.mContextId);
      if (mInstanceTable.get(i)==null)
         {
            RepFileHelper instance = new RepFileHelper (bm);
            mInstanceTable.put(i, instance);
         }
         RepFileHelper ret = (RepFileHelper)mInstanceTable.get(i);
         // Rebinding on every call makes the cached helper use the manager passed most recently
         // for its context.
         ret.mBugManager = bm;
         return ret;     
	}
	
	public void doReset(){
		mBugManager.resetReportList();
	}
	
	public void doLoad( long id,boolean fromTemplate)
		throws IOException{
		ReportStruct rs = loadRep(id);
		mBugManager.addReport( rs);
	}
	
	/**
	 * Any failure, including a missing file, is reported and rethrown as SelroriaDataAccessException.
	 */
	public ReportStruct loadRep(long id)
			throws SelroriaDataAccessException{
			try {
				BufferedReader br = getBufferedReader("r"+id+".rs", true, false); //get reader for report data
				ReportStruct rs = new ReportStruct (mBugManager.mContextId);
				rs.mFilename = "r"+id+".rs";
				rs.decodeRepInfo (br);
				br.close();
				return rs;
			} catch (Exception ex) {
				ExceptionHandler.handleException( ex);
        		throw new SelroriaDataAccessException ("Load "+id+": Report Data Access Exception");
			}
		}

		public void storeRep(ReportStruct rs) 
			throws SelroriaDataAccessException{
				 storeRep(rs, null);
		}
		
		public void storeRep(ReportStruct rs, String bugDir) 
			throws SelroriaDataAccessException{
			try {
				// An id of -1 marks a new report: the next RepCount value is taken and narrowed to
				// int, so a counter value of 12 gives the file r12.rs.
				if (rs.mReportId==-1){
					long mId = mBugManager.getGenericId("RepCount");
					rs.mReportId = (int)mId;
				}
				rs.mFilename="r"+rs.mReportId+".rs";
				String dir =mBugManager.getBugDirectory();
				// A non-null bugDir replaces the manager's bug directory as the write target.
				if (bugDir!=null){
					dir = bugDir;
				}
				File bf = new File( dir,rs.mFilename);
				byte[] byteArray = AttachmentDescriptor.getByteArray( rs.encodeRepInfo(), true, 'c');
				storeFile(dir, rs.mFilename, byteArray);
			} catch (Exception ex) {
				ExceptionHandler.handleException( ex);
				throw new SelroriaDataAccessException ("Store "+rs.mReportId+": Report Data Access Exception");
			}
		}
	 public void delete(long id)
			throws Exception{
			trashFile( mContextId, "r"+id+".rs");
		}

	 	public  void deleteReportData()
		throws Exception{
			deleteExtensionData();
			File rf = new File( mBugManager.mBugDir, "RepCount");
			rf.delete();
		}
 
}
