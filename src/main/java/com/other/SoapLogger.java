package com.other;

/**
 * Log of the SOAP requests and responses, one per context: logs/soap<context>.log, switched on by
 * the server setting enableSoapLogging.
 */
public class SoapLogger extends BaseLogger {

	private SoapLogger(int contextId) {
		mContextId = contextId;
		mLogFileName = "soap";
		mSettingName = "enableSoapLogging";
		mEnabled = getEnabled();
	}

	/**
	 * One instance per context is kept in the table inherited from BaseLogger under the key "soap"
	 * plus the context id, for example "soap3". The context id is checked before any instance is
	 * created.
	 */
	public static SoapLogger getInstance(int contextId) {
		ContextManager.invalidContextCheck(contextId);
		String key = "soap" + contextId;

		if (mInstanceTable.get(key) == null) {
			mInstanceTable.put(key, new SoapLogger(contextId));
		}
		return (SoapLogger) mInstanceTable.get(key);
	}

	public static void addMessage(Request req, String message) {
		addMessage(message, ContextManager.getContextId(req));
	}

	public static void addMessage(String message, int contextId) {
		getInstance(contextId).addMessage(message);
	}
}
