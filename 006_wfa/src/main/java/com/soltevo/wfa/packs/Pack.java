/*
 * Gives a pack three mappings at once: JPA rows in wfa.pack, Hibernate Search index fields, and
 * JAXB XML through field access. Of the fields declared here, only name, description and author
 * become XML elements. uuid, certification and version live in BaseEntity and are set by the
 * longest constructor through its setters. The member list sits in its own collection table and is
 * loaded together with the pack.
 */
package com.soltevo.wfa.packs;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.DisplayName;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Store;

/**
 * A named, versioned set of entities that is exported and imported as one DAR. The members are
 * kept as (entity id, simple class name) rows of wfa.pack_entities. JAXB writes it as the pack
 * element of a DAR's pack-info.xml, the form that import reads back as a StorePack.
 */
@Entity
@Table(catalog = "wfa", name = "pack")
@XmlRootElement(name = "pack")
@XmlAccessorType(XmlAccessType.FIELD)
@DisplayName("Pack")
@Indexed
public class Pack extends BaseEntity {

    /**
     * Generated by the database on persist and left out of XML, so an exported pack carries no
     * local id.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * Required in the table; Store.YES also keeps the raw value in the search index.
     */
    @Column(nullable = false)
    @XmlElement
    @Field(store = Store.YES)
    private String name;

    /**
     * Holds up to 1024 characters in its column; indexed for search but not stored in the index.
     */
    @Column(length = 1024)
    @XmlElement
    @Field
    private String description;

    @XmlElement
    private String author;

    // Belongs to the installation: import keeps the stored value.
    @Column(columnDefinition = "bool")
    @XmlTransient
    private boolean showWorkflowsInPortal;

    /**
     * A new pack starts with a TreeSet, so members sort by type and then id. Adding an EntityInfo
     * with a null entityType throws NullPointerException from compareTo.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(catalog = "wfa", name = "pack_entities", joinColumns = @JoinColumn(name = "pack_id"))
    @XmlTransient
    private Set<EntityInfo> entityInfoList = new TreeSet<>();

    /**
     * No-argument constructor for JPA and JAXB, which build the object before filling its fields.
     */
    public Pack() {
    }

    public Pack(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public Pack(String name, String description, String uuid, Certification certification, String version) {
        this(name, description);
        setUuid(uuid);
        setCertification(certification);
        setVersion(version);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isShowWorkflowsInPortal() {
        return showWorkflowsInPortal;
    }

    public void setShowWorkflowsInPortal(boolean showWorkflowsInPortal) {
        this.showWorkflowsInPortal = showWorkflowsInPortal;
    }

    public Set<EntityInfo> getEntityInfoList() {
        return entityInfoList;
    }

    /**
     * Keeps the given set itself, not a copy, so its ordering and any later changes by the caller
     * apply.
     */
    public void setEntityInfoList(Set<EntityInfo> entityInfoList) {
        this.entityInfoList = entityInfoList;
    }
}
