/*
 * Change levels returned by determineParentUpdateType and applied by incrementVersionField.
 */
package com.soltevo.wfa.common.entity;

public enum VersionUpdateType {
    NO_CHANGE,
    REVISION_CHANGE,
    MINOR_CHANGE;
}
