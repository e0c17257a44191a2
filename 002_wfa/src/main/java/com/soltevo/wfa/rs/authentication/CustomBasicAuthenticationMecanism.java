/*
 * Replaces the standard Undertow Basic challenge with one that chooses how to react to an
 * unauthenticated request. The nested Factory builds the mechanism from the "realm" property with
 * silent set to false, and Undertow then calls sendChallenge when a login is needed. Requests
 * flagged silent by header get no challenge. Requests whose User-Agent names a browser engine are
 * redirected to the web login page with their original path. All others receive a WWW-Authenticate
 * Basic header, after a fixed delay when they carry cookies.
 */
package com.soltevo.wfa.rs.authentication;

import io.undertow.security.api.AuthenticationMechanism;
import io.undertow.security.api.AuthenticationMechanismFactory;
import io.undertow.security.api.SecurityContext;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.impl.BasicAuthenticationMechanism;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.util.Headers;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class CustomBasicAuthenticationMecanism extends BasicAuthenticationMechanism {
  public static class Factory implements AuthenticationMechanismFactory {

    private final IdentityManager identityManager;

    public Factory(IdentityManager identityManager) {
      this.identityManager = identityManager;
    }

    @Override
    public AuthenticationMechanism create(String mechanismName, FormParserFactory formParserFactory, Map<String, String> properties) {
      String realm = properties.get("realm"); 
      return new CustomBasicAuthenticationMecanism(realm, mechanismName, false, identityManager);
    }

  }

  private static final String X_NETAPP_AUTHENTICATE = "X-Netapp-authenticate";

  private final Integer WAIT_TIME = 10;

  private enum BrowserEngineType {
    GECKO("Gecko/"), WEBKIT("AppleWebKit/"), PRESTO("Opera/"), TRIDENT("Trident/"), BLINK(
        "Chrome/");

    private String displayName;

    BrowserEngineType(String displayName) {
      this.displayName = displayName;
    }

    public String getDisplayName() {
      return this.displayName;
    }
  }

  public CustomBasicAuthenticationMecanism(String realmName,  String mechanismName,  boolean silent, IdentityManager identityManager) {
    super(realmName, mechanismName, silent);
  }

  @Override
  public ChallengeResult sendChallenge(HttpServerExchange exchange, SecurityContext securityContext) {

    // Only the first value of the header is checked, and the match is case-sensitive, so "Silent",
    // or "silent" sent as a second value, still gets the challenge.
    if (exchange.getRequestHeaders().get(X_NETAPP_AUTHENTICATE) != null && exchange.getRequestHeaders().get(X_NETAPP_AUTHENTICATE).get(0).equals("silent")) {
      // silent requests get no challenge header and no redirect
    } else {
      try {

        ServletRequestContext context = (ServletRequestContext) exchange.getAttachment(ServletRequestContext.ATTACHMENT_KEY);
        HttpServletRequest request = (HttpServletRequest) context.getServletRequest();
        HttpServletResponse response = (HttpServletResponse) context.getServletResponse();
        String userAgentHeader = request.getHeader("User-Agent");

        if (isBrowserRequest(userAgentHeader)) {
          String reqPath = exchange.getRequestPath();
          String queryString = exchange.getQueryString();

          handleRequest(request, response, reqPath, queryString);

        } else {
          // The realm in this header is the fixed text shown here, not the realm name given to the
          // constructor.
          exchange.getResponseHeaders().add(Headers.WWW_AUTHENTICATE, "Basic realm=\"" + "User Visible Realm" + "\"");
          if (request.getCookies() != null) {
            try {
              // Non-browser clients that send cookies wait WAIT_TIME (10) seconds before the
              // challenge goes out, which holds the request thread for that time.
              TimeUnit.SECONDS.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
        }
      } catch (IOException e) {
      }
    }
    // Every branch, including the silent and redirect ones, reports to Undertow that a challenge
    // was sent with status 401.
    return new ChallengeResult(true, HttpServletResponse.SC_UNAUTHORIZED);
  }

  private boolean isBrowserRequest(String userAgent) {
    if (userAgent == null) {
      return false;
    }
    for (BrowserEngineType browserEngine : BrowserEngineType.values()) {
      // Both sides are lower-cased, so a User-Agent containing "chrome/" or "Chrome/" matches the
      // BLINK token, and any single token match is enough.
      if (userAgent.toLowerCase().contains(browserEngine.getDisplayName().toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  private void handleRequest(HttpServletRequest request, HttpServletResponse response, String reqPath, String queryString)
      throws IOException {

    String expectedRedirectUrl = reqPath;
    if (StringUtils.isNotEmpty(queryString))
      expectedRedirectUrl += "?" + queryString;

    // For path /rest/jobs with query id=5, the target becomes /rest/jobs?id=5 and is encoded to
    // %2Frest%2Fjobs%3Fid%3D5, so the login page receives the whole target as one parameter value.
    response.sendRedirect("/#/login?redirectUrl=" + URLEncoder.encode(expectedRedirectUrl, "UTF-8"));
  }  
}
