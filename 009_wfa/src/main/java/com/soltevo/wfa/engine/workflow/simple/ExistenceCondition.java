/*
 * Models a condition on whether a variable was found, holding the variable name and the expected
 * outcome, stored in the shared condition table and written as two XML attributes. Equality,
 * hashing and the text form use both fields.
 */
package com.soltevo.wfa.engine.workflow.simple;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * True when the variable was found (exist) or when it was not found (!exist).
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ExistenceCondition extends ExecutionCondition {

    @XmlAttribute
    private String variableName;

    /**
     * In the shared table this column is empty for other condition kinds; a no-argument instance
     * starts false, meaning the not-found test.
     */
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean exist;

    public ExistenceCondition() {
    }

    public ExistenceCondition(String variableName, boolean exist) {
        this.variableName = variableName;
        this.exist = exist;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExistenceCondition that = (ExistenceCondition) o;
        if (exist != that.exist) return false;
        return variableName != null ? variableName.equals(that.variableName) : that.variableName == null;
    }

    @Override
    public int hashCode() {
        int result = variableName != null ? variableName.hashCode() : 0;
        return 31 * result + (exist ? 1 : 0);
    }

    @Override
    public String toString() {
        // Example: ("vol", true) prints "vol found" and ("vol", false) prints "!vol found".
        return (exist ? "" : "!") + variableName + " found";
    }
}
