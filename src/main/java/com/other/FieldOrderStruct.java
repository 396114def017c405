package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The state AdminFieldOrder carries while it lays out a bug's fields by the field order: the
 * output buffers, the open section/table/row and what decides which fields show.
 */
public class FieldOrderStruct
{
	public String mForPage = "";
	public ConfigInfo mCi = null;
	public Vector mG = null;
	public WorkflowStruct mWf = null;
	public BugManager mBm = null;
	public BugStruct mBs = null;
	public Hashtable mFieldControl = null;
	public Properties mProps = null;
	/**
	 * Defaults used unless a caller sets the public field: two columns, non-mobile layout, header
	 * class "title".
	 */
	public int mNumColumns = 2;
	public boolean mMobile = false;
	public String mHeaderClass = "title";
	public String mPrefix = "";

	public StringBuffer mSb = new StringBuffer();
	public StringBuffer mSbTextOnly = new StringBuffer();

	/**
	 * Null until a first section key is recorded.
	 */
	public String mFirstSectionKey = null;
	public boolean mSectionEmpty = false;
	public boolean mSectionHidden = false;
	public boolean mInSection = false;
	public boolean mInTable = false;
	public int mColCount = 1;
	public int mTabCount = 0;
}
