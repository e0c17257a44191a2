/*
 * Persistent, XML-mapped find-chart node that runs one finder with named parameter values, stores
 * the outcome under a variable and branches two ways. The evaluator requires every parameter value
 * to be non-empty, resolves each through the context, then continues at the found node when
 * results come back and at the not-found node when they are empty. Parameter values are persisted
 * in their own table keyed by parameter name, the finder is referenced by XML id, and both
 * successors cascade on persist and merge.
 */
package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.common.jaxb.JAXBCustomMapAdaptor;
import com.soltevo.wfa.finders.model.finder.Finder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class FinderNode extends FindChartNode {

    /**
     * The variable name in which the result of the execution of this node is injected in, to be used as input later on.
     */
    @XmlAttribute
    private String variable;

    /**
     * The Finder to execute
     */
    @ManyToOne
    @JoinColumn(name = "finder_id")
    @NotNull(message = "FinderNode finder is not set")
    @XmlElement(name = "finder")
    @XmlIDREF
    private Finder finder;


    /**
     * The node to transition to if the find-operation succeeded.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "found_node_id")
    @XmlElement(name = "found-node")
    @Fetch(FetchMode.SELECT)
    private FindChartNode foundNode;


    /**
     * The node to transition to if the find-operation didn't find any result, including the case when
     * the finder returns an empty result.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "not_found_node_id")
    @XmlElement(name = "not-found-node")
    @Fetch(FetchMode.SELECT)
    private FindChartNode notFoundNode;


    /**
     * The map between finder parameters names and their values.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "find_chart_node_finder_parameters",
            joinColumns = {@JoinColumn(name = "find_chart_node_id")})
    @MapKeyColumn(name = "parameter_name")
    @Column(name = "parameter_value")
    @XmlElement(name = "finder-parameter-values-map")
    @XmlJavaTypeAdapter(JAXBCustomMapAdaptor.class)
    private Map<String, String> finderParameterValues;

    /**
     * Keeps the given map itself as the parameter values; bean validation rejects a null finder.
     */
    public FinderNode(String variable, Finder finder, FindChartNode foundNode, FindChartNode notFoundNode, Map<String, String> finderParameterValues) {
        this.variable = variable;
        this.finder = finder;
        this.foundNode = foundNode;
        this.notFoundNode = notFoundNode;
        this.finderParameterValues = finderParameterValues;
    }

    /**
     * Default constructor
     */
    public FinderNode() {

    }

    /**
     * Always a two-element list, found node first and not-found node second, either of which may
     * be null.
     */
    @Override
    public List<FindChartNode> getChildren() {
        List<FindChartNode> children = new LinkedList<FindChartNode>();
        children.add(foundNode);
        children.add(notFoundNode);
        return children;
    }

    public String getVariable() {
        return variable;
    }

    public Finder getFinder() {
        return finder;
    }

    public FindChartNode getFoundNode() {
        return foundNode;
    }

    public FindChartNode getNotFoundNode() {
        return notFoundNode;
    }

    /**
     * Returns the stored map itself; the evaluator iterates it and passes it to resolveParameters,
     * which builds a separate resolved map.
     */
    public Map<String, String> getFinderParameterValues() {
        return finderParameterValues;
    }

    public void setFoundNode(FindChartNode foundNode) {
        this.foundNode = foundNode;
    }

    public void setNotFoundNode(FindChartNode notFoundNode) {
        this.notFoundNode = notFoundNode;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public void setFinderParameterValues(Map<String, String> finderParameterValues) {
        this.finderParameterValues = finderParameterValues;
    }

    public void setFinder(Finder finder) {
        this.finder = finder;
    }

    /**
     * Embeds the full toString of the finder and of both successor nodes, so the text grows with
     * the part of the chart reachable from this node.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FinderNode");
        sb.append("{variable='").append(variable).append('\'');
        sb.append(", finder=").append(finder);
        sb.append(", foundNode=").append(foundNode);
        sb.append(", notFoundNode=").append(notFoundNode);
        sb.append(", finderParameterValues=").append(finderParameterValues);
        sb.append('}');
        return sb.toString();
    }
}
