/*
 * Stores the endpoint and login of a data source in the wfa table data_source_connection. The
 * password column goes through a Hibernate custom type. equals and hashCode cover only the
 * connection settings, so the id and the incremental read position lastUpdateTime can change
 * without changing equality.
 */
package com.soltevo.wfa.datasource.model;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Where and how a data source is reached. The password is stored encrypted.
 */
@Entity
@Table(catalog = "wfa", name = "data_source_connection")
public class ConnectionDetails {

    @Id
    @GeneratedValue
    private int id;

    private String ip;

    /**
     * Read and written through the Hibernate user type named here, which handles the encryption of
     * the stored value.
     */
    @Type(type = "com.soltevo.wfa.common.persistence.EncryptedStringType")
    private String password;

    private int port;

    private String databaseName;

    private String userName;

    /**
     * An int defaulting to 0 when never set.
     */
    private int timeoutInMinutes;

    // Milliseconds of the last change record read by an incremental acquisition; 0 reads all.
    private long lastUpdateTime;

    /**
     * No-argument constructor for JPA; numbers start at 0 and strings at null.
     */
    public ConnectionDetails() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeoutInMinutes() {
        return timeoutInMinutes;
    }

    public void setTimeoutInMinutes(int timeoutInMinutes) {
        this.timeoutInMinutes = timeoutInMinutes;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectionDetails that = (ConnectionDetails) o;
        // id and lastUpdateTime are left out, so two records for the same endpoint and login are
        // equal, and moving the read position does not alter equality.
        return port == that.port && timeoutInMinutes == that.timeoutInMinutes && Objects.equals(ip, that.ip)
                && Objects.equals(databaseName, that.databaseName) && Objects.equals(userName, that.userName)
                && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares; a field added to one must be added to
        // the other.
        return Objects.hash(ip, port, databaseName, userName, password, timeoutInMinutes);
    }

    /**
     * Besides the password, lastUpdateTime is also not printed.
     */
    @Override
    public String toString() {
        // The password is left out.
        return "ConnectionDetails{id=" + id + ", ip='" + ip + "', port=" + port + ", databaseName='" + databaseName
                + "', userName='" + userName + "', timeoutInMinutes=" + timeoutInMinutes + "}";
    }
}
