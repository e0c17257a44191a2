/*
 * Dictionary-entry facade on top of the generic entity contract. It adds saving with a
 * scheme-reset flag and listing entries with filters.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.Collection;
import java.util.Set;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface ServerDictionaryEntryFacade extends ServerBaseEntityFacade<DictionaryEntry>{

     /**
      * Returns an int like saveEntity, with a flag for also marking the scheme to be reset.
      */
     int addDictionaryEntry(DictionaryEntry dictionaryEntry, boolean shouldResetScheme);

     Collection<DictionaryEntry> getDictionaryEntryWithFilter();

     /**
      * The acquisition methods all take a dictionary entry id; the two getters report related
      * entry types or references as sets of names.
      */
     Set<String> getAcquisitionEnabledReferencingDictionaryEntryTypes(int dictionaryEntryId);

     void enableDictionaryEntryAcquisition(int dictionaryEntryId);

     void disableDictionaryEntryAcquisition(int dictionaryEntryId);

     Set<String> getAcquisitionDisabledReferencesOfDictionaryEntry(int dictionaryEntryId);
}
