/*
 * Four kinds of mapped object, derived in CommandMappedObject from which parts are set.
 */
package com.soltevo.wfa.engine.workflow.simple;

public enum CommandMappedObjectType {
    DEFINE,
    DEFINE_IF_NOT_EXISTS,
    SEARCH,
    USE_EXISTING,;
}
