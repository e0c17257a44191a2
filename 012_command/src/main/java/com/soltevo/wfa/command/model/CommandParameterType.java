package com.soltevo.wfa.command.model;

import com.soltevo.wfa.common.executor.ParameterType;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CommandParameterType {
    String,
    Integer,
    Long,
    Boolean,
    Enum,
    Double,
    DateTime,
    Array,
    Capacity,
    Hashtable,
    XmlDocument,
    Password;

    /**
     * Returns the parameter type of a .NET type name, as ParameterType.getType does.
     */
    public static CommandParameterType getType(String poshType) {
        return valueOf(ParameterType.getType(poshType).name());
    }
}
