package com.soltevo.wfa.util.resultcomparator;

import com.soltevo.wfa.util.SqlShellException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Compares 2 files - one with expected results and one with actual.
 *
 * <p>Fails if actual results:
 * <ol>
 *  <li>have different number of records
 *  <li>contain records that are not present in expected results
 *  <li>do not contain records that are present in expected results
 * </ol>
 *
 * The order of records is not important; duplicates can optionally be ignored.
 *
 */
public class ResultComparator {
    private static final transient Logger logger = Logger.getLogger("com.soltevo.wfa.util.resultcomparator");

    /**
     * By default rows are compared by exact string equality. setRowComparator replaces this for
     * every later comparison.
     */
    private RowComparator rowComparator = new RowComparator() {

        @Override
        public boolean rowsEqual(String row1, String row2) {
            return row1.equals(row2);
        }
    };
    /**
     * Verify that two files are equal.
     * Will not fail if lines are not sorted
     *
     * @throws ResultComparatorDifferenceException if files do not contain the same records
     */
    public void verifyFilesEqual(File expected, File actual, boolean removeDuplicateRows) throws ResultComparatorDifferenceException {
        // Each stream is closed on its own, so a failure closing one still lets the other close.
        // If opening the actual file fails, the expected stream is still closed.
        InputStream expectedInputStream = null;
        InputStream actualInputStream = null;
        try {
            expectedInputStream = toInputStream(expected);
            actualInputStream = toInputStream(actual);

            verifytInputStreamsEqual(expectedInputStream, actualInputStream, removeDuplicateRows);
        } catch (IOException e) {
            throw new SqlShellException ("Failed to compare files", e);
        }
        finally {
            if (expectedInputStream != null) {
                try {
                    expectedInputStream.close();
                } catch (IOException e) { logger.error("Failed closing expected inputStream", e); }
            }
            if (actualInputStream != null) {
                try {
                    actualInputStream.close();
                } catch (IOException e) { logger.error("Failed closing actual inputStream", e); }
            }
        }
    }

    /**
     * Verify that actual results are full subset of expected results.
     * Will not fail if lines are not sorted
     *
     * @throws ResultComparatorDifferenceException if actual file contains records not present in expected file
     */
     public void verifyActualFileContainedInExpectedFile(File expected, File actual, boolean removeDuplicateRows) throws ResultComparatorDifferenceException {
        InputStream expectedInputStream = null;
        InputStream actualInputStream = null;
        try {
            expectedInputStream = toInputStream(expected);
            actualInputStream = toInputStream(actual);

            // This reads lines directly, so subclass overrides of expectedLines and actualLines do
            // not apply here.
            List<String> expectedLines =  readFileLines(expectedInputStream);
            List<String> actualLines =  readFileLines(actualInputStream);
            // Both lists must be sorted, because the containment check walks the expected list
            // forward only once.
            Collections.sort(expectedLines);
            Collections.sort(actualLines);
            if (removeDuplicateRows) {
                removeDuplicateRows(expectedLines);
                removeDuplicateRows(actualLines);
            }

            // Compare
            throwIfActualListNotContainedInExpected(expectedLines, actualLines);
        } catch (IOException e) {
            throw new SqlShellException ("Failed to compare files", e);
        }
        finally {
            if (expectedInputStream != null) {
                try {
                    expectedInputStream.close();
                } catch (IOException e) { logger.error("Failed closing expected inputStream", e); }
            }
            if (actualInputStream != null) {
                try {
                    actualInputStream.close();
                } catch (IOException e) { logger.error("Failed closing actual inputStream", e); }
            }
        }
    }

    /**
     * Converts a file into an input stream
     * @param expected Input File whose content should be converted into an InputStream
     */
    protected InputStream toInputStream(File expected) throws FileNotFoundException {
        // Protected so that subclasses can supply content from a source other than a file.
        return new FileInputStream(expected);
    }

    /**
     * Verify that two input streams have the same lines. Will not fail if lines are not sorted
     * @throws ResultComparatorDifferenceException if input streams do not contain the same lines
     */
    public void verifytInputStreamsEqual(InputStream expectedIn, InputStream actualIn) throws IOException, ResultComparatorDifferenceException {
        verifytInputStreamsEqual(expectedIn, actualIn, false);
    }

    /**
     * Verify that two input streams have the same lines. Will not fail if lines are not sorted
     * @param removeDuplicateRows if set to true method will remove repeating rows and will not throw error if there are repeating rows in one of the lists
     * @throws ResultComparatorDifferenceException if input streams do not contain the same lines
     */
    public void verifytInputStreamsEqual(InputStream expectedIn, InputStream actualIn, boolean removeDuplicateRows) throws IOException, ResultComparatorDifferenceException {
        List<String> expectedLines = expectedLines(expectedIn);
        List<String> actualLines = actualLines(actualIn);

        // Sorting must come before duplicate removal, because removeDuplicateRows drops only
        // adjacent equal lines. Without removal, duplicate counts must match: expected [a,a,b]
        // against actual [a,b] fails.
        Collections.sort(expectedLines);
        Collections.sort(actualLines);

        if (removeDuplicateRows) {
            removeDuplicateRows(expectedLines);
            removeDuplicateRows(actualLines);
        }

        throwIfListsNotEqual(expectedLines, actualLines);
    }

    /**
     * Hook for subclasses that need to preprocess the expected lines.
     */
    protected List<String> expectedLines(InputStream in) throws IOException {
        return readFileLines(in);
    }

    protected List<String> actualLines(InputStream in) throws IOException {
        return readFileLines(in);
    }

    /**
     * Removes rows in place, using exact equals rather than rowComparator. The list must be sorted
     * and must support Iterator.remove. Example: [a,a,b,b,b] becomes [a,b].
     */
    private void removeDuplicateRows(List<String> lines) {
        String prevLine = null;
        Iterator<String> stringIterator = lines.iterator();
        while (stringIterator.hasNext()) {
            String line = stringIterator.next();
            if (prevLine != null && prevLine.equals(line)) {
                stringIterator.remove();
            }
            else {
                prevLine = line;
            }
        }
    }


    /**
     * Line terminators are stripped and the platform default charset is used. The reader is not
     * closed here; the caller closes the stream.
     */
    private List<String> readFileLines(InputStream in) throws IOException {
        List<String> lines = new LinkedList<String>();
        String line;
        LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(in));
        while ( (line = lineReader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Compares the sorted lists pair by pair and reports the first mismatch. Sorting uses plain
     * string order, so a lenient rowComparator helps only when the matching rows land at the same
     * position. For example, "9" and "10" sort apart.
     */
    private void throwIfListsNotEqual(List<String> expectedLines, List<String> actualLines) throws ResultComparatorDifferenceException {
        ListIterator<String> e1 = expectedLines.listIterator();
        ListIterator<String> e2 = actualLines.listIterator();
        while(e1.hasNext() && e2.hasNext()) {
            String s1 = e1.next();
            String s2 = e2.next();
            if (!(s1==null ? s2==null : rowComparator.rowsEqual(s1, s2))) {
                StringBuilder sb = new StringBuilder();
                sb.append("Files are different:") .append("\n")
                    .append("Expected: ").append(s1).append("\n")
                    .append("Actual: ").append(s2);
                throw new ResultComparatorDifferenceException(sb.toString());
            }
        }
        // Reached only when every pair matched, so any leftover row means the lists differ in
        // length.
        if (e1.hasNext()) {
            throw new ResultComparatorDifferenceException("There is element in expected that is not in actual: " +e1.next() );
        }
        if (e2.hasNext()) {
            throw new ResultComparatorDifferenceException("There is element in actual that is not in expected: " +e2.next() );
        }
    }

    /**
     * Method for comparing 2 lists - expected and actual.
     * Will check in sequence if next element from actual list is present in expected list
     *
     * Will throw ResultComparatorDifferenceException if there is no such element
     */
    public void throwIfActualListNotContainedInExpected(List<String> expectedLines, List<String> actualLines) throws ResultComparatorDifferenceException {
        // A single forward pass: both lists must be sorted the same way. Each expected row is
        // consumed once it is passed, so duplicate actual rows need duplicate expected rows. With
        // expected [a,b,c], actual [a,c] passes but actual [c,a] fails.
        ListIterator<String> expectedLinesIter = expectedLines.listIterator();
        ListIterator<String> actualLinesIter = actualLines.listIterator();
        // Empty lists on both sides pass. An empty actual list against a non-empty expected one
        // also passes, because the loop below is never entered.
        if (!expectedLinesIter.hasNext() && !actualLinesIter.hasNext()) {
            return; // no input
        }
        if (!expectedLinesIter.hasNext()) {
            throw new ResultComparatorDifferenceException("Expected is empty while actual is not");
        }
        while (actualLinesIter.hasNext()) {
            String actual = actualLinesIter.next();
            if (!expectedLinesIter.hasNext()) {
                throw new ResultComparatorDifferenceException("Actual value not found in expected: " + actual);
            }
            //for every actual, iterate through expected until a matching row is found
            String expected = expectedLinesIter.next();
            // compare once and then until all expected traversed
            while(expectedLinesIter.hasNext() && !(expected==null ? actual==null : rowComparator.rowsEqual(expected, actual)) ) {
                expected = expectedLinesIter.next();
            }
            if (!(expected==null ? actual==null : rowComparator.rowsEqual(expected, actual))) {
                throw new ResultComparatorDifferenceException("Actual value not found in expected: " + actual);
            }
        }
    }

    /**
     * Set how rows are to be compared. Use this to customize behavior
     */
    public void setRowComparator(RowComparator rowComparator) {
        this.rowComparator = rowComparator;
    }

}
