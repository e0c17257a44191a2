/*
 * Holds general system settings (reservation behaviour, workflow job limits, several boolean
 * flags, enabled schemes and an ordered set of script languages) for XML and JSON. The transform
 * method builds a fresh instance from engine objects and copies the reservation and job settings
 * into the REST types of the same names.
 */
package com.soltevo.wfa.rs.system.model.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.entity.ScriptLanguage;

import io.swagger.annotations.ApiModel;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "other_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("otherConfiguration")
public @Data @NoArgsConstructor @AllArgsConstructor class OtherConfiguration {

    @XmlElement(name = "reservation")
    @JsonProperty("reservation")
    private ReservationConfiguration reservation;

    @XmlElement(name = "immediateReservationPurge")
    @JsonProperty("immediateReservationPurge")
    private boolean immediateReservationPurge;

    @XmlElement(name = "workflowJobConfig")
    @JsonProperty("workflowJobConfig")
    private WorkflowJobConfig workflowJobConfig;

    @XmlElement(name = "updateVersionPromptEnabled")
    @JsonProperty("updateVersionPromptEnabled")
    private boolean updateVersionPromptEnabled;

    @XmlElement(name = "sqlFormattingEnabled")
    @JsonProperty("sqlFormattingEnabled")
    private boolean sqlFormattingEnabled;

    /**
     * In XML each scheme is an enabledScheme element inside an enabledSchemes wrapper, while JSON
     * uses a single array named enabledSchemes.
     */
    @XmlElement(name = "enabledScheme")
    @XmlElementWrapper(name = "enabledSchemes")
    @JsonProperty("enabledSchemes")
    private Set<String> enabledSchemes;

    @XmlElement(name = "commandLanguagePriorityOrder")
    @XmlElementWrapper(name = "commandLanguagePriorityOrders")
    @JsonProperty("commandLanguagePriorityOrders")
    private LinkedHashSet<ScriptLanguage> commandLanguagePriorityOrder;

    /**
     * Every object argument except enabledSchemes is dereferenced, so a null reservation config,
     * job config or language set throws NullPointerException. The receiving instance is left
     * untouched.
     */
    public OtherConfiguration transform(com.soltevo.wfa.engine.reservations.ReservationConfiguration reservationConfiguration,
                                        boolean immediateReservationPurgeEnabled,
                                        boolean updateVersionPromptEnabled,
                                        com.soltevo.wfa.engine.job.WorkflowJobConfig workflowJobConfig,
                                        boolean sqlFormattingEnabled,
                                        Set<String> enabledSchemes,
                                        Set<ScriptLanguage> defaultLanguageList){

        OtherConfiguration otherConfiguration = new OtherConfiguration();

        // Values go into the REST types by position, so the argument order must match their
        // constructors. The engine objects themselves are not kept.
        otherConfiguration.setReservation(new ReservationConfiguration(
                reservationConfiguration.isEnable(),
                reservationConfiguration.getReservationExpirationInHours(),
                reservationConfiguration.getFailedReservationExpirationInDays()));

        otherConfiguration.setWorkflowJobConfig(
                new WorkflowJobConfig(
                        workflowJobConfig.isAllowOperatorsToApproveWorkflows(),
                        workflowJobConfig.getObsoleteInterval(),
                        workflowJobConfig.getFinderMaxResults(),
                        workflowJobConfig.getWorkflowJobExecutionMaxRecords()));

        // The copy keeps the source set's iteration order: a LinkedHashSet holding A then B keeps
        // A first, but a HashSet source gives whatever order it iterates in.
        otherConfiguration.setCommandLanguagePriorityOrder(new LinkedHashSet<>(defaultLanguageList));
        // Unlike the language set, this set is stored by reference, so later changes to the
        // caller's set show through.
        otherConfiguration.setEnabledSchemes(enabledSchemes);
        otherConfiguration.setImmediateReservationPurge(immediateReservationPurgeEnabled);
        otherConfiguration.setSqlFormattingEnabled(sqlFormattingEnabled);
        otherConfiguration.setUpdateVersionPromptEnabled(updateVersionPromptEnabled);

        return otherConfiguration;
    }
}
