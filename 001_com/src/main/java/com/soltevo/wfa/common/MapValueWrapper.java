package com.soltevo.wfa.common;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The value of a plain user input in a map that shares its table with a map of MapPasswordWrapper:
 * a row whose "value" column is NULL belongs to the other map, and Hibernate skips it here.
 */
@Embeddable
public class MapValueWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "value")
    private String value;

    protected MapValueWrapper() {
    }

    public MapValueWrapper(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapValueWrapper && Objects.equals(value, ((MapValueWrapper) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

}
