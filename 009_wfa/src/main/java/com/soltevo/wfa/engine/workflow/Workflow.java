/*
 * A read-only view of a workflow: its id, name and description, an ordered list of input groups,
 * and a set of find charts.
 */
package com.soltevo.wfa.engine.workflow;

import com.soltevo.wfa.engine.findchart.FindChart;

import java.util.List;
import java.util.Set;

public interface Workflow {

    public int getId();

    public String getName();

    public String getDescription();

    public List<UserInputGroup> getUserInputGroups();

    public Set<FindChart> getFindCharts();
}
