/*
 * Checks that equality of SearchResult does not depend on the id. A built-in entry with only name,
 * type and version set removes the listed entry with id 7.
 */
package com.soltevo.wfa.common.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SearchResultTest {

    @Test
    void builtInEntryIsFoundByValueWhateverItsId() {
        List<SearchResult> found = new ArrayList<>(Arrays.asList(
                new SearchResult("7", "Search or define", "CommandDefinition", null, "1.0.0"),
                new SearchResult("8", "Create volume", "CommandDefinition", "cm_storage", "1.0.0")));
        SearchResult builtIn = new SearchResult();
        builtIn.setName("Search or define");
        builtIn.setType("CommandDefinition");
        builtIn.setVersion("1.0.0");

        assertTrue(found.remove(builtIn));
        // Only the matching entry is removed, so the cm_storage entry stays.
        assertEquals("8", found.get(0).getId());
    }
}
