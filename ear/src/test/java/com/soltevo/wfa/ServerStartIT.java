package com.soltevo.wfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Starts the product as its README says (bin/start.sh: MariaDB, setup program, WildFly with wfa.ear) and
 * reads the server log: the EAR deployed without error and ServiceManagerImpl started the deployed services,
 * each of the modules' services (upgrade, session factories, job daemon, timers, indexing) without failure.
 */
class ServerStartIT {

    @Test
    void theEarDeploysAndServiceManagerImplStartsTheServices() throws Exception {
        WfaServer.start();
        String whole = new String(Files.readAllBytes(WfaServer.serverLog().toPath()));
        // the start, up to WildFly's "started in" line: later tests may log errors on purpose
        String log = whole.substring(0, whole.indexOf('\n', Math.max(0, whole.indexOf("WFLYSRV0025"))) + 1);
        assertTrue(log.contains("WFLYSRV0010: Deployed \"wfa.ear\""), "wfa.ear deployed");
        assertFalse(log.contains("WFLYSRV0026"), "server started with errors");
        assertFalse(log.contains("WFLYCTL0013"), "a management operation failed");
        assertTrue(log.matches("(?s).*\\[com\\.soltevo\\.wfa\\.common\\.service\\.ServiceManagerImpl\\][^\\n]*Starting Service: .*"),
                "ServiceManagerImpl started a service");
        assertFalse(log.contains(" ERROR "), "an error was logged");
        for (String service : new String[] { "InPlaceUpgradeService", "SessionFactoryRegisterService", "JobsDaemon",
                "RecurringJobsWatchdogService", "JobHistoryRetentionService", "AcquisitionFailureNotificationService",
                "ReservationRetentionService", "WorkflowExecutionLogsRetentionService", "WorkflowCommandSampler",
                "RegularBackupService", "IndexingStartupService", "AsupService" }) {
            assertTrue(log.contains("Starting Service: " + service + "\n") && !log.contains("Failed starting Service: " + service + ":"),
                    service + " started");
        }
        assertEquals(200, WfaServer.call("GET", "/wfa-ws/WorkflowService_rpc?wsdl", null, null, null, null).status, "WSDL");
        // an AMF envelope with no header and no body: GraniteDS answers one of its own
        assertEquals("application/x-amf", WfaServer.call("POST", "/graniteamf/amf", null, null, "application/x-amf",
                "\u0000\u0003\u0000\u0000\u0000\u0000").connection.getContentType(), "AMF endpoint");
    }
}
