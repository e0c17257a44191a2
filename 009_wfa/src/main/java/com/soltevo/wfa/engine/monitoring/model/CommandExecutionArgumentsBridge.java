/*
 * Hibernate Search bridge that turns the serialized command-argument list into search fields. set
 * deserializes the byte array into CommandExecutionArguments objects and adds every argument value
 * of every command to the document; objectToString just returns toString.
 */
package com.soltevo.wfa.engine.monitoring.model;

import com.soltevo.wfa.engine.monitoring.model.plan.CommandExecutionArguments;

import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.StringBridge;

public class CommandExecutionArgumentsBridge implements FieldBridge, StringBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        byte[] byteArray = (byte[]) value;
        // An empty array is the entity's default value, so nothing is deserialized or indexed for
        // it.
        if (byteArray.length > 0) {
            List<CommandExecutionArguments> list = (List<CommandExecutionArguments>) SerializationUtils.deserialize(byteArray);
            for (CommandExecutionArguments commandExecutionArguments : list) {
                for (String argumentValue : commandExecutionArguments.getArguments().values()) {
                    // Every value goes under this one fixed field name, whatever name is passed
                    // in, and the map keys are not indexed.
                    luceneOptions.addFieldToDocument("commandExecutionArguments.arguments", argumentValue, document);
                }
            }
        }
    }

    @Override
    public String objectToString(Object object) {
        return object.toString();
    }
}
