/*
 * Builds a JasperReports data source by splitting the report query text on "|" into an optional
 * create-table statement, a stored procedure call and a select statement, and running them in that
 * order on the report connection. createDatasource drives the sequence: createTempTables, then
 * executeCallableStatement, which binds typed values from the davinci.report.callparameters
 * parameter, then executeSelectStatement, which fills $P!{name} placeholders through
 * replaceParameters. The select's PreparedStatement is kept in a field because the returned
 * JRResultSetDataSource reads rows from its open result set until close() releases it.
 */
package com.welsarel.query.executor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.log4j.Logger;

/**
 * The query executor calls a stored procedure to generate required tables for
 * the instance and a select statement to fetch the data.
 */
public class DaVinciQueryExecutor extends JRAbstractQueryExecuter {

	private static final Logger log = Logger.getLogger(DaVinciQueryExecutor.class.getName());

	/**
	 * Prefix searched for by replaceParameters; the parameter name runs from after it up to the
	 * next "}".
	 */
	private static final String PATTERN = "$P!{";

	/**
	 * Type tags matched case-insensitively against every even-position entry of the call
	 * parameters string.
	 */
	private static final String INT = "int";
	private static final String STRING = "string";
	private static final String DOUBLE = "double";
	private static final String FLOAT = "float";

	/** Query Interface for Jasper */
	private JRQuery query;
	
	/**
	 * Taken from REPORT_CONNECTION in the constructor and possibly null, in which case
	 * createDatasource returns null without running anything.
	 */
	protected Connection connection;

	/** The select's statement, closed with its result set by close() */
	private PreparedStatement preparedStatement;

	/**
	 * Constructor for the query executer
	 * 
	 * @param jasperReportsContext
	 * @param dataSet
	 * @param parametersMap
	 */
	protected DaVinciQueryExecutor(JasperReportsContext jasperReportsContext, JRDataset dataSet, Map<String, ? extends JRValueParameter> parametersMap) {
		super(jasperReportsContext, dataSet, parametersMap);

		// A null connection is only logged here; createDatasource checks it again before any
		// statement is made.
		connection = (Connection)getParameterValue(JRParameter.REPORT_CONNECTION); 
		if (connection == null) {
			log.error("The supplied java.sql.Connection object is null.");
		}

		query = dataSet.getQuery();
	}

	public boolean cancelQuery() throws JRException {
		// Always reports that the query could not be cancelled.
		return false;
	}

	public void close() {
		// Only the select statement is closed here; the create and call statements are closed
		// inside their own methods.
		closeStatement(preparedStatement);
	}

	/**
	 * Closes the statement, if any, and logs an error in doing so
	 */
	private void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			}
			catch (SQLException e) {
				log.error(e);
			}
		}
	}

	/**
	 * This method executes the List Procedures and set parameters properly based
	 * on the value in parameters. parameters string is made of parameter's type
	 * and values which are splitted by "|"
	 * 
	 * @param connection
	 *          connection to database
	 * @param query
	 *          procedure call to wrap in "{call ...}", ex. "procedureName(?, ?)"
	 * @return true if execution is successful. otherwise, false
	 * 
	 */
	private boolean executeCallableStatement(Connection connection, String query) {
		// type, value, type, value, ...
		CallableStatement callableStatement = null;

		if (query != null && !query.isEmpty()) {

			// convert object value to string array
			Object object = getParameterValue("davinci.report.callparameters");

			if (object == null) {
				log.error("davinci.report.callparameters is null");
				return false;
			}

			String parameterStr = (String) object;
			// Entries alternate type and value, e.g. "int|5|string|abc" gives four entries, count
			// 2, and binds setInt(1, 5) then setString(2, "abc"); a trailing odd entry is dropped
			// because count rounds down.
			String[] parameters = parameterStr.split("\\|");

			// prepare the call statement
			try {
				callableStatement = connection.prepareCall("{call " + query + "}");

				// half of parameters size since we have a type and a value
				int count = parameters.length / 2;

				for (int i = 1; i <= count; i++) {
					int index = (i - 1) * 2;
					if (parameters[index].equalsIgnoreCase(INT)) {
						callableStatement.setInt(i, Integer.parseInt(parameters[index + 1]));
					}
					else if (parameters[index].equalsIgnoreCase(STRING)) {
						callableStatement.setString(i, parameters[index + 1]);
					} 
					else if (parameters[index].equalsIgnoreCase(DOUBLE)) {
						callableStatement.setDouble(i, Double.parseDouble(parameters[index + 1]));
					} 
					else if (parameters[index].equalsIgnoreCase(FLOAT)) {
						callableStatement.setFloat(i, Float.parseFloat(parameters[index + 1]));
					} 
					else {
						log.error(parameters[index] + " is not supported");
						// An unsupported type stops before the procedure runs, and the finally
						// block still closes the statement.
						return false;
					}
				}

				// execute the call statement
				callableStatement.executeUpdate();
				return true;
			}
			catch (SQLException e) {
				log.error(e);
				return false;
			}
			finally {
				// Runs on every exit from the try, including the early return for an unknown type.
				closeStatement(callableStatement);
			}
		} 
		else {
			log.error("Input parameter is null or empty");
			return false;
		}
	}

	/**
	 * This method executes the Create Temp Tables statement
	 * 
	 * @param connection
	 *          connection to database
	 * @param query
	 *          String that embeds create temp tables statement
	 */
	private void createTempTables(Connection connection, String query) {
		Statement statement = null;
		if (query != null && !query.isEmpty()) {
			try {
				statement = connection.createStatement();
				statement.executeUpdate(query);
				// On success the statement is closed here; on failure the catch closes it, and
				// errors are only logged, so createDatasource goes on to the procedure call either
				// way.
				statement.close();
			} catch (Exception e) {
				log.error(e);
				closeStatement(statement);
			} 
		}
		else {
			log.error("Input parameter is null or empty");
		}
	}

	/**
	 * Replaces every $P!{name} in the query with the string value of the named
	 * report parameter.
	 */
	private String replaceParameters(String query) {
		// replace parameters
		if (query != null && !query.isEmpty()) {
			// The search restarts from the beginning after each replacement, since replaceAll
			// swaps every occurrence of that name at once, e.g. "a $P!{x} b $P!{x}" with x = 3
			// becomes "a 3 b 3" in one pass.
			int index = query.indexOf(PATTERN);

			while(index >= 0) {
				// search for }
				int end = query.indexOf('}', index);

				if (end >= 0) {
					// find the parameter's name
					String parameterStr = query.substring(index + PATTERN.length(), end); 

					// find the parameter's value
					Object object = getParameterValue(parameterStr);
					if (object != null) {

						String parameterValue = object.toString();

						// quoteReplacement keeps any $ or \ in the value literal; the parameter
						// name itself is placed into the regex as it is.
						query = query.replaceAll("\\$P!\\{" + parameterStr + "\\}", Matcher.quoteReplacement(parameterValue));
						index = query.indexOf(PATTERN);
					}
					else {
						log.error("failed to get the parameter " + parameterStr);
						// Returns the partly replaced query, so the select is still attempted with
						// the remaining placeholder in it.
						return query;
					}
				}
				else {
					log.error("Missing }");
					return query;
				}
			}
			return query;
		}
		else {
			log.error("Select query is null or empty");
			// A null result makes executeSelectStatement skip preparing any statement.
			return null;
		}
	}

	/**
	 * This method executes the select statement after replacing its parameters
	 * 
	 * @param connection
	 *          connection to database
	 * @param query
	 *          String that embeds the select statement
	 * @return the result set if execution is successful. otherwise, null
	 */
	private ResultSet executeSelectStatement(Connection connection, String query) throws JRException {
		query = replaceParameters(query);

		if (query != null && !query.isEmpty()) {
			try {
				// Kept in the field rather than closed here, because the data source reads rows
				// from its result set after this method returns.
				preparedStatement = connection.prepareStatement(query);

				Integer maxCount = (Integer)getParameterValue(JRParameter.REPORT_MAX_COUNT);
				if (maxCount != null) {
					// REPORT_MAX_COUNT caps the rows the driver returns.
					preparedStatement.setMaxRows(maxCount);
				}				
				return preparedStatement.executeQuery();
			} 
			catch (SQLException e) {
				log.error(e);
			}

		}
		else {
			log.error("Select query is null or empty");
		}
		// Also reached after an SQLException, so createDatasource returns null in both cases.
		return null;
	}

	/**
	 * Runs the optional create tables statement, the procedure call and the
	 * select statement, and wraps the result set in a data source.
	 */
	public JRDataSource createDatasource() throws JRException {
		JRDataSource dataSource = null;
		String queryString = query.getText();

		if (queryString != null && !queryString.isEmpty()) {

			if (connection == null) {
				log.error("Connection is null");
				return dataSource;
			}

			// E.g. "CREATE ...|proc(?)|SELECT ..." gives three parts, "proc(?)|SELECT ..." gives
			// two, and one part leaves callQuery null, so the procedure step fails and no select
			// runs.
			String[] queryParts = queryString.split("\\|");
			// either there isn't create tables and select statements or all exist
			String tableQuery = null;
			String callQuery = null;
			String selectQuery = null;

			if (queryParts.length == 3) {
				tableQuery = queryParts[0];
				callQuery = queryParts[1];
				selectQuery = queryParts[2];
			}
			else if (queryParts.length > 1) {
				// Two parts, or four and more, use only the first two entries as call and select.
				callQuery = queryParts[0];
				selectQuery = queryParts[1];
			}

			if (tableQuery != null) {
				// create temp tables
				createTempTables(connection, tableQuery);
			}

			// execute the list procedure
			if (!executeCallableStatement(connection, callQuery)) {
				// failed to execute the list procedures
				return dataSource;
			}

			// finally, run the select statement and get the result set
			ResultSet rs = executeSelectStatement(connection, selectQuery);

			if (rs == null) {
				return null;
			}
			
			// The result set stays open here; its statement is closed later by close().
			dataSource = new JRResultSetDataSource(getJasperReportsContext(), rs);

		}
		else {
			log.error("Query string is null or empty");
		}

		return dataSource;
	}

	@Override
	protected String getParameterReplacement(String parameterName) {
		// No replacement text is supplied here; $P!{} placeholders are substituted by
		// replaceParameters instead.
		return null;
	}
}
