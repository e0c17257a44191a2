/*
 * Persists one property assignment of a define node in wfa.define_node_property. It links
 * many-to-one to the dictionary entry property being set and holds the expression text, up to 4096
 * characters. In XML the property is written as an ID reference in the dictionary-entry-property
 * attribute, and the id is left out. The nested comparator orders assignments by the property's
 * name.
 */
package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The value (an expression) a define node gives one attribute or reference of the object it
 * defines. Owned by the define node through find_chart_node_id.
 */
@Entity
@Table(catalog = "wfa", name = "define_node_property")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class DefineNodeProperty {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * XmlIDREF writes only the referenced property's XML ID. The property object itself must carry
     * that ID in the same document for JAXB to resolve the reference on import.
     */
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_property_id")
    @XmlAttribute(name = "dictionary-entry-property")
    @XmlIDREF
    private DictionaryEntryProperty dictionaryEntryProperty;

    @Column(length = 4096)
    @XmlAttribute
    private String value;

    public DefineNodeProperty() {
    }

    public DefineNodeProperty(DictionaryEntryProperty dictionaryEntryProperty, String value) {
        this.dictionaryEntryProperty = dictionaryEntryProperty;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DictionaryEntryProperty getDictionaryEntryProperty() {
        return dictionaryEntryProperty;
    }

    public void setDictionaryEntryProperty(DictionaryEntryProperty dictionaryEntryProperty) {
        this.dictionaryEntryProperty = dictionaryEntryProperty;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // A null property prints as null instead of throwing, so a partly built assignment can
        // still be logged.
        return "DefineNodeProperty{" + (dictionaryEntryProperty == null ? null : dictionaryEntryProperty.getName()) + "=" + value + "}";
    }

    /**
     * Orders the properties of a define node by the name of their dictionary entry property, so a
     * node holds one value per property.
     */
    public static class DefineNodePropertyComparator implements Comparator<DefineNodeProperty>, Serializable {
        @Override
        public int compare(DefineNodeProperty o1, DefineNodeProperty o2) {
            // Both assignments need a non-null dictionary entry property with a non-null name;
            // otherwise this throws NullPointerException. Names compare as Java strings, so "name"
            // sorts before "size". Two properties with the same name compare as 0.
            return o1.getDictionaryEntryProperty().getName().compareTo(o2.getDictionaryEntryProperty().getName());
        }
    }
}
