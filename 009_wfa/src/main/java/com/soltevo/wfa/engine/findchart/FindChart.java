/*
 * Persists a find chart in wfa.find_chart with a name, an optional description, a one-to-one link
 * to its root node and a one-to-many list of nodes joined back by find_chart_id. Both links
 * cascade every operation, so saving or deleting the chart saves or deletes its nodes. Because of
 * orphanRemoval, a node dropped from the list is deleted. The node list loads eagerly with a
 * separate select. getDefineNodeByVariableName searches that list, and equals and hashCode look
 * only at name and description.
 */
package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.engine.workflow.simple.VariableDefiner;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A graph of find chart nodes owned by a workflow (wfa.find_chart). Evaluation starts at the root;
 * the chart's name is the variable its evaluation defines.
 */
@Entity
@Table(catalog = "wfa", name = "find_chart")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class FindChart implements VariableDefiner {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @Column(nullable = false)
    @XmlAttribute
    private String name;

    @Column(length = 1024)
    @XmlAttribute
    private String description;

    /**
     * Joined through root_node_id in the chart's own row and written as the root element in XML.
     * Cascade ALL here means the root is saved through this link as well as through the node list.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "root_node_id")
    @XmlElement(name = "root")
    private FindChartNode root;

    // Every node of the chart, the root included.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "find_chart_id")
    @Fetch(FetchMode.SELECT)
    @XmlElement(name = "node")
    @XmlElementWrapper(name = "nodes")
    private List<FindChartNode> nodes = new ArrayList<FindChartNode>();

    public FindChart() {
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller show in the chart.
     * description stays null.
     */
    public FindChart(String name, FindChartNode root, List<FindChartNode> nodes) {
        this.name = name;
        this.root = root;
        this.nodes = nodes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FindChartNode getRoot() {
        return root;
    }

    public void setRoot(FindChartNode root) {
        this.root = root;
    }

    public List<FindChartNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<FindChartNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * The define node of this chart that registers the given variable, or null.
     */
    public DefineNode getDefineNodeByVariableName(String variableName) {
        // Walks the list in order and returns the first DefineNode whose variable equals the name.
        // Nodes of other types are skipped, and a null name never matches, so it returns null.
        for (FindChartNode node : nodes) {
            if (node instanceof DefineNode && variableName != null && variableName.equals(((DefineNode) node).getVariable())) {
                return (DefineNode) node;
            }
        }
        return null;
    }

    // Compared by name and description only: the node graph may hold cycles of references.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FindChart findChart = (FindChart) o;
        if (name != null ? !name.equals(findChart.name) : findChart.name != null) return false;
        return description != null ? description.equals(findChart.description) : findChart.description == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Example: a null name and null description give
        // 31*0+0 = 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only id and name, so logging a chart does not walk its nodes.
        return "FindChart{id=" + id + ", name='" + name + "'}";
    }
}
