/*
 * Holds a test query's outcome as a list of column names plus one string-to-string map per
 * selected row.
 */
package com.soltevo.wfa.ui.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestQueryResults
{
    private List<String> columns = new ArrayList<String>();
    private List<Map<String, String>> selectedRows = new ArrayList<Map<String, String>>();

    /**
     * Keeps the caller's list references, replacing the empty defaults, so a null argument leaves
     * the field null and later changes to the caller's lists show here.
     */
    public TestQueryResults(List<String> columns, List<Map<String, String>> selectedRows)
    {
        this.columns = columns;
        this.selectedRows = selectedRows;
    }

    public List<String> getColumns()
    {
        return columns;
    }

    public void setColumns(final List<String> columns)
    {
        this.columns = columns;
    }

    public List<Map<String, String>> getSelectedRows()
    {
        return selectedRows;
    }

    public void setSelectedRows(final List<Map<String, String>> selectedRows)
    {
        this.selectedRows = selectedRows;
    }
}
