package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.datasource.model.DataProviderType;

import java.util.Set;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/**
 * Data provider type facade. Class that defines the different operations relevant to DataProviderTypes.
 */
@Local
@RemoteDestination
public interface DataProviderTypeFacade extends ServerBaseEntityFacade<DataProviderType> {
    
    /*
     * Retrieves the script parameters of the given data provider type.
     */
    public Set<DataProviderTypeParameter> getScriptParameters(DataProviderType dataProviderType);
}
