/*
 * Replays pending reservations against an SQL shell by turning each one into a CALL of its
 * command's reservation_ procedure, and builds new reservations from a finished workflow's command
 * arguments. simulateReservations reads pending reservations from ReservationsDao and runs each
 * generated statement. It records changes in each reservation's last error message, saves only the
 * changed ones and can then dump all scheme databases. createNewReservations walks the execution
 * result tree, recursing into child workflows, and keeps only commands that have a reservation
 * script, with password arguments masked. Generated statements quote values by parameter type, and
 * an InnoDB lock timeout or deadlock aborts the batch with DatabaseLockException.
 */
package com.soltevo.wfa.engine.reservations;

import com.soltevo.wfa.command.ReservationProcedureHandler;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.DatabaseLockException;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.stats.MethodInvocationStatsInterceptor;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.engine.context.MvelVariableResolverFactory;
import com.soltevo.wfa.engine.context.commands.CommandParametersContext;
import com.soltevo.wfa.engine.job.WorkflowJob;
import com.soltevo.wfa.engine.job.WorkflowJobExecution;
import com.soltevo.wfa.engine.monitoring.model.WorkflowExecutionResult;
import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Stateless
public class ReservationsRunnerImpl implements ReservationsRunner {

    private static final Logger logger = Logger.getLogger(ReservationsRunnerImpl.class);

    /**
     * Matches values that may go into the CALL unquoted: optionally signed integers or decimals
     * with an optional exponent, such as 42, -3.5 or .5e10, and the words true, false or null in
     * any case. Anything else is emitted as a quoted string literal.
     */
    private static final Pattern SQL_PLAIN_LITERAL = Pattern
            .compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?|(?i:true|false|null)");

    @EJB
    private CommandDao commandDao;

    @EJB
    private SchemeDao schemeDao;

    @EJB
    private ReservationsDao reservationsDao;
    
    @EJB
    private ReservationProcedureHandler reservationProcedureHandler;

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    @Interceptors({ MethodInvocationStatsInterceptor.class })
    public List<Reservation> simulateReservations(SqlShell sqlShell, boolean dumpDatabase) {
        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();
        List<Reservation> pendingReservations = reservationsDao.getPendingReservations();
        methodInvocationTimer.lap("No of pending reservations are ", pendingReservations.size());
        List<Reservation> updatedReservations = new LinkedList<Reservation>();
        // Reservations are run one after another, in list order, on the one shared shell.
        for (Reservation reservation : pendingReservations) {
            try {
                String reservationScript = generateCallProcedureStatement(reservation.getCommandDefinition(),
                        reservation.getCommandParameters());
                sqlShell.execute(reservationScript);
                // A successful run clears a previously stored error, and reservations that already
                // had no error are left out, so the list holds only reservations whose stored
                // state changed.
                if (reservation.getLastErrorMessage() != null) {
                    reservation.setLastErrorMessage(null);
                    updatedReservations.add(reservation);
                }
            } catch (SqlShellException e) {

                // The stored message prefers the direct cause's message over the wrapper's, while
                // the log line uses the root cause message.
                String message = (e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
                logger.info("Failed to run reservation script for reservation with id '" + reservation.getId() + "': "
                        + rootCauseMessage);

                // A reservation counts as changed only when the new message differs from the
                // stored one, so a reservation that fails the same way on every run is not saved
                // again.
                if (reservation.getLastErrorMessage() == null || !reservation.getLastErrorMessage().equals(message)) {
                    reservation.setLastErrorMessage(message);
                    updatedReservations.add(reservation);
                }

                // A lock timeout or deadlock is thrown right away, leaving the loop before
                // saveReservations runs, so errors gathered so far in this call are not saved by
                // it; any other SQL error just moves on to the next reservation.
                if (isLockException(sqlShell, e)) {
                    throw new DatabaseLockException("Temporary transaction failure, please retry");
                }

            }

        }

        methodInvocationTimer.lap("Time taken to simulate reservations ", pendingReservations.size());

        // The DAO call is skipped when nothing changed; the same list is returned to the caller
        // either way.
        if (!updatedReservations.isEmpty()) {
            reservationsDao.saveReservations(updatedReservations);
        }

        // The dump happens only when it is asked for and at least one reservation was replayed.
        if (dumpDatabase && !pendingReservations.isEmpty()) {
            dumpCacheToTmpFile(sqlShell);
        }

        return updatedReservations;

    }

    /**
     * Runs one ad hoc reservation for the given command and arguments; unlike
     * simulateReservations, any SqlShellException, a lock error included, is only logged, and
     * nothing is stored or thrown.
     */
    @Override
    public void simulateReservation(SqlShell sqlShell, CommandDefinition commandDefinition,
                                     Map<String, String> arguments) {

        try {
            String reservationScript = generateCallProcedureStatement(commandDefinition, arguments);
            sqlShell.execute(reservationScript);
        } catch (SqlShellException e) {
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
            logger.info("Failed to run reservation script for commandDefinition '" + commandDefinition.getName() 
            		+ ", for scheme " + commandDefinition.getSchemeNames() + "': " + rootCauseMessage);
        }

    }

    /**
     * Recognises the two InnoDB transient errors by an exact match on the root cause message, so
     * any other wording, even with an extra prefix, is not treated as a lock error. On a match it
     * logs the exception and calls issueShowInnodbStatus on the shell before returning true.
     */
    private boolean isLockException(SqlShell sqlShell, SqlShellException e) {
        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
        if ("Lock wait timeout exceeded; try restarting transaction".equals(rootCauseMessage)
                || "Deadlock found when trying to get lock; try restarting transaction".equals(rootCauseMessage)) {
            logger.error("Temporary transaction failure, please retry", e);
            sqlShell.issueShowInnodbStatus();
            return true;
        }

        return false;

    }

    @Override
    public List<Reservation> createNewReservations(WorkflowJobExecution workflowJobExecution,
            WorkflowExecutionResult workflowExecutionResult) {

        // Command definitions, hidden ones included, are loaded once and shared through the whole
        // recursive walk; the top-level workflow name comes from the job configuration, which is
        // cast to WorkflowJob.
        return createNewReservationsForCommandExecutionArguments(workflowJobExecution,
                workflowExecutionResult.getCommandExecutionArguments(), getCommandsMap(),
                ((WorkflowJob) workflowJobExecution.getJobConfiguration()).getWorkflowName());
    }

    private List<Reservation> createNewReservationsForCommandExecutionArguments(WorkflowJobExecution workflowJobExecution,
                                                     List<CommandExecutionArguments> commandExecutionArgumentsList,
                                                     Map<String, CommandDefinition> commandUuidToCommand,
                                                     String workflowName) {
        List<Reservation> newReservations = new LinkedList<Reservation>();
        for (CommandExecutionArguments commandExecutionArguments : commandExecutionArgumentsList) {
            CommandDefinition commandDefinition = commandUuidToCommand.get(commandExecutionArguments
                                                                        .getCommandDefinitionUuid());
            // A child workflow command produces no reservation of its own; its arguments are
            // walked recursively with the name extended, so parent A with child B gives A->B, and
            // a grandchild C gives A->B->C.
            if (commandDefinition.getType() == CommandType.CHILD_WORKFLOW_EXECUTION) {
                String childWorkflowName = commandExecutionArguments.getChildWorkflowExecutionResult()
                                                                    .getWorkflowName();
                newReservations.addAll(createNewReservationsForCommandExecutionArguments(workflowJobExecution,
                        commandExecutionArguments.getChildWorkflowExecutionResult().getCommandExecutionArguments(),
                        commandUuidToCommand, workflowName + "->" + childWorkflowName));
            } else {
                // Commands with a null or empty reservation script are skipped.
                if (commandDefinition.getReservationScript() != null 
                		&& !commandDefinition.getReservationScript().isEmpty()) {

                    // The masking is done on a key-sorted copy, so the caller's argument map keeps
                    // its real values while the reservation stores ****** for each Password-type
                    // parameter.
                    Map<String, String> commandExecutionArgumentsMap = new TreeMap<String, String>(
                            commandExecutionArguments.getArguments());
                    for (String commandParameterName : commandExecutionArguments.getArguments().keySet()) {
                        if (commandParameterName != null
                                && commandDefinition
                                    .getParameter(commandParameterName)
                                    .getType() == CommandParameterType.Password) {
                            commandExecutionArgumentsMap.put(commandParameterName, "******");
                        }
                    }
                    newReservations.add(
                            createNewReservation(workflowJobExecution, commandExecutionArgumentsMap, commandDefinition,
                                    workflowName));
                }
            }
        }

        return newReservations;
    }

    private Reservation createNewReservation(WorkflowJobExecution workflowJobExecution,
            Map<String, String> arguments, CommandDefinition commandDefinition, String workflowName) {
         return new Reservation(workflowJobExecution, commandDefinition, arguments, workflowName, false, null);
    }

    /**
     * Maps each command UUID to its definition; if two definitions share a UUID, the later one in
     * the DAO's list wins.
     */
    private Map<String, CommandDefinition> getCommandsMap() {
        Map<String, CommandDefinition> commandUuidToCommand = new HashMap<String, CommandDefinition>();
        for (CommandDefinition commandDefinition : commandDao.getAllWithHidden()) {
            commandUuidToCommand.put(commandDefinition.getUuid(), commandDefinition);
        }
        return commandUuidToCommand;
    }

    /**
     * Dumps each scheme named by SchemeDao through the shell and logs the file path; a dump
     * failure is logged as a warning and does not fail the caller.
     */
    private void dumpCacheToTmpFile(SqlShell sqlShell) {
        try {
            List<String> schemeNames = schemeDao.getAllNames();

            String dumpFile = sqlShell.dumpDatabases(schemeNames.toArray(new String[schemeNames.size()]))
                                        .getAbsolutePath();
            logger.info("cache with simulated reservations was dumped to: " + dumpFile);
        } catch (SqlShellException e) {
            logger.warn("Failed to dump databases after cache job failure", e);
        }

    }

    /**
     * Builds CALL wfa.reservation_ plus the UUID passed through replaceSpecialCharacters, with one
     * argument per parameter definition in ParameterDefinitionComparator order. For example, if
     * that order gives a numeric parameter with value " 7 ", a String parameter with value O'Neil
     * and a parameter with no value or default, the argument list is (7,'O''Neil',null). An empty
     * parameter set yields ().
     */
    private String generateCallProcedureStatement(CommandDefinition commandDefinition,
                                            Map<String, String> parameterNameToValue) {
        StringBuilder sb = new StringBuilder("CALL wfa.reservation_");
        sb.append(StringUtils.replaceSpecialCharacters(commandDefinition.getUuid())).append("(");
        // The parameters are copied into an array so they can be put into a sorted set, and that
        // sort alone decides each argument's position.
        ParameterDefinition[] parametersArray = new ArrayList<ParameterDefinition>(commandDefinition
                                                                        .getParameters())
                                                        .toArray(new ParameterDefinition[commandDefinition.getParameters().size()]);
        for (ParameterDefinition parameterDefinition : SetUtils.asSortedSet(
                                                            new ParameterDefinition.ParameterDefinitionComparator(), parametersArray)) {
            String value = parameterNameToValue.get(parameterDefinition.getName());
            // A missing value falls back to the parameter's default; with no default the bare word
            // null is written, which SQL reads as NULL, and the quoting below is skipped.
            if (value == null) {
                if (parameterDefinition.getDefaultValue() != null) {
                    value = parameterDefinition.getDefaultValue();
                } else {
                    sb.append(value).append(",");
                    continue;
                }
            }
            // Password parameters always get the quoted mask '******' whatever their value, so the
            // real password never appears in the statement.
            if (parameterDefinition.getType() == CommandParameterType.Password) {
                sb.append("\'******\'");
            } else if (parameterDefinition.getType() != CommandParameterType.String
                    && parameterDefinition.getType() != CommandParameterType.Enum
                    && parameterDefinition.getType() != CommandParameterType.Array) {
                // Other non-text types are written unquoted only when the trimmed value is a plain
                // literal: " 12 " becomes 12, while 12abc is quoted as '12abc'.
                if (SQL_PLAIN_LITERAL.matcher(value.trim()).matches()) {
                    sb.append(value.trim());
                } else {
                    sb.append(toSqlStringLiteral(value));
                }
            } else {
                // String, Enum and Array values are always quoted, even when they look numeric.
                sb.append(toSqlStringLiteral(value));
            }
            sb.append(",");
        }
        // Removes the comma after the last argument; with no parameters the builder ends in ( and
        // nothing is removed.
        if (sb.toString().endsWith(",")) {
            sb.delete(sb.length() - 1, sb.length());
        }
        sb.append(")");

        return sb.toString();

    }

    /**
     * Doubles each backslash, then each single quote, and wraps the result in single quotes, so
     * the value a\b'c becomes 'a\\b''c'.
     */
    private static String toSqlStringLiteral(String value) {
        String escaped = value.replaceAll("\\\\", "\\\\\\\\");
        // quotes inside the value must not terminate the SQL string literal
        escaped = escaped.replace("'", "''");
        return "\'" + escaped + "\'";
    }
    
    @Override
	public void createReservationProcedure(CommandDefinition commandDefinition) {
		reservationProcedureHandler.createReservationProcedure(commandDefinition);
	
    }
    
    @Override
	public String evaluateReservationStringRepresentation(CommandDefinition commandDefinition, Map<String, String> arguments) {
    	
    	// The context is built from an empty variable map, the given arguments and the command's
    	// parameter names.
    	CommandParametersContext commandParameterContext = 
    			new CommandParametersContext(new MvelVariableResolverFactory(new HashMap<String, Object>()), arguments,
    					commandDefinition.getParameterNames());
    	
        // The reservation representation is preferred, then the general string representation; if
        // both are null, or resolving throws a RuntimeException, the command name is returned.
        String reservationStringRepresentation = ((commandDefinition.getReservationRepresentation() == null) ? 
        								commandDefinition.getStringRepresentation() : commandDefinition.getReservationRepresentation());
        String evaluatedReservationStringRepresentation = commandDefinition.getName();
        
        try {
            if (reservationStringRepresentation != null) {
                evaluatedReservationStringRepresentation = commandParameterContext.resolve(reservationStringRepresentation);
            }
        } catch (RuntimeException e) {
            logger.warn("Failed evaluating command " + commandDefinition.getName() + " toString representation", e);
        }
        
        return evaluatedReservationStringRepresentation;
    }
    

}
