/*
 * Checked exception whose message describes where expected and actual results differ.
 */
package com.soltevo.wfa.util.resultcomparator;

@SuppressWarnings("serial")
public class ResultComparatorDifferenceException extends Exception {
    public ResultComparatorDifferenceException(String msg) {
        super(msg);
    }
}
