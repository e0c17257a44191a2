/*
 * Builds a PlatformDetails for each request from the current platform and its supported languages,
 * with exceptions logged by the interceptor.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.PlatformUtils;
import com.soltevo.wfa.common.entity.PlatformDetails;
import com.soltevo.wfa.common.entity.PlatformDetailsBuilder;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

@Stateless
@Interceptors(ExceptionLoggingInterceptor.class)
public class PlatformDetailsFacadeImpl implements PlatformDetailsFacade {

    @EJB
    private GlobalConfigDao globalConfigDao;

    /**
     * A new object is built on every call from PlatformUtils.
     */
    public PlatformDetails getPlatformDetails() {
        return new PlatformDetailsBuilder()
                .platformName(PlatformUtils.getCurrentPlatformEnum())
                .supportedLanguages(PlatformUtils.getLanguageListForCurrentPlatform())
        .createObject();
    }    
}
