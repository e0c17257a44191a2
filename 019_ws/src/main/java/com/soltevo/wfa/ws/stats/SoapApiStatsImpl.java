/*
 * Counts one SOAP API call in the database when the invoked method carries @WebMethod, using type
 * SOAP and method type NA.
 */
package com.soltevo.wfa.ws.stats;

import com.soltevo.wfa.common.apistats.ApiStatsDao;
import com.soltevo.wfa.common.apistats.RestMethodType;
import com.soltevo.wfa.common.apistats.WebServiceType;

import java.lang.annotation.Annotation;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jws.WebMethod;

@Stateless
public class SoapApiStatsImpl implements SoapApiStats{

    @EJB
    private ApiStatsDao apiStatsDao;
    
    /**
     * REQUIRES_NEW commits the count in its own transaction, so a rollback of the calling business
     * transaction does not undo it.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public void logApiInDb(Annotation[] annotations, String operationName) {
            for (Annotation annotation : annotations) {
                // Methods without @WebMethod log nothing.
                if (annotation.annotationType().equals(WebMethod.class)) {
                    apiStatsDao.logApiCount(operationName, WebServiceType.SOAP, RestMethodType.NA.toString());
                    break;// log each call only once
                }
            }
    }

}
