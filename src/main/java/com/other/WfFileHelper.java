/*
 * Loads and stores workflows as files named "W<id>.wf", with one cached helper per context id.
 * getInstance reuses the cached helper but swaps in the caller's BugManager on every call. doLoad
 * reads a file through loadWf and registers the workflow with the BugManager, unless the
 * configured WORKFLOW table no longer lists its name; in that case the file is trashed instead.
 * storeWf gives an unsaved workflow, marked by a negative id, a new id from the WFCount counter
 * before writing.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/** 
Handles loading and storing workflows to .wf files.
*/ 


public class WfFileHelper extends FileHelper implements IWfStorageHelper
  {   private static Hashtable mInstanceTable = new Hashtable(); 

     private WfFileHelper(BugManager bm)
       {  super(bm, ".wf"); }
       
     /**
      * Instances are keyed by context id in a static Hashtable, and the stored BugManager is
      * replaced on every call, so the cached helper works against the most recent caller's
      * manager.
      */
     public static WfFileHelper getInstance(BugManager bm)
        { Integer i = new Integer(bm.mContextId);

          if (mInstanceTable.get(i) == null)
            { WfFileHelper instance = new WfFileHelper(bm);
              mInstanceTable.put(i, instance);
            }

          WfFileHelper ret = (WfFileHelper)mInstanceTable.get(i);

          ret.mBugManager = bm;

          return ret;
        }  
     
     
     /* (non-Javadoc)
    * @see com.other.IWfStorageHelper#doReset()
    */
   public void doReset()
       { mBugManager.resetWfList(); }
       
  /* (non-Javadoc)
    * @see com.other.IWfStorageHelper#doLoad(long, boolean)
    */
   public void doLoad(long id, boolean fromTemplate) throws IOException
     { WorkflowStruct wf = loadWf(id);

         // Workflow configuration is keyed by workflow name, and a missing name is treated as a
         // deleted workflow.
         Hashtable h = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.WORKFLOW);
       
       if (h.get(wf.wfName) == null)
       	{ System.out.println("Track : " + wf.mContextId + " Removing Deleted Workflow Rule File : " + wf.wfId + " - Name : " + wf.wfName);

       		  try {
       		  	// The file is trashed under the workflow's own context id, and the deleted
       		  	// workflow is not added to the BugManager.
       		  	trashWf(wf.mContextId, wf.wfId);
       		  }
       		  catch (Exception ex)
       		  	{ ExceptionHandler.handleException(ex); }
                
            return;
          }


        mBugManager.addWorkflow(wf);
       
     }


  /* (non-Javadoc)
    * @see com.other.IWfStorageHelper#loadWf(long)
    */
   public WorkflowStruct loadWf(long id) throws SelroriaDataAccessException
       { WorkflowStruct wf = null;
       
         try
           { 
       	     BufferedReader br = getBufferedReader("W" + id + ".wf", true, false);

			   wf = new WorkflowStruct(mBugManager.mContextId);


 		    wf.decodeWfInfo(br);

            br.close();
            return(wf);
         }
       catch (Exception e)
         { ExceptionHandler.handleException(e);
           // Any read or decode failure is reported, then rethrown as a data-access exception
           // naming the id.
           throw new SelroriaDataAccessException("Load " + id + ": Wf Data Access Exception");
         }
      }
      
  /* (non-Javadoc)
    * @see com.other.IWfStorageHelper#storeWf(com.other.WorkflowStruct)
    */
   public void storeWf(WorkflowStruct wf) throws SelroriaDataAccessException
     { storeWf(wf, null); }
   
     public void storeWf(WorkflowStruct wf, String bugDir) throws SelroriaDataAccessException
         {  try
             { if (wf.wfId<0)
                  { long gnum = mBugManager.getGenericId("WFCount"); 
                     wf.wfId = gnum; 
                   }  

               String filename = "W" + wf.wfId + ".wf";
             
               String dir = mBugManager.getBugDirectory();
               
               // A non-null bugDir replaces the manager's bug directory, so a workflow can be
               // written elsewhere.
               if (bugDir != null)
               	dir = bugDir;


			    File ff = new File(dir, filename);
                byte[] byteArray = AttachmentDescriptor.getByteArray(wf.encodeWfInfo(), true, 'c');
                this.storeFile(dir, filename, byteArray);

             }
          catch (Exception e)
           { ExceptionHandler.handleException(e);
             throw new SelroriaDataAccessException("Store " + wf.wfId + ": Wf Data Access Exception");
           }
       }

  /* (non-Javadoc)
    * @see com.other.IWfStorageHelper#deleteWf(long)
    */
   public void deleteWf(long id) throws Exception
         {
            // Moves the file to the trash rather than deleting it outright.
            trashFile(mContextId, "W" + id + ".wf");
         }

  
  /* (non-Javadoc)
    * @see com.other.IWfStorageHelper#deleteWfData()
    */
   public void deleteWfData() throws Exception
     {
       // Removes every ".wf" file, then the WFCount counter file in the bug directory.
       deleteExtensionData();
       
       File ff = new File(mBugManager.mBugDir, "WFCount");
       ff.delete();
     }

  /**
   * Takes an explicit context id, unlike deleteWf, which uses this helper's own context.
   */
  public void trashWf(int contextId, long id) throws Exception
    {
      String filename = "W" + id + ".wf";
      trashFile(contextId, filename);
    }


  }
