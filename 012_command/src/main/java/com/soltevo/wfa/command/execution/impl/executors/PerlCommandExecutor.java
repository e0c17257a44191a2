/*
 * Runs Perl credential checks. validateCommandCredential builds a test script from a classpath
 * header script followed by the remote system type's connectivity script. It fills a sorted
 * argument map from the credential's address, login and first two protocol entries, then runs the
 * script through the Perl handler. Parameter discovery is not offered for Perl and always throws.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.ConnectionProtocolDetail;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.executor.ScriptHandlerFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The standard implementation of executing a Perl command.
 */
public class PerlCommandExecutor extends CommandExecutorImpl {
    /**
     * Classpath resource name, resolved under the execution package path when the header is read.
     */
    private static final String TEST_CREDENTIAL_HEADER_FILE = "testCredentialHeader.pl";
    private static final String TEST_CREDENTIAL_SCRIPT_FILE = "credentialTest";

    public PerlCommandExecutor() {
    }

    @Override
    public Set<ParameterDefinition> getCommandParameters(CommandDefinition commandDefinition) {
        throw new WfaException("getCommandParameters method is not supported for Perl commands");
    }

    @Override
    public void validateCommandCredential(CommandCredential commandCredential) {
        // Both checks fail fast, so a credential lacking a remote system type or a connectivity
        // script never reaches the handler.
        if (commandCredential.getRemoteSystemType() == null) {
            throw new WfaException("Can not validate a credential which does not have remote system type attached.");
        }
        if (StringUtils.isEmpty(commandCredential.getRemoteSystemType().getConnectivityScript())) {
            throw new WfaException("Can not validate a credential which is having a remote system type with an invalid connectivity script.");
        }

        ScriptDetails scriptDetails = new ScriptDetails();
        scriptDetails.setScriptName(TEST_CREDENTIAL_SCRIPT_FILE);
        // Fixed ten-minute limit for the connectivity test, independent of any command timeout.
        scriptDetails.setTimeoutInSeconds(600);
        scriptDetails.setScriptLanguage(ScriptLanguage.PERL);

        // Iterating a TreeMap yields the argument keys in sorted order, not insertion order.
        SortedMap<String, String> arguments = new TreeMap<>();
        // Falls back to the credential's name as the address when no IP is set; user name and
        // password are added only when present.
        arguments.put("Ip", commandCredential.getIp() == null ? commandCredential.getName() : commandCredential.getIp());
        if (commandCredential.getUserName() != null) {
            arguments.put("UserName", commandCredential.getUserName());
        }
        if (commandCredential.getPassword() != null) {
            arguments.put("Password", commandCredential.getPassword());
        }

        List<ConnectionProtocolDetail> connectionProtocolDetails = commandCredential.getMergedConnectionProtocolDetailsList();
        // Only the first two protocol details are passed. A list of three or more sends the first
        // two.
        if (connectionProtocolDetails != null && !connectionProtocolDetails.isEmpty()) {
            arguments.put("Protocol", connectionProtocolDetails.get(0).getProtocol().name());
            arguments.put("Port", connectionProtocolDetails.get(0).getConnectionPort().toString());
            arguments.put("Timeout", connectionProtocolDetails.get(0).getConnectionTimeout().toString());
            if (connectionProtocolDetails.size() >= 2) {
                // The second entry uses the same key names plus a trailing space, which keeps them
                // distinct from the first entry's keys in the map.
                arguments.put("Protocol ", connectionProtocolDetails.get(1).getProtocol().name());
                arguments.put("Port ", connectionProtocolDetails.get(1).getConnectionPort().toString());
                arguments.put("Timeout ", connectionProtocolDetails.get(1).getConnectionTimeout().toString());
            }
        }

        String checkCredentialHeaderScript;
        try {
            // Any exception while opening or reading the header, including an absent resource, is
            // rethrown as a WfaException.
            try (InputStream inputStream = getClass().getResourceAsStream("/com/soltevo/wfa/command/execution/" + TEST_CREDENTIAL_HEADER_FILE)) {
                checkCredentialHeaderScript = IOUtils.toString(inputStream, "UTF-8");
            }
        } catch (Exception e) {
            throw new WfaException("Could not create test connectivity script.", e);
        }

        String checkConnectivityScript = commandCredential.getRemoteSystemType().getConnectivityScript();
        if (StringUtils.isNotEmpty(checkConnectivityScript)) {
            // After trimming, every \r gets a \n after it. A lone \r becomes \r\n, and an existing
            // \r\n stays \r\n.
            checkConnectivityScript = checkConnectivityScript.trim().replace("\r\n", "\r").replace("\r", "\r\n");
        }

        // Header text comes first, then the normalized connectivity script, joined with no
        // separator; the empty set declares no script parameters.
        scriptDetails.setScriptCode(checkCredentialHeaderScript.concat(checkConnectivityScript));
        scriptDetails.setScriptParameters(Collections.emptySet());

        // A null URI is passed and the returned map is discarded, so the method completes normally
        // unless the handler call throws.
        new ScriptHandlerFactory().getScriptHandler(ScriptLanguage.PERL).execute(scriptDetails, arguments, null);
    }

}
