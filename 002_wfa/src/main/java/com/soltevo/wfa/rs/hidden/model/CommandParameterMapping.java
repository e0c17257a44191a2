/*
 * A JAXB REST view of a command parameter mapping, filled from the database entity.
 * RestUtils.beanCopy sets the plain properties, and the entity's nested type object is reduced to
 * its uuid. The no-arg constructor serves JAXB unmarshalling.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.soltevo.wfa.rs.util.RestUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandParameterMapping {

	@XmlAttribute
	private String parameterName;
	@XmlElement
	private String typeUuid = null; // representing commandParameterMappingDb.type.uuid
	@XmlAttribute
	private String attribute;
	@XmlAttribute
	private String objectName;
	
	public CommandParameterMapping(com.soltevo.wfa.command.model.CommandParameterMapping commandParameterMappingDb){
		RestUtils.beanCopy(commandParameterMappingDb, this);
		// The type is optional on the entity, and this check keeps a missing type from causing a
		// NullPointerException. In that case typeUuid keeps whatever beanCopy left, which is null
		// by default.
		if (commandParameterMappingDb.getType() != null) {
			this.typeUuid = commandParameterMappingDb.getType().getUuid();
		}
	}

}
