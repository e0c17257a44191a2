/*
 * Stateless DAO for data provider types in the wfa-cache unit. It plugs into BaseEntityDaoImpl by
 * supplying the entity manager, session context, natural keys and name field. On save, it replaces
 * a stored type whose method changed and refuses new types for read-write schemes. To tell whether
 * acquisition is running, it gathers cache job configurations for every data source of the type
 * and asks JobsDao. Visitor traversal also reaches the type's scheme and, for SQL types, each
 * cache query.
 */
package com.soltevo.wfa.datasource.crud.impl;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.job.CacheJobsFacade;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeType;
import com.soltevo.wfa.job.backend.JobsDao;
import com.soltevo.wfa.job.model.JobConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class DataProviderTypeDaoImpl extends BaseEntityDaoImpl<DataProviderType> implements DataProviderTypeDao {

  @PersistenceContext(unitName = "wfa-cache")
  private EntityManager entityManager;

  @Resource
  private SessionContext ctx;

  /**
   * A type is identified by product type, product version and its scheme's name taken together;
   * the last expression follows the scheme association.
   */
  private static final String[] NATURAL_KEYS = {"productType", "productVersion", "scheme.name"};

  @EJB
  private DataSourceInfoDao dataSourceDao;
  @EJB
  private CacheJobsFacade cacheJobsFacade;
  @EJB
  private JobsDao jobsDao;
  @EJB
  private CacheQueryDao cacheQueryDao;
  @EJB
  private SchemeDao schemeDao;

  /**
   * Names are sorted in natural String order, and duplicate names from different types are kept.
   */
  public List<String> getAllNames() {
    return this.getAll().stream()
        .map(DataProviderType::getName)
        .sorted()
        .collect(Collectors.toList());
  }

  public SessionContext getSessionContext() {
    return ctx;
  }

  public EntityManager getEntityManager() {
    return entityManager;
  }

  protected String[] getNaturalKeyExpressions() {
    return NATURAL_KEYS;
  }

  /**
   * Checks if the dataProviderType we are saving has the same method as the one
   * already in the DB, if the method is changed then we remove the old
   * dataProviderType and save this one as a new one.
   */
  @Override
  public int save(DataProviderType dataProviderType) {
    // A positive id marks a type that is already stored; zero or a negative id marks a new one.
    if (dataProviderType.getId() > 0) {
      DataProviderType fromDb = getById(dataProviderType.getId());
      // If no row has that id, fromDb is null and the type is saved with its id unchanged.
      if (fromDb != null && fromDb.getMethod() != dataProviderType.getMethod()) {
        removeById(fromDb.getId());
        // Id 0 matches the new-entity case of the check above, so the replacement is saved as a
        // separate record.
        dataProviderType.setId(0);
      }
    } else {
      // Only brand-new types reach this check; an existing type whose method changed is saved with
      // id 0 without it.
      if (dataProviderType.getScheme().getSchemeType() == SchemeType.READ_WRITE) {
        throw new ValidationException("A data source type cannot be created for 'Other' type schemes.");
      }
    }
    return super.save(dataProviderType);
  }

  @Override
  public List<DataProviderType> getDataProviderTypesByScheme(Scheme scheme) {
    Query query = entityManager.createNamedQuery("QUERY_DATA_PROVIDER_TYPE_BY_SCHEME").setParameter("scheme", scheme);
    return HibernateUtils.getResultListAndCast(query);
  }

  @Override
  public boolean isCacheAcquisitionRunning(DataProviderType dataProviderType) {
    // If the type has no data sources, an empty list of configurations is passed on to JobsDao.
    List<DataSourceInfo> dataSourceInfos = dataSourceDao.getDataSourcesByProviderType(dataProviderType);
    List<JobConfiguration> allJobConfigurations = new ArrayList<>();
    for (DataSourceInfo dataSourceInfo : dataSourceInfos) {
      allJobConfigurations.addAll(cacheJobsFacade.getCacheJobByDataSourceId(dataSourceInfo.getId()));
    }
    if (jobsDao.isAnyJobRunning(allJobConfigurations)) {
      return true;
    }
    return false;
  }

  @Override
  protected DataProviderType deepClone(DataProviderType sourceObject) {
    // The clone gets the source's own Scheme object, so source and clone share it.
    DataProviderType dataProviderType = super.deepClone(sourceObject);
    dataProviderType.setScheme(sourceObject.getScheme());
    return dataProviderType;
  }

  @Override
  public DataProviderType getDataProviderTypeByDataSourceId(int dataSourceId) {
    // At most one row is fetched; when nothing matches, null is returned rather than an exception.
    Query query = entityManager.createNamedQuery("QUERY_DATA_PROVIDER_TYPE_BY_DATA_SOURCE_ID")
      .setMaxResults(1)
      .setParameter("dataSourceId", dataSourceId);
    List<DataProviderType> results = HibernateUtils.getResultListAndCast(query);
    return results.isEmpty() ? null : results.get(0);
  }

  /**
   * The base class treats productType as the name field, while getAllNames reads getName from each
   * entity.
   */
  protected String getNameField() {
    return "productType";
  }

  @Override
  public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
    super.traverseAndVisit(id, visitor);
    // The entity must exist and have a scheme; the scheme is visited before any cache queries.
    DataProviderType dataProviderType = getById(id);
    schemeDao.traverseAndVisit(dataProviderType.getScheme().getId(), visitor);
    if (dataProviderType.getMethod() == DataProviderMethod.SQL) {
      // The cast relies on every SQL-method type being an SqlDataProviderType instance.
      SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) dataProviderType;
      for (CacheQuery cacheQuery : sqlDataProviderType.getCacheQueries()) {
        cacheQueryDao.traverseAndVisit(cacheQuery.getId(), visitor);
      }
    }
  }
}
