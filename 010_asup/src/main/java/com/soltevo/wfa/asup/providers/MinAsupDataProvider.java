/*
 * Builds an XML snapshot of the installation and stores it in the archive as
 * system-support-info.xml. The constructor fills the @EJB fields, each private getter reads one
 * source (a DAO, or a stored filter run through the finders executor) and copies its rows into a
 * JAXB model type, and writeDataToFile puts those sections into one AsupDataType, marshals it into
 * a temporary file and hands the file to the base class for renaming and archiving. Errors raised
 * while gathering or marshalling are logged rather than thrown, so archiving still goes ahead.
 */
package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupDataProvider;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.asup.providers.model.ArrayType;
import com.soltevo.wfa.asup.providers.model.AsupDataType;
import com.soltevo.wfa.asup.providers.model.ClusterNodesType;
import com.soltevo.wfa.asup.providers.model.ClusterType;
import com.soltevo.wfa.asup.providers.model.ClustersType;
import com.soltevo.wfa.asup.providers.model.CredentialType;
import com.soltevo.wfa.asup.providers.model.CredentialsType;
import com.soltevo.wfa.asup.providers.model.DataSourceType;
import com.soltevo.wfa.asup.providers.model.DataSourcesType;
import com.soltevo.wfa.asup.providers.model.FailedWorkflowsType;
import com.soltevo.wfa.asup.providers.model.NodeType;
import com.soltevo.wfa.asup.providers.model.PackType;
import com.soltevo.wfa.asup.providers.model.PacksType;
import com.soltevo.wfa.asup.providers.model.SevenModeArraysType;
import com.soltevo.wfa.asup.providers.model.UpgradeHistoryType;
import com.soltevo.wfa.asup.providers.model.UserType;
import com.soltevo.wfa.asup.providers.model.UsersType;
import com.soltevo.wfa.asup.providers.model.VersionType;
import com.soltevo.wfa.asup.providers.model.WorkflowType;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.dar.JAXBWrapper;
import com.soltevo.wfa.dar.impl.JAXBWrapperImpl;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.dto.DataSourceWithScheduleDto;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.engine.monitoring.dto.FailedWorkflowDto;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.upgrade.crud.VersionUpgradeDao;
import com.soltevo.wfa.upgrade.dto.VersionUpgradeDto;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;

import org.apache.log4j.Logger;

/**
 * Generates system-support-info report.
 * This is an xml file that contains packs, clusters, data sources and failed workflows.
 */
public class MinAsupDataProvider extends BaseAsupDataProvider implements AsupDataProvider {

    private static final Logger logger = Logger.getLogger(MinAsupDataProvider.class);

    /**
     * Uuids of stored filters for the arrays, nodes and clusters sections; each filter is looked
     * up at run time, and when it is not found its section stays empty.
     */
    private static final String GET_ALL_ARRAYS_FILTER_UUID = "03e2d0a3-9859-4ece-bba6-d74b7f9bc615";
    private static final String GET_ALL_NODES_FILTER_UUID = "8b9132bd-ee55-4c8a-b395-0fbdbf704ab7";
    private static final String GET_ALL_CLUSTERS_FILTER_UUID = "8b078b83-50b5-4956-b25c-a38f9e7ecfd4";

    /**
     * Dependencies.
     */
    @EJB
    private PackDao packDao;

    @EJB
    private FilterDao filtersDao;

    @EJB
    private WorkflowMonitoringDao workFlowDao;

    @EJB
    private FindersExecutor findersExecutor;

    @EJB
    private DataSourceInfoDao dsInfo;

    @EJB
    private UsersDao userDao;

    @EJB
    private CredentialDao credentialDao;

    @EJB
    private VersionUpgradeDao versionUpgradeDao;

    public MinAsupDataProvider() {
        // Fills every @EJB field below; all getters depend on this having run in the constructor.
        SessionUtil.injectDependencies(this);
    }

    /**
     * Copies only three fields from each command credential: the remote system type's name, the IP
     * and the name, which becomes the host name.
     */
    private CredentialsType getCredentials() {
        CredentialsType credentials = new CredentialsType();
        List<CommandCredential> credList = credentialDao.getAllCommandCredentials();

        for (CommandCredential cred : credList) {
            CredentialType credential = new CredentialType();
            credential.setType(cred.getRemoteSystemType().getName());
            credential.setIpAddress(cred.getIp());
            credential.setHostName(cred.getName());
            credentials.getCredential().add(credential);
        }

        return credentials;
    }

    private UsersType getUsers() {
        UsersType users = new UsersType();
        List<User> userList = userDao.getAll();

        for (User user : userList) {
            UserType individual = new UserType();
            individual.setName(user.getName());
            // The role is stored as the enum constant's name, and the LDAP flag as the literal
            // string "true" or "false".
            individual.setRole(user.getUserRoleType().name());
            individual.setLdap(user.isLdap() ? "true" : "false");
            users.getUser().add(individual);
        }

        return users;
    }

    private UpgradeHistoryType getUpgradeHistories() {
        UpgradeHistoryType upgrades = new UpgradeHistoryType();
        List<VersionUpgradeDto> data = versionUpgradeDao.getAllVersionUpgrade();

        // Each upgrade row becomes one version entry; its three boolean flags are turned into
        // "true"/"false" strings by Boolean.toString, and the other values are passed through
        // unchanged.
        for (VersionUpgradeDto row : data) {
            VersionType version = new VersionType();
            version.setOriginalFromVersion(row.getOriginalFromVersion());
            version.setFromVersion(row.getFromVersion());
            version.setToVersion(row.getToVersion());
            version.setUpgradedDbSchema(Boolean.toString(row.isUpgradedDbSchema()));
            version.setUpgradedContent(Boolean.toString(row.isUpgradedContent()));
            version.setUpgradedCacheData(Boolean.toString(row.isUpgradedCacheData()));
            version.setUpgradedOn(row.getUpgradedOn());
            version.setDescription(row.getDescription());

            upgrades.getVersion().add(version);
        }

        return upgrades;
    }

    private PacksType getPacks() {
        PacksType packsType = new PacksType();
        List<Pack> packsList = packDao.getAll();

        for (Pack pack : packsList) {
            PackType packType = new PackType();
            packType.setName(pack.getName());
            packType.setUuid(pack.getUuid());
            packType.setVersion(pack.getVersion());
            // The certification is stored as its toString() text.
            packType.setCertification(pack.getCertification().toString());

            packsType.getPack().add(packType);
        }

        return packsType;
    }

    private ClustersType getClusters() {
        ClustersType clusters = new ClustersType();
        // When no filter with this uuid exists, an empty ClustersType is returned.
        Filter filter = filtersDao.getByUuid(GET_ALL_CLUSTERS_FILTER_UUID);
        if (filter != null) {
            List<Map<String, String>> result = findersExecutor.executeFilterSelectResults(filter, null, 1000);

            // Each result row maps a column name to its value; a key that the filter does not
            // return yields null for that field, so these keys must match the filter's columns
            // exactly, including the upper-case "UUID".
            for (Map<String, String> row : result) {
                ClusterType cluster = new ClusterType();
                cluster.setLicense(row.get("license"));
                cluster.setName(row.get("name"));
                cluster.setPrimaryAddress(row.get("primary_address"));
                cluster.setUuid(row.get("UUID"));
                cluster.setSerialNumber(row.get("serial_number"));
                cluster.setVersion(row.get("version"));
                clusters.getCluster().add(cluster);
            }
        }

        return clusters;
    }

    private ClusterNodesType getNodes() {
        ClusterNodesType nodes = new ClusterNodesType();
        Filter filter = filtersDao.getByUuid(GET_ALL_NODES_FILTER_UUID);

        if (filter != null) {
            List<Map<String, String>> result = findersExecutor.executeFilterSelectResults(filter, null, 1000);

            for (Map<String, String> row : result) {
                NodeType node = new NodeType();
                // Cluster columns come back under "cluster."-prefixed keys. Location and partner
                // below are turned into "" when null, while the other fields may stay null.
                node.setClusterName(row.get("cluster.name"));
                node.setClusterPrimaryAddress(row.get("cluster.primary_address"));
                node.setClusterSerialNumber(row.get("cluster.serial_number"));
                node.setLocation(row.get("location") == null ? "" : row.get("location"));
                node.setModel(row.get("model"));
                node.setName(row.get("name"));
                node.setOsVersion(row.get("os_version"));
                node.setPartner(row.get("partner") == null ? "" : row.get("partner"));
                node.setPrimaryAddress(row.get("primary_address"));
                node.setSerialNumber(row.get("serial_number"));
                nodes.getNode().add(node);
            }
        }

        return nodes;
    }

    /**
     * Works like getNodes: a missing filter leaves the section empty, and null location or partner
     * become "".
     */
    private SevenModeArraysType getSevenModeArrays() {
        SevenModeArraysType arrays = new SevenModeArraysType();
        Filter filter = filtersDao.getByUuid(GET_ALL_ARRAYS_FILTER_UUID);
        if (filter != null) {
            List<Map<String, String>> result = findersExecutor.executeFilterSelectResults(filter, null, 1000);
            for (Map<String, String> row : result) {
                ArrayType array = new ArrayType();
                array.setIp(row.get("ip"));
                array.setLicense(row.get("license"));
                array.setLocation(row.get("location") == null ? "" : row.get("location"));
                array.setModel(row.get("model"));
                array.setName(row.get("name"));
                array.setOsVersion(row.get("os_version"));
                array.setPartner(row.get("partner") == null ? "" : row.get("partner"));
                array.setSerialNumber(row.get("serial_number"));
                array.setSystemId(row.get("system_id"));
                arrays.getArray().add(array);
            }
        }

        return arrays;
    }

    private FailedWorkflowsType getFailedWorkflows() {
        FailedWorkflowsType failedWorkflows = new FailedWorkflowsType();
        List<FailedWorkflowDto> data = workFlowDao.getFailedWorkflows();

        // Each failed workflow keeps only its name, failure timestamp and error message.
        for (FailedWorkflowDto row : data) {
            WorkflowType workflow = new WorkflowType();
            workflow.setName(row.getName());
            workflow.setFailedTime(row.getFailedTimeStamp());
            workflow.setError(row.getErrorMessage());

            failedWorkflows.getWorkflow().add(workflow);
        }

        return failedWorkflows;
    }

    private DataSourcesType getDataSources() {
        DataSourcesType dataSources = new DataSourcesType();
        try {
            List<DataSourceWithScheduleDto> data = dsInfo.getAllDataSourcesWithSchedule();
            Map<String, DataSourceType> dsMap = new HashMap<String, DataSourceType>();

            for (DataSourceWithScheduleDto row : data) {
                // Rows are grouped by name concatenated with product type. For example, two rows
                // for "ds1"/"X" give one entry: if the first is COMPLETED at t1 and the second
                // failed at t2, the entry has last successful update t1 and last failed update t2.
                String key = row.getName() + row.getProductType();
                DataSourceType ds;

                if (dsMap.containsKey(key)) {
                    // For a repeated key only the timestamps change; IP, version and schedule come
                    // from the first row with that key.
                    ds = dsMap.get(key);

                    // Any status other than COMPLETED (case-insensitive) counts as a failed
                    // update, and a later row with the same status overwrites the earlier time.
                    if (row.getStatus().equalsIgnoreCase("COMPLETED")) {
                        ds.setLastSuccessfulCacheUpdate(row.getLastAcqTime());
                    } else {
                        ds.setLastFailedCacheUpdate(row.getLastAcqTime());
                    }
                }
                else {
                    ds = new DataSourceType();
                    ds.setName(row.getName());
                    ds.setIp(row.getIp());
                    ds.setProductType(row.getProductType());
                    ds.setProductVersion(row.getProductVersion());
                    ds.setScheduleIntervalInMinutes(row.getIntervalMinutes());

                    if (row.getStatus().equalsIgnoreCase("COMPLETED")) {
                        ds.setLastSuccessfulCacheUpdate(row.getLastAcqTime());
                    } else {
                        ds.setLastFailedCacheUpdate(row.getLastAcqTime());
                    }
                }

                dsMap.put(key, ds);
            }

            // Entries are added in HashMap iteration order, not in the order the DAO returned
            // them.
            for (Map.Entry<String, DataSourceType> row : dsMap.entrySet()) {
                dataSources.getDataSource().add(row.getValue());
            }
        } catch (Exception e) {
            // Entries are added only after the loop ends, so any exception here leaves the section
            // empty; only the root cause message is logged.
            String rootCause = ExceptionUtils.getRootCauseMessage(e);
            logger.error(rootCause);
        }

        return dataSources;
    }

    @Override
    public void writeDataToFile(AsupConfigurationDto configuration, SevenZipWrapper sevenZipWrapper) {
        File tempFile = createTemporaryFile();

        try {
            AsupDataType asupData = new AsupDataType();
            // Every section is gathered before the model is filled. An exception from any getter
            // other than getDataSources skips the marshalling and goes to the catch below.
            DataSourcesType dataSources = getDataSources();
            FailedWorkflowsType failedWorkflows = getFailedWorkflows();
            PacksType packs = getPacks();
            ClustersType clusters = getClusters();
            ClusterNodesType nodes = getNodes();
            SevenModeArraysType arrays = getSevenModeArrays();
            UsersType users = getUsers();
            CredentialsType credentials = getCredentials();
            UpgradeHistoryType upgrades = getUpgradeHistories();

            asupData.setPacks(packs);
            asupData.setDataSources(dataSources);
            asupData.setFailedWorkflows(failedWorkflows);
            asupData.setClusters(clusters);
            asupData.setClusterNodes(nodes);
            asupData.setSevenModeArrays(arrays);
            asupData.setUsers(users);
            asupData.setCredentials(credentials);
            asupData.setUpgradeHistory(upgrades);

            // The JAXB context is built from AsupDataType alone.
            JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(AsupDataType.class);
            jaxbWrapper.marshal(tempFile, asupData);
        } catch (Exception e) {
            logger.error("Failed writing message properties to '" + tempFile.getName() + "'", e);
        }

        // Runs even after a logged failure, so the archive then gets whatever the temporary file
        // holds at that point.
        renameFileAndArchive(sevenZipWrapper, tempFile, "system-support-info.xml");
    }
}
