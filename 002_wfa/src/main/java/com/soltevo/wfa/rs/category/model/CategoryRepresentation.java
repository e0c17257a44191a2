/*
 * Holds the REST form of a category and converts between it and the stored workflow, user and LDAP
 * group types. The full constructor maps each stored workflow, user and group to its REST
 * counterpart. For every member it asks the DAOs for the names of the categories that member
 * belongs to, so building one representation costs a query per member plus one more per user for
 * the group name. The two public convertTo... methods work the other way, from a REST user or
 * group to a stored one, and read no field of the instance. Lombok supplies the accessors, equals,
 * hashCode and toString; JAXB and Jackson use the no-argument constructor when reading a request.
 */
package com.soltevo.wfa.rs.category.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.rs.model.Version;
import com.soltevo.wfa.rs.user.model.LdapGroup;
import com.soltevo.wfa.rs.user.model.User;
import com.soltevo.wfa.rs.workflow.model.WorkflowHeader;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * This class represents a Category in the REST Resource layer: the workflows it groups and the users and
 * LDAP groups that it authorizes.
 */
@XmlRootElement(name = "category")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "category")
@Data
@NoArgsConstructor
public class CategoryRepresentation {
    @XmlElement
    private int id;

    @XmlElement
    private String uuid;

    @XmlElement
    @ApiModelProperty("Name of the category.")
    private String name;

    @XmlElement
    private String icon;

    @XmlElement
    @ApiModelProperty("Description of the category.")
    private String description;

    @XmlElement
    @ApiModelProperty("Only the users and groups of the category may run its workflows.")
    private boolean usedForAuthorization;

    /**
     * In XML a workflowHeaders element wraps one workflowHeader element per entry; the
     * JsonProperty keeps the JSON key as workflowHeaders.
     */
    @XmlElement(name = "workflowHeader")
    @XmlElementWrapper(name = "workflowHeaders")
    @JsonProperty("workflowHeaders")
    private List<WorkflowHeader> workflowHeaders;

    /**
     * The users and groups lists follow the same wrapper pattern (users/user and groups/group in
     * XML). Their entries are filled from stored objects by the private converters below.
     */
    @XmlElement(name = "user")
    @XmlElementWrapper(name = "users")
    @JsonProperty("users")
    private List<User> users;

    @XmlElement(name = "group")
    @XmlElementWrapper(name = "groups")
    @JsonProperty("groups")
    private List<LdapGroup> groups;

    @XmlElement
    private Certification certification;

    @XmlElement
    private Version version;

    @XmlElement
    private String updatedBy;

    @XmlElement
    private String lockedBy;

    /**
     * In XML this date is written and read through JAXBCustomDateAdapter instead of JAXB's default
     * date form.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * Link data goes only into XML; JSON output skips it.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * The DAOs give each workflow, user and group the names of its categories (and a user its LDAP group).
     */
    public CategoryRepresentation(int id, String uuid, String name, String icon, String description,
            boolean usedForAuthorization, Set<com.soltevo.wfa.engine.workflow.WorkflowHeader> workflowHeaders,
            Set<com.soltevo.wfa.users.User> users, Set<com.soltevo.wfa.ldap.LdapGroup> groups,
            Certification certification, Version version, String updatedBy, String lockedBy, Date updatedOn,
            UsersDao usersDao, CategoryDao categoryDao) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.usedForAuthorization = usedForAuthorization;
        // Each stored header is converted together with its own category names, fetched by
        // workflow id. None of the three sets may be null, since stream() is called on each. Each
        // resulting list follows its set's iteration order.
        this.workflowHeaders = workflowHeaders.stream().map(w -> new WorkflowHeader().convertToUI(w,
                categoryDao.getCategoryNamesByWorkflowId(w.getId()), null)).collect(Collectors.toList());
        // An empty set gives an empty list, not null.
        this.users = users.stream().map(u -> convertToUI(u, usersDao, categoryDao)).collect(Collectors.toList());
        this.groups = groups.stream().map(g -> convertGroupToUI(g, categoryDao)).collect(Collectors.toList());
        this.certification = certification;
        this.version = version;
        this.updatedBy = updatedBy;
        this.lockedBy = lockedBy;
        this.updatedOn = updatedOn;
    }

    /** A user's name "domain\name" is given apart as domain and name; the password is never given. */
    private User convertToUI(com.soltevo.wfa.users.User userFromDao, UsersDao usersDao, CategoryDao categoryDao) {
        User user = new User();
        String userName = userFromDao.getName();
        // Splits at the first backslash only (limit 2). For example, CORP\jdoe gives domain CORP
        // and name jdoe, while CORP\a\b gives domain CORP and name a\b. A name without a backslash
        // leaves the domain unset, and a null name throws NullPointerException here. The regex
        // literal in the source matches one backslash.
        if (userName.contains("\\")) {
            String[] tokens = userName.split("\\\\", 2);
            user.setDomain(tokens[0]);
            user.setName(tokens[1]);
        } else {
            user.setName(userName);
        }
        user.setId(userFromDao.getId());
        user.setRoleType(userFromDao.getUserRoleType());
        user.setLdap(userFromDao.isLdap());
        // Two more DAO calls run for each user: one for its LDAP group name and one for its
        // category names by id.
        user.setGroupName(usersDao.getGroupNameForUser(userFromDao));
        user.setCategories(categoryDao.getCategoryNamesByUserId(userFromDao.getId()));
        user.setEmail(userFromDao.getEmail());
        // Notification flags are copied one to one. Users carry an acquisition-failed flag that
        // the group converter does not copy.
        user.setNotificationsEnabled(userFromDao.isNotificationsEnabled());
        user.setNotifyAcquisitionFailed(userFromDao.isNotifyAcquisitionFailed());
        user.setNotifyExecutionEnd(userFromDao.isNotifyExecutionEnd());
        user.setNotifyExecutionFailed(userFromDao.isNotifyExecutionFailed());
        user.setNotifyExecutionPaused(userFromDao.isNotifyExecutionPaused());
        user.setNotifyExecutionPlanning(userFromDao.isNotifyExecutionPlanning());
        user.setNotifyExecutionStart(userFromDao.isNotifyExecutionStart());
        return user;
    }

    private LdapGroup convertGroupToUI(com.soltevo.wfa.ldap.LdapGroup groupFromDao, CategoryDao categoryDao) {
        // Mirrors convertToUI for groups. The name is copied whole with no domain split, and the
        // categories come from a lookup by group id.
        LdapGroup group = new LdapGroup();
        group.setId(groupFromDao.getId());
        group.setName(groupFromDao.getName());
        group.setRoleType(groupFromDao.getUserRoleType());
        group.setCategories(categoryDao.getCategoryNamesByGroupId(groupFromDao.getId()));
        group.setEmail(groupFromDao.getEmail());
        group.setNotificationsEnabled(groupFromDao.isNotificationsEnabled());
        group.setNotifyExecutionEnd(groupFromDao.isNotifyExecutionEnd());
        group.setNotifyExecutionFailed(groupFromDao.isNotifyExecutionFailed());
        group.setNotifyExecutionPaused(groupFromDao.isNotifyExecutionPaused());
        group.setNotifyExecutionPlanning(groupFromDao.isNotifyExecutionPlanning());
        group.setNotifyExecutionStart(groupFromDao.isNotifyExecutionStart());
        return group;
    }

    /** The stored user of a category member: its id and its full name "domain\name" identify it. */
    public com.soltevo.wfa.users.User convertToFacade(User userFromUI) {
        com.soltevo.wfa.users.User user = new com.soltevo.wfa.users.User();
        user.setId(userFromUI.getId());
        // Rejoins what convertToUI split, so domain CORP and name jdoe become CORP\jdoe, and a
        // null domain keeps the bare name. Only id, name, role, LDAP flag and email are copied;
        // the categories, group name and notification flags of the REST user are not.
        user.setName(userFromUI.getDomain() == null ? userFromUI.getName()
                : userFromUI.getDomain() + "\\" + userFromUI.getName());
        user.setUserRoleType(userFromUI.getRoleType());
        user.setLdap(userFromUI.isLdap());
        user.setEmail(userFromUI.getEmail());
        return user;
    }

    /** The stored LDAP group of a category member. */
    public com.soltevo.wfa.ldap.LdapGroup convertGroupToFacade(LdapGroup groupFromUI) {
        com.soltevo.wfa.ldap.LdapGroup group = new com.soltevo.wfa.ldap.LdapGroup();
        // Copies only id, name, role and email; categories and notification flags are not carried
        // over.
        group.setId(groupFromUI.getId());
        group.setName(groupFromUI.getName());
        group.setUserRoleType(groupFromUI.getRoleType());
        group.setEmail(groupFromUI.getEmail());
        return group;
    }
}
