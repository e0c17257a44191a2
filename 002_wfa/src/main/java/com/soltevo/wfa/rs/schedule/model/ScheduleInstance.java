/*
 * Carries one schedule instance for the REST layer. JAXB serializes it to XML through field
 * access, and Jackson serializes it to JSON with null fields left out. Lombok generates the
 * accessors and the empty and all-field constructors. The hand-written constructor fills the model
 * from a ScheduleAssociation plus a schedule name and workflow UUID supplied by the caller, and
 * flattens the association's user-input map into key/value pairs. That constructor leaves the
 * update fields, the next-execution field and the link holder unset, so they stay null and are
 * dropped from JSON unless set later.
 */
package com.soltevo.wfa.rs.schedule.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.job.model.ScheduleAssociation;
import com.soltevo.wfa.rs.NoBodySupported;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "scheduleInstance")
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoBodySupported
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduleInstance{

    /**
     * Written as an XML attribute of the root element rather than as a child element.
     */
    @XmlAttribute
    @ApiModelProperty("Schedule instance Id.")
    private Integer id;

    @ApiModelProperty("Name of the schedule.")
    private String scheduleName;

    @ApiModelProperty("Schedule Id.")
    private Integer scheduleId;

    @ApiModelProperty("Name of the workflow that is associated with the schedule instance.")
    private String workflowName;

    @ApiModelProperty("UUID of the workflow.")
    private String workflowUuid;

    /**
     * In XML the list is wrapped in one userInputValues element, with a userInputEntry element for
     * each pair; JSON uses the same userInputValues key.
     */
    @XmlElement(name="userInputEntry")
    @XmlElementWrapper(name="userInputValues")
    @JsonProperty("userInputValues")
    @ApiModelProperty("User inputs for the workflow.")
    private List<KeyAndValuePair> userInputs;

    @ApiModelProperty("Execution comment for the workflow execution.")
    private String executionComment;

    @ApiModelProperty("Status of the schedule instance. Possible values are: ACTIVE and SUSPENDED.")
    private String status;

    @XmlElement(name="updatedBy")
    private String updatedBy;

    @XmlElement(name="updatedAt")
    private Long updatedAt;

    @XmlElement(name="nextExecutionAt")
    private String nextExecutionAt;

    /**
     * Link holder emitted as a referenced XML element; Jackson ignores it, so JSON output carries
     * no links.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * The schedule id is read from the association's nested schedule info, and the status is
     * stored as its toString form.
     */
    public ScheduleInstance(ScheduleAssociation scheduleAssociation, String scheduleName, String workflowUuid) {
        this.id = scheduleAssociation.getId();
        this.scheduleName = scheduleName;
        this.scheduleId = scheduleAssociation.getScheduleInfo().getId();
        this.workflowName = scheduleAssociation.getWorkflowName();
        this.workflowUuid = workflowUuid;
        this.userInputs = convert(scheduleAssociation.getUserInputsMap());
        this.executionComment = scheduleAssociation.getExecutionComment();
        this.status = scheduleAssociation.getStatus().toString();
    }

    /**
     * Copies each map entry into a new pair in the map's iteration order. An empty map gives an
     * empty list, and a null map throws NullPointerException at entrySet.
     */
    private List<KeyAndValuePair> convert(Map<String, String> userInputs) {
        List<KeyAndValuePair> userInputValues = new ArrayList<>();
        for(Map.Entry<String, String> entry : userInputs.entrySet()) {
            KeyAndValuePair kv = new KeyAndValuePair();
            kv.setKey(entry.getKey());
            kv.setValue(entry.getValue());
            userInputValues.add(kv);
        }
        return userInputValues;
    }
}
