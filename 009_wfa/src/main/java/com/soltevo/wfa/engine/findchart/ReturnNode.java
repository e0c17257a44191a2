package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.common.jaxb.JAXBCustomMapAdaptor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.MapKeyColumn;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The return state of the state chart that denotes the end state.
 * This node has no children, so there is no further transition to take once it is reached.
 */
@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ReturnNode extends FindChartNode {
    /**
     * The map of the variable names to its value that represents the return state of the node.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "find_chart_node_return_attributes", joinColumns = @JoinColumn(name = "find_chart_node_id"))
    @MapKeyColumn(name = "variable_name")
    @Column(name = "variable_value")
    @XmlElement(name = "variable-to-value-map")
    @XmlJavaTypeAdapter(JAXBCustomMapAdaptor.class)
    private Map<String, String> variableToValue = new HashMap<>();

    /**
     * Stores the caller's map as given; later changes to that map show in this node. Passing null
     * replaces the empty default.
     */
    public ReturnNode(Map<String, String> variableToValue) {
        this.variableToValue = variableToValue;
    }

    /**
     * No-argument form used for JPA and JAXB; the node starts with an empty, mutable map.
     */
    public ReturnNode() {
    }

    @Override
    public List<FindChartNode> getChildren() {
        // A return node is an end state, so it always reports no children. A new list is built on
        // every call, so callers may change it without affecting the node.
        return new LinkedList<>();
    }

    public Map<String, String> getVariableToValue() {
        return variableToValue;
    }

    public void setVariableToValue(Map<String, String> variableToValue) {
        this.variableToValue = variableToValue;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ReturnNode");
        sb.append("{id=").append(getId());
        sb.append(", variableToValue=").append(variableToValue);
        sb.append('}');
        return sb.toString();
    }
}
