/*
 * Models the condition that holds unconditionally: a fieldless subclass whose instances are all
 * equal and which prints as Always.
 */
package com.soltevo.wfa.engine.workflow.simple;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlType;

/**
 * Always true: the row or command always runs.
 */
@Entity
@XmlType
public class AlwaysCondition extends ExecutionCondition {

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return AlwaysCondition.class.hashCode();
    }

    @Override
    public String toString() {
        return "Always";
    }
}
