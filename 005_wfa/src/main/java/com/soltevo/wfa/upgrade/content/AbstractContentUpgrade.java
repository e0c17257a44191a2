/*
 * Gives content upgrades a shared helper that chooses which tabular workflows to act on.
 * getRelevantWorkFlows loads every stored workflow through the injected workflow DAO, indexes them
 * by id, and keeps those matched by the content set. The DAO fields are filled by EJB injection,
 * so they are set only when the container creates the subclass instance.
 */
package com.soltevo.wfa.upgrade.content;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.upgrade.JavaUpgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

import org.apache.log4j.Logger;

public abstract class AbstractContentUpgrade implements JavaUpgrade {
    protected static final Logger logger = Logger.getLogger(AbstractContentUpgrade.class);

    @EJB
    private TabularWorkflowDao workflowDao;
    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private CommandDao commandDao;
    @EJB
    private FilterDao filterDao;
    @EJB
    private FinderDao finderDao;

    /**
     * An empty set returns every workflow the DAO gives back, and a null set throws
     * NullPointerException at isEmpty. Example: content holding workflow id 7 (not deleted) and a
     * filter entity yields only stored workflow 7, and a content id the DAO did not return is
     * dropped.
     */
    protected Set<TabularWorkflow> getRelevantWorkFlows(Set<BaseEntity> content) {
        List<TabularWorkflow> workflows = workflowDao.getAllDontApplyPolicy();
        //If No external content, assume all Tabular WorkFlows
        if(content.isEmpty()) {
            return new HashSet<>(workflows);
        }

        Map<Integer, TabularWorkflow> map = new HashMap<>();
        for(TabularWorkflow tabularWorkflow : workflows) {
            map.put(tabularWorkflow.getId(), tabularWorkflow);
        }

        Set<TabularWorkflow> result = new HashSet<>();
        for(BaseEntity entity : content) {
            //If WorkFolow - add only non deleted
            if(TabularWorkflow.class.equals(entity.getClass()) && !((TabularWorkflow)entity).isDeleted()) {
                TabularWorkflow tabularWorkflow = map.get(entity.getId());
                if(tabularWorkflow != null) {
                    result.add(tabularWorkflow);
                }
            }
        }
        return result;
    }
}
