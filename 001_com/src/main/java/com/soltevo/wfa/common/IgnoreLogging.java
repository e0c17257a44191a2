package com.soltevo.wfa.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should be used for ignoring a method parameter when the method is logged. Parameters that are annotated with IgnoreLogging will not be logged
 * 
 * 
 */

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreLogging {}
