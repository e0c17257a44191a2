/*
 * REST model of a cache query, bound to XML by JAXB through its fields and to JSON by Jackson,
 * with Lombok generating accessors, equals and hashCode. The uuid is both an XML attribute and the
 * resource id that RESTEasy links are built from. The rest field carries those discovered links in
 * XML, and Jackson skips it.
 */
package com.soltevo.wfa.rs.cachequery.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.rs.datasource.model.DataSourceType;
import com.soltevo.wfa.rs.workflow.detail.module.DictionaryEntryDetail;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;
import org.jboss.resteasy.links.ResourceID;

/**
 * A cache query: the SQL that fills one dictionary entry's cache table from the data source types it reads.
 */
@XmlRootElement(name = "cacheQuery")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "cacheQuery")
@Data
public class CacheQueryRepresentation {

    /**
     * Numeric database id written as an element; links name the resource by uuid instead.
     */
    @XmlElement
    private int id;

    @XmlAttribute
    @ResourceID
    @ApiModelProperty(value = "UUID that uniquely identifies the cache query.")
    private String uuid;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    @ApiModelProperty(value = "SQL of the cache query.")
    private String query;

    @XmlElement
    @ApiModelProperty(value = "Dictionary entry whose cache table the query fills.")
    private DictionaryEntryDetail dictionaryEntryDetail;

    /**
     * In XML each type is one dataSourceType element inside a dataSourceTypes wrapper; JSON writes
     * a plain array under dataSourceTypes. Being a Set, repeated types collapse according to
     * DataSourceType equality.
     */
    @XmlElement(name = "dataSourceType")
    @XmlElementWrapper(name = "dataSourceTypes")
    @JsonProperty(value = "dataSourceTypes")
    @ApiModelProperty(value = "Data source types the query reads.")
    private Set<DataSourceType> dataSourceTypes;

    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private Certification certification;

    @XmlElement
    @ApiModelProperty(value = "Entity version of the cache query.")
    private String version;

    /**
     * Left out of JSON when null, so an unlocked query has no lockedBy key; JAXB also omits null
     * elements.
     */
    @XmlElement
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String lockedBy;

    @XmlElement
    private String updatedBy;

    /**
     * XML passes the date through JAXBCustomDateAdapter, while Jackson uses its own date handling.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * Filled by RESTEasy link injection and written under the root element its type declares; JSON
     * never shows it.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
