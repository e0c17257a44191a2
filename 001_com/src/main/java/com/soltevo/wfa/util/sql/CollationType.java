package com.soltevo.wfa.util.sql;

/**
 * Supported collations - utf8_bin for case sensitive, utf8_general_ci for case insensitive values
 */
public enum CollationType {
    /**
     * Constant names are uppercase forms of the collation names in the type comment.
     */
    UTF8_BIN,
    UTF8_GENERAL_CI,
    NA;
}
