/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.process.GenericTypedVariable;

/** Keeps the rows whose value in a column compares with a constant. */
public class SimpleColumnFilter extends Filter {

	public enum ComparisonType {
		EQUAL(0);

		private final int intValue;

		ComparisonType(int intValue) {
			this.intValue = intValue;
		}

		public int getIntValue() {
			return intValue;
		}
	}

	private boolean apply;
	private Integer columnLocalId;
	private int comparison;
	private GenericTypedVariable constant;

	public boolean getApply() {
		return apply;
	}

	public void setApply(boolean apply) {
		this.apply = apply;
	}

	public Integer getColumnLocalId() {
		return columnLocalId;
	}

	public void setColumnLocalId(Integer columnLocalId) {
		this.columnLocalId = columnLocalId;
	}

	public int getComparison() {
		return comparison;
	}

	public void setComparison(int comparison) {
		this.comparison = comparison;
	}

	public GenericTypedVariable getConstant() {
		return constant;
	}

	public void setConstant(GenericTypedVariable constant) {
		this.constant = constant;
	}
}
