/*
 * Holds the set of dictionary entries given at construction, keeping that set itself rather than a
 * copy.
 */
package com.soltevo.wfa.finders.model.dictionary;

import java.util.Set;

/**
 * All dictionary entries, as one set.
 */
public class Dictionary
{
    private final Set<DictionaryEntry> dictionaryEntries;

    public Dictionary(Set<DictionaryEntry> dictionaryEntries)
    {
        this.dictionaryEntries = dictionaryEntries;
    }
}
