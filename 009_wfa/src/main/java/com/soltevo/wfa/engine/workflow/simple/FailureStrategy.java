package com.soltevo.wfa.engine.workflow.simple;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The strategy to follow when a workflow step fails.
 */
@XmlEnum
public enum FailureStrategy {
    /**
     * No XmlEnumValue is given, so the constant names are the XML values. Renaming a constant
     * changes the XML form.
     */
    ABORT, CONTINUE_TO_NEXT_STEP, CONTINUE_TO_NEXT_ROW
}
