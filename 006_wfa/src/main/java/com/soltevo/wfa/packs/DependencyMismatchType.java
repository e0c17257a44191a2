/*
 * Kinds of difference DependencyResolver reports between required and installed packs.
 */
package com.soltevo.wfa.packs;

public enum DependencyMismatchType {
    MISSING,
    VERSION_MISMATCH,
    CERTIFICATION_MISMATCH,
    MEMBER_MISMATCH,
    GENERIC_MISMATCH
}
