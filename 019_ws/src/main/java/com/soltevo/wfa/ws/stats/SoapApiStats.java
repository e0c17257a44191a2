/*
 * Local contract that records one SOAP call from its method annotations and name.
 */
package com.soltevo.wfa.ws.stats;

import java.lang.annotation.Annotation;

import javax.ejb.Local;

@Local
public interface SoapApiStats {
    public void logApiInDb(Annotation[] annotations, String operationName);
}
