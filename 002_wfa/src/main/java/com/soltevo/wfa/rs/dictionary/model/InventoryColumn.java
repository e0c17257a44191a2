/*
 * Pairs a column name with its dictionary entry property so an inventory column can be sent over
 * REST as XML or JSON. convertFromDb maps the persistence-side column of the same simple name into
 * this form.
 */
package com.soltevo.wfa.rs.dictionary.model;

import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryPropertyDetail;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "inventoryColumn")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InventoryColumn {

    @XmlElement
    private String columnName;

    @XmlElement
    private DictionaryEntryPropertyDetail dictionaryEntryProperty;

    /**
     * The domain type is fully qualified because it shares this class's name; unlike
     * CacheTableRepresentation, the property converter here is built with no services.
     */
    public InventoryColumn convertFromDb(com.soltevo.wfa.ui.domain.inventory.InventoryColumn inventoryColumnDb) {
        return new InventoryColumn(inventoryColumnDb.getColumnName(),
                new WorkflowConverter().fromEntity(inventoryColumnDb.getDictionaryEntryProperty()));
    }
}
