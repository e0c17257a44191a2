/*
 * Finder facade extending the generic entity contract with lookup by dictionary entry id.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.finders.model.finder.Finder;

import java.util.Collection;

import javax.ejb.Local;

@Local
public interface ServerFinderFacade extends ServerBaseEntityFacade<Finder>{

    Collection<Finder> getFindersListByDictionaryEntryId(int dictionaryEntryId);
}
