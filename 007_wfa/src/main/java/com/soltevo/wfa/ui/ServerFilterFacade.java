/*
 * Filter facade extending the generic entity contract, with lookups of filters by dictionary entry
 * id as a DOM Document or a collection, plus attribute and skeleton-query helpers.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.finders.model.filter.Filter;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;
import org.w3c.dom.Document;

@Local
@RemoteDestination
public interface ServerFilterFacade extends ServerBaseEntityFacade<Filter> {

    Document getFiltersDocByDictionaryEntryId(int dictId);

    Collection<Filter> getFiltersListByDictionaryEntryId(int dictId);

    List<String> getReturnedAttributes(Filter filter);

    String getSkeletonFilterQueryForDictionaryEntry(int dictionaryEntryId);
}
