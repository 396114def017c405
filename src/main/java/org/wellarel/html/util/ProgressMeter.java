/*
 * Turns stage codes into percentages for a PD4ProgressListener. Stages 10, 30, 50 and 90 add fixed
 * weights of 4, 12, 76 and 8 to completedWork, totalling 100. Stages 40 and 80 open a group whose
 * share grows with stepCount over groupSize. Stage 0 starts the clock and stage 100 reports 100;
 * with no listener nothing happens.
 */
package org.wellarel.html.util;

import org.wellarel.pd4ml.PD4ProgressListener;

public class ProgressMeter implements PD4ProgressListener
{
  private PD4ProgressListener listener;
  private int totalSteps;
  private int completedWork = 0;
  private int stepCount = 0;
  private int groupSize = 1;
  private int groupWeight = 0;
  private long startTime;
  private int lastStage = -1;
  private int lastPercent = -1;

  public ProgressMeter(PD4ProgressListener listener, int totalSteps)
  {
    this.listener = listener;
    this.totalSteps = totalSteps;
  }

  public int getTotalSteps() {
    return this.totalSteps;
  }

  public void reportStage(int stage, String message) {
    if (this.listener == null) return;
    if (message == null) message = "";
    switch (stage) {
    case 0:
      this.startTime = System.currentTimeMillis();
      this.listener.progressUpdate(stage, 0, message, 0L);
      return;
    case 10:
      this.completedWork += 4;
      break;
    case 30:
      this.completedWork += 12;
      break;
    case 40:
      this.groupWeight = 76;

      if (this.groupSize > 1)
        this.stepCount += 1;
      break;
    case 50:
      this.completedWork += 76;
      this.groupSize = 1;
      this.stepCount = 0;
      break;
    case 80:
      this.groupWeight = 8;

      if (this.groupSize > 1)
        this.stepCount += 1;
      break;
    case 90:
      this.completedWork += 8;
      this.groupSize = 1;
      this.stepCount = 0;
      break;
    case 100:
      this.listener.progressUpdate(stage, 100, 
        message, System.currentTimeMillis() - this.startTime);
      return;
    }

    // Example with totalSteps 1: after stages 10 and 30 completedWork is 16; setGroupSize(4) then
    // stage 40 makes stepCount 1 and weight min(76, 76 / 4) = 19, so 35 percent.
    int weight = Math.min(this.groupWeight, this.stepCount * this.groupWeight / this.groupSize);

    int percent = (int)((double)(this.completedWork + weight) / this.totalSteps);
    // Repeated calls with the same stage and percent are not forwarded.
    if ((this.lastPercent != percent) || (this.lastStage != stage))
      this.listener.progressUpdate(stage, percent, 
        message, System.currentTimeMillis() - this.startTime);
    this.lastPercent = percent;
    this.lastStage = stage;
  }

  /**
   * Values below 1 become 1, keeping the division above from being by zero.
   */
  public void setGroupSize(int groupSize) {
    this.groupSize = Math.max(1, groupSize);
  }

  public void progressUpdate(int stage, int percent, String message, long elapsed) {
  }
}
