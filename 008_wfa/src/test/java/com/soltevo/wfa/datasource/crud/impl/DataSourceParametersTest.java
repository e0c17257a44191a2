/*
 * Runs DataSourceInfoDaoImpl.validateParametersOfDataSource on one script type with three
 * parameters: Hosts (mandatory String, no default), Size (mandatory Integer, default "100") and
 * Mode (optional Enum of fast and slow). validate builds a data source from positional values and
 * injects a DataProviderTypeDao proxy that returns that type. refused expects a WfaException whose
 * message contains the given text.
 */
package com.soltevo.wfa.datasource.crud.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.DataProviderTypeParameterType;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DataSourceParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Before an acquisition runs its script, each parameter of the script data source type must be given by the data
 * source and hold a value of its type; a mandatory one may be empty only where the type has a default.
 */
class DataSourceParametersTest {

    private final DataProviderTypeParameter hosts =
            new DataProviderTypeParameter("Hosts", "", true, DataProviderTypeParameterType.String, null, null);
    private final DataProviderTypeParameter size =
            new DataProviderTypeParameter("Size", "", true, DataProviderTypeParameterType.Integer, "100", null);
    private final DataProviderTypeParameter mode =
            new DataProviderTypeParameter("Mode", "", false, DataProviderTypeParameterType.Enum, null, "fast,slow");
    private final ScriptDataProviderType type = new ScriptDataProviderType();

    /**
     * Values are given in the order Hosts, Size, Mode; passing fewer leaves the later parameters
     * out of the data source altogether.
     */
    private void validate(String... hostsSizeMode) throws Exception {
        // The type is a shared field, so each call starts with a fresh sorted set ordered by
        // parameter name.
        type.setParameters(new TreeSet<>(new DataProviderTypeParameter.ParameterComparator()));
        type.getParameters().addAll(Arrays.asList(hosts, size, mode));
        DataSourceInfo dataSource = new DataSourceInfo();
        dataSource.setDataProviderType(type);
        DataProviderTypeParameter[] parameters = {hosts, size, mode};
        for (int i = 0; i < hostsSizeMode.length; i++) {
            dataSource.getParameters().add(new DataSourceParameter(parameters[i], hostsSizeMode[i]));
        }
        DataSourceInfoDaoImpl dao = new DataSourceInfoDaoImpl();
        Field typeDao = DataSourceInfoDaoImpl.class.getDeclaredField("dataProviderTypeDao");
        typeDao.setAccessible(true);
        // Every DataProviderTypeDao call, whatever its arguments, returns the type built here.
        typeDao.set(dao, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataProviderTypeDao.class},
                (proxy, method, args) -> type));
        dao.validateParametersOfDataSource(dataSource);
    }

    private void refused(String message, String... hostsSizeMode) {
        WfaException refused = assertThrows(WfaException.class, () -> validate(hostsSizeMode));
        assertTrue(refused.getMessage().contains(message), refused.getMessage());
    }

    @Test
    void valuesMustFitTheirTypes() throws Exception {
        validate("a,b", "300", "fast");
        // An empty Size passes because it has a default of "100", and an empty Mode passes because
        // Mode is optional.
        validate("a", "", "");
        // "3x" does not parse as an Integer.
        refused("'Size' is of type 'Integer' and has invalid value '3x'", "a", "3x", "");
        // "medium" is not in the list "fast,slow".
        refused("'Mode' is of enum type and its value should be one of 'fast,slow'", "a", "1", "medium");
    }

    @Test
    void mandatoryParametersNeedAValueOrDefault() {
        // Hosts is mandatory and has no default, so an empty value is refused.
        refused("'Hosts' is mandatory", "", "1", "");
        // Only two values are passed, so Mode has no DataSourceParameter at all, and a missing
        // parameter fails even though Mode is optional.
        refused("'Mode' not found in data source", "a", "1");
    }
}
