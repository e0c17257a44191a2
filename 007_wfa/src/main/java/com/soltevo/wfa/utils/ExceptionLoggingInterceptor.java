/*
 * Wraps intercepted calls. On success it flushes session caches before returning the result. On
 * any throwable it logs a warning naming the method and a shortened view of its arguments, then
 * rethrows the error as a WfaException. The nested printers and getLimitedString keep argument
 * text brief.
 */
package com.soltevo.wfa.utils;

import com.soltevo.wfa.common.CollectionPrinter;
import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.WfaException;

import java.util.Arrays;
import java.util.List;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.Logger;

public class ExceptionLoggingInterceptor {

	private static final int MAX_PARAMETER_VALUE_LENGTH = 20;
	private static final MethodParametersCollectionPrinter METHOD_PARAMETERS_COLLECTION_PRINTER = new MethodParametersCollectionPrinter();
	private static final LimitedStringCollectionPrinter LIMITED_STRING_COLLECTION_PRINTER = new LimitedStringCollectionPrinter();
	
	@AroundInvoke
	public Object wrapInterfaceMethod(InvocationContext ctx) throws Throwable {
		try {
			Object returnedObj = ctx.proceed();
			// Runs only after proceed returns normally. If the flush itself throws, that throwable
			// is also logged and wrapped below.
			EntityManagerUtils.flushSessionCaches();
			return returnedObj;
		} catch (Throwable e) {
			logThrownException(ctx, e);
			
			if (e instanceof WfaException) {
				// WfaExceptions are logged and rethrown unchanged
				throw e;
			} else {
				// Any other throwable, Errors included, becomes a WfaException carrying the
				// original message and cause.
				throw new WfaException(e.getMessage(), e);
			}
		}
	}

	private void logThrownException(InvocationContext ctx, Throwable e) {
		String methodName = ctx.getMethod().getName();
		StringBuilder sb = new StringBuilder("Method ").append(methodName).append('(');
		Object[] parameters = ctx.getParameters();
		// Arguments are omitted for any method whose name contains "password" in any case, so
		// setPassword logs as "Method setPassword() threw:".
		if (!methodName.toLowerCase().contains("password") && parameters != null && parameters.length > 0) {
			sb.append(METHOD_PARAMETERS_COLLECTION_PRINTER.toStringNoSort(Arrays.asList(parameters)));
		}
		sb.append(") threw:");
		
		// Log under the runtime class of the target rather than the method's declaring class
		Logger logger = Logger.getLogger(ctx.getTarget().getClass());
		logger.warn(sb.toString(), e);
	}
	
	private static class MethodParametersCollectionPrinter extends CollectionPrinter<Object> {

		public String text(Object parameterValue) {
			if (parameterValue == null) {
				return "null";
			} else {
				Class valueClass = parameterValue.getClass();
				if (valueClass.isPrimitive() || valueClass.isEnum() || Number.class.isAssignableFrom(valueClass) || Boolean.class.isAssignableFrom(valueClass)) {
					return parameterValue.toString();
				} else if (valueClass.isArray()) {
					StringBuilder sb = new StringBuilder("[");
					String valueClassName = valueClass.getName();
					// JVM names for object arrays start with "[L", so a seven-element String[]
					// prints its first five items and then ",...". Arrays of arrays start with
					// "[[" and, like primitive arrays, print as "[...]".
					if (valueClassName.startsWith("[L")) {
						// Print first 5 elements of the array
						List<Object> items = Arrays.asList((Object[]) parameterValue);
						boolean shouldTruncate = items.size() > 5;
						if (shouldTruncate) {
							items = items.subList(0, 5);
						}
						sb.append(LIMITED_STRING_COLLECTION_PRINTER.toStringNoSort(items));
						if (shouldTruncate) {
							sb.append(",...");
						}
					} else {
						// Don't print arrays of primitives
						sb.append("...");
					}
					return sb.append("]").toString();
				} else {
					return getLimitedString(parameterValue.toString());
				}
			}
		}
		
	}
	
	private static class LimitedStringCollectionPrinter extends CollectionPrinter<Object> {

		public String text(Object o) {
			return getLimitedString(o != null ? o.toString() : "null");
		}
	}
	
	/**
	 * A 25-character value keeps its first 20 characters followed by "...", all inside double
	 * quotes.
	 */
	private static String getLimitedString(String valueStr) {
		StringBuilder sb = new StringBuilder("\"");
		if (valueStr.length() > MAX_PARAMETER_VALUE_LENGTH) {
			sb.append(valueStr.substring(0, MAX_PARAMETER_VALUE_LENGTH)).append("...");
		} else {
			sb.append(valueStr);
		}
		sb.append("\"");
		return sb.toString();
	}
	
}
