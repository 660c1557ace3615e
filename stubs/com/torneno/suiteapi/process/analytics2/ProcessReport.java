/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

public class ProcessReport {

	private final ReportData data;

	public ProcessReport(ReportData data) {
		this.data = data;
	}

	public ProcessReport copy() {
		return new ProcessReport(data.copy());
	}

	public ReportData getData() {
		return data;
	}
}
