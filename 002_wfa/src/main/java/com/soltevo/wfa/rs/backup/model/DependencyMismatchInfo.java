/*
 * Reports whether a pack dependency is satisfied, carrying the mismatch kind as a string plus
 * REST-level details of the expected and the provided pack. Instances are normally built through
 * convert, which turns domain packs into REST Pack models using a PackDao.
 */
package com.soltevo.wfa.rs.backup.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.packs.DependencyMismatchType;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.pack.model.Pack;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "dependency_mismatch_info")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "dependencyMismatchInfo")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DependencyMismatchInfo {

    /**
     * Ignores this instance's state and returns a new object, passing values in field declaration
     * order (dependencyMet, type, expected, provided); the enum is stored by its constant name, so
     * a null mismatch type throws NullPointerException, and each pack goes through a fresh Pack's
     * convert with the same packDao.
     */
    public DependencyMismatchInfo convert(boolean dependencyMet, DependencyMismatchType dependencyMismatchType, com.soltevo.wfa.packs.Pack expectedPackDetails, com.soltevo.wfa.packs.Pack providedPackDetails, PackDao packDao) {
        return new DependencyMismatchInfo(
            dependencyMet,
            dependencyMismatchType.name(),
            new Pack().convert(expectedPackDetails, packDao),
            new Pack().convert(providedPackDetails, packDao)
        );
    }

    @XmlElement(name = "dependencyMet")
    @JsonProperty("dependencyMet")
    private boolean dependencyMet;

    @XmlElement(name = "dependencyMismatchType")
    @JsonProperty("dependencyMismatchType")
    private String dependencyMismatchType;

    @XmlElement(name = "expectedPackDetails")
    @JsonProperty("expectedPackDetails")
    private Pack expectedPackDetails;

    @XmlElement(name = "providedPackDetails")
    @JsonProperty("providedPackDetails")
    private Pack providedPackDetails;
}
