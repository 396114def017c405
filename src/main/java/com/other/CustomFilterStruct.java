/*
 * Wraps an existing filter with an integer type and reuses its context id; it lets no bug pass,
 * and its text names the wrapped filter's id and name.
 */
package com.other;

import java.text.SimpleDateFormat;

/**
 * Filter wrapping a base filter together with a custom type.
 *
 */
public class CustomFilterStruct extends FilterStruct
{
	public FilterStruct mFilter;
	public int mType = -1;

	public CustomFilterStruct(FilterStruct fs, int type)
	{
		super(fs.mContextId);
		mFilter = fs;
		mType = type;
	}

	@Override
	public boolean bugPass(BugStruct bs, Request req, SimpleDateFormat formatter)
	{
		return false;
	}

	@Override
	public String toString()
	{
		return "CustomFilterStruct " + mFilter.mFilterId + ": " + mFilter.mFilterName;
	}

}
