/*
 * Checks that toLicense refuses a null key with the message Missing license and also refuses a key
 * that does not make a valid license. A new License without a key fails assertNotExpired.
 */
package com.soltevo.wfa.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class WfaLicenseServiceImplTest {

    private final WfaLicenseServiceImpl licenseService = new WfaLicenseServiceImpl();

    @Test
    void anAbsentKeyIsRefused() {
        LicenseException e = assertThrows(LicenseException.class, () -> licenseService.toLicense(null));
        assertEquals("Missing license", e.getMessage());
    }

    @Test
    void aKeyThatDecodesToNoDateIsRefused() {
        assertThrows(LicenseException.class, () -> licenseService.toLicense("bm90IGEgbGljZW5zZQ=="));
    }

    @Test
    void aLicenseWithoutKeyGrantsNothing() {
        License license = new License();
        assertThrows(LicenseException.class, license::assertNotExpired);
        // The type defaults to NORMAL even without a key.
        assertEquals(LicenseType.NORMAL, license.getType());
    }
}
