package com.soltevo.wfa.engine.workflow;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.search.annotations.Field;

/*
 * Summary data of a workflow row, as stored in the workflow table.
 */
@Entity
@Table(catalog="wfa", name="workflow", uniqueConstraints = @UniqueConstraint(columnNames="name"))
@NamedQueries({
    // Soft delete: the all-headers query keeps only rows with deleted = 0. The by-id query applies
    // no such filter and also returns deleted rows.
    @NamedQuery(name=WorkflowHeader.QUERY_ALL_WORKFLOW_HEADERS, query="SELECT r FROM WorkflowHeader AS r WHERE r.deleted = 0"),
    @NamedQuery(name=WorkflowHeader.QUERY_WORKFLOW_HEADER_BY_ID, query="SELECT r FROM WorkflowHeader AS r WHERE id=:workflowHeaderId")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkflowHeader {
    // The text registered for the named query is this value, not the constant's name. Callers must
    // look it up through the constant.
    public static final String QUERY_ALL_WORKFLOW_HEADERS =            "QUERY_ALL_QUERY_ALL_WORKFLOW_HEADERS";
    public static final String QUERY_WORKFLOW_HEADER_BY_ID =           "QUERY_WORKFLOW_HEADER_BY_ID";

	@Id
	private int id;
	// The uuid is the JAXB XML ID, so other elements in a document can reference this header by
	// it.
	@XmlID
	private String uuid;
	// Indexed for full-text search. The name is also unique in the table and is the sole basis of
	// equals, hashCode and the comparator.
	@Field
	private String name;
	private String description;
	private boolean readyForProduction;
	private String updatedBy;
    private String lockedBy;
	@XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
	private Date updatedOn;
	@Enumerated(EnumType.STRING)
	private Certification certification;
    // Zero means live, as the all-headers query relies on. Any other value hides the row from that
    // query.
    private long deleted;
    private String schemeNames;
    @Column(name = "min_software_versions")
    private String minSoftwareVersions;
    // New instances start at "1.0.0". Neither constructor changes it.
    private String version = "1.0.0";
    // JPA @Transient keeps this out of the database, so every loaded header starts false until
    // setCompatible is called. JAXB still writes it, since field access ignores JPA annotations.
    @Transient
    private boolean compatible = false;


	public WorkflowHeader() {
	}

	// Leaves deleted at 0, version at "1.0.0", minSoftwareVersions null and compatible false.
	public WorkflowHeader(int id, String uuid, String name, String description,
			boolean readyForProduction, String updatedBy, String lockedBy,
			Date updatedOn, Certification certification, String schemeNames) {
		super();
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.description = description;
		this.readyForProduction = readyForProduction;
		this.updatedBy = updatedBy;
        this.lockedBy = lockedBy;
		this.updatedOn = updatedOn;
		this.certification = certification;
        this.schemeNames = schemeNames;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the readyForProduction
	 */
	public boolean isReadyForProduction() {
		return readyForProduction;
	}

    /**
	 * @param readyForProduction
	 *            the readyForProduction to set
	 */
	public void setReadyForProduction(boolean readyForProduction) {
		this.readyForProduction = readyForProduction;
	}

	/**
	 * @return the updatedBy
	 */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/**
	 * @param updatedBy
	 *            the updatedBy to set
	 */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    /**
	 * @return the updatedOn
	 */
	public Date getUpdatedOn() {
		return updatedOn;
	}

	/**
	 * @param updatedOn
	 *            the updatedOn to set
	 */
	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}


	/**
	 * @return the certification
	 */
	public Certification getCertification() {
		return certification;
	}

	/**
	 * @param certification
	 *            the certification to set
	 */
	public void setCertification(Certification certification) {
		this.certification = certification;
	}

    /**
     * @return the deleted
     */
    public long getDeleted() {
        return this.deleted;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(long deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the schemeNames
     */
    public String getSchemeNames() {
        return schemeNames;
    }

    /**
     * @param schemeNames the schemeNames to set
     */
    public void setSchemeNames(String schemeNames) {
        this.schemeNames = schemeNames;
    }

    /**
     * Get minimum supported software versions for this workflow
     * @return string representation of minimum supported software versions
     */
    public String getMinSoftwareVersions() {
        return minSoftwareVersions;
    }

    /**
     * Set minimum supported software versions
     * @param softwareVersions
     */
    public void setMinSoftwareVersions(String softwareVersions) {
        this.minSoftwareVersions = softwareVersions;
    }

    /**
     * Get the version of the workflow
     * @return string representation of the workflow version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Set the version of the workflow
     * @param version
     */
    public void setVersion(String version) {this.version = version; }

	// Identity is the name alone, matching the unique constraint. Id, uuid and version are
	// ignored. Two headers with null names are equal.
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		WorkflowHeader that = (WorkflowHeader) o;

		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the name only, consistent with equals.
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "WorkflowHeader{" + "id=" + id + ", uuid='" + uuid + '\''
				+ ", name='" + name + '\'' + ", description='" + description + '\''
				+ ", readyForProduction=" + readyForProduction
				+ ", updatedBy='" + updatedBy + '\'' + ", lockedBy='" + lockedBy + '\'' + ", updatedOn="
				+ updatedOn + ", certification="
				+ certification  + ", deleted="
				+ deleted + ", schemeNames='" + schemeNames + '\'' 
				+ ", minSoftwareVersions='" + minSoftwareVersions
				+ '\'' + ", version='"
                + version + '\'' + '}';
	}

    // Orders headers by name. If either name is null it returns 1, placing o1 after o2.
    // Serializable so it can travel with serialized sorted collections.
    public static class WorkflowHeaderComparator implements Comparator<WorkflowHeader>, Serializable {

        @Override
        public int compare(WorkflowHeader o1, WorkflowHeader o2) {
            int comparison = 1;

            if (o1.name != null && o2.name != null) {
                comparison = o1.name.compareTo(o2.name);
            }
            
            return comparison;
        }
    }

    public void setCompatible (boolean isCompatible) {
        this.compatible = isCompatible;
    }

    public boolean isCompatible () {
        return this.compatible;
    }

}
