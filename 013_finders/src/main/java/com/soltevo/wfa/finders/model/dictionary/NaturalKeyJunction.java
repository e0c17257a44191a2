/*
 * Immutable value for one step in walking natural-key references between dictionary entries. It
 * has no getters and is only compared. Its equals and hashCode take all four fields and handle
 * nulls, so it can serve as a key in a hash-based set.
 */
package com.soltevo.wfa.finders.model.dictionary;

/**
 * One step of a natural-key path: the reference referenceName from one entry to another, reached
 * under rollingPrefix. Equal junctions mark a step that was already walked.
 */
public class NaturalKeyJunction
{
    private final DictionaryEntry from;
    private final DictionaryEntry to;
    private final String referenceName;
    private final String rollingPrefix;

    public NaturalKeyJunction(DictionaryEntry from, DictionaryEntry to, String referenceName, String rollingPrefix)
    {
        this.from = from;
        this.to = to;
        this.referenceName = referenceName;
        this.rollingPrefix = rollingPrefix;
    }

    /**
     * Uses getClass, so a subclass instance never equals a plain junction; from and to are
     * compared through DictionaryEntry's own equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NaturalKeyJunction that = (NaturalKeyJunction) o;

        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        if (referenceName != null ? !referenceName.equals(that.referenceName) : that.referenceName != null) return false;
        return rollingPrefix != null ? rollingPrefix.equals(that.rollingPrefix) : that.rollingPrefix == null;
    }

    /**
     * Combines all four fields in declaration order, each null field counting as 0, matching the
     * fields equals compares.
     */
    @Override
    public int hashCode()
    {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (referenceName != null ? referenceName.hashCode() : 0);
        result = 31 * result + (rollingPrefix != null ? rollingPrefix.hashCode() : 0);
        return result;
    }
}
