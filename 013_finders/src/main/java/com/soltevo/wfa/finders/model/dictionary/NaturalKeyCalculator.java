/*
 * Works out the full set of natural-key attribute paths for a dictionary entry, following
 * natural-key references into the entries they point to and prefixing each name with the dotted
 * chain of reference names. Both public methods start the same recursion with a fresh visited set;
 * the first uses an empty prefix.
 */
package com.soltevo.wfa.finders.model.dictionary;

import com.soltevo.wfa.common.WfaException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NaturalKeyCalculator {

    public Set<String> calculateNaturalKeys(DictionaryEntry dictionaryEntry) {
        return calculateNaturalKeysRec(dictionaryEntry, "", new HashSet<NaturalKeyJunction>());
    }

    public Set<String> calculateNaturalKeysWithPrefix(DictionaryEntry dictionaryEntry, String prefix) {
        return calculateNaturalKeysRec(dictionaryEntry, prefix, new HashSet<NaturalKeyJunction>());
    }

    /**
     * An entry with natural attribute name and natural reference vserver, whose entry has natural
     * attribute name, gives name and vserver.name. Non-natural references are not followed.
     */
    private Set<String> calculateNaturalKeysRec(DictionaryEntry dictionaryEntry, String prefix, Set<NaturalKeyJunction> visitedJunctions) {
        Set<String> naturalKeys = new HashSet<>();

        for (ObjectAttribute objectAttribute : dictionaryEntry.getObjectAttributes()) {
            if (objectAttribute.isNaturalKey()) {
                String attribute;
                if (!prefix.isEmpty()) {
                    attribute = prefix + "." + objectAttribute.getName();
                } else {
                    attribute = objectAttribute.getName();
                }

                naturalKeys.add(attribute);
            }
        }

        for (ObjectReference objectReference : dictionaryEntry.getObjectReferences()) {
            if (!objectReference.isNaturalKey()) {
                continue;
            }

            DictionaryEntry referencedEntry = objectReference.getReferenceType();

            // Fails when the reference name already appears as a segment of the prefix, as when
            // prefix parent.child meets another reference named parent.
            if (Arrays.asList(prefix.split("\\.")).contains(objectReference.getName())) {
                throw new WfaException("Please make sure " + objectReference.getName() + " has no circular dependency with " + dictionaryEntry.getName());
            }
            String rollingPrefix = prefix.isEmpty() ? objectReference.getName() : prefix + "." + objectReference.getName();

            NaturalKeyJunction junction = new NaturalKeyJunction(dictionaryEntry, referencedEntry, objectReference.getName(), rollingPrefix);
            // The visited set is shared across the whole recursion, so a junction equal to one
            // already followed is skipped rather than expanded twice.
            if (visitedJunctions.contains(junction)) {
                continue;
            }
            visitedJunctions.add(junction);

            Set<String> referencedNaturalKeys = calculateNaturalKeysRec(referencedEntry, rollingPrefix, visitedJunctions);
            naturalKeys.addAll(referencedNaturalKeys);
        }

        return naturalKeys;
    }
}
