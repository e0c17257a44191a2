/*
 * JAXB-bound list of key/value entries that represents a string map in XML; the adaptor converts
 * maps to and from it by filling the list from getEntries directly.
 */
package com.soltevo.wfa.common.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBCustomMap {

    /**
     * Written as an entries wrapper element holding one entry element per item.
     */
    @XmlElement(name = "entry")
    @XmlElementWrapper(name = "entries")
    private List<JAXBCustomMapEntry> entries;

    public JAXBCustomMap() {
        entries = new ArrayList<JAXBCustomMapEntry>();
    }

    public List<JAXBCustomMapEntry> getEntries() {
        return entries;
    }

}
