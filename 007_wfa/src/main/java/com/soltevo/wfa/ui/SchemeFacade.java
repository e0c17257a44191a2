package com.soltevo.wfa.ui;

import com.soltevo.wfa.finders.model.scheme.Scheme;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Facade for managing schemes.
 * 
 */
@Local
@RemoteDestination
public interface SchemeFacade extends ServerBaseEntityFacade<Scheme> {

    /**
     * Mark the given entity to be reset.
     * 
     * @param scheme entity to be reset.
     */
    void markSchemeToBeReset(Scheme scheme);

}
