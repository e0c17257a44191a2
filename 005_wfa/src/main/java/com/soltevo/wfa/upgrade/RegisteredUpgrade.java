package com.soltevo.wfa.upgrade;

/**
 * One registered upgrade step of a branch. Versions of branches other than main carry the "_<branch>" suffix.
 */
public class RegisteredUpgrade {

    private final String fromVersion;
    private final String toVersion;
    private final String description;
    private final String branch;

    public RegisteredUpgrade(String fromVersion, String toVersion, String description, String branch) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.description = description;
        this.branch = branch;
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public String getToVersion() {
        return toVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getBranch() {
        return branch;
    }
}
