/*
 * A selection mode, Single or Multiple, mapped to XML. toString returns the matching public
 * constant.
 */
package com.soltevo.wfa.engine.workflow;

import com.soltevo.wfa.common.WfaException;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum RowSelectionType {
    Single,
    Multiple;

    /**
     * These strings equal the constant names, so toString gives the same text as name(), and
     * valueOf accepts it back.
     */
    public static final String SINGLE_ROW_SELECTION_TYPE = "Single";
    public static final String MULTIPLE_ROW_SELECTION_TYPE = "Multiple";

    @Override
    public String toString() {
        switch (this) {
            case Single:
                return SINGLE_ROW_SELECTION_TYPE;
            case Multiple:
                return MULTIPLE_ROW_SELECTION_TYPE;
            default:
                throw new WfaException("Unknown enum type for row selection");
        }
    }
}
