package com.soltevo.wfa.util.resultcomparator;

import java.util.Scanner;

public class RoundingErrorRowComparator implements RowComparator {

    public final static String IGNORE_STRING = "IGNORE_ROW";
    /** Compares two strings
     *
     * <br/>Will compare unequal if the rows have a different number of tokens.
     * Will compare equal if double values are equal within 1.
     * Will compare unequal if any other "token" does not match
     *
     * Will ignore any rows that contain "IGNORE_ROW"
     * @see RowComparator#rowsEqual(String, String)
     *
     * {@inheritDoc}
     */
    @Override
    public boolean rowsEqual(String row1, String row2) {
        if (row1.equals(row2))
            return true;
        // A row containing IGNORE_ROW anywhere matches any other row, whichever side it is on.
        if (row1.lastIndexOf(IGNORE_STRING) >=0 || row2.lastIndexOf(IGNORE_STRING)>=0 ) {
            return true; // Line is ignored
        }

        // If any of the checks fail stop and return false
        Scanner scanner1 = new Scanner(row1);
        Scanner scanner2 = new Scanner(row2);
        while (scanner1.hasNext() || scanner2.hasNext()) {
            // One row ran out of tokens first, so the token counts differ.
            if (scanner1.hasNext()!=scanner2.hasNext()) {
                return false; // One of the rows has less columns
            }

            // On each iteration next token is compared, If it is double value than compared with rounding otherwise with equals
            if (scanner1.hasNextDouble()) {
                // A numeric token never equals a non-numeric one.
                if (!scanner2.hasNextDouble()) {
                    return false;
                }
                else { // Both have next double
                    if (!compareValues(scanner1.nextDouble(), scanner2.nextDouble())) {
                        return false;
                    }
                }
            }
            else {
                // No double compare
                if (!scanner1.next().equals(scanner2.next())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean compareValues(double d1, double d2) {
        // The tolerance is an absolute, inclusive 1. So 10.0 and 11.0 are equal, but 10.0 and
        // 11.01 are not. NaN is never within tolerance.
        return Math.abs(d1-d2)<=1;
    }

}
