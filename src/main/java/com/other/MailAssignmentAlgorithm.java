package com.other;

/**
 * The purpose of this class is to give the mailgateway an
 * interface by which to work.
 */
public interface MailAssignmentAlgorithm
{
	/**
	 * Works out the assignment for the given mail rule.
	 *
	 * @param rule fully populated mailRule structure
	 */
	public String AssignTo(MailRule rule);
	
	/**
	 * simple if there is a possibility that a user might choose to
	 * set up personal filters to do this, and complex otherwise.
	 */
	public String getComplexity();

	/**
	 * Values returned by getComplexity.
	 */
	public static final String SIMPLE = "simple";
	public static final String COMPLEX = "complex";
}
