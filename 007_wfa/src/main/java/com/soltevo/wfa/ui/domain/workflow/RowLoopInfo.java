/*
 * Describes how a row repeats: an iterator name, an expression for the number of iterations, a
 * resource selector, names for the member and group-size variables, and a list of loop variables.
 * Both constructors start the loop-variable list empty. The full constructor sets every field
 * except groupSizeVariable, which only its setter fills.
 */
package com.soltevo.wfa.ui.domain.workflow;

import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;

import java.util.ArrayList;
import java.util.List;

public class RowLoopInfo {
	private int id;
	private String iteratorName;
	private String memberVariable;
	private String groupSizeVariable;
	private String numberOfIterationsExpression;
	private ResourceSelector resourceSelector;
	private List<LoopVariable> loopVariables;

	public RowLoopInfo() {
		super();
		loopVariables = new ArrayList<LoopVariable>();
	}

	/**
	 * The three String parameters are iteratorName, numberOfIterationsExpression and
	 * memberVariable. Passing them in the wrong order still compiles but stores values in the
	 * wrong fields.
	 */
	public RowLoopInfo(int id, String iteratorName, ResourceSelector resourceSelector,
			String numberOfIterationsExpression, String memberVariable) {
		super();
		// Because the list is created here, getLoopVariables returns non-null after construction
		// until setLoopVariables is given null.
		loopVariables = new ArrayList<LoopVariable>();
		this.id = id;
		this.iteratorName = iteratorName;
		this.resourceSelector = resourceSelector;
		this.numberOfIterationsExpression = numberOfIterationsExpression;
		this.memberVariable = memberVariable;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIteratorName() {
		return iteratorName;
	}

	public void setIteratorName(String iteratorName) {
		this.iteratorName = iteratorName;
	}

	public String getNumberOfIterationsExpression() {
		return numberOfIterationsExpression;
	}

	public void setNumberOfIterationsExpression(String numberOfIterationsExpression) {
		this.numberOfIterationsExpression = numberOfIterationsExpression;
	}

	public String getMemberVariable() {
		return memberVariable;
	}

	public void setMemberVariable(String memberVariable) {
		this.memberVariable = memberVariable;
	}

	public String getGroupSizeVariable() {
		return groupSizeVariable;
	}

	public void setGroupSizeVariable(String groupSizeVariable) {
		this.groupSizeVariable = groupSizeVariable;
	}

	/**
	 * Returns the live list, so adding to it changes this object.
	 */
	public List<LoopVariable> getLoopVariables() {
		return loopVariables;
	}

	public void setLoopVariables(List<LoopVariable> loopVariables) {
		this.loopVariables = loopVariables;
	}

	public ResourceSelector getResourceSelector() {
		return resourceSelector;
	}

	public void setResourceSelector(ResourceSelector resourceSelector) {
		this.resourceSelector = resourceSelector;
	}
}
