/*
 * Evaluates a boolean search expression built from AND, OR and NOT against a piece of text.
 * getTokens splits the expression into terms and operator words, and eval feeds them through an
 * operator stack and a value stack. nextOperator and compute reduce each operator, and
 * getTrueFalse turns each term into a marker string by searching the content.
 */
package com.other;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExpressionTest {

	/**
	 * Expression text, tokenized again on every eval call.
	 */
	private String rep;
	/**
	 * Text that each term is searched for in, via CheckMailSearch.find.
	 */
	private String content;
	/**
	 * Marker strings that stand for evaluated results on the value stack; a term spelled exactly
	 * like one is taken as already evaluated and is not searched.
	 */
	static private String TRUE = "!true!";
	static private String FALSE = "!false!";

	public ExpressionTest(String s, String c) {
		rep = s;
		content = c;
	}

	public Vector getTokens(String s1) {
		// With no delimiter characters, the whole input comes back as one token, or as none when
		// the input is empty.
		StringTokenizer st = new StringTokenizer(s1, "", true);
		Vector tokens = new Vector();
		while (st.hasMoreTokens()) {
			String current = st.nextToken();
			if (isOperator(current)) {
				tokens.addElement(current);
			} else if (!current.equals("")) {
				// Splitting on AND before OR keeps the OR pieces inside each AND piece, so "sweet
				// AND NOT sour" becomes sweet, AND, NOT, sour.
				Vector token = CheckMailSearch.splitter(current, " AND ");
				Enumeration ands = token.elements();
				while (ands.hasMoreElements()) {
					current = (String) ands.nextElement();
					token = CheckMailSearch.splitter(current, " OR ");
					Enumeration ors = token.elements();
					while (ors.hasMoreElements()) {
						current = ((String) ors.nextElement()).trim();
						// Only one leading NOT per piece becomes an operator token.
						if (current.indexOf("NOT ") == 0) {
							tokens.addElement("NOT");
							current = current.trim().substring(4);
							current = current.trim();
						} // end-if

						if (!current.equals("")) {
							tokens.addElement(current);
						} // end-if

						if (ors.hasMoreElements()) {
							tokens.addElement("OR");
						} // end-if
					} // end-while
					if (ands.hasMoreElements()) {
						tokens.addElement("AND");
					} // end-if
				} // end-while
			} // end-if
		} // end-while
		return tokens;
	}

	/**
	 * An incoming operator first reduces every stacked operator of equal or higher priority, and
	 * any operators left over are reduced at the end.
	 */
	public boolean eval() {
		Vector v = getTokens(rep);
		String current;
		Stack operatorStack = new Stack();
		Stack valueStack = new Stack();

		Enumeration e = v.elements();
		while (e.hasMoreElements()) {

			current = (String) e.nextElement();

			// isLBracket and isRBracket return false for every token, so each token is either a
			// term or an operator.
			if (isLBracket(current)) {
				operatorStack.push(current);
			} // end-if

			if (isString(current)) {
				valueStack.push(current);
			} // end-if

			if (isOperator(current)) {
				while (!operatorStack.isEmpty() &&
				priority(current) <= priority((String) operatorStack.peek())) {
					nextOperator(operatorStack, valueStack);
				} // end-while
				operatorStack.push(current);
			} // end-if

			if (isRBracket(current)) {
				if (operatorStack.isEmpty()) {
					System.out.println(
						"Invalid Input, try again with a valid expression.");
				} // end-if

				while (!isLBracket((String) operatorStack.peek())) {
					nextOperator(operatorStack, valueStack);

					if (operatorStack.isEmpty()) {
						System.out.println(
							"Invalid Input, try again with a valid expression.");
					} // end-if
				} // end-while
				operatorStack.pop();
			} // end-if
		} // end-while

		while (!operatorStack.isEmpty()) {
			nextOperator(operatorStack, valueStack);
		} // end-while

		// With no tokens, this pop throws EmptyStackException; a lone term with no operator is
		// searched on the next line.
		String lastString = (String) valueStack.pop();

		lastString = getTrueFalse(lastString);

		return lastString.equals(TRUE);
	}

	private boolean isOperator(String exp) {
		return exp.equals("AND") || exp.equals("OR") || exp.equals("NOT");
	}

	private boolean isLBracket(String exp) {
		return false;
	}

	private boolean isRBracket(String exp) {
		return false;
	}

	private boolean isString(String exp) {
		return !isOperator(exp) && !isLBracket(exp) && !isRBracket(exp);
	}

	/**
	 * NOT binds tightest, then OR, then AND, so "a AND b OR c" evaluates as a AND (b OR c).
	 */
	private int priority(String exp) {
		if (exp.equals("NOT")) {
			return 3;
		} else if (isLBracket(exp) || isRBracket(exp)) {
			return 0;
		} else if (exp.equals("AND")) {
			return 1;
		} else // exp is "OR"
		{
			return 2;
		}
	}

	/**
	 * NOT pops one operand and the other operators pop two; value2 is the right-hand operand
	 * because it was pushed last.
	 */
	private void nextOperator(Stack operators, Stack values) {
		String value1 = null;
		String value2 = null;
		String operator = (String) operators.pop();

		if (!values.empty()) {
			value2 = (String) values.pop();
		}

		if (!values.empty() && !operator.equals("NOT")) {
			value1 = (String) values.pop();
		}

		value2 = compute(operator, value1, value2);
		values.push(value2);
	}

	/**
	 * Null stays null, which is what compute receives as the unused left operand of NOT.
	 */
	private String getTrueFalse(String v1) {
		if (v1 == null) {
			return null;
		}

		if (!v1.equals(TRUE) && !v1.equals(FALSE)) {
			if (CheckMailSearch.find(content, v1)) {
				v1 = TRUE;
			} else {
				v1 = FALSE;
			}
		}

		return v1;
	}

	private String compute(String op, String v1, String v2) {
		v1 = getTrueFalse(v1);
		v2 = getTrueFalse(v2);

		if (op.equals("AND")) {
			if (v1.equals(TRUE) && v2.equals(TRUE)) {
				return TRUE;
			} else {
				return FALSE;
			}
		} else if (op.equals("OR")) {
			if (v1.equals(FALSE) && v2.equals(FALSE)) {
				return FALSE;
			} else {
				return TRUE;
			}
		} else {
			// Any operator other than AND or OR is treated as NOT and inverts only v2.
			if (v2.equals(FALSE)) {
				return TRUE;
			} else {
				return FALSE;
			}
		}
	}

	public String toString() {
		return rep;
	}

	/**
	 * Test a string expression a boolean result is expected.                    
	 */
	public static void test(String s1, String s2, boolean tf)
		throws Exception {
		// A mismatch throws, so the first failing case stops main.
		ExpressionTest et = new ExpressionTest(s1, s2);
		System.err.println("TEST: " + s1 + "," + s2 + " = " + tf);

		if (et.eval() != tf) {
			throw new Exception("ERROR: " + s1 + "," + s2 + " != " + tf);
		} else {
			System.err.println("OK");
		}
	}

	/**
	 * Simple test driver with a few test cases.                  
	 */
	public static void main(String[] args)
		throws Exception {
		test("sweet AND NOT sour", "I love sweet sauce", true);
		test("sweet AND NOT sour", "I love sweet sour sauce", false);
		test("NOT sweet OR NOT sour OR NOT love", "I love sweet sour sauce",
			false);
		test("NOT sweet OR NOT sour OR NOT love OR NOT sauce",
			"I love creamy cheese sauce", true);
	}
} // end-class
