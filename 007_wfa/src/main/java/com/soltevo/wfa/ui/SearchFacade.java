/*
 * Remote search entry point that turns a term and an optional context name into a list of matching
 * search results.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.entity.SearchResult;

import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface SearchFacade {

    List<SearchResult> search(String term, String context);
}
