package com.soltevo.wfa.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class StringUtils {

    private static final Pattern LEGAL_DATABASE_NAME = Pattern.compile("[A-Za-z0-9_]+");

    // a variable of the expressions: user inputs are registered as $name
    private static final Pattern LEGAL_VARIABLE_NAME = Pattern.compile("\\$?[A-Za-z_][A-Za-z0-9_]*");

    private static final Pattern SPECIAL_CHARACTER = Pattern.compile("[^A-Za-z0-9_]");

    /**
     * The server's own databases and MySQL's system databases; no scheme may take these names.
     */
    private static final Set<String> RESERVED_DATABASE_NAMES = new HashSet<String>(Arrays.asList(
            "wfa", "wfa_staging", "wfa_finders", "wfa_proc", "mysql", "information_schema", "performance_schema", "sys"));

    public static String singleQuote(Object value) {
        return "'" + value + "'";
    }

    public static String backQuote(String name) {
        return "`" + name + "`";
    }

    /**
     * The placeholder form of a parameter in filter and query SQL, the same as PropertiesExpander reads.
     */
    public static String asParameter(String name) {
        return "${" + name + "}";
    }

    /**
     * Escapes a value that is put between single quotes in MySQL SQL.
     */
    public static String escapeForMySql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Removes one pair of external quotation marks (single or double) around the value.
     */
    public static String removeQuotationMarks(String value) {
        if (value != null && value.length() >= 2) {
            char first = value.charAt(0);
            if ((first == '\'' || first == '"') && value.charAt(value.length() - 1) == first) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Removes the given text from both ends of the value when the value starts and ends with it.
     */
    public static String removeIfSurrounded(String value, String surrounding) {
        if (value != null && value.length() >= 2 * surrounding.length() && value.startsWith(surrounding)
                && value.endsWith(surrounding)) {
            return value.substring(surrounding.length(), value.length() - surrounding.length());
        }
        return value;
    }

    /**
     * Replaces every character other than a letter, a digit or an underscore with an underscore, so
     * that the result is fit for a file or database object name.
     */
    public static String replaceSpecialCharacters(String value) {
        return SPECIAL_CHARACTER.matcher(value).replaceAll("_");
    }

    /**
     * The trimmed, non-empty parts of the value between the separators, in order. A null value has none.
     */
    public static Collection<String> splitValues(String value, String separator) {
        List<String> values = new ArrayList<String>();
        if (value == null) {
            return values;
        }
        for (String part : value.split(Pattern.quote(separator))) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values;
    }

    /**
     * The first maxCount names joined with ", ", followed by ", ..." when the list holds more.
     */
    public static String getTrimmedStringList(List<String> list, int maxCount) {
        if (list == null) {
            return "";
        }
        String joined = String.join(", ", list.subList(0, Math.min(maxCount, list.size())));
        return list.size() > maxCount ? joined + ", ..." : joined;
    }

    public static String convert(InputStream inputStream) throws IOException {
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Letters, digits and underscores only.
     */
    public static boolean isLegalDatabaseName(String name) {
        return name != null && LEGAL_DATABASE_NAME.matcher(name).matches();
    }

    public static boolean isReservedDatabaseName(String name) {
        return name != null && RESERVED_DATABASE_NAMES.contains(name.toLowerCase());
    }

    public static boolean isValidSchemeName(String name) {
        return isLegalDatabaseName(name) && !isReservedDatabaseName(name);
    }

    /**
     * Letters, digits and underscores, not starting with a digit.
     */
    public static boolean isVariableNameLegal(String name) {
        return name != null && LEGAL_VARIABLE_NAME.matcher(name).matches();
    }

}
