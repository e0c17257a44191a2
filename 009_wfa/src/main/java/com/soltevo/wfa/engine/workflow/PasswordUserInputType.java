package com.soltevo.wfa.engine.workflow;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlType;

/**
 * Class used to represent User Input type as Password.
 */
@Entity
@XmlType
public class PasswordUserInputType extends UserInputType {

    /**
     * The masked text shown in place of a password
     */
    public static final String PASSWORD_DISPLAY_TEXT = "******";

    /**
     * The masked text in single quotes, used as a password literal
     */
    public static final String PASSWORD_LITERAL_TEXT = "'"+ PASSWORD_DISPLAY_TEXT + "'";

    /**
     * No fields are declared here, so equality is Object identity.
     */
    @Override
    public Type getType() {
        return Type.PASSWORD;
    }

    /**
     * Always prints the mask constant, never an input value.
     */
    @Override
    public String toString(){
        return "PasswordUserInputType{value = " + PASSWORD_DISPLAY_TEXT +"}";
    }
}
