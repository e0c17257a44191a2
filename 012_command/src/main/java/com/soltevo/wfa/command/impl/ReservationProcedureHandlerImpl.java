/*
 * Keeps one MariaDB stored procedure per command definition, named after its uuid, whose body is
 * the command's reservation script and whose IN arguments are the command's parameters. Creating
 * drops any procedure of that name and then creates it, with both statements run in order on one
 * connection. Dropping runs only the drop. The static builders produce the SQL text, and execute
 * sends it and turns any SQLException into a WfaException.
 */
package com.soltevo.wfa.command.impl;

import com.soltevo.wfa.command.ReservationProcedureHandler;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * DDL ends a MariaDB transaction, so the procedures are made outside the caller's transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ReservationProcedureHandlerImpl implements ReservationProcedureHandler {

    private static final Logger logger = Logger.getLogger(ReservationProcedureHandlerImpl.class);

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    public void createReservationProcedure(CommandDefinition commandDefinition) {
        // Drop comes before create because CREATE PROCEDURE fails when the name already exists. If
        // the create then fails, the old procedure is already gone.
        execute(getDropStatement(commandDefinition), getCreateStatement(commandDefinition));
    }

    @Override
    public void dropReservationProcedure(CommandDefinition commandDefinition) {
        execute(getDropStatement(commandDefinition));
    }

    static String getProcedureName(CommandDefinition commandDefinition) {
        // The uuid goes through replaceSpecialCharacters because the name is written unquoted,
        // without backticks, after the wfa schema.
        return "wfa.reservation_" + StringUtils.replaceSpecialCharacters(commandDefinition.getUuid());
    }

    static String getDropStatement(CommandDefinition commandDefinition) {
        return "DROP PROCEDURE IF EXISTS " + getProcedureName(commandDefinition);
    }

    /**
     * For example, parameters Size (Long) and VolumeName (String) with script "UPDATE ..." give
     * "CREATE PROCEDURE wfa.reservation_x(IN `Size` BIGINT, IN `VolumeName` TEXT) BEGIN UPDATE ...; END".
     */
    static String getCreateStatement(CommandDefinition commandDefinition) {
        StringBuilder sb = new StringBuilder("CREATE PROCEDURE ").append(getProcedureName(commandDefinition)).append("(");
        // The name comparator sets the argument order by name. The TreeSet also drops parameters
        // whose names compare equal, so each name appears only once.
        TreeSet<ParameterDefinition> parameters = new TreeSet<>(new ParameterDefinition.ParameterDefinitionComparator());
        parameters.addAll(commandDefinition.getParameters());
        String separator = "";
        for (ParameterDefinition parameterDefinition : parameters) {
            // Backticks inside a name are doubled so it stays one quoted identifier, e.g. a`b
            // becomes `a``b`.
            sb.append(separator).append("IN `").append(parameterDefinition.getName().replace("`", "``")).append("` ")
                    .append(getSqlType(parameterDefinition));
            separator = ", ";
        }
        sb.append(") BEGIN ");
        // A null or blank script gives an empty body, "BEGIN END". Otherwise a semicolon is added
        // if missing, so the last statement is ended before END.
        String script = commandDefinition.getReservationScript() == null ? "" : commandDefinition.getReservationScript().trim();
        if (!script.isEmpty()) {
            sb.append(script);
            if (!script.endsWith(";")) {
                sb.append(";");
            }
            sb.append(" ");
        }
        return sb.append("END").toString();
    }

    private static String getSqlType(ParameterDefinition parameterDefinition) {
        // Integer, Long and Capacity all map to BIGINT. Every type not listed here, String and
        // Password included, falls through to TEXT.
        switch (parameterDefinition.getType()) {
            case Integer:
            case Long:
            case Capacity:
                return "BIGINT";
            case Double:
                return "DOUBLE";
            case Boolean:
                return "BOOLEAN";
            default:
                return "TEXT";
        }
    }

    private void execute(String... statements) {
        // Statements run in array order on the same statement object. The first one that fails
        // stops the rest, and the connection and statement are closed either way.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                logger.debug(sql);
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new WfaException("Failed to update the reservation procedure: " + e.getMessage(), e);
        }
    }
}
