/*
 * Runs MinAsupDataProvider.writeDataToFile with each DAO it looks up replaced by a dynamic proxy,
 * then checks the system-support-info.xml handed to the archive. The proxies go into SessionUtil's
 * singleton map of beans by interface, set by reflection, so the provider's lookups reach them.
 * All proxies answer from one map keyed by method name. The archive is an anonymous subclass that
 * keeps each added file's text in memory, and a packer file is laid out under the temp dir where
 * the installation layout expects it.
 */
package com.soltevo.wfa.asup.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.dto.DataSourceWithScheduleDto;
import com.soltevo.wfa.engine.monitoring.dao.WorkflowMonitoringDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.upgrade.crud.VersionUpgradeDao;
import com.soltevo.wfa.users.UsersDao;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinAsupDataProviderTest {

    /**
     * The only filter id the proxies resolve. Lookups by any other id get null, which stands for a
     * filter that does not exist.
     */
    private static final String NODES_FILTER_UUID = "8b9132bd-ee55-4c8a-b395-0fbdbf704ab7";

    @TempDir
    Path dir;

    @Test
    void collectsTheSystemStateIntoSystemSupportInfo() throws Exception {
        // Answers are keyed by method name alone, so the same name on any of the proxied
        // interfaces gets the same value.
        Map<String, Object> answers = new HashMap<>();
        // Two rows for one source, one completed and one failed. The XML has to fold them into one
        // entry that carries both times.
        answers.put("getAllDataSourcesWithSchedule", Arrays.asList(
                dataSource("COMPLETED", "2024-01-01 10:00"), dataSource("FAILED", "2024-01-02 10:00")));
        Filter nodesFilter = new Filter();
        nodesFilter.setUuid(NODES_FILTER_UUID);
        answers.put("getByUuid", nodesFilter);
        Map<String, String> node = new HashMap<>();
        node.put("name", "node1");
        node.put("cluster.name", "cluster1");
        // Columns are keyed by path: cluster.name comes out as cluster_name, while location and
        // partner, absent here, are written as empty elements.
        answers.put("executeFilterSelectResults", Collections.singletonList(node));
        Map<Class<?>, Object> beans = new HashMap<>();
        for (Class<?> type : new Class<?>[]{PackDao.class, FilterDao.class, WorkflowMonitoringDao.class,
                FindersExecutor.class, DataSourceInfoDao.class, UsersDao.class, CredentialDao.class, VersionUpgradeDao.class}) {
            beans.put(type, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                // Only the nodes filter exists; the clusters and 7-mode arrays filters are absent.
                if (method.getName().equals("getByUuid")) {
                    return NODES_FILTER_UUID.equals(args[0]) ? nodesFilter : null;
                }
                // Calls with no entry in the map get an empty list, so other lookups, such as
                // packs or users, find nothing.
                return answers.getOrDefault(method.getName(), Collections.emptyList());
            }));
        }
        // SessionUtil keeps its singleton in a static field named instance.
        Field instance = SessionUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field deployed = SessionUtil.class.getDeclaredField("deployedEjbByInterface");
        deployed.setAccessible(true);
        // The replaced map stays on the singleton after this test ends.
        deployed.set(instance.get(null), beans);

        // The packer must exist where the installation keeps it; the archive itself is looked at here.
        Files.createDirectories(dir.resolve("bin"));
        Files.createFile(dir.resolve("bin/7za"));
        // Home is a wildfly folder inside the temp dir, so the packer at bin/7za sits under its
        // parent folder.
        System.setProperty("jboss.home.dir", dir.resolve("wildfly").toString());
        Map<String, String> archived = new HashMap<>();
        // addFile is overridden, so each file's text is captured by name and nothing is written to
        // asup.7z.
        SevenZipWrapper archive = new SevenZipWrapper(dir.resolve("asup.7z").toFile()) {
            @Override
            public void addFile(File file) {
                try {
                    archived.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // A checked read failure cannot leave addFile, so it is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };

        new MinAsupDataProvider().writeDataToFile(null, archive);

        // Whitespace between tags is removed, so the string checks do not depend on how the
        // marshaller indents.
        String xml = archived.get("system-support-info.xml").replaceAll(">\\s+<", "><");
        // A completed and a failed acquisition of one data source make one entry with both times.
        assertEquals(1, xml.split("<data_source>", -1).length - 1);
        // Elements come in DataSourceType's propOrder. product_version is missing because the rows
        // never set it.
        assertTrue(xml.contains("<name>dfm1</name><ip>10.0.0.1</ip><product_type>OCUM</product_type>"
                + "<schedule_interval_in_minutes>30</schedule_interval_in_minutes>"
                + "<last_successful_cache_update>2024-01-01 10:00</last_successful_cache_update>"
                + "<last_failed_cache_update>2024-01-02 10:00</last_failed_cache_update>"), xml);
        // A node without location or partner still carries both, empty; absent filters give empty lists.
        assertTrue(xml.contains("<node><name>node1</name><location></location><partner></partner>"
                + "<cluster_name>cluster1</cluster_name></node>"), xml);
        // An empty list is written as a self-closing wrapper element.
        assertTrue(xml.contains("<clusters/>") && xml.contains("<seven_mode_arrays/>"), xml);
    }

    /**
     * Every row gets the same name, address, product type and interval, so two rows differ only in
     * status and time.
     */
    private static DataSourceWithScheduleDto dataSource(String status, String time) {
        DataSourceWithScheduleDto row = new DataSourceWithScheduleDto();
        row.setName("dfm1");
        row.setIp("10.0.0.1");
        row.setProductType("OCUM");
        row.setIntervalMinutes("30");
        row.setStatus(status);
        row.setLastAcqTime(time);
        return row;
    }
}
