package com.soltevo.wfa.command.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The constant names are the XML values. Renaming a constant changes what is written and what can
 * be read back.
 */
@XmlEnum
/**
 * This represents a connection protocol. This is used to store the protocol in
 * the database
 *
 */
public enum ConnectionProtocol {
    HttpsToHttp,
    HttpsOnly,
    HttpOnly,
    Others;
}
