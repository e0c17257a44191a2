/*
 * Wrapper for the seven_mode_arrays section, whose entries are written as array elements named
 * after the field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "seven_mode_arraysType", propOrder = {
        "array"
})
public class SevenModeArraysType {

    protected List<ArrayType> array;

    // Creates the list on first use and returns the live instance, so callers add arrays to it
    // directly.
    public List<ArrayType> getArray() {
        if (array == null) {
            array = new ArrayList<ArrayType>();
        }
        return this.array;
    }

}
