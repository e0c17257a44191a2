/*
 * Persists one defined object of a workflow to its own table and binds it to XML by field, in
 * alphabetical element order. It holds an optional policy, carried in XML only as an ID reference,
 * and a set of property values that it owns: they are saved and deleted with it. The set is kept
 * ordered by property name through the shared comparator. The name and uuid lookups scan that set
 * in order and return the first match. setPolicy turns a policy named "None" into no policy at
 * all.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.policies.Policy;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * An object defined in a workflow: an optional policy and the values of its dictionary entry properties.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_define_object")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class DefineObject {

    /**
     * Generated by the persistence provider and left out of XML. It takes part in equals and
     * hashCode, so an unsaved object with id 0 compares by its other fields.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * With XmlIDREF the XML holds only the policy's ID, which is resolved against a policy element
     * carrying a matching XmlID elsewhere in the document.
     */
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_policy_id")
    @XmlElement(name = "policy")
    @XmlIDREF
    @IndexedEmbedded
    private Policy policy;

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "workflow_define_object_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = DefineObjectPropertyValue.DefineObjectPropertyValueComparator.class)
    @XmlElement(name = "define-object-property-value")
    @XmlElementWrapper(name = "define-object-property-values")
    @IndexedEmbedded
    private Set<DefineObjectPropertyValue> defineObjectPropertyValues = new TreeSet<DefineObjectPropertyValue>(new DefineObjectPropertyValue.DefineObjectPropertyValueComparator());


    public Policy getPolicy() {
        return policy;
    }

    /**
     * Example: a policy whose getName() is "None" is stored as null, so getPolicy() then returns
     * null and no policy ID reaches the join column.
     */
    public void setPolicy(Policy policy) {
        if (policy != null && "None".equals(policy.getName()))
            policy = null;
        this.policy = policy;
    }

    /**
     * Returns the DefineObjectPropertyValue entities associated with this DefineObject.
     */
    public Set<DefineObjectPropertyValue> getDefineObjectPropertyValues() {
        return defineObjectPropertyValues;
    }

    /**
     * Stores the given set as it is, so a set built without the comparator keeps its own order.
     */
    public void setDefineObjectPropertyValues(Set<DefineObjectPropertyValue> defineObjectPropertyValues) {
        this.defineObjectPropertyValues = defineObjectPropertyValues;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Every value scanned before a match must have a dictionary entry property, or the call throws
     * a NullPointerException. It returns null when nothing matches.
     */
    public DefineObjectPropertyValue getDefineObjectPropertyValueByName(String propertyName) {
        for (DefineObjectPropertyValue defineNodePropertyValue : defineObjectPropertyValues) {
            if (defineNodePropertyValue.getDictionaryEntryProperty().getName().equals(propertyName))
                return defineNodePropertyValue;
        }
        return null;
    }

    /**
     * Works the same way as the name lookup, but compares each property's uuid.
     */
    public DefineObjectPropertyValue getDefineObjectPropertyValueByUuid(String propertyUuid) {
        for (DefineObjectPropertyValue defineNodePropertyValue : defineObjectPropertyValues) {
            if (defineNodePropertyValue.getDictionaryEntryProperty().getUuid().equals(propertyUuid))
                return defineNodePropertyValue;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefineObject)) {
            return false;
        }

        DefineObject that = (DefineObject) o;

        if (id != that.id) {
            return false;
        }
        // The two sets are compared element by element with DefineObjectPropertyValue.equals,
        // which looks at the property and its value.
        if (defineObjectPropertyValues != null ? !defineObjectPropertyValues.equals(that.defineObjectPropertyValues) : that.defineObjectPropertyValues != null) {
            return false;
        }
        if (policy != null ? !policy.equals(that.policy) : that.policy != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
      // Leaves out the property-value set, which equals does check. Objects that are equal still
      // share id and policy, so they still hash alike. Example: id 0 and no policy give 0.
      int result = id;
      result = 31 * result + (policy != null ? policy.hashCode() : 0);
      return result;
    }
}
