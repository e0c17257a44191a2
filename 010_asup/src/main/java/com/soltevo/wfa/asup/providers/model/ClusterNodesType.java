/*
 * Wrapper for the cluster_nodes section, whose entries are written as node elements named after
 * the field.
 */
package com.soltevo.wfa.asup.providers.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cluster_nodesType", propOrder = {
        "node"
})
public class ClusterNodesType {

    protected List<NodeType> node;

    // Creates the list on first use so callers never get null, and returns the live list for
    // adding nodes.
    public List<NodeType> getNode() {
        if (node == null) {
            node = new ArrayList<NodeType>();
        }
        return this.node;
    }

}
