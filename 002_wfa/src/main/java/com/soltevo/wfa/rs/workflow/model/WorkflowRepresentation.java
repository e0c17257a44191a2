/*
 * Carries one workflow's summary to REST clients as XML and JSON: JAXB reads and writes the fields
 * directly, Jackson property names rename the three lists, and Swagger annotations document them.
 * Values arrive through the ten-argument constructor, the copy constructor or the setters, and the
 * getters return the same objects, lists included, without copying. Setting the custom URI path
 * also derives a second form without its first character. That pair stays consistent only while
 * callers go through setCustomUriPath.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement(name = "workflow")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowRepresentation")
public class WorkflowRepresentation {
	
	/**
	 * The uuid doubles as the JAXB ID of the element, so other XML elements can refer to this
	 * workflow through IDREF.
	 */
	@XmlID
	@XmlAttribute
	@ApiModelProperty("UUID that uniquely identifies the workflow.")
	private String uuid;
	
	@XmlElement
	@ApiModelProperty("Name of the workflow.")
	private String name;
	
	@XmlElement
	@ApiModelProperty("Description of the workflow.")
	private String description;
	
	@XmlElement
	@ApiModelProperty("Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
	private String certification;
	
	@XmlElement
	@ApiModelProperty("Minimum Data ONTAP version of the storage system required for the workflow execution.")
	private String minONTAPVersion;
	
	@XmlElement
	@ApiModelProperty("Minimum software version required for the workflow execution.")
	private String minSoftwareVersions;
	
	@XmlElement
	@ApiModelProperty("Indicated the version of the workflow and has elements for major, minor, and revision.")
	private Version version;
	
	/**
	 * XML writes a categories wrapper holding one category element per entry, and JSON uses the
	 * same plural name for the array.
	 */
	@XmlElement(name = "category")
	@XmlElementWrapper(name = "categories")
	@JsonProperty("categories")
	@ApiModelProperty("List of categories to which the workflow belongs.")
	private List<String> categories;
	
	@XmlElement(name = "userInput")
	@XmlElementWrapper(name = "userInputList")
	@JsonProperty("userInputList")
	@ApiModelProperty("A collection of allowed user inputs for this workflow.")
	private List<UserInput> userInput;
	
	@XmlElement(name = "returnParameter")
	@XmlElementWrapper(name = "returnParameters")
	@JsonProperty("returnParameters")
	@ApiModelProperty("A collection of possible return parameters that will be returned after the workflow is executed or previewed.")
	private List<ReturnParameter> returnParameters;
	
	@XmlElement
	private String customUriPath;
	
	/**
	 * Set in setCustomUriPath and left out of XML. Because JAXB uses field access here, reading
	 * customUriPath from XML does not fill this field.
	 */
	@XmlTransient
	private String customUriPathForAtomLink;
	
	@XmlElement
	private CustomHttpMethodType customHttpMethodType;
	
	@XmlElement
	private UserInputTemplate userInputTemplate;
	
	/**
	 * Written into XML as its own referenced element but ignored by Jackson, so JSON carries no
	 * discovery links. No accessor exposes it.
	 */
	@XmlElementRef
	@JsonIgnore
	private RESTServiceDiscovery rest;
	
	/**
	 * Excluded from both XML and JSON, so it travels only through the constructors and
	 * getId/setId.
	 */
	@XmlTransient
	@JsonIgnore
	private int id;
	
	/**
	 * Lets JAXB and Jackson create the object before filling its fields or calling setters.
	 */
	public WorkflowRepresentation() {
		
	}
	
	/**
	 * Copies only the ten fields the full constructor takes. minONTAPVersion, the custom URI
	 * fields, customHttpMethodType, userInputTemplate and rest stay null in the copy, and the
	 * lists are shared with w rather than duplicated.
	 */
	public WorkflowRepresentation(WorkflowRepresentation w) {
		this(w.id, w.uuid, w.name, w.description, w.certification, w.minSoftwareVersions, w.version, w.categories, w.userInput, w.returnParameters);
	}
	
	public WorkflowRepresentation(int id, String uuid, String name, String description, 
			String certification, String minSoftwareVersions, Version version,
			List<String> categories, List<UserInput> userInput, 
			List<ReturnParameter> returnParameters) {
		super();
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.description = description;
		this.certification = certification;
		this.minSoftwareVersions = minSoftwareVersions;
		this.version = version;
		this.categories = categories;
		this.userInput = userInput;
		this.returnParameters = returnParameters;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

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

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public List<UserInput> getUserInput() {
		return userInput;
	}

	public void setUserInput(List<UserInput> userInput) {
		this.userInput = userInput;
	}

	public List<ReturnParameter> getReturnParameters() {
		return returnParameters;
	}

	public void setReturnParameters(List<ReturnParameter> returnParameters) {
		this.returnParameters = returnParameters;
	}

	public String getCertification() {
		return certification;
	}

	public void setCertification(String certification) {
		this.certification = certification;
	}
	
	public String getMinONTAPVersion() {
		return minONTAPVersion;
	}

	public void setMinONTAPVersion(String minONTAPVersion) {
		this.minONTAPVersion = minONTAPVersion;
	}

	public String getMinSoftwareVersions() {
		return minSoftwareVersions;
	}

	public void setMinSoftwareVersions(String minSoftwareVersions) {
		this.minSoftwareVersions = minSoftwareVersions;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCustomUriPath() {
		return customUriPath;
	}

	/**
	 * Also resets customUriPathForAtomLink: null and empty stay as given, and anything else loses
	 * its first character. For example, "/volumes/create" becomes "volumes/create", and "/"
	 * becomes an empty string. Any earlier setCustomUriPathForAtomLink value is overwritten.
	 */
	public void setCustomUriPath(String customUriPath) {
		this.customUriPath = customUriPath;
		this.customUriPathForAtomLink = StringUtils.isEmpty(customUriPath) ? customUriPath : customUriPath.substring(1);
	}

	public CustomHttpMethodType getCustomHttpMethodType() {
		return customHttpMethodType;
	}

	public void setCustomHttpMethodType(CustomHttpMethodType customHttpMethodType) {
		this.customHttpMethodType = customHttpMethodType;
	}

	public String getCustomUriPathForAtomLink() {
		return customUriPathForAtomLink;
	}

	/**
	 * Changes only the derived value and leaves customUriPath as it is; a later setCustomUriPath
	 * call replaces it.
	 */
	public void setCustomUriPathForAtomLink(String customUriPathForAtomLink) {
		this.customUriPathForAtomLink = customUriPathForAtomLink;
	}

	public UserInputTemplate getUserInputTemplate() {
		return userInputTemplate;
	}

	public void setUserInputTemplate(UserInputTemplate userInputTemplate) {
		this.userInputTemplate = userInputTemplate;
	}
}
