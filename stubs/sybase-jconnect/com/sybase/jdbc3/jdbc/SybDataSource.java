/*
 * Stand-in for Sybase jConnect's com.sybase.jdbc3.jdbc.SybDataSource, which no registry serves.
 * It hands on to the jTDS driver (net.sourceforge.jtds:jtds), which speaks the Sybase ASE protocol.
 * Only what SybaseDriverPlugin (008_wfa) calls is used: user, password, server name, port, database.
 * 008_wfa compiles this folder as an extra source folder.
 */
package com.sybase.jdbc3.jdbc;

import net.sourceforge.jtds.jdbc.Driver;
import net.sourceforge.jtds.jdbcx.JtdsDataSource;

public class SybDataSource extends JtdsDataSource {

    public SybDataSource() {
        setServerType(Driver.SYBASE);
    }
}
