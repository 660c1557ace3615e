/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.analytics2;

public class Filter {
}
