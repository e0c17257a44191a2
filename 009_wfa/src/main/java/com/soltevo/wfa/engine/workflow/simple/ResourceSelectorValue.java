/*
 * A property value whose content comes from an owned ResourceSelector, layered on
 * DefineObjectPropertyValue. The selector is cascaded and removed with this value. equals and
 * hashCode first apply the inherited state and then the selector. After JAXB builds the object
 * from XML, afterUnmarshal runs the inherited setPropertyAfterMarshal step.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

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
 * A {@link com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue} whose value is selected by a
 * {@link ResourceSelector}.
 *
 */
@Entity
@XmlType
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceSelectorValue extends DefineObjectPropertyValue {
    /**
     * Because of orphan removal, replacing the selector through setResourceSelector deletes the
     * old selector row once the change is flushed.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "workflow_resource_selector_id")
    @XmlElement(name = "resource-selector")
    @IndexedEmbedded
    private ResourceSelector resourceSelector;

    public ResourceSelectorValue() {

    }

    public ResourceSelectorValue(DictionaryEntryProperty dictionaryEntryProperty, ResourceSelector resourceSelector) {
        super(dictionaryEntryProperty);
        this.resourceSelector = resourceSelector;
    }

    public ResourceSelector getResourceSelector() {
        return resourceSelector;
    }

    public void setResourceSelector(ResourceSelector resourceSelector) {
        this.resourceSelector = resourceSelector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unlike ResourceSelector's getClass check, instanceof lets subclasses pass this test.
        // super.equals then decides on the inherited fields.
        if (!(o instanceof ResourceSelectorValue)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ResourceSelectorValue that = (ResourceSelectorValue) o;

        // A null resourceSelector is allowed here and in hashCode; two values without a selector
        // compare equal on this field.
        if (resourceSelector != null ? !resourceSelector.equals(that.resourceSelector) : that.resourceSelector != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the inherited hash, so values that equals treats as equal share a hash. A
        // null selector adds 0.
        int result = super.hashCode();
        result = 31 * result + (resourceSelector != null ? resourceSelector.hashCode() : 0);
        return result;
    }

    /**
     * JAXB callback invoked after unmarshalling.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB finds this hook by its exact name and parameter types and calls it after the fields
        // are filled. Renaming it or changing its parameters stops the call.
        setPropertyAfterMarshal();
    }
}
