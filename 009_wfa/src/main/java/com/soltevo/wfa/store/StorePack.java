/*
 * JPA entity for one version of a store pack together with its entities. It is also indexed for
 * full-text search and mapped to XML as a pack element. Across versions a pack is known by its
 * uuid, and each uuid/version pair is one row with a generated id. equals and hashCode compare
 * content fields but not id, while compareTo looks only at version, so sorting and set membership
 * follow different rules.
 */
package com.soltevo.wfa.store;

import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.entity.WfaAnalyzer;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

@javax.persistence.Entity
@Table(catalog = "wfa", name = "store_pack")
@NamedQueries({
    @NamedQuery(name = StorePack.QUERY_ALL_PACK, query = "SELECT p FROM StorePack AS p"),
    @NamedQuery(name = StorePack.QUERY_PACK_BY_UUID, query = "SELECT p FROM StorePack AS p where uuid = :uuid"),
    @NamedQuery(name = StorePack.QUERY_PACK_BY_UUID_AND_VERSION,
        query = "SELECT p FROM StorePack AS p where uuid = :uuid and version = :version")
})
@Indexed
@Analyzer(impl = WfaAnalyzer.class)
@XmlRootElement(name = "pack")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class StorePack implements Comparable<StorePack> {

  // StoreDaoImpl calls these queries by their literal strings, so a rename here must be made there
  // as well.
  public static final String QUERY_ALL_PACK = "ALL_PACK";
  public static final String QUERY_PACK_BY_UUID = "PACK_BY_UUID";
  public static final String QUERY_PACK_BY_UUID_AND_VERSION = "PACK_BY_UUID_AND_VERSION";

  // The id is generated on insert and left out of XML and of equals and hashCode. A pack read from
  // XML therefore has id 0 until StoreDaoImpl.save copies in the stored id.
  @Id
  @GeneratedValue
  @XmlTransient
  private int id;

  @Column(nullable = false)
  @Field(store = Store.YES)
  @XmlElement
  private String name;

  @Column
  @Field(store = Store.YES)
  @XmlElement
  private String description;

  // Serves as the XML ID within a document and, together with version, as the key
  // StoreDaoImpl.save matches on.
  @Column
  @XmlID
  private String uuid;

  @Column
  @XmlElement
  private String author;

  // The enum is stored by constant name, so renaming a constant leaves existing rows unreadable.
  // It has no XmlElement, yet it is still bound to XML because the access type is FIELD.
  @Enumerated(EnumType.STRING)
  private Certification certification;

  // The version is kept as text, and compareTo and getVersionObject parse it into a Version for
  // ordering.
  @Column
  @XmlElement
  @Field(store = Store.YES)
  private String version;

  @Column
  @XmlElement
  private String downloadUrl;

  @Column
  @XmlElement
  private String packUrl;

  @Column
  @XmlElement
  private String minWfaVersion;

  // Joined through store_pack_id in the entity table. With cascade ALL and orphanRemoval, an
  // entity dropped from this set is deleted, and deleting the pack deletes all its entities.
  // Loaded eagerly by a separate select; entity fields are indexed into the pack's search
  // document; a search from an entity stops at its pack's own fields, as the index does.
  @IndexedEmbedded
  @RootSearchField
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "store_pack_id", referencedColumnName = "id")
  @Fetch(FetchMode.SELECT)
  @XmlElement(name = "entity")
  @XmlElementWrapper(name = "entities")
  private Set<Entity> entities = new HashSet<>();

  // A no-argument constructor is required by both JPA and JAXB.
  public StorePack() {
  }

  // Version, author and the URLs stay null, and the with* methods fill them in a chain.
  public StorePack(String name, String description, String uuid, Certification certification) {
    this.name = name;
    this.description = description;
    this.uuid = uuid;
    this.certification = certification;
  }

  // Compares every persistent field except id, including the whole entity set through
  // Entity.equals.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StorePack storePack = (StorePack) o;

    if (author != null ? !author.equals(storePack.author) : storePack.author != null) return false;
    if (certification != storePack.certification) return false;
    if (description != null ? !description.equals(storePack.description) : storePack.description != null) return false;
    if (downloadUrl != null ? !downloadUrl.equals(storePack.downloadUrl) : storePack.downloadUrl != null) return false;
    if (packUrl != null ? !packUrl.equals(storePack.packUrl) : storePack.packUrl != null) return false;
    if (entities != null ? !entities.equals(storePack.entities) : storePack.entities != null) return false;
    if (minWfaVersion != null ? !minWfaVersion.equals(storePack.minWfaVersion) : storePack.minWfaVersion != null)
      return false;
    if (name != null ? !name.equals(storePack.name) : storePack.name != null) return false;
    if (uuid != null ? !uuid.equals(storePack.uuid) : storePack.uuid != null) return false;
    if (version != null ? !version.equals(storePack.version) : storePack.version != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // hashCode leaves out packUrl, which equals does check. Equal packs still get equal hashes,
    // because using fewer fields only makes collisions more likely.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
    result = 31 * result + (author != null ? author.hashCode() : 0);
    result = 31 * result + (certification != null ? certification.hashCode() : 0);
    result = 31 * result + (version != null ? version.hashCode() : 0);
    result = 31 * result + (downloadUrl != null ? downloadUrl.hashCode() : 0);
    result = 31 * result + (minWfaVersion != null ? minWfaVersion.hashCode() : 0);
    // The hash covers every entity, so changing a pack's entities or fields while it sits in a
    // HashSet makes it unfindable there.
    result = 31 * result + (entities != null ? entities.hashCode() : 0);
    return result;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  // Builds a new Version from the version string on every call.
  public Version getVersionObject() {
    return new Version(version);
  }

  public Set<Entity> getEntities() {
    return entities;
  }

  public void setEntities(Set<Entity> entities) {
    this.entities = entities;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  public Certification getCertification() {
    return certification;
  }

  public void setCertification(Certification certification) {
    this.certification = certification;
  }

  public String getMinWfaVersion() {
    return minWfaVersion;
  }

  public void setMinWfaVersion(String minWfaVersion) {
    this.minWfaVersion = minWfaVersion;
  }

  public String getPackUrl() {
    return packUrl;
  }

  public void setPackUrl(String packUrl) {
    this.packUrl = packUrl;
  }

  // Lists the entities but leaves out downloadUrl, packUrl and minWfaVersion.
  @Override
  public String toString() {
    return "StorePack{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", description='" + description + '\'' +
        ", uuid='" + uuid + '\'' +
        ", author='" + author + '\'' +
        ", certification='" + certification + '\'' +
        ", version='" + version + '\'' +
        ", entities=" + entities +
        '}';
  }

  // Orders by Version alone, so two packs with the same version compare as 0 even when equals is
  // false. getPacksByUuid reverses this order to list the newest first.
  @Override
  public int compareTo(StorePack o) {
    return getVersionObject().compareTo(o.getVersionObject());
  }

  // These fluent setters change this instance and return it for chaining, for example new
  // StorePack(n, d, u, c).withVersion("1.0").withAuthor(a).
  public StorePack withAuthor(String author) {
    setAuthor(author);
    return this;
  }

  public StorePack withVersion(String version) {
    setVersion(version);
    return this;
  }

  public StorePack withDownloadUrl(String downloadUrl) {
    setDownloadUrl(downloadUrl);
    return this;
  }

  public StorePack withMinWfaVersion(String minWfaVersion) {
    setMinWfaVersion(minWfaVersion);
    return this;
  }

  public StorePack withPackUrl(String packUrl) {
    setPackUrl(packUrl);
    return this;
  }

}
