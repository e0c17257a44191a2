/*
 * Schema upgrade that replaces the comma-separated column_names of table-type workflow user inputs
 * with one child string user input per column. Inside one SqlShell it first adds
 * parent_table_type_id, with a foreign key to workflow_user_input_type, and column_position to
 * workflow_user_input. For each table input it then inserts a new StringUserInputType row, plus a
 * workflow_user_input row linked to that type, its parent table and its position. Finally it drops
 * column_names. It runs in every ContentUpgradeMode, and any failure surfaces as UpgradeException.
 */
package com.soltevo.wfa.upgrade.schema.v_3_1;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;
import com.soltevo.wfa.upgrade.JavaUpgrade;
import com.soltevo.wfa.upgrade.UpgradeException;
import com.soltevo.wfa.util.SqlShell;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class JavaUpgradeDb_3_1_0_4_1_eclair implements JavaUpgrade {

    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    private static final Logger logger = Logger.getLogger(JavaUpgradeDb_3_1_0_4_1_eclair.class);

    /**
     * The id column is given NULL so the database assigns it, and the new id is read back through
     * the statement's generated keys.
     */
    private static final String CREATE_USER_INPUT_TYPE = "INSERT INTO wfa.workflow_user_input_type VALUES (NULL, 'StringUserInputType', NULL, NULL, NULL, NULL, NULL, 0, NULL, NULL)";
    /**
     * The six placeholders are bound in order by createUserInputAndUpdateParent: column name,
     * variable name, group id, new type id, parent table type id and column position.
     */
    private static final String CREATE_USER_INPUT = "INSERT INTO wfa.workflow_user_input VALUES (NULL, NULL, NULL, ?, ?, 0, 0, 0, ?, ?, NULL, NULL, ?, ?);";
    /**
     * Returns one row per table-type user input with its group id, type id, name and raw
     * column_names string.
     */
    private static final String GET_TABLE_USER_INPUTS = "SELECT WIG.id AS groupId, WIT.id AS tableId, WI.name, WIT.column_names AS column_names\n"
            + " FROM wfa.workflow_user_input_type WIT\n"
            + " JOIN wfa.workflow_user_input WI ON WIT.id = WI.workflow_user_input_type_id\n"
            + " JOIN wfa.workflow_user_input_group WIG ON WI.workflow_user_input_group_id = WIG.id\n" 
            + " WHERE WIT.type='TableUserInputType'";

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            logger.debug("About to make model changes for table user input type");
            createModelChangesForTableUserInputType(sqlShell);
            logger.debug("About to populate table user input type after model changes");
            updateTableUserInputTypes(sqlShell);
            logger.debug("Dropping column for table user input column headers");
            // column_names is dropped only after updateTableUserInputTypes has read it; dropping
            // it earlier would leave nothing to convert.
            sqlShell.execute("ALTER TABLE wfa.workflow_user_input_type DROP COLUMN column_names");
        } catch (final Exception e) {
            // Any exception from the steps above, including SQLExceptions rethrown by the helpers,
            // is wrapped here, and no later step runs after it.
            throw new UpgradeException("Failed upgrading content", e);
        }
    }

    private void createModelChangesForTableUserInputType(SqlShell sqlShell) {
        // create a new column to indicate if the 'workflow_user_input' record is a member of table 'workflow_user_input_type' record
        String query = "ALTER TABLE wfa.workflow_user_input\n" + "ADD COLUMN parent_table_type_id INT DEFAULT NULL AFTER conditional_user_input_values;";
        sqlShell.execute(query);

        // create new constraint to indicate that parent_table_type_id is a foreign key that binds to id field in 'workflow_user_input_type' table.
        query = "ALTER TABLE wfa.workflow_user_input\n" + "ADD CONSTRAINT fk_workflow_user_input_parent_table_type_id\n"
                + "FOREIGN KEY (parent_table_type_id)\n" + "REFERENCES wfa.workflow_user_input_type (id);";
        // The foreign key refers to the column added by the previous statement, so these ALTERs
        // must keep this order.
        sqlShell.execute(query);

        // create new column to indicate the position of the table coulmn stored in the WUI
        query = "ALTER TABLE wfa.workflow_user_input\n" + "ADD COLUMN column_position INT DEFAULT NULL AFTER parent_table_type_id;";
        // column_position is placed AFTER parent_table_type_id, which must therefore already
        // exist.
        sqlShell.execute(query);
    }

    private void updateTableUserInputTypes(SqlShell sqlShell) throws SQLException {
        // retrieve WUIs of type table
        List<Map<String, String>> maps = sqlShell.executeQueryAsStrings(GET_TABLE_USER_INPUTS);

        // Both statements are prepared once and reused for every column of every table. The type
        // insert asks for generated keys so its new id can be read.
        try (PreparedStatement createUserInputStatement = sqlShell.getConnection().prepareStatement(CREATE_USER_INPUT);
                PreparedStatement createUserInputTypeStatement = sqlShell.getConnection().prepareStatement(CREATE_USER_INPUT_TYPE, Statement.RETURN_GENERATED_KEYS);) {
            for (Map<String, String> map : maps) {
                // Ids arrive as strings from executeQueryAsStrings, and a null or non-numeric
                // value makes parseInt throw NumberFormatException.
                int tableId = Integer.parseInt(map.get("tableId"));
                int groupId = Integer.parseInt(map.get("groupId"));
                String tableName = map.get("name");
                // index column to identify the position of the column_name in the table
                int index = 0;
                // loop column name values to add a user input for string type for each column_name assuming the the type previously is table
                for (String column : map.get("column_names").split(",")) {
                    // Each column gets its zero-based position. For example, table input "vols"
                    // with column_names "host,port" yields inputs "vols:host" at 0 and "vols:port"
                    // at 1; column names are not trimmed.
                    createUserInputAndUpdateParent(createUserInputStatement, createUserInputTypeStatement, groupId, tableId, tableName, column, index);
                    index++;
                }

            }
        } catch (Exception ex) {
            // The error is logged and rethrown unchanged, leaving the wrapping to upgrade.
            logger.error("Failed to create user inputs for columns in table " + ex.getMessage());
            throw ex;
        }
    }

    private void createUserInputAndUpdateParent(PreparedStatement userInputStatement, PreparedStatement userInputTypeStatement, int groupId, int tableInput,
            String tableName, String column, int index) throws SQLException {
        ResultSet resultSet = null;
        int userInputId = 0;
        String variableName = null;
        try {
            // create user string user_input type
            userInputTypeStatement.executeUpdate();

            resultSet = userInputTypeStatement.getGeneratedKeys();
            // Without a generated key there is no type id to link, so the method stops with
            // WfaException, and the finally block still closes the result set.
            if (resultSet != null && resultSet.next()) {
                userInputId = resultSet.getInt(1);
            } else {
                logger.error("Result set null when creating user input type for column " + column + " in table " + tableName);
                throw new WfaException("Failed to create string type for column " + column + " in table " + tableName);
            }
            variableName = tableName + ":" + column;

            userInputStatement.setString(1, column);
            userInputStatement.setString(2, variableName);
            userInputStatement.setInt(3, groupId);
            userInputStatement.setInt(4, userInputId);
            userInputStatement.setInt(5, tableInput);
            userInputStatement.setInt(6, index);

            userInputStatement.executeUpdate();
            logger.debug("Added String input " + variableName + " with Id " + userInputId + " under table " + tableInput + " in group " + groupId);
        } catch (SQLException exception) {
            // variableName is still null when the failure happened before it was built, so the
            // message then shows null.
            logger.error("Error creating user input for column" + variableName + " with Id " + userInputId + " under table " + tableInput + " in group " + groupId);
            throw exception;
        } finally {
            // A failure while closing is rethrown from finally and replaces any exception already
            // leaving the try block.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ex) {
                logger.error("Error cleaning up the database resources");
                throw ex;
            }
        }
    }

}
