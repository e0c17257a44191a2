/*
 * Holds one property value for a define-object step and binds its fields straight to XML through
 * JAXB field access, while Lombok generates the accessors, equals, hashCode and toString. Its
 * nested comparator orders instances by the name of their dictionary entry property, so the values
 * can be kept in sorted collections.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value="defineObjectPropertyValue")
public class DefineObjectPropertyValue {
        
    @XmlElement
    private int id;
    
    @XmlAttribute(name = "value")
    protected String value;

    @XmlElement(name = "dictionary_entry_property")    
    private DictionaryEntryPropertyDetail dictionaryEntryProperty;    
    
    @XmlElement(name = "incremental-naming-policy")
    private IncrementalNamingPolicy incrementalNamingPolicy;
    
    /**
     * The TreeSet keeps these inputs ordered by the supplied comparator, and an input that the
     * comparator rates equal to one already present is not added again.
     */
    @XmlElement(name = "child-workflow-user-input")
    @XmlElementWrapper(name = "child-workflow-user-inputs")
    private Set<ChildWorkflowUserInputValue> childWorkflowUserInputValues 
    = new TreeSet<ChildWorkflowUserInputValue>(new ChildWorkflowUserInputValue.ChildWorkflowUserInputValueComparator());
    
    @XmlElement(name = "resource-selector")
    private ResourceSelector resourceSelector;
    
    @XmlElement(name = "refrenceType")
    private String refrenceType;
    
    
    public DefineObjectPropertyValue(DictionaryEntryPropertyDetail dictionaryEntryProperty) {
		this.dictionaryEntryProperty = dictionaryEntryProperty;
	}

    
    public static class DefineObjectPropertyValueComparator
	implements Comparator<DefineObjectPropertyValue>, Serializable {

		/**
		 * Two values that both have a dictionary entry property compare by that property's name. A
		 * value without one returns 1 against a value that has one, and the reverse case returns
		 * -1, so values without a property sort last.
		 */
		public int compare(DefineObjectPropertyValue o1,
				DefineObjectPropertyValue o2) {

			if (o1.dictionaryEntryProperty != null && o2.dictionaryEntryProperty != null) {
				return o1.dictionaryEntryProperty.getName().compareTo(
						o2.dictionaryEntryProperty.getName());
			} else if (o1.dictionaryEntryProperty == null && o2.dictionaryEntryProperty != null) {
				return 1;
			} else {
				return -1;
			}
		}
	}
    

}
