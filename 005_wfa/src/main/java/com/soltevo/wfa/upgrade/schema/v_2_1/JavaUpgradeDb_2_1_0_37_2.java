package com.soltevo.wfa.upgrade.schema.v_2_1;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.upgrade.JavaUpgrade;
import com.soltevo.wfa.upgrade.UpgradeException;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;
import com.seldania.util.MapOfLists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The goal of this upgrade is to fix the positions of the commands 
 */
public class JavaUpgradeDb_2_1_0_37_2 implements JavaUpgrade {

    /**
     * The connection pool is looked up through this JNDI name.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;
    
    private static final Logger logger = Logger.getLogger(JavaUpgradeDb_2_1_0_37_2.class);

    /**
     * Maps each row id to its command detail ids, in current position order. It is an instance
     * field, so entries stay across calls on the same object.
     */
    private MapOfLists<String, Integer> mapOfLists = new MapOfLists<>();

    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        // Renumbers the position of the commands in each row, keeping their current order.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {

            // Sorting by row and then by position puts each row's ids in their current order, so
            // renumbering keeps that order.
            String query =
                    "SELECT row.id as 'row.id', cd.id, cd.position " +
                            "FROM wfa.workflow_row AS ROW, wfa.workflow_command_details AS cd\n" +
                            "WHERE cd.workflow_row_id = row.id\n" +
                            "ORDER BY row.id, cd.position";

            List<Map<String, String>> ans = sqlShell.executeQueryAsStrings(query);

            // going now over all the ans, and filling the mapOfLists.
            for (Map<String, String> map : ans) {
                String rowId = map.get("row.id");
                // A list is put only when the row has none yet, so ids accumulate per row.
                if (mapOfLists.get(rowId).isEmpty()) {
                    mapOfLists.put(rowId, new ArrayList<>());
                }
                // A non-numeric id makes parseInt throw, and the exception is wrapped below.
                mapOfLists.get(rowId).add(Integer.parseInt(map.get("id")));
            }

            // Now going to row by row (and their commands details list), and setting their new positions.
            for (String mapRowId : mapOfLists.keySet()) {

                List<Integer> commandsDetails = mapOfLists.get(mapRowId);

                // Positions become consecutive from zero. For example, 2, 5, 9 become 0, 1, 2.
                for (int i = 0; i < commandsDetails.size(); ++i) {

                    // Both values are integers, so the concatenated statement contains only
                    // digits.
                    sqlShell.execute("Update wfa.workflow_command_details set position = " + i + " where id = " +
                            commandsDetails.get(i));

                }
            }

        } catch (Exception e) {
            // Any failure, whether SQL or parsing, is reported as an UpgradeException.
            throw new UpgradeException("Failed upgrading content", e);
        }
    }
}
