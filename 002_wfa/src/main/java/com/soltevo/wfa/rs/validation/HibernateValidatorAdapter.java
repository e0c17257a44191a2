/*
 * Adapts a Bean Validation Validator to the RESTEasy GeneralValidator contract, so resource
 * objects, method parameters and return values are all checked with it. Each validate method
 * copies the violations it gets into a new set. If the set is not empty, it throws
 * ConstraintViolationException at once, and ViolationExceptionMapper turns that exception into a
 * 400 response. isValidatable and isMethodValidatable answer true for every class and method.
 * checkViolations is empty because nothing is held back to report later.
 */
package com.soltevo.wfa.rs.validation;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;
import javax.validation.executable.ExecutableValidator;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.validation.GeneralValidator;

public class HibernateValidatorAdapter implements GeneralValidator 
{
	private final Validator validator;
	private final ExecutableValidator methodValidator;

	/**
	 * Protected, so it is built within this package; ValidatorContextResolver passes the default
	 * factory's validator. The executable validator is fetched once here and shared by the
	 * parameter and return-value checks.
	 */
	protected HibernateValidatorAdapter(Validator validator)
	{
		if(validator == null)
		{
			throw new IllegalArgumentException("Validator cannot be null");
		}
		
		this.validator = validator;
		this.methodValidator = validator.forExecutables();
	}

	public void validate(HttpRequest request, Object object, Class<?>... groups)
    {
		Set<ConstraintViolation<?>> constraintViolations = new HashSet<ConstraintViolation<?>>(validator.validate(object, groups));
		
		if(!constraintViolations.isEmpty())
		{
			throw new ConstraintViolationException(constraintViolations);
		}
    }
	
    public void validateAllParameters(HttpRequest request, Object object, Method method, Object[] parameterValues, Class<?>... groups)
    {
    	// A null array is replaced by one of nulls sized to the method's parameter count, e.g. two
    	// nulls for a two-parameter method, so validateParameters gets one value per parameter.
    	if(parameterValues == null)
    	{
    		parameterValues = new Object[method.getParameterTypes().length];
    	}
    	
    	Set<ConstraintViolation<?>> constraintViolations = new HashSet<ConstraintViolation<?>>(this.methodValidator.validateParameters(object, 
    		method, parameterValues, groups));
    		
		if(!constraintViolations.isEmpty())
		{
			throw new ConstraintViolationException(constraintViolations);
		}
    }
    
    public void validateReturnValue(HttpRequest request, Object object, Method method, Object returnValue, Class<?>... groups)
	{
		Set<ConstraintViolation<?>> constraintViolations = new HashSet<ConstraintViolation<?>>(this.methodValidator.validateReturnValue(object, method, returnValue, groups));
		
		if(!constraintViolations.isEmpty())
		{
			throw new ConstraintViolationException(constraintViolations);
		}
	}
    
    public boolean isValidatable(Class<?> clazz)
    {
        return true;
    }
    
    public boolean isMethodValidatable(Method method)
    {
        return true;
    }

	public void checkViolations(HttpRequest request) 
	{
	}
}
