/*
 * Static helpers shared by REST resources, covering license checks, request guards, bean property
 * copying, version string validation, paging tokens and the standard OK response. The paging token
 * is a round trip: constructNextTag flattens a map into ",key=value" pairs and Base64-encodes it,
 * and getArgumentsFromNextTag reverses that. getSuccessResponse returns the token to the client
 * together with a result list. The class logger is the only state shared between the methods.
 */
package com.soltevo.wfa.rs.util;

import com.soltevo.wfa.common.InvalidInputException;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.license.LicenseType;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.Result;
import com.soltevo.wfa.rs.model.Version;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.jboss.resteasy.util.Base64;

public class RestUtils {

    private static final Logger logger = Logger.getLogger(RestUtils.class);

    public static boolean isNetAppLicensed(WfaLicenseService wfaLicenseService) {
        return wfaLicenseService.getLicense().getType() == LicenseType.NETAPP;
    }

    public static void throwIfNotNetAppLicensed(WfaLicenseService wfaLicenseService) {
        if (!isNetAppLicensed(wfaLicenseService)) {
            throw new InvalidRequestException("API cannot be called on a non NetApp licensed WFA installation.");
        }
    }

    /**
     * Guards the edits: the body's UUID chooses the object that is saved, so it must be the path's.
     */
    public static void throwIfUuidNotInPath(String bodyUuid, String pathUuid) {
        // A null bodyUuid raises NullPointerException here rather than InvalidInputException,
        // while a null pathUuid with a non-null bodyUuid fails the match and throws.
        if (!bodyUuid.equals(pathUuid)) {
            throw new InvalidInputException("UUID in the request body does not match the UUID in the path.");
        }
    }

    public static void beanCopy(Object src, Object dest) {
        try {
            // Commons BeanUtils takes the destination first; errors are only logged, so the caller
            // gets no signal and dest may be left partly copied.
            BeanUtils.copyProperties(dest, src);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            logger.error(String.format("Failed to copy bean %s", src.toString()), e);
        }
    }

    public static void beanCopy(Object src, Object dest, Set<String> ignoreProperties) {
        try {
            // describe turns each readable property into a string, removing the ignored names
            // keeps them out of dest, and populate converts the strings back to the target
            // property types.
            Map<String, String> keyValues = BeanUtils.describe(src);
            ignoreProperties.forEach(p -> keyValues.remove(p));
            BeanUtils.populate(dest, keyValues);
        } catch (Exception e) {
            logger.error(String.format("Failed to copy bean %s", src.toString()), e);
        }
    }

    public static boolean validateVersion(Version version) {

        final String PATTERN
                = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
        // Three dot-separated groups of one to three digits, anchored at both ends, so find()
        // succeeds only on a whole-string match: "4.2.0" passes, while "4.2" and "4.2.1000" fail.
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(version.getVersionString());

        if (matcher.find()) {
            return true;
        }
        return false;
    }

    public static String constructNextTag(Map<String, Object> argumentsMap) {
        StringBuilder stringBuilder = new StringBuilder();
        // For {offset=10, limit=50} this builds ",offset=10,limit=50" in the map's iteration
        // order, with values appended through string conversion; keys and values must not contain
        // ',' or '=', the delimiters that getArgumentsFromNextTag splits on.
        for (String key : argumentsMap.keySet()) {
            stringBuilder.append("," + key + "=" + argumentsMap.get(key));
        }

        // Base64 encode the resultant string.
        return Base64.encodeBytes(stringBuilder.toString().getBytes());
    }

    public static Map<String, Object> getArgumentsFromNextTag(String nextTag) {
        // Decode using base64.
        String queryString = null;

        try {
            queryString = new String(Base64.decode(nextTag.getBytes()));
        } catch (Exception e) {
            throw new InvalidInputException("The provided nextTag is invalid.");
        }

        // Validate nextTag.
        if (queryString.isEmpty() || queryString.charAt(0) != ',') {
            throw new InvalidInputException("The provided nextTag is invalid.");
        }

        // Eliminate the first ",".
        queryString = queryString.substring(1);

        Map<String, Object> argumentsMap = new HashMap<String, Object>();

        for (String keyValueString : StringUtils.splitValues(queryString, ",")) {
            Collection<String> keyValuePair = StringUtils.splitValues(keyValueString, "=");

            // Validate query string.
            if (keyValuePair.size() != 2) {
                throw new InvalidInputException("The provided nextTag is invalid.");
            }

            Iterator<String> iterator = keyValuePair.iterator();
            // The first part is the key and the second the value; every value comes back as a
            // String whatever its type was before, and a repeated key keeps its last value.
            argumentsMap.put(iterator.next(), iterator.next());
        }

        return argumentsMap;
    }

    public static Response getSuccessResponse(List<?> genericList, String nextTag) {

        Result result = new Result(genericList, nextTag);
        // The anonymous GenericEntity subclass keeps the Result type available to the message body
        // writer.
        GenericEntity<Result> genericEntity = new GenericEntity<Result>(result) {};
        Response.ResponseBuilder responseBuilder = Response.status(Response.Status.OK).entity(genericEntity);
        return responseBuilder.build();
    }
}
