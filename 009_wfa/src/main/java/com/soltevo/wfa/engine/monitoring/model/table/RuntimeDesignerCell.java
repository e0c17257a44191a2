/*
 * Serializable holder pairing an expression with its evaluated text and an optional Find Chart id,
 * with value equality over all three fields. Every field may be null and can be changed through
 * setters.
 */
package com.soltevo.wfa.engine.monitoring.model.table;

import java.io.Serializable;

public class RuntimeDesignerCell implements Serializable {
	private static final long serialVersionUID = 1L;

	private String expression;
	private String evaluatedExpression;
	private Integer findChartId;

	public RuntimeDesignerCell(String expression, String evaluatedExpression,
			Integer findChartId) {
		this.expression = expression;
		this.evaluatedExpression = evaluatedExpression;
		this.findChartId = findChartId;
	}

	public String getExpression() {
		return expression;
	}

	public String getEvaluatedExpression() {
		return evaluatedExpression;
	}

	public Integer getFindChartId() {
		return findChartId;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setEvaluatedExpression(String evaluatedExpression) {
		this.evaluatedExpression = evaluatedExpression;
	}

	public void setFindChartId(Integer findChartId) {
		this.findChartId = findChartId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain cell.
		if (o == null || getClass() != o.getClass())
			return false;

		RuntimeDesignerCell that = (RuntimeDesignerCell) o;

		if (evaluatedExpression != null ? !evaluatedExpression
				.equals(that.evaluatedExpression)
				: that.evaluatedExpression != null)
			return false;
		if (expression != null ? !expression.equals(that.expression)
				: that.expression != null)
			return false;
		if (findChartId != null ? !findChartId.equals(that.findChartId)
				: that.findChartId != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Fields combine in declaration order with multiplier 31 and null as 0, so "a", null, null
		// gives 31*31*97 = 93217. Changing a field changes the hash, so a cell altered inside a
		// HashSet can no longer be found.
		int result = expression != null ? expression.hashCode() : 0;
		result = 31 * result
				+ (evaluatedExpression != null ? evaluatedExpression.hashCode()
						: 0);
		result = 31 * result
				+ (findChartId != null ? findChartId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// The label reads DesignerCell, not the class name.
		return "DesignerCell{" + "expression='" + expression + '\''
				+ ", evaluatedExpression='" + evaluatedExpression + '\''
				+ ", findChartId=" + findChartId + '}';
	}
}
