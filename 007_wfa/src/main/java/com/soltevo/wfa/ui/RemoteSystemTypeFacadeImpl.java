/*
 * Remote system type management for architects: deletion guarded by a credentials check, XML
 * listing and a credential connectivity test. removeEntities first scans every requested id and
 * throws, before anything is removed, if any existing type is still used by a command credential.
 * Only then does it pass the whole batch to the base class. testConnectivityScript builds its own
 * executor and credential on each call and shares no state with the other methods.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.command.execution.CredentialDao;
import com.soltevo.wfa.command.execution.RemoteSystemTypeDao;
import com.soltevo.wfa.command.execution.impl.executors.PerlCommandExecutor;
import com.soltevo.wfa.command.model.CommandCredential;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Element;

/**
 * Ejb implementation for the remote system type used in the remote systems tab
 */
@Stateless
@RolesAllowed("architect")
public class RemoteSystemTypeFacadeImpl extends BaseEntityFacadeImpl<RemoteSystemType> implements RemoteSystemTypeFacade {
    @EJB
    private RemoteSystemTypeDao remoteSystemTypeDao;
    
    @EJB
    private CredentialDao credentialDao;

    @Override
    protected BaseEntityDao<RemoteSystemType> getDao() {
        return remoteSystemTypeDao;
    }

    @Override
    protected XmlPrinter<RemoteSystemType> getXmlPrinter() {
        return new RemoteSystemTypeFacadeImpl.RemoteSystemTypeXmlPrinter();
    }

    @Override
    public void removeEntities(int[] systemTypeIds, boolean fromPackDeletion) {
        // The check covers the whole array before the base removal, so one referenced type stops
        // the entire batch rather than only the ids after it.
        for (int remoteSystemTypeId : systemTypeIds) {
            RemoteSystemType remoteSystemType = remoteSystemTypeDao.getById(remoteSystemTypeId);
            // Ids with no stored type are not reported here; the base class removal decides what
            // happens to them.
            if (remoteSystemType != null && CollectionUtils.isNotEmpty(credentialDao.getCommandCredentialsByRemoteSystemType(remoteSystemType))) {
                throw new WfaException(
                        "Unable to delete remote system type(name=" + remoteSystemType.getName() + "), because there exists credentials which uses this type."
                );
            }
        }
        super.removeEntities(systemTypeIds, fromPackDeletion);
    }
    
    /**
     * XML printer for remote system characteristics.
     */
    private static class RemoteSystemTypeXmlPrinter extends BaseEntityXmlPrinter<RemoteSystemType> {
        @Override
        protected void addAttributes(Element row, RemoteSystemType entity) {
            super.addAttributes(row, entity);
            // Adds only the description on top of the base entity attributes.
            row.setAttribute("desc", entity.getDescription());

        }
    }
    
    
    @Override
    public String testConnectivityScript(RemoteSystemType remoteSystemType, String host, String userName, String password) {
        // A new executor and a transient credential are built on each call, and the credential is
        // not saved through credentialDao. The fixed success text is returned whenever
        // validateCommandCredential returns without throwing; any exception it throws propagates
        // to the caller.
        final PerlCommandExecutor commandExecutor = new PerlCommandExecutor();
        final CommandCredential commandCredential = new CommandCredential(remoteSystemType, host, userName, password);
        commandExecutor.validateCommandCredential(commandCredential);        
        return "Connection succeeded - credentials are valid." ;
    }
}
