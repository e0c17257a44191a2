package com.soltevo.wfa.ws;

import com.soltevo.wfa.common.WfaException;

import java.lang.annotation.Annotation;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * This interceptor is used for invalidating null parameters that are defined as mandatory for a specific web-service method
 */
public class MandatoryParamsInterceptor
{
	@AroundInvoke
	public Object validateMandatoryParams(InvocationContext ctx) throws Exception
	{
		// Get the annotations for the method's parameter list
		Annotation[][] annotations = ctx.getMethod().getParameterAnnotations();
		Object[] parameters = ctx.getParameters();

		// Iterate over the parameters
		for (int i = 0; i < parameters.length; ++i)
		{
			// If the parameter value is null, search for an annotation of mandatory parameter on that parameter, and if found throw WfaException
			if (parameters[i] == null)
			{
				// annotations[i] lines up with parameters[i] because both arrays come from the
				// same method.
				for (Annotation annotation : annotations[i])
				{
					if (annotation.annotationType().equals(MandatoryParam.class))
						throw new WfaException("Parameter '" + ((MandatoryParam) annotation).name() + "' was not passed to web service call '" + ctx.getMethod().getName() + "'"); 
				}
			}
		}

		return ctx.proceed();
	}
}
