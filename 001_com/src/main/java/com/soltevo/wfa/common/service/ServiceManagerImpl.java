package com.soltevo.wfa.common.service;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.EncryptedStringType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.TransactionTimeout;

/**
 * This implementation of ServiceManager is a singleton session bean. It is created at startup and
 * finds all the classes that implement the WfaService interface and calls start on them.  If any
 * of those classes throw exceptions it will log the exception instead of throwing.
 */
@Singleton
@Startup
@DependsOn("AsupServiceImpl")
public class ServiceManagerImpl implements ServiceManager
{
    private static final Logger LOGGER = Logger.getLogger(ServiceManagerImpl.class);

    /**
     * This creates an EncryptedStringType instance to initialize all the values needed for encryption.
     * Then it starts the InPlaceUpgradeService first, if present, and then
     * finds all the other classes that implement the WfaService interface and calls start on them.
     * If any of those classes throw exceptions it will log the exception instead of throwing.
     */
    @Override
    @PostConstruct
    @TransactionTimeout(value = 35, unit = TimeUnit.MINUTES)
    public void start()
    {
        // One encryption runs before any service starts, so encryption setup happens here. A
        // failure is only logged, and startup goes on.
        try
        {
            EncryptedStringType encryptedStringType = new EncryptedStringType();
            encryptedStringType.encrypt("test");//Initializing all the values needed for encryption.
        }
        catch(Exception e)
        {
            LOGGER.error(e.getMessage());
        }
        // The upgrade service starts before all others. getWfaServices leaves it out, so it is not
        // started twice.
        WfaService upgraderService = getUpgradeService();
        if(upgraderService != null)
        {
            startSilently(getUpgradeService());
        }
        for(WfaService service : getWfaServices())
        {
            startSilently(service);
        }
    }

    /**
     * This method stops all the WFA Services.
     */
    @Override
    public void stop()
    {
        // Stopping uses the same order as starting: the upgrade service goes first, not last.
        WfaService upgraderService = getUpgradeService();
        if(upgraderService != null)
        {
            stopSilently(upgraderService);
        }
        for(WfaService service : getWfaServices())
        {
            stopSilently(service);
        }
    }

    /**
     * This method stops the WFA Service. If it fails it will log instead of throwing.
     */
    public void stopSilently(WfaService service)
    {
        LOGGER.info("Stopping Service: " + getServiceName(service));
        try
        {
            service.stop();
        }
        catch(Exception e)
        {
            handleServiceFailure("stopping", service, e);
        }
    }

    /**
     * This method starts the WFA Service. If it fails it will log instead of throwing.
     */
    public void startSilently(WfaService service)
    {
        LOGGER.info("Starting Service: " + getServiceName(service));
        try
        {
            service.start();
        }
        catch(Exception e)
        {
            handleServiceFailure("starting", service, e);
        }
    }

    /**
     * This method determines the service name from the WfaService that it implements.
     */
    private String getServiceName(WfaService service)
    {
        // Only interfaces declared directly on the runtime class are checked, and the first one
        // that is or extends WfaService gives the name. Example: SessionFactoryRegisterService.
        Class<?>[] interfaces = service.getClass().getInterfaces();
        for(Class<?> anInterface : interfaces)
        {
            if(WfaService.class.isAssignableFrom(anInterface))
            {
                return anInterface.getSimpleName();
            }
        }
        return "Unknown interface";
    }

    /**
     * This method handles failure of one of the WFA Services during start or stop. The failure is
     * logged as a warning.
     */
    private void handleServiceFailure(String failedAction,  WfaService service, Exception e)
    {
        // Logs the wrapped WfaException when one is found, so the log shows it and not the outer
        // exception.
        Throwable encapsulatedException = ExceptionUtils.getEncapsulatedException(e, WfaException.class);
        if (encapsulatedException != null) {
            LOGGER.warn("Failed " + failedAction + " Service: " + getServiceName(service), encapsulatedException);
        } else {
            LOGGER.warn("Failed " + failedAction + " Service: " + getServiceName(service), e);
        }
    }

    /**
     * This method retrieves a list of services.
     */
    public List<WfaService> getWfaServices() {
    List<WfaService> wfaServices = new ArrayList<>();
        for (Object ejbService : SessionUtil.getEjbListImplementingInterface(WfaService.class)) {
            String className = ejbService.getClass().getSimpleName();
            // Matches on part of the simple class name, so any bean whose name contains this text
            // is skipped.
            if(className.contains("InPlaceUpgradeService")) { // InPlaceUpgradeService is handled separately
                continue;
            }
            wfaServices.add((WfaService)ejbService);
        }
        return wfaServices;
    }

    /**
     * This method retrieves the InPlaceUpgradeService
     */
    public WfaService getUpgradeService() {
        WfaService upgraderService = null;
        // Looks up the beans again on every call. If several names match, the last one found is
        // returned.
        for (Object ejbService : SessionUtil.getEjbListImplementingInterface(WfaService.class)) {
            String className = ejbService.getClass().getSimpleName();
            if(className.contains("InPlaceUpgradeService")) {
                upgraderService = (WfaService)ejbService;
            }
        }
        return upgraderService;
    }
}
