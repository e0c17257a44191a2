/*
 * The abstract root of all persisted input types. Every subclass shares the
 * workflow_user_input_type table, and the "type" discriminator column tells which subclass a row
 * holds. @XmlSeeAlso lists the subclasses so that JAXB can marshal and unmarshal them through a
 * base-typed reference. Each subclass implements getType, and toString turns that Type into its
 * display label.
 */
package com.soltevo.wfa.engine.workflow;

import com.soltevo.wfa.common.WfaException;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/*
 * The UserInputType object defined for some UserInputVariable object.
 * The UserInputType holds hints for rendering the Variable on UI and non UI.
 */
@Entity
@Table(catalog="wfa", name="workflow_user_input_type")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@XmlType
@XmlSeeAlso({StringUserInputType.class, NumberUserInputType.class, QueryUserInputType.class, EnumUserInputType.class,
            BooleanUserInputType.class, QueryMultiSelectUserInputType.class, TableUserInputType.class,
            PasswordUserInputType.class, DictionaryEntryUserInputType.class
            })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class UserInputType {
	
	// toString maps each constant to a label, for example QUERY_MULTI_SELECT to "QueryMultiSelect"
	// and DICTIONARY_ENTRY to "Dictionary Entry" with a space. Any constant added to this enum
	// needs a case here, or printing it throws WfaException.
	public static enum Type  {STRING, NUMBER, QUERY, ENUM, BOOLEAN, QUERY_MULTI_SELECT, TABLE, PASSWORD, DICTIONARY_ENTRY;

        @Override
        public String toString() {
            switch (this) {
                case STRING:
                    return "String";
                case NUMBER:
                    return "Number";
                case BOOLEAN:
                    return "Boolean";
                case QUERY:
                    return "Query";
                case ENUM:
                    return "Enum";
                case QUERY_MULTI_SELECT:
                    return "QueryMultiSelect";
                case TABLE:
                    return "Table";
                case PASSWORD:
                    return "Password";
                case DICTIONARY_ENTRY:
                    return "Dictionary Entry";
                default:
                    throw new WfaException("Unknown Enum type");
            }
        }

    }
	
	// The persistence provider generates the id on save. @XmlTransient keeps it out of the XML, so
	// unmarshalled objects start with id 0.
	@Id @GeneratedValue
    @XmlTransient
	private int id;

	
	public abstract UserInputType.Type getType();


    public int getId() {
        return id;
    }

    public void setId(int id) {
			this.id = id;
		}

    // The label comes from the subclass's Type, so for example an EnumUserInputType prints "Enum".
    @Override
    public String toString() {
        return getType().toString();
    }
}
