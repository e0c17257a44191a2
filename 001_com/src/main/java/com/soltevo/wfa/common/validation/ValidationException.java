/*
 * An exception whose message is given text, the text of a set of constraint violations rendered by
 * BasicValidator.toString, or both joined by a newline.
 */
package com.soltevo.wfa.common.validation;

import com.soltevo.wfa.common.WfaException;

import java.util.Set;

import javax.validation.ConstraintViolation;

public class ValidationException extends WfaException {

	public ValidationException(String msg) {
		super(msg);
	}
	
	public <T> ValidationException(Set<? extends ConstraintViolation<T>> constraintViolations) {
		this(constraintViolations, true);
	}
	
	/**
	 * The flag goes straight to BasicValidator.toString as its displayFullDetails argument, so
	 * true lists the message, leaf bean and path of each violation.
	 */
	public <T> ValidationException(Set<? extends ConstraintViolation<T>> constraintViolations, boolean displayAsSimpleMessage){
		super(BasicValidator.toString(constraintViolations, displayAsSimpleMessage));
	}
	
	public <T> ValidationException(String msg, Set<ConstraintViolation<T>> constraintViolations, boolean displayAsSimpleMessage){
		super(msg + "\n" + BasicValidator.toString(constraintViolations, displayAsSimpleMessage));
	}
	public ValidationException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
	
	/**
	 * Returns only the message, without the class name that Throwable's default toString would
	 * prepend.
	 */
	public String toString(){
		return getMessage();
	}
	
	public String getMessage(){
	    return super.getMessage();
	}
	
}
