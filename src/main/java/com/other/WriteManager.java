/*
 * Dispatches response writes to a fixed array of WriteWorker threads through one shared instance.
 * Slot 0 holds a boss worker that is created once and reused, guarded by mBossIsBusy; slots 1 to
 * MAX_WORKERS-1 get a fresh thread for each workload and are freed by removeWorker. When every
 * slot is taken, the workload waits in a FIFO queue that assignWorkload hands out, returning null
 * when it is empty.
 */
package com.other;

import java.util.Properties;
import java.util.Vector;

/**
 * Manages a set of write workers and a queue of workloads waiting for a free worker.
 */
public class WriteManager {

  private static WriteManager mInstance = null;
  private Vector mWorkloadQueue = new Vector();
  private boolean mBossIsBusy = false;
  public static int MAX_WORKERS = 10;
  private WriteWorker mWriteWorkers[];

  /**
   * The worker count comes from the global property writeWorkers; a missing or non-numeric value
   * throws and leaves the default of 10, and the array size is fixed here.
   */
  private WriteManager() {
    try {
      Properties props = ContextManager.getGlobalProperties(0);
      MAX_WORKERS = Integer.parseInt((String) props.get("writeWorkers"));
    } catch (Exception e) {
      // keep the default worker count
    }

    mWriteWorkers = new WriteWorker[MAX_WORKERS];
  }

  public static WriteManager getInstance() {
    if (mInstance == null) mInstance = new WriteManager();
    return mInstance;
  }

  public void addWorkload(ClientStruct cs, String response) {
    addWorkload(cs, response, null); // call addWorkload, with filename set to null
  }

  public synchronized void addWorkload(ClientStruct cs, String response, String filename) {
    try {
      Workload load = new Workload(cs, response, filename);
      // If the boss is idle it gets the load, and its thread starts only the first time; otherwise
      // the first empty slot gets a new thread. With 10 workers, the eleventh load that arrives
      // while all are busy is queued.
      if (!mBossIsBusy) {
        mBossIsBusy = true;
        if (mWriteWorkers[0] == null) {
          WriteWorker boss = new WriteWorker(0);
          boss.mBossWorker = true;
          boss.setWorkload(load);
          mWriteWorkers[0] = boss;
          Thread t = new Thread(boss);
          t.start();
        } else {
          WriteWorker boss = mWriteWorkers[0];
          boss.setWorkload(load);
        }
      } else {
        for (int i = 1; i < MAX_WORKERS; i++) {
          if (mWriteWorkers[i] == null) {
            WriteWorker newWorker = new WriteWorker(i);
            newWorker.setWorkload(load);
            mWriteWorkers[i] = newWorker;
            Thread t = new Thread(newWorker);
            t.start();
            return;
          }
        }

        Debug.println("WRITEWORKER", "WriteManager - all workers busy, adding to queue");
        mWorkloadQueue.addElement(load);
      }
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }

  public synchronized Workload assignWorkload() {
    if (mWorkloadQueue.isEmpty()) return null;
    Workload load = (Workload) mWorkloadQueue.elementAt(0);
    mWorkloadQueue.removeElementAt(0);
    return load;
  }

  public synchronized void removeWorker(int id) {
    // The boss keeps its slot and is only marked free again, while other slots are emptied so that
    // a new thread can fill them.
    if (id == 0) mBossIsBusy = false;
    else mWriteWorkers[id] = null;
  }

  public static void clearInstance() {
    mInstance = null;
  }
}
