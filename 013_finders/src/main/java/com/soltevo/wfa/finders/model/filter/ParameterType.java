package com.soltevo.wfa.finders.model.filter;

/**
 * Enum for Paramters types.
 */
public enum ParameterType {

    STRING, NUMBER, BOOLEAN;

}
