/*
 * Treats two result rows as equal when they are identical or when both fully match a given regular
 * expression.
 */
package com.soltevo.wfa.util.resultcomparator;

public class IgnoreCommentsRowComparator implements RowComparator {

    private String patternToIgnore;

    public IgnoreCommentsRowComparator(String patternToIgnore) {
        this.patternToIgnore = patternToIgnore;
    }

    /**{@inheritDoc}
     *
     *<br/>
     *Supports Regexp patterns to be ignored
     */
    @Override
    public boolean rowsEqual(String row1, String row2) {
        if (row1.equals(row2))
            return true;
        // matches requires the whole row to fit the pattern, not just a part of it.
        if (row1.matches(patternToIgnore) && row2.matches(patternToIgnore)) {
            return true;
        }
        return false;
    }

}
