package unnamed;

/**Each class implementing this represents strategy, which assigns a user to a activity.*/
public interface AssignmentStrategy {	
	/**
	 * Implementations report the assignment as a String.
	 */
	public String AssignTo(com.other.MailRule users);
	/**Returns the complexity of the strategy.*/
	abstract public String getComplexity();
}
