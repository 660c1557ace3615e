/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.suiteapi.type.TypedValue;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Evaluates one expression: =tostring(tointervalds(N)), N days as the text D::HH:MM:SS.mmm. */
public class ProcessDesignService {

	private static final Pattern INTERVAL = Pattern.compile("=tostring\\(tointervalds\\(([-+]?[0-9]*\\.?[0-9]+)\\)\\)");

	public TypedValue evaluateExpression(String expression) throws ExpressionEvaluationException {
		Matcher m = INTERVAL.matcher(expression);
		if (!m.matches()) {
			throw new ExpressionEvaluationException("Cannot evaluate " + expression);
		}
		long ms = new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(86400000L)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
		String text = String.format("%d::%02d:%02d:%02d.%03d", ms / 86400000L, ms / 3600000L % 24, ms / 60000L % 60,
				ms / 1000L % 60, ms % 1000L);
		return new TypedValue(3L, text);
	}
}
