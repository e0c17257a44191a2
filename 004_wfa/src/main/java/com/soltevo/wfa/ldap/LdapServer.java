/*
 * JPA entity for one row of wfa.ldap_server: a server URL, which must be present and unique, the
 * bind user name and password, and the base DN. The named query loads every stored server.
 */
package com.soltevo.wfa.ldap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A stored LDAP server (table wfa.ldap_server). LdapUsersDaoImpl replaces a server by its URL, so
 * the URL is unique; it hands servers on as com.soltevo.wfa.ldap.config.LdapServer.
 */
@Entity
@Table(name = "ldap_server", uniqueConstraints = @UniqueConstraint(columnNames = "url"), catalog = "wfa")
@NamedQueries({
        // Returns every stored server in ascending id order.
        @NamedQuery(name = LdapServer.QUERY_ALL_LDAP_SERVERS, query = "SELECT s FROM LdapServer AS s ORDER BY s.id")
})
public class LdapServer {
    // The query's registered name; the annotation above reads this same constant, so callers that
    // use it always name the query that exists.
    public static final String QUERY_ALL_LDAP_SERVERS = "QUERY_ALL_LDAP_SERVERS";

    // Filled in by the persistence provider when the row is first persisted; no getter or setter
    // is declared for it.
    @Id
    @GeneratedValue
    private int id;

    // Mapped NOT NULL, and the table's unique constraint means no two rows share a URL.
    @Column(nullable = false)
    private String url;

    // Unlike url, this and the next two columns are nullable by default.
    private String bindUsername;

    private String bindPassword;

    private String baseDN;

    public LdapServer() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBindUsername() {
        return bindUsername;
    }

    public void setBindUsername(String bindUsername) {
        this.bindUsername = bindUsername;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }
}
