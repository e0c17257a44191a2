/*
 * Models an input whose value is taken from a dictionary entry, and maps it both to the database
 * and to XML. It holds four things: the required entry, a free-form attribute string, a
 * row-selection mode that starts as Single, and a Criteria that it owns. getType reports
 * DICTIONARY_ENTRY, so the inherited toString prints "Dictionary Entry". Equality and hashing use
 * only the entry, the attributes and the selection mode.
 */
package com.soltevo.wfa.engine.workflow;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Criteria;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.IndexedEmbedded;

@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class DictionaryEntryUserInputType extends UserInputType {
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlAttribute(name = "dictionary-entry")
    @XmlIDREF
    @NotNull
    private DictionaryEntry dictionaryEntry;

    @XmlElement
    private String dictionaryEntryAttributes;
    /**
     * The enum is stored by constant name. Renaming Single or Multiple would therefore leave
     * existing rows unreadable.
     */
    @XmlAttribute
    @Enumerated(EnumType.STRING)
    private RowSelectionType rowSelectionType = RowSelectionType.Single;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "criteria_id")
    @XmlElement(name = "criteria")
    @IndexedEmbedded
    private Criteria criteria;

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.DICTIONARY_ENTRY;
    }

    public DictionaryEntry getDictionaryEntry() {
        return dictionaryEntry;
    }

    public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
        this.dictionaryEntry = dictionaryEntry;
    }

    public String getDictionaryEntryAttributes() {
        return dictionaryEntryAttributes;
    }

    public void setDictionaryEntryAttributes(String dictionaryEntryAttributes) {
        this.dictionaryEntryAttributes = dictionaryEntryAttributes;
    }

    public RowSelectionType getRowSelectionType() {
        return rowSelectionType;
    }

    public void setRowSelectionType(RowSelectionType rowSelectionType) {
        this.rowSelectionType = rowSelectionType;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Criteria and id are not compared, so two instances that differ only in criteria are equal.
     * hashCode uses the same three fields, which keeps the two methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DictionaryEntryUserInputType that = (DictionaryEntryUserInputType) o;
        if (dictionaryEntry != null ? !dictionaryEntry.equals(that.dictionaryEntry) : that.dictionaryEntry != null) {
            return false;
        }

        if (dictionaryEntryAttributes != null ? !dictionaryEntryAttributes.equals(that.dictionaryEntryAttributes) : that.dictionaryEntryAttributes != null) {
            return false;
        }

        // Comparing with != is enough for enums, because each constant is a single instance.
        if (rowSelectionType != that.rowSelectionType) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = dictionaryEntry != null ? dictionaryEntry.hashCode() : 0;
        result = 31 * result + (dictionaryEntryAttributes != null ? dictionaryEntryAttributes.hashCode() : 0);
        result = 31 * result + (rowSelectionType != null ? rowSelectionType.hashCode() : 0);
        return result;
    }
}
