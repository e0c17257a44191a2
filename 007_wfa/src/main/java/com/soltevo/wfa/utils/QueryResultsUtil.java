/*
 * Turns query rows, each a map from column name to value, into result objects, optionally
 * numbering the rows and attaching a type to each column. Column names come from the first row,
 * and numbering writes into the caller's maps.
 */
package com.soltevo.wfa.utils;

import com.soltevo.wfa.ui.domain.TestQueryResults;
import com.soltevo.wfa.ui.domain.TestQueryResultsWithColumnsInfo;
import com.soltevo.wfa.util.sql.ColumnDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryResultsUtil {
	
	/**
	 * Rows must be mutable maps. An existing "#" value is overwritten, with numbering counting
	 * from 1.
	 */
	public static void addRowNumbers(List<Map<String,String>> rows) {
		int rowNum = 1;
		for (Map<String, String> row : rows) {
			row.put("#", String.valueOf(rowNum++));
		}
	}
	
	public static TestQueryResults buildTestQueryResults(List<Map<String, String>> selectedRows, boolean addRowNumbers) {
		List<String> columns = buildColumns(selectedRows,addRowNumbers);
		return new TestQueryResults(columns, selectedRows);
	}

	public static TestQueryResultsWithColumnsInfo buildTestResultsWithColumnsInfo(List<Map<String, String>> selectedRows, List<String> columnNames) {

		Map<String,String> columnsTypes = new HashMap<String,String>();
		for (String columnName : columnNames) {
			// Every column gets the same generic type
			columnsTypes.put(columnName, "VARCHAR(1024)");
		}

		return new TestQueryResultsWithColumnsInfo(columnNames, selectedRows, columnsTypes);
	}

	/**
	 * Types come only from cacheQueryColumns, keyed by field name, so a column with no matching
	 * description, such as an added "#", gets no type.
	 */
	public static TestQueryResultsWithColumnsInfo buildTestQueryResultsWithColumnsInfo(List<Map<String, String>> selectedRows, boolean addRowNumbers, List<ColumnDescription> cacheQueryColumns) {
		List<String> columns = buildColumns(selectedRows,addRowNumbers);
		
		Map<String,String> columnsTypes = new HashMap<String,String>();
		for (ColumnDescription columnDescription : cacheQueryColumns) {
			String columnName = columnDescription.getField();
			String columnType = columnDescription.getType();
			columnsTypes.put(columnName, columnType);
		}
				
		return new TestQueryResultsWithColumnsInfo(columns, selectedRows, columnsTypes);
	}

	/**
	 * With no rows, this returns an empty list and skips numbering. Otherwise numbering runs first
	 * so that "#" is among the keys read. The other columns follow the first row's map order, and
	 * keys found only in later rows are missed.
	 */
	private static List<String> buildColumns(List<Map<String, String>> selectedRows, boolean addRowNumbers) {
		List<String> columns = new ArrayList<String>();
		if (!selectedRows.isEmpty()) {
			if (addRowNumbers) {
				addRowNumbers(selectedRows);
			}
			
			Map<String, String> oneRow = selectedRows.get(0);
			for (Map.Entry<String, String> entry : oneRow.entrySet()) {
				String key = entry.getKey();
				if ("#".equals(key)) {
					// Always display the # column as 1st one
					columns.add(0, key);
				} else {
					columns.add(key);
				}
			}
		}
		return columns;
	}

}
