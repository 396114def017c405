/*
 * Assigns mail to whichever target is listed first in a rule's mAssignedTo collection, ignoring
 * the others.
 */
package com.other;

public class SingleAssignAlg implements MailAssignmentAlgorithm
{
    public String AssignTo (MailRule targets) {
        return (String) targets.mAssignedTo.firstElement();
    }
    
    public String getComplexity() {
        return "simple";
    }
}
