/*
 * Tests the static text formatters behind the servlet's Excel cells: dates and date-times in a
 * chosen zone, durations given in days, group and document names, and decimals. The list
 * formatters join values with ';' and turn a null entry into an empty item. One test runs the date
 * formatters on many threads with different zones to check that the calls do not disturb each
 * other.
 */
package com.torneno.servlet.custom;

import static org.junit.Assert.assertEquals;

import com.torneno.example.ExampleHost;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ExcelFormatterTest {

	@Test
	public void dateTimeKeepsItsClockTimeInTheUsersZone() throws Exception {
		TimeZone jvmZone = TimeZone.getDefault();
		// The JVM zone is set to UTC so that it differs from the user's Sydney zone; the finally
		// block restores it.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
		try {
			SimpleDateFormat incoming = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			incoming.setTimeZone(sydney);
			DateFormat expected = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH);
			expected.setTimeZone(sydney);
			// The expected text is parsed and formatted in Sydney, so it keeps 06:36:01. The null
			// second item adds a ';' followed by nothing.
			assertEquals(expected.format(incoming.parse("2015-08-10 06:36:01")) + ";",
					ExcelFormatter.formatDateTimes(new String[] { "2015-08-10 06:36:01", null }, DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH, sydney));
		} finally {
			TimeZone.setDefault(jvmZone);
		}
	}

	@Test
	public void parallelCallsKeepTheirOwnTimeZone() throws Exception {
		// The expected text is computed once on this thread with UTC.
		String expected = ExcelFormatter.formatDates(new String[] { "2015-08-10" }, DateFormat.SHORT, Locale.US) + " "
				+ ExcelFormatter.formatDateTimes(new String[] { "2016-01-31 16:05:00" }, DateFormat.SHORT, DateFormat.SHORT, Locale.US, TimeZone.getTimeZone("UTC"));
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int i = 0; i < 2000; i++) {
			// Tasks alternate between UTC and Tokyo. Parsing and formatting in the same zone keeps
			// 16:05 in both, so every result must equal the UTC one; a difference would show zone
			// state leaking between parallel calls.
			final TimeZone zone = TimeZone.getTimeZone(i % 2 == 0 ? "UTC" : "Asia/Tokyo");
			results.add(pool.submit(() -> ExcelFormatter.formatDates(new String[] { "2015-08-10" }, DateFormat.SHORT, Locale.US) + " "
					+ ExcelFormatter.formatDateTimes(new String[] { "2016-01-31 16:05:00" }, DateFormat.SHORT, DateFormat.SHORT, Locale.US, zone)));
		}
		pool.shutdown();
		for (Future<String> result : results) {
			assertEquals(expected, result.get());
		}
	}

	@Test
	public void durationSplitsDaysAndTakesTheLanguagesLabels() throws Exception {
		ServiceContext sc = WebServiceContextFactory.getServiceContext("jane.doe");
		// A whole number of days prints no hours or minutes but still prints seconds.
		assertEquals("1 days 0.0 secs", ExcelFormatter.formatDuration("1", sc, Locale.ENGLISH));
		// 5.12356 days gives 5 days. The remaining 0.12356 × 24 = 2.96544 gives 2 hrs, 0.96544 ×
		// 60 = 57.9264 gives 57 mins, and 0.9264 × 60 = 55.584 secs.
		assertEquals("5 days 2 hrs 57 mins 55.584 secs", ExcelFormatter.formatDuration("5.12356", sc, Locale.ENGLISH));
		// 0.0000121528 × 86400 = 1.05000192, which prints as 1.050 secs with no day part.
		assertEquals("1.050 secs", ExcelFormatter.formatDuration("0.0000121528", sc, Locale.ENGLISH));
		// Spanish labels replace days and secs, while hrs stays the same.
		assertEquals("1 d\u00edas 12 hrs 0.0 segs", ExcelFormatter.formatDuration("1.5", sc, new Locale("es")));
		// The French text uses h for hours and ends with a space.
		assertEquals("1 jours 12 h 0.0 secs ", ExcelFormatter.formatDuration("1.5", sc, Locale.FRENCH));
		// German has no labels of its own here and gets the English ones.
		assertEquals("1 days 12 hrs 0.0 secs", ExcelFormatter.formatDuration("1.5", sc, Locale.GERMAN));
	}

	@Test
	public void nullListEntriesStayEmpty() throws Exception {
		ExampleHost.setUpWorld();
		ServiceContext sc = WebServiceContextFactory.getServiceContext("jane.doe");
		// Group 6 and group 1 print by name, and the null in between leaves an empty item.
		assertEquals("Designers;;Portal Administrators",
				ExcelFormatter.retrieveGroupNames(new Long[] { 6L, null, 1L }, sc));
		// A document prints as name.extension, and the leading null gives an empty first item.
		assertEquals(";notes.txt", ExcelFormatter.formatContentObject(new Long[] { null, ExampleHost.DOCUMENT }, sc));
	}

	@Test
	public void percentageIsTimesHundred() {
		// Values are multiplied by 100 for "percentage": 0.04 becomes 4.0% and -0.1 becomes
		// -10.0%.
		assertEquals("4.0%;-10.0%", ExcelFormatter.formatDecimals(new Double[] { 0.04, -0.1 }, "percentage"));
		// Any other format prints the plain number, and null gives an empty item.
		assertEquals("155.004;", ExcelFormatter.formatDecimals(new Double[] { 155.004, null }, ""));
	}
}
