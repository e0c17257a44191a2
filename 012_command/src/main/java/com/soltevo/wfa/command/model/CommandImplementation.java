/*
 * Stores one script of a command together with its language. It is persisted as a row of
 * command_implementation and written to XML through its fields: the language as an attribute, the
 * script as an element, and without the database id. The nested comparator orders implementations
 * by language.
 */
package com.soltevo.wfa.command.model;

import com.soltevo.wfa.common.entity.ScriptLanguage;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The script of a command definition in one language.
 */
@Entity
@Table(catalog = "wfa", name = "command_implementation")
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CommandImplementation {

    @Id
    @GeneratedValue
    @XmlTransient
    private int id;
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private ScriptLanguage commandLanguage;
    @Lob
    @XmlElement
    private String command;

    /**
     * JPA and JAXB need this no-argument constructor; the fields are then set through the setters.
     */
    public CommandImplementation() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ScriptLanguage getCommandLanguage() {
        return commandLanguage;
    }

    public void setCommandLanguage(ScriptLanguage commandLanguage) {
        this.commandLanguage = commandLanguage;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Orders implementations by language, in the order ScriptLanguage declares them; one
     * implementation per language.
     */
    public static class CommandImplementationComparator implements Comparator<CommandImplementation>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(CommandImplementation first, CommandImplementation second) {
            // Languages compare in the enum's declaration order, with a null language first. Two
            // implementations in the same language compare equal, so a sorted set keeps only the
            // first one added.
            return Comparator.nullsFirst(Comparator.<ScriptLanguage>naturalOrder())
                    .compare(first.getCommandLanguage(), second.getCommandLanguage());
        }
    }
}
