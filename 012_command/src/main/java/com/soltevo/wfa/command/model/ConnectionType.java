/*
 * Connection types, each with a fixed display name that the constructor stores and getDisplayName
 * returns; it may differ from the constant's name.
 */
package com.soltevo.wfa.command.model;

/*
 * Connection types with their display names.
 */
public enum ConnectionType {
    ONTAP("ONTAP"),
    DFM("OnCommand Unified Manager 5.x"),
    OCUM("OnCommand Unified Manager"),
    VIRTUAL_CENTER("VMware vCenter"),
    OTHER("Other"),
    CUSTOM("Custom");
    private String displayName;
    
    ConnectionType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }
    
}
