/* Stand-in for the suite's API. */
package com.torneno.suiteapi.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Name {
	String value();
}
