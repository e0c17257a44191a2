/*
 * Persists and serializes one dictionary type within a scheme: its type name, description, display
 * expression and ordered property list, whose members may be plain attributes or references to
 * other entries. JPA maps it to a table unique on type plus scheme, Hibernate Search indexes it,
 * and JAXB writes it as XML with the scheme given as an ID reference. Lookup helpers scan the
 * property list by name, UUID or runtime class, and a dotted path becomes a JXPath query that
 * walks from a property to its referenced entry. Before each insert or update, the entity hook
 * gives any property still lacking a UUID a random one.
 */
package com.soltevo.wfa.finders.model.dictionary;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.common.entity.RootSearchField;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

@Entity
@Table(catalog = "wfa", uniqueConstraints = @UniqueConstraint(columnNames = {"type", "scheme_id"}))
@NamedQueries({
        // The type-and-scheme query joins on the scheme's name, so callers bind a type string and
        // a scheme name rather than a Scheme object; the two non-hidden queries below exclude only
        // the entry whose uuid equals WORKFLOW_DE_UUID.
        @NamedQuery(name = DictionaryEntry.QUERY_GET_ENTRY_BY_TYPE_AND_SCHEME, query = "" +
                "SELECT de " +
                "FROM DictionaryEntry AS de, Scheme AS scheme " +
                "WHERE de.type = :type AND scheme.name = :schemeName AND de.scheme = scheme"),
        @NamedQuery(name = DictionaryEntry.QUERY_GET_ENTRY_WITH_FILTER, query = "" +
                "SELECT DISTINCT de " +
                "FROM Filter AS filter LEFT JOIN filter.dictionaryEntry de"),
        @NamedQuery(name = DictionaryEntry.QUERY_GET_ENTRIES_BY_SCHEME, query = "" +
                "SELECT de " +
                "FROM DictionaryEntry AS de " +
                "WHERE de.scheme = :scheme"),
        @NamedQuery(name = DictionaryEntry.QUERY_GET_ALL_ENTRIES_NON_HIDDEN_ORDER_BY_SCHEME, query = "" +
                "SELECT de " +
                "FROM DictionaryEntry AS de, Scheme sc " +
                "WHERE de.scheme = sc AND de.uuid <> 'aa02cf4a-c17d-40e1-bd22-8bc89a5c2697' " +
                "ORDER BY sc.name, de.type ASC"),
        @NamedQuery(name = DictionaryEntry.QUERY_GET_ALL_ENTRIES_NON_HIDDEN, query = "" +
                "SELECT de " +
                "FROM DictionaryEntry AS de " +
                "WHERE de.uuid <> 'aa02cf4a-c17d-40e1-bd22-8bc89a5c2697'"),
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Dictionary Entry")
@Indexed
public class DictionaryEntry extends BaseEntity {

    // String forms of property names, so other code can refer to these fields without repeating
    // literals; TYPE and SCHEME match fields of this class.
    public interface Fields {
        String SCHEME_NAME = "schemeName";
        String TYPE = "type";
        String SCHEME = "scheme";
    }

    public static final String QUERY_GET_ENTRY_BY_TYPE_AND_SCHEME = "QUERY_GET_ENTRY_BY_TYPE_AND_SCHEME";
    public static final String QUERY_GET_ENTRY_WITH_FILTER = "QUERY_GET_ENTRY_WITH_FILTER";
    public static final String QUERY_GET_ENTRIES_BY_SCHEME = "QUERY_GET_ENTRIES_BY_SCHEME";
    // The query is registered under this constant's value, which differs from the constant's name,
    // so lookups have to go through the constant.
    public static final String QUERY_GET_ALL_ENTRIES_NON_HIDDEN_ORDER_BY_SCHEME = "QUERY_GET_ALL_ENTRIES_ORDER_BY_SCHEME";
    public static final String QUERY_GET_ALL_ENTRIES_NON_HIDDEN = "QUERY_GET_ALL_ENTRIES_NON_HIDDEN";
    // Same literal that the two non-hidden named queries filter out.
    public static final String WORKFLOW_DE_UUID = "aa02cf4a-c17d-40e1-bd22-8bc89a5c2697";
    public static final String WORKLFOW_DE_NAME = "Workflow";
    public static final String WORKFLOW_DE_USER_INPUTS_PROPERTY = "user_inputs";
    public static final String WORKFLOW_DE_UUID_PROPERTY = "uuid";
    public static final String WORKFLOW_DE_NAME_PROPERTY = "name";



    // Database-generated key, kept out of the XML; equals and hashCode ignore it.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    // Type name, written as an XML attribute and stored in the search index; getName and setName
    // read and write this same field, and equals and hashCode depend on it.
    @XmlAttribute
    @NotNull
    @Field(store = Store.YES)
    private String type;

    @Column
    @Field
    @RootSearchField
    private String description;

    @XmlAttribute(name = "natural-key-case-sensitive")
    private boolean naturalKeyCaseSensitive;

    // MVEL expression that displays an object of this type, e.g. "Volume.name".
    @XmlAttribute(name = "string-representation")
    private String stringRepresentation;

    // Cascade plus orphanRemoval mean saving the entry saves its properties and removing one from
    // this list deletes its row, while the position column, starting at 1, keeps list order across
    // reloads. Eager fetch loads the list together with the entry, so the lookup helpers can scan
    // it straight away.
    @OneToMany(cascade = CascadeType.ALL,
            fetch = FetchType.EAGER,
            orphanRemoval = true
    )
    @JoinColumn(name = "dictionary_entry_id", referencedColumnName = "id")
    @IndexColumn(name = "position", base = 1)
    @XmlElement(name = "dictionary-entry-property")
    @XmlElementWrapper(name = "dictionary-entry-properties")
    @Valid
    @IndexedEmbedded
    @RootSearchField
    private List<DictionaryEntryProperty> dictionaryEntryProperties = new ArrayList<>();

    // JAXB writes only the scheme's XML ID here rather than a nested copy of the scheme.
    @ManyToOne
    @JoinColumn(name = "scheme_id")
    @XmlElement(name = "scheme")
    @XmlIDREF
    @NotNull
    @IndexedEmbedded
    @RootSearchField
    private Scheme scheme;

    public DictionaryEntry() {
    }

    // Keeps the given list itself rather than a copy, so later changes made by the caller reach
    // this entry.
    public DictionaryEntry(Scheme scheme, String type, List<DictionaryEntryProperty> dictionaryEntryProperties) {
        this.scheme = scheme;
        this.type = type;
        this.dictionaryEntryProperties = dictionaryEntryProperties;
    }

    // Appends one String-typed ObjectAttribute per given name, in argument order, each built with
    // true as its third argument; passing no names leaves the property list empty.
    public DictionaryEntry(Scheme scheme, String type, String... naturalKeys) {
        this.scheme = scheme;
        this.type = type;
        for (String key : naturalKeys) {
            dictionaryEntryProperties.add(new ObjectAttribute(key, AttributeType.String, true));
        }
    }

    @PrePersist
    @PreUpdate
    @Override
    public void generateAndSetUuid() {
        // The base class sets the entry's own UUID first; only missing property UUIDs are then
        // filled in, so existing ones stay stable across updates and
        // getDictionaryEntryPropertyByUuid can find new properties once they are saved.
        super.generateAndSetUuid();
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (dictionaryEntryProperty.getUuid() == null) {
                dictionaryEntryProperty.setUuid(UUID.randomUUID().toString());
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Collects direct properties flagged as natural keys, collapses duplicate names and returns
    // them sorted: properties host and cluster both flagged iterate as cluster, host. Unlike
    // NaturalKeyCalculator, references are not followed.
    public Set<String> getNaturalKeys() {
        Set<String> naturalKeys = new HashSet<>();
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (dictionaryEntryProperty.isNaturalKey()) {
                naturalKeys.add(dictionaryEntryProperty.getName());
            }
        }
        return new TreeSet<>(naturalKeys);
    }

    public List<DictionaryEntryProperty> getDictionaryEntryProperties() {
        return dictionaryEntryProperties;
    }

    public void setDictionaryEntryProperties(List<DictionaryEntryProperty> dictionaryEntryProperties) {
        this.dictionaryEntryProperties = dictionaryEntryProperties;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNaturalKeyCaseSensitive() {
        return naturalKeyCaseSensitive;
    }

    public void setNaturalKeyCaseSensitive(boolean naturalKeyCaseSensitive) {
        this.naturalKeyCaseSensitive = naturalKeyCaseSensitive;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    public void setStringRepresentation(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    // Equality uses only type and scheme, matching the table's unique constraint on type and
    // scheme_id, so two entries with the same pair are equal whatever their ids or properties.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DictionaryEntry)) return false;

        DictionaryEntry that = (DictionaryEntry) o;

        if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;
        if (!type.equals(that.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, with a null scheme contributing 0, so equal
        // entries hash alike.
        int result = type.hashCode();
        result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DictionaryEntry{" +
                "id=" + id +
                ", scheme='" + ((scheme != null) ? scheme.getName() : "null") + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    // Alias for type; no separate name field exists.
    public String getName() {
        return type;
    }

    public void setName(String name) {
        this.type = name;
    }

    // For scheme inventory and type Volume this returns inventory.Volume; a null scheme throws
    // NullPointerException.
    public String getSchemeDotTypeName() {
        return scheme.getName() + "." + type;
    }

    // Filters the property list by runtime class, keeping list order, and returns a read-only view
    // of a fresh list, so edits have to go through getDictionaryEntryProperties.
    public List<ObjectAttribute> getObjectAttributes() {
        List<ObjectAttribute> objectAttributes = new ArrayList<>();
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (dictionaryEntryProperty instanceof ObjectAttribute) {
                objectAttributes.add((ObjectAttribute) dictionaryEntryProperty);
            }
        }
        return Collections.unmodifiableList(objectAttributes);
    }

    public List<ObjectReference> getObjectReferences() {
        List<ObjectReference> objectReferences = new ArrayList<>();
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (dictionaryEntryProperty instanceof ObjectReference) {
                objectReferences.add((ObjectReference) dictionaryEntryProperty);
            }
        }
        return Collections.unmodifiableList(objectReferences);
    }

    // Takes the first property with this exact, case-sensitive name and returns it only if it is a
    // reference; an attribute with that name yields null, with no search for a later match.
    public ObjectReference getObjectReferenceByName(String referenceName) {
        DictionaryEntryProperty dictionaryEntryProperty = getDictionaryEntryProperty(referenceName);
        if (dictionaryEntryProperty != null && dictionaryEntryProperty instanceof ObjectReference) {
            return (ObjectReference) dictionaryEntryProperty;
        }
        return null;
    }

    // Mirror of getObjectReferenceByName for attributes.
    public ObjectAttribute getObjectAttributeByName(String attributeName) {
        DictionaryEntryProperty dictionaryEntryProperty = getDictionaryEntryProperty(attributeName);
        if (dictionaryEntryProperty != null && dictionaryEntryProperty instanceof ObjectAttribute) {
            return (ObjectAttribute) dictionaryEntryProperty;
        }
        return null;
    }

    // Matches by UUID, which a property gains in generateAndSetUuid unless it was set earlier, so
    // unsaved properties can be missed.
    public ObjectAttribute getObjectAttributeByUuid(String attributeUuid) {
        DictionaryEntryProperty dictionaryEntryProperty = getDictionaryEntryPropertyByUuid(attributeUuid);
        if (dictionaryEntryProperty != null && dictionaryEntryProperty instanceof ObjectAttribute) {
            return (ObjectAttribute) dictionaryEntryProperty;
        }
        return null;
    }

    // True as soon as any property is cacheable; an entry with no properties is not cacheable.
    public boolean isCacheable() {
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (dictionaryEntryProperty.isCacheable()) {
                return true;
            }
        }
        return false;
    }

    // equals is called on the argument, so propertyName must not be null; a name not found returns
    // null.
    public DictionaryEntryProperty getDictionaryEntryProperty(String propertyName) {
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (propertyName.equals(dictionaryEntryProperty.getName())) {
                return dictionaryEntryProperty;
            }
        }
        return null;
    }

    // Properties whose UUID is still null are never matched; propertyUuid itself must be non-null
    // because equals is called on it.
    public DictionaryEntryProperty getDictionaryEntryPropertyByUuid(String propertyUuid) {
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
            if (propertyUuid.equals(dictionaryEntryProperty.getUuid())) {
                return dictionaryEntryProperty;
            }
        }
        return null;
    }

    // Every segment but the last selects a property by name and steps into its referenceType, and
    // the last segment selects the target property; JXPath reads dictionaryEntryProperties, name
    // and referenceType through the getters of this entry and of each referenced entry.
    public DictionaryEntryProperty getDictionaryEntryPropertyByPath(String path) {

        // Null or empty paths return null before any JXPath work is done.
        if (StringUtils.isEmpty(path)) {
            return null;
        }

        StringBuilder xPath = new StringBuilder();

        // example of an xPath used:
        //example path:
        // "connectedToFc.switch.name" ; (find DEP of attribute "name")
        //xPath:
        //"dictionaryEntryProperties[name = 'connectedToFc']/referenceType/dictionaryEntryProperties[name = 'switch']/referenceType/dictionaryEntryProperties[name = 'name']"

        String[] split = path.split("\\.");
        // For a.b.c the loop writes two name-then-referenceType steps for a and b, then the
        // closing step selects c.
        if (split.length > 1) {
            for (int i = 0; i < split.length - 1; i++) {
                xPath.append("dictionaryEntryProperties[name = '");
                xPath.append(split[i]);
                xPath.append("']/referenceType/");
            }
            xPath.append("dictionaryEntryProperties[name = '");
            xPath.append(split[split.length - 1]);
            xPath.append("']");
        } else {
            //"dictionaryEntryProperties[name = 'name']"
            xPath.append("dictionaryEntryProperties[name = '");
            xPath.append(path);
            xPath.append("']");
        }

        JXPathContext context = JXPathContext.newContext(this);
        try {
            return (DictionaryEntryProperty) context.getValue(xPath.toString());
        } catch (ClassCastException | JXPathNotFoundException e) {
            return null;
        }
    }

}
