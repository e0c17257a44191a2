package com.soltevo.wfa.upgrade;

/**
 * A UpgradePathNotFoundException occurs when an upgrade path was
 * not found on a particular registered branch.
 */
public class UpgradePathNotFoundException extends UpgradeException {

    /**
     * Create a new instance of <code>UpgradePathNotFoundException</code>
     * with the specified message and cause.
     */
    public UpgradePathNotFoundException(String message, Throwable cause) {
        // Keeps the cause, so the reason the path could not be found is reported with it.
        super(message, cause);
    }

    /**
     * Create a new instance of <code>UpgradePathNotFoundException</code>
     * with the specified message.
     */
    public UpgradePathNotFoundException(String message) {
        super(message);
    }

}
