/*
 * Lists three ONTAP protocol modes, each named by an HTTPS/HTTP combination.
 */
package com.soltevo.wfa.common.entity;

/**
 * ONTAP protocol
 */
public enum OntapProtocol {
    HttpsToHttp, HttpsOnly, HttpOnly
}
