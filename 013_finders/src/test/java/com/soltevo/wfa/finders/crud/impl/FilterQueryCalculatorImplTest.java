/*
 * Builds a three-level dictionary in scheme cm_storage, where Volume references Vserver and
 * Vserver references Cluster, each with natural key name. Against it, the tests check the SQL and
 * parameters FilterQueryCalculatorImpl produces for criteria filters and for the by-key filter,
 * along with the inputs it rejects. A one-time setup hands each SessionUtil lookup a proxy
 * configuration whose boolean settings are false. That keeps the SQL unformatted, so the tests can
 * compare strings after collapsing whitespace.
 */
package com.soltevo.wfa.finders.crud.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.finders.model.dictionary.AttributeType;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.finders.model.filter.Criteria;
import com.soltevo.wfa.finders.model.filter.Criterion;
import com.soltevo.wfa.finders.model.filter.CriterionGroup;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.FilterType;
import com.soltevo.wfa.finders.model.filter.Operator;
import com.soltevo.wfa.finders.model.filter.Parameter;
import com.soltevo.wfa.finders.model.filter.SQLOperator;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL of system filters and of user rules ("criteria") over a cache scheme in which a Volume
 * belongs to a Vserver, which belongs to a Cluster; each is known by its name and its owner.
 */
class FilterQueryCalculatorImplTest {

    /**
     * These are instance fields, so under JUnit's default per-method lifecycle each test gets
     * fresh entries; the rejection test marks volume's properties non-cacheable, and that change
     * must not reach other tests.
     */
    private final DictionaryEntry cluster = entry("Cluster");
    private final DictionaryEntry vserver = entry("Vserver", new ObjectReference("cluster", cluster, true));
    private final DictionaryEntry volume = entry("Volume", new ObjectReference("vserver", vserver, true),
            new ObjectAttribute("size_mb", AttributeType.Long, false));

    // SqlFormat reads its setting from GlobalConfigDao; formatting off keeps the SQL as built.
    @BeforeAll
    static void sqlFormattingOff() {
        // The handler answers any boolean method with false and every other method with null,
        // whatever its arguments.
        Object config = Proxy.newProxyInstance(GlobalConfigDao.class.getClassLoader(), new Class<?>[]{GlobalConfigDao.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        // The anonymous subclass is built and then discarded; its getEjbForField returns the proxy
        // for any field class asked for.
        new SessionUtil() {
            @Override
            protected Object getEjbForField(Class<?> fieldClass) {
                return config;
            }
        };
    }

    @Test
    void criteriaFilterJoinsReferencedTablesAndTakesValuesAsParameters() {
        Criteria criteria = criteria(group(null,
                new Criterion(null, "vserver.cluster.name", Operator.EQUALS, "c1"),
                new Criterion(SQLOperator.AND_OPERATOR, "size_mb", Operator.GREATER_THAN, "100")));

        Filter filter = new FilterQueryCalculatorImpl().getCriteriaFilter(criteria, volume);

        // Tables get a 1 suffix and are listed by alias, and the values c1 and 100 become ${...}
        // placeholders named by attribute path. The rules sit in parentheses, followed by the join
        // conditions for vserver and vserver.cluster.
        assertEquals("SELECT cluster1.name AS 'vserver.cluster.name',volume1.name AS 'name',volume1.size_mb AS 'size_mb',"
                + "vserver1.name AS 'vserver.name' "
                + "FROM cm_storage.cluster cluster1,cm_storage.volume volume1,cm_storage.vserver vserver1 "
                + "WHERE ( cluster1.name = '${vserver.cluster.name}' AND volume1.size_mb > '${size_mb}' ) "
                + "AND volume1.vserver_id = vserver1.id AND vserver1.cluster_id = cluster1.id", oneLine(filter.getQuery()));
        // Returned attributes hold the natural keys of volume and its referenced entries along
        // with size_mb, in alphabetical order.
        assertEquals(Arrays.asList("name", "size_mb", "vserver.cluster.name", "vserver.name"), new ArrayList<>(filter.getReturnedAttributes()));
        // Only attributes used in criteria get a parameter, sorted by name.
        assertEquals(Arrays.asList("size_mb", "vserver.cluster.name"), names(filter));
    }

    @Test
    void criteriaGroupsAreBracketedAndRepeatedAttributesGetTheirOwnParameter() {
        Criteria criteria = criteria(
                group(null, new Criterion(null, "size_mb", Operator.GREATER_THAN, "100")),
                group(SQLOperator.OR_OPERATOR,
                        new Criterion(null, "size_mb", Operator.LESS_THAN, "10"),
                        new Criterion(SQLOperator.AND_OPERATOR, "name", Operator.IS_NULL, "")));

        Filter filter = new FilterQueryCalculatorImpl().getCriteriaFilter(criteria, volume);

        // Each group gets its own parentheses and the whole set another pair; the second use of
        // size_mb becomes size_mb1 so the two values stay apart.
        assertTrue(oneLine(filter.getQuery()).contains(" WHERE ( ( volume1.size_mb > '${size_mb}' ) OR "
                + "( volume1.size_mb < '${size_mb1}' AND volume1.name IS NULL ) ) AND "), filter.getQuery());
        // IS NULL takes no value, so it declares no parameter.
        assertEquals(Arrays.asList("size_mb", "size_mb1"), names(filter));
    }

    @Test
    void rulesTheCacheCannotAnswerAreRejected() {
        FilterQueryCalculatorImpl calculator = new FilterQueryCalculatorImpl();

        // A Long attribute takes no text operator, and the message names both the operator and the
        // type.
        WfaException wrongType = assertThrows(WfaException.class, () -> calculator.getCriteriaFilter(
                criteria(group(null, new Criterion(null, "size_mb", Operator.CONTAINS, "1"))), volume));
        assertEquals("Operator CONTAINS not supported for Attribute type Long", wrongType.getMessage());

        // A path whose last step names no property of Vserver is rejected.
        assertThrows(WfaException.class, () -> calculator.getCriteriaFilter(
                criteria(group(null, new Criterion(null, "vserver.no_such", Operator.EQUALS, "x"))), volume));

        DictionaryEntry selfKeyed = entry("Node");
        // A reference from Node back to Node, flagged true like the references the by-key filter
        // follows, is reported as a circular dependency.
        selfKeyed.getDictionaryEntryProperties().add(new ObjectReference("parent", selfKeyed, true));
        WfaException circular = assertThrows(WfaException.class, () -> calculator.getFilterQueries(selfKeyed));
        assertTrue(circular.getMessage().contains("circular dependency"), circular.getMessage());

        // With no cacheable property left, even empty criteria are rejected.
        volume.getDictionaryEntryProperties().forEach(property -> property.setCacheable(false));
        assertThrows(WfaException.class, () -> calculator.getCriteriaFilter(criteria(), volume));
    }

    @Test
    void byKeyFilterFollowsNaturalKeyReferencesAndLabelsItsParameters() {
        Filter byKey = new FilterQueryCalculatorImpl().getFilterQueries(volume).getFilterByKey(true);

        // Unlike criteria filters, the by-key query aliases joined tables by reference path
        // (vserver, vserver_cluster) and leaves volume unaliased. It also selects vserver_id and
        // matches each natural-key part against its own parameter.
        assertEquals("SELECT volume.name, volume.vserver_id, vserver.name AS 'vserver.name', "
                + "vserver_cluster.name AS 'vserver.cluster.name' "
                + "FROM cm_storage.volume, cm_storage.cluster AS vserver_cluster, cm_storage.vserver AS vserver "
                + "WHERE volume.name = '${name}' AND volume.vserver_id = vserver.id AND vserver.cluster_id = vserver_cluster.id "
                + "AND vserver.name = '${vserver.name}' AND vserver_cluster.name = '${vserver.cluster.name}'", oneLine(byKey.getQuery()));
        assertEquals(FilterType.BY_KEY, byKey.getFilterType());
        // Labels come in parameter-name order: name, vserver.cluster.name, vserver.name.
        assertEquals(Arrays.asList("Volume Name", "Cluster Name", "Storage Virtual Machine Name"),
                byKey.getParameters().stream().map(Parameter::getLabel).collect(Collectors.toList()));
    }

    /**
     * Each call makes a new Scheme named cm_storage, and since schemes compare by name, all three
     * entries have equal schemes.
     */
    private static DictionaryEntry entry(String type, DictionaryEntryProperty... more) {
        Scheme scheme = new Scheme();
        scheme.setName("cm_storage");
        DictionaryEntry entry = new DictionaryEntry(scheme, type, "name");
        entry.getDictionaryEntryProperties().addAll(Arrays.asList(more));
        return entry;
    }

    private static Criteria criteria(CriterionGroup... groups) {
        return new Criteria(Arrays.asList(groups));
    }

    private static CriterionGroup group(SQLOperator condition, Criterion... criteria) {
        return new CriterionGroup(condition, Arrays.asList(criteria));
    }

    private static List<String> names(Filter filter) {
        return filter.getParameters().stream().map(Parameter::getName).collect(Collectors.toList());
    }

    /**
     * Collapses each whitespace run to one space and trims, so assertions do not depend on how the
     * calculator breaks lines.
     */
    private static String oneLine(String sql) {
        return sql.replaceAll("\\s+", " ").trim();
    }
}
