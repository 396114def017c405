/*
 * Loads, stores and deletes mail rules as files named mr<id>.rul, with one helper per context.
 * getInstance keeps one instance per context id and points it at the latest BugManager. doLoad
 * reads a rule with loadMailRule and registers it with that manager, and storeMailRule assigns an
 * id when needed and writes the encoded rule. Failures are logged and rethrown as
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class MailRuleFileHelper extends FileHelper implements IMailRuleStorageHelper {

  private static Hashtable mInstanceTable = new Hashtable();
  private MailRuleFileHelper(BugManager bm) {
    super(bm, ".rul", "mr");
  }

  /**
   * The instance is reused per context id, but its manager reference is replaced on every call so
   * it follows the caller's current BugManager.
   */
  public static MailRuleFileHelper getInstance(BugManager bm) {
    Integer i = new Integer(bm.mContextId);
    if (mInstanceTable.get(i) == null) {
      MailRuleFileHelper instance = new MailRuleFileHelper(bm);
      mInstanceTable.put(i, instance);
    }
    MailRuleFileHelper ret = (MailRuleFileHelper) mInstanceTable.get(i);
    ret.mBugManager = bm;
    return ret;
  }



  public void doReset() {
    mBugManager.resetMailRuleList();
  }



  public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException {
    MailRule mr = loadMailRule(id);
    mBugManager.addMailRule(mr );
  }



  public MailRule loadMailRule(long id) throws SelroriaDataAccessException {
    try {
      BufferedReader br = getBufferedReader("mr" + id + ".rul", true , false);
      MailRule mr = new MailRule( mBugManager.mContextId );
      mr.mFilename = "mr" + id + ".rul";
      mr.decodeMailRuleInfo( br );
      mr.mContextId = mBugManager.mContextId;
      br.close();
      return mr;
    } catch (Exception e) {
      ExceptionHandler.handleException( e );
      // Any load failure is logged and then rethrown as an SelroriaDataAccessException.
      throw new SelroriaDataAccessException( "Load " + id + ": MailRule Data Access Exception" );
    }
  }



  public void storeMailRule(MailRule mr) throws SelroriaDataAccessException {
    this.storeMailRule(mr, null);
  }

  /**
   * When bugDir is specified, it indicates where the mailrule will be stored rather than in context directory
   * */
  public void storeMailRule(MailRule mr, String bugDir) throws SelroriaDataAccessException {
    try {
      // A new rule, marked by a negative id, takes the next value of the MRuleCount counter before
      // the file name is formed.
      if ( mr.mId < 0 ) {
        long mId = mBugManager.getGenericId( "MRuleCount" );
        mr.mId = (int) mId;
      }
      mr.mFilename = "mr" + mr.mId + ".rul";
      String dir = mBugManager.getBugDirectory();
      // A non-null bugDir overrides the manager's bug directory as the target of the write.
      if ( bugDir!=null ) {
        dir = bugDir;
      }
      byte[] byteArray = AttachmentDescriptor.getByteArray( mr.encodeMailRuleInfo(), true, 'c' );
      storeFile( dir, mr.mFilename, byteArray );

    } catch (Exception e) {
      ExceptionHandler.handleException( e );
      throw new SelroriaDataAccessException( "Store " + mr.mId + ": MailRule Data Access Exception" );
    }
  }

  /**
   * Removes the rule data for this extension along with the MRuleCount counter file in the bug
   * directory.
   */
  public void deleteMailRuleData() throws Exception {
    deleteExtensionData();
    File mf = new File( mBugManager.mBugDir, "MRuleCount" );
    mf.delete();
  }
}
