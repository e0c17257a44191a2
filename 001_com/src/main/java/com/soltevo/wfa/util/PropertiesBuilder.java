/*
 * A HashMap of string names to string values with chainable add methods. Booleans are stored as
 * "true" or "false", enums by name(), and a null enum leaves the map unchanged.
 */
package com.soltevo.wfa.util;

import java.util.HashMap;

public class PropertiesBuilder extends HashMap<String, String>
{
    public PropertiesBuilder(String name, String value)
    {
        put(name, value);
    }

    public PropertiesBuilder add(String name, String value)
    {
        put(name, value);

        return this;
    }

    public PropertiesBuilder add(String name, boolean value)
    {
        put(name, Boolean.toString(value));

        return this;
    }

    public PropertiesBuilder add(String name, Enum typeEnum)
    {
        if (typeEnum != null)
        {
            put(name, typeEnum.name());
        }

        return this;
    }

}
