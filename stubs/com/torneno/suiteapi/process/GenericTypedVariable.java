/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process;

public class GenericTypedVariable {

	private Long type;
	private Object value;

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
