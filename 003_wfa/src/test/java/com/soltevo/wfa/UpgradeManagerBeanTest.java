/*
 * Runs UpgradeManagerBean's private step makeSureTheCurrentUserExistsAfterRestore by reflection,
 * after putting a proxy UsersDao into the bean's usersDao field. The proxy looks users up in
 * restoredUsers and records every saveUser(user, true) in saved, in call order. Each call builds a
 * fresh bean, while restoredUsers and saved carry over across the calls of one test.
 */
package com.soltevo.wfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UsersDao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * After a restore the user who restored keeps the access he had: the step of restoreAndUpgrade that follows the
 * restore and the upgrade, run on a users DAO that holds the restored users.
 */
class UpgradeManagerBeanTest {

    /**
     * Stands for the users table after the restore, keyed by user name.
     */
    private final Map<String, User> restoredUsers = new HashMap<String, User>();
    /**
     * Records each user handed to saveUser(user, true), in call order.
     */
    private final List<User> saved = new ArrayList<User>();

    @Test
    void currentUserIsAddedOrGetsHisPasswordBackAfterRestore() throws Exception {
        User restoredAdmin = user("admin", 7, "restored-hash");
        restoredUsers.put("admin", restoredAdmin);
        restoredUsers.put("UNKNOWN", user("UNKNOWN", 8, "restored-hash"));

        // The current admin, id 3, matches the restored admin by name; the restored object is
        // saved as it is, keeping its id 7 but taking the current password hash.
        makeSureTheCurrentUserExists(user("admin", 3, "current-hash"));
        assertEquals(1, saved.size());
        assertSame(restoredAdmin, saved.get(0));
        assertEquals(7, restoredAdmin.getId());
        assertEquals("current-hash", restoredAdmin.getPassword());

        User newcomer = user("alice", 12, "alice-hash");
        // Alice is missing from the restored users, so her own object is saved, with her id 12
        // reset to 0.
        makeSureTheCurrentUserExists(newcomer);
        assertEquals(2, saved.size());
        assertSame(newcomer, saved.get(1));
        assertEquals(0, newcomer.getId(), "the user is saved as a new one");

        // A current user named UNKNOWN is neither saved nor changed, even though a restored user
        // of that name exists.
        makeSureTheCurrentUserExists(user("UNKNOWN", 9, "current-hash"));
        assertEquals(2, saved.size(), "UNKNOWN stays as restored");
        assertEquals("restored-hash", restoredUsers.get("UNKNOWN").getPassword());
    }

    private void makeSureTheCurrentUserExists(User currentUser) throws Exception {
        UsersDao usersDao = (UsersDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { UsersDao.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getUserByName")) {
                        return restoredUsers.get(args[0]);
                    }
                    // Only the two-argument saveUser with true is recorded; any other DAO call
                    // throws, and the step then fails through Method.invoke, so the step may use
                    // only getUserByName and this save.
                    if (method.getName().equals("saveUser") && args.length == 2 && (Boolean) args[1]) {
                        saved.add((User) args[0]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.toString());
                });
        UpgradeManagerBean bean = new UpgradeManagerBean();
        Field field = UpgradeManagerBean.class.getDeclaredField("usersDao");
        field.setAccessible(true);
        field.set(bean, usersDao);
        // Looked up by name and its one User parameter; renaming the step or changing its
        // signature makes the test fail with NoSuchMethodException.
        Method step = UpgradeManagerBean.class.getDeclaredMethod("makeSureTheCurrentUserExistsAfterRestore", User.class);
        step.setAccessible(true);
        step.invoke(bean, currentUser);
    }

    private static User user(String name, int id, String password) {
        User user = new User();
        user.setName(name);
        user.setId(id);
        user.setPassword(password);
        return user;
    }
}
