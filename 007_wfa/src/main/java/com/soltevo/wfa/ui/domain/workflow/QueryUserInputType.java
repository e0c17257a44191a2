/*
 * Carries the query as plain text and reports its kind through getType as the engine's QUERY type
 * name.
 */
package com.soltevo.wfa.ui.domain.workflow;

/**
 * UI form of the engine's QueryUserInputType.
 */
public class QueryUserInputType extends UserInputType {
	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public String getType() {
		return com.soltevo.wfa.engine.workflow.UserInputType.Type.QUERY.toString();
	}

}
