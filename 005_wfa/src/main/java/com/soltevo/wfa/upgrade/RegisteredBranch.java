/*
 * Holds a branch name together with its list of registered upgrades, and a flag telling whether
 * the branch is a development branch.
 */
package com.soltevo.wfa.upgrade;

import java.util.List;

public class RegisteredBranch {

    private String branch;
    private List<RegisteredUpgrade> registeredUpgrades;
    /**
     * A new branch counts as a development branch until setDevelopmentBranch(false) is called.
     */
    private boolean developmentBranch = true;

    public RegisteredBranch(String branch, List<RegisteredUpgrade> registeredUpgrades) {
        this.branch = branch;
        this.registeredUpgrades = registeredUpgrades;
    }

    public String getBranch() {
        return branch;
    }

    public List<RegisteredUpgrade> getRegisteredUpgrades() {
        return registeredUpgrades;
    }

    public boolean isDevelopmentBranch() {
        return developmentBranch;
    }

    public void setDevelopmentBranch(boolean developmentBranch) {
        this.developmentBranch = developmentBranch;
    }
}
