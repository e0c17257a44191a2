/*
 * Checks how an incremental naming value is computed from the last volume name a resource selector
 * finds. The selector evaluator is replaced by a proxy that answers every call with a fixed map.
 * Each case therefore sets the found name, the policy's suffix, increment and if-found expression,
 * and reads back the resolved expression string.
 */
package com.soltevo.wfa.engine.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IncrementalNamingResolverTest {

    /** Resolves the property with the given last volume name found by the resource selector (null: none found). */
    private String resolve(String lastName, String ifFound, String suffix, String incrementBy) {
        Scheme scheme = new Scheme();
        scheme.setName("cm_storage");
        DictionaryEntry volume = new DictionaryEntry(scheme, "Volume", "name");
        ResourceSelector resourceSelector = new ResourceSelector();
        resourceSelector.setDictionaryEntry(volume);

        IncrementalNamingPolicy policy = new IncrementalNamingPolicy();
        policy.setResourceSelector(resourceSelector);
        policy.setAttributeName("name");
        policy.setIfNotFound("'vol_001'");
        policy.setIfFound(ifFound);
        policy.setSuffix(suffix);
        policy.setIncrementBy(incrementBy);
        IncrementalNamingValue value = new IncrementalNamingValue();
        value.setIncrementalNamingPolicy(policy);
        value.setDictionaryEntryProperty(new ObjectAttribute("name", null, true));

        // An empty map stands for no match; otherwise the found row holds only the name attribute.
        Map<String, String> found = lastName == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("name", lastName);
        IncrementalNamingResolverImpl resolver = new IncrementalNamingResolverImpl();
        // Every method of the proxy returns the same map, whatever the resolver asks the
        // evaluator.
        resolver.resourceSelectorEvaluator = (ResourceSelectorEvaluator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ResourceSelectorEvaluator.class}, (proxy, method, args) -> found);
        return resolver.resolve(value, PlanningTestSupport.planningContext(new TabularWorkflow("wf", "")));
    }

    @Test
    void theLastNameFoundIsIncremented() {
        assertEquals("'vol_001'", resolve(null, null, null, "1"));
        // The numeric tail 009 + 1 = 010 keeps its three-digit width, and the result comes back
        // quoted as an expression.
        assertEquals("'vol_010'", resolve("vol_009", null, null, "1"));
        // The suffix '_data' is taken off, 009 + 2 = 011 is computed, and the suffix is put back.
        assertEquals("'vol_011_data'", resolve("vol_009_data", null, "'_data'", "2"));
        // An all-digit name gives 41 + 2 = 43, returned without quotes.
        assertEquals("43", resolve("41", null, null, "2"));
        // An if-found expression replaces the increment and sees the found row as last_volume.
        assertEquals("'vol_0091'", resolve("vol_009", "last_volume.name + '1'", null, "1"));
    }

    @Test
    void aValueWithoutTheSuffixOrAZeroIncrementIsRefused() {
        // A found name that does not end with the suffix is refused, and so is an increment of 0.
        assertThrows(WfaException.class, () -> resolve("vol_data", null, "'_log'", "1"));
        assertThrows(WfaException.class, () -> resolve("vol_009", null, null, "0"));
    }
}
