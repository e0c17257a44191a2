/*
 * Talks AMF to the /graniteamf/amf endpoint as the Flex UI does. send wraps any Flex message in an
 * AMF0 envelope, posts it, and keeps the session cookie for later posts. It returns either the
 * answer's body or an "ERROR code: text" string. login sends a LOGIN command, so calls that follow
 * run as that user in one HTTP session. call builds a remoting message for a destination and
 * operation. Tests create entities named with RUN, read them back through the facades, and
 * cross-check some results over REST, in the database or in the server log.
 */
package com.soltevo.wfa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandCredentialMatchType;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandHeader;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.ConnectionProtocol;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.PlatformDetails;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.entity.SearchResult;
import com.soltevo.wfa.common.persistence.SnmpConfiguration;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DriverType;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.job.WorkflowJobConfig;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.filter.ParameterType;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeType;
import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.ldap.LdapConfigurationDto;
import com.soltevo.wfa.ldap.config.LdapServer;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackMemberInfo;
import com.soltevo.wfa.ui.domain.inventory.InventoryData;
import com.soltevo.wfa.store.StoreConfigurationDto;
import com.soltevo.wfa.store.StorePack;
import com.soltevo.wfa.store.search.StoreSearchResult;
import com.soltevo.wfa.ui.domain.log.PersistedLogEvent;
import com.soltevo.wfa.ui.domain.server.configuration.ServerConfigurationDto;
import com.soltevo.wfa.ui.domain.workflow.Workflow;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.UUID;

import org.granite.config.GraniteConfig;
import org.granite.config.flex.ServicesConfig;
import org.granite.context.SimpleGraniteContext;
import org.granite.messaging.amf.AMF0Body;
import org.granite.messaging.amf.AMF0Message;
import org.granite.messaging.amf.AMF3Object;
import org.granite.messaging.amf.io.AMF0Deserializer;
import org.granite.messaging.amf.io.AMF0Serializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Flex UI's calls of the GraniteDS destinations, made with granite-core's own AMF classes: a login, then
 * remoting messages in the same HTTP session; an error answers with its WFA.* code.
 */
class FlexFacadesIT {

    /**
     * The current millis in base 36, so each run names its entities differently; for example, 1000
     * gives "rs".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * The name=value part of the last Set-Cookie, sent with each later post; it is null until the
     * first answer sets it.
     */
    private String cookie;

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
        // Creates a Granite context for the current thread from empty configuration objects and
        // attributes before any AMF message is serialized.
        SimpleGraniteContext.createThreadIntance(new GraniteConfig(null, null, null, null),
                new ServicesConfig(null, null, false), new HashMap<String, Object>());
    }

    private void login(String user, String password) throws Exception {
        // Clearing the cookie first makes this login open a new session rather than reuse the
        // previous user's.
        cookie = null;
        CommandMessage login = new CommandMessage();
        login.setOperation(CommandMessage.LOGIN_OPERATION);
        // The LOGIN body is user:password in Base64, and the answer's body must be the string
        // success.
        login.setBody(Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        assertEquals("success", send(login));
    }

    /** saveEntity of a ServerBaseEntityFacade destination, then getById of the id it answers */
    @SuppressWarnings("unchecked")
    private <T extends BaseEntity> T saved(String destination, T entity) throws Exception {
        // saveEntity answers the new id as an Integer; otherwise the assertion shows what came
        // back, such as an ERROR string. The entity is then reloaded by getById, so the test holds
        // what the server stored.
        Object id = call(destination, "saveEntity", entity);
        assertTrue(id instanceof Integer, destination + ": " + id);
        return (T) call(destination, "getById", id);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theDesignerFacadesSaveTheirEntitiesAndReadThemBack() throws Exception {
        login(WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"));
        Scheme scheme = new Scheme();
        scheme.setName("amf" + RUN);
        scheme.setSchemeType(SchemeType.READ_ONLY);
        // Each entity is replaced by its saved copy, so later references carry ids the server
        // assigned.
        scheme = saved("SchemeFacade", scheme);
        DictionaryEntry volume = new DictionaryEntry();
        volume.setName("volume");
        volume.setScheme(scheme);
        ObjectAttribute name = new ObjectAttribute("name", AttributeType.String, true);
        name.setNullable(false);
        volume.getDictionaryEntryProperties().add(name);
        // addDictionaryEntry takes the entry and false and answers its id; the entry is reloaded
        // to hold the stored version.
        int volumeId = (Integer) call("ServerDictionaryEntryFacade", "addDictionaryEntry", volume, false);
        volume = (DictionaryEntry) call("ServerDictionaryEntryFacade", "getById", volumeId);

        // resetting the scheme makes its cache tables, which the inventory reads
        assertNull(call("ExecutionFacade", "resetScheme", scheme.getName()));
        // No database is named in the URL because the rows go into the scheme's own database,
        // amf+RUN.
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:mariadb://" + WfaServer.conf("DB_HOST") + ":"
                + WfaServer.conf("DB_PORT") + "/", WfaServer.conf("WFA_DB_USER"), WfaServer.conf("WFA_DB_PASSWORD"))) {
            db.createStatement().executeUpdate("INSERT INTO amf" + RUN + ".volume (name) VALUES ('vol0'), ('vol1'), ('vol2')");
        }
        // The arguments are the entry id, 10, start row 1 and end row 3. The first row returned is
        // vol1, the second one inserted, while the total still counts all three.
        InventoryData inventory = (InventoryData) call("InventoryFacade", "getInventoryData", volumeId, 10, 1, 3);
        assertEquals("3 vol1", inventory.getTotalRecords() + " " + inventory.getData().get(0).get("name"));
        // An end row below the start row is refused with a WFA.General error.
        assertEquals("ERROR WFA.General: Invalid end row number. It should be greater than or equal to startRowNumber.",
                call("InventoryFacade", "getInventoryData", volumeId, 10, 2, 1));

        // the sets of these entities come as HashSets: HashSet2TreeSetConverter makes them the sorted sets they are mapped as
        SqlDataProviderType type = new SqlDataProviderType();
        type.setName("amf");
        type.setProductType("amf" + RUN);
        type.setProductVersion("1");
        type.setScheme(scheme);
        type.setDriverType(DriverType.MYSQL);
        type.setMethod(DataProviderMethod.SQL);
        type = saved("DataProviderTypeFacade", type);
        CacheQuery query = new CacheQuery();
        query.setQuery("SELECT 'vol0' AS name");
        query.setDictionaryEntry(volume);
        query.getDataProviderTypes().add(type);
        // Reading back the first provider type of the saved query shows the set survived the round
        // trip.
        assertEquals("amf" + RUN, saved("CacheQueryFacade", query).getDataProviderTypes().iterator().next().getProductType());
        Filter filter = new Filter();
        filter.setName("by name");
        filter.setDictionaryEntry(volume);
        // ${name} is filled from the parameter added next.
        filter.setQuery("SELECT name FROM amf" + RUN + ".volume WHERE name = '${name}'");
        filter.getParameters().add(new Parameter("name", "Name", ParameterType.STRING));
        filter = saved("ServerFilterFacade", filter);
        // The server answers [name] as the returned attributes, the query's only selected column,
        // and keeps the parameter.
        assertEquals("[name] name", filter.getReturnedAttributes() + " " + filter.getParameters().iterator().next().getName());
        Policy policy = new Policy();
        policy.setName("amf" + RUN);
        policy.setDictionaryEntry(volume);
        // A new policy is used by no workflow, so the related workflows are an empty list.
        assertEquals(Collections.emptyList(), call("ServerPoliciesFacade", "getRelatedWorkflows", saved("ServerPoliciesFacade", policy).getId()));

        CommandDefinition command = new CommandDefinition();
        command.setName("amf" + RUN);
        command.setStringRepresentation("'amf'");
        CommandImplementation perl = new CommandImplementation();
        perl.setCommandLanguage(ScriptLanguage.PERL);
        perl.setCommand("print 'amf';");
        command.getCommandImplementations().add(perl);
        // The Perl implementation's text must survive saving and reloading the command.
        assertEquals("print 'amf';", saved("ServerCommandFacade", command).getCommandImplementations().iterator().next().getCommand());
        // The command headers list must include the new command by name.
        assertTrue(((List<CommandHeader>) call("ServerCommandFacade", "getCommandHeaders")).stream().anyMatch(h -> h.getName().equals("amf" + RUN)));

        RemoteSystemType system = new RemoteSystemType();
        system.setName("amf" + RUN);
        system.setConnectionProtocol(ConnectionProtocol.HttpOnly);
        system.setConnectivityScript("");
        CommandCredential credential = new CommandCredential();
        // The credential matches hosts by the pattern amf+RUN followed by anything, and is tied to
        // the remote system type saved just below.
        credential.setIp("amf" + RUN + ".*");
        credential.setMatchType(CommandCredentialMatchType.PATTERN);
        credential.setType(ConnectionType.OTHER);
        credential.setRemoteSystemType(saved("RemoteSystemTypeFacade", system));
        credential.setUserName("amf");
        credential.setPassword("amf");
        assertNull(call("ExecutionFacade", "addCredentials", credential));
        // The credentials come back as XML text; this one appears with its pattern, its match
        // type, an empty name and the remote system type's name as type.
        assertTrue(String.valueOf(call("ExecutionFacade", "getAllCredentials")).contains("ip=\"amf" + RUN + ".*\" match=\"Pattern\" name=\"\" type=\"amf" + RUN + "\""));

        Pack pack = new Pack();
        pack.setName("amf" + RUN);
        pack.setAuthor("amf");
        pack.setDescription("amf");
        pack = saved("PackFacade", pack);
        // The scheme is added to the pack by id and class name, and the pack's members must then
        // list it.
        assertNull(call("PackFacade", "addEntityToPack", scheme.getId(), "Scheme", pack.getId()));
        assertTrue(((Collection<PackMemberInfo>) call("PackFacade", "getMembersOfPack", pack.getId())).stream()
                .anyMatch(m -> m.getName().equals("amf" + RUN) && m.getClassName().equals("Scheme")));
        // Without a licence, exporting the scheme as a DAR fails with WFA.License.
        assertEquals("ERROR WFA.License: Missing license", call("DARFacade", "createDarForDownload", scheme.getUuid()));
        // Three arbitrary bytes are not a readable DAR, so the import fails with WFA.Dar.
        assertTrue(String.valueOf(call("DARFacade", "importDarBytes", new byte[] {1, 2, 3})).startsWith("ERROR WFA.Dar: Failed to read"));
        assertTrue(String.valueOf(call("DARFacade", "getProductSoftwareVersion")).matches("\\d+(\\.\\d+)+"));
        // A SCHEMES search for amf+RUN must find exactly this scheme; id and name are joined for
        // each result.
        assertEquals(scheme.getId() + " amf" + RUN, ((List<SearchResult>) call("SearchFacade", "search", "amf" + RUN, "SCHEMES")).stream()
                .map(r -> r.getId() + " " + r.getName()).collect(Collectors.joining(",")));
        // An empty function definition evaluates 1 + 2 and answers the text 3.
        assertEquals("3", call("TesterFacade", "testFunctionsExpression", new FunctionDefinition(), "1 + 2"));
    }

    @Test
    void aWorkflowSavedOverAmfRunsNowAndAScheduleGetsItsCronTimes() throws Exception {
        login(WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"));
        Workflow workflow = new Workflow();
        workflow.setName("amf" + RUN);
        int workflowId = (Integer) call("ServerWorkflowFacade", "saveWorkflow", workflow);
        assertEquals("amf" + RUN, ((Workflow) call("ServerWorkflowFacade", "getWorkflow", workflowId)).getName());
        // Runs the saved workflow now with no inputs, false and a comment, and answers the new
        // execution id.
        int executionId = (Integer) call("WorkflowJobsFacade", "executeNow", workflowId, new HashMap<String, String>(), false, "amf " + RUN);
        // the latest executions first, at most 10
        assertTrue(String.valueOf(call("ServerWorkflowFacade", "getAllWorkflowExecutions", 10)).matches("(?s).* id=\"" + executionId
                + "\" [^>]*name=\"amf" + RUN + "\" [^>]*workflowExecutionComment=\"amf " + RUN + "\"/>.*"));
        WorkflowJobConfig jobs = (WorkflowJobConfig) call("WorkflowJobsFacade", "getWorkflowJobConfig");
        // The job configuration just read is saved back unchanged, which must answer null.
        assertNull(call("WorkflowJobsFacade", "setWorkflowJobConfig", jobs));
        // The execution holds no reservations: an empty rows element once the XML declaration is
        // stripped.
        assertEquals("<rows/>", String.valueOf(call("ServerReservationsFacade", "getAllReservations", executionId)).replaceAll("<\\?xml[^>]*>", ""));
        assertNull(call("ServerReservationsFacade", "removeReservationsForJobExecution", executionId));
        // Removing reservation -1 fails with WFA.General naming that id.
        assertEquals("ERROR WFA.General: No Reservation found for id: '-1'", call("ServerReservationsFacade", "removeReservation", -1));

        // Mondays at 03:00: the cron fields travel, the Quartz expression made of them does not
        CronJobSchedule schedule = new CronJobSchedule();
        // Seconds 0, minutes 0, hour 3, days of month ?, every month, weekday MON.
        schedule.setScheduleName("amf" + RUN);
        schedule.setSeconds("0");
        schedule.setMinutes("0");
        schedule.setHours("3");
        schedule.setDaysOfMonth("?");
        schedule.setMonths("*");
        schedule.setDaysOfWeek("MON");
        int scheduleId = (Integer) call("ScheduleAssociationFacade", "saveWorkflowSchedule", schedule);
        assertTrue(String.valueOf(call("ScheduleAssociationFacade", "getAllSchedulesXML")).contains("id=\"" + scheduleId + "\" name=\"amf" + RUN + "\""));
        // Asks for execution times between now and 14 days ahead.
        List<?> times = (List<?>) call("ScheduleAssociationFacade", "getExecutionTimes", scheduleId, new Date(),
                new Date(System.currentTimeMillis() + 14 * 24 * 3600000L));
        // The first two times must be exactly 604800000 ms (7 days) apart.
        assertEquals(7 * 24 * 3600000L, ((Date) times.get(1)).getTime() - ((Date) times.get(0)).getTime());
        schedule.setScheduleName("amf_bad" + RUN);
        // Hour 25 is refused with the cron validation message for hours.
        schedule.setHours("25");
        assertEquals("ERROR WFA.General: Cron expression is not valid. Hour values must be between 0 and 23",
                call("ScheduleAssociationFacade", "saveWorkflowSchedule", schedule));
    }

    /** the two reads of the entity facade contract write the workflow itself, its lazy collections loaded */
    @Test
    @SuppressWarnings("unchecked")
    void theWorkflowFacadeAnswersASavedWorkflowWithItsReturnParametersAndConstants() throws Exception {
        // login() without arguments uses fixed administrator credentials instead of the configured
        // ones.
        login();
        Workflow workflow = new Workflow();
        workflow.setName("amf_values" + RUN);
        workflow.getReturnParameters().add(new com.soltevo.wfa.ui.domain.workflow.ReturnParameter(0, "size", "'10'", "GB"));
        workflow.getWorkflowConstants().add(new com.soltevo.wfa.ui.domain.workflow.WorkflowConstant(0, "PREFIX", "'vol_'", "names"));
        int id = (Integer) call("ServerWorkflowFacade", "saveWorkflow", workflow);
        // getById answers a TabularWorkflow rather than the Workflow that was saved, and its lists
        // print as name='value'.
        com.soltevo.wfa.engine.workflow.table.TabularWorkflow byId =
                (com.soltevo.wfa.engine.workflow.table.TabularWorkflow) call("ServerWorkflowFacade", "getById", id);
        assertEquals("amf_values" + RUN + " [size='10'] [PREFIX='vol_']",
                byId.getName() + " " + byId.getReturnParameters() + " " + byId.getWorkflowConstants());
        // getAllEntities, filtered to this id, must answer the same return parameter and constant,
        // so its lists are loaded too.
        assertEquals("[size='10'] [PREFIX='vol_']", ((List<com.soltevo.wfa.engine.workflow.table.TabularWorkflow>) call(
                "ServerWorkflowFacade", "getAllEntities")).stream().filter(w -> w.getId() == id)
                .map(w -> w.getReturnParameters() + " " + w.getWorkflowConstants()).collect(Collectors.joining(",")));
        // An unknown id fails with WFA.NoObjectFound.
        assertEquals("ERROR WFA.NoObjectFound: No workflow found for id: '-1'", call("ServerWorkflowFacade", "getById", -1));
    }

    @Test
    void theAdministratorsSettingsAndUsersAreSavedAndReadBackOverAmf() throws Exception {
        login(WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"));
        // the server configuration page: one object of all settings, saved whole
        ServerConfigurationDto settings = (ServerConfigurationDto) call("ServerConfigurationPojo", "getServerConfiguration");
        // The original finder limit is kept for the restore in finally.
        int finderMaxResults = settings.getFinderMaxResults();
        settings.getMail().setSenderEmail("flex" + RUN + "@example.org");
        settings.setFinderMaxResults(finderMaxResults + 1);
        try {
            // A successful save of the whole settings object answers null.
            assertNull(call("ServerConfigurationPojo", "saveServerConfiguration", settings));
            // The mail facade must see the sender the settings object saved.
            MailConfiguration mail = (MailConfiguration) call("ServerMailFacade", "getMailConfiguration");
            assertEquals("flex" + RUN + "@example.org", mail.getSenderEmail());
            // The REST advanced settings must show the raised finder limit, so both interfaces
            // read the same stored value.
            assertTrue(WfaServer.call("GET", "/rest/system/configurations/other_advanced", WfaServer.conf("WFA_ADMIN_USER"),
                    WfaServer.conf("WFA_ADMIN_PASSWORD"), null, null, "Accept", "application/json").body
                    .contains("\"finderMaxResults\":" + (finderMaxResults + 1)));
            mail.setSenderEmail("mail" + RUN + "@example.org");
            // Saving through the mail facade must show up in the whole settings object read next.
            assertNull(call("ServerMailFacade", "saveMailConfiguration", mail));
            assertEquals("mail" + RUN + "@example.org", ((ServerConfigurationDto) call("ServerConfigurationPojo", "getServerConfiguration")).getMail().getSenderEmail());
        } finally {
            // Only the finder limit is restored; the sender address keeps the value saved above.
            settings.setFinderMaxResults(finderMaxResults);
            call("ServerConfigurationPojo", "saveServerConfiguration", settings);
        }
        SnmpConfiguration snmp = (SnmpConfiguration) call("ServerSnmpFacade", "getSnmpConfiguration");
        // managementPort is a public field, read and written directly; the original port is saved
        // here and restored below.
        int port = snmp.managementPort;
        snmp.managementPort = 16200;
        assertNull(call("ServerSnmpFacade", "saveSnmpConfiguration", snmp));
        assertEquals(16200, ((SnmpConfiguration) call("ServerSnmpFacade", "getSnmpConfiguration")).managementPort);
        snmp.managementPort = port;
        call("ServerSnmpFacade", "saveSnmpConfiguration", snmp);
        // A key that does not validate fails with WFA.License quoting it.
        assertEquals("ERROR WFA.License: Could not validate license key 'amf'", call("WfaLicenseFacade", "setLicenseKey", "amf"));

        User operator = new User();
        operator.setName("amf" + RUN);
        operator.setUserRoleType(UserRoleType.Operator);
        operator.setPassword("Amf-pass1!");
        // Saving the new Operator answers null, and the operator list must then name the user.
        assertNull(call("ServerUsersFacade", "saveUser", operator));
        assertTrue(String.valueOf(call("ServerUsersFacade", "getAllUsersOfType", UserRoleType.Operator)).contains("name=\"amf" + RUN + "\""));
        // Logging in as the operator replaces the session, so the following calls run as the
        // operator.
        login("amf" + RUN, "Amf-pass1!");
        assertEquals("amf" + RUN, ((User) call("ServerUsersFacade", "getCurrentUser")).getName());
        // The full user list is refused to an operator with Server.Security.AccessDenied.
        assertTrue(String.valueOf(call("ServerUsersFacade", "getAllUsers")).startsWith("ERROR Server.Security.AccessDenied: "));
    }

    private Object send(Message message) throws Exception {
        // Gives every message a fresh random id.
        message.setMessageId(UUID.randomUUID().toString());
        AMF0Message request = new AMF0Message();
        // One body with target null and response URI /1 holds the message as an AMF3 object inside
        // an array.
        request.addBody("null", "/1", new Object[] {new AMF3Object(message)}, AMF0Body.DATA_TYPE_ARRAY);
        // Each message is a new HTTP POST to the AMF endpoint on HTTP_PORT.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + WfaServer.conf("HTTP_PORT")
                + "/graniteamf/amf").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", AMF0Message.CONTENT_TYPE);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            new AMF0Serializer(out).serializeMessage(request);
        }
        // Only the part before the first ; is kept; an answer without Set-Cookie leaves the
        // previous cookie in place.
        if (c.getHeaderField("Set-Cookie") != null) {
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        // Only the first body of the answer is read.
        Object answer = new AMF0Deserializer(c.getInputStream()).getAMFMessage().getBody(0).getValue();
        // An ErrorMessage becomes ERROR, the fault code, a colon and the fault string, for example
        // "ERROR WFA.General: …". Any other answer yields its body, so callers detect errors by
        // comparing strings.
        return answer instanceof ErrorMessage ? "ERROR " + ((ErrorMessage) answer).getFaultCode() + ": "
                + ((ErrorMessage) answer).getFaultString() : ((Message) answer).getBody();
    }

    private Object call(String destination, String operation, Object... arguments) throws Exception {
        RemotingMessage message = new RemotingMessage();
        message.setDestination(destination);
        message.setOperation(operation);
        // The arguments array becomes the body, one element per parameter of the operation; a call
        // without arguments sends an empty array.
        message.setBody(arguments);
        return send(message);
    }

    private void login() throws Exception {
        // Unlike login(user, password), this login does not clear the cookie first, so a cookie
        // from an earlier answer is sent with it.
        CommandMessage login = new CommandMessage();
        login.setOperation(CommandMessage.LOGIN_OPERATION);
        login.setBody(Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
        assertEquals("success", send(login));
    }

    @Test
    void theFacadesAnswerTheFlexLoginWithConvertedSetsAndErrors() throws Exception {
        login();

        // a new category's sets come as HashSets; the server saves it only once they are sorted sets
        Category category = new Category();
        category.setName("amf_" + RUN);
        // saveEntity answers the new category's id, used for getById below.
        int id = (Integer) call("CategoryFacade", "saveEntity", category);
        assertEquals("amf_" + RUN, ((Category) call("CategoryFacade", "getById", id)).getName());
        assertTrue(((List<?>) call("CategoryFacade", "getAllCategoriesNames")).contains("amf_" + RUN));

        // A one-character password fails validation with WFA.PasswordValidation.
        assertTrue(String.valueOf(call("ServerUsersFacade", "validateUserPassword", "x"))
                .startsWith("ERROR WFA.PasswordValidation: The password you have entered does not meet"));
        assertEquals("ERROR WFA.License: Missing license", call("WfaLicenseFacade", "getLicense"));
        // The platform details object exposes platformName as a field, which is compared as text.
        assertEquals("LINUX", String.valueOf(((PlatformDetails) call("PlatformDetailsFacade", "getPlatformDetails")).platformName));

        PersistedLogEvent event = new PersistedLogEvent();
        event.setLevel("WARN");
        event.setCategory("flex.ui");
        event.setMessage("line " + RUN);
        event.setDate(new Date());
        // The UI hands the log service a list of events; here it is one WARN event of category
        // flex.ui.
        call("LogService", "writeLogMessages", new ArrayList<>(Collections.singletonList(event)));
        // The server log must hold a WARN line from LogServiceImpl with a [UI] marker, the
        // category and the message, ending at a newline.
        assertTrue(new String(Files.readAllBytes(WfaServer.serverLog().toPath()), StandardCharsets.UTF_8)
                .matches("(?s).*WARN  \\[com\\.soltevo\\.wfa\\.ui\\.LogServiceImpl\\] [^\\n]*\\[UI\\] [^\\n]* flex\\.ui - line "
                        + RUN + "\n.*"));
    }

    @Test
    void theStoreFacadeSavesItsSettingsAndReadsTheLatestVersionOfAStorePack() throws Exception {
        login();
        StoreConfigurationDto settings = (StoreConfigurationDto) call("StoreFacade", "getStoreConfiguration");
        settings.setUrl("http://localhost/store-" + RUN);
        settings.setRefreshFrequencyHours(12);
        settings.setEnabled(true);
        // Points the store at a made-up local URL, refreshes every 12 hours and is enabled, which
        // the later store search needs.
        call("StoreFacade", "saveStoreConfiguration", settings);
        StoreConfigurationDto saved = (StoreConfigurationDto) call("StoreFacade", "getStoreConfiguration");
        assertEquals("http://localhost/store-" + RUN + " 12", saved.getUrl() + " " + saved.getRefreshFrequencyHours());

        // the store's catalog comes from outside: two versions of one pack, the newer with an entity
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://" + WfaServer.conf("DB_HOST") + ":"
                + WfaServer.conf("DB_PORT") + "/wfa", WfaServer.conf("WFA_DB_USER"), WfaServer.conf("WFA_DB_PASSWORD"))) {
            // Two versions of one uuid and name, 1.0.0 and 1.1.0, inserted in one statement.
            db.createStatement().executeUpdate("INSERT INTO store_pack (name, uuid, version, certification) VALUES ('store "
                    + RUN + "', 'store-" + RUN + "', '1.0.0', 'NONE'), ('store " + RUN + "', 'store-" + RUN + "', '1.1.0', 'NONE')");
            // MAX(id) picks the highest store_pack id; the assertions below expect that to be the
            // 1.1.0 row, the one with an entity.
            db.createStatement().executeUpdate("INSERT INTO store_entity (name, type, uuid, store_pack_id) SELECT 'finder "
                    + RUN + "', 'Finder', 'entity-" + RUN + "', MAX(id) FROM store_pack");
        }
        // Versions come newest first: index 0 is 1.1.0 and index 1 is 1.0.0, and the latest
        // version's pack holds one entity.
        List<?> versions = (List<?>) call("StoreFacade", "getPacksByUuid", "store-" + RUN);
        StorePack latest = (StorePack) versions.get(0);
        assertEquals("1.1.0 1.0.0 1", latest.getVersion() + " " + ((StorePack) versions.get(1)).getVersion() + " "
                + ((StorePack) call("StoreFacade", "getPackById", latest.getId())).getEntities().size());
        // The latest-packs catalog is XML text that must list this uuid only at 1.1.0.
        String catalog = String.valueOf(call("StoreFacade", "getAllLatestPacks", true));
        assertTrue(catalog.contains("uuid=\"store-" + RUN + "\" version=\"1.1.0\"")
                && !catalog.contains("store-" + RUN + "\" version=\"1.0.0\""), catalog);
        // An unknown pack id fails with WFA.NoObjectFound.
        assertEquals("ERROR WFA.NoObjectFound: No pack found for id: '-1'", call("StoreFacade", "getPackById", -1));

        // the search of the enabled store finds the catalog once the start has indexed it: both versions and the entity
        assertEquals(0, new ProcessBuilder("bin/start.sh").directory(WfaServer.ROOT).inheritIO().start().waitFor());
        String found = restSearch("STORE", RUN);
        assertTrue(found.contains("\"name\":\"store " + RUN + "\",\"type\":\"StorePack\"") && found.contains("\"name\":\"finder " + RUN
                + "\",\"type\":\"Finder\""), found);
        // A term matching nothing in the store answers an empty array.
        assertEquals("[]", restSearch("STORE", "nostore" + RUN));
        // the Flex UI's search: an entity's result names its pack
        login();
        // Only results that carry a pack name are kept; the entity's result gives its type Finder
        // and its pack's name.
        assertEquals("Finder store " + RUN, ((List<?>) call("SearchFacade", "search", RUN, "STORE")).stream().map(r -> (StoreSearchResult) r)
                .filter(r -> r.getPackName() != null).map(r -> r.getType() + " " + r.getPackName()).collect(Collectors.joining(",")));
    }

    private static String restSearch(String context, String term) throws Exception {
        // Searches over REST as administrator, sending no body and accepting JSON.
        return WfaServer.call("GET", "/rest/search?context=" + context + "&term=" + term, WfaServer.conf("WFA_ADMIN_USER"),
                WfaServer.conf("WFA_ADMIN_PASSWORD"), null, null, "Accept", "application/json").body;
    }

    @Test
    void theLdapTestLoginFindsAnLdapUserAndRefusesAWrongPassword() throws Exception {
        // An in-memory directory rooted at DC=example,DC=com with schema checking off.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=com");
        config.setSchema(null);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // The entries come from the LDIF file, and true clears the directory first.
        directory.importFromLDIF(true, "src/test/resources/ldap/directory.ldif");
        directory.startListening();
        try {
            login(WfaServer.conf("WFA_ADMIN_USER"), WfaServer.conf("WFA_ADMIN_PASSWORD"));
            LdapConfigurationDto ldap = new LdapConfigurationDto();
            // The attribute names follow Active Directory's: account name, memberOf,
            // distinguishedName and mail.
            ldap.setUsernameAttribute("sAMAccountName");
            ldap.setGroupMembershipAttribute("memberOf");
            ldap.setDistinguishedNameAttribute("distinguishedName");
            ldap.setMailAttribute("mail");
            ldap.setSearchTimeOutSeconds(5);
            // A single server on the port the directory listens on, with the service account's
            // bind DN and password and the same base DN.
            ldap.setLdapServers(new ArrayList<>(Collections.singletonList(new LdapServer("ldap://localhost:"
                    + directory.getListenPort(), "CN=svc,DC=example,DC=com", "Svc-pass1!", "DC=example,DC=com"))));
            // The user and password from the LDIF must authenticate; the text names the user and
            // the one group of that user.
            String found = String.valueOf(call("ServerAuthenticationFacade", "testAuthentication", ldap, "rpatel", "Patel-pass1!"));
            assertTrue(found.startsWith("Authentication successful!") && found.contains("Username: rpatel")
                    && found.contains("Groups: [CN=Storage Team,OU=Groups,DC=example,DC=com]"), found);
            // The same user with a wrong password fails with a text saying the password was
            // incorrect.
            String refused = String.valueOf(call("ServerAuthenticationFacade", "testAuthentication", ldap, "rpatel", "wrong"));
            assertTrue(refused.startsWith("Failed to find user 'rpatel'") && refused.contains("password was incorrect"), refused);
        } finally {
            // Shuts the directory down and closes its open connections.
            directory.shutDown(true);
        }
    }
}
