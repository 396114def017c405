/*
 * Keeps one time-ordered queue of scheduled events per tracker context and fires the events that
 * are due. addEvent places each event by its next execution date, and process runs due events and
 * re-inserts them so their new dates reorder the queue. processAll drives every context's queue in
 * turn. When scheduling logging is enabled, each pass also checks the ordering and, if it finds
 * dates out of sequence, rebuilds the queue from the tracker's event list. All queue changes go
 * through synchronized instance methods, and process calls addEvent and removeEvent re-entrantly
 * under the same lock.
 */
package com.other;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventQueue {
	/**
	 * Holds EventStruct entries sorted ascending by next execution date; events whose date is null
	 * do not stop the insertion scan, so they may sit anywhere.
	 */
	private Vector mQueue = new Vector();

	private static Hashtable mInstanceTable = new Hashtable();

	public int mContextId = -1;

	/**
	 * Instances are created lazily and cached per context id in the static table, so repeated
	 * calls with the same id return the same queue.
	 */
	public static EventQueue getInstance(int pContextId) {
		Integer i = new Integer(pContextId);
		if (mInstanceTable.get(i) == null) {
			// create the instance
			EventQueue instance = new EventQueue(pContextId);
			mInstanceTable.put(i, instance);
		}

		return ((EventQueue) mInstanceTable.get(i));
	}

	
	/**
	 * Text of the last queue listing that passed the order check, quoted in the out-of-order log
	 * message as the previous order.
	 */
	public String mLastOrderCheck = "";
	public EventQueue(int pContextId) {
		mContextId = pContextId;
	}

	public static void processAll() {
		Enumeration keys = mInstanceTable.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			EventQueue queue = (EventQueue) mInstanceTable.get(key);
			try {
				queue.process();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			if (EventSchedulingLogger.getInstance(queue.mContextId)
					.getEnabled()) {
				// every process call will do a check to make sure the order is ok.
				queue.printCurrentQueue(true);
			}
		}
	}
	/**
	 * Replaces any queued entry with the same id, then drops the event entirely if it has no
	 * further execution date. Otherwise the event is inserted before the first entry whose next
	 * date is strictly later. With entries at 10:00 and 12:00, an event at 11:00 goes to index 1,
	 * and one at exactly 12:00 goes after the existing 12:00 entry.
	 */
	public synchronized void addEvent(EventStruct p_es) {
		boolean found = false;
		int index;
		for (index = 0; index < mQueue.size(); index++) {
			EventStruct es = (EventStruct) mQueue.elementAt(index);
			if (es.mId == p_es.mId) {
				found = true;
				break;
			}
		}
		if (found)
			mQueue.removeElementAt(index);

		Date now = new Date();
		Date nextExecution = p_es.getNextExecutionDate(now);
		if (nextExecution == null) {
			EventSchedulingLogger.addMessage("Event [" + p_es.mEventName
					+ "] has ended", mContextId);
			return;
		}
		EventSchedulingLogger.addMessage("Event [" + p_es.mEventName
				+ "] will execute next at: "
				+ ModifyBug.fixHistoryDate(nextExecution, null), mContextId);

		for (index = 0; index < mQueue.size(); index++) {
			EventStruct es = (EventStruct) mQueue.elementAt(index);
			Date current_nextExecution = es.getNextExecutionDate(now);
			boolean stop = false;
			if (!stop) {
				if (current_nextExecution != null
						&& nextExecution.before(current_nextExecution)) {
					stop = true;
				}
			}
			if (stop)
				break;
		}
		mQueue.insertElementAt(p_es, index);
	}

	public synchronized void removeEvent(EventStruct p_es) {
		boolean found = false;
		int index;
		for (index = 0; index < mQueue.size(); index++) {
			EventStruct es = (EventStruct) mQueue.elementAt(index);
			// Unlike addEvent, removal also requires the context id to match.
			if (es.mId == p_es.mId && es.mContextId == p_es.mContextId) {
				found = true;
				break;
			}
		}
		if (found)
			mQueue.removeElementAt(index);
	}

	/**
	 * Walks the date-ordered queue and stops at the first live event whose next date is not yet
	 * due. Entries whose event name no longer exists in the EVENTS config, or whose context
	 * differs from this queue, are removed after the walk. Executed events and events with no next
	 * date are collected and re-added, which recomputes their position or drops ended ones.
	 * Returns the collected events, or null for an empty queue.
	 */
	public synchronized Vector process() {
		if (mQueue.size() > 0) {
			Vector v = new Vector();
			Date now = new Date();
			Vector toRemove = null;
			// clean the stack -> validate the event hashtable
			// remove the dead events
			int index;
			String hashName = ConfigInfo.EVENTS;
			Hashtable h = ContextManager.getConfigInfo(mContextId).getHashtable(
					hashName);
			for (index = 0; index < mQueue.size(); index++) {
				EventStruct es = (EventStruct) mQueue.elementAt(index);
				if (h.get(es.mEventName) == null) {
					if (toRemove == null)
						toRemove = new Vector();
					toRemove.addElement(es);
				} else {
					if (es.mContextId != mContextId) {
						EventSchedulingLogger.addMessage("Skipped executing Event [" + es.mEventName
								+ "] due to track ID inconsistency ("
								+ mContextId + "," + es.mContextId + ")",
								mContextId);
						if (toRemove == null)
							toRemove = new Vector();
						toRemove.addElement(es);
						continue;
					}
					Date nextExecution = es.getNextExecutionDate(now);
					// Due means strictly before now, so an event scheduled for exactly now waits
					// for the next pass.
					if (nextExecution != null && nextExecution.before(now)) {
						EventSchedulingLogger.addMessage("Executing Event ["
								+ es.mEventName + "]", mContextId);
						es.execute(nextExecution);
					} else {
						if (nextExecution != null)
							break;
					}
					v.addElement(es);
				}
			}
			if (toRemove != null) {
				Enumeration e = toRemove.elements();
				while (e.hasMoreElements()) {
					EventStruct es = (EventStruct) e.nextElement();
					removeEvent(es);
				}
			}
			Enumeration e = v.elements();
			while (e.hasMoreElements()) {
				EventStruct es = (EventStruct) e.nextElement();
				addEvent(es);
			}
			return v;
		}
		return null;
	}
	
	/**
	 * Discards the current queue and re-adds every event from the bug manager's event list,
	 * letting addEvent re-sort them and drop ended ones.
	 */
	public synchronized String fixOrder() {
		mQueue.clear();
		
		Hashtable events = BugManager.getInstance(mContextId).getEventList();
		Enumeration e = events.elements();
		while (e.hasMoreElements()) {
			EventStruct es = (EventStruct) e.nextElement();
			addEvent(es);
		}
		return "\nFixed Order:" + printCurrentQueue() +"\n";
	}
	
	public synchronized String printCurrentQueue() {
		return printCurrentQueue(false);
	}
	
	/**
	 * return a description of events
	 * @param checkOrder (if true, the events is checked for out of order events and order is checked)
	 */
	public synchronized String printCurrentQueue(boolean checkOrder) {
		StringBuffer sb = new StringBuffer();
		if (mQueue.size() > 0) {
			Date lastExecutionDate = null;
			Date now = new Date();
			boolean outOfOrder = false;
			for (int i = 0; i < mQueue.size(); i++) {
				EventStruct es = (EventStruct) mQueue.elementAt(i);
				Date nextExecution = es.getNextExecutionDate(now);
				if (checkOrder) {
					// Only non-null dates are compared, each against the most recent non-null date
					// before it, so entries with no next date never trigger a reorder.
					if (lastExecutionDate != null && nextExecution!=null) {
						if (nextExecution.before(lastExecutionDate)) {
							outOfOrder = true;
						}
					}	
				}
				if (nextExecution != null) lastExecutionDate = nextExecution;
				String dateString = "Never";
				UserProfile up = new UserProfile(es.mContextId);
					if (nextExecution != null) dateString = ModifyBug.fixHistoryDate(nextExecution, up);
					sb.append("\nEvent [" + es.mEventName
										+ "] will execute next at: "
										+ dateString
										+ ", last execution: "
										+ ModifyBug.fixHistoryDate(es.mLastExecutionDate, up));
			}
			// fixOrder ends by calling printCurrentQueue without the check, which stores the fixed
			// listing in mLastOrderCheck, so the value returned below is the rebuilt order.
			if (outOfOrder) {
				String message = "Problem: Events out of order.\n\nPrevious Order:" + mLastOrderCheck + "\n\nCurrent Order:" + sb.toString()+"\n";
				String fixed = fixOrder();
				EventSchedulingLogger.addMessage(message + fixed, mContextId);
			} else {
				mLastOrderCheck = sb.toString();
			}
			return  mLastOrderCheck;
		}
		return "\nEmpty";
	}
}
