/*
 * Test helper that loads example.jrxml from the classpath, may replace its query text, fills it
 * over the caller's JDBC connection and renders the rows as CSV in memory. The main method opens a
 * connection to URL and prints that CSV. The test class reuses both URL and fill.
 */
package com.welsarel.query.executor;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Fills example.jrxml over MariaDB and prints its rows as CSV.
 * Arguments: the davinci.report.callparameters value and the order column.
 */
public class DaVinciExample {

	/**
	 * Points at a local MariaDB database unless the davinci.jdbc.url system property is set.
	 */
	static final String URL = System.getProperty("davinci.jdbc.url", "jdbc:mariadb://localhost:3306/test?user=root");

	public static void main(String[] args) throws Exception {
		try (Connection connection = DriverManager.getConnection(URL)) {
			// A null query text keeps the report's own query; args[0] and args[1] must both be
			// given.
			System.out.print(fill(connection, null, args[0], args[1]));
		}
	}

	/**
	 * Fills example.jrxml, with another query text where one is given, and
	 * returns its rows as CSV.
	 */
	static String fill(Connection connection, String queryText, String callParameters, Object order) throws JRException {
		JasperDesign design = JRXmlLoader.load(DaVinciExample.class.getResourceAsStream("/example.jrxml"));
		// The query text is swapped before compiling, so the compiled report carries the new
		// query.
		if (queryText != null) {
			((JRDesignQuery)design.getQuery()).setText(queryText);
		}
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("davinci.report.callparameters", callParameters);
		parameters.put("order", order);
		// Each call compiles the design afresh. The connection is left open for the caller to
		// close.
		JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(design), parameters, connection);

		StringWriter csv = new StringWriter();
		JRCsvExporter exporter = new JRCsvExporter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleWriterExporterOutput(csv));
		// The CSV exporter writes every filled row into the in-memory writer, and an empty fill
		// gives an empty string.
		exporter.exportReport();
		return csv.toString();
	}
}
