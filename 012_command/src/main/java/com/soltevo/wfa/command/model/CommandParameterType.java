package com.soltevo.wfa.command.model;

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
    Password
}
