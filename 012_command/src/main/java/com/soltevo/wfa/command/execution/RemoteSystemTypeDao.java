package com.soltevo.wfa.command.execution;

import com.soltevo.wfa.command.model.ConnectionType;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.entity.BaseEntityDao;

import javax.ejb.Local;

@Local
public interface RemoteSystemTypeDao extends BaseEntityDao<RemoteSystemType> {

    /**
     * The built-in remote system type of a connection type.
     */
    RemoteSystemType getRSTByConnectionType(ConnectionType connectionType);
}
