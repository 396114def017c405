/*
 * Turns a text expression of operands joined by AND, OR, NOT and brackets into one boolean; an
 * operand counts as true when it matches the trueValues pattern. tokenize builds a token list, and
 * evaluate runs an operator stack and an operand stack over it. applyOperator and combineOperands
 * reduce one operator at a time into the TRUE_TOKEN or FALSE_TOKEN markers, which normalizeValue
 * passes through unchanged.
 */
package com.other;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class BooleanExpression
{
	private String expression;
	private String trueValues;

	/**
	 * normalizeValue skips the pattern test for these markers, so a reduced result is never
	 * matched against trueValues again.
	 */
	private static String TRUE_TOKEN = "!true!";
	private static String FALSE_TOKEN = "!false!";

	public BooleanExpression(String expression, String trueValues)
	{
		this.expression = expression;
		this.trueValues = trueValues;
	}

	/**
	 * Brackets come back as single tokens. Each element returned by findAllMatches for " AND " is
	 * treated as one piece, then split again on " OR ", with AND or OR added between consecutive
	 * pieces. A leading "NOT " becomes a separate NOT token, so "a AND NOT b" gives a, AND, NOT,
	 * b.
	 */
	public Vector tokenize(String expression)
	{
		// Split off the brackets
    StringTokenizer st = new StringTokenizer(expression, ")([]{}", true);

		// Nothing to list yet
    Vector list = new Vector();

		// While there are tokens
    while (st.hasMoreTokens())
    {
			// Iterate to the next token
      String token = st.nextToken();

			// If we have any of the understood operators
      if (isOperator(token))
      {
				// Add it individually
        list.addElement(token);
      }
			// Otherwise
			else if (token.equals("") == false)
			{
				Enumeration elements = PatternUtil.findAllMatches(token, " AND ").elements();

				while (elements.hasMoreElements())
				{
					Enumeration elements2 = PatternUtil.findAllMatches((String) elements.nextElement(), " OR ").elements();

					while (elements2.hasMoreElements())
					{
						String value = ((String) elements2.nextElement()).trim();

						if (value.indexOf("NOT ") == 0)
						{
							list.addElement("NOT");
							// substring(4) drops the four characters of "NOT "; if nothing is
							// left, no operand is added and NOT stands alone.
							value = value.trim().substring(4).trim();
						}

						if (value.equals("") == false)
							list.addElement(value);

						if (elements2.hasMoreElements())
							list.addElement("OR");
					}

					if (elements.hasMoreElements())
						list.addElement("AND");
				}
			}
    }

		// Return the token list
    return list;
	}

	/**
	 * Before AND or OR is pushed, each operator on top with equal or higher precedence is applied,
	 * and NOT forces no reductions. With AND at 1 and OR at 2, "a OR b AND c" applies OR on
	 * reaching AND, giving (a OR b) AND c. A close bracket applies operators down to its open
	 * bracket and pops it. The last operand is normalized as well, so a lone operand still yields
	 * a result.
	 */
	public boolean evaluate()
	{
		// Tokenize the string
		Vector list = tokenize(expression);

    // Operator stack
    Stack ops = new Stack();

    // Operand stack
    Stack ands = new Stack();

    for (Enumeration e = list.elements(); e.hasMoreElements(); )
    {
      String element = (String) e.nextElement();

      if (isOpenBracket(element))
      {
        ops.push(element);
      }

      if (isOperand(element))
      {
				ands.push(element);
      }

      if (isOperator(element))
      {
        while (!element.equals("NOT") && !ops.isEmpty() && (precedence(element) <= precedence((String) ops.peek())))
        {
          applyOperator(ops, ands);
        }

        ops.push(element);
      }

      if (isCloseBracket(element))
      {
        if (ops.isEmpty())
        {
          System.out.println("Invalid Input, try again with a valid expression.");
        }

        while (!isOpenBracket((String)ops.peek()))
        {
          applyOperator(ops, ands);

          if(ops.isEmpty())
          {
            System.out.println("Invalid Input, try again with a valid expression.");
          }
        }

        ops.pop();
      }
    }

    while (!ops.isEmpty())
      applyOperator(ops, ands);

		String finalValue = (String) ands.pop();
		finalValue = normalizeValue(finalValue);
		boolean booleanValue = finalValue.equals(TRUE_TOKEN);

		return booleanValue;
	}

	private boolean isOperator(String str)
	{
		return str.equals("AND") ||
					 str.equals("OR") ||
					 str.equals("NOT");
	}

	private boolean isOpenBracket(String str)
	{
		return str.equals("(") ||
					 str.equals("[") ||
					 str.equals("{");
	}

	private boolean isCloseBracket(String str)
	{
		return str.equals(")") ||
					 str.equals("]") ||
					 str.equals("}");
	}

	private boolean isOperand(String str)
	{
		return !(isOperator(str)) &&
					 !(isOpenBracket(str)) &&
					 !(isCloseBracket(str));
	}

  /**
   * Brackets get 0, below every operator, so the reduction loop in evaluate stops at an open
   * bracket.
   */
  private int precedence(String str)
  {
    if (isOpenBracket(str) || isCloseBracket(str))
      return 0;
    else if (str.equals("AND"))
      return 1;
    else // OR, NOT
      return 2;
  }

  /**
   * The top operand is the right-hand one, so it is popped first; NOT takes only that one and
   * leaves operand1 null.
   */
  private void applyOperator(Stack ops, Stack ands)
  {
		String operand1 = null;
		String operand2 = null;
    String op = (String) ops.pop();

		if (!ands.empty())
			operand2 = (String) ands.pop();

		if (!ands.empty() && !op.equals("NOT"))
			operand1 = (String) ands.pop();

    ands.push(combineOperands(op, operand1, operand2));
  }

	/**
	 * NOT passes a null operand1, which comes back as null.
	 */
	private String normalizeValue(String value)
	{
		if (value == null)
			return null;
		if (!(value.equals(TRUE_TOKEN) || value.equals(FALSE_TOKEN)))
		{
			// Check the value using a regular expression
			if (PatternUtil.matches(trueValues, value))
				value = TRUE_TOKEN;
			else
				value = FALSE_TOKEN;
		}
		return value;
	}

	private String combineOperands(String op, String operand1, String operand2)
  {
		operand1 = normalizeValue(operand1);
		operand2 = normalizeValue(operand2);

    if (op.equals("AND"))
    {
      if (operand1.equals(TRUE_TOKEN) && operand2.equals(TRUE_TOKEN))
        return TRUE_TOKEN;
      else
        return FALSE_TOKEN;
    }
    else if (op.equals("OR"))
    {
      if (operand1.equals(FALSE_TOKEN) && operand2.equals(FALSE_TOKEN))
        return FALSE_TOKEN;
      else
        return TRUE_TOKEN;
    }
    else // NOT is unary, operand1 is null.
    {
			if (operand2.equals(FALSE_TOKEN))
        return TRUE_TOKEN;
			else
				return FALSE_TOKEN;
    }
  }

	public String toString()
	{
		return expression;
	}

	/**
	 * Prints each case to standard error and throws when evaluate disagrees with expected.
	 */
	public static void runTest(String expression, String trueValues, boolean expected) throws Exception
	{
		BooleanExpression rule = new BooleanExpression(expression, trueValues);

		System.err.println("TEST: " + expression + "," + trueValues + " != " + expected);

		if (rule.evaluate() != expected)
			throw new Exception("ERROR: " + expression + "," + trueValues + " != " + expected);
		else
			System.err.println("OK");
	}
}
