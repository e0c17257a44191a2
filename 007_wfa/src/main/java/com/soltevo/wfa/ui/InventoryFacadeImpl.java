/*
 * Returns one page of rows from the cache table of a cacheable dictionary entry, together with a
 * column list and the table's total row count. The entry is loaded and checked before any rows are
 * read: it must exist, be cacheable and have an existing table. Columns are built from the entry's
 * properties with natural keys first. Each returned row gets a '#' value, its 1-based position
 * within the page.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.execution.FindersExecutor;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.ui.domain.inventory.InventoryColumn;
import com.soltevo.wfa.ui.domain.inventory.InventoryData;
import com.soltevo.wfa.util.SqlShell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

/***
 * InventoryFacadeImpl facade
 */
@Stateless
public class InventoryFacadeImpl implements InventoryFacade {

    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private FindersExecutor findersExecutor;

    /**
     * Injected by its mapped JNDI name. Each method here opens its own SqlShell over it.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    public InventoryData getInventoryData(final int dictionaryEntryId, final int maxResults, final int startRowNumber, final int endRowNumber) throws Exception {
        // Pre-check
        if (startRowNumber < 0) {
            throw new WfaException("Invalid start row number. It should have a minimum value of 0.");
        }
        if (endRowNumber < startRowNumber) {
            throw new WfaException("Invalid end row number. It should be greater than or equal to startRowNumber.");
        }
        if (endRowNumber - startRowNumber > maxResults) {
            throw new WfaException("Row number difference cannot exceed the maxResults.");
        }

        // These calls sit outside the try, so their exceptions reach the caller unwrapped.
        final DictionaryEntry dictionaryEntry = getDictionaryEntry(dictionaryEntryId);
        final List<InventoryColumn> inventoryColumns = getInventoryColumns(dictionaryEntry);
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {

            // Get row count
            final long totalRecordCount = sqlShell.selectIntegerValue("SELECT COUNT(id) FROM " + dictionaryEntry.getSchemeDotTypeName());

            String query = "SELECT * FROM " + dictionaryEntry.getSchemeDotTypeName() + " ORDER BY id";
            // With maxResults 0 the range checks pass only when end equals start, and the whole
            // table is read with no LIMIT.
            if (maxResults != 0) {
                // Start and end become the two LIMIT values in that order, so start 20 and end 30
                // give " LIMIT 20, 30".
                query += " LIMIT " + startRowNumber + ", " + endRowNumber;
            }
            final List<Map<String, String>> results = sqlShell.executeQueryAsStrings(query);
            if (results == null) {
                throw new WfaException("Could not get any inventory data results for dictionary entry '" + dictionaryEntry.getSchemeDotTypeName() + "'.");
            }

            // Set the '#' column
            int rowCount = 1;
            for (Map<String, String> row : results) {
                row.put("#", Integer.toString(rowCount++));
            }

            return new InventoryData(inventoryColumns, results, totalRecordCount);
        } catch (Exception e) {
            throw new WfaException(e.getMessage());
        }
    }

    private DictionaryEntry getDictionaryEntry(int dictionaryEntryId) {
        final DictionaryEntry dictionaryEntry = dictionaryDao.getById(dictionaryEntryId);
        // Pre check
        if (dictionaryEntry == null) {
            throw new WfaException("Dictionary entry by id " + dictionaryEntryId + " does not exist.");
        }
        if (!dictionaryEntry.isCacheable()) {
            throw new WfaException("Inventory data cannot be displayed for a dictionary entry that is not cacheable.");
        }
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            // The table is looked up by the scheme name and the lowercased entry name.
            if (!sqlShell.isTableExists(dictionaryEntry.getScheme().getName(), dictionaryEntry.getName().toLowerCase())) {
                throw new WfaException("Inventory data cannot be displayed for a dictionary entry whose cache table does not exist. Run data acquisition for the scheme and try again.");
            }
        }
        return dictionaryEntry;
    }

    private List<InventoryColumn> getInventoryColumns(DictionaryEntry dictionaryEntry) {
        List<InventoryColumn> columns = new ArrayList<InventoryColumn>();

        // '#' and 'id' always lead the column list; '#' matches the value added to each row.
        columns.add(new InventoryColumn("#"));
        columns.add(new InventoryColumn("id"));

        for (String naturalKey : dictionaryEntry.getNaturalKeys()) {
            DictionaryEntryProperty dictionaryEntryProperty = dictionaryEntry.getDictionaryEntryProperty(naturalKey);
            // An object attribute keeps its lowercased name. Any other property becomes its
            // lowercased name plus "_id", so a property named "Volume" becomes "volume_id".
            if (dictionaryEntryProperty instanceof ObjectAttribute) {
                columns.add(new InventoryColumn(dictionaryEntryProperty.getName().toLowerCase(), dictionaryEntryProperty));
            } else {
                String columnName = dictionaryEntryProperty.getName().toLowerCase() + "_id";
                columns.add(new InventoryColumn(columnName, dictionaryEntryProperty));
            }
        }

        // Moving on to other fields
        for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntry.getDictionaryEntryProperties()) {
            // Natural keys were already added above in getNaturalKeys order, so they are skipped
            // here to avoid listing them twice.
            if (dictionaryEntryProperty.isNaturalKey()) {
                continue;
            }
            if (dictionaryEntryProperty instanceof ObjectAttribute) {
                columns.add(new InventoryColumn(dictionaryEntryProperty.getName().toLowerCase(), dictionaryEntryProperty));
            } else {
                columns.add(new InventoryColumn(dictionaryEntryProperty.getName().toLowerCase() + "_id", dictionaryEntryProperty));
            }
        }
        return columns;
    }
}
