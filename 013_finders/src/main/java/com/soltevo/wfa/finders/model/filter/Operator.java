/*
 * Comparison operators for filter conditions, each holding an SQL fragment and the AttributeTypes
 * it may be applied to. toSQL turns an attribute and a value into a condition string. toString
 * returns the padded fragment for the symbolic operators, but the constant name for the three
 * LIKE-based ones, whose fragment is null.
 */
package com.soltevo.wfa.finders.model.filter;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Operator {

    /**
     * Each constant passes its SQL fragment first, then the attribute types it supports.
     */
    EQUALS(" = ", AttributeType.String, AttributeType.Boolean, AttributeType.Integer, AttributeType.Long, AttributeType.Double, AttributeType.Enum, AttributeType.DateTime),
    NOT_EQUALS(" != ", AttributeType.String, AttributeType.Boolean, AttributeType.Integer, AttributeType.Long, AttributeType.Double, AttributeType.Enum, AttributeType.DateTime),
    LESS_THAN(" < ", AttributeType.Integer, AttributeType.Long, AttributeType.Double),
    GREATER_THAN(" > ", AttributeType.Integer, AttributeType.Long, AttributeType.Double),
    LESS_THAN_OR_EQUAL_TO(" <= ", AttributeType.Integer, AttributeType.Long, AttributeType.Double),
    GREATER_THAN_OR_EQUAL_TO(" >= ", AttributeType.Integer, AttributeType.Long, AttributeType.Double),
    IS_NULL(" IS NULL ", AttributeType.String, AttributeType.Boolean, AttributeType.Integer, AttributeType.Long, AttributeType.Double, AttributeType.Enum, AttributeType.DateTime),
    IS_NOT_NULL(" IS NOT NULL ", AttributeType.String, AttributeType.Boolean, AttributeType.Integer, AttributeType.Long, AttributeType.Double, AttributeType.Enum, AttributeType.DateTime),
    /**
     * BEFORE and AFTER emit the same fragments as LESS_THAN and GREATER_THAN, but only DateTime
     * attributes accept them.
     */
    BEFORE(" < ", AttributeType.DateTime),
    AFTER(" > ", AttributeType.DateTime),
    /**
     * These three have no fixed fragment, and toSQL builds a LIKE pattern for them instead.
     */
    STARTS_WITH(null, AttributeType.String),
    ENDS_WITH(null, AttributeType.String),
    CONTAINS(null, AttributeType.String);

    private String sqlOperation;
    /**
     * The initial empty set is always replaced by the constructor.
     */
    private Set<AttributeType> supportedTypes = new HashSet<>();

    private Operator(String sqlOperation, AttributeType... supportedTypes) {
        this.sqlOperation = sqlOperation;
        this.supportedTypes = new HashSet<>(Arrays.asList(supportedTypes));
    }

    /**
     * For fragment-based operators this yields the spaced symbol, e.g. EQUALS gives " = " rather
     * than "EQUALS".
     */
    @Override
    public String toString() {
        switch (this) {
            case STARTS_WITH:
                return "STARTS_WITH";
            case ENDS_WITH:
                return "ENDS_WITH";
            case CONTAINS:
                return "CONTAINS";
            default:
                return this.sqlOperation;
        }
    }

    /**
     * For comparisons, the value is appended exactly as given, so the caller must supply any
     * quoting, e.g. EQUALS with ("status", "'ok'") gives "status = 'ok'". IS_NULL and IS_NOT_NULL
     * ignore the value. The LIKE forms pass the value through StringUtils.removeQuotationMarks and
     * wrap the result v as 'v%', '%v' or '%v%'.
     */
    public String toSQL(String attribute, String value) {
        StringBuilder sb = new StringBuilder();
        switch (this) {
            case EQUALS:
            case NOT_EQUALS:
                return sb.append(attribute).
                        append(this.sqlOperation).
                        append(value).
                        toString();
            case LESS_THAN:
            case GREATER_THAN:
            case LESS_THAN_OR_EQUAL_TO:
            case GREATER_THAN_OR_EQUAL_TO:
            case BEFORE:
            case AFTER:
                return sb.append(attribute).
                        append(this.sqlOperation).
                        append(value).
                        toString();
            case IS_NULL:
            case IS_NOT_NULL:
                return sb.append(attribute).
                        append(this.sqlOperation).
                        toString();
            case STARTS_WITH:
                return sb.append(attribute).
                        append(" LIKE '").
                        append(StringUtils.removeQuotationMarks(value)).
                        append("%'").
                        toString();
            case ENDS_WITH:
                return sb.append(attribute).
                        append(" LIKE '%").
                        append(StringUtils.removeQuotationMarks(value)).
                        append("'").
                        toString();
            case CONTAINS:
                return sb.append(attribute).
                        append(" LIKE '%").
                        append(StringUtils.removeQuotationMarks(value)).
                        append("%'").
                        toString();
            // No current constant reaches this branch.
            default:
                throw new WfaException("Unknown operator");
        }
    }

    /**
     * Lets callers check that an operator fits an attribute's type; LESS_THAN, for example,
     * accepts Integer, Long and Double but not String.
     */
    public Set<AttributeType> getSupportedTypes() {
        return supportedTypes;
    }

}
