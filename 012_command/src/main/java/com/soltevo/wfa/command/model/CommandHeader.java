package com.soltevo.wfa.command.model;

import com.soltevo.wfa.common.entity.Certification;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Setter;

import org.hibernate.annotations.Immutable;

/**
 * A read-only summary of a command definition, read from the same table by a native query. Its
 * setters are for GraniteDS' AMF, which carries the properties that have a getter and a setter.
 */
@Setter
@Entity
@Immutable
// CommandDefinition's table under the name it has there (its class name, command_definition in the database)
@Table(catalog = "wfa", name = "CommandDefinition")
public class CommandHeader {

    // generated as in CommandDefinition: the schema update creates the shared table from either entity
    @Id
    @GeneratedValue
    private int id;
    private String name;
    private String schemeNames;
    private String description;
    @Enumerated(EnumType.STRING)
    private Certification certification;
    @Enumerated(EnumType.STRING)
    private CommandType type;
    // named as CommandDefinition names it, which maps the same table
    @Column(name = "min_software_versions")
    private String minSoftwareVersions;
    // Whether an implementation in a language of this platform exists
    @Transient
    private boolean compatible;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSchemeNames() {
        return schemeNames;
    }

    public String getDescription() {
        return description;
    }

    public Certification getCertification() {
        return certification;
    }

    public CommandType getType() {
        return type;
    }

    public String getMinSoftwareVersions() {
        return minSoftwareVersions;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }
}
