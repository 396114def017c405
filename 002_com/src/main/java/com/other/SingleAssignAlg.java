package com.other;

import unnamed.AssigneeList;
import unnamed.AssignmentStrategy;

public class SingleAssignAlg implements AssignmentStrategy
{
    public String AssignTo (AssigneeList targets) {
        return (String) targets.assignees.firstElement();
    }
    
    public String getComplexity() {
        return "simple";
    }
}
