/*
 * Root of the XML dependency document, holding a JAXB-mapped list of EntityDependency entries,
 * each written as an entity element under dependencies. DependencyGenerator fills it on export and
 * DependencyResolver reads the list on import. createListOfPackDependencies flattens the pack
 * lists of all entries.
 */
package com.soltevo.wfa.packs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * File wrapper for Lists of entities.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dependencies")
public class DependencyWrapper {

    @XmlElement(name = "entity")
    List<EntityDependency> entityDependencies;

    public List<EntityDependency> getEntityDependencies() {
        return entityDependencies;
    }

    public void setEntityDependencies(List<EntityDependency> entityDependencies) {
        this.entityDependencies = entityDependencies;
    }

    /**
     * Creates a list of pack dependencies based on dependency of all the exported entities
     */
    public Set<Dependency> createListOfPackDependencies() {

        // With no list set, for example when nothing was unmarshalled, the result is null rather
        // than an empty set.
        if (entityDependencies == null) {
            return null;
        }

        Set<Dependency> packDependencies = new HashSet<Dependency>();

        // Packs listed under several entities are merged by the set, according to Dependency's
        // equality.
        for (EntityDependency entityDependency : entityDependencies) {
            packDependencies.addAll(entityDependency.getPackDependencies());
        }

        return packDependencies;
    }
}
