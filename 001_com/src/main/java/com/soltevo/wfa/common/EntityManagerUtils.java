package com.soltevo.wfa.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;

/**
 * Utility helper methods to manage the session and 2nd level caches of the registered persistence units
 * 
 * 
 */
public class EntityManagerUtils {
    
    private final static Logger logger = Logger.getLogger(EntityManagerUtils.class);
    
    /**
     * Only factories registered under these names are flushed or evicted. A factory stored under
     * any other name is never touched.
     */
    private static String[] PU_NAMES = {"wfa-job-management", "wfa-workflow", "wfa-command", "wfa-cache", "wfa-finders"};
    private static StringBuilder allRegisteredLog = new StringBuilder("All Registered Session Factories: ");
    private static Map<String, SessionFactory> sfMap = new HashMap<>(5);
    
    /*
     * The SessionFactory of each JPA persistence unit is registered here, so that its 2nd level cache can be managed.
     */
    public static void registerSessionFactory(String name, SessionFactory sf) {
        logger.info("Session factory is registered for the persistence unit " + name);
        sfMap.put(name, sf);
        // allRegisteredLog is static and keeps growing, so each registration logs every name
        // registered so far.
        logger.info(allRegisteredLog.append(name).append(" ").toString());
    }
    
    /**
     * Method that clear JBOSS's cash on entities that should be updated. Includes flush and clear of session level
     * cache.
     */
    public static void clear2ndLevelCache() {
        // The log text accumulates within one call, so each warning also repeats the names that
        // were missing before it.
        StringBuilder notRegisteredLog = new StringBuilder("Session Factory is not yet registered: ");
        for (String name : PU_NAMES) {
            SessionFactory sf = sfMap.get(name);
            if (null != sf) {
                // The session is flushed and cleared before the second-level cache is evicted, so
                // pending changes are written before cached state is dropped.
                flushAndClearSessionCache(sf);
                evictObjectsFromSecondLevelCache(sf);
            } else {
                logger.warn(notRegisteredLog.append(name).toString());
            }
        }
    }
    
    /**
     * A bit lighter operation than {@link #clear2ndLevelCache()}. Here we don't evict any objects, we just flush the
     * session.
     */
    public static void flushSessionCaches() {
        StringBuilder notRegisteredLog = new StringBuilder("Session Factory is not yet registered: ");
        for (String name : PU_NAMES) {
            SessionFactory sf = sfMap.get(name);
            if (null != sf) {
                flushSessionCache(sf);
            } else {
                logger.warn(notRegisteredLog.append(name).toString());
            }
        }
    }
    
    private static void flushSessionCache(SessionFactory sf) {
        try {
            // getCurrentSession throws HibernateException when no session is bound to the current
            // context. That case is logged at debug level and ignored.
            sf.getCurrentSession().flush();
        } catch (HibernateException e) {
            logger.debug("Problem flushing session", e); // Ignore
        }
    }
    
    private static void evictObjectsFromSecondLevelCache(SessionFactory sf) {
        // Clear all cached Collection regions
        sf.getCache().evictCollectionRegions();
        // Clear all cached Entity regions
        sf.getCache().evictEntityRegions();
    }
    
    private static void flushAndClearSessionCache(SessionFactory sf) {
        try {
            sf.getCurrentSession().flush();
            sf.getCurrentSession().clear();
        } catch (HibernateException e) {
            logger.debug("No session is opened", e); // Ignore
        }
    }
}
