/*
 * A key and value string pair that JAXB reads and writes straight from the fields. The no-argument
 * constructor serves unmarshalling.
 */
package com.soltevo.wfa.common.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds both private fields even though there are no setters.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBCustomMapEntry {

    private String key;

    private String value;

    public JAXBCustomMapEntry() {
    }

    public JAXBCustomMapEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
