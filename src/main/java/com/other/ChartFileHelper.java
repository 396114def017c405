/*
 * Reads, writes and deletes chart files named "c<id>.cs", keeping one helper per context id.
 * getInstance reuses the cached helper and rebinds it to the BugManager passed in. storeChart
 * gives a chart without an id a new one from the "ChartCount" generic id, then encodes the chart
 * and writes the bytes. loadChart reads and decodes one file, and doLoad adds the result to the
 * BugManager. Failures are reported through ExceptionHandler and rethrown as
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class ChartFileHelper extends FileHelper implements IChartStorageHelper
{
  /**
   * Maps each Integer context id to its single helper, shared by every caller of getInstance.
   */
  private static Hashtable mInstanceTable = new Hashtable();

  private ChartFileHelper(BugManager bm)
  {
    super(bm, ".cs");
  }

  public static ChartFileHelper getInstance(BugManager bm)
  {
    ChartFileHelper ret = null;

    Integer contextKey = new Integer(bm.mContextId);
    if (mInstanceTable.get(contextKey) == null)
    {
      ChartFileHelper instance = new ChartFileHelper(bm);
      mInstanceTable.put(contextKey, instance);
    }
    ret = (ChartFileHelper) mInstanceTable.get(contextKey);
    // Runs on every call, so a later BugManager for the same context replaces the one the helper
    // was created with.
    ret.mBugManager = bm;
    return ret;
  }

  public void doReset()
  {
    mBugManager.resetChartList();
  }

  public void doLoad(long id, boolean fromTemplate) throws IOException
  {
    ChartStruct cs = loadChart(id);
    mBugManager.addChart(cs);
  }

  public ChartStruct loadChart(long id) throws SelroriaDataAccessException
  {
    BufferedReader br = null;
    try
    {
      br = getBufferedReader("c" + id + ".cs",
                             true,
                             false);
      ChartStruct cs = new ChartStruct(mBugManager.mContextId);
      cs.mFilename = "c" + id + ".cs";
      cs.decodeChartInfo(br);
      br.close();
      return cs;
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      // The cause goes only to ExceptionHandler, so callers see just the id in the message.
      throw new SelroriaDataAccessException("Load " + id + ": Chart Data Access Exception");
    }
  }

  public void storeChart(ChartStruct cs) throws SelroriaDataAccessException
  {
    storeChart(cs, null);
  }

  public void storeChart(ChartStruct cs, String bugDir) throws SelroriaDataAccessException
  {
    try
    {
      // A negative id marks a chart that has not been stored yet; for example, an id of 12 from
      // the counter gives the file c12.cs.
      if (cs.mChartId < 0)
      {
        long mId = mBugManager.getGenericId("ChartCount");
        cs.mChartId = (int) mId;
      }


      cs.mFilename = "c" + cs.mChartId + ".cs";
      String dir = mBugManager.getBugDirectory();
      // A non-null bugDir overrides the BugManager's directory, and storeChart(cs) passes null to
      // use the default.
      if (bugDir != null)
      {
        dir = bugDir;
      }
      byte[] byteArray = AttachmentDescriptor.getByteArray(cs.encodeChartInfo(),
                                                           true,
                                                           'c');

      storeFile(dir, cs.mFilename, byteArray);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Store " + cs.mChartId + ": Chart Data Access Exception");
    }
  }

  public void delete(long id) throws Exception
  {
    trashFile(mContextId, "c" + id + ".cs");
  }

// Destructively loop through all of the chart data files,
// removing them.

  public void deleteChartData() throws Exception
  {
    File bugDir = new File(mBugManager.mBugDir);

    String[] fileList = bugDir.list();

    if (fileList == null)
    {
      System.err.println("EFH ERROR: mBugDir is unavailable ??");
      throw new Exception("EFH ERROR: mBugDir is unavailable ??");
    }

    for (int i = 0; i < fileList.length; i++)
    {
      Debug.println("deleteChartData:" + fileList[i]);
      // Any name containing ".cs" is removed, wherever it appears in the name, and a failed delete
      // is only printed.
      if (fileList[i].indexOf(".cs") >= 0)
      {
        File f = new File(mBugManager.mBugDir, fileList[i]);
        if (!f.delete())
        {
          System.out.println("Unable to remove : " + fileList[i]);
        }
      }
    }
    // Also removes the file named ChartCount, the same name storeChart passes to getGenericId.
    File rf = new File(mBugManager.mBugDir, "ChartCount");

    rf.delete();
  }
}
