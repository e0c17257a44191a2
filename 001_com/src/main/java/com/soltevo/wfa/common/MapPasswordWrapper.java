package com.soltevo.wfa.common;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

/**
 * The value of a password user input, stored encrypted in the "password" column of the table it
 * shares with a map of MapValueWrapper; rows whose "password" is NULL belong to the other map.
 */
@Embeddable
public class MapPasswordWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "password")
    @Type(type = "com.soltevo.wfa.common.persistence.EncryptedStringType")
    private String password;

    protected MapPasswordWrapper() {
    }

    public MapPasswordWrapper(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapPasswordWrapper && Objects.equals(password, ((MapPasswordWrapper) o).password);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(password);
    }

}
