package com.soltevo.wfa.engine.workflow;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A named constant of a workflow, an expression registered as a variable when it is first used.
 */
@Entity
@Table(catalog = "wfa", name = "workflow_constant")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class WorkflowConstant extends NamedValue {

    public WorkflowConstant() {
    }

    public WorkflowConstant(String name, String value) {
        super(name, value, null);
    }

    public WorkflowConstant(String name, String value, String description) {
        super(name, value, description);
    }
}
