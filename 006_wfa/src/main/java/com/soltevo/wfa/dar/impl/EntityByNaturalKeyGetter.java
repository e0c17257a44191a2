/*
 * Finds stored entities whose natural key equals that of a given entity instance. invoke looks up
 * the natural key property paths registered for the entity's runtime class and reads each value
 * from the instance. It builds a positional JPQL query from them, runs it, and keeps the results
 * along with a printable key description; the getters return null until invoke has run.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.dar.DarException;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.beanutils.PropertyUtils;

public class EntityByNaturalKeyGetter<T> {
    private T entity;
    private String entityClassName;
    private StringBuilder naturalKeysMessage;
    private List<T> results;
    private EntityManager entityManager;
    public EntityByNaturalKeyGetter(EntityManager entityManager, T entity) {
        this.entityManager = entityManager;
        this.entity = entity;
    }
    public String getEntityClassName() {
        return entityClassName;
    }
    public StringBuilder getNaturalKeysMessage() {
        return naturalKeysMessage;
    }
    public List<T> getResults() {
        return results;
    }
    public EntityByNaturalKeyGetter<T> invoke() {
        // The entity's runtime class must be registered in ROOT_CLASSES; its simple name also
        // serves as the JPQL entity name.
        EntityImporterImpl.RootClass rootClass = EntityImporterImpl.ROOT_CLASSES.get(entity.getClass());
        List<Object> queryParameters = new LinkedList<Object>();
        entityClassName = entity.getClass().getSimpleName();
        StringBuilder querySB = new StringBuilder().append("SELECT e FROM ").append(entityClassName).append(" AS e WHERE ");
        naturalKeysMessage = new StringBuilder("[");
        int j = 0;
        for (String naturalKeyExpression: rootClass.getNaturalKeyExpressions()) {
            // One parameter is added per expression, so this is non-empty from the second
            // expression on, putting AND only between conditions.
            if (!queryParameters.isEmpty()) {
                querySB.append(" AND ");
            }
            // Expressions are appended as given and may be dotted paths: keys "a" and "b.c" give
            // "WHERE a=?1 AND b.c=?2".
            querySB.append(naturalKeyExpression).append("=?").append(++j);
            Object nestedProperty = getNestedProperty(entity, naturalKeyExpression);
            queryParameters.add(nestedProperty);
            naturalKeysMessage.append(naturalKeyExpression).append("=").append(nestedProperty).append(", ");
        }
        // Drops the trailing ", " after the last pair, giving e.g. "[a=1, b.c=x]".
        naturalKeysMessage.delete(naturalKeysMessage.length() - 2, naturalKeysMessage.length());
        naturalKeysMessage.append("]");
        Query query = entityManager.createQuery(querySB.toString());
        int i = 0;
        // Binds values in the same order and numbering, starting at 1, as the ?n placeholders
        // built above.
        for (Object parameter : queryParameters) {
            ++i;
            query.setParameter(i, parameter);
        }
        results = HibernateUtils.getResultListAndCast(query);
        return this;
    }
    /**
     * Any reflection failure is rethrown as a DarException naming the path and the entity class.
     */
    private Object getNestedProperty(Object entity, String nestedPath) {
        try {
            return PropertyUtils.getNestedProperty(entity, nestedPath);
        } catch (Exception e) {
            throw new DarException(
                    "Failed to get nested property '" + nestedPath + " of entity of type: " + entity.getClass(), e);
        }
    }
}
