/*
 * Guards requests against cross-site request forgery by checking that a token matches in three
 * places, and issues that token at login. For each non-GET request with a session,
 * validateCSRFToken compares the X-CSRF-TOKEN header, the ntap_csrf cookie and the ntap_csrf
 * session attribute. Any missing or mismatched value invalidates the session and becomes a 401
 * response. After the rest of the chain runs, a login request carrying the ntap_request_csrf_token
 * header gets a fresh ntap_csrf cookie, and a session lacking the attribute copies it from the
 * cookie.
 */
package com.soltevo.wfa.rs.csrf;

import com.soltevo.wfa.common.UnauthorizedException;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CSRFFilter implements Filter {
	/** The Logger. */
	private static final Logger logger = Logger.getLogger(CSRFFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info(filterConfig);
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Read once before the chain runs, so a session created further down the chain during this
		// request is not seeded from the cookie below.
		HttpSession session = request.getSession(false);
		logger.info("ServletRequest URL = " + request.getRequestURL());
		logger.info("Request Header ntap_request_csrf_token = "
				+ request.getHeader("ntap_request_csrf_token"));
		logger.info("Request Header X-CSRF-TOKEN present = "
				+ (request.getHeader("X-CSRF-TOKEN") != null));
		try {
			validateCSRFToken(request);
		} catch (UnauthorizedException ex) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
					ex.getMessage());
			// Returning here skips the chain, so the target resource never runs for a rejected
			// request.
			return;
		}
		filterChain.doFilter(servletRequest, servletResponse);
		if (request.getRequestURL().toString().contains("/users/login")
				&& request.getHeader("ntap_request_csrf_token") != null) {
			// A random UUID is the new token; the max age below is 3 * 60 * 60 = 10800 seconds.
			String csrf_token = UUID.randomUUID().toString();
			Cookie csrfCookie = new Cookie("ntap_csrf", csrf_token);
			csrfCookie.setSecure(true);
			csrfCookie.setDomain(request.getServerName());
			csrfCookie.setPath("/");
			// Setting CSRF cookie age to 3 hours
			csrfCookie.setMaxAge(3 * 60 * 60);
			response.addCookie(csrfCookie);
		}

		// below code is to set the session attribute from the CSRF cookie
		// when the session does not have it yet.
		if (session != null && getCSRFSessionValue(request) == null) {
			String csrfCookieValue = getCSRFCookieValue(request);
			if (csrfCookieValue != null) {
				try {
					// setAttribute throws IllegalStateException if the session was invalidated
					// meanwhile, for example by a logout in the chain; the copy is then simply
					// dropped.
					session.setAttribute("ntap_csrf", csrfCookieValue);
				} catch (IllegalStateException ex) {
					// purposely ignore exception
				}
			}
		}
	}

	/**
	 * Throws UnauthorizedException if the CSRF check fails
	 * 
	 * @param request
	 */
	private void validateCSRFToken(HttpServletRequest request) {
		// GET requests are not checked
		if ("GET".equals(request.getMethod())) {
			return;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		}
		// A session that exists but holds no token counts as a failure, not a pass.
		if (session.getAttribute("ntap_csrf") == null) {
			invalidateSession(session);
			throw new UnauthorizedException("No CSRF token found in session");
		}
		String csrfHeaderValue = getCSRFHeaderValue(request);
		String csrfCookieValue = getCSRFCookieValue(request);
		String csrfSessionValue = getCSRFSessionValue(request);

		logger.info(String
				.format("csrfHeaderValue present = %s, csrfCookieValue present = %s, csrfSessionValue present =  %s ",
						csrfHeaderValue != null, csrfCookieValue != null,
						csrfSessionValue != null));
		// A null session value also fails here, because equals(null) returns false; for example,
		// header "a", cookie "a" and session "b" is rejected.
		if (csrfHeaderValue == null || csrfCookieValue == null
				|| !csrfHeaderValue.equals(csrfCookieValue)
				|| !csrfHeaderValue.equals(csrfSessionValue)) {
			invalidateSession(session);
			throw new UnauthorizedException("CSRF token validation failed");
		}
	}

	/**
	 * Read the CSRF token from the request header. (If it exists).
	 * 
	 * @param request
	 * @return
	 */
	private String getCSRFHeaderValue(HttpServletRequest request) {
		return request.getHeader("X-CSRF-TOKEN");
	}

	/**
	 * Returns the first cookie named ntap_csrf, or null when the request has no cookies or none
	 * match.
	 */
	private String getCSRFCookieValue(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals("ntap_csrf")) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private String getCSRFSessionValue(HttpServletRequest request) {
		String sessionCsrfValue = null;
		// The attribute is turned into a String with String.valueOf, so any stored type compares
		// by its text.
		if (request.getSession(false) != null
				&& request.getSession(false).getAttribute("ntap_csrf") != null)
			sessionCsrfValue = String.valueOf(request.getSession(false)
					.getAttribute("ntap_csrf"));
		return sessionCsrfValue;
	}

	@Override
	public void destroy() {
		logger.info("destroy()");
	}

	/**
	 * Exceptions are swallowed so that a session already invalidated cannot replace the 401 with
	 * another error.
	 */
	private void invalidateSession(HttpSession session) {
		try {
			if (session != null) {
				session.invalidate();
			}
		} catch (Exception ex) {
			// purpose ignore
		}
	}
}
