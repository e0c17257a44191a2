/*
 * Hibernate Search bridge that deserializes a stored MonitoringTable and indexes each of its
 * command names under the fixed overview.commands field, so results can be found by command name;
 * objectToString just returns toString.
 */
package com.soltevo.wfa.engine.monitoring.model;

import com.soltevo.wfa.engine.monitoring.model.table.MonitoringTable;

import org.apache.commons.lang.SerializationUtils;
import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.StringBridge;

public class MonitoringTableBridge implements FieldBridge, StringBridge {
    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        byte[] byteArray = (byte[]) value;
        // An empty array is the entity's default value, so nothing is deserialized or indexed for
        // it.
        if (byteArray.length > 0) {
            MonitoringTable<String> table = (MonitoringTable<String>) SerializationUtils.deserialize(byteArray);
            for (String commandName : table.getCommands()) {
                luceneOptions.addFieldToDocument("overview.commands", commandName, document);
            }
        }
    }

    @Override
    public String objectToString(Object o) {
        return o.toString();
    }
}
