/*
 * Lists the parameter types known to script and command execution and maps .NET type names onto
 * them. The lookup map is static, filled once when the enum class initialises, and is read by
 * getType. Several names collapse onto one constant, so the mapping cannot be reversed uniquely.
 */
package com.soltevo.wfa.common.executor;

import com.soltevo.wfa.common.WfaException;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of supported parameter types currently supported by the script and command execution
 */
public enum ParameterType {
    String,
    Integer,
    Long,
    Boolean,
    Enum,
    Double,
    DateTime,
    Array,
    Capacity,
    Hashtable,
    XmlDocument,
    Password;

    /**
     * Keys are matched exactly and case-sensitively, so "int" and "Int32" both give Integer but
     * "INT" is not found.
     */
    static final Map<String, ParameterType> PARAMETER_TYPE_BY_POSH_TYPE = new HashMap<String, ParameterType>();
    static {
        // Inside this enum a bare String or Integer in an expression means the constant, while in
        // a type position such as Map<String, ...> it still means java.lang.String.
        PARAMETER_TYPE_BY_POSH_TYPE.put("String", String);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Char", String);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Array", Array);
        // Narrower and wider .NET types share one constant: Byte becomes Integer, and Single and
        // Decimal become Double.
        PARAMETER_TYPE_BY_POSH_TYPE.put("Byte", Integer);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Int32", Integer);
        PARAMETER_TYPE_BY_POSH_TYPE.put("int", Integer);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Int64", Long);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Long", Long);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Single", Double);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Double", Double);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Decimal", Double);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Boolean", Boolean);
        PARAMETER_TYPE_BY_POSH_TYPE.put("DateTime", DateTime);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Hashtable", Hashtable);
        PARAMETER_TYPE_BY_POSH_TYPE.put("XmlDocument", XmlDocument);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Enum", Enum);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Capacity", Capacity);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Integer", Integer);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Long", Long);
        PARAMETER_TYPE_BY_POSH_TYPE.put("Password", Password);
    }

    /**
     * Returns the parameter type according to the .NET type
     * @param poshType The .NET type
     * @return Parameter type
     */
    public static ParameterType getType(String poshType) {
        ParameterType type = PARAMETER_TYPE_BY_POSH_TYPE.get(poshType);
        // Any name without an entry, null included, throws WfaException rather than returning
        // null.
        if(type == null) {
            throw new WfaException("Parameter type '" + poshType + "' is not supported.");
        }

        return type;
    }

}
