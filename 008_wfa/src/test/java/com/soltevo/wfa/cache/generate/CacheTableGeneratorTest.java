/*
 * Checks the cache tables generated for a two-entry dictionary against a live MariaDB. The test
 * puts proxies, by reflection, into the generator's private dictionaryDao and into SessionUtil's
 * bean map for GlobalConfigDao, then checks the table name, natural keys and foreign key of the
 * generated Volume table. It then creates every table in a fresh database and expects a repeated
 * natural key to be refused on insert, dropping the database afterwards.
 */
package com.soltevo.wfa.cache.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.ForeignKey;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The cache table SQL generated from the dictionary of a scheme runs on MariaDB and keeps the
 * natural key unique.
 */
class CacheTableGeneratorTest {

    @Test
    void cacheTablesOfSchemeCreateWorkingTables() throws Exception {
        Scheme scheme = new Scheme();
        scheme.setName("test_008_cache");
        DictionaryEntry cluster = new DictionaryEntry(scheme, "Cluster", "name");
        ObjectAttribute size = new ObjectAttribute("size", AttributeType.Long, false);
        // The reference to Cluster joins Volume's natural key, which the assertion below expects
        // to be cluster_id and name.
        ObjectReference clusterReference = new ObjectReference("Cluster", cluster, true);
        clusterReference.setNullable(false);
        DictionaryEntry volume = new DictionaryEntry(scheme, "Volume", new ArrayList<DictionaryEntryProperty>(
                Arrays.asList(new ObjectAttribute("name", AttributeType.String, true), clusterReference, size)));

        CacheTableGeneratorImpl generator = new CacheTableGeneratorImpl();
        // The field is private and no container injects it here, so reflection sets it directly.
        Field dao = CacheTableGeneratorImpl.class.getDeclaredField("dictionaryDao");
        dao.setAccessible(true);
        // The proxy answers any DictionaryDao method with both entries, Cluster first, whatever
        // the arguments.
        dao.set(generator, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DictionaryDao.class},
                (proxy, method, args) -> Arrays.asList(cluster, volume)));

        // The generator formats its DDL as the global configuration says: SQL formatting on.
        Field instance = SessionUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // This replaces the whole map of the SessionUtil singleton, so any lookup of
        // GlobalConfigDao gets the proxy, which returns true for every method.
        Field beans = SessionUtil.class.getDeclaredField("deployedEjbByInterface");
        beans.setAccessible(true);
        beans.set(instance.get(null), Collections.singletonMap(GlobalConfigDao.class, Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{GlobalConfigDao.class}, (proxy, method, args) -> true)));

        List<CacheTable> tables = generator.getCacheTables(scheme);
        // The test expects Volume second, after Cluster.
        CacheTable volumeTable = tables.get(1);
        assertEquals("test_008_cache.volume", volumeTable.getName());
        // The order matters: cluster_id comes before name.
        assertEquals(Arrays.asList("cluster_id", "name"), new ArrayList<>(volumeTable.getNaturalKeys()));
        ForeignKey foreignKey = volumeTable.getForeignKeys().iterator().next();
        assertEquals("cluster", foreignKey.getForeignTableName());
        assertTrue(foreignKey.isDeletionCascading());

        Properties conf = new Properties();
        // The connection settings come from ../conf/wfa.env relative to the working directory, so
        // the file and a running MariaDB are needed.
        try (FileReader reader = new FileReader("../conf/wfa.env")) {
            conf.load(reader);
        }
        // The URL names no database, so the test can drop and create its own.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + conf.getProperty("DB_HOST") + ":"
                + conf.getProperty("DB_PORT") + "/", conf.getProperty("DB_ADMIN_USER"), conf.getProperty("DB_ADMIN_PASSWORD"));
             Statement statement = connection.createStatement()) {
            // Dropping first clears a database left over from an earlier run that stopped before
            // its finally block.
            statement.execute("DROP DATABASE IF EXISTS test_008_cache");
            statement.execute("CREATE DATABASE test_008_cache");
            try {
                // Created in the returned order, so cluster exists before volume's foreign key
                // refers to it.
                for (CacheTable table : tables) {
                    statement.execute(table.getCreateTableCommand());
                }
                // In the fresh database this first cluster row is expected to get id 1, which the
                // volume inserts below use.
                statement.execute("INSERT INTO test_008_cache.cluster (name) VALUES ('c1')");
                statement.execute("INSERT INTO test_008_cache.volume (name, cluster_id, size) VALUES ('v1', 1, 5)");
                // Repeats v1's name and cluster, so the unique natural key must make the insert
                // fail.
                assertThrows(SQLException.class,
                        () -> statement.execute("INSERT INTO test_008_cache.volume (name, cluster_id) VALUES ('v1', 1)"));
            } finally {
                // Runs even when an assertion fails, so the test database never outlives the test.
                statement.execute("DROP DATABASE test_008_cache");
            }
        }
    }
}
