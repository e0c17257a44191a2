/*
 * Wrapper for the clusters section, whose entries are written as cluster elements named after the
 * field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clustersType", propOrder = {
        "cluster"
})
public class ClustersType {

    protected List<ClusterType> cluster;

    // Never returns null: a missing list is created empty, and the same instance is returned for
    // callers to fill.
    public List<ClusterType> getCluster() {
        if (cluster == null) {
            cluster = new ArrayList<ClusterType>();
        }
        return this.cluster;
    }

}
