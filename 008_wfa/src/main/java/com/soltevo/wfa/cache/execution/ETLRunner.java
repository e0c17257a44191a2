package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.generate.CacheTableGenerator;
import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.DatabaseLockException;
import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.AcquisitionReservationLocker;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.seldania.util.MapOfLists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ETL logic, typical lifecycle:
 * new TableProcessorImpl
 * ->
 * extractToFiles(Extractor,CacheTable) or loadFromExtractedFiles()
 * ->
 * globalize
 * ->
 * load
 *
 */
public class ETLRunner {
    private static Logger logger = Logger.getLogger( ETLRunner.class );
    
    private SqlShell sqlShell;
    private TableProcessorImpl tableProcessor;
    private ImplicitCommitTester implicitCommitTester;
    private MapOfLists<String,String> warnings = new MapOfLists<>();
    private Set<String> ignoredTables = Collections.emptySet();
    private String cacheDataProviderToStr;
    private DataSourceInfo dataSourceInfo;
    private DataProviderType dataProviderType;
    private List<CacheTable> cacheTablesInScheme = new LinkedList<>();

    @javax.ejb.EJB
    private CacheTableGenerator cacheTableGenerator;

    @javax.ejb.EJB
    private DictionaryDao dictionaryDao;

    /**
     * Constructor
     *
     * @param sqlShell cache-db sql capable execution environment
     * @param dataProviderType - the data provide type object you are extracting data at this time.
     * @param dataSourceInfo - the data source.
     */
    public ETLRunner(SqlShell sqlShell, DataProviderType dataProviderType, DataSourceInfo dataSourceInfo ) {
        this.sqlShell = sqlShell;
        this.dataProviderType = dataProviderType;
        this.dataSourceInfo = dataSourceInfo;
        // Must run first: cacheTableGenerator and dictionaryDao are injected fields and are still
        // null until this returns.
        SessionUtil.injectDependencies(this);
 
        // lets just get all the cache tables for the data provider scheme once and for all.
        cacheTablesInScheme = cacheTableGenerator.getCacheTables(dataProviderType.getScheme());

        // getCacheTableMap fills in each table's columns before the processor sees it, so
        // tableProcessor must be built after cacheTablesInScheme is set.
        tableProcessor = new TableProcessorImpl( sqlShell, getCacheTableMap(cacheTablesInScheme) );
        cacheDataProviderToStr = dataProviderType.toString();
        // Disabled tables are skipped in every phase; a null result becomes an empty set, so no
        // table is ignored.
        setIgnoredTables(dictionaryDao.getDisabledCacheTables());
    }

    /**
     * load from files extracted by a prior run, then globalize and load
     */
    public void loadFromExtractedFilesGlobalizeAndLoad() {
        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();

        loadFromExtractedFiles();
        invocationTimer.lap("extractionFromFiles",cacheDataProviderToStr);

        // The commit tester starts only after the file load, so only globalization and loading are
        // checked for implicit commits.
        startImplicitCommitTester();
        globalize();
        verifyNotCommitted("globalization");
        invocationTimer.lap("globalization",cacheDataProviderToStr);

        load();
        verifyNotCommitted("loading");
        invocationTimer.lap("loading",cacheDataProviderToStr);
    }

    /**
     * extract to temp files
     */
    public void extractToFiles() {
        MethodInvocationTimer invocationTimer = new MethodInvocationTimer().start();
            // Tables have to be created in order due to referential integrity. Add them to cache_tables in the same order.
        try (Extractor extractor = getExtractor(dataProviderType, dataSourceInfo)) {
            extractor.preProcess();
            for (CacheTable cacheTable : cacheTablesInScheme) {
                if (isTableIgnored(cacheTable)) {
                    continue;
                }
                tableProcessor.extractToFiles(extractor, cacheTable);
            }
        }
        invocationTimer.lap("extractionToFiles",cacheDataProviderToStr);
     }


    /**
     * load the extracted temp files into temp tables, fetch tables still needed for foreign keys
     * and collect warnings for broken foreign keys
     */
    private void loadFromExtractedFiles() {
        for (CacheTable cacheTable: cacheTablesInScheme) {
            if (isTableIgnored(cacheTable)) {
                continue;
            }
            tableProcessor.extractFromFiles(cacheTable,warnings);
            tableProcessor.addGuidColumnToTempTable( cacheTable);
        }

        // handle circular dependencies
        fetchSkippedCacheTablesRequiredForForeignKeys();

        // check foreign keys of the temp tables before anything is globalized
        int safetyLimit = 5;
        MapOfLists<String,String> iterationWarnings;
        do {
            iterationWarnings = new MapOfLists<>();
            checkBrokenForeignKeysAndGenerateWarnings(iterationWarnings);
            warnings.putAll(iterationWarnings);
            safetyLimit--;
        } while ( !iterationWarnings.isEmpty() && safetyLimit >= 0 );
    }

    /**
     * Extracts and loads tables that were skipped but are required for foreign keys of other tables,
     * repeating a limited number of times while such tables remain.
     */
    private void fetchSkippedCacheTablesRequiredForForeignKeys() {
        // At most 6 rounds, as the limit runs from 5 to -1. Each round that finds skipped tables
        // opens a fresh extractor.
        int safetyLimit = 5;
        List<String> skippedCacheTableList = new ArrayList<>();
        do {
            // Cleared each round so the loop ends once no table reports a missing dependency.
            skippedCacheTableList.clear();

            for (CacheTable cacheTable : cacheTablesInScheme) {
                if (isTableIgnored(cacheTable)) {
                    continue;
                }
                tableProcessor.checkSkippedCacheTablesRequiredForForiegnKeys(cacheTable, skippedCacheTableList);
            }

            if (!skippedCacheTableList.isEmpty()) { // this means some of the RI dependencies have not been met yet, so we need to extract these before we can continue
                try (Extractor extractor = getExtractor(dataProviderType, dataSourceInfo)) {
                    for (CacheTable table : cacheTablesInScheme) {
                        if (isTableIgnored(table)) {
                            continue;
                        }
                        // Matched by exact name through List.contains, while isTableIgnored
                        // compares names ignoring case.
                        if (skippedCacheTableList.contains(table.getName())) {
                            tableProcessor.extractToFiles(extractor,table);
                            tableProcessor.extractFromFiles(table,warnings);
                            tableProcessor.addGuidColumnToTempTable( table);
                        }
                    }
                }
            }
            safetyLimit--;
        }while (!skippedCacheTableList.isEmpty() && safetyLimit >= 0);
    }

    private void checkBrokenForeignKeysAndGenerateWarnings( MapOfLists<String,String> warnings ) {
        for (CacheTable cacheTable: cacheTablesInScheme) {
            if (isTableIgnored(cacheTable)) {
                continue;
            }
            tableProcessor.checkBrokenForeignKeysAndGenerateWarnings(cacheTable,warnings);
        }
    }

    /**
     * return implementation of extraction interface
     * @param dataProviderType
     * @param dataSourceInfo
     * @return Extractor
     */
    protected Extractor getExtractor(DataProviderType dataProviderType, DataSourceInfo dataSourceInfo) {
        if (dataProviderType.getMethod() == DataProviderMethod.SQL) {
            // OnCommand Unified Manager 6.x sources get the change-record based extractor. Any
            // other SQL source gets the plain one, and every non-SQL method gets the script
            // extractor.
            if(dataSourceInfo.getDataProviderType().getProductType().equals("OnCommand Unified Manager")
                    && dataSourceInfo.getDataProviderType().getProductVersion().startsWith("6.")) {
                return new OCUM6xExtractor(dataSourceInfo, (SqlDataProviderType)dataProviderType);
            }
            return new SqlBasedExtractor( dataSourceInfo, (SqlDataProviderType)dataProviderType );
        } else {
            return new ScriptBasedExtractor( dataSourceInfo );
        }
    }
    
    /**
     * replace keys with sequence generated id (global db unique)
     */
    private void globalize() {
        // Every table's primary keys are translated before any foreign key in the second loop.
        // Tables with no extracted file are skipped as well as ignored ones.
        for (CacheTable cacheTable: cacheTablesInScheme) {
            if ( shouldSkipTable(tableProcessor, cacheTable) ) {
                continue;
            }
            tableProcessor.registerInObjectGlobal(cacheTable,dataSourceInfo.getId());
            tableProcessor.translatePrimaryKey(cacheTable, dataSourceInfo.getId());
        }

        // only now can we do foreign key translation, since these tables will be referencing the lookup tables, which must have been translated prior to using
        for (CacheTable cacheTable: cacheTablesInScheme) {
            if ( shouldSkipTable(tableProcessor, cacheTable) ) {
                continue;
            }
            tableProcessor.translateForeignKeys(cacheTable,dataSourceInfo.getId());
        }

    }

    /**
     * load from temp tables without replacing the table
     */
    private void load() {
        MethodInvocationTimer methodInvocationTimer = new MethodInvocationTimer().start();
        try {
            // The acquisition write lock covers all load, reference and unload steps. The finally
            // block releases it whatever the outcome.
            AcquisitionReservationLocker.tryWriteLock( 120 );
            methodInvocationTimer.lap("tryWriteLock",dataSourceInfo);
            // All rows are loaded before any references are loaded, so references can point at
            // rows already present.
            for (CacheTable cacheTable: cacheTablesInScheme) {
                if ( shouldSkipTable(tableProcessor, cacheTable) ) {
                    continue;
                }
                tableProcessor.load(cacheTable,dataSourceInfo.getId());
            }
            
            for (CacheTable cacheTable: cacheTablesInScheme) {
                if ( shouldSkipTable(tableProcessor, cacheTable) ) {
                    continue;
                }
                tableProcessor.loadReferences(cacheTable,dataSourceInfo.getId());
            }
            CacheTable[] cacheTableArray = cacheTablesInScheme.toArray(new CacheTable[cacheTablesInScheme.size()]); // unload in the reverse order from loading
            for (int i=cacheTableArray.length-1;i>=0;i--) {
                if ( !shouldSkipTable(tableProcessor, cacheTableArray[i]) ) {
                    tableProcessor.unload(cacheTableArray[i], dataSourceInfo.getId());
                }
            }
        } catch (SqlShellException e) {
            // Only these two InnoDB lock messages become a retryable DatabaseLockException, after
            // the InnoDB status is logged. Any other SqlShellException is rethrown unchanged.
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage( e );
            
            if ( "Lock wait timeout exceeded; try restarting transaction".equals( rootCauseMessage ) || "Deadlock found when trying to get lock; try restarting transaction".equals( rootCauseMessage ) ) {
                logger.error( "Temporary transaction failure, please retry", e );
                sqlShell.issueShowInnodbStatus();
                throw new DatabaseLockException("Temporary transaction failure, please retry");
            } else {
                throw e;
            }
        } finally {
            AcquisitionReservationLocker.releaseWriteLock();
            // Records the whole locked section as one timing, including failed runs.
            methodInvocationTimer.stop( true, "Critical Section", "Time taken for the ETL load operation to complete" );
        }
    }

    /**
     * A table takes part in globalize and load only if it is not ignored and an extracted file
     * exists for it.
     */
    private boolean shouldSkipTable(TableProcessorImpl tableProcessor, CacheTable cacheTable) {
        return isTableIgnored(cacheTable) || tableProcessor.isTableWithoutExtractedFile(cacheTable);
    }

    /**
     * Case-insensitive linear scan. An empty set never ignores anything.
     */
    private boolean isTableIgnored(CacheTable cacheTable) {
        for (String ignoredTableName : ignoredTables) {
            if ( ignoredTableName.equalsIgnoreCase(cacheTable.getName()) ){
                return true;
            }
        }
        return false;
    }

    private void startImplicitCommitTester() {
        if(implicitCommitTester != null){
            implicitCommitTester.start();
        }
    }

    /** delegates to the implicit commit tester, if one is set **/
    public void verifyNotCommitted(String message) {
        if(implicitCommitTester != null){
            implicitCommitTester.verifyNotCommitted(message);
        }
    }

    /**
     * adds the columns to each cache table and maps the cache tables by table name
     */
    protected Map<String, CacheTable> getCacheTableMap(List<CacheTable> cacheTablesInScheme) {
        // Keyed by getTableName. A duplicate name keeps the last table in the list.
        Map<String, CacheTable> cacheTableMap = new HashMap<>();
        
        for (CacheTable cacheTable: cacheTablesInScheme) {
            SchemeCreator.addColumnsToCacheTable(sqlShell, cacheTable);
            cacheTableMap.put(cacheTable.getTableName(), cacheTable);
        }
        
        return cacheTableMap;
    }

    /**
     * Optional. While null, start and verifyNotCommitted do nothing.
     */
    public void setImplicitCommitTester(ImplicitCommitTester implicitCommitTester) {
        this.implicitCommitTester = implicitCommitTester;
    }

    public void setIgnoredTables(Set<String> ignoredTables) {
        if(ignoredTables == null) {
            ignoredTables = Collections.emptySet();
        }
        this.ignoredTables = ignoredTables;
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public MapOfLists<String,String> getWarnings() {
        return warnings;
    }

    public Set<String> getTempTableNames() {
        return tableProcessor.getExtractedTempTables();
    }
}
