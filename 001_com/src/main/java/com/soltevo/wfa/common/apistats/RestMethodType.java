package com.soltevo.wfa.common.apistats;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Enum for different types of REST methods used for REST APIs
 */
@XmlEnum
public enum RestMethodType {
	/**
	 * NA marks calls whose method annotation is not one of the five listed.
	 */
	GET, POST, DELETE, PUT, HEAD, NA
}
