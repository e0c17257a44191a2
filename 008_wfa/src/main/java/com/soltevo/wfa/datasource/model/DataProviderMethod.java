/*
 * lists the two provider kinds a data source may use, SQL or SCRIPT.
 */
package com.soltevo.wfa.datasource.model;

public enum DataProviderMethod {
    SQL, SCRIPT
}
