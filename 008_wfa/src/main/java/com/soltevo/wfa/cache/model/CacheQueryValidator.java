/*
 * Checks that a cache query fits the data provider types it is used with, throwing on the first
 * problem found. validate picks the types, either the one given to the constructor or every type
 * on the query. For each type it runs two checks in order. The first is a scheme check against the
 * dictionary. The second runs the query's SELECT against the type's first data source and compares
 * the returned columns with the entry's cacheable properties. The comparison checks the column
 * count, then each name by position.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.cache.generate.CacheTableGenerator;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.factory.DataSourceFactory;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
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

public class CacheQueryValidator implements BaseEntityValidator<CacheQuery> {

    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private DataSourceInfoDao dataSourceInfoDao;

    @EJB
    private DataSourceFactory dataSourceFactory;

    @EJB
    private CacheTableGenerator cacheTableGenerator;

    // The data provider type to validate the cache query against.
    // If null, the cache query is validated against each of its own data provider types.
    private DataProviderType dataProviderType;

    public CacheQueryValidator(DataProviderType dataProviderType) {
        SessionUtil.injectDependencies(this);
        this.dataProviderType = dataProviderType;
    }

    @Override
    public void validate(CacheQuery cacheQuery) {
        // A fixed type means exactly one pair of checks, whatever types the query lists itself.
        if (dataProviderType != null) {
            validateCacheQueriesInCacheDataProvider(cacheQuery, dataProviderType);
            validateSqlCacheDataProvider(cacheQuery, (SqlDataProviderType) dataProviderType);
        } else {
            // With no fixed type, an empty set of provider types on the query means no check runs
            // and validate returns normally.
            for (DataProviderType type : cacheQuery.getDataProviderTypes()) {
                validateCacheQueriesInCacheDataProvider(cacheQuery, type);
                validateSqlCacheDataProvider(cacheQuery, (SqlDataProviderType) type);
            }
        }
    }

    private void validateCacheQueriesInCacheDataProvider(CacheQuery cacheQuery, DataProviderType dataProviderType) {
        // Gathers the UUIDs of only the cacheable entries in the provider's scheme. An entry that
        // is in the scheme but not cacheable still fails the check below.
        Set<String> dictionaryEntryUuidsInScheme = new HashSet<>();
        for (DictionaryEntry dictionaryEntry : dictionaryDao.getByScheme(dataProviderType.getScheme())) {
            if (dictionaryEntry.isCacheable()) {
                dictionaryEntryUuidsInScheme.add(dictionaryEntry.getUuid());
            }
        }

        // Entries are compared by UUID, not by name or object identity.
        if (!dictionaryEntryUuidsInScheme.contains(cacheQuery.getDictionaryEntry().getUuid())) {
            throw new ValidationException("Cache query '" + cacheQuery + "' is for a dictionary entry that is not in the scheme '"
                    + dataProviderType.getScheme().getName() + "'.");
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void validateSqlCacheDataProvider(CacheQuery cacheQuery, SqlDataProviderType sqlDataProviderType) {
        // Only the first data source registered for the type is used. Having none is an error
        // rather than a skipped check.
        List<DataSourceInfo> dataSources = dataSourceInfoDao.getDataSourcesByProviderType(sqlDataProviderType);
        if (dataSources.isEmpty()) {
            throw new WfaException("No data source defined for " + sqlDataProviderType.getName());
        }
        DataSource remoteDataSource = dataSourceFactory.createDataSource(dataSources.get(0));

        List<ColumnDescription> cacheQueryColumns;
        // The try-with-resources closes the shell whether describeQuery succeeds or throws.
        try (SqlShell remoteSqlShell = new SqlShell(remoteDataSource, false)) {
            cacheQueryColumns = remoteSqlShell.describeQuery(cacheQuery.getQuery());
        } catch (SqlShellException e) {
            // An SqlShellException is reported as a connection failure. The message is taken from
            // its cause when there is one, else from the exception itself.
            throw new WfaException("Failed to connect to data source - " + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        } catch (RuntimeException e) {
            // Any other runtime failure while describing the query is reported as an invalid
            // SELECT for the entry's table.
            throw new WfaException("SQL: SELECT query for table '" + cacheQuery.getDictionaryEntry().getName() + "' is invalid\n" + e.getMessage(), e);
        }

        List<DictionaryEntryProperty> cacheableDictionaryEntryProperties = new ArrayList<>();
        // The expected column list always starts with an integer "id" at position 0, so the query
        // must select the id first. Properties that are not cacheable are skipped and take no
        // slot.
        cacheableDictionaryEntryProperties.add(new ObjectAttribute(0, "id", AttributeType.Integer, false));
        for (DictionaryEntryProperty property : cacheQuery.getDictionaryEntry().getDictionaryEntryProperties()) {
            if (property.isCacheable()) {
                cacheableDictionaryEntryProperties.add(property);
            }
        }

        // The counts are checked before the names so that the indexed loop below never reads past
        // the end of either list.
        if (cacheQueryColumns.size() != cacheableDictionaryEntryProperties.size()) {
            throw new WfaException("DictionaryEntry '" + cacheQuery.getDictionaryEntry().getName()
                    + "': Number of cacheable attributes does not match " +
                    "with the number of columns selected in the cache query.");
        }

        // Names are compared by position and ignoring case. For example, expected columns id,
        // name, size against a query selecting ID, size, name match at index 0 and fail at index
        // 1, reporting "name".
        for (int i = 0; i < cacheableDictionaryEntryProperties.size(); i++) {
            String cacheQueryColumnName = cacheQueryColumns.get(i).getField();
            String cacheTableColumnName = cacheTableGenerator.getCacheTableColumnName(cacheableDictionaryEntryProperties.get(i));
            if (!cacheQueryColumnName.equalsIgnoreCase(cacheTableColumnName)) {
                throw new WfaException(getErrorMessageForCacheQueryColumnMismatch(cacheTableColumnName, cacheQuery, cacheableDictionaryEntryProperties,
                        getCacheQueryColumnNames(cacheQueryColumns)));
            }
        }
    }

    /**
     * Extracts the field name of each described column, in query order, for the error text.
     */
    private List<String> getCacheQueryColumnNames(List<ColumnDescription> cacheQueryColumns) {
        List<String> names = new ArrayList<>();
        for (ColumnDescription columnDescription : cacheQueryColumns) {
            names.add(columnDescription.getField());
        }

        return names;
    }

    /**
     * Builds a multi-line message: the entry's scheme-qualified name, the expected column that
     * failed, every cacheable property with its type, then the query's columns.
     */
    private String getErrorMessageForCacheQueryColumnMismatch(String cacheTableColumnName, CacheQuery cacheQuery,
            List<DictionaryEntryProperty> cacheableDictionaryEntryProperties, List<String> cacheQueryColumns) {
        StringBuilder errorMessageBuilder = new StringBuilder();
        errorMessageBuilder.append("DictionaryEntry '").append(cacheQuery.getDictionaryEntry().getSchemeDotTypeName()).append("': Property order does not" +
                " match the order of select columns in the related cache query.\n")
                .append(" Mismatch at property name: ").append(cacheTableColumnName).append("\n")
                .append("DictionaryEntry properties :\n");
        for (DictionaryEntryProperty property : cacheableDictionaryEntryProperties) {
            // References are shown with an "_id" suffix and type Reference. Every other property
            // is cast to ObjectAttribute to print its attribute type, which includes the synthetic
            // id.
            if (property instanceof ObjectReference) {
                errorMessageBuilder.append(property.getName());
                errorMessageBuilder.append("_id [Type: Reference], ");
            } else {
                errorMessageBuilder.append(property.getName() + "[Type: " + ((ObjectAttribute) property).getAttributeType().toString() + "], ");
            }
        }

        errorMessageBuilder.append("\n\nCache query columns:\n");
        // Appends the list through its toString, giving a bracketed list such as "[id, name]".
        errorMessageBuilder.append(cacheQueryColumns);

        return errorMessageBuilder.toString();
    }
}
