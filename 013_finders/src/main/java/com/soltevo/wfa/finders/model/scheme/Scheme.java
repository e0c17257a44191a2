/*
 * Persists a scheme in table wfa.scheme and exposes it to JAXB, which writes every field except
 * the id as an attribute. Hibernate Search indexes the name, pretty name and description. Identity
 * for equals and hashCode rests only on the name, not the generated id, so an unsaved scheme with
 * a given name equals a stored one. Two named queries read schemes by visibility and by pretty
 * name, and callers refer to them through the two string constants.
 */
package com.soltevo.wfa.finders.model.scheme;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.RootSearchField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Store;

/**
 * A scheme names the cache database that holds the tables of its dictionary entries. The
 * non-hidden query leaves out the scheme with uuid f9d4bed2-9601-4a55-86b0-f5ab91260400, as
 * SchemeDaoImpl.getAllNames does.
 */
@Entity
@Table(catalog = "wfa", name = "scheme")
@NamedQueries({
        // The second query returns schemes with the given pretty name except the one whose id is
        // :schemeId, so a scheme being edited does not find itself when its pretty name is
        // checked.
        @NamedQuery(name = Scheme.QUERY_GET_ALL_SCHEMES_NON_HIDDEN, query = "" +
                "SELECT sc FROM Scheme AS sc WHERE sc.uuid <> 'f9d4bed2-9601-4a55-86b0-f5ab91260400' ORDER BY sc.name ASC"),
        @NamedQuery(name = Scheme.QUERY_GET_SCHEME_BY_PRETTY_NAME, query = "" +
                "SELECT sc FROM Scheme AS sc WHERE sc.prettyName = :prettyName AND sc.id <> :schemeId")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@Indexed
public class Scheme extends BaseEntity
{
    public static final String QUERY_GET_ALL_SCHEMES_NON_HIDDEN = "QUERY_GET_ALL_SCHEMES_NON_HIDDEN";
    public static final String QUERY_GET_SCHEME_BY_PRETTY_NAME = "QUERY_GET_SCHEME_BY_PRETTY_NAME";

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    // Store.YES keeps the name itself in the search index, so it can be read from a hit without
    // loading the row; the other two indexed fields are only searchable.
    @XmlAttribute
    @NotNull
    @Field(store = Store.YES)
    private String name;

    @XmlAttribute(name = "pretty-name")
    @Field
    private String prettyName;

    @Column(length = 1024)
    @XmlAttribute
    @Field
    @RootSearchField
    private String description;

    // Stored as the constant's name, so renaming a SchemeType constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @XmlAttribute(name = "scheme-type")
    private SchemeType schemeType;

    // Set when the cache database has to be rebuilt on the next acquisition.
    @XmlTransient
    private boolean toBeReset;

    public Scheme()
    {
    }

    @Override
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getPrettyName()
    {
        return prettyName;
    }

    public void setPrettyName(String prettyName)
    {
        this.prettyName = prettyName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public SchemeType getSchemeType()
    {
        return schemeType;
    }

    public void setSchemeType(SchemeType schemeType)
    {
        this.schemeType = schemeType;
    }

    public boolean isToBeReset()
    {
        return toBeReset;
    }

    public void setToBeReset(boolean toBeReset)
    {
        this.toBeReset = toBeReset;
    }

    // Schemes are equal when their names are equal; the name is also the database name.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Scheme)) return false;

        Scheme that = (Scheme) o;

        // Two schemes with null names are equal, and because the check uses instanceof, a subclass
        // instance with the same name equals a Scheme too.
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode()
    {
        // Must stay in step with equals: a null name hashes to 0, so all schemes without a name
        // share one bucket.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "Scheme{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
