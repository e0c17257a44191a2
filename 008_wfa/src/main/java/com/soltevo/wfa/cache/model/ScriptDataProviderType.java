/*
 * A data provider type that gathers data by running a stored script in a given language, persisted
 * with JPA and mapped to XML with JAXB. It owns its parameter definitions. Before each insert or
 * update, any parameter without a UUID gets a random one. isCompatible checks whether the current
 * platform can run the script's language.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.common.PlatformUtils;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Script Data Source Type")
public class ScriptDataProviderType extends DataProviderType {

    /**
     * Stored as a large object and written as an XML element.
     */
    @Lob
    @XmlElement
    private String script;

    /**
     * Persisted by enum constant name, so renaming a ScriptLanguage constant breaks rows already
     * stored.
     */
    @XmlAttribute
    @Enumerated(EnumType.STRING)
    private ScriptLanguage scriptLanguage;

    /**
     * The type owns its parameters through the data_provider_type_id join column. Saving or
     * deleting the type cascades to them, and a parameter removed from the set is deleted. They
     * are loaded eagerly and kept sorted by ParameterComparator, both in memory and when Hibernate
     * loads them.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "data_provider_type_id")
    @Sort(type = SortType.COMPARATOR, comparator = DataProviderTypeParameter.ParameterComparator.class)
    @XmlElement(name = "parameter-definition")
    @XmlElementWrapper(name = "parameter-definitions")
    private Set<DataProviderTypeParameter> parameters = new TreeSet<>(new DataProviderTypeParameter.ParameterComparator());

    public ScriptDataProviderType() {
        // Required by JPA and JAXB
    }

    public ScriptDataProviderType(String productType, String productVersion,
                                  DataProviderMethod method, Scheme scheme,
                                  String script, ScriptLanguage scriptLanguage) {
        // Script types pass no driver type to the parent.
        super(productType, productVersion, null, method, scheme);
        this.script = script;
        this.scriptLanguage = scriptLanguage;
    }

    @Override
    @PrePersist
    @PreUpdate
    public void generateAndSetUuid() {
        // The parent's UUID is handled first. Then only parameters still lacking a UUID get a
        // random one, so existing UUIDs stay the same across updates.
        super.generateAndSetUuid();
        for (DataProviderTypeParameter parameter : parameters) {
            if (parameter.getUuid() == null) {
                parameter.setUuid(UUID.randomUUID().toString());
            }
        }
    }

    public String getScript() {
        return script;
    }

    public ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(ScriptLanguage scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Set<DataProviderTypeParameter> getParameters() {
        return parameters;
    }

    /**
     * Replaces the sorted set with the caller's set, whose ordering then applies until the entity
     * is reloaded.
     */
    public void setParameters(Set<DataProviderTypeParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * @return True if current platform has means to run script provided by the type.
     */
    @Override
    public boolean isCompatible() {
        return PlatformUtils.getLanguageListForCurrentPlatform().contains(getScriptLanguage());
    }

    public DataProviderTypeParameter getDataProviderTypeParameterByName(String parameterName) {
        // Returns the first parameter, in the set's order, whose name equals the argument exactly
        // and case-sensitively, or null when none matches.
        return parameters.stream()
                .filter(parameter -> parameter.getName().equals(parameterName))
                .findFirst()
                .orElse(null);
    }
}
