/*
 * A REST view of a command implementation, bound by JAXB through its fields: the command text is
 * written as an element and its language as an attribute. The database-entity constructor fills
 * the fields through RestUtils.beanCopy. The no-arg constructor lets JAXB create instances when
 * unmarshalling.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.soltevo.wfa.common.entity.ScriptLanguage;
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
public class CommandImplementation {

	@XmlElement
	private String command;
	@XmlAttribute
	private ScriptLanguage commandLanguage;

	public CommandImplementation(com.soltevo.wfa.command.model.CommandImplementation commandImplementationDb){
		RestUtils.beanCopy(commandImplementationDb, this);
	}
}
