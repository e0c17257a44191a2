/*
 * Checks a DictionaryEntry before it is accepted, throwing ValidationException at the first broken
 * rule. validate runs the checks in a fixed order: first the type name, then each property's name
 * and per-type settings, then the scheme and cross-scheme references, and last the natural-key,
 * cacheable and nullable rules. The order matters because the last group unboxes String lengths
 * that the property check has already required to be set.
 */
package com.soltevo.wfa.finders.model.dictionary;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.validation.ValidationException;

import java.util.HashSet;
import java.util.Set;

public class DictionaryEntryValidator implements BaseEntityValidator<DictionaryEntry> {

    @Override
    public void validate(DictionaryEntry dictionaryEntry) {
        // The type has to pass the shared database-name check before anything else is examined.
        if (!StringUtils.isLegalDatabaseName(dictionaryEntry.getType())) {
            throw new ValidationException("Dictionary entry name can contain only letters, digits and underscores.");
        }

        validateDictionaryEntryProperties(dictionaryEntry);
        validateSchemeAssociationRules(dictionaryEntry);
        validateNaturalKeyCacheableNullableRules(dictionaryEntry);
    }

    private void validateDictionaryEntryProperties(DictionaryEntry dictionaryEntry) {
        // Holds lower-cased names seen so far, so Size and size count as duplicates.
        Set<String> visitedPropertyNames = new HashSet<>();

        for (DictionaryEntryProperty property : dictionaryEntry.getDictionaryEntryProperties()) {
            if (visitedPropertyNames.contains(property.getName().toLowerCase())) {
                throw new ValidationException("Dictionary entry:'" + dictionaryEntry.getName() +
                        "' - Cannot have two properties '" + property.getName() + "' with the same name.");
            } else {
                visitedPropertyNames.add(property.getName().toLowerCase());
            }

            // Compared ignoring case, so ID and Id are refused too.
            if ("id".equalsIgnoreCase(property.getName())) {
                throw new ValidationException("Dictionary entry:'" + dictionaryEntry.getName() +
                        "' - 'id' is a reserved term and cannot be used as a property name.");
            }

            if (!StringUtils.isVariableNameLegal(property.getName())) {
                throw new ValidationException("Dictionary entry:'" + dictionaryEntry.getName() +
                        "' - property '" + property.getName() +
                        "' has invalid characters in its name. Only digits, letters and underscores are allowed.");
            }

            if (property instanceof ObjectAttribute) {
                ObjectAttribute attribute = (ObjectAttribute) property;

                // String attributes need a length; both null and 0 are refused.
                if (attribute.getAttributeType() == AttributeType.String &&
                        (attribute.getStringLength() == null || attribute.getStringLength() == 0)) {
                    throw new ValidationException("Dictionary entry:'" + dictionaryEntry.getName() +
                            "' - property '" + attribute.getName() + "' has invalid string length.");
                } else if (attribute.getAttributeType() == AttributeType.Enum) {
                    if (attribute.getEnumValues() == null || attribute.getEnumValues().isEmpty()) {
                        throw new ValidationException("Dictionary entry:'" + dictionaryEntry.getName() +
                                "' - property '" + attribute.getName() + "' has no enum values defined.");
                    } else {
                        // Compares the comma-split token count with the size of getEnumValuesSet,
                        // and any difference is reported as duplicates. String.split drops
                        // trailing empty tokens, so a trailing comma adds no token.
                        int totalTokens = attribute.getEnumValues().split(",").length;
                        int uniqueTokens = attribute.getEnumValuesSet().size();
                        if (totalTokens != uniqueTokens) {
                            throw new ValidationException("Dictionary entry:'" + dictionaryEntry.getName() +
                                    "' - property '" + attribute.getName() + "' has duplicate values defined for enum values.");
                        }
                    }
                }
            }
        }
    }

    private void validateSchemeAssociationRules(DictionaryEntry dictionaryEntry) {
        // Checked before the references, since each reference's scheme is compared against this
        // one.
        if (dictionaryEntry.getScheme() == null) {
            throw new ValidationException("Dictionary entry requires a scheme association.");
        }

        for (ObjectReference reference : dictionaryEntry.getObjectReferences()) {
            DictionaryEntry referencedEntry = reference.getReferenceType();
            // Uses Scheme.equals, so every reference has to point into the same scheme as this
            // entry.
            if (!referencedEntry.getScheme().equals(dictionaryEntry.getScheme())) {
                throw new ValidationException("Dictionary entry '" + dictionaryEntry.getName() +
                        "' in scheme '" + dictionaryEntry.getScheme().getName() +
                        "' cannot have a reference to another dictionary entry '" + referencedEntry.getName() +
                        "' in a different scheme.");
            }
        }
    }

    /**
     * One pass over the properties sets three flags, throwing at once for a cached natural key
     * that is nullable or a cached natural String attribute longer than 255; two flag combinations
     * are then checked after the loop.
     */
    private void validateNaturalKeyCacheableNullableRules(DictionaryEntry dictionaryEntry) {
        boolean atleastOneNaturalKeyCached = false;
        boolean atleastOneNatualKeyNonCached = false;
        boolean atleastOneNonNaturalKeyCached = false;

        for (DictionaryEntryProperty property : dictionaryEntry.getDictionaryEntryProperties()) {
            if (property.isNaturalKey()) {
                if (property.isCacheable()) {
                    atleastOneNaturalKeyCached = true;
                    if (property.isNullable()) {
                        throw new ValidationException("Dictionary entry '" + dictionaryEntry.getName() +
                                "' cannot have a natural key that is cached, but is also nullable.");
                    } else if (property instanceof ObjectAttribute) {
                        ObjectAttribute ob = (ObjectAttribute) property;
                        // getStringLength is unboxed here; validateDictionaryEntryProperties has
                        // already required it to be non-null for String attributes.
                        if (ob.getAttributeType() == AttributeType.String && ob.getStringLength() > 255) {
                            throw new ValidationException("Dictionary entry '" + dictionaryEntry.getName() +
                                    "' - String length of property '" + property.getName() +
                                    "' should not exceed 255 if it is to be part of natural key.");
                        }
                    }
                }

                if (!property.isCacheable()) {
                    atleastOneNatualKeyNonCached = true;
                }

            } else {
                if (property.isCacheable()) {
                    atleastOneNonNaturalKeyCached = true;
                }
            }
        }

        // Natural keys host cached and port uncached set both flags and fail; an entry whose
        // natural keys are all cached, or all uncached, passes this check.
        if (atleastOneNaturalKeyCached && atleastOneNatualKeyNonCached) {
            throw new ValidationException("Dictionary entry '" + dictionaryEntry.getName() +
                    "' should either have all its natural keys cached or none of them cached.");
        }

        // A cached non-natural property is allowed only when no natural key is uncached; an entry
        // with no natural keys never sets the second flag and so passes.
        if (atleastOneNonNaturalKeyCached && atleastOneNatualKeyNonCached) {
            throw new ValidationException("Dictionary entry '" + dictionaryEntry.getName() +
                    "' should either have its natural keys cached if any of the non-natural keys need to be cached.");
        }
    }
}
