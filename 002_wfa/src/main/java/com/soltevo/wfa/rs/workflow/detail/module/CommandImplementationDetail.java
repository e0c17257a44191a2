/*
 * Holds a command's implementation for REST responses: an id, the command text and the script
 * language it is written in, serialized through JAXB field access with Lombok accessors.
 */
package com.soltevo.wfa.rs.workflow.detail.module;

import com.soltevo.wfa.common.entity.ScriptLanguage;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel("commandImplementationDetail")
public class CommandImplementationDetail {
    
    @XmlElement
    private int id;
    @XmlElement(name = "command")
    private String command;
    @XmlElement(name = "commandLanguage")
    private ScriptLanguage commandLanguage;
    
    public CommandImplementationDetail() {
    }
    
    /**
     * Sets all three fields, whereas the no-argument constructor above leaves id at 0 and both
     * references null.
     */
    public CommandImplementationDetail(int id, String command, ScriptLanguage commandLanguage) {
        this.id = id;
        this.command = command;
        this.commandLanguage = commandLanguage;
    }
    
}
