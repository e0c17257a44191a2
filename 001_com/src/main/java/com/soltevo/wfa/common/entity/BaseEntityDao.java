/*
 * Data-access contract for a BaseEntity subtype. It covers lookup by uuid, id, name or id and
 * type; listing; saving, save-as and cloning; validation; removal; releasing locks; visitor
 * traversal; text search; and flushing pending changes.
 */
package com.soltevo.wfa.common.entity;

import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;

import java.util.List;

public interface BaseEntityDao<T extends BaseEntity>
{
	public T getByUuid(String uuid);

	public T getById(int id);

	/**
	 * Returns the general BaseEntity type rather than T, because the type string may name a
	 * different entity class.
	 */
	public BaseEntity getByIdAndType(int id, String type);
	
	public T getByName(String name);

	public List<T> getAll();

	public void removeById(int id);

	public T clone(int key);

	public int saveAs(T entity, String name);

	public int save(T entity);

	public void validate(T d);

	public String getIdentifiersAsString(T d);

	public void removeAll();

	public List<String> getAllNames();

	public void traverseAndVisit(int entityId, BaseEntityVisitor visitor);

	public void unlock(int entityId);

    public List<SearchResult> searchEntities(String query);
    
    public void flushChanges();
}
