/*
 * Fixed set of protocol choices, mapped to XML as enum values.
 */
package com.soltevo.wfa.command.model;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Protocol {

  HTTPS, HTTP, CUSTOM;
}
