/*
 * Persists a user-defined MVEL function in wfa.function_definition, keyed by a generated id and a
 * unique name. It holds the MVEL text, up to 16384 characters, and the number of arguments the
 * function takes. Name, description and MVEL text are indexed for search, and only name is also
 * stored in the index. The XML element is named function; name and argument count are attributes,
 * description and MVEL text are elements, and id is left out. equals and hashCode depend on
 * content fields only, never on id.
 */
package com.soltevo.wfa.engine.context.functions;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.DisplayName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Store;

/**
 * A user function: MVEL text that defines a function of the given name, which expressions of
 * workflows may call. FunctionValidator checks it before it is saved.
 */
@Entity
@Table(catalog = "wfa", name = "function_definition", uniqueConstraints = @UniqueConstraint(columnNames = {"name"}))
@XmlRootElement(name = "function")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Function")
@Indexed
public class FunctionDefinition extends BaseEntity {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @Column(nullable = false)
    @NotNull
    @XmlAttribute
    @Field(store = Store.YES)
    private String name;

    @Column(length = 1024)
    @XmlElement
    @Field
    private String description;

    // Both nullable false and NotNull apply, so null is rejected at validation and by the schema.
    // The column allows at most 16384 characters.
    @Column(length = 16384, nullable = false)
    @NotNull
    @XmlElement
    @Field
    private String mvelDefinition;

    // A primitive int, so an XML import without this attribute leaves it 0.
    @XmlAttribute
    private int argumentNumber;

    public FunctionDefinition() {
    }

    // The id stays 0 until the entity is persisted.
    public FunctionDefinition(String name, String description, String mvelDefinition, int argumentNumber) {
        this.name = name;
        this.description = description;
        this.mvelDefinition = mvelDefinition;
        this.argumentNumber = argumentNumber;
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

    public String getMvelDefinition() {
        return mvelDefinition;
    }

    public void setMvelDefinition(String mvelDefinition) {
        this.mvelDefinition = mvelDefinition;
    }

    public int getArgumentNumber() {
        return argumentNumber;
    }

    public void setArgumentNumber(int argumentNumber) {
        this.argumentNumber = argumentNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares with getClass rather than instanceof, so an instance of a subclass is never
        // equal to a plain FunctionDefinition.
        if (o == null || getClass() != o.getClass()) return false;
        FunctionDefinition that = (FunctionDefinition) o;
        // id is not compared. A saved function and an unsaved one with the same name, description,
        // MVEL text and argument count are therefore equal.
        if (argumentNumber != that.argumentNumber) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        return mvelDefinition != null ? mvelDefinition.equals(that.mvelDefinition) : that.mvelDefinition == null;
    }

    @Override
    public int hashCode() {
        // description is left out of the hash even though equals compares it. Equal objects still
        // get equal hashes. Example: null name, null MVEL text and argumentNumber 2 give 31*0+0 =
        // 0, then 31*0+2 = 2.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (mvelDefinition != null ? mvelDefinition.hashCode() : 0);
        return 31 * result + argumentNumber;
    }

    @Override
    public String toString() {
        return "FunctionDefinition{id=" + id + ", name='" + name + "'}";
    }
}
