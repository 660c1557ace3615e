/*
 * Calls the Excel export servlet over HTTP, served by the example host in an embedded Jetty
 * server, and parses each response body as a binary .xls workbook with POI. The tests check the
 * response headers, the header row's style, and each column's text as formatted for the request's
 * Accept-Language. They also check which rows the report context and the paging parameters select,
 * and that parallel requests get only their own report's rows.
 */
package com.torneno.servlet.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.example.ExampleHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExportReportDataToExcelServletv2Test {

	private static Server server;
	/**
	 * Each fetch sets this so a test can read the headers of its latest response.
	 */
	private static HttpURLConnection lastResponse;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets Jetty take any free port, and fetch reads the actual port back from the
		// first connector.
		server = ExampleHost.serve(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HSSFWorkbook fetch(String query, String language) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/export?" + query).openConnection();
		// The servlet formats values for this language.
		connection.setRequestProperty("Accept-Language", language);
		lastResponse = connection;
		InputStream in = connection.getInputStream();
		try {
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}

	/** The first column's text of each row after the header. */
	private static List<String> names(HSSFWorkbook wb) {
		List<String> names = new ArrayList<String>();
		for (Row row : wb.getSheet("ExportedData")) {
			// Row 0 is the header and is skipped.
			if (row.getRowNum() > 0) {
				names.add(row.getCell(0).getStringCellValue());
			}
		}
		return names;
	}

	private static List<String> row(Sheet sheet, int row) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < sheet.getRow(row).getLastCellNum(); i++) {
			// Every cell up to the last must exist and hold text, or this throws.
			texts.add(sheet.getRow(row).getCell(i).getStringCellValue());
		}
		return texts;
	}

	@Test
	public void downloadsReportFormattedForTheUser() throws Exception {
		HSSFWorkbook wb = fetch("reportId=" + ExampleHost.PROCESS_MODEL_REPORT + "&filename=orders", "en-US");
		assertEquals("application/vnd.ms-excel", lastResponse.getContentType());
		// The filename parameter gets .xls appended in the download header.
		assertEquals("attachment; filename=orders.xls", lastResponse.getHeaderField("Content-Disposition"));
		Sheet sheet = wb.getSheet("ExportedData");
		assertEquals(Arrays.asList("Name", "Amount", "Share", "Due", "Started", "Owner", "Team", "Approved", "Elapsed",
				"Attachment", "Reviewers", ""), row(sheet, 0));
		// The header cells are styled with a bold font and a fill colour.
		assertTrue(wb.getFontAt(sheet.getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
		assertEquals(31, sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());

		List<String> first = row(sheet, 1);
		// Double quotes become single quotes and the trailing CRLF is dropped. The share 0.25
		// shows as 25.0%, and the date follows the US medium format.
		assertEquals(Arrays.asList("Review 'Q3' budget", "1250.5", "25.0%",
				DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(Date.valueOf("2015-08-10"))),
				first.subList(0, 4));
		// Only the clock time is checked, because the rest of the date-time text depends on the
		// locale's format.
		assertTrue(first.get(4), first.get(4).contains("6:36:01"));
		// The owner is shown by full name, group 6 by its name, the approval 1 as True and 1.5
		// days as 1 days 12 hrs. The document shows as notes.txt, the reviewers by full name with
		// an empty item for the null, and the hidden column stays blank.
		assertEquals(Arrays.asList("Jane Doe", "Designers", "True", "1 days 12 hrs 0.0 secs", "notes.txt",
				"Jane Doe;;Test User", ""), first.subList(5, 12));
		// "Plan offsite" has no share, so that cell is empty text.
		assertEquals("", row(sheet, 3).get(2));
	}

	@Test
	public void contextAndPagingPickTheRows() throws Exception {
		// With no context, the user report gives the signed-in user's rows, and the host signs in
		// as jane.doe unless suite.user is already set.
		assertEquals(Arrays.asList("Approve budget", "Sign contract"), names(fetch("reportId=" + ExampleHost.USER_REPORT, "en")));
		assertEquals(Arrays.asList("Write summary"),
				names(fetch("reportId=" + ExampleHost.USER_REPORT + "&context=test.user", "en")));
		assertEquals(Arrays.asList("Plan offsite"),
				names(fetch("reportId=" + ExampleHost.PROCESS_MODEL_REPORT + "&context=2", "en")));
		// A context of "1;2" names both process models, so all three rows come back.
		assertEquals(3, names(fetch("reportId=" + ExampleHost.PROCESS_MODEL_REPORT + "&context=1;2", "en")).size());
		// startIndex 1 with batchSize 1 skips the first row and returns only the second.
		assertEquals(Arrays.asList("Hire designer"),
				names(fetch("reportId=" + ExampleHost.PROCESS_MODEL_REPORT + "&startIndex=1&batchSize=1", "en")));
		// A startIndex that is not a number still returns one row.
		assertEquals(1, names(fetch("reportId=" + ExampleHost.PROCESS_MODEL_REPORT + "&startIndex=x&batchSize=1", "en")).size());
	}

	@Test
	public void parallelDownloadsKeepTheirOwnReports() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<List<String>>> results = new ArrayList<Future<List<String>>>();
		for (int i = 0; i < 40; i++) {
			// Even-numbered requests ask for the user report and odd-numbered ones for the process
			// model report.
			final Long report = i % 2 == 0 ? ExampleHost.USER_REPORT : ExampleHost.PROCESS_MODEL_REPORT;
			results.add(pool.submit(() -> names(fetch("reportId=" + report, "en"))));
		}
		pool.shutdown();
		for (int i = 0; i < results.size(); i++) {
			// The futures are read in submission order, so each result is matched against the
			// report its request asked for.
			assertEquals(i % 2 == 0 ? Arrays.asList("Approve budget", "Sign contract")
					: Arrays.asList("Review 'Q3' budget", "Hire designer", "Plan offsite"), results.get(i).get());
		}
	}
}
