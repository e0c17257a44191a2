package com.soltevo.wfa.rs;

import com.google.common.base.Charsets;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.spi.ResteasyUriInfo;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.codecs.MySQLCodec;
import org.owasp.esapi.codecs.PercentCodec;
import org.owasp.esapi.reference.DefaultEncoder;

/**
 * Intercepts REST API calls, strips potential XSS content from query parameters, headers and JSON bodies,
 * and logs the call.
 */
@Provider
@ServerInterceptor
public class RestApplicationMapper implements ContainerRequestFilter {

    @EJB
    private RestApiStats restApiLogger;

    public RestApplicationMapper() {
        // The filter is created by RESTEasy rather than the EJB container, so restApiLogger must
        // be set here before filter() runs.
        SessionUtil.injectDependencies(this); // inject the @EJB fields manually
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // RESTEasy stores the matched resource method under this property. It is used only for the
        // stats call at the end.
        ResourceMethodInvoker methodInvoker = (ResourceMethodInvoker) containerRequestContext
                .getProperty("org.jboss.resteasy.core.ResourceMethodInvoker");

        // Clean query parameters from attacks
        if (containerRequestContext.getUriInfo().getQueryParameters() != null) {
            // The request's own map is read-only: clean a copy and give the request its query again
            MultivaluedMap<String, String> queryParameters = new MultivaluedHashMap<String, String>(containerRequestContext.getUriInfo().getQueryParameters());
            cleanParams(queryParameters);
            setQuery(containerRequestContext, queryParameters);
        }

        // Clean headers from attacks
        cleanParams(containerRequestContext.getHeaders());

        // Only the first Content-Type value is checked, and by substring. "application/json;
        // charset=UTF-8" therefore matches. Bodies of other types pass unchanged.
        if (containerRequestContext.getHeaders().get("Content-Type") != null) {
            Whitelist whitelist = Whitelist.none();

            // Clean from attacks
            if (containerRequestContext.getHeaders().get("Content-Type").get(0).contains("application/json")) {
                // The whole body is read and replaced with a UTF-8 stream of the stripped text. An
                // empty body is read but not replaced.
                String bodyString = extractRequestEntity(containerRequestContext);
                if (StringUtils.isNotEmpty(bodyString)) {
                    String strippedString = stripXSS(bodyString, whitelist);
                    // Convert back ampersand to normal mark
                    strippedString = getEncoder().decodeForHTML(strippedString);
                    containerRequestContext.setEntityStream(convertStringToInputStream(strippedString));
                }
            }
        }

        // log current REST API call
        restApiLogger.logRestApiCall(methodInvoker.getMethod());
    }

    private InputStream convertStringToInputStream(String inputStreamString) {
        return IOUtils.toInputStream(inputStreamString, Charsets.UTF_8);
    }

    /**
     * Returns "" when there is no entity. A read failure is rethrown as WfaException.
     */
    private String extractRequestEntity(ContainerRequestContext request) {
        String lines = "";
        if (request.hasEntity()) {
            try {
                lines = IOUtils.toString(request.getEntityStream(), Charsets.UTF_8);
            } catch (IOException e) {
                throw new WfaException(e.getMessage());
            }
        }
        return lines;
    }

    private void setQuery(ContainerRequestContext request, MultivaluedMap<String, String> parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> params : parameters.entrySet()) {
            for (String value : params.getValue()) {
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(params.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        URI uri = request.getUriInfo().getRequestUri();
        ((ResteasyUriInfo) request.getUriInfo()).setRequestUri(URI.create(uri.toString().replaceFirst("\\?.*", "") + query));
    }

    private void cleanParams(MultivaluedMap<String, String> parameters) {
        // Each value list is cleared and refilled in place, so the map itself is not restructured
        // during iteration.
        for (Map.Entry<String, List<String>> params : parameters.entrySet()) {
            String key = params.getKey();
            List<String> values = params.getValue();
            List<String> cleanValues = new ArrayList<String>();

            for (String value : values) {
                // Convert back ampersand to normal mark, as is done for the body
                cleanValues.add(getEncoder().decodeForHTML(stripXSS(value, Whitelist.none())));
            }
            // Clear list
            parameters.get(key).clear();
            // Set the cleaned value
            parameters.get(key).addAll(cleanValues);
        }
    }


    /**
     * A new encoder is built on every call. Its decoding rules come only from the MySQL and
     * percent codecs listed.
     */
    private Encoder getEncoder() {
        // Start with nothing encoded
        List<String> list = new ArrayList<String>();

        list.add(MySQLCodec.class.getName());
        list.add(PercentCodec.class.getName());

        // Create an encoder using the MySQL and percent codecs
        return new DefaultEncoder((list));
    }


    /**
     * Strips any potential XSS threats out.
     * Will use ESAPI to canonicalize the data if possible.
     */
    public String stripXSS(String value, Whitelist whitelist) {
        if (value == null) {
            return null;
        }

        // Use ESAPI library to avoid encoded attacks.
        Encoder encoder = getEncoder();
        // Canonicalizing first decodes encoded markup, e.g. "%3Cb%3E" to "<b>", so that Jsoup can
        // then remove it.
        value = encoder.canonicalize(value);

        // Avoid null characters
        value = value.replaceAll("\0", "");

        // Clean out HTML
        Document.OutputSettings outputSettings = new Document.OutputSettings();
        // XHTML escaping with no pretty printing, so line breaks and spacing in the value are not
        // reformatted.
        outputSettings.escapeMode(Entities.EscapeMode.xhtml);
        outputSettings.prettyPrint(false);
        outputSettings.charset(Charsets.UTF_8);

        // With Whitelist.none() every tag is removed and only the text is kept, e.g. "<b>x</b>"
        // becomes "x".
        value = Jsoup.clean(value, "", whitelist, outputSettings);

        return value;
    }

}
