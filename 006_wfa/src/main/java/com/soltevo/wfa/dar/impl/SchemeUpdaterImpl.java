/*
 * Wraps cache-table maintenance for one scheme in a stateless EJB: each public method opens its
 * own SqlShell over the injected data source, hands it to a new SchemeCreator, and turns the
 * outcome into a SchemeUpdateInfo. Success and each expected exception become a distinct
 * UpdateType, and every message starts with the scheme's name, so callers read the status from the
 * returned object instead of catching exceptions.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.cache.execution.SchemeCreator;
import com.soltevo.wfa.cache.generate.NoSchemeChangeRequiredException;
import com.soltevo.wfa.cache.generate.NonCacheableSchemeException;
import com.soltevo.wfa.cache.generate.ResetSchemeRequiredException;
import com.soltevo.wfa.dar.SchemeUpdater;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.util.SqlShell;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless
public class SchemeUpdaterImpl implements SchemeUpdater {

    /**
     * Resolved by the container through its mapped JNDI name; no connection is kept between calls,
     * since each method opens and closes its own SqlShell.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    @Override
    public SchemeUpdateInfo resetSchemeTables(Scheme scheme) {
        // Catch clauses on a try-with-resources also receive exceptions thrown while closing the
        // shell, so a failed close is reported here rather than thrown to the caller.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            new SchemeCreator(sqlShell, scheme).createCacheDatabaseTables();
        } catch (NonCacheableSchemeException nonCachableSchemeException) {
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.NON_CACHEABLE_SCHEME, getMessagePrefix(scheme) + " The dictionary entries in the scheme do not require caching. " +
                    "Therefore, the cache tables are dropped, if present.");
        } catch (Exception ex) {
            // Any other failure ends up as ERROR_IN_UPDATE with the exception's message appended,
            // and nothing is rethrown.
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.ERROR_IN_UPDATE, getMessagePrefix(scheme) + " Error occurs when trying to update the cache tables in the scheme." +
                    " The scheme is marked with a reset flag. Reason: " + ex.getMessage());
        }

        // Reached only when table creation and the close of the shell both finished without an
        // exception.
        return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.ALL_UPDATED, getMessagePrefix(scheme) + " The scheme is reset and all the cache tables have been created.");
    }

    /**
     * resetSchemeTables has no such annotation, so it runs under the container's default
     * transaction timeout.
     */
    @Override
    @TransactionTimeout(value = 30, unit = TimeUnit.MINUTES)
    // Updating the cache tables of a large scheme may take longer than the default transaction timeout.
    public SchemeUpdateInfo updateCacheTablesForSchemes(Scheme scheme) {
        // The three specific exceptions are matched before the generic Exception branch, and each
        // of them maps to its own UpdateType.
        try (SqlShell sqlShell = new SqlShell(dataSource, true)) {
            new SchemeCreator(sqlShell, scheme).updateCacheDatabaseTables(false);
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.ALL_UPDATED, getMessagePrefix(scheme) +
                    " All cache tables of the scheme have been created.");
        } catch (ResetSchemeRequiredException resetSchemeException) {
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.RESET_DUE_TO_POTENTIAL_DATA_LOSS, getMessagePrefix(scheme) +
                    " One or more cache tables in this scheme could not be updated. The scheme is marked with the reset flag. Reason: " + resetSchemeException.getMessage());
        } catch (NoSchemeChangeRequiredException noSchemeChangeRequiredException) {
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.NO_CHANGE_NEEDED, getMessagePrefix(scheme) +
                    " None of the cache tables required updates. Scheme is up-to-date.");
        } catch (NonCacheableSchemeException nonCachableSchemeException) {
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.NON_CACHEABLE_SCHEME, getMessagePrefix(scheme) + " The dictionary entries in the scheme do not require caching. " +
                    "Therefore, the cache tables are dropped, if present.");
        } catch (Exception e) {
            return new SchemeUpdateInfo(SchemeUpdateInfo.UpdateType.ERROR_IN_UPDATE, getMessagePrefix(scheme) + " Error occurs when trying to update the cache tables in the scheme." +
                    " The scheme is marked with a reset flag. Reason: " + e.getMessage());
        }
    }

    /**
     * For a scheme named Sales this gives Cache table update for scheme "Sales": followed by the
     * caller's text, which itself starts with a space.
     */
    private String getMessagePrefix(Scheme scheme) {
        return "Cache table update for scheme \"" + scheme.getName() + "\": ";
    }

}
