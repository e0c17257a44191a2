/*
 * Adds a string-to-string map of column types to the test query results. The parent still holds
 * the columns and rows.
 */
package com.soltevo.wfa.ui.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestQueryResultsWithColumnsInfo extends TestQueryResults {
	
	private Map<String, String> columnsTypes = new HashMap<String, String>();
	
	/**
	 * The passed map replaces the empty HashMap default, so passing null makes getColumnsTypes
	 * return null.
	 */
	public TestQueryResultsWithColumnsInfo(List<String> columns, List<Map<String, String>> selectedRows, Map<String, String> columnsTypes) {
		super(columns, selectedRows);
		this.columnsTypes = columnsTypes;
	}

	public Map<String, String> getColumnsTypes() {
		return columnsTypes;
	}

	public void setColumnsTypes(Map<String, String> columnsTypes) {
		this.columnsTypes = columnsTypes;
	}
}
