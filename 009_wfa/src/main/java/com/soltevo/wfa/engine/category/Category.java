/*
 * Persists a workflow category in wfa.category with a unique name and three eagerly loaded
 * many-to-many links, to workflows, users and LDAP groups. Each link is held in a TreeSet sorted
 * by its type's comparator. The Hibernate Sort annotations name the same comparators, so sets
 * loaded from the database follow the same order as sets built in code. In XML, workflows are
 * written as ID references inside a workflows wrapper, while id, users and groups are left out.
 * mergeWorkflowHeaders and removeWorkflowHeader change the workflow set in place.
 */
package com.soltevo.wfa.engine.category;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.users.User;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Store;

/**
 * A named group of workflows. A category used for authorization lets only its users and the
 * members of its LDAP groups see and execute its workflows.
 */
@Entity
@Table(catalog = "wfa", name = "category", uniqueConstraints = @UniqueConstraint(columnNames = {"name"}))
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Category")
@Indexed
public class Category extends BaseEntity {

    // Generated on insert and kept out of XML, so a category read from XML has id 0 until it is
    // persisted.
    @Id
    @GeneratedValue
    @XmlTransient
    private int id;

    // Required by both the column and bean validation, and unique across categories through the
    // table constraint. The value is also stored in the search index.
    @Column(nullable = false)
    @NotNull
    @XmlAttribute
    @Field(store = Store.YES)
    private String name;

    // Limited to 1024 characters by the column. It is indexed for search but, unlike name, not
    // stored in the index.
    @Column(length = 1024)
    @XmlAttribute
    @Field
    private String description;

    @XmlAttribute
    private String icon;

    // Mapped to a bool column and written as an XML attribute, so the flag travels with an
    // exported category.
    @Column(columnDefinition = "bool")
    @XmlAttribute
    private boolean usedForAuthorization;

    // The TreeSet decides duplicates by WorkflowHeaderComparator, not by equals. A workflow that
    // compares equal to a member is therefore not added.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "category_workflow",
            joinColumns = @JoinColumn(name = "category_id"), inverseJoinColumns = @JoinColumn(name = "workflow_id"))
    @Sort(type = SortType.COMPARATOR, comparator = WorkflowHeader.WorkflowHeaderComparator.class)
    @XmlElement(name = "workflow")
    @XmlElementWrapper(name = "workflows")
    @XmlIDREF
    private Set<WorkflowHeader> workflowHeaders = new TreeSet<WorkflowHeader>(new WorkflowHeader.WorkflowHeaderComparator());

    // Users and groups belong to the installation, not to the category's content.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "category_user",
            joinColumns = @JoinColumn(name = "category_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    @Sort(type = SortType.COMPARATOR, comparator = User.UserComparator.class)
    @XmlTransient
    private Set<User> users = new TreeSet<User>(new User.UserComparator());

    // A TreeSet with LdapGroupComparator drops any group that compares equal to one it already
    // holds.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(catalog = "wfa", name = "category_ldap_group",
            joinColumns = @JoinColumn(name = "category_id"), inverseJoinColumns = @JoinColumn(name = "ldap_group_id"))
    @Sort(type = SortType.COMPARATOR, comparator = LdapGroup.LdapGroupComparator.class)
    @XmlTransient
    private Set<LdapGroup> groups = new TreeSet<LdapGroup>(new LdapGroup.LdapGroupComparator());

    // Used by JPA and JAXB. The three sets keep their empty sorted initial values, and
    // certification is not set here.
    public Category() {
    }

    // New categories start with certification NONE.
    public Category(String name, String description, boolean usedForAuthorization, Set<WorkflowHeader> workflowHeaders,
                    Set<User> users, Set<LdapGroup> groups) {
        this.name = name;
        this.description = description;
        this.usedForAuthorization = usedForAuthorization;
        // The given sets are stored as passed rather than copied into new sorted sets, so their
        // ordering and duplicate rules come from the caller. A null argument leaves the field
        // null.
        this.workflowHeaders = workflowHeaders;
        this.users = users;
        this.groups = groups;
        setCertification(Certification.NONE);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isUsedForAuthorization() {
        return usedForAuthorization;
    }

    public void setUsedForAuthorization(boolean usedForAuthorization) {
        this.usedForAuthorization = usedForAuthorization;
    }

    public Set<WorkflowHeader> getWorkflowHeaders() {
        return workflowHeaders;
    }

    public void setWorkflowHeaders(Set<WorkflowHeader> workflowHeaders) {
        this.workflowHeaders = workflowHeaders;
    }

    /**
     * Removes the workflow of the given id from this category.
     */
    public void removeWorkflowHeader(int workflowId) {
        // Removes through the iterator so the set can shrink while it is walked. Every workflow
        // with a matching id goes, and nothing changes if none matches. Example: ids {3, 7, 9}
        // with workflowId 7 leave {3, 9}.
        for (Iterator<WorkflowHeader> iterator = workflowHeaders.iterator(); iterator.hasNext(); ) {
            if (iterator.next().getId() == workflowId) {
                iterator.remove();
            }
        }
    }

    /**
     * Adds the given workflows (those of the stored category, when a category is imported) to the
     * workflows of this category.
     */
    public void mergeWorkflowHeaders(Set<WorkflowHeader> otherWorkflowHeaders) {
        // A null argument is ignored. addAll on the TreeSet skips any workflow its comparator
        // finds equal to one already held, so merging does not duplicate members.
        if (otherWorkflowHeaders != null) {
            workflowHeaders.addAll(otherWorkflowHeaders);
        }
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    public Set<LdapGroup> getGroups() {
        return groups;
    }

    public void setGroups(Set<LdapGroup> groups) {
        this.groups = groups;
    }

    // Prints only id and name, so logging a category does not walk its eagerly loaded sets.
    @Override
    public String toString() {
        return "Category{id=" + id + ", name='" + name + "'}";
    }
}
