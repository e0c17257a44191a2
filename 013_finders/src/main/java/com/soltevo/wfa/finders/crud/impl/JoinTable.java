package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the information about a join table to be represented in the query.
 */
public class JoinTable {

	/**
	 * Dot-separated chain of reference names leading to this table. A null path marks the root
	 * table.
	 */
	private String                path;
	private DictionaryEntry       dictionaryEntry;
	private String                alias;
	/**
	 * Returned directly by getAttributes, so callers fill this set in place.
	 */
	private Set<String>           attributes   = new HashSet<String>();

	public JoinTable(String path, DictionaryEntry dictionaryEntry, String alias) {
		this.path   = path;
		this.dictionaryEntry = dictionaryEntry;
		this.alias  = alias;
	}

	public DictionaryEntry getDictionaryEntry() {
		return dictionaryEntry;
	}

	public String getPath() {
		return path;
	}

	public String getAlias() {
		return alias;
	}

	public Set<String> getAttributes() {
		return attributes;
	}
	
	/**
	 * Retrieves the parent JoinTable from the given joinTableMap. If parent is not present, it returns null.
	 *
	 *@param joinTableMap
	 */
	public JoinTable getParentJoinTable(Map<String, JoinTable> joinTableMap) {
		// The parent is keyed by the path minus its last segment, e.g. "a.b.c" looks up "a.b". A
		// one-segment path looks up the root under the null key. The root itself gets null.
		JoinTable parentJoinTable = null;
		if (path != null) {
			if (path.contains(".")) {
				parentJoinTable = joinTableMap.get(StringUtils.substringBeforeLast(path, "."));
			} else {
				parentJoinTable = joinTableMap.get(null);
			}
		}
		return parentJoinTable;
	}

	/**
	 * Extracts and retrieves the last reference name from the path
	 */
	public String getReferenceName() {
		// For example, "a.b.c" gives "c", "a" gives "a", and a null path gives null.
		String referenceName = null;
		if (path != null) {
			if (path.contains(".")) {
				referenceName = StringUtils.substringAfterLast(path, ".");
			} else {
				referenceName = path;
			}
		}
		return referenceName;
	}
}
