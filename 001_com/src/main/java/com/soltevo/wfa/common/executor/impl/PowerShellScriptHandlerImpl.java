/*
 * Turns a stored PowerShell script and its argument values into one command string for the
 * powershell executable, and finds a script's declared parameters by running a helper script
 * against it. The base class calls createCommand twice per run, once plain and once with Password
 * values masked for logging, wraps the string with getExecutionArguments, and hands output to the
 * PowerShellExecutionResultParser from createScriptExecutionResultParser. Values are written per
 * declared type: Boolean as $true or $false, Array as @(...), Hashtable as @{...}, anything else
 * as an escaped quoted string. The wrapper cmdlet name can be swapped for the current thread
 * through cmdletOverride.
 */
package com.soltevo.wfa.common.executor.impl;

import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ParameterType;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.io.ExecutionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PowerShellScriptHandlerImpl extends ScriptHandlerBaseImpl {

    private static Logger logger = Logger.getLogger(PowerShellScriptHandlerImpl.class);

    /**
     * The value sits in a single-quoted string nested inside the single-quoted -Script argument,
     * so each quote is doubled once per level, e.g. O'Brien is written as ''O''''Brien''.
     */
    private static final Pattern CHARACTERS_TO_BE_QUADRUPLED = Pattern.compile("([\'])");
    private static final Pattern CHARACTERS_TO_BE_TRIPLED = Pattern.compile("([\"])");
    private static final Pattern BACKSLASH_QUOTE_COMBO = Pattern.compile("(\\\\+)([\"])");

    /**
     * Used as a bare relative File with no parent, so createCommand writes its name with no './'
     * prefix.
     */
    private static final String GET_PARAMETERS_SCRIPT = "Get-Parameter";
    private static final String CMDLET_PROPERTY_NAME = "Cmdlet";

    /**
     * Wrapper cmdlet written at the start of every command unless cmdletOverride holds a value for
     * the calling thread.
     */
    private String cmdletName = "Invoke-WfaCommand";

    /**
     * Per thread, so a parameter lookup on one thread does not change the cmdlet used by runs on
     * other threads through the same instance.
     */
    private final ThreadLocal<String> cmdletOverride = new ThreadLocal<>();

    @Override
    public Set<Parameter> getScriptParameters(ScriptDetails scriptDetails) {

        logger.debug("Getting script parameters for '" + scriptDetails.getScriptName() + "'");

        if (scriptDetails.getScriptCode() == null) {
            throw new ScriptExecutionException("Script is not provided");
        }

        File script = ScriptExecutionUtils.createScriptFile(scriptDetails.getScriptName(), ScriptLanguage.POWER_SHELL, scriptDetails.getScriptCode());

        Map<String, String> arguments = new HashMap<>();
        // The helper gets the temp script as a './' relative path; the base class starts
        // PowerShell in ExecutionUtils.getTempDir(), the directory createScriptFile writes to.
        arguments.put(CMDLET_PROPERTY_NAME, "./" + script.getName());

        File getParametersScript = new File(GET_PARAMETERS_SCRIPT);
        String result;
        // Set before execute and cleared in finally, so the override covers only this run's
        // createCommand calls, and the temp script is deleted even if execution throws.
        cmdletOverride.set("Invoke-WfaScript");
        try {
            result = execute(scriptDetails.getScriptParameters(), scriptDetails.getTimeoutInSeconds(), getParametersScript, arguments);
        } finally {
            cmdletOverride.remove();
            if (!script.delete()) {
                logger.warn("Failed to delete script file");
            }
        }

        // Empty standard output means no parameters; otherwise the XML gives one Parameter per MS
        // element.
        if (result.isEmpty()) {
            return new TreeSet<>(new Parameter.ParameterComparator());
        } else {
            return new PowerShellExecutionResultParser(result).getParameterDefinitions();
        }
    }

    @Override
    protected List<String> getExecutionArguments(String scriptString) {
        List<String> command = new ArrayList<>();

        // -InputFormat Text lets the command read the uri from standard input, and -OutputFormat
        // XML makes the output the XML that PowerShellExecutionResultParser reads.
        command.add("powershell");

        command.add("-ExecutionPolicy");
        command.add("remotesigned");

        command.add("-NonInteractive");

        command.add("-NoProfile");

        command.add("-InputFormat");
        command.add("Text");

        command.add("-OutputFormat");
        command.add("XML");

        command.add("-Command");

        command.add(scriptString);

        return command;
    }

    @Override
    protected String createCommand(File script, Map<String, String> arguments, Set<Parameter> parameters, boolean maskPasswordArguments) {

        Set<String> booleanParameters = new HashSet<>();
        Set<String> passwordParameters = new HashSet<>();

        // With no parameter definitions nothing counts as Boolean, Password, Array or Hashtable,
        // so every value takes the escaped-string branch.
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                if (parameter.getType() == ParameterType.Boolean) {
                    booleanParameters.add(parameter.getName());
                } else if (parameter.getType() == ParameterType.Password) {
                    passwordParameters.add(parameter.getName());
                }
            }
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Result shape, e.g. Invoke-WfaCommand -Script './x.ps1 -Name ''vol1'' '.
        stringBuilder.append(cmdletOverride.get() != null ? cmdletOverride.get() : cmdletName);
        stringBuilder.append(" -Script '");
        // Temp script files have a parent directory and get './' so they run from the working
        // directory.
        if (script.getParent() != null) {
            stringBuilder.append("./");
        }
        stringBuilder.append(script.getName());
        stringBuilder.append(" ");
        for (Map.Entry<String, String> entry : arguments.entrySet()) {
            String argument = entry.getKey();
            String value = entry.getValue();

            // Null or empty values are skipped, leaving that parameter out of the call rather than
            // passing it empty.
            if (value != null && !value.isEmpty()) {

                if (booleanParameters.contains(argument)) {
                    // Only 'true' in any letter case gives $true; 'yes' or '1' give $false.
                    value = "$" + Boolean.valueOf(value).toString();
                }

                stringBuilder.append("-");
                stringBuilder.append(argument);
                // Array is checked before Hashtable and Boolean; the first definition with a
                // matching name decides.
                if (parameters != null && isArray(argument, parameters)) {
                    stringBuilder.append(" ");
                    stringBuilder.append(buildArrayParameter(value));
                    stringBuilder.append(" ");
                } else if (parameters != null && isHashTable(argument, parameters)) {
                    stringBuilder.append(" ");
                    stringBuilder.append(buildHashTableParameter(value, argument));
                    stringBuilder.append(" ");
                } else if (booleanParameters.contains(argument)) {
                    stringBuilder.append(" ").append(value).append(" ");
                } else if (passwordParameters.contains(argument) && maskPasswordArguments){
                    stringBuilder.append(" ").append("******").append(" "); 
                } else {
                    // Escape quotes so the value survives nesting inside the single-quoted -Script argument
                    value = CHARACTERS_TO_BE_QUADRUPLED.matcher(value).replaceAll("$1$1$1$1");
                    // A double quote becomes three, e.g. a\"b becomes a\"""b.
                    value = CHARACTERS_TO_BE_TRIPLED.matcher(value).replaceAll("$1$1$1");
                    // A run of backslashes directly before a double quote is doubled, so a\"""b
                    // becomes a\\"""b.
                    value = BACKSLASH_QUOTE_COMBO.matcher(value).replaceAll("$1$1$2");

                    // The doubled single quotes become plain single quotes once the outer -Script
                    // string is unquoted.
                    stringBuilder.append(" ''").append(value).append("'' ");
                }
            }
        }
        // Closes the single-quoted -Script argument opened above.
        stringBuilder.append("'");


        File profile = new File(ExecutionUtils.getJBossHome(), "../PoSH/profile.ps1");
        // Spaces and parentheses get the PowerShell backtick escape so the path runs as a command
        // without quotes, e.g. 'Program Files' becomes 'Program` Files'.
        String profileFullPath = profile.getAbsolutePath().replaceAll("([ \\(\\)])", "`$1");


        // First assigns the first item read from standard input, which the base class fills from
        // its uri field, then runs the profile, then the cmdlet call.
        return "$_Netapp_Uri = @($input)[0] ; "+ profileFullPath +";" + stringBuilder;
    }

    /**
     * Only the first definition with a matching name is consulted; an unknown name counts as not
     * an Array.
     */
    private boolean isArray(String parameterName, Set<Parameter> parameterDefinitions) {

        for (Parameter parameterDefinition : parameterDefinitions) {
            if (parameterName.equals(parameterDefinition.getName())) {
                return parameterDefinition.getType() == ParameterType.Array;
            }
        }

        return false;
    }

    private boolean isHashTable(String parameterName, Set<Parameter> parameterDefinitions) {
        for (Parameter parameterDefinition : parameterDefinitions) {
            if (parameterName.equals(parameterDefinition.getName())) {
                return ParameterType.Hashtable == parameterDefinition.getType();
            }
        }

        return false;
    }

    /**
     * Splits on commas and trims each item, so 'a, b' becomes @(''a'',''b''); String.split drops
     * trailing empty items, and an item cannot contain a comma.
     */
    private String buildArrayParameter(String value) {

        StringBuilder result = new StringBuilder();

        result.append("@(");

        String[] split = value.split(",");
        Iterator<String> iterator = Arrays.asList(split).iterator();
        while (iterator.hasNext()) {
            result.append("''");
            result.append(quadrupleSingleQuotes(iterator.next().trim()));
            result.append("''");
            if (iterator.hasNext()) {
                result.append(",");
            }
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Each ';' separated entry is trimmed and must split on '=' into exactly two parts, so 'a=1;
     * b=2' becomes @{''a''=''1'';''b''=''2''} while 'a' or 'a=1=2' throws; key and value are not
     * trimmed separately.
     */
    private String buildHashTableParameter(String value, String parameterName) {

        StringBuilder result = new StringBuilder();

        result.append("@{");

        String[] split = value.split(";");
        Iterator<String> iterator = Arrays.asList(split).iterator();
        while (iterator.hasNext()) {
            String[] entry = iterator.next().trim().split("=");
            if (entry.length != 2) {
                throw new ScriptExecutionException("Invalid value '" + value + "' provided for " + parameterName 
                        + " parameter.\nValue should be in the format of key-value pairs separated by semicolon."
                        + " Ex: 'key1=value1;key2=value2', '\"key1\"=\"value1\";\"key2\"=\"value2\"'");
            }
            result.append("''");
            result.append(quadrupleSingleQuotes(entry[0])); // Key
            result.append("''");
            result.append("=");
            result.append("''");
            result.append(quadrupleSingleQuotes(entry[1])); // Value
            result.append("''");
            if (iterator.hasNext()) {
                result.append(";");
            }
        }

        result.append("}");

        return result.toString();
    }

    private String quadrupleSingleQuotes(String value) {
        return CHARACTERS_TO_BE_QUADRUPLED.matcher(value).replaceAll("$1$1$1$1");
    }

    /**
     * The base class calls this with standard output to read return values and with standard error
     * to read a failure message.
     */
    @Override
    protected ScriptExecutionResultParser createScriptExecutionResultParser(String stdErr) {

        return new PowerShellExecutionResultParser(stdErr);
    }

}
