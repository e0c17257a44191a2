package com.soltevo.wfa.asup.scrubber;

/**
 * Condition on a column value that decides whether a row is scrubbed.
 */
public class ScrubRow
{
    private String columnName;
    private String[] matchedRowValues;
    private int defaultColumnPosition;
    private int actualColumnPosition;

    /**
     * The constructor of ScrubRow
     * 
     * @param columnName
     *            : Condition that the columns may match to decide whether to
     *            scrub the row in which the column is present
     * @param matchedRowValues
     *            : The values that may match to decide whether to scrub the row
     *            if the column name matches the one specified
     * @param columnPosition
     *            : Position of value column
     */
    public ScrubRow(String columnName, String[] matchedRowValues,
            int columnPosition)
    {
        this.columnName = columnName;
        // The array is kept as given, not copied, and getMatchedRowValues returns that same array.
        this.matchedRowValues = matchedRowValues;
        this.defaultColumnPosition = columnPosition;
        // -1 until setActualColumnPosition is called.
        actualColumnPosition = -1;
    }

    /**
     * Gets the default column position
     * 
     * @return the default column position
     */
    public int getDefaultColumnPosition()
    {
        return defaultColumnPosition;
    }

    /**
     * Gets the actual column position
     * 
     * @return the actual column position
     */
    public int getActualColumnPosition()
    {
        return actualColumnPosition;
    }

    /**
     * Sets the actual column position
     * 
     * @param actualColumnPosition
     *            - the {@link #actualColumnPosition}
     */
    public void setActualColumnPosition(int actualColumnPosition)
    {
        this.actualColumnPosition = actualColumnPosition;
    }

    /**
     * Returns column to look for a value
     * 
     * @return the column name
     */
    public String getColumnName()
    {
        return columnName;
    }

    /**
     * A list of values to look for
     * 
     * @return the values to be matched
     */
    public String[] getMatchedRowValues()
    {
        return matchedRowValues;
    }
}
