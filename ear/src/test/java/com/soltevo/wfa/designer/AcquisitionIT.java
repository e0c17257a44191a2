/*
 * Builds through REST calls, in a fixed order, a scheme, its dictionary entries, SQL and Perl data
 * source types with cache queries, data sources and their acquisitions, filters, finders, a
 * policy, a command, a workflow and a category, and in the last test deletes the data sources. The
 * static fields scheme, sqlType and scriptType carry JSON and uuids from earlier tests to later
 * ones, so the @Order sequence is required and one failed test makes the following ones fail.
 * Objects are located by text search in JSON bodies (one, enclosing, uuid), not by a parser.
 * Before all tests source.sql is run as the database admin, and the last test checks the wfa
 * database directly.
 */
package com.soltevo.wfa.designer;

import static com.soltevo.wfa.designer.Designer.SUFFIX;
import static com.soltevo.wfa.designer.Designer.call;
import static com.soltevo.wfa.designer.Designer.field;
import static com.soltevo.wfa.designer.Designer.quote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.WfaServer.Answer;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A scheme with two dictionary entries (a host, and a volume that references it), an SQL data source type with a
 * cache query per entry, and a Perl script data source type. Its two data sources, a MariaDB database on this
 * machine (acquisition/source.sql) and the script (acquisition/inventory.pl), fill the scheme's cache tables.
 * Filters, finders and a workflow's policy and category are then designed over those rows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AcquisitionIT {

    /**
     * Every name this class creates carries SUFFIX, and one() keeps only objects whose JSON holds
     * quote(SCHEME).
     */
    static final String SCHEME = "it_inv_" + SUFFIX;
    /**
     * The same version object goes into every created scheme, entry, type, filter, finder, policy
     * and category.
     */
    static final String VERSION = "{\"major\":1,\"minor\":0,\"revision\":0}";
    static String database() {
        return "{\"name\":\"db_" + SUFFIX + "\",\"ip\":\"localhost\",\"port\":" + WfaServer.conf("DB_PORT")
                + ",\"databaseName\":\"inventory_src\",\"userName\":\"inventory_reader\",\"password\":\"inventory_pw\",\"interval\":30}";
    }

    /**
     * Set by test 1 in the form later bodies embed as scheme or schemeDetail; null if test 1 did
     * not finish.
     */
    static String scheme;
    static String sqlType;
    static String scriptType;

    static String resource(String name) throws Exception {
        try (Scanner in = new Scanner(AcquisitionIT.class.getResourceAsStream("/acquisition/" + name), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // resource as one string.
            return in.useDelimiter("\\A").next();
        }
    }

    @BeforeAll
    static void sourceDatabase() throws Exception {
        WfaServer.start();
        try (Connection connection = admin(); Statement statement = connection.createStatement()) {
            // Statements are split on a semicolon followed by a newline, so each statement in
            // source.sql must end that way; a semicolon elsewhere in a line does not split it.
            for (String sql : resource("source.sql").split(";\n")) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Connects with no default database, so the SQL names its schemas explicitly, such as
     * inventory_src.host and wfa.job_configuration.
     */
    static Connection admin() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://" + WfaServer.conf("DB_HOST") + ":" + WfaServer.conf("DB_PORT")
                + "/", WfaServer.conf("DB_ADMIN_USER"), WfaServer.conf("DB_ADMIN_PASSWORD"));
    }

    static String uuid(String object) {
        // Adds 8, the length of "uuid":", and reads up to the next quote, which gives the first
        // uuid in text order of the object.
        int start = object.indexOf("\"uuid\":\"") + 8;
        return object.substring(start, object.indexOf('"', start));
    }

    static String entry(String name) throws Exception {
        return one("/dictionary_entries", "name", name);
    }

    static String sqlTypeObject() throws Exception {
        return one("/data_source_types", "productType", "InventoryDB_" + SUFFIX);
    }

    /** the JSON object of the element of a list whose key has the value, in this test's scheme */
    static String one(String path, String key, String value) throws Exception {
        // The list is fetched anew on every call, so it holds objects created earlier in the same
        // test.
        String body = call("GET", path, null).body;
        // Walks each occurrence of "key":value, starting the next search one character after the
        // last match.
        for (int at = body.indexOf("\"" + key + "\":" + quote(value)); at >= 0;
             at = body.indexOf("\"" + key + "\":" + quote(value), at + 1)) {
            // The object starts at the nearest opening brace before the match.
            int start = body.lastIndexOf('{', at);
            int end = start;
            // Counts braces from that start: the first brace makes depth 1 and the loop ends just
            // past the brace that brings it back to 0, e.g. {"a":{"b":1}} goes 1, 2, 1, 0. Braces
            // inside strings count too.
            for (int depth = 0; end == start || depth > 0; end++) {
                depth += body.charAt(end) == '{' ? 1 : body.charAt(end) == '}' ? -1 : 0;
            }
            // Objects of the same name in other schemes lack quote(SCHEME) and are skipped.
            if (body.substring(start, end).contains(quote(SCHEME))) {
                return body.substring(start, end);
            }
        }
        throw new AssertionError(value + " not found in " + path);
    }

    /**
     * A natural key property is never nullable: property("name", text, true) ends with
     * "naturalKey":true,"nullable":false.
     */
    static String property(String name, String type, boolean naturalKey) {
        return "{\"name\":\"" + name + "\"," + type + ",\"cacheable\":true,\"naturalKey\":" + naturalKey
                + ",\"nullable\":" + !naturalKey + "}";
    }

    /**
     * The entry's type equals its name; naturalKeys is raw JSON list content such as
     * "name","host".
     */
    static Answer createEntry(String name, String naturalKeys, String... properties) throws Exception {
        return call("POST", "/dictionary_entries", "{\"name\":\"" + name + "\",\"type\":\"" + name + "\",\"scheme\":"
                + scheme + ",\"version\":" + VERSION + ",\"naturalKey\":[" + naturalKeys + "],\"dictionaryEntryProperty\":["
                + String.join(",", properties) + "]}");
    }

    /**
     * Embeds the entry's and the SQL type's full JSON as the server currently lists them.
     */
    static String cacheQuery(String entry, String query) throws Exception {
        return "{\"version\":\"1.0.0\",\"query\":" + quote(query) + ",\"dictionaryEntryDetail\":" + entry(entry)
                + ",\"dataSourceTypes\":[" + sqlTypeObject() + "]}";
    }

    /** Starts an acquisition of the data source and waits for its end: the job's status and message. */
    static String acquire(String dataSource) throws Exception {
        Answer started = call("POST", "/data_sources/" + dataSource + "/jobs", null);
        assertEquals(200, started.status, started.body);
        // The job id runs from after "jobId":" to the first "," in the whole body, so jobId must
        // come before any other field boundary in the answer.
        String job = started.body.substring(started.body.indexOf("\"jobId\":\"") + 9, started.body.indexOf("\",\""));
        // Polls once a second for at most 120 tries, about two minutes; COMPLETED and FAILED both
        // end the wait and return the status body with its message.
        for (int i = 0; i < 120; i++) {
            String status = call("GET", "/data_sources/" + dataSource + "/jobs/" + job, null).body;
            if (status.contains("\"COMPLETED\"") || status.contains("\"FAILED\"")) {
                return status;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("acquisition " + job + " of " + dataSource + " did not end");
    }

    @Test
    @Order(1)
    // locking and exporting content need the licence, which this installation has not
    void schemesAreCreatedEditedLockedAndExported() throws Exception {
        // Built once and reused: with a changed name for the duplicate, and with a uuid and a new
        // pretty name for the edit.
        String body = "{\"name\":\"" + SCHEME + "\",\"prettyName\":\"Inventory " + SUFFIX + "\",\"version\":" + VERSION + "}";
        Answer created = call("POST", "/schemes", body);
        assertEquals(201, created.status, created.body);
        // The second scheme has another name but the same pretty name, which the server refuses
        // naming the display name.
        assertTrue(call("POST", "/schemes", body.replace(SCHEME, SCHEME + "_2")).body.contains("display name"));
        String uuid = field(call("GET", "/schemes?name=" + SCHEME, null).body, SCHEME, "uuid");
        // Only the pretty name holds "Inventory", since SCHEME starts with lowercase "it_inv_";
        // the uuid is put first by replacing the first brace.
        String edited = body.replace("Inventory", "Edited inventory").replaceFirst("\\{", "{\"uuid\":\"" + uuid + "\",");
        assertEquals(201, call("PUT", "/schemes/" + uuid, edited).status);
        assertTrue(call("GET", "/schemes?name=" + SCHEME, null).body.contains("Edited inventory " + SUFFIX));
        assertTrue(call("PUT", "/schemes/" + uuid + "/lock", null).body.contains("Missing license"));
        assertTrue(call("POST", "/schemes/export?fileName=" + SCHEME, "{\"uuidList\":[\"" + uuid + "\"]}").body.contains("Missing license"));
        // Uses the key uuidScheme and the edited pretty name, the shape later type and entry
        // bodies embed.
        scheme = "{\"uuidScheme\":\"" + uuid + "\",\"name\":\"" + SCHEME + "\",\"prettyName\":\"Edited inventory " + SUFFIX + "\",\"version\":" + VERSION + "}";
    }

    @Test
    @Order(2)
    void dictionaryEntriesReferenceEachOtherAndTurnAcquisitionOnAndOff() throws Exception {
        String text = "\"attributeType\":\"String\",\"stringLength\":64";
        // host's natural key is its name; serial is not a key and so nullable.
        assertEquals(201, createEntry("host", "\"name\"", property("name", text, true), property("serial", text, false)).status);
        String host = uuid(entry("host"));
        // volume is keyed by its name together with the host reference, which points at host by
        // referenceTypeUuid.
        Answer volume = createEntry("volume", "\"name\",\"host\"", property("name", text, true),
                property("size_mb", "\"attributeType\":\"Long\"", false), property("host", "\"referenceTypeUuid\":\"" + host + "\"", true));
        assertEquals(201, volume.status, volume.body);
        String volumeUuid = uuid(entry("volume"));
        assertTrue(call("GET", "/dictionary_entries/" + host + "/acquisition_enabled_references", null).body.contains("volume"));
        // Disabling host's acquisition makes volume list it as a disabled reference, and a second
        // disable answers "already disabled".
        assertEquals(200, call("PUT", "/dictionary_entries/" + host + "/disable_acquisition", null).status);
        assertTrue(call("GET", "/dictionary_entries/" + volumeUuid + "/acquisition_disabled_references", null).body.contains("host"));
        assertTrue(call("PUT", "/dictionary_entries/" + host + "/disable_acquisition", null).body.contains("already disabled"));
        // Acquisition is turned back on so test 4 fills host's cache table.
        assertEquals(200, call("PUT", "/dictionary_entries/" + host + "/enable_acquisition", null).status);
        assertTrue(call("PUT", "/dictionary_entries/" + host + "/lock", null).body.contains("Missing license"));
        assertTrue(call("POST", "/dictionary_entries/export?fileName=host", "{\"uuidList\":[\"" + host + "\"]}").body.contains("Missing license"));
    }

    @Test
    @Order(3)
    void dataSourceTypesReadTheSourceThroughTheirCacheQueries() throws Exception {
        // The SQL type reads MariaDB through the MYSQL driver; schemeDetail ties it to this test's
        // scheme.
        Answer sql = call("POST", "/data_source_types", "{\"productType\":\"InventoryDB_" + SUFFIX + "\",\"productVersion\":\"1.0\","
                + "\"method\":\"SQL\",\"driverName\":\"MYSQL\",\"defaultPort\":3306,\"defaultIntervalInMinutes\":30,"
                + "\"version\":" + VERSION + ",\"schemeDetail\":" + scheme + "}");
        assertEquals(201, sql.status, sql.body);
        sqlType = uuid(sqlTypeObject());
        String script = "{\"productType\":\"InventoryScript_" + SUFFIX + "\",\"productVersion\":\"1.0\",\"method\":\"SCRIPT\","
                + "\"language\":\"PERL\",\"defaultIntervalInMinutes\":60,\"defaultTimeoutInMinutes\":5,\"version\":" + VERSION
                + ",\"schemeDetail\":" + scheme + ",\"script\":" + quote(resource("inventory.pl")) + ",\"parameters\":["
                + "{\"name\":\"Hosts\",\"mandatory\":true,\"type\":\"String\"},"
                + "{\"name\":\"VolumeSizeMb\",\"mandatory\":false,\"type\":\"Integer\",\"defaultValue\":\"100\"}]}";
        // The script parameter endpoint refuses Perl scripts, while the type itself is still
        // created with its parameters.
        assertTrue(call("POST", "/data_source_types/script_parameter", script).body.contains("not supported for Perl"));
        assertEquals(201, call("POST", "/data_source_types", script).status);
        scriptType = uuid(one("/data_source_types", "productType", "InventoryScript_" + SUFFIX));

        // a cache query is tested on a data source of its type
        assertEquals(200, call("POST", "/data_sources/type/" + sqlType, database()).status);
        // Three columns for host's two properties plus id; the bad query drops serial and its
        // column count no longer matches.
        String goodQuery = "SELECT id, name, serial FROM inventory_src.host";
        String test = "{\"cacheQueryRepresentation\":" + cacheQuery("host", goodQuery) + ",\"dataSourceType\":"
                + sqlTypeObject() + "}";
        assertEquals(200, call("POST", "/cache_queries/test_cache_query", test).status);
        Answer bad = call("POST", "/cache_queries/test_cache_query", test.replace(goodQuery, "SELECT id, name FROM inventory_src.host"));
        assertTrue(bad.body.contains("does not match with the number of columns"), bad.body);
        assertEquals(201, call("POST", "/cache_queries", cacheQuery("host", goodQuery)).status);
        // volume's query reads its host reference as the column host_id next to id and its two
        // other properties.
        assertEquals(201, call("POST", "/cache_queries", cacheQuery("volume", "SELECT id, name, size_mb, host_id FROM inventory_src.volume")).status);
        // Splitting on "key" and subtracting one counts the occurrences: two cache queries give
        // three pieces, so 2.
        assertEquals(2, call("GET", "/data_source_types/" + sqlType, null).body.split("\"key\"").length - 1);
        // A cache query is named "entry - productType productVersion".
        assertTrue(call("GET", "/cache_queries", null).body.contains("\"name\":\"volume - InventoryDB_" + SUFFIX + " 1.0\""));
        String volume = uuid(entry("volume"));
        assertTrue(call("GET", "/cache_queries/" + volume + "/cache_table", null).body.contains("host_id"));
        assertTrue(call("PUT", "/data_source_types/" + sqlType + "/lock", null).body.contains("Missing license"));
    }

    @Test
    @Order(4)
    void dataSourcesFillTheCacheTables() throws Exception {
        // Port and credentials are unused placeholders; Hosts lists delta and epsilon, and
        // VolumeSizeMb 300 overrides the default 100.
        assertEquals(200, call("POST", "/data_sources/type/" + scriptType, "{\"name\":\"script_" + SUFFIX + "\",\"ip\":\"localhost\","
                + "\"port\":1,\"userName\":\"none\",\"password\":\"none\",\"interval\":60,\"timeout\":5,\"parameters\":["
                + "{\"parameterName\":\"Hosts\",\"value\":\"delta,epsilon\"},{\"parameterName\":\"VolumeSizeMb\",\"value\":\"300\"}]}").status);
        // The database source runs before the script, and both acquisitions must complete.
        assertTrue(acquire("db_" + SUFFIX).contains("\"COMPLETED\""));
        assertTrue(acquire("script_" + SUFFIX).contains("\"COMPLETED\""));
        String volumes = call("GET", "/dictionary_entries/" + uuid(entry("volume")) + "/inventory_data?maxRows=10&endRowNumber=10", null).body;
        // Expects five volume rows in total over both sources, among them vol_b1 and vol_epsilon.
        assertTrue(volumes.contains("\"totalRecords\":5") && volumes.contains("vol_b1") && volumes.contains("vol_epsilon"), volumes);
        assertEquals(200, call("POST", "/data_sources/db_" + SUFFIX + "/wait_for_acqusition", null).status);
        assertTrue(call("GET", "/data_sources/key_values", null).body.contains("script_" + SUFFIX));
        assertTrue(call("GET", "/data_sources/type/" + sqlType + "/jobs", null).body.contains("\"COMPLETED\""));

        // With port 1 the next acquisition must fail with "Connection refused".
        assertEquals(200, call("PUT", "/data_sources/db_" + SUFFIX, database().replace("\"port\":" + WfaServer.conf("DB_PORT"), "\"port\":1")).status);
        String unreachable = acquire("db_" + SUFFIX);
        assertTrue(unreachable.contains("\"FAILED\"") && unreachable.contains("Connection refused"), unreachable);
    }

    /** the innermost JSON object of body around the first place of text */
    static String enclosing(String body, String text) {
        // Same brace counting as one(), starting at the nearest opening brace before the first
        // place of text.
        int start = body.lastIndexOf('{', body.indexOf(text));
        int end = start;
        for (int depth = 0; end == start || depth > 0; end++) {
            depth += body.charAt(end) == '{' ? 1 : body.charAt(end) == '}' ? -1 : 0;
        }
        return body.substring(start, end);
    }

    /**
     * rest is raw JSON fields joined after the common name, certification and version.
     */
    static String object(String name, String rest) throws Exception {
        return "{\"name\":" + quote(name) + ",\"certification\":\"NONE\",\"version\":" + VERSION + "," + rest + "}";
    }

    @Test
    @Order(5)
    // the scheme was created at run time: its rows are read through the restricted data source all the same
    void filtersAndFindersSelectTheAcquiredRows() throws Exception {
        // ${prefix} is filled from the prefix query parameter: prefix=b gives LIKE 'b%', so beta
        // matches and alpha does not.
        String filter = object("it_hosts_" + SUFFIX, "\"dictionaryEntry\":" + entry("host") + ",\"filterType\":\"SQL\",\"query\":"
                + quote("SELECT host.name, host.serial FROM " + SCHEME + ".host AS host WHERE host.name LIKE '${prefix}%'")
                + ",\"parameter\":[{\"name\":\"prefix\",\"label\":\"Prefix\",\"parameterType\":\"STRING\"}]");
        // The server derives the returned attributes from the SELECT columns of the query.
        assertEquals("{\"returnedAttributes\":[\"name\",\"serial\"]}", call("POST", "/filters/return_attribute", filter).body);
        // Inserts the returned attributes before the final closing brace, which "}$" anchors to
        // the body's end.
        filter = filter.replaceFirst("}$", ",\"returnedAttribute\":[\"name\",\"serial\"]}");
        String beta = call("POST", "/filters/test_filter?prefix=b", filter).body;
        assertTrue(beta.contains("\"beta\"") && !beta.contains("\"alpha\""), beta);
        // host.owner is not a column of the cache table, so the answer is 400 with the database's
        // message.
        Answer missing = call("POST", "/filters/return_attribute", filter.replace("host.serial", "host.owner"));
        assertTrue(missing.status == 400 && missing.body.contains("Unknown column 'host.owner'"), missing.body);
        assertEquals(201, call("POST", "/filters", filter).status);
        String saved = one("/filters/details", "name", "it_hosts_" + SUFFIX);
        // The parameter object is cut from the saved filter, so it carries what the server stored
        // for it.
        String parameter = enclosing(saved, "\"name\":\"prefix\"");

        String finder = object("it_finder_" + SUFFIX, "\"dictionaryEntry\":" + entry("host") + ",\"filter\":[" + saved + "],"
                + "\"attribute\":[{\"filter\":" + saved + ",\"columnName\":\"name\",\"alias\":\"name\",\"sortingOrder\":\"DESCENDING\"}],"
                + "\"parameter\":[" + parameter + "]");
        // An empty prefix gives LIKE '%', matching every host; sorted by name descending, gamma
        // comes before epsilon, delta, beta and alpha, so it is row 1.
        assertTrue(call("POST", "/finders/test_finder?prefix=", finder).body.contains("[{\"selected\":true,\"cell\":[{\"key\":\"#\",\"value\":\"1\"},"
                + "{\"key\":\"name\",\"value\":\"gamma\"}]}"));
        assertEquals(201, call("POST", "/finders", finder).status);
        finder = one("/finders/details", "name", "it_finder_" + SUFFIX);
        // an edit sent to another object's path is refused, not saved to the object its body names
        assertEquals(400, call("PUT", "/filters/" + uuid(finder), saved).status);
        // The saved finder runs by uuid; prefix d leaves delta.
        assertTrue(call("GET", "/finders/" + uuid(finder) + "/test?prefix=d", null).body.contains("\"delta\""));
        // The body stops after "parameterValues":, so each call appends its own values object and
        // the closing braces.
        String selector = "{\"resourceSelector\":{\"finder\":" + finder + ",\"resourceSelectorType\":\"ABORT\",\"dictionary-entry\":"
                + entry("host") + ",\"filter-parameter-value\":[{\"parameter\":" + parameter + ",\"value\":\"$Prefix\"}],"
                + "\"natural-key-value\":[{\"attribute\":\"name\",\"value\":\"$Host\"}]},\"maxReturnRows\":10,\"parameterValues\":";
        String selected = call("POST", "/finders/test_resource_selector", selector + "{\"prefix\":\"\",\"name\":\"beta\"}}").body;
        assertTrue(selected.contains("\"beta\"") && !selected.contains("\"gamma\""), selected);
        // Without a value for name the natural key of the selector stays unfilled.
        assertTrue(call("POST", "/finders/test_resource_selector", selector + "{\"prefix\":\"\"}}").body
                .contains("Missing value for natural key attribute"));

        // the finders' log, zipped for download, holds the finder's run
        String download = call("GET", "/finders/download_logs", null).body;
        // The download answer holds a path starting at /log-download/ and ending before its last
        // quote; it is fetched with a plain URL request.
        String log = "";
        try (ZipInputStream zip = new ZipInputStream(new URL("http://localhost:" + WfaServer.conf("HTTP_PORT")
                + download.substring(download.indexOf("/log-download/"), download.lastIndexOf('"'))).openStream())) {
            for (ZipEntry file = zip.getNextEntry(); file != null; file = zip.getNextEntry()) {
                // Only the wfa_finders.log entry is read; the scanner reads from the zip stream,
                // which ends at the current entry's end.
                log += file.getName().equals("wfa_finders.log") ? new Scanner(zip, "UTF-8").useDelimiter("\\A").next() : "";
            }
        }
        assertTrue(log.contains("Finder 'it_finder_" + SUFFIX + "' successfully executed"), log);
    }

    @Test
    @Order(6)
    // a workflow defines a host by a policy and belongs to a category with a user and an LDAP group
    void policiesAndCategoriesOfAWorkflow() throws Exception {
        String host = entry("host");
        // The policy gives serial the expression 'SN-9'; the property's JSON is cut from the host
        // entry by its name.
        String policy = object("it_policy_" + SUFFIX, "\"dictionaryEntryDetail\":" + host + ",\"policy-properties\":[{\"value\":\"'SN-9'\","
                + "\"dictionaryEntryProperty\":" + enclosing(host, "\"name\":\"serial\"") + "}]");
        assertEquals(201, call("POST", "/policies", policy).status);
        String policyUuid = field(call("GET", "/policies", null).body, "it_policy_" + SUFFIX, "uuid");
        assertTrue(call("GET", "/policies/" + policyUuid, null).body.contains("'SN-9'"));
        assertEquals(201, call("POST", "/commands", object("it_host_command_" + SUFFIX, "\"type\":\"STANDARD\",\"timeoutInSeconds\":60,"
                + "\"stringRepresentation\":\"HostName\",\"parameter-definitions\":[{\"name\":\"HostName\",\"type\":\"String\","
                + "\"mandatory\":true}],\"parameter-mappings\":[{\"objectName\":\"Host\",\"parameterName\":\"HostName\",\"attribute\":"
                + "\"name\",\"type\":" + host + "}],\"command-implementations\":[{\"command\":\"print 1;\",\"commandLanguage\":\"PERL\"}]")).status);
        // The command's full details are fetched by uuid and embedded as the workflow command
        // definition.
        String command = call("GET", "/commands/" + field(call("GET", "/commands", null).body, "it_host_command_" + SUFFIX, "uuid"), null).body;
        // The policy is reduced to its id: the regex keeps {"id":N and drops the rest, e.g.
        // {"id":42,"name":... becomes {"id":42, which the appended name and dictionaryEntry then
        // close. The object host1 gets its name from the expression 'h1'.
        String workflow = "{\"workflowDetailRepresentation\":" + object("it_policy_workflow_" + SUFFIX, "\"customHttpMethodType\":\"NA\","
                + "\"userInputGroups\":[],\"returnParameters\":[],\"workflowCommand\":[{\"commandAlias\":\"h\",\"commandDefinition\":"
                + command + "}],\"row\":[{\"executionCondition\":{\"type\":\"Always\"},\"command-detail\":[{\"workflowCommandAlias\":\"h\","
                + "\"failureStrategy\":\"ABORT\",\"executionCondition_commandDetails\":{\"type\":\"Always\"},\"commandMappedObjects\":"
                + "[{\"objectName\":\"Host\",\"variableName\":\"host1\",\"dictionary-entry\":" + host + ",\"define-object\":{\"policy\":"
                + call("GET", "/policies/" + policyUuid, null).body.replaceAll("^(\\{\"id\":\\d+).*", "$1")
                + ",\"name\":\"it_policy_" + SUFFIX + "\",\"dictionaryEntry\":" + host + "},\"define-object-property-value\":[{\"refrenceType\":\"ExpressionValue\",\"value\":\"'h1'\","
                + "\"dictionary_entry_property\":" + enclosing(host, "\"name\":\"name\"") + "}]}}]}]}]") + "}";
        Answer created = call("POST", "/workflows", workflow);
        assertEquals(201, created.status, created.body);
        // The policy reports exactly one related workflow, the one just created.
        assertEquals("{\"relatedWorkflows\":[\"it_policy_workflow_" + SUFFIX + "\"]}", call("GET", "/policies/related_workflows/" + policyUuid, null).body);
        assertTrue(call("PUT", "/policies/" + policyUuid + "/lock", null).body.contains("Missing license"));

        // a category of the workflow, an operator and an LDAP group; the members list their category
        String name = "it_category_" + SUFFIX;
        assertEquals(201, call("POST", "/users", "{\"name\":\"catop_" + SUFFIX + "\",\"password\":\"Oper-pass1!\",\"roleType\":\"Operator\"}").status);
        assertEquals(201, call("POST", "/ldap_groups", "{\"name\":\"Cat " + SUFFIX + "\",\"roleType\":\"Operator\"}").status);
        // The user's full JSON, the group cut from the group list by its name, and the workflow
        // header are the category's members.
        String category = object(name, "\"usedForAuthorization\":true,\"users\":[" + call("GET", "/users/catop_" + SUFFIX, null).body
                + "],\"groups\":[" + enclosing(call("GET", "/ldap_groups", null).body, "\"Cat " + SUFFIX + "\"") + "],\"workflowHeaders\":["
                + one("/workflows/workflow_header", "name", "it_policy_workflow_" + SUFFIX) + "]");
        assertEquals(201, call("POST", "/categories", category).status);
        String categoryUuid = field(call("GET", "/categories", null).body, name, "uuid");
        String stored = call("GET", "/categories/" + categoryUuid, null).body;
        // Four pieces mean three occurrences of the category in the stored members' category
        // lists.
        assertEquals(4, stored.split("\"categories\":\\[\"" + name + "\"]").length, stored);
        // a group given the category when it is made lists it
        assertEquals(201, call("POST", "/ldap_groups", "{\"name\":\"Cat2 " + SUFFIX + "\",\"roleType\":\"Approver\",\"categories\":[" + quote(name) + "]}").status);
        assertTrue(call("GET", "/ldap_groups/Cat2%20" + SUFFIX, null).body.contains("\"categories\":[" + quote(name) + "]"));
        // A category with an empty name is refused.
        assertEquals(400, call("POST", "/categories", category.replace(quote(name), "\"\"")).status);
        // The edit puts the uuid first and empties the users with a lazy match that ends at
        // "groups".
        assertEquals(201, call("PUT", "/categories/" + categoryUuid, category.replaceFirst("\\{", "{\"uuid\":\"" + categoryUuid + "\",")
                .replaceFirst("\"users\":\\[.*?],\"groups\"", "\"users\":[],\"groups\"")).status);
        assertTrue(call("GET", "/categories/" + categoryUuid, null).body.contains("\"users\":[]"));
        assertEquals(200, call("DELETE", "/categories/" + categoryUuid, null).status);

        // the policy's values stay in the workflow that used it
        assertEquals(200, call("DELETE", "/policies/" + policyUuid, null).status);
        // After the delete the policy is gone, so its related workflows answer 404.
        assertEquals(404, call("GET", "/policies/related_workflows/" + policyUuid, null).status);
        String details = call("GET", "/workflows/" + uuid(created.body) + "/details", null).body;
        // The workflow keeps its value 'h1' while its policy reference is null.
        assertTrue(details.contains("\"policy\":null") && details.contains("'h1'"), details);
        assertEquals(200, call("POST", "/schemes/reset_scheme/" + SCHEME, null).status);
    }

    @Test
    @Order(7)
    void hiddenContentIsReadableAndItsWritesNeedTheLicence() throws Exception {
        // The hidden endpoints read the scheme, entries and type created above.
        String schemeUuid = field(call("GET", "/hidden/schemes?name=" + SCHEME, null).body, SCHEME, "uuid");
        assertTrue(call("GET", "/hidden/schemes/" + schemeUuid, null).body.contains(SCHEME));
        assertTrue(call("GET", "/hidden/dictionary_entries?scheme_name=" + SCHEME, null).body.contains("\"size_mb\""));
        assertTrue(call("GET", "/hidden/data_source_types/" + sqlType, null).body.contains("InventoryDB_" + SUFFIX));
        // Deleting through the hidden path needs the licence.
        assertTrue(call("DELETE", "/hidden/data_source_types/" + sqlType, null).body.contains("Missing license"));
    }

    @Test
    @Order(8)
    // the delete removes each data source with its job configurations, and the database their executions; one is
    // made from an XML body and answered in XML
    void dataSourcesAreDeletedWithTheirAcquisitions() throws Exception {
        // Sent through WfaServer.call with the admin credentials and the /rest prefix, with an XML
        // body and an Accept header pair.
        Answer xml = WfaServer.call("POST", "/rest/data_sources/type/" + sqlType, WfaServer.conf("WFA_ADMIN_USER"),
                WfaServer.conf("WFA_ADMIN_PASSWORD"), "application/xml", "<dataSource name=\"xml_" + SUFFIX + "\"><ip>localhost</ip>"
                + "<port>1</port><userName>u</userName><password>p</password><interval>30</interval></dataSource>", "Accept", "application/xml");
        assertTrue(xml.status == 200 && xml.body.contains("<dataSource xmlns:atom"), xml.body);
        // The three data sources made in tests 3, 4 and just above.
        for (String name : new String[] {"db_" + SUFFIX, "script_" + SUFFIX, "xml_" + SUFFIX}) {
            // a new data source's first acquisition starts at once; while it runs the delete answers "Please Try Later"
            Answer deleted = call("DELETE", "/data_sources/" + name, null);
            // Retries the delete once a second, at most 60 times, while the answer reports a job
            // in progress.
            for (int i = 0; i < 60 && deleted.body.contains("Job In Progress"); i++) {
                Thread.sleep(1000);
                deleted = call("DELETE", "/data_sources/" + name, null);
            }
            assertEquals(204, deleted.status, deleted.body);
            // A second delete of the same name reports it was not found.
            assertTrue(call("DELETE", "/data_sources/" + name, null).body.contains("was not found"));
            // Reads wfa.job_configuration directly: no job configuration of the deleted source may
            // remain.
            try (Connection connection = admin(); PreparedStatement jobs = connection.prepareStatement(
                    "SELECT COUNT(*) FROM wfa.job_configuration WHERE data_source_name = ?")) {
                jobs.setString(1, name);
                ResultSet count = jobs.executeQuery();
                assertTrue(count.next() && count.getInt(1) == 0, name);
            }
        }
    }
}
