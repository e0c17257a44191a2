/*
 * Maps exceptions to GraniteDS ServiceException codes and trims long messages. LicenseException,
 * plain WfaException and NoObjectFoundException each get their own WFA code, and an unrelated
 * exception type is not accepted.
 */
package com.soltevo.wfa.ui.graniteds.converter.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.license.LicenseException;

import java.util.HashMap;

import org.granite.messaging.service.ServiceException;
import org.junit.jupiter.api.Test;

class WfaExceptionConverterTest {

    private final WfaExceptionConverter converter = new WfaExceptionConverter();

    @Test
    void mapsExceptionsToWfaCodes() {
        LicenseException expired = new LicenseException("The license expired on 2020-01-01");
        assertTrue(converter.accepts(expired, expired));
        // The code depends on the exception type, not on the detail argument.
        assertEquals("WFA.License", converter.convert(expired, "detail", new HashMap<>()).getCode());

        // A plain WfaException with no detail falls to the general code.
        assertEquals("WFA.General", converter.convert(new WfaException("failed"), null, new HashMap<>()).getCode());

        NoObjectFoundException missing = new NoObjectFoundException("no such workflow");
        assertTrue(converter.accepts(missing, missing));
        assertEquals("WFA.NoObjectFound", converter.convert(missing, null, new HashMap<>()).getCode());

        // An IllegalStateException is refused.
        IllegalStateException other = new IllegalStateException("x");
        assertFalse(converter.accepts(other, other));
    }

    @Test
    void trimsMessagesToTenLinesOfFiveHundredCharacters() {
        // Builds twelve lines, of which the second is 600 characters long.
        StringBuilder message = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // A 600-element array of '\0' chars turned into 600 x characters.
            message.append(i == 2 ? new String(new char[600]).replace('\0', 'x') : "line " + i).append('\n');
        }
        ServiceException e = converter.convert(new WfaException(message.toString()), null, new HashMap<>());
        String[] lines = e.getMessage().split("\n");
        // Only the first ten of the twelve lines remain.
        assertEquals(10, lines.length);
        // The 600-character line is cut to 500 characters, the last of them "...".
        assertEquals(500, lines[1].length());
        assertTrue(lines[1].endsWith("..."));
        assertEquals("line 10...", lines[9]);
    }
}
