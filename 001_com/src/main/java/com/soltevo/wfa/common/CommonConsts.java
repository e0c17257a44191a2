/*
 * Shared string constants; EarUtils builds the first shipped pack file name from
 * WFA_BASICS_DAR_NAME.
 */
package com.soltevo.wfa.common;

public class CommonConsts {
    
    public static final String CDOT = "Clustered Data ONTAP";
    
    public static final String WFA_BASICS_DAR_NAME = "wfa-basics";
    
}
