/*
 * Authenticates a user name and password against LDAP as a JBoss JAAS login module, using an
 * LdapConfiguration object found in JNDI during initialize. The base class's login calls
 * validatePassword, which checks the configuration, looks up the user through LdapWrapper,
 * resolves one role from the user's groups, persists the user and adds the mapped EJB roles to a
 * Roles group. getRoleSets later returns that group. A false result fails this module's login, and
 * the overridden login delays every failure before rethrowing it. initialize or setConfig must set
 * config before validatePassword runs.
 */
package com.soltevo.wfa.ldap;

import com.soltevo.wfa.ldap.config.LdapConfiguration;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

public class LdapLoginModule extends UsernamePasswordLoginModule {

    private static final Logger logger = LogManager.getLogger(LdapLoginModule.class);
    /**
     * Read only by login and passed to TimeUnit.SECONDS, so the unit is seconds; it is an instance
     * field, not a static one.
     */
    private final Integer WAIT_TIME = 10;

    /**
     * Key of the mandatory module option whose value is the JNDI name of the configuration DAO.
     */
    private static final String DAO_JNDI_NAME = "daoJndiName";

    /**
     * Filled only by a successful validatePassword and handed out by getRoleSets; this class adds
     * members but never removes any.
     */
    private transient SimpleGroup ejbRoles = new SimpleGroup("Roles");
    private LdapConfiguration config;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
                           Map<String, ?> options) {
        super.initialize(subject, callbackHandler, sharedState, options);

        // A missing option makes initialize throw LdapException at once, rather than letting login
        // fail later.
        String daoJndiName = (String)options.get(DAO_JNDI_NAME);
        if (daoJndiName == null) {
            throw new LdapException("Missing mandatory parameter: " + DAO_JNDI_NAME);
        }

        this.initializeConfigDao(daoJndiName);
    }

    @Override
    protected Group[] getRoleSets() throws LoginException {
        // Returns the same group instance each time, so roles added in validatePassword are
        // visible here.
        return new Group[]{this.ejbRoles};
    }

    /**
     * Verify that the input password matches the password validated by this login module
     */
    @Override
    protected boolean validatePassword(final String inputPassword, final String expectedPassword) {
        // The base class has already read the user name through the callback handler before it
        // calls this method.
        String userName = this.getUsername();

        // This check and the two after it each return false before any LDAP connection opens;
        // expectedPassword is never used.
        if (!this.config.isLdapLoginEnabled()) {
            logger.info("LDAP login is disabled, reverting to local WFA login.");
            return false;
        }

        if (inputPassword == null || inputPassword.isEmpty()) {
            logger.error("User '" + userName + "' cannot be authenticated because the password is empty");
            return false;
        }

        if (this.config.getExcludedLocalUserNames().contains(userName)) {
            logger.info("Skip LDAP login for excluded local user '" + userName + "'");
            return false;
        }

        // try-with-resources closes the wrapper on every exit, including the early returns. Any
        // exception from lookup, role discovery, persist or role mapping reaches the outer catch
        // and yields false.
        try (LdapWrapper ldapWrapper = new LdapWrapper(this.config)) {
            logger.info("Looking up user '" + userName + "' in LDAP servers");
            LdapUser ldapUser = ldapWrapper.findUserInLdap(userName, inputPassword);
            if (ldapUser == null) {
                logger.warn("User '" + userName + "' couldn't be logged in using LDAP, reverting to local WFA login");
                return false;
            }

            logger.info("Discovering roles of user '" + userName + "'");
            LdapUserGroupAndRoleInfo userGroupAndRoleInfo = ldapWrapper.findUserGroupAndRoleInfo(ldapUser);
            String userRole = null;
            // userRole stays null when the info object is null or has no role name; both cases
            // fail below. A non-null role therefore also means the info object is non-null where
            // it is used later.
            if (userGroupAndRoleInfo != null) {
                userRole = userGroupAndRoleInfo.getRoleName();
            }
            if (userRole == null) {
                logger.warn("User '" + userName + "' couldn't be logged in using LDAP because no roles were found, " +
                            "reverting to local WFA login (member of the following groups: " +
                            ldapUser.getFullyQualifiedGroupNames() + ")");
                return false;
            }

            // Persist user
            this.config.persist(ldapUser.getName(), ldapUser.getEmail(), userRole,
                                userGroupAndRoleInfo.getGroupName());

            // Resolve EJB roles from Role(s)
            Set<String> ejbRoleNames = this.config.getEjbRoleNames(userRole);
            // Logged only after persist and EJB role resolution have both succeeded.
            logger.info("User '" + userName + "' in group '" + userGroupAndRoleInfo.getGroupName() + "' was " +
                        "authenticated successfully and is assigned the role of '" + userRole + "' " +
                        "(EJB roles are " + ejbRoleNames + ")");

            // Register the user's EJB roles
            for (String ejbRole : ejbRoleNames) {
                // Each role has its own try, so one role that fails is logged and skipped. The
                // other roles still register and validation still returns true.
                try {
                    Principal p = createIdentity(ejbRole);
                    this.ejbRoles.addMember(p);
                } catch (Exception e) {
                    logger.error("Failed registering role '" + ejbRole + "' for user '" + userName + "'", e);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }

        // Reached only when the user was found, a role was resolved and persisting succeeded, even
        // if some EJB roles failed to register.
        return true;
    }

    @Override
    protected String getUsersPassword() throws LoginException {
        // Becomes the expectedPassword argument, which validatePassword ignores, so its value has
        // no effect on the result.
        return "";
    }

    @Override
    public boolean login() throws LoginException {
        try {
            // The delay applies to any LoginException from super.login, including the one raised
            // when validatePassword returns false.
            return super.login();
        } catch (LoginException e) {
            try {
                // Every failed login is held for WAIT_TIME seconds before the LoginException is
                // rethrown; an interrupt during that wait ends the wait early, keeps the interrupt
                // status and still rethrows the exception.
                TimeUnit.SECONDS.sleep(WAIT_TIME);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            throw e;
        }
    }

    /* -------------------------------- Internals -------------------------------- */
    private void initializeConfigDao(String daoJndiName) {
        // Declared outside the try so the finally block can close it.
        InitialContext initialContext = null;
        try {
            initialContext = new InitialContext();
            Object daoObject = initialContext.lookup(daoJndiName);
            // instanceof also rejects a null lookup result.
            if (!(daoObject instanceof LdapConfiguration)) {
                throw new NamingException("Found DAO named '" + daoJndiName + "' doesn't implement " +
                                          LdapConfiguration.class);
            }
            this.config = (LdapConfiguration)daoObject;
        } catch (NamingException e) {
            // The failure is logged; config keeps its previous value if setConfig ran first,
            // otherwise initialization fails.
            logger.error("Failed finding DAO named '" + daoJndiName + "'", e);
            if (this.config == null) {
                throw new LdapException("Failed finding DAO named '" + daoJndiName + "'");
            }
        } finally {
            try {
                if (initialContext != null) {
                    initialContext.close();
                }
            } catch (NamingException e) {
                logger.warn("Failed closing initial context", e);
            }
        }
    }

    /**
     * If this runs before initialize, a JNDI failure keeps this value instead of throwing.
     */
    protected void setConfig(LdapConfiguration config) {
        this.config = config;
    }
}
