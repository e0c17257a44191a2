/*
 * Local and remote contract that exposes the current platform's details.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.PlatformDetails;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface PlatformDetailsFacade {
    PlatformDetails getPlatformDetails();
}
