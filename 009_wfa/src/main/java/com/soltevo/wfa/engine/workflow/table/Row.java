/*
 * Persists one row of a TabularWorkflow as a JPA entity and maps it to XML by field, in
 * alphabetical order. A row holds an optional loop description, an ordered list of command details
 * and an execution condition, and all three cascade with the row, so saving or deleting the row
 * saves or deletes them too. The loop description is stored in a set but read and written as a
 * single value. Equality and hashing are based on content and ignore the database id.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.engine.workflow.simple.AlwaysCondition;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.ExecutionCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * Represents a single row in a {@link TabularWorkflow}.
 *
 */
@Entity
@Table(catalog = "wfa", name = "workflow_row")
@XmlType()
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(value = XmlAccessOrder.ALPHABETICAL)
public class Row {

    /**
     * Generated by the database on insert, so a new row keeps 0 until it is persisted; it is
     * neither written to nor read from XML.
     */
    @Id
    @GeneratedValue
    @XmlTransient
    private int                         id;

    /**
     * Kept as a set, though the accessors allow at most one element; with orphan removal, an
     * element dropped from this set is deleted from the loop info table.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    // this join column goes into the RowLoopInfo table and points back to this row.
    @JoinColumn(name = "workflow_row_id")
    @XmlElement(name = "row-loop-info")
    @IndexedEmbedded()
    // get copied to index
    private Set<RowLoopInfo>         rowLoopInfo = new HashSet<RowLoopInfo>();

    /**
     * The position column stores each element's list index, so command details reload in the order
     * they were saved; the SELECT fetch mode loads them in a separate query rather than a join.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    // this join column goes into the CommandDetails table and points back to this row.
    @JoinColumn(name = "workflow_row_id")
    @IndexColumn(name = "position")
    @XmlElement(name = "command-detail")
    @XmlElementWrapper(name = "command-details")
    @IndexedEmbedded()
    // get copied to index
    private List<CommandDetails>     commandDetailsList = new ArrayList<CommandDetails>();

    /**
     * Defaults to an AlwaysCondition, so a new row never starts with a null condition. For the
     * search index, the bridge adds one value per function call found in an ExpressionCondition:
     * "a(x) and b (y)" gives "a" and "b". Other condition types add nothing.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "workflow_execution_condition_id")
    @XmlElement(name = "execution-condition")
    @Field()
    @FieldBridge(impl = ExecutionConditionFunctionNamesBridge.class)
    private ExecutionCondition       executionCondition = new AlwaysCondition();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * returns the head RowLoopInfo - null if it isn't there.
     * 
     * @return the head RowLoopInfo or null
     */
    public RowLoopInfo getRowLoopInfo() {
        // Returns the set's first element from its iterator, which is the only one as long as the
        // set is filled through setRowLoopInfo; a null or empty set gives null.
        RowLoopInfo info = null;
        if (rowLoopInfo != null && !rowLoopInfo.isEmpty()) {
            info = rowLoopInfo.iterator().next();
        }
        return info;
    }

    public void setRowLoopInfo(RowLoopInfo info) {
        // Clears the existing set instead of replacing it, so the mapped collection stays the same
        // and orphan removal deletes the old loop info; passing null leaves the row without a
        // loop.
        rowLoopInfo.clear();
        if (info != null) {
            rowLoopInfo.add(info);
        }
    }

    public List<CommandDetails> getCommandDetailsList() {
        return commandDetailsList;
    }

    public void setCommandDetailsList(List<CommandDetails> commandDetailsList) {
        this.commandDetailsList = commandDetailsList;
    }

    public ExecutionCondition getExecutionCondition() {
        return executionCondition;
    }

    public void setExecutionCondition(ExecutionCondition executionCondition) {
        this.executionCondition = executionCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Row row = (Row) o;

        // The id is left out, so a persisted row and an unsaved copy with the same content are
        // equal; loop infos are compared through RowLoopInfo.equals by the set.
        if (commandDetailsList != null
                ? !commandDetailsList.equals(row.commandDetailsList)
                : row.commandDetailsList != null) {
            return false;
        }
        if (executionCondition != null
                ? !executionCondition.equals(row.executionCondition)
                : row.executionCondition != null) {
            return false;
        }
        if (rowLoopInfo != null
                ? !rowLoopInfo.equals(row.rowLoopInfo)
                : row.rowLoopInfo != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; an empty set (hash 0), an empty list (hash 1) and a null
        // condition give 31 * (31 * 0 + 1) + 0 = 31.
        int result = rowLoopInfo != null ? rowLoopInfo.hashCode() : 0;
        result = 31 * result + (commandDetailsList != null ? commandDetailsList.hashCode() : 0);
        result = 31 * result + (executionCondition != null ? executionCondition.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Row{"
            + "id="
            + id
            + ", rowLoopInfo="
            + rowLoopInfo
            + ", commandDetailsList="
            + commandDetailsList
            + ", executionCondition="
            + executionCondition
            + '}';
    }
}
