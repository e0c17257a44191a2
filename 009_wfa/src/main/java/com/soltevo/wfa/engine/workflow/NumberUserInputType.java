/*
 * Describes a number user input whose optional lower and upper bounds are stored and written to
 * XML as text attributes, and reports NUMBER as its kind. Equality and hashing cover just the two
 * bounds.
 */
package com.soltevo.wfa.engine.workflow;


import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A number, optionally between a lower and an upper bound.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class NumberUserInputType extends UserInputType {

    // Bounds are kept as text; an empty bound means no bound.
    @XmlAttribute
    private String lowerBound;

    @XmlAttribute
    private String upperBound;

    public String getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(String lowerBound) {
        this.lowerBound = lowerBound;
    }

    public String getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(String upperBound) {
        this.upperBound = upperBound;
    }

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.NUMBER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NumberUserInputType that = (NumberUserInputType) o;
        // Bounds are compared as text, so "1" and "1.0" count as different bounds even though they
        // name the same number.
        if (lowerBound != null ? !lowerBound.equals(that.lowerBound) : that.lowerBound != null) return false;
        return upperBound != null ? upperBound.equals(that.upperBound) : that.upperBound == null;
    }

    @Override
    public int hashCode() {
        // Example: lowerBound "0" (hash 48) and upperBound null give 31*48 + 0 = 1488.
        int result = lowerBound != null ? lowerBound.hashCode() : 0;
        return 31 * result + (upperBound != null ? upperBound.hashCode() : 0);
    }
}
