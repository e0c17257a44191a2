/*
 * Carries one dictionary entry property between the stored model and XML or JSON. The constructor
 * fills it by bean-copying the stored property, then adds the referenced entry's UUID for typed
 * references.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.rs.util.RestUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view of a dictionary entry property: an attribute, or a reference to another entry when
 * referenceTypeUuid is set. Bean-copied to and from the stored property.
 */
@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryEntryProperty {

	@XmlElement
	private int id;
	@XmlElement
	private String uuid;
	@XmlAttribute
	private String name;
	@XmlElement
	private String description;
	@XmlAttribute
	private boolean naturalKey;
	/**
	 * Defaults to true, so a request body unmarshalled through the no-argument constructor that
	 * omits the attribute keeps true. The nullable field below works the same way.
	 */
	@XmlAttribute
	private boolean cacheable = true;
	@XmlAttribute
	private boolean nullable = true;
	@XmlAttribute
	private AttributeType attributeType;
	@XmlElement
	private Integer stringLength;
	@XmlElement
	private String enumValues;
	@XmlElement
	private String referenceTypeUuid;

	public DictionaryEntryProperty(com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty propertyDb) {
		RestUtils.beanCopy(propertyDb, this);
		// Only an ObjectReference whose reference type is set gets a UUID here; attributes and
		// untyped references skip this step.
		if (propertyDb instanceof ObjectReference && ((ObjectReference) propertyDb).getReferenceType() != null) {
			this.referenceTypeUuid = ((ObjectReference) propertyDb).getReferenceType().getUuid();
		}
	}
}
