/*
 * Local and remote destination through which clients hand batches of log events to the server for
 * writing.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.ui.domain.log.PersistedLogEvent;

import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

/***
 * Log service
 */
@Local
@RemoteDestination
public interface LogService {
    void writeLogMessages(final List<PersistedLogEvent> logList);
}
