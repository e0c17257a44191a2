/*
 * Starts one in-memory directory for the whole class and fills it with a service account, two
 * users and a nested group. It hands LdapWrapper a configuration built from a map of getter
 * results. Each test opens its own wrapper in try-with-resources. The tests check the login, which
 * searches by sAMAccountName with the service account and then binds with the user's password, and
 * the role picked from the user's groups.
 */
package com.soltevo.wfa.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.ldap.config.LdapConfiguration;
import com.soltevo.wfa.ldap.config.LdapServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LdapWrapper against an in-memory LDAP server laid out like Active Directory: a service account
 * finds the user, a bind as the user checks the password, memberOf gives the groups.
 */
class LdapWrapperTest {

	/**
	 * Root of the directory, and also the base DN given to the server, which the found user
	 * reports back.
	 */
	private static final String BASE = "DC=example,DC=com";
	private static InMemoryDirectoryServer server;
	private static LdapConfiguration config;

	@BeforeAll
	static void startServer() throws Exception {
		InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so entries can carry Active Directory
		// attributes such as sAMAccountName and memberOf that a standard schema lacks.
		serverConfig.setSchema(null);
		server = new InMemoryDirectoryServer(serverConfig);
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		server.add("dn: CN=svc," + BASE, "objectClass: user", "userPassword: svc-secret");
		server.add("dn: OU=Users," + BASE, "objectClass: organizationalUnit");
		addUser("jdoe", "jdoe-secret", "CN=WFA Operators,OU=Groups," + BASE, "CN=WFA Admins,OU=Groups," + BASE);
		addUser("asmith", "asmith-secret", "CN=Storage Team,OU=Groups," + BASE);
		// Storage Team is itself a member of WFA Architects, so asmith, who is only in Storage
		// Team, must get a role through this parent group.
		server.add("dn: CN=Storage Team," + BASE, "objectClass: group", "name: Storage Team",
				"memberOf: CN=WFA Architects,OU=Groups," + BASE);
		server.startListening();

		// The listen port is only known after startListening, so the URL is built here, after it.
		LdapServer ldapServer = new LdapServer("ldap://localhost:" + server.getListenPort(), "CN=svc," + BASE,
				"svc-secret", BASE);
		Map<String, Object> values = new HashMap<>();
		values.put("getLdapServers", Collections.singletonList(ldapServer));
		values.put("getSearchTimeOutMillis", 5000);
		values.put("getUsernameAttribute", LdapWrapper.LDAP_SAM_ACCOUNT_NAME_ATTRIBUTE);
		values.put("getDistinguishedNameAttribute", "distinguishedName");
		values.put("getGroupMembershipAttribute", "memberOf");
		values.put("getMailAttribute", "mail");
		values.put("getAdministratorsGroups", "WFA Admins");
		values.put("getArchitectsGroups", "WFA Architects");
		values.put("getOperatorsGroups", "WFA Operators");
		// The proxy answers each LdapConfiguration method with the map value stored under the
		// method's name, whatever the arguments; methods not in the map answer null.
		config = (LdapConfiguration) Proxy.newProxyInstance(LdapWrapperTest.class.getClassLoader(),
				new Class<?>[] { LdapConfiguration.class }, (proxy, method, args) -> values.get(method.getName()));
	}

	private static void addUser(String name, String password, String... groups) throws Exception {
		String dn = "CN=" + name + ",OU=Users," + BASE;
		// Six fixed lines plus one memberOf line per group, so jdoe with two groups gives an
		// eight-line entry.
		String[] ldif = new String[6 + groups.length];
		ldif[0] = "dn: " + dn;
		ldif[1] = "objectClass: user";
		ldif[2] = "sAMAccountName: " + name;
		ldif[3] = "distinguishedName: " + dn;
		ldif[4] = "mail: " + name + "@example.com";
		ldif[5] = "userPassword: " + password;
		for (int i = 0; i < groups.length; i++) {
			ldif[6 + i] = "memberOf: " + groups[i];
		}
		server.add(ldif);
	}

	@AfterAll
	static void stopServer() {
		// true also closes client connections that are still open.
		server.shutDown(true);
	}

	@Test
	void authenticatesUserAndPicksHighestRoleOfItsGroups() throws Exception {
		try (LdapWrapper wrapper = new LdapWrapper(config)) {
			// The domain-prefixed login name still finds the entry whose sAMAccountName is jdoe.
			LdapUser user = wrapper.findUserInLdap("EXAMPLE\\jdoe", "jdoe-secret");
			assertEquals("jdoe@example.com", user.getEmail());
			assertEquals(BASE, user.getBaseDN());
			assertTrue(user.getFullyQualifiedGroupNames().contains("CN=WFA Admins,OU=Groups," + BASE));

			LdapUserGroupAndRoleInfo info = wrapper.findUserGroupAndRoleInfo(user);
			// jdoe is in both WFA Operators and WFA Admins; the higher Admin role wins, and its
			// group is the one reported.
			assertEquals("Admin", info.getRoleName());
			assertEquals("WFA Admins", info.getGroupName());
		}
	}

	@Test
	void refusesWrongPassword() throws Exception {
		try (LdapWrapper wrapper = new LdapWrapper(config)) {
			// A failed bind as the user surfaces as the unchecked LdapException, not as a null
			// user.
			assertThrows(LdapException.class, () -> wrapper.findUserInLdap("jdoe", "wrong"));
		}
	}

	@Test
	void takesRoleFromParentGroup() throws Exception {
		try (LdapWrapper wrapper = new LdapWrapper(config)) {
			LdapUserGroupAndRoleInfo info = wrapper.findUserGroupAndRoleInfo(wrapper.findUserInLdap("asmith", "asmith-secret"));
			assertEquals("Architect", info.getRoleName());
			assertEquals("WFA Architects", info.getGroupName());
		}
	}
}
