/*
 * Imports a set of deserialized entities into the database and decides for each whether it
 * overwrites an existing row or becomes a new one. importEntities sorts the entities by root-class
 * order, imports non-Category entities first, reloads workflows into the UUID map, then imports
 * Categories, and finally creates reservation procedures and can refresh scheme cache tables. For
 * each root entity, setIdFromDatabaseAndClearChildCollections finds its database row by UUID
 * (through the caller's uuidToObjectMap) or by natural key, settles certification conflicts by
 * appending "_custom" to a name, and copies database ids into the entity and its children.
 * importEntitiesInternal flushes and clears the persistence context before writing, so no managed
 * copy shares an id with an imported object.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandImplementation;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.command.model.RemoteSystemType;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.SessionContextUtil;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.EntityImporter;
import com.soltevo.wfa.dar.SchemeUpdater;
import com.soltevo.wfa.dar.SchemeUpdaterUtils;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * This is the DAR entity importer implementation.
 */
@Stateless
public class EntityImporterImpl implements EntityImporter {
	private static final Logger logger = Logger.getLogger(EntityImporterImpl.class);

	/**
	 * Flushed and cleared twice in every importEntitiesInternal call, so no managed instance lives
	 * from one pass into the next.
	 */
	@PersistenceContext(unitName="wfa-dar")
	private EntityManager entityManager;

	/**
	 * Read only to get the caller principal that is recorded as updatedBy.
	 */
	@Resource
	private SessionContext ctx;

	@EJB
	private ReservationsRunner reservationRunner;

	@EJB
	private GlobalConfigDao globalConfigDao;

	@EJB
	private CommandDao commandDao;

	@EJB
	private SchemeDao schemeDao;

	@EJB
	private SchemeUpdater schemeUpdater;

	// static fields

	private final static String ID = "id";
	private final static String UUID = "uuid";

	/**
	 * Maps each top-level type to its import order and natural-key property expressions. Lookups
	 * use getClass(), so an instance of a subclass is not treated as root. Lower order imports
	 * first: a Scheme (1) is written before a DictionaryEntry (2) whose natural key includes
	 * scheme.id.
	 */
	public static final Map<Class<? extends BaseEntity>, RootClass> ROOT_CLASSES = new HashMap<Class<? extends BaseEntity>, RootClass>();
	static {
		// 1
		ROOT_CLASSES.put(RemoteSystemType.class, new RootClass(1, "name"));
		ROOT_CLASSES.put(Scheme.class, new RootClass(1, "name"));
		ROOT_CLASSES.put(FunctionDefinition.class, new RootClass(1, "name"));
		// 2
		ROOT_CLASSES.put(DictionaryEntry.class, new RootClass(2, "type", "scheme.id"));
		// 3
		ROOT_CLASSES.put(CommandDefinition.class, new RootClass(3, "schemeNames", "name"));
		ROOT_CLASSES.put(Filter.class, new RootClass(3, "name", "dictionaryEntry.id"));
		ROOT_CLASSES.put(Policy.class, new RootClass(3, "name", "dictionaryEntry.id"));
		ROOT_CLASSES.put(SqlDataProviderType.class, new RootClass(3, "productType", "productVersion", "driverType", "scheme.name"));
		ROOT_CLASSES.put(ScriptDataProviderType.class, new RootClass(3, "productType", "productVersion", "driverType", "scheme.name"));
		// 4
		ROOT_CLASSES.put(CacheQuery.class, new RootClass(4, "uuid"));
		ROOT_CLASSES.put(Finder.class, new RootClass(4, "name", "dictionaryEntry.id"));
		// 5
		ROOT_CLASSES.put(TabularWorkflow.class, new RootClass(5, "name"));
		// 6
		ROOT_CLASSES.put(Category.class, new RootClass(6, "name"));
	}

	/**
	 * Java runs static blocks in textual order, so ROOT_CLASSES is already filled when its keys
	 * are copied here. The extra child types are those whose ids are later copied by UUID from the
	 * loaded map.
	 */
	public static final Set<Class<?>> OBJECTS_TO_CACHE = new HashSet<Class<?>>();
	static {
		OBJECTS_TO_CACHE.addAll(ROOT_CLASSES.keySet());
		OBJECTS_TO_CACHE.add(Parameter.class);
		OBJECTS_TO_CACHE.add(ParameterDefinition.class);
		OBJECTS_TO_CACHE.add(DictionaryEntryProperty.class);
	}

	// static methods

	public static Set<Class<?>> getAllRootClasses() {
		// Returns a fresh set, so callers can change it without touching ROOT_CLASSES.
		Set<Class<?>> result = new HashSet<Class<?>>();
		for (Class<?> clazz : ROOT_CLASSES.keySet()) {
			result.add(clazz);
		}
		return result;
	}

	// public methods

	@Override
	public void importEntities(Set<BaseEntity> entitiesToImport, Map<String, Object> uuidToObjectMap, boolean updateCacheTables) {
		// The input is a Set, so it is copied into a list to sort it. Collections.sort is stable,
		// so entities with the same order keep the set's iteration order.
		List<BaseEntity> entities = new ArrayList<BaseEntity>(entitiesToImport);
		Collections.sort(entities, new EntitiesComparator());

		// Separate the given entities to Category and non-Category entities;
		// the non-Category entities are imported first.
		List<BaseEntity> nonCategoryEntities = new ArrayList<BaseEntity>();
		List<BaseEntity> categoryEntities = new ArrayList<BaseEntity>();
		for (BaseEntity entity : entities) {
			if (entity instanceof Category) {
				entity.setCertification(Certification.NONE);	// Categories, even if coming from certified packages, are stored as non-certified in the DB
				categoryEntities.add(entity);
			} else {
				nonCategoryEntities.add(entity);
			}
		}

		// After importing all non-Category entities, reload all workflows from the DB into
		// uuidToObjectMap, so the Category entities refer to their latest values.
		importEntitiesInternal(nonCategoryEntities, uuidToObjectMap);
		// The first pass persisted new workflows that were not in the map yet; reloading lets
		// setWorkflowIdsInCategory find their ids. Without it, a category header pointing at a
		// workflow new in this package would keep no database id.
		uuidToObjectMap.putAll(getObjectsByUuidAsMap(SetUtils.asSet(TabularWorkflow.class)));
		importEntitiesInternal(categoryEntities, uuidToObjectMap);

		// Runs after both passes, so every CommandDefinition already carries its database id.
		for (Object entity : entities) {
			if (entity instanceof CommandDefinition) {
				reservationRunner.createReservationProcedure((CommandDefinition) entity);
			}
		}

		if (updateCacheTables) {
			// Receives the original set, not the sorted lists.
			SchemeUpdaterUtils.updateCacheTablesOfSchemes(schemeUpdater, entitiesToImport, schemeDao);
		}
	}

	// private methods

	private void importEntitiesInternal(List<BaseEntity> entities, Map<String, Object> uuidToObjectMap) {
		// First pass resolves ids for every entity before anything is written.
		for (Object entity : entities) {
			setIdFromDatabaseAndClearChildCollections(entity, uuidToObjectMap);
			// An imported CacheQuery without id replaces the existing CacheQuery
			// having the same dictionary entry and data provider type.
			if (getEntityId(entity) == 0 && entity instanceof CacheQuery) {
				deleteExistingCacheQuery(entity);
			}
		}

		// Writes pending changes made on database copies, such as "_custom" renames and cleared
		// child collections. Clearing then detaches everything, so the writes below cannot collide
		// with a managed copy that has the same id.
		entityManager.flush();
		entityManager.clear();

		// Second pass writes only root entities. An id other than 0 means a database row was
		// matched in the first pass.
		for (Object entity : entities) {
			if (ROOT_CLASSES.containsKey(entity.getClass())) {
				if (entity instanceof BaseEntity) {
					setUpdateTimeAndUser((BaseEntity) entity);
				}

				if (getEntityId(entity) != 0) {
					if (entity instanceof CacheQuery) {
						// merge returns a separate managed copy instead of attaching its argument,
						// so that copy is put in the list slot. set does not change the list's
						// structure, so the running loop keeps working.
						int entityIndex = entities.indexOf(entity);
						CacheQuery newEntity = (CacheQuery) entityManager.merge(entity);
						entities.set(entityIndex, newEntity);
					} else {
						Session session = (Session) entityManager.getDelegate();
						// update reattaches the detached object and schedules a write of all its
						// state. It fails if the session already holds another instance with the
						// same id, which the clear above prevents.
						session.update(entity);
					}
				} else {
					// A new Scheme is also enabled in the global configuration under its name.
					entityManager.persist(entity);
					if (entity instanceof Scheme) {
						globalConfigDao.enableScheme(((Scheme)entity).getName());
					}
				}
			}
		}

		// The clear lets the Category pass start with an empty persistence context.
		entityManager.flush();
		entityManager.clear();
	}

	private void setIdFromDatabaseAndClearChildCollections(Object entity, Map<String, Object> uuidToObjectMap) {
	    // Non-root entities are skipped; their ids are copied while their root parent is handled.
	    if (!ROOT_CLASSES.containsKey(entity.getClass())) {
	        return;
	    }
	    BaseEntity importedEntity = (BaseEntity) entity;

	    // Null when the package brings a UUID the database does not know.
	    BaseEntity entityFromDbByUuid = (BaseEntity) uuidToObjectMap.get(importedEntity.getUuid());

		//search for the entity by its natural-key
		EntityByNaturalKeyGetter<Object> entityByNaturalKeyGetter = new EntityByNaturalKeyGetter<Object>(entityManager, importedEntity).invoke();
		List<Object> entitiesByNaturalKey = entityByNaturalKeyGetter.getResults();

        //don't update deleted workflow
        if (entity instanceof TabularWorkflow) {
			// Soft-deleted workflows are dropped, so one with the same name is neither overwritten
			// nor counted as a duplicate.
			discardDeletedWorkflows(entitiesByNaturalKey);
        }

		// More than one match cannot be settled and aborts the import with a DarException.
		if (entitiesByNaturalKey.size() > 1) {
			throw new DarException("Found multiple entities in the database of type '" + entityByNaturalKeyGetter.getEntityClassName() + "' having the same natural-key as: " + entityByNaturalKeyGetter.getNaturalKeysMessage());
		}

		//handle special-case of imported "playground" scheme
        if (importedEntity instanceof Scheme && importedEntity.getName().equals("playground")) {
            entityFromDbByUuid = handlePlaygroundScheme(importedEntity, entityFromDbByUuid, entitiesByNaturalKey);
        }

		// 1. If not found an entity in DB with the imported UUID, see if there is an entity in DB with the same natural-key:
		//    (a) If exists an entity E with the same natural-key and the imported entity is non-certified:
		//          1. If E is non-certified then we'll over-write E.
		//          2. If E is certified then the imported entity is "copied" to the DB (i.e., for simplicity, we just change its name).
		//    (b) If exists an entity E with the same natural-key and the imported entity is certified:
		//          1. If E is non-certified then E's name is changed (and the imported entity is persisted).
		//          2. If E is certified then we'll over-write E.
		// 2. If found an entity in DB with the imported UUID, but with a different name, and exists an entity E with the same natural-key:
		//    (a) If both are non-certified then the imported entity gets the name from the DB.
		//    (b) If both are certified and E is non-certified then E's name is changed.
		//
		if (entityFromDbByUuid == null) {
			// Example: the imported non-certified "foo" meets a certified "foo" under another
			// UUID, so the import becomes "foo_custom" and is inserted as new. In the reverse case
			// the database row is renamed "foo_custom" and the certified "foo" is inserted. If
			// both have the same certification status, the match is kept and overwritten.
			if (entitiesByNaturalKey.size() == 1) {
				entityFromDbByUuid = (BaseEntity) entitiesByNaturalKey.get(0);
				if (importedEntity.getCertification() == Certification.NONE && entityFromDbByUuid.getCertification() != Certification.NONE) {
					entityFromDbByUuid = null;	//avoid over-writing certified entity in case a non-certified entity was given with the same natural-key. So, treat imported entity as "copied" into the DB.
					importedEntity.setName(importedEntity.getName() + "_custom");
				} else if (importedEntity.getCertification() != Certification.NONE && entityFromDbByUuid.getCertification() == Certification.NONE) {
					// don't over-write the non-certified entity in DB, and treat certified imported entity as "copied" into the DB (i.e., for simplicity, just change its name).
					entityFromDbByUuid.setName(entityFromDbByUuid.getName() + "_custom");
					entityFromDbByUuid = null;
				}
			}
		} else {
			// Only a name change between the package and the database needs handling here.
			if (!importedEntity.getName().equals(entityFromDbByUuid.getName())) {
				if (entitiesByNaturalKey.size() == 1) {
					if (importedEntity.getCertification() == Certification.NONE && entityFromDbByUuid.getCertification() == Certification.NONE) {
						importedEntity.setName(entityFromDbByUuid.getName()); // guarantees over-writing and not duplicating existing non-certified entity
					} else if (importedEntity.getCertification() != Certification.NONE && entityFromDbByUuid.getCertification() != Certification.NONE) {
						// With both sides certified, only a non-certified holder of the natural
						// key is renamed; a certified holder is left alone.
						BaseEntity duplicateEntity = (BaseEntity) entitiesByNaturalKey.get(0);
						if (duplicateEntity.getCertification() == Certification.NONE) {
							duplicateEntity.setName(duplicateEntity.getName() + "_custom"); //change name of duplicated non-certified entity
						}
					}
				}
			}
		}

		// Now we can copy the object ID to importedEntity,
		if (entityFromDbByUuid != null) {
			// The copied id makes the second pass update this row instead of inserting one.
			copyEntityId(entity, entityFromDbByUuid);
			// The four excluded types get their child ids copied one by one below, so their
			// database collections are not cleared.
			if (!(entity instanceof DictionaryEntry) && !(entity instanceof Category)
							&& !(entity instanceof CommandDefinition) && !(entity instanceof Filter)) {
				clearCollections(entityFromDbByUuid);	//so the collections get the values from the imported file
			}

			// keep the scheme's "to be reset" flag from the DB
			if (entity instanceof Scheme) {
				((Scheme)entity).setToBeReset(((Scheme)entityFromDbByUuid).isToBeReset());
			}
		}

		// Child ids are copied by UUID whether or not the parent itself was matched.
		if (entity instanceof DictionaryEntry) {
			setDictionaryEntryPropertyIdsInDictionaryEntry((DictionaryEntry) entity, uuidToObjectMap);
		}
		if (entity instanceof Category) {
			setWorkflowIdsInCategory((Category) entity, uuidToObjectMap);
			if (entityFromDbByUuid != null) {
				// Merge in the workflow headers of the category from the DB
				((Category)entity).mergeWorkflowHeaders(((Category)entityFromDbByUuid).getWorkflowHeaders());
			}
		}
		if (entity instanceof CommandDefinition) {
			setParameterDefinitionIdsInCommandDefinition((CommandDefinition) entity, uuidToObjectMap);
			// getId here is the id just copied from the database, or 0 for a new definition.
			setCommandImplementationIdsInCommandDefinition((CommandDefinition) entity);
		}
		if (entity instanceof Filter) {
			setParameterIdsInFilter((Filter) entity, uuidToObjectMap);
		}
	}

	/**
	 * Changes the list in place. Every element is cast to TabularWorkflow, so it takes only
	 * workflow lookup results.
	 */
	private void discardDeletedWorkflows(List<Object> entities) {
		List<TabularWorkflow>  deletedWorkflows = new ArrayList<TabularWorkflow>();
		for (Object entity : entities) {
			TabularWorkflow workflow = (TabularWorkflow) entity;
			if (workflow.isDeleted()) {
				deletedWorkflows.add(workflow);
			}
		}

		entities.removeAll(deletedWorkflows);
	}

	/**
	 * Needs at least one data provider type and a dictionary entry. Only the first type the
	 * iterator returns is used. Multi-table DELETE syntax removes rows only from cache_query, and
	 * a native query runs at once rather than at flush.
	 */
	private void deleteExistingCacheQuery(Object entity) {
		CacheQuery cacheQuery = (CacheQuery) entity;
		String dataProviderTypeUUID = ((DataProviderType) cacheQuery.getDataProviderTypes().iterator().next()).getUuid();
		String dictionaryEntryUUID = cacheQuery.getDictionaryEntry().getUuid();
		String deleteQuery =   "DELETE wfa.cache_query FROM wfa.cache_query\n"
							 + ", wfa.dictionary_entry\n"
							 + ", wfa.data_provider_type\n"
							 + ", wfa.cache_query_data_provider_type\n"
							 + "WHERE wfa.dictionary_entry.UUID = ?1\n"
							 + "AND wfa.data_provider_type.UUID = ?2\n"
							 + "AND wfa.cache_query.dictionary_entry_id = wfa.dictionary_entry.id\n"
							 + "AND wfa.cache_query.id = wfa.cache_query_data_provider_type.cache_query_id\n"
							 + "AND wfa.data_provider_type.id = wfa.cache_query_data_provider_type.data_provider_type_id";
		entityManager.createNativeQuery(deleteQuery)
				.setParameter(1, dictionaryEntryUUID)
				.setParameter(2, dataProviderTypeUUID)
				.executeUpdate();
	}

	/**
	 * Looks only at fields declared on the concrete class, not inherited ones. A collection whose
	 * first element is a root class is kept, so links to other root entities survive. A null
	 * collection throws inside the try and is only logged as a warning. The original accessibility
	 * is restored in finally.
	 */
	private void clearCollections(Object entityFromDb)  {
		for (Field field : entityFromDb.getClass().getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
				continue;
			}
			Class<?> fieldType = field.getType();
			if (Collection.class.isAssignableFrom(fieldType)) {
				boolean accessible = field.isAccessible();
				try {
					field.setAccessible(true);
					Collection<?> collection = (Collection<?>) field.get(entityFromDb);
					if (!collection.isEmpty()) {
						if (!ROOT_CLASSES.containsKey(collection.iterator().next().getClass())) {
							collection.clear();
						}
					}
				} catch (Exception e) {
					logger.warn("Unable to clear collection "+ entityFromDb.getClass() + "#" + field.getName() +" of: " + entityFromDb);
				} finally {
					field.setAccessible(accessible);
				}
			}
		}
	}

	/**
	 * Goes through the bean property "id", so any type with getId/setId works. Any reflection
	 * failure becomes a DarException.
	 */
	private void copyEntityId(Object targetEntity, Object sourceEntity) {
		Object id = null;
		try {
			id = PropertyUtils.getProperty(sourceEntity, ID);
			PropertyUtils.setProperty(targetEntity, ID, id);
		} catch (Exception e) {
			throw new DarException("Failed to set id of entity '" + targetEntity.getClass() + "' to " + id, e);
		}
	}

	/**
	 * A result of 0 means the entity has no database row yet.
	 */
	private int getEntityId(Object entity) {
		try {
			return (Integer)PropertyUtils.getProperty(entity, ID);
		} catch (Exception e) {
			throw new DarException("Failed to get id of entity '" + entity.getClass() + "'", e);
		}
	}

	/**
	 * The order field is read directly by both comparators. The key array is stored as passed, not
	 * copied.
	 */
	public static class RootClass {
		private String[] naturalKeyExpressions;
		public int order;

		private RootClass(int order, String... naturalKeyExpressions) {
			this.order = order;
			this.naturalKeyExpressions = naturalKeyExpressions;
		}

		public String[] getNaturalKeyExpressions() {
			return naturalKeyExpressions;
		}
	}

	/**
	 * Example: Scheme (1) against Finder (4) gives -1. Two classes of the same order compare
	 * equal, which keeps the sort stable between them.
	 */
	private static class EntitiesComparator implements Comparator<BaseEntity>, Serializable {

		@Override
		public int compare(BaseEntity o1, BaseEntity o2) {
			// A non-root class sorts after all root classes, so the ordering stays consistent.
			int order1 = ROOT_CLASSES.containsKey(o1.getClass()) ? ROOT_CLASSES.get(o1.getClass()).order : Integer.MAX_VALUE;
			int order2 = ROOT_CLASSES.containsKey(o2.getClass()) ? ROOT_CLASSES.get(o2.getClass()).order : Integer.MAX_VALUE;
			if (order1 == order2) {
				return 0;
			}

			return order1 < order2 ?	-1 : 1;
		}
	}

	/**
	 * Returns 0 whenever either class is missing from ROOT_CLASSES; otherwise it compares orders
	 * the same way as EntitiesComparator.
	 */
	public static class EntityClassComparator implements Comparator<Class<? extends BaseEntity>>, Serializable {

		@Override
		public int compare(Class<? extends BaseEntity> o1, Class<? extends BaseEntity> o2) {
			if (!ROOT_CLASSES.containsKey(o1) || !ROOT_CLASSES.containsKey(o2)) {
				return 0;
			}
			if (ROOT_CLASSES.get(o1).order == ROOT_CLASSES.get(o2).order) {
				return 0;
			}

			return ROOT_CLASSES.get(o1).order < ROOT_CLASSES.get(o2).order ?	-1 : 1;
		}
	}

	/**
	 * Each entity gets its own timestamp. A missing caller principal leaves updatedBy null.
	 */
	private void setUpdateTimeAndUser(BaseEntity baseEntity) {
		baseEntity.setUpdatedOn(new Date());
		String userName = SessionContextUtil.getCallerPrincipal(ctx) == null ? null : SessionContextUtil.getCallerPrincipal(ctx).getName();
		baseEntity.setUpdatedBy(userName);
	}

	/**
	 * A property whose UUID is not in the map keeps the id it already has.
	 */
	private void setDictionaryEntryPropertyIdsInDictionaryEntry(DictionaryEntry dictionaryEntry, Map<String, Object> uuidToObjectMap) {
		for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntry.getDictionaryEntryProperties()) {
			DictionaryEntryProperty dictionaryEntryPropertyFromDb = (DictionaryEntryProperty) uuidToObjectMap.get(dictionaryEntryProperty.getUuid());
			if (dictionaryEntryPropertyFromDb != null) {
				copyEntityId(dictionaryEntryProperty, dictionaryEntryPropertyFromDb);
			}
		}
	}

	/**
	 * Same UUID-based copy for command parameters. Unmatched ones keep the id they already have.
	 */
	private void setParameterDefinitionIdsInCommandDefinition(CommandDefinition commandDefinition, Map<String, Object> uuidToObjectMap) {
		for (ParameterDefinition parameterDefinition : commandDefinition.getParameters()) {
			ParameterDefinition parameterDefinitionFromDb = (ParameterDefinition) uuidToObjectMap.get(parameterDefinition.getUuid());
			if (parameterDefinitionFromDb != null) {
				copyEntityId(parameterDefinition, parameterDefinitionFromDb);
			}
		}
	}

	/**
	 * Implementations are matched by command language, not UUID. If several database
	 * implementations share a language, the last one iterated gives its id.
	 */
	private void setCommandImplementationIdsInCommandDefinition(CommandDefinition commandDefinition) {
		CommandDefinition commandDefinitionFromDb = commandDao.getById(commandDefinition.getId());

		if (commandDefinitionFromDb == null) {
			return;
		}

		Set<CommandImplementation> commandImplementationsFromDb = commandDefinitionFromDb.getCommandImplementations();

		if (commandImplementationsFromDb.isEmpty()) {
			return;
		}

		for (CommandImplementation parameterImplementation : commandDefinition.getCommandImplementations()) {
			for (CommandImplementation parameterImplementationFromDb : commandImplementationsFromDb) {
				if (parameterImplementation.getCommandLanguage() == parameterImplementationFromDb.getCommandLanguage()) {
					copyEntityId(parameterImplementation, parameterImplementationFromDb);
				}
			}
		}
	}

	/**
	 * Same UUID-based copy for filter parameters.
	 */
	private void setParameterIdsInFilter(Filter filter, Map<String, Object> uuidToObjectMap) {
		for (Parameter parameter : filter.getParameters()) {
			Parameter parameterFromDb = (Parameter) uuidToObjectMap.get(parameter.getUuid());
			if (parameterFromDb != null) {
				copyEntityId(parameter, parameterFromDb);
			}
		}
	}


	/**
	 * Handle special-case of imported "playground" scheme, matching it to the existing one in the wfa database
	 */
	private BaseEntity handlePlaygroundScheme(BaseEntity importedEntity, BaseEntity loadedDbEntityByUuid, List<Object> entitiesByNaturalKey) {
		// If the UUID differs from the fixed literal and a natural-key match exists, the import
		// takes the match's pretty name and description, a certified value, the fixed UUID and
		// READ_WRITE type, and that match is returned to be overwritten. With no match, the UUID
		// lookup is returned as is. If the UUID already equals the literal, null is returned and
		// the natural-key rules below decide.
		Scheme importedScheme = (Scheme)importedEntity;
		if (!importedScheme.getName().equals("playground")) {
			return loadedDbEntityByUuid;
		}

		Scheme loadedDbScheme = null;
		if (!importedScheme.getUuid().equals("b1fa0d68-f8de-41f4-aaa9-1a48d07fb375")) {
			if (entitiesByNaturalKey.isEmpty()) {
                //use the originally loaded entity
			    return loadedDbEntityByUuid;
            }

			loadedDbScheme = (Scheme)entitiesByNaturalKey.get(0);

			importedScheme.setPrettyName(loadedDbScheme.getPrettyName());
			importedScheme.setDescription(loadedDbScheme.getDescription());
			importedScheme.setCertification(Certification.NETAPP);
			importedScheme.setUuid("b1fa0d68-f8de-41f4-aaa9-1a48d07fb375");
			importedScheme.setSchemeType(SchemeType.READ_WRITE);
		}

		return loadedDbScheme;
	}

	/**
	 * Relies on the workflow reload in importEntities, so newly persisted workflows are found too.
	 */
	private void setWorkflowIdsInCategory(Category category, Map<String, Object> uuidToObjectMap) {
		for (WorkflowHeader workflowHeader : category.getWorkflowHeaders()) {
			TabularWorkflow tabularWorkflow = (TabularWorkflow) uuidToObjectMap.get(workflowHeader.getUuid());
			if (tabularWorkflow != null) {
				copyEntityId(workflowHeader, tabularWorkflow);
			}
		}
	}

	/**
	 * Loads every row of every class in OBJECTS_TO_CACHE, giving the map that importEntities
	 * expects.
	 */
	@Override
	public Map<String, Object> getObjectsByUuidAsMap() {
		return getObjectsByUuidAsMap(OBJECTS_TO_CACHE);
	}

	private Map<String, Object> getObjectsByUuidAsMap(final Set<Class<?>> classes) {
		Map<String, Object> uuidToObjectMap = new HashMap<String, Object>();
		for (Class<?> objectClass : classes) {
			// The HQL uses the simple class name as the entity name.
			Query query = entityManager.createQuery("from " + objectClass.getSimpleName());
			List<Object> resultList = HibernateUtils.getResultListAndCast(query);
			for (Object result : resultList) {
				// A UUID seen twice keeps the object loaded last.
				uuidToObjectMap.put(getEntityUuid(result), result);
			}
		}

		return uuidToObjectMap;
	}

	/**
	 * Reads the bean property "uuid". Any failure becomes a DarException.
	 */
	private String getEntityUuid(Object entity) {
		try {
			return (String) PropertyUtils.getProperty(entity, UUID);
		} catch (Exception e) {
			throw new DarException("Failed to get UUID of entity '" + entity.getClass() + "'", e);
		}
	}
}
