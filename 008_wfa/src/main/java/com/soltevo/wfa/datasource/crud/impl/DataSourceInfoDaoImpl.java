/*
 * Stateless EJB that stores, finds and deletes data source records through the wfa-cache
 * persistence unit, mixing named JPA queries with two native SQL statements for schedule reporting
 * and cascading deletion. Each DataSourceInfo returned by the read methods passes through
 * updateParametersOfDataSource, which aligns its parameter list with the parameters its script
 * provider type defines and swaps values that no longer fit their type for defaults. Writes run
 * the same alignment without the value repair, then validateParametersOfDataSource, before persist
 * or merge. SQL provider types keep no parameters at all.
 */
package com.soltevo.wfa.datasource.crud.impl;

import com.soltevo.wfa.cache.model.DataProviderTypeParameter;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.datasource.crud.DataProviderTypeDao;
import com.soltevo.wfa.datasource.crud.DataSourceInfoDao;
import com.soltevo.wfa.datasource.dto.DataSourceWithScheduleDto;
import com.soltevo.wfa.datasource.model.ConnectionDetails;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DataSourceParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * @see DataSourceInfoDao
 */
@Stateless
public class DataSourceInfoDaoImpl implements DataSourceInfoDao 
{
	private static final Logger logger = Logger.getLogger(DataSourceInfoDaoImpl.class);

	/**
	 * Used to load the script provider type by id, whose parameter definitions drive both
	 * reconciliation and validation.
	 */
	@EJB
	private DataProviderTypeDao dataProviderTypeDao;

	/**
	 * Supplies the session timeout that caps script acquisition timeouts in addDataSource; when it
	 * is null a four-hour cap is used instead.
	 */
	@EJB
	private GlobalConfigDao globalConfigDao;

	@PersistenceContext(unitName = "wfa-cache")
	private EntityManager entityManager;

	/**
	 * MySQL multi-table DELETE: one statement removes the data source row plus its joined job
	 * configuration and schedule info rows, bound by the dataSourceId parameter.
	 */
	private static final String DELETE_DATA_SOURCE = "DELETE \n"+
														"   wfa.data_source,\n"+
														"   wfa.job_configuration,\n"+
														"   wfa.job_schedule_info\n"+
														"FROM \n"+
														"   wfa.data_source\n"+
														"   LEFT JOIN wfa.job_configuration ON job_configuration.data_source_id = data_source.id\n"+
														"   LEFT JOIN wfa.job_schedule_info ON job_schedule_info.id = job_configuration.job_schedule_info_id\n"+
														"WHERE \n"+
														"   data_source.id =:dataSourceId";

	/**
	 * Reports, per data source, the latest end time of its cache job executions, once among
	 * COMPLETED runs and once among FAILED ones; end_time is divided by 1000 before FROM_UNIXTIME,
	 * so it is treated as epoch milliseconds. A source with both outcomes yields two rows, one per
	 * status, and a source with neither does not appear. Columns come back in the order read by
	 * getAllDataSourcesWithSchedule.
	 */
	private static final String DATA_SOURCE_SCHEDULE = "SELECT ds.name , dsc.ip, dpt.product_type, dpt.product_version , jsi.interval_in_minutes , MAX(FROM_UNIXTIME(je.end_time/1000)) AS last_acq_time, je.status\n"+
														"FROM wfa.data_source ds, wfa.data_provider_type dpt, wfa.job_configuration jc, wfa.job_execution je, wfa.data_source_connection dsc, wfa.job_schedule_info jsi\n"+
														"WHERE je.type = 'JobExecution'\n"+
														"AND je.status = 'COMPLETED'\n"+
														"AND jc.type = 'CacheJob'\n"+
														"AND ds.data_provider_type_id = dpt.id\n"+
														"AND ds.data_source_connection_id = dsc.id\n"+
														"AND je.job_configuration_id = jc.id\n"+
														"AND jc.data_source_id = ds.id\n"+
														"AND jc.job_schedule_info_id = jsi.id\n"+
														"GROUP BY ds.id\n"+
														"UNION\n"+
														"SELECT ds.name , dsc.ip, dpt.product_type, dpt.product_version , jsi.interval_in_minutes , MAX(FROM_UNIXTIME(je.end_time/1000)) AS last_acq_time, je.status\n"+
														"FROM wfa.data_source ds, wfa.data_provider_type dpt, wfa.job_configuration jc, wfa.job_execution je, wfa.data_source_connection dsc, wfa.job_schedule_info jsi\n"+
														"WHERE je.type = 'JobExecution'\n"+
														"AND je.status = 'FAILED'\n"+
														"AND jc.type = 'CacheJob'\n"+
														"AND ds.data_provider_type_id = dpt.id\n"+
														"AND ds.data_source_connection_id = dsc.id\n"+
														"AND je.job_configuration_id = jc.id\n"+
														"AND jc.data_source_id = ds.id\n"+
														"AND jc.job_schedule_info_id = jsi.id\n"+
														"GROUP BY ds.id";

	@Override
	public List<DataSourceInfo> getAllDataSources() 
	{
		// Results pass through getUpdatedDataSourceInfos, so each returned source has its
		// parameters reconciled and repaired.
		Query query = entityManager.createNamedQuery("QUERY_DATA_SOURCE");
		return getUpdatedDataSourceInfos(query);
	}
	
	@Override
	public List<DataSourceWithScheduleDto> getAllDataSourcesWithSchedule()
	{
		Query query = entityManager.createNativeQuery(DATA_SOURCE_SCHEDULE);

		List data = query.getResultList();
		
		List<DataSourceWithScheduleDto> dataSourceList = new ArrayList<>();
		
		for ( Object d : data )
		{
			// Native queries with several select columns return each row as Object[]; any other
			// row shape is skipped. Indexes 0 to 6 follow the column order of
			// DATA_SOURCE_SCHEDULE.
			if ( d.getClass().isArray() )
			{
				Object[] rowData = (Object[])d;
				DataSourceWithScheduleDto ds = new DataSourceWithScheduleDto();
				// Null columns become empty strings, except the interval, which becomes "0".
				ds.setName(rowData[0] == null ? "" : rowData[0].toString());
				ds.setIp(rowData[1] == null ? "" : rowData[1].toString());
				ds.setProductType(rowData[2] == null ? "" : rowData[2].toString());
				ds.setProductVersion(rowData[3] == null ? "" : rowData[3].toString());
				ds.setIntervalMinutes(rowData[4] == null ? "0" : rowData[4].toString());
				ds.setLastAcqTime(rowData[5] == null ? "" : rowData[5].toString());
				ds.setStatus(rowData[6].toString());
				
				dataSourceList.add(ds);
			}
		}
		
		return dataSourceList;
	}

	@Override
	public List<DataSourceInfo> getDataSourcesByProviderType(DataProviderType dataProviderType) {
		Query query = entityManager.createNamedQuery("QUERY_DATA_SOURCE_BY_PROVIDER_TYPE");
		query.setParameter("providerTypeId", dataProviderType.getId());
		return getUpdatedDataSourceInfos(query);
	}

	/**
	 * If the dataSourceInfo has an id > 0 then we just modify it. Else we
	 * create new data source.
	 * In both cases we go to the database to make sure
	 * that we don't modify an existing data source name to be a name which
	 * already exists. If it does - an exception is thrown, because that is not allowed.
	 *
	 * @see DataSourceInfoDao#addDataSource(DataSourceInfo)
	 */
	@Override
	public int addDataSource(DataSourceInfo dataSourceInfo) {
		// set a maximum 'timeout' parameter, that is based on the max session timeout setting
		int maxTimeOut = globalConfigDao == null  ? 4*60*60 : 60 * ( globalConfigDao.getExecutionMaxSessionTimeOut() + 60 );  //in seconds; +60 is to account for some overhead in processing
		
		//Verify that we will not override another data source with this name
		DataSourceInfo dataSourceinfoFromDb = getDataSource(dataSourceInfo.getName());
		// Only script data sources with connection details face the cap, treating the configured
		// value as minutes. Example: a configured session timeout of 30 gives 60*(30+60)=5400
		// seconds, so a timeout of 100 minutes (6000 seconds) is rejected with a 90-minute limit;
		// with no config bean the cap is 14400 seconds, or 240 minutes.
		if ( ( dataSourceInfo.getConnectionDetails() != null ) && ( dataSourceInfo.getDataProviderType().getMethod() == DataProviderMethod.SCRIPT  ) &&
				( dataSourceInfo.getConnectionDetails().getTimeoutInMinutes() * 60 ) > maxTimeOut ) {
			throw new WfaException("Illegal Timeout Value. Acquisition Timeout cannot exceed '" + (maxTimeOut/60) +"' minutes.");
		}
		// Reconcile before validating: missing parameters are added with defaults so validation
		// finds them, while stale ones are dropped. Values are not repaired here (false), so an
		// invalid value supplied by the caller reaches validation and fails.
		updateParametersOfDataSource(dataSourceInfo, false);
		validateParametersOfDataSource(dataSourceInfo);
		// An id of 0 marks a new record; then any existing source with the same name blocks the
		// save.
		if (dataSourceInfo.getId() == 0 ) {
			if (dataSourceinfoFromDb != null) {
				throw new WfaException(
					"Can't save data source '" + dataSourceInfo.getName() +
						"'. \nA data source with this name already exists");
			}
			entityManager.persist(dataSourceInfo);
		//user wants us to update an existing data source
		} else {
			// For an update the name clash counts only when it belongs to another id, so saving a
			// source under its own current name passes.
			if ((dataSourceinfoFromDb != null) &&
				(dataSourceInfo.getId() != dataSourceinfoFromDb.getId() )) {
				throw new WfaException(
					"Can't save data source '" + dataSourceInfo.getName() +
						"'. \nA data source with this name already exists");
			}
			// merge copies state onto a managed instance and leaves the argument detached; the id
			// returned is the one the caller passed.
			entityManager.merge(dataSourceInfo);
		}
		return dataSourceInfo.getId();
	}


	@Override
	public DataSourceInfo getDataSource(String name) {
		logger.debug("Looking for data source with name '" + name + "'");
		// Limited to one row; returns null when no source has the name. A found source goes
		// through parameter reconciliation, including value repair.
		Query query = entityManager.createNamedQuery("DATA_SOURCE_BY_NAME")
									.setMaxResults(1)
									.setParameter("name", name);
		List<DataSourceInfo> dataSourceInfos = getUpdatedDataSourceInfos(query);
		return dataSourceInfos.isEmpty() ?
					null : dataSourceInfos.get(0);

	}

	@Override
	public void removeDataSource(int id) {
		logger.debug("Removing data source with id '" + id + "'");
		Query query;
		query = entityManager.createNativeQuery(DELETE_DATA_SOURCE)
							 .setParameter("dataSourceId", id);

		// Write pending changes before the native delete, which bypasses the persistence context.
		entityManager.flush();
		// The delete left-joins the three tables, so the data source is removed together with any
		// job configuration and schedule info rows it has, and also when it has none.
		query.executeUpdate();
		// Detach all managed entities so none of the rows just deleted is served from the context
		// afterwards.
		entityManager.clear();
	}

	/*
	(non-Javadoc)
	 * @see DataSourceInfoDao#getDataSourceInfoById(int)
	 */
	@Override
	public DataSourceInfo getDataSourceInfoById(int id) {
		// find gives null for an unknown id; updateParametersOfDataSource returns early on null,
		// so null is returned.
		DataSourceInfo dataSourceInfo = entityManager.find(DataSourceInfo.class, id);
		updateParametersOfDataSource(dataSourceInfo, true);
		return dataSourceInfo;
	}

	@Override
	public DataSourceInfo getDataSourceByIp(String ip) {
		logger.debug("Looking for data source info by IP '" + ip + "'");
		// Same single-row, null-when-absent lookup as getDataSource, keyed by IP.
		Query query = entityManager.createNamedQuery("DATA_SOURCE_BY_IP")
									.setMaxResults(1)
									.setParameter("ip", ip);
		List<DataSourceInfo> dataSourceInfos = getUpdatedDataSourceInfos(query);
		
		return dataSourceInfos.isEmpty() ?
				null : dataSourceInfos.get(0);
	}

	@Override
	public ConnectionDetails getConnectionDetailsByDataSourceId(int dataSourceId) {
		// Returns only connection details, so no parameter reconciliation is applied; null when
		// the id has none.
		Query query = entityManager.createNamedQuery("QUERY_CONNECTION_DETAILS_BY_DATA_SOURCE_ID");
		query.setMaxResults(1);
		query.setParameter("dataSourceId", dataSourceId);
		
		List<ConnectionDetails> results = HibernateUtils.getResultListAndCast(query);
		
		return results.isEmpty() ? null : results.get(0);
	}


	@Override
	public void saveDataSource(DataSourceInfo dataSourceInfo) {
		// A null argument skips the merge, but pending changes are still flushed.
		if (dataSourceInfo != null) {
			updateParametersOfDataSource(dataSourceInfo, false);
			validateParametersOfDataSource(dataSourceInfo);
			entityManager.merge(dataSourceInfo);
		}
		// Flushing here makes database errors from the merge surface in this call rather than at
		// commit.
		entityManager.flush();
	}

	/**
	 * Runs the query and reconciles each result with fixTypeChanges true, so read values that no
	 * longer fit their type are replaced by defaults.
	 */
	private List<DataSourceInfo> getUpdatedDataSourceInfos(Query query) {
		List<DataSourceInfo> dataSourceInfos = HibernateUtils.getResultListAndCast(query);
		dataSourceInfos.stream().forEach(
				info -> updateParametersOfDataSource(info, true));
		return dataSourceInfos;
	}

	/**
	 * Aligns a data source's parameters with its script provider type, matched by parameter UUID.
	 * Example: the type defines A and B; the source holds A, C and an entry with no type
	 * parameter. B is added with its default, then C and the orphan are removed, leaving A and B.
	 * Values are only checked when fixTypeChanges is true.
	 */
	private void updateParametersOfDataSource(DataSourceInfo dataSourceInfo, boolean fixTypeChanges) {
		if (dataSourceInfo == null) {
			return;
		}

		//clear existing parameter and return, if data source is SQL type
		if (dataSourceInfo.getDataProviderType() instanceof SqlDataProviderType) {
			if (dataSourceInfo.getParameters().size() > 0) {
				dataSourceInfo.getParameters().clear();
			}
			return;
		}

		// Any provider type that is not SQL is cast to the script type; its definitions are
		// reloaded through the DAO by id.
		ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderTypeDao
				.getById(dataSourceInfo.getDataProviderType().getId());

		// force saving all the parameters that should be relevant for the data source
		// into the DS parameters table (this will re-add parameters that were deleted by mistake)
		List<String> uuidsOfValidParameters = new ArrayList<>();
		for (DataProviderTypeParameter dataProviderTypeParameter : scriptDataProviderType.getParameters()) {
			Optional<DataSourceParameter> dataSourceParameter = dataSourceInfo.getParameters()
					.stream()
					.filter(dsParameter -> dsParameter.getDataProviderTypeParameter() != null)
					.filter(dsParameter -> dsParameter.getDataProviderTypeParameter()
							.getUuid()
							.equals(dataProviderTypeParameter.getUuid())).findFirst();
			// Existing entries keep their value; only absent ones are created with the type
			// default.
			if (!dataSourceParameter.isPresent()) {
				dataSourceInfo.getParameters().add(
						new DataSourceParameter(dataProviderTypeParameter,
								dataProviderTypeParameter.getDefaultValue()));
			}
			// Every defined UUID is collected, present or not, for the removal step below.
			uuidsOfValidParameters.add(dataProviderTypeParameter.getUuid());
		}

		if (fixTypeChanges) {
			// validating existing parameters, if the type was changed, and assigning default values
			// upon creation it will always be false, beucuase it was just created, while when reading
			// info from DB, it will be true, in order to fix parameters that could have changed the type
			// afterward
			scriptDataProviderType.getParameters()
				.stream()
				.map(dptParameter -> dataSourceInfo.getDataSourceParameterByUuid(dptParameter.getUuid()))
				.forEach(dsParameter -> dsParameter.setValue(
						getValidValueOfParameter(
								dsParameter.getDataProviderTypeParameter(),
								dsParameter.getValue())));
		}

		// remove parameters without a provider type parameter and those no longer defined by the provider type
		List<DataSourceParameter> parametersToRemove = new ArrayList<>();
		// Candidates are gathered into a separate list first and removed afterwards, so the
		// parameter collection is not changed while it is being streamed.
		parametersToRemove.addAll(dataSourceInfo.getParameters()
				.stream().filter(parameter -> parameter.getDataProviderTypeParameter() == null)
				.collect(Collectors.toList()));
		// The null check comes first so getUuid is never called on a missing type parameter.
		parametersToRemove.addAll(dataSourceInfo.getParameters()
				.stream().filter(parameter -> parameter.getDataProviderTypeParameter() != null)
				.filter(parameter -> !uuidsOfValidParameters.contains((
						parameter.getDataProviderTypeParameter().getUuid())))
				.collect(Collectors.toList()));
		dataSourceInfo.getParameters().removeAll(parametersToRemove);
	}

	/**
	 * Checks each parameter the script provider type defines, found by name, against mandatory and
	 * type rules, throwing WfaException at the first failure. Entries in the source that the type
	 * does not define are not examined. addDataSource and saveDataSource reconcile first, so
	 * absent parameters have already been added with defaults.
	 */
	@Override
	public void validateParametersOfDataSource(DataSourceInfo dataSourceInfo) {
		// we can't validate SQL types, as they don't have any params. :-)
		if (dataSourceInfo.getDataProviderType() instanceof SqlDataProviderType) {
			return;
		}

		ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderTypeDao
				.getById(dataSourceInfo.getDataProviderType().getId());

		//validate every parameter from the data provider type
		for (DataProviderTypeParameter dataProviderTypeParameter : scriptDataProviderType
				.getParameters()) {
			DataSourceParameter dataSourceParameter = dataSourceInfo
					.getDataSourceParameterByName(dataProviderTypeParameter.getName());
			if (dataSourceParameter == null) {
				throw new WfaException("Parameter '" + dataProviderTypeParameter.getName() + "' not found in data source.");
			}
			String parameterValue = dataSourceParameter.getValue();
			String defaultValue = dataProviderTypeParameter.getDefaultValue();
			String parameterName = dataProviderTypeParameter.getName();

			// A mandatory parameter fails only when both its value and its default are null or
			// empty; a non-empty default lets an empty value through.
			if (dataProviderTypeParameter.isMandatory() &&
				StringUtils.isEmpty(parameterValue) &&
				StringUtils.isEmpty(defaultValue)) {
					throw new WfaException("Parameter '"  + parameterName +
							"' is mandatory and a value should be provided for this parameter.");
			}
			// Empty values skip the type check, so an empty Integer parameter is accepted.
			if (StringUtils.isEmpty(parameterValue)) {
				continue;
			}

			
			checkIfParameterValueIsValidForType(dataProviderTypeParameter, parameterValue);
		}
	}

	/**
	 * Throws WfaException when the value does not fit the declared type; parse results are
	 * discarded, only the parse failure matters. Example: Integer "12.5" throws
	 * NumberFormatException, turned into "is of type 'Integer' and has invalid value '12.5'";
	 * "9999999999" fails as Integer but passes as Long.
	 */
	private void checkIfParameterValueIsValidForType(DataProviderTypeParameter dataProviderTypeParameter, String parameterValue) {
		try {
			switch (dataProviderTypeParameter.getType()) {
				case Integer:
					Integer.parseInt(parameterValue);
					break;
				case Long:
					Long.parseLong(parameterValue);
					break;
				case Double:
					Double.parseDouble(parameterValue);
					break;
				case Boolean:
					// Case-sensitive: only lowercase true and false pass, so "True" is rejected.
					if (!parameterValue.equals("true") &&
							!parameterValue.equals("false")) {
						throw new WfaException("Parameter '" + dataProviderTypeParameter.getName() +
								"' should have the value as either true or false.");
					}
					break;
				case Enum:
					// Membership is tested against the set, while the message lists getEnumValues.
					if (!dataProviderTypeParameter.getEnumValuesSet().contains(parameterValue)) {
						throw new WfaException("Parameter '" + dataProviderTypeParameter.getName() +
								"' is of enum type and its value should be one of '" +
								dataProviderTypeParameter.getEnumValues() + "'.");
					}
					break;
				// Any other type accepts every value.
				default:
					break;
			}
		} catch(NumberFormatException ex) {
			throw new WfaException("Parameter '" + dataProviderTypeParameter.getName() +
					"' is of type '" + dataProviderTypeParameter.getType() +
					"' and has invalid value '" + parameterValue + "'.");
		}
	}

	/**
	 * Returns the value unchanged when it fits the type, otherwise the type parameter's default.
	 * The catch takes any exception, so both the WfaException from a failed check and other
	 * runtime errors lead to the default; an empty string for an Integer parameter, for example,
	 * yields the default.
	 */
	private String getValidValueOfParameter(DataProviderTypeParameter dataProviderTypeParameter, String parameterValue) {
		try {
			checkIfParameterValueIsValidForType(dataProviderTypeParameter, parameterValue);
			return parameterValue;
		} catch(Exception e) {
			// the value wasn't valid for the new type, so we will just use default value instead
			return dataProviderTypeParameter.getDefaultValue();
		}
	}
}
