/*
 * Integration tests that run example.sql and create a four-argument procedure in MariaDB once,
 * then fill the report with various query texts, call-parameter strings and order values. Each
 * result is compared exactly with the expected CSV. Query texts and call parameters are passed as
 * pipe-separated strings, the latter alternating a type name and a value.
 */
package com.welsarel.query.executor;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fills the example report through the registered davinci factory against MariaDB.
 */
public class DaVinciQueryExecutorTest {

	private static final String CREATE = "CREATE TEMPORARY TABLE totals (name VARCHAR(20), total DOUBLE)";

	/**
	 * $P! splices the order value into the SQL as text, so both a column name and a position such
	 * as 2 work.
	 */
	private static final String SELECT = "SELECT name, total FROM totals ORDER BY $P!{order}";

	@BeforeClass
	public static void loadExample() throws Exception {
		// The \A delimiter makes next() return the whole resource as one string.
		String sql = new Scanner(DaVinciQueryExecutorTest.class.getResourceAsStream("/example.sql"), "UTF-8").useDelimiter("\\A").next();
		try (Connection connection = DriverManager.getConnection(DaVinciExample.URL); Statement statement = connection.createStatement()) {
			// Statements in example.sql must end with a semicolon followed by a newline to be
			// split here.
			for (String part : sql.split(";\n")) {
				statement.execute(part);
			}
			statement.execute("DROP PROCEDURE IF EXISTS echo_types");
			// For int 3, string abc, double 1.5 and float 2.5, this inserts abc with totals 3.0,
			// 1.5 and 2.5, so each typed value shows up in the output.
			statement.execute("CREATE PROCEDURE echo_types(i INT, s VARCHAR(20), d DOUBLE, f FLOAT) INSERT INTO totals VALUES (s, i), (s, d), (s, f)");
		}
	}

	/** Fills the report over a fresh connection, so that each fill creates its own temporary table. */
	private static String fill(String queryText, String callParameters, Object order) throws Exception {
		try (Connection connection = DriverManager.getConnection(DaVinciExample.URL)) {
			return DaVinciExample.fill(connection, queryText, callParameters, order);
		}
	}

	@Test
	public void threePartQueryGivesProcedureRowsInTheOrderSet() throws Exception {
		assertEquals("apple,4.5\ndate,6.75\ncherry,9.0\n", fill(null, "int|3|double|1.0", "total"));
		assertEquals("apple,4.5\ncherry,9.0\ndate,6.75\n", fill(null, "int|3|double|1.0", "name"));
		assertEquals("apple,4.5\ndate,6.75\ncherry,9.0\n", fill(null, "int|3|double|1.0", 2));
	}

	@Test
	public void twoPartQueryGivesSelectRowsAfterTheCall() throws Exception {
		try (Connection connection = DriverManager.getConnection(DaVinciExample.URL)) {
			// MariaDB temporary tables live only in their own session, so the fill must reuse this
			// connection to see the table.
			connection.createStatement().execute(CREATE);
			assertEquals("cherry,6.0\n", DaVinciExample.fill(connection, "fill_totals(?, ?)|" + SELECT, "int|2|double|3.0", "total"));
		}
	}

	@Test
	public void allFourTypesReachTheProcedure() throws Exception {
		assertEquals("abc,1.5\nabc,2.5\nabc,3.0\n", fill(CREATE + "|echo_types(?, ?, ?, ?)|" + SELECT, "int|3|string|abc|double|1.5|float|2.5", "total"));
	}

	@Test
	public void wrongInputGivesNoRows() throws Exception {
		// An unknown type name, a missing call-parameter string and an unknown order column each
		// give empty CSV rather than an exception.
		assertEquals("", fill(null, "long|3|double|1.0", "total"));
		assertEquals("", fill(null, null, "total"));
		assertEquals("", fill(null, "int|3|double|1.0", "no_such_column"));
	}
}
