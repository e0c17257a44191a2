/*
 * Stores an expression-typed property value in the shared single table, keeping the expression
 * text in the inherited value field. When XML unmarshalling ends, afterUnmarshal moves the XML
 * property reference into the persisted field.
 */
package com.soltevo.wfa.engine.workflow.simple;

import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;

import javax.persistence.Entity;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * DefineObjectPropertyValue for an EXPRESSION attribute.
 */
@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ExpressionValue extends DefineObjectPropertyValue {

    public ExpressionValue() {
    }

    /**
     * Example: new ExpressionValue(p, "a+b") sets p as the property and "a+b" as the value.
     */
    public ExpressionValue(DictionaryEntryProperty dictionaryEntryProperty, String expression) {
        super(dictionaryEntryProperty);
        setValue(expression);
    }

    // this method is called at the end of the unmarshalling
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB calls this callback by its signature. Without it, the dictionary entry property
        // read from XML stays null.
        setPropertyAfterMarshal();
    }
}
