/*
 * Registers this converter alone in Converters. It checks that a plain HashSet bound for Filter
 * gets no converter, and that converting a Filter returns that same Filter with its returned
 * attributes and parameters re-sorted in place.
 */
package com.soltevo.wfa.ui.graniteds.converter.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.filter.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.granite.messaging.amf.io.convert.Converters;
import org.junit.jupiter.api.Test;

class HashSet2TreeSetConverterTest {

    @Test
    void sortsTheFilterSetsInPlace() throws Exception {
        Filter filter = new Filter();
        filter.setReturnedAttributes(new HashSet<>(Arrays.asList("volume", "aggregate", "name", "cluster")));
        filter.setParameters(new HashSet<>(Arrays.asList(new Parameter("zone", "Zone", null),
            new Parameter("array", "Array", null), new Parameter("max", "Max", null))));
        Converters converters = new Converters(Collections.singletonList(HashSet2TreeSetConverter.class));

        // No converter is offered for this source and target pair, so getConverter returns null.
        assertNull(converters.getConverter(new HashSet<String>(), Filter.class));
        assertSame(filter, converters.convert(filter, Filter.class));
        // The unsorted input volume, aggregate, name, cluster comes back in alphabetical order.
        assertEquals(Arrays.asList("aggregate", "cluster", "name", "volume"), new ArrayList<>(filter.getReturnedAttributes()));
        List<String> names = new ArrayList<>();
        filter.getParameters().forEach(p -> names.add(p.getName()));
        // Parameters are ordered by name, so the input zone, array, max becomes array, max, zone.
        assertEquals(Arrays.asList("array", "max", "zone"), names);
    }
}
