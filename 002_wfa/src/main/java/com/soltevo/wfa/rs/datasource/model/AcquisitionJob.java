package com.soltevo.wfa.rs.datasource.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Abstraction for acquisition job.
 */
@Data
@XmlRootElement(name = "acquisitionJob")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "acquisitionJob")
public class AcquisitionJob {
    /**
     * JAXB takes this String as the object's XML identifier, which references elsewhere in the
     * same document can point to, so each jobId must be unique within one marshalled document.
     */
    @XmlID
    @XmlAttribute
    @ApiModelProperty(value = "Acquisition job Id.")
    private String jobId;

    @XmlElement
    @ApiModelProperty(value = "Acquisition job status.")
    private AcquisitionJobStatus jobStatus;

    /**
     * The full data source is embedded as a nested element, not referenced by id.
     */
    @XmlElement
    @ApiModelProperty(value = "The data source against which the acquisition job is performed.")
    private DataSource dataSource;

    /**
     * Constructor having all fields as parameters.
     * @param jobId Job Id.
     *
     * @param jobStatus Job status.
     * @param dataSource The data source against which the acquisition job is performed.
     */
    public AcquisitionJob(String jobId, AcquisitionJobStatus jobStatus,
            DataSource dataSource) {
        // Values are stored as given with no null checks; the Lombok setters can replace them
        // later.
        this.jobId = jobId;
        this.jobStatus = jobStatus;
        this.dataSource = dataSource;
    }

    /**
     * Default Constructor used for XML marshalling.
     */
	public AcquisitionJob() {
	}
}
