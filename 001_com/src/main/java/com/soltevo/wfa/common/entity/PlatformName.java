/*
 * Platform names, each carrying a string identical to its constant name.
 */
package com.soltevo.wfa.common.entity;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum 
public enum PlatformName 
{
    WINDOWS("WINDOWS"),
    LINUX("LINUX");
   
    private String platformName;
    
	private PlatformName(String platformName) {
		this.platformName = platformName;
	}
	
	public String getPlatformName() {
		return platformName;
	}
}
