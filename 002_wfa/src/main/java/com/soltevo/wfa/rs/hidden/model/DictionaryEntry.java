package com.soltevo.wfa.rs.hidden.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.Version;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view of a dictionary entry. The scheme is given by its UUID and the version in its REST form.
 */
@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryEntry {

	@XmlElement
	private int id;
	@XmlElement @XmlID
	private String uuid;
	@XmlElement
	private String name;
	@XmlElement
	private String description;
	@XmlElement
	private String schemeUuid;
	@XmlElement
	private boolean naturalKeyCaseSensitive;
	@XmlElement(name = "dictionaryEntryProperty") @XmlElementWrapper(name = "dictionaryEntryProperties")
	@JsonProperty("dictionaryEntryProperties")
	private List<DictionaryEntryProperty> dictionaryEntryPropertiesList = new ArrayList<>();
	@XmlElement
	private Version version;

	public DictionaryEntry(com.soltevo.wfa.finders.model.dictionary.DictionaryEntry dictionaryEntryDb) {
		// Copied one by one: a bean copy stops at the version, which the stored entry gives as a string.
		this.id = dictionaryEntryDb.getId();
		this.uuid = dictionaryEntryDb.getUuid();
		this.name = dictionaryEntryDb.getName();
		this.description = dictionaryEntryDb.getDescription();
		this.naturalKeyCaseSensitive = dictionaryEntryDb.isNaturalKeyCaseSensitive();
		if (dictionaryEntryDb.getScheme() != null) {
			this.schemeUuid = dictionaryEntryDb.getScheme().getUuid();
		}
		for (com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty propertyDb :
				dictionaryEntryDb.getDictionaryEntryProperties()) {
			this.dictionaryEntryPropertiesList.add(new DictionaryEntryProperty(propertyDb));
		}
		this.version = new Version(dictionaryEntryDb.getVersionObject());
	}
}
