/*
 * Holds one inventory row as a list of key/value pairs for XML and JSON output.
 */
package com.soltevo.wfa.rs.dictionary.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "inventoryData")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InventoryData {

    /**
     * In XML the pairs sit inside an inventoryData_list wrapper, each as an inventoryData element;
     * in JSON they form an array under the inventoryData key.
     */
    @XmlElement(name = "inventoryData")
    @XmlElementWrapper(name = "inventoryData_list")
    @JsonProperty(value = "inventoryData")
    public List<KeyAndValuePair> inventoryData;
}
