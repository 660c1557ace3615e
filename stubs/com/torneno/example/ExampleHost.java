/*
 * Example host: plays the suite's part for this plug-in. It sets up a small world (users, groups, a
 * content folder, two reports, an H2 database bound as jdbc/demo), runs one smart service from the
 * command line the way the suite's engine does, or serves the export servlet in Jetty.
 */
package com.torneno.example;

import com.torneno.servlet.custom.ExportReportDataToExcelServletv2;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.type.TypedValue;

import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;

public class ExampleHost {

	public static final Long FOLDER = 1L;
	public static final Long DOCUMENT = 2L;
	public static final Long PROCESS_MODEL_REPORT = 100L;
	public static final Long USER_REPORT = 200L;
	public static final String JNDI_NAME = "jdbc/demo";

	private static boolean worldReady;

	/** Sets up the world once: users, groups, content, reports and the database. */
	public static synchronized void setUpWorld() throws Exception {
		if (worldReady) {
			return;
		}
		if (System.getProperty("suite.user") == null) {
			System.setProperty("suite.user", "jane.doe");
		}
		ServiceLocator.getUserService(null).addUser("jane.doe", new User("Jane", "Doe"));
		ServiceLocator.getUserService(null).addUser("test.user", new User("Test", "User"));
		ServiceLocator.getGroupService(null).addGroup(1L, new Group("Portal Administrators"));
		ServiceLocator.getGroupService(null).addGroup(6L, new Group("Designers"));

		ContentService cs = ServiceLocator.getContentService(null);
		try {
			cs.getVersion(FOLDER, ContentConstants.VERSION_CURRENT);
		} catch (InvalidContentException e) {
			Content folder = new Content();
			folder.setName("Temporary Documents");
			cs.create(folder, ContentConstants.UNIQUE_NONE);
			Document notes = new Document();
			notes.setName("notes");
			notes.setExtension("txt");
			notes.setParent(FOLDER);
			cs.create(notes, ContentConstants.UNIQUE_FOR_PARENT);
			FileOutputStream out = new FileOutputStream(cs.getInternalFilename(DOCUMENT));
			out.write("Meeting notes\n".getBytes("UTF-8"));
			out.close();
		}

		ProcessAnalyticsService pas = ServiceLocator.getProcessAnalyticsService2(null);
		Column[] columns = { new Column(0, "c0", "Name", 3, true, ""), new Column(1, "c1", "Amount", 2, true, ""),
				new Column(2, "c2", "Share", 2, true, "percentage"), new Column(3, "c3", "Due", 7, true, ""),
				new Column(4, "c4", "Started", 9, true, ""), new Column(5, "c5", "Owner", 4, true, ""),
				new Column(6, "c6", "Team", 5, true, ""), new Column(7, "c7", "Approved", 26, true, ""),
				new Column(8, "c8", "Elapsed", 29, true, ""), new Column(9, "c9", "Attachment", 12, true, ""),
				new Column(10, "c10", "Reviewers", 104, true, ""), new Column(11, "c11", "Internal", 3, false, "") };
		ReportData models = new ReportData(1, columns);
		models.addRow(processModel(1L), row(columns, "Review \"Q3\" budget\r\n", 1250.5, 0.25, Date.valueOf("2015-08-10"),
				Timestamp.valueOf("2015-08-10 06:36:01"), "jane.doe", 6L, 1L, 1.5, DOCUMENT,
				new String[] { "jane.doe", null, "test.user" }, "x"));
		models.addRow(processModel(1L), row(columns, "Hire designer", 300.0, 0.1, Date.valueOf("2016-01-31"),
				Timestamp.valueOf("2016-01-31 16:05:00"), "test.user", 1L, 0L, 5.12356, null, new String[] { "test.user" },
				"y"));
		models.addRow(processModel(2L), row(columns, "Plan offsite", 99.99, null, Date.valueOf("2017-03-01"),
				Timestamp.valueOf("2017-03-01 09:00:00"), "jane.doe", 6L, 1L, 0.25, DOCUMENT, new String[] { "jane.doe" },
				"z"));
		pas.addReport(PROCESS_MODEL_REPORT, new ProcessReport(models));

		Column[] taskColumns = { new Column(0, "t0", "Task", 3, true, ""), new Column(1, "t1", "Assignee", 4, true, "") };
		ReportData tasks = new ReportData(8, taskColumns);
		tasks.addRow(user("jane.doe"), row(taskColumns, "Approve budget", "jane.doe"));
		tasks.addRow(user("jane.doe"), row(taskColumns, "Sign contract", "jane.doe"));
		tasks.addRow(user("test.user"), row(taskColumns, "Write summary", "test.user"));
		pas.addReport(USER_REPORT, new ProcessReport(tasks));

		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1");
		Connection conn = ds.getConnection();
		conn.createStatement().execute("CREATE TABLE ORDERS (ID INT, CUSTOMER VARCHAR(40), AMOUNT DECIMAL(10,2), NOTE VARCHAR(40))");
		PreparedStatement insert = conn.prepareStatement("INSERT INTO ORDERS VALUES (?, ?, ?, ?)");
		Object[][] orders = { { 1, "Acme", 120.5, "rush" }, { 2, "Globex", 80, null }, { 3, "Initech", 42.25, "paid" } };
		for (Object[] order : orders) {
			for (int i = 0; i < order.length; i++) {
				insert.setObject(i + 1, order[i]);
			}
			insert.executeUpdate();
		}
		conn.close();
		new Resource(JNDI_NAME, ds);
		worldReady = true;

		System.out.println("World: users jane.doe (Jane Doe, signed in as " + System.getProperty("suite.user")
				+ ") and test.user (Test User); groups 1 (Portal Administrators) and 6 (Designers); folder " + FOLDER
				+ " (Temporary Documents) with document " + DOCUMENT + " (notes.txt); report " + PROCESS_MODEL_REPORT
				+ " (process models 1 and 2), report " + USER_REPORT + " (user context); " + JNDI_NAME
				+ " (H2, table ORDERS)");
	}

	private static LocalObject processModel(Long id) {
		return new LocalObject(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL, id, null);
	}

	private static LocalObject user(String username) {
		return new LocalObject(ObjectTypeMapping.TYPE_USER, null, username);
	}

	private static HashMap<String, TypedValue> row(Column[] columns, Object... values) {
		HashMap<String, TypedValue> row = new HashMap<String, TypedValue>();
		for (int i = 0; i < columns.length; i++) {
			row.put(columns[i].getStringId(), new TypedValue(columns[i].getType().longValue(), values[i]));
		}
		return row;
	}

	/**
	 * Creates the smart service with the services it asks for, sets each input through the setter whose
	 * name it is (a list input by repeating Name=value), refuses a run that misses a required input, and runs it.
	 */
	public static AppianSmartService runSmartService(String className, String... inputs) throws Exception {
		setUpWorld();
		Class<?> cls = Class.forName(className.contains(".") ? className : "com.torneno.analytics.excel_export." + className);
		Constructor<?> constructor = cls.getConstructors()[0];
		Object[] services = new Object[constructor.getParameterTypes().length];
		for (int i = 0; i < services.length; i++) {
			Class<?> type = constructor.getParameterTypes()[i];
			services[i] = type == ContentService.class ? ServiceLocator.getContentService(null)
					: type == ProcessAnalyticsService.class ? ServiceLocator.getProcessAnalyticsService2(null)
					: type == SmartServiceContext.class ? new SmartServiceContext(Locale.getDefault(), Locale.getDefault())
					: type == Context.class ? new InitialContext() : null;
		}
		AppianSmartService service = (AppianSmartService) constructor.newInstance(services);

		Map<String, List<String>> given = new LinkedHashMap<String, List<String>>();
		for (String input : inputs) {
			String name = input.substring(0, Math.max(input.indexOf('='), 0));
			if (!given.containsKey(name)) {
				given.put(name, new ArrayList<String>());
			}
			given.get(name).add(input.substring(input.indexOf('=') + 1));
		}
		for (Method m : cls.getMethods()) {
			Input input = m.getAnnotation(Input.class);
			Name name = m.getAnnotation(Name.class);
			if (input != null && name != null) {
				List<String> texts = given.remove(name.value());
				if (texts != null) {
					m.invoke(service, convert(m.getParameterTypes()[0], texts));
				} else if (input.required() == Required.ALWAYS) {
					throw new IllegalArgumentException("The required input " + name.value() + " is missing");
				}
			}
		}
		if (!given.isEmpty()) {
			throw new IllegalArgumentException(cls.getSimpleName() + " has no input named " + given.keySet());
		}
		service.run();
		return service;
	}

	private static Object convert(Class<?> type, List<String> texts) {
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), texts.size());
			for (int i = 0; i < texts.size(); i++) {
				Array.set(array, i, convert(type.getComponentType(), texts.subList(i, i + 1)));
			}
			return array;
		}
		String text = texts.get(0);
		if (type == Long.class) {
			return text.isEmpty() ? null : Long.valueOf(text);
		} else if (type == Boolean.class) {
			return text.isEmpty() ? null : Boolean.valueOf(text);
		} else if (type == TypedValue.class) {
			return new TypedValue(3L, text);
		}
		return text;
	}

	/** Starts Jetty on the port (0: any free one) with the export servlet at /export. */
	public static Server serve(int port) throws Exception {
		setUpWorld();
		Server server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(ExportReportDataToExcelServletv2.class, "/export");
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		if (args.length == 0) {
			System.out.println("Usage: <SmartServiceClassName> Name=value ... | serve [port]");
			System.exit(2);
		}
		if (args[0].equals("serve")) {
			Server server = serve(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
			System.out.println("Serving " + server.getURI() + "export?reportId=" + PROCESS_MODEL_REPORT + "&filename=report");
			server.join();
			return;
		}
		AppianSmartService service;
		try {
			service = runSmartService(args[0], Arrays.copyOfRange(args, 1, args.length));
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			System.exit(2);
			return;
		} catch (SmartServiceException e) {
			System.out.println("SmartServiceException: " + e.getMessage());
			System.exit(1);
			return;
		}
		for (Method m : service.getClass().getMethods()) {
			Name name = m.getAnnotation(Name.class);
			if (name != null && m.getAnnotation(Input.class) == null && m.getParameterTypes().length == 0) {
				Object value = m.invoke(service);
				System.out.println(name.value() + " = " + value);
				if (value != null && m.getAnnotation(DocumentDataType.class) != null) {
					System.out.println("  file: " + ServiceLocator.getContentService(null).getInternalFilename((Long) value));
				}
			}
		}
	}
}
