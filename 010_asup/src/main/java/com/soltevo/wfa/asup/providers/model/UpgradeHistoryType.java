/*
 * Wrapper for the upgrade_history section, whose entries are written as version elements named
 * after the field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "upgrade_historyType", propOrder = {
        "version"
})
public class UpgradeHistoryType {

    protected List<VersionType> version;

    // Never returns null: a missing list is created empty, and the same instance is returned for
    // callers to fill.
    public List<VersionType> getVersion() {
        if (version == null) {
            version = new ArrayList<VersionType>();
        }
        return this.version;
    }

}
