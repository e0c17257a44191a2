/*
 * Pins down, by example, the string and set helpers that callers depend on. They cover quote
 * stripping, MySQL escaping, splitting value lists, shortened list display, and checks on scheme
 * and variable names. The parameter placeholder must be one that PropertiesExpander replaces. Each
 * assertion pairs an input with its exact expected output.
 */
package com.soltevo.wfa.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import com.soltevo.wfa.util.PropertiesExpander;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void removesOnlyOnePairOfExternalQuotes() {
        // Only the first and last characters go, so the inner quote stays: 'a'b' becomes a'b.
        assertEquals("a'b", StringUtils.removeQuotationMarks("'a'b'"));
        assertEquals("x", StringUtils.removeQuotationMarks("\"x\""));
        // The two ends must be the same kind of quote, so a mixed pair is left untouched.
        assertEquals("'x\"", StringUtils.removeQuotationMarks("'x\""));
    }

    @Test
    void escapesQuotesAndBackslashesForMySqlStrings() {
        // A single quote gains a backslash, and each backslash is doubled.
        assertEquals("it\\'s a\\\\b", StringUtils.escapeForMySql("it's a\\b"));
    }

    @Test
    void splitValuesTrimsAndDropsEmptyParts() {
        // Parts are trimmed, and blank ones are dropped, including the one after the trailing
        // comma; null gives an empty list.
        assertEquals(Arrays.asList("a@x.com", "b@y.com"), StringUtils.splitValues(" a@x.com, ,b@y.com,", ","));
        assertTrue(StringUtils.splitValues(null, ",").isEmpty());
    }

    @Test
    void trimmedListShowsAtMostTheGivenCount() {
        assertEquals("a, b", StringUtils.getTrimmedStringList(Arrays.asList("a", "b"), 5));
        // With a limit of 2, the third item is replaced by an ellipsis.
        assertEquals("a, b, ...", StringUtils.getTrimmedStringList(Arrays.asList("a", "b", "c"), 2));
    }

    @Test
    void namesOfSchemesAndVariables() {
        assertTrue(StringUtils.isValidSchemeName("cm_storage"));
        assertFalse(StringUtils.isValidSchemeName("WFA"));
        assertFalse(StringUtils.isValidSchemeName("my-scheme"));
        assertTrue(StringUtils.isReservedDatabaseName("information_schema"));
        assertTrue(StringUtils.isVariableNameLegal("_volume1"));
        // A variable name may start with an underscore or a dollar sign, but not with a digit.
        assertFalse(StringUtils.isVariableNameLegal("1volume"));
        assertTrue(StringUtils.isVariableNameLegal("$VolumeName"));
        // Hyphens and dots both become underscores.
        assertEquals("reservation_1a_2b", StringUtils.replaceSpecialCharacters("reservation-1a.2b"));
    }

    @Test
    void parameterPlaceholderIsTheOneThePropertiesExpanderFills() {
        Map<String, String> values = new HashMap<>();
        values.put("vserver.name", "vs1");
        // The quoted placeholder from asParameter is filled by the expander, which turns it into
        // 'vs1'.
        assertEquals("name = 'vs1'", new PropertiesExpander(values).expand(
                "name = " + StringUtils.singleQuote(StringUtils.asParameter("vserver.name"))));
    }

    @Test
    void setsAsCallersUseThem() {
        // A null comparator sorts by natural order.
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(SetUtils.asSortedSet(Arrays.asList("c", "a", "b"), null).toArray()));
        assertEquals(Arrays.asList("c", "b"), Arrays.asList(SetUtils.asSortedSet(Comparator.<String>reverseOrder(), "b", "c").toArray()));
        assertTrue(SetUtils.isEqualSet(Arrays.asList("x", "y"), SetUtils.asSet("y", "x")));
        assertFalse(SetUtils.isEqualSet(Arrays.asList("x"), SetUtils.asSet("x", "y")));
        // asSet returns a set that can still be modified.
        assertTrue(SetUtils.asSet("a").add("b"));
    }
}
