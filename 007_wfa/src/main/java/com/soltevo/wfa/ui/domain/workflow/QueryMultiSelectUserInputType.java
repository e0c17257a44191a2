package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.engine.workflow.RowSelectionType;

/**
 * UI form of the engine's QueryMultiSelectUserInputType. columnNames holds the query's result columns,
 * comma-separated, as the workflow facade finds them; the engine type does not keep them.
 */
public class QueryMultiSelectUserInputType extends UserInputType {
	private String query;
	private RowSelectionType rowSelectionType = RowSelectionType.Single;
	private String columnNames;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public RowSelectionType getRowSelectionType() {
		return rowSelectionType;
	}

	public void setRowSelectionType(RowSelectionType rowSelectionType) {
		this.rowSelectionType = rowSelectionType;
	}

	public String getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.QUERY_MULTI_SELECT.toString();
	}

}
