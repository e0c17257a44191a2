/*
 * Serves GET /search and answers in XML or JSON depending on the request. search passes the term
 * and context unchanged to SearchFacade, then maps each entity result to the API SearchResult in
 * the same order. The constructor calls SessionUtil.injectDependencies on the new instance, and
 * search depends on the searchFacade field being set by the time a request arrives.
 */
package com.soltevo.wfa.rs.search;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.search.model.SearchResult;
import com.soltevo.wfa.ui.SearchFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJB;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Api(value = "SearchResource", tags = "System:Search", description = "Operations about WFA search features")
@Path("/search")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class SearchResource {

    private @EJB
    SearchFacade searchFacade;

    public SearchResource() {
        SessionUtil.injectDependencies(this);
    }

    @GET
    @ApiOperation(value = "Search for different entities given a term and a search context", notes = "Response contains the list of SearchResult objects",
            response = SearchResult.class)
    public List<SearchResult> search(
            @ApiParam (value = "String term to search for in various entities in the system")
            @QueryParam("term") String term,
            @ApiParam (value = "Defines the search context where the search has to be conducted. Valid values are: ALL, FINDERS, FILTERS, WORK_FLOWS, CATEGORIES, POLICIES, FUNCTIONS, COMMANDS, DICTIONARY_ENTRIES, EXECUTION_STATUS, CACHE_QUERIES, STORE, SCHEMES, REMOTE_SYSTEM_TYPES, PACKS")
            @QueryParam("context") String context) {

        // Neither term nor context is checked in this class. An absent query parameter arrives
        // here as null.
        List<com.soltevo.wfa.common.entity.SearchResult> searchResults = searchFacade.search(term, context);
        // The loop keeps the facade's order, so an empty facade list yields an empty response
        // list.
        List<SearchResult> apiResults = new LinkedList<>();
        for (com.soltevo.wfa.common.entity.SearchResult searchResult : searchResults) {
            apiResults.add(convert(searchResult));
        }

        return apiResults;
    }

    // Copies id, name, type and scheme names across unchanged.
    private SearchResult convert(com.soltevo.wfa.common.entity.SearchResult searchResult) {
        SearchResult apiSearchResult = new SearchResult();
        apiSearchResult.setId(searchResult.getId());
        apiSearchResult.setName(searchResult.getName());
        apiSearchResult.setType(searchResult.getType());
        apiSearchResult.setSchemeNames(searchResult.getSchemeNames());

        // A null version leaves the API version unset. Otherwise the raw value is first turned
        // into the entity Version and then wrapped in the REST Version.
        if (searchResult.getVersion() != null) {
            apiSearchResult.setVersion(new Version(new com.soltevo.wfa.common.entity.Version(searchResult.getVersion())));
        }

        return apiSearchResult;
    }
}
