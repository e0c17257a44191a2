/*
 * Serves categories to the architect-role UI: it lists their names sorted, exports chosen
 * categories with their workflows as a DAR download, renders each category as an XML row, and
 * builds the portal's category list. getCategoriesWithAllCategory drives the last path. It takes
 * the categories visible to the current user plus the no-category entry and appends a synthetic
 * All category. It then prunes workflow headers in place, first by platform compatibility and then
 * by each installed pack's show-in-portal flag, and finally drops categories left empty except the
 * two special ids.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.workflow.WorkflowHeader;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.ldap.LdapGroup;
import com.soltevo.wfa.packs.EntityInfo;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.ui.utils.BaseEntityXmlPrinter;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.users.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.w3c.dom.Element;

@Stateless
@RolesAllowed("architect")
public class CategoryFacadeImpl extends BaseEntityFacadeImpl<Category> implements CategoryFacade {

    @EJB
    private CategoryDao categoryDao;

    /**
     * Used only to test whether a workflow header has an implementation compatible with this
     * platform when the portal list is built.
     */
    @EJB
    private TabularWorkflowDao workflowDao;

    @EJB
    private GlobalConfigDao globalConfigDao;

    /**
     * Supplies the installed packs whose entity lists decide which workflows the portal hides.
     */
    @EJB
    private PackDao packDao;


    @Override
    protected BaseEntityDao<Category> getDao() {
        return (BaseEntityDao) categoryDao;
    }

    @Override
    protected XmlPrinter<Category> getXmlPrinter() {
        return new CategoryXmlPrinter();
    }

    @Override
    public List<String> getAllCategoriesNames() {
        // The DAO's names are copied into a new list so the sort runs on a list this method owns,
        // and the result comes back in natural string order.
        List<String> list = new ArrayList<String>(categoryDao.getAllCategoryNames());
        Collections.sort(list);
        return list;
    }

    @Override
    public String exportEntities(List<Integer> entityIds, String fileName) {
        // The list holds each category followed directly by all of its workflows, in the order the
        // ids are given; for ids [3, 5] it is category 3, its workflows, category 5, its
        // workflows.
        List<BaseEntity> entities = new ArrayList<BaseEntity>();
        for (Integer entity : entityIds) {
            Category category = getById(entity);
            entities.add(category);
            entities.addAll(categoryDao.getAllWorkflowsByCategory(category));
        }
        return darFacade.createDarForDownload(entities, fileName);
    }

    static class CategoryXmlPrinter extends BaseEntityXmlPrinter<Category> {
        private List<String> getWorkflowNames(Set<WorkflowHeader> workflows) {
            List<String> list = new ArrayList<String>();
            for (WorkflowHeader header : workflows) {
                list.add(header.getName());
            }
            return list;
        }

        private List<String> getUserNames(Set<User> users) {
            List<String> list = new ArrayList<String>();
            for (User user : users) {
                list.add(user.getName());
            }
            return list;
        }

        /**
         * Each build method maps the set to names in the set's iteration order and hands them,
         * with a limit of 5, to StringUtils.getTrimmedStringList, which yields the single string
         * stored in the row attribute.
         */
        String buildWorkflowsList(Set<WorkflowHeader> workflows) {
            List<String> origList = getWorkflowNames(workflows);
            int workflowsCount = 5;
            return StringUtils.getTrimmedStringList(origList, workflowsCount);
        }

        String buildUsersList(Set<User> users) {
            List<String> origList = getUserNames(users);
            int usersCount = 5;
            return StringUtils.getTrimmedStringList(origList, usersCount);
        }

        private List<String> getGroupNames(Set<LdapGroup> groups) {
            List<String> list = new ArrayList<String>();
            for (LdapGroup group : groups) {
                list.add(group.getName());
            }
            return list;
        }

        String buildGroupsList(Set<LdapGroup> groups) {
            List<String> origList = getGroupNames(groups);
            int groupCount = 5;
            return StringUtils.getTrimmedStringList(origList, groupCount);
        }

        @Override
        protected void addAttributes(Element row, Category category) {
            super.addAttributes(row, category);
            row.setAttribute("desc", category.getDescription());


            row.setAttribute("workflows",
                    buildWorkflowsList(category.getWorkflowHeaders()));

            row.setAttribute("users",
                    buildUsersList(category.getUsers()));

            row.setAttribute("groups",
                    buildGroupsList(category.getGroups()));

            // rbac carries the category's used-for-authorization flag as "true" or "false".
            row.setAttribute("rbac",
                    String.valueOf(category.isUsedForAuthorization()));
        }
    }

    @Override
    public List<Category> getCategoriesWithAllCategory() {
        // The DAO's list is appended to and filtered in place, so it must be modifiable.
        List<Category> filteredCategories = categoryDao.getFilteredCategoriesForUserAndNoCategory();
        User user = usersDao.getCurrentUser();
        // The All category is built from headers collected before any filtering; because it sits
        // in the same list, it goes through the same pruning as the real categories.
        filteredCategories.add(getAllCategory(filteredCategories, user));

        for (Category category : filteredCategories) {
            // Each category goes through detachCategory before its header set is pruned in place
            // by the compatibility filter and then the show-in-portal filter.
            this.categoryDao.detachCategory(category);

            CollectionUtils.filter(category.getWorkflowHeaders(), new Predicate() {
                @Override
                public boolean evaluate(Object input) {
                    return workflowDao.hasCompatibleImplementation(((WorkflowHeader)input).getId());
                }
            });
        }

        // Runs after the compatibility filter, so a category can lose headers in both passes
        // before the emptiness check.
        filterWorkflowsWithNoShowInPortal(filteredCategories);

        // Removes every category whose header set ended up empty, except id -2 (the All category)
        // and id -1. For example, a category whose three workflows are all incompatible is
        // dropped, while an empty All category is kept.
        CollectionUtils.filter(filteredCategories, new Predicate() {
            @Override
            public boolean evaluate(Object o) {
                Category category = (Category)o;
                //do not filter out No Category and All Category even when they are empty
                if (category.getId() == -2 || category.getId() == -1) {
                    return true;
                } else {
                    return !category.getWorkflowHeaders().isEmpty();
                }
            }
        });

        return filteredCategories;
    }

    /**
     * Collects every header of every category, so a workflow filed under two categories is added
     * twice to the list that SetUtils.asSortedSet then orders with the header comparator. The All
     * category has the authorization flag false and empty user and group sets ordered by their
     * comparators.
     */
    private Category getAllCategory(List<Category> filteredCategoriesForUserWithNoCategory, User user) {
        List<WorkflowHeader> workflowHeadersInAllCategory = new ArrayList<WorkflowHeader>();
        for (Category category : filteredCategoriesForUserWithNoCategory) {
            workflowHeadersInAllCategory.addAll(category.getWorkflowHeaders());
        }

        Category allCategory = new Category(
                "All",
                "This category contains all workflows",
                false,
                SetUtils.asSortedSet(workflowHeadersInAllCategory, new WorkflowHeader.WorkflowHeaderComparator()),
                new TreeSet<User>(new User.UserComparator()),
                new TreeSet<LdapGroup>(new LdapGroup.LdapGroupComparator()));

        // Id -2 marks the synthetic All category, which the empty-category filter in
        // getCategoriesWithAllCategory always keeps.
        allCategory.setId(-2);
        return allCategory;
    }

    /**
     * For every installed pack, each entity info of type TabularWorkflow puts its id into the show
     * set if the pack shows workflows in the portal, or into the hide set if not.
     */
    private void filterWorkflowsWithNoShowInPortal(List<Category> filteredCategories) {
        Set<Integer> workflowIdsToShow = new HashSet<Integer>();
        Set<Integer> workflowIdsToNotShow = new HashSet<Integer>();
        for (Pack installedPack : packDao.getAll()) {
            for (EntityInfo entityInfo : installedPack.getEntityInfoList()) {
                if (entityInfo.getEntityType().equals(TabularWorkflow.class.getSimpleName())) {
                    if (installedPack.isShowWorkflowsInPortal()) {
                        workflowIdsToShow.add(entityInfo.getEntityId());
                    } else {
                        workflowIdsToNotShow.add(entityInfo.getEntityId());
                    }
                }
            }
        }
        // Final references let the anonymous predicate below capture the two sets.
        final Set<Integer> finalWorkflowIdsToShow = workflowIdsToShow;
        final Set<Integer> finalWorkflowIdsToNotShow = workflowIdsToNotShow;
        for (Category category : filteredCategories) {
            CollectionUtils.filter(category.getWorkflowHeaders(), new Predicate() {
                @Override
                public boolean evaluate(Object o) {
                    WorkflowHeader workflowHeader = (WorkflowHeader) o;
                    // Show wins over hide, and ids no pack lists are kept, so only ids listed
                    // solely by hiding packs are removed. With show {4} and hide {4, 9}, header 4
                    // stays and header 9 goes.
                    if (finalWorkflowIdsToShow.contains(workflowHeader.getId())) {
                        return true;
                    } else if (finalWorkflowIdsToNotShow.contains(workflowHeader.getId())) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }
    }

}
