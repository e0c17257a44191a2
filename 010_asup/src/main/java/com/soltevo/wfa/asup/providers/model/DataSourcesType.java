/*
 * Wrapper for the data_sources section; its annotation renames each entry from the field name to a
 * data_source element.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data_sourcesType", propOrder = {
        "dataSource"
})
public class DataSourcesType {

    @XmlElement(name = "data_source")
    protected List<DataSourceType> dataSource;

    // Never returns null: an absent list is created empty here, and the same instance is returned
    // so additions land in the marshalled output.
    public List<DataSourceType> getDataSource() {
        if (dataSource == null) {
            dataSource = new ArrayList<DataSourceType>();
        }
        return this.dataSource;
    }

}
