/*
 * Checks that RestUtils.validateVersion accepts a version built from a stored string and rejects
 * any field above 999 or below zero.
 */
package com.soltevo.wfa.rs.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.rs.model.Version;

import org.junit.jupiter.api.Test;

class RestUtilsTest {

    @Test
    void acceptsAStoredVersionAndRefusesFieldsOutsideThreeDigits() {
        // Each field of 1.20.999 has at most three digits.
        assertTrue(RestUtils.validateVersion(new Version(new com.soltevo.wfa.common.entity.Version("1.20.999"))));

        Version tooLong = new Version();
        // 1000 needs four digits, one more than allowed.
        tooLong.setMajor(1000);
        assertFalse(RestUtils.validateVersion(tooLong));

        Version negative = new Version();
        negative.setRevision(-1);
        assertFalse(RestUtils.validateVersion(negative));
    }
}
