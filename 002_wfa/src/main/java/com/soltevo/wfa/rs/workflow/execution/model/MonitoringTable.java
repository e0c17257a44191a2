/*
 * Carries a workflow monitoring table in a form that JAXB and Jackson can write. It holds a
 * command list, rows as maps from column key to a cell value of type T, and two alias lookups
 * flattened from maps into key/value pairs. Two transform overloads copy the same four parts into
 * a new instance, one from the engine table and one from the UI domain table. Neither reads or
 * changes the instance it is called on. Both pass the alias maps through the private converter.
 */
package com.soltevo.wfa.rs.workflow.execution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.jaxb.JAXBCustomMapAdaptor;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "monitoring_table")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "monitoringtable")
@Data
public class MonitoringTable<T> {
    @XmlElement(name = "command")
    @XmlElementWrapper(name = "commands")
    @JsonProperty("commands")
    private List<String> commands = new ArrayList<>();

    @XmlElement(name = "workflowExecutionRow")
    @XmlElementWrapper(name = "workflowExecutionRows")
    @JsonProperty("workflowExecutionRows")
    @XmlJavaTypeAdapter(value = JAXBCustomMapAdaptor.class)
    private List<Map<String, T>> workflowExecutionRows = new ArrayList<>();

    @XmlElement(name = "aliasByCommandUuid")
    @XmlElementWrapper(name = "aliasesByCommandUuid")
    @JsonProperty("aliasesByCommandUuid")
    private List<KeyAndValuePair> aliasesByCommandUuid;

    @XmlElement(name = "aliasByChildWorkflowUuid")
    @XmlElementWrapper(name = "aliasesByChildWorkflowUuid")
    @JsonProperty("aliasesByChildWorkflowUuid")
    private List<KeyAndValuePair> aliasesByChildWorkflowUuid;



    /**
     * The result is a raw MonitoringTable, so rows of any value type are accepted without a
     * compile-time check. The setter stores the rows list exactly as getRows returns it.
     */
    public MonitoringTable transform(com.soltevo.wfa.engine.monitoring.model.table.MonitoringTable monitoringTableEngine){
        MonitoringTable monitoringTable = new MonitoringTable();
        monitoringTable.setCommands(monitoringTableEngine.getCommands());
        monitoringTable.setAliasesByChildWorkflowUuid(convertMapToKeyAndValuePairs(monitoringTableEngine.getAliasesByChildWorkflowUuid()));
        monitoringTable.setAliasesByCommandUuid(convertMapToKeyAndValuePairs(monitoringTableEngine.getAliasesByCommandUuid()));
        monitoringTable.setWorkflowExecutionRows(monitoringTableEngine.getRows());
        return monitoringTable;
    }

    public MonitoringTable transform(com.soltevo.wfa.ui.domain.workflow.monitoring.MonitoringTable monitoringTableEngine) {
        MonitoringTable monitoringTable = new MonitoringTable();
        monitoringTable.setCommands(monitoringTableEngine.getCommands());
        monitoringTable.setAliasesByChildWorkflowUuid(convertMapToKeyAndValuePairs(monitoringTableEngine.getAliasesByChildWorkflowUuid()));
        monitoringTable.setAliasesByCommandUuid(convertMapToKeyAndValuePairs(monitoringTableEngine.getAliasesByCommandUuid()));
        monitoringTable.setWorkflowExecutionRows(monitoringTableEngine.getRows());
        return monitoringTable;
    }

    /**
     * Builds one pair per entry, in the map's iteration order. An empty map gives an empty list,
     * and a null map throws NullPointerException.
     */
    private List<KeyAndValuePair> convertMapToKeyAndValuePairs(Map<String,String> map){
        List<KeyAndValuePair> keyAndValuePairs = new ArrayList<>();
        for(Map.Entry<String,String> entry : map.entrySet()){
            KeyAndValuePair kv = new KeyAndValuePair();
            kv.setKey(entry.getKey());
            kv.setValue(entry.getValue());
            keyAndValuePairs.add(kv);
        }
        return keyAndValuePairs;
    }
}
