/*
 * Returns the candidate from a mail rule's assignee list who currently holds the fewest issues not
 * in status Closed in the rule's context.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class LoadBalanceAssignAlg 
	implements MailAssignmentAlgorithm
{
	  public String AssignTo(MailRule mr)
	  { 
		  int[] tally = new int[mr.mAssignedTo.size()];
		  BugStruct b = null;
		  Hashtable bugs = ContextManager.getBugManager(mr.mContextId).getBugList();
		  int i = 0;
		  Enumeration e = bugs.elements();
		  while(e.hasMoreElements())
		  {
			  b = (BugStruct)e.nextElement();
			  // Issues assigned to anyone outside the rule's list are not counted.
			  i = mr.mAssignedTo.indexOf(b.mCurrentAssignedTo);
			  if(i != -1 && !b.mCurrentStatus.equals("Closed"))
			  { 
				  tally[i]++;
			  }
		  }
		  
		  // The strict less-than keeps the first lowest, so tallies 3,1,1 pick index 1.
		  int min = tally[0];
		  i = 0;
		  for(int j = 1; j < tally.length; j++)
		  {
			  if(tally[j] < min) 
			  {
				  min = tally[j];
				  i = j;
			  }
		  }
		  return (String)mr.mAssignedTo.elementAt(i);
	  }

	  public String getComplexity()
	  { return "complex"; }
}
