/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.palette;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PaletteInfo {
	String paletteCategory();

	String palette();
}
