/*
 * Runs FindersExecutorImpl end to end against a MariaDB server described by ../conf/wfa.env, and
 * skips when none answers. It recreates database finders_test with tables vserver and volume,
 * describes them as Volume referencing Vserver, and writes a filter whose SQL carries ${vserver}
 * and ${size_mb} placeholders. A finder over that filter sorts by name descending, then by vserver
 * name ascending. The executor gets the data source through reflection and runs once with ordinary
 * values and once with a value holding a quote.
 */
package com.soltevo.wfa.finders.execution.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.filter.ParameterType;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.finder.SortingOrderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/** Runs a finder over a small cache scheme in the local MariaDB. */
class FindersExecutorImplTest {

    @Test
    void finderReturnsTheFilterRowsInAttributeOrderAndEscapesParameterValues() throws Exception {
        MariaDbDataSource dataSource = localDatabase();
        try (Connection connection = dataSource.getConnection(); Statement st = connection.createStatement()) {
            // wfa_finders is created only if missing and never dropped, while finders_test is
            // dropped and rebuilt so each run starts from the same rows.
            st.execute("CREATE DATABASE IF NOT EXISTS wfa_finders");
            st.execute("DROP DATABASE IF EXISTS finders_test");
            // SqlShell sizes the temporary tables' keys at 3 bytes a character: the cache is utf8.
            st.execute("CREATE DATABASE finders_test CHARACTER SET utf8");
            st.execute("CREATE TABLE finders_test.vserver (id INT PRIMARY KEY, name VARCHAR(255))");
            st.execute("CREATE TABLE finders_test.volume (id INT PRIMARY KEY, name VARCHAR(255), vserver_id INT, size_mb BIGINT)");
            st.execute("INSERT INTO finders_test.vserver VALUES (1, 'vs1'), (2, 'vs2')");
            // Worked example: vs1 owns d (900), a (50) and b (500). With size_mb above 100, a
            // drops out, and c belongs to vs2, which leaves d and b.
            st.execute("INSERT INTO finders_test.volume VALUES (1, 'd', 1, 900), (2, 'a', 1, 50), (3, 'b', 1, 500), (4, 'c', 2, 800)");
        }
        Scheme scheme = new Scheme();
        scheme.setName("finders_test");
        DictionaryEntry vserver = new DictionaryEntry(scheme, "Vserver", "name");
        DictionaryEntry volume = new DictionaryEntry(scheme, "Volume", "name");
        volume.getDictionaryEntryProperties().addAll(Arrays.asList(new ObjectReference("vserver", vserver, true),
                new ObjectAttribute("size_mb", AttributeType.Long, false)));
        // ${vserver} is written inside quotes as a string and ${size_mb} bare as a number,
        // matching the types of the two parameters added below.
        Filter bigVolumes = new Filter("big volumes of a vserver", null, volume, new TreeSet<>(), new TreeSet<>(new Parameter.ParameterComparator()),
                "SELECT volume.name, vserver.name AS 'vserver.name', volume.size_mb FROM finders_test.volume, finders_test.vserver "
                        + "WHERE volume.vserver_id = vserver.id AND vserver.name = '${vserver}' AND volume.size_mb > ${size_mb}");
        bigVolumes.getParameters().add(new Parameter("vserver", "Vserver", ParameterType.STRING));
        bigVolumes.getParameters().add(new Parameter("size_mb", "Size", ParameterType.NUMBER));
        // The first attribute's DESCENDING order is what puts d before b in the result.
        Finder finder = new Finder("big volumes", null, volume, new TreeSet<>(new Filter.FilterComparator()), Arrays.asList(
                new FinderAttribute(bigVolumes, "name", "name", SortingOrderType.DESCENDING),
                new FinderAttribute(bigVolumes, "vserver.name", "vserver.name", SortingOrderType.ASCENDING)));
        finder.getFilters().add(bigVolumes);
        FindersExecutorImpl executor = new FindersExecutorImpl();
        // Sets the private field dataSource directly to the local data source, since the test
        // builds the executor with new.
        Field injected = FindersExecutorImpl.class.getDeclaredField("dataSource");
        injected.setAccessible(true);
        injected.set(executor, dataSource);

        List<Map<String, String>> rows = executor.executeFinder(finder, parameters("vs1", "100"), 10);

        assertEquals(Arrays.asList("d", "b"), rows.stream().map(row -> row.get("name")).collect(Collectors.toList()));
        assertEquals("vs1", rows.get(0).get("vserver.name"));
        // A quote in a value stays inside the string literal, so it matches no vserver.
        assertThrows(EmptyFinderResultException.class, () -> executor.executeFinder(finder, parameters("vs1' -- ", "0"), 10));
    }

    private static Map<String, String> parameters(String vserver, String size) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("vserver", vserver);
        parameters.put("size_mb", size);
        return parameters;
    }

    private static MariaDbDataSource localDatabase() throws Exception {
        Properties conf = new Properties();
        // The path is relative to the working directory, so the test expects to run from a
        // directory one level below conf.
        try (FileReader reader = new FileReader("../conf/wfa.env")) {
            conf.load(reader);
        }
        MariaDbDataSource dataSource = new MariaDbDataSource("jdbc:mariadb://" + conf.getProperty("DB_HOST") + ":" + conf.getProperty("DB_PORT") + "/");
        dataSource.setUser(conf.getProperty("DB_ADMIN_USER"));
        dataSource.setPassword(conf.getProperty("DB_ADMIN_PASSWORD"));
        // The connection is opened only to probe the server and is closed at once; the data source
        // itself is what gets returned.
        try (Connection connection = dataSource.getConnection()) {
            return dataSource;
        } catch (SQLException e) {
            // assumeTrue(false) throws, which marks the test skipped rather than failed; the
            // return statement only satisfies the compiler.
            assumeTrue(false, "no MariaDB answers: " + e.getMessage());
            return null;
        }
    }
}
