/*
 * JPA entity for an application user in the wfa catalog. It holds credentials, a role, LDAP and
 * predefined flags, per-event notification switches and display flags. Named queries look users up
 * by name, by role or in filtered sets, and the nested comparator orders users by name. equals and
 * hashCode cover every persisted field, including the generated id and the password, so two
 * instances are equal only when all of those values match.
 */
package com.soltevo.wfa.users;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Declares name unique, so QUERY_USER_BY_NAME is expected to match at most one user.
 */
@Entity
@Table(catalog = "wfa", uniqueConstraints=@UniqueConstraint(columnNames={"name"}))
@NamedQueries({
        @NamedQuery(name=User.QUERY_USER_BY_NAME, query="SELECT u FROM User AS u WHERE u.name = :name"),
        @NamedQuery(name=User.QUERY_ALL_USERS, query="SELECT u FROM User AS u WHERE u.id <> -1 AND u.name <> 'system123'"),
        @NamedQuery(name=User.QUERY_PREDEFINED_USERS, query="SELECT u FROM User AS u WHERE u.predefined = true AND u.id <> -1"),
        @NamedQuery(name=User.QUERY_USERS_BY_TYPE, query="SELECT u FROM User AS u WHERE u.userRoleType = :userRoleType "),
        @NamedQuery(name=User.QUERY_OPERATOR_AND_APPROVER_USERS,
                    query="SELECT u FROM User AS u WHERE u.userRoleType = com.soltevo.wfa.users.UserRoleType.Operator " +
                              "OR u.userRoleType = com.soltevo.wfa.users.UserRoleType.Approver")
                    })
public class User
{
     public static final String QUERY_USER_BY_NAME = "USER_BY_NAME";
     // Name of the query that lists users except the row with id -1 and the one named 'system123'.
     public static final String QUERY_ALL_USERS = "QUERY_ALL_USERS";
     // Lists predefined users, again leaving out id -1.
     public static final String QUERY_PREDEFINED_USERS = "QUERY_PREDEFINED_USERS";
     // Takes a :userRoleType parameter and matches that single role exactly.
     public static final String QUERY_USERS_BY_TYPE = "QUERY_USERS_BY_TYPE";
     // Matches Operator or Approver only; roles whose EJB role lists include those, such as Admin,
     // are not returned.
     public static final String QUERY_OPERATOR_AND_APPROVER_USERS = "QUERY_OPERATOR_AND_APPROVER_USERS";

     // Generated by the persistence provider on insert. Objects built with the constructors keep 0
     // until then, and the value takes part in equals and hashCode.
     @Id
     @GeneratedValue
     private int id;

     // Non-null in the schema; both the comparator and QUERY_USER_BY_NAME rely on a name being
     // present.
     @Column(nullable = false)
     private String name;

     @Column(nullable = false)
     private String password;

     // Email is the only text column left nullable.
     private String email;

     // Stored as the constant's name, for example "Operator", so renaming a constant means
     // existing rows no longer map to it.
     @Column(nullable = false)
     @Enumerated(EnumType.STRING)
     private UserRoleType userRoleType;

     // columnDefinition "bool" fixes the SQL type of this flag column and of each flag column that
     // follows.
     @Column(nullable = false, columnDefinition = "bool")
     private boolean predefined;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notificationsEnabled;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notifyExecutionPlanning;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notifyExecutionStart;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notifyExecutionEnd;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notifyExecutionFailed;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notifyExecutionPaused;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean notifyAcquisitionFailed;

     // Persisted with the other flags and compared in equals, so toggling it changes both equality
     // and the hash.
     @Column(nullable = false, columnDefinition = "bool")
     private boolean ldap;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean introDisplayed;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean checklistDisplayed;

     @Column(nullable = false, columnDefinition = "bool")
     private boolean tourVisited;

     public User() {
     }

     // Delegates to the four-argument constructor, then overrides its predefined=false default.
     public User(String name, String password, String email, UserRoleType userRoleType, boolean predefined) {
          this(name, password, email, userRoleType);
          this.predefined = predefined;
     }

     // Leaves every notification and display flag at false and the id at 0; the password field
     // takes the argument exactly as given.
     public User(String name, String password, String email, UserRoleType userRoleType) {
          this.name = name;
          this.password = password;
          this.email = email;
          this.userRoleType = userRoleType;
          this.predefined = false;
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

     public String getPassword() {
          return password;
     }

     public void setPassword(String password) {
          this.password = password;
     }

     public String getEmail() {
          return email;
     }

     public void setEmail(String email) {
          this.email = email;
     }

     public UserRoleType getUserRoleType() {
          return userRoleType;
     }

     public void setUserRoleType(UserRoleType userRoleType) {
          this.userRoleType = userRoleType;
     }

     public boolean isPredefined() {
          return predefined;
     }

     public void setPredefined(boolean predefined) {
          this.predefined = predefined;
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

     public boolean isNotifyAcquisitionFailed() {
          return notifyAcquisitionFailed;
     }

     public void setNotifyAcquisitionFailed(boolean notifyAcquisitionFailed) {
          this.notifyAcquisitionFailed = notifyAcquisitionFailed;
     }

     public boolean isNotifyExecutionPlanning() {
          return notifyExecutionPlanning;
     }

     public void setNotifyExecutionPlanning(boolean notifyExecutionPlanning) {
          this.notifyExecutionPlanning = notifyExecutionPlanning;
     }

     public boolean isLdap() {
          return ldap;
     }

     public void setLdap(boolean ldap) { this.ldap = ldap; }

     public boolean isIntroDisplayed() {
          return introDisplayed;
     }

     public void setIntroDisplayed(boolean introDisplayed) {
          this.introDisplayed = introDisplayed;
     }

     public boolean isChecklistDisplayed() {
          return checklistDisplayed;
     }

     public void setChecklistDisplayed(boolean checklistDisplayed) {
          this.checklistDisplayed = checklistDisplayed;
     }

     // Exact role match only: an Admin returns false here, although Admin's EJB role list contains
     // operator.
     public boolean isOperator() {
          return getUserRoleType() == UserRoleType.Operator;
     }

     public boolean isApprover() {
          return getUserRoleType() == UserRoleType.Approver;
     }

     public boolean isTourVisited() {
          return tourVisited;
     }

     public void setTourVisited(boolean tourVisited) {
          this.tourVisited = tourVisited;
     }

     // Prints only the name and role, leaving the password and email out of the output.
     @Override
     public String toString() {
          return "User{" +
                  "name='" + name + '\'' +
                  ", userRoleType=" + userRoleType +
                  '}';
     }

     @Override
     public boolean equals(Object o) {
          if (this == o) return true;
          if (o == null || getClass() != o.getClass()) return false;

          User user = (User) o;

          // Because the id is compared, an unsaved copy with id 0 does not equal its persisted
          // counterpart once that counterpart has a non-zero id.
          if (id != user.id) return false;
          if (ldap != user.ldap) return false;
          if (notificationsEnabled != user.notificationsEnabled) return false;
          if (notifyExecutionEnd != user.notifyExecutionEnd) return false;
          if (notifyExecutionFailed != user.notifyExecutionFailed) return false;
          if (notifyExecutionPaused != user.notifyExecutionPaused) return false;
          if (notifyExecutionStart != user.notifyExecutionStart) return false;
          if (notifyAcquisitionFailed != user.notifyAcquisitionFailed) return false;
          if (notifyExecutionPlanning != user.notifyExecutionPlanning) return false;
          if (predefined != user.predefined) return false;
          if (email != null ? !email.equals(user.email) : user.email != null) return false;
          if (name != null ? !name.equals(user.name) : user.name != null) return false;
          // Text fields are compared null-safely: two nulls match, but a null and a value do not.
          if (password != null ? !password.equals(user.password) : user.password != null) return false;
          if (userRoleType != user.userRoleType) return false;
          if (introDisplayed != user.introDisplayed) return false;
          if (checklistDisplayed != user.checklistDisplayed) return false;
          if (tourVisited != user.tourVisited) return false;

          return true;
     }

     @Override
     public int hashCode() {
          // Starts from the id and folds in each field with multiplier 31, booleans counting as 1
          // or 0, and overflow simply wraps. For example, id 5 and a name hash of 10 give 31*5+10
          // = 165 after the first step.
          int result = id;
          result = 31 * result + (name != null ? name.hashCode() : 0);
          result = 31 * result + (password != null ? password.hashCode() : 0);
          result = 31 * result + (email != null ? email.hashCode() : 0);
          result = 31 * result + (userRoleType != null ? userRoleType.hashCode() : 0);
          result = 31 * result + (predefined ? 1 : 0);
          result = 31 * result + (notificationsEnabled ? 1 : 0);
          result = 31 * result + (notifyExecutionStart ? 1 : 0);
          result = 31 * result + (notifyExecutionEnd ? 1 : 0);
          result = 31 * result + (notifyExecutionFailed ? 1 : 0);
          result = 31 * result + (notifyExecutionPaused ? 1 : 0);
          result = 31 * result + (notifyAcquisitionFailed ? 1 : 0);
          result = 31 * result + (notifyExecutionPlanning ? 1 : 0);
          result = 31 * result + (ldap ? 1 : 0);
          result = 31 * result + (introDisplayed ? 1 : 0);
          result = 31 * result + (checklistDisplayed ? 1 : 0);
          result = 31 * result + (tourVisited ? 1 : 0);
          return result;
     }

     // Orders users by name with String.compareTo, which is case-sensitive, so "Zoe" sorts before
     // "adam". A null name throws NullPointerException.
     public static class UserComparator implements Comparator<User>, Serializable {

          @Override
          public int compare(User o1, User o2) {
               return o1.name.compareTo(o2.name);
          }
     }
}
