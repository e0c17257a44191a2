/*
 * Enumerates the value types an object attribute can be declared with, mapped as an XML enum by
 * JAXB.
 */
package com.soltevo.wfa.finders.model.dictionary;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum AttributeType {
    String,
    Integer,
    Long,
    Boolean,
    Enum,
    Double,
    DateTime,
}
