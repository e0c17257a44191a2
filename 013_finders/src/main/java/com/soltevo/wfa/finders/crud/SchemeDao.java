/*
 * Local EJB data-access contract for Scheme entities, adding dropping a scheme's database and
 * listing its cross-constraint schema names.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.Set;

import javax.ejb.Local;

@Local
public interface SchemeDao extends BaseEntityDao<Scheme> {
    void dropSchemeDatabase(Scheme scheme);

    Set<String> getCrossConstraintsSchemaList(Scheme scheme);
}
