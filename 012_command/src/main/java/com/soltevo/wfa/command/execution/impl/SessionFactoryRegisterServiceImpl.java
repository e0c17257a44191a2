/*
 * On start, registers the "wfa-command" Hibernate session factory with EntityManagerUtils under
 * that unit name so other code can fetch it by name. Stop does nothing.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.service.SessionFactoryRegisterService;

import javax.ejb.Stateless;
import javax.persistence.PersistenceUnit;

import org.hibernate.SessionFactory;

@Stateless
public class SessionFactoryRegisterServiceImpl implements SessionFactoryRegisterService {

    @PersistenceUnit( unitName = "wfa-command" )
    private SessionFactory sessionFactory;

    public void start() {
        EntityManagerUtils.registerSessionFactory( "wfa-command", sessionFactory );
    }

    public void stop() {}
}
