/*
 * Names a property that has no value; rollback = false makes the EJB container hand it to the
 * caller without marking the transaction for rollback.
 */
package com.soltevo.wfa.engine.context;

import com.soltevo.wfa.common.WfaException;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = false)
public class ValueNotSetException extends WfaException {

    private String propertyName;

    public ValueNotSetException(String propertyName) {
        super("Property " + propertyName + " is empty");
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
