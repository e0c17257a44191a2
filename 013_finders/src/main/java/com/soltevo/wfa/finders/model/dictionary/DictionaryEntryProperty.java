/*
 * Base of the two kinds of dictionary entry property, mapped by JPA into one table and by JAXB to
 * XML through its fields in alphabetical order. The database id is left out of XML, while the uuid
 * is the XML identifier that other elements point to. Name and description are indexed for
 * Hibernate Search. Equality rests on the descriptive fields only, not on id or uuid, so a
 * property loaded from the database and one read from XML can compare equal.
 */
package com.soltevo.wfa.finders.model.dictionary;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Store;

/**
 * A property of a dictionary entry: an ObjectAttribute or an ObjectReference. Both live in the one
 * table dictionary_entry_property, told apart by the column dtype.
 */
@Entity
@Table(catalog = "wfa", name = "dictionary_entry_property")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dtype")
@XmlType
@XmlSeeAlso({ObjectAttribute.class, ObjectReference.class})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class DictionaryEntryProperty
{
    // Generated by the database on insert and not written to XML, so a property read from XML has
    // id 0 until it is saved.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    // References to a property in XML (policy properties, define-object values) resolve through this ID.
    @XmlAttribute
    @XmlID
    private String uuid;
    // Stored in the search index as well as indexed, so its value can be read from search results;
    // description below is indexed only.
    @XmlAttribute
    @Field(store = Store.YES)
    private String name;
    @XmlAttribute
    @Field
    private String description;
    // Written in XML as natural-key rather than under the field name.
    @XmlAttribute(name = "natural-key")
    private boolean naturalKey;
    // Only cacheable properties get a column in the cache table.
    @XmlAttribute
    private boolean cacheable = true;
    // Like cacheable, this is true unless set otherwise, both for new instances and for XML that
    // omits the attribute, since JAXB starts from the no-argument constructor.
    @XmlAttribute
    private boolean nullable = true;

    public DictionaryEntryProperty()
    {
    }

    public DictionaryEntryProperty(String name, boolean naturalKey)
    {
        this.name = name;
        this.naturalKey = naturalKey;
    }

    // Sets id after the two-argument constructor, for properties that already have a database row.
    public DictionaryEntryProperty(int id, String name, boolean naturalKey)
    {
        this(name, naturalKey);
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isNaturalKey()
    {
        return naturalKey;
    }

    public void setNaturalKey(boolean naturalKey)
    {
        this.naturalKey = naturalKey;
    }

    public boolean isCacheable()
    {
        return cacheable;
    }

    public void setCacheable(boolean cacheable)
    {
        this.cacheable = cacheable;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    // Uses instanceof, so an instance of one subclass can equal one of the other when naturalKey,
    // cacheable, nullable, name and description all match, unless a subclass overrides equals; id
    // and uuid are ignored.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof DictionaryEntryProperty)) return false;

        DictionaryEntryProperty that = (DictionaryEntryProperty) o;

        if (naturalKey != that.naturalKey) return false;
        if (cacheable != that.cacheable) return false;
        if (nullable != that.nullable) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;

        return true;
    }

    // Hashes only name and naturalKey, a subset of what equals compares, so equal properties hash
    // alike; for a null name and naturalKey true the result is 31 * 0 + 1 = 1.
    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (naturalKey ? 1 : 0);
        return result;
    }

    // Leaves out uuid, description, cacheable and nullable.
    @Override
    public String toString()
    {
        return "DictionaryEntryProperty{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", naturalKey=" + naturalKey +
                '}';
    }
}
