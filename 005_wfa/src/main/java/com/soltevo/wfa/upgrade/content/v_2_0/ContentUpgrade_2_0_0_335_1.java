/*
 * Adds a LUN full path column to user-created filters, finders and policies tied to two fixed
 * dictionary entry UUIDs. upgrade runs the templates, then the filters, then the finders. Filter
 * queries get an extra select column: the regex fields locate the alias of cm_storage.lun, and the
 * column is inserted before the first FROM. Filters and finders are changed only if they are also
 * in the given content set, while policies are changed whenever the UUID matches.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.finder.FinderAttribute;
import com.soltevo.wfa.finders.model.finder.SortingOrderType;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.util.format.SqlFormat;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentUpgrade_2_0_0_335_1 extends AbstractContentUpgrade {

	/**
	 * Group 2 captures the alias after cm_storage.lun, with or without AS, when a comma, WHERE or
	 * ON follows. For "FROM cm_storage.lun l WHERE", group 2 is "l". DOTALL lets the leading and
	 * trailing .* span multi-line queries, which matches() needs because it must cover the whole
	 * string.
	 */
	public static final Pattern LUN_ALIAS = Pattern.compile(
			".*cm_storage\\.lun\\s+(AS\\s+)?([a-zA_Z][a-zA-Z0-9]*)\\s*(,|\\s+WHERE|\\s+ON).*", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
	/**
	 * Fallback for a lun table used without an alias, in which case the qualified table name
	 * itself prefixes the new column.
	 */
	public static final Pattern LUN_NO_ALIAS = Pattern.compile(".*cm_storage\\.lun(\\s*,|\\s+WHERE|\\s+ON).*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public void upgrade(Set<BaseEntity> content) {
		upgradeTemplates();
		upgradeFilters(content);
		upgradeFinders(content);
	}

	private void upgradeFinders(Set<BaseEntity> content) {
		for (Finder finder : getUserCreatedFinders()) {
			if (finder.getDictionaryEntry().getUuid().equals("f8eaa6a5-889f-44d2-9c49-f8de21cca0fd")
					&& content.contains(finder)) {
				// The new attribute is bound to the first filter the finder's filter collection
				// yields, so the finder must have at least one filter or next() throws.
				finder.getAttributes().add(
						new FinderAttribute(finder.getFilters().iterator().next(), "lun.full_path", "lun.full_path",
								SortingOrderType.ASCENDING));
				logFinderAttributeAddedChange(finder.getName(), "lun.full_path");
			}
			// Second dictionary entry: the column is named plain "full_path" here instead of
			// "lun.full_path".
			if (finder.getDictionaryEntry().getUuid().equals("52cf0a49-eafa-4175-857c-374af6108fbe")
					&& content.contains(finder)) {
				finder.getAttributes().add(
						new FinderAttribute(finder.getFilters().iterator().next(), "full_path", "full_path",
								SortingOrderType.ASCENDING));
				logFinderAttributeAddedChange(finder.getName(), "full_path");
			}
		}
	}

	private void upgradeFilters(Set<BaseEntity> content) {
		for (Filter filter : getUserCreatedFilters()) {
			if (filter.getDictionaryEntry().getUuid().equals("f8eaa6a5-889f-44d2-9c49-f8de21cca0fd")
					&& content.contains(filter)) {
				addFullPathAttribute(filter, "lun.full_path");
			}
			if (filter.getDictionaryEntry().getUuid().equals("52cf0a49-eafa-4175-857c-374af6108fbe")
					&& content.contains(filter)) {
				addFullPathAttribute(filter, "full_path");
			}
		}
	}

	/**
	 * Example: "SELECT l.name FROM cm_storage.lun l WHERE" becomes "SELECT l.name, l.full_path AS
	 * 'full_path' FROM cm_storage.lun l WHERE" before reformatting. Only the first "FROM", in any
	 * case, is matched.
	 */
	protected void addFullPathAttribute(Filter filter, String fullPathAlias) {
		Set<String> returnAttributes = filter.getReturnedAttributes();
		String query = filter.getQuery();
		// A query without a recognisable lun reference is left alone, and returnAttributes is not
		// touched either.
		String lunAlias = findLunAlias(query);
		if (lunAlias == null) {
			return;
		}
		StringBuilder newAttributeToAdd = new StringBuilder(", ").append(lunAlias).append(".full_path AS '")
				.append(fullPathAlias).append("' FROM");
		// quoteReplacement keeps any "$" or "\" in the alias from being read as group references
		// by replaceFirst.
		filter.setQuery(SqlFormat.reformatSqlQuery(query.replaceFirst("(?i)\\bFROM\\b",
				Matcher.quoteReplacement(newAttributeToAdd.toString()))));
		returnAttributes.add(fullPathAlias);
		// The log receives the query as it was before the rewrite.
		logFilterQueryChange(filter.getName(), query);
	}

	protected String findLunAlias(String query) {
		Matcher m = LUN_ALIAS.matcher(query);
		// The aliased form is tried first. For "FROM cm_storage.lun, x", LUN_ALIAS fails and
		// LUN_NO_ALIAS yields "cm_storage.lun".
		if (m.matches()) {
			return m.group(2);
		}
		m = LUN_NO_ALIAS.matcher(query);
		if (m.matches()) {
			return "cm_storage.lun";
		}
		return null;
	}

	private void upgradeTemplates() {
		for (Policy policy : getUserCreatedPolicies()) {
			// Only the second dictionary entry UUID is handled for policies, and no content check
			// is applied.
			if (policy.getDictionaryEntry().getUuid().equals("52cf0a49-eafa-4175-857c-374af6108fbe")) {
				upgradeLunTemplate(policy);
				logTemplateChange(policy);
			}
		}
	}

	private void upgradeLunTemplate(Policy policy) {
		Map<String, String> attributes = policy.getValues();
		addOrReplaceWithNewKey(attributes, null, "full_path", null);
	}
}
