/*
 * Builds a JAXB REST view of a data provider type from its database entity. The constructor copies
 * the common fields first, then adds fields that depend on the subtype. Script types add language,
 * script, timeout and parameters, each converted into a DataSourceTypeParameter. SQL types add the
 * driver display name and default database name. Any other subtype gets only the common fields.
 * Scheme and version are filled last; the rest link field is never set by the constructor.
 */
package com.soltevo.wfa.rs.hidden.model;

import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.cache.model.SqlDataProviderType;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.ScriptLanguage;
import com.soltevo.wfa.datasource.model.DataProviderMethod;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.rs.datasource.model.DataSourceTypeParameter;
import com.soltevo.wfa.rs.model.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

@Data
@NoArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceType {

	@XmlID
	@XmlAttribute
	private String uuid;
	@XmlElement
	private Certification certification;
	@XmlElement
	private String productType;
	@XmlElement
	private String productVersion;
	@XmlElement
	private String dataSourceDriver;
	@XmlElement
	private Version version;
	@XmlElement
	private String defaultDatabaseName;
	@XmlElement
	private Integer defaultPort;
	@XmlElement
	private String schemeUuid;
	@XmlElement
	private DataProviderMethod method;
	@XmlElement
	private String instructions;
	@XmlElement
	private String script;
	@XmlElement
	private ScriptLanguage scriptLanguage;
	/**
	 * The 10 holds only for instances made with the no-arg constructor, such as JAXB reading input
	 * without this element. The entity constructor always overwrites it, even with null.
	 */
	@XmlElement
	private Integer defaultIntervalInMinutes = 10; // default value
	@XmlElement
	private Integer defaultTimeoutInMinutes;

	/**
	 * Serialized as one parameters element that wraps one parameter element per entry. The list
	 * starts empty, so the constructor can call addAll on it directly.
	 */
	@XmlElement(name = "parameter")
	@XmlElementWrapper(name = "parameters")
	private List<DataSourceTypeParameter> parameters = new ArrayList<>();

	@XmlElementRef
	private RESTServiceDiscovery rest;

	public DataSourceType(DataProviderType dataProviderTypeDb) {
		this.uuid = dataProviderTypeDb.getUuid();
		this.certification = dataProviderTypeDb.getCertification();
		this.productType = dataProviderTypeDb.getProductType();
		this.productVersion = dataProviderTypeDb.getProductVersion();
		this.defaultPort = dataProviderTypeDb.getDefaultPort();
		this.method = dataProviderTypeDb.getMethod();
		this.instructions = dataProviderTypeDb.getInstructions();
		this.defaultIntervalInMinutes = dataProviderTypeDb.getDefaultIntervalInMinutes();
		// An entity that is neither subtype skips both branches. It leaves script, scriptLanguage,
		// dataSourceDriver, defaultDatabaseName and defaultTimeoutInMinutes null, and parameters
		// empty.
		if(dataProviderTypeDb instanceof ScriptDataProviderType) {
			ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataProviderTypeDb;
			this.scriptLanguage = scriptDataProviderType.getScriptLanguage();
			this.script = scriptDataProviderType.getScript();
			
			// Copied only when set, unlike defaultIntervalInMinutes, which is copied even when
			// null.
			if (scriptDataProviderType.getDefaultTimeoutInMinutes() != null) {
				this.defaultTimeoutInMinutes = scriptDataProviderType.getDefaultTimeoutInMinutes();
			}
			
			// Each entity parameter is mapped through the DataSourceTypeParameter constructor and
			// appended in stream order.
			this.getParameters().addAll(scriptDataProviderType.getParameters().stream().map(DataSourceTypeParameter::new).collect(Collectors.toList()));
		} else if (dataProviderTypeDb instanceof SqlDataProviderType) {
			SqlDataProviderType sqlDataProviderType = (SqlDataProviderType) dataProviderTypeDb;
			// The driver type is read without a null check, and it is exposed only by its display
			// name.
			this.dataSourceDriver = sqlDataProviderType.getDriverType().getDisplayName();
			this.defaultDatabaseName = sqlDataProviderType.getDefaultDatabaseName();
		}
		// The scheme is dereferenced without a null check, so the entity must carry one. The
		// version object is wrapped in a new Version.
		this.schemeUuid = dataProviderTypeDb.getScheme().getUuid();
		this.version = new Version(dataProviderTypeDb.getVersionObject());
	}

}
