/*
 * Adds a full_path value to user-created content of two dictionary entries. Matching policies get
 * a full_path key first. Filters in content get an aliased full_path column spliced into their SQL
 * before the first FROM. Finders in content then get a matching attribute on their first filter.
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

public class ContentUpgrade_2_0_0_327_1 extends AbstractContentUpgrade {
    /**
     * matches() needs the whole query, hence the leading and trailing .* with DOTALL across lines;
     * group 2 is the alias. Example: "SELECT l.name FROM storage.lun AS l WHERE l.size > 0" gives
     * "l".
     */
    public static final Pattern LUN_ALIAS = Pattern.compile(".*storage\\.lun\\s+(AS\\s+)?([a-zA_Z][a-zA-Z0-9]*)\\s*(,|\\s+WHERE|\\s+ON).*",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Tried only when no alias matched: the table name directly followed by a comma, WHERE or ON,
     * so storage.lun itself qualifies the column.
     */
    public static final Pattern LUN_NO_ALIAS = Pattern.compile(".*storage\\.lun(\\s*,|\\s+WHERE|\\s+ON).*",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    public void upgrade(Set<BaseEntity> content) {
        // Templates are not checked against content; every user-created policy of the matching
        // entry is changed.
        upgradeTemplates();
        upgradeFilters(content);
        upgradeFinders(content);
    }

    private void upgradeFinders(Set<BaseEntity> content) {
        for (Finder finder : getUserCreatedFinders()) {

            // Only finders in content change; next() takes the first filter and throws
            // NoSuchElementException if there is none. The name lun.full_path equals the alias
            // upgradeFilters uses for this entry.
            if (finder.getDictionaryEntry().getUuid().equals("41bb54c6-30d7-489b-add0-bee00aaaa66a") && content.contains(finder)) {
                finder.getAttributes().add(
                        new FinderAttribute(finder.getFilters().iterator().next(), "lun.full_path", "lun.full_path",
                                SortingOrderType.ASCENDING));
                logFinderAttributeAddedChange(finder.getName(), "lun.full_path");
            }

            if (finder.getDictionaryEntry().getUuid().equals("e818e9c2-3fc4-4b33-8a6c-a303e95809b1") && content.contains(finder)) {
                finder.getAttributes()
                        .add(new FinderAttribute(finder.getFilters().iterator().next(), "full_path", "full_path", SortingOrderType.ASCENDING));
                logFinderAttributeAddedChange(finder.getName(), "full_path");
            }
        }
    }

    private void upgradeFilters(Set<BaseEntity> content) {
        for (Filter filter : getUserCreatedFilters()) {
            if (filter.getDictionaryEntry().getUuid().equals("41bb54c6-30d7-489b-add0-bee00aaaa66a") && content.contains(filter)) {
                addFullPathAttribute(filter, "lun.full_path");
            }

            if (filter.getDictionaryEntry().getUuid().equals("e818e9c2-3fc4-4b33-8a6c-a303e95809b1") && content.contains(filter)) {
                addFullPathAttribute(filter, "full_path");
            }
        }
    }

    protected void addFullPathAttribute(Filter filter, String fullPathAlias) {
        Set<String> returnAttributes = filter.getReturnedAttributes();
        String query = filter.getQuery();

        String lunAlias = findLunAlias(query);
        // With no recognised table, the filter stays unchanged and nothing is logged.
        if (lunAlias == null) {
            return;
        }

        // Example: with alias l and fullPathAlias full_path, the first FROM becomes ", l.full_path
        // AS 'full_path' FROM", giving "SELECT l.name , l.full_path AS 'full_path' FROM
        // storage.lun AS l ..." before reformatting.
        StringBuilder newAttributeToAdd = new StringBuilder(", ").append(lunAlias).append(".full_path AS '").append(fullPathAlias).append("' FROM");

        filter.setQuery(SqlFormat.reformatSqlQuery(query.replaceFirst("(?i)\\bFROM\\b", Matcher.quoteReplacement(newAttributeToAdd.toString()))));

        returnAttributes.add(fullPathAlias);

        // Logs the query text held from before the change.
        logFilterQueryChange(filter.getName(), query);
    }

    protected String findLunAlias(String query) {
        Matcher m = LUN_ALIAS.matcher(query);

        if (m.matches()) {
            return m.group(2);
        }

        m = LUN_NO_ALIAS.matcher(query);

        if (m.matches()) {
            return "storage.lun";
        }

        return null;
    }

    private void upgradeTemplates() {
        for (Policy policy : getUserCreatedPolicies()) {
            if (policy.getDictionaryEntry().getUuid().equals("e818e9c2-3fc4-4b33-8a6c-a303e95809b1")) {
                upgradeLunTemplate(policy);
                logTemplateChange(policy);
            }
        }
    }

    private void upgradeLunTemplate(Policy policy) {
        Map<String, String> attributes = policy.getValues();

        // Passes no old key and a null value, so the inherited helper is given only the new key
        // full_path.
        addOrReplaceWithNewKey(attributes, null, "full_path", null);
    }

}
