/*
 * Stateless bean for data provider types, open only to callers in the "architect" role, that plugs
 * its DAO and XML row printer into the shared entity facade. getReferencingEntitiesByClass reports
 * the cache queries of SQL types under one class-name key. getImmediateParents reports no parents.
 * getScriptParameters builds script details from a script type and runs the script handler for its
 * language to read the parameter definitions. The nested printer writes different attributes for
 * SQL and script subtypes.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.DataProviderTypeParameterType;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.executor.ScriptHandler;
import com.soltevo.wfa.common.executor.ScriptHandlerFactory;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Class providing facade methods for Data provider types
 */
@Stateless
@RolesAllowed({"architect"})
public class DataProviderTypeFacadeImpl extends BaseEntityFacadeImpl<DataProviderType> implements DataProviderTypeFacade {

    @EJB
    private DataProviderTypeDao dataProviderTypeDao;

    @Override
    protected BaseEntityDao<DataProviderType> getDao() {
        return dataProviderTypeDao;
    }

    @Override
    protected XmlPrinter<DataProviderType> getXmlPrinter() {
        // The printer has no fields, so a new instance on each call holds no state between
        // listings.
        return new DataProviderTypeXmlPrinter();
    }

    @Override
    public HashMap<String, List<BaseEntity>> getReferencingEntitiesByClass(
            DataProviderType dataProviderType) {

        HashMap<String, List<BaseEntity>> referencingEntitiesMap = new HashMap<>();

        // Only SQL types carry cache queries, so any other subtype gets an empty map and counts as
        // unreferenced.
        if (dataProviderType instanceof SqlDataProviderType) {

            SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) dataProviderType;
            Set<CacheQuery> cacheQueries = sqlDataProviderType.getCacheQueries();
            // generateName runs on every query entity in place before the set is copied into the
            // result.
            cacheQueries.stream().forEach(CacheQuery::generateName);

            if (!cacheQueries.isEmpty()) {
                // The queries are keyed under the CacheQuery class name. The
                // entry is left out when there are none, so an empty map means nothing refers to
                // this type.
                referencingEntitiesMap.put(
                        CacheQuery.class.getSimpleName(),
                        new ArrayList<BaseEntity>(cacheQueries)
                );
            }
        }

        return referencingEntitiesMap;
    }

    @Override
    public Set<BaseEntity> getImmediateParents(DataProviderType dataProviderType) {
        // A new, empty, mutable set is returned on every call.
        return new HashSet<>();
    }

    @Override
    public Set<DataProviderTypeParameter> getScriptParameters(DataProviderType dataProviderType) {

        // SQL types are turned away first, so the cast below counts on every remaining type being
        // a script type.
        if (dataProviderType instanceof SqlDataProviderType) {
            throw new WfaException("Parameters are supported only for script data source types.");
        }

        ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderType;

        // StringUtils.isEmpty is true for both null and "", so either one fails here before any
        // handler is created.
        if (StringUtils.isEmpty(scriptDataProviderType.getScript())) {
            throw new WfaException("Script is not provided.");
        }

        ScriptHandlerFactory factory = new ScriptHandlerFactory();
        // The handler is picked by the type's script language.
        ScriptHandler scriptHandler = factory.getScriptHandler(scriptDataProviderType.getScriptLanguage());

        try {
            // The timeout is given in minutes and passed on in seconds, so 5 minutes becomes 300.
            // The parameter set starts empty and is ordered by ParameterComparator.
            ScriptDetails scriptDetails = new ScriptDetails(scriptDataProviderType.getScheme().getName(),
                    scriptDataProviderType.getScript(), scriptDataProviderType.getScriptLanguage(),
                    new TreeSet<>(new Parameter.ParameterComparator()), scriptDataProviderType.getDefaultTimeoutInMinutes() * 60);
            // Each handler parameter becomes a DataProviderTypeParameter, with its type mapped by
            // getFromParameterType. Collecting into a Set drops handler order, and parameters that
            // are equal merge into one.
            return scriptHandler.getScriptParameters(scriptDetails).stream().map(parameter ->
                    new DataProviderTypeParameter(parameter.getName(), parameter.getDescription(),
                            parameter.isMandatory(), DataProviderTypeParameterType.
                            getFromParameterType(parameter.getType()), parameter.getDefaultValue(), parameter.getEnumValues()))
                    .collect(Collectors.toSet());
        } catch (RuntimeException ex) {
            // Any runtime failure from the handler or the mapping is thrown again as a
            // WfaException that carries only the message, so the original exception type and stack
            // trace are not passed on.
            throw new WfaException(ex.getMessage());
        }
    }

    private static class DataProviderTypeXmlPrinter extends BaseEntityXmlPrinter<DataProviderType> {
        @Override
        protected void addAttributes(Element row, DataProviderType dataProviderType) {
            // The base attributes are written first, and the type-specific ones are added after
            // them.
            super.addAttributes(row, dataProviderType);
            row.setAttribute("data_provider_id", String.valueOf(dataProviderType.getId()));
            row.setAttribute("name", dataProviderType.getProductType());
            row.setAttribute("productVersion", dataProviderType.getProductVersion());
            if (dataProviderType instanceof SqlDataProviderType) {
                // The driver attribute is written only for SQL types, and it holds the display
                // name only when a driver type is set.
                row.setAttribute(
                        "driver",
                        dataProviderType.getDriverType() != null ? dataProviderType
                                .getDriverType().getDisplayName() : null
                );
            }
            // Every type is expected to have a scheme and a method, because both are dereferenced
            // here without a null check.
            row.setAttribute("scheme", dataProviderType.getScheme().getName());
            row.setAttribute("method", dataProviderType.getMethod().name());
            if (dataProviderType instanceof ScriptDataProviderType) {
                ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderType;
                // Script types show Yes or No for compatibility. Every other subtype gets "NA" in
                // the else branch.
                row.setAttribute("platformCompatible", scriptDataProviderType.isCompatible() ? "Yes" : "No");
                row.setAttribute(
                        "language",
                        scriptDataProviderType.getScriptLanguage() != null ?
                                ScriptLanguage.
                                        getReadableStringFromScriptLanguage(scriptDataProviderType.getScriptLanguage()) :
                                null
                );
            } else {
                row.setAttribute("platformCompatible", "NA");
            }
        }
    }
}
