/*
 * Pairs a scheme and a data provider type, through the superclass constructor, with the script
 * text that fills the scheme's cache tables. The script is persisted as a large object and written
 * to XML as an element.
 */
package com.soltevo.wfa.cache.model;

import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A cache data provider that fills the cache tables of its scheme by running a script.
 */
@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScriptCacheDataProvider extends CacheDataProvider {

    /**
     * Stored as a LOB so the script length is not capped by a column size.
     */
    @Lob
    @XmlElement
    private String script;

    /**
     * No-argument constructor for JPA and JAXB; the script stays null until the entity is loaded.
     */
    public ScriptCacheDataProvider() {
    }

    public ScriptCacheDataProvider(Scheme scheme, DataProviderType dataProviderType, String script) {
        super(scheme, dataProviderType);
        this.script = script;
    }

    public String getScript() {
        return script;
    }
}
