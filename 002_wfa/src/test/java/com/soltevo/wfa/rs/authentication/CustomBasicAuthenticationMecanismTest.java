/*
 * Tests how CustomBasicAuthenticationMecanism.sendChallenge answers by user agent: a browser agent
 * is redirected to the login page, another client gets a Basic challenge header, and a request
 * marked silent gets neither. exchange builds an Undertow exchange whose servlet request and
 * response are proxies, and redirects records what the response was told to send.
 */
package com.soltevo.wfa.rs.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.util.Headers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class CustomBasicAuthenticationMecanismTest {

    /**
     * JUnit 5 creates a new test instance per method by default, so this list starts empty in each
     * test.
     */
    private final List<String> redirects = new ArrayList<>();

    private HttpServerExchange exchange(String userAgent) {
        HttpServerExchange exchange = new HttpServerExchange(null);
        exchange.setRequestPath("/rest/workflows");
        exchange.setQueryString("name=a&x=1");
        // Answers only the User-Agent header and port 443; every other call returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader": return "User-Agent".equals(args[0]) ? userAgent : null;
                        case "getServerPort": return 443;
                        default: return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        redirects.add((String) args[0]);
                    }
                    return null;
                });
        Deployment deployment = (Deployment) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Deployment.class}, (proxy, method, args) -> null);
        // Attached under ATTACHMENT_KEY so the mechanism can reach the servlet request and
        // response through the exchange.
        ServletRequestContext context = new ServletRequestContext(deployment, null, null, null);
        context.setServletRequest(request);
        context.setServletResponse(response);
        exchange.putAttachment(ServletRequestContext.ATTACHMENT_KEY, context);
        return exchange;
    }

    private final CustomBasicAuthenticationMecanism mechanism =
            new CustomBasicAuthenticationMecanism("wfa", "CUSTOM-BASIC", false, null);

    @Test
    void browsersAreSentToTheLoginPageWithTheRequestedUrl() {
        HttpServerExchange exchange = exchange("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0");

        // Even while redirecting, the challenge reports 401.
        assertEquals(401, mechanism.sendChallenge(exchange, null).getDesiredResponseCode().intValue());
        // The requested path plus query, /rest/workflows?name=a&x=1, is percent-encoded into
        // redirectUrl: / becomes %2F, ? becomes %3F, = becomes %3D and & becomes %26.
        assertEquals("/#/login?redirectUrl=%2Frest%2Fworkflows%3Fname%3Da%26x%3D1", redirects.get(0));
        assertNull(exchange.getResponseHeaders().getFirst(Headers.WWW_AUTHENTICATE));
    }

    @Test
    void otherClientsGetABasicChallengeAndSilentOnesNothing() {
        HttpServerExchange exchange = exchange("curl/7.88.1");
        mechanism.sendChallenge(exchange, null);
        assertEquals("Basic realm=\"User Visible Realm\"", exchange.getResponseHeaders().getFirst(Headers.WWW_AUTHENTICATE));

        HttpServerExchange silent = exchange("Mozilla/5.0 Gecko/20100101 Firefox/115.0");
        // The silent marker header suppresses both the challenge header and the redirect, even
        // though the agent looks like a browser.
        silent.getRequestHeaders().put(new io.undertow.util.HttpString("X-Netapp-authenticate"), "silent");
        mechanism.sendChallenge(silent, null);
        assertNull(silent.getResponseHeaders().getFirst(Headers.WWW_AUTHENTICATE));
        // Neither the plain client nor the silent request caused a redirect.
        assertEquals(0, redirects.size());
    }
}
