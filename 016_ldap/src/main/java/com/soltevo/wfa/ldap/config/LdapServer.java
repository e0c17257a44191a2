package com.soltevo.wfa.ldap.config;

/**
 * One LDAP server as the login and the lookups use it: its URL, the optional service account that
 * searches for users, and the optional base DN (empty means the server's naming context).
 */
public class LdapServer {

	private String url;
	private String bindUsername;
	private String bindPassword;
	private String baseDN;

	public LdapServer() {
	}

	public LdapServer(String url) {
		this.url = url;
	}

	public LdapServer(String url, String bindUsername, String bindPassword, String baseDN) {
		this.url = url;
		this.bindUsername = bindUsername;
		this.bindPassword = bindPassword;
		this.baseDN = baseDN;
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
