/*
 * Local EJB data-access contract for Policy entities, adding a lookup of policies by dictionary
 * entry id.
 */
package com.soltevo.wfa.finders.crud;

import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.finders.model.policies.Policy;

import java.util.Collection;

import javax.ejb.Local;

@Local
public interface PolicyDao extends BaseEntityDao<Policy> {
    Collection<Policy> getPoliciesByDictionaryEntryId(int dictionaryEntryId);
}
