/*
 * Runs Perl scripts by filling in the hooks of ScriptHandlerBaseImpl. createCommand turns the
 * argument map into a script command line, getExecutionArguments builds the interpreter invocation
 * that runs a wrapper script with the toolkit include paths, and the result parser reads
 * name-value pairs from the output. The interpreter location comes from the perl.path and
 * perl.pathtype system properties, with defaults that depend on the operating system. Quoting
 * differs on Windows: double quotes escaped with backslashes there, single quotes elsewhere.
 */
package com.soltevo.wfa.common.executor.impl;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ParameterType;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.io.ExecutionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class PerlScriptHandlerImpl extends ScriptHandlerBaseImpl {
	
	private static Logger logger = Logger.getLogger(PerlScriptHandlerImpl.class);
	
	private static final String PERL_PATH = "perl.path";
    private static final String PERL_PATH_DEFAULT_WINDOWS = "C:/Perl64/bin/perl.exe";  // Default Perl Windows path
    private static final String PERL_PATH_DEFAULT_LINUX = "/usr/bin/perl";        // Default Perl Linux path
    
    private static final String PERL_PATHTYPE = "perl.pathtype";                           // System property defining whether perl path is relative or absolute
    private static final String PERL_PATHTYPE_REL = "relative";                             // Relative path type
    private static final String PERL_PATHTYPE_ABS = "absolute";                             // Absolute path type
    private static final String PERL_PATHTYPE_DEFAULT_WINDOWS = PERL_PATHTYPE_ABS;          // Default perl Windows path type
    private static final String PERL_PATHTYPE_DEFAULT_LINUX = PERL_PATHTYPE_ABS;            // Default perl Linux path type
    
    /**
     * Captures a run of one or more backslashes that directly precedes a double quote.
     */
    private static final Pattern BACKSLASH_QUOTE_COMBO = Pattern.compile("(\\\\+)\"");
    private static final Pattern ENDING_BACKSLASH = Pattern.compile("(\\\\+)$");
    /**
     * Resolved against the JBoss home directory.
     */
    private static final String PERL_WRAPPER = "../perl/WFAWrapper.pl";
    

    // Perl test credential constants
    private static final String VALIDATE_CREDENTIAL = "credentialTest";
    private static final String TEST_CREDENTIAL_HEADER_FILE = "testCredentialHeader.pl";
    private static final String TEST_CREDENTIAL_SCRIPT_FILE ="credentialTest";
    
	@Override
	public Set<Parameter> getScriptParameters(ScriptDetails scriptDetails) {
		// Always throws, so parameters cannot be read from a Perl script here.
		throw new WfaException("The getScriptParameters method is not supported for Perl scripts");
	}
	
	@Override
	public String createCommand(File script, Map<String, String> arguments, Set<Parameter> parameters, boolean maskPasswords) {
        // Names of Password-typed parameters, used for masking; null parameters means nothing is
        // masked.
        Set<String> passwordParameters = new HashSet<String>();
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                if (parameter.getType() == ParameterType.Password)
                passwordParameters.add(parameter.getName());
            }
        }
		// Perl script file
		StringBuilder stringBuilder = new StringBuilder();
        // On Windows the whole command is wrapped in outer quotes, closed after the arguments.
        if (SystemUtils.IS_OS_WINDOWS) {
            stringBuilder.append("\"");
        }
        // Only the bare file name follows "./", so the script resolves against the working
        // directory.
        if (script.getParent() != null) {
            stringBuilder.append("./");
        }
        stringBuilder.append(script.getName());
        stringBuilder.append(" ");

        // Script arguments
        for (Entry<String, String> entry : arguments.entrySet()) {
            String argument = entry.getKey();
            String value = entry.getValue();
            // Null or empty values are skipped completely, with no flag emitted.
            if (value != null && !value.isEmpty()) {
                if (SystemUtils.IS_OS_WINDOWS) {
                    // Each backslash run before a quote is quadrupled, then every quote becomes
                    // three backslashes and a quote: a"b gives a\\\"b, and a\"b gives seven
                    // backslashes before the quote.
                    value = BACKSLASH_QUOTE_COMBO.matcher(value).replaceAll("$1$1$1$1\"");
                    value = value.replaceAll("\"", "\\\\\\\\\\\\\"");
                } else {
                    // Each single quote becomes '\'' so it survives inside single quotes: it's
                    // gives it'\''s.
                    value = value.replaceAll("'", "'\\\\\\''");
                }
                
                // Trailing backslashes are quadrupled so they cannot escape the \" that closes the
                // value.
                if (value.endsWith("\\") && SystemUtils.IS_OS_WINDOWS) {
                    value = ENDING_BACKSLASH.matcher(value).replaceAll("$1$1$1$1");
                }

                stringBuilder.append("--");
                stringBuilder.append(argument);
                
                if (SystemUtils.IS_OS_WINDOWS) {
                    stringBuilder.append(" \\\"");
                } else {
                    stringBuilder.append(" '");
                }
                
                // Masked only when the parameter is a Password and masking is requested.
                if (passwordParameters.contains(argument) && maskPasswords) {
                    stringBuilder.append("******");
                } else {
                    stringBuilder.append(value);
                }
                
                if (SystemUtils.IS_OS_WINDOWS) {
                    stringBuilder.append("\\\" ");
                } else {
                    stringBuilder.append("' ");
                }
            }
        }
        // Drops the final space, which follows the last argument, or the script name when no
        // argument was emitted.
        stringBuilder.delete(stringBuilder.length()-1, stringBuilder.length());

        if (SystemUtils.IS_OS_WINDOWS) {
            stringBuilder.append("\"");
        }

		return stringBuilder.toString();
	}
	
    @Override
    protected ScriptExecutionResultParser createScriptExecutionResultParser(final String output) {
        return new ScriptExecutionResultParser() {

            @Override
            public String getFailureMessage() {
                return output;
            }

            @Override
            public Map<String, String> getReturnValues() {
                // Null output gives an empty map. Lines are split on single spaces and only
                // two-part lines kept: "size 42" gives size=42, "msg hi there" is dropped, and a
                // repeated name keeps its last value.
                if (output != null) {
                    Map<String, String> returnValues = new HashMap<>();
                    String[] outputLines = output.split("\n");
                    for (String outputLine : outputLines) {
                        String[] values = outputLine.split(" ");
                        if (values.length == 2) {
                            returnValues.put(values[0], values[1]);
                        }
                    }
                    return returnValues;
                }
                return Collections.emptyMap();
            }
        };
    }
    
    @Override
    protected List<String> getExecutionArguments(String scriptString) {
    	
        // Get system property for perlInt path
        String perlIntPath;
        String perlIntPathType;
    	if (SystemUtils.IS_OS_WINDOWS) {
    		perlIntPath = System.getProperty(PERL_PATH, PERL_PATH_DEFAULT_WINDOWS);
    		perlIntPathType = System.getProperty(PERL_PATHTYPE, PERL_PATHTYPE_DEFAULT_WINDOWS);
    	} else {
    		perlIntPath = System.getProperty(PERL_PATH, PERL_PATH_DEFAULT_LINUX);
    		perlIntPathType = System.getProperty(PERL_PATHTYPE, PERL_PATHTYPE_DEFAULT_LINUX);
    	}
    	
        List<String> command = new ArrayList<>();
        File perlInt;
        // Only "relative", in any letter case, resolves under the JBoss home; every other value is
        // treated as an absolute path.
        if (perlIntPathType.equalsIgnoreCase(PERL_PATHTYPE_REL)) {
        	perlInt = new File(ExecutionUtils.getJBossHome(), perlIntPath);
        } else {
        	perlInt = new File(perlIntPath);
        }
        String perlAbsPath = perlInt.getAbsolutePath();
        // Paths containing spaces are quoted before being added.
        if (perlAbsPath.contains(" ")) {
    		perlAbsPath = "\"" + perlAbsPath + "\"";
    	}
        command.add(perlAbsPath);
        
        // Set wrapper script
        File wrapperFile = new File(ExecutionUtils.getJBossHome(), PERL_WRAPPER);
        String wrapperPath = wrapperFile.getAbsolutePath();
        if (wrapperPath.contains(" ")) {
        	wrapperPath = "\"" + wrapperPath + "\"";
    	}
        
        // Set Perl toolkit dir
        File perlToolkitDir = ExecutionUtils.getPerlToolkitDir();
        
        // Adding NMSDK toolkit packages to perl cmd line
        command.add("-I");
        command.add("\"" + perlToolkitDir.getAbsolutePath() + "/nmsdk\"");
        
        // Add wrapper to perl cmd line
        command.add(wrapperPath);
        command.add("--Perl");
        command.add(perlAbsPath);
        
        // Adding additional arguments to perl cmd line
        StringBuilder sb = new StringBuilder();
        StringBuilder pathBuilder = new StringBuilder();
        // The path list is the toolkit dir plus each direct subdirectory, colon-separated, such as
        // /t:/t/a:/t/b.
        sb.append(perlToolkitDir.getAbsolutePath());
        pathBuilder.append("-I\""+perlToolkitDir.getAbsolutePath()+"\" ");
        
        // The toolkit dir must exist as a directory, since listFiles returns null otherwise.
        for(File file : perlToolkitDir.listFiles()) {
        	if (file.isDirectory())	{
        		sb.append(":"+file.getAbsolutePath());	
        	}
        }
        
        String pathList = sb.toString();
        command.add("--INCPaths");
 
        command.add("\"" + pathList + "\"");
     
		
		command.add("--Script");
		command.add(scriptString);
        
        logger.debug("Perl Command Arguments: "+command);
        return command;
    }
    
	
}
