/*
 * Models a named group of user inputs shown together, with a flag for whether the group starts
 * expanded. The inputs are owned with cascade and orphan removal, fetched eagerly by a separate
 * select, and keep their order through a position column on the user input table. Equality
 * compares the name, the flag and the inputs in order.
 */
package com.soltevo.wfa.engine.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;

/**
 * A titled group of a workflow's user inputs, in their display order.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_user_input_group")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class UserInputGroup {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    @XmlAttribute
    private String name;

    /**
     * A group made with the no-argument constructor starts expanded.
     */
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean expandByDefault = true;

    /**
     * The foreign key and the position are columns of the user input table; removing an input from
     * this list deletes its row.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "workflow_user_input_group_id")
    @IndexColumn(name = "position")
    @Fetch(FetchMode.SELECT)
    @XmlElement(name = "user-input")
    @XmlElementWrapper(name = "user-inputs")
    private List<UserInput> userInputs = new ArrayList<UserInput>();

    public UserInputGroup() {
    }

    public UserInputGroup(String name, boolean expandByDefault, List<UserInput> userInputs) {
        this.name = name;
        this.expandByDefault = expandByDefault;
        // Stores the given list itself rather than a copy; passing null leaves the group with no
        // list, which equals and hashCode both accept.
        this.userInputs = userInputs;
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

    public boolean getExpandByDefault() {
        return expandByDefault;
    }

    public void setExpandByDefault(boolean expandByDefault) {
        this.expandByDefault = expandByDefault;
    }

    public List<UserInput> getUserInputs() {
        // Returns the list held by the group, so edits through it change what is persisted.
        return userInputs;
    }

    public void setUserInputs(List<UserInput> userInputs) {
        this.userInputs = userInputs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInputGroup that = (UserInputGroup) o;
        if (expandByDefault != that.expandByDefault) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return userInputs != null ? userInputs.equals(that.userInputs) : that.userInputs == null;
    }

    @Override
    public int hashCode() {
        // Example: name "g" (103) and expanded give 31*103 + 1 = 3194; with an empty list (hash 1)
        // the result is 31*3194 + 1 = 99015.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (expandByDefault ? 1 : 0);
        return 31 * result + (userInputs != null ? userInputs.hashCode() : 0);
    }
}
