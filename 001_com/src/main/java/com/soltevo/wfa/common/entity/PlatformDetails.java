package com.soltevo.wfa.common.entity;

import java.util.Set;

/**
 * An object encapsulating the details of a {@link Platform}
 * 
 */
public class PlatformDetails 
{
	/**
	 * The supported languages order of preference
	 */
	public Set<ScriptLanguage> supportedLanguages;

	/**
	 * The {@link PlatformName} of the corresponding {@link Platform}
	 */
	public PlatformName platformName;

}
