package com.soltevo.wfa.common.license;

import java.io.Serializable;

/**
 * A license key as WfaLicenseServiceImpl decodes it. A license made without a key (the key was removed) holds no
 * rights: it counts as expired, of type NORMAL.
 */
public class License implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String expirationDate;
    private boolean expired = true;
    private LicenseType type = LicenseType.NORMAL;

    public License() {
    }

    public License(String key, String expirationDate, boolean expired, LicenseType type) {
        this.key = key;
        this.expirationDate = expirationDate;
        this.expired = expired;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public LicenseType getType() {
        return type;
    }

    public void assertNotExpired() {
        if (expired) {
            throw new LicenseException("The license expired on " + expirationDate);
        }
    }

}
