/*
 * Plain JAXB-bound value that holds one dependency's name, uuid, version and certification, read
 * and written straight through its fields. equals and hashCode cover all four fields, so sets and
 * maps treat entries with the same four values as one.
 */
package com.soltevo.wfa.packs;

import com.soltevo.wfa.common.entity.Certification;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A pack or entity named in a DAR's dependencies.xml by name, uuid, version and certification.
 * Packs listed by several entities are merged by equality.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependency {

    private String name;

    private String uuid;

    private String version;

    private Certification certification;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Certification getCertification() {
        return certification;
    }

    public void setCertification(Certification certification) {
        this.certification = certification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to a plain Dependency.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dependency other = (Dependency) o;
        // Objects.equals lets two null names, uuids or versions match; certification is compared
        // with ==, by identity.
        return Objects.equals(name, other.name) && Objects.equals(uuid, other.uuid)
                && Objects.equals(version, other.version) && certification == other.certification;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, uuid, version, certification);
    }

    @Override
    public String toString() {
        // With only name set to x, this gives name='x', uuid='null', version='null',
        // certification='null', ending in a comma and a space.
        return "name='" + name + "', uuid='" + uuid + "', version='" + version + "', certification='"
                + certification + "', ";
    }
}
