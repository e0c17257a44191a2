/*
 * Base for finder REST resources. It gives subclasses the injected tester, dictionary and scheme
 * beans, plus helpers that turn data-layer filters and finders into their REST models, gather
 * query parameters and shape query result rows. Finder conversion calls filter conversion for each
 * nested filter, so both share the same null handling and certification default. Parameter
 * gathering fills a list supplied by the caller while building a name-to-value map, and row
 * shaping sorts each row's cells by column name.
 */
package com.soltevo.wfa.rs.finder;

import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.finder.model.Filter;
import com.soltevo.wfa.rs.finder.model.Finder;
import com.soltevo.wfa.rs.finder.model.Row;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.tracker.InvalidUUIDException;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.TesterFacade;
import com.soltevo.wfa.ui.domain.TestQueryResults;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public abstract class AbstractFinderResource {

    // The three beans are container-injected EJB references and reach subclasses only through the
    // protected getters below.
    @EJB
    private TesterFacade testerFacade;

    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private SchemeFacade schemeFacade;

    protected TesterFacade getTesterFacade() {
        return testerFacade;
    }

    protected DictionaryDao getDictionaryDao() {
        return dictionaryDao;
    }

    protected SchemeFacade getSchemeFacade() {
        return schemeFacade;
    }

    // A null name means no dictionary and gives null, while a name the DAO cannot find throws
    // InvalidUUIDException, so callers must tell the two cases apart.
    protected DictionaryEntry getDictionaryEntry(String dictionaryName) {

        if (dictionaryName == null) {
            return null;
        }

        DictionaryEntry dictionaryEntry = dictionaryDao.getByName(dictionaryName);
        if (dictionaryEntry == null) {
            throw new InvalidUUIDException("Dictionary entry not found: " + dictionaryName);
        }

        return dictionaryEntry;
    }

    // A missing filter is reported as InvalidUUIDException, the same exception that a lookup by
    // unknown UUID uses.
    protected Filter convert(com.soltevo.wfa.finders.model.filter.Filter fromDao) {
        if (fromDao == null) {
            throw new InvalidUUIDException("No filter was found");
        }

        Filter filter = new Filter();

        filter.setName(fromDao.getName());
        filter.setId(fromDao.getUuid());
        // A filter with no certification is reported as NONE, so the REST model never carries a
        // null certification.
        filter.setCertification(fromDao.getCertification() == null ? Certification.NONE.name() : fromDao.getCertification().name());
        filter.setDictionaryName(fromDao.getDictionaryEntry().getSchemeDotTypeName());
        filter.setVersion(new Version(fromDao.getVersionObject()));

        // Parameter names are added to the model's own set, so duplicate names from the DAO
        // collapse into one entry.
        Set<String> parameters = filter.getParameters();
        for (Parameter parameter : fromDao.getParameters()) {
            parameters.add(parameter.getName());
        }

        return filter;
    }

    protected Finder convert(com.soltevo.wfa.finders.model.finder.Finder fromDao) {
        if (fromDao == null) {
            throw new InvalidUUIDException("No finder was found");
        }

        Finder finder = new Finder();

        finder.setName(fromDao.getName());
        finder.setId(fromDao.getUuid());
        finder.setCertification(fromDao.getCertification() == null ? Certification.NONE.name() : fromDao.getCertification().name());
        finder.setDictionaryName(fromDao.getDictionaryEntry().getSchemeDotTypeName());
        finder.setVersion(new Version(fromDao.getVersionObject()));

        List<Filter> filters = finder.getFilters();
        // Each nested filter goes through convert(Filter), so a null entry in the list throws "No
        // filter was found" and aborts the whole finder conversion.
        for (com.soltevo.wfa.finders.model.filter.Filter filter : fromDao.getFilters()) {
            filters.add(convert(filter));
        }

        Set<String> parameters = finder.getParameters();
        for (Parameter parameter : fromDao.getParameters()) {
            parameters.add(parameter.getName());
        }

        return finder;
    }

    // Two outputs: parameterList receives every name and value pair in query order, and the
    // returned map holds one value per name. A name given twice is rejected, for example ?a=1&a=2
    // throws on the second value.
    protected Map<String, String> getParameterValueMap(List<KeyAndValuePair> parameterList,
                                                       MultivaluedMap<String, String> queryParameters) {
        Map<String, String> parameterValueMap = new HashMap<String, String>();

        for (Entry<String, List<String>> queryParameter : queryParameters.entrySet()) {
            String parameterName = queryParameter.getKey();
            for (String parameterValue : queryParameter.getValue()) {
                // The pair is appended before the duplicate check, so when the exception fires
                // parameterList already holds the offending pair, here (a,2).
                parameterList.add(new KeyAndValuePair(parameterName, parameterValue));

                if (!parameterValueMap.containsKey(parameterName)) {
                    parameterValueMap.put(parameterName, parameterValue);
                } else {
                    throw new InvalidRequestException("Duplicate parameter '" + parameterName + "'");
                }
            }
        }

        return parameterValueMap;
    }

    // Rows keep the order of testResults; when isFinderQueryResults is true only the first row is
    // flagged selected, and filter results leave every row unflagged.
    protected List<Row> getSelectedRows(TestQueryResults testResults, boolean isFinderQueryResults) {
        List<Row> rows = new LinkedList<Row>();

        for (Map<String, String> selectedRow : testResults.getSelectedRows()) {
            Row row = new Row();
            List<KeyAndValuePair> cells = row.getCells();

            if (isFinderQueryResults) {
                //only the query results rows are marked selected.
                if (rows.isEmpty()) {
                    //first row is the selected one.
                    row.setSelected(true);
                }
            }

            // Copying into a TreeMap orders the cells by column name, e.g. {size=10, name=vol1}
            // becomes name then size, whatever order the result map had.
            for (Entry<String, String> cellEntry : new TreeMap<String, String>(selectedRow).entrySet()) {
                cells.add(new KeyAndValuePair(cellEntry.getKey(), cellEntry.getValue()));
            }

            rows.add(row);
        }

        return rows;
    }
}
