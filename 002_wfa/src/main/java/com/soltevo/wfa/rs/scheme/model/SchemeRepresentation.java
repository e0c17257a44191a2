/*
 * Exposes a scheme as an XML/JSON transport object and maps data between it and the Scheme entity.
 * The constructor fills the representation from a Scheme: it copies ordinary properties
 * generically, then sets four typed properties by hand. convert does the reverse, building a fresh
 * Scheme from a given representation field by field. With JAXB field access, every field below is
 * marshalled, and uuid is written as an attribute rather than an element.
 */
package com.soltevo.wfa.rs.scheme.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeType;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlRootElement()
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemeRepresentation {

    @XmlElement
    private int id;

    @XmlElement
    private String name;

    @XmlElement
    private String prettyName;

    @XmlElement
    private String description;

    /**
     * Defaults to READ_ONLY when an instance is built through the no-arg constructor, such as from
     * a request body that omits schemeType.
     */
    @XmlElement
    private SchemeType schemeType = SchemeType.READ_ONLY;

    @XmlAttribute
    private String uuid;

    @XmlElement
    private Certification certification;

    @XmlElement
    private Version version;

    @XmlElement
    private String updatedBy;

    /**
     * JSON output drops this property when it is null.
     */
    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String lockedBy;

    /**
     * The adapter sets the textual date format used when marshalling to and from XML.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    @XmlElement
    private boolean toBeReset;

    /**
     * The four named properties are the ones assigned explicitly afterwards. For example, version
     * is wrapped from the entity's version object rather than copied as is.
     */
    public SchemeRepresentation(Scheme schemeDb) {

        RestUtils.beanCopy(
                schemeDb,
                this,
                SetUtils.asSet("schemeType", "version", "certification", "updatedOn")
        );

        this.version = new Version(schemeDb.getVersionObject());
        this.certification = schemeDb.getCertification();
        this.schemeType = schemeDb.getSchemeType();
        this.updatedOn = schemeDb.getUpdatedOn();
    }
    
    /**
     * Reads only from the argument, never from this instance. The resulting Scheme gets no
     * updatedOn. getVersion() must be non-null here, or the call throws a NullPointerException.
     */
    public Scheme convert(SchemeRepresentation schemeRepresentation) {
        Scheme scheme = new Scheme();

        scheme.setId(schemeRepresentation.getId());
        scheme.setName(schemeRepresentation.getName());
        scheme.setPrettyName(schemeRepresentation.getPrettyName());
        scheme.setDescription(schemeRepresentation.getDescription());
        scheme.setSchemeType(schemeRepresentation.getSchemeType());
        scheme.setCertification(schemeRepresentation.getCertification());
        scheme.setUuid(schemeRepresentation.getUuid());
        // The nested Version is flattened back to its string form for the entity.
        scheme.setVersion(schemeRepresentation.getVersion().getVersionString());
        scheme.setUpdatedBy(schemeRepresentation.getUpdatedBy());
        scheme.setLockedBy(schemeRepresentation.getLockedBy());
        scheme.setToBeReset(schemeRepresentation.isToBeReset());

        return scheme;
    }
}
