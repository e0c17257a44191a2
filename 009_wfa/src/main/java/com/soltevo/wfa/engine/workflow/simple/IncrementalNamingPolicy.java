/*
 * Persists how an object is named incrementally and maps it to XML. Every string field becomes an
 * XML attribute, and the resource selector becomes a child element. The policy owns its
 * ResourceSelector one to one, so saving or deleting the policy does the same to the selector. The
 * ifFound, ifNotFound, incrementBy and suffix strings are indexed for search through
 * FunctionNameAnalyzer. getType derives AUTO or CUSTOM from ifFound alone. Equality and hashing
 * cover the id and all six other fields.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.common.entity.FunctionNameAnalyzer;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * Policy for naming an object incrementally, based on a resource selector.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_incremental_naming_policy")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class IncrementalNamingPolicy {

    /**
     * Generated on persist and never written to XML. An unsaved policy has id 0, so equals then
     * depends on the remaining fields.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * Because orphanRemoval is set, replacing or clearing the selector deletes the previous
     * selector's row when the change is flushed.
     */
    @OneToOne(cascade = {CascadeType.ALL}, orphanRemoval = true)
    @JoinColumn(name = "workflow_resource_selector_id")
    @XmlElement(name = "resource-selector")
    @IndexedEmbedded
    private ResourceSelector resourceSelector;

    /**
     * The search index reads this field with FunctionNameAnalyzer, and so do ifFound, incrementBy
     * and suffix.
     */
    @XmlAttribute
    @Field(analyzer = @Analyzer(impl = FunctionNameAnalyzer.class))
    private String ifNotFound;

    @XmlAttribute
    @Field(analyzer = @Analyzer(impl = FunctionNameAnalyzer.class))
    private String ifFound;

    @XmlAttribute
    private String attributeName;

    @XmlAttribute
    @Field(analyzer = @Analyzer(impl = FunctionNameAnalyzer.class))
    private String incrementBy;

    @XmlAttribute
    @Field(analyzer = @Analyzer(impl = FunctionNameAnalyzer.class))
    private String suffix;


    public IncrementalNamingPolicy() {
    }

    public String getIfFound() {
        return ifFound;
    }

    public void setIfFound(String ifFound) {
        this.ifFound = ifFound;
    }

    public String getIncrementBy() {
        return incrementBy;
    }

    public void setIncrementBy(String incrementBy) {
        this.incrementBy = incrementBy;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public ResourceSelector getResourceSelector() {
        return resourceSelector;
    }

    /**
     * The old selector is not deleted here. That happens at flush time, through orphan removal.
     */
    public void setResourceSelector(ResourceSelector resourceSelector) {
        this.resourceSelector = resourceSelector;
    }

    public String getIfNotFound() {
        return ifNotFound;
    }

    public void setIfNotFound(String ifNotFound) {
        this.ifNotFound = ifNotFound;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Only a null ifFound yields AUTO. Any non-null value gives CUSTOM, so setting ifFound changes
     * the type at once.
     */
    public IncrementalNamingPolicyType getType() {
        // a policy without an ifFound expression is automatic
        return (ifFound == null ? IncrementalNamingPolicyType.AUTO : IncrementalNamingPolicyType.CUSTOM);
    }

    /**
     * The value is never stored. getType computes it each time from ifFound.
     */
    public enum IncrementalNamingPolicyType {
        AUTO,
        CUSTOM
    }

    /**
     * Every field is compared with a null check, so two policies whose fields are all null and
     * whose ids match are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncrementalNamingPolicy)) {
            return false;
        }

        IncrementalNamingPolicy that = (IncrementalNamingPolicy) o;

        if (id != that.id) {
            return false;
        }
        // incrementBy and attributeName on this object may be null; they are compared
        // null-safely.
        if (incrementBy != null ? !incrementBy.equals(that.incrementBy) : that.incrementBy != null) {
            return false;
        }
        if (attributeName != null ? !attributeName.equals(that.attributeName) : that.attributeName != null) {
            return false;
        }
        if (ifNotFound != null ? !ifNotFound.equals(that.ifNotFound) : that.ifNotFound != null) {
            return false;
        }
        if (ifFound != null ? !ifFound.equals(that.ifFound) : that.ifFound != null) {
            return false;
        }
        if (suffix != null ? !suffix.equals(that.suffix) : that.suffix != null) {
            return false;
        }
        // The selectors are compared with ResourceSelector.equals, so two separate selector
        // instances with equal content still count as a match.
        if (resourceSelector != null ? !resourceSelector.equals(that.resourceSelector) : that.resourceSelector != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
      // Hashes the same seven fields that equals compares, though in another order, which does not
      // matter. Changing any of these fields changes the hash, including the id once it is
      // assigned on persist.
      int result = id;
      result = 31 * result + (resourceSelector != null ? resourceSelector.hashCode() : 0);
      result = 31 * result + (ifNotFound != null ? ifNotFound.hashCode() : 0);
      result = 31 * result + (attributeName != null ? attributeName.hashCode() : 0);
      result = 31 * result + (ifFound != null ? ifFound.hashCode() : 0);
      result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
      result = 31 * result + (incrementBy != null ? incrementBy.hashCode() : 0);
      return result;
    }
}
