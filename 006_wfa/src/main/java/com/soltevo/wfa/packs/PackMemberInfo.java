package com.soltevo.wfa.packs;

import com.soltevo.wfa.common.entity.Certification;

import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A row of the pack member table: one entity of a pack, by its display fields and simple class
 * name. GraniteDS' AMF carries the properties that have a getter and a setter.
 */
@Setter
@NoArgsConstructor
public class PackMemberInfo {

    private int id;
    private String name;
    private String description;
    private String uuid;
    private Certification certification;
    private String version;
    private String className;

    public PackMemberInfo(int id, String name, String description, String uuid, Certification certification,
                          String version, String className) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.uuid = uuid;
        this.certification = certification;
        this.version = version;
        this.className = className;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUuid() {
        return uuid;
    }

    public Certification getCertification() {
        return certification;
    }

    public String getVersion() {
        return version;
    }

    public String getClassName() {
        return className;
    }
}
