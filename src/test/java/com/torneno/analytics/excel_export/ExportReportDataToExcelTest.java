/*
 * Runs the Excel export smart service through the example host and reads each resulting workbook
 * back with POI. Each export goes to a new document whose name is made unique with
 * System.nanoTime(), so tests never add versions to each other's files. The cell values, formats
 * and row counts are checked against the two reports the host sets up. Inputs are Name=value
 * strings, and a list input is given by repeating its name.
 */
package com.torneno.analytics.excel_export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torneno.example.ExampleHost;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.type.TypedValue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

public class ExportReportDataToExcelTest {

	private static final ContentService CS = ServiceLocator.getContentService(null);

	private static Long export(String... inputs) throws Exception {
		// The host returns the service object after it has run, and its document output is the id
		// of the exported document.
		return ((ExportReportDataToExcel) ExampleHost.runSmartService("ExportReportDataToExcel", inputs)).getDocument();
	}

	private static Long exportNew(String name, String... inputs) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(inputs));
		// Appending folder, name and sheet 0 sends every call to a new document in the host's
		// folder and writes to its first sheet.
		all.addAll(Arrays.asList("New_Document_Folder=" + ExampleHost.FOLDER, "New_Document_Name=" + name, "sheetNumber=0"));
		return export(all.toArray(new String[0]));
	}

	private static Sheet sheet(Long id) throws Exception {
		FileInputStream in = new FileInputStream(CS.getInternalFilename(id));
		try {
			// The workbook is built from the whole stream before it is closed, so the returned
			// sheet stays readable afterwards.
			return WorkbookFactory.create(in).getSheetAt(0);
		} finally {
			in.close();
		}
	}

	/** The texts of the row's cells from column col on, as Excel shows them. */
	private static List<String> row(Sheet sheet, int row, int col) {
		List<String> texts = new ArrayList<String>();
		Row r = sheet.getRow(row);
		// getLastCellNum is one past the last cell index. A missing row gives an empty list, and a
		// missing cell is formatted as an empty string.
		for (int i = col; r != null && i < r.getLastCellNum(); i++) {
			texts.add(new DataFormatter(Locale.US).formatCellValue(r.getCell(i)));
		}
		return texts;
	}

	@Test
	public void exportsReportToNewWorkbook() throws Exception {
		// The default locale is US only while the export runs and is restored even if the export
		// throws; the later checks format with Locale.US on their own.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		Long id;
		try {
			id = exportNew("report" + System.nanoTime(), "Report=" + ExampleHost.PROCESS_MODEL_REPORT, "Include_Header_Row=true");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("xlsx", CS.download(id, null, false)[0].getExtension());
		Sheet sheet = sheet(id);
		// There are twelve header cells for the twelve report columns, and the last one is blank;
		// in the host it is the column built with false.
		assertEquals(Arrays.asList("Name", "Amount", "Share", "Due", "Started", "Owner", "Team", "Approved", "Elapsed",
				"Attachment", "Reviewers", ""), row(sheet, 0, 0));
		// The header plus three data rows makes index 3 the last row.
		assertEquals(3, sheet.getLastRowNum());
		Cell amount = sheet.getRow(1).getCell(1);
		assertEquals(1250.5, amount.getNumericCellValue(), 0);
		Cell started = sheet.getRow(1).getCell(4);
		// Timestamp.valueOf reads the text in the JVM's default zone, so the cell must hold the
		// same local clock time.
		assertEquals(Timestamp.valueOf("2015-08-10 06:36:01").getTime(), started.getDateCellValue().getTime());
		assertEquals("m/d/yyyy h:mm", started.getCellStyle().getDataFormatString());
		assertEquals("m/d/yyyy", sheet.getRow(1).getCell(3).getCellStyle().getDataFormatString());
		// The reviewers jane.doe, null and test.user are joined with a comma and a space, and the
		// null gives an empty item.
		assertEquals("jane.doe, , test.user", sheet.getRow(1).getCell(10).getStringCellValue());
		// "Plan offsite" has no Share value, so its cell holds an empty string instead of a
		// number.
		assertEquals("", sheet.getRow(3).getCell(2).getStringCellValue());
	}

	@Test
	public void exportsEveryRowOfALargeReport() throws Exception {
		ExampleHost.setUpWorld();
		// The report has a single visible column, and its 1001 rows are added under the id 300,
		// which the host does not use.
		ReportData data = new ReportData(1, new Column[] { new Column(0, "n0", "Number", 3, true, "") });
		for (int i = 1; i <= 1001; i++) {
			HashMap<String, TypedValue> row = new HashMap<String, TypedValue>();
			row.put("n0", new TypedValue(3L, "row " + i));
			data.addRow(null, row);
		}
		ServiceLocator.getProcessAnalyticsService2(null).addReport(300L, new ProcessReport(data));
		Sheet sheet = sheet(exportNew("large" + System.nanoTime(), "Report=300", "Include_Header_Row=true"));
		// The header sits at index 0, so row i lands at index i and index 1001 holds the last row.
		assertEquals("row 1001", sheet.getRow(1001).getCell(0).getStringCellValue());
	}

	@Test
	public void contextFilterStartCellAndHeader() throws Exception {
		// Context 2 picks the rows of process model 2, and the start cell is given in lower case.
		Sheet model2 = sheet(exportNew("ctx" + System.nanoTime(), "Report=" + ExampleHost.PROCESS_MODEL_REPORT,
				"Report_Context=2", "Report_Starting_Cell=c3", "Include_Header_Row=false"));
		// c3 is read as row 2, column 2 (0-based).
		assertEquals("Plan offsite", model2.getRow(2).getCell(2).getStringCellValue());
		// Without a header, the single row of model 2 is also the last row.
		assertEquals(2, model2.getLastRowNum());
		// Nothing is written to the left of the start column.
		assertNull(model2.getRow(2).getCell(1));

		Sheet user = sheet(exportNew("user" + System.nanoTime(), "Report=" + ExampleHost.USER_REPORT,
				"Report_Context=test.user", "Include_Header_Row=true"));
		// Context test.user keeps only that user's task; the third, blank cell comes from the
		// report's third column.
		assertEquals(Arrays.asList("Write summary", "test.user", ""), row(user, 1, 0));
		assertEquals(1, user.getLastRowNum());

		Sheet filtered = sheet(exportNew("filter" + System.nanoTime(), "Report=" + ExampleHost.PROCESS_MODEL_REPORT,
				"Filter_Columns=OWNER", "Filter_Values=jane.doe", "Filter_Columns=Unknown", "Filter_Values=x",
				"Include_Header_Row=true"));
		// OWNER matches the Owner column regardless of case, and the pair for the nonexistent
		// column Unknown does not remove the two rows owned by jane.doe. The name keeps its double
		// quotes and trailing CRLF.
		assertEquals("Review \"Q3\" budget\r\n", filtered.getRow(1).getCell(0).getStringCellValue());
		assertEquals("Plan offsite", filtered.getRow(2).getCell(0).getStringCellValue());
		assertEquals(2, filtered.getLastRowNum());

		Sheet unfiltered = sheet(exportNew("uneven" + System.nanoTime(), "Report=" + ExampleHost.PROCESS_MODEL_REPORT,
				"Filter_Columns=Owner", "Filter_Columns=Name", "Filter_Values=jane.doe", "Include_Header_Row=true"));
		// With two filter columns but only one value, the export filters nothing: header plus
		// three rows puts the last row at index 3.
		assertEquals(3, unfiltered.getLastRowNum());
	}

	@Test
	public void templateGetsCellsAndReportInACopy() throws Exception {
		// The template is a user-report export with a header and three rows, written on rows 0 to
		// 3.
		Long template = exportNew("template" + System.nanoTime(), "Report=" + ExampleHost.USER_REPORT, "Include_Header_Row=true");
		// These bytes are compared after the other exports to prove the template file itself is
		// untouched.
		byte[] before = Files.readAllBytes(Paths.get(CS.getInternalFilename(template)));

		Sheet filled = sheet(exportNew("filled" + System.nanoTime(), "Excel_Base_Template=" + template, "Cell_Keys=e1",
				"Cell_Values=Title", "Cell_Keys=E2", "Cell_Values=Sub", "Report=" + ExampleHost.USER_REPORT,
				"Report_Context=test.user", "Report_Starting_Cell=a6", "Include_Header_Row=true"));
		// The template's header stays in place, and the key e1 puts "Title" at column index 4 of
		// row 0.
		assertEquals(Arrays.asList("Task", "Assignee", "", "", "Title"), row(filled, 0, 0));
		assertEquals("Sub", filled.getRow(1).getCell(4).getStringCellValue());
		// The start cell a6 puts the header at index 5, so the single test.user row is at index 6.
		assertEquals(Arrays.asList("Write summary", "test.user", ""), row(filled, 6, 0));

		Sheet cellsOnly = sheet(exportNew("cells" + System.nanoTime(), "Excel_Base_Template=" + template, "Cell_Keys=a1",
				"Cell_Values=Only", "Include_Header_Row=true"));
		// With no report given, only a1 changes; the template's other header cells and its three
		// rows remain.
		assertEquals(Arrays.asList("Only", "Assignee", ""), row(cellsOnly, 0, 0));
		assertEquals(3, cellsOnly.getLastRowNum());
		// The template's file is unchanged byte for byte, so the exports were written into copies.
		assertArrayEquals(before, Files.readAllBytes(Paths.get(CS.getInternalFilename(template))));
	}

	@Test
	public void overwriteAndSameNameMakeNewVersions() throws Exception {
		String name = "versioned" + System.nanoTime();
		Long id = exportNew(name, "Report=" + ExampleHost.PROCESS_MODEL_REPORT, "Include_Header_Row=true");
		// A second export under the same name in the same folder returns the same id instead of
		// making a second document.
		assertEquals(id, exportNew(name, "Report=" + ExampleHost.USER_REPORT, "Include_Header_Row=true"));
		ContentFilter cf = new ContentFilter(1);
		cf.setName(name);
		cf.setExtension(new String[] { "xlsx" });
		// Only one xlsx document of that name exists in the folder.
		assertEquals(1, CS.getChildren(ExampleHost.FOLDER, cf, 0).length);
		// The current version now holds the user report, whose first row is "Approve budget".
		assertEquals("Approve budget", sheet(id).getRow(1).getCell(0).getStringCellValue());

		// Document_to_Overwrite replaces the folder and name inputs, so sheetNumber is passed
		// directly here.
		assertEquals(id, export("Document_to_Overwrite=" + id, "Report=" + ExampleHost.PROCESS_MODEL_REPORT,
				"Report_Context=2", "Include_Header_Row=false", "sheetNumber=0"));
		// With the header off, the single model 2 row starts at row 0.
		assertEquals("Plan offsite", sheet(id).getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	public void failureStopsWithThePluginMessage() throws Exception {
		try {
			exportNew("missing" + System.nanoTime(), "Excel_Base_Template=999999", "Include_Header_Row=true");
			fail("an unknown template must stop the run");
		} catch (SmartServiceException e) {
			// The plugin's prefix is followed by the message of the failure underneath it.
			assertEquals("The export to Excel failed: No content with id 999999", e.getMessage());
		}
	}
}
