/* Stand-in for the suite's API. */
package com.torneno.suiteapi.type;

/** A value with its type. */
public class TypedValue {

	private Long instanceType;
	private Object value;

	public TypedValue(Long instanceType, Object value) {
		this.instanceType = instanceType;
		this.value = value;
	}

	public Long getInstanceType() {
		return instanceType;
	}

	public Object getValue() {
		return value;
	}
}
