/*
 * Builds the map that expands a congruence test. It copies the given values and escapes the values
 * of declared parameters. Any declared parameter that is missing gets its default value, or an
 * empty string if it has no default.
 */
package com.soltevo.wfa.cache.reservations;

import com.soltevo.wfa.command.model.CommandDefinition;

import java.util.HashMap;
import java.util.Map;

public class ReservationCongruenceTestRunnerUtils {

	public Map<String, String> processParameters(CommandDefinition commandDefinition,
			Map<String, String> commandParameterNameToValue) {

		Map<String, String> parametersMap = new HashMap<>(commandParameterNameToValue);

		for (String parameterName : commandDefinition.getParameterNames()) {
			String value = parametersMap.get(parameterName);

			if (value != null) {
				// Backslashes are doubled before quotes are escaped, so the backslash put in front
				// of a quote is not doubled as well: a'b becomes a\'b. A key that is present with
				// a null value stays null, because containsKey is then true.
				value = value.replaceAll("\\\\", "\\\\\\\\");
				value = value.replace("'", "\\'").replace("\"", "\\\"");
				parametersMap.put(parameterName, value);
			}

			if (!parametersMap.containsKey(parameterName)) {
				String defaultValue = commandDefinition.getParameter(parameterName).getDefaultValue();
				if (defaultValue == null) {
					parametersMap.put(parameterName, "");
				} else {
					parametersMap.put(parameterName, defaultValue);
				}
			}
		}

		return parametersMap;
	}


}
