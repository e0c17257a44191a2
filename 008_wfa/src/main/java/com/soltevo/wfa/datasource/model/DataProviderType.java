/*
 * Root of a single-table JPA hierarchy: each subclass shares data_provider_type, and the
 * discriminator column "type" tells them apart. The entity holds product type and version, driver
 * type, acquisition method, an optional scheme reached through scheme_id, and defaults offered for
 * its data sources. getName and setName read and write productType, so the product type is the
 * name seen through BaseEntity. Two named queries look types up by scheme or by data source id.
 * DataProviderTypeComparator sorts by product type, version and scheme name.
 */
package com.soltevo.wfa.datasource.model;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A kind of data source (product type and version) and how its data is acquired. SQL and script
 * types share one table, told apart by the column "type". The name of a type is its product type.
 */
@Entity
@Table(catalog = "wfa", name = "data_provider_type")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@NamedQueries({
        // The first query matches the scheme entity itself; the second goes through
        // DataSourceInfo.dataProviderType and so returns at most the type of the one data source
        // with that id.
        @NamedQuery(name = DataProviderType.QUERY_DATA_PROVIDER_TYPE_BY_SCHEME,
                query = "SELECT dpt FROM DataProviderType AS dpt WHERE dpt.scheme = :scheme"),
        @NamedQuery(name = DataProviderType.QUERY_DATA_PROVIDER_TYPE_BY_DATA_SOURCE_ID,
                query = "SELECT ds.dataProviderType FROM DataSourceInfo AS ds WHERE ds.id = :dataSourceId")
})
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class DataProviderType extends BaseEntity {
    // These constants both name the annotations above and are what callers pass when they run a
    // query, so renaming one keeps the two in step.
    public static final String QUERY_DATA_PROVIDER_TYPE_BY_SCHEME = "QUERY_DATA_PROVIDER_TYPE_BY_SCHEME";
    public static final String QUERY_DATA_PROVIDER_TYPE_BY_DATA_SOURCE_ID = "QUERY_DATA_PROVIDER_TYPE_BY_DATA_SOURCE_ID";

    // Generated key; XmlTransient keeps it out of XML.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    // Written as XML attribute "product-type"; it also serves as the entity's name through
    // getName.
    @XmlAttribute(name = "product-type")
    private String productType;

    @XmlAttribute(name = "product-version")
    private String productVersion;

    // Stored by enum constant name (EnumType.STRING), so renaming a DriverType constant leaves
    // existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @XmlAttribute(name = "driver-type")
    private DriverType driverType;

    // Also stored by constant name, like driverType.
    @Enumerated(EnumType.STRING)
    @XmlAttribute
    private DataProviderMethod method;

    // Joined through column scheme_id; in XML only the scheme's identifier is written (XmlIDREF),
    // so the scheme must appear elsewhere in the same document for the reference to resolve.
    @ManyToOne
    @JoinColumn(name = "scheme_id")
    @XmlElement(name = "scheme")
    @XmlIDREF
    private Scheme scheme;

    @XmlAttribute(name = "default-port")
    private Integer defaultPort;

    // Free text up to 4096 characters, written as an XML element rather than an attribute.
    @Column(length = 4096)
    @XmlElement
    private String instructions;

    @XmlAttribute(name = "default-interval-in-minutes")
    private Integer defaultIntervalInMinutes;

    @XmlAttribute(name = "default-timeout-in-minutes")
    private Integer defaultTimeoutInMinutes;

    @XmlAttribute(name = "default-database-name")
    private String defaultDatabaseName;

    // Protected no-argument constructor for JPA and JAXB; the class is abstract, so only
    // subclasses are created.
    protected DataProviderType() {
    }

    // Delegates to the four-argument constructor, then sets the scheme, which that one leaves
    // null.
    protected DataProviderType(String productType, String productVersion, DriverType driverType,
                               DataProviderMethod method, Scheme scheme) {
        this(productType, productVersion, driverType, method);
        this.scheme = scheme;
    }

    protected DataProviderType(String productType, String productVersion, DriverType driverType,
                               DataProviderMethod method) {
        this.productType = productType;
        this.productVersion = productVersion;
        this.driverType = driverType;
        this.method = method;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // Returns productType, so the name and the product type are one value.
    @Override
    public String getName() {
        return productType;
    }

    // Overwrites productType; there is no separate name field.
    @Override
    public void setName(String name) {
        this.productType = name;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public DriverType getDriverType() {
        return driverType;
    }

    public void setDriverType(DriverType driverType) {
        this.driverType = driverType;
    }

    public DataProviderMethod getMethod() {
        return method;
    }

    public void setMethod(DataProviderMethod method) {
        this.method = method;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public Integer getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(Integer defaultPort) {
        this.defaultPort = defaultPort;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public Integer getDefaultIntervalInMinutes() {
        return defaultIntervalInMinutes;
    }

    public void setDefaultIntervalInMinutes(Integer defaultIntervalInMinutes) {
        this.defaultIntervalInMinutes = defaultIntervalInMinutes;
    }

    public Integer getDefaultTimeoutInMinutes() {
        return defaultTimeoutInMinutes;
    }

    public void setDefaultTimeoutInMinutes(Integer defaultTimeoutInMinutes) {
        this.defaultTimeoutInMinutes = defaultTimeoutInMinutes;
    }

    public String getDefaultDatabaseName() {
        return defaultDatabaseName;
    }

    public void setDefaultDatabaseName(String defaultDatabaseName) {
        this.defaultDatabaseName = defaultDatabaseName;
    }

    /**
     * @return True if this platform can acquire data of this type; script types override it.
     */
    public boolean isCompatible() {
        return true;
    }

    /**
     * The text shown for a type, e.g. "OnCommand Unified Manager 6.4 (MySQL Connector/J)": product
     * type and version, then the driver or else the script language in brackets, when there is one.
     */
    public static String calcProviderStringRepresentation(String productType, String productVersion,
                                                          String driver, String scriptLanguage) {
        // The driver takes precedence over the script language: ("X", "1.0", null, "Perl") gives
        // "X 1.0 (Perl)", and when both are null the result is "X 1.0" with no brackets. A null
        // productVersion is printed as the text "null".
        String method = driver != null ? driver : scriptLanguage;
        return productType + " " + productVersion + (method != null ? " (" + method + ")" : "");
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() prints the concrete subclass rather than this abstract class.
        return getClass().getSimpleName() + "{id=" + id + ", productType='" + productType + "', productVersion='"
                + productVersion + "', method=" + method + ", driverType=" + driverType + "}";
    }

    /**
     * Orders types by product type, product version and scheme name, the natural key of a type.
     */
    public static class DataProviderTypeComparator implements Comparator<DataProviderType>, Serializable {
        @Override
        public int compare(DataProviderType t1, DataProviderType t2) {
            // Nulls sort first at each step, for product type and version as well as for a missing
            // scheme or scheme name.
            Comparator<String> nullsFirst = Comparator.nullsFirst(Comparator.naturalOrder());
            int result = nullsFirst.compare(t1.getProductType(), t2.getProductType());
            // Each later key is compared only when all earlier keys are equal.
            if (result == 0) {
                result = nullsFirst.compare(t1.getProductVersion(), t2.getProductVersion());
            }
            if (result == 0) {
                // A type with no scheme is treated as having a null scheme name, so it sorts
                // before types that have one.
                result = nullsFirst.compare(t1.getScheme() == null ? null : t1.getScheme().getName(),
                        t2.getScheme() == null ? null : t2.getScheme().getName());
            }
            return result;
        }
    }
}
