/*
 * Carries a data source definition between REST clients and the server as XML or JSON. The name is
 * an attribute of the dataSource element, the other values are child elements, and the script
 * parameter values sit in a nested list. The type appears three ways: as text, as a UUID and as a
 * full DataSourceType object.
 */
package com.soltevo.wfa.rs.datasource.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * A data source: a remote system whose data an acquisition copies into a scheme of the cache.
 * The password is read from requests and never returned.
 */
@XmlRootElement(name = "dataSource")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "dataSource")
@Data
public class DataSource {

    @XmlAttribute
    @ApiModelProperty(value = "Name of the data source.")
    private String name;

    @XmlElement
    @ApiModelProperty(value = "Product type, version, driver and script language of the data source type.")
    private String type;

    @XmlElement
    @ApiModelProperty(value = "UUID of the data source type.")
    private String typeUuid;

    @XmlElement
    @ApiModelProperty(value = "The data source type.")
    private DataSourceType dataSourceType;

    @XmlElement
    @ApiModelProperty(value = "Name of the scheme the data source is acquired into.")
    private String schema;

    @XmlElement
    @ApiModelProperty(value = "Host name or IP address of the data source.")
    private String ip;

    /**
     * Primitive int, so an omitted port reads as 0.
     */
    @XmlElement
    @ApiModelProperty(value = "Port of the data source.")
    private int port;

    @XmlElement
    @ApiModelProperty(value = "Name of the database to read.")
    private String databaseName;

    @XmlElement
    @ApiModelProperty(value = "User name on the data source.")
    private String userName;

    @XmlElement
    @ApiModelProperty(value = "Password on the data source; only read from requests.")
    private String password;

    /**
     * Primitive int, so an omitted interval reads as 0, the low end of the documented range; the
     * high end of 1440 minutes is one day.
     */
    @XmlElement
    @ApiModelProperty(value = "Acquisition interval in minutes, 0 to 1440.")
    private int interval;

    @XmlElement
    @ApiModelProperty(value = "Timeout in minutes of a script data source.")
    private int timeout;

    /**
     * Starts empty, so an omitted parameters element leaves an empty list, not null. Each entry
     * pairs a parameter name of the data source type with its value.
     */
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    @JsonProperty(value = "parameters")
    @ApiModelProperty(value = "Values of the script parameters of the data source type.")
    private List<DataSourceParameter> parameters = new ArrayList<>();

    /**
     * Links go into XML only; JSON skips them.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;
}
