package com.soltevo.wfa.engine.workflow;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A return parameter the execution reports, the value an expression resolved at the end of planning.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_return_parameter")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ReturnParameter extends NamedValue {

    public ReturnParameter() {
    }

    public ReturnParameter(String name, String value) {
        super(name, value, null);
    }

    public ReturnParameter(String name, String value, String description) {
        super(name, value, description);
    }
}
