/*
 * Checks the status and entity that three JAX-RS exception mappers build. WfaExceptionMapper picks
 * the status from the root cause, ApplicationExceptionMapper looks at the cause inside an
 * EJBException, and ViolationExceptionMapper turns a bean validation failure on a method parameter
 * into a 400 list that names the query parameter. The violation is assembled from dynamic proxies
 * so the test controls every value the mapper reads.
 */
package com.soltevo.wfa.rs.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.common.NoObjectFoundException;
import com.soltevo.wfa.rs.ApplicationExceptionMapper;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.UnauthorizedRestCallException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBException;
import javax.security.auth.login.LoginException;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class ExceptionMappersTest {

    @Test
    void wfaMapperGivesTheStatusOfTheRootCauseAndItsMessage() {
        WfaExceptionMapper mapper = new WfaExceptionMapper();

        // The InvalidRequestException is wrapped once, so the mapper has to walk down to the root
        // cause; its message becomes the response body unchanged.
        Response response = mapper.toResponse(new RuntimeException(new InvalidRequestException("bad input")));
        assertEquals(400, response.getStatus());
        assertEquals("bad input", response.getEntity());

        // Status by root cause type: not found 404, unauthorized REST call and ForbiddenException
        // 403, LoginException 401, and anything else 500.
        assertEquals(404, mapper.toResponse(new NoObjectFoundException("gone")).getStatus());
        assertEquals(403, mapper.toResponse(new UnauthorizedRestCallException("no")).getStatus());
        assertEquals(403, mapper.toResponse(new ForbiddenException()).getStatus());
        assertEquals(401, mapper.toResponse(new LoginException("wrong password")).getStatus());
        assertEquals(500, mapper.toResponse(new IllegalStateException("boom")).getStatus());
    }

    @Test
    void applicationMapperLooksInsideTheEjbException() {
        ApplicationExceptionMapper mapper = new ApplicationExceptionMapper();

        // The EJBException's cause decides the status: an invalid request gives 400 while any
        // other failure gives 500.
        assertEquals(400, mapper.toResponse(new EJBException(new InvalidRequestException("bad input"))).getStatus());
        assertEquals(500, mapper.toResponse(new EJBException(new IllegalStateException("boom"))).getStatus());
    }

    public void limited(@QueryParam("limit") int limit) {
    }

    @Test
    void violationMapperAnswers400WithTheQueryParameterThatFailed() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Any method not answered returns the proxy itself, so a call such as as(MethodNode.class)
        // still yields this node.
        Path.Node method = (Path.Node) Proxy.newProxyInstance(loader, new Class<?>[] {Path.MethodNode.class},
                (proxy, m, args) -> m.getName().equals("getKind") ? ElementKind.METHOD
                        : m.getName().equals("getName") ? "limited"
                        : m.getName().equals("getParameterTypes") ? Collections.singletonList(int.class) : proxy);
        // Index 0 points at the first parameter of limited, the one annotated with limit.
        Path.Node parameter = (Path.Node) Proxy.newProxyInstance(loader, new Class<?>[] {Path.ParameterNode.class},
                (proxy, m, args) -> m.getName().equals("getKind") ? ElementKind.PARAMETER
                        : m.getName().equals("getParameterIndex") ? (Object) 0 : proxy);
        // Iterating gives the method node and then the parameter node; every other call, such as
        // toString, gives the raw path limited.arg0, which the mapper must replace by the query
        // parameter name.
        Path path = (Path) Proxy.newProxyInstance(loader, new Class<?>[] {Path.class},
                (proxy, m, args) -> m.getName().equals("iterator") ? Arrays.asList(method, parameter).iterator() : "limited.arg0");
        // Only the methods listed are answered and any other throws UnsupportedOperationException,
        // so the mapper must make do with these; hashCode and equals go by identity so the proxy
        // can sit in a set.
        ConstraintViolation<?> violation = (ConstraintViolation<?>) Proxy.newProxyInstance(loader,
                new Class<?>[] {ConstraintViolation.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getRootBeanClass": return ExceptionMappersTest.class;
                        case "getInvalidValue": return -1;
                        case "getMessage": return "must be positive";
                        case "getPropertyPath": return path;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: throw new UnsupportedOperationException(m.getName());
                    }
                });

        Response response = new ViolationExceptionMapper()
                .toResponse(new ConstraintViolationException(Collections.singleton(violation)));

        assertEquals(400, response.getStatus());
        @SuppressWarnings("unchecked")
        Violation result = ((List<Violation>) response.getEntity()).get(0);
        assertEquals(Violation.PropertyType.QUERY_PARAMETER, result.getPropertyType());
        // The method and parameter nodes were turned into the query parameter's name, not the raw
        // path.
        assertEquals("limit", result.getPropertyPath());
        // The invalid value -1 comes back as its string form.
        assertEquals("-1", result.getValue());
    }
}
