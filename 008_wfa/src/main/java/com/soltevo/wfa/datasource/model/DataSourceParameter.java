/*
 * Links a data source's value to the DataProviderTypeParameter it fills, stored in the wfa table
 * data_source_parameter with a many-to-one join. getActualValue supplies what the script receives,
 * falling back to the parameter's default. ParameterComparator sorts by the linked parameter's
 * name.
 */
package com.soltevo.wfa.datasource.model;

import com.soltevo.wfa.cache.model.DataProviderTypeParameter;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The value a data source gives to one parameter of its script data source type.
 */
@Entity
@Table(catalog = "wfa", name = "data_source_parameter")
public class DataSourceParameter {

    @Id
    @GeneratedValue
    private int id;

    /**
     * Joined through column data_provider_type_parameter_id; there is no setter, so outside JPA
     * the link is fixed by the constructor.
     */
    @ManyToOne
    @JoinColumn(name = "data_provider_type_parameter_id")
    private DataProviderTypeParameter dataProviderTypeParameter;

    /**
     * The raw value as entered, up to 4096 characters; it may be null or empty.
     */
    @Column(length = 4096)
    private String value;

    public DataSourceParameter() {
    }

    public DataSourceParameter(DataProviderTypeParameter dataProviderTypeParameter, String value) {
        this.dataProviderTypeParameter = dataProviderTypeParameter;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DataProviderTypeParameter getDataProviderTypeParameter() {
        return dataProviderTypeParameter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value handed to the script: the own value, or the parameter's default when it is empty.
     */
    public String getActualValue() {
        // When the value is null or empty the default is used: with Size defaulting to "100", an
        // empty value yields "100". Without a linked parameter or a default the result is "",
        // never null.
        if (value == null || value.isEmpty()) {
            return dataProviderTypeParameter == null || dataProviderTypeParameter.getDefaultValue() == null
                    ? "" : dataProviderTypeParameter.getDefaultValue();
        }
        return value;
    }

    @Override
    public String toString() {
        return "DataSourceParameter{id=" + id + ", name='"
                + (dataProviderTypeParameter == null ? null : dataProviderTypeParameter.getName())
                + "', value='" + value + "'}";
    }

    /**
     * Orders parameters by the name of their type parameter; parameters without one come first.
     */
    public static class ParameterComparator implements Comparator<DataSourceParameter>, Serializable {
        @Override
        public int compare(DataSourceParameter p1, DataSourceParameter p2) {
            // A missing type parameter and a null name both become null, which sorts first.
            String name1 = p1.getDataProviderTypeParameter() == null ? null : p1.getDataProviderTypeParameter().getName();
            String name2 = p2.getDataProviderTypeParameter() == null ? null : p2.getDataProviderTypeParameter().getName();
            return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(name1, name2);
        }
    }
}
