/*
 * Carries a command parameter definition for XML or JSON. The single-argument constructor fills it
 * by bean-copying from the stored definition, and the no-argument constructor serves
 * unmarshalling.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.rs.util.RestUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view of a command parameter definition, bean-copied to and from the stored one.
 */
@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ParameterDefinition {

	@XmlElement
	private int id;
	@XmlElement
	private String uuid;
	@XmlAttribute
	private String name;
	@XmlElement
	private String description;
	@XmlAttribute
	private boolean mandatory;
	@XmlAttribute
	private CommandParameterType type;
	/**
	 * Default value and enum values are kept as plain strings; this class neither parses them nor
	 * checks them against the parameter type.
	 */
	@XmlElement
	private String defaultValue;
	@XmlElement
	private String enumValues;

	/**
	 * The arguments are source then target: the stored definition is read and this instance is
	 * written.
	 */
	public ParameterDefinition(com.soltevo.wfa.command.model.ParameterDefinition parameterDefinitionDb) {
		RestUtils.beanCopy(parameterDefinitionDb, this);
	}
}
