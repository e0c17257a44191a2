/*
 * Updates or resets the cache tables of a scheme, reporting each outcome as a SchemeUpdateInfo.
 */
package com.soltevo.wfa.dar;

import com.soltevo.wfa.dar.impl.SchemeUpdateInfo;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import javax.ejb.Local;

@Local
public interface SchemeUpdater {

    public SchemeUpdateInfo resetSchemeTables(Scheme scheme);

    public SchemeUpdateInfo updateCacheTablesForSchemes(Scheme scheme);

}
