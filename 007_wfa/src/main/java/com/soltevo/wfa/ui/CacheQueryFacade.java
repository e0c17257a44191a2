package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.model.CacheQuery;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Local EJB view, also published as a Granite remote destination.
 */
@Local
@RemoteDestination
public interface CacheQueryFacade extends ServerBaseEntityFacade<CacheQuery> {
	// Nothing to add to the generic CRUD operations
}
