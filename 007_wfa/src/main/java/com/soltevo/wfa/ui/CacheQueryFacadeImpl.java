/*
 * Binds the generic facade to cache queries, for users in the architect role. Operations go
 * through CacheQueryDao, and XML is produced by an inner printer that adds the dictionary, scheme
 * and data provider type names. Saving reformats the SQL before the base save runs. Version bumps
 * go to the query's data provider types, which are treated as its immediate parents. Export
 * bundles each query with its dictionary entry and data provider types.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.util.format.SqlFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Element;

@Stateless
@RolesAllowed({"architect"})
public class CacheQueryFacadeImpl extends BaseEntityFacadeImpl<CacheQuery> implements CacheQueryFacade {
	
	@EJB
	private CacheQueryDao cacheQueryDao;
	
	@Override
	protected BaseEntityDao<CacheQuery> getDao() {
		return (BaseEntityDao<CacheQuery>) cacheQueryDao;
	}

	@Override
	protected XmlPrinter<CacheQuery> getXmlPrinter() {
		// Returns a new printer on every call; it is an inner class, so it can reach this facade's
		// name-joining helper.
		return new CacheQueryXmlPrinter();
	}
	
	@Override
	public String exportEntities(List<Integer> entityIds, String fileName) {
		List<BaseEntity> entities = new ArrayList<>();
		for (Integer entity : entityIds) {
			CacheQuery cacheQuery = getById(entity);
			entities.add(cacheQuery);
			// The query's dictionary entry and data provider types are exported alongside it, so
			// the download holds what the query references.
			entities.add(cacheQuery.getDictionaryEntry());
			entities.addAll(cacheQuery.getDataProviderTypes());
		}
		
		return darFacade.createDarForDownload(entities, fileName);
	}
	
	@Override
	public int saveEntity(CacheQuery cacheQuery) {
		// The SQL is reformatted before the base save, so the stored query and the version
		// comparison both see the formatted text.
		cacheQuery.setQuery(SqlFormat.reformatSqlQuery(cacheQuery.getQuery()));
		
		return super.saveEntity(cacheQuery);
	}

	@Override
	public Set<BaseEntity> getImmediateParents(CacheQuery cacheQuery) {
		// Replaces the referencing-entity lookup, so saving a query bumps the versions of its data
		// provider types.
		return cacheQuery
			.getDataProviderTypes()
			.stream()
			.collect(Collectors.toSet());
	}

	private class CacheQueryXmlPrinter extends BaseEntityXmlPrinter<CacheQuery> {

		@Override
		protected void addAttributes(Element row, CacheQuery query) {
			// Runs before the base attributes are written, so any name they include is the
			// generated one.
			query.generateName();
			
			super.addAttributes(row, query);
			
			row.setAttribute("dictionary", query.getDictionaryEntry().getName());
			
			row.setAttribute("data_provider_types", getNewLineSeparatedDataProviderTypeNames(query.getDataProviderTypes()));
			
			row.setAttribute("scheme", query.getDictionaryEntry().getScheme().getName());
		}
	}
	
	private String getNewLineSeparatedDataProviderTypeNames(Set<DataProviderType> dataProviderTypes) {
		// Joins the names with newlines, e.g. types "a" and "b" give "a\nb"; the order follows the
		// Set's iteration order.
		return dataProviderTypes
				.stream()
				.map(p->p.getName())
				.collect(Collectors.joining("\n"));
	}
}
