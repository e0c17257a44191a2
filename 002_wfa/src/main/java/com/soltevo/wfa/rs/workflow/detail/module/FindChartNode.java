/*
 * Models one node of a find chart, a graph in which each node's refrenceType decides which links
 * it follows. A finder node branches to a found node and a not-found node, a define node goes on
 * to one outgoing node, and return and error nodes end a path. getChildren turns those links into
 * a list, so a caller can walk the graph without reading each type's fields. Fields bind to XML
 * through JAXB field access, and the two string maps pass through a custom adapter and carry
 * separate JSON names. equals, hashCode and toString follow every link, so they cover the whole
 * reachable subgraph.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.jaxb.JAXBCustomMapAdaptor;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value="findChartNode")
public class FindChartNode {

	@XmlElement
	private int id;
	
	/**
	 * Selects the branch in getChildren: "returnNode", "errorNode", "finderNode" and "defineNode"
	 * are handled there, any other non-null value yields no children, and null makes getChildren
	 * throw.
	 */
	@XmlElement(name="refrenceType")
	private String refrenceType;
	
	/**
	 * Starts as an empty HashMap, unlike finderParameterValues, which stays null until it is set,
	 * so code that reads finderParameterValues must handle null.
	 */
	@XmlJavaTypeAdapter(JAXBCustomMapAdaptor.class)
	@XmlElement(name="variable-to-value-map")
	@JsonProperty("variable-to-value-maps")
	private Map<String, String> variableToValue= new HashMap<String, String>();
	
	@XmlElement(name="finder")
	private Finder finder;
	
	/**
	 * getChildren follows this link only when refrenceType is "finderNode", and always adds it
	 * before notFoundNode.
	 */
	@XmlElement(name="found-node")
	private FindChartNode foundNode;
	
	@XmlElement(name="not-found-node")
	private FindChartNode notFoundNode;
	
	@XmlJavaTypeAdapter(JAXBCustomMapAdaptor.class)
	@XmlElement(name="finder-parameter-values-map")
	@JsonProperty("finder-parameter-values-maps")
	private Map<String, String> finderParameterValues;
	
	@XmlElement(name="variable")
	private String variable;
	
	/**
	 * getChildren follows this link only for "defineNode", so other node types may leave it null.
	 */
	@XmlElement(name="outgoing-node")
	private FindChartNode outgoingNode;
	
	@XmlElement(name="dictionary-entry")
	private DictionaryEntryDetail dictionaryEntry;
	
	/**
	 * Serialized as define-node-property elements nested inside a single define-node-properties
	 * element. It starts empty, so adding to it needs no null check unless a setter or the full
	 * constructor replaces it with null.
	 */
	@XmlElement(name="define-node-property")
	@XmlElementWrapper(name="define-node-properties")
	private List<DefineNodeProperty> defineNodeProperties = new ArrayList<DefineNodeProperty>();

	@XmlElement(name="policy")
	private PolicyDetail policy;
	
	@XmlElement(name="errorMessage")
	private String errorMessage;
	
	 /**
	  * Builds a fresh LinkedList on each call, so a caller can change the result without touching
	  * this node. Child slots are added even when they are null: a finder node always returns two
	  * entries, found first and then not-found, and a define node returns one.
	  */
	 public List<FindChartNode> getChildren()
	    {
	        List<FindChartNode> children = new LinkedList<FindChartNode>();
	        // A switch on a String calls its hashCode, so a null refrenceType throws
	        // NullPointerException here before any case is tested.
	        switch (refrenceType)
	        {
	            // Return and error nodes end a path, so they break out of the switch and leave the
	            // list empty.
	            case "returnNode":
	            case "errorNode":
	            	break;
	            case "finderNode":
	                children.add(foundNode);
	                children.add(notFoundNode);
	                break;
	            case "defineNode":
	                children.add(outgoingNode);
	                break;
	        }
	        return children;
	    }

	
	/**
	 * JAXB needs this no-argument constructor, because it creates the node empty and then fills
	 * the fields directly.
	 */
	public FindChartNode() {
		super();
	}

	/**
	 * Stores every argument by reference, so the maps and the list stay shared with the caller,
	 * and null arguments replace the default empty collections.
	 */
	public FindChartNode(int id, String refrenceType, Map<String, String> variableToValue, Finder finder, FindChartNode foundNode, FindChartNode notFoundNode, Map<String, String> finderParameterValues, String variable, FindChartNode outgoingNode, DictionaryEntryDetail dictionaryEntry, List<DefineNodeProperty> defineNodeProperties, PolicyDetail policy, String errorMessage) {
		this.id = id;
		this.refrenceType = refrenceType;
		this.variableToValue = variableToValue;
		this.finder = finder;
		this.foundNode = foundNode;
		this.notFoundNode = notFoundNode;
		this.finderParameterValues = finderParameterValues;
		this.variable = variable;
		this.outgoingNode = outgoingNode;
		this.dictionaryEntry = dictionaryEntry;
		this.defineNodeProperties = defineNodeProperties;
		this.policy = policy;
		this.errorMessage = errorMessage;
	}

	public int getId() {
		return id;
	}

	public String getRefrenceType() {
		return refrenceType;
	}

	public Map<String, String> getVariableToValue() {
		return variableToValue;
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

	public Map<String, String> getFinderParameterValues() {
		return finderParameterValues;
	}

	public String getVariable() {
		return variable;
	}

	public FindChartNode getOutgoingNode() {
		return outgoingNode;
	}

	public DictionaryEntryDetail getDictionaryEntry() {
		return dictionaryEntry;
	}

	public List<DefineNodeProperty> getDefineNodeProperties() {
		return defineNodeProperties;
	}

	public PolicyDetail getPolicy() {
		return policy;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setRefrenceType(String refrenceType) {
		this.refrenceType = refrenceType;
	}

	public void setVariableToValue(Map<String, String> variableToValue) {
		this.variableToValue = variableToValue;
	}

	public void setFinder(Finder finder) {
		this.finder = finder;
	}

	public void setFoundNode(FindChartNode foundNode) {
		this.foundNode = foundNode;
	}

	public void setNotFoundNode(FindChartNode notFoundNode) {
		this.notFoundNode = notFoundNode;
	}

	public void setFinderParameterValues(Map<String, String> finderParameterValues) {
		this.finderParameterValues = finderParameterValues;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public void setOutgoingNode(FindChartNode outgoingNode) {
		this.outgoingNode = outgoingNode;
	}

	public void setDictionaryEntry(DictionaryEntryDetail dictionaryEntry) {
		this.dictionaryEntry = dictionaryEntry;
	}

	public void setDefineNodeProperties(List<DefineNodeProperty> defineNodeProperties) {
		this.defineNodeProperties = defineNodeProperties;
	}

	public void setPolicy(PolicyDetail policy) {
		this.policy = policy;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		// Prints each child node through that node's own toString, so the output nests the whole
		// subgraph and finishes only when the links form no cycle.
		return "FindChartNode(id=" + this.getId() + ", refrenceType=" + this.getRefrenceType() + ", variableToValue=" + this.getVariableToValue() + ", finder=" + this.getFinder() + ", foundNode=" + this.getFoundNode() + ", notFoundNode=" + this.getNotFoundNode() + ", finderParameterValues=" + this.getFinderParameterValues() + ", variable=" + this.getVariable() + ", outgoingNode=" + this.getOutgoingNode() + ", dictionaryEntry=" + this.getDictionaryEntry() + ", defineNodeProperties=" + this.getDefineNodeProperties() + ", policy=" + this.getPolicy() + ", errorMessage=" + this.getErrorMessage() + ")";
	}

	/**
	 * Compares id first and then every other field in declaration order, stopping at the first
	 * difference. Child nodes are compared with their own equals, so two nodes are equal only when
	 * their entire reachable subgraphs match, and the recursion finishes only on acyclic links.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof FindChartNode)) return false;
		final FindChartNode other = (FindChartNode) o;
		// A subclass can override canEqual to refuse equality with a plain FindChartNode, and
		// checking it from the other object's side keeps equals symmetric in both directions.
		if (!other.canEqual((Object) this)) return false;
		if (this.getId() != other.getId()) return false;
		final Object this$refrenceType = this.getRefrenceType();
		final Object other$refrenceType = other.getRefrenceType();
		if (this$refrenceType == null ? other$refrenceType != null : !this$refrenceType.equals(other$refrenceType)) return false;
		final Object this$variableToValue = this.getVariableToValue();
		final Object other$variableToValue = other.getVariableToValue();
		if (this$variableToValue == null ? other$variableToValue != null : !this$variableToValue.equals(other$variableToValue)) return false;
		final Object this$finder = this.getFinder();
		final Object other$finder = other.getFinder();
		if (this$finder == null ? other$finder != null : !this$finder.equals(other$finder)) return false;
		final Object this$foundNode = this.getFoundNode();
		final Object other$foundNode = other.getFoundNode();
		if (this$foundNode == null ? other$foundNode != null : !this$foundNode.equals(other$foundNode)) return false;
		final Object this$notFoundNode = this.getNotFoundNode();
		final Object other$notFoundNode = other.getNotFoundNode();
		if (this$notFoundNode == null ? other$notFoundNode != null : !this$notFoundNode.equals(other$notFoundNode)) return false;
		final Object this$finderParameterValues = this.getFinderParameterValues();
		final Object other$finderParameterValues = other.getFinderParameterValues();
		if (this$finderParameterValues == null ? other$finderParameterValues != null : !this$finderParameterValues.equals(other$finderParameterValues)) return false;
		final Object this$variable = this.getVariable();
		final Object other$variable = other.getVariable();
		if (this$variable == null ? other$variable != null : !this$variable.equals(other$variable)) return false;
		final Object this$outgoingNode = this.getOutgoingNode();
		final Object other$outgoingNode = other.getOutgoingNode();
		if (this$outgoingNode == null ? other$outgoingNode != null : !this$outgoingNode.equals(other$outgoingNode)) return false;
		final Object this$dictionaryEntry = this.getDictionaryEntry();
		final Object other$dictionaryEntry = other.getDictionaryEntry();
		if (this$dictionaryEntry == null ? other$dictionaryEntry != null : !this$dictionaryEntry.equals(other$dictionaryEntry)) return false;
		final Object this$defineNodeProperties = this.getDefineNodeProperties();
		final Object other$defineNodeProperties = other.getDefineNodeProperties();
		if (this$defineNodeProperties == null ? other$defineNodeProperties != null : !this$defineNodeProperties.equals(other$defineNodeProperties)) return false;
		final Object this$policy = this.getPolicy();
		final Object other$policy = other.getPolicy();
		if (this$policy == null ? other$policy != null : !this$policy.equals(other$policy)) return false;
		final Object this$errorMessage = this.getErrorMessage();
		final Object other$errorMessage = other.getErrorMessage();
		if (this$errorMessage == null ? other$errorMessage != null : !this$errorMessage.equals(other$errorMessage)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof FindChartNode;
	}

	@Override
	public int hashCode() {
		// Each field is folded in as result times 59 plus that field's hash, with 43 used for
		// null. For id 5 and a null refrenceType, the first two steps give 1*59+5=64 and
		// 64*59+43=3819, and later steps overflow and wrap as Java int arithmetic does.
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getId();
		final Object $refrenceType = this.getRefrenceType();
		result = result * PRIME + ($refrenceType == null ? 43 : $refrenceType.hashCode());
		final Object $variableToValue = this.getVariableToValue();
		result = result * PRIME + ($variableToValue == null ? 43 : $variableToValue.hashCode());
		final Object $finder = this.getFinder();
		result = result * PRIME + ($finder == null ? 43 : $finder.hashCode());
		final Object $foundNode = this.getFoundNode();
		// Hashing child nodes recurses into them, so the hash changes whenever any node below
		// changes. A node held in a HashSet or used as a HashMap key must not have its subtree
		// altered while it is stored there.
		result = result * PRIME + ($foundNode == null ? 43 : $foundNode.hashCode());
		final Object $notFoundNode = this.getNotFoundNode();
		result = result * PRIME + ($notFoundNode == null ? 43 : $notFoundNode.hashCode());
		final Object $finderParameterValues = this.getFinderParameterValues();
		result = result * PRIME + ($finderParameterValues == null ? 43 : $finderParameterValues.hashCode());
		final Object $variable = this.getVariable();
		result = result * PRIME + ($variable == null ? 43 : $variable.hashCode());
		final Object $outgoingNode = this.getOutgoingNode();
		result = result * PRIME + ($outgoingNode == null ? 43 : $outgoingNode.hashCode());
		final Object $dictionaryEntry = this.getDictionaryEntry();
		result = result * PRIME + ($dictionaryEntry == null ? 43 : $dictionaryEntry.hashCode());
		final Object $defineNodeProperties = this.getDefineNodeProperties();
		result = result * PRIME + ($defineNodeProperties == null ? 43 : $defineNodeProperties.hashCode());
		final Object $policy = this.getPolicy();
		result = result * PRIME + ($policy == null ? 43 : $policy.hashCode());
		final Object $errorMessage = this.getErrorMessage();
		result = result * PRIME + ($errorMessage == null ? 43 : $errorMessage.hashCode());
		return result;
	}
  
}
