/*
 * JPA entity for one configured data source row in wfa.data_source: a unique name, its connection
 * details, a provider type, a polling interval and a sorted set of parameters. The named queries
 * look rows up by name, by connection IP or by provider type id, or fetch all rows, and one
 * returns only the ConnectionDetails of a given data source id. Parameters sit in a TreeSet
 * ordered by DataSourceParameter.ParameterComparator, and the two lookup helpers search that set
 * in that order. equals and hashCode compare content, not the generated id.
 */
package com.soltevo.wfa.datasource.model;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@Table(catalog = "wfa", name = "data_source", uniqueConstraints =
        @UniqueConstraint(columnNames = "name"))
@NamedQueries(value = {
        @NamedQuery(name = DataSourceInfo.QUERY_DATA_SOURCE_BY_NAME,
                query = "SELECT ds FROM DataSourceInfo AS ds WHERE ds.name = :name"),
        @NamedQuery(name = DataSourceInfo.QUERY_DATA_SOURCE_BY_IP,
                query = "SELECT ds FROM DataSourceInfo AS ds WHERE ds.connectionDetails.ip = :ip"),
        @NamedQuery(name = DataSourceInfo.QUERY_DATA_SOURCE_BY_PROVIDER_TYPE,
                query = "SELECT ds FROM DataSourceInfo AS ds WHERE ds.dataProviderType.id = :providerTypeId"),
        @NamedQuery(name = DataSourceInfo.QUERY_DATA_SOURCE,
                query = "SELECT ds FROM DataSourceInfo AS ds"),
        @NamedQuery(name = DataSourceInfo.QUERY_CONNECTION_DETAILS_BY_DATA_SOURCE_ID,
                query = "SELECT cd FROM DataSourceInfo AS ds,ConnectionDetails AS cd WHERE ds.connectionDetails.id=cd.id AND ds.id = :dataSourceId")
})
public class DataSourceInfo {

    public static final String QUERY_DATA_SOURCE_BY_NAME = "DATA_SOURCE_BY_NAME";
    public static final String QUERY_DATA_SOURCE_BY_IP = "DATA_SOURCE_BY_IP";
    public static final String QUERY_DATA_SOURCE_BY_PROVIDER_TYPE = "QUERY_DATA_SOURCE_BY_PROVIDER_TYPE";
    public static final String QUERY_DATA_SOURCE = "QUERY_DATA_SOURCE";
    public static final String QUERY_CONNECTION_DETAILS_BY_DATA_SOURCE_ID = "QUERY_CONNECTION_DETAILS_BY_DATA_SOURCE_ID";

    @Id
    @GeneratedValue
    private int id;

    private String name;

    // Cascade ALL means that persisting, merging or removing the data source does the same to its
    // connection details. With NotFound IGNORE, a dangling data_source_connection_id loads as null
    // instead of failing.
    @OneToOne(cascade = CascadeType.ALL)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "data_source_connection_id")
    private ConnectionDetails connectionDetails;

    // New instances start at 30 minutes, and rows loaded from the database take the stored value.
    private int intervalInMinutes = 30;

    // Many data sources may share one provider type, and removing a data source leaves the type in
    // place because no cascade is set. The factory checks the runtime class of this field to
    // choose between script and SQL handling.
    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "data_provider_type_id")
    private DataProviderType dataProviderType;

    // Loaded eagerly with its owner. Removing an element from the set deletes that parameter row
    // through orphanRemoval, and deleting the data source row also cascades at database level.
    // Because this is a TreeSet, two parameters that the comparator ranks equal are kept as one.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "data_source_id", referencedColumnName = "id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Sort(type = SortType.COMPARATOR, comparator = DataSourceParameter.ParameterComparator.class)
    private Set<DataSourceParameter> parameters =
            new TreeSet<>(new DataSourceParameter.ParameterComparator());

    public DataSourceInfo() {

    }

    public DataSourceInfo(String name, ConnectionDetails connectionDetails,
            DataProviderType dataProviderType) {
        super();
        this.name = name;
        this.connectionDetails = connectionDetails;
        this.dataProviderType = dataProviderType;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public ConnectionDetails getConnectionDetails() {
        return this.connectionDetails;
    }

    public void setConnectionDetails(ConnectionDetails connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public DataProviderType getDataProviderType() {
        return this.dataProviderType;
    }

    public void setDataProviderType(DataProviderType dataProviderType) {
        this.dataProviderType = dataProviderType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIntervalInMinutes() {
        return this.intervalInMinutes;
    }

    public void setIntervalInMinutes(int intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    public Set<DataSourceParameter> getParameters() {
        return this.parameters;
    }

    // Stores the given set as it is, so a set passed here keeps its own ordering, and the name and
    // uuid lookups then follow that order instead of ParameterComparator.
    public void setParameters(Set<DataSourceParameter> parameters) {
        this.parameters = parameters;
    }

    // Skips parameters that have no provider type parameter. Returns the first one, in set order,
    // whose provider parameter name equals parameterName, or null if none does.
    public DataSourceParameter getDataSourceParameterByName(String parameterName) {
        return this.parameters.stream()
                .filter(parameter -> parameter.getDataProviderTypeParameter() != null)
                .filter(parameter -> parameter.getDataProviderTypeParameter().getName().equals(parameterName))
                .findFirst().orElse(null);
    }

    // Same search as getDataSourceParameterByName, but it matches on the provider parameter's
    // uuid.
    public DataSourceParameter getDataSourceParameterByUuid(String parameterUuid) {
        return this.parameters.stream()
                .filter(parameter -> parameter.getDataProviderTypeParameter() != null)
                .filter(parameter -> parameter.getDataProviderTypeParameter().getUuid().equals(parameterUuid))
                .findFirst().orElse(null);
    }

    // id is left out, so an unsaved instance can equal a stored one that has the same name,
    // interval, connection details, provider type and parameters.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataSourceInfo that = (DataSourceInfo) o;

        if (intervalInMinutes != that.intervalInMinutes) {
            return false;
        }
        if (connectionDetails != null ? !connectionDetails.equals(that.connectionDetails) :
                that.connectionDetails != null) {
            return false;
        }
        if (dataProviderType != null ? !dataProviderType.equals(that.dataProviderType) :
                that.dataProviderType != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) {
            return false;
        }

        return true;
    }

    // Uses the same fields as equals, counts each null as 0 and folds them with the factor 31, so
    // objects that are equal under equals get equal hashes.
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (connectionDetails != null ? connectionDetails.hashCode() : 0);
        result = 31 * result + intervalInMinutes;
        result = 31 * result + (dataProviderType != null ? dataProviderType.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }

    // Leaves out parameters and the interval. The factory and the plugins put this string into
    // their debug logs.
    @Override
    public String toString() {
        return "DataSourceInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", connectionDetails=" + connectionDetails +
                ", dataProviderType=" + dataProviderType +
                '}';
    }

    /**
     * Holds field names.
     */
    public static class Fields {
        /**
         * Match the name field here and the ip property reached through connectionDetails in the
         * named queries.
         */
        public static final String NAME = "name";
        public static final String IP = "ip";
    }
}
