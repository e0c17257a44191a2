/*
 * enumerates four JDBC driver kinds, each carrying a fixed human-readable label set through the
 * constructor.
 */
package com.soltevo.wfa.datasource.model;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DriverType {
    SYBASE("Sybase jConnect3"),
    MYSQL("MySQL Connector/J"),
    MSSQL("MS SQL Server JDBC Driver 3.0"),
    ORACLE("Oracle JDBC Driver 11.2.0.3");

    private String displayName;

    private DriverType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * returns only the label, while JAXB binds each constant by its name.
     */
    public String getDisplayName() {
        return displayName;
    }
}
