/*
 * Gives RESTEasy one shared HibernateValidatorAdapter, built once at class load from the default
 * validator factory, whatever type is requested.
 */
package com.soltevo.wfa.rs.validation;

import javax.validation.Validation;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.validation.GeneralValidator;

@Provider
public class ValidatorContextResolver implements ContextResolver<GeneralValidator>
{
	private static final HibernateValidatorAdapter adapter = new HibernateValidatorAdapter(Validation.buildDefaultValidatorFactory().getValidator());
	
	@Override
	public GeneralValidator getContext(Class<?> type) 
	{
		return adapter;
	}
}
