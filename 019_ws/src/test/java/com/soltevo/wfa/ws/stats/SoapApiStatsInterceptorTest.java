/*
 * Drives SoapApiStatsInterceptor.logSoapCall with a hand-made InvocationContext and a
 * SoapApiStatsImpl whose DAO only records each count as "api apiType restMethodType". A method
 * with @WebMethod is counted once under its Java name, also when the call throws. Any other method
 * is not counted. In both cases the result or the exception passes through unchanged.
 */
package com.soltevo.wfa.ws.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.apistats.ApiStatsDao;
import com.soltevo.wfa.ws.WorkflowService_rpc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.interceptor.InvocationContext;

import org.junit.jupiter.api.Test;

class SoapApiStatsInterceptorTest {

	/**
	 * JUnit creates a fresh test instance for each test, so every test starts with an empty list.
	 */
	private final List<String> counted = new ArrayList<>();

	private final SoapApiStatsInterceptor interceptor = new SoapApiStatsInterceptor();

	SoapApiStatsInterceptorTest() throws Exception {
		SoapApiStatsImpl stats = new SoapApiStatsImpl();
		// The DAO is a lambda, so its single method receives the three values and nothing reaches
		// a database.
		ApiStatsDao dao = (api, apiType, restMethodType) -> counted.add(api + " " + apiType + " " + restMethodType);
		// Both fields are private, so reflection writes them by name; renaming either field makes
		// getDeclaredField throw NoSuchFieldException.
		inject(stats, "apiStatsDao", dao);
		inject(interceptor, "soapApiStats", stats);
	}

	private static void inject(Object bean, String name, Object value) throws Exception {
		Field field = bean.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(bean, value);
	}

	/**
	 * getMethod gives the method under test and proceed runs the given target; the other members
	 * return null or empty values.
	 */
	private Object call(Method method, Callable<Object> target) throws Throwable {
		return interceptor.logSoapCall(new InvocationContext() {
			public Object getTarget() { return null; }
			public Object getTimer() { return null; }
			public Method getMethod() { return method; }
			public Constructor<?> getConstructor() { return null; }
			public Object[] getParameters() { return new Object[0]; }
			public void setParameters(Object[] params) { }
			public Map<String, Object> getContextData() { return new HashMap<>(); }
			public Object proceed() throws Exception { return target.call(); }
		});
	}

	@Test
	void webMethodCallIsCountedOnceByItsJavaNameEvenWhenItFails() throws Throwable {
		// executeWorkflow carries @WebMethod, @WebResult and @Deprecated: one count
		Method executeWorkflow = WorkflowService_rpc.class.getMethod("executeWorkflow", Integer.class, String[].class);
		// The target's 7 comes back unchanged.
		assertEquals(7, call(executeWorkflow, () -> 7));
		assertEquals(1, counted.size());
		assertEquals("executeWorkflow SOAP NA", counted.get(0));

		Method getAllWorkflows = WorkflowService_rpc.class.getMethod("getAllWorkflows");
		// The WfaException thrown by the target reaches the caller, and the call is still counted.
		assertThrows(WfaException.class, () -> call(getAllWorkflows, () -> { throw new WfaException("refused"); }));
		assertEquals("getAllWorkflows SOAP NA", counted.get(1));
	}

	@Test
	void methodWithoutWebMethodIsNotCounted() throws Throwable {
		// The test method itself has no @WebMethod, so it serves as the uncounted case.
		assertEquals("done", call(getClass().getDeclaredMethod("methodWithoutWebMethodIsNotCounted"), () -> "done"));
		assertEquals(0, counted.size());
	}
}
