/*
 * Turns a ConstraintViolationException into a 400 response whose body lists one Violation per
 * constraint violation. A violation is tagged as a query, path or header parameter when
 * findParameterAnnotation finds that annotation on the failing method parameter, and the
 * annotation's value becomes its path. Otherwise it is tagged BODY, and its path is rebuilt from
 * the violation's property path. The invalid value is sent as its toString text, or as null.
 */
package com.soltevo.wfa.rs.validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;

/**
 * A JAX-RS exception mapping provider that catches violation exceptions thrown as part of dynamic validation and converts them to a standard
 * format.
 */
@Provider
@ServerInterceptor
public class ViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException>
{
	@Override
	public Response toResponse(ConstraintViolationException ex) 
	{
		List<Violation> errors = new LinkedList<Violation>();
		
		for(ConstraintViolation<?> constraintViolation: ex.getConstraintViolations())
		{
			Violation violation = new Violation();
			
			// A constraint counts as a query, path or header parameter only when the validated
			// method parameter carries that JAX-RS annotation. Any other constraint falls through to BODY.
			Annotation annotation = findParameterAnnotation(constraintViolation);
			
			if(annotation instanceof QueryParam)
			{
				violation.setPropertyType(Violation.PropertyType.QUERY_PARAMETER);
				violation.setPropertyPath(((QueryParam)annotation).value());
			}
			else if(annotation instanceof PathParam)
			{
				violation.setPropertyType(Violation.PropertyType.PATH_PARAMETER);
				violation.setPropertyPath(((PathParam)annotation).value());
			}
			else if(annotation instanceof HeaderParam)
			{
				violation.setPropertyType(Violation.PropertyType.HEADER_PARAMETER);
				violation.setPropertyPath(((HeaderParam)annotation).value());
			}
			
			if(violation.getPropertyType() == null)
			{
				violation.setPropertyType(Violation.PropertyType.BODY);
				
				StringBuilder propertyPathBuilder = new StringBuilder();
								
				// The first path node is skipped; the remaining names are joined with dots
				int index = 0;
								
				// For nodes named a, b and c this yields b.c; a one-node path yields an empty
				// string.
				for(Path.Node node: constraintViolation.getPropertyPath())
				{
					if(index > 0)
					{
						if(index > 1)
						{
							propertyPathBuilder.append(".");
						}
						
						propertyPathBuilder.append(node.getName());
					}
					
					index++;
				}
				
				violation.setPropertyPath(propertyPathBuilder.toString());
			}

			violation.setValue(constraintViolation.getInvalidValue() != null ? constraintViolation.getInvalidValue().toString() : null);
			violation.setMessage(constraintViolation.getMessage());
			
			errors.add(violation);
		}
		
		// The anonymous subclass keeps the List<Violation> type argument at runtime, which the
		// message body writer needs because generics are erased.
		GenericEntity<List<Violation>> entity = new GenericEntity<List<Violation>>(errors) {};

		return Response.status(Response.Status.BAD_REQUEST).entity(entity).build();
	}

	/**
	 * Returns the JAX-RS parameter annotation on the parameter a violation refers to, or null. It
	 * remembers the last METHOD node and stops at the first PARAMETER node after it. It then looks
	 * up the method on the root bean class by name and parameter types. getMethod finds public
	 * methods only, so an unmatched method returns null. So do a parameter without such an
	 * annotation and a path with no parameter node, such as a return-value violation; all of these
	 * end up as BODY.
	 */
	private static Annotation findParameterAnnotation(ConstraintViolation<?> constraintViolation)
	{
		Path.MethodNode methodNode = null;
		for(Path.Node node: constraintViolation.getPropertyPath())
		{
			if(node.getKind() == ElementKind.METHOD)
			{
				methodNode = node.as(Path.MethodNode.class);
			}
			else if(node.getKind() == ElementKind.PARAMETER && methodNode != null)
			{
				int parameterIndex = node.as(Path.ParameterNode.class).getParameterIndex();
				try
				{
					Method method = constraintViolation.getRootBeanClass().getMethod(methodNode.getName(),
							methodNode.getParameterTypes().toArray(new Class<?>[0]));
					for(Annotation annotation: method.getParameterAnnotations()[parameterIndex])
					{
						if(annotation instanceof QueryParam || annotation instanceof PathParam || annotation instanceof HeaderParam)
						{
							return annotation;
						}
					}
				}
				catch(NoSuchMethodException e)
				{
					return null;
				}
				return null;
			}
		}
		return null;
	}

}
