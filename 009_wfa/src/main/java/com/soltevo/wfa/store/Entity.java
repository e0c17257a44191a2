/*
 * Maps a store pack's entry (its uuid, name, type, version and description) to wfa.store_entity,
 * indexes it for full-text search with WfaAnalyzer, and exports it as XML. Two named queries load
 * either all entries or the entry with a given uuid. The pack side writes the store_pack_id link,
 * so this class only reads it. Equality rests on uuid, name, type and version.
 */
package com.soltevo.wfa.store;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

import com.soltevo.wfa.common.entity.WfaAnalyzer;

/**
 * One entity (workflow, command, finder...) listed in a pack of the store, stored in
 * wfa.store_entity and owned by its pack through store_pack_id.
 */
@javax.persistence.Entity
@Table(catalog = "wfa", name = "store_entity")
@NamedQueries({
    // The second query needs :uuid bound before it runs, and the constants below serve as the
    // registered query names.
    @NamedQuery(name = Entity.QUERY_ALL_ENTITY, query = "SELECT e FROM com.soltevo.wfa.store.Entity AS e"),
    @NamedQuery(name = Entity.QUERY_ENTITY_BY_UUID, query = "SELECT e FROM com.soltevo.wfa.store.Entity AS e where e.uuid = :uuid")
})
@Indexed
@Analyzer(impl = WfaAnalyzer.class)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class Entity {

    // StoreDaoImpl looks these queries up by literal strings.
    public static final String QUERY_ALL_ENTITY = "ALL_ENTITY";
    public static final String QUERY_ENTITY_BY_UUID = "ENTITY_BY_NAME";

    // This key is generated and kept out of the XML, so exported entries carry no database key.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @Column
    @XmlElement
    private String uuid;

    // Name, type and version are both indexed and stored in the search index, so a hit can show
    // them without loading the row. Name is the only column declared not null.
    @Column(nullable = false)
    @Field(store = Store.YES)
    @XmlElement
    private String name;

    @Column
    @Field(store = Store.YES)
    @XmlElement
    private String type;

    @Column
    @Field(store = Store.YES)
    @XmlElement
    private String version;

    // Indexed for search but not stored in the index, and limited to 1024 characters.
    @Column(length = 1024)
    @Field
    @XmlElement
    private String description;

    // The pack owns the column through its entities collection.
    @ManyToOne
    @JoinColumn(name = "store_pack_id", insertable = false, updatable = false)
    @IndexedEmbedded(depth = 1)
    @XmlTransient
    private StorePack pack;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // There is no setter, so the pack is filled in only when the row is loaded and stays null on a
    // new instance.
    public StorePack getPack() {
        return pack;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entity entity = (Entity) o;
        // Only uuid, name, type and version count. Id, description and pack are left out, so equal
        // entries listed in two packs compare equal.
        if (uuid != null ? !uuid.equals(entity.uuid) : entity.uuid != null) return false;
        if (name != null ? !name.equals(entity.name) : entity.name != null) return false;
        if (type != null ? !type.equals(entity.type) : entity.type != null) return false;
        return version != null ? version.equals(entity.version) : entity.version == null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, each null counting as 0, so equal entries always
        // get equal hashes.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }
}
