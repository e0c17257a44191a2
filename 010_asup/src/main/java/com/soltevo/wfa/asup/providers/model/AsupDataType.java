/*
 * Root object of the asup_data XML document, binding nine required sections straight from its
 * fields, each a wrapper around one repeated list. Elements are written in propOrder order, so a
 * new field must also be named there. Lombok supplies accessors and a nine-argument constructor in
 * field declaration order.
 */
package com.soltevo.wfa.asup.providers.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;

@XmlAccessorType(value= XmlAccessType.FIELD)
@XmlType(name = "asup_dataType", propOrder = {
        "packs",
        "dataSources",
        "failedWorkflows",
        "clusters",
        "clusterNodes",
        "sevenModeArrays",
        "users",
        "credentials",
        "upgradeHistory"
})
@XmlRootElement(name = "asup_data")
@Data
@AllArgsConstructor
public class AsupDataType {

    @XmlElement(name="installed_packs",required = true)
    protected PacksType packs;

    @XmlElement(name="data_sources",required = true)
    protected DataSourcesType dataSources;

    @XmlElement(name="failed_workflows",required = true)
    protected FailedWorkflowsType failedWorkflows;

    // With no name given, the element takes the field name, clusters.
    @XmlElement(required = true)
    protected ClustersType clusters;

    @XmlElement(name="cluster_nodes",required = true)
    protected ClusterNodesType clusterNodes;

    @XmlElement(name="seven_mode_arrays",required = true)
    protected SevenModeArraysType sevenModeArrays;

    @XmlElement(required = true)
    protected UsersType users;

    @XmlElement(required = true)
    protected CredentialsType credentials;

    @XmlElement(name="upgrade_history",required = true)
    protected UpgradeHistoryType upgradeHistory;


    // JAXB needs a no-argument constructor to build the object while unmarshalling, and
    // @AllArgsConstructor suppresses the default one.
    public AsupDataType()
    {

    }
}
