/*
 * Drives CSRFFilter.doFilter with proxy request, response and session objects and records what the
 * filter did with them. The session proxy reads attributes from sessionAttributes and flags
 * invalidate; the request proxy supplies the method, the X-CSRF-TOKEN header and one cookie named
 * ntap_csrf; the response proxy keeps the sendError status, and the chain flags that the request
 * went through. JUnit makes a new instance for each test method, so these fields start fresh per
 * test but accumulate over the several send calls inside one test.
 */
package com.soltevo.wfa.rs.csrf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class CSRFFilterTest {

    /**
     * Backs the session's getAttribute, so a test stores the expected token here before calling
     * send.
     */
    private final Map<String, Object> sessionAttributes = new HashMap<>();
    private boolean invalidated;
    /**
     * Stays null until the filter calls sendError, so reading error.intValue() fails with
     * NullPointerException if no error was sent.
     */
    private Integer error;
    private boolean passed;

    /**
     * A null header or cookie models a request that lacks it: getHeader then answers null and
     * getCookies answers null instead of an array. Any request method not listed returns null.
     */
    private void send(String method, String header, String cookie) throws Exception {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpSession.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getAttribute": return sessionAttributes.get(args[0]);
                        case "invalidate": invalidated = true; return null;
                        default: return null;
                    }
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getSession": return session;
                        case "getMethod": return method;
                        case "getHeader": return "X-CSRF-TOKEN".equals(args[0]) ? header : null;
                        case "getCookies": return cookie == null ? null : new Cookie[] {new Cookie("ntap_csrf", cookie)};
                        case "getRequestURL": return new StringBuffer("https://localhost/rest/workflows");
                        default: return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
                    if (m.getName().equals("sendError")) {
                        error = (Integer) args[0];
                    }
                    return null;
                });
        // Only reached if the filter hands the request on, which sets passed.
        FilterChain chain = (req, res) -> passed = true;
        new CSRFFilter().doFilter(request, response, chain);
    }

    @Test
    void passesOnlyWhenHeaderCookieAndSessionTokenAgree() throws Exception {
        sessionAttributes.put("ntap_csrf", "t1");

        send("POST", "t1", "t1");
        assertTrue(passed);

        passed = false;
        // Header and session hold t1 but the cookie differs, so the filter must answer 401,
        // invalidate the session and stop the chain.
        send("POST", "t1", "other");
        assertEquals(401, error.intValue());
        assertTrue(invalidated);
        assertEquals(false, passed);

        // A GET with neither header nor cookie still goes through, so the token check applies to
        // methods such as POST and not to GET.
        send("GET", null, null);
        assertTrue(passed);
    }

    @Test
    void aSessionWithoutTokenIsRefused() throws Exception {
        // No token is stored in the session here, so agreeing header and cookie alone are not
        // enough and the DELETE is refused.
        send("DELETE", "t1", "t1");
        assertEquals(401, error.intValue());
        assertEquals(false, passed);
    }
}
