/*
 * License kinds derived from the type marker in a decoded key.
 */
package com.soltevo.wfa.common.license;

public enum LicenseType {
    NORMAL,
    PS,
    NETAPP
}
