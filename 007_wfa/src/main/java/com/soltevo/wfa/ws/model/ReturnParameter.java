/*
 * Carries the name and value as two strings, set through the constructor or the setters; the
 * no-argument constructor leaves both null.
 */
package com.soltevo.wfa.ws.model;

/**
 * A return parameter and its value after a run.
 */
public class ReturnParameter {
    private String name;
    private String value;

    public ReturnParameter() {
    }

    public ReturnParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
