/*
 * Carries one inventory result set over REST: column descriptions, rows of key/value pairs, and a
 * record count. convertFromDb builds it from the domain inventory data by delegating each column
 * to InventoryColumn.convertFromDb and flattening each row map into an InventoryData.
 */
package com.soltevo.wfa.rs.dictionary.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.rs.model.KeyAndValuePair;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.stream.Collectors;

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
@ApiModel(value = "inventoryDataRepresentation")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InventoryDataRepresentation {

  @XmlElement(name = "inventoryColumn")
  @XmlElementWrapper(name = "inventoryColumns")
  @JsonProperty(value = "inventoryColumns")
  private List<InventoryColumn> inventoryColumns;

  @XmlElement(name = "data")
  @XmlElementWrapper(name = "data")
  @JsonProperty(value = "data")
  private List<InventoryData> data;

  /**
   * Primitive long, so an instance from the no-arg constructor reports 0 until it is set.
   */
  @XmlElement
  private long totalRecords;

  /**
   * Each row map becomes one InventoryData with one pair per entry, in the map's iteration order;
   * for example, a row with two entries gives two pairs. totalRecords is copied from the domain
   * object rather than counted from the rows, so it can differ from the size of data.
   */
  public InventoryDataRepresentation convertFromDb(com.soltevo.wfa.ui.domain.inventory.InventoryData inventoryDataDb) {
    return new InventoryDataRepresentation(
        inventoryDataDb.getInventoryColumns().stream().map(inventoryColumn -> new InventoryColumn().convertFromDb(inventoryColumn)).collect(Collectors.toList()),
        inventoryDataDb.getData().stream().map(dataSource -> new InventoryData(dataSource.entrySet().stream()
                .map(dataSourceMap -> new KeyAndValuePair(dataSourceMap.getKey(), dataSourceMap.getValue())).collect(Collectors.toList())))
                .collect(Collectors.toList()), inventoryDataDb.getTotalRecords()
    );
  }
}
