/*
 * Holds one search hit as five strings. Both equals and hashCode use the same four fields, so
 * equal results always hash alike and hash sets or retainAll can match them across lists.
 */
package com.soltevo.wfa.common.entity;

import java.io.Serializable;
import java.util.Objects;

import lombok.Setter;

/**
 * One entity found by a search. Equal when name, type, scheme names and version are equal (the id
 * is left out), so that result lists can be intersected and a built-in entry found by value.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lombok generates setId. The id has no other setter and stays out of equals and hashCode, so
     * changing it never moves a result within a hash set.
     */
    @Setter
    private String id;
    private String name;
    private String type;
    private String schemeNames;
    private String version;

    /**
     * Leaves every field null, and two such results are equal.
     */
    public SearchResult() {
    }

    public SearchResult(String id, String name, String type, String schemeNames, String version) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.schemeNames = schemeNames;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Changing name, type, scheme names or version changes hashCode. A result held in a hash set
     * must be removed before the change and added again after it.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSchemeNames() {
        return schemeNames;
    }

    public void setSchemeNames(String schemeNames) {
        this.schemeNames = schemeNames;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // SearchResult and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SearchResult other = (SearchResult) o;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && Objects.equals(schemeNames, other.schemeNames) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, schemeNames, version);
    }

}
