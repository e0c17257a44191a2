/*
 * Scheme access kinds, bound to XML by JAXB, each carrying a fixed display label.
 */
package com.soltevo.wfa.finders.model.scheme;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum SchemeType {
    /**
     * The label is fixed when each constant is created.
     */
    READ_ONLY("Data Source Acquisition"), READ_WRITE("Other");

    private String displayName;

    SchemeType(String displayName) {this.displayName = displayName;}

    public String getDisplayName() { return displayName; }
}
