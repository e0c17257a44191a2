/*
 * Holds one result of checking a required pack against what is installed: whether the dependency
 * counts as met, the kind of mismatch, the pack as required and the pack as found.
 * DependencyResolver creates these, and the expected details are a Pack built only to carry the
 * required name, uuid, certification and version.
 */
package com.soltevo.wfa.packs;

/**
 * Class containing details of a pack that was found but its details did not match.
 *
 */
public class DependencyMismatchInfo {
    /**
     * False in every per-pack mismatch; true only in the GENERIC_MISMATCH entry returned when all
     * entities exist but some differ in version or certification.
     */
    private boolean dependencyMet;
    private DependencyMismatchType dependencyMismatchType;
    private Pack expectedPackDetails;
    /**
     * Null when the pack is MISSING; both packs are null in the GENERIC_MISMATCH entry.
     */
    private Pack providedPackDetails;

    public DependencyMismatchInfo(boolean isDependencyMet, DependencyMismatchType dependencyMismatchType,
            Pack expectedPackDetails, Pack providedPackDetails) {
        this.dependencyMet = isDependencyMet;
        this.dependencyMismatchType = dependencyMismatchType;
        this.expectedPackDetails = expectedPackDetails;
        this.providedPackDetails = providedPackDetails;
    }

    public DependencyMismatchType getDependencyMismatchType() {
        return dependencyMismatchType;
    }

    public Pack getExpectedPackDetails() {
        return expectedPackDetails;
    }

    public Pack getProvidedPackDetails() {
        return providedPackDetails;
    }

    public void setDependencyMismatchType(DependencyMismatchType dependencyMismatchType) {
        this.dependencyMismatchType = dependencyMismatchType;
    }

    public void setExpectedPackDetails(Pack expectedPackDetails) {
        this.expectedPackDetails = expectedPackDetails;
    }

    public void setProvidedPackDetails(Pack providedPackDetails) {
        this.providedPackDetails = providedPackDetails;
    }

    public boolean isDependencyMet() {
        return dependencyMet;
    }

    public void setDependencyMet(boolean dependencyMet) {
        this.dependencyMet = dependencyMet;
    }
}
