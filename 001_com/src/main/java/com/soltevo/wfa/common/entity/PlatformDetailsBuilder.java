/*
 * Fluent builder for PlatformDetails: each setter stores its value and returns this, and
 * createObject copies the current values into a new instance. Unset fields stay null, and the Set
 * is passed by reference, not copied.
 */
package com.soltevo.wfa.common.entity;

import java.util.Set;

public class PlatformDetailsBuilder 
{
	private Set<ScriptLanguage> supportedLanguages;
	
	private PlatformName platformName;
	
	public PlatformDetailsBuilder platformName(PlatformName platformName) {
		this.platformName = platformName;
		return this;
	}
	
	
	public PlatformDetailsBuilder supportedLanguages(Set<ScriptLanguage> preferredLanguageOrder) {
		this.supportedLanguages = preferredLanguageOrder;
		return this;
	}
	
	public PlatformDetails createObject() 
	{
		PlatformDetails returnableObject = new PlatformDetails();
		returnableObject.platformName = platformName;
		returnableObject.supportedLanguages = supportedLanguages;
		return returnableObject;
	}
}
