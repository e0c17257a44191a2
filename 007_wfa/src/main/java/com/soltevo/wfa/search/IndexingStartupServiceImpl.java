/*
 * Rebuilds the Hibernate Search full-text index of the "wfa-dar" persistence unit when start() is
 * called, unless the system preferences turn it off. start() reads the preference and, if indexing
 * is on, runs the inner task directly on the caller's thread. The task blocks until the indexer is
 * done and only logs any failure, so start() returns normally either way.
 */
package com.soltevo.wfa.search;

import java.util.prefs.Preferences;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.hibernate.search.jpa.Search;

/***************************************************************************
 * Runs the initial full-text search indexing on start, unless it is disabled
 * in the system preferences.
 **************************************************************************/
@Stateless
public class IndexingStartupServiceImpl implements IndexingStartupService {

	private static final Logger LOGGER = Logger.getLogger(IndexingStartupServiceImpl.class);

	@PersistenceContext(unitName = "wfa-dar")
	private EntityManager darEntityManager;

	public void start() {
		Preferences prefs = Preferences.systemRoot().node("com/soltevo/wfa");
		// The default "enabled" means indexing runs when the key is absent; any other stored
		// value, even "Enabled", disables it.
		String initIndexing = prefs.get("search", "enabled");

		if ("enabled".equals(initIndexing)) {
			final IndexingTask indexingTask = new IndexingTask();
			// run() is called directly rather than on a new Thread, so start() does not return
			// until indexing has finished.
			indexingTask.run();
		}
		else {
			LOGGER.info("Initial indexing process is disabled");
		}
	}

	public void stop() {
	}

	/**
	 * Rebuilds the full-text index of all indexed entities.
	 */
	private final class IndexingTask implements
	        Runnable {

		@Override
		public void run() {

			try {
				LOGGER.info("Initial indexing process started");

				Search
				        .getFullTextEntityManager(darEntityManager)
				        .createIndexer()
				        .batchSizeToLoadObjects(25)
				        .startAndWait();

				LOGGER.info("Initial indexing process finished");
			} catch (Throwable e) {
				// Catching Throwable keeps indexing errors, including Errors, from propagating out
				// of start().
				LOGGER.error("Initial indexing process Exception", e);
			}
		}
	}
}
