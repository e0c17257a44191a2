/*
 * Stateless session bean that reads, creates, updates and removes User rows through the
 * "wfa-users" persistence unit, mostly with named queries plus a few native SQL statements. Saving
 * looks the incoming user up by both id and name to choose between merge and persist and to refuse
 * duplicate names, and it replaces a plain password with its SHA-512 hash in Base64 unless told to
 * skip that. Editing or removing a user flushes the security domain's login cache, so the old
 * credentials stop being accepted. The caller's identity comes from the EJB session context.
 * Callers collect the non-upgradeable users with getNonUpgradeableUsers before a restore, and
 * makeSureNonUpgradeableUsersExistsAfterRestore writes them back afterwards in a transaction of
 * its own.
 */
package com.soltevo.wfa.users;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.SessionContextUtil;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.validator.PasswordValidator;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.beanutils.BeanUtils;
import org.jboss.security.CacheableManager;
import org.jboss.security.SimplePrincipal;

/**
 * This class has all database CRUD operations for User.java
 */
@Stateless
public class UsersDaoImpl implements UsersDao {

    static final String SYSTEM_USER = "system123";
    public static final String UNKNOWN_USER_NAME = "UNKNOWN";
    /**
     * Shared by every instance of the bean, so its rule list is built once from the
     * password.policy system property as it stands when this class loads.
     */
    private static PasswordValidator passwordValidator = new PasswordValidator();
    @PersistenceContext(unitName = "wfa-users")
    private EntityManager entityManager;
    @Resource
    private SessionContext ctx; // bean context
    /**
     * Follows a user's name through the user-to-group join table to the group names; because
     * callers read only the first row, a user in several groups gets whichever name the database
     * returns first.
     */
    private static final String QUERY_GROUP_NAME_FOR_USER ="SELECT g.name FROM wfa.ldap_group AS g JOIN " +
            "wfa.ldap_user_group AS ug ON ug.ldap_group_id = g.id JOIN wfa.user AS u ON " +
            "u.id = ug.user_id AND u.name = :uname";
    // The runs of a removed user and their history stay, with no user
    private static final String DETACH_USER_FROM_JOBS = "UPDATE wfa.job_configuration SET user_id = NULL WHERE user_id = :userId";
    private static final String DETACH_USER_FROM_JOB_HISTORY = "UPDATE wfa.job_history SET user_id = NULL WHERE user_id = :userId";
    // The authentication manager of the security domain "wfa", which caches each principal's credentials and roles
    private static final String SECURITY_DOMAIN_JNDI_NAME = "java:jboss/jaas/wfa";

    @Override
    public List<User> getAll() {
        Query query = entityManager.createNamedQuery("QUERY_ALL_USERS");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<User> getAllUsersOfType(UserRoleType type) {
        Query query = entityManager.createNamedQuery("QUERY_USERS_BY_TYPE");
        query.setParameter("userRoleType", type);
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public List<User> getAllOperatorAndApproverUsers() {
        Query query = entityManager.createNamedQuery("QUERY_OPERATOR_AND_APPROVER_USERS");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public void removeUser(int userId) {
        // The caller can't remove its own account; the check compares ids, so it still applies if
        // the name has just been changed.
        User user = getUser(userId);
        User curUser = getCurrentUser();
        if (curUser.getId() == user.getId()) {
            throw new WfaException("Unable to delete the logged in user, log in as a " +
                    "different admin user to delete " + curUser.getName());
        }

        // Both detach updates run before the remove, so no job_configuration or job_history row
        // still holds this id when the user row is deleted. The name for the cache flush is read
        // from the entity after the remove.
        entityManager.createNativeQuery(DETACH_USER_FROM_JOBS).setParameter("userId", userId).executeUpdate();
        entityManager.createNativeQuery(DETACH_USER_FROM_JOB_HISTORY).setParameter("userId", userId).executeUpdate();
        entityManager.remove(user);
        flushCachedCredentials(user.getName());
    }

    @Override
    public User getUser(int userId) {
        // JPA find returns null for an unknown id; saveUser relies on this to tell a new user from
        // an existing one.
        return entityManager.find(User.class, userId);
    }

    @Override
    public User getUserByName(String userName) {
        Query query = entityManager.createNamedQuery("USER_BY_NAME");
        query.setParameter("name", userName);
        // saveUser refuses duplicate names, so one row is enough; null means no user has this
        // name.
        query.setMaxResults(1);
        List<User> results = HibernateUtils.getResultListAndCast(query);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public void saveUser(User user) {
        // A plain save always hashes a non-empty password, so it expects plain text in the
        // password field.
        saveUser(user, false);
    }

    @Override
    public void validateUserPassword(String password) {
        passwordValidator.validate(password);
    }

    @Override
    public void saveUser(User user, boolean skipHash) {
        // The two lookups together catch both kinds of clash. Example: editing id 5 to the name
        // "bob" while "bob" is id 7 throws, while keeping id 5's own name passes because both
        // lookups return id 5.
        User userById = getUser(user.getId()); // user that exists in the database with same id.

        User userByName = getUserByName(user.getName()); // user that exists in the database with same name.

        if (userById != null) {
            // Editing an existing user

            if (userByName != null && userByName.getId() != userById.getId()) {
                throw new WfaException("User with the username '" + user.getName() +
                        "' already exists, please choose another username");
            }

            if (!skipHash) {
                // On an edit, a null or empty password means keep the current one. The stored hash
                // is copied in so that merge doesn't overwrite it, while a non-empty value is
                // treated as new plain text and hashed. With skipHash the field is written exactly
                // as given.
                if (user.getPassword() != null && !user.getPassword().isEmpty()) {
                    computeAndSetPasswordHash(user);
                } else {
                    User userFromDB = getUser(user.getId());
                    user.setPassword(userFromDB.getPassword());
                }
            }

            entityManager.merge(user);
            // The login cache holds the old name, password and role until flushed.
            flushCachedCredentials(userById.getName());
        } else {
            // adding new user

            if (userByName != null) {
                throw new WfaException("user with the username '" + user.getName() +
                        "' already exists, please choose another username");
            }
            if (!skipHash) {
                // skipHash is for values that are already hashes, such as users saved before a
                // restore; without it, a null password is stored as an empty string.
                computeAndSetPasswordHash(user);
            }

            entityManager.persist(user);
        }
    }

    @Override
    public User getCurrentUser() {
        Principal callerPrincipal = SessionContextUtil.getCallerPrincipal(ctx);
        // Null comes back when there is no caller principal or when no user row carries the
        // principal's name.
        String userName = (callerPrincipal == null) ? null : callerPrincipal.getName();
        User user = null;
        if (userName != null) {
            user = getUserByName(userName);
        }

        return user;
    }

    @Override
    public List<User> getPreDefinedUsers() {
        Query query = entityManager.createNamedQuery("QUERY_PREDEFINED_USERS");
        return HibernateUtils.getResultListAndCast(query);
    }

    @Override
    public User persistLdapUser(String userName, String email, UserRoleType role) {
        // A user seen for the first time is created with an empty password. A known one has its
        // email, role and LDAP flag refreshed, and because the found entity is managed, these
        // changes are written when the transaction commits.
        User user = getUserByName(userName);
        if (user == null) {
            user = new User(userName, "", email, role);
            user.setLdap(true);
            // Only newly created Approvers get notifications switched on; existing users keep
            // whatever settings they had.
            if (role == UserRoleType.Approver) {
                user.setNotificationsEnabled(true);
                user.setNotifyExecutionPaused(true);
            }
            entityManager.persist(user);
        } else {
            user.setEmail(email);
            user.setUserRoleType(role);
            user.setLdap(true);
        }
        return user;
    }

    @Override
    public String getGroupNameForUser(User user) {
        // Only LDAP users belong to directory groups, so local users return null without a query.
        if (!user.isLdap())
            return null;

        Query query = entityManager.createNativeQuery(QUERY_GROUP_NAME_FOR_USER);
        query.setParameter("uname", user.getName());
        query.setMaxResults(1);
        List<String> results = HibernateUtils.getResultListAndCast(query);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void makeSureNonUpgradeableUsersExistsAfterRestore(List<User> nonUpgradeableUsers) {

        // REQUIRES_NEW makes these writes commit on their own, apart from any caller's
        // transaction. A missing user gets id 0 so that saveUser takes the new-user path and
        // persists it. A present user receives the saved properties and is merged, except that a
        // present UNKNOWN user is left as it is. skipHash is true because the saved passwords
        // already hold hashes.
        for (User stdUser : nonUpgradeableUsers) {
            User userFromDb = getUserByName(stdUser.getName());

            if (userFromDb == null) {
                // The user is not in the DB after the restore. We will just add the standard user we saved.
                stdUser.setId(0);
                saveUser(stdUser, true);
            } else if (!UNKNOWN_USER_NAME.equals(stdUser.getName())) {
                // We will update the user in the DB with the data about this user that we saved before the restore.
                copyUser(userFromDb, stdUser);
                saveUser(userFromDb, true);
            }
        }
    }

    private void copyUser(User dstUser, User srcUser) {
        // BeanUtils provides only a shallow copy, so the dstUser and srcUser
        // will be sharing the object references inside.
        try {
            // copyProperties also overwrites the id, so the row's own id is put back; otherwise
            // the merge would target the saved user's old id instead of the row found by name.
            int originalId = dstUser.getId();
            BeanUtils.copyProperties(dstUser, srcUser);
            dstUser.setId(originalId);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new WfaException(String.format("Failed to copy User properties for user %s",
                    srcUser.getName()), e);
        }
    }

    @Override
    public List<User> getNonUpgradeableUsers() {
        // The predefined users plus the current user, if that one is not predefined.
        List<User> nonUpgradeableUsers = getPreDefinedUsers();

        // Adding the caller means a restore also rewrites or re-creates the account that started
        // it, even when that account isn't predefined.
        User currentUser = getCurrentUser();
        if (!currentUser.isPredefined()) {
            nonUpgradeableUsers.add(currentUser);
        }

        return nonUpgradeableUsers;
    }

    @Override
    public boolean validatePassword(int userId, String passwordToValidate) {
        User user = getUser(userId);
        // The candidate goes through the same SHA-512 and Base64 routine as on save, so equal
        // plain texts yield equal stored strings and no plain text is ever compared.
        return user.getPassword().equals(computePasswordHash(user.getName(), passwordToValidate));
    }

    @Override
    public String getPasswordPoliciesString() {
        return passwordValidator.getPasswordPoliciesString();
    }

    /**
     * The next call of the user logs in anew: with a changed password, or not at all once removed.
     */
    @SuppressWarnings("unchecked")
    private static void flushCachedCredentials(String userName) {
        // The security domain's manager is found over JNDI and flushed for a principal built from
        // the name. A lookup failure becomes a WfaException, which makes the save or removal that
        // called it throw as well.
        try {
            ((CacheableManager<?, Principal>) new InitialContext().lookup(SECURITY_DOMAIN_JNDI_NAME))
                    .flushCache(new SimplePrincipal(userName));
        } catch (NamingException e) {
            throw new WfaException("Failed to flush the cached credentials of user " + userName, e);
        }
    }

    private void computeAndSetPasswordHash(User user) {
        String passwordHash = null;

        // The plain text in the entity is replaced by its hash. A null password becomes an empty
        // string, which no hash output equals because every hash has 88 characters.
        if (user.getPassword() != null) {
            passwordHash = computePasswordHash(user.getName(), user.getPassword());
            user.setPassword(passwordHash);
        } else {
            user.setPassword("");
        }
    }

    private String computePasswordHash(String userName, String password) {
        String base64_encoded = null;

        //byte array of the string
        byte[] data = password.getBytes();

        try {
            //Hash with SHA-512
            MessageDigest digest = MessageDigest.getInstance("SHA-512");

            digest.update(data);
            // base 64 Encoding
            Base64.Encoder enc = Base64.getEncoder();
            // SHA-512 yields 64 bytes, which Base64 turns into 88 characters (22 groups of 3
            // bytes, with padding).
            base64_encoded = enc.encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new WfaException("Failed to compute password hash, No such Algorithm exists.");
        }

        return base64_encoded;
    }
}
