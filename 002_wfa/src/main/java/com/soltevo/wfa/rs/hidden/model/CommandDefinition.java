/*
 * Holds the XML/JSON representation of a command definition, with Lombok @Data generating its
 * accessors. The converting constructor copies matching simple properties from the persisted
 * command definition with beanCopy. It then wraps each parameter, parameter mapping and
 * implementation in its API type, keeping their order, and finally sets the API Version. The
 * no-argument constructor serves unmarshalling.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.command.model.CommandType;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.util.RestUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CommandDefinition {
    @XmlElement private String name;
    @XmlElement private String description;
    @XmlElement private String reservationScript;
    @XmlElement private String congruenceTest;
    @XmlElement private String stringRepresentation;
    @XmlElement private String reservationRepresentation;
    /**
     * In XML each item is a "parameter" element inside a "parameters" wrapper, and in JSON the
     * list is named "parameters". The two lists below follow the same pattern.
     */
    @XmlElement(name = "parameter") @XmlElementWrapper(name = "parameters") @JsonProperty("parameters")
    private List<ParameterDefinition> parameterList =
            new ArrayList<ParameterDefinition>();
    @XmlElement(name = "commandParameterMapping") @XmlElementWrapper(name = "commandParameterMappings")
    @JsonProperty("commandParameterMappings")
    private List<CommandParameterMapping> commandParameterMappingList =
            new ArrayList<CommandParameterMapping>();
    @XmlElement(name = "commandImplementation") @XmlElementWrapper(name = "commandImplementations")
    @JsonProperty("commandImplementations")
    private List<CommandImplementation> commandImplementationList =
            new ArrayList<CommandImplementation>();
    /**
     * These defaults (600-second timeout, 60-second sampling interval, STANDARD type) apply
     * whenever an instance is built without a value for them, for example by the no-argument
     * constructor.
     */
    @XmlElement private int timeoutInSeconds = 600;
    /**
     * Written as an XML attribute, not as a child element.
     */
    @XmlAttribute private CommandType type = CommandType.STANDARD;
    @XmlElement private int samplingIntervalInSeconds = 60;
    @XmlElement private String minSoftwareVersions;
    @XmlElement @XmlID private String uuid;
    @XmlElement private Certification certification;
    @XmlElement private Version version;

    public CommandDefinition(com.soltevo.wfa.command.model.CommandDefinition commandDefinitionDb) {
        RestUtils.beanCopy(commandDefinitionDb, this);
        for (com.soltevo.wfa.command.model.ParameterDefinition parameterDefinitionDb :
                commandDefinitionDb.getParameters()) {
            this.parameterList.add(new ParameterDefinition(parameterDefinitionDb));
        }
        for (com.soltevo.wfa.command.model.CommandParameterMapping commandParameterMappingDb :
                commandDefinitionDb.getCommandParameterMappings()) {
            this.commandParameterMappingList.add(new CommandParameterMapping(commandParameterMappingDb));
        }
        for (com.soltevo.wfa.command.model.CommandImplementation commandImplementationDb :
                commandDefinitionDb.getCommandImplementations()) {
            this.commandImplementationList.add(new CommandImplementation(commandImplementationDb));
        }
        // Runs after beanCopy and sets the field to an API Version built from the persisted
        // version object.
        this.version = new Version(commandDefinitionDb.getVersionObject());
    }

    /**
     * JAXB needs a public no-argument constructor to unmarshal request bodies into this class.
     */
    public CommandDefinition() {
    }
}
