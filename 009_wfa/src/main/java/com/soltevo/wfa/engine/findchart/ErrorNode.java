/*
 * Stores a find chart leaf that carries an error message of up to 1024 characters. It is mapped as
 * a subtype entity of FindChartNode and written to XML with errorMessage as an attribute.
 */
package com.soltevo.wfa.engine.findchart;

import java.util.Collections;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A leaf of a find chart: reaching it fails the planning with its (resolved) error message.
 */
@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ErrorNode extends FindChartNode {

    @Column(length = 1024)
    @XmlAttribute
    private String errorMessage;

    public ErrorNode() {
    }

    public ErrorNode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the immutable empty list from Collections, so a walk over children stops here.
     * Adding to the returned list throws UnsupportedOperationException.
     */
    @Override
    public List<FindChartNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "ErrorNode{id=" + getId() + ", errorMessage='" + errorMessage + "'}";
    }
}
