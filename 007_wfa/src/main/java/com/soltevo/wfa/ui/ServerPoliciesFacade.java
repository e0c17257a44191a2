/*
 * Policy facade extending the generic entity contract with the names of workflows related to a
 * policy id.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.finders.model.policies.Policy;

import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface ServerPoliciesFacade extends ServerBaseEntityFacade<Policy> {
    List<String> getRelatedWorkflows(int id);
}
