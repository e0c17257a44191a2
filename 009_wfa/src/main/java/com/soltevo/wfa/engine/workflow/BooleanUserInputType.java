/*
 * Declares the check-box kind of user input: an entity and JAXB type with no fields of its own
 * that reports BOOLEAN as its kind.
 */
package com.soltevo.wfa.engine.workflow;


import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A check box: the value is true or false.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class BooleanUserInputType extends UserInputType {

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.BOOLEAN;
    }

    @Override
    public boolean equals(Object o) {
        // Matches by exact class alone, so any two instances are equal, while an instance of a
        // subclass never equals one of this class.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // A constant taken from the class object keeps equal instances hashing alike.
        return BooleanUserInputType.class.hashCode();
    }
}
