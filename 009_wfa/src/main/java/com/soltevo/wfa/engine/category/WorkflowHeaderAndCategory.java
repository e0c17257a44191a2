package com.soltevo.wfa.engine.category;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Model object holding a workflow header together with its category.
 * <p>
 * This object is used to model the retrieved selected data and map it to corresponding Java items.
 * </p>
 *
 */
@Entity
public class WorkflowHeaderAndCategory{

    /**
     * compositeId, not workflowId, is the entity identity, so two rows sharing a workflowId still
     * count as separate entities.
     */
    @Id
    public String compositeId;

    public int workflowId;

    public String workflowUuid;

    public String workflowName;

    public String description;

    public Boolean readyForProduction;

    public String updatedBy;

    public String lockedBy;

    public Date updatedOn;

    public String certification;

    public String categoryName;

    public String categoryIcon;

    public String schemeNames;
}
