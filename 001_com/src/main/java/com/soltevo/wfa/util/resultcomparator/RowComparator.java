package com.soltevo.wfa.util.resultcomparator;

/**Interface for comparing result rows for unit testing.
 * Implement this and set on {@link ResultComparator} to customize comparison method
 *
 */
public interface RowComparator {
    /**
     * ResultComparator passes the expected row first and the actual row second. Returning true
     * counts the rows as equal.
     */
    boolean rowsEqual(String row1, String row2);
}
