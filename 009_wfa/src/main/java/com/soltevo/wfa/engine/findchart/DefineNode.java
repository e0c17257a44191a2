/*
 * Persistent, XML-mapped find-chart node that declares a new object variable from a dictionary
 * entry and a set of property values, then points at a single next node. The evaluator rejects the
 * variable if it is already registered, builds an attribute map from the properties, registers it
 * under the variable and continues at the outgoing node. Properties start in a TreeSet ordered by
 * their own comparator, and that order decides which match the by-name and by-uuid lookups return
 * first. An optional policy can be attached, and a policy named "None" is stored as no policy.
 */
package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.policies.Policy;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

/**
 * Selects every DefineNode whose policy has the id bound to :policyId; nodes without a policy
 * never match.
 */
@NamedQueries({
    @NamedQuery(name = DefineNode.GET_DEFINE_NODES_BY_POLICY_ID, query = "SELECT dn FROM DefineNode AS dn where dn.policy.id = :policyId"),
})
@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class DefineNode extends FindChartNode {

    // Name under which the query above is registered, so callers look it up through this constant.
    public static final String GET_DEFINE_NODES_BY_POLICY_ID = "GET_DEFINE_NODES_BY_POLICY_ID";

    /**
     * The variable name under which the defined object is registered at runtime.
     */
    @XmlAttribute
    private String variable;

    /**
     * The node in the findChart graph to transition to next.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "outgoing_node_id")
    @XmlElement(name = "outgoing-node")
    @Fetch(FetchMode.SELECT)
    private FindChartNode outgoingNode;
    /**
     * The dictionary entry of type ObjectType to be used to construct ObjectAttributes and ObjectReferences.
     */
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_id")
    @XmlElement(name = "dictionary-entry")
    @XmlIDREF
    private DictionaryEntry dictionaryEntry;
    /**
     * The properties the new object should have.
     */

    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "find_chart_node_id", referencedColumnName = "id")
    @Sort(type = SortType.COMPARATOR, comparator = DefineNodeProperty.DefineNodePropertyComparator.class)
    @XmlElement(name = "define-node-property")
    @XmlElementWrapper(name = "define-node-properties")
    private Set<DefineNodeProperty> defineNodeProperties = new TreeSet<DefineNodeProperty>(new DefineNodeProperty.DefineNodePropertyComparator());

    // Optional policy reference, stored as null when set to a policy named "None" (see setPolicy).
    @ManyToOne
    @JoinColumn(name = "dictionary_entry_policy_id")
    @XmlElement(name = "policy")
    @XmlIDREF
    private Policy policy;

    // Keeps the given set itself as the property collection, so ordering and duplicate handling
    // follow that set, not the comparator-sorted TreeSet the field starts with; the policy stays
    // null.
    public DefineNode(String variable, FindChartNode outgoingNode, DictionaryEntry dictionaryEntry, Set<DefineNodeProperty> defineNodeProperties) {
        this.variable = variable;
        this.outgoingNode = outgoingNode;
        this.dictionaryEntry = dictionaryEntry;
        this.defineNodeProperties = defineNodeProperties;
    }

    /**
     * Default constructor
     */
    public DefineNode() {

    }

    // Always a one-element list holding the outgoing node, even when that node is null.
    @Override
    public List<FindChartNode> getChildren() {
        List<FindChartNode> children = new LinkedList<FindChartNode>();
        children.add(outgoingNode);
        return children;
    }

    public Policy getPolicy() {
        return policy;
    }

    // A policy named "None" counts as no policy: setPolicy(p) with p.getName() equal to "None"
    // leaves getPolicy() returning null, while any other name, a null name, or a null policy is
    // stored as given.
    public void setPolicy(Policy policy) {
        if (policy != null && "None".equals(policy.getName())) {
            policy = null;
        }
        this.policy = policy;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public FindChartNode getOutgoingNode() {
        return outgoingNode;
    }

    public DictionaryEntry getDictionaryEntry() {
        return dictionaryEntry;
    }

    public void setOutgoingNode(FindChartNode outgoingNode) {
        this.outgoingNode = outgoingNode;
    }

    public void setDictionaryEntry(DictionaryEntry dictionaryEntry) {
        this.dictionaryEntry = dictionaryEntry;
    }

    public Set<DefineNodeProperty> getDefineNodeProperties() {
        return defineNodeProperties;
    }

    public void setDefineNodeProperties(Set<DefineNodeProperty> defineNodeProperties) {
        this.defineNodeProperties = defineNodeProperties;
    }

    // While the collection is the default TreeSet, a property that the comparator ranks equal to
    // an existing one is not added.
    public void addProperty(DefineNodeProperty defineNodeProperty) {
        defineNodeProperties.add(defineNodeProperty);
    }

    // Linear scan in the set's iteration order, returning the first property whose dictionary
    // entry property has this name; properties without a dictionary entry property are skipped,
    // and null means no match.
    public DefineNodeProperty getDefineNodePropertyByName(String propertyName) {
        for (DefineNodeProperty defineNodeProperty : defineNodeProperties) {
            if (defineNodeProperty.getDictionaryEntryProperty() != null &&
                    defineNodeProperty.getDictionaryEntryProperty().getName().equals(propertyName)) {
                return defineNodeProperty;
            }
        }
        return null;
    }

    // Same scan as the by-name lookup but matching the dictionary entry property's uuid; returns
    // the first match, or null if none.
    public DefineNodeProperty getDefineNodePropertyByUuid(String propertyUuid) {
        for (DefineNodeProperty defineNodeProperty : defineNodeProperties) {
            if(defineNodeProperty.getDictionaryEntryProperty().getUuid().equals(propertyUuid)) {
                return defineNodeProperty;
            }
        }
        return null;
    }
    // Overridden only to mark the accessor @XmlTransient; the value still comes from the base
    // class.
    @Override
    @XmlTransient
    @SuppressWarnings("UnusedDeclaration")
    public int getId() {
        return super.getId();
    }

    // Prints only the type and id of the outgoing node and dictionary entry, e.g.
    // "outgoingNode=FinderNode(12)", so the next node's own description is not included.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DefineNode");
        sb.append("{id=").append(getId());
        sb.append(", variable='").append(variable).append('\'');
        sb.append(", outgoingNode=").append(outgoingNode == null ? null : outgoingNode.getType()).append('(').append(outgoingNode == null ? null : outgoingNode.getId()).append(')');
        sb.append(", dictionaryEntry=").append(dictionaryEntry == null ? null : dictionaryEntry.getSchemeDotTypeName()).append('(').append(dictionaryEntry == null ? null : dictionaryEntry.getId()).append(')');
        sb.append(", defineNodeProperties=").append(defineNodeProperties);
        sb.append(", policy=").append(policy);
        sb.append('}');
        return sb.toString();
    }
}
