/*
 * Wrapper for the installed_packs section, with each entry written as a pack element.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packsType", propOrder = {
        "pack"
})
public class PacksType {

    @XmlElement(name = "pack")
    protected List<PackType> pack;

    // Never returns null: a missing list is created empty, and the same instance is returned, so
    // packs added to it are marshalled.
    public List<PackType> getPack() {
        if (pack == null) {
            pack = new ArrayList<PackType>();
        }
        return this.pack;
    }

}
