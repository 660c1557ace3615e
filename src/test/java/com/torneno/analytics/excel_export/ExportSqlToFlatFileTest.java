/*
 * Runs the two SQL-to-flat-file smart services through the example host against the H2 table
 * ORDERS, bound under the host's JNDI name. The stored text is read back as UTF-8 and checked for
 * delimiters, line ends, header rows and empty nulls. The tests also check how same-named and
 * overwritten documents are versioned, and which message each bad input stops with.
 */
package com.torneno.analytics.excel_export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.example.ExampleHost;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class ExportSqlToFlatFileTest {

	private static final ContentService CS = ServiceLocator.getContentService(null);
	/**
	 * ORDER BY ID gives the expected text a fixed row order, and AMOUNT is left out of the select.
	 */
	private static final String SQL = "sql=SELECT ID, CUSTOMER, NOTE FROM ORDERS ORDER BY ID";

	private static Long exportV2(String... inputs) throws Exception {
		return ((ExportSqlToFlatFile_v2) ExampleHost.runSmartService("ExportSqlToFlatFile_v2", inputs)).getOutput_document();
	}

	private static String read(Long id) throws Exception {
		return new String(Files.readAllBytes(Paths.get(CS.getInternalFilename(id))), "UTF-8");
	}

	private static String[] concat(String[] common, String last) {
		String[] all = Arrays.copyOf(common, common.length + 1);
		all[common.length] = last;
		return all;
	}

	/**
	 * This counts csv documents of that name in the host folder, showing whether a run created,
	 * reused or skipped a document.
	 */
	private static int csvDocumentsNamed(String name) throws Exception {
		ContentFilter cf = new ContentFilter(1);
		cf.setName(name);
		cf.setExtension(new String[] { "csv" });
		return CS.getChildren(ExampleHost.FOLDER, cf, 0).length;
	}

	private static void assertStops(String service, String message, String... inputs) throws Exception {
		try {
			ExampleHost.runSmartService(service, inputs);
			fail("the run must stop with: " + message);
		} catch (SmartServiceException e) {
			// Only the start of the message is compared, so longer messages, such as the
			// database's, still match.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void v2ExportsQueryToNewDocument() throws Exception {
		String name = "orders" + System.nanoTime();
		Long id = exportV2("jndiName=" + ExampleHost.JNDI_NAME, SQL, "delimiter=;", "extension=csv", "end_of_line=\r\n",
				"include_header_row=true", "document_save_directory=" + ExampleHost.FOLDER, "document_name_to_create=" + name);
		assertEquals(name + ".csv", CS.getVersion(id, null).getDisplayName());
		// The header is built from the column labels, with ';' between values and CRLF after every
		// line; the null NOTE of order 2 leaves nothing after its last ';'.
		assertEquals("ID;CUSTOMER;NOTE\r\n1;Acme;rush\r\n2;Globex;\r\n3;Initech;paid\r\n", read(id));
	}

	@Test
	public void deprecatedExportsRowsWithoutHeader() throws Exception {
		ExportSqlToFlatFile service = (ExportSqlToFlatFile) ExampleHost.runSmartService("ExportSqlToFlatFile",
				"jndiName=" + ExampleHost.JNDI_NAME, SQL, "delimiter=|", "extension=txt", "include_header_row=false",
				"document_save_directory=" + ExampleHost.FOLDER, "document_name_to_create=old" + System.nanoTime());
		Long id = service.getOutput_document();
		// With no header and no end_of_line input, each line of the deprecated service ends with
		// \n.
		assertEquals("1|Acme|rush\n2|Globex|\n3|Initech|paid\n", read(id));

		// Overwriting needs only the document id, with no folder or name.
		ExampleHost.runSmartService("ExportSqlToFlatFile", "jndiName=" + ExampleHost.JNDI_NAME,
				"sql=SELECT ID FROM ORDERS WHERE ID = 2", "delimiter=|", "extension=txt", "document_to_overwrite=" + id);
		assertEquals("2\n", read(id));
		// An extension differing from the existing document's is refused, and the check after it
		// shows the file kept its content.
		assertStops("ExportSqlToFlatFile", "Attempt to export to an existing file with a different extension.",
				"jndiName=" + ExampleHost.JNDI_NAME, SQL, "delimiter=|", "extension=csv", "document_to_overwrite=" + id);
		assertEquals("2\n", read(id));
		// The database's error for an unknown column is passed on as the stop message.
		assertStops("ExportSqlToFlatFile", "Column \"NOPE\" not found", "jndiName=" + ExampleHost.JNDI_NAME,
				"sql=SELECT NOPE FROM ORDERS", "delimiter=|", "extension=txt", "document_to_overwrite=" + id);
		// An unknown folder id stops the run with the content service's message.
		assertStops("ExportSqlToFlatFile", "No content with id 999999", "jndiName=" + ExampleHost.JNDI_NAME, SQL,
				"delimiter=|", "extension=txt", "document_save_directory=999999", "document_name_to_create=nowhere");
	}

	@Test
	public void sameNameAndOverwriteMakeNewVersions() throws Exception {
		String name = "versioned" + System.nanoTime();
		String[] common = { "jndiName=" + ExampleHost.JNDI_NAME, "delimiter=,", "extension=csv", "end_of_line=\n",
				"document_save_directory=" + ExampleHost.FOLDER, "document_name_to_create=" + name };
		Long id = exportV2(concat(common, "sql=SELECT ID FROM ORDERS WHERE ID = 1"));
		// The second export under the same name returns the first id, and its content replaces the
		// earlier rows.
		assertEquals(id, exportV2(concat(common, "sql=SELECT ID FROM ORDERS WHERE ID = 2")));
		assertEquals(1, csvDocumentsNamed(name));
		assertEquals("2\n", read(id));

		// Overwriting by id writes a new version with order 3.
		assertEquals(id, exportV2("jndiName=" + ExampleHost.JNDI_NAME, "sql=SELECT ID FROM ORDERS WHERE ID = 3",
				"delimiter=,", "extension=csv", "end_of_line=\n", "document_to_overwrite=" + id));
		assertEquals("3\n", read(id));

		assertStops("ExportSqlToFlatFile_v2", "Attempt to export to an existing file with a different extension.",
				"jndiName=" + ExampleHost.JNDI_NAME, SQL, "delimiter=,", "extension=txt", "end_of_line=\n",
				"document_to_overwrite=" + id);
		assertEquals("3\n", read(id));
	}

	@Test
	public void badInputsStopTheRun() throws Exception {
		// A run with neither a folder nor a document to overwrite is refused.
		assertStops("ExportSqlToFlatFile_v2", "Attempt to export to a CSV with an invalid folder or document id.",
				"jndiName=" + ExampleHost.JNDI_NAME, SQL, "delimiter=,", "extension=csv", "end_of_line=\n");
		// A folder without a document name is refused.
		assertStops("ExportSqlToFlatFile_v2", "Attempt to export to a CSV with an invalid document name.",
				"jndiName=" + ExampleHost.JNDI_NAME, SQL, "delimiter=,", "extension=csv", "end_of_line=\n",
				"document_save_directory=" + ExampleHost.FOLDER);
		try {
			exportV2("jndiName=jdbc/unknown", SQL, "delimiter=,", "extension=csv", "end_of_line=\n",
					"document_save_directory=" + ExampleHost.FOLDER, "document_name_to_create=nowhere");
			fail("an unknown JNDI name must stop the run");
		} catch (SmartServiceException e) {
			// The failed JNDI lookup reaches the test as the cause of the service's exception.
			assertTrue(e.getCause() instanceof javax.naming.NamingException);
		}

		String name = "failed" + System.nanoTime();
		assertStops("ExportSqlToFlatFile_v2", "Column \"NOPE\" not found", "jndiName=" + ExampleHost.JNDI_NAME,
				"sql=SELECT NOPE FROM ORDERS", "delimiter=,", "extension=csv", "end_of_line=\n",
				"document_save_directory=" + ExampleHost.FOLDER, "document_name_to_create=" + name);
		// A query that fails leaves no document with that name.
		assertEquals(0, csvDocumentsNamed(name));
		assertStops("ExportSqlToFlatFile_v2", "No content with id 999999", "jndiName=" + ExampleHost.JNDI_NAME, SQL,
				"delimiter=,", "extension=csv", "end_of_line=\n", "document_save_directory=999999",
				"document_name_to_create=" + name);
	}
}
