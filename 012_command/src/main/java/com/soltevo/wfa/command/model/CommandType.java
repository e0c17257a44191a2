/*
 * Kinds of command; CommandDefinition stores one, defaulting to STANDARD.
 */
package com.soltevo.wfa.command.model;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CommandType {
    STANDARD,
    WAIT,
    CHILD_WORKFLOW_EXECUTION,
    SEARCH_OR_DEFINE
}
