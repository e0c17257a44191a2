/*
 * Kinds of upgrade step, each naming the sub-package searched for its Java upgrader classes.
 */
package com.soltevo.wfa.upgrade;

public enum SingleUpgradeType {

    DB_SCHEMA("schema"),
    /**
     * Both schema kinds share the "schema" package.
     */
    JAVA_DB_SCHEMA("schema"),
    CONTENT("content"),
    CACHE_DATA("cache");

    public String packageName;

    SingleUpgradeType(String packageName) {
        this.packageName = packageName;
    }
}
