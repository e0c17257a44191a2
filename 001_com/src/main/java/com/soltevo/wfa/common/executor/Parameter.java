package com.soltevo.wfa.common.executor;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  A parameter that a script declares
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Parameter {
    private String name;
    private String description;
    private boolean mandatory;
    private ParameterType type;
    private String defaultValue;
    /**
     * The allowed values of an Enum parameter, as the script lists them.
     */
    private String enumValues;

    /**
     * Orders parameters by name.
     */
    public static class ParameterComparator implements Comparator<Parameter> {
        @Override
        public int compare(Parameter first, Parameter second) {
            return first.getName().compareTo(second.getName());
        }
    }
}
