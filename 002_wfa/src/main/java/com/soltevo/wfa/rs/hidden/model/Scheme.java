/*
 * Converts a scheme both ways between the stored entity and its XML or JSON form. The constructor
 * copies each field and wraps the stored version, and toDb builds a new entity, turning the
 * version back into its x.y.z string.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.soltevo.wfa.rs.model.Version;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view of a scheme (a schema of the cache database).
 */
@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Scheme {

	@XmlElement
	private int id;
	/**
	 * Marked as the XML ID, so other elements in the same XML document can refer to a scheme by
	 * its UUID.
	 */
	@XmlElement @XmlID
	private String uuid;
	@XmlElement
	private String name;
	@XmlElement
	private String prettyName;
	@XmlElement
	private String description;
	@XmlElement
	private Version version;

	public Scheme(com.soltevo.wfa.finders.model.scheme.Scheme schemeDb) {
		this.id = schemeDb.getId();
		this.uuid = schemeDb.getUuid();
		this.name = schemeDb.getName();
		this.prettyName = schemeDb.getPrettyName();
		this.description = schemeDb.getDescription();
		// The Version constructor reads the stored version object directly, so the stored scheme
		// must have one.
		this.version = new Version(schemeDb.getVersionObject());
	}

	public com.soltevo.wfa.finders.model.scheme.Scheme toDb() {
		com.soltevo.wfa.finders.model.scheme.Scheme schemeDb = new com.soltevo.wfa.finders.model.scheme.Scheme();
		schemeDb.setId(id);
		schemeDb.setUuid(uuid);
		schemeDb.setName(name);
		schemeDb.setPrettyName(prettyName);
		schemeDb.setDescription(description);
		// A request without a version leaves the new entity's version unset. With major 1, minor 2
		// and revision 3, the entity gets "1.2.3".
		if (version != null) {
			schemeDb.setVersion(new com.soltevo.wfa.common.entity.Version(version.getVersionString()));
		}
		return schemeDb;
	}
}
