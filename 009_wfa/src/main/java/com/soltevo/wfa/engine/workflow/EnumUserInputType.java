/*
 * Models an input that offers a fixed list of choices, kept as one delimited string and mapped to
 * the database and to XML. A flag marks whether to show the choices as radio buttons. getValues
 * splits and trims the string into the list. Equality and hashing cover both fields.
 */
package com.soltevo.wfa.engine.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@Entity
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class EnumUserInputType extends UserInputType {
    /**
     * The whole choice list is kept in this one string and is not split until getValues is called.
     */
    @XmlAttribute
    private String enumValues;

    @XmlAttribute
    private boolean viewAsRadio;

    public EnumUserInputType() {
    }

    public EnumUserInputType(String enumValues) {
        this.enumValues = enumValues;
    }

    public EnumUserInputType(String enumValues, boolean viewAsRadio) {
        this.enumValues = enumValues;
        this.viewAsRadio = viewAsRadio;
    }

    public String getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(String enumValues) {
        this.enumValues = enumValues;
    }

    public boolean isViewAsRadio() {
        return viewAsRadio;
    }

    public void setViewAsRadio(boolean viewAsRadio) {
        this.viewAsRadio = viewAsRadio;
    }

    @Override
    public UserInputType.Type getType() {
        return UserInputType.Type.ENUM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EnumUserInputType that = (EnumUserInputType) o;
        // Both the flag and the raw string must match; any difference in spacing or delimiter
        // makes two instances unequal.
        if (viewAsRadio != that.viewAsRadio) {
            return false;
        }

        if (enumValues != null ? !enumValues.equals(that.enumValues) : that.enumValues != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = enumValues != null ? enumValues.hashCode() : 0;
        result = 31 * result + (viewAsRadio ? 1 : 0);
        return result;
    }


    /**
     * If the string contains any newline, it is split on newlines only, otherwise on commas, and
     * every piece is then trimmed. For example, "a, b ,c" gives [a, b, c], while "x, y\nz" gives
     * ["x, y", "z"]. Trimming also removes a trailing \r from "\r\n" line endings. Calling this
     * when enumValues is null throws a NullPointerException.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<String>();
        List<String> returnValues = new ArrayList<>();
        if (getEnumValues().contains("\n")) {
            values.addAll(Arrays.asList(getEnumValues().split("\n")));
        }else{
            values.addAll(Arrays.asList(getEnumValues().split(",")));
        }
        //Trim the leading and trailing whitespaces for all enum values and return list
        for(String value: values){
            returnValues.add(value.trim());
        }

        return returnValues;
    }
}
