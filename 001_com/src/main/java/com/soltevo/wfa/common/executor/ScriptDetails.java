/*
 * Lombok-built mutable holder for a script's name, source, language, parameters and timeout, with
 * generated accessors, equals and hashCode.
 */
package com.soltevo.wfa.common.executor;

import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 *  Information for any script to be executed
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ScriptDetails {
    private String scriptName;
    private String scriptCode;
    private ScriptLanguage scriptLanguage;
    /**
     * Starts empty for the no-argument constructor; the all-arguments constructor stores whatever
     * set it is given.
     */
    private Set<Parameter> scriptParameters = new HashSet<>();
    private int timeoutInSeconds;
}
