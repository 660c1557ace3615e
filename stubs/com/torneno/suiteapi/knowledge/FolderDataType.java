/* Stand-in for the suite's API. */
package com.torneno.suiteapi.knowledge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FolderDataType {
}
