/*
 * Stateless EJB that counts REST calls per resource path. It skips methods or classes marked
 * IgnoreApiStats, builds the path from the class and method @Path values, picks the HTTP method
 * from the first JAX-RS verb annotation found, and hands both to ApiStatsDao as a REST call.
 */
package com.soltevo.wfa.rs;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.apistats.ApiStatsDao;
import com.soltevo.wfa.common.apistats.RestMethodType;
import com.soltevo.wfa.common.apistats.WebServiceType;

import java.lang.reflect.Method;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@Stateless
public class RestApiStatsImpl implements RestApiStats {

    @EJB
    private ApiStatsDao apiStatsDao;

    /***
     * Logs the call under class path + method path and its HTTP method annotation.
     * 
     * @param method the invoked resource method
     */
    @Override
    public void logRestApiCall(Method method) {
        // Tolerates a missing method, e.g. when the request matched no resource method.
        if (method == null) {
            return;
        }

        // check for annotation for the entire class
        if (method.getDeclaringClass().isAnnotationPresent(IgnoreApiStats.class)) {
            return;
        }

        // check for annotation on method
        if (method.isAnnotationPresent(IgnoreApiStats.class)) {
            return;
        }

        // get class level path
        Path resourceClassPathAnnotation = method.getDeclaringClass().getAnnotation(Path.class);
        // A missing annotation or null value becomes "", so the concatenation below never contains
        // "null".
        String resourceClassBasePath = resourceClassPathAnnotation == null ? "" : StringUtils
                .defaultString(resourceClassPathAnnotation
                        .value());
        // get method level path
        Path resourceMethodPathAnnotation = method.getAnnotation(Path.class);
        String resourceMethodPath = resourceMethodPathAnnotation == null ? "" : StringUtils
                .defaultString(resourceMethodPathAnnotation
                        .value());

        // Joined as is with no separator added, e.g. class "/workflows" plus method "/{id}" gives
        // "/workflows/{id}".
        String fullPathToLog = resourceClassBasePath + resourceMethodPath;
        // nothing to do
        if (fullPathToLog.isEmpty()) {
            return;
        }


        // The nesting checks GET, POST, PUT, DELETE, HEAD and OPTIONS in that order and keeps the
        // first one present; the innermost defaultIfNull with null is just the OPTIONS lookup
        // itself.
        Object annotation = ObjectUtils.defaultIfNull(method.getAnnotation(GET.class),
                ObjectUtils.defaultIfNull(
                        method.getAnnotation(POST.class),
                        ObjectUtils.defaultIfNull(
                                method.getAnnotation(PUT.class),
                                ObjectUtils.defaultIfNull(
                                        method.getAnnotation(DELETE.class),
                                        ObjectUtils.defaultIfNull(
                                                method.getAnnotation(HEAD.class),
                                                ObjectUtils.defaultIfNull(
                                                        method.getAnnotation(OPTIONS.class), null)))))
                );
        // Stores the annotation's toString form, which the JVM formats, not a RestMethodType name;
        // only a method with no verb annotation gets NA.
        String restMethodTypeStr = annotation == null ? RestMethodType.NA.toString() : annotation.toString();

        apiStatsDao.logApiCount(fullPathToLog, WebServiceType.REST, restMethodTypeStr);
    }
}
