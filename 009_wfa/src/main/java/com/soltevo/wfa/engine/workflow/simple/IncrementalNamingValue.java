/*
 * Stores an incremental-naming property value in the shared single table. It adds a one-to-one
 * IncrementalNamingPolicy that it owns, held through its own join column and written to XML as a
 * child element. equals and hashCode extend the base class check of property and value with the
 * policy. afterUnmarshal moves the XML property reference into the persisted field, as the other
 * value types do.
 */
package com.soltevo.wfa.engine.workflow.simple;

import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * DefineObjectPropertyValue for an INCREMENTAL_NAMING attribute.
 * Owns a one-to-one relationship to its IncrementalNamingPolicy.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class IncrementalNamingValue extends DefineObjectPropertyValue {

    /**
     * Cascading ALL saves and deletes the policy together with this value. orphanRemoval deletes a
     * policy once it has been replaced or cleared.
     */
    @OneToOne(cascade = {CascadeType.ALL}, orphanRemoval = true)
    @JoinColumn(name = "workflow_incremental_naming_policy_id")
    @XmlElement(name = "incremental-naming-policy")
    @IndexedEmbedded
    private IncrementalNamingPolicy incrementalNamingPolicy;

    public IncrementalNamingPolicy getIncrementalNamingPolicy() {
        return incrementalNamingPolicy;
    }

    public void setIncrementalNamingPolicy(IncrementalNamingPolicy incrementalNamingPolicy) {
        this.incrementalNamingPolicy = incrementalNamingPolicy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncrementalNamingValue)) {
            return false;
        }

        // The base equals returns false whenever this value has no dictionary entry property. Such
        // a value is therefore equal only to itself, through the identity check above.
        if (!super.equals(o)) {
            return false;
        }

        IncrementalNamingValue that = (IncrementalNamingValue) o;

        // incrementalNamingPolicy may be null here and in hashCode; a missing policy equals only
        // another missing policy.
        if (!Objects.equals(incrementalNamingPolicy, that.incrementalNamingPolicy)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Builds on the base hash of property and value, then adds the policy's hash. A null
        // policy contributes 0.
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(incrementalNamingPolicy);
        return result;
    }

    // this method is called at the end of the unmarshalling
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // Without this call, the property read from XML would stay only in the transient field and
        // would not be persisted.
        setPropertyAfterMarshal();
    }
}
