package com.soltevo.wfa.rs.system.model.asup;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Indicates the protocol used for AutoSupport.
 * 
 */
@XmlEnum
public enum AsupProtocol {
    /**
     * Names serialize unchanged, so renaming a constant breaks existing clients.
     */
    HTTP,
    HTTPS,
    SMTP
}
