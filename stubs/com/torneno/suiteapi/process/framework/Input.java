/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.framework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Input {
	Required required();
}
