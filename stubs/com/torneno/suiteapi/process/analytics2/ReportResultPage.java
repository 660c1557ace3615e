/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

import java.util.Map;

public class ReportResultPage {

	private final Object[] results;
	private final Map<String, Integer> columnTypes;

	public ReportResultPage(Object[] results, Map<String, Integer> columnTypes) {
		this.results = results;
		this.columnTypes = columnTypes;
	}

	/** The rows, each a HashMap of TypedValues keyed by column string id. */
	public Object[] getResults() {
		return results;
	}

	/** Column string id to type code. */
	public Map<String, Integer> getColumnTypes() {
		return columnTypes;
	}
}
