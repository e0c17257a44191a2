/*
 * Writes client-supplied log events to the server log, picking the log4j method from each event's
 * level string.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.ui.domain.log.PersistedLogEvent;

import java.util.List;

import javax.ejb.Stateless;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/***
 * Log service implementation
 * 
 */
@Stateless
public class LogServiceImpl implements LogService {
	private static final Logger LOGGER = Logger.getLogger(LogServiceImpl.class);
	
	@Override
	public void writeLogMessages(final List<PersistedLogEvent> logList) {
		for (PersistedLogEvent logEvent : logList) {
			// Level.toLevel falls back to DEBUG for an unrecognised string. Levels such as ALL or
			// OFF reach the default branch, so those events are logged at debug too.
			final Level level = Level.toLevel(logEvent.getLevel());
			switch (level.toInt()) {
			case Level.TRACE_INT:
				LOGGER.trace(logEvent);
				break;
			case Level.DEBUG_INT:
				LOGGER.debug(logEvent);
				break;
			case Level.INFO_INT:
				LOGGER.info(logEvent);
				break;
			case Level.WARN_INT:
				LOGGER.warn(logEvent);
				break;
			case Level.ERROR_INT:
				LOGGER.error(logEvent);
				break;
			case Level.FATAL_INT:
				LOGGER.fatal(logEvent);
				break;
			default:
				LOGGER.debug(logEvent);
				break;
			}
		}
	}
}
