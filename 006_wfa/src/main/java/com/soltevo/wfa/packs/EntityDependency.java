/*
 * Extends the Dependency record with the entity's type and the packs said to contain it, mapped
 * through JAXB field access. The type is written as an XML attribute, and each pack element is
 * nested inside an available-in-packs wrapper.
 */
package com.soltevo.wfa.packs;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for entity information exported with packs.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entity")
public class EntityDependency extends Dependency {

    /**
     * Set to the simple class name by DependencyGenerator; DependencyResolver groups entries by it
     * and queries it as an entity name only if it is a valid Java identifier.
     */
    @XmlAttribute
    private String type;

    /**
     * When a missing entity lists more than one pack here, DependencyResolver searches for the
     * smallest pack set covering all missing entities.
     */
    @XmlElementWrapper(name = "available-in-packs")
    @XmlElement(name = "pack")
    List<Dependency> packDependencies;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Dependency> getPackDependencies() {
        return packDependencies;
    }

    public void setPackDependencies(List<Dependency> packDependencies) {
        this.packDependencies = packDependencies;
    }

    @Override
    public String toString() {
        return "EntityDependency{parent'=" + "'" + super.toString() + "type='" + type + "'}";
    }

}
