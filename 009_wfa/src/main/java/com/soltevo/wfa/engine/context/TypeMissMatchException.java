package com.soltevo.wfa.engine.context;

/**
 * A value was found where an object reference of another type was expected. The property name
 * tells the planner's error handler which property failed.
 */
public class TypeMissMatchException extends ContextException {

    private String propertyName;

    public TypeMissMatchException(String message) {
        super(message);
    }

    public TypeMissMatchException(String message, String propertyName) {
        super(message);
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
