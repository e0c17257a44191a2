/*
 * Registers the Hibernate SessionFactory injected for the wfa-job-management unit with
 * EntityManagerUtils under that same name when start is called; stop does nothing.
 */
package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.service.SessionFactoryRegisterService;

import javax.ejb.Stateless;
import javax.persistence.PersistenceUnit;

import org.hibernate.SessionFactory;

@Stateless
public class SessionFactoryRegisterServiceImpl implements SessionFactoryRegisterService {

    @PersistenceUnit(unitName = "wfa-job-management")
    private SessionFactory sf;

    @Override
    public void start() {
        EntityManagerUtils.registerSessionFactory("wfa-job-management", sf);
    }

    @Override
    public void stop() {

    }

}
