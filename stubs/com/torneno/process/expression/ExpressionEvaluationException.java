/* Stand-in for the suite's API. */
package com.torneno.process.expression;

public class ExpressionEvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionEvaluationException(String message) {
		super(message);
	}
}
