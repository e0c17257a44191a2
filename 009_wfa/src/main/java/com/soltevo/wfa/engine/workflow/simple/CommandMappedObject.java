/*
 * Binds a variable name to a dictionary entry for one command and says how the command obtains
 * that object. An optional owned define object and an optional owned resource selector together
 * decide the kind reported by getCommandMappedObjectType. The class implements VariableDefiner by
 * reporting variableName as its name. objectName is the key that CommandDetails searches by, but
 * it takes no part in equality.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.IndexedEmbedded;

@NamedQueries({
        // The path through defineObject.policy is an inner join, so mapped objects without a
        // define object never match.
        @NamedQuery(name = CommandMappedObject.GET_COMMAND_MAPPED_OBJECT_BY_POLICY_ID,
                query = "SELECT cmo FROM CommandMappedObject AS cmo where cmo.defineObject.policy.id = :policyId"
        )
})
@Entity
@Table(catalog = "wfa", name = "workflow_command_mapped_object")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CommandMappedObject implements VariableDefiner {

    public final static String GET_COMMAND_MAPPED_OBJECT_BY_POLICY_ID = "GET_COMMAND_MAPPED_OBJECT_BY_POLICY_ID";

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    
    @XmlAttribute
    private String variableName;

    // In XML only the ID of the dictionary entry is written, so the entry must be marshalled
    // elsewhere with its XmlID.
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    private DictionaryEntry dictionaryEntry;

    // Owned and cascaded; with orphanRemoval, replacing or clearing it deletes the old
    // define-object row.
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "workflow_define_object_id")
    @XmlElement(name = "define-object")
    @IndexedEmbedded
    private DefineObject defineObject;

    // Owned the same way as defineObject; clearing it deletes the old selector row.
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "workflow_resource_selector_id")
    @XmlElement(name = "resource-selector")
    @IndexedEmbedded
    private ResourceSelector resourceSelector;

    // Used as the lookup key by CommandDetails.getCommandMappedObjectByObjectName.
    @XmlAttribute
    private String objectName;

    // Returns the variable name, so getName and getVariableName always agree.
    @Override
    public String getName() {
        return variableName;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public DictionaryEntry getDictionaryEntry() {
        return dictionaryEntry;
    }

    public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
        this.dictionaryEntry = dictionaryEntry;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public DefineObject getDefineObject() {
        return defineObject;
    }

    public void setDefineObject(DefineObject defineObject) {
        this.defineObject = defineObject;
    }

    public ResourceSelector getResourceSelector() {
        return resourceSelector;
    }

    public void setResourceSelector(ResourceSelector resourceSelector) {
        this.resourceSelector = resourceSelector;
    }

    // Derived on each call, not stored. Define object and selector both set give
    // DEFINE_IF_NOT_EXISTS; only the define object gives DEFINE; only the selector gives SEARCH;
    // neither gives USE_EXISTING.
    public CommandMappedObjectType getCommandMappedObjectType() {
        CommandMappedObjectType type;
        if (defineObject != null) {
            if (resourceSelector != null)
                type = CommandMappedObjectType.DEFINE_IF_NOT_EXISTS;
            else
                type = CommandMappedObjectType.DEFINE;
        } else {
            if (resourceSelector != null)
                type = CommandMappedObjectType.SEARCH;
            else
                type = CommandMappedObjectType.USE_EXISTING;
        }
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so an instance of a subclass can equal a CommandMappedObject.
        if (!(o instanceof CommandMappedObject)) return false;

        CommandMappedObject that = (CommandMappedObject) o;

        if (defineObject != null ? !defineObject.equals(that.defineObject) : that.defineObject != null) return false;
        // dictionaryEntry and variableName are compared null-safely, like the other fields.
        // id and objectName take no part.
        if (dictionaryEntry != null ? !dictionaryEntry.equals(that.dictionaryEntry) : that.dictionaryEntry != null)
            return false;
        if (resourceSelector != null ? !resourceSelector.equals(that.resourceSelector) : that.resourceSelector != null)
            return false;
        if (variableName != null ? !variableName.equals(that.variableName) : that.variableName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals, using 0 for null, so id and objectName do not
        // affect the hash.
        int result = variableName != null ? variableName.hashCode() : 0;
        result = 31 * result + (dictionaryEntry != null ? dictionaryEntry.hashCode() : 0);
        result = 31 * result + (defineObject != null ? defineObject.hashCode() : 0);
        result = 31 * result + (resourceSelector != null ? resourceSelector.hashCode() : 0);
        return result;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
}
