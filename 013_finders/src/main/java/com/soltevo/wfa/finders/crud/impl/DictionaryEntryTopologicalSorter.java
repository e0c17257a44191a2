package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A class that helps sort dictionary entries so that for any given dictionary object, all other dictionary objects that
 * reference it as their natural keys are listed after it.
 *
 */
public class DictionaryEntryTopologicalSorter {

    /**
     * List holding the sorted dictionary entries
     */
    private List<DictionaryEntry> sortedList = new LinkedList<DictionaryEntry>();

    /**
     * Maps a dictionary entry (represented as schemeName.entryType) to a boolean flag indicating whether it has been visited or not
     */
    private HashMap<String, Boolean> visitedByDictionaryEntryType = new HashMap<String, Boolean>();

    /**
     * A list of root nodes to start the sorting from
     */
    private List<DictionaryEntry> rootNodes = new LinkedList<DictionaryEntry>();

    /**
     * Map from dictionary entry type to entries referring it as their natural keys
     */
    private HashMap<String, LinkedList<DictionaryEntry>> referredByAsNaturalKey = new HashMap<String, LinkedList<DictionaryEntry>>();

    /**
     * List of dictionary entries to be sorted
     */
    private List<DictionaryEntry> dictionaryEntries;

    /**
     * Constructor for the sorter
     * @param dictionaryEntries List containing the dictionary objects that need to be sorted
     */
    public DictionaryEntryTopologicalSorter(List<DictionaryEntry> dictionaryEntries) {
        this.dictionaryEntries = dictionaryEntries;
        initializeMaps();
    }

    /**
     * Helper function to get key for the visited flag map for a dictionary entry
     * @param dictionaryEntry the dictionary entry
     * @return key to be used for the dictionary entry
     */
    private String getKeyForDictionaryEntry(DictionaryEntry dictionaryEntry) {
        // Entries are keyed by scheme.type. Two entries with the same key share one slot in every
        // map.
        return dictionaryEntry.getSchemeDotTypeName();
    }

    /**
     * Get a list containing sorted dictionary entries
     * @return sorted dictionary entries list
     */
    public List<DictionaryEntry> getSortedDictionaryEntries() {
        // Entries exist, but none is free of references, so every entry depends on another. That
        // means a cycle. An empty input skips this and returns an empty list.
        if (!visitedByDictionaryEntryType.isEmpty() && rootNodes.isEmpty()) {
            throw new WfaException("Failed to identify a root node to sort the dictionary entries in order. Please make sure that foreign key relationships between the dictionary entries do not result in loops.");
        }

        for (DictionaryEntry node : rootNodes)
        {
            visit(node);
        }

        // visit adds an entry only after all its referrers, so the list holds referrers first.
        // Example: if B refers to A, visit(A) adds B and then A, giving [B, A]. Reversed, this is
        // [A, B].
        Collections.reverse(sortedList);
        verifyDictionaryEntryOrder();
        return sortedList;
    }

    /**
     * The visit function for topological sort
     * @param dictionaryEntry dictionary entry to visit
     */
    private void visit(DictionaryEntry dictionaryEntry) {
        // Every key was set to false in initializeMaps, and referrers come from the same list, so
        // the lookup always finds a value.
        if (visitedByDictionaryEntryType.get(getKeyForDictionaryEntry(dictionaryEntry))) {
            return;
        }

        visitedByDictionaryEntryType.put(getKeyForDictionaryEntry(dictionaryEntry), true);

        for (DictionaryEntry referringEntry : getNaturalKeyReferringDictionaryEntries(getKeyForDictionaryEntry(dictionaryEntry)))
        {
            visit(referringEntry);
        }

        sortedList.add(dictionaryEntry);
    }

    /**
     * Function to fill the data structures necessary for the topological sorting algorithm
     */
    private void initializeMaps() {
        // Initialize referredByAsNaturalKey with empty lists
        for (DictionaryEntry dictionaryEntry : dictionaryEntries)
        {
            referredByAsNaturalKey.put(getKeyForDictionaryEntry(dictionaryEntry), new LinkedList<DictionaryEntry>());
        }

        // Go through the dictionary objects and populate the data structures
        for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
            boolean hasNaturalKeyRefs = false;
            for (DictionaryEntryProperty property : dictionaryEntry.getDictionaryEntryProperties())
            {
                if (property instanceof ObjectReference) {
                    ObjectReference ob = (ObjectReference)property;

                    // Ignore self references or
                    // cases where a dictionary entry points to another as its optional reference
                    if (isSelfReference(ob, dictionaryEntry.getType(), dictionaryEntry.getScheme().getName())
                            || !(ob.isNaturalKey() || !ob.isNullable())) {
                        continue;
                    }

                    // Make sure that the referenced type is in the scope of the dictionary
                    // Sometimes we get ObjectReferences pointing to a referenced type not in the dictionary
                    if (referredByAsNaturalKey.containsKey(getKeyForDictionaryEntry(ob.getReferenceType())))
                    {
                        hasNaturalKeyRefs = true;
                        referredByAsNaturalKey.get(getKeyForDictionaryEntry(ob.getReferenceType())).add(dictionaryEntry);
                    }
                }
            }
            // Every entry gets a visited flag, even one with references. This keeps lookups in
            // visit from returning null.
            visitedByDictionaryEntryType.put(getKeyForDictionaryEntry(dictionaryEntry), false);

            // If a dictionary object does not have any dependencies on other objects, then it is a root node
            if (!hasNaturalKeyRefs)
            {
                rootNodes.add(dictionaryEntry);
            }
        }
    }

    /**
     * Given a dictionary entry type, get all dictionary entries referring it as natural keys
     * @param key The dictionary entry type of the dictionary object to return references to
     * @return A list containing references of all dictionary objects that refer to the dictionary object passed to this function
     */
    private List<DictionaryEntry> getNaturalKeyReferringDictionaryEntries(String key) {
        return referredByAsNaturalKey.get(key);
    }

    /**
     * Checks if the provided object reference points to the same dictionary entry as the referring entry
     * @param objectReference the dictionary entry property
     * @param type the dictionary entry type
     * @param schemeName the dictionary schemeName
     * @return true if objectReference points to the same dictionary entry as its referrer
     */
    private boolean isSelfReference(ObjectReference objectReference, String type, String schemeName) {
        return (objectReference.getReferenceType() != null &&
                objectReference.getReferenceType().getType().equals(type) &&
                objectReference.getReferenceType().getScheme().getName().equals(schemeName));
    }

    /**
     * Verifies that the dictionary entry order returned by the topological sort is valid
     * and throws an exception otherwise
     */
    private void verifyDictionaryEntryOrder() {
        // Fewer sorted entries than inputs means some entries were never reached from a root, for
        // example those in a cycle, or duplicates of the same scheme.type key. Sizes can differ
        // only when the input is non-empty, so get(0) is safe here.
        if (sortedList.size() != dictionaryEntries.size()) {
            throw new WfaException("Failed to sort dictionary entries of " + dictionaryEntries.get(0).getScheme().getName()+" scheme." +
                    " Please make sure that foreign key relationships between the dictionary entries do not result in loops.");
        }

        // Create an index map for the sorted list so that we can check ordering in a linear time
        HashMap<DictionaryEntry, Integer> indexMap = new HashMap<DictionaryEntry, Integer>();
        int index = 0;

        for (DictionaryEntry dictionaryEntry : sortedList) {
            indexMap.put(dictionaryEntry, index++);
        }

        for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
            for (DictionaryEntry referringDE : getNaturalKeyReferringDictionaryEntries(getKeyForDictionaryEntry(dictionaryEntry))) {
                // A referrer placed before the entry it refers to means the order is invalid. This
                // catches orders the reversal could not fix.
                if (indexMap.get(referringDE) < indexMap.get(dictionaryEntry)) {
                    throw new WfaException("Failed to sort dictionary entries of " + dictionaryEntry.getScheme().getName() + " scheme: " +
                            "position of " + dictionaryEntry.getName() + " and "+referringDE.getName()+" dictionary entries could not be determined. " +
                            "Please recheck the foreign key relationships between the dictionary entries");
                }
            }
        }
    }

}
