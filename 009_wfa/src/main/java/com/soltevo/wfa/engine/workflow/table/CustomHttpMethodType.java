package com.soltevo.wfa.engine.workflow.table;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Indicator for user's type of custom HTTP method.
 *
 */
@XmlEnum
public enum CustomHttpMethodType {

    /**
     * Without XmlEnumValue each constant name is its XML value, so renaming one changes the XML
     * format.
     */
    POST,
    PUT,
    DELETE,
    NA
}
