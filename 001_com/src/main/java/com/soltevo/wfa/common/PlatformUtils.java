/*
 * Reports the host platform and the script languages allowed on it, based on the Commons Lang
 * Windows check, so any OS that is not Windows counts as Linux. Language sets come from a fixed
 * map of comma-separated names keyed by platform name.
 */
package com.soltevo.wfa.common;

import com.soltevo.wfa.common.entity.PlatformName;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class PlatformUtils 
{
	private final static Map<String, String> PLATFORM_LANGUAGE_MAP;
	static 
	{
		// The order of names in each value is the order the returned language set keeps.
		PLATFORM_LANGUAGE_MAP = new HashMap<String, String>();
		PLATFORM_LANGUAGE_MAP.put("WINDOWS", "POWER_SHELL,PERL");
		PLATFORM_LANGUAGE_MAP.put("LINUX", "PERL");
	}
	
	public static String getCurrentPlatform() 
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			return "WINDOWS";
		} 
		else
		{
			return "LINUX";
		}
	}

	public static PlatformName getCurrentPlatformEnum()
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			return PlatformName.WINDOWS;
		}
		else 
		{
			return PlatformName.LINUX;
		}
	}

	/**
	 * On Windows this yields POWER_SHELL then PERL, since the LinkedHashSet keeps the split order
	 * and drops repeats.
	 */
	public static Set<ScriptLanguage> getLanguageListForCurrentPlatform() 
	{
		String languagesSupported = PLATFORM_LANGUAGE_MAP.get(getCurrentPlatform());
		Set<String> platformSupportedLanguages = new LinkedHashSet<String>(
				Arrays.asList(languagesSupported.split(",")));
		return convertStringArrayToEnums(platformSupportedLanguages);
	}
	
	/**
	 * This method returns list of languages supported by each platform 
	 */
	public static Map<String, String> getPlatformLanguageCompatibilityMatrix()
	{
		// Returns the shared map itself, so any change a caller makes alters later lookups.
		return PLATFORM_LANGUAGE_MAP;
	}
	
	private static Set<ScriptLanguage> convertStringArrayToEnums(Set<String> languages)
	{
		Set<ScriptLanguage> languagesSet = new LinkedHashSet<ScriptLanguage>();		
		for(String language : languages)
		{
			languagesSet.add(ScriptLanguage.getScriptLanguageFromString(language));
		}		
		return languagesSet;
	}
	


}
