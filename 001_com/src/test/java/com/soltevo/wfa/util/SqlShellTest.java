/*
 * Runs SqlShell over a JDBC connection built from dynamic proxies that record each executed SQL
 * string. With its logger at TRACE, a script holding a comment line and two statements must still
 * execute both statements, without the comment and without their semicolons.
 */
package com.soltevo.wfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class SqlShellTest {

    /** a JDBC object that records the SQL given to execute and answers anything else with the statement, another such object or a default */
    static Object jdbc(Class<?> type, List<String> executed, Object statement) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("execute")) {
                executed.add((String) args[0]);
            }
            // Because of this, createStatement yields the shared recording statement, and execute
            // itself answers false.
            Class<?> result = method.getReturnType();
            return result == Statement.class ? statement : result == int.class ? 0 : result == boolean.class ? false
                    : result.isInterface() ? jdbc(result, executed, statement) : null;
        });
    }

    @Test
    void aScriptRunsAlsoWhenItsTextIsLoggedAtTrace() {
        List<String> executed = new ArrayList<>();
        // Connection and statement share one list, so executions through either are recorded in
        // call order.
        Connection connection = (Connection) jdbc(Connection.class, executed, jdbc(Statement.class, executed, null));
        // TRACE enables logging of the script text, which is the path under test; setting the
        // level to null afterwards makes the logger inherit its parent's level again.
        Logger.getLogger(SqlShell.class).setLevel(Level.TRACE);
        try {
            new SqlShell(connection, true).exec(new ByteArrayInputStream(
                    "-- a scheme\nCREATE DATABASE s;\nCREATE TABLE s.t (c INT);\n".getBytes(StandardCharsets.UTF_8)));
        } finally {
            Logger.getLogger(SqlShell.class).setLevel(null);
        }
        // The comment line is dropped, and each statement loses its semicolon.
        assertEquals(Arrays.asList("CREATE DATABASE s", "CREATE TABLE s.t (c INT)"), executed);
    }
}
