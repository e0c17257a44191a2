/*
 * Runs the key tool's Main.main in-process with standard output and error swapped for buffers,
 * then checks the trimmed text of each run. Preferences go under the folder named by
 * java.util.prefs.systemRoot. Its .systemPrefs subfolder is created once before all the tests, so
 * the system node is stored there.
 */
package com.soltevo.wfa.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key tool's job, run as its user runs it, against the system preferences under target/prefs. */
class MainTest {

    private String out;
    private String err;

    @BeforeAll
    static void preferencesRoot() {
        // The JDK falls back to java.home unless <systemRoot>/.systemPrefs exists.
        assertTrue(new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs()
                || new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").isDirectory());
    }

    /**
     * The real streams are restored in finally, so a throwing main leaves later output uncaptured.
     * out and err hold only the latest run.
     */
    private void run(String... args) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        PrintStream oldOut = System.out, oldErr = System.err;
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        out = o.toString().trim();
        err = e.toString().trim();
    }

    @Test
    void setsAndGetsTheKey() throws Exception {
        // Only the first equals sign separates the argument from its value, so the stored value is
        // a=b.
        run("-key=a=b");
        assertEquals("Key was set successfully", out);
        run("-key");
        assertEquals("Key: a=b", out);
        // flush writes the node to disk, which makes prefs.xml exist to be checked.
        Main.PREFERENCES_NODE.flush();
        assertTrue(new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs/com/soltevo/wfa/prefs.xml").isFile());
    }

    @Test
    void refusesBadArgumentsAndAnEmptyValue() {
        // An empty value is refused, and the usage text is also printed to standard output.
        run("-key=");
        assertEquals("Key cannot be null", err);
        assertTrue(out.startsWith("Usage:"));
        run("-1key");
        assertEquals("Illegal argument: -1key", err);
        run("-passkey=x");
        assertEquals("Argument not supported: passkey", err);
        // A second argument is refused even when it repeats a valid one.
        run("-key", "-key");
        assertEquals("Wrong number of arguments", err);
    }
}
