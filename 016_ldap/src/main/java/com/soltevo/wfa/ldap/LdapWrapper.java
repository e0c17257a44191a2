/*
 * Looks up a user across a list of LDAP servers through JNDI and maps the user's group memberships
 * to one of five application roles. findUserInLdap tries the servers in order and opens a context
 * on each, binding with either a service account or the user's own credentials. It stores that
 * context in the shared ldapCtx field, and every later search runs against it, including the
 * root-entry lookup and the parent-group walk. findUserGroupAndRoleInfo turns the user's group DNs
 * into plain CN names, matches them against the configured group lists, and falls back to climbing
 * parent groups when nothing matches directly. close releases the context left open by the last
 * successful lookup, so findUserInLdap must run before the role lookup and close only after both.
 */
package com.soltevo.wfa.ldap;

import com.soltevo.wfa.ldap.config.LdapConfiguration;
import com.soltevo.wfa.ldap.config.LdapServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one open LdapContext at a time, so use it in try-with-resources to close the context that
 * findUserInLdap leaves open.
 */
public class LdapWrapper implements AutoCloseable {

	/**
	 * With referrals set to follow, JNDI chases referral entries on its own instead of throwing a
	 * ReferralException.
	 */
	private static final String JNDI_REFERRAL_TYPE = "follow";
	private static final String FACTORY_FACTORY_NAME = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * With simple authentication the bind sends the principal and password as given.
	 */
	private static final String SECURITY_AUTHENTICATION_TYPE = "simple";
	/**
	 * When usernameAttribute equals this value, any leading "DOMAIN\" prefix is cut from the user
	 * name before searching.
	 */
	public static final String LDAP_SAM_ACCOUNT_NAME_ATTRIBUTE = "sAMAccountName";
	private static final Pattern LDAP_SECURED_URL_PREFIX = Pattern.compile("^ldaps://.*");
	/**
	 * Names the root-entry attribute that gives the default search base. The system property is
	 * read once, when the class loads.
	 */
	public static final String NAMING_CONTEXT = System.getProperty("wfa.ldap.namingContext", "defaultNamingContext");
	
	private static final Logger logger = LogManager.getLogger(LdapWrapper.class);
	private List<LdapServer> ldapServers;
	/**
	 * Captures the text after a leading "CN=" up to the first comma, e.g.
	 * "CN=Admins,OU=Groups,DC=example,DC=com" gives "Admins". matches() needs the whole string to
	 * start with upper-case "CN=", otherwise there is no match.
	 */
	private static final Pattern GROUP_NAME_PATTERN = Pattern.compile("CN=([^,]*),*.*");
	/**
	 * Caps how many role-less parent groups searchParentLevel climbs through before giving up.
	 */
	private int maxParentGroupsSearched = 100;

	/**
	 * Shared by user and group searches: subtree scope, the configured time limit, and only the
	 * four configured attributes returned, so any attribute read from a result must be one of
	 * them.
	 */
	private SearchControls defaultSearchControls;
	/**
	 * Role group lists split from comma-separated config values; they stay null when not
	 * configured. split does not trim, so "A, B" yields " B", and matching is exact and
	 * case-sensitive.
	 */
	private String[] administratorsGroups;
	private String[] architectsGroups;
	private String[] operatorsGroups;
	private String[] guestsGroups;
	private String[] approversGroups;
	private String usernameAttribute;
	private String groupMembershipAttribute;
	private String distinguishedNameAttribute;
	private String mailAttribute;

	/**
	 * Context for all searches; findUserInLdap or setLdapContext sets it, and close releases it.
	 */
	private LdapContext ldapCtx;

	public LdapWrapper(LdapConfiguration config) {
		ldapServers = config.getLdapServers();
		int searchTimeOut = config.getSearchTimeOutMillis();

		defaultSearchControls = new SearchControls();
		defaultSearchControls.setTimeLimit(searchTimeOut);
		defaultSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String [] returningAttr = new String[]{ config.getDistinguishedNameAttribute(), config.getUsernameAttribute(),
				config.getGroupMembershipAttribute(), config.getMailAttribute()};
		defaultSearchControls.setReturningAttributes(returningAttr);
		
		// A missing list stays null, which searchGroup treats as matching nothing.
		if (config.getAdministratorsGroups() != null) {
			administratorsGroups = config.getAdministratorsGroups().split(",");
		}
		
		if (config.getArchitectsGroups() != null) {
			architectsGroups = config.getArchitectsGroups().split(",");
		}
		
		if (config.getOperatorsGroups() != null) {
			operatorsGroups = config.getOperatorsGroups().split(",");
		}
		
		if (config.getApproversGroups() != null) {
			approversGroups = config.getApproversGroups().split(",");
		}
		
		if (config.getGuestsGroups() != null) {
			guestsGroups = config.getGuestsGroups().split(",");
		}
		usernameAttribute = config.getUsernameAttribute();
		groupMembershipAttribute = config.getGroupMembershipAttribute();
		distinguishedNameAttribute = config.getDistinguishedNameAttribute();
		mailAttribute = config.getMailAttribute();

	}

	/**
	 * Leaves all five role group arrays null, so matchRoleForGroup finds no role for any group on
	 * an instance built this way.
	 */
	public LdapWrapper(String usernameAttribute, String groupMembershipAttribute,
			String distinguishedNameAttribute, String mailAttribute, int searchTimeOut,
			List<LdapServer> ldapServers) {
		this.usernameAttribute = usernameAttribute;
		this.groupMembershipAttribute = groupMembershipAttribute;
		this.distinguishedNameAttribute = distinguishedNameAttribute;
		this.mailAttribute = mailAttribute;

		defaultSearchControls = new SearchControls();
		defaultSearchControls.setTimeLimit(searchTimeOut);
		defaultSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// specify the attributes that will be returned
		String [] returningAttr = new String[]{ distinguishedNameAttribute, usernameAttribute,
				groupMembershipAttribute, mailAttribute};
		defaultSearchControls.setReturningAttributes(returningAttr);

		this.ldapServers = ldapServers;
	}

	/**
	 * Returns the first user found while walking the servers in order. A NamingException from a
	 * server is recorded by its URL and the walk moves on. The method throws only when no user was
	 * found and at least one server failed. If server A refuses the connection and server B finds
	 * the user, B's user is returned and A's failure is only logged.
	 */
	public LdapUser findUserInLdap(String userName, String password, boolean authenticateUser) {
		LdapUser ldapUser = null;
		String baseDN = null;
		Map<String, NamingException> serverFailuresByUrl = new HashMap<String, NamingException>();

		if (ldapServers == null) {
			return null;
		}

		LdapContext openedCtx = null;
		for (LdapServer server : ldapServers) {
			// Closes the previous server's context before trying the next one, so only the context
			// of the server that ends the loop stays open.
			if (openedCtx != null) {
				try {
					openedCtx.close();
				} catch (NamingException e) {
					logger.warn("Failed closing " + openedCtx.getClass().getName(), e);
				}
				openedCtx = null;
			}
			try {
				// Bind-account mode. The service account finds the user's DN; when
				// authenticateUser is set, a separate bind as that DN with the user's password
				// checks the password. A failed bind throws NamingException and counts as a
				// failure for this server.
				if (server.getBindUsername() != null && !server.getBindUsername().isEmpty()) {
					String bindUser = server.getBindUsername();
					String bindPassword = server.getBindPassword();
					ldapCtx = openedCtx = getLdapContext(bindUser, bindPassword, server.getUrl());
					if (server.getBaseDN() != null && StringUtils.isNotEmpty(server.getBaseDN())) {
						baseDN = server.getBaseDN();
					} else {
						// getDefaultNamingContext searches through ldapCtx, so it must come after
						// the assignment above. It throws the unchecked LdapException, which the
						// per-server catch does not handle, so it ends the whole walk.
						baseDN = getDefaultNamingContext();
					}
					String userDN = findUserDN(baseDN, userName);
					// findUserDN throws when no entry matches, so a missing user is recorded as a
					// server failure here; it returns null only when the DN attribute is absent.
					if (userDN == null) {
						continue;
					}
					if (authenticateUser) {
						// Rejects an empty password before binding, because an LDAP simple bind
						// with an empty password is an unauthenticated bind that can succeed
						// without checking anything.
						if (StringUtils.isEmpty(password)) {
							throw new NamingException("Password must not be empty");
						}
						LdapContext loginUserCtx = getLdapContext(userDN, password, server.getUrl());
						// Only whether the bind succeeds matters; the user's context is closed at
						// once and searching goes on with the service context.
						loginUserCtx.close();
					}
					ldapUser = getUserWithLdapGroupNames(baseDN, userName);
					if (ldapUser == null) {
						continue;
					}
					ldapUser.setBaseDN(baseDN);
				} else {
					// Direct mode. Binding as the user name both authenticates and opens the
					// search context, so authenticateUser=false only skips the empty-password
					// check here.
					if (authenticateUser && StringUtils.isEmpty(password)) {
						throw new NamingException("Password must not be empty");
					}
					ldapCtx = openedCtx = getLdapContext(userName, password, server.getUrl());
					if (server.getBaseDN() != null && StringUtils.isNotEmpty(server.getBaseDN())) {
						baseDN = server.getBaseDN();
					} else {
						baseDN = getDefaultNamingContext();
					}
					ldapUser = getUserWithLdapGroupNames(baseDN, userName);
					if (ldapUser == null) {
						continue;
					}
					ldapUser.setBaseDN(baseDN);
				}
				// Stops at the first server that yields a user, leaving its context open in
				// ldapCtx.
				break;
			} catch (NamingException e) {
				logger.error("Failed to find user in LDAP", e);
				serverFailuresByUrl.put(server.getUrl(), e);
				continue;
			}
		}

		// Builds one line per failed server, as " * url - cause message (exception message)". The
		// lines follow HashMap order, which is arbitrary.
		if (ldapUser == null && !serverFailuresByUrl.isEmpty()) {
			StringBuilder message = new StringBuilder();
			message.append("Failed to find user '").append(userName).append("' using LDAP servers:");
			for (Map.Entry<String, NamingException> serverFailure : serverFailuresByUrl.entrySet()) {
				NamingException e = serverFailure.getValue();
				message.append("\n * ").append(serverFailure.getKey()).append(" - ");
				if (e.getCause() != null) {
					message.append(e.getCause().getMessage()).append(" (").append(e.getMessage()).append(")");
				} else {
					message.append(e.getMessage());
				}
			}
			throw new LdapException(message.toString());
		}
		return ldapUser;
	}

	/**
	 * Overload that always checks the password.
	 */
	public LdapUser findUserInLdap(String userName, String password) {
		return findUserInLdap(userName, password, true);
	}
	
	/**
	 * This method finds the ROLE with the most privileges among the groups the user is a member of.
	 * User can be a Member of several groups within AD - each group may have an associated ROLE - 
	 * All of the ROLES found for each user group will be searched for the one with the most permissions 
	 * Admin > Architect > Operator > Guest > Approver
	 * If no direct group matches a role, parent groups are searched.
	 * @param ldapUser
	 * @return the matched group and role, or null if no role was found
	 */	
	public LdapUserGroupAndRoleInfo findUserGroupAndRoleInfo(LdapUser ldapUser) {
		HashMap<String,String> roleMap = new HashMap<String,String>();
		HashSet<String> roleGroups = new HashSet<String>();
		String roleName = null;
		// The names come from getUserWithLdapGroupNames, which also adds the user's own DN, so the
		// user's CN is matched against the role lists like a group.
		Set<String> ldapGroups = getGroupNameFromFullyQualifed(ldapUser.getFullyQualifiedGroupNames());
		try {
			for (String groupName : ldapGroups) {
				String role = matchRoleForGroup(groupName);
				if (StringUtils.isEmpty(role) == false) {
					roleMap.put(groupName, role);
					roleGroups.add(role);
				}
			}
			logger.info("Found following role groups: " + roleGroups);
			logger.info("Assigning higgest role to user");
			roleName = assignMaxUserRole(roleGroups);			
			if (StringUtils.isEmpty(roleName) == false) {
				logger.info("User is assigned the role of: " + roleName);
				// Several groups can share the winning role; the one returned is whichever HashMap
				// iteration reaches first.
				for (Map.Entry<String, String> entry : roleMap.entrySet()) {
					if (entry.getValue().equals(roleName)) {
						String groupName = entry.getKey();
						LdapUserGroupAndRoleInfo userGroupAndRoleInfo = new LdapUserGroupAndRoleInfo(groupName,
								roleName);
						return userGroupAndRoleInfo;
					}
				}
			} 
			// no role groups match
			// try to search parent groups
			LdapUserGroupAndRoleInfo userGroupAndRoleInfo = searchParentLevel(ldapUser.getBaseDN(), ldapGroups);
			if (userGroupAndRoleInfo != null && userGroupAndRoleInfo.getRoleName() != null) {
				return userGroupAndRoleInfo;
			}
		} catch (NamingException e) {
			logger.error("Failed to find user role", e);
			return null;
		}
		logger.info("No role was found for user " + ldapUser + "\nAdmin groups were: " 
				+ Arrays.toString(administratorsGroups) + ", Architect groups were: " + Arrays.toString(architectsGroups)
				+ ", Operator groups were: " + Arrays.toString(operatorsGroups) + ", Approver groups were: " 
				+ Arrays.toString(approversGroups) + ", Guest groups were: " + Arrays.toString(guestsGroups));
		return null;
	}

	/**
	 * If the roleGroups contains different roles, we choose the one with the most permissions
	 * @param roleGroups
	 * @return the highest role name, or null if none matched
	 */
	protected String assignMaxUserRole(HashSet<String> roleGroups) {
		// Fixed order of precedence. The strings must equal those returned by matchRoleForGroup,
		// e.g. {"Guest", "Operator"} gives "Operator".
		if (roleGroups.contains("Admin")) {
			logger.debug("Returning Administrator roleName");
			return "Admin";
		} else if (roleGroups.contains("Architect")) {
			logger.debug("Returning Architect roleName");
			return "Architect";
		} else if (roleGroups.contains("Operator")) {
			logger.debug("Returning Operator roleName");
			return "Operator";
		} else if (roleGroups.contains("Guest")) {
			logger.debug("Returning Guest roleName");
			return "Guest";
		} else if (roleGroups.contains("Approver")) {
			logger.debug("Returning Guest Approver");
			return "Approver";
		} else {
			logger.debug("No roles matched returning null");
			return null;
		}
	}
	
	/**
	 * @param fullyQualifiedGroupName 
	 * @return group name as displayed in AD, i.e. without the "CN=" prefix and the "DC=" information
	 */
	private String getGroupNameFromFullyQualifed(String fullyQualifiedGroupName) {
		// Returns null for anything not starting with "CN=", so the set overload below drops such
		// names.
		Matcher matcher = GROUP_NAME_PATTERN.matcher(fullyQualifiedGroupName);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}
	
	/**
	 * 
	 * @param fullyQualifiedGroupNames 
	 * @return set of group names as displayed in AD, i.e. without the "CN=" prefix and the "DC=" information
	 */
	private Set<String> getGroupNameFromFullyQualifed(Set<String> fullyQualifiedGroupNames) {
		// Names that share a CN collapse into one, e.g. "CN=Ops,OU=A,..." and "CN=Ops,OU=B,..."
		// both become "Ops".
		Set<String> groupsNames = new HashSet<String>();
		for (String fullyQualifiedGroupName : fullyQualifiedGroupNames) {
			String groupName = getGroupNameFromFullyQualifed(fullyQualifiedGroupName);
			if (groupName != null) {
				groupsNames.add(groupName);
			}
		}
		return groupsNames;
	}

	/**
	 * An object-scope search with an empty base reads the server's root entry; the value of the
	 * NAMING_CONTEXT attribute becomes the base DN. ldapCtx must already be set.
	 */
	String getDefaultNamingContext() {
		logger.debug("Getting default naming context");
		try {
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
			String searchBase = ""; // Root's empty
			String searchFilter = "objectClass=*";
			NamingEnumeration<SearchResult> answer = ldapCtx.search(searchBase, searchFilter, searchControls);
			return (String) answer.next().getAttributes().get(NAMING_CONTEXT).get();
		} catch (NamingException e) {
			throw new LdapException("Cannot locate '"+NAMING_CONTEXT+"' - " + e.getMessage(), e);
		}
	}

	/**
	 * Building InitialLdapContext performs the bind itself, so wrong credentials or an unreachable
	 * URL fail here with NamingException.
	 */
	protected LdapContext getLdapContext(String userName, String password, String serverUrl) throws NamingException {
		logger.debug("Getting LDAP context for server '" + serverUrl + "'");
		Properties env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, FACTORY_FACTORY_NAME);
		env.setProperty(Context.SECURITY_AUTHENTICATION, SECURITY_AUTHENTICATION_TYPE);
		env.setProperty(Context.PROVIDER_URL, serverUrl);
		env.setProperty(Context.SECURITY_PRINCIPAL, userName);
		env.setProperty(Context.SECURITY_CREDENTIALS, password);
		env.setProperty(Context.REFERRAL, JNDI_REFERRAL_TYPE);

		// The socket factory is named as a string and JNDI loads it by name when it connects.
		if (LDAP_SECURED_URL_PREFIX.matcher(serverUrl).matches()) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			env.put("java.naming.ldap.factory.socket",
					"com.soltevo.wfa.ldap.secure.CertificateValidationSSLSocketFactory");
		}

		return new InitialLdapContext(env, null);
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Each special character becomes a backslash plus the two hex digits of its code, e.g.
		// "a*b(c)" becomes "a\2ab\28c\29"; all other characters pass through unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Only the first search hit is used. It returns null when no entry matches, or when the entry
	 * lacks the membership attribute or the DN attribute.
	 */
	private LdapUser getUserWithLdapGroupNames(String baseDN, String userName) 
			throws NamingException {
		logger.info("Looking up user '" + userName + "' with LDAP group names '"
				+ baseDN + "'");

		// For sAMAccountName, strip a leading "DOMAIN\" prefix from the user name
		String searchName = userName;
		// When there is no backslash, indexOf gives -1 and substring(0) keeps the whole name;
		// "DOMAIN\jdoe" becomes "jdoe".
		if(usernameAttribute.equals(LDAP_SAM_ACCOUNT_NAME_ATTRIBUTE)) {
			int idx = userName.indexOf('\\');
			searchName = userName.substring(idx + 1);
		}
		// Only the value is escaped; the attribute name is inserted as configured.
		String searchFilter = "(&(objectClass=user)("+usernameAttribute+"="+escapeFilterValue(searchName)+"))";

		logger.debug("Looking up user '" + userName + "' using '"+usernameAttribute+"' attribute. Search filter '" + searchFilter + "'");
		NamingEnumeration<SearchResult> enumeration = ldapCtx.search(baseDN, searchFilter, defaultSearchControls);

		if (enumeration.hasMore()) {
			SearchResult searchResult = enumeration.next();
			logger.debug("Search result found '" + searchResult + "'");
			Attributes allAttributes = searchResult.getAttributes();
			Attribute memberAttr = allAttributes.get(groupMembershipAttribute);
			// An entry without the membership attribute is treated as not found, even though it
			// has a DN.
			if (memberAttr != null) {
				NamingEnumeration<?> allGroups = memberAttr.getAll();
				Attribute dnAttribute = allAttributes.get(distinguishedNameAttribute);
				if (dnAttribute == null) {
					logger.error(
							"The Distinguished Name attribute '" + distinguishedNameAttribute + "' cannot be found in the search result. Make sure that the attribute is properly configured without typos");
					return null;
				}
				String nameDN = (String)dnAttribute.get(0);

				String email = null;
				Attribute emailAttribute = allAttributes.get(mailAttribute);
				if (emailAttribute != null) {
					// Only the first value of a multi-valued mail attribute is kept.
					email = (String) emailAttribute.get();
				}

				Set<String> fullyQualifiedGroupNames = new HashSet<String>();
				while (allGroups.hasMore()) {
					String fullyQualifiedGroupName = (String)allGroups.next();
					fullyQualifiedGroupNames.add(fullyQualifiedGroupName);
				}
				// Adding the user's own DN to the group set lets the user's CN take part in role
				// matching.
				if (nameDN != null) {
					fullyQualifiedGroupNames.add(nameDN);
				}

				logger.info("User found. User name '" + userName + "' , email '" + email +
						"' , fully qualified group names '" + fullyQualifiedGroupNames + "'");
				return new LdapUser(userName, email, fullyQualifiedGroupNames);
			} else {
				logger.debug("No attribute '" + groupMembershipAttribute + "' was found in search results");
			}
		}

		logger.info("User not found");
		return null;
	}

	/**
	 * Checks the lists in the order Admin, Architect, Operator, Guest, Approver, so a group listed
	 * in two of them gets the higher role.
	 */
	private String matchRoleForGroup(String ldapGroupName) throws NamingException {
		if (searchGroup(administratorsGroups, ldapGroupName)) {
			return "Admin";
		} else if (searchGroup(architectsGroups, ldapGroupName)) {
			return "Architect";
		} else if (searchGroup(operatorsGroups, ldapGroupName)) {
			return "Operator";
		} else if (searchGroup(guestsGroups, ldapGroupName)) {
			return "Guest";
		} else if (searchGroup(approversGroups, ldapGroupName)) {
			return "Approver";
		}
		return null;
	}


	private boolean searchGroup(String[] groupsToSearch, String ldapGroupName) {
		// A null or empty list never matches, nor does a null name, which the set overload never
		// produces.
		if (groupsToSearch == null || groupsToSearch.length == 0 || ldapGroupName == null) {
			return false;
		}

		for (String groupName : groupsToSearch) {
			if (ldapGroupName.equals(groupName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Breadth-first climb over a queue of group names. Each step takes the head and finds one
	 * parent. A parent with a role is recorded and not climbed further; a parent without one is
	 * queued and counts toward the cap. When no parent is found, that branch ends without
	 * counting. Once the count reaches the cap, the method returns null, even if roles were
	 * already found.
	 */
	private LdapUserGroupAndRoleInfo searchParentLevel(String baseDN, Set<String> ldapGroupsNames) throws NamingException {
		int searchDepth = 0;
		HashMap<String,String> parentroleMap = new HashMap<String,String>();
		HashSet<String> parentroleGroups = new HashSet<String>();
		List<String> groupNamesToCheck = new LinkedList<String>(ldapGroupsNames);
		String parentGroup;
		String role;
		String roleName = null;
		String groupName;
		while (!groupNamesToCheck.isEmpty()) {
			if (searchDepth == maxParentGroupsSearched) {
				logger.warn("Maximal number of " + maxParentGroupsSearched + " iterations reached for searching parent LDAP group");
				return null;
			}
			// remove(0) on a LinkedList takes constant time, which keeps the queue cheap.
			parentGroup = searchParentGroup(baseDN, groupNamesToCheck.remove(0));
			if (parentGroup != null) {
				role = matchRoleForGroup(parentGroup);
				if (StringUtils.isEmpty(role) == false) {
					parentroleMap.put(parentGroup, role);
					parentroleGroups.add(role);
				} else {
					searchDepth++;
					groupNamesToCheck.add(parentGroup);
				}
			}
		}
		
		logger.info("Found following parentrole groups: " + parentroleGroups);
		logger.info("Assigning higgest role to user");
		roleName = assignMaxUserRole(parentroleGroups);			
		if (StringUtils.isEmpty(roleName) == false) {
			logger.info("User is assigned the role of: " + roleName);
			// As in findUserGroupAndRoleInfo, the group returned for a shared role depends on
			// HashMap order.
			for (Map.Entry<String, String> entry : parentroleMap.entrySet()) {
				if (entry.getValue().equals(roleName)) {
					groupName = entry.getKey();
					LdapUserGroupAndRoleInfo userGroupAndRoleInfo = new LdapUserGroupAndRoleInfo(groupName,
							roleName);
					return userGroupAndRoleInfo;
				}
			}
		} 
		logger.debug("No parent groups found");
		return null;
	}

	/**
	 * Finds a group by its name attribute and returns the CN of the first value of its membership
	 * attribute. Every exception is caught and logged, so a failure reads as "no parent".
	 */
	private String searchParentGroup(String baseDN, String groupName) throws NamingException {
		String directParentGroup = null;
		String searchFilter = "(&(objectClass=group)(name=" + escapeFilterValue(groupName) + "))";
		logger.info("Looking up for parent group of group '" + groupName + "'");
		try {
			if (ldapCtx == null) {
				logger.error("An error occurred while searching for parent group of group '" + groupName + "'");
				return null;
			}
			// baseDN is null when the LdapUser was given no base DN; the root entry supplies one.
			if (baseDN == null) {
				baseDN = getDefaultNamingContext();
			}
			NamingEnumeration<SearchResult> enumeration = ldapCtx.search(baseDN, searchFilter, defaultSearchControls);

			if (enumeration != null && enumeration.hasMore()) {
				SearchResult searchResult = enumeration.next();
				Attributes allAttributes = searchResult.getAttributes();
				Attribute membershipAttr = allAttributes.get(groupMembershipAttribute);
				if (membershipAttr != null) {
					NamingEnumeration<?> allGroups = membershipAttr.getAll();
					// Only the first value is followed, so a group with several parents climbs
					// through just one of them.
					String fullyQualifiedDirectParentGroup = (String) allGroups.next();
					directParentGroup = getGroupNameFromFullyQualifed(fullyQualifiedDirectParentGroup);
					logger.debug("Parent group of '" + groupName + "' is '" + directParentGroup + "'");
				}
			}
		} catch (Exception e) {
			logger.error("An error occurred while searching for parent group of group '" + groupName + "': " + e);
		}
		if (directParentGroup == null) {
			logger.debug("No parent group was found for group '" + groupName + "'");
		}
		return directParentGroup;
	}

	/**
	 * Try to find DN for provided userName
	 * @param baseDN
	 * @param userName
	 * @return DN of userName
	 * @throws NamingException 
	 */
	private String findUserDN(String baseDN, String userName) throws NamingException  {
		// Runs the same search as getUserWithLdapGroupNames but returns only the DN. It too
		// requires the membership attribute to be present.
		String userDN = null;

		logger.info("Looking up for user '" + userName + "' in '" + baseDN + "'");

		// For sAMAccountName, strip a leading "DOMAIN\" prefix from the user name
		String searchName = userName;
		if(usernameAttribute.equals(LDAP_SAM_ACCOUNT_NAME_ATTRIBUTE)) {
			int idx = userName.indexOf('\\');
			searchName = userName.substring(idx + 1);
		}
		String searchFilter = "(&(objectClass=user)("+usernameAttribute+"="+escapeFilterValue(searchName)+"))";

		logger.debug("Looking up user '" + userName + "' using '"+usernameAttribute+"' attribute. Search filter '" + searchFilter + "'");
		NamingEnumeration<SearchResult> enumeration = ldapCtx.search(baseDN, searchFilter, defaultSearchControls);
		if (enumeration.hasMore()) {
			SearchResult searchResult = enumeration.next();
			logger.debug("Search result found '" + searchResult + "'");
			Attributes allAttributes = searchResult.getAttributes();
			Attribute memberAttr = allAttributes.get(groupMembershipAttribute);
			if (memberAttr != null) {

				Attribute dnAttribute = allAttributes.get(distinguishedNameAttribute);
				if (dnAttribute == null) {
					logger.error("The Distinguished Name attribute '" + distinguishedNameAttribute + "' cannot be found in the search result.");
					return null;
				}
				userDN = (String)dnAttribute.get(0);
				logger.info("User found. User name '" + userName + "' , DN '" + userDN + "'");
			} else {
				logger.debug("No attribute '" + groupMembershipAttribute + "' was found in search results");
			}
		}

		// Throws both when nothing matched and when the membership attribute was missing, so
		// findUserInLdap records either case as a server failure.
		if (userDN == null) {
			throw new NamingException("User does not exist!");
		}
		return userDN;
	}

	/**
	 * Closes only the context currently held. The field is not cleared, so a second call closes
	 * the same context again.
	 */
	public void close() throws Exception {
		if (ldapCtx != null) {
		    try {
		    	ldapCtx.close();
		    } catch (NamingException e) {
		    	logger.warn("Failed closing " + ldapCtx.getClass().getName(), e);
		    }
		}
	}

	/**
	 * Lets code in the same package supply the context directly instead of going through
	 * findUserInLdap.
	 */
	void setLdapContext(LdapContext ldapContext) {
		this.ldapCtx = ldapContext;
	}

	/**
	 * With 0, searchParentLevel returns null on its first step whenever there is any group to
	 * check.
	 */
	void setMaxParentGroupsSearched(int maxValue) {
		maxParentGroupsSearched = maxValue;
	}
}
