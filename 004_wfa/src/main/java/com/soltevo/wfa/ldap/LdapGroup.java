/*
 * Maps a directory group to a persisted row that ties it to one user role, a set of users, and a
 * set of notification switches with an optional email address. Lookups go through the four named
 * queries declared on the class, which are named by the public string constants. The users
 * relation is read through the join table ldap_user_group. Identity in equals and hashCode rests
 * on the id, name, email and notification flags, while the comparator orders groups by name alone.
 */
package com.soltevo.wfa.ldap;

import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames="name"), catalog = "wfa")
@NamedQueries({
        // Names are unique by the table constraint, so GROUP_BY_NAME yields at most one row;
        // QUERY_ALL_GROUPS leaves out the row whose id is -1; the role query spells out Operator
        // and Approver by full enum path, so renaming those constants breaks it.
        @NamedQuery(name = LdapGroup.QUERY_GROUP_BY_NAME, query = "SELECT g FROM LdapGroup AS g WHERE g.name = :name"),
        @NamedQuery(name = LdapGroup.QUERY_ALL_GROUPS, query = "SELECT g FROM LdapGroup AS g WHERE g.id <> -1"),
        @NamedQuery(name = LdapGroup.QUERY_OPERATOR_AND_APPROVER_GROUPS, query = "SELECT g FROM LdapGroup AS g" +
                " WHERE g.userRoleType = com.soltevo.wfa.users.UserRoleType.Operator" +
                " OR g.userRoleType = com.soltevo.wfa.users.UserRoleType.Approver"),
        @NamedQuery(name = LdapGroup.QUERY_GROUPS_BY_TYPE, query = "SELECT g FROM LdapGroup AS g" +
                " WHERE g.userRoleType = :userRoleType ")
})
public class LdapGroup {
    public static final String QUERY_GROUP_BY_NAME = "GROUP_BY_NAME";
    public static final String QUERY_ALL_GROUPS = "QUERY_ALL_GROUPS";
    public static final String QUERY_OPERATOR_AND_APPROVER_GROUPS = "QUERY_OPERATOR_AND_APPROVER_GROUPS";
    public static final String QUERY_GROUPS_BY_TYPE = "QUERY_GROUPS_BY_TYPE";
    // Assigned on persist and 0 before that; since it feeds equals and hashCode, a new group's
    // hash changes once it is saved.
    @Id
    @GeneratedValue
    private int id;

    @Column(nullable=false)
    private String name;

    // Stored as the enum constant's name, so renaming a UserRoleType constant no longer matches
    // rows already written.
    @Column(nullable=false) @Enumerated(EnumType.STRING)
    private UserRoleType userRoleType;

    // Loaded with every group read and sorted by User.UserComparator, both when Hibernate fills it
    // and in this initial TreeSet, so a new group orders its users the same way as a loaded one;
    // @XmlTransient keeps the set out of XML output.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "ldap_user_group", joinColumns = {@JoinColumn( name ="ldap_group_id")}, inverseJoinColumns =
            {@JoinColumn( name = "user_id")}
    )
    @org.hibernate.annotations.Sort(type = org.hibernate.annotations.SortType.COMPARATOR, comparator = User.UserComparator.class)
    @XmlTransient
    private Set<User> users = new TreeSet<User>(new User.UserComparator());

    private String email;

    // columnDefinition fixes the SQL type bool for each flag; no constructor here sets the flags,
    // so they start false.
    @Column(nullable=false, columnDefinition = "bool")
    private boolean notificationsEnabled;

    @Column(nullable=false, columnDefinition = "bool")
    private boolean notifyExecutionStart;

    @Column(nullable=false, columnDefinition = "bool")
    private boolean notifyExecutionEnd;

    @Column(nullable=false, columnDefinition = "bool")
    private boolean notifyExecutionFailed;

    @Column(nullable=false, columnDefinition = "bool")
    private boolean notifyExecutionPaused;

    @Column(nullable=false, columnDefinition = "bool")
    private boolean notifyExecutionPlanning;

    public LdapGroup() {
    }

    // Delegates with a null email; the notification flags stay false.
    public LdapGroup(String name, UserRoleType userRoleType) {
        this(name, userRoleType, null);
    }

    public LdapGroup(String name, UserRoleType userRoleType, String email) {
        this.name = name;
        this.userRoleType = userRoleType;
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserRoleType(UserRoleType userRoleType) {
        this.userRoleType = userRoleType;
    }

    public UserRoleType getUserRoleType() {
        return userRoleType;
    }

    // Stores the given set as is, so its order is whatever that set uses, not necessarily the
    // comparator above.
    public void setUsers(Set<User> users) {
        this.users = users;
    }

    public Set<User> getUsers() {
        return users;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isNotifyExecutionStart() {
        return notifyExecutionStart;
    }

    public void setNotifyExecutionStart(boolean notifyExecutionStart) {
        this.notifyExecutionStart = notifyExecutionStart;
    }

    public boolean isNotifyExecutionEnd() {
        return notifyExecutionEnd;
    }

    public void setNotifyExecutionEnd(boolean notifyExecutionEnd) {
        this.notifyExecutionEnd = notifyExecutionEnd;
    }

    public boolean isNotifyExecutionFailed() {
        return notifyExecutionFailed;
    }

    public void setNotifyExecutionFailed(boolean notifyExecutionFailed) {
        this.notifyExecutionFailed = notifyExecutionFailed;
    }

    public boolean isNotifyExecutionPaused() {
        return notifyExecutionPaused;
    }

    public void setNotifyExecutionPaused(boolean notifyExecutionPaused) {
        this.notifyExecutionPaused = notifyExecutionPaused;
    }

    public boolean isNotifyExecutionPlanning() {
        return notifyExecutionPlanning;
    }

    public void setNotifyExecutionPlanning(boolean notifyExecutionPlanning) {
        this.notifyExecutionPlanning = notifyExecutionPlanning;
    }

    // Compares the enum by reference, so a null role gives false rather than an exception.
    public boolean isApprover() {
        return getUserRoleType() == UserRoleType.Approver;
    }

    @Override
    public String toString() {
        // Prints the users set too, which calls each user's toString.
        return "Group{" +
                "name='" + name + "\', userRoleType=" + userRoleType +
                ", users='" + users + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LdapGroup group = (LdapGroup) o;

        // userRoleType and users take no part, so two groups that differ only in role or members
        // are equal.
        if (id != group.id) return false;
        if (notificationsEnabled != group.notificationsEnabled) return false;
        if (notifyExecutionEnd != group.notifyExecutionEnd) return false;
        if (notifyExecutionFailed != group.notifyExecutionFailed) return false;
        if (notifyExecutionPaused != group.notifyExecutionPaused) return false;
        if (notifyExecutionStart != group.notifyExecutionStart) return false;
        if (notifyExecutionPlanning != group.notifyExecutionPlanning) return false;
        if (email != null ? !email.equals(group.email) : group.email != null) return false;
        if (name != null ? !name.equals(group.name) : group.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal groups hash alike. Example: id 0, null name and
        // email, and only notificationsEnabled true give 0, 0, 0, then 1, and five more
        // multiplications by 31 end at 28629151.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (notificationsEnabled ? 1 : 0);
        result = 31 * result + (notifyExecutionStart ? 1 : 0);
        result = 31 * result + (notifyExecutionEnd ? 1 : 0);
        result = 31 * result + (notifyExecutionFailed ? 1 : 0);
        result = 31 * result + (notifyExecutionPaused ? 1 : 0);
        result = 31 * result + (notifyExecutionPlanning ? 1 : 0);
        return result;
    }

    // Orders by name alone through String.compareTo, so two groups with equal names compare as 0
    // and a TreeSet keeps only one; a null name throws NullPointerException.
    public static class LdapGroupComparator implements Comparator<LdapGroup>, Serializable {
        @Override
        public int compare(LdapGroup o1, LdapGroup o2) {
            return o1.name.compareTo(o2.name);
        }
    }
}
