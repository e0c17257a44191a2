/*
 * Carries one key and one value, both strings, through the constructor or the setters. The
 * no-argument constructor leaves them null, and nothing checks the key against the workflow's
 * inputs.
 */
package com.soltevo.wfa.ws.model;

/**
 * A user input name and the value given for it.
 */
public class UserInputValue {
    private String key;
    private String value;

    public UserInputValue() {
    }

    public UserInputValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
