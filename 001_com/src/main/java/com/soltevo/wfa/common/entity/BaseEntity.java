/*
 * Abstract persistence base class shared by the named, versioned entities. It holds a UUID,
 * last-update audit fields, a lock owner, a certification and a version that defaults to "1.0.0".
 * The UUID is filled in just before first persist unless one was already set, so a clone can carry
 * a chosen UUID through setUuid. The version is kept as a Version object, stored through a custom
 * Hibernate type and indexed for search through a field bridge; the String accessors convert to
 * and from that object. Subclasses supply the name, id and, optionally, a description.
 */
package com.soltevo.wfa.common.entity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Type;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Store;

@MappedSuperclass
@XmlType
@XmlAccessorType(XmlAccessType.PROPERTY)
@Analyzer(impl = WfaAnalyzer.class)
public abstract class BaseEntity
{
    /**
     * Stored by constant name, so renaming a Certification constant affects existing rows, while
     * reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private Certification certification;

    private String uuid;

    private String updatedBy;

    private String lockedBy;

    private Date updatedOn;

    /**
     * Stored with the index, so search results can show the version without loading the entity.
     */
    @Field(store = Store.YES)
    @RootSearchField
    @FieldBridge(impl = VersionBridge.class)
    @Type(type = "com.soltevo.wfa.common.entity.VersionType")
    private Version version = new Version("1.0.0");

    @PrePersist
    public void generateAndSetUuid()
    {
        // Keeps any existing UUID. Only entities that reach persist without one receive a random
        // value.
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
        }
    }

    /**
     * This method must be used for entity cloning ONLY! We don't want people changing the uuid in any other context.
     */
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    @XmlID
    public String getUuid()
    {
        return uuid;
    }

    /**
     * Omitted from XML output, as is updatedOn.
     */
    @XmlTransient
    public String getUpdatedBy()
    {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy)
    {
        this.updatedBy = updatedBy;
    }

    @XmlTransient
    public Date getUpdatedOn()
    {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn)
    {
        this.updatedOn = updatedOn;
    }

	public Certification getCertification()
	{
		return certification;
	}

	public void setCertification(Certification certification)
	{
		this.certification = certification;
	}
	
	public abstract void setName(String name);

    @XmlTransient
	public abstract String getName();

	public abstract int getId();
	
    public String getLockedBy()
    {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy)
    {
        this.lockedBy = lockedBy;
    }

    public Version getVersionObject()
    {
        return version;
    }

    public void setVersion(Version version)
    {
        this.version = version;
    }

    public final String getDisplayName()
    {
        // Final and resolved from the runtime class, so every subclass gets its display name from
        // DisplayNameHelper rather than from an override.
        return DisplayNameHelper.getDisplayName(getClass());
    }

    public void setVersion(String version)
    {
        // Parses the text into a new Version object, while getVersion returns it as a string
        // again.
        this.version = new Version(version);
    }

    public String getVersion()
    {
        return version.getVersionString();
    }
    
    public String getDescription()
    {
    	// Empty by default, and subclasses may override it.
    	return "";
    }
}
