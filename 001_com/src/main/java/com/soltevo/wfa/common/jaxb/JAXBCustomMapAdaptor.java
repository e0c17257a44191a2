/*
 * Converts between a string map and JAXBCustomMap for XML binding: unmarshal copies each entry
 * into a HashMap, and marshal adds entries in sorted key order so equal maps yield identical XML.
 */
package com.soltevo.wfa.common.jaxb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JAXBCustomMapAdaptor extends XmlAdapter<JAXBCustomMap, Map<String, String>> {

    public JAXBCustomMapAdaptor() {
    }

    @Override
    public Map<String, String> unmarshal(JAXBCustomMap jaxbCustomMap) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // With duplicate keys, the later entry's value wins.
        for (JAXBCustomMapEntry e : jaxbCustomMap.getEntries())
            map.put(e.getKey(), e.getValue());
        return map;
    }

    @Override
    public JAXBCustomMap marshal(Map<String, String> map) throws Exception {
        JAXBCustomMap jaxbCustomMap = new JAXBCustomMap();
        List<JAXBCustomMapEntry> entries = jaxbCustomMap.getEntries();
        // Natural string order; e.g. keys b and a are written as a, then b.
        SortedSet<String> keys = new TreeSet<String>(map.keySet());
        for (String key: keys) {
            String value = map.get(key);
            entries.add(new JAXBCustomMapEntry(key, value));
        }
        return jaxbCustomMap;
    }


}
