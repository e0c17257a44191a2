/*
 * Generic JPA data access for one BaseEntity subclass. The constructor reads the entity class from
 * the subclass's generic type argument, and each JPQL string is built from that class's simple
 * name. Writes go through save: a VersionValidator check against the stored row, then
 * saveWithoutVersionValidation runs validate, defaults the certification, stamps the time and
 * caller, and either persists a new row (id 0) or merges an existing one after a natural-key
 * uniqueness query. clone and saveAs deep-copy an entity with id reset to 0 and uuid to null.
 * Subclasses supply the EntityManager and SessionContext, and may override the natural keys,
 * copy-name patterns and search projection.
 */
package com.soltevo.wfa.common.entity;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.clone.CloneUtils;
import com.soltevo.wfa.common.clone.PropertyResolver;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.util.SearchUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.transform.ResultTransformer;

public abstract class BaseEntityDaoImpl<T extends BaseEntity> implements BaseEntityDao<T> {

    private static Logger logger = Logger.getLogger(BaseEntityDaoImpl.class);
    /**
     * Property paths used as the natural key when a subclass does not override
     * getNaturalKeyExpressions; with only "name", uniqueness is checked on the name alone.
     */
    private static final String[] DEFAULT_NATURAL_KEYS = {"name"};
    /**
     * During deepClone, Timestamp instances are shared with the source instead of being copied;
     * getCopyByRefClasses adds to this set.
     */
    private static final Set<Class> CLONE_COPY_REFERENCE_CLASSES = new HashSet<Class>(Arrays.asList((Class) Timestamp.class));

    /**
     * Every query here uses this class's simple name as the JPQL entity name, so the mapped entity
     * name has to match it.
     */
    private Class entityClass;

    /**
     * The direct generic superclass of the runtime class must be parameterized, for example class
     * FooDao extends BaseEntityDaoImpl<Foo> gives Foo; a raw superclass makes the
     * ParameterizedType cast throw ClassCastException.
     */
    public BaseEntityDaoImpl() {
        ParameterizedType genericSuperclass = (ParameterizedType) getClass().getGenericSuperclass();
        // note: assuming BaseEntity is the first type argument
        this.entityClass = (Class) genericSuperclass.getActualTypeArguments()[0];
    }

    protected abstract EntityManager getEntityManager();

    /**
     * Used only to read the caller principal for updatedBy; SessionContextUtil turns a null
     * context into a null principal.
     */
    public abstract SessionContext getSessionContext();

    @Override
    public T getByUuid(String uuid) {
        Query query = getEntityManager().createQuery("FROM " + entityClass.getSimpleName() + " AS be WHERE be.uuid = :uuid");
        query.setParameter("uuid", uuid);
        List<T> resultList = HibernateUtils.getResultListAndCast(query);
        // When several rows share the uuid, the first is returned; when none match, the result is
        // null rather than an exception.
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    @Override
    public T getById(int id) {
        // EntityManager.find returns null for an unknown id; removeById and clone turn that null
        // into a WfaException.
        return (T) getEntityManager().find(entityClass, id);
    }

    /*
     * Looks up an entity when its actual type is known in addition to its ID.
     */
    @Override
    public BaseEntity getByIdAndType(int entityId, String entityType){
        // resolveEntityName throws for any name absent from the metamodel, so the string reaches
        // the query only after it is checked.
        Query query = getEntityManager().createQuery("FROM " + resolveEntityName(entityType) + " AS be WHERE be.id = :id");
        query.setParameter("id", entityId);
        List<BaseEntity> resultList = HibernateUtils.getResultListAndCast(query);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    /**
     * Accepts either the JPA entity name or the fully qualified Java class name, and returns the
     * argument unchanged once either one matches.
     */
    private String resolveEntityName(String entityType) {
        for (EntityType<?> type : getEntityManager().getMetamodel().getEntities()) {
            if (type.getName().equals(entityType) || type.getJavaType().getName().equals(entityType)) {
                return entityType;
            }
        }
        throw new IllegalArgumentException("Unknown entity type: " + entityType);
    }


    @Override
    public void removeById(int id) {
        // The guard avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Removing " + entityClass.getSimpleName() + " with id: " + id);
        }
        T entity = getById(id);
        if (entity != null) {
            getEntityManager().remove(entity);
        }
        else {
            throw new WfaException("No " + entityClass.getSimpleName() + " found for id: '" + id + "'");
        }
    }

    @Override
    public void removeAll() {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing al" + entityClass.getSimpleName());
        }
        // Every entity is loaded and removed one at a time through the EntityManager, so JPA
        // remove cascades and callbacks run for each, unlike a bulk JPQL delete.
        for (T t : getAll()) {
            getEntityManager().remove(t);
        }
    }

    @Override
    public T getByName(String name) {
        Query query = getEntityManager().createQuery("FROM " + entityClass.getSimpleName() + " AS be WHERE be.name = :name");
        query.setParameter("name", name);
        List<T> resultList = HibernateUtils.getResultListAndCast(query);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    @Override
    public List<T> getAll() {
        Query query = getEntityManager().createQuery("FROM " + entityClass.getSimpleName() + " AS be");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<String> getAllNames() {
        // The database sorts the names; getAll applies no ordering.
        Query query = getEntityManager().createQuery("SELECT be.name FROM " + entityClass.getSimpleName() + " AS be ORDER BY be.name ASC");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public T clone(int id) {
        T sourceObject = getById(id);
        if (sourceObject == null) {
            throw new WfaException("No " + entityClass.getSimpleName() + " found for id: '" + id + "'");
        }
        // The copy has id 0 and uuid null, so a later save inserts it as a new row; clone itself
        // does not save it.
        T cloned = deepClone(sourceObject);
        // Picks a free copy name, e.g. "Disk" becomes "Disk - copy", or "Disk - copy (1)" if that
        // is taken.
        cloned.setName(getNextAvailableName(cloned.getName()));
        cloned.setCertification(Certification.NONE);
        setUpdateTimeAndUser(cloned);
        return cloned;
    }

    @Override
    public int saveAs(T sourceObject, String newName) {
        // TODO do we really need to duplicate everything?
        Session session = (Session) getEntityManager().getDelegate();
        // Evicting detaches the source from the Hibernate session, so changes on it are not
        // flushed to its own row while the copy is saved.
        session.evict(sourceObject);
        T cloned = deepClone(sourceObject);
        cloned.setName(newName);
        cloned.setCertification(Certification.NONE);
        // With id 0, save validates against a null stored version and persistNewEntity checks that
        // newName is not already used.
        return save(cloned);
    }

    /**
     * Hook for subclasses to list more classes that deepClone shares by reference; the default
     * adds nothing beyond Timestamp.
     */
    public Set<Class> getCopyByRefClasses() {
        return Collections.emptySet();
    }

    @Override
    public int save(T t) {

        VersionValidator<T> versionValidator;
        // A new entity (id 0) has no stored version to compare with, so the validator gets null;
        // otherwise the stored row is loaded and passed in.
        if(0 == t.getId()){
            versionValidator = new VersionValidator<T>(null);

        }else{
            versionValidator = new VersionValidator<T>(this.getById(t.getId()));

        }

        versionValidator.validate(t);
        return saveWithoutVersionValidation(t);
    }

    /**
     * Validation runs first so a rejected entity is never stamped or written; the id test after
     * stamping chooses between insert and merge.
     */
    protected int saveWithoutVersionValidation(T t) {
        validate(t);

        // Only a missing certification is defaulted; an existing value is kept.
        if (t.getCertification() == null) {
            t.setCertification(Certification.NONE);
        }

        setUpdateTimeAndUser(t);

        if (t.getId() == 0) {
            persistNewEntity(t);
        }
        else {
            mergeExistingEntity(t);
        }
        return t.getId();
    }

    protected T deepClone(T sourceObject) {
        return (T) CloneUtils.deepClone(sourceObject, new PropertyResolver() {
            @Override
            public Object getImmutableValue(Object sourceObject, Stack<String> path) {
                // The top of path is the property being copied; an "id" gets 0 and a "uuid" gets
                // null, so copies receive fresh identities, while other immutable values are kept
                // as they are.
                if ("id".equals(path.peek())) {
                    return 0;
                }
                if ("uuid".equals(path.peek())) {
                    return null;
                }
                return sourceObject;
            }

            @Override
            public boolean shouldCopyObjectReference(Object sourceObject, Stack<String> path) {
                // The set is rebuilt on each call from the subclass hook plus Timestamp; the match
                // uses the exact runtime class, so subclasses of a listed class are not matched.
                Set<Class> copyByRefClasses = new HashSet<Class>(getCopyByRefClasses());
                copyByRefClasses.addAll(CLONE_COPY_REFERENCE_CLASSES);
                // An empty path means the root object, so the entity being cloned is always
                // copied, never shared.
                return copyByRefClasses.contains(sourceObject.getClass()) && !path.empty();
            }
        });
    }

    /**
     * Each expression is used both as a JPQL path in getIdByNaturalKey and as a PropertyUtils
     * nested path (e.g. "a.b"), so it must work in both; at least one is needed, because the
     * message builders delete two trailing characters.
     */
    protected String[] getNaturalKeyExpressions() {
        return DEFAULT_NATURAL_KEYS;
    }

    /**
     * For example ("Disk", 2) gives "Disk - copy (2)".
     */
    protected String getNextNamePattern(String name, int i) {
        return name + " - copy (" + i + ")";
    }

    protected String getNextNamePattern(String name) {
        return name + " - copy";
    }

    /**
     * Read only by getNextAvailableNameQuery, so overriding it changes which property the
     * copy-name search scans.
     */
    protected String getNameField() {
        return "name";
    }

    protected void setUpdateTimeAndUser(T t) {
        t.setUpdatedOn(new Date());
        // updatedBy becomes null when there is no session context or no caller principal.
        String userName = SessionContextUtil.getCallerPrincipal(getSessionContext()) == null ? null : SessionContextUtil.getCallerPrincipal(getSessionContext()).getName();
        t.setUpdatedBy(userName);
    }

    @Override
    public void validate(T t) {
        // subclasses may override this method
    }

    protected void mergeExistingEntity(T t) {
        logger.debug("Merging " + entityClass.getSimpleName() + " with id: " + t.getId());
        // A result of 0 means no row matched; the entity's own id means the only match is this
        // row.
        int idByNaturalKey = getIdByNaturalKey(t);
        // no other entity may already use the same natural keys
        if (idByNaturalKey != 0 && idByNaturalKey != t.getId()) {
            throwNaturalKeysException(t);
        }
        // The managed instance that merge returns is not kept; if t was detached, it stays
        // detached.
        getEntityManager().merge(t);
    }

    protected void persistNewEntity(T t) {
        logger.debug("Saving " + entityClass.getSimpleName() + " named: " + t.getName());
        verifyNaturalKeyUniqueness(t);
        getEntityManager().persist(t);
    }

    protected void verifyNaturalKeyUniqueness(T t) {
        // For a new entity t.getId() is 0, so any matching row throws.
        int idByNaturalKey = getIdByNaturalKey(t);
        if (idByNaturalKey != 0 && idByNaturalKey != t.getId()) {
            throwNaturalKeysException(t);
        }
    }

    protected String getNextAvailableName(String name) {
        // Apostrophes are doubled because the name is placed inside a quoted JPQL literal, e.g.
        // O'Neil becomes O''Neil.
        String escapedName = escapeApostrophes(name);
        Query query = getNextAvailableNameQuery(escapedName);
        // All names starting with the given name are fetched once; a % or _ in the name only
        // widens this set, since availability is then tested by exact match.
        Set<String> existingNames = new HashSet<String>(HibernateUtils.getResultListAndCast(query));
        int i = 0;
        String nextName = getNextNamePattern(name);
        // Tries "name - copy", then "name - copy (1)", "(2)", and so on; with {"Disk - copy",
        // "Disk - copy (1)"} taken, it returns "Disk - copy (2)".
        while(true) {
            if (existingNames.contains(nextName)) {
                i++;
                nextName = getNextNamePattern(name, i);
            }
            else {
                break;
            }
        }
        return nextName;
    }

    /**
     * The caller must pass a name whose apostrophes are already doubled, because it is placed
     * directly in the LIKE literal.
     */
    protected Query getNextAvailableNameQuery(String escapedName) {
        return getEntityManager().createQuery("SELECT t." + getNameField() +
                " FROM " + entityClass.getSimpleName() + " AS t WHERE t." + getNameField() + " LIKE '" + escapedName + "%'");
    }

    private String escapeApostrophes(String name) {
        return name.replaceAll("'", "''");
    }

    private void throwNaturalKeysException(T t) {
        throw new WfaException("A " + t.getDisplayName() + " with identifiers: " + getIdentifiersAsString(t) + " already exists");
    }

    @Override
    public String getIdentifiersAsString(T t) {
        // Builds e.g. "[name=Disk]" or "[a=1, b=x]"; the delete removes the final ", ".
        StringBuilder naturalKeysMessage = new StringBuilder("[");
        for (String naturalKeyExpression : getNaturalKeyExpressions()) {
            Object nestedProperty = getNestedProperty(t, naturalKeyExpression);
            naturalKeysMessage.append(naturalKeyExpression).append("=").append(nestedProperty).append(", ");
        }
        naturalKeysMessage.delete(naturalKeysMessage.length() - 2, naturalKeysMessage.length());
        naturalKeysMessage.append("]");
        return naturalKeysMessage.toString();
    }

    @Override
    public void traverseAndVisit(int id, BaseEntityVisitor visitor) {

        // When no row has this id, getById's null is passed to the visitor unchanged.
        BaseEntity baseEntity = getById(id);
        visitor.visit(baseEntity);

    }

    @Override
    public void unlock(int id) {
        // The entity comes from find, so it is managed; the certification and lock changes are
        // written at the next flush without save, skipping version validation and update stamps.
        BaseEntity baseEntity = getById(id);
        baseEntity.setCertification(Certification.NONE);
        baseEntity.setLockedBy(null);

    }

    protected int getIdByNaturalKey(T t) {

        // For keys {"name", "a.b"}, builds "SELECT be FROM Foo AS be WHERE name=?1 AND a.b=?2" and
        // binds the values in the same order.
        StringBuilder querySB = new StringBuilder();
        querySB.append("SELECT be FROM ");
        querySB.append(entityClass.getSimpleName());
        querySB.append(" AS be WHERE ");
        List<Object> queryParameters = new LinkedList<Object>();
        StringBuilder naturalKeysMessageBuilder = new StringBuilder("[");
        int j = 0;
        for (String naturalKeyExpression : getNaturalKeyExpressions()) {
            // The parameter list is empty only on the first key, so " AND " goes between keys but
            // not before the first one.
            if (!queryParameters.isEmpty()) {
                querySB.append(" AND ");
            }
            querySB.append(naturalKeyExpression).append("=?").append(++j);
            Object nestedProperty = getNestedProperty(t, naturalKeyExpression);
            queryParameters.add(nestedProperty);
            naturalKeysMessageBuilder.append(naturalKeyExpression).append("=").append(nestedProperty).append(", ");
        }
        naturalKeysMessageBuilder.delete(naturalKeysMessageBuilder.length() - 2, naturalKeysMessageBuilder.length());
        naturalKeysMessageBuilder.append("]");
        String naturalKeysMessage = naturalKeysMessageBuilder.toString();
        Query query = getEntityManager().createQuery(querySB.toString());
        int i = 0;
        for (Object parameter : queryParameters) {
            query.setParameter(++i, parameter);
        }
        List<BaseEntity> results = HibernateUtils.getResultListAndCast(query);
        // One match gives that row's id, no match gives 0, and more than one throws with the
        // natural-key message.
        if (results.size() == 1) {
            return results.get(0).getId();
        }
        if (results.isEmpty()) {
            return 0;
        }
        throw new WfaException("Found more than one " + entityClass.getSimpleName() + " with identifiers: " + naturalKeysMessage);
    }

    private Object getNestedProperty(Object entity, String nestedPath) {
        try {
            // The three reflective exceptions are wrapped in WfaException so callers see one
            // runtime type.
            return PropertyUtils.getNestedProperty(entity, nestedPath);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new WfaException("Failed to get nested property '" + nestedPath + " of entity of type: " + entity.getClass(), e);
        }
    }

    @Override
    public List<SearchResult> searchEntities(String criteria) {
        // Delegates to SearchUtils with the overridable projection, transformer and
        // restricted-field hooks.
        return SearchUtils.searchEntitiesFromType(criteria, entityClass, getEntityManager(), getReturnedAttributes(), getResultTransformer(), getRestrictedField());
    }

    protected String getRestrictedField() {
        return null;
    }

    /**
     * @return String array with the attributes that will be returned on search entity query in the same order.
     * SearchUtils.searchEntitiesFromType method will use ProjectionToResultTransformer to put the search results attributes in a SearchResult object
     * and will use the order of the array as the order of the attributes.
     * If getResultTransformer is overridden, getReturnedAttributes should be overridden as well.
     */
    protected String[] getReturnedAttributes() {
        // The order must match ProjectionToResultTransformer's indexes 0 to 4: id, name, type,
        // scheme name, version; slot 2 is the class name, and the transformer takes it from
        // aliases rather than from the tuple.
        return new String[]{"id", "name", entityClass.getSimpleName() , getSchemeNamePath(), "version"};
    }
    /**
     * in case scheme name is a nested property of the object
     * @return the field name of the scheme property
     */
    protected String getSchemeNamePath() {
        return SearchUtils.findSchemeNamePath(entityClass);
    }

    /**
     * @return transformer to parse wildcard search query results to list of SearchResult objects.
     */
    protected ResultTransformer getResultTransformer() {
        return new ProjectionToResultTransformer();
    }

    @Override
    public void flushChanges() {
        // Pending inserts, merges and removes are sent to the database now, so constraint errors
        // surface here rather than at commit.
        getEntityManager().flush();
    }
}
