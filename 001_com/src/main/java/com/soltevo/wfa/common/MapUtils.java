package com.soltevo.wfa.common;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class MapUtils {
    
    /**
     * The format of the input strings is assumed to be: {@code parameterName}={@code parameterValue}. If the equal sign
     * is missing, the parameter expected value will be {@code null}.
     */
    private static final Pattern SPLIT_BY_EQUALS = Pattern.compile("=");
    
    /**
     * The format of the {@code parameter} assumed to be: {@code paremterName}={@code parameterValue}. If the equal
     * sign {@code "="} is missing, the array will contain only the parameter name.
     * 
     * @param parameter
     * @return
     */
    public static String[] splitByEqual(String parameter) {
        // Splits at the first "=" only and drops an empty value. "a=" gives ["a"], "=b" gives ["", "b"], and
        // "a=b=c" gives ["a", "b=c"].
        String[] tokens = SPLIT_BY_EQUALS.split(parameter, 2);
        return (tokens.length > 1 && tokens[1].isEmpty()) ? new String[] { tokens[0] } : tokens;
    }
    
    /**
     * Fills the input map with the values from the array. The format of the input strings is assumed to be:
     * {@code parameterName}={@code parameterValue}. If the equal sign is missing, the parameter expected value will be
     * {@code null}. Parameters with a {@code null} value are not put into the map.
     * 
     * @param map The map to fill
     * @param parameters The array of string with the parameter name and value separated by "="
     */
    public static void setParameters(Map<String, String> map, String... parameters) {
        for (String parameter : parameters) {
            String[] tokens = splitByEqual(parameter);
            // With no "=", or an empty value, only the name token exists and the value is null. An
            // empty string yields the name "" and no value.
            String parameterName = tokens[0];
            // Everything after the first "=" is the value: "a=b=c" stores "b=c".
            String parameterValue = (tokens.length > 1) ? tokens[1] : null;
            // 'null' is specified as the right side of the equals sign
            if ("null".equals(parameterValue)) {
                parameterValue = null;
            }
            // An entry with no value is skipped and does not remove an existing key. For repeated
            // names, the last value wins.
            if (parameterValue != null) {
                map.put(parameterName, parameterValue);
            }
        }
    }
    
    /**
     * Generated a map with the input parameters
     * 
     * @param parameters parameters to the map
     * @return map hashmap populated from the input parameters
     * 
     * @see #setParameters(java.util.Map, String[]) for requirements about the format of the input strings
     */
    public static Map<String, String> asMap(String... parameters) {
        Map<String, String> map = new HashMap<>();
        setParameters(map, parameters);
        return map;
    }
    
    /**
     * Generated a map with the input parameters
     * 
     * @param parameters collection of strings with the parameter name and value separated by "="
     * @return map treemap populated from the input parameters
     * 
     * @see #setParameters(java.util.Map, String[]) for requirements about the format of the input strings
     */
    public static TreeMap<String, String> asTreeMap(String... parameters) {
        // Keys come back in natural String order, unlike asMap's HashMap.
        final TreeMap<String, String> map = new TreeMap<String, String>();
        setParameters(map, parameters);
        return map;
    }
}
