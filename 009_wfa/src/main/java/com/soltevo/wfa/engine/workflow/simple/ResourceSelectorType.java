package com.soltevo.wfa.engine.workflow.simple;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Defines different types of resource selector behaviors, for when the engine fails to select a resource.
 *
 */
@XmlEnum
public enum ResourceSelectorType {
    /**
     * This will abort the execution.
     */
    ABORT,
    /**
     * This will simply continue with a null value.
     */
    CONTINUE,
    /**
     * This will create the object.
     */
    CREATE
}
