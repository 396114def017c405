/*
 * Gives each context one scheduler logger, created on first use and kept in BaseLogger's shared
 * table under "eventScheduling" plus the context id; the static addMessage methods route to it.
 */
package com.other;

/**
 * Log of the event scheduler, one per context: logs/eventScheduling<context>.log, switched on by
 * the server setting enableEventSchedulingLogging (AdminEventSchedulingLog).
 */
public class EventSchedulingLogger extends BaseLogger {

	private EventSchedulingLogger(int contextId) {
		mContextId = contextId;
		mLogFileName = "eventScheduling";
		mSettingName = "enableEventSchedulingLogging";
		// The setting is read once here; later changes take effect through setEnabled.
		mEnabled = getEnabled();
	}

	public static EventSchedulingLogger getInstance(int contextId) {
		ContextManager.invalidContextCheck(contextId);
		String key = "eventScheduling" + contextId;

		if (mInstanceTable.get(key) == null) {
			mInstanceTable.put(key, new EventSchedulingLogger(contextId));
		}
		return (EventSchedulingLogger) mInstanceTable.get(key);
	}

	public static void addMessage(Request req, String message) {
		addMessage(message, ContextManager.getContextId(req));
	}

	public static void addMessage(String message, int contextId) {
		getInstance(contextId).addMessage(message);
	}
}
