/*
 * Checks that a dictionary entry's string representation is a valid MVEL expression by evaluating
 * it against sample objects. The constructor turns each dictionary entry into a map node that
 * holds placeholder attribute values and links to the nodes of referenced types. It registers that
 * node as an MVEL variable named after the type. validate then evaluates one expression against
 * those variables.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.compiler.AbstractParser;
import org.mvel2.integration.impl.MapVariableResolverFactory;

public class DictionaryEntryStringRepresentationValidator {

    /**
     * Cache of built nodes keyed by type, so references to the same type share one node instead of
     * each getting a copy.
     */
    private Map<String, DictionaryEntryNode> typeToDictionaryEntryNode = new HashMap<String, DictionaryEntryNode>();
    /**
     * Holds one MVEL variable per type name; it is filled once in the constructor and read by
     * every validate call.
     */
    private MapVariableResolverFactory mapVariableResolverFactory;

    public DictionaryEntryStringRepresentationValidator(final Collection<DictionaryEntry> dictionaryEntries) {
        mapVariableResolverFactory = new MapVariableResolverFactory(new HashMap<String, Object>());

        for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
            // An entry may already have a node if an earlier entry referenced its type; reusing it
            // keeps the variable and those references pointing at the same map.
            DictionaryEntryNode dictionaryEntryNode = typeToDictionaryEntryNode.get(dictionaryEntry.getType());
            mapVariableResolverFactory.createVariable(dictionaryEntry.getType(), dictionaryEntryNode != null ? dictionaryEntryNode : new DictionaryEntryNode(dictionaryEntry));
        }
    }

    public void validate(final DictionaryEntry dictionaryEntry) {
        // A type name that is also an MVEL literal is hidden while evaluating, so it resolves to the variable
        Object dicEntryLiteral = null;
        if (AbstractParser.LITERALS.containsKey(dictionaryEntry.getType())) {
            dicEntryLiteral = AbstractParser.LITERALS.remove(dictionaryEntry.getType());
        }

        try {
            // With an Integer attribute age on type Person, "Person.age + 1" evaluates against the
            // placeholder 0 and yields 1; any exception MVEL raises is wrapped in a
            // ValidationException carrying the expression text.
            MVEL.eval(dictionaryEntry.getStringRepresentation(), mapVariableResolverFactory);
        } catch (Exception e) {
            throw new ValidationException("Could not evaluate mvel expression: '" + dictionaryEntry.getStringRepresentation() + "'", e);
        } finally {
            // Restored in finally so the shared static literal table gets its entry back whether
            // or not evaluation threw.
            if (dicEntryLiteral != null) {
                AbstractParser.LITERALS.put(dictionaryEntry.getType(), dicEntryLiteral);
            }
        }
    }

    @SuppressWarnings("serial")
    private class DictionaryEntryNode extends HashMap<String, Object> {

        DictionaryEntry dictionaryEntry;

        protected DictionaryEntryNode(final DictionaryEntry dictionaryEntry) {
            this.dictionaryEntry = dictionaryEntry;

            // Registered before the references are walked, so a type that refers to itself, or
            // back to a type still being built, finds this node instead of recursing endlessly.
            typeToDictionaryEntryNode.put(dictionaryEntry.getType(), this);

            // Sample values matching each attribute's type
            for (ObjectAttribute objectAttribute : dictionaryEntry.getObjectAttributes()) {
                // Integer attributes get 0, Boolean ones true, and every other attribute type an
                // empty string, so arithmetic, logic and string operations on them can evaluate.
                put(objectAttribute.getName(), objectAttribute.getAttributeType() == AttributeType.Integer ? Integer.valueOf(0) : (objectAttribute.getAttributeType() == AttributeType.Boolean ? Boolean.TRUE
                        : ""));
            }

            for (ObjectReference objectReference : dictionaryEntry.getObjectReferences()) {
                // Reference targets are looked up by the referenced entry's type; a missing one is
                // built on the spot, which in turn builds its own references.
                DictionaryEntryNode referenceNode = typeToDictionaryEntryNode.get(objectReference.getReferenceType().getType());
                if (referenceNode != null) {
                    put(objectReference.getName(), referenceNode);
                } else {
                    DictionaryEntryNode referenceDictionaryEntryNode = new DictionaryEntryNode(objectReference.getReferenceType());
                    put(objectReference.getName(), referenceDictionaryEntryNode);

                    typeToDictionaryEntryNode.put(objectReference.getReferenceType().getType(), referenceDictionaryEntryNode);
                }
            }
        }
    }
}
