/*
 * Maps a script parameter type to the few types a data provider type parameter may use. Types
 * outside those are rejected with a WfaException.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.executor.ParameterType;

public enum DataProviderTypeParameterType {
    String, Integer, Long, Boolean, Enum, Double;

    public static DataProviderTypeParameterType getFromParameterType(ParameterType parameterType) {
        // Rejected types throw. Each remaining ParameterType is converted through the constant
        // with the same name, for example Integer to Integer.
        switch (parameterType) {
            case Capacity:
            case DateTime:
            case Array:
            case Hashtable:
            case XmlDocument:
            case Password:
                throw new WfaException("Script parameters can be only of type " +
                        "'String', 'Integer', 'Long', 'Boolean', 'Enum' or 'Double'."
                );
            default:
                return DataProviderTypeParameterType.valueOf(parameterType.name());
        }
    }

}
