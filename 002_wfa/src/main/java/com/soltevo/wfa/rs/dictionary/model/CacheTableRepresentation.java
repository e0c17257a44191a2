/*
 * Wraps a cache table's create-table command and its dictionary entry in an object that serialises
 * to XML and JSON. transformToUI reads both values from a CacheTable and returns a new instance;
 * the dictionary entry goes through a WorkflowConverter, which needs the supplied DAO and scheme
 * facade.
 */
package com.soltevo.wfa.rs.dictionary.model;

import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryDetail;
import com.soltevo.wfa.rs.workflow.utils.WorkflowConverter;
import com.soltevo.wfa.ui.SchemeFacade;
import com.soltevo.wfa.ui.domain.cache.CacheTable;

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
@ApiModel(value = "cacheTableRepresentation")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheTableRepresentation {

    @XmlElement
    private String createTableCommand;

    @XmlElement
    private DictionaryEntryDetail dictionaryEntryDetail;

    /**
     * Uses none of this instance's fields and always returns a fresh object, so it can be called
     * on an empty instance.
     */
    public CacheTableRepresentation transformToUI(CacheTable cacheTable, DictionaryDao dictionaryDao, SchemeFacade schemeFacade ) {
        CacheTableRepresentation cacheTableRepresentation = new CacheTableRepresentation();

        cacheTableRepresentation.setCreateTableCommand(cacheTable.getCreateTableCommand());
        // The converter is built per call from the two passed-in services, so callers must supply
        // a DictionaryDao and SchemeFacade.
        cacheTableRepresentation.setDictionaryEntryDetail(new WorkflowConverter(dictionaryDao, schemeFacade).fromEntity(cacheTable.getDictionaryEntry()));

        return cacheTableRepresentation;

    }
}
