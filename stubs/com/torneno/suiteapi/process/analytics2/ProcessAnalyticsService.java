/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the reports the example host gives it and pages through their rows. */
public class ProcessAnalyticsService {

	private final Map<Long, ProcessReport> reports = new HashMap<Long, ProcessReport>();

	public void addReport(Long id, ProcessReport report) {
		reports.put(id, report);
	}

	/** A fresh copy each call, so a caller's context and filters stay its own. */
	public ProcessReport getProcessReport(Long id) throws InvalidContentException {
		ProcessReport report = reports.get(id);
		if (report == null) {
			throw new InvalidContentException("No report with id " + id);
		}
		return report.copy();
	}

	private static boolean inContext(LocalObject row, LocalObject[] context) {
		for (LocalObject c : context) {
			if (c.getType().equals(row.getType()) && (c.getId() != null ? c.getId().equals(row.getId())
					: c.getStringId() != null && c.getStringId().equals(row.getStringId()))) {
				return true;
			}
		}
		return false;
	}

	private static boolean passes(HashMap<String, TypedValue> row, Filter[] filters, Column[] columns) {
		for (Filter f : filters) {
			SimpleColumnFilter filter = (SimpleColumnFilter) f;
			if (!filter.getApply()) {
				continue;
			}
			for (Column c : columns) {
				if (c.getLocalId().equals(filter.getColumnLocalId())) {
					Object value = row.get(c.getStringId()).getValue();
					if (!String.valueOf(filter.getConstant().getValue()).equals(String.valueOf(value))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** The rows in the data's context, then those its filters keep, then from startIndex, batchSize of them (-1: all). */
	public ReportResultPage getReportPageWithTypedValues(ReportData data) {
		List<Object> kept = new ArrayList<Object>();
		for (int i = 0; i < data.getRows().size(); i++) {
			if ((data.getContext() == null || inContext(data.getRowContexts().get(i), data.getContext()))
					&& passes(data.getRows().get(i), data.getBaseFilters(), data.getColumns())) {
				kept.add(data.getRows().get(i));
			}
		}
		int from = Math.min(Math.max(data.getStartIndex(), 0), kept.size());
		int to = data.getBatchSize() < 0 ? kept.size() : Math.min(kept.size(), from + data.getBatchSize());
		Map<String, Integer> columnTypes = new HashMap<String, Integer>();
		for (Column c : data.getColumns()) {
			columnTypes.put(c.getStringId(), c.getType());
		}
		return new ReportResultPage(kept.subList(from, to).toArray(), columnTypes);
	}
}
