/*
 * Looks up remote system types in the "wfa-command" unit, reusing the generic base DAO. The base
 * class gets its entity manager and session context through the two getters. A connection type is
 * mapped to a remote system type through a static uuid map, then loaded by that uuid.
 */
package com.soltevo.wfa.command.execution.impl;

import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class RemoteSystemTypeDaoImpl extends BaseEntityDaoImpl<RemoteSystemType> implements RemoteSystemTypeDao {

    /* FIELDS */

    @PersistenceContext( unitName = "wfa-command" )
    private EntityManager entityManager;

    @Resource
	private SessionContext ctx;

    public EntityManager getEntityManager() {
        return this.entityManager;
    }
    
    public SessionContext getSessionContext(){
        return this.ctx;
    }

    @Override
    public RemoteSystemType getRSTByConnectionType( ConnectionType connectionType ) {
        // The static map gives the uuid for the connection type, and getByUuid loads the entity.
        return getByUuid( RemoteSystemType.typeToRSTMap.get( connectionType ) );
    }

}
