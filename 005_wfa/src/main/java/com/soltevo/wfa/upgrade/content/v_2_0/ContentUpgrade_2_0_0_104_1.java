package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;
import com.soltevo.wfa.upgrade.ContentUpgradeMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

/**
 * This content pack upgrade removes the old sample workflows from the database and
 * the category named Example if it is unused.
 * 
 */
public class ContentUpgrade_2_0_0_104_1 extends AbstractContentUpgrade {

    @EJB
    private TabularWorkflowDao tabularWorkflowDao;
    
    @EJB
    private CategoryDao categoryDao;
    
    //keep track of old sample workflows to be deleted
    private static final Set<String> UUID_OF_SAMPLE_WORKFLOWS_TO_BE_DELETED = SetUtils.asSet(
            "4b9d0a1e-315a-4969-8963-6fc853f619bf",
            "f9f66f99-5b81-4dde-af9d-13bbaaa3b79f",
            "ac3e82fd-c8ac-4451-a957-306019129fa8",
            "3e4bebbb-9ac3-4072-87ac-69b51a1478e7",
            "1a82cbc6-d678-48f9-9e7d-4f1fdd3f2ebf",
            "45e3b734-09f2-4dbc-b9a3-616818621e33",
            "1553ea23-db64-4858-b37d-249617f92d51",
            "0a552dab-2814-46d4-a8db-996aef245300",
            "695ec5c8-bcd5-49a0-9efe-90e63cceae42",
            "52acff76-359a-4053-8445-d35026c2f798",
            "7af3619c-df13-4f0c-99a3-72c3fefd3ed6",
            "ecbf5a4b-0ef5-4f25-848f-f382084e2e1d",
            "b44627ef-d656-4167-b27f-8ba14951becf",
            "a1ea8848-15e3-4162-9282-bef1380df310",
            "6fa86464-e5c3-4225-9ce4-d9751f4646f6",
            "e5feb065-f6f9-4241-917c-8d512b8d1a73"
    );

    /**
     * Workflows go first, so the emptiness check on Example runs after the sample deletions.
     */
    @Override
    public void upgrade(Set<BaseEntity> content, ContentUpgradeMode contentUpgradeMode) {
        
        //deleting older sample workflows
        deleteOlderSampleWorkflows(content);
        //deleting unused category by the name 'Example'
        deleteOlderExampleCategory();
    }

    /**
     * Deletes the category by the name 'Example' if no workflows are assigned to it.
     */
    private void deleteOlderExampleCategory() {
        
        // A missing category does nothing. A category that still has workflow headers is kept.
        final Category category = categoryDao.getByName("Example");
        //look for the category by the name 'Example' and then remove it if it is not used.
        if (category != null && category.getWorkflowHeaders().isEmpty()) {
            categoryDao.removeById(category.getId());
        }
    }

    /**
     * Deletes the old sample workflows listed in #UUID_OF_SAMPLE_WORKFLOWS_TO_BE_DELETED.
     * @param content
     */
    private void deleteOlderSampleWorkflows(Set<BaseEntity> content) {
        
        //convert the set of workflows into a map with uuid as key.
        final Map<String, TabularWorkflow> workflowByUuid = new HashMap<>();
        // Only workflows returned for this content can be deleted. When two share a uuid, the
        // later one wins.
        for (TabularWorkflow tabularWorkflow : getRelevantWorkFlows(content)) {
            workflowByUuid.put(tabularWorkflow.getUuid(), tabularWorkflow);
        }
        //iterate over the deletable workflow uuid
        for (String workflowUuid : UUID_OF_SAMPLE_WORKFLOWS_TO_BE_DELETED) {
            
            //look for the corresponding workflow instance in the old system.
            final TabularWorkflow workflow = workflowByUuid.get(workflowUuid);
            // Listed uuids with no matching workflow are skipped.
            if (workflow != null) {
                //if there then delete it by id.
                tabularWorkflowDao.removeById(workflow.getId());
            }
        }
    }
}
