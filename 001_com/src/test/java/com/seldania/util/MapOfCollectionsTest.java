/*
 * Checks the behaviour callers rely on in MapOfLists and MapOfSets. Get on an absent key returns
 * an empty collection that is not stored in the map. Add appends to a list in call order and keeps
 * repeats, while a set drops them.
 */
package com.seldania.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class MapOfCollectionsTest {

    @Test
    void absentKeyGivesAnEmptyCollectionThatIsNotStored() {
        MapOfLists<String, String> lists = new MapOfLists<>();
        assertTrue(lists.get("a").isEmpty());
        // Values added to the returned empty list are lost, because only add stores a key.
        lists.get("a").add("lost");
        assertFalse(lists.containsKey("a"));

        MapOfSets<String, String> sets = new MapOfSets<>();
        assertTrue(sets.get("a").isEmpty());
    }

    @Test
    void addKeepsOrderInListsAndDropsRepeatsInSets() {
        MapOfLists<String, String> lists = new MapOfLists<>();
        lists.add("k", "b");
        lists.add("k", "a");
        lists.add("k", "b");
        assertEquals(Arrays.asList("b", "a", "b"), lists.get("k"));

        MapOfSets<String, Integer> sets = new MapOfSets<>();
        sets.add("x", 1);
        sets.add("x", 1);
        sets.add("y", 2);
        assertEquals(1, sets.get("x").size());
        assertTrue(sets.contains("y", 2));
        // getValuesSet merges the values of every key: {1} and {2} give {1, 2}.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), sets.getValuesSet());
    }
}
