/*
 * Models one workflow user input: its name, display text, default value, flags, the owned type
 * that says what kind of value it takes, and an optional other input it depends on. In XML the
 * uuid serves as the identifier that another input's conditional-user-input attribute refers to,
 * so the referenced input must appear in the same document with that uuid. The type is owned one
 * to one and cascaded, while the conditional input is only referenced. Equality compares content
 * and reaches the conditional input by name only, and the hash draws on a subset of the compared
 * fields.
 */
package com.soltevo.wfa.engine.workflow;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * A value the user gives when a workflow is executed, referred to as $name in expressions. It is
 * shown only when its conditional user input has one of the listed values (comma separated).
 */
@Entity
@Table(catalog = "wfa", name = "workflow_user_input")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class UserInput {

    /**
     * Generated database key, not written to XML; equality ignores it, so a saved input and an
     * unsaved copy with the same content compare equal.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    /**
     * JAXB identifier; it must be unique within one XML document for each conditional reference to
     * resolve to a single input.
     */
    @XmlAttribute
    @XmlID
    private String uuid;

    @Column(nullable = false)
    @NotNull
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String displayName;

    @Column(length = 1024)
    @XmlAttribute
    private String description;

    @Column(length = 4096)
    @XmlAttribute
    private String defaultValue;

    /**
     * Stored in a bool column; an instance made with either constructor starts with both mandatory
     * and locked false.
     */
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean mandatory;

    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean locked;

    /**
     * Defaults to a string type so a freshly made input has a type; replacing it removes the old
     * type row through orphan removal, and the type's indexed fields become searchable as part of
     * this input.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "workflow_user_input_type_id")
    @XmlElement(name = "user-input-type")
    @IndexedEmbedded
    private UserInputType userInputType = new StringUserInputType();

    /**
     * Many inputs may depend on the same input; this side only references it, with no cascade, so
     * the referenced input has to be saved on its own.
     */
    @ManyToOne
    @JoinColumn(name = "conditional_user_input_id")
    @XmlAttribute(name = "conditional-user-input")
    @XmlIDREF
    private UserInput conditionalUserInput;

    /**
     * The listed values are kept together as one string of up to 4096 characters.
     */
    @Column(length = 4096)
    @XmlAttribute
    private String conditionalUserInputValues;

    public UserInput() {
    }

    /**
     * Leaves the flags false, the type at its string default and no conditional input.
     */
    public UserInput(String name, String displayName, String description, String defaultValue) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.defaultValue = defaultValue;
    }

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean getLocked() {
        return locked;
    }

    // A null (not given) counts as unlocked.
    public void setLocked(Boolean locked) {
        this.locked = Boolean.TRUE.equals(locked);
    }

    public UserInputType.Type getType() {
        // Returns null instead of throwing when the type was set to null.
        return userInputType == null ? null : userInputType.getType();
    }

    public UserInputType getUserInputType() {
        return userInputType;
    }

    public void setUserInputType(UserInputType userInputType) {
        this.userInputType = userInputType;
    }

    public UserInput getConditionalUserInput() {
        return conditionalUserInput;
    }

    public void setConditionalUserInput(UserInput conditionalUserInput) {
        this.conditionalUserInput = conditionalUserInput;
    }

    public String getConditionalUserInputValues() {
        return conditionalUserInputValues;
    }

    public void setConditionalUserInputValues(String conditionalUserInputValues) {
        this.conditionalUserInputValues = conditionalUserInputValues;
    }

    // Content comparison; the conditional input is compared by name only.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInput that = (UserInput) o;
        if (mandatory != that.mandatory || locked != that.locked) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (defaultValue != null ? !defaultValue.equals(that.defaultValue) : that.defaultValue != null) return false;
        if (userInputType != null ? !userInputType.equals(that.userInputType) : that.userInputType != null) return false;
        // Taking only the name keeps equality from walking the chain of conditional inputs, and
        // lets a copy that points to a different but same-named input still match.
        String conditional = conditionalUserInput == null ? null : conditionalUserInput.getName();
        String thatConditional = that.conditionalUserInput == null ? null : that.conditionalUserInput.getName();
        if (conditional != null ? !conditional.equals(thatConditional) : thatConditional != null) return false;
        return conditionalUserInputValues != null ? conditionalUserInputValues.equals(that.conditionalUserInputValues) : that.conditionalUserInputValues == null;
    }

    @Override
    public int hashCode() {
        // Hashes four of the fields that equals compares, so equal inputs still hash alike; inputs
        // differing only in description, flags or condition share a hash.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        result = 31 * result + (userInputType != null ? userInputType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the name and the result of getType(), which prints as null when no type is set.
        return "UserInput{name='" + name + "', type=" + getType() + "}";
    }
}
