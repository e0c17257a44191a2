/*
 * Models one row of a workflow's detail as an id, a list of command details, and loop and
 * execution-condition settings; JAXB binds these by field, and Lombok supplies the accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.search.annotations.IndexedEmbedded;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "workflowRow")
@Data
@NoArgsConstructor
public class WorkflowRow {
    
    @XmlElement
    private int id;
    
    @XmlElement(name="command-detail")
    @XmlElementWrapper(name="command-details")
    @IndexedEmbedded
    private List<CommandDetails> commandDetailsList = new ArrayList<>();
    
    @XmlElement(name="rowLoopInfo")
    private RowLoopInfo rowLoopInfo;
    
    @XmlElement(name="executionCondition")
    private ExecutionCondition executionCondition;

    /**
     * Assigns the list directly and replaces the empty default, so a null argument leaves the
     * field null and the caller's list is shared.
     */
    public WorkflowRow(int id, List<CommandDetails> commandDetailsList, RowLoopInfo rowLoopInfo,
            ExecutionCondition executionCondition) {
        this.id = id;
        this.commandDetailsList = commandDetailsList;
        this.rowLoopInfo = rowLoopInfo;
        this.executionCondition = executionCondition;
    }
}
