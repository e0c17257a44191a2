/*
 * Registers the Hibernate SessionFactory injected for the wfa-finders persistence unit with
 * EntityManagerUtils under that same unit name when start is called; stop does nothing.
 */
package com.soltevo.wfa.finders.execution.impl;

import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.service.SessionFactoryRegisterService;

import javax.ejb.Stateless;
import javax.persistence.PersistenceUnit;

import org.hibernate.SessionFactory;

@Stateless
public class SessionFactoryRegisterServiceImpl implements SessionFactoryRegisterService {

    @PersistenceUnit(unitName = "wfa-finders")
    private SessionFactory sf;

    @Override
    public void start() {
        EntityManagerUtils.registerSessionFactory("wfa-finders", sf);
    }

    @Override
    public void stop() {
    }
}
