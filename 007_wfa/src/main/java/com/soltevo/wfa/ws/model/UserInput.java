/*
 * Describes one user input to web service callers: name, description, default value, a type given
 * as text, the allowed values, whether it is mandatory, and an optional dependency on another
 * input with the values that enable it. Unlike the UI form, the dependency values here are an
 * array of strings rather than one comma-separated string.
 */
package com.soltevo.wfa.ws.model;

/**
 * A workflow's user input for the web service; the name carries no leading '$'.
 */
public class UserInput {
    private String name;
    private String description;
    private String defaultValue;
    private String type;
    private String[] allowedValues;
    private boolean mandatory;
    /**
     * Holds a whole nested UserInput rather than the other input's name.
     */
    private UserInput conditionalUserInput;
    private String[] conditionalUserInputValues;

    public UserInput() {
    }

    /**
     * Sets six fields. The conditional input and its values stay null and must be set through
     * their setters.
     */
    public UserInput(String name, String description, String defaultValue, String type, String[] allowedValues, boolean mandatory) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.type = type;
        this.allowedValues = allowedValues;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(String[] allowedValues) {
        this.allowedValues = allowedValues;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public UserInput getConditionalUserInput() {
        return conditionalUserInput;
    }

    public void setConditionalUserInput(UserInput conditionalUserInput) {
        this.conditionalUserInput = conditionalUserInput;
    }

    public String[] getConditionalUserInputValues() {
        return conditionalUserInputValues;
    }

    public void setConditionalUserInputValues(String[] conditionalUserInputValues) {
        this.conditionalUserInputValues = conditionalUserInputValues;
    }

}
