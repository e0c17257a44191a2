/*
 * JAXB-mapped certification levels; DAO saves and clones default entities to NONE.
 */
package com.soltevo.wfa.common.entity;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Certification {
    NONE,
    PS,
    COMMUNITY,
    USER_LOCKED,
    NETAPP,
    WFA,
    SAMPLES,
}
