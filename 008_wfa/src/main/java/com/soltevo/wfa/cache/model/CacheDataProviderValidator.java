/*
 * Validates cache data providers, checking only SQL providers. First it makes sure each cache
 * query targets a cacheable dictionary entry of the provider's scheme. Then it connects to the
 * first data source of the provider type, describes each query, and compares the returned columns
 * with the entry's cacheable properties, by count and in order. Failures surface as
 * ValidationException or WfaException.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.cache.generate.CacheTableGenerator;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.factory.DataSourceFactory;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;
import com.soltevo.wfa.util.sql.ColumnDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

public class CacheDataProviderValidator implements BaseEntityValidator<CacheDataProvider> {
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private DataSourceInfoDao dataSourceInfoDao;
    @EJB
    private DataSourceFactory dataSourceFactory;
    @EJB
    private CacheTableGenerator cacheTableGenerator;

    public CacheDataProviderValidator() {
        SessionUtil.injectDependencies(this);
    }

    public void validate(CacheDataProvider cacheDataProvider) {
        if (cacheDataProvider instanceof SqlCacheDataProvider) {
            // Scheme membership is checked before any remote connection is opened, so a query for
            // an entry outside the scheme fails without touching a data source.
            validateCacheQueriesInCacheDataProvider(cacheDataProvider);
            validateSqlCacheDataProvider((SqlCacheDataProvider) cacheDataProvider);
        }
    }

    private void validateCacheQueriesInCacheDataProvider(CacheDataProvider cacheDataProvider) {
        Set<String> dictionaryEntryUuidsInScheme = new HashSet<String>();
        // Collects the uuids of the scheme's cacheable entries. Entries of the scheme that are not
        // cacheable are left out, so queries for them also fail the check below.
        for (DictionaryEntry dictionaryEntry : dictionaryDao.getByScheme(cacheDataProvider.getScheme())) {
            if (dictionaryEntry.isCacheable()) {
                dictionaryEntryUuidsInScheme.add(dictionaryEntry.getUuid());
            }
        }

        for (CacheQuery cacheQuery : ((SqlCacheDataProvider) cacheDataProvider).getCacheQueries()) {
            if (!dictionaryEntryUuidsInScheme.contains(cacheQuery.getDictionaryEntry().getUuid())) {
                throw new ValidationException("Cache query '" + cacheQuery + "' is for a dictionary entry that is not in the " +
                        "scheme '" + cacheDataProvider.getScheme().getName() + "'.");
            }
        }
    }

    // Connects to the provider's first data source and checks that each cache query's columns
    // match the cacheable properties of its dictionary entry, in order.
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void validateSqlCacheDataProvider(SqlCacheDataProvider sqlCacheDataProvider) {

        List<DataSourceInfo> dataSources =
            dataSourceInfoDao.getDataSourcesByProviderType(sqlCacheDataProvider.getDataProviderType());
        // A provider type with no data source cannot be checked, so validation fails.
        if (dataSources.isEmpty()) {
            throw new WfaException("No data source defined for selected data source type");
        }
        // Only the first data source returned is used; other data sources of the same type are not
        // contacted.
        DataSource remoteDataSource = dataSourceFactory.createDataSource(dataSources.get(0));

        SqlShell remoteSqlShell = null;

        try {
            try {
                remoteSqlShell = new SqlShell(remoteDataSource, false);
            }
            catch (SqlShellException e) {
                // Reports the cause's message when there is one, otherwise the exception's own
                // message.
                throw new WfaException("Failed to connect to data source - " + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
            }

            for (CacheQuery cacheQuery : sqlCacheDataProvider.getCacheQueries()) {
                List<ColumnDescription> cacheQueryColumns;
                try {
                    // Any runtime failure while describing the SQL is rethrown as WfaException,
                    // naming the entry and keeping the original as its cause.
                    cacheQueryColumns = remoteSqlShell.describeQuery(cacheQuery.getQuery());
                } catch (RuntimeException e) {
                    throw new WfaException("SQL Select query for table '" + cacheQuery.getDictionaryEntry().getName() + "' is invalid\n" +
                            e.getMessage(), e);
                }

                List<DictionaryEntryProperty> cacheableDictionaryEntryProperties = new ArrayList<DictionaryEntryProperty>();
                // The expected column list starts with a synthetic integer id attribute ahead of
                // the entry's cacheable properties. For example, an entry with cacheable name and
                // size expects three columns: id, then the columns for name and for size.
                cacheableDictionaryEntryProperties.add(new ObjectAttribute(0, "id", AttributeType.Integer, false));
                for (DictionaryEntryProperty property : cacheQuery.getDictionaryEntry().getDictionaryEntryProperties()) {
                    if (property.isCacheable()) {
                        cacheableDictionaryEntryProperties.add(property);
                    }
                }

                // In that example, a query returning only name and size has two columns against
                // three expected, and it fails here.
                if (cacheQueryColumns.size() != cacheableDictionaryEntryProperties.size()) {
                    throw new WfaException("DictionaryEntry '" + cacheQuery.getDictionaryEntry().getName() +
                            "' number of cacheable attributes does not match with related cache query");
                }

                // Compares position by position, ignoring case, against the column name that the
                // cache table generator derives for each property. The first mismatch fails and
                // lists both sides.
                for (int i = 0; i < cacheableDictionaryEntryProperties.size(); i++) {
                    String cacheQueryColumnName = cacheQueryColumns.get(i).getField();
                    String cacheTableColumnName = cacheTableGenerator.getCacheTableColumnName(cacheableDictionaryEntryProperties.get(i));
                    if (!cacheQueryColumnName.equalsIgnoreCase(cacheTableColumnName)) {
                        throw new WfaException("DictionaryEntry '" + cacheQuery.getDictionaryEntry().getName() +
                                "' property order does not match related cache query.\n" +
                                "DictionaryEntry properties :\n" + cacheableDictionaryEntryProperties + "\n" +
                                "Cache query columns:\n" + getCacheQueryColumnNames(cacheQueryColumns));
                    }
                }
            }
        } finally {
            // Closes the shell on every path, including validation failures thrown inside the
            // loop; the shell stays null if the connection failed.
            if (remoteSqlShell != null) {
                remoteSqlShell.close();
            }
        }
    }

    /**
     * Extracts the column names for the order-mismatch message.
     */
    private List<String> getCacheQueryColumnNames(List<ColumnDescription> cacheQueryColumns) {
        List<String> names = new ArrayList<String>();
        for (ColumnDescription columnDescription : cacheQueryColumns) {
            names.add(columnDescription.getField());
        }
        return names;
    }
}
