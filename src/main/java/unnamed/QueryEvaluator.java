package unnamed;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Evaluates AND, OR, NOT and brackets over operands. An operand is true when RegexUtil.matches
 * accepts it against trueTokens.
 */
public class QueryEvaluator 
{
	public String expression, trueTokens;
	static public String TRUE_VALUE = "!true!", FALSE_VALUE = "!false!";
	public QueryEvaluator(String expression, String trueTokens)  
	{
		this.expression = expression;
		this.trueTokens = trueTokens;
	}

	/**
	     Splits the input string into brackets, the operators
	     AND, OR and NOT, and the operands between them.
	     @param s the string to split
	     @return the token sequence
	 */
	public Vector tokenize(String s) 
	{
	    // Brackets come back as single tokens. The text between them is cut at " AND " and then "
	    // OR ", with the operator tokens put back in between. Operators are recognised only in
	    // upper case. NOT is recognised only at the start of a piece and followed by a space.
	    StringTokenizer tokens = new StringTokenizer(s, ")([]{}", true);
	    Vector v = new Vector();
	    while (tokens.hasMoreTokens()) 
	    {
	    	String token = tokens.nextToken();
	    	if (isOperator(token))
	    		v.addElement(token);
	    	else if (!token.equals(""))
	    	{
	    		for (Enumeration e1 = RegexUtil.findAll(token, " AND ").elements(); e1.hasMoreElements() ;) 
	    		{
	    			String andToken = (String)e1.nextElement();
	    			for (Enumeration e2 = RegexUtil.findAll(andToken, " OR ").elements(); e2.hasMoreElements() ;) 
	    			{
	    				String orToken = ((String)e2.nextElement()).trim();
	    				if (orToken.indexOf("NOT ") == 0)
	    				{
	    					v.addElement("NOT");
	    					orToken = orToken.trim().substring(4).trim();
	    				}
	    				
	    				if (!orToken.equals(""))
	    					v.addElement(orToken);
	    				if (e2.hasMoreElements())
	    					v.addElement("OR");
	    			}
		    		if (e1.hasMoreElements())
		    			v.addElement("AND");
	    		}
	    	}
	    }
	    v.elements();
	    return v;
	}
	
	/**
	     Evaluates the expression.
	     @return the value of the expression.
	 */
	public boolean evaluate() 
	{
		Vector tokens = tokenize(expression);
		Stack opStack = new Stack();
		Stack valStack = new Stack();
		for (Enumeration e = tokens.elements(); e.hasMoreElements() ;)
		{
			String nextToken = (String)e.nextElement();
	        if ( isOpenBracket(nextToken) )
	        	opStack.push(nextToken);
	        if ( isOperand(nextToken) )
	        	valStack.push(nextToken);
	
	        if ( isOperator(nextToken) )  
	        {
                  // Stacked operators whose precedence is at least the incoming one are reduced
                  // first, unless the incoming one is the prefix NOT. Brackets rank 0 and stop this.
                  // AND ranks below OR, so "a AND b OR c" evaluates as a AND (b OR c).
                  while ( !opStack.isEmpty() && !nextToken.equals("NOT") &&
                        precedence(nextToken) <= precedence((String)opStack.peek()) ) 
                  {
                	  reduce(opStack, valStack);
                  }
                  // repeat until op stack is empty or an operator with < precedence is found
                  opStack.push(nextToken);
	        }

	        if (isCloseBracket(nextToken))  
	        {
	        	if ( opStack.isEmpty() )
	        	{
	        		System.out.println("Invalid Input, try again with a valid expression.");
	        		throw new IllegalArgumentException("Invalid Input, try again with a valid expression.");
	        	}
	        	// Reduces back to the nearest open bracket of any kind and discards it, so "(" can
	        	// be closed by "]".
	        	while ( !isOpenBracket((String)opStack.peek()) ) 
	        	{
	        		reduce(opStack, valStack);
	        		if ( opStack.isEmpty() )
	        			System.out.println("Invalid Input, try again with a valid expression.");
	        	}
	        	opStack.pop();
	        }
		}
		
	
	    while ( !opStack.isEmpty() ) 
	    {
	    	reduce(opStack, valStack);
	    }

	    // Passing the result through toBooleanConstant lets a lone operand with no operator still
	    // be tested against trueTokens.
	    return toBooleanConstant((String)valStack.pop()).equals(TRUE_VALUE);
	}
	
	
	private boolean isOperator(String s)
	{
		if (s.equals("AND") || s.equals("OR") || s.equals("NOT"))
			return true;
		else
			return false;
	}
	private boolean isOpenBracket(String s)
	{
		if (s.equals("(") || s.equals("[") || s.equals("{"))
			return true;
		else
			return false;
	}
	private boolean isCloseBracket(String s)
	{
		if (s.equals(")") || s.equals("]") || s.equals("}"))
			return true;
		else
			return false;
	}
	private boolean isOperand(String s)
	{
		return !isOperator(s) && !isOpenBracket(s) && !isCloseBracket(s);
	}
	private int precedence(String s)
	{
		if (isOpenBracket(s) || isCloseBracket(s))
			return 0;
		else if (s.equals("AND"))
			return 1;
		else
			return 2;
	}
	
	/**
	 * NOT takes one value. AND and OR take two, with the top of the stack as the right operand.
	 */
	private void reduce(Stack opStack, Stack valStack) 
	{
	   String op = null, val1 = null, val2 = null;
	   op = (String)opStack.pop();
       if (!valStack.empty())
       	 val1 = (String)valStack.pop();
       if (!valStack.empty() && !op.equals("NOT"))
       	 val2 = (String)valStack.pop();
       
	   valStack.push(applyOperator(op, val2, val1));
	} 
	
	
	private String toBooleanConstant(String s)
	{
		String retval = s;
		if (retval == null)
			return null;
		// Results already reduced pass through unchanged and are not matched against trueTokens
		// again. Null stays null.
		if (retval.equals(TRUE_VALUE) || retval.equals(FALSE_VALUE))
			return retval;
		else
		{
			if (RegexUtil.matches(trueTokens, s))
				retval = TRUE_VALUE;
			else
				retval = FALSE_VALUE;
		}
		return retval;
	}
	
	private String applyOperator(String op, String value1, String value2)
	{
		String retval;
		value1 = toBooleanConstant(value1);
		value2 = toBooleanConstant(value2);
        if (op.equals("AND"))  
        {
  			if (value1.equals(TRUE_VALUE) && value2.equals(TRUE_VALUE))
  				retval = TRUE_VALUE;
  			else
  				retval = FALSE_VALUE;
        }
        else if (op.equals("OR"))
        {
  			// else OR is applied
  			if (value1.equals(FALSE_VALUE) && value2.equals(FALSE_VALUE))
  				retval = FALSE_VALUE;
  			else
  				retval = TRUE_VALUE;
        }
        else
        {
  			// then NOT is applied
  			// value1 is null here, only value2 is used
  			if (value2.equals(FALSE_VALUE))
  				retval = TRUE_VALUE;
  			else
  				retval = FALSE_VALUE;
        }
		
		return retval;
	}
	
	/**
	     Returns the expression.
	     @return the expression
	 */
	public String toString() 
	{
	    return expression;
	}

}
