/*
 * Pairs a cache query representation with a data source type in one request body. JAXB binds the
 * two fields directly because access is by field, and Jackson omits either field from JSON output
 * when it is null.
 */
package com.soltevo.wfa.rs.cachequery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.rs.datasource.model.DataSourceType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok supplies the no-argument constructor that JAXB and Jackson need to build the object. It
 * also supplies an all-arguments constructor taking the fields in declaration order, plus equals,
 * hashCode and toString over both fields.
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CacheQueryTestRequest
{
    @XmlElement
    private CacheQueryRepresentation cacheQueryRepresentation;

    @XmlElement
    private DataSourceType dataSourceType;

    public CacheQueryRepresentation getCacheQueryRepresentation()
    {
        return this.cacheQueryRepresentation;
    }

    public DataSourceType getDataSourceType()
    {
        return this.dataSourceType;
    }

    public void setCacheQueryRepresentation(CacheQueryRepresentation cacheQueryRepresentation)
    {
        this.cacheQueryRepresentation = cacheQueryRepresentation;
    }

    public void setDataSourceType(DataSourceType dataSourceType)
    {
        this.dataSourceType = dataSourceType;
    }
}
