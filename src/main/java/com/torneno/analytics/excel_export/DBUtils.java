package com.torneno.analytics.excel_export;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBUtils {

	/**
	 * A connection from the data source bound under the JNDI name.
	 */
	public static Connection getConnection(String jndiName, Context ctx) throws NamingException, SQLException {
		// A name with nothing bound throws NamingException. The caller owns the returned
		// connection and must close it.
		DataSource ds = (DataSource) ctx.lookup(jndiName);
		return ds.getConnection();
	}

	/**
	 * Runs the SQL and returns its rows as text: the column labels first when includeHeader is true,
	 * each row's values joined by the delimiter, each line ended by endOfLine, a null value empty.
	 */
	public static StringBuffer exportData(Connection conn, String sql, String delimiter, Boolean includeHeader,
			String endOfLine) throws SQLException {
		StringBuffer contents = new StringBuffer();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			int columns = md.getColumnCount();
			// A null includeHeader counts as false, without the unboxing NullPointerException.
			if (Boolean.TRUE.equals(includeHeader)) {
				for (int i = 1; i <= columns; i++) {
					// The delimiter goes before every column but the first, so three labels give
					// "ID;CUSTOMER;NOTE".
					contents.append(i > 1 ? delimiter : "").append(md.getColumnLabel(i));
				}
				contents.append(endOfLine);
			}
			while (rs.next()) {
				for (int i = 1; i <= columns; i++) {
					String value = rs.getString(i);
					// A SQL NULL becomes an empty field, so order 2 with no note gives
					// "2;Globex;".
					contents.append(i > 1 ? delimiter : "").append(value == null ? "" : value);
				}
				contents.append(endOfLine);
			}
		} finally {
			// Closing the statement also closes its result set; the connection stays open.
			stmt.close();
		}
		return contents;
	}
}
