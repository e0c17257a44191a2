package com.soltevo.wfa.packs;

import java.util.Objects;

import javax.persistence.Embeddable;

import lombok.Setter;

/**
 * One member of a pack: the entity's id and its simple class name, which is also its JPA entity
 * name. Ordered by type, then id. Setters and a public constructor let GraniteDS' AMF carry it.
 */
@Embeddable
@Setter
public class EntityInfo implements Comparable<EntityInfo> {

    private int entityId;

    private String entityType;

    public EntityInfo() {
    }

    public EntityInfo(int entityId, String entityType) {
        this.entityId = entityId;
        this.entityType = entityType;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    @Override
    public int compareTo(EntityInfo other) {
        int result = entityType.compareTo(other.entityType);
        return result != 0 ? result : Integer.compare(entityId, other.entityId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityInfo)) {
            return false;
        }
        EntityInfo other = (EntityInfo) o;
        return entityId == other.entityId && Objects.equals(entityType, other.entityType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, entityType);
    }

    @Override
    public String toString() {
        return entityType + "#" + entityId;
    }
}
