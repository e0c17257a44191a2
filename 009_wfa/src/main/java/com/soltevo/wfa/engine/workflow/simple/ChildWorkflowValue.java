/*
 * Extends a define-object property value with a set of named user inputs for a child workflow. The
 * set is a TreeSet ordered by the input-name comparator, and Hibernate reloads it sorted by the
 * same comparator. Inputs are cascaded, loaded eagerly, indexed with the parent and wrapped in
 * XML. After JAXB unmarshalling, the inherited setPropertyAfterMarshal is called to complete the
 * object.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.IndexedEmbedded;

@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ChildWorkflowValue extends DefineObjectPropertyValue {
    /**
     * Each non-null name is kept at most once, because the comparator treats equal names as the
     * same element. orphanRemoval deletes a row whose input is taken out of the set.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "child_workflow_value_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = ChildWorkflowUserInputValue.ChildWorkflowUserInputValueComparator.class)
    @XmlElement(name = "child-workflow-user-input")
    @XmlElementWrapper(name = "child-workflow-user-inputs")
    @IndexedEmbedded
    private Set<ChildWorkflowUserInputValue> childWorkflowUserInputValues = new TreeSet<ChildWorkflowUserInputValue>(new ChildWorkflowUserInputValue.ChildWorkflowUserInputValueComparator());

    public ChildWorkflowValue() {
    }

    /**
     * Stores the caller's set as given; unless it is sorted by the name comparator, name order and
     * one-entry-per-name are not kept.
     */
    public ChildWorkflowValue(DictionaryEntryProperty dictionaryEntryProperty, Set<ChildWorkflowUserInputValue> childWorkflowUserInputValues) {
        super(dictionaryEntryProperty);
        this.childWorkflowUserInputValues = childWorkflowUserInputValues;
    }

    public Set<ChildWorkflowUserInputValue> getChildWorkflowUserInputValues() {
        return childWorkflowUserInputValues;
    }

    public void setChildWorkflowUserInputValues(Set<ChildWorkflowUserInputValue> childWorkflowUserInputValues) {
        this.childWorkflowUserInputValues = childWorkflowUserInputValues;
    }

    /**
     * Scans in set order and returns the first input whose name equals the argument, or null if
     * none does. An input with a null name throws NullPointerException here.
     */
    public ChildWorkflowUserInputValue getChildWorkflowUserInputValueByName(String userInputName) {
        for (ChildWorkflowUserInputValue childWorkflowUserInputValue : childWorkflowUserInputValues) {
            if (childWorkflowUserInputValue.getUserInputName().equals(userInputName))
                return childWorkflowUserInputValue;
        }
        return null;
    }

    /**
     * JAXB calls this method by name after unmarshalling this object; the unmarshaller and parent
     * arguments are not used.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        setPropertyAfterMarshal();
    }
}
