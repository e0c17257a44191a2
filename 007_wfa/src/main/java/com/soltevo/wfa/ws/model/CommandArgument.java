/*
 * Carries a key and a string value for a web service call; the no-argument constructor leaves both
 * null until the setters fill them.
 */
package com.soltevo.wfa.ws.model;

/**
 * A command parameter name and its value.
 */
public class CommandArgument {
    private String key;
    private String value;

    public CommandArgument() {
    }

    public CommandArgument(String key, String value) {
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
