/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A report's definition and paging, with its rows, each under the context object it belongs to. */
public class ReportData {

	private final int contextType;
	private final Column[] columns;
	private final List<LocalObject> rowContexts = new ArrayList<LocalObject>();
	private final List<HashMap<String, TypedValue>> rows = new ArrayList<HashMap<String, TypedValue>>();
	private LocalObject[] context;
	private Filter[] baseFilters = new Filter[0];
	private int batchSize = -1;
	private int startIndex;

	public ReportData(int contextType, Column[] columns) {
		this.contextType = contextType;
		this.columns = columns;
	}

	public ReportData copy() {
		ReportData copy = new ReportData(contextType, columns);
		copy.rowContexts.addAll(rowContexts);
		copy.rows.addAll(rows);
		return copy;
	}

	public void addRow(LocalObject rowContext, HashMap<String, TypedValue> row) {
		rowContexts.add(rowContext);
		rows.add(row);
	}

	public List<LocalObject> getRowContexts() {
		return rowContexts;
	}

	public List<HashMap<String, TypedValue>> getRows() {
		return rows;
	}

	public int getContextType() {
		return contextType;
	}

	public Column[] getColumns() {
		return columns;
	}

	public LocalObject[] getContext() {
		return context;
	}

	public void setContext(LocalObject[] context) {
		this.context = context;
	}

	public Filter[] getBaseFilters() {
		return baseFilters;
	}

	public void setBaseFilters(Filter[] baseFilters) {
		this.baseFilters = baseFilters == null ? new Filter[0] : baseFilters;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
}
