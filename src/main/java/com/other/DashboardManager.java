/*
 * Keeps the loaded dashboard components, keyed by Long id, and the dashboards, keyed by login id,
 * in two tables. It also owns the storage helpers behind them. getInstance creates the singleton
 * and runs init, which makes sure the dashboard directory exists and obtains each helper from
 * BugManager.getGenericStorageHelper, given a database class name and a file class name. The
 * helpers fill the tables through the add methods and clear them through the reset methods. The
 * store methods write through the helper before updating the table, so a failed store leaves the
 * table unchanged.
 */
package com.other;

import java.io.File;
import java.util.Hashtable;

public class DashboardManager {

	public Hashtable mDashboardComponents = new Hashtable();
	public Hashtable mDashboards = new Hashtable();
	private static DashboardManager mInstance = null;
	private IDashboardComponentStorageHelper mDashboardComponentStorageHelper = null;
	private IDashboardStorageHelper mDashboardStorageHelper = null;
	public static String DASHBOARD_DIRECTORY = "/dashboard";

	private DashboardManager() {

	}

	public static DashboardManager getInstance() {
		if (mInstance == null) {
			mInstance = new DashboardManager();
			mInstance.init();
		}

		return mInstance;
	}

	/**
	 * Each table is emptied before its helper is replaced and initialised; " dc" and " dash" are
	 * progress messages.
	 */
	public void resetStorage() throws Exception {
		resetDashboardComponents();
		ExceptionHandler.addMessage(" dc");
		mDashboardComponentStorageHelper = (IDashboardComponentStorageHelper)
			BugManager.getInstance(0).getGenericStorageHelper(
				"selroria.db.DashboardComponentDatabaseHelper",
				"com.other.DashboardComponentFileHelper");
		mDashboardComponentStorageHelper.init();

		ExceptionHandler.addMessage(" dash");
		resetDashboards();
		mDashboardStorageHelper = (IDashboardStorageHelper)
			BugManager.getInstance(0).getGenericStorageHelper(
				"selroria.db.DashboardDatabaseHelper",
				"com.other.DashboardFileHelper");
		mDashboardStorageHelper.init();
	}

	/**
	 * Always uses the file helpers, whichever helper kind init selected.
	 */
	public void deleteSystemFiles() throws Exception {
		BugManager bm = ContextManager.getBugManager(0);

		DashboardComponentFileHelper.getInstance(bm).deleteComponentData();
		DashboardFileHelper.getInstance(bm).deleteDashboardData();
	}

	/**
	 * A failure to create the directory is reported but does not stop helper setup. A failure
	 * while setting up a helper is reported and leaves any later helper unset.
	 */
	public void init() {
		try {
			try {
				File f = new File(ContextManager.getBugManager(0).getBugDirectory()+DASHBOARD_DIRECTORY);
				if (!f.exists()) {
					if (!f.mkdir()) {
						throw new Exception("Failed to mkdir: "+DASHBOARD_DIRECTORY);
					}
				}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			mDashboardComponentStorageHelper =
				(IDashboardComponentStorageHelper) BugManager.getInstance(0).
				getGenericStorageHelper("selroria.db.DashboardComponentDatabaseHelper",
						"com.other.DashboardComponentFileHelper");
			mDashboardComponentStorageHelper.init();

			mDashboardStorageHelper = (IDashboardStorageHelper)
				BugManager.getInstance(0).
				getGenericStorageHelper("selroria.db.DashboardDatabaseHelper",
						"com.other.DashboardFileHelper");
			mDashboardStorageHelper.init();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public void addDashboardComponent(DashboardComponent dc) {
		// Entries are keyed by Long, so lookups must box the id the same way. A second component
		// with the same id replaces the first.
		mDashboardComponents.put(new Long(dc.mId),dc);
	}

	public void addDashboard(DashboardStruct d) {
		// Keyed by login id, so each login holds one dashboard, and Hashtable throws if mLoginId
		// is null.
		mDashboards.put(d.mLoginId,d);
	}

	public DashboardComponent getDashboardComponent(long id) {
		return (DashboardComponent)mDashboardComponents.get(new Long(id));
	}

	public DashboardStruct getDashboard(String loginId) {
		return (DashboardStruct)mDashboards.get(loginId);
	}

	public void storeDashboard(DashboardStruct d) throws SelroriaDataAccessException {
		mDashboardStorageHelper.storeDashboard(d);
		addDashboard(d);
	}

	/**
	 * Returns the live table; after resetDashboards a reference obtained earlier no longer
	 * reflects the manager.
	 */
	public Hashtable getDashboards() {
		return mDashboards;
	}

	public Hashtable getDashboardComponents() {
		return mDashboardComponents;
	}

	public void storeDashboardComponent(DashboardComponent dc) throws SelroriaDataAccessException {
		mDashboardComponentStorageHelper.storeComponent(dc);
		addDashboardComponent(dc);
	}

	/**
	 * Only the stored data is removed by id, and helper errors go to ExceptionHandler instead of
	 * propagating.
	 */
	public void deleteDashboardComponent(DashboardComponent dc) throws SelroriaDataAccessException {
		try {
			mDashboardComponentStorageHelper.delete(dc.mId);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public void resetDashboardComponents() {
		mDashboardComponents = new Hashtable();
	}

	public void resetDashboards() {
		mDashboards = new Hashtable();
	}

}
