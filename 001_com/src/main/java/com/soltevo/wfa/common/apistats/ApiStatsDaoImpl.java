/*
 * Counts calls to web service APIs by inserting or incrementing a row in the wfa.api_stats table,
 * using a data source the container injects. logApiCount binds the API name, the SOAP/REST type
 * and a normalised HTTP method, then runs one insert-or-increment statement. getRestMethodType
 * turns an annotation string into one of the RestMethodType names. A database failure is logged as
 * a warning and not rethrown, so counting does not interrupt the caller.
 */
package com.soltevo.wfa.common.apistats;

import com.soltevo.wfa.util.SqlShell;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Stateless
public class ApiStatsDaoImpl implements ApiStatsDao {

    private static final Logger logger = Logger
            .getLogger(ApiStatsDaoImpl.class);

    /**
     * A new row starts with count 1. When the insert collides with an existing unique key, the
     * statement raises that row's count by one instead (MySQL upsert syntax).
     */
    private static final String UPDATE_API_STATS_VALUE = "INSERT INTO wfa.api_stats (api, count, api_type, rest_http_method) VALUES(?, 1, ?, ?) ON DUPLICATE KEY UPDATE count=count + 1";

	@Resource(mappedName = "java:/jboss-mysql-ds")
	private DataSource dataSource;

	@Override
	public void logApiCount(String api, WebServiceType apiType,
			String restMethodType) {

		/*
		 * Increments count for the API if already present in the table else
		 * inserts a new entry with count = 1
		 */

        try (SqlShell sqlShell = new SqlShell(dataSource, true); PreparedStatement ps = sqlShell
                .getConnection().prepareStatement(UPDATE_API_STATS_VALUE)) {

            ps.setString(1, api);
            // The enum constant name ("REST" or "SOAP") is stored. A null apiType throws
            // NullPointerException here, which the SQLException catch does not handle.
            ps.setString(2, apiType.name());
            ps.setString(3, getRestMethodType(restMethodType));

            ps.executeUpdate();
        } catch (SQLException e) {
            logger.warn(
                    "Failed to update count for web service API call: " + api,
                    e);
        }

	}

    private String getRestMethodType(String restMethodType) {

        // Expects the string form of a JAX-RS annotation. For example, "@javax.ws.rs.POST()"
        // captures "POST" in group 1. The ^ and $ anchors allow at most one match.
        String regex = "^@javax.ws.rs.([A-Z]+)\\(\\)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(restMethodType);

        // Stays empty when nothing matches, and the switch then falls through to NA.
        String restMethod = new String();

        while (matcher.find()) {
            restMethod = matcher.group(1);
        }

        switch (restMethod) {
        case "GET":
            restMethod = RestMethodType.GET.toString();
            break;
        case "POST":
            restMethod = RestMethodType.POST.toString();
            break;
        case "DELETE":
            restMethod = RestMethodType.DELETE.toString();
            break;
        case "PUT":
            restMethod = RestMethodType.PUT.toString();
            break;
        case "HEAD":
            restMethod = RestMethodType.HEAD.toString();
            break;
        // Unlisted verbs such as "PATCH" and input that did not match both become "NA".
        default:
            restMethod = RestMethodType.NA.toString();
            break;
        }
        return restMethod;
    }

}
