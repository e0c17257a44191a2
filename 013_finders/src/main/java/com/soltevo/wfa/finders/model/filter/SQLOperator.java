/*
 * Joins filter conditions with AND or OR; toString returns the keyword padded with spaces so it
 * can be placed directly between conditions.
 */
package com.soltevo.wfa.finders.model.filter;

import com.soltevo.wfa.common.WfaException;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Logical operators joining multiple filters in the query.
 */
@XmlEnum
public enum SQLOperator {

    AND_OPERATOR, OR_OPERATOR;

    @Override
    public String toString() {
        switch (this) {
            case AND_OPERATOR:
                return " AND ";
            case OR_OPERATOR:
                return " OR ";
            default:
                throw new WfaException("Unknown Operator");
        }
    }

}
