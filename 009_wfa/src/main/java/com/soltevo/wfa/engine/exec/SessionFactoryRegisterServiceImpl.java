package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.EntityManagerUtils;
import com.soltevo.wfa.common.service.SessionFactoryRegisterService;

import javax.ejb.Stateless;
import javax.persistence.PersistenceUnit;

import org.hibernate.SessionFactory;

/**
 * Register its SessionFactory so users are able to dynamically use it without 
 * having to inject the entity manager inside it.
 *
 */
@Stateless
public class SessionFactoryRegisterServiceImpl implements SessionFactoryRegisterService {
    
	@PersistenceUnit(unitName = "wfa-workflow")
    private SessionFactory sessionFactory;
	
    @Override
    public void start() {
    	// Registers under the same unit name used for injection. stop does nothing, so the factory
    	// stays registered.
    	EntityManagerUtils.registerSessionFactory("wfa-workflow", this.sessionFactory);
    }

	@Override
	public void stop() {		
	}    
}
