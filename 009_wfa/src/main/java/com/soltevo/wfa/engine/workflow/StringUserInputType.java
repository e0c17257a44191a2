/*
 * Models a text input that may carry a regular-expression attribute, mapped to the database and to
 * XML. getType reports STRING. Equality and hashing depend on the pattern alone, so two instances
 * with the same pattern are equal even if their ids differ.
 */
package com.soltevo.wfa.engine.workflow;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class StringUserInputType extends UserInputType {

    /**
     * The pattern is kept as a raw string and is never compiled here, so a malformed expression is
     * stored without error.
     */
    @XmlAttribute
    private String regularExpression;


    public StringUserInputType() {
    }

    public StringUserInputType(String regularExpression) {
        this.regularExpression = regularExpression;
    }

    @Override
    public UserInputType.Type getType() {
        return Type.STRING;
    }

    public String getRegularExpression() {
        return regularExpression;
    }

    public void setRegularExpression(String regularExpression) {
        this.regularExpression = regularExpression;
    }

    /**
     * Two instances that both have a null pattern are equal, and both hash to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StringUserInputType that = (StringUserInputType) o;
        if (regularExpression != null ? !regularExpression.equals(that.regularExpression) : that.regularExpression != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return regularExpression != null ? regularExpression.hashCode() : 0;
    }
}
