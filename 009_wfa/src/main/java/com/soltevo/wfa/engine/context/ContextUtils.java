/*
 * Static helpers for expression evaluation: they quote attribute values so each becomes an MVEL
 * literal, recognise number, boolean, string-enum and quoted values, cut the variable name from a
 * dotted path, and turn a FunctionDefinitionRuntimeException buried in an evaluation failure into
 * a PlannerException. All methods are stateless and share only the precompiled patterns below.
 */
package com.soltevo.wfa.engine.context;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.engine.context.functions.FunctionDefinitionRuntimeException;
import com.soltevo.wfa.engine.exec.PlannerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;

public class ContextUtils {

    /**
     * Matches a leading zero followed by more digits, with an optional sign and any trailing text,
     * such as "007" or "-012x"; such text counts as not a number and gets quoted.
     */
    private static final Pattern INVALID_INTEGER_PATTERN = Pattern.compile("[-+]?0[0-9]+.*");

    private static final Pattern STRING_ENUM_PATTERN = Pattern.compile("String:\\s*(.*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern QUOTED_VALUE = Pattern.compile("(^'.*'$)|(^\".*\"$)");

    /**
     * The pattern above needs a digit after the zero, so it does not catch this text;
     * wrapAttributeValues checks it separately so that it is quoted.
     */
    private static final String INVALID_INTEGER = "0d";

    public static String concatenateAttributeToVariable(String referencingVariable, String addedAttribute) {
        if (referencingVariable == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(referencingVariable);
        builder.append(".");
        builder.append(addedAttribute);
        return builder.toString();
    }

    /**
     * Builds a new map and leaves the input unchanged. Examples: "TRUE" gives "true", "42" gives
     * "42", "007" gives "'007'", "abc" gives "'abc'"; a null value becomes the four letters null
     * inside single quotes.
     */
    public static Map<String, String> wrapAttributeValues(final Map<String, String> attributes) {
        Map<String, String> returnedAttributes = new HashMap<>();

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String attributeValue = entry.getValue();

            if ("true".equalsIgnoreCase(attributeValue)) {
                returnedAttributes.put(entry.getKey(), "true");
            } else if ("false".equalsIgnoreCase(attributeValue)) {
                returnedAttributes.put(entry.getKey(), "false");
            } else if (attributeValue == null) {
                returnedAttributes.put(entry.getKey(), "'" + attributeValue + "'");
            } else if ((NumberUtils.isNumber(attributeValue) && !INVALID_INTEGER_PATTERN.matcher(attributeValue).matches())
                    && !INVALID_INTEGER.equals(attributeValue)) {
                returnedAttributes.put(entry.getKey(), entry.getValue());
            } else {
                returnedAttributes.put(entry.getKey(), "'" + attributeValue + "'");
            }
        }
        return returnedAttributes;
    }

    public static boolean isNumberOrBoolean(String expression) {
        return "true".equalsIgnoreCase(expression) || "false".equalsIgnoreCase(expression)
                || (NumberUtils.isNumber(expression) && !INVALID_INTEGER_PATTERN.matcher(expression).matches());
    }

    /**
     * Example: typeStr "string: a, b ,c" matches case-insensitively, splits into a, b and c, and
     * value "b" returns true; the value itself must match exactly, and a type without the
     * "String:" prefix returns false.
     */
    public static boolean isStringEnumValue(String typeStr, String value) {
        final Matcher m = STRING_ENUM_PATTERN.matcher(typeStr);
        if (!m.matches()) {
            return false;
        }
        String[] enumValues = m.group(1).split("\\s*,\\s*");
        Set<String> enumValuesSet = new HashSet<>(Arrays.asList(enumValues));
        return enumValuesSet.contains(value);
    }

    /**
     * Takes the text before the first dot: "order.id" gives "order", and a name without a dot
     * comes back whole.
     */
    public static String getVariableName(String variableFQN) {
        return variableFQN.substring(0, variableFQN.contains(".") ? variableFQN.indexOf(".") : variableFQN.length());
    }

    /**
     * Only text that starts and ends with the same kind of quote matches, so "'x'" is true, while
     * a lone "'" or "'x\"" is false.
     */
    public static boolean isQuotedValue(String value) {
        final Matcher matcher = QUOTED_VALUE.matcher(value);
        return matcher.matches();
    }

    /**
     * Returns normally when no FunctionDefinitionRuntimeException is found, so the caller can
     * throw its own error. Otherwise the expression must hold a "(" and end with ")": "f(a, b)"
     * gives name "f" and parameters "a, b"; without "(" the substring call throws
     * StringIndexOutOfBoundsException.
     */
    public static void throwFunctionDefinitionRuntimeExceptionIfNeeded(Exception e, String expression) {
        FunctionDefinitionRuntimeException functionDefinitionRuntimeException = (FunctionDefinitionRuntimeException) ExceptionUtils.getEncapsulatedException(e,
                new Class[]{FunctionDefinitionRuntimeException.class});
        if (functionDefinitionRuntimeException != null) {
            final String functionName = expression.substring(0, expression.indexOf("("));
            final String parameters = expression.substring(expression.indexOf("(") + 1, expression.length() - 1);

            throw new PlannerException("Function: '" + functionName + "'\nWith parameters: " + parameters
                    + "\nThrew an Exception with a message: " + functionDefinitionRuntimeException.getMessage());
        }
    }
}
