/*
 * Runs MandatoryParamsInterceptor against a hand-built invocation of this class's own
 * getJobStatus, whose first parameter is marked mandatory under the name jobId. It checks that a
 * null there is refused with a message naming both the parameter and the method, while a null in
 * the unmarked parameter passes through.
 */
package com.soltevo.wfa.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.common.WfaException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.interceptor.InvocationContext;

import org.junit.jupiter.api.Test;

class MandatoryParamsInterceptorTest {

	/**
	 * Public because getClass().getMethod finds only public methods.
	 */
	public String getJobStatus(@MandatoryParam(name = "jobId") Integer jobId, String comment) {
		return "status of " + jobId;
	}

	private Object call(Object... parameters) throws Exception {
		Method method = getClass().getMethod("getJobStatus", Integer.class, String.class);
		return new MandatoryParamsInterceptor().validateMandatoryParams(new InvocationContext() {
			public Object getTarget() { return MandatoryParamsInterceptorTest.this; }
			public Object getTimer() { return null; }
			public Method getMethod() { return method; }
			public Constructor<?> getConstructor() { return null; }
			public Object[] getParameters() { return parameters; }
			// The members this test has no use for return null, return a fresh map or do nothing.
			public void setParameters(Object[] params) { }
			public Map<String, Object> getContextData() { return new HashMap<>(); }
			// Calls the real method with the same arguments, so a passing check returns its
			// string.
			public Object proceed() throws Exception { return method.invoke(getTarget(), parameters); }
		});
	}

	@Test
	void nullMandatoryParameterIsRefusedByItsWsdlName() throws Exception {
		WfaException e = assertThrows(WfaException.class, () -> call(null, "c"));
		assertEquals("Parameter 'jobId' was not passed to web service call 'getJobStatus'", e.getMessage());
		// a null parameter that is not mandatory passes
		assertEquals("status of 5", call(5, null));
	}
}
