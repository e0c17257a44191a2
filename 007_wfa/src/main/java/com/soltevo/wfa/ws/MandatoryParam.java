package com.soltevo.wfa.ws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should be used to denote web-service method parameters that are mandatory, thus unallowing the user to pass null values
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MandatoryParam
{
	/**
	 * The name of the parameter as exposed in the WSDL
	 */
	String name();
}
