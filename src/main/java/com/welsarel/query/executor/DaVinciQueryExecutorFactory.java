/*
 * Plugs the davinci query language into JasperReports. The fill engine asks this factory for an
 * executer for each dataset, and each call builds a new DaVinciQueryExecutor over that dataset's
 * parameter values. The factory keeps no state.
 */
package com.welsarel.query.executor;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * Creates the query executer for the davinci query language.
 */
public class DaVinciQueryExecutorFactory extends AbstractQueryExecuterFactory {

	/**
	 * Entries come in name-then-class pairs, so this adds one String parameter to every dataset
	 * that uses the language.
	 */
	private static final Object[] BUILTIN_PARAMETERS = { "davinci.report.callparameters", String.class };

	public JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) throws JRException {
		return new DaVinciQueryExecutor(jasperReportsContext, dataset, parameters);
	}

	public Object[] getBuiltinParameters() {
		return BUILTIN_PARAMETERS;
	}

	public boolean supportsQueryParameterType(String className) {
		// Parameters of any class may appear in query text.
		return true;
	}
}
