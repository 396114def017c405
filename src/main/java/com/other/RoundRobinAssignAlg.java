/*
 * Hands out a mail rule's assignees in turn, remembering the next one under "next" in the rule's
 * data and saving the rule.
 */
package com.other;

import java.util.Hashtable;

public class RoundRobinAssignAlg implements MailAssignmentAlgorithm {
	public String AssignTo(MailRule mr) {
		if (mr.mData == null)
			mr.mData = new Hashtable();
			
		String user = null;
		if (mr.mData.containsKey("next"))
			user = (String) mr.mData.get("next");
			
		if (user != null && !mr.mAssignedTo.contains(user))
			user = null;
			
		if (user == null)
			user = (String) mr.mAssignedTo.firstElement();
			
		// Example: with three assignees and the user at index 2, next wraps to index 0.
		mr.mData.put("next", mr.mAssignedTo.elementAt((mr.mAssignedTo.indexOf(user) + 1) % mr.mAssignedTo.size()));
		ContextManager.getBugManager(mr.mContextId).addMailRule(mr);
	
		return user;
	}
	
	public String getComplexity() {
		return "complex";
	}
}
