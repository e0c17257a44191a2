package com.soltevo.wfa.command.model;

/**
 * Match types for connection specifications
 *
 */
public enum CommandCredentialMatchType {

    /**
     * Match by the exact name
     */
    EXACT("Exact"),
    /**
     * Match by pattern
     */
    PATTERN("Pattern");
    
    private String displayName;

    /**
     * Enum constructor
     *
     * Allow us to have a different displayed name for an entry
     */
    private CommandCredentialMatchType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Only the label shown to users. Code that compares values should use the constant itself.
     */
    public String getDisplayName() {
        return this.displayName;
    }
}
