/*
 * Stateless bean that, on start, registers the injected session factory of the wfa-cache
 * persistence unit with EntityManagerUtils under that same name.
 */
package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.service.SessionFactoryRegisterService;

import javax.ejb.Stateless;
import javax.persistence.PersistenceUnit;

import org.hibernate.SessionFactory;

/**
 * Class that registers the session factory with entity manager utils
 */
@Stateless
public class SessionFactoryRegisterServiceImpl implements SessionFactoryRegisterService {

    @PersistenceUnit(unitName = "wfa-cache")
    private SessionFactory sf;

    @Override
    public void start() {
        EntityManagerUtils.registerSessionFactory("wfa-cache", sf);
    }

    /**
     * Stop does nothing, so the registration stays in place.
     */
    @Override
    public void stop() {
    }
}
