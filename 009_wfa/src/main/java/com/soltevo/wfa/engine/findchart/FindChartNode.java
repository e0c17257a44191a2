/*
 * Abstract base of every find-chart node, mapped to one table with a string "type" discriminator
 * column and to XML with the four listed subclasses. It supplies a generated id that is hidden
 * from XML and a type name, and each subclass lists its successor nodes through getChildren.
 */
package com.soltevo.wfa.engine.findchart;

import java.util.List;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({DefineNode.class, ErrorNode.class, FinderNode.class, ReturnNode.class})
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(catalog = "wfa")
@Entity
public abstract class FindChartNode {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    // Simple class name, e.g. "FinderNode", used by the evaluator's unknown-type error and
    // DefineNode's toString.
    public String getType() {
        return this.getClass().getSimpleName();
    }
    public abstract List<FindChartNode> getChildren();
}
