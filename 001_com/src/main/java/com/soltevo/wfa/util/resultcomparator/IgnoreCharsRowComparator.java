package com.soltevo.wfa.util.resultcomparator;

/**
 * Two rows are equal when they are identical after the same regex replacement is applied to both.
 * The replacement uses replaceAll syntax, so '$' and '\' are special in it.
 */
public class IgnoreCharsRowComparator implements RowComparator {

    private String replaceRegexp;
    private String replacement;
    /**
     *
     * @param replaceRegexp The regex to search for and replace
     * @param replacement Replacement string
     */
    public IgnoreCharsRowComparator(String replaceRegexp, String replacement) {
        this.replaceRegexp = replaceRegexp;
        this.replacement = replacement;
    }

    /**@see RowComparator#rowsEqual(String, String)
     *
     * {@inheritDoc}
     */
    @Override
    public boolean rowsEqual(String row1, String row2) {
        row1 = row1.replaceAll(replaceRegexp, replacement);
        row2 = row2.replaceAll(replaceRegexp, replacement);
        return row1.equals(row2);
    }

}
