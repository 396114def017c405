/*
 * Turns rendering phase codes into a whole-number percentage and forwards it to a delegate
 * listener, dropping repeated reports. Phases 10, 30, 50 and 90 add 4, 12, 76 and 8 to a running
 * total. Phases 40 and 80 advance inside the coming 76 or 8 share, but only after setStepWeight
 * has set a weight above 1. Phase 0 records the start time, and phase 100 reports 100 with the
 * elapsed time. Its own progressUpdate ignores incoming calls.
 */
package org.wellarel.html.util;

import org.wellarel.pd4ml.PD4ProgressListener;

/**
 * Converts rendering steps to percentage 
 * and excludes unwanted steps.
 * 
 */
public class ProgressTracker implements PD4ProgressListener {

	private PD4ProgressListener delegate;

	private int total;

	private int done = 0;
	
	private int stepCount = 0;
	
	private int stepWeight = 1;
	
	private int stepSize = 0;

	private long startTime;

	private int lastPhase = -1;
	
	private int lastPercent = -1;


	public ProgressTracker(PD4ProgressListener delegate, int total) {
		this.delegate = delegate;
		// The running sum is divided by total, so with total 1 phases 10 and 30 give 16 percent,
		// and with total 2 they give 8.
		this.total = total;
	}
	
	public int getTotal() {
		return this.total;
	}

	public void reportProgress(int phase, String msg) {
		if (delegate == null)
			return;
		if (msg == null)
			msg = "";
		int percent = 0;
		switch (phase) {
		case 0:
			startTime = System.currentTimeMillis();
			delegate.progressUpdate(phase, 0, msg, 0);
			return;
		case 10:
			done += 4;
			break;
		case 30:
			done += 12;
			break;
		case 40:
			stepSize = 76;
			if (stepWeight > 1)
				stepCount++;
			break;
		case 50:
			done += 76;
			// Clearing the count and weight lets the next stage's sub-steps start from zero.
			stepCount = 0;
			stepWeight = 1;
			break;
		case 80:
			stepSize = 8;
			if (stepWeight > 1)
				stepCount++;
			break;
		case 90:
			done += 8;
			stepCount = 0;
			stepWeight = 1;
			break;
		case 100:
			delegate.progressUpdate(phase, 100, msg, System.currentTimeMillis()
					- startTime);
			return;
		}
		// With weight 4 and two phase-40 calls, the partial share is min(76, 2*76/4) = 38.
		percent = Math.min(stepSize, (stepCount * stepSize) / (stepWeight));
		percent = (int)((done + percent) / (double)total);
		if (lastPercent != percent || lastPhase != phase) {
			delegate.progressUpdate(phase, percent, msg, System.currentTimeMillis()
						- startTime);
		}
		lastPercent = percent;
		lastPhase = phase;
	}
	
	public void setStepWeight(int weight) {
		// Clamping to at least 1 keeps the division in reportProgress from dividing by zero.
		this.stepWeight = Math.max(1, weight);
	}

	public void progressUpdate(int type, int percent, String message, long time) {
	}
}
